/*
 * Walks the main menu and its sub-screens by key presses, checking the screen state, menuLevel and
 * menuItem after each step. The tests share one MIDlet: menu() starts it on first use, as recorded
 * in the static started flag that MenuExitTest also sets. Otherwise menu() backs out to the main
 * menu with Left soft and steps down to the wanted item. Each test ends back on the main menu so
 * the next one can start from there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Main menu, options, help, info pages, statistics and theme choice, played from the main menu. */
public class MenuJobsTest {
    /**
     * Static so that every test in the JVM, MenuExitTest included, sees whether the start-up has
     * already run.
     */
    static boolean started;

    static void press(int key, int times) throws Throwable {
        for (int i = 0; i < times; i++) {
            Phone.press(key);
        }
    }

    static void at(int state, int level, int item) throws Exception {
        // The 100 ms pause gives the game loop time to settle before the screen, level and item
        // are checked together.
        Thread.sleep(100);
        assertEquals("screen", state, Phone.state());
        assertEquals("menu level", level, Phone.get("menuLevel"));
        assertEquals("menu item", item, Phone.get("menuItem"));
    }

    /** Starts on the main menu (item 0), then steps down to the given item. */
    static void menu(int item) throws Throwable {
        if (!started) {
            Phone.toMainMenu();
            started = true;
        }
        // Stops as soon as main menu level 0 is reached, trying Left soft at most three times.
        for (int i = 0; i < 3 && !(Phone.state() == 11 && Phone.get("menuLevel") == 0); i++) {
            Phone.press(Phone.LEFT_SOFT);
        }
        // The main menu has nine items and wraps, so (9 - current) % 9 presses of Down return to
        // item 0 and item more reach the target; from item 7 to item 2 that is 2 + 2 = 4 presses.
        press(Phone.DOWN, (9 - Phone.get("menuItem")) % 9 + item);
        at(11, 0, item);
    }

    @Test
    public void mainMenuWrapsAndOpensEachEntry() throws Throwable {
        menu(0);
        // Nine presses of Down from item 0 visit items 1 to 8 and wrap back to 0; one Up then
        // wraps to 8.
        for (int i = 1; i <= 9; i++) {
            Phone.press(Phone.DOWN);
            assertEquals(i % 9, Phone.get("menuItem"));
        }
        Phone.press(Phone.UP);
        assertEquals(8, Phone.get("menuItem"));
        // item: screen and menu level it opens (the exit question, item 8, is MenuExitTest's)
        int[][] opens = {{11, 1}, {34, 0}, {11, 6}, {11, 1}, {11, 3}, {11, 4}, {14, 18}, {15, 8}};
        for (int item = 0; item < opens.length; item++) {
            menu(item);
            Phone.press(Phone.FIRE);
            assertEquals("item " + item, opens[item][0], Phone.state());
            assertEquals("item " + item, opens[item][1], Phone.get("menuLevel"));
            Phone.press(Phone.LEFT_SOFT);
            at(11, 0, item);
        }
    }

    @Test
    public void optionsToggleAndStayInRecordOne() throws Throwable {
        menu(4);
        Phone.press(Phone.FIRE);
        at(11, 3, 19);
        // The start-up answered the sound question with Left soft, so the 0x10 bit starts clear.
        assertEquals("'no' at the sound question: sound off", 0, Phone.get("optionFlags") & 0x10);
        // Flag bits of the four option rows, in order. Each row is toggled twice, leaving it
        // unchanged, then a third time before moving down, so all four end flipped: start ^ (0x10
        // | 0x2 | 0x1 | 0x40) = start ^ 0x53.
        int[] bits = {0x10, 0x2, 0x1, 0x40};
        int start = Phone.get("optionFlags") & 0xff;
        for (int row = 0; row < 4; row++) {
            int before = Phone.get("optionFlags");
            Phone.press(Phone.FIRE);
            assertEquals("row " + row + " toggles", before ^ bits[row], Phone.get("optionFlags"));
            Phone.press(Phone.FIRE);
            assertEquals("row " + row + " toggles back", before, Phone.get("optionFlags"));
            Phone.press(Phone.FIRE);
            Phone.press(Phone.DOWN);
        }
        int chosen = Phone.get("optionFlags") & 0xff;
        assertEquals(start ^ 0x53, chosen);
        Phone.press(Phone.LEFT_SOFT);
        at(11, 0, 4);
        // close and start again: reopen the store and load as the loading screen does
        Object store = Phone.value("recordStore");
        store.getClass().getMethod("closeRecordStore").invoke(store);
        // With the store closed and optionFlags cleared, any flag seen after loading must have
        // come from the store.
        Phone.set("optionFlags", (byte) 0);
        Phone.call(null, "loadRecords");
        Phone.call(null, "loadGameRecords", (byte) 3); // flags 3, as the last loading step
        // sound is asked again at each start; zoom, croupier and hints come from record 1
        assertEquals(chosen & 0x43, Phone.get("optionFlags") & 0x43);
    }

    @Test
    public void helpPagesTurnStopAndReturn() throws Throwable {
        menu(5);
        Phone.press(Phone.FIRE);
        at(11, 4, 25);
        // item 25..32: screen, level, pages (1 = no paging)
        int[][] pages = {{16, 10, 1}, {17, 11, 5}, {17, 12, 4}, {17, 13, 4}, {17, 14, 4}, {19, 15, 3}, {47, 16, 1}, {48, 17, 2}};
        for (int i = 0; i < pages.length; i++) {
            Phone.press(Phone.FIRE);
            assertEquals("item " + (25 + i), pages[i][0], Phone.state());
            assertEquals("item " + (25 + i), pages[i][1], Phone.get("menuLevel"));
            // Pressing Right once per page is one more press than there are page turns, so hudMode
            // stopping at pages - 1 shows the page index is clamped; the same holds for Left at 0.
            press(Phone.RIGHT, pages[i][2]);
            assertEquals("stops at the last page", pages[i][2] - 1, Phone.get("hudMode"));
            press(Phone.LEFT, pages[i][2]);
            assertEquals("stops at the first page", 0, Phone.get("hudMode"));
            Phone.press(Phone.LEFT_SOFT);
            at(11, 4, 25 + i);
            Phone.press(Phone.DOWN);
        }
        // After item 32, Fire on the next entry leads back to main menu item 5.
        Phone.press(Phone.FIRE);
        at(11, 0, 5);
    }

    @Test
    public void infoPagesTurnAndGoBack() throws Throwable {
        menu(7);
        Phone.press(Phone.FIRE);
        at(15, 8, 7);
        // Six pages, so six presses of Right stop at hudMode 5.
        press(Phone.RIGHT, 6);
        assertEquals(5, Phone.get("hudMode"));
        press(Phone.LEFT, 6);
        assertEquals(0, Phone.get("hudMode"));
        Phone.press(Phone.FIRE);
        at(11, 0, 7);
    }

    @Test
    public void statisticsPerGamePagedWithMoneyLine() throws Throwable {
        menu(6);
        // FreeCell: record 500, won 3, played 4
        ((int[]) Phone.value("bestScores"))[2] = 500;
        ((int[]) Phone.value("gamesWon"))[2] = 3;
        ((int[]) Phone.value("bestTimes"))[2] = 4;
        Phone.press(Phone.FIRE);
        at(14, 18, 6);
        String[] lines = (String[]) Phone.value("dialogLines");
        assertTrue(lines[8].contains("500") && lines[9].endsWith(" 3") && lines[10].endsWith(" 4") && lines[11].contains("75%"));
        // Five presses of Down reach menuCursor 12 and five of Up return to 0, so paging stops at
        // both ends.
        press(Phone.DOWN, 5);
        assertEquals("last page", 12, Phone.get("menuCursor"));
        press(Phone.UP, 5);
        assertEquals("first page", 0, Phone.get("menuCursor"));
        assertTrue(((String[]) Phone.value("labels"))[34].length() > 0);
        Phone.press(Phone.FIRE);
        at(11, 0, 6);
    }

    @Test
    public void themeChoiceSkipsLockedAndQuickPlayUsesIt() throws Throwable {
        menu(2);
        Phone.press(Phone.FIRE);
        at(11, 6, 36);
        // With only the first two tables open, Down moves from 36 to 37, then wraps back to 36 and
        // skips the locked red table.
        Phone.press(Phone.DOWN);
        assertEquals("green table, unlocked from the start", 37, Phone.get("menuItem"));
        Phone.press(Phone.DOWN);
        assertEquals("the locked red table cannot be reached", 36, Phone.get("menuItem"));
        ((boolean[]) Phone.value("cellLocks"))[1] = true;
        // Once table 1 is open, two presses of Down reach it; Fire returns to main menu item 2,
        // with cursorX 2 recording the choice.
        press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        at(11, 0, 2);
        assertEquals("red table chosen", 2, Phone.get("cursorX"));
        // Quick play (item 0) then opens the game list with themeIndex 1, the table just chosen.
        press(Phone.UP, 2);
        Phone.press(Phone.FIRE);
        at(11, 1, 9);
        assertEquals("quick play on the red table", 1, Phone.get("themeIndex"));
        Phone.press(Phone.LEFT_SOFT);
        at(11, 0, 0);
    }
}
