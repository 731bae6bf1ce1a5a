/*
 * Plays the rules of the five games on one MIDlet that all tests share. Each test starts a fresh
 * deal, lays chosen cards on chosen piles, and checks either canStack or the board after Fire
 * presses. Piles are given by index, and a card by its place in its pile counting from 1 at the
 * bottom, so index i names that card and all cards above it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the games rest on, played on the board of one running MIDlet. */
public class RulesTest {
    private static final int S = Host.SPADE, H = Host.HEART, C = Host.CLUB, D = Host.DIAMOND;
    private static Host host;

    @BeforeClass
    public static void start() throws Exception {
        host = Host.menu();
    }

    @AfterClass
    public static void stop() throws Exception {
        host.stop();
    }

    private static int card(int rank, int suit) {
        return Host.card(rank, suit);
    }

    /** A new deal of a game with the options draw three and scoring, the cursor on every pile. */
    private static void deal(int game, boolean drawThree, boolean scoring) throws Exception {
        host.set("drawThree", drawThree);
        host.set("scoring", scoring);
        host.set("game.cursorOnAllPiles", true);
        host.call("game", "startGame", game, true);
        host.dealt();
    }

    private static boolean canStack(int from, int index, int to) throws Exception {
        return (Boolean) host.call("game", "canStack", from, index, to);
    }

    private static int size(int pile) throws Exception {
        return ((int[]) host.get("game.pileSize"))[pile];
    }

    @Test
    public void klondikeColumnsGoDownInAlternatingColoursAndTakeOnlyAKingWhenEmpty() throws Exception {
        deal(0, true, false);
        host.lay(6, card(7, S)).lay(7, card(6, H)).lay(8, card(6, C)).lay(9, card(5, H));
        host.lay(10).lay(11, card(13, D)).lay(12, card(12, S));
        // Red 6 on black 7 fits; a black 6 does not, nor a 5 that skips a rank. The empty column
        // 10 takes the king but not the queen.
        assertTrue(canStack(7, 1, 6));
        assertFalse(canStack(8, 1, 6));
        assertFalse(canStack(9, 1, 6));
        assertTrue(canStack(11, 1, 10));
        assertFalse(canStack(12, 1, 10));
    }

    @Test
    public void foundationsGoUpBySuitFromTheAceOneCardAtATime() throws Exception {
        deal(0, true, false);
        host.lay(2).lay(6, card(1, H)).lay(7, card(1, S)).lay(8, card(2, H)).lay(9, card(3, H));
        // The empty foundation 2 takes the ace of hearts but not the ace of spades.
        assertTrue(canStack(6, 1, 2));
        assertFalse(canStack(7, 1, 2));
        host.lay(2, card(1, H)).lay(10, card(2, H), card(9, C));
        // On the ace, the 2 of hearts fits and the 3 does not. From pile 10, index 1 lifts the 2
        // together with the 9 above it, which a foundation refuses.
        assertTrue(canStack(8, 1, 2));
        assertFalse(canStack(9, 1, 2));
        assertFalse(canStack(10, 1, 2));
    }

    @Test
    public void scorpionColumnsGoDownInTheSameSuit() throws Exception {
        deal(1, true, false);
        host.lay(5, card(8, C)).lay(6, card(7, C)).lay(7, card(7, S)).lay(4).lay(3, card(12, C));
        // The 7 of clubs goes on the 8 of clubs, the 7 of spades does not; the empty column 4
        // takes the king of clubs but not the queen.
        assertTrue(canStack(6, 1, 5));
        assertFalse(canStack(7, 1, 5));
        assertFalse(canStack(3, 1, 4));
        host.lay(3, card(13, C));
        assertTrue(canStack(3, 1, 4));
    }

    @Test
    public void freeCellRunsAreLimitedByFreeCellsAndEmptyColumns() throws Exception {
        deal(2, true, false);
        host.lay(0, card(2, C)).lay(1, card(3, C)).lay(2, card(4, C)).lay(3, card(5, C));
        host.lay(8, card(9, S), card(8, H), card(7, C)).lay(9, card(10, H));
        // With free cells 0 to 3 full and no empty column, the three-card run cannot move, and no
        // card goes onto an occupied cell.
        assertFalse(canStack(8, 1, 9));
        assertFalse(canStack(8, 3, 0));
        host.lay(0).lay(1);
        // Emptying two free cells lets the same three cards move.
        assertTrue(canStack(8, 1, 9));
        host.lay(8, card(9, S), card(8, S), card(7, H));
        assertFalse(canStack(8, 1, 9));
        host.lay(10);
        assertTrue(canStack(9, 1, 10));
    }

    @Test
    public void castleRunsAreLimitedByEmptyColumns() throws Exception {
        deal(3, true, false);
        host.lay(5, card(9, S)).lay(6, card(8, H), card(7, H));
        assertFalse(canStack(6, 1, 5));
        // An empty column 11 lets a two-card run go onto pile 5, yet not into column 11 itself,
        // where only the single 7 can go.
        host.lay(11);
        assertTrue(canStack(6, 1, 5));
        assertFalse(canStack(6, 1, 11));
        assertTrue(canStack(6, 2, 11));
        host.lay(6, card(8, H), card(6, H));
        // 8 then 6 of hearts is not a run, so it cannot move as one.
        assertFalse(canStack(6, 1, 5));
    }

    @Test
    public void klondikeDrawsOneOrThreeAndScoringLimitsTheRecycles() throws Exception {
        deal(0, true, true);
        assertEquals(2, host.get("game.recyclesLeft"));
        for (int recycles = 2; recycles > 0; recycles--) {
            // Each pass empties the stock and puts three cards in the waste; Fire on the stock
            // turns them back, using one of the two recycles.
            host.lay(0).lay(1, card(4, S), card(5, S), card(6, S)).fire(0, 0);
            assertEquals(3, size(0));
            assertEquals(0, size(1));
        }
        host.fire(0, 3);
        assertEquals(3, size(1));
        // With no recycles left, Fire on the empty stock leaves the waste as it is.
        host.lay(0).lay(1, card(4, S)).fire(0, 0);
        assertEquals(0, size(0));

        deal(0, false, false);
        // Draw one without scoring: two Fires on a fresh 24-card stock put two cards in the waste.
        host.fire(0, 24).fire(0, 23);
        assertEquals(2, size(1));
        // the second draw came while the first card still turned, and left the waste's header be
        assertEquals(0, ((int[][]) host.get("game.piles"))[1][0] & 0xf000);
        host.lay(0).lay(1, card(4, S)).fire(0, 0);
        // Without scoring, the recycle is still allowed.
        assertEquals(1, size(0));
    }

    @Test
    public void scorpionRemovesACompleteRunAndTurnsTheCardBelow() throws Exception {
        deal(1, true, false);
        int[] run = new int[13];
        // 9 | D is left without what card adds, and ends as card(9, D) once the run above it goes.
        run[0] = 9 | D;
        for (int rank = 13; rank >= 2; rank--) {
            run[14 - rank] = card(rank, S);
        }
        host.lay(5, run).lay(6, card(1, S)).set("game.score", 0);
        // Moving the ace onto the king-to-2 run completes it; the run leaves and the score goes
        // from 0 to 13.
        host.fire(6, 1).fire(5, 14);
        assertArrayEquals(new int[] {card(9, D)}, host.pile(5));
        assertEquals(13, host.get("game.score"));
    }

    @Test
    public void anExposedFaceDownCardTurnsOver() throws Exception {
        deal(4, true, false);
        host.lay(5, 7 | S, card(6, H)).lay(6, card(7, C));
        host.fire(5, 2).fire(6, 1);
        // Right after the move the header reads 4096, not yet UP_FACE; the turn then completes
        // over time.
        assertEquals(4096, host.pile(5)[0] & 0xf000);
        host.until("the card turned", () -> (host.pile(5)[0] & 0xf000) == Host.UP_FACE);
    }

    @Test
    public void theLastCardPlacedWinsByCountOrByScore() throws Exception {
        deal(0, true, false);
        host.lay(2, card(12, H)).lay(6, card(13, H)).set("game.score", 51);
        host.fire(6, 1).fire(2, 1).waitState(22);

        deal(3, true, true);
        host.lay(0, card(12, H)).lay(5, card(13, H)).set("game.score", 235);
        host.fire(5, 1).fire(0, 1);
        // In scored Castle the last card adds 5, from 235 to 240.
        assertEquals(240, host.get("game.score"));
        host.waitState(22);
    }

    @Test
    public void aWinningTimeGoesIntoTheFiveBestInOrder() throws Exception {
        // Triples of times before, winning time and times after. 40 goes between 30 and 45, and a
        // tie goes after the equal time. 5 pushes 50 out, and 60, slower than a full list, stays
        // out; zeros are empty places.
        long[][] cases = {{30, 45, 0, 0, 0}, {40}, {30, 40, 45, 0, 0}, {30, 40, 45, 0, 0}, {40}, {30, 40, 40, 45, 0},
            {10, 20, 30, 40, 50}, {5}, {5, 10, 20, 30, 40}, {5, 10, 20, 30, 40}, {60}, {5, 10, 20, 30, 40}};
        for (int i = 0; i < cases.length; i += 3) {
            deal(0, true, false);
            System.arraycopy(cases[i], 0, ((long[][]) host.get("bestTimes"))[0], 0, 5);
            host.set("game.elapsedSeconds", cases[i + 1][0]);
            host.call("game", "onWin");
            host.waitState(22);
            assertArrayEquals(cases[i + 2], ((long[][]) host.get("bestTimes"))[0]);
        }
    }

    @Test
    public void scoredDealsCostTheirStakeAndSavingAddsTheScore() throws Exception {
        int[] counts = (int[]) host.get("totals");
        java.util.Arrays.fill(counts, 0);
        deal(0, true, true);
        // A scored Klondike deal takes 52 off its slot and off the total in slot 5.
        assertArrayEquals(new int[] {-52, 0, 0, 0, 0, -52}, counts);
        host.lay(2).lay(6, card(1, H)).fire(6, 1).fire(2, 0);
        assertEquals(5, host.get("game.score"));
        host.call("game", "saveGame", false);
        // Saving adds the score of 5: -52 + 5 = -47.
        assertArrayEquals(new int[] {-47, 0, 0, 0, 0, -47}, counts);
        deal(3, true, true);
        // A scored Castle deal costs 48, making the total -47 - 48 = -95.
        assertArrayEquals(new int[] {-47, 0, 0, -48, 0, -95}, counts);
    }

    @Test
    public void aDealAndTheSettingsAreSavedAndLoadedBack() throws Exception {
        deal(4, true, false);
        int[] column = host.pile(9);
        host.set("game.colorScheme", 0);
        host.call("game", "saveGame", true);
        // After the save, pile 9 and the scheme are changed, so the loads must restore both.
        host.lay(9, card(1, S));
        host.set("game.colorScheme", 2);
        assertTrue((Boolean) host.call("game", "loadGame", true));
        assertTrue((Boolean) host.call("game", "loadGame", false));
        assertArrayEquals(column, host.pile(9));
        assertEquals(0, host.get("game.colorScheme"));
    }
}
