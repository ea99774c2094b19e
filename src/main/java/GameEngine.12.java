/*
 * Handles the canvas's input and some of its drawing. Keys arrive in keyPressed, pass through two
 * digit-sequence detectors, and land in a two-slot queue that the game thread drains with pollKey;
 * hasPendingKey and clearQueue let other code test or empty that queue. showNotify and hideNotify
 * bracket visibility: both empty the queue, and hideNotify may save the current screen and step
 * and move to a pause menu. resume and pause use isFirstRun to decide when the canvas takes the
 * display and runs initGame. drawButtons turns currentSelection() into sprite modules, and
 * buildInfoLines turns per-entry statistics into text.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// Key input, the key queue, info-line text, button drawing and a few helpers of GameEngine.
// Members used here and declared elsewhere in the class:
//   public static final int currentSelection()
//   public final boolean isSoundPlaying()
//   public static final void applyEvent(int newState)
public final class GameEngine extends GameCanvas implements Runnable {

    // Fields
    public static int frameCounter2 = 0;
    public static boolean soundEnabled = true;
    public static int selectedIndex = -1;
    public static boolean paused = false;
    public static int clickCounter = 0;
    public static boolean isFirstRun = true;
    public static int difficulty = 2;
    public static int level;
    public static boolean gameOver;
    /**
     * Holds at most two keys, because the constructor sizes it to 2 and pushKey stops at that
     * count.
     */
    public static int[] eventQueue;
    /**
     * Number of keys waiting in eventQueue, from 0 to 2; pushKey, pollKey and clearQueue change it
     * under the class lock.
     */
    public static int counter = 0;
    public static int magnitude;
    public static int selectedIndex2 = 0;
    public static SpriteSheet[] animations = new SpriteSheet[4];
    public static boolean autoMove;
    public static boolean autoPlay;
    public static boolean dirty;
    public static SpriteSheet ground;
    public static SpriteSheet sprite;
    public static SpriteSheet buttons;
    public static AnimPlayer boss;
    public static AnimPlayer menu;
    public static String[] stringTable;
    public static Graphics graphics;
    public static boolean[] unlocked;
    public static int[] unlockCosts;
    public static int[] scores;
    public static int[] playedCounts;
    public static int[] wonCounts;
    public static int factorIndex;
    public static int[] factors;
    /**
     * Indexed by screenId2; true makes pollKey remove one key at a time, false makes it drop the
     * whole queue after returning the head.
     */
    public static final boolean[] queueKeepStates;
    public static int screenId2;
    public static int cursorIndex;
    public static int stepIndex;
    public static int clickCounter2;
    public static int counter2;
    public static int offsetMode;
    public static int bufferCursor;
    public static int bufferStep;
    public static int extraCounter;
    public static int auxCounter;
    public static int selectionX;
    public static int selectionY;
    public static int credits;
    public static int bonusScore;
    public static int dirty2;
    public static int menuMode;
    public static int pauseLock;
    public static String[] infoLines;
    public static int lastSelectedIndex;
    public static int bufferCount;
    /**
     * Progress, from 0 to 6, through the digit sequence checked in keyPressed; 6 means complete
     * and is reset on the next key.
     */
    public static int cheatCodeStep;
    public static int secretCodeStep;

    /**
     * Returns at once when currentSelection() is negative; otherwise bit 4 picks the layer and
     * arrow pair, bit 5 picks the arrow in that pair, and the low four bits pick the digit module.
     */
    public static final void drawButtons() {
        int key;
        if ((key = currentSelection()) < 0) {
            return;
        }

        int ignoredFlag = 0;
        int onLeft = 0;
        int ignoredOffset = 0;
        int flip = 0;
        int x = selectionX + 10;
        int y = selectionY + 24;
        // A nonzero offsetMode moves the anchor 4 right and 7 down, and on the right half it pulls
        // x back by 8 again.
        if (offsetMode != 0) {
            x += 4;
            y += 7;
        }

        // Anchors at x 136 or less count as the left side; past that the button module is drawn
        // flipped and the digit and arrow move 40 to the left.
        if (x <= 136) {
            onLeft = 1;
        } else {
            flip = 1;
            if (offsetMode != 0) {
                x -= 8;
            }
        }
        // When clickCounter2 is 15, only module 18 is drawn and counter2 is set to 1, so no digit
        // or arrow appears that frame.
        if (clickCounter2 == 15) {
            buttons.drawModule(graphics, 18, x, y, flip, 0, 0);
            counter2 = 1;
            return;
        }
        if (onLeft != 0) {
            buttons.drawModule(graphics, 0, x, y, flip, 0, 0);
        } else {
            buttons.drawModule(graphics, 0, x, y, flip, 0, 0);
            x -= 40;
        }

        int arrowFrame;
        int digitFrame;
        if ((key & 16) >> 4 == 0) {
            if ((key & 32) == 0) {
                arrowFrame = 1;
            } else {
                arrowFrame = 3;
            }
            digitFrame = 5 + (key & 15);
            buttons.layer = 1;
        } else {
            if ((key & 32) == 0) {
                arrowFrame = 4;
            } else {
                arrowFrame = 2;
            }
            digitFrame = 5 + (key & 15);
            buttons.layer = 0;
        }
        // The digit module is 3 plus the low nibble, except that nibble 1 gives 17. For key 35
        // (0x23), bit 4 is clear and bit 5 is set, so arrowFrame is 3, digitFrame is 6 and the
        // layer is 1.
        digitFrame -= 2;
        if (digitFrame == 4) {
            digitFrame += 13;
        }

        buttons.drawModule(graphics, digitFrame, x + 2, y + 14, 0, 0, 0);
        buttons.drawModule(graphics, arrowFrame, x + 21, y + 14, 0, 0, 0);
    }

   public GameEngine() {
        // Calling parent constructor for the GameCanvas (key events not suppressed).
        super(false);
        // eventQueue must exist before the thread starts, because the thread's run() and key
        // callbacks may use the queue at once.
        super.setFullScreenMode(true);

        // Creating GameCanvas event queue.
        eventQueue = new int[2];

        // Starting the game thread.
        (new Thread(this)).start();

        Display.getDisplay(GloftPSOL.instance);

    }

    // Takes the display and initialises the game when flagged, then repaints.

    public final void resume() {
        // Does nothing while GloftPSOL.running is set; otherwise it initialises only when
        // isFirstRun is still true, meaning showNotify has not yet cleared it.
        if (GloftPSOL.running) {
            return;
        }
        if (isFirstRun) {
            GloftPSOL.running = true;
            Display.getDisplay(GloftPSOL.instance).setCurrent(this);
            initGame(GloftPSOL.instance);
        }
        repaint();
    }

    // Flags the canvas to take the display again on the next resume().

    public final void pause() {
        isFirstRun = true;
    }

    /**
     * Keys pressed before the canvas was shown are discarded. Clearing isFirstRun stops a later
     * resume() from running initGame again.
     */
    public final void showNotify()
    {
        clearQueue();
        isFirstRun = false;
        dirty2 = 1;
        frameCounter2 = 0;
    }

    public final void hideNotify()
    {
        // Remembers selectedIndex in lastSelectedIndex only while sound is playing, before any
        // screen state changes.
        if (isSoundPlaying())
            lastSelectedIndex = selectedIndex;
        // The state is saved only when pauseLock is 0, screenId2 is outside the listed screens and
        // cursorIndex is neither 32 nor 33. In that case the screen goes into difficulty and
        // stepIndex into level, and the menu mode and cursor are chosen by autoMove.
        if (((pauseLock == 0) && (screenId2 != 29)) && ((((((screenId2 != 11)
                && (screenId2 != 12)) && (screenId2 != 30))
                && (screenId2 != 3)) && (screenId2 != 25))) && (screenId2 != 43))
        {
            if ((((((((((screenId2 != 44) && (screenId2 != 46))
                    && (screenId2 != 28)) && (screenId2 != 14))
                    && (screenId2 != 15)) && (screenId2 != 16))
                    && (screenId2 != 17)) && (screenId2 != 18))
                    && (screenId2 != 19)) && (screenId2 != 20))
            {
                if (((((
                        (cursorIndex) != 32) && ((cursorIndex) != 33))
                        && (screenId2 != 35)) && (screenId2 != 36))
                        && (screenId2 != 37))
                {
                    if (((((screenId2 != 38) && (screenId2 != 39))
                        && (screenId2 != 40)) && (screenId2 != 26))
                        && (screenId2 != 55))
                    {
                        if (screenId2 != 42)
                        {
                            difficulty = screenId2;
                            level = stepIndex;
                            paused = true;
                            if (autoMove) {
                                menuMode = 5;
                                cursorIndex = 35;
                            } else {
                                menuMode = 2;
                                cursorIndex = 14;
                            }
                            gameOver = true;
                            dirty2 = 1;
                        }
                    }
                }
            }
        }
        // Runs on every hide, whatever the checks above decided; setting isFirstRun lets the next
        // resume() take the display back.
        frameCounter2 = 0;
        clearQueue();
        isFirstRun = true;
    }

    // Returns a regular int from an unsigned little-endian value (2 bytes)

    public static final int readLeShort(byte[] bytes) {
        // Masking each byte with 255 removes sign extension, so bytes {0x34, 0x12} give 0x1234
        // (4660) and {-1, -1} give 65535. The array needs at least two elements.
        return bytes[0] & 255 | (bytes[1] & 255) << 8;
    }

    // Returns a regular int from an unsigned little-endian value (2 bytes)
    // Reads from the byte array, starting in the specified position/index.

    public static final int readLeShortAt(byte[] bytes, int index) {
        // Both index and index + 1 must lie inside the array, or an ArrayIndexOutOfBoundsException
        // is thrown.
        return bytes[index] & 255 | (bytes[index + 1] & 255) << 8;
    }

    // Pops the next key (keystroke; event) from the event queue (keystrokes events buffer).

    public static final synchronized int pollKey() {
        // When keys are queued, returns the oldest. On screens that keep state the rest shift down
        // in order; on others the queue empties. An empty queue gives -9999.
        if (counter > 0) {
            int key = eventQueue[0];
            if (queueKeepStates[screenId2]) {
                for (int j = 1; j < counter; ++j) {
                    eventQueue[j - 1] = eventQueue[j];
                }
                if (counter > 0) {
                    --counter;
                }
            } else {
                counter = 0;
            }
            return key;
        } else {
            return -9999;
        }

    }

    // Check if the queue is not empty
    public static final synchronized boolean hasPendingKey() {
        if (counter > 0) {
            return true;
        } else {
            return false;
        }
    }

    // Clears the key queue (buffer).
    public static final synchronized void clearQueue() {
        counter = 0;
    }

    // Pushes a new key into the GameCanvas event buffer.
    public static final synchronized void pushKey(int key) {
        // A third key, pressed while two are still waiting, is silently dropped.
        if (counter < 2) {
            eventQueue[counter] = key;
            ++counter;
        }
    }

    // Not implemented
    public final void keyRepeated(int keyCode) {

    }

    /**
     * Key codes 48 to 57 are the MIDP codes of the digit keys 0 to 9. Any key that does not match
     * the expected next digit resets progress to 0, even a 7, so a restart needs another key press
     * after the mismatch.
     */
    public final void keyPressed(int key) {
        // Cheat code: 7 9 2 8 1 3

        if (cheatCodeStep == 6)
            cheatCodeStep = 0;

        if ((cheatCodeStep == 0) && (key == 55) && ((screenId2 == 2) || (screenId2 == 6) || (screenId2 == 7)) && (autoMove) == false)
        {
            cheatCodeStep = (cheatCodeStep + 1);
        }
        else if ((cheatCodeStep == 1) && (key == 57) && ((screenId2 == 2) || (screenId2 == 6) || (screenId2 == 7)) && (autoMove) == false)
        {
            cheatCodeStep = (cheatCodeStep + 1);
        }
        else if ((cheatCodeStep == 2) && (key == 50) && ((screenId2 == 2) || (screenId2 == 6) || (screenId2 == 7)) && (autoMove) == false)
        {
            cheatCodeStep = (cheatCodeStep + 1);
        }
        else if ((cheatCodeStep == 3) && (key == 56) && ((screenId2 == 2) || (screenId2 == 6) || (screenId2 == 7)) && (autoMove) == false)
        {
            cheatCodeStep = (cheatCodeStep + 1);
        }
        else if ((cheatCodeStep == 4) && (key == 49) && ((screenId2 == 2) || (screenId2 == 6) || (screenId2 == 7)) && (autoMove) == false)
        {
            cheatCodeStep = (cheatCodeStep + 1);
        }
        else if ((cheatCodeStep == 5) && (key == 51) && ((screenId2 == 2) || (screenId2 == 6) || (screenId2 == 7)) && (autoMove) == false)
        {
            cheatCodeStep = (cheatCodeStep + 1);
            // For example, a factor of 2 and a magnitude of 3 give 52 * 2 * 1000 = 104000. Because
            // this branch does not return, the final key is still pushed after the queue is
            // cleared.
            bonusScore = ((52 * factors[factorIndex]) * pow(10, magnitude));
            clearQueue();
            applyEvent(43);
        }
        else
        {
            cheatCodeStep = 0;
        }

        // Secret code: 1 3 8 2 7 9

        if (secretCodeStep == 6)
            secretCodeStep = 0;

        if ((secretCodeStep == 0) && (key == 49) && (screenId2 == 34))
        {
            secretCodeStep = (secretCodeStep + 1);
        }
        else if ((secretCodeStep == 1) && (key == 51) && (screenId2 == 34))
        {
            secretCodeStep = (secretCodeStep + 1);
        }
        else if ((secretCodeStep == 2) && (key == 56) && (screenId2 == 34))
        {
            secretCodeStep = (secretCodeStep + 1);
        }
        else if ((secretCodeStep == 3) && (key == 50) && (screenId2 == 34))
        {
            secretCodeStep = (secretCodeStep + 1);
        }
        else if ((secretCodeStep == 4) && (key == 55) && (screenId2 == 34))
        {
            secretCodeStep = (secretCodeStep + 1);
        }
        else if ((secretCodeStep == 5) && (key == 57) && (screenId2 == 34))
        {
            secretCodeStep = (secretCodeStep + 1);
            credits = (credits + 30000);
            dirty2 = 1;
            for (int i = 1; i < 4; i++)
            {
                // Only indices 1 to 3 are checked, and only the first locked one that the new
                // credit total can pay for gets unlocked; index 0 is never touched.
                if ((!unlocked[i]) && (unlockCosts[i] <= credits))
                {
                    autoPlay = true;
                    unlocked[i] = true;
                    selectedIndex2 = i;
                    break;
                }
            }
            pushKey(key);
            bufferCount = 0;
            return;
        }
        else
        {
            secretCodeStep = 0;
        }
        pushKey(key);
        // Every key press resets bufferCount, whether or not the key was queued.
        bufferCount = 0;
    }


    public static final void buildInfoLines() {

        int l = 0;

        // Writes four lines for each of the four entries, so infoLines needs at least 16 slots,
        // ordered by entry and then by statistic.
        for (int i = 0; i < 4; i++) {
            infoLines[l++] = stringTable[108] + scores[i] + "$";
            infoLines[l++] = stringTable[109] + wonCounts[i];
            infoLines[l++] = stringTable[110] + playedCounts[i];
            // Integer division rounds down, and an entry never played shows 0; for example, 3 won
            // of 4 played gives 75%.
            infoLines[l++] = stringTable[111] + (playedCounts[i] == 0 ? 0 : (wonCounts[i] * 100) / playedCounts[i])
                    + "%";
        }
    }

    // Integer version of pow(x,y).
    public static final int pow(int i, int j) {
        // An exponent of 0 or less returns 1; results that overflow int wrap around with no error,
        // as in pow(10, 10).
        int k = 1;
        for (int l = 0; l < j; l++) {
            k *= i;
        }
        return k;
    }
}
