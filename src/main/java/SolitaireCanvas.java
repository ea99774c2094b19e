/*
 * Acts as the single screen and game loop for a card game, with all state held in static fields so
 * unshown methods such as tick, changeState and the drawing code share it directly. The
 * constructor starts a thread running run(), which calls tick(), repaints and then waits out the
 * rest of a 70 ms frame, and skips all work while the canvas is hidden. Key presses pass from
 * keyPressed into a two-slot queue through pushKey, and pollKey, hasKey and clearKeyQueue read or
 * empty it under the class lock. Visibility callbacks pick the next screen or set exit and resume
 * flags. init loads fonts and texts first, and loadResources then builds buffers, board arrays and
 * tables one stage per call.
 */
import com.samsung.util.AudioClip;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class SolitaireCanvas extends GameCanvas implements Runnable {
    /**
     * Set by hideNotify when the canvas is hidden while sound 0 plays on screen 54, or on screen
     * 11 with sessionState 1. showNotify then restarts track 0 and clears the flag.
     */
    public static boolean resumeOnShow = false;
    /**
     * Set by hideNotify for screens where hiding the canvas should end the session, and for screen
     * 3 unless bit 8 of optionFlags is set.
     */
    public static boolean exitRequested = false;
    public static Image logoImage;
    public static int cameraY2 = 0;
    public static int menuCursor = 0;
    /**
     * Starts true, so run() idles until init or showNotify clears it. activate only switches the
     * display when this is true.
     */
    public static boolean canvasHidden = true;
    /**
     * Ends the loop in run(), which then ends the ticker and destroys the MIDlet. showNotify does
     * nothing once this is set.
     */
    public static boolean stopped = false;
    public static boolean firstRun = true;
    public static byte pendingState = 2;
    public static int levelIndex;
    public static boolean loadingDone;
    public static boolean[] slotUnlocked = new boolean[4];
    /**
     * Two slots, matching the limit of 2 that pushKey checks before storing.
     */
    public static int[] keyQueue;
    // number of key codes waiting in keyQueue
    public static int elapsedSeconds = 0;
    public static byte groupIndex;
    public static byte difficulty2;
    public static byte dealCount;
    public static boolean paused;
    public static byte bestSlot = 0;
    public static int[] scoreThresholds = {171520, 10354688, 10387712, 14238};
    public static SpriteSheet[] casinoImages = new SpriteSheet[4];
    public static SpriteSheet currentSprite = null;
    public static SpriteSheet keyHelpSprite;
    public static SpriteSheet activeSprite = null;
    public static boolean vibrationOn;
    public static boolean hintsDisabled;
    public static boolean dealPending;
    public static boolean moveAllowed;
    public static int moveCount;
    public static boolean gameOver;
    public static boolean awardBonus;
    public static boolean autoPlay;
    public static boolean undoAvailable;
    public static boolean drawThree;
    public static boolean cardSelected;
    public static boolean menuVisible;
    public static boolean dialogOpen;
    public static boolean timerRunning;
    public static boolean boardDirty;
    public static boolean helpShown;
    public static byte helpPage;
    public static byte helpPageCount;
    public static SpriteSheet fontLarge;
    public static SpriteSheet fontMiddle;
    public static SpriteSheet fontSmall;
    public static SpriteSheet fontSmall7;
    public static SpriteSheet cardSprite;
    public static SpriteSheet backSprite;
    public static SpriteSheet suitSprite;
    public static SpriteSheet iconSprite;
    public static SpriteSheet arrowsSprite;
    public static SpriteSheet buttonSprite;
    public static SpriteSheet bigArrowsSprite;
    public static SpriteSheet frameSprite;
    public static SpriteSheet selectGameItems;
    public static SpriteSheet cursorSprite;
    public static SpriteSheet crownSprite;
    public static SpriteSheet tableSprite;
    public static SpriteSheet titleSprite;
    public static SpriteSheet dialogSprite;
    public static SpriteSheet panelSprite;
    public static SpriteSheet starSprite;
    public static SpriteSheet bonusSprite;
    public static SpriteSheet effectSprite;
    public static SpriteSheet coinSprite;
    public static SpriteSheet chipSprite;
    public static Animation dealAnimation;
    public static Animation activeAnimation;
    public static Animation moveAnimation;
    public static Animation flipAnimation;
    public static Animation winAnimation;
    public static Animation bonusAnimation;
    public static Animation introAnimation;
    public static String[] texts;
    public static String[] menuTexts;
    public static byte language;
    public static Image splashImage;
    public static Image backBuffer;
    public static Image secondBuffer;
    public static Graphics backGraphics;
    public static Graphics secondGraphics;
    /**
     * Nineteen slots, the same count as audioStreams.
     */
    private static AudioClip[] audioClips = new AudioClip[19];
    static InputStream[] audioStreams = new InputStream[19];
    private static Ticker ticker;
    static int currentSound = -1;
    public static int offsetX;
    public static int offsetY;
    public static boolean scrolling;
    public static int scrollPos;
    public static int scrollTarget;
    public static int[][] panelLayouts = {{58, 123, 75}, {58, 123, 75}, {55, 166, 23}, {55, 146, 43}, {65, 121, 70},
            {65, 146, 45}, {63, 146, 40}, {63, 96, 90}};
    public static int[] fadeSteps = {33, 66, 100, 200, 400, 800};
    public static int[] rowLimits = {5, 4, 4, 4, 3, 3, 2, 2};
    public static boolean[] slotVisited;
    public static boolean[] bonusUnlocked;
    /**
     * Score thresholds for bonusUnlocked slots 1 to 3. Slot 0 is unlocked at load with no
     * threshold.
     */
    public static int[] jackpotLimits = {0, 1000, 10000, 100000};
    public static int[] suitOrder = {10, 11, 12, 9};
    public static int[] letterCodes = {83, 81, 85, 84};
    public static int letterIndex;
    public static int[] menuOffsets = {0, 0, 0, 0, 0};
    public static int[] slotScores;
    public static int[] slotBets;
    public static byte difficulty;
    /**
     * Indexed by difficulty in the delay formula that keyPressed computes.
     */
    public static int[] costFactors = {3, 4, 5, 6, 8, 10, 13, 16, 20};
    public static int[] payouts = {10, 20, 35, 50, 65, 80, 100, 115, 135};
    public static int[] stakeLimits = {200, 200, 330, 330};
    public static int[][] gameMenus = {{18, 7, 147, 10, 8, 9, 19, 1, 2}, {3, 4, 5, 6}, {11, 12, 15, 8, 9, 19},
            {25, 26, 44, 27, 40, 100}, {16, 20, 21, 22, 23, 131, 43, 70, 100}, {11, 13}, {148, 149, 150, 151, 152},
            {25, 26, 44, 27, 100}};
    public static byte[][] menuRanges = {{0, 8}, {9, 12}, {13, 18}, {19, 24}, {25, 33}, {34, 35}, {36, 40}, {41, 45}};
    public static byte[] cardIds = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27,
            28, 29, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60,
            61};
    public static byte[][] menuShifts = {{0, 0}, {0, 0}, {0, -1}, {0, -1}, {0, -1}, {0, 0}, {0, 0}, {0, 0}};
    // screens in which queued keys are kept instead of being dropped after the first one
    public static final boolean[] bufferedStates = {false, false, true, false, false, false, false, false, false, false, false,
            true, true, false, true, true, true, true, true, true, true, false, false, false, false, true, true, false,
            true, false, false, false, true, true, true, true, true, true, true, true, true, true, true, false, false,
            true, true, true, true, true, true, false, false, false, false, false, false};
    /**
     * Also indexes bufferedStates in pollKey, so every value it takes must be below that array's
     * length.
     */
    public static byte screenState;
    public static byte lastScreen;
    public static byte nextScreen;
    public static cGameMIDlet midlet;
    public static byte returnScreen;
    public static byte menuSelection;
    public static byte menuTop;
    public static byte[][] menuItems;
    public static byte menuItemCount;
    public static byte[][] dialogData;
    public static byte dialogType;
    public static byte dialogResult;
    public static byte[] foundationTops;
    public static byte[] columnHeights;
    public static boolean[] cardVisible;
    public static byte[][] foundations;
    public static byte[][] cards;
    public static byte[][][] tableau;
    public static byte tableauIndex;
    public static byte[][][] foundationPiles;
    public static byte[] drawOrder;
    public static byte[] hintBuffer;
    public static byte selectedColumn;
    public static byte selectedRow;
    public static byte[] selection;
    public static byte stockPos;
    public static byte stockSize;
    public static byte dragColumn;
    public static byte dragRow;
    public static byte dragCount;
    public static int[] cardOrder;
    public static int[] columnOffsets;
    public static byte[] columnStarts;
    public static byte[] columnCounts;
    public static int frameCounter;
    public static Random random;
    public static byte animStep;
    public static int loadProgress;
    public static int loadTotal;
    public static int loadCounter;
    public static int idleCounter;
    public static byte cursorX;
    public static byte cursorY;
    public static byte focusColumn;
    public static byte focusRow;
    public static byte targetColumn;
    public static byte targetRow;
    public static boolean dragging;
    public static byte subState;
    public static byte moveFrom;
    public static byte moveTo;
    public static byte moveCardCount;
    public static byte moveFrame;
    public static byte moveFrames;
    public static byte flashFrame;
    public static int animX;
    public static int animY;
    public static byte animDir;
    public static int startX;
    public static int startY;
    public static int endX;
    public static int endY;
    public static int deltaX;
    public static int deltaY;
    public static int timerMillis;
    public static int timerSeconds;
    public static byte winStep;
    public static byte winFrame;
    public static byte winCard;
    /**
     * Starts at 100, so the first 10000 added in keyPressed gives 10100.
     */
    public static int score = 100;
    public static int delay;
    public static int bestScore;
    public static byte rank;
    public static byte refreshMenu;
    public static byte redrawNeeded;
    public static byte optionFlags;
    public static byte returnMenu;
    public static byte soundVolume;
    public static byte sessionState = -1;
    public static int bonusCount = 0;
    public static boolean cheatUsed;
    public static boolean demoMode;
    public static boolean tutorial;
    public static int hintDelay;
    public static boolean hintShown;
    public static int hintIndex = 0;
    public static int scrollX;
    public static int scrollY;
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static int textHeight;
    public static int lineCount;
    public static int lineIndex;
    public static int pageIndex;
    public static int pageCount;
    public static int blinkTimer;
    public static int fadeLevel;
    public static int shakeTimer;
    public static long frameStart;
    public static long lastTick;
    public static RecordStore saveStore = null;
    public static byte[] saveData;
    public static byte[] settingsData;
    public static byte[] statsData;
    public static byte[] tempData;
    public static int cheatStep1 = 0;
    public static int cheatStep2 = 0;
    public static int[] directionSigns = {-1, -1, -1, -1, 1, 1};
    public static int[] blinkPattern = {3, 3, 6};
    static int blinkIndex = 0;
    public static final byte[] headerBytes = {75, 110};
    public static int textScroll;
    public static byte textSpeed;
    public static int marqueeX;
    public static int marqueeWidth;
    public static int popupTimer;
    public static int popupY;
    public static String[] wrappedLines = null;
    public static String[] lineCache = new String[16];
    static boolean linesWrapped = false;
    public static int[] touchStart;
    public static int[] touchEnd;
    public static int[] dragStart;
    public static int[] dragEnd;
    public static int dragDistance;
    public static int dragSpeed;
    public static int[] velocity;
    public static int[] position;
    public static int inertia;
    public static boolean inertiaActive;
    static int effectX;
    static int effectY;
    static int effectTimer;
    static int effectType;
    /**
     * Stays null until the cosin.bin stage of loadResources fills its 181 entries.
     */
    static short[] cosTable = null;
    static boolean effectsEnabled = false;
    static int effectFrame = 0;
    static int idleTime = 0;
    static int[] effectBuffer = null;
    static int effectPhase = 0;
    public static int selectedTheme = -1;
    static final int[] fireColors = {3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
    static final int[] scanline = new int[320];

    /**
     * Passing false to GameCanvas keeps key events coming to keyPressed. keyQueue is allocated
     * before the thread starts, because run() calls tick and may read keys at once.
     */
    public SolitaireCanvas() {
        super(false);
        setFullScreenMode(true);
        keyQueue = new int[2];
        new Thread(this).start();
        ticker = new Ticker(this);
        ticker.begin();
    }

    /**
     * Does nothing, not even a repaint, once cGameMIDlet.displayed is set. Otherwise, on first
     * display, it makes this canvas current, tries to load the splash image and moves to state 1.
     * If the image fails to load, splashImage keeps its old value and the state change still
     * happens.
     */
    public final void activate() {
        if (cGameMIDlet.displayed) {
            return;
        }
        if (canvasHidden) {
            cGameMIDlet.displayed = true;
            Display.getDisplay(cGameMIDlet.instance).setCurrent(this);
            try {
                splashImage = Image.createImage("/Resources/g");
            } catch (Exception e1) {}
            changeState((byte) 1);
        }
        repaint();
    }

    /**
     * Keys queued before the canvas was hidden are dropped, so stale presses don't act on the
     * shown screen. resumeScreen(2) runs only while an animation is active.
     */
    protected final void showNotify() {
        if (!stopped) {
            canvasHidden = false;
            clearKeyQueue();
            elapsedSeconds = 0;
            idleCounter = 0;
            if (activeAnimation != null) {
                resumeScreen((byte) 2);
            }
            if (resumeOnShow) {
                playTrack(0);
                resumeOnShow = false;
            }
        }
    }

    /**
     * resumeOnShow is worked out from currentSound before stopSound is called with it. The screen
     * switch then decides where the game resumes. Screen 2 moves to the pause screen 11 and
     * returns to 34 with menu 5 when hintsDisabled is set, or to 13 with menu 2 otherwise. Many
     * game screens just request an exit. Any screen not listed asks for a menu refresh and redraw.
     * The queue is cleared last, so it is empty when the canvas is shown again.
     */
    protected final void hideNotify() {
        if (currentSound == 0) {
            switch (screenState) {
                case 11:
                    if (sessionState == 1) {
                        resumeOnShow = true;
                    }
                    break;
                case 54:
                    resumeOnShow = true;
                    break;
                default:
                    break;
            }
        }
        stopSound(currentSound, true);
        switch (screenState) {
            case 2:
                if (hintsDisabled) {
                    returnScreen = 34;
                    returnMenu = 5;
                } else {
                    returnScreen = 13;
                    returnMenu = 2;
                }
                changeState((byte) 11);
                break;
            case 3:
                if ((optionFlags & 8) == 0) {
                    exitRequested = true;
                }
                break;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 13:
            case 22:
            case 23:
            case 24:
            case 27:
            case 31:
            case 33:
            case 53:
                exitRequested = true;
                break;
            case 11:
                // On the pause screen with sessionState 0 and return menu 5, the return target
                // becomes screen 34 and a redraw is requested.
                if (sessionState == 0 && returnMenu == 5) {
                    returnScreen = 34;
                    redrawNeeded = 1;
                }
                break;
            case 28:
                pushKey(53);
                break;
            default:
                refreshMenu = 1;
                redrawNeeded = 1;
                break;
        }
        clearKeyQueue();
        elapsedSeconds = 0;
        canvasHidden = true;
    }

    /**
     * Runs until stopped is set, yielding in a tight loop while the canvas is hidden.
     */
    public final void run() {
        stopped = false;
        while (!stopped) {
            Thread.yield();
            if (canvasHidden) {
                continue;
            }
            frameStart = System.currentTimeMillis();
            try {
                // An exception from tick is printed and the loop keeps going, so one bad frame
                // does not end the game.
                tick();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            repaint();
            // serviceRepaints blocks until the paint has finished, so drawing time counts inside
            // the 70 ms frame. That caps the loop near 14 frames per second.
            serviceRepaints();
            // hold each frame for at least 70 ms
            while (System.currentTimeMillis() - frameStart < 70L) {
                Thread.yield();
            }
        }
        ticker.end();
        cGameMIDlet.instance.destroyApp(true);
    }

    /**
     * Counts hintDelay down by one per call. When it drops below 1, it scans cards 23 down to 0
     * for an entry whose first byte has bit 2 set, and if one is found it sets hintDelay back to
     * 1. When the stock is used up (stockPos equals stockSize), hintDelay is forced to 0 whatever
     * the scan found.
     */
    public static final void updateHintDelay() {
        checkCards: {
            if (--hintDelay < 1) {
                int index = 24;
                do {
                    if (--index < 0) {
                        break checkCards;
                    }
                } while ((cards[index][0] & 2) != 2);
                hintDelay = 1;
            }
        }
        if (stockPos == stockSize) {
            hintDelay = 0;
        }
    }

    /**
     * If any font or the string table fails to load, the exception is swallowed and
     * changeState(21) is skipped, so the game stays in its current state.
     */
    public static final void init(cGameMIDlet owner) {
        midlet = owner;
        canvasHidden = false;
        midlet.getAppProperty("MIDlet-Version");
        try {
            fontMiddle = new SpriteSheet("/Resources/font_middle");
            fontMiddle.setPaletteEntry(0, 0, -1, -1);
            fontMiddle.setPaletteEntry(2, 0, -1, -1);
            fontMiddle.palette[1] = -1;
            fontSmall = new SpriteSheet("/Resources/font_small");
            fontSmall.setStyle(2);
            fontSmall.setPaletteEntry(0, 0, -1, -1);
            fontSmall7 = new SpriteSheet("/Resources/font_small_7");
            texts = loadStrings("/Resources/s");
            changeState((byte) 21);
            return;
        } catch (Exception e1) {
            return;
        }
    }

    // little-endian unsigned 16-bit value
    public static final int readShort(byte[] data) {
        // Masking each byte with 0xff stops sign extension. Bytes {0x34, 0x12} give 0x1234 = 4660,
        // and {0xFF, 0x00} give 255, not -1.
        return data[0] & 0xff | (data[1] & 0xff) << 8;
    }

    /**
     * Same decoding as readShort(byte[]), starting at offset and using the next byte as the high
     * half.
     */
    public static final int readShort(byte[] data, int offset) {
        return data[offset] & 0xff | (data[offset + 1] & 0xff) << 8;
    }

    // '|' becomes a line break, '^' code 1, '~' a tab followed by the MIDlet version
    public static final String[] loadStrings(String path) {
        String[] strings = null;
        // Reset after each string, so the version is appended only to strings that held a '~'.
        int appendVersion = 0;
        try {
            InputStream resourceAsStream = path.getClass().getResourceAsStream(path);
            byte[] countBytes = new byte[2];
            resourceAsStream.read(countBytes);
            int count;
            strings = new String[count = readShort(countBytes)];
            for (int index = 0; index < count; index++) {
                byte[] lengthBytes = new byte[2];
                resourceAsStream.read(lengthBytes);
                int length;
                byte[] chars = new byte[length = readShort(lengthBytes, 0)];
                resourceAsStream.read(chars);
                StringBuffer buffer;
                (buffer = new StringBuffer()).setLength(length);
                for (int pos = 0; pos < length; pos++) {
                    if (chars[pos] == 124) {
                        chars[pos] = 10;
                    } else if (chars[pos] == 94) {
                        chars[pos] = 1;
                    } else if (chars[pos] == 126) {
                        appendVersion = 1;
                        chars[pos] = 9;
                    }
                    buffer.setCharAt(pos, (char) chars[pos]);
                }
                strings[index] = buffer.toString();
                if (appendVersion != 0) {
                    strings[index] = new StringBuffer().append(strings[index])
                            .append(cGameMIDlet.instance.getAppProperty("MIDlet-Version")).toString();
                    appendVersion = 0;
                }
            }
            resourceAsStream.close();
        } catch (Exception e1) {}
        return strings;
    }

    // loads one stage per call, counting down from loadTotal
    public static final void loadResources() {
        if (loadCounter == loadTotal) {
            // Two off-screen buffers of 176 by 220 pixels, each with its own Graphics.
            backBuffer = Image.createImage(176, 220);
            backGraphics = backBuffer.getGraphics();
            secondBuffer = Image.createImage(176, 220);
            secondGraphics = secondBuffer.getGraphics();
            cardOrder = new int[52];
            slotVisited = new boolean[4];
            bonusUnlocked = new boolean[4];
            bonusUnlocked[0] = true;
            slotScores = new int[4];
            slotBets = new int[4];
            return;
        }
        if (loadCounter == loadTotal - 1) {
            // foundationPiles holds 4 piles of 13 two-byte entries, tableau 8 columns of 21, and
            // cards one two-byte entry for each of the 52 cards.
            foundationPiles = new byte[4][13][2];
            tableau = new byte[8][21][2];
            columnOffsets = new int[8];
            columnStarts = new byte[8];
            columnCounts = new byte[8];
            drawOrder = new byte[52];
            cards = new byte[52][2];
            foundations = new byte[4][2];
            selection = new byte[2];
            columnHeights = new byte[8];
            foundationTops = new byte[4];
            dialogData = new byte[1][3];
            touchStart = new int[2];
            touchEnd = new int[2];
            dragStart = new int[2];
            dragEnd = new int[2];
            velocity = new int[2];
            position = new int[2];
            return;
        }
        if (loadCounter == loadTotal - 2) {
            initData();
            return;
        }
        if (loadCounter == loadTotal - 3) {
            bigArrowsSprite = new SpriteSheet();
            bigArrowsSprite.load("/Resources/big_arrows", true, false);
            arrowsSprite = new SpriteSheet();
            arrowsSprite.load("/Resources/arrows", true, false);
            selectGameItems = new SpriteSheet();
            selectGameItems.load("/Resources/selectgame_items", true, false);
            cardVisible = new boolean[52];
            return;
        }
        if (loadCounter == loadTotal - 4) {
            hintBuffer = new byte[14];
            resetBoard();
            return;
        }
        if (loadCounter == loadTotal - 5) {
            loadProgress = 0;
            // 181 shorts read from 362 bytes, each built low byte first, the same order as
            // readShort.
            cosTable = new short[181];
            byte[] data = null;
            try {
                InputStream resourceAsStream = "a".getClass().getResourceAsStream("/Resources/cosin.bin");
                data = new byte[cosTable.length * 2];
                for (int index = 0; index < cosTable.length * 2; index++) {
                    data[index] = (byte) resourceAsStream.read();
                }
                resourceAsStream.close();
            } catch (Exception e1) {}
            System.gc();
            for (int index = 0; index <= 180; index++) {
                cosTable[index] = (short) ((data[2 * index + 1] & 0xff) << 8 | data[2 * index] & 0xff);
            }
            return;
        }
        if (loadCounter == loadTotal - 6) {
            applySettings((byte) 3);
            // Marks loading as finished once settings are applied.
            sessionState = 1;
            System.gc();
        }
    }

    /**
     * Returns the oldest queued key, or -9999 when the queue is empty. On screens marked in
     * bufferedStates the rest shift forward, so with [50, 56] it returns 50 and leaves [56]. On
     * other screens the whole queue is dropped, so 56 would be lost.
     */
    public static final synchronized int pollKey() {
        if (elapsedSeconds > 0) {
            int key = keyQueue[0];
            if (bufferedStates[screenState]) {
                for (int index = 1; index < elapsedSeconds; index++) {
                    keyQueue[index - 1] = keyQueue[index];
                }
                if (elapsedSeconds > 0) {
                    elapsedSeconds--;
                }
            } else {
                elapsedSeconds = 0;
            }
            return key;
        }
        return -9999;
    }

    /**
     * Synchronized like the other queue methods, so the count is read consistently with pushKey on
     * the event thread.
     */
    public static final synchronized boolean hasKey() {
        if (elapsedSeconds > 0) {
            return true;
        }
        return false;
    }

    public static final synchronized void clearKeyQueue() {
        elapsedSeconds = 0;
    }

    // maps codes 1..5 to the keypad keys 2, 8, 4, 6 and 5
    public static final synchronized void pushKey(int key) {
        if (elapsedSeconds < 2) {
            if (key == 2) {
                key = 56;
            }
            if (key == 1) {
                key = 50;
            }
            if (key == 3) {
                key = 52;
            }
            if (key == 4) {
                key = 54;
            }
            if (key == 5) {
                key = 53;
            }
            keyQueue[elapsedSeconds] = key;
            elapsedSeconds++;
        }
    }

    /**
     * Left empty so held keys produce no extra presses, and only keyPressed feeds the queue.
     */
    public final void keyRepeated(int i) {
    }

    /**
     * Negative device codes are made positive before any matching. Both key-sequence trackers are
     * checked on every press, and the key is queued afterwards in every case.
     */
    public final void keyPressed(int i) {
        if (i < 0 && i != 10) {
            i = -i;
        }

        // A finished sequence is reset here, on the next press after it completed.
        if (cheatStep1 == 6) {
            cheatStep1 = 0;
        }

        // key sequence 7-9-2-8-1-3
        if ((cheatStep1 == 0) && (i == '7') &&
                ((screenState == 2) || (screenState == 6) || (screenState == 7)) && (!hintsDisabled)) {
            cheatStep1 += 1;
        } else if ((cheatStep1 == 1) && (i == '9') &&
                ((screenState == 2) || (screenState == 6) || (screenState == 7)) && (!hintsDisabled)) {
            cheatStep1 += 1;
        } else if ((cheatStep1 == 2) && (i == '2') &&
                ((screenState == 2) || (screenState == 6) || (screenState == 7)) && (!hintsDisabled)) {
            cheatStep1 += 1;
        } else if ((cheatStep1 == 3) && (i == '8') &&
                ((screenState == 2) || (screenState == 6) || (screenState == 7)) && (!hintsDisabled)) {
            cheatStep1 += 1;
        } else if ((cheatStep1 == 4) && (i == '1') &&
                ((screenState == 2) || (screenState == 6) || (screenState == 7)) && (!hintsDisabled)) {
            cheatStep1 += 1;
        } else if ((cheatStep1 == 5) && (i == '3') &&
                ((screenState == 2) || (screenState == 6) || (screenState == 7)) && (!hintsDisabled)) {
            cheatStep1 += 1;

            // With difficulty 0 this is 52 * 3 = 156, multiplied by power(10, difficulty2).
            delay = 52 * costFactors[difficulty] * power(10, difficulty2);

            // The queue is cleared before switching to state 43, but the final '3' is still queued
            // by pushKey at the end of this method.
            clearKeyQueue();
            changeState((byte) 43);
        } else {
            cheatStep1 = 0;
        }

        if (cheatStep2 == 6)
            cheatStep2 = 0;

        // key sequence 1-3-8-2-7-9
        if ((cheatStep2 == 0) && (i == '1') && (screenState == 34)) {
            cheatStep2 += 1;
        } else if ((cheatStep2 == 1) && (i == '3') &&
                (screenState == 34)) {
            cheatStep2 += 1;
        } else if ((cheatStep2 == 2) && (i == '8') &&
                (screenState == 34)) {
            cheatStep2 += 1;
        } else if ((cheatStep2 == 3) && (i == '2') &&
                (screenState == 34)) {
            cheatStep2 += 1;
        } else if ((cheatStep2 == 4) && (i == '7') &&
                (screenState == 34)) {
            cheatStep2 += 1;
        } else if ((cheatStep2 == 5) && (i == '9') &&
                (screenState == 34)) {
            cheatStep2 += 1;

            // With the starting score of 100 this gives 10100, and redrawNeeded asks for the new
            // score to be drawn.
            score += 10000;
            redrawNeeded = 1;

            // Unlocks at most one slot per completed sequence, the lowest locked one whose
            // threshold the score has reached. At 10100, slot 1 (1000) unlocks the first time and
            // slot 2 (10000) the next time. Slot 3 needs 100000.
            for (int j = 1; j < 4; j++) {
                if ((!bonusUnlocked[j]) &&
                        (jackpotLimits[j] <= score)) {
                    awardBonus = true;
                    bonusUnlocked[j] = true;
                    bestSlot = ((byte) j);
                    break;
                }
            }
        } else {
            cheatStep2 = 0;
        }

        pushKey(i);
        // Any key press resets the idle count used by the effect code.
        idleTime = 0;
    }
}
