/*
 * Starts and stops the chat client and gates all of its network work. startApp shows a splash
 * screen, or a warning on low-colour displays, and starts a thread that waits until requestExit is
 * called. initApp builds the parser, the worker queue, three stored image indexes and five
 * screens, counting each in mResCount. Tasks enter through queueTask, which uses shared static
 * flags and counters to refuse a second chat refresh, question refresh, image list or ordinary
 * task while one is pending. Each task ends in onTaskFinished or handleTaskException, which
 * release the connection, reset the task and refresh or alert the matching screen; cleanupApp then
 * releases everything in timed stages.
 */
import java.io.IOException;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/** Main MIDlet class for MojoWorld.
 */
public class MojoWorld extends MIDlet implements CommandListener, Runnable {

    /** count of resources still to be released. */
    private int mResCount;

    /** System-wide flags; not synchronized. */

    /** set while the chat and question refresh timers may run. */
    public static boolean pollingEnabled = true;

    /** debugMode. */
    public static boolean mDebugMode = false;

    public static boolean networkReady = false;

    /** set while the session with the server is connected. */
    public static boolean connected = false;

    public static String sessionId;

    /** question mode; the last menu was answered from the cache. */
    public static boolean questionMode = false; public static boolean cachedMenuShown = false;

    /** set while a connection is in progress. */
    private static volatile boolean mConnectionBusy = false;

    /** track start time of a connection. */
    private static long mlConnectionStartTime = 0L;

    /** track time when previous connection finished. */
    private static long mlReleaseTime = 0L;

    /** count of queued non-priority tasks; only one at a time is allowed. */
    private static int mnTaskCount = 0;

    /** flag if chat task in progress. */
    private static boolean mChatTaskInProgress = false;

    /** flag if question task in progress. */
    private static boolean mQuestionTaskInProgress = false;

    /** set one minute ahead when a chat or question task fails. */
    public static long retryDeadline = 0L;

    /** count of queued image tasks. */
    private static int mImageTaskCount = 0;

    /** only one image list request at a time. */
    private static boolean mImageTaskInProgress = false;

    public static boolean menuCacheUsed = false;

    /**
     * Set to true near the end of initApp. startApp shows the splash and starts the exit thread
     * only while this is still false and the MIDlet was not paused.
     */
    private boolean mAppStarted = false;

    /** status icon if in progress. */
    private static TitledSprite mStatusIcon = null;

    /** references */
    public static DmmlParser parser;

    /**
     * Filled by loadCharIndex and loadSmileyIndex while holding mImageIndexesMonitor, and set to
     * null by cleanupApp.
     */
    public ImageIndex charIndex; public ImageIndex smileyIndex;

    /**
     * Filled by loadTempIndex under the same monitor and set to null by cleanupApp.
     */
    public ImageIndex mTemporaryImageIndex;

    /** control access to the image index records. */
    public static byte [] mImageIndexesMonitor = new byte[0]; // lock cannot be null

    /** internal MIDlet framework attributes. */
    private volatile boolean mbExiting = false;

    /**
     * Set by pauseApp and cleared by startApp, so a resume after a pause skips the splash and does
     * not start a second exit thread.
     */
    private boolean mbPaused = false;

    /**
     * Assigned in showSplashScreen. initApp copies this reference into ChatBase.display, so that
     * copy is null if initApp runs before showSplashScreen.
     */
    private Display mDisplay;

    /**
     * Created in initApp and set to null in cleanupApp. queueTask, onTaskFinished and
     * handleTaskException all return early once it is null.
     */
    private Worker mWorker;

    /**
     * Set by initApp to the login screen's displayable. From then on, showSplashScreen shows this
     * screen instead of the splash.
     */
    private Displayable mCurrentScreen;

    /**
     * Added to the low-colour warning. commandAction treats any EXIT-type command as a request to
     * shut down.
     */
    private Command mExitCommand;

    /**
     * Has a blank label but is also EXIT-typed, so choosing it on the goodbye alert calls
     * requestExit again, which only sets a flag that is already set.
     */
    private Command mNullCommand;

    /** public screens. */
    public LoginScreen mLoginScreen;

    public NewUserScreen mNewUserScreen;

    /**
     * Receives results of chat refreshes and plain HTTP requests, and the error alerts for both.
     */
    public ChatScreen chatScreen;

    /**
     * Receives results and error alerts of question tasks and question refreshes.
     */
    public QuestionScreen questionScreen;

    /**
     * In the shown code it is only probed by getActiveScreen and cleaned up at exit.
     */
    public SayItScreen sayItScreen;

    /** ctor for midlet fixture. */
    public MojoWorld() { }

    /** read char Index from RMS store.
        @return true if valid index created and false if new index created */
    private boolean loadCharIndex(final boolean bClean) {

        boolean bLoaded = false; // assume no index loaded

        synchronized (mImageIndexesMonitor) { // get the index from rms

        try {
            // loadRecord yields null when no index is stored. A new empty index is then built with
            // its own store names, and the method returns false.
            charIndex = RecordStoreHelper.loadRecord("mjcii");
            if (charIndex == null) {
                charIndex = new ImageIndex("char","mjcii","mjcis");
            } else {
                bLoaded = true; // status
            }

            // The age passed to prune is 24 × 3600 × 28 = 2,419,200 seconds, which is four weeks.
            // initApp always passes bClean as true.
            if (bClean)
                charIndex.prune( 24 * (60 * 60) /* seconds */ * (4 * 7) /* weeks */);
        } catch (Exception ex) {
            // If loadRecord throws, charIndex keeps its earlier value, which is null on first
            // start, and the method returns false.
            if (mDebugMode)
                System.out.println("Exception: " + ex.getMessage() + " -- problem in MojoWorld.loadCharIndex()");
        }

        } // synch

        return bLoaded;
    }

    /** read smiley Index from RMS store.
        @return true if valid index created and false if new index created */
    private boolean loadSmileyIndex(final boolean bClean) {

        boolean bLoaded = false; // assume no index loaded

        // Follows the same load-or-create-then-prune steps as loadCharIndex, using the smiley
        // store names.
        synchronized (mImageIndexesMonitor) { // get the index from rms

        try {
            smileyIndex = RecordStoreHelper.loadRecord("mjsii");
            if (smileyIndex == null) {
                smileyIndex = new ImageIndex("smiley","mjsii","mjsis");
            } else {
                bLoaded = true; // status
            }

            if (bClean)
                smileyIndex.prune( 24 * (60 * 60) /* seconds */ * (4 * 7) /* weeks */);
        } catch (Exception ex) {
            if (mDebugMode)
                System.out.println("Exception: " + ex.getMessage() + " -- problem in MojoWorld.loadSmileyIndex()");
        }

        } // synch

        return bLoaded;
    }

    /** read temporary Index from RMS store.
        @return true if valid index created and false if new index created */
    private boolean loadTempIndex(final boolean bClean) {

        boolean bLoaded = false; // assume no index loaded

        // Follows the same load-or-create-then-prune steps, using the temporary store names.
        synchronized (mImageIndexesMonitor) { // get the index from rms

        try {
            mTemporaryImageIndex = RecordStoreHelper.loadRecord("mjtii");
            if (mTemporaryImageIndex == null) {
                mTemporaryImageIndex = new ImageIndex("temp","mjtii","mjtis");
            } else {
                bLoaded = true; // status
            }

            if (bClean)
                mTemporaryImageIndex.prune( 24 * (60 * 60) /* seconds */ * (4 * 7) /* weeks */);
        } catch (Exception ex) {
            if (mDebugMode)
                System.out.println("Exception: " + ex.getMessage() + " -- problem in MojoWorld.loadTempIndex()");
        }

        } // synch

        return bLoaded;
    }

    /**
     * Each loader catches its own exceptions, so one failing store does not stop the other two
     * from loading. The returned flags are ignored.
     */
    private void loadIndexes(final boolean bClean) {

        loadCharIndex( bClean);
        loadSmileyIndex( bClean);
        loadTempIndex( bClean);

    }

    /** initialize MIDlet. */
    public final MvcController initApp() {

        // Ten resources get counted: parser 1, worker 1, indexes 3 and screens 5. cleanupApp
        // decrements the same items and expects to end at zero.
        mResCount = 0; // no resources have been loaded

        try {

            int nWaste = 0;
            final long lStartTime = System.currentTimeMillis();
            // This deadline drives the busy-wait below. Setup that takes 300 ms is padded by about
            // 700 ms of spinning; setup longer than a second adds no wait.
            final long lEndTime = lStartTime + 1000;

        /** register an XML parser. */
            parser = new DmmlParser();
            mResCount++;

        /** register a work queue for network calls. */
            mWorker = new Worker(null); Worker.setListener(this); mResCount++;

        /** load persistent image indexes. */
            loadIndexes( true); mResCount += 3;

        /** Create Views. */
            ChatBase.world = this; // set context for base view
            // Takes whatever showSplashScreen stored, or null if it has not run yet.
            ChatBase.display = mDisplay;
            // Cleared so no screen counts as current until the login screen is shown.
            MvcController.currentScreen = null;

            mLoginScreen = new LoginScreen();
            mResCount++;

            mNewUserScreen = new NewUserScreen();
            mResCount++;

            chatScreen = new ChatScreen();
            mResCount++;

            questionScreen = new QuestionScreen();
            mResCount++;

            sayItScreen = new SayItScreen();
            mResCount++;

        /** initialization lasts at least one second. */
            while (System.currentTimeMillis() < lEndTime) { }

            // With connected false, connectionAllowed grants only callers that pass
            // bConnectIfSlow.
            connected = false;
            // The task gates start idle: no connection busy and no ordinary task pending.
            mConnectionBusy = false;
            mnTaskCount = 0;
            mAppStarted = true;

            final long lTime = System.currentTimeMillis();

            // Once this is set, a later showSplashScreen call shows the login screen instead of
            // the splash.
            mCurrentScreen = mLoginScreen.getDisplayable();
            
            // On any exception the method falls through and returns null. In that case mAppStarted
            // may still be false and mResCount holds only the items counted so far.
            return mLoginScreen;

        } catch (Exception ex) {
            if (mDebugMode)
            System.out.println("initApp exception: " + ex);
        }
        return null;
    }

    private void showSplashScreen() {

        // The display and both commands are created here, before any other use. cleanupApp and
        // initApp depend on them.
        mDisplay = Display.getDisplay( this);
        mExitCommand = new Command("Exit MojoWorld", Command.EXIT, 0);
        mNullCommand = new Command(" ", Command.EXIT, 0);

    /** current screen takes precedence. */
        
        if (mCurrentScreen != null) {
            // Returns early once initApp has built the login screen.
            AppContext.show( mDisplay, mCurrentScreen);
            return;
        }

        boolean mColor = mDisplay.isColor(); final int mnColours = mDisplay.numColors();

        // The splash needs a colour display with at least 256 colours. For example, a 4096-colour
        // screen gets the splash, while a 16-colour or greyscale screen gets the warning alert.
        if (mColor && mnColours >= 256) {
        /** display a substantial splash screen. */
        try {

            final Image image = Image.createImage("/MojoLogo8-XX.png");
            final SplashCanvas splash = new SplashCanvas(image, 0xFFFFFF,
            "\nLoading...", null, 0x8A00CF, this);
            AppContext.show( mDisplay, splash);
            return;

        } catch (final java.io.IOException ex) {
            if (mDebugMode)
            System.out.println("Unable to load splash image: " + ex.toString());
            // If the logo cannot be loaded, nothing is shown and the method returns.
            return;
        }
        }

    /** otherwise tell the user the handset lacks colours. */

        final AutoDismissAlert infoDisplay = new AutoDismissAlert("");
        // The alert never times out. Its only way out is the Exit command, which reaches
        // commandAction through the listener set below.
        infoDisplay.setString("Sorry, MojoWorld needs more colours than your handset supports");
        infoDisplay.timeoutMillis = Alert.FOREVER;
        infoDisplay.addCommand( mExitCommand);
        infoDisplay.setCommandListener( this); // access to commandAction()
        AppContext.show( mDisplay, infoDisplay);
    }

    /** start or continue MIDlet. */
    public void startApp() throws MIDletStateChangeException {

    /** store the display for shared use. */
        AppContext.display = Display.getDisplay( this);

        try {
            // Runs only on the first start. It shows the splash, then starts run(), which blocks
            // until requestExit wakes it.
            if (!mbPaused && !mAppStarted) {
                showSplashScreen();
                new Thread( this).start();
            }
            mbPaused = false;
        } catch (Exception ex) {
            if (mDebugMode)
            System.out.println("startApp exception: " + ex);
        }
    }

    /** cancel pending tasks, perform graceful exit, release shared resources.
        Displays the progress on screen to the user. */

    private synchronized void cleanupApp() {

        if (mDebugMode)
            System.out.println("cleanupApp() called. mResCount: " + mResCount);

        // A second call returns here at once, because the finally block always resets the count to
        // zero.
        if (mResCount == 0) return;

        try {

        // The text gains one more dot after each cleanup stage, giving visible progress.
        final String sString = "Thanks for using MojoWorld.\nPlease come back soon!\n\nExiting ";

        // Carries the blank EXIT command, so the user can choose it to request exit while cleanup
        // runs.
        final AutoDismissAlert infoDisplay = new AutoDismissAlert("");
        infoDisplay.setString(sString);
        infoDisplay.timeoutMillis = Alert.FOREVER; infoDisplay.addCommand( mNullCommand); infoDisplay.setCommandListener( this); // access to commandAction()
        AppContext.show( mDisplay, infoDisplay);

    /** each stage is shown for at least this long. */
        final long lDefaultWaitTime = 750; long lWaitTime = lDefaultWaitTime;
        long lStartTime = System.currentTimeMillis();
        long lEndTime = 0; long lCycleEndTime = 0;
        String sName = null;

            // With connected false, connectionAllowed grants only callers that pass
            // bConnectIfSlow.
            connected = false;

            try {
                // The listener is cleared before the worker shuts down. Once mWorker is null, the
                // task callbacks return without processing.
                Worker.setListener(null); mWorker.shutdown();
            } catch (Exception ex) {
                if (mDebugMode)
                System.out.println(ex.getMessage() + ";problem stopping worker");
            }
            mWorker = null;

            // The count is lowered even when shutdown threw, which keeps it matched to initApp's
            // single increment.
            mResCount--;
            if (mDebugMode)
            System.out.println("... Worker cleaned up. mResCount now: " + mResCount);

        // Sleeps for whatever remains of 750 ms. If the stage took 200 ms, it sleeps 550 ms; if
        // the stage took 900 ms, the result is -150, so it sleeps the full 750 ms.
        lWaitTime = lDefaultWaitTime - System.currentTimeMillis() + lStartTime;
        if (lWaitTime <= 0) lWaitTime = lDefaultWaitTime;
        try { Thread.sleep( lWaitTime); } catch (final InterruptedException ex) { }

        String sMessage = sString + ".";
        infoDisplay.setString(sMessage); // display

            lStartTime = System.currentTimeMillis();

    /** destroy the GUI screens. */

            sName = "LoginScreen";
            try {
                // If hideScreen throws, cleanup is skipped for this screen, but the count below is
                // still lowered. The other four screens follow the same pattern.
                mLoginScreen.hideScreen();
                if (mDebugMode)
                System.out.println("... called " + sName + ".hideScreen()");
                mLoginScreen.cleanup();
                if (mDebugMode)
                System.out.println("... called " + sName + ".cleanup()");
            } catch (Exception ex) {
                if (mDebugMode)
                System.out.println(ex.getMessage() + ";problem cleaning up " + sName);
            }

            mResCount--;
            if (mDebugMode)
            System.out.println("... " + sName + " cleaned up. mResCount now: " + mResCount);

            sName = "NewUserScreen";
            try {
                mNewUserScreen.hideScreen();
                if (mDebugMode)
                System.out.println("... called " + sName + ".hideScreen()");
                mNewUserScreen.cleanup();
                if (mDebugMode)
                System.out.println("... called " + sName + ".cleanup()");
            } catch (Exception ex) {
                if (mDebugMode)
                System.out.println(ex.getMessage() + ";problem cleaning up " + sName);
            }

            mResCount--;
            if (mDebugMode)
            System.out.println("... " + sName + " cleaned up. mResCount now: " + mResCount);

            sName = "ChatScreen";
            try {
                chatScreen.hideScreen();
                if (mDebugMode)
                System.out.println("... called " + sName + ".hideScreen()");
                chatScreen.cleanup();
                if (mDebugMode)
                System.out.println("... called " + sName + ".cleanup()");
            } catch (Exception ex) {
                if (mDebugMode)
                System.out.println(ex.getMessage() + ";problem cleaning up " + sName);
            }

            mResCount--;
            if (mDebugMode)
            System.out.println("... " + sName + " cleaned up. mResCount now: " + mResCount);

            sName = "QuestionScreen";
            try {
                questionScreen.hideScreen();
                if (mDebugMode)
                System.out.println("... called " + sName + ".hideScreen()");
                questionScreen.cleanup();
                if (mDebugMode)
                System.out.println("... called " + sName + ".hideScreen()");
            } catch (Exception ex) {
                if (mDebugMode)
                System.out.println(ex.getMessage() + ";problem cleaning up " + sName);
            }

            mResCount--;
            if (mDebugMode)
            System.out.println("... " + sName + " cleaned up. mResCount now: " + mResCount);

            sName = "SayItScreen";
            try {
                sayItScreen.hideScreen();
                if (mDebugMode)
                System.out.println("... called " + sName + ".hideScreen()");
                sayItScreen.cleanup();
                if (mDebugMode)
                System.out.println("... called " + sName + ".hideScreen()");
            } catch (Exception ex) {
                if (mDebugMode)
                System.out.println(ex.getMessage() + ";problem cleaning up " + sName);
            }

            mResCount--;
            if (mDebugMode)
            System.out.println("... " + sName + " cleaned up. mResCount now: " + mResCount);

            sName = "MVC";
            try {
                // Not counted in mResCount, so it is cleared without a decrement.
                MvcController.clearDelayedAlerts();
            } catch (Exception ex) {
                if (mDebugMode)
                System.out.println(ex.getMessage() + ";problem cleaning up " + sName);
            }

            if (mDebugMode)
            System.out.println("... " + sName + " cleaned up. mResCount now: " + mResCount);

            sName = "ChatBase";
            try {
                // Also outside the count.
                ChatBase.release();
            } catch (Exception ex) {
                if (mDebugMode)
                System.out.println(ex.getMessage() + ";problem cleaning up " + sName);
            }

            if (mDebugMode)
            System.out.println("... " + sName + " cleaned up. mResCount now: " + mResCount);

        lWaitTime = lDefaultWaitTime - System.currentTimeMillis() + lStartTime;
        if (lWaitTime <= 0) lWaitTime = lDefaultWaitTime;
        try { Thread.sleep( lWaitTime); } catch (final InterruptedException ex) { }

        sMessage = sMessage + ".";
        infoDisplay.setString(sMessage); // display

            lStartTime = System.currentTimeMillis();

    /** destroy the xml parser and the image indexes. */

            try {
                // Pending parsing is cancelled before the listeners are dropped.
                parser.cancel(); parser.clearListeners();
            } catch (Exception ex) {
                if (mDebugMode)
                System.out.println(ex.getMessage() + ";problem cleaning up parser");
            }
            parser = null;

            mResCount--;
            if (mDebugMode)
            System.out.println("... Parser cleaned up. mResCount now: " + mResCount);

            // These three decrements match the += 3 that initApp adds after loadIndexes.
            charIndex = null; mResCount--;
            smileyIndex = null; mResCount--;
            mTemporaryImageIndex = null; mResCount--;
            if (mDebugMode)
            System.out.println("... Image Indexes cleaned up. mResCount now: " + mResCount);

        lWaitTime = lDefaultWaitTime - System.currentTimeMillis() + lStartTime;
        if (lWaitTime <= 0) lWaitTime = lDefaultWaitTime;
        try { Thread.sleep( lWaitTime); } catch (final InterruptedException ex) { }

        infoDisplay.setString(sMessage + "."); // display

        // null is handed to AppContext.show. The listener is then removed so the alert's command
        // no longer reaches commandAction.
        AppContext.show( mDisplay, null);
        infoDisplay.setCommandListener( null); // discontinue access to commandAction()

        // A leftover count is raised as a RecordException. The catch below only logs it, and
        // finally zeroes the count either way.
        if (mResCount != 0) { throw new RecordException("mResCount not zero! " + mResCount); }

        } catch (Exception ex) {
            if (mDebugMode)
            System.out.println(ex.getMessage() + ";cleanupApp(); problem releasing resources");
            return;
        } finally {
            mResCount = 0;
        }
    }

    /**
     * Only records the pause. The worker and any queued tasks are left running.
     */
    public void pauseApp() {
        mbPaused = true;
    }

    /**
     * Does no work. Resource release happens through run(), which calls exitApp before this
     * method.
     */
    public void destroyApp(boolean bUnconditional) throws MIDletStateChangeException { }

    private void exitApp() {

    // Waits 100 ms before releasing resources.
    try { Thread.sleep(100); } catch (final InterruptedException ex) { }

        try {
            cleanupApp();
        } catch (Exception ex) {
            if (mDebugMode)
            System.out.println(ex.getMessage() + ";exitApp()");
        }
    }

    public void run() {

        // The exit thread waits on this object's monitor. If requestExit runs before the wait
        // starts, mbExiting is already true and the loop is skipped. Waking without the flag set
        // loops back into wait.
        while (!mbExiting) { synchronized (this) { try { wait(); } catch (InterruptedException e) { } } }

        // Releases resources, then reports destruction to the platform. Any exception ends the
        // thread silently.
        try { exitApp(); destroyApp(true); notifyDestroyed(); } catch (Exception ex) { return; }
    }

    /**
     * The flag is volatile so run's loop sees it. notify must hold this object's monitor, which is
     * shared with the synchronized task methods, so it waits for any of them to finish.
     */
    public final void requestExit() { mbExiting = true; synchronized (this) { notify(); } }

    public static boolean isNokia6630Platform() {
        // Reads microedition.platform only on the first call, then returns the cached result of an
        // exact match against one fixed platform string.
        if (sPlatform == null) { sPlatform = System.getProperty("microedition.platform"); sNokia6630Platform = "Nokia6630/S60_3_0_200552".equals(sPlatform); }
        return sNokia6630Platform;
    }

    private static String sPlatform = null; private static boolean sNokia6630Platform = false;

    /** connection management */

    private static long mlLastConnectionAllowedTime = 0L;

    /** @return the screen currently shown, or null if none. */
    public final MvcController getActiveScreen() {
        // The checks run in a fixed order and the first current screen wins. The result is null
        // when none is current, for example while the splash is shown.
        if (chatScreen.isCurrentScreen()) { return chatScreen; }
        if (questionScreen.isCurrentScreen()) { return questionScreen; }
        if (mLoginScreen.isCurrentScreen()) { return mLoginScreen; }
        if (mNewUserScreen.isCurrentScreen()) { return mNewUserScreen; }
        if (sayItScreen.isCurrentScreen()) { return sayItScreen; }
        return null;
    }

    /** width of the active screen, or -1 if no screen is shown. */
    private int getActiveScreenWidth() {
        final MvcController activeScreen = getActiveScreen();
        // Returns -1 when no screen is current; setStatus then positions the icon using that -1.
        if (activeScreen != null) { return activeScreen.getScreenWidth(); }
        return -1;
    }

    /** repaint the chat and question screens if they are shown. */
    private void repaintScreens() {

        if (chatScreen.isCurrentScreen()) { chatScreen.form.repaint(); }
        if (questionScreen.isCurrentScreen()) { questionScreen.form.repaint(); }

    }

    /** @return -1 for no url, 0 for the home server, 1 for any other host. */
    private static int classifyUrl(final String url) {

        // Matching is a prefix test on the plain-http form of the home host. For example, an https
        // URL to the same host returns 1, and null returns -1.
        int nReturn = -1;
        final String sHostWithoutProtocol = "app01.chat.example";
        final String sHost = "http://" + sHostWithoutProtocol;

        if (url != null)
            if (url.startsWith(sHost))
                nReturn = 0;
            else
                nReturn = 1;

        return nReturn;
    }

    /** @return true while a connection is in progress. */
    public static synchronized boolean isConnectionBusy() { return mConnectionBusy; }

    /**
     * Granting rules: when connected is false, only callers passing bConnectIfSlow get a
     * connection. When idle, every caller gets one. When busy, a caller gets one only if more than
     * 180000 ms (3 minutes) have passed since the last grant. Each grant restamps that time, e.g.
     * a grant at t=0 blocks busy callers until t=180001.
     */
    public final synchronized boolean connectionAllowed(boolean bConnectIfSlow) {

        boolean bAllowed = false;

        if (!connected) {
            if (bConnectIfSlow) { mlLastConnectionAllowedTime = System.currentTimeMillis(); bAllowed = true; }
        } else if (!mConnectionBusy) {
            mlLastConnectionAllowedTime = System.currentTimeMillis(); bAllowed = true;
        } else {
            // For example, with the last grant at t=100000, a busy call at t=250000 differs by
            // 150000 and is refused. At t=290000 it differs by 190000 and is granted.
            final int nSlowPause = 180000; // ms

            final long lCurrentTime = System.currentTimeMillis();

            if (lCurrentTime - mlLastConnectionAllowedTime > nSlowPause) { mlLastConnectionAllowedTime = lCurrentTime; bAllowed = true; }
        }

        if (mDebugMode)
        System.out.println("connectionAllowed():" + bAllowed);

        return bAllowed;
    }

    /**
     * Has no lock of its own. Its only shown callers, onTaskFinished and handleTaskException, are
     * synchronized on this MIDlet.
     */
    private void releaseConnection(final Cancelable worker) {

        if (mDebugMode)
        System.out.println("releaseConnection('" + ClassNames.getNullLabel() + "') -- freed");

            mConnectionBusy = false;
            // getLastReleaseTime reports this stamp.
            mlReleaseTime = System.currentTimeMillis(); // track

            // Stage 2 hides the network icon.
            setStatus(2);

            // Tasks queued through the BackgroundTask or ImageListTask branches never raised
            // mnTaskCount but are not priority tasks, so they lower it here too. The clamp keeps
            // it from going below zero.
            if (!isPriorityTask(worker)) {
                mnTaskCount--; if (mnTaskCount < 0) { mnTaskCount = 0; } // sanity
            }

    } // connection

    public final synchronized void signalConnection(final String sCaller) {

        // Records the start time. A second call while busy only logs; it still sets the busy flag
        // and shows the icon.
        mlConnectionStartTime = System.currentTimeMillis(); if (mDebugMode)
        System.out.println("signalConnection(" + sCaller + "); t: " + mlConnectionStartTime);

        if (mConnectionBusy) { if (mDebugMode)
        System.out.println("signalConnection(" + sCaller + ") connection already in progress!!"); flushOutput(); }

        mConnectionBusy = true;
        setStatus(3);
    } // connection

    public static synchronized long getLastReleaseTime() { return mlReleaseTime; }

    /** show the network status icon for stage 3, hide it otherwise. */
    private void setStatus(final int nStage) {

        // Only stage 3 gets an icon path. Stages 0 and 2, and any other value such as hideStatus's
        // 1, leave it null, which hides the icon.
        String sIcon = null;

        switch (nStage) {
            case 0:
                sIcon = null;
                break;
            case 2:
                sIcon = null;
                break;
            case 3:
                sIcon = "/globe-A-MC.png";
                break;
            default:
        }

        try {
        if (sIcon == null) {
            // Hiding has effect only once the icon exists. It toggles visibility and repaints any
            // shown chat or question form.
            if (mStatusIcon != null) {
                ScreenManager.setVisible(false);
                repaintScreens();
            }
            return;
        }

        // The sprite is built only once. Later stage-3 calls just make it visible again.
        if (mStatusIcon == null) {
            ScreenManager.setImage(null);

            final Style style = ((StatusBar) ScreenManager.statusBar).style;

            final int nWidth = getActiveScreenWidth();
            // For example, width 176 and xPercent 90 give x = 158. With a 12-pixel icon, 158 + 12
            // = 170 fits; with xPercent 95, x = 167 and 179 > 176, so x becomes 155.
            int nXpos = nWidth * style.xPercent / 100;
            final int nYpos = style.y;

            int nSize = style.iconSize;
            // Any size other than 16 is forced to 12.
            if (nSize != 16) { nSize = 12; }

            final boolean bAlignRight = style.alignment == 1;
            if (bAlignRight) {

                // Right alignment measures from the right edge. For example, width 176 and
                // xPercent 10 give 176 − 17 = 159, then 147 after moving one 12-pixel icon left,
                // if that stays at zero or above.
                nXpos = getActiveScreenWidth(); int nOffset = 0;

                try {
                    nXpos -= nWidth * style.xPercent / 100;
                } catch (Exception ex) {
                    if (mDebugMode)
                    System.out.println("Exception: " + ex.getMessage() + "; yikes problem doing maths in MojoWorld.setStatus()");
                }

                if (nXpos - nSize >= 0) { nXpos -= nSize; }

            } else if (nXpos + nSize > nWidth) {
                nXpos -= nSize;
            }

            // A missing resource makes createImage throw IOException, which is caught below.
            // mStatusIcon stays null, so the next stage-3 call tries again.
            final Image image = Image.createImage(sIcon);
            if (image == null) { flushOutput(); return; }

            final Sprite sprite = SpriteFactory.createSprite(image, nSize, nSize);
            if (sprite == null) { flushOutput(); return; }

            mStatusIcon = new TitledSprite( this, "N", sprite);
            if (mStatusIcon == null) { flushOutput(); return; }

            // The position is set before the sprite is attached.
            ScreenManager.setPosition(nXpos, nYpos);
            ScreenManager.attach(mStatusIcon);
            return;
        }

        if (mStatusIcon != null) {
            ScreenManager.setVisible(true);
            repaintScreens();
        }

        } catch (IOException ex) {
            // Any failure is swallowed, leaving the icon as it was.
            return;
        } catch (Exception ex) {
            return;
        }

    } // status

    /**
     * Stage 1 falls to the default case, which hides the icon.
     */
    public final synchronized void hideStatus()  { setStatus(1); }

    /** exit commands request shutdown. */
    public void commandAction(Command c, Displayable s) {

    final int commandType = c.getCommandType();

    // Every EXIT-typed command, including the blank one, requests exit. Other command types are
    // ignored.
    if (commandType == Command.EXIT) { requestExit(); return; }

    }

    /** flush debug output. */

    private static void flushOutput() { System.out.flush(); }

    /** View stored user settings. */
    public final void dumpSettings() {

    final String sRecord = "Settings";

    RecordStore settingsRecord = null; Object indexRecords = null; Object indexRecordTypeEnumeratorFilter = null;
        try {

            // false means the store is not created. If it is absent, RecordStoreNotFoundException
            // is thrown and handled by the first catch.
            settingsRecord = RecordStore.openRecordStore( "mjss", false);

            final HexDumper hexDumper = new HexDumper(); final RecordDumper dumper = new RecordDumper(hexDumper);

            dumper.dump(settingsRecord);

        } catch (RecordStoreNotFoundException rsnfe) {

            if (mDebugMode)
            System.out.println(sRecord + " has yet to be created!");

            return;

        } catch (Exception ex) {

            if (mDebugMode)
            System.out.println("Exception: " + ex.toString() + " -- dumping " + sRecord + " store");

            return;

        } finally {
            try {
                // Runs on every path once the store was opened, including after a failed dump.
                if (settingsRecord != null) { settingsRecord.closeRecordStore(); }
            } catch (Exception ex) {
                if (mDebugMode)
                System.out.println("Exception: " + ex.toString() + " -- during cleanup after dumping " + sRecord + " store");
            }
        }
    }

    private String getErrorMessage( final Exception exception) {

        String sCategory = "Sorry, an unknown error occurred.";

            // Only RecordException is mapped. Any other exception type gets the generic text.
            if (exception instanceof RecordException) {

            final RecordException re = (RecordException) exception;

                final int nResponseCode = re.errorCode;

                // With a code present, known HTTP codes get fixed texts. For example, 404 yields
                // the not-found text, while an unmapped code such as 500 uses the exception's own
                // message.
                if (-1 != nResponseCode) { // -1 means no response code

                    if (HttpConnection.HTTP_FORBIDDEN == nResponseCode) {
                        sCategory = "Sorry the request was denied. (403)";
                    } else
                    if (HttpConnection.HTTP_NOT_FOUND == nResponseCode) {
                        sCategory = "Sorry the requested document could not be found. (404)";
                    } else
                    if (HttpConnection.HTTP_BAD_GATEWAY == nResponseCode) {
                        sCategory = "Sorry the gateway received an invalid response. (502)";
                    } else
                    if (HttpConnection.HTTP_UNAVAILABLE == nResponseCode) {
                        sCategory = "Sorry the server is temporarily unavailable. (503)";
                    } else
                    if (1001 == nResponseCode) { // unexpected response
                        sCategory = "Sorry the response was incorrect.\nIs your telephone network provider account in credit?";
                    } else {
                        sCategory = exception.getMessage();
                    }
                } else {
                    // Without a code, only a wrapped SecurityException changes the text; any other
                    // cause keeps the generic message.
                    final Exception exEx = re.cause;
                    if (null != exEx) {
                        if (mDebugMode)
                        System.out.println("... a wrapped exception: " + exEx);

                        if (exEx instanceof java.lang.SecurityException) {

                        sCategory = "MojoWorld needs internet access to work. 'Exit', then restart MojoWorld, and say yes to network access.";
                            if (mDebugMode)
                            System.out.println("SecurityException: " + exception.getMessage());
                        }
                    }
                }
            }

        return sCategory;
    }

    /** graceful handling if a worker task fails. */

    public final synchronized void handleTaskException(final Cancelable context, final Exception ex) {

        // Once cleanupApp has dropped the worker, failures are ignored.
        if (mWorker == null) return; // abandon processing

        try {
            if (mDebugMode)
            System.out.println("MojoWorld.exception(); WorkerTask [" + ClassNames.getNullLabel() + "," + ClassNames.getItemType(context) + "] threw Exception: " + ex);

            Exception exEx = null;

            // Scheduled tasks are only detached: no connection release and no alert, the same as
            // on success in onTaskFinished.
            if (context instanceof ScheduledTask) {
                ((ScheduledTask) context).detach();
                return;
            }

            // The busy flag and the ordinary-task count are released before any alert, so new
            // tasks can be queued right away.
            releaseConnection(context);

            final MvcController activeScreen = getActiveScreen();
            if (activeScreen != null) {
                // The cancel command is removed from whichever screen is current, if any.
                activeScreen.getDisplayable().removeCommand(MvcController.cancelCommand);
            }

            if (context instanceof LoginTask) {

                boolean bExitForRestart = false;
                
                final LoginTask loginTask = (LoginTask) context;

                // The URL is captured before loginTask.reset() runs.
                String sRedirUrl = loginTask.connectionUrl;

                loginTask.reset();

                String sCategory = getErrorMessage( ex);
                
                final int nDomain = classifyUrl(sRedirUrl);
                // A non-home URL (1) or no URL (-1) enters here. platformRequest is reached only
                // with a non-null URL and when the exception's message is exactly "wml".
                if (nDomain != 0) {
                    if (mDebugMode)
                    System.out.println("MojoWorld.exception() - redirection (by telco?) to: " + sRedirUrl);
                    flushOutput();

                    if (sRedirUrl != null) {

                    boolean bWml = false; if (ex != null) bWml = "wml".equals(ex.getMessage());

                    /** platformRequest returns true if the MIDlet must exit to show the response. */
                    if (bWml) { sCategory = sCategory + "\nDisplaying the response..."; bExitForRestart = platformRequest(sRedirUrl); } }
                }

                mLoginScreen.showAlertWithCommand("Network", sCategory);
                // When platformRequest said the MIDlet must exit, it is ended directly, without
                // running cleanupApp.
                if (bExitForRestart) notifyDestroyed();

                return;

            } else if (context instanceof ChatRefreshTask) {

                ((HttpRequestTask) context).reset();

                String sCategory = getErrorMessage( ex);

                // Clearing the flag lets queueTask accept a new chat refresh. retryDeadline is set
                // to 1000 × 60 = 60000 ms from now.
                chatScreen.showAlertWithCommand("Network", sCategory); mChatTaskInProgress = false; retryDeadline = System.currentTimeMillis() + 1000*60;

            } else if (context instanceof QuestionRefreshTask) {

                ((HttpRequestTask) context).reset();

                String sCategory = getErrorMessage( ex);
                
                // The same handling as the chat branch, for question refreshes.
                questionScreen.showAlertWithCommand("Network", sCategory); mQuestionTaskInProgress = false; retryDeadline = System.currentTimeMillis() + 1000*60;

            } else if (context instanceof HttpRequestTask) {

                ((HttpRequestTask) context).reset();

                // The refresh branches come before this general HttpRequestTask branch, so a task
                // matching both gets its flag cleared. Other HTTP failures alert on the chat
                // screen.
                String sCategory = getErrorMessage( ex);
                
                chatScreen.showAlertWithCommand("Network", sCategory);

            } else if (context instanceof QuestionTask) {

                ((QuestionTask) context).reset();

                String sCategory = getErrorMessage( ex);
                
                questionScreen.showAlertWithCommand("Network", sCategory);

            } else if (context instanceof LoadImageTask) {

                ((LoadImageTask) context).reset();
                
            } else
            {
                // Failures of unlisted task types only flush output.
                flushOutput();
            }
            
        } catch (Exception ef) {
            // Errors raised while handling a failure are only logged.
            final String errorString = ef.getMessage();
            if (mDebugMode)
            System.out.println("Exception: " + errorString + " -- problem in MojoWorld.exception()");
        }
    }

    private void signalImageLoaded(final Cancelable imageTask) {

        if (!(imageTask instanceof LoadImageTask)) { if (mDebugMode) System.out.println("MojoWorld.signalImageLoaded() -- invalid task type: " + ClassNames.getClassName(imageTask)); flushOutput(); return; }

        // Returns without logging while more than one image task is counted. For example, with two
        // pending, the first to finish sees 2 and returns; the second sees 1 and logs.
        if (mImageTaskCount > 1) return;
        LoadImageTask task = (LoadImageTask) imageTask;

        try {
            final int nIndex = task.getItemType(); final String sUrlFragment = task.buildImageKey();
            if (mDebugMode) System.out.println("MojoWorld.signalImageLoaded() -- name: " + sUrlFragment + "; itemType:" + nIndex);
        } catch (Exception failed) {
            if (mDebugMode) System.out.println("Exception: " + failed.getMessage() + " -- in MojoWorld.signalImageLoaded(); trying to updateView()");
            flushOutput(); return;
        }
    }

    public final synchronized void onTaskFinished(Cancelable task) throws Exception {

        if (mDebugMode)
        System.out.println("MojoWorld.finished() -- WorkerTask [" + ClassNames.getNullLabel() + "] has completed:");

        // The early returns for a missing worker, null task or pending exit happen before the
        // connection is released.
        if (mWorker == null) return; // abandon processing

        if (task == null) { return; }
        if (mbExiting) { return; }

        // The image-list gate is cleared before the ScheduledTask return, so it reopens even for a
        // scheduled image list.
        if (task instanceof ImageListTask) { mImageTaskInProgress = false; }

        if (task instanceof ScheduledTask) {
            ((ScheduledTask) task).detach();
            return;
        }

        // Every non-scheduled task releases the connection here, including types matched by no
        // branch below.
        releaseConnection(task);

        if (task instanceof QuestionRefreshTask) {

            QuestionRefreshTask typedTask = (QuestionRefreshTask) task; boolean bRefreshed = false;

            try {
                if (typedTask.hasResult()) { questionScreen.refreshView(); bRefreshed = true; }
            } catch (Exception ex) {
                if (mDebugMode) System.out.println("MojoWorld.finished() -- Exception: " + ex.getMessage() + " -- failed to update view for QuestionScreen");
            }

            // The flag is cleared whether or not the view refresh worked. A repaint happens only
            // if the view was refreshed and the question screen is shown.
            typedTask.reset(); mQuestionTaskInProgress = false;

        if (bRefreshed) if (questionScreen.isCurrentScreen()) questionScreen.form.repaint();

            return;

        } else if (task instanceof HttpRequestTask) {

            HttpRequestTask typedTask = (HttpRequestTask) task; boolean bRefreshed = false;

            try {
                // && short-circuits, so ChatBase.consumeUpdateFlag() runs only when the task has a
                // result.
                if (typedTask.hasResult() && ChatBase.consumeUpdateFlag()) { chatScreen.refreshView(); bRefreshed = true; }
            } catch (Exception ex) {
                if (mDebugMode) System.out.println("MojoWorld.finished() -- Exception: " + ex.getMessage() + " -- failed to update view for ChatScreen");
            }

            typedTask.reset();

            // Plain HTTP requests also come through this branch, but only chat refreshes clear the
            // chat gate.
            if (task instanceof ChatRefreshTask) { mChatTaskInProgress = false; }
        if (bRefreshed) if (chatScreen.isCurrentScreen()) chatScreen.form.repaint();

            return;

        } else if (task instanceof LoadImageTask) {

            LoadImageTask typedTask = (LoadImageTask) task;

            // Runs before the decrement, so signalImageLoaded sees a count that still includes
            // this task.
            signalImageLoaded(typedTask);

            typedTask.reset();

            mImageTaskCount--;

        return;

        } else if (task instanceof QuestionTask) {

            // Reached only by tasks that matched none of the earlier branches.
            QuestionTask typedTask = (QuestionTask) task; boolean bRefreshed = false;

            try {
                if (typedTask.hasResult()) { questionScreen.refreshView(); bRefreshed = true; }
            } catch (Exception ex) {
                if (mDebugMode) System.out.println("MojoWorld.finished() -- Exception: " + ex.getMessage() + " -- failed to update view for QuestionScreen");
            }

            typedTask.reset();

        if (bRefreshed) if (questionScreen.isCurrentScreen()) questionScreen.form.repaint();

            return;

        } else if (task instanceof LoginTask) {

            LoginTask typedTask = (LoginTask) task;

            try {
                // The login view is refreshed only when the task produced a result. Either way the
                // task is reset.
                if (typedTask.hasResult()) { mLoginScreen.refreshView(); }
            } catch (Exception ex) {
                if (mDebugMode) System.out.println("MojoWorld.finished() -- Exception: " + ex.getMessage() + " -- failed to update view for LoginScreen");
            }

            typedTask.reset();

            return;
        }

        // Unlisted task types have had their connection released and nothing else.
        flushOutput();
    }

    /** @param task - of custom type
        @return denotes if important */

    private static boolean isPriorityTask(final Cancelable task) {

        // These four types skip the single ordinary-task slot in queueTask and are not counted
        // down in releaseConnection.
        if (task instanceof LoadImageTask) return true;
        if (task instanceof LoginTask) return true;
        if (task instanceof ChatRefreshTask) return true;
        if (task instanceof QuestionRefreshTask) return true;

        return false;
    }

    public final synchronized void queueTask(Cancelable task)  {

        // No task is queued once exit was requested, once the worker is gone, or when the task is
        // null; each case returns silently.
        if (mbExiting) {
            if (mDebugMode) { System.out.println(ClassNames.getNullLabel() + ": Task not queued as exiting!"); }
            flushOutput();
            return;
        }

        if (mWorker == null) { flushOutput(); return; } // abandon processing

        if (task == null) { flushOutput(); return; }

        // Background tasks are enqueued with no gate or counter. Because this check is first, it
        // wins over any other type the task also has.
        if (task instanceof BackgroundTask) {

            mWorker.enqueue(task);

            if (mDebugMode) { System.out.println("MojoWorld.queueTask():queued - " + ClassNames.getNullLabel()); }

            return;

        } else
        if (task instanceof ImageListTask) { // only one at a time

            // A second image list is dropped while one is pending. onTaskFinished clears the flag
            // when the pending one finishes.
            if (mImageTaskInProgress)  {
                flushOutput(); return;
            }

            mImageTaskInProgress = true;
            mWorker.enqueue(task);

            if (mDebugMode) { System.out.println("MojoWorld.queueTask():queued - " + ClassNames.getNullLabel()); }

            return;

        } else
        if (task instanceof ScheduledTask) {

            // Scheduled tasks are enqueued without a gate.
            mWorker.enqueue(task);

            if (mDebugMode) { System.out.println("MojoWorld.queueTask():queued - " + ClassNames.getNullLabel()); }

            return;

        } else
        if (isPriorityTask(task)) {

            if (task instanceof ChatRefreshTask) {
                // A duplicate chat refresh is dropped silently. The flag is cleared by
                // onTaskFinished or handleTaskException.
                if (mChatTaskInProgress) { return; } mChatTaskInProgress = true;
            }

            if (task instanceof QuestionRefreshTask) {
                if (mQuestionTaskInProgress) { return; } mQuestionTaskInProgress = true;
            }

            // Counts pending image loads for signalImageLoaded; onTaskFinished lowers the count.
            if (task instanceof LoadImageTask) { mImageTaskCount++; }

            mWorker.enqueue(task);

            if (mDebugMode) { System.out.println("MojoWorld.queueTask():queued - " + ClassNames.getNullLabel()); }
            
            return;

        } else {

            // Only one non-priority task may be in flight. The count drops again in
            // releaseConnection when that task finishes or fails. A rejected task is dropped, not
            // retried.
            if (mnTaskCount > 0) {
                if (mDebugMode) {
                System.out.println("MojoWorld.queueTask():rejected - " + ClassNames.getNullLabel() + "; existing tasks"); } return;
            } mnTaskCount++;

            mWorker.enqueue(task);

            if (mDebugMode) { System.out.println("MojoWorld.queueTask():queued - " + ClassNames.getNullLabel()); }

            return;

        }

    }

    /**
     * Delegates to the worker's cancel. None of the gate flags or counters are reset here.
     */
    public final synchronized void cancelTasks() { flushOutput(); mWorker.cancel(); }

}
