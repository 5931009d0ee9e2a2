import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

/**
 * QuestionScreen - displays 'questions' to the user and sends
 *   the user's answers back to the server.
 */
public final class QuestionScreen extends MvcController implements CommandHandler {	

	/**
	 * Flag to indicate if this has been initialized
	 */
	private boolean running = false;
	/**
	 * Flag to indicate if this can be paused.
	 */
	private boolean started;

	private Displayable displayable = null;

	/** Task used to refresh the question from the server.
	 */
	private QuestionRefreshTask refreshTask = null;

	/** Task run by the timer to refresh the display
	 */
	private TimerTask timerTask;
	/** Timer used to periodically refresh the display
	 */
	private Timer timer;
	
	// see setQuestionDetails()
	private int timerSetting;
	private int questionType;
	private String defaultText;

	public Form form;
	private String editText;
	
	private ChoiceGroup choiceGroup;

	/** Whether there's a button to click on after the user
	 * has entered a value or made a selection.
	 */
	private boolean hasOkButton;
	/** Whether the question requires a text input field.
	 */
	private boolean isTextQuestion;

	// visual components
	private StringItem okButton;
	private Spacer spacer;
	private NumberedItem editLink;
	private NumberedItem lastLink;

	private Item lastItem;
	private long lastCommandTime;
	
	/**
	 * Constructor
	 */
	public QuestionScreen() throws Exception {
		super();
		initFields();

		started = true;
	}

	// ---- startup / shutdown ----

	public MvcController getCurrentScreen() {
		return this;
	}
	public boolean isInitialized() {
		if (running) {
			return true;
		}
		return false;
	}
	public boolean isPausable() {
		return started;
	}
	private void initFields() throws Exception {
		// see setQuestionDetails()
		questionType = 4;
		defaultText = "     ";
		refreshTask = new QuestionRefreshTask(world, MojoWorld.parser);
		running = true;
	}
	public void pause() throws Exception {
		stopTimer();

		log("timer stopped");
	}
	public void releaseResources() {
		MojoWorld.pollingEnabled = false;
		timerSetting = 0;	// don't restart timer
		stopTimer();
		running = false;
	}

	/** Create the timer object and set it to 'start'.
	 */
	private void startTimer() {
		long delay = 15*1000;
		long interval = 5000;
	
		if (false == MojoWorld.pollingEnabled) {
			// timer should be stopped
			stopTimer();
			timerSetting = 0;
			return;
		}

		// default to a fixed-rate schedule
		timerSetting = 2;

		if (null == timer) {
			timer = new Timer();
			timerTask = new TimerTask() {
				private QuestionScreen screen;
				{
					screen = QuestionScreen.this;
				}

				public void run() {
					try {
						if (null != screen && screen.isCurrentScreen()
								&& false == MvcController.alertShowing
								&& MojoWorld.connected && MojoWorld.questionMode) {
							long now = System.currentTimeMillis();
							// only refresh after a minute since the last release, once the retry deadline has passed
							if (now - MojoWorld.getLastReleaseTime() >= 60000
									&& now > MojoWorld.retryDeadline) {
								screen.doTimerCallback();
							}
						}
					} catch (Exception exIoX) {
					}
				}
			};

			if (0 == timerSetting) {
				log("Timer not started");
				
			} else if (2 == timerSetting) {
				timer.scheduleAtFixedRate(timerTask, delay, interval);
				
			} else if (1 == timerSetting) {
				timer.schedule(timerTask, interval);
				
			} else {
				log("Invalid value for mTimerSetting: " + timerSetting);
			}
		}
	}

	/** Stop the timer task.
	 */
	private void stopTimer() {
		if (null != timer) {
			timer.cancel();
			timer = null;
			timerTask.cancel();
			timerTask = null;
		}
	}

	// ---- question management ----

	public void setQuestionDetails(int type, int someKindOfLimit, String defaultValue) {
		questionType = type;
		if (null != defaultValue && defaultValue.length() > 0) {
			defaultText = defaultValue;
		} else {
			defaultText = "     ";
		}
		log("setQuestionDetails; default text is: " + defaultText);
	}

	public Form getScreenModel() {
		return form;
	}

	public Displayable getDisplayable() {
		return displayable;
	}
	
	/** Initialize the visual components of the question view.
	 */
	public void initialize() throws Exception {
		// init display model/view
		form = new KeypadMenu(null, AppContext.formStyle);
		displayable = form;
	}

	/** Recreate all components that appear as part of this view.
	 */
	public void refreshView() throws Exception {
		boolean inModal = false;
		inModal = showProgress(null, "Updating the display.\n" + "Please wait...",
								3000, world.questionScreen);
		
		if (null == form) {
			log("QuestionScreen.updateView()... [null form]");
			// first time init; typically at startup
			initialize();
		} else {
			log("QuestionScreen.updateView()...");
			trimChatList();
		}	
		completeView();
		if (inModal) hideProgress();
	}
	
	private NumberedItem makeEditLink() {
		NumberedItem mLink = null;
		try {
			// create an accessible link with default text
			log("makeEditLink() - creating edit link");

			Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	    	log(" makeEditLink() - Using PLAIN font");

			if (defaultText == null || defaultText.length() == 0) {
				defaultText = "     ";
			}

			String label = defaultText;

			// override default edit text
			if (null != editText) {
				label = editText;
			}
			log(" makeEditLink() - link text [" + label + "]");

			String title = "Edit";

			log(" makeEditLink() -- alignment: "
								+ "TEXT_ALIGN_NEWLINE");

			mLink = new NumberedItem(label, title, null, 1, AppContext.editLinkStyle);

			mLink.setLayout(17152);
			
			mLink.setFont(font);
			mLink.setDefaultCommand(new Command(label, Command.ITEM, 3));
			mLink.setCommandListener(world.questionScreen);
			return mLink;
				
		} catch (Exception exIoX) {
            logError(exIoX.getMessage() + ";makeEditLink()");
            return null;
        }
	}

	/** Completes the view creation; typically done after initial render of
	 *  a form so that existing items on the form can be inspected.
	 */
	public void completeView() throws Exception {
		log("QuestionScreen.completeView()... mForm:"
					+ stringOf(form));
		if (null == form) {
			return;
		}
		startTimer();
		super.completeView();

		isTextQuestion = false;

        if (4 == questionType) {
			// 4= no ok button / clicking links/buttons
			if (null != lastLink) {
				// re-focus on last link in source document
				form.setFocusedItem(lastLink);
				form.setFocusedItem(editLink);
			}
			return;

		} else if (5 == questionType) {
			// 5= select an answer, ok button needed
			hasOkButton = true;

		} else if (6 == questionType) {
			// 6= enter text, ok button needed
			hasOkButton = true;
			isTextQuestion = true;

		} else {
			// just ignore any other type
			logWarning("QuestionScreen.completeView(); unknown question type; using default 'set'");
			return;
		}
	
		// --- Edit / Text entry link ---
		if (this.isTextQuestion) {
			NumberedItem link = makeEditLink();
			if (null != link) {
				form.append(link);
				if (null == editLink) {
					editLink = link;
				}

				StringItem spacer = new StringItem(null, "", AppContext.blankItemStyle);
				form.append(spacer);
			}
		}
		// --------------------------------

		// add buttons for non-numbered choices, when needed
		if (hasOkButton) {
			if (null == okButton) {
				Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
				okButton = new StringItem(null, "Ok", 2, AppContext.okButtonStyle);
				okButton.focusable = 2;
				okButton.setLayout(16384);
				okButton.setDefaultCommand(okCommand);
				okButton.setCommandListener(this);

				int width = font.stringWidth("Login");
				int height = font.getHeight();

				width = form.getWidth() - (width + 10);
				spacer = new Spacer(width, height);
				spacer.setLayout(16896);
			}

			form.append(okButton);
			form.append(spacer);
			form.setFocusedItem(okButton);
		} else {
			log("QuestionScreen.completeView() -- mHasOKButton was false");
		}
	}

	/** Release resources from the visible portion of the view.
	 */
	public void stopTasks() {
		try {
			if (null != okButton) {
				okButton.setCommandListener(null);
				okButton = null;
			}				
			trimChatList();
			form = null;
			displayable = null;
		} catch (Exception exIoX) {
			logError(exIoX.getMessage() + "; problem in QuestionScreen.closeView()");
        }
	}

	/**
	 * Add an item.
	 */
	public void displayItem(Item item) throws RecordException {

        if (item instanceof NumberedItem) {
            lastLink = (NumberedItem)item;
            if (null == editLink) {
                editLink = lastLink;
            }
        }
        if (item instanceof IconLoadTask) {
            IconLoadTask task = (IconLoadTask) item;
            TitledSprite sprite = task.loadedSprite;
            if (null != sprite) {
                item = sprite;
            } else {
                task.activate();
            }
        }
        form.append(item);
        if (item instanceof ChoiceGroup) {
            if (this.choiceGroup != null) {
                logWarning("QuestionScreen.addFormItem(); there was an existing choicegroup!");
            }
            this.choiceGroup = (ChoiceGroup) item;
            this.choiceGroup.commandHandler = this;
        }
    }

	/**
	 * Remove the specified form item.
	 * @param theItem
	 * @return the position the item had in the form, or -1 if it was not found
	 */
	public int removeItem(Item theItem) throws RecordException  {
		int index = -1;
		boolean findSuccess = false;
		Item item = null;

		int count = form.size();

		if (count > 0) {
			Item focus = null;
			focus = form.getCurrentItem();

			for (int i=0; i < count; i++) {
				item = form.getItem(i);

				if (item == theItem) {				
					findSuccess = true;
					form.delete(i);
					// return the position in the list the item was in
					index = i;
					if (null != focus && focus == theItem) {
						form.setFocusedItem(null);
					}
					if (!(theItem instanceof NumberedItem)) {
						if (theItem instanceof IconLoadTask) {
							IconLoadTask task = (IconLoadTask) theItem;
							task.deactivate();
						}
					}
					break;
				}
			}

			// if the source item was an icon task, then
			// also try to remove its sprite...
			if (!findSuccess) {
				if (theItem instanceof IconLoadTask) {
					IconLoadTask task = (IconLoadTask) theItem;
					TitledSprite sprite = task.loadedSprite;
					if (null != sprite) {
						int removed = removeItem(sprite);
						if (removed > -1) {
							// we deleted the object
							return removed;
						}
					}
				}
				logWarning("removeFormItem(); failed to find item to remove! "
										+ ClassNames.getNullText());
			}
		}
		return index;
	}

	/**
	 * Clear contents of the form.
	 */
	public void trimChatList() throws RecordException {
		log("QuestionScreen.clearForm()... mForm:" + stringOf(form));

		if (null == form) {
			return;
		}

		log("... removing items");
		form.deleteAll();
		
		choiceGroup = null;

		// reset our flags...
		spacerAdded = false;
		hasOkButton = false;

		editLink = null;

		lastLink = null;
		if (false == isTextQuestion) {
			editText = null;
		}
	}

	/**
	 * Get the width of the screen.
	 */
	public int getScreenWidth() {
		if (null == form) {
			return 0;
		}
		return form.getWidth();
	}

	/** Resets the appearance of every item on the form.
	 */
	public void disableLinks() {
		if (null == form) {
			return;
		}
		boolean inModal = false;
		int count = form.size();

		inModal = showProgress(null, "Updating the display.\n" + "Please wait...", 3000, world.questionScreen);

		for (int i=0; i < count; i++) {
			Item item = null;
			item = form.getItem(i);
			if (0 != item.focusable) {
				// reset selection to the None state
				item.focusable = 0;
			}
		}

		if (inModal) hideProgress();
	}

	/** A status update has been received.
	 * Save the status so it can be used as the default value in the rendered
	 * edit line.
	 * @param newStatus
	 */
	public void onStatus(String newStatus) {
		editText = newStatus;
	}

	/** Effects 'OK' button clicks; other commands are processed by handleCommand().
	 * @return true, if the command was handled
	 */
	public boolean processCommand(Command command, Displayable screen) {
		String commandLabel = command.getLabel();

		if (null == commandLabel) {
			commandLabel = "null";
		}

		try {
			if (commandLabel.equals("Ok")) {
				// Send the return information to the server.
				log("QuestionScreen.doCommand() -- OK clicked");

				String linkTarget = editText;

				if (null == linkTarget && isTextQuestion) {
					log("QuestionScreen.doCommand(); sending default text");
					linkTarget = defaultText;
				}

				// -- forward data from radio/check boxes to the server --
				String searchText = "";
				boolean data[] = null;
				int count;

				if (!isTextQuestion) {
					if (null != choiceGroup) {
						count = choiceGroup.size();
						data = new boolean[count];
						// Grab the selected (checked) items to send to the server
						choiceGroup.getSelectedFlags(data);

						for (int idx=0; idx < count; idx++) {
							// if selected, then it is a keeper...
							if (data[idx]) {
								String choiceUrl = choiceGroup.getChoice(idx).url;
								if (searchText.length() == 0) {
									searchText = choiceUrl;

								} else {
									StringBuffer text = new StringBuffer(30);
									text.append(searchText);
									text.append(",");
									text.append(choiceUrl);
									searchText = text.toString();
								}
							}
						}

						log("QuestionScreen.doCommand() -- attempting to POST (selection length :"
										+ searchText.length() + ")\n" + searchText);
						QuestionTask aQuestionTask = new QuestionTask(world, MojoWorld.parser, searchText);
						world.queueTask(aQuestionTask);
						
					} else {
						logWarning("\tdoCommand(); no checkbox or radiobuttons");
					}			
				} else {
					log("QuestionScreen.doCommand() -- attempting to POST (text length: "
									+ linkTarget.length() + ")\n" + linkTarget);
					QuestionTask aQuestionTask = new QuestionTask(world, MojoWorld.parser, linkTarget);
					world.queueTask(aQuestionTask);
				}
				
				return true;
			}
			
		} catch (Exception exIoX) {
            logError(exIoX.getMessage() + ";QuestionScreen.doCommand()");
        }
		return false;
	}

	/** Handle a "select" type command - enter was clicked, a link
	 * was selected from the keypad menu, etc.
	 * @param command
	 * @param item
	 */
	public void handleCommand(Command command, Item item) {
		// determine if this is an 'edit' link, and if not,
		// go call doCommand() to handle other clicks...
		synchronized (commandLock) {
			// to prevent doubling of events in some situations,
			// we do not process events that occur within 1 sec
			// of someone clicking on the same item twice...
			if (null == lastItem) {
				lastCommandTime = System.currentTimeMillis();
				lastItem = item;

			} else {
				long time = System.currentTimeMillis();
				long delta = time - lastCommandTime;
				if (delta > 1000) {
					lastCommandTime = time;
					lastItem = item;
				} else {
					if (item == lastItem) {
						// forget this one, same link as before, too close together!
						lastCommandTime = time;
						logWarning("<ItemCommandListener> QuestionScreen.commandAction(); command action for same item (within 1 sec) -- IGNORED!!!");
						return;
					} else {
						// different item; send this one...
						lastCommandTime = time;
						lastItem = item;
					}
				}
			}

			boolean processed = false;
			try {
				String url = "";
				String target = "";

				// if this looks like it, ok, maybe we have some kind of link here...
				if (item instanceof NumberedItem
							|| (item instanceof WorldObject)
							|| item instanceof TitledSprite
							|| item instanceof IconLoadTask) {
					NumberedItem link = null;
					WorldObject obj = null;
					IconLoadTask icon = null;
					TitledSprite sprite = null;
					if (item instanceof NumberedItem) {
						link = (NumberedItem)item;
						target = link.text;
						url = link.label;
					} else {
						target = "image";
						if (item instanceof WorldObject) {
							obj = (WorldObject)item;
							url = obj.imageUrl;
						} else if (item instanceof TitledSprite) {
							sprite = (TitledSprite) item;
							url = sprite.title;
						} else if (item instanceof IconLoadTask) {
							icon = (IconLoadTask) item;
							url = icon.imageUrl;
						}
					}

					if (url == "Edit") {
						// bring up the text entry screen; the switch is
						// queued as a task instead of being done here
						log("Editing text");
						log("\t-> SayItScreen");
						String text = "";
						if (!"     ".equals(target)) {
							text = target;
						}
						// set default text
						world.sayItScreen.setInitialText(text);
						// pass reference to ourselves
						world.sayItScreen.previousScreen = getCurrentScreen();

						DelayedSwitchScreenTask switchTask = new DelayedSwitchScreenTask(world.sayItScreen, 100);
						world.queueTask(switchTask);
						processed = true;

					} else {
						// send this through as a valid command...
						if (MojoWorld.connected) {
							if (MojoWorld.cachedMenuShown && MojoWorld.menuCacheUsed) {
								url =  "menu " + url;
							}
							
							QuestionTask aQuestionTask = new QuestionTask(world, MojoWorld.parser, url);
							world.queueTask(aQuestionTask);
							
							MojoWorld.cachedMenuShown = false;
						}
						processed = true;
					}
				} else if (!(item instanceof ChoiceGroup) && !(item instanceof MultiTapTextField)) {
					processed = processCommand(command, displayable);
				}

			} catch (Exception exIoX) {
	            logError(exIoX.getMessage() + ";QuestionScreen.commandAction()");
	        } finally {
	        	  if ( ! processed) {
				      logWarning("<ItemCommandListener> QuestionScreen.doCommand() did not process command for item: "
						+ item);
				}
			}
		}
	}

	/* ---------------- Timer task callback ------------------- */
	/**
	 * Callback invoked by the timer task; queues a refresh of the question.
	 */
	public void doTimerCallback() throws Exception {
		if (MojoWorld.connected) {
			log("QuestionScreen.doTimerCallback() -- queueing refresh task");
			refreshTask = new QuestionRefreshTask(world, MojoWorld.parser);
			ChatBase.world.queueTask(refreshTask);
		}
	}

	/* ---- Debugging ---- */

	/** Prepares a debug message for logging.
	 * @param msg descriptive text to be logged
	 */
	public void log(String msg) {
		msg = msg.replace('\n', '|');
	}

	/** Prepares a detailed message for logging.
	 * @param msg descriptive text to be logged
	 */
	public void logDetail(String msg) {
		msg = msg.replace('\n', '|');
	}

	/** Prepares a warning message for logging.
	 * @param msg
	 */
	public void logWarning(String msg) {
		msg = msg.replace('\n', '|');
	}

	/** Prepares an error message for logging.
	 * @param msg
	 */
	public void logError(String msg) {
		msg = msg.replace('\n', '|');
	}
	public String getScreenName() {
		return "QuestionScreen";
	}
	public String toString() {
		return getScreenName();
	}
}
