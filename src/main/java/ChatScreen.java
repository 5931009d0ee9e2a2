import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

/**
 * Screen showing the world chat together with the Look, Do, Say and 1to1
 * action buttons.
 */
public final class ChatScreen extends MvcController implements CommandHandler {
    
    /**
     * Set true by initView and false by releaseResources; isInitialized reports it.
     */
    private boolean active = false;
    
    /**
     * Set true only after initView succeeds in the constructor; isPausable reports it.
     */
    private boolean running;
    
    private Displayable displayable = null;
 
    /** The chat refresh task instance. */
    private ChatRefreshTask refreshTask;
    /**
     * Created and dropped together with timer, so both are null or both set after cancelTimer and
     * updateTimer.
     */
    private TimerTask timerTask;
    
    private Timer timer;
    /**
     * 0 means no timer, 2 a fixed-rate recurring run, 1 a single run after PERIOD.
     */
    private int timerSetting;

    /** User interface that contains the world chat. */
    public Form form;
    private Font smallFont;

    /** Flag indicating whether the action buttons are on the form (mForm). */
    private boolean viewBuilt;

    /** Flag indicating whether the space is reserved above the action buttons. */
    private boolean reserved;

    /** Vertical free-space placed above the action buttons. */
    private Spacer spacer;

    private StringItem lookButton;
    private Style lookWrapper;
    private StringItem doButton;
    private Style doWrapper;
    private StringItem sayButton;
    private Style sayWrapper;
    private StringItem oneToOneButton;
    private Style oneToOneWrapper;

    /** Command placed on the look / do / say / 1to1 row. */
    private Command lookCommand;
    private Command doCommand;
    private Command sayCommand;
    private Command oneToOneCommand;

    // Used to ignore repeated command events for the same item within a second.
    private volatile Item lastCommandItem;
    /**
     * Refreshed even when an event is ignored, so a burst of presses on one item keeps being
     * ignored.
     */
    private volatile long lastCommandTime;
    
    public ChatScreen() throws Exception {

		// Must finish before running is set, so a failure here leaves the screen not pausable.
		initView();

        running = true;

    }

    /** @return The instance behind this controller. */
    public final MvcController getCurrentScreen() {

        return this;

    }

    /** @return True if the instances fields are initialized. */
    public final boolean isInitialized() {

        return this.active;
    }

    /** @return True if the application allows pausing. */
    public final boolean isPausable() {

        return this.running;
        
    }

    /** Prepares the refresh task and marks this controller as active. */
    private void initView() throws Exception {

        // Create ChatRefreshTask task for requesting world data 
        // when the timer goes off...
        this.refreshTask = new ChatRefreshTask(this.world, MojoWorld.parser);

        this.viewBuilt = false;
        
        this.active = true;
        
    }

    /**
     * Only the timer is stopped; timerSetting and pollingEnabled stay as they are, so the next
     * completeView restarts it.
     */
    public final void pause() throws Exception {
    	
    	// No new timer events
        cancelTimer();

        log("timer stopped");
        
    }
    
    /**
     * Stops the refresh timer and marks this controller as inactive.
     */
    public final void releaseResources() {

        // Clearing pollingEnabled stops updateTimer from creating a new timer later.
        MojoWorld.pollingEnabled = false;
        this.timerSetting = 0;

        cancelTimer();
        
        this.active = false;
        
    }

    /**
     * The timer runs only while MojoWorld.pollingEnabled is set. An existing timer is left as it is, so
     * repeated completeView calls never stack timers.
     */
    private void updateTimer() {
	
        if (!MojoWorld.pollingEnabled) {

            // No more timer...
            cancelTimer();
            
            this.timerSetting = 0;
            
            return;

        }
        
		// PERIOD is the gap between runs. DELAY is both the wait before the first run and the
		// minimum time since the last release.
		final long PERIOD = 5000;
		final long DELAY = 15000;
		
		// 2:Recurring
        this.timerSetting = 2;

        if (this.timer == null) {

            // Create a new timer for the refresh task...
            this.timer = new Timer();
            
            this.timerTask = new TimerTask() {
                
                private ChatScreen screen = ChatScreen.this;
                
                /**
                 * Queues a refresh when this screen is shown, at least 15
                 * seconds have passed since the last release and the retry
                 * deadline has passed.
                 */
                public final void run() {
                    
                    // Every exception is swallowed because an exception escaping run() would end
                    // the Timer thread and stop all later refreshes.
                    try {
                        
                        // No refresh is queued while another screen is current, an alert is up,
                        // the world is not connected or MojoWorld.questionMode is set.
                        if (this.screen == null || 
                        		!ChatScreen.this.isCurrentScreen() || 
                        		alertShowing || !MojoWorld.connected || 
                        		MojoWorld.questionMode
                        		) {
                            return;
                        }
                        
                        long now;
                        // For example, with the last release at 40000 ms and now at 50000 ms,
                        // 10000 is less than 15000, so this run is skipped.
                        if (
                    		((now = System.currentTimeMillis()) 
                        			- MojoWorld.getLastReleaseTime()) 
                        				< DELAY) {

		                        // less than 15 secs from last release - don't update...
                        		return;
                        }
                        
                        // If we're not waiting for a retry, 
                        // queue a refresh...
                        if (now > MojoWorld.retryDeadline) {
                        	
                            this.screen.queueRefresh();
                            
                        }
                        	
                    } catch (Exception e) {
                    	
                        // ignore...
                        
                    }
                    
                }
            };

            
            if (this.timerSetting == 0) {
                
                this.log("Timer not started");
                
                return;
                
            } 

            if (this.timerSetting == 2) {

                // The first run comes 15 s after scheduling, then one every 5 s: at 15 s, 20 s, 25
                // s and so on.
                this.timer.scheduleAtFixedRate(this.timerTask, DELAY, PERIOD);
            } else if (this.timerSetting == 1) {
                this.timer.schedule(this.timerTask, PERIOD);
            } else {

                this.log("Invalid value for mTimerSetting: " + this.timerSetting);
                
            }
            
        } 

    }

    /** Cancels the refresh timer and its task. */
    private void cancelTimer() {

        // Both are nulled because a cancelled Timer or TimerTask cannot be scheduled again;
        // updateTimer has to build new ones.
        if (this.timer != null) {

	    	this.timer.cancel();
	        this.timer = null;
	        
	        this.timerTask.cancel();
	        this.timerTask = null;
            
        }
		
    }
    
    /** 
     * @return Screen for chatting with other players around the world. 
     */
    public final Form getScreenModel() { 

    	return this.form; 

    } // ...getScreenModel()

    /** @return The displayable of the chat screen. */
    public final Displayable getDisplayable() {

        return this.displayable;
        
    }// getDisplayable() 

    /**
     * Clears the screen's state flags.
     */
    private void resetState() {

        // viewBuilt is cleared too, so getContentCount stops subtracting the five button-row
        // items.
        reserved = false;

        alertShowing = false;

        spacerAdded = false;

        this.viewBuilt = false;
        
    }

    /**
     * Create this controller's user interface.
     */
    public final void initialize() throws Exception {
	    
	    this.log("ChatScreen.createView()...");
	    
	    // Commands that correspond to the action buttons on the screen...
	    this.lookCommand = new Command("Look", Command.SCREEN, 1);
    	this.doCommand = new Command("Do", Command.SCREEN, 2);
        this.sayCommand = new Command("Say", Command.SCREEN, 2);
        this.oneToOneCommand = new Command("1to1", Command.SCREEN, 2);
        
	    // Font used for sizing the spacer above the buttons
        this.smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    	// Must exist before buildItems, which returns early when form is null.
    	this.form = new KeypadMenu(null, AppContext.formStyle);
        
        // Needs the commands and smallFont created above, for the default commands and the spacer
        // height.
        buildItems();
                
		this.displayable = this.form;

        alertShowing = false;
    	    	
    } // ...initialize() 

    /**
     * Add the "Look", "Do", "Say" and "1to1" action buttons and the spacer
     * to the chat list.
     */
    private void buildItems() {

        if (this.form == null) {
            return;
        }
        
        // Taken before any insert. Everything below goes right after the chat content, ahead of
        // any appended spacer or reserved items.
        final int indexLook = getContentCount();
        
        // Create the four action buttons.
    	this.lookButton = new StringItem(null, "Look", 2, AppContext.lookButtonStyle);
        this.doButton = new StringItem(null, "Do", 2, AppContext.buttonStyle);
        this.sayButton = new StringItem(null, "Say", 2, AppContext.buttonStyle);
        this.oneToOneButton = new StringItem(null, "1to1", 2, AppContext.buttonStyle);
        
        // Save the buttons' styles so they can be restored later
    	this.lookWrapper = ItemAccessor.getItemStyle(this.lookButton);
        this.doWrapper = ItemAccessor.getItemStyle(this.doButton);
        this.sayWrapper = ItemAccessor.getItemStyle(this.sayButton);
        this.oneToOneWrapper = ItemAccessor.getItemStyle(this.oneToOneButton);

        this.lookButton.setLayout(16640);

        this.doButton.setLayout(16384);

        this.sayButton.setLayout(16384);

        this.oneToOneButton.setLayout(16896);
        
        this.lookButton.setDefaultCommand(this.lookCommand);
    	this.doButton.setDefaultCommand(this.doCommand);
        this.sayButton.setDefaultCommand(this.sayCommand);
        this.oneToOneButton.setDefaultCommand(this.oneToOneCommand);

        // Now set up the listeners for the StringItem buttons
        this.lookButton.setCommandListener(this);
        this.doButton.setCommandListener(this);
        this.sayButton.setCommandListener(this);
        this.oneToOneButton.setCommandListener(this);

        // Each insert at the same index pushes the earlier one down. The final order is spacer,
        // Look, Do, Say, 1to1.
        this.form.insert(indexLook, this.oneToOneButton);
        this.form.insert(indexLook, this.sayButton);
        this.form.insert(indexLook, this.doButton);
        this.form.insert(indexLook, this.lookButton);
        
        // Full form width, half the small font height; a 14-pixel font gives a 7-pixel spacer.
        this.spacer = new Spacer(this.getScreenWidth(), this.smallFont.getHeight() / 2);
        this.form.insert(indexLook, this.spacer);
        this.spacer.applyStyle(AppContext.spacerStyle);
        
        // From here on getContentCount subtracts the five items just added.
        this.viewBuilt = true;
        
    } // ...buildItems()

    /**
     * Removes the spacer and the action buttons from the list.
     */
    private void removeItems() {
    	
        if (this.form == null) {
            return;
        }

        // Relies on viewBuilt still being true, so the count stops just before the spacer.
        final int indexFirstItem = getContentCount();
        
        // remove the spacer and the look, do, say, 1to1 row
        for (int i = 0; i < 5; i++) {
        	
            // The index stays fixed because each delete moves the next row item up into it.
            Item item = this.form.getItem(indexFirstItem);
            this.log("removeButtons() -- deleting this item: " + stringOf(item));
            this.form.delete(indexFirstItem);
            
        }
        
        this.viewBuilt = false;
        
    } 

    /**
     * Resets the state for this controller, detaches the button listeners
     * and clears the form.
     */
    public final void stopTasks() {

        this.log("ChatScreen.closeView()...");
        
        resetState();

        if (this.form != null) {
            
            if (this.lookButton != null) {
	    		// Detached so the dropped buttons no longer call back into this screen.
	    		this.lookButton.setCommandListener(null);
	            this.lookButton = null;
	        }

	    	if (this.doButton != null) {
	    		this.doButton.setCommandListener(null);
	            this.doButton = null;
	        }

	        if (this.sayButton != null) {
	            this.sayButton.setCommandListener(null);
	            this.sayButton = null;
            }

            if (this.oneToOneButton != null) {
                this.oneToOneButton.setCommandListener(null);
                this.oneToOneButton = null;
            }

	        this.log("ChatScreen.closeView(); removing items");
            // After this refreshView rebuilds the whole view through initialize.
            this.form.deleteAll();

            this.form = null;
	        this.displayable = null;

        }
        
    } 

    /** Creates the view if needed and completes it. */
    public final void refreshView() throws Exception {
	    
	    if (this.form == null) {
	        
	        this.log("ChatScreen.updateView()... [null form]");

	        initialize();
	        
	    }

        completeView();
        
    } 

    /**
     * Updates the timer, adds the action buttons if needed and restores the
     * focus and styles of the buttons.
     */
    public final void completeView() throws Exception {
        
        this.log("ChatScreen.completeView()... mForm:" + stringOf(this.form));
        
        if (this.form == null) {
            return;
        }
        
        // Starts or stops the refresh timer
        updateTimer();

        super.completeView();
        
        // Buttons are re-added only while the world runs and the row is missing.
        if (MojoWorld.connected && !this.viewBuilt) {
        	
            buildItems();
            
        }
        
        if (this.viewBuilt) {
            
    		final Item item = ItemAccessor.getCurrent(this.form);
    			
            Item selectMe = matchButton(item);
            
            // With nothing focused, focus goes to Look. Otherwise only a focused button is
            // reselected and a focused content item keeps its place.
            if (item == null) {
                selectMe = this.lookButton;
            } else {
            
                // Restore the appearance of the buttons
                ItemAccessor.setItemStyle(this.lookButton, this.lookWrapper);
                ItemAccessor.setItemStyle(this.doButton, this.doWrapper);
                ItemAccessor.setItemStyle(this.sayButton, this.sayWrapper);
                ItemAccessor.setItemStyle(this.oneToOneButton, this.oneToOneWrapper);
        
            }
    
            if (selectMe != null) {
            
                ItemAccessor.setCurrent(this.form, selectMe);
                
            }
        
        } // ...if
        
    }

    /**
     * @param item
     * @return The action button that matches the item (or null).
     */
    private Item matchButton(Item item) {
        
        // Compared by identity; null and any non-button item give null.
        if (item == null) {
            return null;
        }
        
        if (item == this.lookButton) {
            return this.lookButton;
        }
        
        if (item == this.doButton) {
            return this.doButton;
        }
        
        if (item == this.sayButton) {
            return this.sayButton;
        }
        
        if (item == this.oneToOneButton) {
            return this.oneToOneButton;
        }
        
        return null;
        
    } // ...matchButton()
    
    /**
     * Inserts the item above the action buttons.
     */
    public final void displayItem(Item item) {

        // Requires a non-null form. New content goes after the existing content, just above the
        // spacer.
        final int indexFirstItem = getContentCount();
        
		final int size = this.form.size();
		
		// A loaded icon is shown as its sprite; otherwise the task itself is inserted and marked
		// pending.
		if (item instanceof IconLoadTask) {
		    
		    // Show the sprite once we have one otherwise mark it pending...
		    final IconLoadTask chatObj = (IconLoadTask) item;
		    final TitledSprite sprite;
		    if ((sprite = chatObj.loadedSprite) != null) {
		        item = sprite;
		    } else {
		        chatObj.activate();
		    }
		} 
		
		// With at most one item on the form the item always goes to index 0.
		if (size > 1) {
			
			this.form.insert(indexFirstItem, item);
			
		} else {

			this.form.insert(0, item);
			
		}
		
    } // ...displayItem()
    

    /**
     * Returns the index the item was removed from, or -1 when it is not on the form.
     */
    public final int removeItem(Item item) {
        
        int indexMatch = -1;
        final int size = this.form.size();
        boolean found = false;
        
        if (size > 0) {
	        
	        // Read before the delete so a removed focused item can be deselected.
	        Item focused = this.form.getCurrentItem();
	
	        for (int i = 0; i < size; i++) {
	    		
	            Item item2 = this.form.getItem(i);
	            if (item2 == item) {
	            	
	                found = true;
	                indexMatch = i;

	                this.form.delete(i);
	                
					if (focused != null && focused == item) {
				    	this.form.setFocusedItem(null);
					}

					if (item instanceof NumberedItem) {
					} else if (item instanceof IconLoadTask) {
					    ((IconLoadTask) item).deactivate();
					}
					else if (item instanceof TitledSprite) {
					    RepaintThread.unregister(item);
					}
					
	                break;
	            }
	
	        } // ...for
        
	        // displayItem may have inserted the task's sprite in its place, so the sprite is
	        // removed instead.
	        if (!found) {
	    		if (item instanceof IconLoadTask) {
	        		IconLoadTask task = (IconLoadTask)item;
	        		if (task.loadedSprite != null)	{
	        			int index = this.removeItem(task.loadedSprite);
		                if (index > -1) {
		                	return index; 
		                }
	        		}
	        	}
	            this.logWarning("removeFormItem(); Failed to find item to remove! " + ClassNames.getNullText());
	        }
        
	        return indexMatch;
        
        } else {
        	// An empty form always gives -1.
        	return indexMatch;
        }
        
    } // ...removeItem()
    
	/**
     * Removes the chat content items from the top of the form.
     * 
     * @throws RecordException
     */
    public final void trimChatList() throws RecordException {
	    
	    if (this.form == null) {
            return;
        }
	    
    	// Counted once, and each removal shifts the next item to index 0. For example, 3 chat
    	// items plus the 5-item row give 3 removals and leave the row.
    	final int start = getContentCount();
    	
	    for (int i = 0; i < start; i++) {
	    	
	        removeItem(this.form.getItem(0));
	        
	    }
        
    } 

    /**
     * 0 when no form exists yet.
     */
    public final int getScreenWidth() {
    	if (this.form == null) return 0;
    	else return this.form.getWidth();
    }

    /**
     * Disables the links of all items and removes the action buttons.
     */
    public final void disableLinks() {

        this.log("ChatScreen.disableLinks()...");

        if (this.form == null) {
            return;
        }

        final int size = this.form.size();

        boolean shown = showProgress(null, "Updating the display.\nPlease wait...", 3000, this.world.questionScreen);

        // Clear the link mode of every item...
        for (int i1 = 0; i1 < size; i1++) {

            final Item it = this.form.getItem(i1);
            if (it.focusable != 0) {

                it.focusable = 0;

            }
        }

        removeItems();

        // Hidden only when showProgress reported that it showed something.
        if (shown) {
        	hideProgress();
        }

    } // ...disableLinks()

    /**
     * Get the number of items on the form minus the action buttons, the
     * spacer and the reserved items.
     */
    private int getContentCount() {

	    final int size;
	    // An empty form gives 0 instead of a negative count; a null form throws.
	    if ((size = this.form.size()) == 0) {
	        
	        return 0;
	        
	    }

	    int items = 0;
	    if (spacerAdded) {
	        items++;
	    }
	    // The spacer and the four action buttons
	    if (this.viewBuilt) {
	        
	        items += 5;
	        
	    } 
	    
	    if (this.reserved) {
	        
	        items++;
	        
	    } 
	
	    // For example, 9 items with the spacer appended, the row built and no reservation give 9 - 6
	    // = 3.
	    return (size - items);
	        
    }

	/**************************************************************************
	 * Action buttons...
	 *************************************************************************/

	/** Processes the command events for the action buttons. */
	public final boolean processCommand(Command command, 
			Displayable displayable) {
		
	    String commandLabel = command.getLabel();
	    // Replaced so the equals calls below cannot throw.
	    if (commandLabel == null) {
	        commandLabel = "null";
	    }
	    this.log("<CommandListener> ChatScreen.doCommand() -- Command: [" 
	            + commandLabel + "](" + ClassNames.getNullLabel() 
	            + "); displayable:" + ClassNames.getNullLabel());

	    // Returning false makes handleCommand log that the command was not processed.
	    if (!MojoWorld.connected) {
	    	
	        return false;
	        
	    }
    	
    	// Dispatch is by label text, so these strings must match the labels built in initialize.
    	if (commandLabel.equals("Look")) {
    		
			ChatLookTask lookTask = new ChatLookTask(
			        this.world, MojoWorld.parser);
			this.world.queueTask(lookTask);
			return true;
			
    	} 
    	
    	if (commandLabel.equals("Do")) {
    		
	        ChatDoTask doTask = new ChatDoTask(
	                this.world, MojoWorld.parser, "menu");
	        this.world.queueTask(doTask);
	        return true;
	        
    	} 
    	
        if (commandLabel.equals("Say")) {
            
            this.log("Say cmd...");
            
            // While the connection is busy the press is still reported as handled, but no screen
            // opens.
            if (!MojoWorld.isConnectionBusy()) {
            
    			this.log("\t-> SayItScreen");
            	
                this.world.sayItScreen.setInitialText("");
                
                // Lets the say screen return here.
                this.world.sayItScreen.previousScreen = 
                    getCurrentScreen();
                
                DelayedSwitchScreenTask switchTask = 
                    new DelayedSwitchScreenTask(this.world.sayItScreen, 100);
                
                this.world.queueTask(switchTask);

            } else {
                
            	log("SayIt screen not displayed due to current network use!");
                
            }
            
            return true;
            
        } 
        
        if (commandLabel.equals("1to1")) {
            
        	Chat1to1Task oneToOneTask = new Chat1to1Task(
                    this.world, MojoWorld.parser);
            
            this.world.queueTask(oneToOneTask);
            
            return true;
            
        } 
    	
        return false;
        
    } // ...processCommand()

    /**
     * Handles the item command events.
     *
     * @param command Command pressed.
     * @param item Item pressed.
     */
    public final void handleCommand(Command command, Item item) {

        // Keeps the check and update of the last item and time atomic across event threads.
        synchronized (super.commandLock) {
        
            this.log("<ItemCommandListener> " 
            		+ "ChatScreen.commandAction() -- Item: " + ClassNames.getNullLabel() + " command: " 
            		+ ClassNames.getNullLabel());
            
            if (this.lastCommandItem == null) {
                
                this.lastCommandTime = System.currentTimeMillis();
                this.lastCommandItem = item;
                
            } else { 
                
                long now;
                if ((now = System.currentTimeMillis()) - this.lastCommandTime > 1000) {
                    
                    // More than a second since the last command event...
                    this.lastCommandTime = now;
                    this.lastCommandItem = item;
                    
                } else {
                    
                    // For example, presses on one item at 0, 600 and 1300 ms: the second is
                    // ignored and moves the time to 600, so the third, 700 ms later, is ignored
                    // too.
                    if (item == this.lastCommandItem) {
                        
                        this.lastCommandTime = now;
                        
                        logWarning("<ItemCommandListener> ChatScreen.commandAction(); command action for same item (within 1 sec) -- IGNORED!!!");

                        return;
                    }
                    
                    this.lastCommandTime = now;
                    this.lastCommandItem = item;
                    
                }
            }
            
            boolean doCmd = false;
            
	        try {
	
	            // Buttons go through processCommand; chat content queues a Do task with the item's
	            // label.
	            if (!((item instanceof NumberedItem) || 
                		(item instanceof WorldObject) ||
                		(item instanceof TitledSprite) ||
                		(item instanceof IconLoadTask))) {
	
	                doCmd = processCommand(
                		command, this.displayable);
	                
	            } else {
	            	
			        String imageLabel = "";
		        	if (item instanceof NumberedItem) {
		        		imageLabel = ((NumberedItem)item).label;
		        	} else if (item instanceof WorldObject) {
		        		imageLabel = ((WorldObject)item).imageUrl;
		        	} else if (item instanceof TitledSprite) {
		        		imageLabel = ((TitledSprite)item).title;
		        	} else if (item instanceof IconLoadTask) {
	        			imageLabel = ((IconLoadTask)item).imageUrl;
		        	}
		        	
	                // When not connected no task is queued, but the command still counts as handled.
	                if (MojoWorld.connected) {

		                ChatDoTask doTask = new ChatDoTask(
		                    this.world, MojoWorld.parser, imageLabel);
		        
						this.world.queueTask(doTask);
		                
	                }
	                
	                doCmd = true;
	                
	            }
	
	        } catch (Exception e) {
	            
	            this.logError(e.getMessage() + ";ChatScreen.commandAction()");
	            // The finally block still runs and logs, since doCmd is false.
	            return;
	            
	        } finally {
	            
	            if (!doCmd) {
	                
	                logWarning("<ItemCommandListener> ChatScreen.doCommand()"
	                		+ " did not process command for item: " 
		            	+ ClassNames.getNullLabel());
	                
	            }
	            
	        }
	        
        }
        
    } // ...handleCommand()

    public final void queueRefresh() throws Exception {
        
        // Queue a request to refresh the chat screen...
        
        if (!MojoWorld.connected) {
            
            return; 
            
        }
        
        this.log("ChatScreen.doTimerCallback() -- queueing refresh task");
        
        // A new task is created for every refresh rather than reusing the previous one.
        this.refreshTask = 
        	new ChatRefreshTask(this.world, MojoWorld.parser); 

        ChatBase.world.queueTask(this.refreshTask);
        
    } 
    
    
    /** Logging is disabled; the message is not output. */
	public final void log(final String message) {

        // A null message throws NullPointerException here.
        message.replace('\n', '|');

	}

	public final void logDetail(final String message) {

        message.replace('\n', '|');

	}

	public final void logWarning(final String message) {

        message.replace('\n', '|');

	}

	public final void logError(final String message) {

        message.replace('\n', '|');

	}

    @Override
    public final String getScreenName() {

        return "ChatScreen";
    }
    
    /** @see Object#toString() */
	public final String toString() {

        return "ChatScreen";

	}
	
} // ...ChatScreen
