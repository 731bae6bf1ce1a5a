public class JAMDATSolitaire2 extends GameMidlet {
    public SolitaireBoardScreen game;
    public SolitaireMenuScreen menu;
    private static short lastCommand = -1;
    private static final String[][] languageTable = {
        {"en", "fr", "es", "it", "de"},
        {"English", "French", "Spanish", "Italian", "German"}
    };
    public int pattern;
    public boolean drawThree;
    public boolean[] inProgress;
    public boolean soundOn;
    public boolean vibrateOn;
    public long[][] bestTimes;
    public boolean scoring;
    public int[] totals;
    public static short menuLabelIndex = 0;
    public static short resumeLabelIndex = 0;
    public static short helpLabelIndex = 0;
    public static short quitLabelIndex = 0;
    public static short titleLabelIndex = 0;
    public static short okLabelIndex = 0;
    public static short backLabelIndex = 0;
    private boolean started = false;
    public boolean gameLoaded = false;

    public JAMDATSolitaire2() {
        // Row 0 holds the codes that the saved language, the locale prefix and the menu choice are
        // matched against. Row 1 holds the names shown in the selection form. commandAction maps a
        // chosen name back by index, so both rows must keep the same order.
        GameMidlet.languageNames = languageTable;
        super.introOffsetY = 0;
        super.backgroundColor = 0xffffff;
    }

    // Sets the language ID and updates the string indices that depend on it.
    public static final void setLanguage(String lang) {
        // The language is stored even when it is not one of the five codes; in that case every
        // label index keeps its previous value, which is 0 at start.
        GameMidlet.language = lang;
        if (lang.equals("en")) {
            // English: title=22, menu=13, resume=14, back=18, help=17, quit=19, ok=6
            titleLabelIndex = 22;
            menuLabelIndex = 13;
            resumeLabelIndex = 14;
            backLabelIndex = 18;
            helpLabelIndex = 17;
            quitLabelIndex = 19;
            okLabelIndex = 6;
        } else if (lang.equals("fr")) {
            // French: title=50, menu=30, resume=34, back=42, help=38, quit=46, ok=26
            titleLabelIndex = 50;
            menuLabelIndex = 30;
            resumeLabelIndex = 34;
            backLabelIndex = 42;
            helpLabelIndex = 38;
            quitLabelIndex = 46;
            okLabelIndex = 26;
        } else if (lang.equals("es")) {
            // Spanish: title=51, menu=31, resume=35, back=43, help=39, quit=47, ok=27
            titleLabelIndex = 51;
            menuLabelIndex = 31;
            resumeLabelIndex = 35;
            backLabelIndex = 43;
            helpLabelIndex = 39;
            quitLabelIndex = 47;
            okLabelIndex = 27;
        } else if (lang.equals("it")) {
            // Italian: title=53, menu=33, resume=37, back=45, help=41, quit=49, ok=29
            titleLabelIndex = 53;
            menuLabelIndex = 33;
            resumeLabelIndex = 37;
            backLabelIndex = 45;
            helpLabelIndex = 41;
            quitLabelIndex = 49;
            okLabelIndex = 29;
        } else if (lang.equals("de")) {
            // German: title=52, menu=32, resume=36, back=44, help=40, quit=48, ok=28
            titleLabelIndex = 52;
            menuLabelIndex = 32;
            resumeLabelIndex = 36;
            backLabelIndex = 44;
            helpLabelIndex = 40;
            quitLabelIndex = 48;
            okLabelIndex = 28;
        }
    }

    public final void onEvent(int event) {
        switch (event) {
        // On init: load resources, create menu screen
        case 0: {
            // Load image blob resources
            ResourceCanvas.loadResource();
            // Create the main menu screen
            this.menu = new SolitaireMenuScreen(this);
            break;
        }
        // On ready: set the menu as next screen
        case 1:
            // Set next screen and show menu
            this.setNextScreen(this.menu);
            this.menu.setState(12);
            break;
        // On pause: notify current screen, stop sounds
        case 2:
            // If current screen is game board, notify it
            ResourceCanvas screen;
            // Only the board screen gets pause command 2, but sounds are stopped whatever screen
            // is showing.
            if ((screen = super.currentScreen) != null && screen instanceof SolitaireBoardScreen) {
                ((SolitaireBoardScreen)screen).onCommand(2);
            }
            
            // Stop all sounds
            GameMidlet.getSound().stopAll();
            return;
        // On resume: notify current screen
        case 3:
            // If current screen is game board, notify it
            if ((screen = super.currentScreen) != null && screen instanceof SolitaireBoardScreen) {
                ((SolitaireBoardScreen)screen).onCommand(3);
                // The board screen gets resume command 3 and returns here, so toggleClock is
                // reached only for the menu screen.
                return;
            }
            
            // If current screen is menu, toggle clock
            if (screen != null && screen instanceof SolitaireMenuScreen) {
                this.toggleClock();
                return;
            }
            break;
        // On quit: save game, clean up
        case 4: {
            // If current screen is game board, save
            if ((screen = super.currentScreen) != null && screen instanceof SolitaireBoardScreen) {
                // The save goes through the game field, not through the screen reference just
                // checked.
                this.game.saveGame(true);
            }
            
            // Both destroyApp and exitApp lead here, and destroyed is set before either call.
            this.menu = null;
            this.game = null;
            ResourceCanvas.releaseResources();
            break;
        }
        }
    }

    // Format elapsed seconds for display as MM:SS.
    // Returns "99:99" if seconds >= 6000 (100 minutes).
    public static final String formatTime(long seconds) {
        // Two-digit minutes stop at 99, so 6000 seconds and above all show "99:99".
        if (seconds >= 6000L) {
            return "99:99";
        }
        // For example, 754 gives 12 minutes and 34 seconds, shown as "12:34", and 65 pads to
        // "01:05".
        long minutes = seconds / 60L;
        long secs = seconds % 60L;
        String result = "";
        if (minutes <= 9L) {
            result = result + "0";
        }
        result = result + minutes;
        result = result + ":";
        if (secs <= 9L) {
            result = result + "0";
        }
        return result + secs;
    }

    // Initialize the game: set language, create board screen and its state arrays.
    public final void initGame() {
        // The label indices are set for the language chosen at startup before the board screen is
        // built, and the state arrays exist before the saved state is cleared and loaded.
        setLanguage(GameMidlet.language);
        this.game = new SolitaireBoardScreen(this);
        this.inProgress = new boolean[5];
        this.bestTimes = new long[5][5];
        this.totals = new int[6];
        this.game.clearSavedState();
        this.game.loadGame(false);
        this.started = true;
        this.gameLoaded = true;
    }
}
