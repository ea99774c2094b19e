/*
 * Plays Klondike through quick play or the casino and exercises the pause menu, saving,
 * continuing, ending a game, interruptions from the host and closing during play. play() leaves
 * each test in play with the cursor on column 1, and saveAndQuit() returns to the main menu. Tests
 * run in name order, j1 to j6, each starting from the main menu the previous one left. table()
 * turns the tableau, column counts, waste, cursor and score into one string, taken before saving
 * and compared after the game is reloaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The pause menu, save and continue, end the game, interruptions, save on exit. Each method
 * starts and ends on the main menu; the last one closes the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseAndSaveTest {

    static Object game() throws Exception {
        // The canvas is a public static field of the MIDlet class, read by reflection.
        return Phone.midlet.getClass().getField("game").get(null);
    }

    static void press(int... keys) throws Throwable {
        for (int k : keys) {
            Phone.press(k);
            // The 200 ms after each key lets the game loop take it before the next key.
            Thread.sleep(200);
        }
    }

    static void await(int screen) throws Exception {
        // Fails with both the expected and the actual screen if the state does not come within 10
        // seconds.
        assertTrue("screen " + screen + ", not " + Phone.state(), Phone.waitState(screen, 10000));
    }

    static void assertMenu(int level, int item) throws Exception {
        await(11);
        assertEquals(level, Phone.get("menuLevel"));
        assertEquals(item, Phone.get("menuItem"));
    }

    static String table() throws Exception {
        return Arrays.deepToString((Object[]) Phone.value("tableau")) + Arrays.toString((byte[]) Phone.value("columnCounts"))
                + Arrays.deepToString((Object[]) Phone.value("wasteCards")) + " cursor " + Phone.get("cursorCell") + " score " + Phone.get("score");
    }

    /** Main menu, item 0 (quick play) or 1 (casino): into play with Klondike, the cursor moved to column 1. */
    static void play(int item) throws Throwable {
        if (Phone.midlet == null) {
            Phone.toMainMenu();
        }
        // Requires the main menu at level 0, on whatever item is current.
        assertMenu(0, Phone.get("menuItem"));
        press(item == 0 ? Phone.UP : Phone.DOWN);
        Phone.set("menuItem", (byte) item);
        press(Phone.FIRE);
        // Screen 40 asks whether to continue a saved game and Left soft declines; on screen 34,
        // casino choice, Fire takes the casino shown.
        if (Phone.state() == 40) {
            press(Phone.LEFT_SOFT);
        }
        if (Phone.state() == 34) {
            press(Phone.FIRE);
        }
        assertMenu(1, 9);
        press(Phone.FIRE);
        // Polls up to 80 times at 250 ms intervals, pressing Fire through idle key help (screen
        // 30), intro 42 and stake 25 until play, screen 2, begins.
        for (int i = 0; i < 80 && Phone.state() != 2; i++) {
            Thread.sleep(250);
            if (Phone.state() == 30 && Phone.get("animStep") < 0 || Phone.state() == 42 || Phone.state() == 25) {
                press(Phone.FIRE);
            }
        }
        await(2);
        press(Phone.DOWN);
        await(2);
        press(Phone.RIGHT);
        await(2);
        // cursorCell 1 gives table() a known starting position.
        assertEquals(1, Phone.get("cursorCell"));
    }

    /** Pause menu item 15, save and quit: the question, then the main menu. */
    static void saveAndQuit() throws Throwable {
        // The pause menu opens at level 2 on item 13; two presses of Down reach item 15, whose
        // question is screen 55, and right soft confirms.
        press(Phone.RIGHT_SOFT);
        assertMenu(2, 13);
        press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        await(55);
        press(Phone.RIGHT_SOFT);
        // The main menu item landed on is the 8 bit of optionFlags shifted down, so 0 or 1.
        assertMenu(0, (Phone.get("optionFlags") & 8) >> 3);
    }

    @Test
    public void j1PauseMenuSavesResumesAndOpensOptionsHelpStatistics() throws Throwable {
        play(0);
        String before = table();
        press(Phone.RIGHT_SOFT);
        assertMenu(2, 13);
        // the pause menu saved the game in progress to record 3
        Phone.set("cursorCell", (byte) 72);
        // Overwriting cursorCell and then loading record 3 through loadGameRecords(9) must bring
        // back the exact table, which proves the game was saved.
        Phone.call(null, "loadGameRecords", (byte) 9);
        assertEquals(before, table());
        press(Phone.FIRE);
        await(2);
        assertEquals(before, table());

        // Right soft, three presses of Down and Fire open options (level 3), and Left soft returns
        // to pause item 16. The same pattern reaches help (level 4) and statistics (screen 14),
        // each return landing one item further down.
        press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertMenu(3, 19);
        press(Phone.LEFT_SOFT);
        assertMenu(2, 16);
        press(Phone.DOWN, Phone.FIRE);
        assertMenu(4, 25);
        // only the Klondike rules (item 26) of the four rules rows are reachable
        for (int i = 0; i < 9; i++) {
            press(Phone.DOWN);
            int item = Phone.get("menuItem");
            assertTrue("help item " + item, item < 27 || item > 29);
        }
        press(Phone.LEFT_SOFT);
        assertMenu(2, 17);
        press(Phone.DOWN, Phone.FIRE);
        await(14);
        press(Phone.LEFT_SOFT);
        assertMenu(2, 18);
        press(Phone.LEFT_SOFT);
        // Left soft on the pause menu resumes play, after which the table must be unchanged.
        Thread.sleep(500);
        assertEquals(2, Phone.state());
        assertEquals(before, table());
        saveAndQuit();
    }

    @Test
    public void j2SaveAndQuitThenContinueOrDecline() throws Throwable {
        play(0);
        // A set score makes the saved table differ from a fresh deal.
        Phone.set("score", 370);
        String before = table();
        saveAndQuit();
        Phone.set("cursorCell", (byte) 72);
        Phone.set("score", 0);
        // Fire on quick play asks about continuing (screen 40), and right soft resumes the saved
        // game.
        press(Phone.FIRE);
        await(40);
        press(Phone.RIGHT_SOFT);
        await(2);
        assertEquals(before, table());
        saveAndQuit();
        press(Phone.FIRE);
        await(40);
        // This time Left soft declines and goes to the game list; autoMove false shows no game is
        // saved any more.
        press(Phone.LEFT_SOFT);
        assertMenu(1, 9);
        assertEquals(false, Phone.value("autoMove"));
        press(Phone.LEFT_SOFT);
        assertMenu(0, 0);
        press(Phone.FIRE);
        assertMenu(1, 9);
        press(Phone.LEFT_SOFT);
    }

    @Test
    public void j3CasinoGameSavesAndContinuesFromRecord2() throws Throwable {
        play(1);
        String before = table();
        saveAndQuit();
        // autoPlay true marks the saved casino game, and Fire on the casino entry then continues
        // it with no question.
        assertEquals(true, Phone.value("autoPlay"));
        Phone.set("cursorCell", (byte) 72);
        press(Phone.FIRE);
        await(2);
        assertEquals(before, table());
        saveAndQuit();
    }

    @Test
    public void j4EndTheGameReplaysOrGoesToTheGameList() throws Throwable {
        play(0);
        // The second pause entry leads to screens 57 and 36. Right soft replays Klondike (gameMode
        // 9) through screen 3 with the cursor reset; Left soft instead returns to the game list.
        press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
        await(57);
        press(Phone.RIGHT_SOFT);
        await(36);
        press(Phone.RIGHT_SOFT);
        await(3);
        await(2);
        assertEquals(9, Phone.get("gameMode"));
        assertEquals(72, Phone.get("cursorCell"));
        press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
        await(57);
        press(Phone.RIGHT_SOFT);
        await(36);
        press(Phone.LEFT_SOFT);
        assertMenu(1, 9);
        press(Phone.LEFT_SOFT);
        assertMenu(0, 0);
    }

    @Test
    public void j5InterruptionsStopTheMusicAndComeBackInThePauseMenu() throws Throwable {
        play(0);
        byte flags = (byte) Phone.get("optionFlags");
        // Sets the 16 bit so that playEffect plays; currentPlayer 0 is waited for as the sign that
        // the player is active.
        Phone.set("optionFlags", (byte) (flags | 16));
        Phone.call(null, "playEffect", 0);
        for (int i = 0; i < 250 && Phone.get("currentPlayer") != 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(0, Phone.get("currentPlayer"));
        // pauseApp must drop currentPlayer to -1; startApp and showNotify then land in the pause
        // menu with the music back.
        Phone.call(Phone.midlet, "pauseApp");
        assertEquals(-1, Phone.get("currentPlayer"));
        Phone.call(Phone.midlet, "startApp");
        Phone.call(game(), "showNotify");
        assertMenu(2, 13);
        for (int i = 0; i < 250 && Phone.get("currentPlayer") != 0; i++) {
            Thread.sleep(20);
        }
        assertEquals("music back after showNotify", 0, Phone.get("currentPlayer"));
        press(Phone.FIRE);
        await(2);
        // during a play animation (the cursor travelling to the last column)
        press(Phone.LEFT);
        await(2);
        // The '9' key during the cursor's travel leads to screen 6. hideNotify there leaves the
        // screen as it is, but showNotify still goes to the pause menu.
        Phone.call(game(), "keyPressed", (int) '9');
        assertTrue(Phone.waitState(6, 2000));
        Phone.call(game(), "hideNotify");
        assertEquals(6, Phone.state());
        Phone.call(game(), "showNotify");
        assertMenu(2, 13);
        press(Phone.FIRE);
        await(2);
        // Restores the original flags so later tests keep the same sound setting.
        Phone.set("optionFlags", flags);
        saveAndQuit();
    }

    @Test
    public void j6ClosingByTheHostDuringPlaySavesTheGame() throws Throwable {
        play(0);
        Phone.set("score", 250);
        String before = table();
        // destroyApp during play must save the game. After autoMove, cursorCell and score are
        // cleared, loadGameRecords(3) sets autoMove again and loadGameRecords(9) restores the
        // table.
        Phone.call(Phone.midlet, "destroyApp", true);
        // the next start reads record 1 (and 4), which says a game is saved, and continuing reads record 3
        Phone.set("autoMove", false);
        Phone.set("cursorCell", (byte) 72);
        Phone.set("score", 0);
        Phone.call(null, "loadGameRecords", (byte) 3);
        assertEquals(true, Phone.value("autoMove"));
        Phone.call(null, "loadGameRecords", (byte) 9);
        assertEquals(before, table());
    }
}
