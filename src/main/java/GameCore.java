/*
 * Runs a card game on a MIDP GameCanvas. The constructor starts a game-loop thread and a
 * ResourceCache, and run() then steps input, paints and flushes each frame, spending at least 70
 * ms per frame while the canvas is not suspended. Almost all state lives in static fields shared
 * between that loop thread and the system event thread. keyPressed feeds a two-slot key queue
 * through synchronized methods, and pollInput drains it one key at a time or all at once,
 * depending on the screen. showNotify and hideNotify switch the loop on and off, empty the queue,
 * and save or resume the playing music track while moving some screens to a pause or menu screen.
 * Start-up is staged: loadStage runs one allocation or resource load per call, chosen by the
 * offset of loadStep from loadSteps.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameCore extends GameCanvas implements Runnable {
    public static int shakeOffset;
    public static boolean pauseShown = false;
    public static boolean actionPending = false;
    public static Image splashImage;
    public static int menuSelection = 0;
    public static int cursorIndex = 0;
    /**
     * Starts true, so run() does no frame work until initGame or showNotify clears it; hideNotify
     * and suspend set it again.
     */
    public static boolean suspended = true;
    /**
     * Once set, run() leaves its loop, stops the cache and destroys the app; showNotify also does
     * nothing while it is set.
     */
    public static boolean exiting = false;
    public static boolean running = true;
    public static byte lastState = 2;
    public static int bonusCount;
    public static String appVersion;
    public static boolean roundOver;
    public static boolean[] slotUnlocked = new boolean[4];
    /**
     * Allocated with two slots in the constructor; queueKey drops keys while both slots are full.
     */
    public static int[] inputQueue;
    public static int inputQueueSize = 0;
    public static int gameCounter;
    public static byte gameVersion;
    public static byte themeIndex;
    public static byte cursorX;
    public static byte cursorY;
    public static boolean newGame;
    public static byte unlockedLevel = 0;
    public static int[] themeColors = {171520, 10354688, 10387712, 14238};
    public static SpriteSheet[] themeSprites = new SpriteSheet[4];
    public static SpriteSheet backdropSprite = null;
    public static SpriteSheet arrowSprites;
    public static SpriteSheet characterSprite = null;
    public static boolean dealtBoard;
    public static boolean paused;
    public static boolean tutorialActive;
    public static boolean musicPlaying;
    public static int playTime;
    public static int moveCount;
    public static boolean hasSave;
    public static boolean unlockNotice;
    public static boolean exitRequested;
    public static boolean gameOver;
    public static boolean boardChanged;
    public static boolean hasSelection;
    public static boolean animationLock;
    public static boolean pauseRequested;
    public static boolean dragging;
    public static boolean cardsDealt;
    public static boolean cellRedrawPending;
    public static byte fromPile;
    public static byte defaultState;
    public static SpriteSheet particleSprite;
    public static SpriteSheet fontMiddle;
    public static SpriteSheet fontCaption;
    public static SpriteSheet fontSmall7;
    public static SpriteSheet casinoIconsSprite;
    public static SpriteSheet arrowSprite2;
    public static SpriteSheet buttonSprite;
    public static SpriteSheet badgeSprite;
    public static SpriteSheet arrowSprite;
    public static SpriteSheet fontPanel;
    public static SpriteSheet bigArrowSprite;
    public static SpriteSheet fontTiles;
    public static SpriteSheet gameSelectSprite;
    public static SpriteSheet digitSprite;
    public static SpriteSheet betSprite;
    public static SpriteSheet backgroundSprite;
    public static SpriteSheet backSprite;
    public static SpriteSheet casinoBackgroundSprite;
    public static SpriteSheet cardSprites;
    public static SpriteSheet cardRenderer;
    public static SpriteSheet dialogPanel;
    public static SpriteSheet chipSprite;
    public static SpriteSheet iconSprite;
    public static SpriteSheet frameSprite;
    public static AnimationPlayer croupierSprite;
    public static AnimationPlayer bonusAnimation;
    public static AnimationPlayer cursor;
    public static AnimationPlayer dealAnimation;
    public static AnimationPlayer winAnimation;
    public static AnimationPlayer chipAnimation;
    public static AnimationPlayer flipAnimation;
    public static AnimationPlayer moveAnimation;
    public static String[] labels;
    public static String[] menuLabels;
    public static byte colorScheme;
    public static Image background;
    public static Image backBuffer;
    public static Image backBuffer2;
    public static Graphics backGraphics;
    public static Graphics backGraphics2;
    /**
     * Indexed by track number, 0 to 18; currentTrack picks the entry and is -1 when no track is
     * active.
     */
    private static Player[] musicPlayers = new Player[19];
    static InputStream[] soundStreams = new InputStream[19];
    private static ResourceCache cache;
    static int currentTrack = -1;
    static long trackStartTime = 0L;
    static long trackPauseTime = 0L;
    public static int tickCount;
    public static int timerTicks;
    public static int menuPage;
    public static int itemCount;
    public static int pageCount;
    public static boolean quitting;
    public static boolean confirmShown;
    public static long lastTickTime;
    public static int totalWins;
    public static int totalGames;
    public static int[] statistics;
    public static int[][] layoutTable = {{58, 123, 75}, {58, 123, 75}, {55, 166, 23}, {55, 146, 43}, {65, 121, 70},
            {65, 146, 45}, {63, 146, 40}, {63, 96, 90}};
    public static int[] stakeLevels = {33, 66, 100, 200, 400, 800};
    public static int[] rowLimits = {5, 4, 4, 4, 3, 3, 2, 2};
    public static boolean[] faceUpFlags;
    public static boolean[] cellLocks;
    /**
     * Index 0 costs 0 and its cellLocks flag is set in loadStage, so the unlock loop in keyPressed
     * checks only indexes 1 to 3.
     */
    public static int[] priceTable = {0, 1000, 10000, 100000};
    public static int[] soundIds = {10, 11, 12, 9};
    public static int[] croupierOffsets = {83, 81, 85, 84};
    public static int bestScore;
    public static int[] bestScores = {0, 0, 0, 0, 0};
    public static int[] countByType;
    public static int[] themeCounts;
    public static byte betIndex;
    /**
     * Indexed by betIndex in the score set by the first key sequence in keyPressed.
     */
    public static int[] multipliers = {3, 4, 5, 6, 8, 10, 13, 16, 20};
    public static int[] baseAmounts = {10, 20, 35, 50, 65, 80, 100, 115, 135};
    public static int[] boardSizes = {200, 200, 330, 330};
    public static int[][] menuItems = {{18, 7, 147, 10, 8, 9, 19, 1, 2}, {3, 4, 5, 6}, {11, 12, 15, 8, 9, 19},
            {25, 26, 44, 27, 40, 100}, {16, 20, 21, 22, 23, 131, 43, 70, 100}, {11, 13}, {148, 149, 150, 151, 152},
            {25, 26, 44, 27, 100}};
    /**
     * Each pair is an inclusive start and end index, and the span of each pair equals the length
     * of the matching menuItems row: {0, 8} covers 9 entries, as does menuItems[0], and {9, 12}
     * covers 4, as does menuItems[1].
     */
    public static byte[][] menuRanges = {{0, 8}, {9, 12}, {13, 18}, {19, 24}, {25, 33}, {34, 35}, {36, 40}, {41, 45}};
    /**
     * Four runs of 13 ids, each run starting 16 after the previous one (1, 17, 33, 49), giving 52
     * entries; TILE_ID_END is one past the last id.
     */
    public static byte[] tileIds = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27,
            28, 29, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60,
            61};
    public static final byte TILE_ID_END = 62;
    public static byte[][] moveDeltas = {{0, 0}, {0, 0}, {0, -1}, {0, -1}, {0, -1}, {0, 0}, {0, 0}, {0, 0}};
    // Screens on which queued keys are kept one by one instead of being dropped together.
    public static final boolean[] validStates = {false, false, true, false, false, false, false, false, false, false, false,
            true, true, false, true, true, true, true, true, true, true, false, false, false, false, true, true, false,
            true, false, false, false, true, true, true, true, true, true, true, true, true, true, true, false, false,
            true, true, true, true, true, true, false, false, false, false, false, false, true};
    public static byte screenState;
    public static byte nextState;
    public static byte afterScreen;
    public static cGameMIDlet midlet;
    public static byte pendingScreen;
    public static byte focusIndex;
    public static byte lastSelection;
    public static byte[][] tiles;
    public static byte countdown;
    public static byte[][] cardData;
    public static byte hintsUsed;
    public static byte historyIndex;
    public static byte[] foundationCounts;
    public static byte[] stackHeight;
    public static boolean[] cardAvailable;
    public static byte[][] freeCells;
    public static byte[][] tableau;
    public static byte[][][] columns;
    public static byte boardLimit;
    public static byte[][][] foundations;
    public static byte[] dealtFlags;
    public static byte[] heldCards;
    public static byte emptyColumns;
    public static byte selectedCount;
    public static byte[] handTemp;
    public static byte wasteCount;
    public static byte stockCount;
    public static byte cursorIndex2;
    public static byte cursorColumn;
    public static byte cursorSlot;
    public static int[] cardPositions;
    public static int[] columnOffsets;
    public static byte[] columnCounts;
    public static byte[] bufferSlots;
    public static int dealCount;
    public static Random random;
    public static byte highlightIndex;
    public static int tickClock;
    public static int loadSteps;
    public static int loadStep;
    public static int idleFrames;
    public static byte selectionMode;
    public static byte autoPlayFlag;
    public static byte undoCount;
    public static byte drawCount;
    public static byte dealLevel;
    public static byte scoreDirty;
    public static byte shiftOn;
    public static byte drawEnabled;
    public static byte bonusFlag;
    public static byte animState;
    public static boolean endTurnFlag;
    public static byte handState;
    public static byte modeFlag;
    public static byte backupIndex;
    public static byte cursorCell;
    public static byte targetSlot;
    public static byte cursorRow;
    public static byte sourceRow;
    public static int cursorX2;
    public static int cursorY2;
    public static int targetX;
    public static int targetY;
    public static byte moveStep;
    public static int cameraX;
    public static int cameraY;
    public static int dragX;
    public static int dragY;
    public static int drawX;
    public static int drawY;
    public static int animX;
    public static int animY;
    public static byte hoverTarget;
    public static byte checkpoint;
    public static byte autoFlag;
    /**
     * Balance starts at 100; the second key sequence in keyPressed adds 10000 to it.
     */
    public static int money = 100;
    public static int score;
    public static int randomSeed;
    public static byte dealMode;
    public static int dragStartCell;
    public static byte attemptsLeft;
    public static byte needsRedraw;
    public static byte clearFlag;
    public static byte optionFlags;
    public static byte menuLevel;
    public static byte menuDepth;
    /**
     * Stays -1 until the last step of loadStage sets it to 1; hideNotify's screen 11 branch acts
     * only when it is 0.
     */
    public static byte drawMode = -1;
    public static String saveName;
    public static byte hintLevel = 0;
    public static int frameTick = 0;
    public static boolean menuOpen;
    public static boolean bgmOn;
    public static boolean autoPlay;
    public static boolean autoMove;
    public static int elapsed;
    public static boolean recyclesEnabled;
    public static int highScore;
    public static boolean soundOff;
    public static int lastScore = 0;
    public static int cardH;
    public static int baseOffset;
    public static int gapSmall;
    public static int gapLarge;
    public static int jitter;
    public static int boardY;
    public static int baseY;
    public static int gridX;
    public static int foundationY;
    public static int graceTicks;
    public static int bottomEdge;
    public static int arrowAnimTime;
    public static int delayTicks;
    public static long currentTime;
    public static long elapsedMs;
    public static RecordStore recordStore = null;
    public static byte[] saveData;
    public static byte[] cacheBuf;
    public static byte[] gamesRecord;
    public static byte[] backupBuffer;
    /**
     * Track to resume when the canvas is shown again, or -1 for none; hideNotify sets it and
     * showNotify consumes it.
     */
    public int pendingScene = -1;
    public static int lastRecord;
    /**
     * Progress, 0 to 6, through the two key sequences watched in keyPressed; reaching 6 means the
     * sequence just finished.
     */
    public static int cheatStep1 = 0;
    public static int cheatStep2 = 0;
    public static int[] directionSigns = {-1, -1, -1, -1, 1, 1};
    public static int[] stepSizes = {3, 3, 6};
    static int blinkState = 0;
    public static boolean firstRun = true;
    public static int confirmStep;
    public static final short[] DIALOG_SIZES = {110, 110};
    public static int lastRandom;
    public static byte cheatMode;
    public static int bonusPayout;
    public static int winStreak;
    public static int missCount;
    public static int bestStreak;
    public static String[] endLines = null;
    public static String[] textLines = new String[16];
    public static byte scrollDir;
    static boolean scrolling = false;
    public static int[] startX;
    public static int[] startY;
    public static int[] endX;
    public static int[] endY;
    public static int rangeStart;
    public static int rangeEnd;
    public static int[] speedX;
    public static int[] speedY;
    public static int moveIndex;
    public static boolean moveActive;
    public static int moveTicks;
    public static boolean ready;
    static long lastSoundTime = 0L;
    static int textHeight;
    static int textWidth;
    static int sparkleStep = 0;
    static int shakeX;
    static int shakeY;
    static int fadeAlpha;
    static int fadeTarget;
    static int fadeStep;
    static int fadeDelay;
    static int frameCounter = 0;
    static int menuScrollStart;
    static int idleCounter;
    /**
     * Holds 181 entries, filled from a resource during loadStage.
     */
    static short[] cosTable = null;
    static boolean autoMoved = false;
    private static int lastRenderFrame;
    private static int byteCount;
    private static long lastRenderTime;
    static int hintType = 0;
    static int animTick = 0;
    static int[] cardRise = null;
    static int lastSoundTick = 0;
    public static final int TILE_W = 20;
    public static int introTicks = -1;
    public static final int ARROW_STEP = 4;
    public static final int DIALOG_START_X = 10;
    static final int KEY_FIRE = 102;
    static final int DELAY_MS = 103;
    static final int[] GLOW_COLORS = {3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
    static final int[] ROW_BUFFER = new int[320];
    static final int PADDING = 10;
    static final int FONT_HEIGHT = 14;
    static final int HUD_HEIGHT = 20;
    static final int BORDER_WIDTH = 45;
    static final boolean DEBUG = false;
    static int frameSkip;

    /**
     * super(false) keeps key events flowing to keyPressed. The queue is allocated before any key
     * can arrive. The loop thread starts while suspended is still true, so it only yields until
     * initGame or showNotify clears the flag.
     */
    public GameCore() {
        super(false);
        setFullScreenMode(true);
        inputQueue = new int[2];
        new Thread(this).start();
        cache = new ResourceCache(this);
        cache.start();
    }

    /**
     * Returns at once if cGameMIDlet.paused is already set, so the body runs at most once until
     * that flag is cleared elsewhere. A failed background load is ignored and scene 1 is still
     * set.
     */
    public void showLogo() {
        if (cGameMIDlet.paused) {
            return;
        }

        if (suspended) {
            cGameMIDlet.paused = true;
            Display.getDisplay(cGameMIDlet.instance).setCurrent(this);
            try {
                background = Image.createImage("/Resources/g");
            } catch (Exception e1) {
            }

            setScene((byte) 1);
        }
        repaint();
    }

    /**
     * Clearing suspended restarts frame work in run(); the queue is emptied so that keys pressed
     * while hidden are not acted on.
     */
    protected void showNotify() {
        if (exiting) {
            return;
        }
        suspended = false;

        clearInput();
        inputQueueSize = 0;
        idleFrames = 0;

        // Redraws the bonus icon only once its animation exists.
        if (bonusAnimation != null) {
            paintBonusIcon((byte) 2);
        }

        // Resumes the track that hideNotify found playing, then clears the marker so it is not
        // replayed on the next show.
        if (pendingScene != -1) {
            playEffect(pendingScene);
            pendingScene = -1;
        }
    }

    public void suspend() {
        suspended = true;
    }

    /**
     * The playing track must be recorded before stopTrack runs, since stopping changes the
     * player's state. The switch then decides what the player sees on return: screen 2 goes to
     * scene 11 with a pause or menu target, some screens only raise actionPending, and others are
     * marked for a full redraw.
     */
    protected void hideNotify() {
        // Remember the track that was playing so it can be resumed in showNotify.
        if (currentTrack != -1 && musicPlayers[currentTrack] != null
                && musicPlayers[currentTrack].getState() == Player.STARTED) {
            pendingScene = currentTrack;
        } else {
            pendingScene = -1;
        }

        stopTrack(currentTrack, true);

        switch (screenState) {
            case 2:
                // When paused, the return target is screen 34 with menu level 5; otherwise it is
                // screen 13 with menu level 2.
                if (paused) {
                    pendingScreen = 34;
                    menuLevel = 5;
                } else {
                    pendingScreen = 13;
                    menuLevel = 2;
                }
                setScene((byte) 11);
                break;

            case 3:
                // Raises actionPending only while bit 8 of optionFlags is clear.
                if ((optionFlags & 8) == 0)
                    actionPending = true;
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
                actionPending = true;
                break;

            case 11:
                // Only when drawMode is 0 and menuLevel is 5 is screen 34 set as the return
                // target.
                if (drawMode == 0 && menuLevel == 5) {
                    pendingScreen = 34;
                    clearFlag = 1;
                }
                break;

            case 28:
                queueKey(KEY_NUM5);
                break;

            default:
                needsRedraw = 1;
                clearFlag = 1;
                break;
        }

        // The queue is emptied and suspended is set last, so the loop stops with no keys left
        // over.
        clearInput();
        inputQueueSize = 0;
        suspended = true;
    }

    /**
     * While suspended it only yields and does no frame work. Each frame records currentTime,
     * handles input, and paints through repaint plus serviceRepaints, so painting ends before the
     * next step. An exception from input handling is printed and the loop goes on.
     */
    public void run() {
        exiting = false;

        while (!exiting) {
            Thread.yield();
            if (suspended) {
                continue;
            }
            currentTime = System.currentTimeMillis();

            try {
                handleKeyPress();
            } catch (Exception e) {
                e.printStackTrace();
            }
            repaint();
            serviceRepaints();
            // Screen 1 paints without flushGraphics.
            if (screenState != 1) {
                flushGraphics();
            }
            // Keep each frame at least 70 ms long.
            while (System.currentTimeMillis() - currentTime < 70L)
                Thread.yield();
        }

        cache.stop();
        cGameMIDlet.instance.destroyApp(true);
    }

    /**
     * Counts elapsed down by one per call. When it falls below 1, tableau entries 23 down to 0 are
     * scanned, and any entry whose first byte has bit 2 set holds elapsed at 1; breaking out of
     * the labelled block ends the scan early. For example, elapsed 1 becomes 0, but if
     * tableau[5][0] is 6, elapsed goes back to 1.
     */
    public static void updateStrikeTimer() {
        loop:
        {
            elapsed--;

            if (elapsed < 1) {
                for (int i = 23; i >= 0; i--) {
                    if ((tableau[i][0] & 2) == 2) {
                        elapsed = 1;
                        break loop;
                    }
                }
            }
        }
        // Runs after the scan, so when wasteCount equals stockCount the result is 0 even if an
        // entry held it at 1.
        if (wasteCount == stockCount) {
            elapsed = 0;
        }
    }

    /**
     * Clears suspended so the loop thread starts working. Any exception skips the remaining steps
     * silently, so a failed font load leaves labels null and scene 21 unset.
     */
    public static void initGame(cGameMIDlet g) {
        midlet = g;
        suspended = false;

        appVersion = midlet.getAppProperty("MIDlet-Version");

        try {
            fontCaption = new SpriteSheet("/Resources/font_small");
            fontCaption.setLineSpacing(2);
            labels = loadStringTable("/Resources/s");
            setScene((byte) 21);
        } catch (Exception e) {
        }
    }

    /**
     * Combines two bytes as an unsigned little-endian 16-bit value: {0x34, 0x12} gives 0x1234
     * (4660). The & 0xff masks stop sign extension, so {(byte) 0xFF, 0} gives 255, not -1.
     */
    public static int readShortLe(byte[] r) {
        return r[0] & 0xff | (r[1] & 0xff) << 8;
    }

    public static int readShortLeAt(byte[] r, int off) {
        return r[off] & 0xff | (r[off + 1] & 0xff) << 8;
    }

    /**
     * Reads a 2-byte little-endian count, then for each string a 2-byte little-endian length
     * followed by that many bytes. Each byte becomes one char with no charset decoding. On any
     * exception the table built so far is returned: null if the count was never read, or an array
     * with null tail entries.
     */
    public static String[] loadStringTable(String name) {
        String[] v = null;
        int i, j, l;
        byte[] d;
        byte[] n;
        boolean hasVersion = false;
        try {
            // name.getClass() is String.class, so the absolute resource path is resolved from the
            // classpath root.
            InputStream is = name.getClass().getResourceAsStream(name);
            byte[] b2 = new byte[2];
            is.read(b2);
            int size = readShortLe(b2);
            v = new String[size];
            for (i = 0; i < size; i++) {
                n = new byte[2];
                is.read(n);
                l = readShortLeAt(n, 0);
                d = new byte[l];
                is.read(d);
                StringBuffer s = new StringBuffer();
                // Pre-sizing lets setCharAt write every index directly.
                s.setLength(l);
                for (j = 0; j < l; j++) {
                    // '|' becomes a newline and '^' becomes char 1. '~' becomes a tab and also
                    // makes the whole string get the MIDlet-Version property appended, so the
                    // bytes "v~" give "v\t" followed by the version.
                    if (d[j] == '|') {
                        d[j] = (byte) '\n';
                    } else if (d[j] == '^') {
                        d[j] = (byte) 1;
                    } else if (d[j] == '~') {
                        hasVersion = true;
                        d[j] = (byte) '\t';
                    }

                    s.setCharAt(j, (char) d[j]);
                }
                v[i] = s.toString();
                if (hasVersion) {
                    v[i] = v[i] + cGameMIDlet.instance.getAppProperty("MIDlet-Version");
                    // Reset per string so the version is appended only to strings that contained
                    // '~'.
                    hasVersion = false;
                }
            }
            is.close();

            is = null;

        } catch (Exception e) {
        }

        return v;
    }

    // Performs one loading step, chosen by how far loadStep is below loadSteps.
    public static void loadStage() {
        if (loadStep == loadSteps) {

            // Both off-screen buffers are 176 by 220.
            backBuffer = Image.createImage(176, 220);
            backGraphics = backBuffer.getGraphics();

        } else if (loadStep == loadSteps - 1) {

            backBuffer2 = Image.createImage(176, 220);
            backGraphics2 = backBuffer2.getGraphics();

        } else if (loadStep == loadSteps - 2) {

            cardPositions = new int[52];

            faceUpFlags = new boolean[4];
            cellLocks = new boolean[4];
            // Slot 0 starts flagged, matching its price of 0 in priceTable.
            cellLocks[0] = true;

            countByType = new int[4];
            themeCounts = new int[4];
            statistics = new int[6];

        } else if (loadStep == loadSteps - 3) {

            fontMiddle = new SpriteSheet("/Resources/font_middle");

        } else if (loadStep == loadSteps - 4) {

            fontMiddle.buildImages(0, 0, -1, -1);

        } else if (loadStep == loadSteps - 5) {

            fontMiddle.buildImages(2, 0, -1, -1);

        } else if (loadStep == loadSteps - 6) {

            fontMiddle.buildImages(3, 0, -1, -1);

        } else if (loadStep == loadSteps - 7) {

            fontMiddle.buildImages(4, 0, -1, -1);
            fontMiddle.pieceData[1] = -1;

        } else if (loadStep == loadSteps - 8) {

            // Board arrays are allocated once here with fixed bounds, for example eight columns of
            // up to 21 two-byte entries and 52 tableau entries.
            foundations = new byte[4][13][2];
            columns = new byte[8][21][2];
            columnOffsets = new int[8];
            columnCounts = new byte[8];
            bufferSlots = new byte[8];

            dealtFlags = new byte[52];

            tableau = new byte[52][2];
            freeCells = new byte[4][2];
            handTemp = new byte[2];

        } else if (loadStep == loadSteps - 9) {

            fontSmall7 = new SpriteSheet("/Resources/font_small_7");

        } else if (loadStep == loadSteps - 10) {

            stackHeight = new byte[8];
            foundationCounts = new byte[4];

            cardData = new byte[1][3];

            startX = new int[2];
            startY = new int[2];
            endX = new int[2];
            endY = new int[2];
            speedX = new int[2];
            speedY = new int[2];

        } else if (loadStep == loadSteps - 11) {

            loadMenuImages();

        } else if (loadStep == loadSteps - 12) {

            bigArrowSprite = new SpriteSheet();
            bigArrowSprite.loadSprite("/Resources/big_arrows", true, false);

        } else if (loadStep == loadSteps - 13) {

            arrowSprite = new SpriteSheet();
            arrowSprite.loadSprite("/Resources/arrows", true, false);

        } else if (loadStep == loadSteps - 14) {

            gameSelectSprite = new SpriteSheet();
            gameSelectSprite.loadSprite("/Resources/selectgame_items", true, false);
            cardAvailable = new boolean[52];

        } else if (loadStep == loadSteps - 15) {

            // heldCards must exist before loadRecords runs in this step.
            heldCards = new byte[14];

            loadRecords();

        } else if (loadStep == loadSteps - 16) {
            tickClock = 0;
            cosTable = new short[181];
            InputStream is = null;
            byte[] value = null;
            try {
                is = "a".getClass().getResourceAsStream("/Resources/cosin.bin");
                value = new byte[cosTable.length * 2];
                for (int i = 0; i < cosTable.length * 2; i++) {
                    value[i] = (byte) is.read();
                }
                is.close();
                is = null;
            } catch (Exception e) {
            }
            System.gc();
            // Table entries are little-endian 16-bit values.
            for (int ii = 0; ii <= 180; ii++) {
                // The low byte comes first: the pair 0x00, 0x40 gives 0x4000 (16384).
                cosTable[ii] = (short) (((((value[2 * ii + 1]) & 0xff)) << 8) | ((value[2 * ii]) & 0xff));
            }

        } else if (loadStep == loadSteps - 17) {
            // Last loading step; it also sets drawMode to 1.
            loadGameRecords((byte) 3);

            drawMode = 1;

            System.gc();
        }
    }

    /**
     * Returns the head key, or -9999 when the queue is empty. Synchronized with queueKey because
     * keys arrive on the event thread. Where validStates[screenState] is false, the rest of the
     * queue is dropped: with [KEY_NUM2, KEY_NUM5] it returns KEY_NUM2 and leaves the queue empty.
     * Where it is true, the remaining keys shift down and KEY_NUM5 stays queued.
     */
    public static synchronized int pollInput() {
        if (inputQueueSize > 0) {
            int key = inputQueue[0];
            if (!validStates[screenState])
                inputQueueSize = 0;
            else {
                for (int i = 1; i < inputQueueSize; i++) {
                    inputQueue[i - 1] = inputQueue[i];
                }
                if (inputQueueSize > 0) inputQueueSize--;
            }
            return key;
        }

        return -9999;
    }

    /**
     * Check if there's input in the queue.
     *
     * @return true if input available, false otherwise
     */
    public static synchronized boolean hasInput() {
        return (inputQueueSize > 0);
    }

    /**
     * Clear the input queue.
     */
    public static synchronized void clearInput() {
        inputQueueSize = 0;
    }

    /**
     * Queue a key press.
     *
     * @param keyCode the key code to queue
     */
    public static synchronized void queueKey(int keyCode) {
        // Holds at most two keys; extra presses are lost until pollInput frees a slot. keyPressed
        // makes negative codes positive first, so raw codes -1 to -5 arrive here as 1 to 5 and are
        // mapped.
        if (inputQueueSize < 2) {
            // Direction and fire key codes are mapped to the matching number keys.
            if (keyCode == 2) {
                keyCode = KEY_NUM8;
            }
            if (keyCode == 1) {
                keyCode = KEY_NUM2;
            }
            if (keyCode == 3) {
                keyCode = KEY_NUM4;
            }
            if (keyCode == 4) {
                keyCode = KEY_NUM6;
            }
            if (keyCode == 5) {
                keyCode = KEY_NUM5;
            }
            inputQueue[inputQueueSize] = keyCode;
            inputQueueSize++;
        }
    }

    /**
     * Empty, so a held key counts as a single press.
     */
    public void keyRepeated(int keyCode) {
    }

    public void keyPressed(int keyCode) {
        // Negative codes are made positive before any sequence matching and queuing.
        if (keyCode < 0 && keyCode != 10) keyCode = -keyCode;

        // A finished sequence restarts from 0, so the next press can begin it again.
        if (cheatStep1 == 6) {
            cheatStep1 = 0;
        }

        // Typing 7-9-2-8-1-3 while playing sets a high score.
        if (cheatStep1 == 0 && keyCode == KEY_NUM7 && (screenState == 2 || screenState == 6 || screenState == 7)
                && (!paused)) {
            cheatStep1++;

        } else if (cheatStep1 == 1 && keyCode == KEY_NUM9 && (screenState == 2 || screenState == 6 || screenState == 7)
                && (!paused)) {
            cheatStep1++;

        } else if (cheatStep1 == 2 && keyCode == KEY_NUM2 && (screenState == 2 || screenState == 6 || screenState == 7)
                && (!paused)) {
            cheatStep1++;

        } else if (cheatStep1 == 3 && keyCode == KEY_NUM8 && (screenState == 2 || screenState == 6 || screenState == 7)
                && (!paused)) {
            cheatStep1++;

        } else if (cheatStep1 == 4 && keyCode == KEY_NUM1 && (screenState == 2 || screenState == 6 || screenState == 7)
                && (!paused)) {
            cheatStep1++;

        } else if (cheatStep1 == 5 && keyCode == KEY_NUM3 && (screenState == 2 || screenState == 6 || screenState == 7)
                && (!paused)) {
            cheatStep1++;
            // With betIndex 0 this is 52 * 3 = 156 times power(10, themeIndex).
            score = (52 * multipliers[betIndex] * power(10, themeIndex));
            // The queue is emptied here, but the final 3 is still queued at the end of the method.
            clearInput();
            setScene((byte) 43);

        } else
            cheatStep1 = 0;

        if (cheatStep2 == 6) {
            cheatStep2 = 0;
        }

        // Typing 1-3-8-2-7-9 on screen 34 adds money and unlocks the first affordable locked item.
        if (cheatStep2 == 0 && keyCode == KEY_NUM1 && screenState == 34) {
            cheatStep2++;
        } else if (cheatStep2 == 1 && keyCode == KEY_NUM3 && screenState == 34) {
            cheatStep2++;
        } else if (cheatStep2 == 2 && keyCode == KEY_NUM8 && screenState == 34) {
            cheatStep2++;
        } else if (cheatStep2 == 3 && keyCode == KEY_NUM2 && screenState == 34) {
            cheatStep2++;
        } else if (cheatStep2 == 4 && keyCode == KEY_NUM7 && screenState == 34) {
            cheatStep2++;
        } else if (cheatStep2 == 5 && keyCode == KEY_NUM9 && screenState == 34) {
            cheatStep2++;
            // Raises the balance by 10000 and marks for redraw. It then flags the first slot from
            // 1 to 3 whose cellLocks flag is false and whose price the new balance covers, at most
            // one per sequence. For example, 100 becomes 10100, which covers slots 1 and 2, but
            // only slot 1 is taken if its flag is false.
            money += 10000;
            clearFlag = 1;
            for (int i = 1; i < 4; i++) {
                if (!cellLocks[i]
                        && priceTable[i] <= money) {

                    unlockNotice = true;
                    cellLocks[i] = true;
                    unlockedLevel = (byte) i;

                    break;
                }
            }
            // Queues the final key itself and returns early, so the shared tail below does not
            // queue it twice.
            queueKey(keyCode);

            animTick = 0;
            return;
        } else {
            cheatStep2 = 0;
        }

        queueKey(keyCode);

        // Every press resets animTick to 0.
        animTick = 0;
    }
}
