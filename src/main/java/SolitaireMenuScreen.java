/*
 * Drives the solitaire menu screens as a numbered state machine. setState loads the resource
 * groups for one screen and lays it out, drawScene paints that layout, and onAction maps key codes
 * to selection moves, option edits and screen changes. onUpdate runs the splash timer and a
 * looping animation counter. Every font, sprite and string read goes through the resource chosen
 * by the latest selectResource call, so each load selects before it reads. onActiveChanged(true)
 * must run before onUpdate or drawScene because it creates the timers and the shared position
 * array, and onActiveChanged(false) releases everything and parks the screen in state 23.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SolitaireMenuScreen extends ResourceCanvas {
	/**
	 * Owning MIDlet; the option, score and result screens read and change its flags, best times,
	 * totals and game object directly.
	 */
	private JAMDATSolitaire2 midlet;
	private Object[] m_arrowSprite;
	private Object[] m_frameSprite;
	private Object[] m_cardSprite;
	private Image m_tileA;
	private Object[] m_resultSprite;
	private Object[] m_bannerSpr;
	private Object[] m_slotSheets;
	private Object[] m_menuSprites;
	private Object[] m_digits;
	public Object[] m_splashSprite;
	private Object[] m_windowSheet;
	private Object[] m_gameStrings;
	/**
	 * Game slot index 0 to 4, set from the game list or the score list; it indexes
	 * midlet.inProgress, midlet.bestTimes and m_slotY, and picks the slot sprite sheet.
	 */
	private int m_sel_slot;
	private Object[] m_mainStrings;
	/**
	 * Current screen number; 23 means deactivated, and in that state drawScene draws nothing and
	 * onUpdate does nothing.
	 */
	public int m_state;
	private int m_headerFrame;
	/**
	 * Selected row in list and option screens, and the current page index in paged text screens
	 * (menu type 3); setState resets it to 0.
	 */
	private int m_selItem;
	/**
	 * Layout kind chosen by setState: 0 centred list, 1 option rows with arrows, 3 paged text, 4
	 * framed text or table. The value 2 is set in the constructor and on deactivation, and no
	 * drawing branch handles it.
	 */
	private int m_menuType;
	private int m_px;
	private int m_py;
	/**
	 * Output of wrapText: a Vector of pages, each a Vector of line strings; type 4 screens and the
	 * result screen draw only page 0.
	 */
	private Vector m_textPage;
	/**
	 * Index into m_softKeyStrings for the left soft key label, or -1 for no left key; m_rightKey
	 * works the same way for the right key.
	 */
	private int m_leftKey;
	private Object[] m_softKeyStrings;
	private int m_rightKey;
	private int m_pageCount;
	public String m_title;
	public Object[] m_infoStrings;
	/**
	 * Number of empty line slots before the first text line in type 4 screens; a value of 1 pushes
	 * the text down 20 pixels.
	 */
	private int m_lineOffset;
	/**
	 * Vertical shift of the whole type 4 window; only state 13 sets it, to -30.
	 */
	private int m_yOffset;
	private int m_itemCount;
	private String[] m_menuItems;
	private int m_listTop;
	private int m_itemH;
	private int[] m_slotY;
	private int[] m_slotYAlt;
	/**
	 * Index of the first visible list row. drawScene shows rows itemStart to itemStart +
	 * m_visItems - 1, and moveSelection shifts this index to keep m_selItem inside that window.
	 */
	private int itemStart = 0;
	private int m_visItems = 0;
	private Object[] m_optionStrings;
	/**
	 * Per-row values for option screens. In state 10 each entry is an index into m_optionStrings
	 * naming a setting's current choice. In state 8 entries 0 to 2 are outline colours for
	 * g.setColor and entry 3 is the card-back fill.
	 */
	private int[] m_optionValues;
	/**
	 * Centre x of each value text in state 10, computed so the value sits between that row's two
	 * arrows.
	 */
	private int[] m_optionX;
	private int[] m_boardColors;
	/**
	 * Animation step that onUpdate advances and wraps at m_animFrames. List and window screens use
	 * it as a sprite frame; option and page screens use it as a pixel offset for the arrows.
	 */
	private int m_anim;
	private int cursorX;
	private int cursorY;
	/**
	 * Per-row x of the left ([0]) and right ([1]) cursor sprites, rebuilt for each screen.
	 */
	private int[][] m_arrowX;
	private int m_animFrames;
	public int splashSoundId;
	public int moveSoundId;
	public int musicId;
	public Object[] m_font;
	public Object[] m_softKeyFont;
	public Object[] m_textFont;
	private int m_fntHeight;
	/**
	 * Number of setting rows in state 10; the sixth row, at index 5, leads to state 8 instead of
	 * holding a value.
	 */
	private int m_configCount;
	private Object[] m_scoreStrings;
	/**
	 * Two-column string table with labels in [0] and values in [1]; the result screen uses a
	 * single cell for the score or the time.
	 */
	private String[][] m_highScore;
	private ElapsedTimer m_splashTimer;
	private ElapsedTimer m_animTimer;
	/**
	 * Stays true until setState loads the shared groups; deactivation sets it again so the next
	 * activation reloads them.
	 */
	private boolean m_needsAssetLoad;
	/**
	 * Scratch x,y pair passed to drawTextIn and overwritten before each call; it is allocated on
	 * activation and dropped on deactivation.
	 */
	public int[] m_pos;
	/**
	 * Static rectangles for the left and right soft keys, rebuilt during each shared load from the
	 * frame sprite's size.
	 */
	private static int[][] m_softKeyRegion = new int[2][];
	private Object[] m_resultStrings;
	/**
	 * Set after each state change or activation; the next onUpdate clears it and re-enables input.
	 */
	private boolean m_active = false;
	/**
	 * State requested for the next activation; onActiveChanged handles 1, 4 and 22 and then resets
	 * it to 23, the idle value.
	 */
	public static int s_nextState = 23;

	/**
	 * Starts in menu type 2 so nothing list-specific is drawn before the first setState, with
	 * m_needsAssetLoad set so that call loads the shared groups; it also fixes five setting rows
	 * and a six-row visible window.
	 */
	public SolitaireMenuScreen(JAMDATSolitaire2 midlet) {
		this.midlet = midlet;
		m_configCount = 5;
		m_needsAssetLoad = true;
		m_menuType = 2;
		m_visItems = 6;
	}

	/**
	 * Opens the resume-or-new prompt (state 11) when the slot already has a game in progress.
	 * Otherwise it starts the game at once with true, the same call that the new-game confirmation
	 * in state 3 makes.
	 */
	public final void chooseSlot(int slot) {
		m_sel_slot = slot;

		if (midlet.inProgress[m_sel_slot]) {
			setState(11);
		} else {
			midlet.game.startGame(m_sel_slot, true);
		}
	}

	/**
	 * Switches screens in three phases: load the shared groups if needed, drop what the previous
	 * screen loaded, then load and lay out the new screen. A second pass derives the cursor setup
	 * from m_menuType, and the soft keys are then assigned from m_leftKey and m_rightKey.
	 */
	public final void setState(int state) {
		int leftKeyFlags = 0;
		int rightKeyFlags = 0;
		boolean gameInitialized = false;

		// Shared resources stay loaded until the screen is deactivated.
		if (m_needsAssetLoad && state != 12) {
			// The splash state (12) skips this block, so the shared groups load on the first state
			// entered after it. initGame runs only while gameLoaded is false, and gameInitialized lets
			// state 9 play the splash sound only on that first entry.
			if (!midlet.gameLoaded) {
				midlet.initGame();
				gameInitialized = true;
			}

			// These are the ids of the four groups loaded just before group 4, and they are passed
			// along with it.
			short[] objs = new short[4];
			objs[0] = JAMDATSolitaire2.menuLabelIndex;
			objs[1] = JAMDATSolitaire2.quitLabelIndex;
			objs[2] = 20;
			objs[3] = 0;
			loadGroup(JAMDATSolitaire2.menuLabelIndex, null);
			loadGroup(JAMDATSolitaire2.quitLabelIndex, null);
			loadGroup((short) 20, null);
			loadGroup((short) 0, null);
			loadGroup((short) 4, objs);
			// Reads below come from group 4 until group 2 is selected; group 4 stays loaded for
			// the rest of the activation because the per-screen unload list leaves it out.
			selectResource((short) 4);
			m_softKeyStrings = (Object[]) getObject((short) 7);
			m_slotY = (int[]) getObject((short) 13);
			m_slotYAlt = (int[]) getObject((short) 14);
			m_boardColors = (int[]) getObject((short) 8);
			m_tileA = getImage((short) 12);
			m_frameSprite = instantiateSprite((short) 11);
			m_mainStrings = (Object[]) getObject((short) 2);
			Object[] sound = getArray((short) 15);
			// This player is created once per shared load; list moves and sound toggles play it.
			moveSoundId = GameMidlet.getSound()
					.createPlayer(getBytes(sound), getMimeType(sound));
			loadGroup((short) 2, null);
			selectResource((short) 2);
			m_softKeyFont = getRecord((short) 0);
			// The left key rectangle sits at the bottom-left, its height taken from the frame
			// sprite's current frame; a 22-pixel frame would put its top at y 298. The right
			// rectangle has the same size at x 120.
			m_softKeyRegion[0] = newRect(
					0,
					320 - getCurrentHeight(m_frameSprite),
					getCurrentWidth(m_frameSprite),
					getCurrentHeight(m_frameSprite));
			m_softKeyRegion[1] = newRect(
					120,
					320 - getCurrentHeight(m_frameSprite),
					getCurrentWidth(m_frameSprite),
					getCurrentHeight(m_frameSprite));
			m_needsAssetLoad = false;
		}

		// Clears what the previous screen set up so each case below starts from nulls.
		// m_cardSprite, m_arrowSprite and m_optionStrings are not cleared here; the screens that
		// use them overwrite them.
		m_resultStrings = null;
		m_leftKey = -1;
		m_rightKey = -1;
		m_resultSprite = null;
		m_bannerSpr = null;
		m_optionValues = null;
		m_optionX = null;
		m_highScore = null;
		m_scoreStrings = null;
		m_arrowX = null;
		m_menuItems = null;
		m_digits = null;
		m_textPage = null;
		m_windowSheet = null;
		m_infoStrings = null;
		m_menuSprites = null;
		m_splashSprite = null;
		m_slotSheets = null;
		m_gameStrings = null;
		m_textFont = null;
		m_font = null;
		itemStart = 0;
		m_selItem = 0;
		m_yOffset = 0;
		unloadResource((short) 15);
		unloadResource((short) 1);
		unloadResource((short) 3);
		unloadResource((short) 5);
		unloadResource((short) 25);
		unloadResource((short) 7);
		unloadResource((short) 8);
		unloadResource((short) 9);
		unloadResource((short) 10);
		unloadResource((short) 11);
		unloadResource((short) 16);
		unloadResource(JAMDATSolitaire2.okLabelIndex);
		unloadResource(JAMDATSolitaire2.helpLabelIndex);
		unloadResource((short) 23);
		unloadResource((short) 24);
		unloadResource((short) 21);
		unloadResource(JAMDATSolitaire2.resumeLabelIndex);
		System.gc();
		// Rectangle passed to wrapText; entries 0 and 1 stay 0, and each text screen fills entries
		// 2 and 3.
		int[] box = new int[4];
		box[0] = 0;
		box[1] = 0;
		m_anim = 0;
		m_state = state;
		m_selItem = 0;

		switch (m_state) {
		// About screen: a paged text built from the MIDlet-Name application property, two strings
		// from group 23 and the version string.
		case 0: {
			loadGroup((short) 1, null);
			loadGroup((short) 3, null);
			loadGroup((short) 7, null);
			short[] objs = new short[1];
			objs[0] = JAMDATSolitaire2.okLabelIndex;
			loadGroup(JAMDATSolitaire2.okLabelIndex, null);
			loadGroup((short) 23, objs);
			selectResource((short) 1);
			m_font = getRecord((short) 0);
			selectResource((short) 3);
			m_textFont = getRecord((short) 0);
			selectResource((short) 7);
			m_arrowSprite = instantiateSprite((short) 0);
			selectResource((short) 23);
			m_infoStrings = (Object[]) getObject((short) 0);
			m_menuType = 3;
			m_title = (String) m_infoStrings[0];
			box[2] = 220;
			box[3] = 250;
			m_textPage = wrapText(midlet.getAppProperty("MIDlet-Name")
					+ "\n" + (String) m_infoStrings[1]
					+ midlet.getVersion()
					+ (String) m_infoStrings[2],
					box, m_textFont, true);
			break;
		}

		// Game list with five rows numbered 1 to 5 to match the digit shortcuts in onAction; for
		// example, row 0 reads "1 " followed by game string 0.
		case 1: {
			loadGroup((short) 1, null);
			loadGroup((short) 8, null);
			loadGroup((short) 10, null);
			selectResource((short) 4);
			m_gameStrings = (Object[]) getObject((short) 1);
			selectResource((short) 1);
			m_font = getRecord((short) 0);
			selectResource((short) 8);
			m_cardSprite = instantiateSprite((short) 0);
			m_menuSprites = loadMenuSprites(0);
			m_headerFrame = 0;
			m_px = 17;
			m_py = 33;
			m_menuItems = new String[5];
			for (int n = 0; n < 5; n++) {
				m_menuItems[n] = (n + 1) + " " + (String) m_gameStrings[n];
			}
			m_itemCount = 5;
			m_listTop = 125;
			m_itemH = 24;
			m_menuType = 0;
			m_leftKey = 7;
			m_rightKey = 0;
			break;
		}

		// Score list: the five games plus a sixth row for totals. It draws a text title instead of
		// the menu sprite, so group 10 is not loaded.
		case 2: {
			loadGroup((short) 1, null);
			loadGroup((short) 8, null);
			selectResource((short) 4);
			m_gameStrings = (Object[]) getObject((short) 1);
			m_scoreStrings = (Object[]) getObject((short) 4);
			selectResource((short) 1);
			m_font = getRecord((short) 0);
			selectResource((short) 8);
			m_cardSprite = instantiateSprite((short) 0);
			m_menuType = 0;
			m_menuItems = new String[6];
			for (int n = 0; n < 5; n++) {
				m_menuItems[n] = (n + 1) + " " + (String) m_gameStrings[n];
			}
			m_menuItems[5] = (String) m_scoreStrings[0];
			m_itemCount = 6;
			m_listTop = 125;
			m_itemH = 24;
			m_leftKey = 7;
			m_rightKey = 0;
			break;
		}

		// New-game confirmation for the selected slot. The slot sheet is instantiated while group
		// 11 is loaded, and the group is unloaded right after; states 6, 7 and 11 repeat this
		// pattern.
		case 3: {
			loadGroup((short) 11, null);
			m_slotSheets = loadSlotSprites(m_sel_slot);
			unloadResource((short) 11);
			loadGroup((short) 3, null);
			loadGroup((short) 8, null);
			loadGroup((short) 9, null);
			selectResource((short) 3);
			m_textFont = getRecord((short) 0);
			selectResource((short) 8);
			m_cardSprite = instantiateSprite((short) 0);
			selectResource((short) 9);
			m_windowSheet = instantiateSprite((short) 0);
			m_headerFrame = 0;
			m_px = 17;
			m_py = 33;
			m_lineOffset = 1;
			box[2] = 134;
			box[3] = 128;
			m_textPage = wrapText((String) m_mainStrings[8], box, m_textFont, true);
			m_menuType = 4;
			m_leftKey = 9;
			m_rightKey = 3;
			break;
		}

		// Help for the game in m_sel_slot; the page text is info string m_sel_slot + 1, so slot 0
		// reads string 1. It is entered through s_nextState 4 on activation.
		case 4: {
			m_menuType = 3;
			loadGroup((short) 1, null);
			loadGroup((short) 3, null);
			loadGroup((short) 7, null);
			short[] objs = new short[1];
			objs[0] = JAMDATSolitaire2.helpLabelIndex;
			loadGroup(JAMDATSolitaire2.helpLabelIndex, null);
			loadGroup((short) 24, objs);
			selectResource((short) 1);
			m_font = getRecord((short) 0);
			selectResource((short) 3);
			m_textFont = getRecord((short) 0);
			selectResource((short) 7);
			m_arrowSprite = instantiateSprite((short) 0);
			selectResource((short) 24);
			m_infoStrings = (Object[]) getObject((short) 1);
			m_title = (String) m_infoStrings[0];
			box[2] = 220;
			box[3] = 250;
			m_textPage = wrapText((String) m_infoStrings[m_sel_slot + 1],
					box, m_textFont, true);
			break;
		}

		// General help, reached from the main menu.
		case 5: {
			loadGroup((short) 3, null);
			selectResource((short) 3);
			m_textFont = getRecord((short) 0);
			short[] objs = new short[1];
			objs[0] = JAMDATSolitaire2.helpLabelIndex;
			loadGroup(JAMDATSolitaire2.helpLabelIndex, null);
			loadGroup((short) 24, objs);
			selectResource((short) 24);
			m_infoStrings = (Object[]) getObject((short) 0);
			m_title = (String) m_infoStrings[0];
			box[2] = 220;
			box[3] = 250;
			m_textPage = wrapText((String) m_infoStrings[1], box, m_textFont, true);
			m_menuType = 3;
			loadGroup((short) 1, null);
			loadGroup((short) 7, null);
			selectResource((short) 1);
			m_font = getRecord((short) 0);
			selectResource((short) 7);
			m_arrowSprite = instantiateSprite((short) 0);
			break;
		}

		// Best times for one slot. With no first time recorded, the window shows a message and the
		// left key is hidden. Otherwise row 0 of a six-row table is the header, and rows 1 to 5
		// hold rank and formatted time, left blank for zero entries; times {95, 120, 0, 0, 0} fill
		// rows 1 and 2 only.
		case 6: {
			loadGroup((short) 11, null);
			m_slotSheets = loadSlotSprites(m_sel_slot);
			unloadResource((short) 11);
			loadGroup((short) 3, null);
			loadGroup((short) 8, null);
			loadGroup((short) 9, null);
			selectResource((short) 4);
			m_scoreStrings = (Object[]) getObject((short) 4);
			selectResource((short) 3);
			m_textFont = getRecord((short) 0);
			selectResource((short) 8);
			m_cardSprite = instantiateSprite((short) 0);
			selectResource((short) 9);
			m_windowSheet = instantiateSprite((short) 0);
			m_headerFrame = m_sel_slot;
			m_px = 20;
			m_py = m_slotY[m_sel_slot];
			if (midlet.bestTimes[m_sel_slot][0] == 0L) {
				m_lineOffset = 1;
				box[2] = 134;
				box[3] = 128;
				m_textPage = wrapText((String) m_scoreStrings[2], box, m_textFont, true);
			} else {
				m_highScore = new String[2][6];
				m_highScore[0][0] = "";
				m_highScore[1][0] = (String) m_scoreStrings[1];
				for (int n = 1; n < 6; n++) {
					if (midlet.bestTimes[m_sel_slot][n - 1] != 0L) {
						m_highScore[0][n] = n + ".";
						m_highScore[1][n] = JAMDATSolitaire2.formatTime(midlet.bestTimes[m_sel_slot][n - 1]);
					} else {
						m_highScore[0][n] = "";
						m_highScore[1][n] = "";
					}
				}
			}
			m_menuType = 4;
			if (midlet.bestTimes[m_sel_slot][0] != 0L) {
				m_leftKey = 6;
			} else {
				m_leftKey = -1;
			}
			m_rightKey = 0;
			break;
		}

		// Confirmation to clear the slot's best times; the message joins two score strings around
		// the game name, which is game string m_sel_slot + 5.
		case 7: {
			loadGroup((short) 11, null);
			m_slotSheets = loadSlotSprites(m_sel_slot);
			unloadResource((short) 11);
			loadGroup((short) 3, null);
			loadGroup((short) 8, null);
			loadGroup((short) 9, null);
			selectResource((short) 4);
			m_scoreStrings = (Object[]) getObject((short) 4);
			m_gameStrings = (Object[]) getObject((short) 1);
			selectResource((short) 3);
			m_textFont = getRecord((short) 0);
			selectResource((short) 8);
			m_cardSprite = instantiateSprite((short) 0);
			selectResource((short) 9);
			m_windowSheet = instantiateSprite((short) 0);
			m_headerFrame = m_sel_slot;
			m_px = 20;
			m_py = m_slotY[m_sel_slot];
			m_lineOffset = 1;
			box[2] = 134;
			box[3] = 128;
			m_textPage = wrapText((String) m_scoreStrings[3] + " "
					+ (String) m_gameStrings[m_sel_slot + 5] + " "
					+ (String) m_scoreStrings[4], box, m_textFont, true);
			m_menuType = 4;
			m_leftKey = 9;
			m_rightKey = 3;
			break;
		}

		// Appearance options: rows for colour scheme, card back and pattern, with fixed arrows at
		// x 166 and 224. Four values are allocated because updateSoftKeyPosition stores the
		// card-back fill at index 3.
		case 8: {
			loadGroup((short) 10, null);
			m_menuSprites = loadMenuSprites(0);
			unloadResource((short) 10);
			loadGroup((short) 1, null);
			loadGroup((short) 7, null);
			loadGroup((short) 5, null);
			selectResource((short) 1);
			m_font = getRecord((short) 0);
			selectResource((short) 7);
			m_arrowSprite = instantiateSprite((short) 0);
			selectResource((short) 4);
			m_optionStrings = (Object[]) getObject((short) 3);
			selectResource((short) 5);
			m_bannerSpr = instantiateSprite((short) 0);
			m_headerFrame = 0;
			m_px = 17;
			m_py = 33;
			m_menuItems = new String[3];
			m_menuItems[0] = (String) m_optionStrings[14];
			m_menuItems[1] = (String) m_optionStrings[15];
			m_menuItems[2] = (String) m_optionStrings[16];
			m_itemCount = 3;
			m_listTop = 110;
			m_itemH = 27;
			m_arrowX = new int[2][3];
			for (int n = 0; n < 3; n++) {
				m_arrowX[0][n] = 166;
				m_arrowX[1][n] = 224;
			}
			m_menuType = 1;
			m_rightKey = 0;
			m_optionValues = new int[4];
			break;
		}

		// Main menu with six items from the main strings; onAction maps them to states 1, 2, 10,
		// 0, 5 and 13.
		case 9: {
			loadGroup((short) 1, null);
			loadGroup((short) 8, null);
			loadGroup((short) 10, null);
			loadGroup((short) 3, null);
			selectResource((short) 1);
			m_font = getRecord((short) 0);
			selectResource((short) 8);
			m_cardSprite = instantiateSprite((short) 0);
			selectResource((short) 3);
			m_textFont = getRecord((short) 0);
			m_menuSprites = loadMenuSprites(0);
			m_headerFrame = 0;
			m_px = 17;
			m_py = 33;
			m_menuItems = new String[6];
			m_itemCount = 6;
			for (int n = 0; n < m_itemCount; n++) {
				m_menuItems[n] = (String) m_mainStrings[n];
			}
			m_listTop = 125;
			m_itemH = 24;
			m_menuType = 0;
			m_leftKey = 7;
			m_rightKey = -1;
			if (gameInitialized) {
				try {
					if (midlet.soundOn) {
						GameMidlet.getSound().playSound(splashSoundId, 1, 1);
					}
				} catch (Exception e) {
					System.out.println("playSound_SPLASH()");
				}
			}
			break;
		}

		// Game settings: five toggle rows plus a sixth row leading to state 8.
		case 10: {
			loadGroup((short) 10, null);
			m_menuSprites = loadMenuSprites(0);
			unloadResource((short) 10);
			loadGroup((short) 1, null);
			loadGroup((short) 7, null);
			selectResource((short) 1);
			m_font = getRecord((short) 0);
			selectResource((short) 7);
			m_arrowSprite = instantiateSprite((short) 0);
			selectResource((short) 4);
			m_optionStrings = (Object[]) getObject((short) 3);
			m_menuType = 1;
			m_headerFrame = 0;
			m_px = 17;
			m_py = 33;
			m_itemCount = 6;
			m_arrowX = new int[2][m_itemCount];
			m_optionX = new int[m_itemCount];
			m_menuItems = new String[m_itemCount];
			for (int n = 0; n < 6; n++) {
				m_menuItems[n] = (String) m_optionStrings[n];
			}
			// Each option value is centred between a pair of arrows ending at x = 224.
			int half0 = Math.max(measureText(m_font, (String) m_optionStrings[6]), measureText(m_font, (String) m_optionStrings[8])) / 2 + 7;
			m_optionX[0] = 224 - half0;
			m_arrowX[0][0] = m_optionX[0] - half0 - 14 - 7;
			m_arrowX[1][0] = 224;
			m_menuItems[0] = (String) m_optionStrings[0];
			int half1 = Math.max(measureText(m_font, (String) m_optionStrings[8]), measureText(m_font, (String) m_optionStrings[9])) / 2 + 7;
			m_optionX[1] = 224 - half1;
			m_arrowX[0][1] = m_optionX[1] - half1 - 14 - 7;
			m_arrowX[1][1] = 224;
			m_menuItems[1] = (String) m_optionStrings[1];
			int half2 = Math.max(measureText(m_font, (String) m_optionStrings[10]), measureText(m_font, (String) m_optionStrings[11])) / 2 + 7;
			m_optionX[2] = 224 - half2;
			m_arrowX[0][2] = m_optionX[2] - half2 - 14 - 7;
			m_arrowX[1][2] = 224;
			m_menuItems[2] = (String) m_optionStrings[2];
			int half3 = Math.max(measureText(m_font, (String) m_optionStrings[10]), measureText(m_font, (String) m_optionStrings[11])) / 2 + 7;
			m_optionX[3] = 224 - half3;
			m_arrowX[0][3] = m_optionX[3] - half3 - 14 - 7;
			m_arrowX[1][3] = 224;
			m_menuItems[3] = (String) m_optionStrings[3];
			int half4 = Math.max(measureText(m_font, (String) m_optionStrings[12]), measureText(m_font, (String) m_optionStrings[13])) / 2 + 7;
			m_optionX[4] = 224 - half4;
			m_arrowX[0][4] = m_optionX[4] - half4 - 14 - 7;
			m_arrowX[1][4] = 224;
			m_menuItems[4] = (String) m_optionStrings[4];
			// Row 5 has no value, so its arrows get fixed positions and it has no entry in
			// m_optionX.
			m_arrowX[0][5] = 241;
			m_arrowX[1][5] = 224;
			m_menuItems[5] = (String) m_optionStrings[5];
			m_listTop = 125;
			m_itemH = 24;
			m_rightKey = 0;
			m_optionValues = new int[m_itemCount];
			break;
		}

		// Resume-or-new prompt for a slot with a game in progress: two items at y 235 and 258,
		// plus the slot sheet at the slot's alternate y.
		case 11: {
			loadGroup((short) 10, null);
			m_menuSprites = loadMenuSprites(0);
			unloadResource((short) 10);
			loadGroup((short) 11, null);
			m_slotSheets = loadSlotSprites(m_sel_slot);
			unloadResource((short) 11);
			loadGroup((short) 1, null);
			loadGroup((short) 8, null);
			selectResource((short) 1);
			m_font = getRecord((short) 0);
			selectResource((short) 8);
			m_cardSprite = instantiateSprite((short) 0);
			m_headerFrame = 0;
			m_px = 17;
			m_py = 33;
			m_menuItems = new String[2];
			m_menuItems[0] = (String) m_mainStrings[6];
			m_menuItems[1] = (String) m_mainStrings[7];
			m_itemCount = 2;
			m_listTop = 235;
			m_itemH = 23;
			m_menuType = 0;
			m_leftKey = 7;
			m_rightKey = 0;
			break;
		}

		// Splash screen, for which the shared block is skipped. The splash sound player is created
		// now, so state 9 can still play it after the next setState unloads group 15.
		case 12: {
			loadGroup((short) 15, null);
			selectResource((short) 15);
			m_splashSprite = instantiateSprite((short) 0);
			Object[] raw = getArray((short) 1);
			splashSoundId = GameMidlet.getSound().createPlayer(getBytes(raw), getMimeType(raw));
			break;
		}

		// Exit confirmation, drawn 30 pixels higher than the other window screens.
		case 13: {
			unloadResource((short) 11);
			loadGroup((short) 3, null);
			loadGroup((short) 8, null);
			loadGroup((short) 9, null);
			selectResource((short) 3);
			m_textFont = getRecord((short) 0);
			selectResource((short) 8);
			m_cardSprite = instantiateSprite((short) 0);
			selectResource((short) 9);
			m_windowSheet = instantiateSprite((short) 0);
			m_lineOffset = 1;
			box[2] = 134;
			box[3] = 128;
			m_textPage = wrapText((String) m_mainStrings[9], box, m_textFont, true);
			m_yOffset = -30;
			m_menuType = 4;
			m_leftKey = 9;
			m_rightKey = 3;
			break;
		}

		// Totals table for all games; m_textPage stays null, so drawScene draws m_highScore as a
		// table.
		case 20: {
			loadGroup((short) 10, null);
			m_menuSprites = loadMenuSprites(2);
			unloadResource((short) 10);
			loadGroup((short) 3, null);
			loadGroup((short) 8, null);
			loadGroup((short) 9, null);
			selectResource((short) 4);
			m_scoreStrings = (Object[]) getObject((short) 4);
			m_gameStrings = (Object[]) getObject((short) 1);
			selectResource((short) 3);
			m_textFont = getRecord((short) 0);
			selectResource((short) 8);
			m_cardSprite = instantiateSprite((short) 0);
			selectResource((short) 9);
			m_windowSheet = instantiateSprite((short) 0);
			m_menuType = 4;
			m_headerFrame = 2;
			m_px = 20;
			m_py = 32;
			// getString reads the selected resource, which is group 9 at this point, so group 4 is
			// selected again before the rows are built.
			selectResource((short) 4);
			m_lineOffset = 0;
			m_highScore = new String[2][6];
			for (int n = 0; n < 5; n++) {
				m_highScore[0][n] = (String) m_gameStrings[n + 5];
				// Each row shows one counter wrapped in strings 5 and 6 of group 4. Row labels
				// come from m_gameStrings 5 to 9 and m_scoreStrings[5], so midlet.totals needs six
				// entries.
				m_highScore[1][n] = getString((short) 5) + midlet.totals[n] + getString((short) 6);
			}
			m_highScore[0][5] = (String) m_scoreStrings[5];
			m_highScore[1][5] = getString((short) 5) + midlet.totals[5] + getString((short) 6);
			m_leftKey = 6;
			m_rightKey = 0;
			break;
		}

		// Confirmation to reset the totals.
		case 21: {
			loadGroup((short) 10, null);
			m_menuSprites = loadMenuSprites(2);
			unloadResource((short) 10);
			loadGroup((short) 3, null);
			loadGroup((short) 8, null);
			loadGroup((short) 9, null);
			selectResource((short) 4);
			m_scoreStrings = (Object[]) getObject((short) 4);
			selectResource((short) 3);
			m_textFont = getRecord((short) 0);
			selectResource((short) 8);
			m_cardSprite = instantiateSprite((short) 0);
			selectResource((short) 9);
			m_windowSheet = instantiateSprite((short) 0);
			m_headerFrame = 2;
			m_px = 20;
			m_py = 32;
			m_lineOffset = 1;
			box[2] = 134;
			box[3] = 128;
			m_textPage = wrapText((String) m_scoreStrings[6], box, m_textFont, true);
			m_menuType = 4;
			m_leftKey = 9;
			m_rightKey = 3;
			break;
		}

		// Result screen after a game, entered through s_nextState 22. It does not change
		// m_menuType, so after a deactivation the type is still 2 and only the result drawing in
		// drawScene applies.
		case 22: {
			loadGroup((short) 1, null);
			// Group 21 is loaded with the ids of the three groups loaded just before it.
			short[] objs = new short[3];
			objs[0] = 16;
			objs[1] = 25;
			objs[2] = JAMDATSolitaire2.resumeLabelIndex;
			loadGroup((short) 16, null);
			loadGroup((short) 25, null);
			loadGroup(JAMDATSolitaire2.resumeLabelIndex, null);
			loadGroup((short) 21, objs);
			selectResource((short) 1);
			m_font = getRecord((short) 0);
			selectResource((short) 21);
			m_resultSprite = instantiateSprite((short) 1);
			m_bannerSpr = instantiateSprite((short) 2);
			m_digits = instantiateSprite((short) 0);
			box[2] = 145;
			box[3] = 75;
			m_resultStrings = (Object[]) getObject((short) 4);
			m_textPage = wrapText((String) m_resultStrings[1], box, m_font, true);
			m_px = 20;
			m_py = 54;
			// The banner frame follows midlet.pattern (0 to 5) and is centred horizontally at y
			// 195.
			setFrame(m_bannerSpr, midlet.pattern);
			setPosition(m_bannerSpr, 120 - getCurrentWidth(m_bannerSpr) / 2, 195);
			// Sound and vibration failures are ignored so the result screen still appears.
			try {
				if (midlet.soundOn) {
					Object[] sound = getArray((short) 3);
					musicId = GameMidlet.getSound().createPlayer(
							getBytes(sound), getMimeType(sound));
					GameMidlet.getSound().playSound(musicId, 1, 1);
				}
				if (midlet.vibrateOn)
					GameMidlet.getSound().vibrate(100, 600, ResourceCanvas.engine);
			} catch (Exception exception) {
			}
			m_fntHeight = getLineHeight(m_font);
			m_highScore = new String[1][1];
			// With scoring on, the cell holds the score. Otherwise it holds the elapsed seconds,
			// capped at 6000 in the game object itself and formatted as a time for the digit
			// drawing in drawScene.
			if (midlet.game.scoring) {
				m_highScore[0][0] = Integer.toString(midlet.game.score);
				break;
			}
			if (midlet.game.elapsedSeconds >= 6000L) {
				midlet.game.elapsedSeconds = 6000L;
			}
			m_highScore[0][0] = JAMDATSolitaire2.formatTime(midlet.game.elapsedSeconds);
			break;
		}

		default:
			break;
		}
		// Cursor setup depends only on the layout type. In lists the cursor cards flank each
		// centred item: half is half the text width plus 5, the left card sits at 120 - half - 14
		// and the right at 120 + half; a 60-pixel item gives cards at 71 and 155.
		switch (m_menuType) {
		case 0: {
			m_arrowX = new int[2][m_itemCount];
			for (int n = 0; n < m_itemCount; n++) {
				int half = measureText(m_font, m_menuItems[n]) / 2 + 5;
				m_arrowX[0][n] = 120 - half - 14;
				m_arrowX[1][n] = 120 + half;
			}
			cursorX = 0;
			m_animFrames = 20;
			break;
		}

		case 1: {
			m_animFrames = 2;
			break;
		}

		// A text with no pages leaves the cursor and the frame count untouched; the right key
		// label is set to 0 for each paged text.
		case 3: {
			m_pageCount = m_textPage.size();
			if (m_pageCount > 0) {
				cursorX = 0;
				cursorY = 303;
				m_animFrames = 2;
			}
			m_rightKey = 0;
			break;
		}

		case 4: {
			cursorX = 2;
			cursorY = 102;
			m_animFrames = 20;
			break;
		}

		default:
			break;
		}
		// A key with a label gets flags 5 and a key without one gets 0.
		if (m_leftKey != -1) {
			leftKeyFlags = 5;
		}
		if (m_rightKey != -1) {
			rightKeyFlags = 5;
		}
		setKey(0, m_leftKey != -1 ? (String) m_softKeyStrings[m_leftKey] : null, m_softKeyRegion[0], leftKeyFlags);
		setKey(1, m_rightKey != -1 ? (String) m_softKeyStrings[m_rightKey] : null, m_softKeyRegion[1], rightKeyFlags);
		// State 2 skips the positioning because it loads no menu sprite.
		if (m_menuType == 0 && m_state != 2) {
			setPosition(m_menuSprites, m_px, m_py);
		}
		// Computes the initial cursor position and option values for the freshly reset selection.
		updateSoftKeyPosition();
		m_active = true;
	}

	/**
	 * Recomputes the cursor position for the current selection and, on option screens, the per-row
	 * values that drawScene shows; it runs after selection and value changes. In a list with top
	 * 125, row height 24, selection 2 and window start 0, cursorY = 125 + 48 + 4 = 177.
	 */
	public final void updateSoftKeyPosition() {
		switch (m_menuType) {
		case 0: {
			cursorY = m_listTop + m_itemH * (m_selItem - itemStart) + 4;
			break;
		}

		case 1: {
			cursorX = m_arrowX[0][m_selItem] - 1;
			cursorY = m_listTop + m_itemH * m_selItem + 5;
			switch (m_state) {
			// The selected row's outline gets one colour and the other rows another; entry 3, the
			// card-back swatch fill, depends on cardBack.
			case 8:
				for (int n = 0; n < 3; n++) {
					if (m_selItem == n)
						m_optionValues[n] = 14998050;
					else
						m_optionValues[n] = 9605778;
				}

				if (midlet.game.cardBack == 0) {
					m_optionValues[3] = 3223708;
					break;
				}
				m_optionValues[3] = 10223616;
				break;
			// Values are indices into m_optionStrings: 6 or 7 for drawThree, 8 or 9 for scoring,
			// 10 or 11 for both sound and vibration, and 12 or 13 for cursorOnAllPiles.
			case 10: {
				if (midlet.drawThree)
					m_optionValues[0] = 6;
				else
					m_optionValues[0] = 7;
				if (midlet.scoring)
					m_optionValues[1] = 8;
				else
					m_optionValues[1] = 9;
				if (midlet.soundOn)
					m_optionValues[2] = 10;
				else
					m_optionValues[2] = 11;
				if (midlet.vibrateOn)
					m_optionValues[3] = 10;
				else
					m_optionValues[3] = 11;
				if (midlet.game.cursorOnAllPiles)
					m_optionValues[4] = 12;
				else
					m_optionValues[4] = 13;
				// The left soft key exists only on row 5, the link to state 8, and on that row the
				// cursor moves to the right arrow.
				if (m_selItem == 5) {
					m_leftKey = 7;
					setKey(0, (String) m_softKeyStrings[m_leftKey],
							m_softKeyRegion[0], 5);
					cursorX = m_arrowX[1][m_selItem];
					break;
				}
				m_leftKey = -1;
				setKey(0, null, m_softKeyRegion[0], 0);
				break;
			}

			default:
				break;
			}
			break;
		}

		default:
			break;
		}
		resetDirty();
	}

	/**
	 * Fills the screen with 18 bands of horizontal lines in two colours. Band 0 has 18 lines of
	 * the first colour and 1 of the second, and each later band b has 18 - b of the first and b of
	 * the second, so band 17 has 1 and 17. The bands total 19 + 17 × 18 = 325 lines from y 0.
	 */
	public final void drawStripes(Graphics g) {
		int darkRows = 18;
		int lightRows = 1;
		int y = 0;
		for (int band = 0; band < 18; band++) {
			g.setColor(13369344);
			for (int n = 0; n < darkRows; n++) {
				g.drawLine(0, y, 240, y);
				y++;
			}

			g.setColor(6684672);
			for (int n = 0; n < lightRows; n++) {
				g.drawLine(0, y, 240, y);
				y++;
			}

			darkRows--;
			lightRows = 18 - darkRows;
		}

	}

	/**
	 * Paints the background, then the layout chosen by m_menuType, then the cursor, so the cursor
	 * and the redrawn selected item end up on top. It needs m_pos, which activation allocates.
	 */
	public final void drawScene(Graphics g) {
		if (m_state == 23)
			return;
		// The tiled background needs m_tileA from the shared load, so it is skipped until that
		// load has run, during the splash, and while the result screen is pending. Tiles step 26
		// across and 34 down, and anchor 20 is Graphics TOP|LEFT.
		if (m_state != 12 && s_nextState != 22 && !m_needsAssetLoad) {
			for (int cy = 0; cy < 320; cy += 34) {
				for (int cx = 0; cx < 240; cx += 26) {
					g.drawImage(m_tileA, cx, cy, 20);
				}
			}
		}
		if (m_state != 12 && m_state != 13 && m_state != 2)
			drawSpriteAt(g, m_frameSprite, 23, 11, 0);
		else if (m_state == 12)
			drawSprite(g, m_splashSprite);
		if (m_state == 22) {
			drawStripes(g);
			drawSpriteAt(g, m_frameSprite, 23, 21, 0);
			drawText(g, m_font, (String) m_resultStrings[0], 120, 54, 17);
			Vector vector = (Vector) m_textPage.elementAt(0);
			int size = vector.size();
			for (int n = 0; n < size; n++) {
				m_pos[0] = 120;
				m_pos[1] = 74 + (m_fntHeight - 3) * n;
				drawTextIn(g, m_font, (String) vector.elementAt(n), m_pos, 17);
			}

			drawSpriteAt(g, m_frameSprite, 23, 141, 2);
			g.setColor(11974326);
			drawSprite(g, m_bannerSpr);
			drawSpriteAt(g, m_resultSprite, 0, 293, 1);
			if (midlet.game.scoring) {
				// Digits start two digit widths left of the centre. A prefix frame is drawn only
				// when string 5 of group 4 is non-empty, and a suffix frame only when string 6 is.
				int x = getWidth() / 2 - 2 * getCurrentWidth(m_digits);
				selectResource((short) 4);
				if (!getString((short) 5).equals("")) {
					drawSpriteAt(g, m_digits, x, 302, 10);
					x += getCurrentWidth(m_digits);
				}
				int endX;
				if (midlet.game.score == 240) {
					drawSpriteAt(g, m_digits, x, 302, 1);
					int x2 = x + getCurrentWidth(m_digits);
					drawSpriteAt(g, m_digits, x2, 302, 9);
					int x3 = x2 + getCurrentWidth(m_digits);
					drawSpriteAt(g, m_digits, x3, 302, 2);
					endX = x3 + getCurrentWidth(m_digits);
				} else {
					drawSpriteAt(g, m_digits, x, 302, 2);
					int x2 = x + getCurrentWidth(m_digits);
					drawSpriteAt(g, m_digits, x2, 302, 0);
					int x3 = x2 + getCurrentWidth(m_digits);
					drawSpriteAt(g, m_digits, x3, 302, 8);
					endX = x3 + getCurrentWidth(m_digits);
				}
				if (!getString((short) 6).equals("")) {
					drawSpriteAt(g, m_digits, endX, 302, 10);
				}
			} else {
				// Each character of the formatted time maps to digit frame c - 48, and ':' maps to
				// frame 11 nudged 1 pixel right. x advances 9 per character, so a string such as
				// "12:34" spans 45 pixels from x 103.
				int x = 103;
				for (int n = 0; n < m_highScore[0][0].length(); n++) {
					char c = m_highScore[0][0].charAt(n);
					if (c == ':')
						drawSpriteAt(g, m_digits, x + 1, 302, 11);
					else
						drawSpriteAt(g, m_digits, x, 302, c - 48);
					x += 9;
				}

			}
			drawText(g, m_softKeyFont, (String) m_softKeyStrings[10], 10, 299, 20);
		}
		switch (m_menuType) {
		case 0: {
			// The score list has no menu sprite, so its title is text, and this branch allocates a
			// fresh m_pos on each draw.
			if (m_state == 2) {
				m_pos = new int[2];
				m_pos[0] = 120;
				m_pos[1] = 45;
				drawTextIn(g, m_font, (String) m_gameStrings[10], m_pos, 17);
			} else {
				drawSprite(g, m_menuSprites);
			}
			// States 9, 11 and 1 draw frame 1 at y 82, state 2 draws two frames, and the other
			// list screens draw frame 2.
			if (m_state != 9 && m_state != 11 && m_state != 1) {
				if (m_state == 2) {
					drawSpriteAt(g, m_frameSprite, 23, 75, 2);
					drawSpriteAt(g, m_frameSprite, 23, 9, 3);
				} else {
					drawSpriteAt(g, m_frameSprite, 23, 11, 2);
				}
			} else {
				drawSpriteAt(g, m_frameSprite, 23, 82, 1);
			}
			switch (m_state) {
			case 11:
				drawSpriteAt(g, m_slotSheets, 17, m_slotYAlt[m_sel_slot], m_sel_slot);
				drawSpriteAt(g, m_frameSprite, 23, 198, 2);
				break;
			default:
				break;
			}
			// At most m_visItems rows are drawn, starting at itemStart, so the list follows
			// moveSelection's scrolling.
			int visible = m_itemCount < m_visItems ? m_itemCount : m_visItems;
			for (int n = 0; n < visible; n++) {
				m_pos[0] = 120;
				m_pos[1] = m_listTop + m_itemH * n;
				drawTextIn(g, m_font, m_menuItems[n + itemStart], m_pos, 17);
			}

			break;
		}

		case 1: {
			drawSpriteAt(g, m_menuSprites, m_px, m_py, m_headerFrame);
			if (m_state != 10 && m_state != 8)
				drawSpriteAt(g, m_frameSprite, 23, 11, 3);
			else
				drawSpriteAt(g, m_frameSprite, 23, 82, 1);
			for (int n = 0; n < m_itemCount; n++) {
				m_pos[0] = 2;
				if (m_state == 10)
					m_pos[1] = m_listTop + m_itemH * n;
				else
					m_pos[1] = m_listTop + m_itemH * n;
				drawTextIn(g, m_font, m_menuItems[n], m_pos, 20);
			}

			// Idle arrows are drawn for every row except the selected one, whose arrows the cursor
			// pass draws animated.
			for (int n = 0; n < m_itemCount; n++) {
				if (n != m_selItem) {
					if (m_state == 10) {
						drawSpriteAt(g, m_arrowSprite, m_arrowX[0][n], m_listTop + m_itemH * n + 5, 2);
						drawSpriteAt(g, m_arrowSprite, m_arrowX[1][n], m_listTop + m_itemH * n + 5, 3);
					} else {
						drawSpriteAt(g, m_arrowSprite, m_arrowX[0][n], m_listTop + m_itemH * n + 5, 2);
						drawSpriteAt(g, m_arrowSprite, m_arrowX[1][n], m_listTop + m_itemH * n + 5, 3);
					}
				}
			}

			// Value text for the five setting rows, looked up through m_optionValues.
			if (m_state == 10) {
				for (int n = 0; n < m_configCount; n++) {
					m_pos[0] = m_optionX[n];
					m_pos[1] = m_listTop + m_itemH * n;
					drawTextIn(g, m_font, (String) m_optionStrings[m_optionValues[n]],
							m_pos, 17);
				}

			}
			break;
		}

		case 3: {
			m_pos[0] = 120;
			m_pos[1] = m_py;
			drawTextIn(g, m_font, m_title, m_pos, 17);
			// m_selItem is the page index here; lines start at y 58 and are 20 pixels apart.
			Vector vector = (Vector) m_textPage.elementAt(m_selItem);
			int size = vector.size();
			for (int n = 0; n < size; n++) {
				m_pos[0] = 10;
				m_pos[1] = 58 + 20 * n;
				drawTextIn(g, m_textFont, (String) vector.elementAt(n), m_pos, 20);
			}

			break;
		}

		case 4: {
			switch (m_state) {
			case 3:
				drawSpriteAt(g, m_slotSheets, m_px, m_slotY[m_sel_slot] + 10, m_sel_slot);
				break;
			case 6:
			case 7:
				drawSpriteAt(g, m_slotSheets, m_px - 3, m_py + 10, m_headerFrame);
				break;
			case 13:
				break;
			case 20:
			case 21:
				drawSpriteAt(g, m_menuSprites, m_px, m_py, m_sel_slot);
				break;
			default:
				if (m_slotSheets != null)
					drawSpriteAt(g, m_slotSheets, m_px, m_slotY[m_sel_slot], m_sel_slot);
				if (m_menuSprites != null)
					drawSpriteAt(g, m_menuSprites, m_px, m_py, m_sel_slot);
				break;
			}

			break;
		}

		default:
			break;
		}
		switch (m_menuType) {
		case 0: {
			// The two cards animate through m_anim frames, and the selected item is redrawn
			// between them.
			drawSpriteAt(g, m_cardSprite, m_arrowX[0][m_selItem], cursorY, m_anim);
			m_pos[0] = 120;
			m_pos[1] = m_listTop + m_itemH * (m_selItem - itemStart);
			drawTextIn(g, m_font, m_menuItems[m_selItem], m_pos, 17);
			drawSpriteAt(g, m_cardSprite, m_arrowX[1][m_selItem], cursorY, m_anim);
			return;
		}

		case 1: {
			switch (m_state) {
			case 8:
				// Preview of the appearance settings: a board swatch indexed by colorScheme, a
				// card-back swatch from value 3, and a banner frame from pattern. Row outlines
				// follow in the colours updateSoftKeyPosition set.
				g.setColor(m_boardColors[midlet.game.colorScheme]);
				g.fillRect(188, 110, 28, 18);
				g.setColor(11974326);
				g.fillRect(187, 155, 30, 0);
				g.setColor(m_optionValues[3]);
				g.fillRect(188, 137, 28, 18);
				drawSpriteAt(g, m_bannerSpr, 161, 167, midlet.pattern);
				g.setColor(m_optionValues[0]);
				g.drawRoundRect(187, 109, 28, 18, 2, 2);
				g.setColor(m_optionValues[1]);
				g.drawRoundRect(187, 136, 28, 18, 2, 2);
				g.setColor(m_optionValues[2]);
				g.drawRoundRect(186, 154, 30, 0, 2, 2);
				break;
			default:
				break;
			}
			cursorY = m_listTop + m_itemH * m_selItem + 5;
			if (m_state == 10) {
				// Here m_anim is 0 or 1, so the arrows move one pixel apart on alternate ticks.
				drawSpriteAt(g, m_arrowSprite, m_arrowX[0][m_selItem] - m_anim, cursorY, 0);
				drawSpriteAt(g, m_arrowSprite, m_arrowX[1][m_selItem] + m_anim, cursorY, 1);
				return;
			}
			drawSpriteAt(g, m_arrowSprite, m_arrowX[0][m_selItem] - m_anim, cursorY, 0);
			drawSpriteAt(g, m_arrowSprite, m_arrowX[1][m_selItem] + m_anim, cursorY, 1);
			return;
		}

		case 3: {
			// Page indicator for multi-page text: the current page is drawn at x 56 with anchor 24
			// (TOP|RIGHT) and "/count" at x 57 with anchor 20, giving for example "2/3". Each
			// arrow animates only when a page exists in its direction; otherwise it shows a still
			// frame.
			if (m_pageCount > 1) {
				if (m_selItem > 0)
					drawSpriteAt(g, m_arrowSprite, 22 - m_anim, 303, 0);
				else
					drawSpriteAt(g, m_arrowSprite, 22, 303, 2);
				m_pos[0] = 56;
				m_pos[1] = 299;
				drawTextIn(g, m_textFont, "" + (m_selItem + 1), m_pos, 24);

				m_pos[0] = 57;
				m_pos[1] = 299;
				drawTextIn(g, m_textFont, "/" + m_pageCount, m_pos, 20);

				if (m_selItem < m_pageCount - 1) {
					drawSpriteAt(g, m_arrowSprite, 83 + m_anim, 303, 1);
					return;
				}
				drawSpriteAt(g, m_arrowSprite, 83, 303, 3);
				return;
			}
			break;
		}

		case 4: {
			// Window layout: the frame, then four corner cards whose frames are 2 apart so they
			// animate out of step, then either page 0 of the text or the table.
			drawSpriteAt(g, m_windowSheet, 2, 102 + m_yOffset, 0);
			drawSpriteAt(g, m_cardSprite, 22, 102 + m_yOffset, m_anim);
			drawSpriteAt(g, m_cardSprite, 22, 244 + m_yOffset, (m_anim + 2) % 20);
			drawSpriteAt(g, m_cardSprite, 201, 102 + m_yOffset, (m_anim + 4) % 20);
			drawSpriteAt(g, m_cardSprite, 201, 244 + m_yOffset, (m_anim + 6) % 20);
			if (m_textPage != null) {
				Vector vector = (Vector) m_textPage.elementAt(0);
				int size = vector.size();
				for (int n = 0; n < size; n++) {
					m_pos[0] = 120;
					m_pos[1] = 130 + m_yOffset + 20 * (n + m_lineOffset);
					drawTextIn(g, m_textFont, (String) vector.elementAt(n), m_pos, 17);
				}

				break;
			}
			// Table rows are 16 pixels apart, with labels at x 37 using anchor 20 and values at x
			// 192 using anchor 24.
			for (int n = 0; n < 6; n++) {
				m_pos[0] = 37;
				m_pos[1] = 130 + m_yOffset + 16 * n;
				drawTextIn(g, m_textFont, m_highScore[0][n], m_pos, 20);
				m_pos[0] = 192;
				drawTextIn(g, m_textFont, m_highScore[1][n], m_pos, 24);
			}

			break;
		}

		default:
			break;
		}
	}

	// Key codes -9997 and -9996 are the two soft keys; 48..57 are the digit keys.
	public final void onAction(int key) {
		// Dispatches on the current screen. Keys a screen does not recognise go to moveSelection
		// or turnPage, which ignore keys other than their own.
		switch (m_state) {
		case 0:
			if (key >= 48 && key <= 57)
				return;
			if (key == -9997) {
				setState(9);
				return;
			}
			turnPage(key);
			return;
		case 1:
			// Digits 1 to 5 choose slots 0 to 4 directly.
			if (key >= 49 && key <= 53) {
				chooseSlot(key - 49);
				return;
			}
			if (key != 56 && key != 54) {
				switch (key) {
				case -9997:
					setState(9);
					return;
				case -9996:
					chooseSlot(m_selItem);
					return;
				default:
					moveSelection(key);
					return;
				}
			}
			return;
		case 2:
			if (key >= 49 && key <= 53) {
				m_sel_slot = key - 49;
				setState(6);
				return;
			}
			// Digit 6 opens the totals, matching the sixth list row.
			if (key == 54) {
				setState(20);
				return;
			}
			if (key == 56)
				return;
			switch (key) {
			case -9997:
				setState(9);
				return;
			case -9996:
				// Rows 0 to 4 open a slot's best times and row 5 opens the totals.
				if (m_selItem < 5) {
					m_sel_slot = m_selItem;
					setState(6);
					return;
				}
				if (m_selItem == 5) {
					setState(20);
					return;
				}
				break;
			default:
				break;
			}
			moveSelection(key);
			return;
		case 3:
			switch (key) {
			case -9997:
				setState(11);
				break;
			case -9996:
				// The right key starts the new game; the left key returns to the resume-or-new
				// prompt.
				midlet.game.startGame(m_sel_slot, true);
				break;
			default:
				break;
			}
			return;
		case 4:
			if (key >= 48 && key <= 57)
				return;
			if (key == -9997) {
				// The left key leaves help and continues the slot's game with false, the same call
				// state 11 uses to resume.
				midlet.game.startGame(m_sel_slot, false);
				return;
			}
			turnPage(key);
			return;
		case 5:
			if (key >= 48 && key <= 57)
				return;
			if (key == -9997) {
				setState(9);
				return;
			}
			turnPage(key);
			return;
		case 6:
			switch (key) {
			case -9997:
				setState(2);
				break;
			case -9996:
				// Clearing is offered only when the slot has a first time recorded, matching the
				// hidden left key in setState.
				if (midlet.bestTimes[m_sel_slot][0] != 0L)
					setState(7);
				break;
			default:
				break;
			}
			return;
		case 7:
			switch (key) {
			case -9996:
				// Clears the slot's five times and saves, then falls through to the -9997 case to
				// show the emptied list.
				for (int n = 0; n < 5; n++)
					midlet.bestTimes[m_sel_slot][n] = 0L;
				midlet.game.saveGame(false);
			case -9997:
				setState(6);
				break;
			default:
				break;
			}
			return;
		case 8:
			// Digits 1 to 3 select a row on the first press and cycle its value when pressed again
			// on the same row.
			if (key >= 49 && key <= 51) {
				if (m_selItem != key - 49) {
					m_selItem = key - 49;
					updateSoftKeyPosition();
					return;
				}
				switch (key) {
				case 49:
					// colorScheme wraps within 0..2, cardBack within 0..1 and pattern within
					// 0..5. These index m_boardColors and the banner frames, which must cover
					// those ranges.
					if (++midlet.game.colorScheme == 3)
						midlet.game.colorScheme = 0;
					updateSoftKeyPosition();
					return;
				case 50:
					if (++midlet.game.cardBack == 2)
						midlet.game.cardBack = 0;
					updateSoftKeyPosition();
					return;
				case 51:
					if (++midlet.pattern == 6)
						midlet.pattern = 0;
					updateSoftKeyPosition();
					return;
				default:
					break;
				}
			}
			if (key > 51 && key <= 57)
				return;
			switch (key) {
			case -9997:
				// Saves the appearance choices before returning to the settings.
				midlet.game.saveGame(false);
				setState(10);
				return;
			// Key 2 steps the selected row's value down with wrap-around, and key 5 steps it up.
			case 2:
				switch (m_selItem) {
				case 0:
					if (--midlet.game.colorScheme == -1)
						midlet.game.colorScheme = 2;
					updateSoftKeyPosition();
					return;
				case 1:
					if (--midlet.game.cardBack == -1)
						midlet.game.cardBack = 1;
					updateSoftKeyPosition();
					return;
				case 2:
					if (--midlet.pattern == -1)
						midlet.pattern = 5;
					updateSoftKeyPosition();
					return;
				default:
					moveSelection(key);
					return;
				}
			case 5:
				switch (m_selItem) {
				case 0:
					if (++midlet.game.colorScheme == 3)
						midlet.game.colorScheme = 0;
					updateSoftKeyPosition();
					return;
				case 1:
					if (++midlet.game.cardBack == 2)
						midlet.game.cardBack = 0;
					updateSoftKeyPosition();
					return;
				case 2:
					if (++midlet.pattern == 6)
						midlet.pattern = 0;
					updateSoftKeyPosition();
					return;
				default:
					moveSelection(key);
					return;
				}
			default:
				break;
			}
			moveSelection(key);
			return;
		case 9:
			switch (key) {
			case 49:
				setState(1);
				return;
			case 50:
				setState(2);
				return;
			case 51:
				setState(10);
				return;
			case 52:
				setState(0);
				return;
			case 53:
				setState(5);
				return;
			case 54:
				setState(13);
				return;
			default:
				// Only '9' is swallowed here; '7' and '8' reach moveSelection, which ignores them.
				if (key > 56 && key <= 57)
					return;
				switch (key) {
				case -9996:
					switch (m_selItem) {
					case 0:
						setState(1);
						return;
					case 1:
						setState(2);
						return;
					case 2:
						setState(10);
						return;
					case 3:
						setState(0);
						return;
					case 4:
						setState(5);
						return;
					case 5:
						setState(13);
						return;
					default:
						moveSelection(key);
						return;
					}
				default:
					break;
				}
				moveSelection(key);
				return;
			}
		case 10:
			if (key == 54) {
				setState(8);
				return;
			}
			// Digits 1 to 5 select a setting row on the first press and toggle it when pressed
			// again on that row.
			if (key >= 49 && key <= 53) {
				if (m_selItem != key - 49) {
					m_selItem = key - 49;
					updateSoftKeyPosition();
					return;
				}
				switch (key) {
				case 49:
					midlet.drawThree = !midlet.drawThree;
					updateSoftKeyPosition();
					return;
				case 50:
					midlet.scoring = !midlet.scoring;
					updateSoftKeyPosition();
					return;
				case 51:
					midlet.soundOn = !midlet.soundOn;
					try {
						if (midlet.soundOn) {
							GameMidlet.getSound().playSound(moveSoundId, 1, 2);
						}
					} catch (Exception e) { }
					updateSoftKeyPosition();
					return;
				case 52:
					midlet.vibrateOn = !midlet.vibrateOn;
					try {
						if (midlet.vibrateOn) {
							GameMidlet.getSound().vibrate(100, 300, ResourceCanvas.engine);
						}
					} catch (Exception exception) {
					}
					updateSoftKeyPosition();
					return;
				case 53:
					midlet.game.cursorOnAllPiles = !midlet.game.cursorOnAllPiles;
					updateSoftKeyPosition();
					return;
				default:
					break;
				}
			}
			if (key > 53 && key <= 57)
				return;
			switch (key) {
			case -9997:
				midlet.game.saveGame(false);
				setState(9);
				return;
			case -9996:
				// m_configCount equals the index of the last row, the link to state 8.
				if (m_selItem == m_configCount) {
					setState(8);
					return;
				}
				break;
			case 2:
			case 5:
				switch (m_selItem) {
				case 0:
					midlet.drawThree = !midlet.drawThree;
					updateSoftKeyPosition();
					return;
				case 1:
					midlet.scoring = !midlet.scoring;
					updateSoftKeyPosition();
					return;
				case 2:
					midlet.soundOn = !midlet.soundOn;
					try {
						if (midlet.soundOn) {
							GameMidlet.getSound().playSound(moveSoundId, 1, 2);
						} else {
							GameMidlet.getSound().stopAll();
						}
					} catch (Exception e) { }
					updateSoftKeyPosition();
					return;
				case 3:
					midlet.vibrateOn = !midlet.vibrateOn;
					try {
						if (midlet.vibrateOn) {
							GameMidlet.getSound().vibrate(100, 300, ResourceCanvas.engine);
						}
					} catch (Exception exception) {
					}
					updateSoftKeyPosition();
					return;
				case 4:
					midlet.game.cursorOnAllPiles = !midlet.game.cursorOnAllPiles;
					updateSoftKeyPosition();
					return;
				// On the link row only key 5 opens state 8; key 2 does nothing there.
				case 5:
					if (key == 5)
						setState(8);
					return;
				default:
					moveSelection(key);
					return;
				}
			default:
				break;
			}
			moveSelection(key);
			return;
		case 11:
			switch (key) {
			case 49:
				System.gc();
				midlet.game.startGame(m_sel_slot, false);
				return;
			case 50:
				setState(3);
				return;
			default:
				// Digits 3 to 9 are ignored here; 1 resumes and 2 asks to confirm a new game.
				if (key > 50 && key <= 57)
					return;
				switch (key) {
				case -9997:
					setState(1);
					return;
				case -9996:
					switch (m_selItem) {
					case 0:
						midlet.game.startGame(m_sel_slot, false);
						return;
					case 1:
						setState(3);
						return;
					default:
						moveSelection(key);
						return;
					}
				default:
					break;
				}
				moveSelection(key);
				return;
			}
		case 12:
			return;
		case 13:
			switch (key) {
			case -9997:
				setState(9);
				break;
			case -9996:
				midlet.exitApp();
				break;
			default:
				break;
			}
			return;
		case 20:
			switch (key) {
			case -9997:
				setState(2);
				break;
			case -9996:
				setState(21);
				break;
			default:
				break;
			}
			return;
		case 21:
			switch (key) {
			case -9996:
				// Clears all six totals and the game's score fields and saves, then falls through
				// to redisplay the totals.
				for (int n = 0; n < 6; n++)
					midlet.totals[n] = 0;
				midlet.game.score = 0;
				midlet.game.lastScore = 0;
				midlet.game.saveGame(false);
			case -9997:
				setState(20);
				break;
			default:
				break;
			}
			return;
		case 22:
			// Only the right soft key or key 8 leaves the result screen for the main menu.
			if (key != -9996 && key != 8)
				break;
			setState(9);
			break;
		default:
			break;
		}
	}

	// Moves the selection up (1) or down (6), scrolling the visible window of items.
	private final void moveSelection(int key) {
		// With 8 items and a window of 6, moving down from selection 5 with itemStart 0 gives
		// selection 6 and itemStart 1. A move past either end leaves the selection unchanged but
		// still plays the move sound.
		switch (key) {
		case 1:
			if (m_selItem - 1 != -1) {
				if (m_selItem - 1 >= itemStart)
					m_selItem--;
				else if (m_selItem - 1 < itemStart && m_selItem - 1 >= 0) {
					m_selItem--;
					itemStart--;
				}
			}
			try {
				if (midlet.soundOn)
					GameMidlet.getSound().playSound(moveSoundId, 1, 2);
			} catch (Exception e) {
			}
			updateSoftKeyPosition();
			break;
		case 6:
			if (m_selItem + 1 != m_itemCount) {
				if (m_selItem + 1 < itemStart + m_visItems)
					m_selItem++;
				else if (m_selItem + 1 >= itemStart + m_visItems
						&& m_selItem + 1 < m_itemCount) {
					m_selItem++;
					itemStart++;
				}
			}
			try {
				if (midlet.soundOn)
					GameMidlet.getSound().playSound(moveSoundId, 1, 2);
			} catch (Exception e) {
			}
			updateSoftKeyPosition();
			return;
		default:
			break;
		}
	}

	// Turns the text page left (2) or right (5).
	private final void turnPage(int key) {
		// Single-page texts ignore paging, and the page index stays within 0 to m_pageCount - 1.
		if (m_pageCount > 1) {
			switch (key) {
			case 2:
				if (m_selItem > 0) {
					m_selItem--;
					resetDirty();
					return;
				}
				break;
			case 5:
				if (m_selItem < m_pageCount - 1) {
					m_selItem++;
					resetDirty();
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Takes the current time. It re-enables input once after each state change, runs the splash
	 * timer, and otherwise advances m_anim one step each time the animation timer elapses.
	 */
	public final void onUpdate(long millis) {
		if (m_active) {
			m_active = false;
			GameMidlet.setInputEnabled(true);
		}
		switch (m_state) {
		case 12:
			// The first splash update starts the timer. Once its period of 2500 has passed, the
			// screen moves to the main menu, and that setState triggers the shared load.
			if (!m_splashTimer.running) {
				m_splashTimer.start(millis);
				return;
			}
			if (m_splashTimer.hasElapsed(millis)) {
				m_splashTimer.stop();
				setState(9);
				return;
			}
			break;
		case 23:
			return;
		default:
			if (!m_animTimer.running)
				m_animTimer.start(millis);
			if (m_animTimer.hasElapsed(millis)) {
				// Resetting elapsed restarts the period without stopping the timer. With 20 frames
				// m_anim cycles 0 to 19, and with 2 it alternates between 0 and 1.
				m_animTimer.elapsed = 0;
				if (++m_anim == m_animFrames)
					m_anim = 0;
				resetDirty();
			}
			break;
		}
	}

	/**
	 * On activation, allocates m_pos, enters a state requested through s_nextState and creates
	 * fresh timers; for other s_nextState values no setState runs and m_state is left as it is. On
	 * deactivation, drops shared references, stops and closes sounds, and unloads the groups this
	 * screen uses.
	 */
	public final void onActiveChanged(boolean active) {
		if (active) {
			m_pos = new int[2];
			switch (s_nextState) {
			case 1:
				setState(1);
				s_nextState = 23;
				break;
			case 4:
				setState(4);
				s_nextState = 23;
				break;
			case 22:
				setState(22);
				s_nextState = 23;
				break;
			default:
				break;
			}
			m_splashTimer = new ElapsedTimer(2500);
			m_animTimer = new ElapsedTimer(150);
			m_active = true;
			return;
		}
		m_pos = null;
		m_arrowSprite = null;
		m_frameSprite = null;
		m_menuSprites = null;
		m_cardSprite = null;
		m_tileA = null;
		m_softKeyStrings = null;
		m_gameStrings = null;
		m_mainStrings = null;
		m_infoStrings = null;
		m_slotSheets = null;
		m_textPage = null;
		m_windowSheet = null;
		m_font = null;
		m_softKeyFont = null;
		m_textFont = null;
		m_slotY = null;
		m_slotYAlt = null;
		m_boardColors = null;
		// Sound players are closed here; the next shared load creates the move sound player again.
		GameMidlet.getSound().stopAll();
		GameMidlet.getSound().closeAll();
		unloadResource((short) 1);
		unloadResource((short) 2);
		unloadResource((short) 3);
		unloadResource((short) 4);
		unloadResource((short) 5);
		unloadResource((short) 7);
		unloadResource((short) 8);
		unloadResource((short) 9);
		unloadResource((short) 10);
		unloadResource((short) 11);
		unloadResource(JAMDATSolitaire2.menuLabelIndex);
		unloadResource(JAMDATSolitaire2.quitLabelIndex);
		unloadResource((short) 15);
		unloadResource((short) 16);
		unloadResource(JAMDATSolitaire2.okLabelIndex);
		unloadResource(JAMDATSolitaire2.helpLabelIndex);
		unloadResource((short) 20);
		unloadResource((short) 0);
		// State 23 stops drawing and updates, and m_needsAssetLoad makes the next setState reload
		// the shared groups.
		m_menuType = 2;
		m_state = 23;
		m_needsAssetLoad = true;
	}

	/**
	 * A soft key is shown when bit 1 of its flags is set, and its frame (sprite frame 4 or 5) is
	 * drawn when bit 4 is set and bit 2 is clear. The label goes at x 10 with TOP|LEFT for the
	 * left key, or at x 224 with TOP|RIGHT for the right.
	 */
	public final void drawOverlay(Graphics g) {
		for (int i = 0; i < 2; i++) {
			if ((super.keyFlags[i] & 1) != 0) {
				if ((super.keyFlags[i] & 4) != 0 && (super.keyFlags[i] & 2) == 0) {
					drawSpriteAt(g, m_frameSprite, m_softKeyRegion[i][0], 298, 4 + i);
				}
				int x = i == 0 ? 10 : 224;
				int anchor = i == 0 ? 4 : 8;
				drawText(g, m_softKeyFont, super.keyLabels[i], x, 299, 0x10 | anchor);
			}
		}
	}

	/**
	 * Selects group 10, which the caller must have loaded, and returns sprite 0 for type 0 or
	 * sprite 1 for type 2; any other type gives null.
	 */
	private final Object[] loadMenuSprites(int type) {
		selectResource((short) 10);
		switch (type) {
		case 0:
			return instantiateSprite((short) 0);
		case 2:
			return instantiateSprite((short) 1);
		default:
			return null;
		}
	}

	/**
	 * Selects group 11, which the caller must have loaded, and returns sprite slot + 2 for slots 0
	 * to 4; any other slot gives null.
	 */
	private final Object[] loadSlotSprites(int slot) {
		selectResource((short) 11);
		switch (slot) {
		case 0:
			return instantiateSprite((short) 2);
		case 1:
			return instantiateSprite((short) 3);
		case 2:
			return instantiateSprite((short) 4);
		case 3:
			return instantiateSprite((short) 5);
		case 4:
			return instantiateSprite((short) 6);
		default:
			return null;
		}
	}
}
