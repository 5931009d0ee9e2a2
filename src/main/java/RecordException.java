/** Thrown when RMS errors occur. */
public final class RecordException extends Exception {

    /** Error code, -1 if not set. */
    public int errorCode = -1;
    
    /** Causing exception */
    public Exception cause;
    
    /** Constructor, no message. */
    public RecordException() {
        
        super();

    }

    /**
     * Creates a new instance of class and sets its error message 
     * value to 'msg'.
     * 
     * @param msg
     */
    public RecordException(final String msg) {
        
        super(msg);
        
    }

    /**
     * Creates an instance of class using 'msg' to set its message and 'errorCode' 
     * to set its error value. 
     * 
     * @param msg Message to set.
     * @param errorCode Error value to set.
     */
    public RecordException(final String msg, final int errorCode) {
        
        super(msg);
        
        this.errorCode = errorCode;
        
    }

    /**
     * Creates an instance of class using 'msg' and the message of 
     * 'assocEx' to set its error message. 
     * 
     * @param msg Message to set.
     * @param assocEx Exception whose message to get.
     */
    public RecordException(final String msg, final Exception assocEx) {
        
        // The cause is folded into the message but not stored, and a null assocEx throws.
        super(msg + " [" + assocEx.getMessage() + "]");
        
    }

    /**
     * Creates an instance of class using <code>Exception</code> passed in to  
     * get its error message.
     * 
     * @param _cause Associated exception.
     */
    public RecordException(final Exception _cause) {

        super();
        
        // The message stays null, so getMessage falls back to the cause's message.
        this.cause = _cause;
        
    }

    /**
     * Answer the message
     * 
     * @return the detail message, or that of the cause if none is set
     */
    public final String getMessage() {
        
        final String msg = super.getMessage();
        // For example, built from an exception with message "x", this returns "x"; with neither a
        // message nor a cause it returns null.
        if (msg == null && this.cause != null) {
            return this.cause.getMessage();
        }

        return msg;

    }
    
} // ...RecordException
