/*
 * Drives the menu with key presses through MicroEmulator and checks its screens through the menu's
 * fields. It covers each main item and its Back, the best times and score totals with their reset
 * confirmations, options and appearance that change the next deal, the paged About and Help texts,
 * the exit confirmation, and settings kept across a restart. Each test builds its own host, and
 * stop ends whichever host the test last held, which is the restarted one where a test restarts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** The menu's jobs, each driven with keys through MicroEmulator. */
public class MenuJobsTest {
    private Host host;

    @After
    public void stop() throws Exception {
        host.stop();
    }

    private Object menu(String field) throws Exception {
        return host.get("menu." + field);
    }

    /**
     * m_textPage is a vector of pages, each a vector of lines, so line(0, 0) is the first line of
     * the first page.
     */
    private String line(int page, int line) throws Exception {
        return (String) ((Vector) ((Vector) menu("m_textPage")).elementAt(page)).elementAt(line);
    }

    @Test
    public void mainMenuOpensEachScreenAndBackReturns() throws Exception {
        host = Host.menu();
        // The states that main items 1 to 6 open, in order; 9 is the main menu.
        int[] states = {1, 2, 10, 0, 5, 13};
        for (int item = 0; item < 6; item++) {
            host.keys('1' + item).waitState(states[item]);
            host.keys(Host.BACK).waitState(9);
        }
        // Down, down, up leaves the second item selected, so Fire opens the same state 2 as key
        // '2'.
        host.keys(Host.DOWN, Host.DOWN, Host.UP, Host.FIRE).waitState(2);
        host.keys(Host.BACK).waitState(9);
        // Six downs end on the sixth item, Exit, which Select opens like key '6'.
        host.keys(Host.DOWN, Host.DOWN, Host.DOWN, Host.DOWN, Host.DOWN, Host.DOWN, Host.SELECT).waitState(13);
    }

    @Test
    public void bestTimesShowAGamesTimesAndResetClearsThem() throws Exception {
        host = Host.menu();
        long[][] scores = (long[][]) host.get("bestTimes");
        // Stores two times for game 2, with zeros in the unfilled places, then saves and restarts
        // so the screen reads them back from storage.
        scores[2] = new long[] {30, 45, 0, 0, 0};
        host.call("game", "saveGame", false);
        host = host.restart().skipIntro().waitState(9);
        host.keys('2', '3').waitState(6);
        // Only filled places get a rank and a time; 30 seconds shows as 00:30.
        assertArrayEquals(new String[] {"", "1.", "2.", "", "", ""}, ((String[][]) menu("m_highScore"))[0]);
        assertArrayEquals(new String[] {"Time", "00:30", "00:45", "", "", ""}, ((String[][]) menu("m_highScore"))[1]);
        // Select asks for the reset (state 7) and a second Select confirms it, after which the
        // page shows the empty message.
        host.keys(Host.SELECT).waitState(7);
        host.keys(Host.SELECT).waitState(6);
        assertEquals("No times yet.", line(0, 0));
        host = host.restart().skipIntro().waitState(9);
        assertArrayEquals(new long[5], ((long[][]) host.get("bestTimes"))[2]);
    }

    @Test
    public void scoreTotalsShowEachGameAndResetClearsThem() throws Exception {
        host = Host.menu();
        int[] counts = (int[]) host.get("totals");
        // Slot 5 is the total column; the test sets it to match slot 1 itself.
        counts[1] = 65;
        counts[5] = 65;
        host.call("game", "saveGame", false);
        host = host.restart().skipIntro().waitState(9);
        host.keys('2', '6').waitState(20);
        String[][] table = (String[][]) menu("m_highScore");
        assertArrayEquals(new String[] {"Klondike", "Scorpion", "FreeCell", "Castle", "Yukon", "Total"}, table[0]);
        assertArrayEquals(new String[] {"$0", "$65", "$0", "$0", "$0", "$65"}, table[1]);
        // Back from the confirmation (21) leaves the totals as they are; only the second Select
        // clears them, and the restart shows the cleared totals were saved.
        host.keys(Host.SELECT).waitState(21);
        host.keys(Host.BACK).waitState(20);
        host.keys(Host.SELECT).waitState(21);
        host.keys(Host.SELECT).waitState(20);
        assertEquals("$0", ((String[][]) menu("m_highScore"))[1][5]);
        host = host.restart().skipIntro().waitState(9);
        assertArrayEquals(new int[6], (int[]) host.get("totals"));
    }

    @Test
    public void optionsToggleAndTakeEffectInTheNextDeal() throws Exception {
        host = Host.menu();
        host.keys('3').waitState(10);
        // draw three off, scoring on, sound off, vibrate off, cursor on legal piles only
        host.keys('1', '2', '2', '3', Host.LEFT, Host.DOWN, Host.RIGHT, '5', '5');
        assertArrayEquals(new int[] {7, 8, 11, 11, 13, 0}, (int[]) menu("m_optionValues"));
        host.keys(Host.BACK).waitState(9);
        // With draw three off, a scored Klondike deal allows no recycles, and the cursor starts on
        // pile 6.
        host.play(0);
        assertEquals(true, host.get("game.scoring"));
        assertEquals(false, host.get("game.drawThree"));
        assertEquals(0, host.get("game.recyclesLeft"));
        assertEquals(6, host.get("game.cursorPile"));
        host.set("game.cursorPile", 0);
        // From the stock, Fire moves a single card to the waste, as draw three is off.
        host.keys(Host.FIRE);
        assertEquals(1, ((int[]) host.get("game.pileSize"))[1]);
    }

    @Test
    public void appearanceCyclesAndTheBoardUsesIt() throws Exception {
        host = Host.menu();
        host.keys('3', '6').waitState(8);
        host.keys(Host.RIGHT, '2', '2', '3', '3', '3', Host.LEFT);
        assertEquals(2, host.get("game.colorScheme"));
        assertEquals(0, host.get("game.cardBack"));
        assertEquals(1, host.get("pattern"));
        host.keys(Host.BACK).waitState(10);
        host.keys(Host.BACK).waitState(9);
        host.play(3);
        // Entries 5 and 7 of resource 12, read at index 2, the scheme picked above, are the
        // background and border colours the deal uses.
        Object[] board = (Object[]) ((Object[]) host.staticField("ResourceCanvas", "resources"))[12];
        assertEquals(((int[]) board[5])[2], host.get("game.bgColor"));
        assertEquals(((int[]) board[7])[2], host.get("game.cardBorder"));
    }

    @Test
    public void aboutShowsNameAndVersionInPages() throws Exception {
        host = Host.menu();
        host.keys('4').waitState(0);
        assertEquals("About", menu("m_title"));
        assertEquals("Five Solitaires", line(0, 0));
        assertEquals("Version 1.0.0", line(0, 1));
        host.keys(Host.LEFT);
        assertEquals(0, menu("m_selItem"));
    }

    @Test
    public void aboutShowsANameWithACharacterThatTheFontLacks() throws Exception {
        // The descriptor gives a name with a trademark sign; drawing the About page must still
        // complete without an exception.
        host = new Host("en", null, "MIDlet-Name: Five Solitaires\u2122").skipIntro().waitState(9);
        host.keys('4').waitState(0);
        assertEquals("Five Solitaires\u2122", line(0, 0));
        host.call("menu", "drawScene", Image.createImage(240, 320).getGraphics());
    }

    @Test
    public void helpIsPagedWithLeftAndRight() throws Exception {
        host = Host.menu();
        host.keys('5').waitState(5);
        assertEquals("Help", menu("m_title"));
        assertEquals(2, menu("m_pageCount"));
        // With two pages, a second Right stays on the last page, and Left goes back to the first.
        host.keys(Host.RIGHT, Host.RIGHT);
        assertEquals(1, menu("m_selItem"));
        host.keys(Host.LEFT);
        assertEquals(0, menu("m_selItem"));
    }

    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        host = Host.menu();
        host.keys('6').waitState(13);
        host.keys(Host.BACK).waitState(9);
        host.keys('6').waitState(13);
        // Select in the exit confirmation destroys the MIDlet and drops its menu.
        host.keys(Host.SELECT);
        assertTrue((Boolean) host.get("destroyed"));
        assertEquals(null, host.get("menu"));
    }

    @Test
    public void settingsAndStatisticsComeBackAtTheNextStart() throws Exception {
        host = Host.menu();
        host.keys('3', '3', '3', '6', '1').waitState(8);
        host.keys(Host.BACK).waitState(10);
        host.keys(Host.BACK).waitState(9);
        host.play(4);
        // Back from the running deal goes to state 1 and leaves game 4 marked in progress.
        host.keys(Host.BACK).waitState(1);
        host = host.restart().skipIntro().waitState(9);
        assertFalse((Boolean) host.get("soundOn"));
        assertEquals(2, host.get("game.colorScheme"));
        assertArrayEquals(new boolean[] {false, false, false, false, true}, (boolean[]) host.get("inProgress"));
    }
}
