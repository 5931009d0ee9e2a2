/*
 * Runs queued tasks one after another on a thread that the constructor starts. enqueue appends to
 * a shared Vector and notifies the thread when the queue goes from empty to one task. run keeps
 * each task at index 0 while it executes, reports the outcome to the listener, and only then
 * removes it, so the head is always the task that cancel reaches. shutdown clears the running
 * flag, wakes a waiting thread, cancels the head and empties the queue. The queue, listener and
 * owner are static, so constructing another Worker replaces them for every instance.
 */
import java.util.Vector;

/**
 * A simple task queue.
 *
 * Runs queued tasks one at a time on its own thread and
 * reports each result to the listener.
 */
public final class Worker implements Runnable
{
    /**
     * Volatile so the worker thread sees shutdown's write without taking a lock.
     */
    private volatile boolean running;
    /**
     * Static and reassigned by each constructor call.
     */
    private static Vector queue;
    /**
     * Set through setListener and possibly null; run checks it before each callback.
     */
    private static MojoWorld listener;
    private static TaskOwner owner;

    /**
     * The queue is assigned before the thread starts, so run never sees a null queue.
     */
    public Worker (TaskOwner owner)
    {
        running = true;
        queue = new Vector();
        Worker.owner = owner;
        Thread thread = new Thread(this);
        thread.start();
    }

    public static void setListener(MojoWorld in_listener)
    {
        listener = in_listener;
    }

    public final void enqueue(Cancelable task)
    {
        if (task == null)
        {
            return;
        }

        // Vector's methods are synchronized, so this add does not interleave with the worker's
        // reads within one call.
        queue.addElement(task);
String s = "Worker.queue()";
s = s + "; queueing task: ";
s = s + ClassNames.getNullLabel();

        // A size of one means the queue was empty and the thread may be waiting; with more tasks
        // the thread is busy and will loop back to them.
        if (queue.size() == 1)
        {
            //previously empty, wake the task thread
            synchronized(this)
            {
                notify();
            }
        }
    }

    public final void run()
    {
        try
        {
            while (true == running)
            {
                // run holds this monitor only around the wait, so the notify in enqueue and
                // shutdown never waits for a running task; a wake-up finding the queue still empty
                // waits again.
                if (queue.size() == 0)
                {
                    try
                    {
                        synchronized(this)
                        {
                            // The loop rechecks both conditions, so a wake-up with nothing queued
                            // waits again, and shutdown's notify lets it leave.
                            while (queue.size() == 0 && running)
                            {
                                wait();
                            }
                        }
                    }
                    catch (InterruptedException e) {}
                }

                // Checked again after waking, because shutdown may have cleared the flag while the
                // thread waited.
                if (running)
                {
                    Cancelable task;
                    // The head is read, not removed, so cancel can still reach it while it runs.
                    task = (Cancelable) queue.elementAt(0);
                    if (null != task)
                    {
                        try
                        {
                            task.run();
                            try
                            {
                                if(null != listener)
                                {
                                    // Called only when run returns normally; a listener exception
                                    // is caught here so it is not reported as a task failure.
                                    listener.onTaskFinished(task);
                                }
                            }
                            catch (Exception ee)
                            {
                                String detailee = "Worker.run(); calling " +
                                              "WorkerListener.finished()!!";
                                detailee = ee.getMessage() + ";" + detailee;
                            }
                        }
                        catch (Exception e)
                        {
                            //report the failure to the listener
                            try
                            {
                                if(null != listener)
                                {
                                    // Exceptions thrown by the task itself go to
                                    // handleTaskException instead.
                                    listener.handleTaskException(task, e);
                                }
                            }
                            catch (Exception ee)
                            {
                                String detailee = "Worker.run(); calling " +
                                              "WorkerListener.exception()!!";
                                detailee = ee.getMessage() + ";" + detailee;
                            }
                        }
                    }
                    try
                    {
                        // The exception is caught because clearQueue may already have emptied the
                        // queue during the run.
                        queue.removeElementAt(0);
                    }
                    catch (ArrayIndexOutOfBoundsException e) {}
                }
            }
        }
        catch (Exception e)
        {
            // Any exception escaping the loop ends the thread.
            String detail = "Worker.run()";
            detail = e.getMessage() + ";" + detail;
        }
    }

    public final void cancel()
    {
        Cancelable task = null;

        try
        {
            // On an empty queue elementAt throws ArrayIndexOutOfBoundsException, and the method
            // returns.
            task = (Cancelable) queue.elementAt(0);
        }
        catch(ArrayIndexOutOfBoundsException e)
        {
            return;
        }
        catch(Exception e)
        {
            String detailquee = "Worker.cancel()";
            detailquee = detailquee + "; getting current task [element(0)]";
            detailquee = e.getMessage() + ";" + detailquee;
        }

        //at this point, task would have got a null, or might have
        //been a null
        if( task == null)
        {
            return;
        }

        try
        {
String s = "Worker.cancel()";
s = s + "; calling task.cancel() for: ";
s = s + ClassNames.getNullLabel();
            // This only signals the task; it stays in the queue until run or clearQueue removes
            // it.
            task.cancel();
        }
        catch(Exception e)
        {
            String detailquee = "Worker.cancel()";
            detailquee = detailquee + "; calling 'task.cancel()' for: ";
            detailquee = detailquee + ClassNames.getNullLabel();
            detailquee = e.getMessage() + ";" + detailquee;
        }
    }

    private void clearQueue()
    {
        // Cancel runs before the queue is emptied, so the running task is still at index 0.
        cancel();
        queue.removeAllElements();
    }

    public final void shutdown()
    {
        // Set before the notify so the woken thread exits instead of taking another task.
        running = false; //prevent the loop from running further tasks

        int size = queue.size();
String s = "Worker.shutdown()";
s = s + ";" +"queue size: ";
s = s + size;
            try
            {
                // The thread waits only on an empty queue; otherwise it sees the cleared flag at
                // the top of its loop.
                if (size == 0) //empty because 0 elements
                {
                    synchronized(this)
                    {
                        notify(); //wake loop to check 'running'...
                    }
                }
            }
            catch(Exception e)
            {
                String detail = "Worker.shutdown()[1]";
                detail = e.getMessage() + ";" + detail;
            }

            try
            {
                clearQueue(); //cancel the current task and clear the queue
            }
            catch(Exception e)
            {
                String detail = "Worker.shutdown()[2]";
                detail = e.getMessage() + ";" + detail;
            }
    }
}
