import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public abstract class GameMidlet extends MIDlet implements Runnable, CommandListener {
    public int introOffsetY;
    public int backgroundColor = 0xffffff;
    public boolean paused = false;
    public static String language;
    public static String[][] languageNames = null;
    public ResourceCanvas currentScreen;
    /**
     * Event processing, screen updates and splash frame stepping all run under this lock.
     */
    public static Object lock = new Object();
    public volatile boolean destroyed = false;
    public volatile boolean running = true;
    public volatile boolean initialized = false;
    public volatile boolean switching = false;
    public boolean pauseRequested = false;
    private static boolean commandsAllowed;
    private int lastEventType = -1;
    private ResourceCanvas nextScreen;
    private boolean firstStart = true;
    private Thread renderThread;
    private Thread mainThread;
    private long startTime;
    private long pauseTime;
    /**
     * Each entry packs the type in the high 32 bits and the data in the low 32 bits, and queueSize
     * counts the live entries from slot 0.
     */
    private long[] eventQueue = new long[8];
    private int queueSize;
    private boolean resumeQueued = false;
    private static boolean screenChanged;
    private static SoundPlayer sound;

    // Constructor - Sets up the game engine connection
    public GameMidlet() {
        ResourceCanvas.engine = this;
    }

    // Get the singleton instance of SoundPlayer
    // Creates it on first call, returns existing instance after that
    public static final SoundPlayer getSound() {
        if (sound == null) {
            sound = new SoundPlayer();
        }
        
        return sound;
    }

    // Get the app version
    // Returns JAMDAT-BUILD if Version-Tag starts with "1", otherwise MIDlet-Version
    public final String getVersion() {
        // Check for JAMDAT version tag
        String versionTag;
        // Only the first character is tested, so any tag starting with "1" selects JAMDAT-BUILD.
        if ((versionTag = this.getAppProperty("Version-Tag")) != null && ("" + versionTag.charAt(0)).equals("1")) {
            return this.getAppProperty("JAMDAT-BUILD");
        } else {
            return this.getAppProperty("MIDlet-Version");
        }
    }

    // Resume the clock after a pause, shifting the start time by the paused interval,
    // or restart it if it was not paused
    public final void toggleClock() {
        if (this.pauseTime != 0L) {
            // For example, start 1000, paused at 5000 and resumed at 9000 gives a new start of
            // 9000 - 5000 + 1000 = 5000. The elapsed time then reads 4000 again, so the paused
            // interval is not counted.
            this.startTime = System.currentTimeMillis() - this.pauseTime + this.startTime;
            this.pauseTime = 0L;
        } else {
            // With no pause recorded, the clock restarts from zero.
            this.startTime = System.currentTimeMillis();
        }
    }

    // Start the app (called by MIDlet)
    // Redirects to launch()
    public final void startApp() {
        this.launch();
    }

    // Launch the app
    // Creates the main thread and starts the app
    private final void launch() {
        // If main thread exists or this is not the first start, just resume
        if (this.mainThread != null || !this.firstStart) {
            // A later startApp posts resume event 4 instead of launching again.
            this.postEvent(-1, 4);
        } else {
            // Set start time and create main thread
            this.startTime = System.currentTimeMillis();
            // The same Runnable runs on two threads, and run tells them apart by comparing against
            // mainThread.
            this.mainThread = new Thread(this);

            // Initialize resource canvas
            ResourceCanvas.instance = new ResourceCanvas();
            Display.getDisplay(this).setCurrent(ResourceCanvas.instance);

            // Start main thread
            this.mainThread.start();
        }
    }

    // Pause the app (called by MIDlet)
    // Only pauses if not already paused, not first start, and not destroyed
    public final void pauseApp() {
        if (!this.paused && !this.firstStart && !this.destroyed) {
            this.pauseRequested = true;
            this.postEvent(-1, 2);
        }
    }

    // Destroy the app (called by MIDlet)
    // Cleans up resources once
    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // exitApp also sets destroyed, so a destroyApp after it does not repeat the quit event.
        if (!this.destroyed) {
            this.destroyed = true;
            this.onEvent(4); // 4 = quit event
        }
    }

    // Exit the app
    // Cleans up resources and notifies the app is destroyed
    public final void exitApp() {
        this.destroyed = true;
        this.onEvent(4); // 4 = quit event
        System.gc();
        this.notifyDestroyed();
    }

    // Select the language for the app
    // Depending on MIDlet-Language, uses the saved language, the device locale or a selection menu
    private final void selectLanguage() {
        String languageProperty;
        int mode = 0;

        // Mode bits: 4 tries the saved language, 2 tries the device locale, 1 shows the menu. Each
        // later step runs only if language is still null.
        if ((languageProperty = this.getAppProperty("MIDlet-Language")) == null || languageProperty.equals("auto")) {
            mode = 7; // 7 = check saved, device, and manual
        } else if (languageProperty.equals("detect")) {
            mode = 3; // 3 = check device and manual
        } else if (languageProperty.equals("menu")) {
            mode = 1; // 1 = show language menu
        } else {
            // The property names the language itself
            GameMidlet.language = languageProperty;
            return;
        }

        if ((mode & 4) != 0) {
            // Check for saved language
            loadSavedLanguage();
        }

        int count;
        // A language loaded from the record store makes this step skip, so it is not checked
        // against the table.
        if ((mode & 2) != 0 && GameMidlet.language == null) {
            // Try to get language from device settings
            String locale;
            if ((locale = System.getProperty("microedition.locale")) != null) {
                // Only the first two characters are kept, so "fr-FR" becomes "fr".
                GameMidlet.language = locale.substring(0, 2);
            }

            // Check if language matches any of ours
            if (GameMidlet.language != null) {
                boolean found = false;
                String[] codes;
                count = (codes = GameMidlet.languageNames[0]).length;

                for (int index = 0; index < count; ++index) {
                    if (codes[index].equals(GameMidlet.language)) {
                        found = true;
                        break;
                    }
                }

                // If not a match, reset language to allow for manual selection
                if (!found) {
                    GameMidlet.language = null;
                }
            }
        }

        if ((mode & 1) != 0 && GameMidlet.language == null) {
            // If no language found, show the menu
            Form form = new Form("Language selection");
            form.append(new ChoiceGroup("Select your language", 1, GameMidlet.languageNames[1], null));
            form.addCommand(new Command("Done", 2, 1));
            form.setCommandListener(this);
            Display.getDisplay(this).setCurrent(form);
            
            // Wait for the user to select a language
            synchronized (GameMidlet.languageNames) {
                while (GameMidlet.language == null) {
                    try {
                        GameMidlet.languageNames.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        }
    }

    // Thread body: the launching thread initializes the app and starts a second thread,
    // which runs the event, update and repaint loop
    public final void run() {
        // If this is the thread that started the app, enter a different code path
        if (Thread.currentThread() == this.mainThread) {
            // Select/load language
            this.selectLanguage();

            // Set the render thread
            this.renderThread = new Thread(this);

            // Set priority to minimum
            this.renderThread.setPriority(Thread.MIN_PRIORITY);

            // Sleep for a tiny bit to let things settle
            try {
                Thread.sleep(5L);
            } catch (InterruptedException ignored) {
            }

            // Load the blob resources
            ResourceCanvas.loadBlob();
            ResourceCanvas.resetDirty(); // we'll need to repaint
            this.renderThread.start();

            this.onEvent(0); // 0 = init

            ResourceCanvas.exitRequested = true;

            // Set the initialized flag
            this.initialized = true;
            return;
        }

        // Block here until initialization is complete
        while (!this.initialized || !ResourceCanvas.finished || GameMidlet.language == null) {
            // Keep rendering the splash screen while we initialize
            if (ResourceCanvas.dirty) {
                ResourceCanvas.instance.repaint();
                ResourceCanvas.instance.serviceRepaints();
            }

            synchronized (GameMidlet.lock) {
                ResourceCanvas.stepFrame(System.currentTimeMillis() - this.startTime);
            }
        }

        // Event: onReady - let the menu handle being shown
        this.onEvent(1); // 1 = ready

        // Switch to the requested screen
        this.switchScreen();

        // pauseApp ignores calls until this is cleared. After mainThread is cleared, a later
        // startApp posts a resume event.
        this.firstStart = false;
        this.mainThread = null;

        // Main loop
        while (!this.destroyed) {
            synchronized (GameMidlet.lock) {
                // Process queued events
                while (this.queueSize > 0) {
                    int type = 0;
                    int data = 0;

                    // Pop the next event
                    synchronized (this.eventQueue) {
                        long event = this.eventQueue[0];
                        data = (int)(event & 0xFFFFFFFFL); // low 32 bits = data value
                        type = (int)(event >> 32); // high 32 bits = event type
                        
                        // While a type 4 event is queued, resumeQueued makes postEvent drop everything
                        // else. Popping it accepts new events again.
                        if (type == 4) {
                            this.resumeQueued = false;
                        }
                        
                        // Shift the queue down
                        long[] queue = this.eventQueue;
                        if (this.queueSize > 1) {
                            // Slots move down one place with fixed moves. Slot 7 keeps a stale
                            // value, but it lies beyond queueSize.
                            queue[0] = queue[1];
                            queue[1] = queue[2];
                            queue[2] = queue[3];
                            queue[3] = queue[4];
                            queue[4] = queue[5];
                            queue[5] = queue[6];
                            queue[6] = queue[7];
                        }
                        --this.queueSize;
                    }

                    // Process the event
                    switch (type) {
                        case 1: // Game action
                            // Call the callback handler
                            this.currentScreen.onAction(data);
                            break;
                        case 2: // Pause the app
                            this.paused = true;
                            this.running = false;

                            // Start the pause time
                            if (this.pauseTime == 0L) {
                                this.pauseTime = System.currentTimeMillis();
                            }

                            // Perform callback
                            this.onEvent(2); // 2 = pause event

                            // pauseRequested is set here as well as in pauseApp, so the next input
                            // event is filtered again by postEvent.
                            this.pauseRequested = true;
                            break;
                        case 4: // Resume the app
                            if (this.paused) {
                                this.onEvent(3); // 3 = resume event

                                ResourceCanvas.resetDirty();
                                this.paused = false;
                                this.running = true;

                                // Show the current screen again if another displayable took its place
                                if (this.nextScreen == this.currentScreen && Display.getDisplay(this).getCurrent() != this.currentScreen) {
                                    Display.getDisplay(this).setCurrent(this.currentScreen);
                                }
                            }
                            break;
                    }
                }
            }

            // Yield to other threads after each loop
            Thread.yield();

            // Only step if running
            if (this.running) {
                // Synchronize with the other thread
                synchronized (GameMidlet.lock) {
                    // Commands come back on the first update after a switch, because setNextScreen
                    // turned them off.
                    if (screenChanged) {
                        screenChanged = false;
                        commandsAllowed = true;
                    }

                    // While pauseTime is set, the time passed here stays frozen at the moment of
                    // pausing.
                    this.currentScreen.onUpdate(this.getElapsedTime());
                }

                // Nothing to do if the app is quitting
                if (this.destroyed) {
                    return;
                }

                if (ResourceCanvas.dirty) {
                    // Draw the backbuffer to the screen
                    this.currentScreen.repaint();
                    this.currentScreen.serviceRepaints();
                }

                // Do any scene transitions
                if (this.nextScreen != this.currentScreen) {
                    this.switchScreen();
                }
            }
        }
    }

    // Post an event to the event queue
    // Events are packed as type (high 32 bits) + data (low 32 bits)
    public final void postEvent(int data, int type) {
        // While paused, only event 4 can be queued.
        if (this.paused && type != 4) {
            return;
        }

        if (this.resumeQueued) {
            return;
        }

        if (type == 4) { // resume event
            this.resumeQueued = true;
        }

        // Types 0 and 1 are input. They stop at 6 queued entries, and type 0 already stops at 5,
        // leaving the other slots for pause and resume events.
        if (type == 0 || type == 1) {
            if (this.paused || !commandsAllowed) {
                return;
            }

            if (type == 0 && this.queueSize >= 5) {
                return;
            }

            if (this.queueSize == 6) {
                return;
            }

            // Drop the first type 1 event after a pause request unless the last event was type 0
            if (this.pauseRequested) {
                this.pauseRequested = false;

                // lastEventType is updated even for a dropped event, so only one event is filtered
                // per pause request.
                if (type == 1 && this.lastEventType != 0) {
                    this.lastEventType = type;
                    return;
                }
            }
        }

        // Add event to queue
        synchronized (this.eventQueue) {
            // Masking keeps negative data from spreading into the type bits. For example, type 4
            // with data -1 packs to 0x00000004FFFFFFFF.
            this.eventQueue[this.queueSize++] = (long)type << 32 | (long)data & 0xFFFFFFFFL;
        }

        // Set the last event type
        this.lastEventType = type;
    }

    // Enable/disable user input
    public static final void setInputEnabled(boolean enabled) {
        commandsAllowed = enabled;
    }

    // Handle an event (optional callback)
    public void onEvent(int event) {
    }

    // Get the elapsed time since the game started
    // Returns elapsed time in milliseconds
    public final long getElapsedTime() {
        long elapsed;
        if (this.pauseTime != 0L) {
            elapsed = this.pauseTime - this.startTime;
        } else {
            elapsed = System.currentTimeMillis() - this.startTime;
        }

        return elapsed;
    }

    // Request the game to switch to a new screen
    public final void setNextScreen(ResourceCanvas screen) {
        // If the requested screen is already active, nothing to do
        if (this.currentScreen == screen) {
            // Requesting the current screen again leaves commandsAllowed unchanged.
            return; // already on this screen
        }

        // Disable commands until the switch has happened
        commandsAllowed = false;

        // Store the requested screen - actual switching happens in the main loop
        this.nextScreen = screen;
    }

    // Switch the current screen
    private final void switchScreen() {
        // nextScreen must be set before this call, because it is used without a null check.
        this.switching = true;

        // If there's already a screen set
        if (this.currentScreen != null) {
            // Clear dirty flag
            ResourceCanvas.dirty = false;

            // Clear dirty rect
            ResourceCanvas.dirtyRect[0] = 0;
            ResourceCanvas.dirtyRect[1] = 0;
            ResourceCanvas.dirtyRect[2] = 0;
            ResourceCanvas.dirtyRect[3] = 0;

            // Notify screen deactivation
            this.currentScreen.onActiveChanged(false);
        }

        // Notify the new screen that it's now active
        this.nextScreen.onActiveChanged(true);

        // Update the current screen reference to the new screen
        this.currentScreen = this.nextScreen;

        // Mark screen for repaint
        ResourceCanvas.resetDirty();

        // Set the screen as current display
        Display.getDisplay(this).setCurrent(this.currentScreen);

        // Switch complete - update flags
        this.switching = false;

        // Let the update loop know that the screen changed
        screenChanged = true;
    }

    // Split a string into a vector of substrings based on delimiters
    // The string may contain any number of characters delimiting the fields
    // Delimiters are not included in the split fields
    // Returns a vector of strings
    public static final Vector split(String text, String delimiters) {
        // "a,,b" split on "," gives "a", "" and "b". A trailing delimiter adds no empty field, so
        // "a," gives only "a". Empty text gives one empty string.
        Vector parts = new Vector();
        // Start and end pointers
        int start = 0;
        int end = 0;
        int length;

        // Get the length of the string
        if ((length = text.length()) == 0) {
            parts.addElement("");
            return parts;
        }

        // Process the string
        while (start < length) {
            // Find the end of the substring
            while (end < length && delimiters.indexOf(text.charAt(end)) < 0) {
                ++end;
            }

            // Add the substring to the vector
            if (end < length) {
                parts.addElement(text.substring(start, end));
            } else { 
                parts.addElement(text.substring(start));
            }

            // Set pointers for next substring
            start = end + 1;
            end = start;
        }

        return parts;
    }

    // Record store I/O: mode 0 writes the data, mode 1 reads the last record
    public static final byte[] recordStoreIO(byte mode, String name, byte[] data) {
        // Mode 0 deletes the store first, so it holds a single record. Mode 1 reads the record
        // with the highest ID. On any RecordStoreException, including a store that does not exist,
        // the data argument is returned unchanged, which is null for reads.
        RecordStore store = null;

        try {
            if (mode == 0) {
                // Write data to record store
                try {
                    RecordStore.deleteRecordStore(name);
                } catch (RecordStoreException ignored) {
                }

                store = RecordStore.openRecordStore(name, true);
                store.addRecord(data, 0, data.length);
            } else {
                if (mode == 1) {
                    // Read data from the record store
                    store = RecordStore.openRecordStore(name, false);
                    int nextId = store.getNextRecordID();
                    data = store.getRecord(nextId - 1);
                }
            }
        } catch (RecordStoreException ignored) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException ignored) {
                }
            }
        }
        return data;
    }

    // Load the saved language
    public static final void loadSavedLanguage() {
        byte[] data;
        if ((data = recordStoreIO((byte)1, "lang", null)) != null) { // 1 = read
            // Bytes are decoded with the platform default encoding.
            language = new String(data);
        }
    }

    // Handle a command event from the command listener
    // This is when the user selects the language and presses the Done button
    public final void commandAction(Command command, Displayable displayable) {
        // This listener is assumed to serve only the language form, with the choice group as item
        // 0.
        Form form = (Form)displayable;
        ChoiceGroup group = (ChoiceGroup)form.get(0);

        // Get the language selected and set it
        int selectedIndex = group.getSelectedIndex();
        language = languageNames[0][selectedIndex];
        recordStoreIO((byte)0, "lang", language.getBytes()); // 0 = write

        // Get back to the show!
        Display.getDisplay(this).setCurrent(this.currentScreen != null ? this.currentScreen : ResourceCanvas.instance);

        // Signal that the language has been selected
        synchronized (languageNames) {
            languageNames.notify();
        }
    }
}
