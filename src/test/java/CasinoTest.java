/*
 * Drives the casino career through the running MIDlet by pressing keys through Phone and reading
 * or writing GameCore's static fields, then checks the payout rules by calling settleScore
 * directly. The helpers build on one another: toCasinos brings the game to the main menu with a
 * chosen amount of money and set of open casinos and enters casino choice, toStake picks a game
 * and waits for the stake screen, quitGame ends play through the pause menu, and results waits for
 * screen 12 to draw its lines. Every test shares the one MIDlet that Phone starts, so each test
 * first reaches its start screen from wherever the previous test left off.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The casino career, played through the real MIDlet, and the payout rules of settleScore. */
public class CasinoTest {
    /**
     * Key code for the star key, passed to Phone.press; 42 is the character code of '*', just as
     * keys() passes digit characters as their codes.
     */
    static final int STAR = 42;

    /**
     * The 200 ms pause after each press gives the screen changes and animations that the key
     * starts time to run before the next key or assertion.
     */
    static void key(int code) throws Throwable {
        Phone.press(code);
        Thread.sleep(200);
    }

    /**
     * Sends each character's code as a key, so "792813" presses the digit keys 7, 9, 2, 8, 1 and 3
     * in that order.
     */
    static void keys(String digits) throws Throwable {
        for (char c : digits.toCharArray()) {
            key(c);
        }
    }

    /**
     * Polls every 20 ms for up to 20 seconds and fails with both the wanted and the current screen
     * if the state never matches.
     */
    static void await(int state) throws Throwable {
        // the key help of screen 30 waits for a key the first time a game is loaded
        for (long end = System.currentTimeMillis() + 20000; Phone.state() != state; Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no screen " + state + ", screen " + Phone.state());
            }
            // Fire is pressed only once animStep is negative, that is, once screen 30 is waiting
            // rather than still animating.
            if (Phone.state() == 30 && Phone.get("animStep") < 0) {
                key(Phone.FIRE);
            }
        }
    }

    /**
     * The game's own array of open casinos, indexed by casino, so writing to it changes the game's
     * state directly.
     */
    static boolean[] locks() throws Exception {
        return (boolean[]) Phone.value("cellLocks");
    }

    /** The lines of the results screen, once it has drawn them. */
    static String results() throws Throwable {
        await(12);
        // Screen 12 can be up before its lines are filled, so the helper also waits until animStep
        // has moved away from dealBase; the lines are then joined with '|' so a test can compare
        // one string.
        while (Phone.get("animStep") == Phone.get("dealBase")) {
            Thread.sleep(20);
        }
        return String.join("|", (String[]) Phone.value("endLines"));
    }

    /** Main menu, no casino game saved, the given money and casinos open; then casino choice. */
    static void toCasinos(int money, boolean... open) throws Throwable {
        // The first caller starts the MIDlet and runs the start-up into the main menu; later
        // callers reuse the same MIDlet.
        if (Phone.midlet == null) {
            Phone.toMainMenu();
        } else if (Phone.state() != 11 || Phone.get("menuLevel") != 0) {
            // back to the main menu the way the game leaves play (screen 45, nextState 0)
            Phone.set("nextState", (byte) 0);
            Phone.set("lastState", (byte) 2);
            Phone.set("pendingScreen", (byte) 0);
            Phone.set("exitRequested", false);
            // Entering screen 45 with these fields set, then waiting for screen 11, returns to the
            // main menu from any screen, play included.
            Phone.call(null, "setState", (byte) 45);
            await(11);
        }
        // Clearing autoPlay gives the start with no casino game saved.
        Phone.set("autoPlay", false);
        Phone.set("exitRequested", false);
        Phone.set("money", money);
        for (int i = 0; i < 4; i++) {
            // Casinos past the given flags stay locked except casino 0, which is open by default:
            // toCasinos(990) opens only casino 0, while toCasinos(50, true, true) opens casinos 0
            // and 1.
            locks()[i] = i < open.length ? open[i] : i == 0;
        }
        // Steps down to main menu item 1, after which Fire must land on screen 34, casino choice.
        while (Phone.get("menuItem") != 1) {
            key(Phone.DOWN);
        }
        key(Phone.FIRE);
        assertEquals(34, Phone.state());
    }

    /** From casino choice: takes the casino shown, chooses the game and waits for the stake screen. */
    static void toStake(int game) throws Throwable {
        key(Phone.FIRE);
        // Right is pressed at most four times and stops as soon as menuItem equals game, so only a
        // game within four steps of the first selection can be reached.
        for (int i = 0; i < 4 && Phone.get("menuItem") != game; i++) {
            key(Phone.RIGHT);
        }
        key(Phone.FIRE);
        // On the way to stake screen 25, await also clears the key help.
        await(25);
    }

    /** In play: pause menu, end game, yes. */
    static void quitGame() throws Throwable {
        // Right soft opens the pause menu, and Down then Fire pick its second entry, which must
        // give screen 39; right soft there answers yes and leads to results screen 12.
        key(Phone.RIGHT_SOFT);
        key(Phone.DOWN);
        key(Phone.FIRE);
        assertEquals(39, Phone.state());
        key(Phone.RIGHT_SOFT);
        assertEquals(12, Phone.state());
    }

    // ---- jobs, through the real MIDlet ----

    @Test
    public void casinoChoiceCyclesAndTakesOnlyOpenAffordableCasinos() throws Throwable {
        // With 50 money and casinos 0 and 1 open, Left wraps themeIndex from 0 to 3. Locked casino
        // 3 and unaffordable casino 1 both keep the screen at 34, and only casino 0 enters the
        // game list (screen 11, level 1).
        toCasinos(50, true, true);
        assertEquals(0, Phone.get("themeIndex"));
        key(Phone.LEFT);
        assertEquals(3, Phone.get("themeIndex"));
        key(Phone.FIRE); // locked
        assertEquals(34, Phone.state());
        key(Phone.RIGHT);
        key(Phone.RIGHT);
        assertEquals(1, Phone.get("themeIndex"));
        key(Phone.FIRE); // open, but 50 does not reach 100
        assertEquals(34, Phone.state());
        key(Phone.LEFT);
        key(Phone.FIRE);
        assertEquals(11, Phone.state());
        assertEquals(1, Phone.get("menuLevel"));
        key(Phone.LEFT_SOFT); // back from the game list
        assertEquals(34, Phone.state());
    }

    @Test
    public void introOnceThenStakeBoundedByMoneyPaidOnFire() throws Throwable {
        toCasinos(40, true, true);
        key(Phone.RIGHT);
        ((boolean[]) Phone.value("faceUpFlags"))[1] = false;
        Phone.set("money", 400);
        // seen42 becomes 1 if screen 42 shows at any poll before stake screen 25; the loop also
        // clears the key help, as await does.
        int seen42 = 0;
        key(Phone.FIRE);
        key(Phone.FIRE); // Klondike
        for (long end = System.currentTimeMillis() + 20000; Phone.state() != 25 && System.currentTimeMillis() < end; Thread.sleep(10)) {
            seen42 |= Phone.state() == 42 ? 1 : 0;
            if (Phone.state() == 30 && Phone.get("animStep") < 0) {
                key(Phone.FIRE);
            }
        }
        assertEquals("intro pages on the first visit", 1, seen42);
        assertEquals(25, Phone.state());
        key(Phone.LEFT_SOFT); // back leaves without paying
        await(11);
        assertEquals(1, Phone.get("menuLevel"));
        // Backing out of the stake screen returns to the game list with the money still at 400.
        assertEquals(400, Phone.get("money"));
        key(Phone.FIRE);
        for (long end = System.currentTimeMillis() + 20000; Phone.state() != 25 && System.currentTimeMillis() < end; Thread.sleep(10)) {
            assertTrue("no intro on the second visit", Phone.state() != 42);
        }
        key(Phone.RIGHT);
        key(Phone.RIGHT);
        key(Phone.RIGHT); // 500 is above the money
        // Three Rights stop at betIndex 2 because the next stake, 500, is more than 400; dealCount
        // 12 is the target 4 x (2 + 1), the same way settle sets it.
        assertEquals(2, Phone.get("betIndex"));
        assertEquals(12, Phone.get("dealCount"));
        // Left goes back to betIndex 1, whose stake of 200 is taken on Fire when play (screen 2)
        // starts: 400 - 200 = 200.
        key(Phone.LEFT);
        key(Phone.FIRE);
        assertEquals(2, Phone.state());
        assertEquals(200, Phone.get("money"));
    }

    @Test
    public void featuredGameWinAndQuitGameGiveTheirResults() throws Throwable {
        toCasinos(100, true, true);
        toStake(10); // Golf, featured at casino 0
        key(Phone.FIRE);
        keys("792813");
        // The digit keys end the game at screen 44 with a score of 156, the 52 x 3 that
        // hiddenInputsDoWhatTheirCodeSays checks.
        await(44);
        key(Phone.FIRE);
        // 52 cards x 3 = 156; bonus 670, doubled, + 500 at casino 0
        assertEquals("SCORE: 156$|BONUS: 1840$|NET: 1996$|MONEY: \n2096$", results());
        assertEquals(2096, Phone.get("money"));
        // bestScores is indexed by the game number minus 9, so Golf (game 10) is entry 1.
        assertEquals(1996, ((int[]) Phone.value("bestScores"))[1]);
        key(Phone.FIRE);
        await(11);
        key(Phone.LEFT_SOFT);
        assertEquals(34, Phone.state());
        // Klondike (game 9), quit at once: the 10 stake is lost, and the best score stays at 1996
        // because -10 is lower.
        toStake(9);
        key(Phone.FIRE);
        quitGame();
        assertEquals("SCORE: 0$|BET: -10$|NET: -10$|MONEY: \n2086$", results());
        assertEquals(2086, Phone.get("money"));
        assertEquals(1996, ((int[]) Phone.value("bestScores"))[1]);
    }

    @Test
    public void reachingAPriceUnlocksTheCasinoAfterTheGame() throws Throwable {
        toCasinos(990);
        toStake(9);
        key(Phone.FIRE);
        keys("792813");
        await(44);
        key(Phone.FIRE);
        await(12);
        // Winning Klondike from 990 money opens casino 1, but not casino 2, by the time the
        // results screen is up.
        assertTrue(locks()[1]);
        assertFalse(locks()[2]);
        key(Phone.FIRE);
        assertEquals(46, Phone.state()); // the notice
        key(Phone.FIRE);
        await(56); // the new casino
        assertEquals(1, Phone.get("unlockedLevel"));
        key(Phone.FIRE);
        assertEquals(34, Phone.state());
        assertEquals(1, Phone.get("themeIndex"));
    }

    @Test
    public void goingBrokeResetsAndSavesProgress() throws Throwable {
        // After losing the 10 stake, 15 money leaves 5, too little for another stake, so Fire
        // after the results leads to broke screen 26.
        toCasinos(15, true, true);
        ((int[]) Phone.value("bestScores"))[2] = 500;
        toStake(9);
        key(Phone.FIRE);
        quitGame();
        key(Phone.FIRE);
        assertEquals(26, Phone.state());
        // once the broke animation has finished, the out-of-money banner box stands at (2, 15),
        // below the results screen's box at (2, 4)
        Object anim = Phone.value("messageAnim");
        // sequenceIndex is declared in the animation's own class, so it is read through reflection
        // until it returns to 0.
        Field sequence = anim.getClass().getDeclaredField("sequenceIndex");
        sequence.setAccessible(true);
        for (long end = System.currentTimeMillis() + 10000; sequence.getInt(anim) != 0; Thread.sleep(20)) {
            assertTrue("broke animation still running", System.currentTimeMillis() < end);
        }
        // The extra 200 ms lets a frame be drawn after the animation stops.
        Thread.sleep(200);
        int[] pixel = new int[1];
        ((Image) Phone.value("backBuffer")).getRGB(pixel, 0, 1, 8, 28, 1, 1);
        assertEquals(0xFFFFE5, pixel[0] & 0xFFFFFF);
        key(Phone.FIRE);
        await(11);
        assertEquals(0, Phone.get("menuLevel"));
        // Going broke resets the money to 100, leaves only casino 0 open and zeroes all five best
        // scores.
        assertEquals(100, Phone.get("money"));
        assertArrayEquals(new boolean[] {true, false, false, false}, locks());
        assertArrayEquals(new int[5], (int[]) Phone.value("bestScores"));
        RecordStore store = (RecordStore) Phone.value("recordStore");
        byte[] progress = store.getRecord(1);
        // Record 1 is read with the money in bytes 1 and 2, low byte first, and byte 9 as casino
        // 1's open flag.
        assertEquals(100, progress[1] & 0xFF | (progress[2] & 0xFF) << 8);
        assertEquals(0, progress[9]); // casino 1 locked
        assertEquals(0, store.getRecord(4)[8]); // best score of game 11
    }

    @Test
    public void resetProgressFromOptionsAsksThenResets() throws Throwable {
        toCasinos(5000, true, true);
        // Left soft leaves casino choice for the main menu; item 4 opens options, and item 23
        // there is the reset entry, whose question is screen 37.
        key(Phone.LEFT_SOFT);
        while (Phone.get("menuItem") != 4) {
            key(Phone.DOWN);
        }
        key(Phone.FIRE);
        while (Phone.get("menuItem") != 23) {
            key(Phone.DOWN);
        }
        key(Phone.FIRE);
        assertEquals(37, Phone.state());
        key(Phone.LEFT_SOFT); // no
        assertEquals(11, Phone.state());
        assertEquals(5000, Phone.get("money"));
        // After the "no" leaves the money at 5000, Fire reopens the question. "Yes" resets the
        // money to 100 and locks casino 1, showing screen 49, and right soft returns to the
        // options list on the same entry.
        key(Phone.FIRE);
        key(Phone.RIGHT_SOFT); // yes
        assertEquals(49, Phone.state());
        assertEquals(100, Phone.get("money"));
        assertFalse(locks()[1]);
        key(Phone.RIGHT_SOFT);
        assertEquals(11, Phone.state());
        assertEquals(3, Phone.get("menuLevel"));
        assertEquals(23, Phone.get("menuItem"));
    }

    @Test
    public void hiddenInputsDoWhatTheirCodeSays() throws Throwable {
        toCasinos(100);
        // Typed on casino choice, 138279 adds 10000 money and opens casino 1. The star key on the
        // stake screen then adds 100, and 792813 in play scores all 52 cards at 3 each.
        keys("138279");
        assertEquals(10100, Phone.get("money"));
        assertArrayEquals(new boolean[] {true, true, false, false}, locks());
        toStake(10);
        key(STAR);
        assertEquals(10200, Phone.get("money"));
        key(Phone.FIRE);
        keys("792813");
        assertTrue(Phone.state() == 43 || Phone.state() == 44);
        assertEquals(52 * 3, Phone.get("score"));
    }

    // ---- payout rules (settleScore) ----

    /** Settles a casino game of the scheme at the casino with stake index bet (target 4 x (bet + 1)) after the cards played; gives the money. */
    static int settle(int scheme, int casino, int bet, int cards, int money) throws Throwable {
        // Only the MIDlet's static state is used here; no key is pressed.
        if (Phone.midlet == null) {
            Phone.toMainMenu();
        }
        // ORs the 8 bit into optionFlags, which stays set for later tests; saveAndQuit in
        // PauseAndSaveTest reads the same bit to know which main menu item it lands on.
        Phone.set("optionFlags", (byte) (Phone.get("optionFlags") | 8));
        Phone.set("gameMode", (byte) scheme);
        Phone.set("themeIndex", (byte) casino);
        Phone.set("betIndex", (byte) bet);
        Phone.set("dealCount", 4 * (bet + 1));
        // unit is the value of one card: the stake table entry scaled by 10 to the power of the
        // casino. Stake index 2 at casino 2 gives 5 x 100 = 500, and stake index 0 at casino 0
        // gives 3.
        int unit = new int[] {3, 4, 5, 6, 8, 10, 13, 16, 20}[bet] * (int) Math.pow(10, casino);
        // For scheme 10 (Golf) the 17 dealt cards are taken off first, so 29 cards at casino 1,
        // stake index 2, score 12 x 50 = 600.
        Phone.set("score", (scheme == 10 ? cards - 17 : cards) * unit);
        Phone.set("money", money);
        // A fresh array makes the settled result the only best score present.
        Phone.set("bestScores", new int[5]);
        Phone.call(null, "settleScore");
        return Phone.get("money");
    }

    @Test
    public void aWinPaysScoreBonusAndStakeBack() throws Throwable {
        // Klondike, casino 0, stake 10: 156 + (670 + 500) + 10
        assertEquals(1000 + 156 + 1170 + 10, settle(9, 0, 0, 52, 1000));
        assertEquals(1170, Phone.get("bonusPayout"));
        // The best score stored is the score plus the bonus, 1326, without the returned stake.
        assertEquals(156 + 1170, ((int[]) Phone.value("bestScores"))[0]);
        // FreeCell, casino 2, stake 35 x 100: 52 x 500 + 13500000 / 330 rounded down to 40900 + 3500
        assertEquals(52 * 500 + 40900 + 3500, settle(11, 2, 2, 52, 0));
        // enough cards for the target but not all: score and stake, no bonus
        assertEquals(500 + 12 * 5 + 35, settle(9, 0, 2, 12, 500));
        assertEquals(0, Phone.get("bonusPayout"));
    }

    @Test
    public void shortOfTheTargetLosesTheStake() throws Throwable {
        // 11 cards is one short of the target 12 at stake index 2. The money stays at 500 because
        // the stake was already taken when play began, the score is zeroed and winStreak records
        // the lost 35.
        assertEquals(500, settle(9, 0, 2, 11, 500));
        assertEquals(0, Phone.get("score"));
        assertEquals(-35, Phone.get("winStreak"));
        // Golf counts its 17 dealt cards too: 28 of a target of 12 + 17 is short
        assertEquals(500, settle(10, 1, 2, 28, 500));
        // 29 cards reach 12 + 17, so the payout is the score 12 x 50 plus the 350 stake back.
        assertEquals(500 + 12 * 50 + 350, settle(10, 1, 2, 29, 500));
    }

    @Test
    public void theFeaturedGameDoublesItsBonus() throws Throwable {
        // casino 1 features FreeCell: 135 x 10 x 1000 / 330 = 4090, doubled
        settle(11, 1, 0, 52, 0);
        assertEquals(8180, Phone.get("bonusPayout"));
        // Game 12 at the same casino is not featured, so its bonus is not doubled.
        settle(12, 1, 0, 52, 0);
        assertEquals(4090, Phone.get("bonusPayout"));
    }

    @Test
    public void moneyIsCappedAt999999999() throws Throwable {
        // 999000000 plus a full win at casino 3 with stake index 8 (20000 per card) would pass the
        // cap, so the money is clamped to 999999999.
        assertEquals(999999999, settle(9, 3, 8, 52, 999000000));
    }
}
