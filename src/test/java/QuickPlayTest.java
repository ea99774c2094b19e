import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Quick play of the four games: one test per game played by keys from the deal, then
 * the rule checks the games rest on, called on GameCore with boards set up here. Cards are bytes
 * rank + 16 * suit; suits 1 and 3 carry the colour bit 16.
 */
public class QuickPlayTest {
    static final int NUM0 = 48, NUM1 = 49, NUM7 = 55, NUM9 = 57, HASH = 35;

    /** Presses a key, then waits until the game rests in play or on a menu. */
    static void key(int code) throws Exception {
        Phone.press(code);
        Thread.sleep(200);
        for (int i = 0; i < 60 && Phone.state() != 2 && Phone.state() != 11; i++) {
            Thread.sleep(50);
        }
    }

    static byte[] bytes(String name) throws Exception {
        return (byte[]) Phone.value(name);
    }

    static byte[][][] tableau() throws Exception {
        return (byte[][][]) Phone.value("tableau");
    }

    static int top(int col) throws Exception {
        return tableau()[col][bytes("columnCounts")[col] - 1][1];
    }

    static void setTop(int col, int card) throws Exception {
        tableau()[col][bytes("columnCounts")[col] - 1][1] = (byte) card;
    }

    /** From any screen of this class's run, opens the game select list (menu level 1). */
    static void toGameSelect() throws Exception {
        if (Phone.midlet == null) {
            Phone.toMainMenu();
        }
        for (int i = 0; i < 40; i++) {
            int s = Phone.state();
            if (s == 11 && Phone.get("menuLevel") == 1) {
                return;
            } else if (s == 2 || s == 57 || s == 40) {
                key(s == 40 ? Phone.LEFT_SOFT : Phone.RIGHT_SOFT); // pause menu; end game: yes; no saved game
            } else if (s == 36 || s == 34) {
                key(Phone.LEFT_SOFT); // no new deal: back to the list; out of the casino list
            } else if (s == 11 && Phone.get("menuLevel") == 2) {
                key(Phone.get("menuItem") == 14 ? Phone.FIRE : Phone.DOWN);
            } else if (s == 11 && Phone.get("menuLevel") == 0) {
                key(Phone.get("menuItem") == 0 ? Phone.FIRE : Phone.UP);
            } else if (s == 35 || s == 44 || s == 12 || s == 56) {
                key(Phone.FIRE);
            } else {
                Thread.sleep(300);
            }
        }
        throw new AssertionError("no game select, screen " + Phone.state());
    }

    /** Starts a quick-play deal of the game (9 Klondike ... 12 Pyramid) and waits for play. */
    static void deal(int scheme) throws Exception {
        toGameSelect();
        while (Phone.get("menuItem") != scheme) {
            key(Phone.RIGHT);
        }
        key(Phone.FIRE);
        for (int i = 0; i < 100 && Phone.state() != 2; i++) {
            Thread.sleep(200);
            if (i % 10 == 9 && Phone.state() == 30) {
                key(Phone.FIRE); // the key help shown the first time
            }
        }
        assertEquals(2, Phone.state());
        assertEquals(scheme, Phone.get("gameMode"));
    }

    static void waitPlay(long ms) throws Exception {
        Thread.sleep(300);
        assertTrue("screen " + Phone.state(), Phone.waitState(2, ms));
    }

    @Test
    public void klondikeDealsDrawsBuildsTurnsAndUndoes() throws Throwable {
        deal(9);
        byte[] counts = bytes("columnCounts");
        for (int c = 0; c < 7; c++) {
            assertEquals(c + 1, counts[c]);
            for (int r = 0; r <= c; r++) {
                assertEquals("face up only on top", r == c, (tableau()[c][r][0] & 2) != 0);
            }
        }
        assertEquals(24, Phone.get("stockSize"));
        key(NUM1);
        key(Phone.FIRE); // one card from the stock
        waitPlay(3000);
        assertEquals(23, Phone.get("stockSize"));
        Phone.set("stockSize", (byte) 0);
        key(Phone.FIRE); // empty stock: the waste is turned over
        waitPlay(3000);
        assertEquals(24, Phone.get("stockSize"));

        setTop(1, 0x17); // red 7 onto black 8
        setTop(2, 0x08);
        setTop(3, 0x18); // red 8: the red 7 may not go there
        key(NUM7);
        key(Phone.RIGHT);
        key(Phone.FIRE);
        key(Phone.RIGHT);
        key(Phone.FIRE);
        waitPlay(3000);
        assertEquals(4, counts[2]);
        assertEquals(0x17, top(2));
        assertEquals("face-down top left", 0, tableau()[1][0][0] & 2);
        key(HASH); // undo
        waitPlay(5000);
        assertEquals(2, counts[1]);
        assertEquals(3, counts[2]);
        assertEquals(0x17, top(1));

        key(Phone.FIRE); // the 7 again, now to the red 8: refused and brought back
        key(Phone.RIGHT);
        key(Phone.RIGHT);
        key(Phone.FIRE);
        waitPlay(5000);
        assertEquals(0, Phone.get("heldCount"));
        assertEquals(2, counts[1]);
        assertEquals(4, counts[3]);
        key(Phone.FIRE); // and to the black 8 again
        key(Phone.RIGHT);
        key(Phone.FIRE);
        waitPlay(5000);
        assertEquals(0, tableau()[1][0][0] & 2);
        key(Phone.LEFT);
        key(Phone.FIRE); // the face-down card is turned
        waitPlay(3000);
        assertTrue((tableau()[1][0][0] & 2) != 0);

        setTop(4, 0x21); // an ace goes up to its foundation
        key(NUM9);
        key(Phone.LEFT);
        key(Phone.LEFT);
        key(Phone.FIRE);
        key(Phone.UP);
        key(Phone.FIRE);
        waitPlay(8000);
        assertTrue(bytes("foundationCounts")[2] >= 1);
        assertTrue(Phone.get("score") > 0);
        assertEquals(0, tableau()[4][3][0] & 2);
        key(NUM0); // the auto-move turns it
        waitPlay(3000);
        assertTrue((tableau()[4][3][0] & 2) != 0);
    }

    @Test
    public void golfMovesOneRankApartToTheWasteUntilStuck() throws Exception {
        deal(10);
        byte[] counts = bytes("columnCounts");
        for (int c = 0; c < 7; c++) {
            assertEquals(5, counts[c]);
            assertTrue((tableau()[c][4][0] & 2) != 0);
        }
        assertEquals(17, Phone.get("stockSize"));
        key(Phone.FIRE); // first waste card
        waitPlay(3000);
        byte[][] waste = (byte[][]) Phone.value("wasteCards");
        waste[16][1] = 0x05;
        setTop(0, 0x09);
        setTop(3, 0x16);
        key(NUM7);
        key(Phone.FIRE); // a 9 on a 5: nothing moves
        waitPlay(3000);
        assertEquals(5, counts[0]);
        key(Phone.RIGHT);
        key(Phone.RIGHT);
        key(Phone.RIGHT);
        key(Phone.FIRE); // a 6 on a 5
        waitPlay(5000);
        assertEquals(4, counts[3]);
        assertEquals(18, Phone.get("wasteCount"));
        assertEquals("cursor back on the column", 3, Phone.get("cursorCell"));
        assertTrue(Phone.get("score") > 0);

        for (int c = 0; c < 7; c++) {
            setTop(c, 0x0D); // only kings on top
        }
        waste[0][1] = 0x05; // the last stock card
        key(NUM1);
        for (int i = 0; i < 16 && Phone.state() == 2; i++) {
            key(Phone.FIRE);
            Phone.waitState(2, 2000);
        }
        assertTrue("loss screen", Phone.waitState(35, 3000));
        key(Phone.FIRE);
    }

    @Test
    public void golfWinShowsTheWinAndResultScreens() throws Exception {
        deal(10);
        key(Phone.FIRE);
        waitPlay(3000);
        byte[][] waste = (byte[][]) Phone.value("wasteCards");
        waste[16][1] = 0x05;
        byte[] counts = bytes("columnCounts");
        setTop(0, 0x04);
        for (int c = 6; c > 0; c--) {
            counts[c] = 0; // every other card played
        }
        counts[0] = 1;
        tableau()[0][0][1] = 0x04;
        for (int i = 17; i < 51; i++) {
            waste[i][0] = 3;
            waste[i][1] = 0x01;
        }
        Phone.set("wasteCount", (byte) 51);
        key(NUM7);
        key(Phone.FIRE);
        assertTrue("win screen", Phone.waitState(44, 15000));
        key(Phone.FIRE);
        assertTrue("results", Phone.waitState(12, 5000));
    }

    @Test
    public void freeCellDealsFaceUpAndUsesCells() throws Exception {
        deal(11);
        assertArrayEquals(new byte[] {7, 7, 7, 7, 6, 6, 6, 6}, java.util.Arrays.copyOf(bytes("columnCounts"), 8));
        for (int c = 0; c < 8; c++) {
            assertTrue((tableau()[c][0][0] & 2) != 0);
        }
        assertEquals(4, Phone.get("emptyColumns"));
        byte[] counts = bytes("columnCounts");
        setTop(0, 0x05);
        key(NUM7);
        key(Phone.FIRE);
        key(Phone.UP); // to a free cell
        key(Phone.FIRE);
        waitPlay(3000);
        assertEquals(6, counts[0]);
        assertEquals(3, Phone.get("emptyColumns"));
        assertTrue((((byte[][]) Phone.value("freeCells"))[0][0] & 1) != 0);

        setTop(0, 0x09); // black 9
        setTop(1, 0x05);
        setTop(2, 0x1A); // red 10
        key(NUM7);
        key(Phone.FIRE);
        key(Phone.RIGHT);
        key(Phone.FIRE); // a 9 on a 5: brought back
        waitPlay(5000);
        assertEquals(6, counts[0]);
        assertEquals(0, Phone.get("heldCount"));
        key(Phone.FIRE);
        key(Phone.RIGHT);
        key(Phone.RIGHT);
        key(Phone.FIRE); // on the red 10
        waitPlay(3000);
        assertEquals(5, counts[0]);
        assertEquals(0x09, top(2));
    }

    @Test
    public void pyramidRemovesPairsOfThirteenAndKings() throws Exception {
        deal(12);
        byte[] counts = bytes("columnCounts");
        for (int c = 0; c < 7; c++) {
            assertEquals(7 - c, counts[c]);
        }
        assertEquals(24, Phone.get("stockSize"));
        setTop(0, 0x06);
        setTop(1, 0x17);
        setTop(2, 0x0D);
        setTop(3, 0x02);
        setTop(4, 0x03);
        key(NUM7);
        key(Phone.FIRE);
        key(Phone.RIGHT);
        key(Phone.FIRE); // 6 + 7
        waitPlay(5000);
        assertEquals(6, counts[0]);
        assertEquals(5, counts[1]);
        int score = Phone.get("score");
        assertTrue(score > 0);
        for (int i = 0; i < 8 && Phone.get("cursorCell") != 2; i++) {
            key(Phone.RIGHT);
        }
        key(Phone.FIRE); // a king alone
        waitPlay(5000);
        assertEquals(4, counts[2]);
        for (int i = 0; i < 8 && Phone.get("cursorCell") != 3; i++) {
            key(Phone.RIGHT);
        }
        key(Phone.FIRE);
        key(Phone.RIGHT);
        key(Phone.FIRE); // 2 + 3: both let go
        waitPlay(5000);
        assertEquals(4, counts[3]);
        assertEquals(0, Phone.get("selectedCount"));

        Phone.set("stockSize", (byte) 0);
        Phone.set("attemptsLeft", (byte) 1);
        key(NUM1);
        key(Phone.FIRE); // the last of the two recycles
        waitPlay(5000);
        assertEquals(Phone.get("wasteCount"), Phone.get("stockSize"));
        Phone.set("stockSize", (byte) 0);
        key(Phone.FIRE); // no third one
        waitPlay(3000);
        assertEquals(0, Phone.get("stockSize"));
    }

    @Test
    public void pauseMenuEndOfGameDealsTheSameGameAgain() throws Exception {
        deal(11);
        key(Phone.RIGHT_SOFT);
        key(Phone.DOWN);
        key(Phone.FIRE); // end the game
        assertEquals(57, Phone.state());
        key(Phone.RIGHT_SOFT);
        assertEquals(36, Phone.state());
        key(Phone.RIGHT_SOFT); // a new deal
        waitPlay(15000);
        assertEquals(11, Phone.get("gameMode"));
        assertEquals(0, Phone.get("score"));
        assertEquals(4, Phone.get("emptyColumns"));
    }

    static int hintsShown() throws Exception {
        int shown = 0;
        for (int n : Phone.value("hintShownCounts") == null ? new int[0] : (int[]) Phone.value("hintShownCounts")) {
            shown += n;
        }
        return shown;
    }

    @Test
    public void hintBoxShowsAfterIdling() throws Exception {
        deal(9);
        assertTrue((Phone.get("optionFlags") & 0x40) != 0);
        int before = hintsShown();
        Thread.sleep(3000);
        assertEquals(before + 1, hintsShown());
    }

    // ---- rule checks, on boards set up here ----

    /** Sets a board of empty piles for the scheme, with the given column tops (0: empty). */
    static void board(int scheme, int... tops) throws Exception {
        toGameSelect(); // no play runs while the boards are set
        Phone.set("gameMode", (byte) scheme);
        Phone.set("boardLimit", (byte) (scheme == 11 ? 8 : 7));
        byte[] counts = bytes("columnCounts");
        java.util.Arrays.fill(counts, (byte) 0);
        java.util.Arrays.fill(bytes("foundationCounts"), (byte) 0);
        for (int c = 0; c < tops.length; c++) {
            if (tops[c] != 0) {
                tableau()[c][0][0] = 3;
                tableau()[c][0][1] = (byte) tops[c];
                counts[c] = 1;
            }
        }
        for (byte[] cell : (byte[][]) Phone.value("freeCells")) {
            cell[0] = 0;
        }
        Phone.set("hoverTarget", (byte) -1);
        Phone.set("emptyColumns", (byte) 0);
    }

    static int drop(int target, int... held) throws Throwable {
        Phone.set("targetCell", (byte) target);
        Phone.set("heldCount", (byte) held.length);
        for (int i = 0; i < held.length; i++) {
            bytes("heldCards")[i] = (byte) held[i];
        }
        int result = ((Number) Phone.call(null, "checkDrop")).intValue();
        Phone.set("heldCount", (byte) 0);
        Phone.set("gameOver", false);
        return result;
    }

    @Test
    public void tableauDropsAlternateColoursAndEmptyColumnsFollowTheGame() throws Throwable {
        board(9, 0x08, 0x18, 0);
        assertEquals(1, drop(0, 0x17)); // red 7 on black 8
        assertEquals(0, drop(1, 0x17)); // red on red
        assertEquals(0, drop(0, 0x16)); // not one lower
        assertEquals(2, drop(2, 0x0D, 0x1C)); // a king on an empty column
        assertEquals(0, drop(2, 0x0C)); // only a king there
        board(11, 0x08, 0);
        Phone.set("emptyColumns", (byte) 1);
        assertEquals(1, drop(1, 0x05)); // any card on an empty FreeCell column
        assertEquals(0, drop(1, 0x05, 0x14)); // not a stack of emptyColumns + 1
    }

    @Test
    public void foundationsBuildUpBySuitFromTheAceAndCellsTakeOneCard() throws Throwable {
        board(11, 0x08);
        assertEquals(1, drop(8, 0x01)); // ace on an empty foundation
        assertEquals(0, drop(8, 0x02));
        bytes("foundationCounts")[0] = 1;
        ((byte[][][]) Phone.value("foundations"))[0][0][1] = 0x01;
        assertEquals(1, drop(8, 0x02));
        assertEquals(0, drop(8, 0x22)); // another suit
        assertEquals(0, drop(8, 0x02, 0x11)); // one card at a time
        assertEquals(1, drop(74, 0x05)); // an empty free cell
        assertEquals(0, drop(74, 0x05, 0x14));
        ((byte[][]) Phone.value("freeCells"))[0][0] = 3;
        assertEquals(0, drop(74, 0x05)); // a full one
        assertEquals(0, drop(72, 0x05)); // never onto the waste
    }

    @Test
    public void autoMoveSendsOnlySafeCardsUp() throws Throwable {
        board(9, 0x01, 0x03);
        assertEquals(true, Phone.call(null, "autoMove", false)); // an ace
        board(9, 0, 0x03);
        bytes("foundationCounts")[0] = 2;
        ((byte[][][]) Phone.value("foundations"))[0][1][1] = 0x02;
        Phone.set("stockSize", (byte) 24);
        assertEquals(false, Phone.call(null, "autoMove", false)); // the red suits have no 2 yet
        bytes("foundationCounts")[1] = 2;
        bytes("foundationCounts")[3] = 2;
        assertEquals(true, Phone.call(null, "autoMove", false));
    }

    @Test
    public void cursorKeysOverEmptyColumnsKeepTheCursorOnTheBoard() throws Throwable {
        board(10); // Golf with every column cleared; keys taken by the game's own key handling
        for (int c = 0; c < 7; c++) {
            tableau()[c][0][0] = 0;
        }
        Phone.set("suspended", true);
        Thread.sleep(300);
        try {
            Phone.set("screenState", (byte) 2);
            Phone.set("croupierAnim", (byte) 2);
            Phone.set("heldCount", (byte) 0);
            Phone.set("cursorCell", (byte) 3);
            Phone.call(null, "moveCursor", (short) 2); // right: no column to go to
            assertEquals(3, Phone.get("targetCell"));
            Phone.set("screenState", (byte) 2);
            Phone.set("gameMode", (byte) 9); // Klondike: down on an emptied column, nothing held
            Phone.set("cursorCell", (byte) 0);
            Phone.call(null, "queueKey", 56);
            Phone.call(null, "handleKeyPress");
            assertEquals(0, Phone.get("heldCount"));
        } finally {
            Phone.set("screenState", (byte) 11);
            Phone.set("suspended", false);
        }
    }

    @Test
    public void golfTakesCardsOneRankApartAndIsStuckOnlyWithAnEmptyStock() throws Throwable {
        board(10, 0x06, 0x09, 0x0D, 0x0D, 0x0D, 0x0D, 0x0D);
        byte[][] waste = (byte[][]) Phone.value("wasteCards");
        waste[0][1] = 0x05;
        Phone.set("stockSize", (byte) 0);
        Phone.set("wasteCount", (byte) 1);
        Phone.set("cursorCell", (byte) 0);
        assertEquals(true, Phone.call(null, "isWasteMatchable")); // 6 on 5
        Phone.set("cursorCell", (byte) 1);
        assertEquals(false, Phone.call(null, "isWasteMatchable")); // 9 on 5
        assertEquals(false, Phone.call(null, "isWasteStuck"));
        setTop(0, 0x03);
        assertEquals(true, Phone.call(null, "isWasteStuck"));
        Phone.set("stockSize", (byte) 1); // a card left in the stock
        assertEquals(false, Phone.call(null, "isWasteStuck"));
    }

    @Test
    public void pyramidIsWonWhenClearedAndLostWithNoKingOrPairOfThirteen() throws Throwable {
        board(12, 0x02, 0, 0x09, 0, 0x06); // three exposed cards
        byte[][] waste = (byte[][]) Phone.value("wasteCards");
        waste[0][1] = 0x03;
        Phone.set("stockSize", (byte) 0);
        Phone.set("wasteCount", (byte) 1);
        Phone.set("attemptsLeft", (byte) 2);
        assertEquals(true, Phone.call(null, "canAutoComplete")); // no pair, no recycle left
        setTop(2, 0x07);
        assertEquals(false, Phone.call(null, "canAutoComplete")); // 7 + 6
        setTop(2, 0x09);
        waste[0][1] = 0x0B; // the waste 11 with the 2
        assertEquals(false, Phone.call(null, "canAutoComplete"));
        waste[0][1] = 0x0D; // a king
        assertEquals(false, Phone.call(null, "canAutoComplete"));
        assertEquals(false, Phone.call(null, "isBoardCleared"));
        board(12);
        Phone.set("wasteCount", (byte) 0);
        assertEquals(true, Phone.call(null, "isBoardCleared"));
    }
}
