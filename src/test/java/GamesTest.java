/*
 * Plays each of the five games, and the save, continue, rules, pause and win paths, through Host,
 * which runs the MIDlet in MicroEmulator. Most tests start from the main menu with
 * Host.menu().play(n). They may overwrite piles through the board's fields with lay(), move cards
 * with pairs of fire() calls (pick up, then drop), and check piles, sizes, score or clock. After
 * each test, stop() destroys the MIDlet unless it is already destroyed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Each game and each job of a deal, driven with keys through MicroEmulator. */
public class GamesTest {
    private static final int S = Host.SPADE, H = Host.HEART, C = Host.CLUB, D = Host.DIAMOND;
    private Host host;

    @After
    public void stop() throws Exception {
        host.stop();
    }

    /**
     * For example, card(7, S) = 7 | 256 | 12288 = 12551.
     */
    private static int card(int rank, int suit) {
        return Host.card(rank, suit);
    }

    private int[] sizes() throws Exception {
        // A copy, so later moves cannot change the snapshot a test compares against.
        return ((int[]) host.get("game.pileSize")).clone();
    }

    private long seconds() throws Exception {
        return (Long) host.get("game.elapsedSeconds");
    }

    @Test
    public void klondike() throws Exception {
        host = Host.menu().play(0);
        // Piles 6 to 12 hold 1 to 7 cards. In pile 12, the card below the top has no face-up bits,
        // and the top card has them.
        assertArrayEquals(new int[] {24, 0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7}, sizes());
        assertEquals(0, host.pile(12)[5] & 0xf000);
        assertEquals(Host.UP_FACE, host.pile(12)[6] & 0xf000);
        // Card indexes count from 1, so 24 is the top of the 24-card stock. Firing there turns
        // three cards over, leaving 21 and 3.
        host.fire(0, 24);
        assertArrayEquals(new int[] {21, 3}, Arrays.copyOf(sizes(), 2));
        host.lay(6, card(7, S)).lay(7, card(6, H)).lay(8, card(6, D));
        // This picks up the six of hearts, moves left to pile 6 and drops it on the seven of
        // spades.
        host.fire(7, 1).keys(Host.LEFT, Host.FIRE);
        assertArrayEquals(new int[] {card(7, S), card(6, H)}, host.pile(6));
        assertEquals(0, host.pile(7).length);
        // The red five on the red six is refused, so pile 9 keeps it.
        host.lay(9, card(5, H)).fire(9, 1).fire(6, 3);
        assertArrayEquals(new int[] {card(5, H)}, host.pile(9));
        // The ace goes up to pile 2, and the score becomes 1.
        host.lay(10, card(1, H)).fire(10, 1).fire(2, 1);
        assertArrayEquals(new int[] {card(1, H)}, host.pile(2));
        assertEquals(1, host.get("game.score"));
        host.until("the clock", () -> seconds() >= 1);
    }

    @Test
    public void scorpion() throws Exception {
        host = Host.menu().play(1);
        assertArrayEquals(new int[] {3, 7, 7, 7, 7, 7, 7, 7}, sizes());
        assertEquals(0, host.pile(4)[2] & 0xf000);
        assertEquals(Host.UP_FACE, host.pile(4)[3] & 0xf000);
        host.fire(0, 3);
        // Firing the three-card pile deals one card onto each of piles 1 to 3.
        assertArrayEquals(new int[] {0, 8, 8, 8, 7}, Arrays.copyOf(sizes(), 5));
        host.lay(5, card(8, C)).lay(6, card(7, C), card(2, H)).lay(7, card(7, D));
        // Picking up the seven of clubs takes the two of hearts above it too, and the pair goes
        // onto the eight of clubs.
        host.fire(6, 1).fire(5, 1);
        assertArrayEquals(new int[] {card(8, C), card(7, C), card(2, H)}, host.pile(5));
        // The seven of diamonds dropped on the two of hearts is refused.
        host.fire(7, 1).fire(5, 3);
        assertArrayEquals(new int[] {card(7, D)}, host.pile(7));
    }

    @Test
    public void freeCell() throws Exception {
        host = Host.menu().play(2);
        assertArrayEquals(new int[] {0, 0, 0, 0, 0, 0, 0, 0, 7, 7, 7, 7, 6, 6, 6, 6}, sizes());
        int top = host.pile(8)[6];
        // The top of column 8 (index 7) goes into the empty pile 0. A second card sent to the same
        // pile is refused.
        host.fire(8, 7).fire(0, 0);
        assertArrayEquals(new int[] {top}, host.pile(0));
        host.fire(9, 7).fire(0, 1);
        assertEquals(1, host.pile(0).length);
        assertEquals(7, host.pile(9).length);
    }

    @Test
    public void beleagueredCastle() throws Exception {
        host = Host.menu().play(3);
        assertArrayEquals(new int[] {1, 1, 1, 1, 6, 6, 6, 6, 6, 6, 6, 6}, sizes());
        assertArrayEquals(new int[] {card(1, H)}, host.pile(0));
        host.lay(5, card(9, S)).lay(6, card(8, S)).lay(7, card(10, D));
        // The eight of spades goes onto the nine. The eight is then refused on the ten of
        // diamonds.
        host.fire(6, 1).fire(5, 1);
        assertArrayEquals(new int[] {card(9, S), card(8, S)}, host.pile(5));
        host.fire(5, 2).fire(7, 1);
        assertArrayEquals(new int[] {card(10, D)}, host.pile(7));
    }

    @Test
    public void yukon() throws Exception {
        host = Host.menu().play(4);
        assertArrayEquals(new int[] {0, 0, 0, 0, 1, 6, 7, 8, 9, 10, 11}, sizes());
        assertEquals(0, host.pile(10)[5] & 0xf000);
        assertEquals(Host.UP_FACE, host.pile(10)[6] & 0xf000);
        host.lay(5, card(9, S), card(8, H), card(2, C)).lay(6, card(9, C)).lay(7, card(8, S));
        // Index 2 picks up the eight of hearts with the two above it, and the pair goes onto the
        // nine of clubs.
        host.fire(5, 2).fire(6, 1);
        assertArrayEquals(new int[] {card(9, C), card(8, H), card(2, C)}, host.pile(6));
        // The eight of spades on the nine of spades is refused.
        host.fire(7, 1).fire(5, 1);
        assertArrayEquals(new int[] {card(9, S)}, host.pile(5));
    }

    @Test
    public void continueBringsTheDealBackAndNewGameAsksFirst() throws Exception {
        host = Host.menu().play(0);
        host.fire(0, 24).until("the clock", () -> seconds() >= 2);
        int[][] piles = new int[13][];
        for (int p = 0; p < 13; p++) {
            piles[p] = host.pile(p);
        }
        host.keys(Host.BACK).waitState(1);
        long saved = (Long) host.get("game.elapsedSeconds");
        // The continue path: '1' leads to menu state 11, and SELECT brings back the same deal and
        // saved clock, which then keeps running.
        host.keys('1').waitState(11);
        host.keys(Host.SELECT).waitBoard();
        assertArrayEquals(piles[1], host.pile(1));
        assertEquals(saved, seconds());
        host.until("the clock going on", () -> seconds() > saved);

        // The restart runs on the same record stores, so continuing restores every pile.
        host = host.restart().skipIntro().waitState(9);
        host.keys('1', '1').waitState(11);
        host.keys(Host.FIRE).waitBoard();
        for (int p = 0; p < 13; p++) {
            assertArrayEquals(piles[p], host.pile(p));
        }
        host.keys(Host.BACK).waitState(1);
        host.keys('1').waitState(11);
        // Choosing new game first stops at state 3, and BACK returns to 11. Then '2' and SELECT
        // deal afresh, with a full stock and the clock at 0.
        host.keys(Host.DOWN, Host.SELECT).waitState(3);
        host.keys(Host.BACK).waitState(11);
        host.keys('2').waitState(3);
        host.keys(Host.SELECT).dealt();
        assertEquals(24, sizes()[0]);
        assertEquals(0L, seconds());
    }

    @Test
    public void key5ShowsTheGamesRulesAndBackReturnsToTheDeal() throws Exception {
        host = Host.menu().play(2);
        int[] column = host.pile(8);
        host.keys('5').waitState(4);
        assertEquals("Rules", host.get("menu.m_title"));
        assertEquals("FreeCell", ((Vector) ((Vector) host.get("menu.m_textPage")).elementAt(0)).elementAt(0));
        host.keys(Host.BACK).waitBoard();
        assertArrayEquals(column, host.pile(8));
    }

    @Test
    public void backLeavesTheDealSaved() throws Exception {
        host = Host.menu().play(1);
        host.keys(Host.BACK).waitState(1);
        assertTrue(Arrays.asList(host.records.listRecordStores()).contains("SDS"));
        assertTrue(((boolean[]) host.get("inProgress"))[1]);
    }

    @Test
    public void pauseShowsTheBoxAndStopsTheClock() throws Exception {
        host = Host.menu().play(0);
        host.until("the clock", () -> seconds() >= 1);
        // pauseApp sets screenState 2, and the clock must stay still for 3 s.
        MIDletBridge.getMIDletAccess(host.midlet).pauseApp();
        host.until("the pause", () -> (Integer) host.get("game.screenState") == 2);
        long before = seconds();
        Thread.sleep(3000);
        assertEquals(before, seconds());
        MIDletBridge.getMIDletAccess(host.midlet).startApp();
        host.keys(Host.SELECT);
        assertEquals(1, host.get("game.screenState"));
        Thread.sleep(1200);
        // After SELECT resumes, at most 2 seconds may be added within 1.2 s.
        assertTrue(seconds() <= before + 2);
    }

    @Test
    public void winningGoesToTheResultsAndKeepsTheTime() throws Exception {
        host = Host.menu().play(0);
        host.until("the clock", () -> seconds() >= 1);
        // This key sequence takes the deal to state 22, the results.
        host.keys('#', '6', '9', '6', '4', '6').waitState(22);
        long time = seconds();
        assertEquals(time, ((long[][]) host.get("bestTimes"))[0][0]);
        assertFalse(((boolean[]) host.get("inProgress"))[0]);
        // The expected "00:ss" text holds only if the win came within the first minute.
        assertEquals(String.format("00:%02d", time), ((String[][]) host.get("menu.m_highScore"))[0][0]);
        host.keys(Host.SELECT).waitState(9);
    }
}
