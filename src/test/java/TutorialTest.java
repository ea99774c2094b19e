import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

/**
 * The tutorial of each game (main menu item 3, then the game): every step of its script played
 * with the keys a player uses, one key the step does not expect swallowed, the pause menu
 * (resume in Klondike, quit in Golf), the closing page and the return to the game list.
 */
public class TutorialTest {
    static final int UP = Phone.UP, DOWN = Phone.DOWN, LEFT = Phone.LEFT, RIGHT = Phone.RIGHT, FIRE = Phone.FIRE;
    static final int ZERO = 48;

    /** Presses a key, then waits until the game rests on play, a menu or the closing page. */
    static void press(int key) throws Exception {
        Phone.press(key);
        Thread.sleep(150);
        for (int i = 0; i < 250 && Phone.state() != 2 && Phone.state() != 11 && Phone.state() != 28; i++) {
            Thread.sleep(20);
        }
    }

    /** Presses the keys, then waits for the script to rest on step row (or the closing page). */
    static void play(int row, int... keys) throws Exception {
        for (int key : keys) {
            press(key);
        }
        int rest = row == Phone.get("stepCount") ? 28 : 2;
        for (int i = 0; i < 500 && (Phone.get("tutorialStep") != row || Phone.state() != rest); i++) {
            Thread.sleep(20);
        }
        assertEquals("step row", row, Phone.get("tutorialStep"));
        assertEquals("screen at row " + row, rest, Phone.state());
    }

    /** A key the current step does not expect changes neither the step nor the cursor. */
    static void swallowed(int key) throws Exception {
        int row = Phone.get("tutorialStep"), cell = Phone.get("cursorCell");
        press(key);
        assertEquals(2, Phone.state());
        assertEquals(row, Phone.get("tutorialStep"));
        assertEquals(cell, Phone.get("cursorCell"));
    }

    /** From the main menu or the game list, starts the tutorial of game item 9..12. */
    static void startTutorial(int item) throws Exception {
        if (Phone.midlet == null) {
            Phone.toMainMenu();
        }
        if (Phone.state() == 2) {       // left in a tutorial by a failed test: quit it
            press(Phone.RIGHT_SOFT);
            press(DOWN);
            press(FIRE);
            Phone.waitState(11, 5000);
        }
        assertEquals("a menu", 11, Phone.state());
        if (Phone.get("menuLevel") == 0) {
            for (int i = 0; i < 9 && Phone.get("menuItem") != 3; i++) {
                press(DOWN);
            }
            press(FIRE);
        }
        assertEquals(1, Phone.get("menuLevel"));
        assertTrue((Boolean) Phone.value("tutorialActive"));
        for (int i = 0; i < 4 && Phone.get("menuItem") != item; i++) {
            press(RIGHT);
        }
        press(FIRE);
        play(0);
    }

    /** The closing page, then any key goes back to the game list. */
    static void close(String columns) throws Exception {
        assertEquals(columns, java.util.Arrays.toString((byte[]) Phone.value("columnCounts")));
        press(FIRE);
        assertTrue(Phone.waitState(11, 5000));
        assertEquals(1, Phone.get("menuLevel"));
    }

    @Test
    public void klondike() throws Exception {
        startTutorial(9);
        play(1, FIRE);
        play(8, FIRE);                  // automatic moves and flips
        swallowed(FIRE);                // the step wants the cursor on the stock
        play(9, UP);
        swallowed(ZERO);
        play(10, FIRE);
        play(11, RIGHT);
        play(12, FIRE);
        play(13, DOWN, RIGHT, RIGHT);
        play(14, FIRE);
        play(15, RIGHT, RIGHT);
        play(16, FIRE);
        press(Phone.RIGHT_SOFT);        // pause menu, resume
        assertEquals(11, Phone.state());
        assertEquals(5, Phone.get("menuLevel"));
        assertEquals(34, Phone.get("menuItem"));
        play(16, FIRE);
        play(17, FIRE);
        close("[1, 3, 2, 2, 2, 1, 3, 0]");
    }

    @Test
    public void golf() throws Exception {
        startTutorial(10);
        press(Phone.RIGHT_SOFT);        // pause menu, quit
        press(DOWN);
        assertEquals(35, Phone.get("menuItem"));
        press(FIRE);
        assertTrue(Phone.waitState(11, 5000));
        assertEquals(1, Phone.get("menuLevel"));
        startTutorial(10);
        play(3, FIRE, FIRE, FIRE);
        swallowed(FIRE);                // the step wants 0
        play(7, ZERO);
        play(8, RIGHT, RIGHT);
        swallowed(LEFT);
        play(9, FIRE);
        play(11, ZERO);
        play(12, FIRE);
        close("[2, 3, 2, 3, 2, 2, 2, 0]");
    }

    @Test
    public void freeCell() throws Exception {
        startTutorial(11);
        play(1, FIRE);
        play(5, FIRE);
        play(6, RIGHT, RIGHT);
        swallowed(LEFT);
        play(7, FIRE);
        play(8, UP);
        play(9, FIRE);
        play(10, DOWN, RIGHT);
        play(11, FIRE);
        play(12, LEFT, LEFT, LEFT);
        play(13, FIRE);
        play(14, FIRE);
        close("[3, 2, 1, 3, 2, 3, 1, 1]");
    }

    @Test
    public void pyramid() throws Exception {
        startTutorial(12);
        play(2, FIRE, FIRE);
        play(3, DOWN, RIGHT, RIGHT);
        play(4, FIRE);
        play(5, RIGHT);
        play(6, FIRE);
        play(7, RIGHT);
        play(8, FIRE);
        swallowed(LEFT);
        play(10, ZERO);
        play(11, FIRE);
        play(12, DOWN, RIGHT, RIGHT);
        play(13, FIRE);
        play(14, FIRE);
        close("[7, 6, 4, 3, 2, 1, 1, 0]");
    }
}
