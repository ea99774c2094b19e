/*
 * Runs a card game on a MIDP GameCanvas. The constructor starts a game-loop thread and a
 * TaskQueue (the sound worker), and run() then steps input, paints and flushes each frame, spending at least 70
 * ms per frame while the canvas is not suspended. Almost all state lives in static fields shared
 * between that loop thread and the system event thread. keyPressed feeds a two-slot key queue
 * through synchronized methods, and pollInput drains it one key at a time or all at once,
 * depending on the screen. showNotify and hideNotify switch the loop on and off, empty the queue,
 * and save or resume the playing music track while moving some screens to a pause or menu screen.
 * Start-up is staged: loadStage runs one allocation or resource load per call, chosen by the
 * offset of loadStep from loadSteps.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public class GameCore extends GameCanvas implements Runnable {
    /**
    * Offset used by paintVoidTimer for the croupier slide: it runs from 0 down to -30 while
    * sliding out and back up to 0 while sliding in.
    */
    public static int frameCount;
    public static boolean pauseShown = false;
    /**
     * When set while play (state 2) is painted, the play case opens the pause menu (state 11) and
     * clears the flag. The code also clears it on entering states 28, 31, 33 and 45, so a stale
     * request does not reopen the menu later.
     */
    public static boolean actionPending = false;
    public static Image splashImage;
    /**
     * First list row drawn by the scrolling menu list on level 0; paintMenu recomputes it on every
     * paint from the current selection.
     */
    public static int menuSelection = 0;
    /**
     * Recomputed in the menu states as menuItem minus the first item of the current rangeTable
     * row. Zero hides the up arrow, and the row's width hides the down arrow.
     *
     * Selected row on level 0, relative to the first menuItem of that level in rangeTable.
     */
    public static int cursorIndex = 0;
    /**
     * Starts true, so run() does no frame work until initGame or showNotify clears it; hideNotify
     * and suspend set it again.
     */
    public static volatile boolean suspended = true;
    /**
     * Once set, run() leaves its loop, stops the sound queue and destroys the app; showNotify also
     * does nothing while it is set.
     */
    public static volatile boolean exiting = false;
    /**
    * Starts true. State 11 clears it after reading it, so the sound check there only passes on a
    * later entry into state 11.
    */
    public static boolean running = true;
    /**
     * Screen to come back to. Resume items 13 and 34 copy it straight into screenState, screen 33
     * tests it for 31 and screen 56 tests it for 46. It starts at 2.
     *
     * Starts at 2, so the first restartGame call takes its full reset branch; any other value
     * makes restartGame copy it into screenState and set it back to 2.
     *
     * Read after several states end to choose where to go next: 31 leads state 33 on to the next
     * level, 36 sends a won round back to play, and 28, 26 and 46 steer the menu loader in state
     * 45.
     */
    public static byte lastState = 2;
    public static int bonusCount;
    public static String appVersion;
    public static boolean gameOver2;
    /**
     * Indexed by gameMode-9. Screen 30 starts its step counter only when the entry for the
     * current scheme is true, and both progress resets set all four entries true.
     *
     * Indexed by gameMode - 9, so gameMode must be 9 to 12 wherever it is used. Loading state 30
     * clears the entry once the key help has been shown for that mode.
     *
     * One flag per slot index 0..3, all set to true when the save store is first created.
     *
     * Stored inverted in record 1: a locked slot is written as 1, an unlocked one as 0.
     */
    public static boolean[] slotUnlocked = new boolean[4];
    /**
     * Allocated with two slots in the constructor; queueKey drops keys while both slots are full.
     */
    public static int[] inputQueue;
    public static int inputQueueSize = 0;
    public static int gameCounter;
    /**
     * Screen 41 takes one off this count when the swap is cancelled with input 6.
     */
    public static byte gameVersion;
    /**
    * Values of gameMode that switch on variant rules. 9 lets an empty column take only kings
    * and lets waste auto-moves repeat. 10 lets any stack drop on the waste, with scoring. 12
    * skips layoutColumn and limits waste auto-moves through attemptsLeft.
    */
    private static final byte CS_PERPETUAL_MOTION = 9;
    private static final byte CS_TIME_TRAVELER = 10;
    private static final byte CS_CRUEL = 12;
    /**
     * Theme 0 to 3. Every stake and money threshold scales with power(10, themeIndex), and screen
     * 34 wraps this value at both ends.
     *
     * Indexes croupierOffsets and picks the croupier resource and background palette, so it must
     * stay within 0..3.
     */
    public static byte themeIndex;
    /**
     * A value of 0 asks for a random unlocked theme when a new game starts; a value k above 0
     * fixes the theme at k-1. It is set by theme menu entries 36 to 40 and cleared to 0 by the
     * progress resets.
     */
    public static byte cursorX;
    public static byte cursorY;
    public static boolean newGame;
    /**
     * Set to the chosen themeIndex when screen 34 confirms, and zeroed by menu item 1 and by both
     * progress resets.
     *
     * Chooses which casinoImages entry state 56 draws.
     */
    public static byte unlockedLevel = 0;
    /**
     * Background fill color for each themeIndex, passed straight to Graphics.setColor in
     * drawBackground.
     */
    public static int[] scoreSteps = {171520, 10354688, 10387712, 14238};
    /**
     * One sheet per casino, indexed by themeIndex. State 34 draws it with palette 0 when the
     * casino is unlocked and palette 1 when it is locked.
     */
    public static SpriteSheet[] casinoImages = new SpriteSheet[4];
    /**
     * Created and loaded on first use in state 44; after that the same sheet is reused.
     */
    public static SpriteSheet jackpotSprite = null;
    /**
     * Loaded on demand in loading state 30 when the key help is shown, and set back to null when
     * that state finishes.
     */
    public static SpriteSheet keysSprite;
    /**
     * Created and loaded on first use in state 54.
     */
    public static SpriteSheet splashSprite = null;
    public static boolean fireHeld;
    public static boolean tutorialActive;
    public static boolean musicPlaying;
    public static boolean fireHeld2;
    public static int playTime;
    public static int moveCount;
    public static boolean showHint;
    public static boolean exitRequested;
    public static boolean exitPending;
    public static boolean gameOver;
    public static boolean levelDone;
    public static boolean movingBack;
    public static boolean forceNext;
    public static boolean pauseRequested;
    public static boolean dragging;
    public static boolean cardsDealt;
    /**
     * When set, paintTrackRow repaints only the area around the end of one row instead of the
     * whole row, then clears the flag.
     */
    public static boolean cellRedrawPending;
    public static boolean blocked;
    public static boolean menuToggle;
    public static byte nextTarget;
    public static byte defaultState;
    public static SpriteSheet hudSprite;
    public static SpriteSheet mainFont;
    public static SpriteSheet smallFont;
    public static SpriteSheet fontSmall;
    public static SpriteSheet cardIcons;
    public static SpriteSheet backdropSprite;
    public static SpriteSheet characterSprite;
    public static SpriteSheet particleImage;
    public static SpriteSheet arrowSprite2;
    public static SpriteSheet buttonSprite;
    public static SpriteSheet casinoArrows;
    public static SpriteSheet fontPanel;
    public static SpriteSheet fontTiles;
    public static SpriteSheet digitSprite;
    public static SpriteSheet betImage;
    public static SpriteSheet backgroundImage;
    public static SpriteSheet backSprite;
    public static SpriteSheet casinoIconsImage;
    public static SpriteSheet casinoFrame;
    public static SpriteSheet panelSprite;
    public static SpriteSheet cardSprite;
    public static SpriteSheet cardRenderer;
    public static SpriteSheet arrowSprite;
    public static SpriteSheet dialogPanel;
    public static AnimationPlayer armSprite;
    public static AnimationPlayer croupierSprite;
    public static AnimationPlayer pointerSprite;
    public static AnimationPlayer animA;
    public static AnimationPlayer optionsScreen;
    public static AnimationPlayer coinAnim;
    public static AnimationPlayer messageAnim;
    public static AnimationPlayer moveAnimation;
    /**
     * Display strings looked up by fixed index, e.g. texts[35] is the loading caption drawn under
     * every progress bar.
     */
    public static String[] labels;
    /**
     * Filled in tutorial loading state 29 from the "/Resources/t" resource.
     */
    public static String[] menuLabels;
    /**
     * Holds 9 to 12, copied from menu items 9 to 12, so subtracting 9 gives an index for the
     * four-entry arrays bestTimes and slotUnlocked. Schemes 10 and 12 turn off the direct column
     * actions of codes 1/50 and 2/56 on the game screen.
     *
     * Game variant, from 9 to 12. It chooses the deal routine in state 3 and indexes slotUnlocked.
     * Mode 10 adds the deck and the 52-played win rule, and mode 12 uses the build animations and
     * its own win and blocked tests.
     */
    public static byte gameMode;
    public static Image gameImage;
    /**
     * Target of every drawing call through bufferGraphics. The end of paint copies it to the
     * screen.
     */
    public static Image backBuffer;
    public static Image backBuffer2;
    public static Graphics bufferGraphics;
    public static Graphics backGraphics2;
    /**
     * Indexed by track number, 0 to 18; currentPlayer picks the entry and is -1 when no track is
     * active.
     *
     * One Player slot per track id 0 to 18; a slot stays filled while a track is only stopped, and
     * becomes null once stopTrack fully releases it.
     */
    private static Player[] musicPlayers = new Player[19];
    static InputStream[] musicStreams = new InputStream[19];
    private static TaskQueue soundQueue;
    /**
     * Starts at -1 and is passed unchanged to every stopTrack call.
     *
     * Starts at -1 and is passed to stopTrack when a round won from state 36 is recorded.
     *
     * Minus one means no track; stopTrack's full release resets it to that value.
     */
    static int currentPlayer = -1;
    static long lastSoundTime = 0L;
    static long lastTick = 0L;
    /**
     * Scroll start: screen 12 moves it one line at a time, screen 14 in steps of 4.
     */
    public static int menuCursor;
    /**
     * Intro page, 0 or 1, in state 42. It picks texts[102 + themeIndex*2 + introPage] and the
     * matching colorTable row.
     */
    public static int introPage;
    public static int menuPage;
    public static int itemCount;
    public static int pageCount;
    public static boolean undoPending;
    public static boolean confirmShown;
    public static long elapsedTime;
    public static int bobDirection;
    /**
     * Added to the down scroll arrow's y and subtracted from the up arrow's y, so the two arrows
     * move in opposite directions.
     */
    public static int bobOffset;
    public static int[] statistics;
    /**
     * One row per casino and intro page, indexed themeIndex*2 + introPage: eight rows for four
     * casinos times two pages. The three values are passed to drawButton as the banner colour
     * arguments.
     */
    public static int[][] colorTable = {{58, 123, 75}, {58, 123, 75}, {55, 166, 23}, {55, 146, 43}, {65, 121, 70},
            {65, 146, 45}, {63, 146, 40}, {63, 96, 90}};
    /**
     * Percentage thresholds used by `drawEndScreen` to pick `bestStreak`.
     */
    public static int[] percentSteps = {33, 66, 100, 200, 400, 800};
    /**
     * Page counts for the info screens, indexed by menuLevel-11; hudMode may go up to the entry
     * minus one.
     *
     * Page counts for menu levels 11 through 17, indexed by menuLevel - 11; the right badge hides
     * once hudMode reaches the count minus one.
     */
    public static int[] ammoCounts = {5, 4, 4, 4, 3, 3, 2, 2};
    /**
     * Per casino. A win at a casino whose entry is false goes through intro state 42 before the
     * bet screen.
     */
    public static boolean[] faceUpFlags;
    /**
     * True entries are themes the player may pick. Menu entry 36+k checks entry k-1, and the
     * random theme pick counts the true entries. The resets clear entries 1 to 3 but never entry
     * 0.
     *
     * Per casino. A false entry makes state 34 show the lock message and the priceTable price.
     *
     * Read by level 6 for entries 1 to 4 as cellLocks[row - 1]: a true entry uses the normal
     * palettes 2 and 3, a false one palette 1, and the first false entry caps the selection.
     */
    public static boolean[] cellLocks;
    /**
     * Index 0 costs 0 and its cellLocks flag is set in loadStage, so the unlock loop in keyPressed
     * checks only indexes 1 to 3.
     *
     * Unlock price shown on the locked-casino screen, e.g. casino 2 shows "10000$".
     *
     * Money needed to unlock `cellLocks` entries 1 to 3.
     */
    public static int[] priceTable = {0, 1000, 10000, 100000};
    /**
     * Minus 9 gives the casinoArrows palette for each casino: 10, 11, 12, 9 become 1, 2, 3, 0.
     */
    public static int[] soundIds = {10, 11, 12, 9};
    /**
     * Subtracted from 220 in loadStageImages stage 6 to get the croupier's y position; one entry
     * per themeIndex.
     */
    public static int[] croupierOffsets = {83, 81, 85, 84};
    public static int charIndex;
    /**
     * Cleared on reset: all five entries on screen 26, only the first four on screen 37.
     */
    public static int[] bestScores = {0, 0, 0, 0, 0};
    /**
     * Indexed by gameMode-9 and incremented when an ending is confirmed on screen 39.
     */
    public static int[] bestTimes;
    public static int[] gamesWon;
    /**
     * Bet step from 0 to 8, one per baseAmounts entry. It is reset to 0 after each win.
     */
    public static byte betIndex;
    /**
     * Indexed by betIndex in the score set by the first key sequence in keyPressed.
     *
     * Scoring base for each level. Every score change is multipliers[level] times power(10,
     * themeIndex), so level must stay within 0..8.
     *
     * Per-level cost and stake; both are scaled by 10^`themeIndex` wherever they are used.
     *
     * Points per card for each bet level. A card is worth multipliers[betIndex] * power(10,
     * themeIndex), and the same product is added or removed on every foundation or stock change.
     */
    public static int[] multipliers = {3, 4, 5, 6, 8, 10, 13, 16, 20};
    // Index of currently selected bet
    /**
     * Stake table for betIndex 0 to 8. The amount actually charged is the entry times power(10,
     * themeIndex), and entry 0 also decides whether a game may start.
     *
     * Bet at step betIndex is baseAmounts[betIndex] * 10^themeIndex. For example, betIndex 2 at
     * casino 1 gives 35 * 10 = 350.
     */
    public static int[] baseAmounts = {10, 20, 35, 50, 65, 80, 100, 115, 135};
    /**
     * Divisors for the bonus, indexed by `gameMode - 9`.
     */
    public static int[] boardSizes = {200, 200, 330, 330};
    public static int[][] menuItems = {{18, 7, 147, 10, 8, 9, 19, 1, 2}, {3, 4, 5, 6}, {11, 12, 15, 8, 9, 19},
            {25, 26, 44, 27, 40, 100}, {16, 20, 21, 22, 23, 131, 43, 70, 100}, {11, 13}, {148, 149, 150, 151, 152},
            {25, 26, 44, 27, 100}};
    /**
     * Each pair is an inclusive start and end index, and the span of each pair equals the length
     * of the matching menuItems row: {0, 8} covers 9 entries, as does menuItems[0], and {9, 12}
     * covers 4, as does menuItems[1].
     *
     * One row per menuLevel holding that menu's first and last menuItem. For example, menuLevel 2 covers
     * items 13 to 18, which is why the play state opens it at item 13.
     *
     * Inclusive first and last menuItem values for each menu level; menuItem minus the first value
     * gives the row, and last minus first gives the last row index used for scrolling.
     */
    // First and last menu item of each menu level
    public static byte[][] rangeTable = {{0, 8}, {9, 12}, {13, 18}, {19, 24}, {25, 33}, {34, 35}, {36, 40}, {41, 45}};
    /**
     * Four runs of 13 ids, each run starting 16 after the previous one (1, 17, 33, 49), giving 52
     * entries; TILE_ID_END is one past the last id.
     */
    public static byte[] tileIds = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27,
            28, 29, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60,
            61};
    public static final byte TILE_ID_END = 62;
    /**
    * Jiggle offsets for the cursor, as {x, y} pairs. paintSoftKeys indexes this table with
    * (tickCount >> 2) & 7, so each pair lasts four ticks and the pattern repeats every 32 ticks.
    */
    public static byte[][] moveDeltas = {{0, 0}, {0, 0}, {0, -1}, {0, -1}, {0, -1}, {0, 0}, {0, 0}, {0, 0}};
    // Screens on which queued keys are kept one by one instead of being dropped together.
    public static final boolean[] validStates = {false, false, true, false, false, false, false, false, false, false, false,
            true, true, false, true, true, true, true, true, true, true, false, false, false, false, true, true, false,
            true, false, false, false, true, true, true, true, true, true, true, true, true, true, true, false, false,
            true, true, true, true, true, true, false, false, false, false, false, false, true};
    /**
     * Picks the branch of handleKeyPress that handles the next code. Besides setState, it is
     * assigned directly on resume and after screen 14.
     *
     * Current state, dispatched by paint. It is changed through setState.
     */
    public static byte screenState;
    /**
     * Value handed to the next screen: screen 14 copies it into menuLevel, and it is also set
     * before screen 45.
     */
    public static byte nextState;
    public static byte pendingScreen;
    public static GloftPSOL midlet;
    /**
     * Global item number. While the player navigates it stays within rangeTable[menuLevel], and
     * the confirm switch on screen 11 acts on its value.
     */
    public static byte menuItem;
    public static byte tutorialStep;
    public static byte stepCount;
    /**
     * Tutorial script. Row tutorialStep is the current step: column 0 holds its kind (1, 2 or 3 are
     * handled) and column 2 holds the code expected by a kind-2 step.
     *
     * Per-row entries read while paused: index 1 selects a menuLabels string (-1 means none), and
     * index 0 equal to 3 adds an extra note line.
     *
     * Tutorial script loaded by loadTutorial: row i holds a step type in [0] and its operands in
     * [1..4].
     */
    public static byte[][] mapData;
    public static byte cardsToMove;
    /**
     * One row per logged move, written by handleSelect at historyIndex as {source cell, target cell,
     * heldCount} just before pushHistory is called.
     *
     * Each record is three bytes. tryAutoMove writes cell 72 as both entries and 0 or 1 for the
     * animation it ran, then calls pushHistory.
     *
     * Each entry holds a target pile in [0], a source pile in [1] and a delay in [2], which
     * undoMove passes to startMove in the order source, target, delay.
     */
    public static byte[][] moveHistory;
    public static byte hintsUsed;
    public static byte historyIndex;
    /**
     * Card count per foundation; moveCursor case 7 reads that foundation's top card at index count
     * - 1.
     *
     * Cards on each foundation and in each tableau column; the top card sits at count - 1.
     */
    public static byte[] foundationCounts;
    /**
     * Card count per tableau column; a count of 0 marks an empty column for handleSelect and
     * handleAction.
     */
    public static byte[] columnCounts;
    /**
    * One entry per card id 0..51, true while the card is still in the deck pickRandomCard draws
    * from; undealtCount holds the number of true entries.
    */
    public static boolean[] cardAvailable;
    /**
     * Bit 0 of freeCells[i][0] is what the free-cell scanners test: set for findPrevFreeColumn and
     * findNextFreeColumn, clear for the two Blocked variants.
     *
     * Four slots, each a flag byte in [0] and a card byte in [1]. autoMove reads them only when
     * gameMode is 11 and addresses slot n as pile code 74 + n.
     */
    public static byte[][] freeCells;
    /**
     * Waste pile as [index][0] flags and [index][1] card. Live entries run from 0 to wasteCount -
     * 1, and stockSize marks the current position.
     */
    public static byte[][] wasteCards;
    /**
     * Indexed by column, row and byte. Byte 0 carries flags, with bit 0x2 tested on a column's top
     * card, and byte 1 is the value exchanged with a held card on screen 41.
     *
     * Indexed [column][slot][field]: bit 0 of [c][0][0] decides whether navigation with an empty
     * hand may stop on column c, bit 1 of [c][i][0] is tested by handleAction, and [c][i][1] is
     * the card byte.
     *
     * Pile slots are [index][0] flags and [index][1] card. Flag bit 1 marks a filled slot, and
     * dealt cards get 1 or 3. tableau is indexed [column][row], and clearBoard clears 21 rows per
     * column.
     *
     * Card piles indexed [column][card][field]: field 1 holds the card value plus one, and bit 4
     * of field 0 sets drawCard's boolean flag.
     *
     * Indexed [column][slot][0 = flags, 1 = card code], with `columnCounts` giving each column's
     * length.
     *
     * Indexed [column][row][field]: field 0 holds a flag (addCard writes 3) and field 1 holds the
     * card byte. columnCounts gives each column's height.
     *
     * tableau[column][row][0] is a flag byte and [1] the card byte. Bit 1 marks an occupied slot,
     * bit 2 is tested before a column may be selected, and bit 4 marks a card picked for pairing.
     * The value 3 sets bits 1 and 2 together.
     *
     * Indexed [column][card][field]: field 1 holds the card code and field 0 holds flag bits. Bit
     * 2 of field 0 on the top card decides whether getCursorCard returns it. Records write field 1
     * before field 0.
     *
     * Indexed [pile][position][field]: field 0 holds flag bits 0x01 and 0x02 tested by taps, and
     * field 1 holds a rank in the low four bits with bit 0x10 compared as colour.
     */
    public static byte[][][] tableau;
    /**
     * Number of tableau columns: 8 when gameMode is 11, otherwise 7; any cell code below it is
     * read as a tableau column.
     */
    public static byte boardLimit;
    /**
     * foundations[suit][i][1] holds the card bytes built up on each suit, and
     * foundationCounts[suit] gives how many there are.
     */
    public static byte[][][] foundations;
    /**
    * heldCards holds the cards being carried. Entries are stored as card value + 1 because every
    * drawCard call subtracts 1. dealtFlags is used as a stack with stockCount as its top.
    */
    public static byte[] dealtFlags;
    /**
     * Cards in hand; the first one drives foundation targeting, with its low four bits compared as
     * a value and bits 4 and 5 used as its foundation index.
     *
     * Cards in hand. heldCards[0] is the card that checkDrop tests, and heldCount says how many
     * entries are in use.
     */
    public static byte[] heldCards;
    /**
     * Raised when a tableau column or free cell becomes empty and lowered when one is filled, so
     * it counts both kinds of free space.
     *
     * removeCard and addCard keep emptyColumns as the count of empty tableau columns plus empty
     * free cells. Each time either kind becomes empty it goes up, and each time one is filled it
     * goes down.
     */
    public static byte emptyColumns;
    public static byte selectedCount;
    /**
     * Holds two targets used by state 24: entry 1 is moved first, then entry 0.
     *
     * Pile codes of the up to two picked cards, in pick order. An unused slot holds -1.
     */
    public static byte[] pickedPiles;
    /**
     * Waste index that finishDrop takes a card from and dropHeldCards inserts at; dealStack sets
     * it equal to wasteCount.
     *
     * Waste slots below this index form the pile, and `checkpoint` cards from it upward are shown.
     */
    public static byte stockSize;
    public static byte wasteCount;
    public static byte stockCount;
    public static byte cursorIndex2;
    public static byte deckSize;
    /**
     * Packed positions: the low 4 bits give a tableau column and the bits above give the row.
     *
     * shuffleDeck packs each entry as pile + position * 16, so the pile index must stay below 16
     * to decode.
     */
    public static int[] cursorSelection;
    /**
     * Per-column drawn height, hidden-card count and run length, all set by `layoutColumn`.
     */
    public static int[] columnOffsets;
    public static byte[] lockedStacks;
    public static byte[] visibleFlags;
    public static int dealCount;
    public static Random random;
    public static byte undealtCount;
    /**
     * Incremented once per painted frame and used for blink phases (tickCount % n). Intro state 42
     * resets it to 0 every 70 frames to time its pages.
     */
    public static int tickCount;
    /**
    * Top step of the current stepped run. Deal methods subtract animStep from it to get a column
    * index, and animateMove divides by it.
    */
    public static int dealBase;
    /**
     * Per-state frame countdown. Most multi-frame states work while it is zero or more and change
     * state once it is negative. Progress bars show dealBase - animStep out of dealBase.
     *
     * Frame counter stepped once by each move or animation routine; `dealBase` marks its first
     * frame.
     *
     * Countdown read by runPendingAction, which handles the current value and then decrements it.
     */
    public static int animStep;
    public static int focusReset;
    public static byte hintStage;
    public static byte autoPlayFlag;
    public static byte moveDirection;
    /**
     * One pending single-pile redraw for paintFrame: -1 for none, below boardLimit a column, 8 to
     * 71 a foundation chosen by drawCount >> 4, 72 the waste, 80 the stock, and 74 or more a
     * reserve.
     *
     * Column index passed to paintFrame for a targeted redraw. The code resets it to -1 after uses
     * that should not persist.
     */
    public static byte drawCount;
    public static byte charLevel;
    public static byte jumpCount;
    public static byte shiftOn;
    public static byte animPhase;
    public static byte ammoSlot;
    public static byte bonusFlag;
    public static boolean endTurnFlag;
    public static byte croupierAnim;
    /**
     * Number of cards in hand; 0 makes navigation skip unflagged columns, a non-zero count makes
     * it step column by column and aim at drop cells.
     */
    public static byte heldCount;
    public static byte diffModifier;
    public static byte backupIndex;
    public static byte bonusFlag2;
    /**
     * Cell the cursor is on; targetCell on the next line is the cell it is moving to.
     */
    public static byte cursorCell;
    public static byte targetCell;
    public static byte cursorRow;
    public static int hpTotal;
    public static int coinTotal;
    public static int targetX;
    public static int targetY;
    public static byte moveStep;
    /**
     * Current cursor pixel position; updateCursorPosition copies it and cursorY2 into cameraY and
     * lastY as the start of a move.
     */
    public static int cursorX2;
    public static int cursorY2;
    public static int cameraY;
    public static int lastY;
    /**
     * Target pixel x from updateCursorPosition; drawY holds the matching y.
     */
    public static int drawX;
    public static int drawY;
    public static int accumulatedTicks;
    public static int cameraX;
    /**
     * Cell the held cards were taken from, -1 after a reset; a held card may enter cell 72 only if
     * this is 72, unless movingBack is set or gameMode is 10.
     *
     * Cell the held cards were lifted from, set by finishDrop and set to -1 once dropHeldCards
     * finishes.
     */
    public static byte hoverTarget;
    /**
     * When 0, cell 72 has only its left slot: updateCursorPosition forces autoFlag to 1 there with
     * an empty hand, and moveCursor case 2 moves on instead of switching slot.
     */
    public static byte checkpoint;
    /**
     * Picks the slot at cell 72: 1 is the left slot, 0 moves drawX one card width plus gap to the
     * right.
     */
    public static byte autoFlag;
    /**
     * Balance starts at 100; the second key sequence in keyPressed adds 10000 to it.
     *
     * Starts at 100. Stakes are taken from it on screen 25, and when it falls below 10 the results
     * screen leads to a full reset that puts it back to 100.
     *
     * Player's money. It is compared against each bet and against the 10^(themeIndex+1) entry
     * requirement.
     *
     * Money starts at 100 and is capped at 999,999,999 by `settleScore`.
     *
     * Saved as four little-endian bytes; a value below 10 is written as 100 unless autoPlay is
     * set.
     */
    public static int money = 100;
    public static int score;
    public static int randomSeed;
    public static byte dealMode;
    /**
    * Seconds counter driven by updateTimer; any negative value stops it from counting.
    */
    public static int dragStartCell;
    public static byte attemptsLeft;
    /**
     * When 1, the next frame of a state that checks it redraws that state's static panel once and
     * then sets it back to 0.
     */
    public static byte needsRedraw;
    /**
     * Same once-only redraw request as needsRedraw, used by the full-screen and dialog states.
     */
    public static byte clearFlag;
    /**
     * Bits 0x1, 0x2 and 0x40 are toggled by menu items 21, 20 and 22, and bit 0x10 by item 19 and
     * screen 50. Bit 0x4 lets code 48 start dragStartCell at 0. Bit 0x8 selects save slot 5 over
     * slot 9 and the settle-score paths after a game.
     *
     * Read by startLevel: mask 8 sets bonusFlag, otherwise mask 4 decides shiftOn.
     *
     * Bit flags read by paint. Bit 4 runs updateTimer each play frame, 0x40 runs the hint timer,
     * 8 marks a round as won, and 1 skips paintVoidTimer in state 42.
     */
    public static byte optionFlags;
    /**
     * Current menu level. Levels 0 to 7 index rangeTable, while higher values such as 8 and 10 to
     * 17 are set as info screens open.
     */
    public static byte menuLevel;
    /**
     * Page index on the info screens: it runs from 0 to 5 on screen 15 and is bounded by
     * ammoCounts on screens 17, 19 and 48, stopping at the ends rather than wrapping.
     */
    public static byte hudMode;
    /**
     * Stays -1 until the last step of loadStage sets it to 1; hideNotify's screen 11 branch acts
     * only when it is 0.
     *
     * Starts at -1. A value of 0 hides some option items and sends option levels back to level 2;
     * a value of 1 sends them back to level 0 and plays effect 0.
     *
     * Starts at -1 and is set to 0 after a game loads. Menus with drawMode 1 restore their arrow
     * areas from backBuffer2; otherwise they repaint a panel.
     *
     * Chooses the menu layout: 1 keeps the plain list, 0 moves the list up to y 74 and adds the
     * backSprite strip.
     */
    public static byte drawMode = -1;
    public static String saveName;
    public static byte subState = 0;
    public static int frameTick = 0;
    public static boolean menuOpen;
    public static boolean bgmOn;
    public static boolean autoPlay;
    public static boolean autoMove;
    public static int elapsed;
    public static boolean recyclesEnabled;
    public static int lastDropCell;
    public static boolean soundOff;
    public static int coinCount = 0;
    public static int cardWidth;
    public static int baseOffset;
    public static int columnGapSmall;
    public static int columnGap;
    public static int padOffset;
    public static int boardLeft;
    public static int baseY;
    public static int bandY;
    public static int foundationY;
    public static int restX;
    public static int bottomEdge;
    public static int arrowAnimTime;
    public static int boardOffset;
    public static long currentTime;
    public static long elapsedMs;
    /**
    * All four buffers below are written with setRecord at their full length, so each must be
    * sized to the layout packed into it.
    */
    public static RecordStore recordStore = null;
    //RMS
    public static byte[] saveData;
    //record 1
    public static byte[] cacheBuf;
    //record 4
    public static byte[] gamesRecord;
    //record 2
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
    /**
    * Vertical step for each dropHeldCards frame, read at 5 - animStep: up four times, then down
    * twice.
    */
    public static int[] deltaSigns = {-1, -1, -1, -1, 1, 1};
    /**
    * Downward step for each settleCard frame on a long lift, read at 2 - animStep.
    */
    public static int[] frameDelays = {3, 3, 6};
    /**
     * Cycles from 0 to 6 in state 34. The warning text shows while it is below 3, i.e. 3 frames
     * out of every 7.
     */
    static int blinkTicks = 0;
    public static boolean firstRun = true;
    public static int confirmStep;
    /**
     * Height limits for columns; entry 0 applies to the first three columns under option bit 1.
     */
    public static final short[] cardDelays = {110, 110};
    public static int lastRandom;
    public static byte cheatMode;
    public static int bonusPayout;
    public static int winStreak;
    public static int missCount;
    public static int bestStreak;
    /**
     * Lines shown on screen 12; scrolling stops when menuCursor reaches length-2.
     */
    public static String[] endLines = null;
    /**
     * Text for level 18, read four at a time from index menuCursor, so menuCursor must stay at 12
     * or below.
     *
     * Sixteen lines: four per record, filled by `buildStatsLines`.
     */
    public static String[] dialogLines = new String[16];
    public static byte scrollDir;
    /**
    * Result of the trial autoMove in updateMove. It is kept between calls so the two-step fast
    * path still runs on the call after the trial.
    */
    static boolean needsRedraw2 = false;
    /**
     * Per-selection start coordinates, taken from the cursor position with offsets of 5 and 7 when
     * a card is picked.
     */
    public static int[] startX;
    public static int[] startY;
    public static int[] endX;
    public static int[] endY;
    public static int rangeStart;
    public static int rangeEnd;
    public static int[] speedX;
    public static int[] speedY;
    public static int cursorColumn;
    public static boolean resumeCamera;
    public static int moveTicks;
    public static boolean ready;
    static long lastPlayTime = 0L;
    /**
     * Grows by 10 per frame during the state 43 particle burst; burstAngle grows by 50 per frame.
     */
    static int burstRadius;
    static int burstAngle;
    static int sparkleStep = 0;
    static int posY;
    static int hitFlashTimer;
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
    static int hintIndex = 0;
    /**
     * Counts play frames while optionFlags bit 0x40 is set. selectHint runs at 15, and drawHint
     * runs from 16 to 74, about 59 frames.
     */
    static int hintTicks = 0;
    /**
     * Set to null when a round ends in state 3.
     */
    static int[] hintShownCounts = null;
    static int lastHintMove = 0;
    public static final int TILE_W = 20;
    /**
     * Starts at -1, so the first splash frame sees 0. initGame runs on the frame it reaches 46,
     * the 47th splash frame.
     */
    public static int introTicks = -1;
    public static final int ARROW_STEP = 4;
    public static final int DIALOG_START_X = 10;
    static final int KEY_FIRE = 102;
    //record 3
    static final int DELAY_MS = 103;
    static final int[] bandColors = {3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
    /**
    * Eight bands of 20 rows with a left and right inset each, 320 ints, written by initBands and
    * read pairwise in the same order by drawBands.
    */
    static final int[] bandPoints = new int[320];
    static final int PADDING = 10;
    static final int FONT_HEIGHT = 14;
    static final int HUD_HEIGHT = 20;
    static final int BORDER_WIDTH = 45;
    static final boolean DEBUG = false;
    static int bandCount;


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
        soundQueue = new TaskQueue(this);
        soundQueue.start();
    }

    /**
     * Returns at once if GloftPSOL.started is already set, so the body runs at most once until
     * that flag is cleared elsewhere. A failed background load is ignored and scene 1 is still
     * set.
     */
    public void showLogo() {
        if (GloftPSOL.started) {
            return;
        }

        if (suspended) {
            GloftPSOL.started = true;
            Display.getDisplay(GloftPSOL.instance).setCurrent(this);
            try {
                gameImage = Image.createImage("/Resources/g");
            } catch (Exception e1) {
            }

            setState((byte) 1);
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
        focusReset = 0;

        // Redraws the bonus icon only once its animation exists.
        if (croupierSprite != null) {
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
        if (currentPlayer != -1 && musicPlayers[currentPlayer] != null
                && musicPlayers[currentPlayer].getState() == Player.STARTED) {
            pendingScene = currentPlayer;
        } else {
            pendingScene = -1;
        }

        stopTrack(currentPlayer, true);

        switch (screenState) {
            case 2:
                // When paused, the return target is screen 34 with menu level 5; otherwise it is
                // screen 13 with menu level 2.
                if (tutorialActive) {
                    menuItem = 34;
                    menuLevel = 5;
                } else {
                    menuItem = 13;
                    menuLevel = 2;
                }
                setState((byte) 11);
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
                    menuItem = 34;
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

        soundQueue.stop();
        GloftPSOL.instance.destroyApp(true);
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
                    if ((wasteCards[i][0] & 2) == 2) {
                        elapsed = 1;
                        break loop;
                    }
                }
            }
        }
        // Runs after the scan, so when stockSize equals wasteCount the result is 0 even if an
        // entry held it at 1.
        if (stockSize == wasteCount) {
            elapsed = 0;
        }
    }

    /**
     * Clears suspended so the loop thread starts working. Any exception skips the remaining steps
     * silently, so a failed font load leaves labels null and scene 21 unset.
     */
    public static void initGame(GloftPSOL g) {
        midlet = g;
        suspended = false;

        appVersion = midlet.getAppProperty("MIDlet-Version");

        try {
            smallFont = new SpriteSheet("/Resources/font_small");
            smallFont.setSpacing(2);
            labels = loadStringTable("/Resources/s");
            setState((byte) 21);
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
            DataInputStream is = new DataInputStream(name.getClass().getResourceAsStream(name));
            byte[] b2 = new byte[2];
            is.readFully(b2);
            int size = readShortLe(b2);
            v = new String[size];
            for (i = 0; i < size; i++) {
                n = new byte[2];
                is.readFully(n);
                l = readShortLeAt(n, 0);
                d = new byte[l];
                is.readFully(d);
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
                    v[i] = v[i] + GloftPSOL.instance.getAppProperty("MIDlet-Version");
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

    // Performs one loading step, chosen by how far animStep is below dealBase.
    public static void loadStage() {
        if (animStep == dealBase) {

            // Both off-screen buffers are 176 by 220.
            backBuffer = Image.createImage(176, 220);
            bufferGraphics = backBuffer.getGraphics();

        } else if (animStep == dealBase - 1) {

            backBuffer2 = Image.createImage(176, 220);
            backGraphics2 = backBuffer2.getGraphics();

        } else if (animStep == dealBase - 2) {

            cursorSelection = new int[52];

            faceUpFlags = new boolean[4];
            cellLocks = new boolean[4];
            // Slot 0 starts flagged, matching its price of 0 in priceTable.
            cellLocks[0] = true;

            bestTimes = new int[4];
            gamesWon = new int[4];
            statistics = new int[6];

        } else if (animStep == dealBase - 3) {

            mainFont = new SpriteSheet("/Resources/font_middle");

        } else if (animStep == dealBase - 4) {

            mainFont.cacheImages(0, 0, -1, -1);

        } else if (animStep == dealBase - 5) {

            mainFont.cacheImages(2, 0, -1, -1);

        } else if (animStep == dealBase - 6) {

            mainFont.cacheImages(3, 0, -1, -1);

        } else if (animStep == dealBase - 7) {

            mainFont.cacheImages(4, 0, -1, -1);
            mainFont.frameData[1] = -1;

        } else if (animStep == dealBase - 8) {

            // Board arrays are allocated once here with fixed bounds, for example eight columns of
            // up to 21 two-byte entries and 52 tableau entries.
            foundations = new byte[4][13][2];
            tableau = new byte[8][21][2];
            columnOffsets = new int[8];
            lockedStacks = new byte[8];
            visibleFlags = new byte[8];

            dealtFlags = new byte[52];

            wasteCards = new byte[52][2];
            freeCells = new byte[4][2];
            pickedPiles = new byte[2];

        } else if (animStep == dealBase - 9) {

            fontSmall = new SpriteSheet("/Resources/font_small_7");

        } else if (animStep == dealBase - 10) {

            columnCounts = new byte[8];
            foundationCounts = new byte[4];

            moveHistory = new byte[1][3];

            startX = new int[2];
            startY = new int[2];
            endX = new int[2];
            endY = new int[2];
            speedX = new int[2];
            speedY = new int[2];

        } else if (animStep == dealBase - 11) {

            loadMenuImages();

        } else if (animStep == dealBase - 12) {

            casinoArrows = new SpriteSheet();
            casinoArrows.loadSheet("/Resources/big_arrows", true, false);

        } else if (animStep == dealBase - 13) {

            arrowSprite2 = new SpriteSheet();
            arrowSprite2.loadSheet("/Resources/arrows", true, false);

        } else if (animStep == dealBase - 14) {

            fontTiles = new SpriteSheet();
            fontTiles.loadSheet("/Resources/selectgame_items", true, false);
            cardAvailable = new boolean[52];

        } else if (animStep == dealBase - 15) {

            // heldCards must exist before loadRecords runs in this step.
            heldCards = new byte[14];

            loadRecords();

        } else if (animStep == dealBase - 16) {
            tickCount = 0;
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

        } else if (animStep == dealBase - 17) {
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
                && (!tutorialActive)) {
            cheatStep1++;

        } else if (cheatStep1 == 1 && keyCode == KEY_NUM9 && (screenState == 2 || screenState == 6 || screenState == 7)
                && (!tutorialActive)) {
            cheatStep1++;

        } else if (cheatStep1 == 2 && keyCode == KEY_NUM2 && (screenState == 2 || screenState == 6 || screenState == 7)
                && (!tutorialActive)) {
            cheatStep1++;

        } else if (cheatStep1 == 3 && keyCode == KEY_NUM8 && (screenState == 2 || screenState == 6 || screenState == 7)
                && (!tutorialActive)) {
            cheatStep1++;

        } else if (cheatStep1 == 4 && keyCode == KEY_NUM1 && (screenState == 2 || screenState == 6 || screenState == 7)
                && (!tutorialActive)) {
            cheatStep1++;

        } else if (cheatStep1 == 5 && keyCode == KEY_NUM3 && (screenState == 2 || screenState == 6 || screenState == 7)
                && (!tutorialActive)) {
            cheatStep1++;
            // With betIndex 0 this is 52 * 3 = 156 times power(10, themeIndex).
            score = (52 * multipliers[betIndex] * power(10, themeIndex));
            // The queue is emptied here, but the final 3 is still queued at the end of the method.
            clearInput();
            setState((byte) 43);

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

                    exitRequested = true;
                    cellLocks[i] = true;
                    unlockedLevel = (byte) i;

                    break;
                }
            }
            // Queues the final key itself and returns early, so the shared tail below does not
            // queue it twice.
            queueKey(keyCode);

            hintTicks = 0;
            return;
        } else {
            cheatStep2 = 0;
        }

        queueKey(keyCode);

        // Every press resets hintTicks to 0.
        hintTicks = 0;
    }

    // ---- Members first written in slice GameCore.2.java ----

    /*
    * Turns one queued input code into game and menu changes for a card game canvas that keeps all its
    * state in static fields. handleKeyPress takes a code from pollInput. It first lets the tutorial
    * script in mapData veto the code, then switches on screenState, and each screen branch edits
    * shared fields such as menuLevel, menuItem, money or the tableau before moving on through
    * setState. Menus are flat: menuItem is a global item number, and rangeTable gives each menuLevel
    * its first and last item, so stepping and wrapping stay inside one level. Saving and loading go
    * through saveGameRecords and loadGameRecords, with a slot code chosen by optionFlags bit 0x8.
    */

    /**
    * Every field is static, so the shown code reads and writes state as GameCore.x no matter which
    * instance is running. handleKeyPress is static too and works only through these fields and static
    * helpers.
    */


    // Handles one queued key press according to the current screen
    public static void handleKeyPress() {
        // Nothing happens unless hasInput reports a queued code. pollInput then consumes exactly
        // one code, so each call handles at most one input.
        if (hasInput()) {
            final int pollInput = pollInput();
            // Input 7 on screens 6, 7, 8, 31 or 33 only primes the menu position and raises
            // actionPending. The position is level 5 item 34 in the tutorial and level 2 item 13
            // otherwise, each the first item of its rangeTable range. There is no return here, so
            // the screen's own branch below still runs with the same code.
            if (pollInput == 7 && (GameCore.screenState == 6 || GameCore.screenState == 7 || GameCore.screenState == 8 || GameCore.screenState == 33 || GameCore.screenState == 31)) {
                if (GameCore.tutorialActive) {
                    GameCore.menuLevel = 5;
                    GameCore.menuItem = 34;
                } else {
                    GameCore.menuLevel = 2;
                    GameCore.menuItem = 13;
                }
                GameCore.actionPending = true;
            }
            // In the tutorial only the keys expected by the current step are accepted
            if (GameCore.screenState == 2 && GameCore.tutorialActive) {
                // During the tutorial game, input 7 opens the tutorial menu (level 5, item 34) on
                // screen 11 at once and returns, instead of waiting on actionPending as the
                // general handling above does.
                if (pollInput == 7) {
                    GameCore.menuItem = 34;
                    GameCore.menuLevel = 5;
                    GameCore.needsRedraw = 1;
                    setState((byte) 11);
                    return;
                } else if (GameCore.mapData[GameCore.tutorialStep][0] == 3) {
                    if (pollInput != 10) {
                        advanceTutorial();
                    }
                    return;
                } else if (GameCore.mapData[GameCore.tutorialStep][0] == 2) {
                    // Step kind 2 accepts only the code stored in column 2 of the step, except
                    // that an expected 53 also accepts 5 and an expected 56 also accepts 2,
                    // matching how screen 2 treats those pairs alike. Every other code is dropped.
                    // Step kinds other than 1, 2 and 3 pass all codes through.
                    if ((GameCore.mapData[GameCore.tutorialStep][2] != 53 || (pollInput != 53 && pollInput != 5)) && (GameCore.mapData[GameCore.tutorialStep][2] != 56 || (pollInput != 56 && pollInput != 2)) && GameCore.mapData[GameCore.tutorialStep][2] != pollInput) {
                        return;
                    }
                } else if (GameCore.mapData[GameCore.tutorialStep][0] == 1 && pollInput != 3 && pollInput != 52 && pollInput != 4 && pollInput != 54 && pollInput != 1 && pollInput != 50 && (pollInput != 2 || (pollInput == 2 && GameCore.cursorCell < GameCore.boardLimit)) && (pollInput != 56 || (pollInput == 56 && GameCore.cursorCell < GameCore.boardLimit)) && pollInput != 49 && pollInput != 51 && pollInput != 55 && pollInput != 57) {
                    // Step kind 1 drops every code except the cursor codes 1, 3, 4, 49, 50, 51,
                    // 52, 54, 55 and 57. Codes 2 and 56 pass only while cursorCell is at or beyond
                    // boardLimit, so during such a step the cursor can roam but cannot act on a
                    // board column.
                    return;
                }
            }
            // Each case handles one screen, and screens without a case ignore input. Paired codes
            // (1 with 50, 2 with 56, 3 with 52, 4 with 54, 5 with 53) are handled identically
            // throughout.
            switch (GameCore.screenState) {
                case 2: {
                    // Any game input resets focusReset and switches to phase 2 before acting, so
                    // every move below runs in that phase.
                    GameCore.focusReset = 0;
                    if (GameCore.croupierAnim != 2) {
                        paintBonusIcon((byte) 2);
                    }
                    switch (pollInput) {
                        case 1: case 50: {
                            // With nothing held, codes 1/50 move the cursor the way code 49 does
                            // (moveCursor 8); with one card held they act like 51 (moveCursor 7).
                            // Only when more cards are held, the scheme is neither 10 nor 12, and
                            // the cursor sits on the board column equal to hoverTarget does the
                            // code call handleAction(false).
                            if (GameCore.heldCount == 0) {
                                moveCursor((short) 8);
                                break;
                            }
                            if (GameCore.heldCount == 1) {
                                moveCursor((short) 7);
                                break;
                            }
                            if (GameCore.gameMode != 12 && GameCore.gameMode != 10 && GameCore.cursorCell >= 0 && GameCore.cursorCell < GameCore.boardLimit && GameCore.cursorCell == GameCore.hoverTarget) {
                                // In the tutorial this action is allowed only at script row 31,
                                // and the script advances before the action runs.
                                if (GameCore.tutorialActive) {
                                    if (GameCore.tutorialStep == 31) {
                                        advanceTutorial();
                                        handleAction(false);
                                    }
                                    break;
                                }
                                handleAction(false);
                                break;
                            }
                            break;
                        }
                        case 2: case 56: {
                            // Past the last board column (cursorCell at or above boardLimit), or
                            // while fireHeld2 is set, codes 2/56 only move the cursor with
                            // moveCursor(3).
                            if (GameCore.cursorCell >= GameCore.boardLimit || GameCore.fireHeld2) {
                                moveCursor((short) 3);
                                break;
                            }
                            if (GameCore.gameMode != 12 && GameCore.gameMode != 10 && GameCore.cursorCell >= 0 && GameCore.cursorCell < GameCore.boardLimit) {
                                // targetCell records the column being acted on before either
                                // handleAction or handleSelect runs.
                                GameCore.targetCell = GameCore.cursorCell;
                                if (GameCore.cursorCell != GameCore.hoverTarget) {
                                    // Reads the flag byte of the column's top card, the entry at
                                    // columnCounts-1. Only when nothing is held and bit 0x2 is set
                                    // does the press start a selection through handleSelect with
                                    // bonusFlag2 raised. On hoverTarget itself, handleAction(true)
                                    // runs instead.
                                    if (GameCore.heldCount == 0 && GameCore.columnCounts[GameCore.targetCell] > 0 && (GameCore.tableau[GameCore.targetCell][GameCore.columnCounts[GameCore.targetCell] - 1][0] & 0x2) != 0x0) {
                                        GameCore.bonusFlag2 = 1;
                                        handleSelect();
                                    }
                                    break;
                                }
                                handleAction(true);
                                break;
                            }
                            break;
                        }
                        case 3: case 52: {
                            moveCursor((short) 1);
                            break;
                        }
                        case 4: case 54: {
                            moveCursor((short) 2);
                            break;
                        }
                        case 5: case 23: case 53: {
                            handleTap();
                            break;
                        }
                        case 7: {
                            // With nothing held, input 7 saves to record slot 5 when bit 0x8 is
                            // set and to slot 9 otherwise, then opens menu level 2 at item 13.
                            // Screen 55 chooses the slot the same way, and loads mirror it: menu
                            // item 1 reads slot 5 and screen 40 reads slot 9.
                            if (GameCore.heldCount == 0) {
                                if ((GameCore.optionFlags & 0x8) != 0x0) {
                                    saveGameRecords((byte) 5);
                                } else {
                                    saveGameRecords((byte) 9);
                                }
                                GameCore.menuItem = 13;
                                GameCore.menuLevel = 2;
                                setState((byte) 11);
                                break;
                            }
                            // With cards held, the menu position is set but the screen does not
                            // switch; actionPending is raised and handleTap deals with the held
                            // cards first.
                            GameCore.menuItem = 13;
                            GameCore.menuLevel = 2;
                            GameCore.actionPending = true;
                            handleTap();
                            break;
                        }
                        case 35: {
                            if (GameCore.heldCount == 0) {
                                // Undo (code 35) is refused while any card is held.
                                undoMove();
                            }
                            break;
                        }
                        case 48: {
                            // Code 48 acts only when nothing is held, fireHeld2 is clear, and the
                            // scheme is 12 or 10, or is 9 with autoMove(true) false. In that
                            // case bit 0x4 raises a negative dragStartCell to 0, scheme 12
                            // releases any selection through pickedPiles[0], and the cursor then
                            // moves with moveCursor(6) and moveDirection 1.
                            if (GameCore.heldCount == 0 && !GameCore.fireHeld2 && (GameCore.gameMode == 12 || GameCore.gameMode == 10 || !autoMove(true) && GameCore.gameMode == 9)) {
                                if ((GameCore.optionFlags & 0x4) != 0x0 && GameCore.dragStartCell < 0) {
                                    GameCore.dragStartCell = 0;
                                }
                                if (GameCore.gameMode == 12 && GameCore.selectedCount != 0) {
                                    releaseSelection(GameCore.pickedPiles[0]);
                                }
                                GameCore.moveDirection = 1;
                                moveCursor((short) 6);
                            }
                            break;
                        }
                        case 49: {
                            moveCursor((short) 8);
                            break;
                        }
                        case 51: {
                            moveCursor((short) 7);
                            break;
                        }
                        case 55: {
                            moveCursor((short) 4);
                            break;
                        }
                        case 57: {
                            moveCursor((short) 5);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                // Screen 11 is the menu. Step codes move menuItem inside rangeTable[menuLevel],
                // confirm codes (5, 7, 23, 53) act on the current item, and codes 6/11 go back a
                // level or resume play.
                case 11: {
                    switch (pollInput) {
                        case 1: case 3: case 50: case 52: {
                            // Proceeds only for codes 1/50 on levels other than 1, or for codes
                            // 3/52 on level 1. Level 1 is therefore stepped with the 3/52 and 4/54
                            // pairs, and every other level with 1/50 and 2/56.
                            if ((pollInput != 50 && pollInput != 1 || GameCore.menuLevel == 1) && (pollInput != 52 && pollInput != 3 || GameCore.menuLevel != 1)) {
                                break;
                            }
                            // Stepping back from the first item of a level wraps to its last item.
                            // On level 1 (items 9 to 12), going back from 9 lands on 12.
                            if (GameCore.menuItem == GameCore.rangeTable[GameCore.menuLevel][0]) {
                                GameCore.menuItem = GameCore.rangeTable[GameCore.menuLevel][1];
                            } else {
                                --GameCore.menuItem;
                            }
                            // When drawMode is 0, item 23 on level 3 and some level-4 items,
                            // chosen per gameMode, are skipped. The backward targets differ
                            // from the forward ones so that each direction jumps over the same
                            // hidden items. For example, with scheme 10 going back, 29 becomes 27,
                            // while 28 and 26 become 25.
                            if (GameCore.menuLevel == 3 && GameCore.drawMode == 0 && GameCore.menuItem == 23) {
                                GameCore.menuItem = 22;
                            }
                            if (GameCore.menuLevel == 4 && GameCore.drawMode == 0) {
                                switch (GameCore.gameMode) {
                                    case 9: {
                                        if (GameCore.menuItem == 29) {
                                            GameCore.menuItem = 26;
                                        }
                                        break;
                                    }
                                    case 10: {
                                        if (GameCore.menuItem == 29) {
                                            GameCore.menuItem = 27;
                                            break;
                                        }
                                        if (GameCore.menuItem == 26) {
                                            GameCore.menuItem = 25;
                                            break;
                                        }
                                        if (GameCore.menuItem == 28) {
                                            GameCore.menuItem = 25;
                                            break;
                                        }
                                        break;
                                    }
                                    case 11: {
                                        if (GameCore.menuItem == 29) {
                                            GameCore.menuItem = 28;
                                            break;
                                        }
                                        if (GameCore.menuItem == 27) {
                                            GameCore.menuItem = 25;
                                            break;
                                        }
                                        break;
                                    }
                                    case 12: {
                                        if (GameCore.menuItem == 28) {
                                            GameCore.menuItem = 25;
                                            break;
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                            // clearFlag asks for a repaint. On level 1 the animA sprite also
                            // restarts at sequence 1, with frameIndex -1 and frameDelay 0, and
                            // effect 15 plays; the forward case uses sequence 0.
                            GameCore.clearFlag = 1;
                            if (GameCore.menuLevel == 1) {
                                GameCore.animA.frameIndex = -1;
                                GameCore.animA.setSequence(1);
                                GameCore.animA.frameDelay = 0;
                                playEffect(15);
                            }
                            break;
                        }
                        case 2: case 4: case 54: case 56: {
                            if ((pollInput != 56 && pollInput != 2 || GameCore.menuLevel == 1) && (pollInput != 54 && pollInput != 4 || GameCore.menuLevel != 1)) {
                                break;
                            }
                            // Stepping forward from the last item wraps to the first. On level 2
                            // (items 13 to 18), going forward from 18 gives 13.
                            if (GameCore.menuItem == GameCore.rangeTable[GameCore.menuLevel][1]) {
                                GameCore.menuItem = GameCore.rangeTable[GameCore.menuLevel][0];
                            } else {
                                ++GameCore.menuItem;
                            }
                            // Forward skipping mirrors the backward table. With scheme 9, item 27
                            // jumps to 30; with scheme 12, item 26 jumps to 29; and on level 3
                            // with drawMode 0, item 23 becomes 24.
                            if (GameCore.menuLevel == 3 && GameCore.drawMode == 0 && GameCore.menuItem == 23) {
                                GameCore.menuItem = 24;
                            }
                            if (GameCore.menuLevel == 4 && GameCore.drawMode == 0) {
                                switch (GameCore.gameMode) {
                                    case 9: {
                                        if (GameCore.menuItem == 27) {
                                            GameCore.menuItem = 30;
                                        }
                                        break;
                                    }
                                    case 10: {
                                        if (GameCore.menuItem == 26) {
                                            GameCore.menuItem = 27;
                                            break;
                                        }
                                        if (GameCore.menuItem == 29) {
                                            GameCore.menuItem = 30;
                                            break;
                                        }
                                        if (GameCore.menuItem == 28) {
                                            GameCore.menuItem = 30;
                                            break;
                                        }
                                        break;
                                    }
                                    case 11: {
                                        if (GameCore.menuItem == 26) {
                                            GameCore.menuItem = 28;
                                            break;
                                        }
                                        if (GameCore.menuItem == 29) {
                                            GameCore.menuItem = 30;
                                            break;
                                        }
                                        break;
                                    }
                                    case 12: {
                                        if (GameCore.menuItem == 26) {
                                            GameCore.menuItem = 29;
                                            break;
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                            GameCore.clearFlag = 1;
                            if (GameCore.menuLevel == 1) {
                                GameCore.animA.frameIndex = -1;
                                GameCore.animA.setSequence(0);
                                GameCore.animA.frameDelay = 0;
                                playEffect(15);
                            }
                            break;
                        }
                        case 5: case 7: case 23: case 53: {
                            switch (GameCore.menuItem) {
                                case 0: {
                                    // Item 0 stops the current track. If autoMove is set, screen
                                    // 40 decides what happens next: input 7 there loads slot 9 and
                                    // input 6 discards. Otherwise item 0 clears bit 0x8, marks
                                    // newGame and opens level 1 (schemes, items 9 to 12) with
                                    // animA restarted.
                                    stopTrack(GameCore.currentPlayer, true);
                                    if (GameCore.autoMove) {
                                        if ((GameCore.optionFlags & 0x8) != 0x0) {
                                            GameCore.optionFlags &= 0xF7;
                                        }
                                        setState((byte) 40);
                                    } else {
                                        GameCore.optionFlags &= 0xF7;
                                        GameCore.blocked = false;
                                        GameCore.menuLevel = 1;
                                        GameCore.menuItem = 9;
                                        GameCore.animA.frameIndex = -1;
                                        GameCore.animA.frameDelay = 2;
                                        GameCore.animA.setSequence(0);
                                        GameCore.newGame = true;
                                        // A cursorX of 0 means a random theme; any other value
                                        // selects theme cursorX-1, as stored by theme entries 36
                                        // to 40.
                                        if (GameCore.cursorX == 0) {
                                            // Pick a random theme among the unlocked ones
                                            int n = 0;
                                            // Counts the true entries of cellLocks; this count is
                                            // the modulus for the draw below.
                                            for (int l = 0; l < GameCore.cellLocks.length; ++l) {
                                                if (GameCore.cellLocks[l]) {
                                                    ++n;
                                                }
                                            }
                                            // The draw uses a time-seeded Random created just for
                                            // it, and the field is set back to null straight
                                            // after.
                                            GameCore.random = new Random(System.currentTimeMillis());
                                            int n2 = Math.abs(GameCore.random.nextInt()) % n;
                                            GameCore.random = null;
                                            int n3;
                                            // Walks cellLocks, taking one off n2 at each true
                                            // entry, and stops once n2 reaches 0; themeIndex takes
                                            // the loop counter where it stopped. Example: with
                                            // cellLocks {true, true, false, false} and n2 of 1,
                                            // the walk stops after index 0 and gives themeIndex 1,
                                            // while an n2 of 0 gives 0.
                                            for (n3 = 0; n3 < GameCore.cellLocks.length && n2 > 0; ++n3) {
                                                if (GameCore.cellLocks[n3]) {
                                                    --n2;
                                                }
                                            }
                                            GameCore.themeIndex = (byte) n3;
                                        } else {
                                            GameCore.themeIndex = (byte) (GameCore.cursorX - 1);
                                        }
                                    }
                                    GameCore.clearFlag = 1;
                                    break;
                                }
                                case 1: {
                                    // Item 1 sets bit 0x8. With a saved game it loads slot 5,
                                    // resets the drawing clip to 176 by 220 and resumes on screen
                                    // 30 with blocked set; without one it opens the theme picker,
                                    // screen 34.
                                    stopTrack(GameCore.currentPlayer, true);
                                    GameCore.newGame = false;
                                    GameCore.themeIndex = 0;
                                    GameCore.unlockedLevel = 0;
                                    if (GameCore.autoPlay) {
                                        loadGameRecords((byte) 5);
                                        GameCore.optionFlags |= 0x8;
                                        GameCore.blocked = true;
                                        GameCore.bufferGraphics.setClip(0, 0, 176, 220);
                                        setState((byte) 30);
                                        break;
                                    }
                                    GameCore.optionFlags |= 0x8;
                                    GameCore.blocked = false;
                                    setState((byte) 34);
                                    break;
                                }
                                case 2: {
                                    // Opens level 6 with the entry for the current cursorX
                                    // highlighted, since entry 36+k is the one that stores cursorX
                                    // as k.
                                    GameCore.menuItem = (byte) (36 + GameCore.cursorX);
                                    GameCore.menuLevel = 6;
                                    GameCore.needsRedraw = 1;
                                    break;
                                }
                                case 3: {
                                    stopTrack(GameCore.currentPlayer, true);
                                    // Item 3 starts the tutorial with the same level-1 entry as a
                                    // new game, but tutorialActive is set, so choosing a scheme
                                    // later leads to screen 29.
                                    GameCore.tutorialActive = true;
                                    GameCore.optionFlags &= 0xF7;
                                    GameCore.menuLevel = 1;
                                    GameCore.menuItem = 9;
                                    GameCore.animA.frameIndex = -1;
                                    GameCore.animA.frameDelay = 2;
                                    GameCore.animA.setSequence(0);
                                    GameCore.clearFlag = 1;
                                    break;
                                }
                                case 4: case 16: {
                                    // Items 4 and 16 both open level 3 at item 19. On the way back
                                    // from level 3, drawMode decides whether 4 or 16 is
                                    // highlighted again.
                                    GameCore.menuItem = 19;
                                    GameCore.menuLevel = 3;
                                    GameCore.needsRedraw = 1;
                                    break;
                                }
                                case 5: {
                                    GameCore.menuItem = 25;
                                    GameCore.menuLevel = 4;
                                    GameCore.needsRedraw = 1;
                                    break;
                                }
                                case 6: {
                                    // nextState tells screen 14 which level to return to: 0 here
                                    // (back to item 6), or 2 from item 18.
                                    GameCore.nextState = 0;
                                    setState((byte) 14);
                                    break;
                                }
                                case 7: {
                                    // Item 7 moves to level 8 and screen 15, whose back codes
                                    // return directly to level 0 at item 7.
                                    GameCore.menuLevel = 8;
                                    GameCore.clearFlag = 1;
                                    GameCore.splashImage = null;
                                    setState((byte) 15);
                                    break;
                                }
                                case 8: {
                                    setState((byte) 38);
                                    break;
                                }
                                case 9: case 10: case 11: case 12: {
                                    // Items 9 to 12 copy the item number into gameMode, which
                                    // is why gameMode-9 works as an index into four-entry
                                    // arrays.
                                    GameCore.gameMode = GameCore.menuItem;
                                    if (!GameCore.tutorialActive) {
                                        if (GameCore.newGame) {
                                            // For a new game the theme is drawn again here, this
                                            // time directly as the remainder of a random value by
                                            // the unlocked count. When cursorX is set, the chosen
                                            // theme is kept.
                                            int n5 = 0;
                                            for (int n6 = 0; n6 < GameCore.cellLocks.length; ++n6) {
                                                if (GameCore.cellLocks[n6]) {
                                                    ++n5;
                                                }
                                            }
                                            if (GameCore.cursorX == 0) {
                                                GameCore.random = new Random(System.currentTimeMillis());
                                                GameCore.themeIndex = (byte) (Math.abs(GameCore.random.nextInt()) % n5);
                                            } else {
                                                GameCore.themeIndex = (byte) (GameCore.cursorX - 1);
                                            }
                                        }
                                        // The condition reduces to bit 0x8 being set while money
                                        // is below the smallest stake, baseAmounts[0] times
                                        // power(10, themeIndex). In that case the menu stays where
                                        // it is; otherwise play begins on screen 30 with blocked
                                        // cleared.
                                        if ((GameCore.optionFlags & 0x8) != 0x0 && ((GameCore.optionFlags & 0x8) == 0x0 || GameCore.money < GameCore.baseAmounts[0] * power(10, GameCore.themeIndex))) {
                                            break;
                                        }
                                        GameCore.blocked = false;
                                        setState((byte) 30);
                                        break;
                                    }
                                    setState((byte) 29);
                                    break;
                                }
                                case 13: case 34: {
                                    // Items 13 and 34 resume play. lastState and animStep are kept
                                    // in locals because the redraw below runs with animStep at -1.
                                    // Afterwards screenState is set straight from lastState,
                                    // without setState, and the saved animStep is put back.
                                    final byte b = GameCore.lastState;
                                    final int savedStep = GameCore.animStep;
                                    GameCore.splashImage = null;
                                    GameCore.tickCount = 0;
                                    GameCore.animStep = -1;
                                    GameCore.jumpCount = 1;
                                    paintBonusIcon((byte) 2);
                                    GameCore.ammoSlot = 1;
                                    // For schemes 9 and 11 outside the tutorial, columns 0 and 1
                                    // are laid out again. cursorY2 is then recomputed from baseY,
                                    // boardOffset and the column offset minus baseOffset, but only
                                    // while cursorCell is below boardLimit.
                                    if ((GameCore.gameMode == 11 || GameCore.gameMode == 9) && !GameCore.tutorialActive) {
                                        layoutColumn(0);
                                        layoutColumn(1);
                                    }
                                    GameCore.targetCell = GameCore.cursorCell;
                                    updateCursorPosition(GameCore.cursorCell);
                                    if ((GameCore.gameMode == 11 || GameCore.gameMode == 9) && !GameCore.tutorialActive) {
                                        if (GameCore.cursorCell < GameCore.boardLimit) {
                                            GameCore.cursorY2 = GameCore.baseY + GameCore.boardOffset + GameCore.columnOffsets[GameCore.cursorCell] - GameCore.baseOffset;
                                        }
                                        GameCore.gameOver2 = true;
                                    }
                                    paintFrame();
                                    GameCore.drawCount = -1;
                                    if (GameCore.tutorialActive) {
                                        GameCore.endTurnFlag = true;
                                    }
                                    GameCore.screenState = b;
                                    GameCore.animStep = savedStep;
                                    break;
                                }
                                case 14: {
                                    // Item 14 repaints with gameOver2 set, then asks for
                                    // confirmation on screen 39 when bit 0x8 is set, or on screen
                                    // 57 otherwise; input 6 on either screen goes back to the
                                    // menu.
                                    GameCore.gameOver2 = true;
                                    paintFrame();
                                    GameCore.splashImage = null;
                                    if ((GameCore.optionFlags & 0x8) != 0x0) {
                                        setState((byte) 39);
                                        break;
                                    }
                                    setState((byte) 57);
                                    break;
                                }
                                case 15: {
                                    setState((byte) 55);
                                    break;
                                }
                                case 17: {
                                    // Item 17 opens level 4 and sets bgmOn. The back handling
                                    // checks bgmOn and then returns to level 2 at item 17 instead
                                    // of leaving level 4 the usual way.
                                    GameCore.menuItem = 25;
                                    GameCore.menuLevel = 4;
                                    GameCore.bgmOn = true;
                                    GameCore.needsRedraw = 1;
                                    break;
                                }
                                case 18: {
                                    setState((byte) 14);
                                    GameCore.nextState = 2;
                                    break;
                                }
                                case 19: {
                                    // Items 19 to 22 each toggle one optionFlags bit (0x10, 0x2,
                                    // 0x1 and 0x40), and each mask clears only its own bit; for
                                    // example, 0xEF clears 0x10. Turning 0x10 off also stops the
                                    // current track, and turning it on plays effect 0 only when
                                    // drawMode is 1.
                                    if ((GameCore.optionFlags & 0x10) != 0x0) {
                                        stopTrack(GameCore.currentPlayer, true);
                                        GameCore.optionFlags &= 0xEF;
                                    } else {
                                        GameCore.optionFlags |= 0x10;
                                        if (GameCore.drawMode == 1) {
                                            playEffect(0);
                                        }
                                    }
                                    GameCore.clearFlag = 1;
                                    break;
                                }
                                case 20: {
                                    if ((GameCore.optionFlags & 0x2) != 0x0) {
                                        GameCore.optionFlags &= 0xFD;
                                    } else {
                                        GameCore.optionFlags |= 0x2;
                                    }
                                    GameCore.clearFlag = 1;
                                    break;
                                }
                                case 21: {
                                    if ((GameCore.optionFlags & 0x1) != 0x0) {
                                        GameCore.optionFlags &= 0xFE;
                                    } else {
                                        GameCore.optionFlags |= 0x1;
                                    }
                                    GameCore.clearFlag = 1;
                                    break;
                                }
                                case 22: {
                                    if ((GameCore.optionFlags & 0x40) != 0x0) {
                                        GameCore.optionFlags &= 0xBF;
                                    } else {
                                        GameCore.optionFlags |= 0x40;
                                    }
                                    GameCore.clearFlag = 1;
                                    break;
                                }
                                case 23: {
                                    setState((byte) 37);
                                    break;
                                }
                                case 24: case 33: {
                                    // Items 24 and 33 empty the input queue and push code 6, so
                                    // the next call handles it as the back code of screen 11.
                                    clearInput();
                                    queueKey(6);
                                    break;
                                }
                                case 25: {
                                    // Items 25 to 32 open info screens. Item 25 uses level 10 and
                                    // screen 16, items 26 to 29 use levels 11 to 14 on screen 17,
                                    // item 30 uses level 15 on screen 19, item 31 level 16 on
                                    // screen 47, and item 32 level 17 on screen 48. Each of these
                                    // screens returns to level 4 at the item that opened it.
                                    GameCore.menuLevel = 10;
                                    setState((byte) 16);
                                    break;
                                }
                                case 26: {
                                    GameCore.menuLevel = 11;
                                    setState((byte) 17);
                                    break;
                                }
                                case 27: {
                                    GameCore.menuLevel = 12;
                                    setState((byte) 17);
                                    break;
                                }
                                case 28: {
                                    GameCore.menuLevel = 13;
                                    setState((byte) 17);
                                    break;
                                }
                                case 29: {
                                    GameCore.menuLevel = 14;
                                    setState((byte) 17);
                                    break;
                                }
                                case 30: {
                                    GameCore.menuLevel = 15;
                                    setState((byte) 19);
                                    break;
                                }
                                case 31: {
                                    GameCore.menuLevel = 16;
                                    setState((byte) 47);
                                    break;
                                }
                                case 32: {
                                    GameCore.menuLevel = 17;
                                    setState((byte) 48);
                                    break;
                                }
                                case 35: {
                                    // Item 35 releases the splash and credits images and goes on
                                    // through screen 45 with nextState 0 and lastState 28.
                                    GameCore.splashImage = null;
                                    GameCore.digitSprite = null;
                                    GameCore.nextState = 0;
                                    GameCore.lastState = 28;
                                    setState((byte) 45);
                                    break;
                                }
                                case 36: case 37: case 38: case 39: case 40: {
                                    // Theme entry 36 can always be chosen, while entry 36+k, for k
                                    // from 1 upward, needs cellLocks[k-1]. Example: item 38 needs
                                    // cellLocks[1] and stores a cursorX of 2, which later means
                                    // themeIndex 1. Locked entries ignore the press.
                                    if (GameCore.menuItem - 36 == 0 || (GameCore.menuItem - 36 != 0 && GameCore.cellLocks[GameCore.menuItem - 36 - 1])) {
                                        GameCore.cursorX = (byte) (GameCore.menuItem - 36);
                                        GameCore.menuItem = 2;
                                        GameCore.menuLevel = 0;
                                        GameCore.clearFlag = 1;
                                        playEffect(0);
                                        break;
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                            break;
                        }
                        case 6: case 11: {
                            // A set bgmOn (from item 17) takes priority over the level rules
                            // below. It is cleared, and the menu returns to level 2 at item 17
                            // when leaving level 4, or at item 13 otherwise.
                            if (GameCore.bgmOn) {
                                GameCore.bgmOn = false;
                                if (GameCore.menuLevel == 4) {
                                    GameCore.menuItem = 17;
                                } else {
                                    GameCore.menuItem = 13;
                                }
                                GameCore.menuLevel = 2;
                                GameCore.needsRedraw = 1;
                                return;
                            }
                            // Levels 2 and 5 fall through to resuming play below; on level 0 the
                            // back code does nothing.
                            if (GameCore.menuLevel != 2 && GameCore.menuLevel != 5) {
                                if (GameCore.menuLevel != 0) {
                                    if (GameCore.menuLevel == 1) {
                                        // Going back from level 1 with bit 0x8 set leads to the
                                        // theme picker, screen 34, whose own back code returns to
                                        // level 0 item 1. Otherwise the top level highlights item
                                        // 3 after the tutorial and item 0 after a new-game entry,
                                        // and tutorialActive is cleared.
                                        if ((GameCore.optionFlags & 0x8) != 0x0) {
                                            setState((byte) 34);
                                        } else {
                                            GameCore.menuLevel = 0;
                                            if (GameCore.tutorialActive) {
                                                GameCore.menuItem = 3;
                                            } else {
                                                GameCore.menuItem = 0;
                                            }
                                            GameCore.tutorialActive = false;
                                            playEffect(0);
                                        }
                                    } else if (GameCore.menuLevel == 3) {
                                        // Leaving level 3 saves with code 1. With drawMode 1 it
                                        // returns to level 0 at item 4; with drawMode 0 it returns
                                        // to level 2 at item 16, the entries that opened this
                                        // level.
                                        saveGameRecords((byte) 1);
                                        if (GameCore.drawMode == 1) {
                                            GameCore.menuItem = 4;
                                            GameCore.menuLevel = 0;
                                            playEffect(0);
                                        } else {
                                            GameCore.menuItem = 16;
                                            GameCore.menuLevel = 2;
                                        }
                                    } else if (GameCore.menuLevel == 4) {
                                        if (GameCore.drawMode == 1) {
                                            GameCore.menuItem = 5;
                                            GameCore.menuLevel = 0;
                                            playEffect(0);
                                        } else {
                                            GameCore.menuItem = 17;
                                            GameCore.menuLevel = 2;
                                        }
                                    } else if (GameCore.menuLevel == 6) {
                                        // Level 6 returns to item 2, the entry that opened it; any
                                        // other level, such as 8, returns to level 0 at item 7.
                                        GameCore.menuItem = 2;
                                        GameCore.menuLevel = 0;
                                        playEffect(0);
                                    } else {
                                        GameCore.menuItem = 7;
                                        GameCore.menuLevel = 0;
                                        playEffect(0);
                                    }
                                    GameCore.needsRedraw = 1;
                                    GameCore.clearFlag = 1;
                                }
                                break;
                            }
                            // Back from the in-game menu resumes the game
                            GameCore.splashImage = null;
                            // Follows the same steps as items 13 and 34, except that screenState
                            // and animStep are not restored afterwards.
                            GameCore.tickCount = 0;
                            GameCore.animStep = -1;
                            GameCore.jumpCount = 1;
                            paintBonusIcon((byte) 2);
                            GameCore.ammoSlot = 1;
                            if ((GameCore.gameMode == 11 || GameCore.gameMode == 9) && !GameCore.tutorialActive) {
                                layoutColumn(0);
                                layoutColumn(1);
                            }
                            GameCore.targetCell = GameCore.cursorCell;
                            updateCursorPosition(GameCore.cursorCell);
                            if ((GameCore.gameMode == 11 || GameCore.gameMode == 9) && !GameCore.tutorialActive) {
                                if (GameCore.cursorCell < GameCore.boardLimit) {
                                    GameCore.cursorY2 = GameCore.baseY + GameCore.boardOffset + GameCore.columnOffsets[GameCore.cursorCell] - GameCore.baseOffset;
                                }
                                GameCore.gameOver2 = true;
                            }
                            paintFrame();
                            GameCore.drawCount = -1;
                            if (GameCore.tutorialActive) {
                                GameCore.endTurnFlag = true;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 12: {
                    switch (pollInput) {
                        case 1: case 50: {
                            // Screen 12 scrolls endLines one line at a time, from 0 up to
                            // endLines.length-2.
                            if (GameCore.menuCursor > 0) {
                                --GameCore.menuCursor;
                                GameCore.clearFlag = 1;
                            }
                            break;
                        }
                        case 2: case 56: {
                            if (GameCore.menuCursor < GameCore.endLines.length - 2) {
                                ++GameCore.menuCursor;
                                GameCore.clearFlag = 1;
                            }
                            break;
                        }
                        case 5: case 7: case 23: case 53: {
                            // Confirming on screen 12 with money below 10 leads to the full reset
                            // on screen 26. After exitRequested it goes to screen 46 when bit 0x8
                            // is set, or through screen 45 otherwise. In all other cases
                            // pendingScreen becomes 34 when money is below power(10, themeIndex+1),
                            // the same amount screen 34 requires before a theme can be confirmed.
                            stopTrack(GameCore.currentPlayer, true);
                            GameCore.buttonSprite = null;
                            if (GameCore.money < 10) {
                                clearInput();
                                setState((byte) 26);
                                break;
                            }
                            if (GameCore.exitRequested) {
                                if ((GameCore.optionFlags & 0x8) != 0x0) {
                                    setState((byte) 46);
                                    break;
                                }
                                GameCore.lastState = 12;
                                setState((byte) 45);
                                break;
                            }
                            GameCore.panelSprite = null;
                            if (GameCore.money < power(10, GameCore.themeIndex + 1)) {
                                GameCore.pendingScreen = 34;
                            }
                            GameCore.nextState = 1;
                            setState((byte) 45);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 14: {
                    switch (pollInput) {
                        case 1: case 50: {
                            // menuCursor moves in steps of 4, going up only while above 0 and down
                            // only while below 12, so from 0 it takes the values 0, 4, 8 and 12.
                            if (GameCore.menuCursor > 0) {
                                GameCore.menuCursor -= 4;
                                GameCore.clearFlag = 1;
                                GameCore.needsRedraw = 1;
                            }
                            break;
                        }
                        case 2: case 56: {
                            if (GameCore.menuCursor < 12) {
                                GameCore.menuCursor += 4;
                                GameCore.clearFlag = 1;
                                GameCore.needsRedraw = 1;
                            }
                            break;
                        }
                        case 5: case 6: case 11: case 53: {
                            stopTrack(GameCore.currentPlayer, true);
                            // menuLevel is taken from nextState, and the highlighted item is the
                            // entry that opened screen 14: item 6 on level 0, the current scheme
                            // on level 1, or item 18 on level 2.
                            GameCore.menuLevel = GameCore.nextState;
                            switch (GameCore.nextState) {
                                case 0: {
                                    GameCore.menuItem = 6;
                                    break;
                                }
                                case 1: {
                                    GameCore.menuItem = 9;
                                    GameCore.menuItem = GameCore.gameMode;
                                    GameCore.animA.frameDelay = 2;
                                    GameCore.animA.setSequence(0);
                                    break;
                                }
                                case 2: {
                                    GameCore.menuItem = 18;
                                    break;
                                }
                                default:
                                    break;
                            }
                            setState((byte) 11);
                            GameCore.screenState = 11;
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 15: {
                    switch (pollInput) {
                        case 3: case 52: {
                            // hudMode pages from 0 to 5 here and stops at both ends instead of
                            // wrapping.
                            if (GameCore.hudMode > 0) {
                                --GameCore.hudMode;
                            }
                            GameCore.clearFlag = 1;
                            GameCore.needsRedraw = 1;
                            break;
                        }
                        case 4: case 54: {
                            if (GameCore.hudMode < 5) {
                                ++GameCore.hudMode;
                            }
                            GameCore.clearFlag = 1;
                            GameCore.needsRedraw = 1;
                            break;
                        }
                        case 6: case 11: case 53: {
                            GameCore.menuItem = 7;
                            GameCore.menuLevel = 0;
                            setState((byte) 11);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 16: {
                    switch (pollInput) {
                        case 6: case 11: case 53: {
                            GameCore.menuLevel = 4;
                            GameCore.menuItem = 25;
                            setState((byte) 11);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 17: case 19: case 48: {
                    switch (pollInput) {
                        case 3: case 52: {
                            if (GameCore.hudMode > 0) {
                                --GameCore.hudMode;
                                GameCore.clearFlag = 1;
                                GameCore.needsRedraw = 1;
                            }
                            break;
                        }
                        case 4: case 54: {
                            // The last page comes from ammoCounts[menuLevel-11]. Level 11 (item
                            // 26) allows hudMode 0 to 4, level 15 (item 30) allows 0 to 2, and
                            // level 17 (item 32) allows 0 to 1.
                            if (GameCore.hudMode < GameCore.ammoCounts[GameCore.menuLevel - 11] - 1) {
                                ++GameCore.hudMode;
                                GameCore.clearFlag = 1;
                                GameCore.needsRedraw = 1;
                            }
                            break;
                        }
                        case 6: case 11: case 53: {
                            switch (GameCore.screenState) {
                                case 17: {
                                    // Returns to the item that opened the screen. For screen 17
                                    // that is 26 plus the distance of menuLevel from 11, so level
                                    // 13 gives item 28.
                                    GameCore.menuItem = (byte) (26 + (GameCore.menuLevel - 11));
                                    break;
                                }
                                case 19: {
                                    GameCore.menuItem = 30;
                                    break;
                                }
                                case 48: {
                                    GameCore.menuItem = 32;
                                    break;
                                }
                                default:
                                    break;
                            }
                            GameCore.menuLevel = 4;
                            setState((byte) 11);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 18: {
                    // Screen 18 returns to the menu on any code, including 10.
                    setState((byte) 11);
                    break;
                }
                case 22: case 24: case 27: {
                    // Screens 22, 24 and 27 take no input.
                    return;
                }
                case 25: {
                    switch (pollInput) {
                        case 3: case 52: {
                            // Screen 25 sets the stake. dealCount is 4 times (betIndex+1), minus
                            // one for scheme 10 at the top index 8: betIndex 2 gives 12, and
                            // betIndex 8 with scheme 10 gives 35. animStep is set to 2 on a step
                            // down and to 1 on a step up.
                            if (GameCore.betIndex > 0) {
                                --GameCore.betIndex;
                                GameCore.clearFlag = 1;
                                GameCore.animStep = 2;
                                GameCore.dealCount = 4 * (GameCore.betIndex + 1);
                                if (GameCore.gameMode == 10 && GameCore.betIndex == 8) {
                                    --GameCore.dealCount;
                                }
                                playEffect(5);
                            }
                            break;
                        }
                        case 4: case 54: {
                            // Raising the stake stops at index 8 and needs money for the next
                            // stake, baseAmounts[betIndex+1] times power(10, themeIndex). Lowering
                            // it only stops at index 0.
                            if (GameCore.betIndex < GameCore.baseAmounts.length - 1 && GameCore.money >= GameCore.baseAmounts[GameCore.betIndex + 1] * power(10, GameCore.themeIndex)) {
                                ++GameCore.betIndex;
                                GameCore.clearFlag = 1;
                                GameCore.animStep = 1;
                                GameCore.dealCount = 4 * (GameCore.betIndex + 1);
                                if (GameCore.gameMode == 10 && GameCore.betIndex == 8) {
                                    --GameCore.dealCount;
                                }
                                playEffect(5);
                            }
                            break;
                        }
                        case 5: case 7: case 53: {
                            // The stake is checked and then taken from money before play starts on
                            // screen 2; if it cannot be paid, the screen stays as it is.
                            if (GameCore.money >= GameCore.baseAmounts[GameCore.betIndex] * power(10, GameCore.themeIndex)) {
                                GameCore.money -= GameCore.baseAmounts[GameCore.betIndex] * power(10, GameCore.themeIndex);
                                GameCore.jumpCount = 1;
                                GameCore.betImage = null;
                                clearInput();
                                setState((byte) 2);
                                playEffect(6);
                            }
                            break;
                        }
                        case 6: case 11: {
                            // Leaving the stake screen clears autoPlay and goes through screen
                            // 45 with nextState 1 and lastState 25.
                            GameCore.betImage = null;
                            GameCore.autoPlay = false;
                            GameCore.nextState = 1;
                            GameCore.lastState = 25;
                            setState((byte) 45);
                            break;
                        }
                        case 42: {
                            // Code 42 adds 100 to money with no condition and sets bonusFlag.
                            GameCore.money += 100;
                            GameCore.bonusFlag = 1;
                            GameCore.clearFlag = 1;
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 26: {
                    // Out of money: reset all progress
                    GameCore.messageAnim = null;
                    GameCore.dialogPanel = null;
                    GameCore.panelSprite = null;
                    GameCore.money = 100;
                    GameCore.unlockedLevel = 0;
                    for (int i = 0; i < 5; ++i) {
                        GameCore.bestScores[i] = 0;
                    }
                    for (int i = 1; i < 4; ++i) {
                        GameCore.cellLocks[i] = false;
                        GameCore.faceUpFlags[i] = false;
                    }
                    for (int i = 0; i < 4; ++i) {
                        GameCore.bestTimes[i] = 0;
                        GameCore.gamesWon[i] = 0;
                    }
                    GameCore.autoPlay = false;
                    GameCore.autoMove = false;
                    for (int i = 0; i < 4; ++i) {
                        GameCore.slotUnlocked[i] = true;
                    }
                    for (int i = 0; i < 4; ++i) {
                        GameCore.faceUpFlags[i] = false;
                    }
                    GameCore.cursorX = 0;
                    saveGameRecords((byte) 3);
                    GameCore.lastState = 26;
                    setState((byte) 45);
                    break;
                }
                case 28: {
                    // Any code other than 10 leaves the credits screen, releasing its sprite and
                    // labels.
                    if (pollInput != 10) {
                        GameCore.digitSprite = null;
                        GameCore.menuLabels = null;
                        GameCore.lastState = 28;
                        setState((byte) 45);
                    }
                    break;
                }
                case 30: {
                    // Screen 30 starts its step counter at 12 on a code other than 10, but only
                    // while animStep is negative and the current scheme's slotUnlocked entry is
                    // true.
                    if (GameCore.slotUnlocked[GameCore.gameMode - 9] && GameCore.animStep < 0 && pollInput != 10) {
                        GameCore.animStep = 12;
                    }
                    break;
                }
                case 33: {
                    // Screen 33 reacts per scheme. Scheme 10 moves the cursor back to defaultState
                    // while moves remain and goes to screen 35 when isWasteStuck reports none.
                    // Scheme 12 goes to screen 43 when won and 35 when lost. Other schemes return
                    // to screen 2, but after screen 31 only once autoMove(true) is false.
                    GameCore.jumpCount = 1;
                    if (GameCore.gameMode == 10) {
                        if (!isWasteStuck()) {
                            GameCore.targetCell = GameCore.defaultState;
                            updateCursorPosition(GameCore.defaultState);
                            break;
                        }
                        setState((byte) 35);
                        break;
                    }
                    if (GameCore.gameMode == 12) {
                        if (isBoardCleared()) {
                            clearInput();
                            setState((byte) 43);
                            break;
                        }
                        if (canAutoComplete()) {
                            setState((byte) 35);
                        }
                        break;
                    }
                    if (GameCore.lastState == 31) {
                        if (pollInput == 7) {
                            GameCore.actionPending = true;
                        }
                        if (!autoMove(true)) {
                            setState((byte) 2);
                        }
                        break;
                    }
                    setState((byte) 2);
                    break;
                }
                case 34: {
                    switch (pollInput) {
                        case 3: case 52: {
                            // Screen 34 cycles themeIndex through 0 to 3, wrapping in both
                            // directions.
                            if (GameCore.themeIndex > 0) {
                                --GameCore.themeIndex;
                            } else {
                                GameCore.themeIndex = 3;
                            }
                            GameCore.clearFlag = 1;
                            break;
                        }
                        case 4: case 54: {
                            if (GameCore.themeIndex < 3) {
                                ++GameCore.themeIndex;
                            } else {
                                GameCore.themeIndex = 0;
                            }
                            GameCore.clearFlag = 1;
                            break;
                        }
                        case 5: case 7: case 53: {
                            // A theme is taken only if its cellLocks entry is true and money
                            // reaches power(10, themeIndex+1). Scheme selection (level 1) then
                            // opens, and unlockedLevel records the theme.
                            if (GameCore.cellLocks[GameCore.themeIndex] && GameCore.money >= power(10, GameCore.themeIndex + 1)) {
                                GameCore.menuLevel = 1;
                                GameCore.menuItem = 9;
                                GameCore.animA.frameIndex = -1;
                                GameCore.animA.frameDelay = 2;
                                GameCore.animA.setSequence(0);
                                setState((byte) 11);
                                GameCore.unlockedLevel = GameCore.themeIndex;
                            }
                            break;
                        }
                        case 6: case 11: {
                            // The back code sets bit 0x8 and returns to menu item 1 on level 0.
                            GameCore.menuLevel = 0;
                            GameCore.optionFlags |= 0x8;
                            GameCore.menuItem = 1;
                            setState((byte) 11);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 35: {
                    switch (pollInput) {
                        // Code 35 returns to the game and then undoes the last move, in that
                        // order. Any other code settles the score on screen 12 when bit 0x8 is
                        // set, or otherwise clears autoMove and goes through screen 45.
                        case 35: {
                            setState((byte) 2);
                            undoMove();
                            break;
                        }
                        default: {
                            if ((GameCore.optionFlags & 0x8) != 0x0) {
                                setState((byte) 12);
                                settleScore();
                                break;
                            }
                            GameCore.autoMove = false;
                            setState((byte) 45);
                            break;
                        }
                    }
                    break;
                }
                case 36: {
                    switch (pollInput) {
                        // Input 6 abandons the game (autoMove cleared, saved with code 1); input 7
                        // restarts through restartGame(true) and screen 3.
                        case 6: {
                            GameCore.autoMove = false;
                            saveGameRecords((byte) 1);
                            GameCore.nextState = 1;
                            setState((byte) 45);
                            break;
                        }
                        case 7: {
                            startLevel(true);
                            setState((byte) 3);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 37: {
                    switch (pollInput) {
                        case 6: {
                            setState((byte) 11);
                            break;
                        }
                        case 7: {
                            // Input 7 performs the same progress reset as screen 26, except that
                            // only the first four bestScores entries are cleared. It then shows
                            // screen 49, whose input 7 returns to item 23 on level 3, the item
                            // that opened screen 37.
                            GameCore.money = 100;
                            GameCore.unlockedLevel = 0;
                            for (int i = 0; i < 4; ++i) {
                                GameCore.bestScores[i] = 0;
                            }
                            for (int n13 = 1; n13 < 4; ++n13) {
                                GameCore.cellLocks[n13] = false;
                                GameCore.faceUpFlags[n13] = false;
                            }
                            for (int i = 0; i < 4; ++i) {
                                GameCore.bestTimes[i] = 0;
                                GameCore.gamesWon[i] = 0;
                            }
                            GameCore.autoPlay = false;
                            GameCore.autoMove = false;
                            for (int i = 0; i < 4; ++i) {
                                GameCore.slotUnlocked[i] = true;
                            }
                            for (int n14 = 0; n14 < 4; ++n14) {
                                GameCore.faceUpFlags[n14] = false;
                            }
                            GameCore.cursorX = 0;
                            saveGameRecords((byte) 3);
                            setState((byte) 49);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 38: {
                    switch (pollInput) {
                        case 6: {
                            setState((byte) 11);
                            // Declining to exit repaints at once only when drawMode is 0.
                            if (GameCore.drawMode == 0) {
                                paintFrame();
                            }
                            break;
                        }
                        case 7: {
                            GameCore.midlet.destroyApp(false);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 39: {
                    switch (pollInput) {
                        case 6: {
                            setState((byte) 11);
                            paintFrame();
                            break;
                        }
                        case 7: {
                            // Input 7 on screen 39 counts one more ending for the current scheme;
                            // the score is settled on screen 12 only when bit 0x8 is set.
                            GameCore.bestTimes[GameCore.gameMode - 9]++;
                            if ((GameCore.optionFlags & 0x8) != 0x0) {
                                GameCore.lastState = 2;
                                setState((byte) 12);
                                settleScore();
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 40: {
                    switch (pollInput) {
                        case 6: {
                            // Input 6 discards: it clears autoMove and blocked, saves with code 1
                            // and opens scheme selection. Input 7 loads slot 9, clears bit 0x8 and
                            // resumes on screen 30 with blocked set.
                            GameCore.autoMove = false;
                            GameCore.blocked = false;
                            saveGameRecords((byte) 1);
                            GameCore.menuLevel = 1;
                            GameCore.menuItem = 9;
                            GameCore.animA.frameIndex = -1;
                            GameCore.animA.frameDelay = 2;
                            GameCore.animA.setSequence(0);
                            setState((byte) 11);
                            break;
                        }
                        case 7: {
                            loadGameRecords((byte) 9);
                            GameCore.optionFlags &= 0xF7;
                            GameCore.blocked = true;
                            setState((byte) 30);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 41: {
                    switch (pollInput) {
                        case 3: case 52: {
                            // cursorIndex2 wraps over 0 to deckSize-1. With deckSize 3, stepping
                            // back from 0 gives 2 and stepping on from 2 gives 0; with deckSize 0,
                            // stepping back gives 0.
                            --GameCore.cursorIndex2;
                            if (GameCore.cursorIndex2 < 0) {
                                GameCore.cursorIndex2 = (byte) Math.max(0, GameCore.deckSize - 1);
                            }
                            break;
                        }
                        case 4: case 54: {
                            ++GameCore.cursorIndex2;
                            if (GameCore.cursorIndex2 == GameCore.deckSize) {
                                GameCore.cursorIndex2 = 0;
                            }
                            break;
                        }
                        case 6: {
                            // Cancelling returns to play in phase 1 and uses up one of
                            // gameVersion.
                            setState((byte) 2);
                            paintBonusIcon((byte) 1);
                            --GameCore.gameVersion;
                            break;
                        }
                        case 7: case 53: {
                            // Swap the held card with the chosen tableau card
                            GameCore.gameOver2 = true;
                            // Each cursorSelection entry packs a column in its low 4 bits and a
                            // row above them, so 0x23 addresses tableau[3][2]. Only byte 1 of the
                            // held card and of the tableau card are exchanged; byte 0 stays with
                            // its position.
                            final byte b2 = GameCore.wasteCards[GameCore.stockSize][1];
                            GameCore.wasteCards[GameCore.stockSize][1] = GameCore.tableau[GameCore.cursorSelection[GameCore.cursorIndex2] & 0xF][GameCore.cursorSelection[GameCore.cursorIndex2] >> 4][1];
                            GameCore.tableau[GameCore.cursorSelection[GameCore.cursorIndex2] & 0xF][GameCore.cursorSelection[GameCore.cursorIndex2] >> 4][1] = b2;
                            GameCore.levelDone = true;
                            GameCore.jumpCount = 1;
                            setState((byte) 2);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 42: {
                    if (pollInput != 10) {
                        // The first code other than 10 only raises introPage while it is below
                        // 1; a later one shows screen 25 with animPhase set. Starting from 0, it
                        // therefore takes two codes to leave.
                        if (GameCore.introPage < 1) {
                            ++GameCore.introPage;
                            break;
                        }
                        GameCore.animPhase = 1;
                        setState((byte) 25);
                    }
                    break;
                }
                case 43: {
                    // Screen 43 waits for input 7. Screen 44 then moves on to the results on any
                    // code other than 10, resetting the clip to 176 by 220 and dropping
                    // jackpotSprite.
                    if (pollInput == 7) {
                        clearInput();
                        setState((byte) 44);
                    }
                    break;
                }
                case 44: {
                    if (pollInput != 10) {
                        GameCore.bufferGraphics.setClip(0, 0, 176, 220);
                        clearInput();
                        setState((byte) 12);
                        GameCore.jackpotSprite = null;
                    }
                    break;
                }
                case 46: {
                    if (pollInput != 10) {
                        GameCore.panelSprite = null;
                        // lastState 46 makes screen 56 continue to the theme picker; otherwise
                        // lastState is set to 12.
                        if ((GameCore.optionFlags & 0x8) != 0x0) {
                            GameCore.lastState = 46;
                        } else {
                            GameCore.lastState = 12;
                        }
                        setState((byte) 45);
                    }
                    break;
                }
                case 47: {
                    switch (pollInput) {
                        case 6: case 11: case 53: {
                            GameCore.menuLevel = 4;
                            GameCore.menuItem = 31;
                            setState((byte) 11);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 49: {
                    // Only input 7 leaves screen 49.
                    if (pollInput != 10 && pollInput == 7) {
                        GameCore.menuLevel = 3;
                        GameCore.menuItem = 23;
                        setState((byte) 11);
                    }
                    break;
                }
                case 50: {
                    switch (pollInput) {
                        case 6: {
                            // Input 6 clears bit 0x10, while input 7 sets it and plays effect 0;
                            // both go on to screen 54.
                            GameCore.optionFlags &= 0xEF;
                            setState((byte) 54);
                            break;
                        }
                        case 7: {
                            GameCore.optionFlags |= 0x10;
                            setState((byte) 54);
                            playEffect(0);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 54: {
                    // Screen 54 accepts any code except 10 and 11, releases splashSprite and asks
                    // for garbage collection before opening the menu.
                    if (pollInput != 10 && pollInput != 11) {
                        GameCore.splashSprite = null;
                        System.gc();
                        setState((byte) 11);
                    }
                    break;
                }
                case 55: {
                    switch (pollInput) {
                        case 6: {
                            setState((byte) 11);
                            paintFrame();
                            break;
                        }
                        case 7: {
                            // Confirming on screen 55 saves to slot 5 or slot 9 by bit 0x8, as
                            // in-game code 7 does, then goes through screen 45 with nextState 0.
                            if ((GameCore.optionFlags & 0x8) != 0x0) {
                                saveGameRecords((byte) 5);
                            } else {
                                saveGameRecords((byte) 9);
                            }
                            GameCore.lastState = 2;
                            GameCore.nextState = 0;
                            setState((byte) 45);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 56: {
                    if (pollInput != 10) {
                        // Screen 56 continues to the theme picker after lastState 46, and to the
                        // menu otherwise.
                        if (GameCore.lastState == 46) {
                            setState((byte) 34);
                            break;
                        }
                        setState((byte) 11);
                    }
                    break;
                }
                case 57: {
                    switch (pollInput) {
                        case 6: {
                            setState((byte) 11);
                            paintFrame();
                            break;
                        }
                        case 7: {
                            // Input 7 on screen 57 leads to the restart question on screen 36.
                            setState((byte) 36);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    // ---- Members first written in slice GameCore.3.java ----

    /*
    * Keeps the whole state of a card-board game in static fields and implements cursor navigation and
    * selection over it. Cells share one byte encoding: 0 to boardLimit - 1 are tableau columns,
    * (index << 4) + 8 are the four foundations (8, 24, 40, 56), 74 to 77 are free cells, 72 is a
    * separate two-slot cell and -1 means no cell. startLevel sets board geometry for gameMode (11,
    * or 9, 10 and 12) and can clear the counters. moveCursor turns an action into a target cell in
    * targetCell, using the find scanners to pick cells by their bit-0 flag, then updateCursorPosition
    * turns that cell into pixel coordinates and a step count and switches to screen state 6.
    * handleSelect and handleAction choose the screen state after a select from heldCount and the
    * target, and log completed moves in moveHistory.
    */


    /**
     * Sets layout metrics for gameMode and, when reset is true, puts the cursor and all
     * counters back to their start values; with reset false the board is kept and only dealCount
     * is recomputed from level. A reset writes into columnCounts, lockedStacks and foundationCounts,
     * so they must already be allocated.
     */
    public static void startLevel(boolean reset) {
        tickCount = 0;
        diffModifier = 0;
        charLevel = 1;
        moveDirection = 0;

        // Code 11 layout: eight columns of 19-pixel cards spaced 2 apart from x 5.
        if (gameMode == 11) {
            cardWidth = 19;
            baseOffset = 29;
            columnGapSmall = columnGap = 2;
            boardLeft = 5;
            baseY = 45;
            bandY = 91;
            foundationY = 7;
            restX = 3;
            bottomEdge = 3;
            arrowAnimTime = 1;
            boardOffset = 11;
            boardLimit = 8;

            baseY = 45;

            if (reset) {
                cursorCell = 0;
                targetCell = 0;

                // The cursor starts on column 0 at x 5 + 1 + 4 = 10 and y 45 + 11 + 48 = 104.
                cursorX2 = boardLeft + arrowAnimTime + 4;
                cursorY2 = baseY + boardOffset + 48;

                emptyColumns = 4;
            }
        } else {
            // Shared layout for codes 9, 10 and 12: seven columns of 22-pixel cards one pixel
            // apart; the switch then sets the tableau y and the cell 72 anchor (restX,
            // bottomEdge) per code.
            cardWidth = 22;
            baseOffset = 33;
            columnGap = columnGapSmall = 1;
            padOffset = 4;
            boardLeft = 7;
            bandY = 79;
            foundationY = 7;

            // There is no default case, so any other code keeps baseY, restX and bottomEdge
            // from earlier calls.
            switch (gameMode) {
                case 9:
                    baseY = 52;
                    restX = 10;
                    bottomEdge = 7;
                    break;
                case 10:
                    baseY = 52;
                    restX = 64;
                    bottomEdge = 7;
                    // bandY is the x origin of the foundation row, so code 10 starts that row at x
                    // 0.
                    bandY = 0;
                    break;
                case 12:
                    baseY = 20;
                    restX = 2;
                    bottomEdge = 7;
                    bandY = 60;
                    break;

            }

            arrowAnimTime = 3;
            boardOffset = 20;
            boardLimit = 7;

            if (reset) {
                cursorCell = 72;
                targetCell = 72;
                // The cursor starts on cell 72; for code 9 that is x 10 + 3 + 4 = 17 and y 7 + 20
                // = 27.
                cursorX2 = restX + arrowAnimTime + 4;
                cursorY2 = bottomEdge + boardOffset;

                stockSize = 24;
                wasteCount = 24;

                if (gameMode == 12) {
                    stockCount = 0;
                    selectedCount = 0;
                    byte[] temp = pickedPiles;
                    pickedPiles[1] = -1;
                    temp[0] = -1;
                }
            }
        }

        if (reset) {
            hoverTarget = -1;

            heldCount = 0;
            dealCount = 0;
            gameVersion = 0;
            frameTick = 0;

            // Only the first boardLimit entries are cleared, so columnCounts and lockedStacks need
            // eight entries when gameMode is 11.
            for (int i = 0; i < boardLimit; i++) {
                columnCounts[i] = 0;
                lockedStacks[i] = 0;
            }

            for (int i = 0; i < 4; i++) {
                foundationCounts[i] = 0;
            }

            betIndex = 0;
            historyIndex = 0;
            attemptsLeft = 0;
            autoFlag = 1;
            elapsed = 0;
            score = 0;
            hintsUsed = 0;
            dragStartCell = -1;
        } else {
            // Without a reset dealCount grows with level: level 0 gives 4, level 2 gives 12, and
            // code 10 at level 8 gets 35 instead of 36.
            dealCount = 4 * (betIndex + 1);

            if (gameMode == 10 && betIndex == 8) {
                dealCount--;
            }
        }

        levelDone = false;

        nextTarget = -1;
        jumpCount = 1;

        // Mask 8 wins: when it is set shiftOn keeps its old value; only when it is clear is
        // shiftOn taken from mask 4 and bonusFlag cleared.
        if ((optionFlags & 8) != 0) {
            bonusFlag = 1;
        } else {
            if ((optionFlags & 4) != 0) {
                shiftOn = 1;
            } else {
                shiftOn = 0;
            }

            bonusFlag = 0;
        }
        croupierAnim = -1;

        if (!tutorialActive) {
            paintBonusIcon((byte) 2);
        }
    }

    /**
     * Has two modes chosen by lastState. A pending value other than 2 goes into screenState,
     * bonusCount into animStep, and lastState returns to 2 so the next call resets. With
     * lastState at 2 it resets animation counters, re-aims the cursor at its own cell (which sets
     * screen state 6 through updateCursorPosition) and repaints.
     */
    public static void restartGame() {
        if (lastState != 2) {
            screenState = lastState;
            animStep = bonusCount;
            lastState = 2;
            gameOver2 = true;
        } else {
            tickCount = 0;
            animStep = -1;
            charLevel = 1;
            jumpCount = 1;
            paintBonusIcon((byte) 2);
            ammoSlot = 1;
            gameOver2 = true;
            animPhase = 1;

            // Target equals the current cell, so updateCursorPosition recomputes where the cursor
            // should sit; the distance from cursorX2 and cursorY2 then decides whether any steps
            // remain.
            targetCell = cursorCell;
            updateCursorPosition(cursorCell);

            paintFrame();

            // Cleared after the repaint, dropping any column that updateCursorPosition stored in
            // drawCount.
            drawCount = -1;

            if (tutorialActive) {
                endTurnFlag = true;
            }
        }
    }

    // Foundation cells are encoded as (index << 4) + 8.
    public static byte findPrevOpenBand(byte pile) {
        // Scans foundations pile - 1 down to 0 for one with bit 0 of [0][0] set and returns its
        // cell code, or -1. For pile 4 with only foundation 2 flagged it returns (2 << 4) + 8 =
        // 40; pile 0 skips the loop and returns -1.
        byte i;
        byte result = -1;

        for (i = (byte) (pile - 1); i >= 0; i--) {
            if ((foundations[i][0][0] & 1) != 0) {
                break;
            }
        }

        if (i > -1) {
            result = (byte) ((i << 4) + 8);
        }

        return result;
    }

    /**
     * Unlike findPrevOpenBand this scan includes pile itself and goes up to 3; with nothing
     * flagged i ends at 4 and -1 is returned. Pile 0 with foundation 0 flagged gives 8.
     */
    public static byte findNextOpenBand(byte pile) {
        byte i;
        byte result = -1;

        for (i = pile; i < 4; i++) {
            if ((foundations[i][0][0] & 1) != 0) {
                break;
            }
        }

        if (i < 4) {
            result = (byte) ((i << 4) + 8);
        }

        return result;
    }

    // Free cells are encoded as 74 + index.
    public static byte findPrevFreeColumn(byte pile) {
        // Returns 74 plus the highest flagged free cell below pile; with none it falls back to the
        // highest flagged foundation through findPrevOpenBand(4), so the result may be a
        // foundation code or -1. Pile 3 with only cell 1 flagged gives 75.
        byte i;
        int found = -1;

        for (i = (byte) (pile - 1); i >= 0; i--) {
            if ((freeCells[i][0] & 1) != 0) {
                found = i;
                break;
            }
        }

        byte result;
        if (found > -1) {
            result = (byte) (74 + found);
        } else {
            result = findPrevOpenBand((byte) 4);
        }

        return result;
    }

    /**
     * Looks below pile for a free cell whose bit 0 is clear and returns 74 plus its index; if none
     * is clear, or pile is 0, it returns 56, the code of foundation 3, and never -1.
     */
    public static byte findPrevBlockedColumn(byte pile) {
        byte i;
        byte result = 56;

        for (i = (byte) (pile - 1); i >= 0; i--) {
            if ((freeCells[i][0] & 1) == 0) {
                break;
            }
        }

        if (i > -1) {
            result = (byte) (74 + i);
        }

        return result;
    }

    /**
     * Upward counterpart of findPrevFreeColumn: the first flagged free cell at index pile or
     * above, else the lowest flagged foundation, else -1. Pile 4 skips the loop and answers from
     * the foundations alone.
     */
    public static byte findNextFreeColumn(byte pile) {
        byte i;
        int found = -1;

        for (i = pile; i < 4; i++) {
            if ((freeCells[i][0] & 1) != 0) {
                found = i;
                break;
            }
        }

        byte result;
        if (found > -1) {
            // i still equals found here, since the loop left through break before incrementing.
            result = (byte) (74 + i);
        } else {
            result = findNextOpenBand((byte) 0);
        }

        return result;
    }

    /**
     * First free cell at or after pile with bit 0 clear, as 74 plus index; otherwise 8, the code
     * of foundation 0.
     */
    public static byte findNextBlockedColumn(byte pile) {
        byte i;
        byte result = 8;

        for (i = pile; i < 4; i++) {
            if ((freeCells[i][0] & 1) == 0) {
                break;
            }
        }

        if (i < 4) {
            result = (byte) (74 + i);
        }

        return result;
    }

    /**
     * Called from moveCursor's code-12 branches. Scanning down from row, row 6 qualifies when it
     * holds any card, and a lower row qualifies when its bit 0 is set and the next row holds fewer
     * cards; rows above 6 are passed over. With columnCounts[6] at 0, row 5 flagged and
     * columnCounts[5] at 2, a call with 6 returns 5. With no match the loop leaves i at -1, which
     * is returned.
     */
    public static byte findPrevRowWithDepth(byte row) {
        byte i;
        for (i = row; i >= 0; i--) {
            if (i == 6) {
                if (columnCounts[i] > 0) {
                    return i;
                }
            } else if (i < 6) {
                if ((tableau[i][0][0] & 1) != 0 && columnCounts[i + 1] < columnCounts[i]) {
                    return i;
                }
            }
        }

        return (byte) (i > -1 ? i : -1);
    }

    /**
     * Same test scanning upward from row to 6; a start of 7 or more skips the loop and yields -1.
     */
    public static byte findNextRowWithDepth(byte row) {
        byte i;
        for (i = row; i < 7; i++) {
            if (i < 6) {
                if ((tableau[i][0][0] & 1) != 0 && columnCounts[i + 1] < columnCounts[i]) {
                    return i;
                }
            } else if (i == 6) {
                if (columnCounts[i] > 0) {
                    return i;
                }
            }
        }

        return (byte) (i < 7 ? i : -1);
    }

    /**
     * Maps action 0 to 8 to a target cell in targetCell, starting from cursorCell, which is not
     * changed here. targetCell first takes the current cell, so an action with nothing to do keeps
     * the cursor in place. Branches depend on gameMode and on the hand: with cards held the
     * targets are drop cells, such as free cells with bit 0 clear, otherwise flagged pick-up
     * cells. The old cell is passed on so updateCursorPosition can refuse a move onto 72.
     */
    public static void moveCursor(short action) {
        byte previous = cursorCell;
        targetCell = cursorCell;

        switch (action) {
            // Action 0 acts only from a tableau column: code 12 goes to cell 72; otherwise a held
            // card goes to foundation code 8 (code 11: the first free cell with bit 0 clear), and
            // an empty hand goes to 72 except under code 11, where it stays.
            case 0:
                if (cursorCell != -1) {
                    if (cursorCell < boardLimit) {
                        if (gameMode != 12) {
                            if (heldCount > 0) {
                                if (gameMode != 11) {
                                    targetCell = 8;
                                } else {
                                    targetCell = findNextBlockedColumn((byte) 0);
                                }
                            } else if (gameMode != 11) {
                                targetCell = 72;
                            }
                        } else {
                            targetCell = 72;
                        }
                    } else {
                        if (cursorCell == 72) {
                        }
                    }
                }
                break;
            case 1:
                // From no cell the cursor enters at 72, or at free cell 74 for code 11.
                if (cursorCell == -1) {
                    targetCell = (byte) (gameMode != 11 ? 72 : 74);
                } else if (cursorCell < boardLimit) {
                    if (gameMode != 12) {
                        if (heldCount == 0) {
                            int i;
                            // With an empty hand only flagged columns are stops; the second loop
                            // wraps to the highest flagged one, and if none is flagged the cursor
                            // stays.
                            for (i = cursorCell - 1; i >= 0; i--) {
                                if ((tableau[i][0][0] & 1) != 0) {
                                    break;
                                }
                            }
                            if (i > -1) {
                                targetCell = (byte) i;
                            } else {
                                for (i = boardLimit; --i >= 0;) {
                                    if ((tableau[i][0][0] & 1) != 0) {
                                        break;
                                    }
                                }

                                if (i > -1) {
                                    targetCell = (byte) i;
                                }
                            }
                        } else {
                            // With cards held every column is a drop target, so the step is plain
                            // and wraps from 0 to boardLimit - 1.
                            targetCell = (byte) (cursorCell - 1);
                            if (targetCell < 0) {
                                targetCell = (byte) (boardLimit - 1);
                            }
                        }

                    } else {
                        // Code 12 searches lower rows first, then wraps and searches down from row
                        // 6.
                        byte result = findPrevRowWithDepth((byte) (cursorCell - 1));
                        if (result != -1) {
                            targetCell = result;
                        } else {
                            result = findPrevRowWithDepth((byte) 6);
                            if (result != -1) {
                                targetCell = result;
                            }
                        }
                    }
                } else if (cursorCell == 72) {
                    // On cell 72 this only selects the left slot; the cell code does not change.
                    if (heldCount == 0) {
                        autoFlag = 1;
                    }
                } else if (cursorCell > 74) {
                    if (heldCount != 0) {
                        // A held card goes to the next lower free cell with bit 0 clear, or to
                        // foundation code 56 when none is.
                        byte column = findPrevBlockedColumn((byte) (cursorCell - 74));

                        if (column != -1) {
                            targetCell = column;
                        } else {
                            targetCell = 8;
                        }
                    } else {
                        // With an empty hand a lower flagged free cell is chosen, else the highest
                        // flagged foundation; -1 leaves the cursor where it is.
                        byte freeColumn = findPrevFreeColumn((byte) (cursorCell - 74));

                        if (freeColumn != -1) {
                            targetCell = freeColumn;
                        }
                    }
                } else if (cursorCell == 74) {
                    // From 74 nothing lies below index 0, so a held card goes to 56 and an empty
                    // hand to the highest flagged foundation.
                    if (heldCount != 0) {
                        byte column = findPrevBlockedColumn((byte) (cursorCell - 74));

                        if (column != -1) {
                            targetCell = column;
                        } else {
                            targetCell = 8;
                        }
                    } else {
                        byte freeColumn = findPrevFreeColumn((byte) (cursorCell - 74));

                        if (freeColumn != -1) {
                            targetCell = freeColumn;
                        }
                    }
                } else if (heldCount == 0) {
                    // The remaining codes are foundations; cursorCell >> 4 recovers the index,
                    // e.g. 40 >> 4 = 2, so foundations 1 and 0 are searched.
                    byte band = findPrevOpenBand((byte) (cursorCell >> 4));

                    if (band > -1) {
                        targetCell = band;
                    } else {
                        // Past the first foundation the cursor leaves the row: to the right slot
                        // of 72 for codes other than 11, or to the highest flagged free cell for
                        // code 11.
                        if (gameMode != 11) {
                            targetCell = 72;
                            autoFlag = 0;
                        } else {
                            byte freeColumn = findPrevFreeColumn((byte) 4);

                            if (freeColumn != -1) {
                                targetCell = freeColumn;
                            }
                        }
                    }
                } else {
                    // Holding on a foundation goes straight to the right slot of 72, or for code
                    // 11 to the highest free cell with bit 0 clear (56 if none).
                    autoFlag = 0;

                    if (gameMode != 11) {
                        targetCell = 72;
                    } else {
                        targetCell = findPrevBlockedColumn((byte) 4);
                    }
                }
                break;
            case 2:
                // From no cell an empty hand enters at the lowest flagged foundation; with cards
                // held the cursor stays at -1.
                if (cursorCell == -1) {
                    if (heldCount == 0) {
                        byte open = findNextOpenBand((byte) 0);
                        if (open != -1) {
                            targetCell = open;
                        }
                    }
                } else if (cursorCell < boardLimit) {
                    if (gameMode != 12) {
                        if (heldCount == 0) {
                            int i;
                            // Forward scan for a flagged column, then a wrap that scans again from
                            // column 0.
                            for (i = cursorCell + 1; i < boardLimit; i++) {
                                if ((tableau[i][0][0] & 1) != 0) {
                                    break;
                                }
                            }

                            if (i < boardLimit) {
                                targetCell = (byte) i;
                            } else {
                                for (i = 0; i < boardLimit; i++) {
                                    if ((tableau[i][0][0] & 1) != 0) {
                                        break;
                                    }
                                }

                                if (i < boardLimit) {
                                    targetCell = (byte) i;
                                }
                            }
                        } else {
                            // Plain step to the right, wrapping to column 0 after the last column.
                            targetCell = (byte) (cursorCell + 1);

                            if (targetCell >= boardLimit) {
                                targetCell = 0;
                            }
                        }
                    } else {
                        // Code 12 searches forward, then from row 0, and goes to cell 72 when no
                        // row qualifies.
                        byte row = findNextRowWithDepth((byte) (cursorCell + 1));

                        if (row != -1) {
                            targetCell = row;
                        } else {
                            row = findNextRowWithDepth((byte) 0);

                            if (row != -1) {
                                targetCell = row;
                            } else {
                                targetCell = 72;
                            }
                        }
                    }
                } else if (cursorCell == 72 || cursorCell == 77) {
                    // From the left slot with checkpoint above 0 only the slot switches; otherwise
                    // the lowest flagged foundation is chosen, and from the right slot a single
                    // held card falls back to foundation code 8. Code 12 only switches the slot.
                    if (gameMode != 12) {
                        if (autoFlag == 1) {
                            if (checkpoint > 0) {
                                autoFlag = 0;
                            } else {
                                byte open = findNextOpenBand((byte) 0);

                                if (open > -1) {
                                    targetCell = open;
                                }
                            }
                        } else {
                            byte open = findNextOpenBand((byte) 0);

                            if (open > -1) {
                                targetCell = open;
                            } else if (heldCount == 1) {
                                targetCell = 8;
                            }
                        }
                    } else {
                        if (autoFlag == 1 && checkpoint > 0) {
                            autoFlag = 0;
                        }
                    }
                } else if (cursorCell >= 74 && cursorCell < 77) {
                    // Free cells 74 to 76 search from the next index, e.g. 75 starts at index 2;
                    // holding falls back to foundation code 8, an empty hand to the lowest flagged
                    // foundation.
                    if (heldCount != 0) {
                        byte column = findNextBlockedColumn((byte) (cursorCell - 74 + 1));

                        if (column != -1) {
                            targetCell = column;
                        } else {
                            targetCell = 8;
                        }
                    } else {
                        byte column = findNextFreeColumn((byte) (cursorCell - 74 + 1));
                        if (column != -1) {
                            targetCell = column;
                        }
                    }
                } else if (heldCount == 0) {
                    int i;
                    // From a foundation the later foundations are searched; past the last one code
                    // 11 wraps to the first flagged free cell and other codes stay.
                    for (i = (cursorCell >> 4) + 1; i <= 3; i++) {
                        if ((foundations[i][0][0] & 1) != 0) {
                            break;
                        }
                    }

                    if (i < 4) {
                        targetCell = (byte) ((i << 4) + 8);
                    } else if (gameMode == 11) {
                        byte column = findNextFreeColumn((byte) 0);

                        if (column > -1) {
                            targetCell = column;
                        }
                    }
                } else if (gameMode == 11) {
                    // Holding on a foundation, only code 11 moves, to the first free cell with bit
                    // 0 clear.
                    targetCell = findNextBlockedColumn((byte) 0);
                }
                break;
            case 3:
                // Action 3 drops from the top row into the tableau: foundation k aims at column
                // boardLimit - 4 + k, so with seven columns foundation 0 aims at column 3, and
                // free cell i aims at column i. findNearestPile's result becomes the target;
                // tableau cells have no case and stay.
                if (gameMode != 12) {
                    switch (cursorCell) {
                        case 8:
                            targetCell = findNearestPile((byte) (boardLimit - 4));
                            break;
                        case 24:
                            targetCell = findNearestPile((byte) (boardLimit - 3));
                            break;
                        case 40:
                            targetCell = findNearestPile((byte) (boardLimit - 2));
                            break;
                        case 56:
                            targetCell = findNearestPile((byte) (boardLimit - 1));
                            break;
                        case 72:
                            // Cell 72 aims at column 0 from its left slot and column 1 from its
                            // right slot, while code 10 always aims at column 3.
                            if (gameMode != 10) {
                                if (autoFlag == 1) {
                                    targetCell = findNearestPile((byte) 0);
                                } else {
                                    targetCell = findNearestPile((byte) 1);
                                }
                            } else {
                                targetCell = findNearestPile((byte) 3);
                            }

                            break;
                        case 74:
                        case 75:
                        case 76:
                        case 77:

                            targetCell = findNearestPile((byte) (cursorCell - 74));
                            break;
                    }
                } else {
                    byte row = findNextRowWithDepth((byte) 0);
                    if (row != -1) {
                        targetCell = row;
                    }
                }
                break;
            case 4:
                if (gameMode != 12) {
                    // Action 4 jumps to the first flagged column, or to column 0 when holding; the
                    // loop has no body, its condition stops at the first flagged column.
                    if (heldCount == 0) {
                        int i;
                        for (i = 0; i < boardLimit && (tableau[i][0][0] & 1) == 0; i++) {
                        }
                        
                        if (i < boardLimit) {
                            targetCell = (byte) i;
                        }
                    } else {
                        targetCell = 0;
                    }
                } else {
                    byte row = findNextRowWithDepth((byte) 0);
                    if (row != -1) {
                        targetCell = row;
                    }
                }
                break;
            case 5:
                // Action 5 mirrors action 4 from the right end, and has no separate code-12
                // branch.
                if (heldCount == 0) {
                    int i;
                    for (i = boardLimit - 1; i >= 0 && (tableau[i][0][0] & 1) == 0; i--) {
                    }
                    
                    if (i > -1) {
                        targetCell = (byte) i;
                    }
                } else{
                    targetCell = (byte) (boardLimit - 1);
                }
                break;
            case 6:
                // Action 6 goes to cell 72 with an empty hand, to the right slot when stockSize is
                // 0 and the left slot otherwise; code 11 goes to the first flagged free cell. With
                // one card held on 72 it returns to the left slot.
                if (heldCount == 0) {
                    if (gameMode != 11) {
                        if (stockSize == 0) {
                            autoFlag = 0;
                        } else {
                            autoFlag = 1;
                        }

                        targetCell = 72;
                    } else {
                        byte column = findNextFreeColumn((byte) 0);

                        if (column != -1) {
                            targetCell = column;
                        }
                    }
                } else if (heldCount == 1 && cursorCell == 72) {
                    autoFlag = 1;
                    targetCell = 72;
                }
                break;
            case 7:
                // Foundation code 8 here only marks "some foundation": updateCursorPosition
                // replaces it by the held card's own foundation.
                if (gameMode != 12 && gameMode != 10) {
                    if (heldCount > 0) {
                        if (gameMode != 11) {
                            targetCell = 8;
                        } else {
                            // Bits 4 and 5 give the foundation index: card 33 gives (33 & 48) >> 4
                            // = 2.
                            int column = (heldCards[0] & 48) >> 4;

                            byte count = foundationCounts[column];

                            if (count > 0) {
                                // The card fits when it is one above the foundation's top card
                                // byte; on an empty foundation only 1, 17, 33 and 49 fit, the
                                // value-1 card for each of the four indexes. A card that does not
                                // fit goes to the first free cell with bit 0 clear.
                                if ((foundations[column][count - 1][1] + 1) == heldCards[0]) {
                                    targetCell = 8;
                                } else {
                                    targetCell = findNextBlockedColumn((byte) 0);
                                }
                            } else {
                                if (1 != heldCards[0] && 17 != heldCards[0]
                                        && 33 != heldCards[0] && 49 != heldCards[0]) {
                                    targetCell = findNextBlockedColumn((byte) 0);
                                } else {
                                    targetCell = 8;
                                }
                            }
                        }
                    } else {
                        // Empty hand: the highest flagged foundation.
                        byte band = findPrevOpenBand((byte) 4);

                        if (band > -1) {
                            targetCell = band;
                        }
                    }
                } else if (gameMode == 10) {
                    autoFlag = 1;
                    targetCell = 72;
                }
                break;
            case 8:
                // Action 8 with an empty hand goes to the left slot of 72, or for code 11 to the
                // first flagged free cell; with one card held it goes to 72, or for code 11 to the
                // first free cell with bit 0 clear.
                if (heldCount == 0) {
                    if (gameMode != 11) {
                        autoFlag = 1;
                        targetCell = 72;
                    } else {
                        byte column = findNextFreeColumn((byte) 0);

                        if (column != -1) {
                            targetCell = column;
                        }
                    }
                } else if (heldCount == 1 && targetCell == cursorCell) {
                    if (gameMode != 11) {
                        targetCell = 72;
                    } else {
                        targetCell = findNextBlockedColumn((byte) 0);
                    }
                }

                break;
        }

        // The old cell is passed so a refused move onto 72 can be undone.
        updateCursorPosition(previous);
    }

    /**
     * Converts targetCell into a target pixel position in drawX and drawY, counts the steps
     * from the current position into dealBase, and sets screen state 6. It returns early, with
     * targetCell restored to previous and the screen state untouched, when a held card may not
     * enter cell 72. cursorCell is not changed here.
     */
    public static void updateCursorPosition(int previous) {
        // Without a checkpoint cell 72 has only its left slot, so an empty hand is always placed
        // there.
        if (targetCell == 72 && checkpoint == 0 && heldCount == 0) {
            autoFlag = 1;
        }

        // Leaving a column whose lockedStacks entry is positive calls paintFrame once with drawCount
        // on that column and animPhase 0; animPhase is then back at 1.
        if (cursorCell >= 0 && cursorCell < boardLimit && gameMode != 12 && lockedStacks[cursorCell] > 0) {
            drawCount = cursorCell;
            animPhase = 0;
            paintFrame();
            animPhase = 1;
        }

        if (targetCell == -1) {
            // No cell is placed at the cell 72 anchor, without any slot offset.
            drawX = restX + arrowAnimTime;
            drawY = bottomEdge + boardOffset;
        } else if (targetCell < boardLimit) {
            if (gameMode != 12) {
                if (gameMode != 12 && lockedStacks[targetCell] > 0) {
                    drawCount = targetCell;
                }

                // Column x: for code 9 column 2 gives 7 + 2 * 23 + 3 = 56.
                drawX = boardLeft + targetCell * (cardWidth + columnGap) + arrowAnimTime;
                drawY = baseY + boardOffset;

                // A flagged column is aimed at its last card through columnOffsets minus
                // baseOffset, 8 pixels lower when holding; a hand or an unflagged column also
                // shifts x by 4.
                if ((tableau[targetCell][0][0] & 1) != 0) {
                    drawY += columnOffsets[targetCell] - baseOffset;

                    if (heldCount > 0) {
                        drawY += 8;
                    }

                    if (heldCount != 0) {
                        drawX += 4;
                    }
                } else {
                    drawX += 4;
                }
            } else {
                // Code 12 rows sit on a 12-pixel grid from x 78: row 2 holding 1 card gives x 78 +
                // 12 + 3 + 5 + 5 = 103 and y 20 + 36 + 5 = 61.
                drawX = 78 + (targetCell - columnCounts[targetCell]) * 12
                        + arrowAnimTime + (cardWidth >> 2) + 5;
                drawY = baseY + (targetCell + columnCounts[targetCell]) * 12 + 5;
            }
        } else if (targetCell == 72) {
            // A held card may enter cell 72 only if it came from there, while moving back, or
            // under code 10; otherwise the move is undone and nothing else is updated.
            if (heldCount != 0 && hoverTarget != 72 && !movingBack && gameMode != 10) {
                targetCell = (byte) previous;
                return;
            }

            if (heldCount > 0) {
                drawX = restX + arrowAnimTime + 6;
            } else {
                drawX = restX + arrowAnimTime + 4;
            }
            drawY = bottomEdge + boardOffset;

            // The right slot sits one card width plus gap further right; a hand with checkpoint 1
            // and recyclesEnabled shifts 2 more.
            if (autoFlag == 0) {
                drawX += cardWidth + columnGap;
            }

            if (heldCount > 0 && checkpoint == 1 && recyclesEnabled) {
                drawX += 2;
            }
        } else if (targetCell >= 74) {
            if (heldCount > 0) {
                // Free cell i sits i card widths plus gaps right of the cell 72 anchor, 3 pixels
                // lower.
                drawX = restX + arrowAnimTime + 4 + (cardWidth + columnGap) * (targetCell - 74);
            } else {
                drawX = restX + arrowAnimTime + (cardWidth + columnGap) * (targetCell - 74);
            }

            drawY = bottomEdge + boardOffset + 3;
        } else {
            if (heldCount > 0) {
                // A held card always targets its own foundation, replacing whatever foundation
                // code moveCursor chose; held card 49 gives (3 << 4) + 8 = 56.
                targetCell = (byte) ((((heldCards[0] & 48) >> 4) << 4) + 8);
            }

            int column = targetCell >> 4;

            // Foundations start at bandY; the 4 pixels are removed again for an empty hand.
            drawX = bandY + column * (cardWidth + columnGap) + arrowAnimTime + 4;
            drawY = foundationY + boardOffset;

            if (heldCount == 0) {
                drawX -= 4;
            }
        }

        // Every target gets 4 right and 2 down more while cards are held, on top of the per-cell
        // offsets.
        if (heldCount > 0) {
            drawX += 4;
            drawY += 2;
        }

        cameraY = cursorX2;
        lastY = cursorY2;

        // Number of animation steps from the current cursor position to the target
        dealBase = Math.max(Math.abs(drawX - cameraY), Math.abs(drawY - lastY)) >> 4;
        // Steps are the larger axis distance in 16-pixel units minus one: dx 69 and dy 10 give (69
        // >> 4) - 1 = 3. A move under 16 pixels would give -1 and is raised to 1; no movement at
        // all keeps -1.
        dealBase--;

        if (dealBase < 0 && (drawX != cameraY || drawY != lastY)) {
            dealBase = 1;
        }

        setState((byte) 6);
    }

    /**
     * Handles a select. With an empty hand it marks the cursor cell as the pick-up source in
     * hoverTarget and defaultState and picks state 13 for an empty tableau column, else 7. With
     * cards held, a checkDrop result of 0 or less sends them back to hoverTarget; otherwise the
     * move is logged and state 8 follows for one card, 10 for several.
     */
    public static void handleSelect() {
        if (heldCount == 0) {
            hoverTarget = targetCell = cursorCell;
            defaultState = cursorCell;

            if (cursorCell < 0 || cursorCell >= boardLimit) {
                setState((byte) 7);
            } else {
                if (columnCounts[cursorCell] - 1 < 0) {
                    setState((byte) 13);
                } else {
                    if (gameMode == 10) {
                        hoverTarget = cursorCell;
                    }

                    setState((byte) 7);
                }
            }
        } else if (checkDrop() <= 0 && !movingBack) {
            // Target and current cell swap, so the move now runs from the rejected drop cell back
            // to the source, with dragging set.
            byte temp = targetCell;
            targetCell = hoverTarget;
            cursorCell = temp;

            dragging = true;
            updateCursorPosition(hoverTarget);
            paintBonusIcon((byte) 1);
        } else if (heldCount == 1) {
            bonusFlag2 = 0;

            // A move is logged once per forceNext, only when not paused, not moving back and when
            // the cards really changed cell; the historyIndex row holds source, target and count
            // before pushHistory runs.
            if (tutorialActive == false && forceNext && hoverTarget != targetCell && !movingBack) {
                forceNext = false;
                moveHistory[historyIndex][0] = hoverTarget;
                moveHistory[historyIndex][1] = targetCell;
                moveHistory[historyIndex][2] = heldCount;
                pushHistory();
                autoMoved = false;
            }

            setState((byte) 8);
        } else {
            // Several cards dropped on an empty column set diffModifier; cursorCell indexes
            // columnCounts here, so it must be a tableau column.
            if (columnCounts[cursorCell] - 1 < 0) {
                diffModifier = 1;
            }

            bonusFlag2 = 1;

            if (tutorialActive == false && forceNext && hoverTarget != targetCell && !movingBack) {
                forceNext = false;
                moveHistory[historyIndex][0] = hoverTarget;
                moveHistory[historyIndex][1] = targetCell;
                moveHistory[historyIndex][2] = heldCount;
                pushHistory();
                autoMoved = false;
            }

            setState((byte) 10);
        }
    }

    /**
     * With reset true it handles a drop attempt onto the column under the cursor; with reset false
     * it finishes a multi-card drop. An empty hand (reset true) or at most one card (reset false)
     * goes to handleSelect instead.
     */
    public static void handleAction(boolean reset) {
        if (reset) {
            if (heldCount < 1) {
                handleSelect();
            } else {
                int i;
                // Finds the highest slot in the cursor column whose bit 1 is set, scanning down
                // from the last card; i ends at -1 when there is none.
                for (i = columnCounts[cursorCell] - 1; i > -1; i--) {
                    if ((tableau[cursorCell][i][0] & 2) != 0) {
                        break;
                    }
                }

                // For code 11 a hand of exactly emptyColumns + 1 cards goes straight to state 2.
                if (gameMode == 11 && emptyColumns + 1 == heldCount) {
                    bonusFlag2 = 0;
                    setState((byte) 2);
                } else if (i >= 0 && (heldCards[0] & 15) == (tableau[cursorCell][i][1] & 15) - 1
                        && (heldCards[0] & 16) != (tableau[cursorCell][i][1] & 16)) {
                    if (i == 0 || (tableau[cursorCell][i - 1][0] & 2) == 0) {
                        diffModifier = 1;
                        bonusFlag2 = 0;
                    }
                    setState((byte) 9);
                } else {
                    bonusFlag2 = 0;
                    setState((byte) 2);
                }
            }
        } else if (heldCount > 1) {
            int i;
            // The scan starts at slot 20 whatever columnCounts says, so each column needs at least
            // 21 slots; finding no slot with bit 1 sets diffModifier.
            for (i = 20; i > -1; i--) {
                if ((tableau[cursorCell][i][0] & 2) != 0) {
                    break;
                }
            }

            if (i < 0) {
                diffModifier = 1;
            }

            bonusFlag2 = 0;
            setState((byte) 10);
        } else {
            handleSelect();
        }
    }

    // ---- Members first written in slice GameCore.4.java ----

    /*
    * Holds the static table state of a solitaire game on a J2ME GameCanvas and runs its card moves
    * and deals one frame at a time. Cells are addressed by one number: tableau columns below
    * boardLimit, foundations 8 + 16 × index, the waste 72 and free cells 74 to 77. Every pile slot is
    * a pair of a flag byte and a card byte. The move and deal methods switch on animStep, do their
    * real work at one step, usually paint, and then decrement animStep, so a caller sets animStep
    * (and dealBase where used) and calls once per frame. finishDrop records the source cell in
    * hoverTarget; checkDrop reads it to allow a drop back, and dropHeldCards clears it after placing
    * the held cards at targetCell.
    */


	/**
	 * Starts an automatic move off a non-empty waste and always clears autoPlayFlag. With
	 * stockSize above 0, both matching branches record the move and run animation 4, so the bit 2
	 * test does not change the outcome. With stockSize 0 or less, the move happens only in
	 * CS_PERPETUAL_MOTION, or in CS_CRUEL while attemptsLeft is below 2, and uses animation 5.
	 */
	public static void tryAutoMove() {
		playEffect(8);
		int wasteTopIndex = wasteCount - 1;
		if (wasteTopIndex > -1) {
			if ((wasteCards[wasteTopIndex][0] & 2) == 0 && stockSize > 0) {
				// Tutorial moves are never written to the history.
				if (!tutorialActive) {
					moveHistory[historyIndex][0] = 72; // from waste
					moveHistory[historyIndex][1] = 72;
					moveHistory[historyIndex][2] = 0;
					pushHistory();
				}
				setState((byte) 4);
			} else if (stockSize < 1) {
				if ((gameMode == CS_PERPETUAL_MOTION)
						|| ((gameMode == CS_CRUEL) && (attemptsLeft < 2))) {
					if (!tutorialActive) {
						moveHistory[historyIndex][0] = 72; // from waste
						moveHistory[historyIndex][1] = 72;
						moveHistory[historyIndex][2] = 1;
						pushHistory();
					}
					// Each animation 5 raises attemptsLeft. From 0 in CS_CRUEL it can therefore
					// run twice (0 to 1, then 1 to 2); CS_PERPETUAL_MOTION has no limit.
					setState((byte) 5);
					attemptsLeft++;
				}
			} else {
				if (!tutorialActive) {
					moveHistory[historyIndex][0] = 72; // from waste
					moveHistory[historyIndex][1] = 72;
					moveHistory[historyIndex][2] = 0;
					pushHistory();
				}
				setState((byte) 4);
			}
		}
		autoPlayFlag = 0;
	}

	// returns how many of the held cards may be dropped on the target cell
	public static byte checkDrop() {
		// Returns 0, 1 or heldCount, with side effects: it may add score, set gameOver or rewrite
		// a joker, so call it once per drop. Card bytes keep the rank in the low 4 bits (1 ace, 13
		// king, 15 with bit 64 a joker). Bit 16 is the colour compared for alternation, and bits
		// 16 and 32 give the foundation index.
		if ((targetCell == 72) && (gameMode == CS_TIME_TRAVELER)) {
			return heldCount;
		}
		// Dropping back on the source cell is always allowed. For a foundation source this
		// restores the score that finishDrop took on lifting.
		if (targetCell == hoverTarget) {
			if ((targetCell >= 8) && (targetCell <= 56)) {
				score += (multipliers[betIndex] * power(10, themeIndex));
			}
			return heldCount;
		}
		byte m;
		if (targetCell < boardLimit) {
			int t = columnCounts[targetCell] - 1;
			if (t < 0) { // empty spot
				// An empty column takes only a king in CS_PERPETUAL_MOTION. Otherwise it refuses a
				// joker, and refuses a stack whose heldCount equals emptyColumns + 1, e.g. three
				// cards when emptyColumns is 2.
				if (gameMode == CS_PERPETUAL_MOTION) {
					if ((heldCards[0] & 15) == 13) { // KING
						m = heldCount; // full move
					} else {
						m = 0; // no moves availables
					}
				} else if (heldCount == emptyColumns + 1) {
					m = 0; // no moves availables
				} else if (((heldCards[0] & 15) == 15) && ((heldCards[0] & 64) != 0)) { // JOKER
					m = 0; // no moves availables
				} else {
					m = heldCount; // full move
				}
			} else if ((((heldCards[0] & 15) == (tableau[targetCell][t][1] & 15) - 1))
					&& ((heldCards[0] & 16) != (tableau[targetCell][t][1] & 16))) {
				// Normal build: rank one lower and a different bit 16, e.g. a rank 6 with bit 16
				// clear onto a rank 7 with bit 16 set.
				m = heldCount; // full move
			} else if (((heldCards[0] & 15) == 15) && ((heldCards[0] & 64) != 0) && !(((tableau[targetCell][t][1] & 15) == 1))) { // single JOKER

				// the joker takes the rank below and the other colour of the column's top card
				heldCards[0] = (byte) (((tableau[targetCell][t][1] & 15) - 1) |
						((~(tableau[targetCell][t][1] & 16)) & 16) | 64);

				// The joker byte has just been rewritten, so later steps treat it as a real rank,
				// and only one card is accepted. E.g. a top card of rank 9 with bit 16 clear makes
				// the joker 8 | 16 | 64 = 88. An ace top is excluded because the rank below would
				// be 0.
				m = 1; // single move
			} else {
				m = 0; // no moves availables
			}
		} else {
			if (targetCell == 72) { // WASTE
				return 0;
			}
			// A free cell takes one card, and only into a slot whose flag bit 1 is clear.
			if (targetCell >= 74) { // FREE CELLS
				if (heldCount > 1) {
					return 0;
				}
				if ((freeCells[targetCell - 74][0] & 1) != 0) {
					return 0;
				} // cell slot is full
				return 1;
			}
			// FOUNDATIONS
			if (heldCount > 1) {
				return 0;
			} // more than single card
			// Foundation index from the cell number: 8, 24, 40 and 56 shift right by 4 to 0, 1, 2
			// and 3.
			int foundationColIndex = targetCell >> 4;
			int foundationTopIndex = foundationCounts[foundationColIndex] - 1;
			if (foundationTopIndex < 0) { // empty foundation, check for ace
				if ((heldCards[0] & 15) == 1) {
					m = heldCount;
				} else {
					m = 0;
				}
			} else if (heldCards[0] == (foundations[foundationColIndex][foundationTopIndex][1] + 1)) {
				// The whole byte must equal the top card plus one, so suit and colour bits match
				// and the rank is one higher. E.g. top 35 (index 2, rank 3) accepts only 36.
				m = heldCount; // full move
			} else {
				m = 0;
			}
			if (m > 0) {
				// Score, gameOver and jumpCount change here during the check, before any card has
				// moved.
				score += (multipliers[betIndex] * power(10, themeIndex));
				gameOver = true;
				jumpCount = 1;
			}
		}
		return m;
	}

	/**
	 * Moves the cursor in a straight line from (cameraY, lastY) to (drawX, drawY) over
	 * dealBase steps, one per call. E.g. dealBase 10, animStep 4, cameraY 20 and drawX 120 give
	 * cursorX2 = 20 + 6 × 100 / 10 = 80. At animStep 0 or below, or with dealBase 0, which would
	 * divide by zero, it snaps to the end and makes targetCell the new cursorCell.
	 */
	public static void animateMove() {
		if (animStep <= 0 || dealBase == 0) {
			cursorX2 = drawX;
			cursorY2 = drawY;
			cursorCell = targetCell;
		} else {
			cursorX2 = cameraY + (((dealBase - animStep) * (drawX - cameraY)) / dealBase);
			cursorY2 = lastY + (((dealBase - animStep) * (drawY - lastY)) / dealBase);
		}
		animStep--;
		paintFrame();
	}

	/**
	 * Six frames as animStep runs from 5 to 0. Steps 5 and 4 shift the cursor right and up. Step 3
	 * moves one card off cursorCell into heldCards[0]. Steps 2 to 0 shift the cursor back down and
	 * right. Step 3 also stores the source in hoverTarget, so checkDrop can allow a drop back and
	 * restore any score taken here.
	 */
	public static void finishDrop() {
		switch (animStep) {
		case 0:
			cursorX2++;
			cursorY2++;
			paintFrame();
			break;
		case 1:
			cursorX2++;
			cursorY2++;
			paintFrame();
			break;
		case 2:
			cursorY2++;
			paintFrame();
			break;
		case 3: // lift the card from its source cell
			if (cursorCell < boardLimit) {
				// Taking the only card of a column leaves it empty, so emptyColumns rises.
				int v = columnCounts[cursorCell] - 1;
				heldCards[0] = (tableau[cursorCell][v][1]);
				if (v == 0) {
					emptyColumns++;
				}
				tableau[cursorCell][v][0] = 0;
				tableau[cursorCell][v][1] = 0;
				columnCounts[cursorCell]--;
				if (gameMode != CS_CRUEL) {
					layoutColumn(cursorCell);
				}
			} // board
			else if ((cursorCell >= 74) && (cursorCell <= 77)) {
				heldCards[0] = (freeCells[cursorCell - 74][1]); // lift single card
				freeCells[cursorCell - 74][0] = 0;
				freeCells[cursorCell - 74][1] = 0;
				emptyColumns++;
			} // cells
			else if ((cursorCell >= 8) && (cursorCell < 72)) {
				// foundation index comes from bits 4-5 of the cell number
				int foundationColIndex = (cursorCell & 48) >> 4;
				int foundationTopIndex = foundationCounts[foundationColIndex] - 1;
				heldCards[0] = (foundations[foundationColIndex][foundationTopIndex][1]);
				foundations[foundationColIndex][foundationTopIndex][0] = 0;
				foundations[foundationColIndex][foundationTopIndex][1] = 0;
				foundationCounts[foundationColIndex]--;
				// Removing a card from a foundation takes back the score its placement gave.
				score -= (multipliers[betIndex] * power(10, themeIndex));
				jumpCount = 1;
			} // slots
			else {
				// Takes the card at stockSize and shifts every later waste card down one. E.g.
				// with wasteCount 5 and stockSize 2, entries 3 and 4 move to 2 and 3, and entry 4
				// is cleared.
				heldCards[0] = (wasteCards[stockSize][1]);
				for (int r = stockSize; r < wasteCount - 1; r++) {
					wasteCards[r][1] = wasteCards[r + 1][1];
					wasteCards[r][0] = wasteCards[r + 1][0];
				} // empty waste slot
				wasteCards[wasteCount - 1][1] = 0;
				wasteCards[wasteCount - 1][0] = 0;
				wasteCount--;

				if (gameMode == CS_TIME_TRAVELER) {
					score -= (multipliers[betIndex] * power(10, themeIndex));
					jumpCount = 1;
				}

				// recyclesEnabled follows checkpoint and is true only when checkpoint is 1.
				if (checkpoint == 1) {
					recyclesEnabled = true;
				} else {
					recyclesEnabled = false;
				}

				updateStrikeTimer();

			} // waste
			// drawCount is set to the cell around this paintFrame call and reset to -1 afterwards.
			hoverTarget = cursorCell;
			drawCount = cursorCell;
			cursorY2++;
			animPhase = 1;
			// heldCount is assigned rather than added to, so this path always leaves exactly one
			// card in hand.
			heldCount = 1;
			paintFrame();
			drawCount = -1;
			break;
		case 4:
			paintFrame();
			cursorX2 = cursorX2 + 3;
			cursorY2--;
			break;
		case 5:
			animPhase = 0;
			paintFrame();
			cursorX2 = cursorX2 + 3;
			cursorY2--;
			break;
		default :
			break;
		}
		animStep--;
	}

	/**
	 * Six frames as animStep runs from 5 to 0. Each first moves cursorY2 by deltaSigns[5 -
	 * animStep], so animStep must stay within 0..5. The cards go into targetCell at step 2. Steps
	 * 1 and 0 pull cursorX2 back by 3 each, and step 0 moves hoverTarget into lastDropCell and
	 * clears any selection.
	 */
	public static void dropHeldCards() { // from hover to drop
		cursorY2 += deltaSigns[5 - animStep];

		switch (animStep) {
		case 0:
			lastDropCell = hoverTarget;
			hoverTarget = -1;
			cursorX2 = cursorX2 - 3; // remove shadow
			paintFrame();
			drawCount = -1;
			if (movingBack) {
				movingBack = false;
			}
			break;
		case 1:
			animPhase = 1;
			cursorX2 = cursorX2 - 3; // remove shadow
			paintFrame();
			break;
		case 2:
			// Held cards are stacked in order, with heldCards[0] just above the old top. Dropping
			// on an empty column lowers emptyColumns.
			if (targetCell < boardLimit) {
				int t = columnCounts[targetCell] - 1;
				if (t < 0) {
					emptyColumns--;
				}
				for (int i = 0; i < heldCount; i++) {
					tableau[targetCell][t + 1 + i][0] = 3;
					tableau[targetCell][t + 1 + i][1] = (heldCards[i]);
					columnCounts[targetCell]++;
					heldCards[i] = 0;
				}

				if (gameMode != CS_CRUEL) {
					layoutColumn(targetCell);
					// After layoutColumn, cursorY2 is recomputed from the column's new offset;
					// CS_CRUEL keeps the stepped position.
					cursorY2 = baseY + boardOffset + columnOffsets[targetCell] - baseOffset;
				}

				playEffect(11);
			} // board
			else if (targetCell == 72) {
				if (gameMode == CS_TIME_TRAVELER) {
					paintBonusIcon((byte) 0);
					playEffect(9);
					score += (multipliers[betIndex] * power(10, themeIndex));
					gameOver = true;
				}
				// Inserts at stockSize: filled entries above it shift up one, and the loop leaves
				// b at the insert slot. E.g. with wasteCount 5 and stockSize 2, wasteCount becomes
				// 6, entries 4, 3 and 2 move to 5, 4 and 3, and the card goes to 2. Only
				// heldCards[0] is placed.
				wasteCount++;
				int b;
				for (b = wasteCount - 1; b > stockSize; b--) {
					if ((wasteCards[b - 1][0] & 1) != 0) {
						wasteCards[b][1] = wasteCards[b - 1][1]; // replace waste card
						wasteCards[b][0] = wasteCards[b - 1][0];
					}
				}
				elapsed = 1;
				wasteCards[b][1] = (heldCards[0]);
				wasteCards[b][0] = 3;

				if (gameMode != CS_TIME_TRAVELER) {
					playEffect(11);
				}
			} // waste
			else if ((targetCell >= 74) && (targetCell <= 77)) { // over free cell
				freeCells[targetCell - 74][0] = 3;
				freeCells[targetCell - 74][1] = (heldCards[0]);
				emptyColumns--;
				heldCards[0] = 0;
				playEffect(11);
			} // cells
			else if ((heldCards[0] & 64) == 0) { // FOUNDATIONS, jokers are not placed
				// The foundation comes from the card's own bits 16 and 32, not from targetCell,
				// e.g. card 37 goes to foundation 2.
				int f = (heldCards[0] & 48) >> 4;
				byte d = foundationCounts[f];
				foundations[f][d][0] = 3;
				foundations[f][d][1] = (heldCards[0]);
				foundationCounts[f]++;
				// Icon 5 marks a foundation reaching 13 cards; any other placement shows icon 0.
				if (foundationCounts[f] < 13) {
					paintBonusIcon((byte) 0);
				} else {
					paintBonusIcon((byte) 5);
				}
				jumpCount = 1;
				playEffect(9);
			} // foundation

			drawCount = targetCell;
			heldCount = 0;
			animPhase = 0;
			paintFrame();
			drawCount = -1;
			break;
		case 3:
			paintFrame();
			break;
		case 4:
			cursorX2--;
			paintFrame();
			break;
		case 5:
			cursorX2--;
			paintFrame();
			break;
		default :
			break;
		}
		animStep--;
	}

	/**
	 * Steps 2 and 1 move the cursor and draw heldCards[0] beside it. Step 0 takes the top card of
	 * column cursorCell onto the front of the hand. Existing held cards shift up one, so the
	 * newest card is always heldCards[0], and heldCards needs room for heldCount + 1 entries.
	 */
	public static void liftCard() {

		drawCount = cursorCell;
		switch (animStep) {
		case 0: {
			for (int i = heldCount; i > 0; i--) {
				heldCards[i] = heldCards[i - 1];
			} // shift held cards
			int oTopIndex = columnCounts[cursorCell] - 1; // pick board slot top index value
			if (oTopIndex == 0) {
				emptyColumns++;
			}
			heldCards[0] = (tableau[cursorCell][oTopIndex][1]);
			tableau[cursorCell][oTopIndex][0] = 0; // reset state flag
			tableau[cursorCell][oTopIndex][1] = 0; // reset card value
			columnCounts[cursorCell]--;
			if (gameMode != CS_CRUEL) {
				layoutColumn(cursorCell);
			}
			heldCount++;
			animPhase = 1;
			drawCount = cursorCell;
			paintFrame();
			if (diffModifier == 1) {
				diffModifier = 0;
			}
			break;
		}
		case 1:
			cursorX2 = cursorX2 - 5;
			paintFrame();
			// drawCard is passed the card byte minus one.
			drawCard((byte) (heldCards[0] - 1), cursorX2 - 10, cursorY2 - 4, false);
			break;
		case 2:
			cursorX2 = cursorX2 + 13;
			cursorY2 = cursorY2 - 4;
			paintFrame();
			drawCard((byte) (heldCards[0] - 1), cursorX2 - 10, cursorY2 - 4, false);
			break;
		default :
			break;
		}
		animStep--;
	}

	/**
	 * Each call first moves cursorY2. If lockedStacks[targetCell] is 0 it moves down by frameDelays[2
	 * - animStep] (3, 3, then 6), which needs animStep within 0..2; otherwise it moves up 2. Only
	 * step 0 changes cards, putting heldCards[0] back on top of column cursorCell.
	 */
	public static void settleCard() { // place hand held card
		if (lockedStacks[targetCell] == 0) {
			cursorY2 += frameDelays[2 - animStep];
		} // long lift
		else {
			cursorY2 -= 2;
		} // small lift
		// animStep is decremented as the switch reads it, so the case matches the value before the
		// decrement.
		switch (animStep--) {
		case 0: {
			animPhase = 1;
			int t = columnCounts[cursorCell] - 1;
			if (t < 0) { // empty column
				emptyColumns--;
			}
			tableau[cursorCell][t + 1][1] = (heldCards[0]);
			tableau[cursorCell][t + 1][0] = 3;
			columnCounts[cursorCell]++;
			if (gameMode != CS_CRUEL) {
				layoutColumn(cursorCell);
			}
			// Shifts the hand down one. It reads heldCards[heldCount], one past the last held
			// card, so the array must have that slot.
			for (int i = 0; i < heldCount; i++) {
				heldCards[i] = (heldCards[i + 1]);
			} // shift held cards
			heldCount--;
			drawCount = cursorCell;
			cursorY2 = cursorY2 + 10;
			paintFrame();
			drawCount = -1;
			break;
		}
		default :
			break;
		}
	}

	public static void setAnimPhase() {
		// Flips every two steps: animStep 5 and 4 give 1, 3 and 2 give 0, and 1 and 0 give 1.
		animPhase = (byte) (1 - ((animStep >> 1) & 1)); // update sprites indexes
		paintFrame();
		animStep--;
	}

	// resets the deck and empties every pile
	public static void clearBoard() {
		// Marks all 52 cards available, reseeds random from the clock, and empties the tableau,
		// foundations, waste, free cells and dealtFlags. Count fields such as columnCounts and
		// wasteCount are not changed here. The deal methods call it at their first step, before
		// any pickRandomCard.
		for (int i = 0; i < 52; i++) {
			cardAvailable[i] = true;
		}
		random = new Random(System.currentTimeMillis());
		undealtCount = 52;
		for (int c = 0; c < boardLimit; c++) {
			for (int r = 0; r < 21; r++) {
				tableau[c][r][1] = 0;
				tableau[c][r][0] = 0;
			}
		}
		for (int f = 0; f < 4; f++) {
			for (int s = 0; s < 13; s++) {
				foundations[f][s][1] = 0;
				foundations[f][s][0] = 0;
			}
		}
		for (int w = 0; w < 52; w++) {
			wasteCards[w][1] = 0;
			wasteCards[w][0] = 0;
		}
		for (int c = 0; c < 4; c++) {
			freeCells[c][1] = 0;
			freeCells[c][0] = 0;
		}
		for (int i = 0; i < 52; i++) {
			dealtFlags[i] = 0;
		}
	}

	/**
	 * Deals 52 cards into eight columns, one card per call, with dealBase 60. Step 60 clears the
	 * board. Steps 59 to 52 fill row 0 of columns 0 to 7, and each later block fills the next row.
	 * Steps 11 to 8 give row 6 of columns 0 to 3, so the first four columns hold seven cards and
	 * the rest six. Steps 7 to 0 only set drawCount to free cells 74 to 77 and then foundations.
	 */
	public static void dealTableau() {
		switch (animStep) {
		case 0:
		case 1:
		case 2:
		case 3:
			// E.g. dealBase 60 and animStep 1 give ((60 - 1 - 57) << 4) + 8 = 40, foundation index
			// 2.
			drawCount = (byte) (((dealBase - animStep - 57) << 4) + 8);
			break;
		case 4:
		case 5:
		case 6:
		case 7:
			drawCount = (byte) (dealBase - animStep - 53 + 74);
			// All 52 cards are out by this step, so the generator is released.
			random = null;
			break;
		case 8:
		case 9:
		case 10:
		case 11:
			tableau[dealBase - animStep - 49][6][0] = 3;
			tableau[dealBase - animStep - 49][6][1] = (tileIds[pickRandomCard()]);
			columnCounts[dealBase - animStep - 49]++;
			drawCount = (byte) (dealBase - animStep - 49);
			break;
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
			tableau[dealBase - animStep - 41][5][0] = 3;
			tableau[dealBase - animStep - 41][5][1] = (tileIds[pickRandomCard()]);
			columnCounts[dealBase - animStep - 41]++;
			drawCount = (byte) (dealBase - animStep - 41);
			break;
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
			tableau[dealBase - animStep - 33][4][0] = 3;
			tableau[dealBase - animStep - 33][4][1] = (tileIds[pickRandomCard()]);
			columnCounts[dealBase - animStep - 33]++;
			drawCount = (byte) (dealBase - animStep - 33);
			break;
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
			tableau[dealBase - animStep - 25][3][0] = 3;
			tableau[dealBase - animStep - 25][3][1] = (tileIds[pickRandomCard()]);
			columnCounts[dealBase - animStep - 25]++;
			drawCount = (byte) (dealBase - animStep - 25);
			break;
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 42:
		case 43:
			tableau[dealBase - animStep - 17][2][0] = 3;
			tableau[dealBase - animStep - 17][2][1] = (tileIds[pickRandomCard()]);
			columnCounts[dealBase - animStep - 17]++;
			drawCount = (byte) (dealBase - animStep - 17);
			break;
		case 44:
		case 45:
		case 46:
		case 47:
		case 48:
		case 49:
		case 50:
		case 51:
			tableau[dealBase - animStep - 9][1][0] = 3;
			tableau[dealBase - animStep - 9][1][1] = (tileIds[pickRandomCard()]);
			columnCounts[dealBase - animStep - 9]++;
			drawCount = (byte) (dealBase - animStep - 9);
			break;
		case 52:
		case 53:
		case 54:
		case 55:
		case 56:
		case 57:
		case 58:
		case 59:
			tableau[dealBase - animStep - 1][0][0] = 3;
			tableau[dealBase - animStep - 1][0][1] = (tileIds[pickRandomCard()]);
			columnCounts[dealBase - animStep - 1]++;
			drawCount = (byte) (dealBase - animStep - 1);
			break;
		case 60:
			clearBoard();
			animPhase = 0;
			break;
		default :
			break;
		}
		paintFrame();
		animStep--;
	}

	/**
	 * Deals seven columns of five cards, then the other 17 cards to the waste. With dealBase 40,
	 * step 40 clears the board. Steps 39 to 33 fill row 0 of columns 0 to 6, and each later block
	 * of seven fills the next row, down to row 4 at steps 11 to 5. Step 2 fills the waste and sets
	 * stockSize to 17, and step 1 ends dealing.
	 */
	public static void dealStack() {
		switch (animStep) {
		case 1:
			drawCount = 72;
			dragging = false;
			break;
		case 2:
			// The 17 waste cards plus 35 in the tableau use the whole deck.
			wasteCount = 17;
			stockSize = 17;

			for (int w = 0; w < wasteCount; w++) {
				wasteCards[w][1] = (tileIds[pickRandomCard()]);
				wasteCards[w][0] = 1;
			}
			random = null;
			drawCount = 72;
			break;
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
			tableau[dealBase - animStep - 29][4][0] = 3;
			tableau[dealBase - animStep - 29][4][1] = (tileIds[pickRandomCard()]);
			columnCounts[dealBase - animStep - 29]++;
			drawCount = (byte) (dealBase - animStep - 29);
			break;
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
			tableau[dealBase - animStep - 22][3][0] = 3;
			tableau[dealBase - animStep - 22][3][1] = (tileIds[pickRandomCard()]);
			columnCounts[dealBase - animStep - 22]++;
			drawCount = (byte) (dealBase - animStep - 22);
			break;
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
			tableau[dealBase - animStep - 15][2][0] = 3;
			tableau[dealBase - animStep - 15][2][1] = (tileIds[pickRandomCard()]);
			columnCounts[dealBase - animStep - 15]++;
			drawCount = (byte) (dealBase - animStep - 15);
			break;
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
			tableau[dealBase - animStep - 8][1][0] = 3;
			tableau[dealBase - animStep - 8][1][1] = (tileIds[pickRandomCard()]);
			columnCounts[dealBase - animStep - 8]++;
			drawCount = (byte) (dealBase - animStep - 8);
			break;
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
			tableau[dealBase - animStep - 1][0][0] = 3;
			tableau[dealBase - animStep - 1][0][1] = (tileIds[pickRandomCard()]);
			columnCounts[dealBase - animStep - 1]++;
			drawCount = (byte) (dealBase - animStep - 1);
			break;
		case 40:
			clearBoard();
			animPhase = 0;
			break;
		default :
			break;
		}
		paintFrame();
		animStep--;
	}

	/**
	 * Deals a staircase with flag 1, using dealBase 40. Step 40 clears the board and deals column
	 * 0 row 0. Each block then deals one row starting a column further right: steps 39 to 34 give
	 * row 0 of columns 1 to 6, and step 13 gives row 6 of column 6, so column c holds c + 1 cards.
	 * Step 12 puts the other 24 cards in the waste. Steps 4 to 0 only set drawCount.
	 */
	public static void dealInitial() { // face down deal
		switch (animStep) {
		case 0:
		case 1:
		case 2:
		case 3:
			drawCount = (byte) (((dealBase - animStep - 37) << 4) + 8);
			break;
		case 4:
			drawCount = 72; // pick waste number for display
			break;
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
			// Row and column are both dealBase - animStep - 29, e.g. step 8 gives 3, the last card
			// of column 3, which gains flag bit 2.
			tableau[dealBase - animStep - 29][dealBase - animStep - 29][0] |= 2;
			drawCount = (byte) (dealBase - animStep - 29);
			break;
		case 12:
			for (int w = 0; w < 24; w++) {
				wasteCards[w][1] = (tileIds[pickRandomCard()]);
				wasteCards[w][0] = 1;
			}
			random = null;

			drawCount = 72;
			break;
		case 13:
			tableau[6][6][0] = 1;
			tableau[6][6][1] = (tileIds[pickRandomCard()]);
			columnCounts[6]++;
			drawCount = 6;
			break;
		case 14:
		case 15:
			tableau[dealBase - animStep - 20][5][0] = 1;
			tableau[dealBase - animStep - 20][5][1] = (tileIds[pickRandomCard()]);
			columnCounts[dealBase - animStep - 20]++;
			drawCount = (byte) (dealBase - animStep - 20);
			break;
		case 16:
		case 17:
		case 18:
			tableau[dealBase - animStep - 18][4][0] = 1;
			tableau[dealBase - animStep - 18][4][1] = (tileIds[pickRandomCard()]);
			columnCounts[dealBase - animStep - 18]++;
			drawCount = (byte) (dealBase - animStep - 18);
			break;
		case 19:
		case 20:
		case 21:
		case 22:
			tableau[dealBase - animStep - 15][3][0] = 1;
			tableau[dealBase - animStep - 15][3][1] = (tileIds[pickRandomCard()]);
			columnCounts[dealBase - animStep - 15]++;
			drawCount = (byte) (dealBase - animStep - 15);
			break;
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
			tableau[dealBase - animStep - 11][2][0] = 1;
			tableau[dealBase - animStep - 11][2][1] = (tileIds[pickRandomCard()]);
			columnCounts[dealBase - animStep - 11]++;
			drawCount = (byte) (dealBase - animStep - 11);
			break;
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
			tableau[dealBase - animStep - 6][1][0] = 1;
			tableau[dealBase - animStep - 6][1][1] = (tileIds[pickRandomCard()]);
			columnCounts[dealBase - animStep - 6]++;
			drawCount = (byte) (dealBase - animStep - 6);
			break;
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
			tableau[dealBase - animStep][0][0] = 1;
			tableau[dealBase - animStep][0][1] = (tileIds[pickRandomCard()]);
			columnCounts[dealBase - animStep]++;
			drawCount = (byte) (dealBase - animStep);
			break;
		case 40:
			clearBoard();
			tableau[0][0][0] = 1;
			tableau[0][0][1] = (tileIds[pickRandomCard()]);
			columnCounts[0]++;
			drawCount = 0;
			animPhase = 0;
			break;
		default :
			break;
		}

		paintFrame();
		animStep--;
	}

	/**
	 * Deals 28 cards with flag 3 by anti-diagonals, using dealBase 40. Each block fills the slots
	 * whose column plus row is one more than the last block's. E.g. step 39 fills column 0 row 1,
	 * step 38 fills column 1 row 0, and step 13 fills column 6 row 0, so column c ends with 7 - c
	 * cards. Step 12 puts the other 24 in the waste, and steps 11 to 0 only paint.
	 */
	public static void dealFaceUp() { // face up deal
		switch (animStep) {
		case 12: // create waste stack
			wasteCards[0][1] = (tileIds[pickRandomCard()]);
			wasteCards[0][0] = 1;

			for (int i = 1; i < 24; i++) {
				wasteCards[i][1] = (tileIds[pickRandomCard()]);
				wasteCards[i][0] = 3; // overlap
			}

			random = null;

			drawCount = 72;
			break;
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
			tableau[dealBase - animStep - 21][animStep - 13][0] = 3;
			tableau[dealBase - animStep - 21][animStep - 13][1] = (tileIds[pickRandomCard()]);
			columnCounts[dealBase - animStep - 21]++;
			drawCount = (byte) (dealBase - animStep - 21);
			cardsDealt = true;
			break;
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
			tableau[dealBase - animStep - 15][animStep - 20][0] = 3;
			tableau[dealBase - animStep - 15][animStep - 20][1] = (tileIds[pickRandomCard()]);
			columnCounts[dealBase - animStep - 15]++;
			drawCount = (byte) (dealBase - animStep - 15);
			cardsDealt = true;
			break;
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
			tableau[dealBase - animStep - 10][animStep - 26][0] = 3;
			tableau[dealBase - animStep - 10][animStep - 26][1] = (tileIds[pickRandomCard()]);
			columnCounts[dealBase - animStep - 10]++;
			drawCount = (byte) (dealBase - animStep - 10);
			cardsDealt = true;
			break;
		case 31:
		case 32:
		case 33:
		case 34:
			tableau[dealBase - animStep - 6][animStep - 31][0] = 3;
			tableau[dealBase - animStep - 6][animStep - 31][1] = (tileIds[pickRandomCard()]);
			columnCounts[dealBase - animStep - 6]++;
			drawCount = (byte) (dealBase - animStep - 6);
			cardsDealt = true;
			break;
		case 35:
		case 36:
		case 37:
			tableau[dealBase - animStep - 3][animStep - 35][0] = 3;
			tableau[dealBase - animStep - 3][animStep - 35][1] = (tileIds[pickRandomCard()]);
			columnCounts[dealBase - animStep - 3]++;
			drawCount = (byte) (dealBase - animStep - 3);
			cardsDealt = true;
			break;
		case 38:
		case 39:
			tableau[dealBase - animStep - 1][animStep - 38][0] = 3;
			tableau[dealBase - animStep - 1][animStep - 38][1] = (tileIds[pickRandomCard()]);
			columnCounts[dealBase - animStep - 1]++;
			drawCount = (byte) (dealBase - animStep - 1);
			cardsDealt = true;
			break;
		case 40:
			clearBoard();
			tableau[0][0][0] = 3;
			tableau[0][0][1] = (tileIds[pickRandomCard()]);
			columnCounts[0]++;
			drawCount = 0;
			animPhase = 0;
			cardsDealt = true;
			break;
		default :
			break;
		}

		paintFrame();
		animStep--;
	}

	// draws a random card still left in the deck
	public static int pickRandomCard() {
		// Picks r in 0..undealtCount - 1 and returns the id of the (r + 1)th card still available,
		// marking it used and lowering undealtCount. E.g. undealtCount 3 with ids 5, 10 and 40 left and r
		// = 1 returns 10. The deal methods use the result as an index into tileIds.
		int r = Math.abs(random.nextInt()) % undealtCount;
		for (int c = 0; c < 52; c++) {
			if (cardAvailable[c]) {
				if (--r < 0) {
					cardAvailable[c] = false;
					undealtCount--;
					return c; // card id
				}
			}
		}
		return -1;
	}

    // ---- Members first written in slice GameCore.5.java ----

    /*
    * Runs the game's whole screen flow and drawing from one paint routine on a fixed 176 by 220
    * screen. Each frame branches on the shared screenState byte, does one step of that state's work,
    * and draws into the off-screen bufferGraphics. Many of these steps are loading stages or
    * animations that count animStep down. When animStep drops below zero, setState picks the
    * next state, so state transitions happen from inside painting. After the switch, tickCount
    * advances and backBuffer is copied out. Board, menu, money, casino and tutorial data all live
    * in public static fields, so code outside paint can change any of them between frames.
    */


    /**
     * Paints one frame. Play cases 2 to 10 and the other animation cases each do one step, often
     * leaving through setState once animStep goes negative. Menu and dialog cases redraw only
     * when clearFlag or needsRedraw asks. The shared tail then advances tickCount and pushes
     * backBuffer to both the given graphics and the canvas graphics.
     */
    public void paint(Graphics graphics) {
        // The splash case clears the screen itself, so the general black fill is skipped for it.
        if (screenState != 1) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 176, 220);
        }
        Runtime.getRuntime().freeMemory();
        // Asks for a garbage collection on every even frame.
        if (tickCount % 2 == 0) {
            System.gc();
        }
        switch (screenState) {
            case 1:
                // The return at the end of this case skips the tickCount increment and the buffer
                // copy, so during the splash only drawIntro's output on the passed graphics is
                // shown.
                introTicks++;
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
                drawIntro(graphics);
                // Once the splash has run 46 frames, the splash image reference is released before
                // initGame runs.
                if (introTicks > 45) {
                    gameImage = null;
                    initGame(GloftPSOL.instance);
                }
                return;
            case 2:
                // Auto-play moves a card before the board is drawn, so the frame already shows the
                // result.
                if ((optionFlags & 4) != 0) {
                    updateTimer();
                }
                paintFrame();
                if ((optionFlags & 0x40) != 0) {
                    hintTicks++;
                    if (hintTicks == 15) {
                        selectHint();
                    }
                    // Values 16 to 74 draw the hint; afterwards the hint stays hidden until
                    // hintTicks is reset.
                    if (hintTicks > 15 && hintTicks < 75) {
                        drawHint(bufferGraphics);
                    }
                }
                checkIdleHint();
                // A pending action opens the in-game menu at the first item of its rangeTable row:
                // menuLevel 5 at item 34 in the tutorial, menuLevel 2 at item 13 otherwise.
                // lastState 2 makes leaving the menu return to play.
                if (actionPending) {
                    if (tutorialActive) {
                        menuItem = 34;
                        menuLevel = 5;
                    } else {
                        menuItem = 13;
                        menuLevel = 2;
                    }
                    lastState = 2;
                    setState((byte) 11);
                    actionPending = false;
                }
                break;
            case 3:
                // Dealing: while animStep is zero or more, the mode's deal routine runs once
                // per frame. This case does not decrement animStep itself, and modes outside 9
                // to 12 deal nothing.
                if (animStep >= 0) {
                    switch (gameMode) {
                        case 9:
                            dealInitial();
                            break;
                        case 10:
                            dealStack();
                            break;
                        case 11:
                            dealTableau();
                            break;
                        case 12:
                            dealFaceUp();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // After the deal, every column is refreshed except in mode 12.
                if (gameMode != 12) {
                    for (int column = 0; column < boardLimit; column++) {
                        layoutColumn(column);
                    }
                }
                drawCount = -1;
                animPhase = 1;
                // A win (bit 8) not reached from state 36 resets the bet and goes to the casino
                // intro (42) on the first visit, otherwise straight to the bet screen (25). A win
                // from state 36 records the score and progress and returns to play. A loss saves
                // progress and returns to play.
                if ((optionFlags & 8) != 0) {
                    autoPlay = true;
                    if (lastState != 36) {
                        betIndex = 0;
                        if (!faceUpFlags[themeIndex]) {
                            setState((byte) 42);
                        } else {
                            setState((byte) 25);
                        }
                    } else {
                        stopTrack(currentPlayer, true);
                        clearInput();
                        setState((byte) 2);
                    }
                } else {
                    autoMove = true;
                    clearInput();
                    setState((byte) 2);
                }
                // dealBase is set to 1 after the branch; sound 5 plays for a win and sound 9 for
                // a loss.
                dealBase = 1;
                if ((optionFlags & 8) != 0) {
                    saveGameRecords((byte) 5);
                } else {
                    saveGameRecords((byte) 9);
                }
                hintShownCounts = null;
                break;
            case 4:
                // Card-draw animation. There are four variants: single or multiple cards, and mode
                // 12 using the build versions.
                if (animStep >= 0) {
                    if (gameMode != 12) {
                        if (!movingBack) {
                            animateFlip();
                            break;
                        }
                        animateDeal();
                        break;
                    }
                    if (!movingBack) {
                        stepMoveBack();
                        break;
                    }
                    stepMoveForward();
                    break;
                }
                // A tutorial step whose entry 0 is 2 and entry 2 is 53 or 48 is completed when
                // this animation ends. advanceTutorial then takes over the flow in place of the
                // checks below.
                if (tutorialActive && mapData[tutorialStep][0] == 2
                        && (mapData[tutorialStep][2] == 53 || mapData[tutorialStep][2] == 48)) {
                    advanceTutorial();
                    paintFrame();
                    break;
                }
                // With autoFlag 0 and no stock left, autoFlag becomes 1 and the source pile is
                // sent to pile 72. This chains another move before control returns to the player.
                if (autoFlag == 0 && elapsed == 0) {
                    autoFlag = 1;
                    targetCell = 72;
                    updateCursorPosition(hoverTarget);
                    break;
                }
                // Modes 10 and 12 test for a blocked position after every draw and go to state 35,
                // which shows the texts[80] panel.
                if (gameMode == 10 && isWasteStuck() || gameMode == 12 && canAutoComplete()) {
                    setState((byte) 35);
                    break;
                }
                setState((byte) 2);
                break;
            case 5:
                // Animates only while animStep is 0 to 5. This case never calls setState, so
                // leaving state 5 is up to the code that handles it elsewhere.
                if (animStep >= 0 && animStep <= 5) {
                    stepAnimation();
                }
                break;
            case 6:
                if (animStep >= 0) {
                    animateMove();
                    break;
                }
                // Order matters when the hold animation ends: a pending undo wins (state 41), then
                // a follow-up move, then a multi-card move. A multi-card move goes to the draw
                // state 4 once cardsToMove is 0, or otherwise uses up a move and goes to state 5.
                if (undoPending) {
                    undoPending = false;
                    setState((byte) 41);
                } else if (dragging) {
                    handleSelect();
                    dragging = false;
                } else if (movingBack) {
                    if (cardsToMove == 0) {
                        setState((byte) 4);
                    } else {
                        attemptsLeft--;
                        setState((byte) 5);
                    }
                } else {
                    setState((byte) 2);
                }
                // These tutorial checks run after the state change above. A type-1 step completes
                // when its target column was reached, and type-2 steps with value 52 or 54
                // complete after any hold move.
                if (tutorialActive && mapData[tutorialStep][0] == 1 && cursorCell == mapData[tutorialStep][2]) {
                    advanceTutorial();
                }
                if (tutorialActive && mapData[tutorialStep][0] == 2 && mapData[tutorialStep][2] == 52) {
                    advanceTutorial();
                }
                if (tutorialActive && mapData[tutorialStep][0] == 2 && mapData[tutorialStep][2] == 54) {
                    advanceTutorial();
                }
                break;
            case 7:
                if (gameMode != 12) {
                    if (animStep >= 0) {
                        finishDrop();
                        break;
                    }
                    // cardsToMove is decremented before the test. With 3 left it becomes 2 and
                    // state 9 moves the next card; with 1 left it becomes 0 and the code continues
                    // to the follow-up checks.
                    if (movingBack && --cardsToMove > 0) {
                        setState((byte) 9);
                        break;
                    }
                    // && binds tighter than ||, so this reads (nextTarget != -1 && !dragging) ||
                    // movingBack. A finished multi-card move therefore always chains an automatic
                    // follow-up to nextTarget, even if dragging is already set.
                    if (nextTarget != -1 && !dragging || movingBack) {
                        dragging = true;
                        targetCell = nextTarget;
                        forceNext = true;
                        updateCursorPosition(hoverTarget);
                        nextTarget = -1;
                        break;
                    }
                    // In mode 10, every finished drag without a follow-up target sends the source
                    // pile to pile 72 with autoFlag 0 as an automatic follow-up.
                    if (gameMode == 10) {
                        dragging = true;
                        targetCell = 72;
                        autoFlag = 0;
                        forceNext = true;
                        updateCursorPosition(hoverTarget);
                        nextTarget = -1;
                        break;
                    }
                    setState((byte) 2);
                    if (tutorialActive && mapData[tutorialStep][0] == 2 && mapData[tutorialStep][2] == 53) {
                        advanceTutorial();
                    }
                    break;
                }
                // Mode 12 has no drag animation here and returns straight to play.
                setState((byte) 2);
                break;
            case 8:
                if (animStep >= 0) {
                    dropHeldCards();
                    break;
                }
                // The game is won when all four foundationCounts reach 13, or in mode 10 when 52
                // cards (4 × 13) have been played. Progress is saved before the win state 43.
                if (foundationCounts[0] == 13 && foundationCounts[1] == 13 && foundationCounts[2] == 13 && foundationCounts[3] == 13
                        || gameMode == 10 && wasteCount == 52) {
                    clearInput();
                    setState((byte) 43);
                    break;
                }
                // Grouping is (value 53 and nothing lifted) or value 48. A lift that still has
                // cards up does not complete a step waiting on 53.
                if (tutorialActive && mapData[tutorialStep][0] == 2
                        && (mapData[tutorialStep][2] == 53 && heldCount == 0 || mapData[tutorialStep][2] == 48)) {
                    advanceTutorial();
                    // advanceTutorial may switch to state 28. Only when it has not, in mode 10 the
                    // card is moved back to defaultState.
                    if (screenState != 28 && gameMode == 10) {
                        targetCell = defaultState;
                        updateCursorPosition(defaultState);
                    }
                    break;
                }
                if (gameOver) {
                    gameOver = false;
                    setState((byte) 33);
                    break;
                }
                setState((byte) 2);
                break;
            case 9:
                if (animStep >= 0) {
                    liftCard();
                    break;
                }
                // Same chaining as in state 7, except that the follow-up needs a target and no
                // earlier follow-up, and there is no mode-10 deck move.
                if (movingBack && --cardsToMove > 0) {
                    setState((byte) 9);
                    break;
                }
                if (nextTarget != -1 && !dragging) {
                    dragging = true;
                    targetCell = nextTarget;
                    updateCursorPosition(hoverTarget);
                    nextTarget = -1;
                    break;
                }
                setState((byte) 2);
                break;
            case 10:
                if (animStep >= 0) {
                    settleCard();
                    break;
                }
                setState((byte) 2);
                break;
            case 11:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 47:
            case 48:
                // menuLevel 1 repaints every frame. The other menus repaint only when a redraw flag
                // is set.
                if (clearFlag == 1 || needsRedraw == 1 || menuLevel == 1) {
                    paintMenu();
                }
                // Only menus 0, 2, 3, 4, 5 and 6 get scroll arrows and the footer; every other
                // menuLevel stops here.
                if (menuLevel != 0 && menuLevel != 4 && menuLevel != 3 && menuLevel != 6 && menuLevel != 2 && menuLevel != 5) {
                    break;
                }
                // scroll arrows above and below the menu list
                if (drawMode == 1) {
                    // Arrows sit at y 88 and 164. Each 10-pixel arrow box is first restored from
                    // backBuffer2 so the old bobbed arrow is erased.
                    int arrowY = 88;
                    bufferGraphics.setClip(83, arrowY - 2, 10, 10);
                    bufferGraphics.drawImage(backBuffer2, 0, 0, 20);
                    // For example, menuLevel 2 with menuItem 15 gives offset 2. Both arrows show,
                    // because 2 is neither 0 nor 18 - 13 = 5.
                    cursorIndex = menuItem - rangeTable[menuLevel][0];
                    if (cursorIndex != 0) {
                        arrowSprite2.drawSequence(bufferGraphics, 2, 84, arrowY + 1 - bobOffset, 0, 0, 0);
                    }
                    bufferGraphics.setClip(83, arrowY + 76 - 2, 10, 10);
                    bufferGraphics.drawImage(backBuffer2, 0, 0, 20);
                    if (cursorIndex != rangeTable[menuLevel][1] - rangeTable[menuLevel][0]) {
                        arrowSprite2.drawSequence(bufferGraphics, 3, 84, arrowY + 76 + bobOffset, 0, 0, 0);
                    }
                } else {
                    int arrowY = 62;
                    // Arrows are skipped for the first frames after tickCount is reset. Here the
                    // boxes at y 62 and 138 are erased by repainting the menu panel under a narrow
                    // clip.
                    if (tickCount > 3) {
                        bufferGraphics.setClip(83, arrowY - 2, 10, 10);
                        drawGradientBar(36, 50, 103, 105);
                        cursorIndex = menuItem - rangeTable[menuLevel][0];
                        if (cursorIndex != 0) {
                            arrowSprite2.drawSequence(bufferGraphics, 2, 84, arrowY + 1 - bobOffset, 0, 0, 0);
                        }
                        bufferGraphics.setClip(83, arrowY + 76 - 1, 10, 10);
                        drawGradientBar(36, 50, 103, 105);
                        if (cursorIndex != rangeTable[menuLevel][1] - rangeTable[menuLevel][0]) {
                            arrowSprite2.drawSequence(bufferGraphics, 3, 84, arrowY + 76 + bobOffset, 0, 0, 0);
                        }
                    }
                }
                updateBob();
                break;
            case 12:
                // Alert: the first frame (animStep equal to dealBase) resets menuCursor, shows
                // the alert and asks for a full redraw. Later frames only update it. The countdown
                // keeps running, and this case sets no next state.
                if (animStep == dealBase) {
                    menuCursor = 0;
                    drawEndScreen();
                    animStep--;
                    clearFlag = 1;
                    break;
                }
                paintResultMenu();
                animStep--;
                break;
            case 13:
                // Start animation. When it ends, play begins with input mode 2.
                if (animStep >= 0) {
                    setAnimPhase();
                    break;
                }
                setState((byte) 2);
                paintBonusIcon((byte) 2);
                break;
            case 21:
                // The whole buffer is blacked out after loadStage, so only the loading
                // caption and the bar are seen. With dealBase 10 and animStep 7, the bar shows
                // 3 of 10. When the countdown ends, state 50 follows.
                if (animStep >= 0) {
                    loadStage();
                    bufferGraphics.setClip(0, 0, 176, 220);
                    bufferGraphics.setColor(0);
                    bufferGraphics.fillRect(0, 0, 176, 220);
                    smallFont.setPalette(2);
                    smallFont.drawText(bufferGraphics, labels[35].toUpperCase(), 35, 190, 17);
                    smallFont.setPalette(0);
                    drawProgressBar(bufferGraphics, dealBase - animStep, dealBase, 200);
                    animStep--;
                    break;
                }
                setState((byte) 50);
                break;
            case 22:
                if (animStep >= 0) {
                    dealAnimation();
                    break;
                }
                // Camera pan done: input mode 0 is restored and the shift is reset before any
                // further move.
                paintBonusIcon((byte) 0);
                selectedCount = 0;
                if (tutorialActive && mapData[tutorialStep][0] == 2 && mapData[tutorialStep][2] == 53) {
                    advanceTutorial();
                    // After the tutorial step, play resumes only if advanceTutorial did not switch
                    // to state 28 and cursorCell is a valid column.
                    if (screenState != 28 && cursorCell < boardLimit) {
                        moveCursor((short) 2);
                    }
                    break;
                }
                setState((byte) 33);
                break;
            case 23:
                if (animStep >= 0) {
                    runPendingAction();
                    break;
                }
                // Bonus animation. As in the other animation states, a pending tutorial step of
                // value 53 or 48 takes over when it ends.
                if (tutorialActive && mapData[tutorialStep][0] == 2
                        && (mapData[tutorialStep][2] == 53 || mapData[tutorialStep][2] == 48)) {
                    advanceTutorial();
                    break;
                }
                setState((byte) 2);
                break;
            case 24:
                {
                    // Waits animStep frames redrawing the board. Then it either starts a camera
                    // pan (state 22, clearing resumeCamera) or performs the two queued moves,
                    // pickedPiles[1] before pickedPiles[0], redrawing after each.
                    if (animStep >= 0) {
                        paintFrame();
                        animStep--;
                        break;
                    }
                    if (resumeCamera) {
                        setState((byte) 22);
                        resumeCamera = false;
                        break;
                    }
                    pickUpCard(pickedPiles[1]);
                    paintFrame();
                    // autoFlag is forced to 0 only for a move onto the deck pile and is restored
                    // afterwards, so the player's deck state is not changed by the automatic move.
                    byte savedDeckState = autoFlag;
                    // 72 is the deck pile
                    if (pickedPiles[0] == 72) {
                        autoFlag = 0;
                    }
                    pickUpCard(pickedPiles[0]);
                    autoFlag = savedDeckState;
                    paintFrame();
                    setState((byte) 2);
                    break;
                }
            case 25:
                // The bet screen is drawn in full once per redraw request. The left ladder draws
                // marks for levels betIndex+1 to 8 and the right ladder for levels 1 to
                // betIndex+1, always 9 marks in total. For example, betIndex 2 gives 6 marks on
                // the left and 3 on the right.
                if (clearFlag == 1) {
                    int leftX = 38;
                    int rightX = 145;
                    paintFrame();
                    bufferGraphics.setColor(0, 0, 0);
                    bufferGraphics.fillRect(7, 95, 26, 60);
                    bufferGraphics.fillRect(146, 95, 26, 60);
                    bufferGraphics.fillRect(49, 158, 82, 20);
                    bufferGraphics.fillRect(50, 99, 78, 14);
                    betImage.drawSequence(bufferGraphics, 0, 83, 115, 0, 0, 0);
                    for (int level = betIndex + 1; level < 9; level++) {
                        betImage.drawSequence(bufferGraphics, 1, 7, 98 + 6 * level, 0, 0, 0);
                    }
                    for (int level = 1; level <= betIndex + 1; level++) {
                        betImage.drawSequence(bufferGraphics, 1, 146, 152 - 6 * level, 0, 0, 0);
                    }
                    // The bet line is highlighted when money cannot cover it. At casino 1 with
                    // betIndex 0 the bet is 10 * 10 = 100, so a balance of 100 is not highlighted.
                    if (money < baseAmounts[betIndex] * power(10, themeIndex)) {
                        mainFont.currentBank = 1;
                    }
                    // The bet amount is appended without a currency sign, while the money line
                    // below ends in "$".
                    mainFont.drawText(bufferGraphics, new StringBuffer().append(labels[39].toUpperCase()).append(baseAmounts[betIndex] * power(10, themeIndex)).toString(),
                            88, 161, 17);
                    mainFont.drawText(bufferGraphics, new StringBuffer().append(labels[41].toUpperCase()).append(money).append("$").toString(), 88,
                            101, 17);
                    backSprite.drawSequence(bufferGraphics, 0, 88, 203, 0, 0, 0);
                    arrowSprite2.drawSequence(bufferGraphics, 4, 4, 206, 0, 0, 0);
                    drawOutlinedText(labels[14].toUpperCase(), 143, 212);
                    // The highlight is reset after both lines so it cannot leak into later drawing
                    // with mainFont.
                    mainFont.currentBank = 0;
                    smallFont.setPalette(1);
                    smallFont.drawText(bufferGraphics, new StringBuffer().append(dealCount).append(" ").append(labels[101].toUpperCase()).toString(), 88,
                            172, 17);
                    smallFont.setPalette(0);
                    clearFlag = 0;
                }
                break;
            case 26:
                // The panel and the sound corner are drawn once per request. The corner uses frame
                // 0 with sound on and frame 1 with sound off, at x = 176 minus the third of the
                // four values stored per frame in frameRects (index frame*4 + 2).
                if (needsRedraw == 1) {
                    panelSprite.drawSequence(bufferGraphics, 0, 80, 80, 0, 0, 0);
                    characterSprite.drawSequence(bufferGraphics, menuToggle ? 0 : 1, 176 - characterSprite.frameFlags[((menuToggle ? 0 : 1) << 2) + 2], 86, 0, 0, 0);
                    drawOutlinedText(labels[29].toUpperCase(), 141, 212);
                    needsRedraw = 0;
                }
                // When the mode-2 message animation finishes, it is switched to animation 0 and
                // the texts[139] banner is drawn.
                if (messageAnim.sequenceIndex == 2 && messageAnim.isFinished()) {
                    messageAnim.setSequence(0);
                    bufferGraphics.setClip(0, 0, 176, 220);
                    drawButton(bufferGraphics, fontSmall, 0, labels[139].toUpperCase(), 2, 15, 4, true);
                }
                // Every frame, the message area is clipped and the panel repainted under it, so
                // the animation is drawn over a clean background.
                bufferGraphics.setClip(13, 86, 97, 62);
                panelSprite.drawSequence(bufferGraphics, 0, 80, 80, 0, 0, 0);
                messageAnim.draw(bufferGraphics);
                break;
            case 27:
                if (animStep >= 0) {
                    // Power-up animation; when it ends, play resumes with argument 2.
                    collectAnimation();
                    break;
                }
                moveCursor((short) 2);
                break;
            case 28:
                // Drawn only on the first frame (animStep equal to dealBase): the cloud with
                // tutorial text 55 and texts[51]. The state then only counts down, with no
                // transition in this case.
                if (animStep == dealBase) {
                    bufferGraphics.setClip(0, 155, 176, 44);
                    digitSprite.drawSequence(bufferGraphics, 0, 88, 155, 0, 0, 0);
                    mainFont.drawText(bufferGraphics, menuLabels[55].toUpperCase(), 88, 165, 17);
                    smallFont.drawText(bufferGraphics, labels[51], 88, 182, 17);
                    actionPending = false;
                }
                animStep--;
                break;
            case 29:
                // Tutorial loading runs in countdown order. Step 10 clears the screen and draws
                // the caption, 9 loads the tutorial texts and sets up the tutorial and board, 8 to
                // 1 call loadStageImages, and 0 loads assets and the tutorial script. Steps above 10 only
                // move the bar.
                if (animStep >= 0) {
                    switch (animStep) {
                        case 0:
                            startLevel(true);
                            // The script number is menuItem - 9, so menuItem 10 loads
                            // "/Resources/tutorial1".
                            loadTutorial(new StringBuffer().append("/Resources/tutorial").append(menuItem - 9).toString());
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            loadStageImages(animStep);
                            break;
                        case 9:
                            menuLabels = loadStringTable("/Resources/t");
                            initTutorial();
                            unloadMenuImages();
                            break;
                        case 10:
                            themeIndex = 0;
                            bufferGraphics.setColor(0);
                            bufferGraphics.fillRect(0, 0, 176, 220);
                            smallFont.setPalette(2);
                            smallFont.drawText(bufferGraphics, labels[35].toUpperCase(), 35, 190, 17);
                            smallFont.setPalette(0);
                            break;
                        default:
                            break;
                    }
                    drawProgressBar(bufferGraphics, dealBase - animStep, dealBase, 200);
                    animStep--;
                    break;
                }
                // After loading, the columns are refreshed (not in mode 12), the tutorial's screen
                // 15 is entered and the round starts.
                lastState = 2;
                if (gameMode != 12) {
                    for (int column = 0; column < boardLimit; column++) {
                        layoutColumn(column);
                    }
                }
                playEffect(15);
                restartGame();
                break;
            case 30:
                if (animStep >= 0) {
                    switch (animStep) {
                        case 0:
                            // Assets are loaded with the flag false when restarting.
                            startLevel(!blocked);
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            loadStageImages(animStep);
                            break;
                        case 9:
                            unloadMenuImages();
                            break;
                        case 10:
                            bufferGraphics.setClip(0, 0, 176, 220);
                            // The key help replaces the black background while loading. Its second
                            // frame is added only for modes 9 and 11.
                            if (slotUnlocked[gameMode - 9]) {
                                if (keysSprite == null) {
                                    keysSprite = new SpriteSheet();
                                    keysSprite.loadSheet("/Resources/keys", true, false);
                                }
                                bufferGraphics.setColor(527397);
                                bufferGraphics.fillRect(0, 0, 176, 220);
                                keysSprite.drawSequence(bufferGraphics, 0, 92, 80, 0, 0, 0);
                                if (gameMode != 12 && gameMode != 10) {
                                    keysSprite.drawSequence(bufferGraphics, 1, 85, 80, 0, 0, 0);
                                }
                            } else {
                                bufferGraphics.setColor(0);
                                bufferGraphics.fillRect(0, 0, 176, 220);
                            }
                            smallFont.setPalette(2);
                            smallFont.drawText(bufferGraphics, labels[35].toUpperCase(), 35, 201, 17);
                            smallFont.setPalette(0);
                            break;
                        default:
                            break;
                    }
                    drawProgressBar(bufferGraphics, dealBase - animStep, dealBase, 208);
                    animStep--;
                }
                // After loading, with help shown, the help stays up and texts[171] blinks 10
                // frames on and 10 off. The state waits here until animStep becomes 11. Without
                // help, animStep is set to 11 at once, so the block below runs in the same
                // frame.
                if (slotUnlocked[gameMode - 9]) {
                    if (animStep < 0) {
                        bufferGraphics.setClip(0, 185, 176, 35);
                        bufferGraphics.setColor(527397);
                        bufferGraphics.fillRect(0, 0, 176, 220);
                        keysSprite.drawSequence(bufferGraphics, 0, 92, 80, 0, 0, 0);
                        if (gameMode != 12 && gameMode != 10) {
                            keysSprite.drawSequence(bufferGraphics, 1, 85, 80, 0, 0, 0);
                        }
                        if (tickCount % 20 < 10) {
                            mainFont.setPalette(0);
                            mainFont.drawText(bufferGraphics, labels[171], 88, 189, 17);
                        }
                    }
                } else if (animStep < 0) {
                    animStep = 11;
                }
                // Finishing the load releases the help sheet, saves, sets drawMode 0 and marks
                // this mode's help as seen. A restart returns straight to play with menu defaults
                // 13 and 2; a new game goes on to dealing in state 3.
                if (animStep == 11) {
                    keysSprite = null;
                    clearInput();
                    drawMode = 0;
                    slotUnlocked[gameMode - 9] = false;
                    if (blocked) {
                        if (gameMode != 12) {
                            for (int column = 0; column < boardLimit; column++) {
                                layoutColumn(column);
                            }
                        }
                        lastState = 2;
                        restartGame();
                        menuItem = 13;
                        menuLevel = 2;
                        setState((byte) 2);
                        break;
                    }
                    setState((byte) 3);
                }
                break;
            case 31:
                if (animStep >= 0) {
                    updateMove();
                    break;
                }
                // The target column is refreshed and selected only when cursorCell is below
                // boardLimit.
                if (cursorCell < boardLimit) {
                    layoutColumn(cursorCell);
                    drawCount = cursorCell;
                    paintFrame();
                }
                // Same win test as in state 8. Here it also sets gameOver2 and clears any
                // pending menu request before the win state.
                if (foundationCounts[0] == 13 && foundationCounts[1] == 13 && foundationCounts[2] == 13 && foundationCounts[3] == 13
                        || gameMode == 10 && wasteCount == 52) {
                    gameOver2 = true;
                    paintFrame();
                    actionPending = false;
                    clearInput();
                    setState((byte) 43);
                    break;
                }
                if (tutorialActive && mapData[tutorialStep][0] == 2 && mapData[tutorialStep][2] == 48) {
                    cursorCell = backupIndex;
                    advanceTutorial();
                    break;
                }
                // cursorCell is restored from backupIndex, and lastState 31 tells state 33
                // to move on to the next level afterwards.
                cursorCell = backupIndex;
                lastState = 31;
                setState((byte) 33);
                break;
            case 33:
                // jumpCount is set on the first frame. At animStep 10, optionsScreen restarts at
                // 151,202. It is drawn only outside the tutorial.
                if (animStep >= 0) {
                    if (animStep == dealBase) {
                        jumpCount = 1;
                    }
                    paintFrame();
                    if (animStep == 10) {
                        optionsScreen.spriteIndex = -1;
                        optionsScreen.setSequence(2);
                        optionsScreen.setPosition(151, 202);
                    }
                    if (!tutorialActive) {
                        optionsScreen.draw(bufferGraphics);
                    }
                    animStep--;
                    break;
                }
                jumpCount = 1;
                // In mode 10, if the position is not blocked, the card goes back to defaultState;
                // otherwise state 35 follows.
                if (gameMode == 10) {
                    if (!isWasteStuck()) {
                        targetCell = defaultState;
                        updateCursorPosition(defaultState);
                        break;
                    }
                    setState((byte) 35);
                    break;
                }
                // Mode 12 checks a win first, then a blocked position, then resumes play on a
                // valid column, in that order.
                if (gameMode == 12) {
                    if (isBoardCleared()) {
                        clearInput();
                        setState((byte) 43);
                        break;
                    }
                    if (canAutoComplete()) {
                        setState((byte) 35);
                        break;
                    }
                    if (cursorCell < boardLimit) {
                        moveCursor((short) 2);
                        break;
                    }
                    setState((byte) 2);
                    break;
                }
                // When the move came from state 31, a pending menu request opens the menu.
                // Otherwise play returns only if autoMove(true) returns false.
                if (lastState == 31) {
                    if (actionPending) {
                        lastState = 2;
                        setState((byte) 11);
                        actionPending = false;
                        break;
                    }
                    if (!autoMove(true)) {
                        setState((byte) 2);
                    }
                    break;
                }
                setState((byte) 2);
                break;
            case 34:
                blinkTicks++;
                if (blinkTicks > 6) {
                    blinkTicks = 0;
                }
                if (clearFlag == 1) {
                    bufferGraphics.setClip(0, 0, 176, 220);
                    // Unlocked casinos offer the soft key only when money reaches
                    // 10^(themeIndex+1). That is 10 at casino 0 and 100 at casino 1, the same as
                    // the smallest bet there (baseAmounts[0] * 10^themeIndex).
                    if (cellLocks[themeIndex]) {
                        casinoImages[themeIndex].setPalette(0);
                        casinoImages[themeIndex].drawSequence(bufferGraphics, 0, 80, 80, 0, 0, 0);
                        casinoFrame.drawSequence(bufferGraphics, 0, 80, 153, 0, 0, 0);
                        if (money >= power(10, themeIndex + 1)) {
                            drawOutlinedText(labels[14].toUpperCase(), 151, 212);
                        }
                    } else {
                        casinoImages[themeIndex].setPalette(1);
                        casinoImages[themeIndex].drawSequence(bufferGraphics, 0, 80, 80, 0, 0, 0);
                        casinoFrame.drawSequence(bufferGraphics, 0, 80, 153, 0, 0, 0);
                    }
                    arrowSprite2.drawSequence(bufferGraphics, 4, 4, 206, 0, 0, 0);
                    casinoArrows.drawSequence(bufferGraphics, 0, 4, 176, 0, 0, 0);
                    casinoArrows.drawSequence(bufferGraphics, 1, 151, 176, 0, 0, 0);
                    // A locked casino shows texts[81] over a shade, then texts[69] and its
                    // priceTable price.
                    if (!cellLocks[themeIndex]) {
                        mainFont.setPalette(3);
                        drawTiledImage(bufferGraphics, 0, 55, 176, 30, 0);
                        mainFont.drawText(bufferGraphics, labels[81].toUpperCase(), 88, 61, 17);
                        mainFont.setPalette(0);
                        drawTiledImage(bufferGraphics, 48, 95, 82, 27, 0);
                        mainFont.drawText(bufferGraphics, labels[69].toUpperCase(), 88, 100, 17);
                        mainFont.setPalette(3);
                        mainFont.drawText(bufferGraphics, new StringBuffer().append(priceTable[themeIndex]).append("$").toString().toUpperCase(), 88, 110, 17);
                    } else if (money < power(10, themeIndex + 1)) {
                        mainFont.setPalette(3);
                        drawTiledImage(bufferGraphics, 0, 55, 176, 30, 0);
                        mainFont.drawText(bufferGraphics, labels[169].toUpperCase(), 88, 61, 17);
                        mainFont.setPalette(0);
                        drawTiledImage(bufferGraphics, 48, 95, 82, 27, 0);
                        mainFont.drawText(bufferGraphics, labels[170].toUpperCase(), 88, 100, 17);
                        mainFont.setPalette(3);
                        mainFont.drawText(bufferGraphics, new StringBuffer().append(power(10, themeIndex + 1)).append("$").toString().toUpperCase(), 88,
                                110, 17);
                    }
                    // The current casino's badge uses frame 2 + themeIndex with the palette from
                    // soundIds. The palette is reset to 0 so other arrow drawing is
                    // unaffected.
                    casinoArrows.setPalette(soundIds[themeIndex] - 9);
                    casinoArrows.drawSequence(bufferGraphics, 2 + themeIndex, 143, 30, 0, 0, 0);
                    casinoArrows.setPalette(0);
                    mainFont.setPalette(0);
                    mainFont.drawText(bufferGraphics,
                            new StringBuffer().append(labels[34].toUpperCase())
                            .append(new StringBuffer().append(money).append("$").toString().toUpperCase()).toString(), 88,
                            159, 17);
                    // The four icons sit at x = 31*(i+1) - 4, i.e. 27, 58, 89 and 120. The current
                    // casino's icon is then overdrawn with frame 4 + themeIndex.
                    for (int icon = 0; icon < 4; icon++) {
                        casinoIconsImage.drawSequence(bufferGraphics, icon, 31 * (icon + 1) - 4, 172, 0, 0, 0);
                    }
                    casinoIconsImage.drawSequence(bufferGraphics, 4 + themeIndex, 31 * (themeIndex + 1) - 4, 172, 0, 0, 0);
                    clearFlag = 0;
                    break;
                }
                // Between full redraws, only the 30-pixel message strip at y 55 is repainted,
                // which makes texts[81] blink in time with blinkTicks.
                if (!cellLocks[themeIndex]) {
                    bufferGraphics.setClip(0, 55, 176, 30);
                    casinoImages[themeIndex].drawSequence(bufferGraphics, 0, 80, 80, 0, 0, 0);
                    drawTiledImage(bufferGraphics, 0, 55, 176, 30, 0);
                    mainFont.setPalette(3);
                    if (blinkTicks < 3) {
                        mainFont.drawText(bufferGraphics, labels[81].toUpperCase(), 88, 61, 17);
                    }
                    casinoArrows.setPalette(soundIds[themeIndex] - 9);
                    casinoArrows.drawSequence(bufferGraphics, 2 + themeIndex, 143, 30, 0, 0, 0);
                    casinoArrows.setPalette(0);
                    break;
                }
                if (money < power(10, themeIndex + 1)) {
                    bufferGraphics.setClip(0, 55, 176, 30);
                    casinoImages[themeIndex].drawSequence(bufferGraphics, 0, 80, 80, 0, 0, 0);
                    drawTiledImage(bufferGraphics, 0, 55, 176, 30, 0);
                    mainFont.setPalette(3);
                    if (blinkTicks < 3) {
                        mainFont.drawText(bufferGraphics, labels[169].toUpperCase(), 88, 61, 17);
                    }
                    mainFont.setPalette(0);
                    mainFont.drawText(bufferGraphics, labels[170].toUpperCase(), 88, 100, 17);
                    mainFont.setPalette(3);
                    mainFont.drawText(bufferGraphics, new StringBuffer().append(power(10, themeIndex + 1)).append("$").toString().toUpperCase(), 88, 110,
                            17);
                    casinoArrows.setPalette(soundIds[themeIndex] - 9);
                    casinoArrows.drawSequence(bufferGraphics, 2 + themeIndex, 143, 30, 0, 0, 0);
                    casinoArrows.setPalette(0);
                }
                break;
            case 35:
                if (clearFlag == 1) {
                    paintFrame();
                    drawGradientBar(1, 90, 173, 30);
                    mainFont.setPalette(3);
                    mainFont.drawText(bufferGraphics, labels[80].toUpperCase(), 88, 95, 17);
                    smallFont.setPalette(1);
                    smallFont.drawText(bufferGraphics, labels[52], 88, 109, 17);
                    smallFont.setPalette(0);
                }
                break;
            case 36:
            case 39:
            case 55:
                // Three confirmation dialogs share one layout: state 55 shows texts[172] as is, 39
                // shows texts[78] and 36 shows texts[72]. texts[74] and texts[73] sit at the left
                // and right soft-key positions.
                if (clearFlag == 1) {
                    paintFrame();
                    drawGradientBar(1, 186, 173, 32);
                    mainFont.setPalette(2);
                    if (screenState == 55) {
                        mainFont.drawText(bufferGraphics, labels[172], 88, 200, 17);
                    } else {
                        mainFont.drawText(bufferGraphics, (screenState == 39 ? labels[78] : labels[72]).toUpperCase(), 88, 200, 17);
                    }
                    mainFont.drawText(bufferGraphics, labels[74].toUpperCase(), 20, 208, 17);
                    mainFont.drawText(bufferGraphics, labels[73].toUpperCase(), 156, 208, 17);
                    mainFont.setPalette(0);
                    clearFlag = 0;
                }
                break;
            case 37:
                if (clearFlag == 1) {
                    bufferGraphics.setClip(1, 170, 176, 50);
                    drawGradientBar(1, 186, 173, 32);
                    mainFont.setPalette(2);
                    mainFont.drawText(bufferGraphics, labels[42].toUpperCase(), 88, 190, 17);
                    mainFont.drawText(bufferGraphics, labels[74].toUpperCase(), 20, 208, 17);
                    mainFont.drawText(bufferGraphics, labels[73].toUpperCase(), 156, 208, 17);
                    clearFlag = 0;
                }
                break;
            case 38:
                // The board is repainted under the dialog only with drawMode 0. texts[76] is
                // shown while the round is neither won nor lost, texts[77] after it ends.
                if (clearFlag == 1) {
                    if (drawMode == 0) {
                        paintFrame();
                    }
                    bufferGraphics.setClip(1, 180, 176, 40);
                    drawGradientBar(1, 186, 173, 32);
                    mainFont.setPalette(2);
                    mainFont.drawText(bufferGraphics, !autoPlay && !autoMove ? labels[76].toUpperCase() : labels[77].toUpperCase(), 88, 200, 17);
                    mainFont.drawText(bufferGraphics, labels[74].toUpperCase(), 20, 208, 17);
                    mainFont.drawText(bufferGraphics, labels[73].toUpperCase(), 156, 208, 17);
                    clearFlag = 0;
                }
                break;
            case 40:
                if (clearFlag == 1) {
                    bufferGraphics.setClip(0, 110, 176, 110);
                    drawGradientBar(1, 186, 173, 32);
                    mainFont.setPalette(3);
                    mainFont.drawText(bufferGraphics, labels[79].toUpperCase(), 88, 200, 17);
                    mainFont.drawText(bufferGraphics, labels[74].toUpperCase(), 20, 208, 17);
                    mainFont.drawText(bufferGraphics, labels[73].toUpperCase(), 156, 208, 17);
                    mainFont.setPalette(0);
                    clearFlag = 0;
                }
                break;
            case 42:
                // Input is blocked while the intro runs. Every 70 frames the page advances; after
                // page 1, input is enabled and the bet screen (25) follows.
                animPhase = 0;
                paintFrame();
                if ((optionFlags & 1) == 0) {
                    paintVoidTimer();
                }
                if (tickCount == 70) {
                    tickCount = 0;
                    if (introPage < 1) {
                        introPage++;
                    } else {
                        animPhase = 1;
                        setState((byte) 25);
                    }
                }
                // For example, casino 2 on page 1 shows texts[107] with colorTable row 5.
                drawButton(bufferGraphics, fontSmall, 0, labels[102 + themeIndex * 2 + introPage].toUpperCase(), colorTable[themeIndex * 2 + introPage][0], colorTable[themeIndex * 2 + introPage][1],
                        colorTable[themeIndex * 2 + introPage][2], false);
                break;
            case 43:
                // Modes 10 and 12 celebrate with a particle burst; modes 9 and 11 use the coin
                // animation below.
                if (gameMode != 9 && gameMode != 11) {
                    // particles spiral outwards from the burst centre
                    drawCard((byte) (tileIds[tickCount % tileIds.length] - 1), posY + (burstRadius * sinDegrees(burstAngle) >> 8) / 10,
                            hitFlashTimer + (burstRadius * cosDegrees(burstAngle) >> 8) / 10, false);
                    burstRadius += 10;
                    burstAngle += 50;
                    if (burstAngle > 7000) {
                        setState((byte) 44);
                    }
                    break;
                }
                coinAnim.draw(bufferGraphics);
                // When the current coin animation reports loopCount 0, the next coin starts.
                // Odd-numbered coins use palette 2, and each coin sits cardWidth + columnGapSmall further
                // right. For example, with start 10, width 20 and gap 4, coin 2 is at x 58.
                if (coinAnim.frameIndex == 0) {
                    coinCount++;
                    if (coinCount % 2 == 1) {
                        cardSprite.setPalette(2);
                    } else {
                        cardSprite.setPalette(0);
                    }
                    coinAnim.frameIndex = -1;
                    coinAnim.spriteIndex = -1;
                    coinAnim.setSequence(coinCount);
                    coinAnim.setPosition(bandY + coinCount * (cardWidth + columnGapSmall), foundationY + 86);
                    // After the fourth coin, progress is saved, the jackpot state follows and
                    // coinCount returns to 0 for the next win.
                    if (coinCount == 4) {
                        clearInput();
                        setState((byte) 44);
                        coinCount = 0;
                    }
                }
                break;
            case 44:
                // Jackpot: the panel is repainted under a small clip, then the sheet blinks 10
                // frames on and 10 off. An exception while loading or drawing triggers a garbage
                // collection and skips the frame; the sheet stays null, so loading is tried again
                // on the next frame.
                bufferGraphics.setClip(53, 87, 70, 16);
                drawGradientBar(1, 82, 173, 38);
                try {
                    if (jackpotSprite == null) {
                        jackpotSprite = new SpriteSheet();
                        jackpotSprite.loadSheet("/Resources/jackpot", true, false);
                    }
                    if (tickCount % 20 < 10) {
                        bufferGraphics.setClip(0, 0, 176, 220);
                        jackpotSprite.drawSequence(bufferGraphics, 0, 56, 87, 0, 0, 0);
                    }
                    break;
                } catch (Exception ex) {
                    System.gc();
                    break;
                }
            case 45:
                // Menu loading in countdown order: step 3 clears the screen and plays sound 3, 2
                // loads fonts, 1 loads menu assets and drops any pending action, and 0 decides
                // which menu to enter.
                if (animStep >= 0) {
                    switch (animStep) {
                        case 0:
                            // The branches are checked in order: coming back from state 28 reopens
                            // menu 1 at the current mode, from 26 opens menu 0 at item 1, a
                            // pending casino screen goes to state 34, an active game reopens menu
                            // 1, and otherwise menu 0 opens at item 1 after a win or item 0
                            // otherwise.
                            if (lastState == 28) {
                                menuLevel = 1;
                                menuItem = gameMode;
                                animA.frameIndex = 2;
                                animA.setSequence(0);
                                break;
                            }
                            if (lastState == 26) {
                                menuLevel = 0;
                                menuItem = 1;
                                playEffect(0);
                                break;
                            }
                            if (pendingScreen == 34) {
                                setState((byte) 34);
                                pendingScreen = 11;
                                break;
                            }
                            if (nextState != 0) {
                                menuLevel = 1;
                                menuItem = gameMode;
                                animA.frameIndex = 2;
                                animA.setSequence(0);
                                break;
                            }
                            menuLevel = 0;
                            if (lastState == 28) {
                                menuItem = 3;
                            } else if ((optionFlags & 8) != 0) {
                                menuItem = 1;
                            } else {
                                menuItem = 0;
                            }
                            playEffect(0);
                            break;
                        case 1:
                            loadMenuImages();
                            actionPending = false;
                            break;
                        case 2:
                            releaseImages();
                            break;
                        case 3:
                            bufferGraphics.setClip(0, 0, 176, 220);
                            bufferGraphics.setColor(0);
                            bufferGraphics.fillRect(0, 0, 176, 220);
                            smallFont.setPalette(2);
                            smallFont.drawText(bufferGraphics, labels[35].toUpperCase(), 35, 190, 17);
                            smallFont.setPalette(0);
                            saveGameRecords((byte) 3);
                            break;
                        default:
                            break;
                    }
                    drawProgressBar(bufferGraphics, dealBase - animStep, dealBase, 200);
                    animStep--;
                    break;
                }
                // After loading, coming from state 46 or with exitRequested set leads to state 56;
                // otherwise the game is marked as started and the menu state 11 opens. exitRequested
                // is always cleared.
                if (lastState == 46) {
                    setState((byte) 56);
                } else if (exitRequested) {
                    setState((byte) 56);
                } else {
                    nextState = 1;
                    setState((byte) 11);
                }
                exitRequested = false;
                break;
            case 46:
                // The backdrop, panel, sound corner and soft key are drawn once per request. The
                // clipped panel is then repainted each frame so texts[54] can blink 2 frames on
                // and 2 off.
                if (needsRedraw == 1) {
                    bufferGraphics.setColor(1461);
                    bufferGraphics.fillRect(30, 60, 60, 100);
                    panelSprite.drawSequence(bufferGraphics, 0, 80, 80, 0, 0, 0);
                    characterSprite.drawSequence(bufferGraphics, menuToggle ? 0 : 1, 176 - characterSprite.frameFlags[((menuToggle ? 0 : 1) << 2) + 2], 86, 0, 0, 0);
                    drawOutlinedText(labels[29].toUpperCase(), 141, 212);
                    needsRedraw = 0;
                }
                bufferGraphics.setClip(13, 52, 97, 127);
                panelSprite.drawSequence(bufferGraphics, 0, 80, 80, 0, 0, 0);
                if (tickCount % 4 < 2) {
                    mainFont.setPalette(2);
                    mainFont.drawText(bufferGraphics, labels[54].toUpperCase(), 60, 100, 17);
                }
                break;
            case 49:
                if (clearFlag == 1) {
                    bufferGraphics.setClip(1, 170, 176, 50);
                    bufferGraphics.drawImage(backBuffer2, 0, 0, 20);
                    drawGradientBar(1, 176, 173, 32);
                    mainFont.setPalette(2);
                    mainFont.drawText(bufferGraphics, labels[55].toUpperCase(), 88, 190, 17);
                    drawOutlinedText(labels[29].toUpperCase(), 141, 212);
                    clearFlag = 0;
                }
                break;
            case 50:
                if (clearFlag == 1) {
                    bufferGraphics.setClip(0, 0, 176, 220);
                    bufferGraphics.setColor(0);
                    bufferGraphics.fillRect(0, 0, 176, 220);
                    drawGradientBar(1, 91, 173, 35);
                    mainFont.setPalette(2);
                    mainFont.drawText(bufferGraphics, labels[153].toUpperCase(), 88, 110, 3);
                    mainFont.drawText(bufferGraphics, labels[74].toUpperCase(), 20, 208, 17);
                    mainFont.drawText(bufferGraphics, labels[73].toUpperCase(), 156, 208, 17);
                    clearFlag = 0;
                }
                break;
            case 53:
                if (animStep >= 0) {
                    animateReturn();
                    break;
                }
                if (tutorialActive && mapData[tutorialStep][0] == 2
                        && (mapData[tutorialStep][2] == 53 || mapData[tutorialStep][2] == 48)) {
                    advanceTutorial();
                    break;
                }
                setState((byte) 2);
                break;
            case 54:
                // The background is repainted every frame and the splash2 sheet is loaded on first
                // use. texts[171] blinks 5 frames on and 5 off.
                bufferGraphics.drawImage(backBuffer2, 0, 0, 20);
                if (splashSprite == null) {
                    splashSprite = new SpriteSheet();
                    splashSprite.loadSheet("/Resources/splash2", true, false);
                }
                splashSprite.drawSequence(bufferGraphics, 0, 40, 84, 0, 0, 0);
                if (tickCount % 10 < 5) {
                    mainFont.setPalette(4);
                    mainFont.drawText(bufferGraphics, labels[171].toUpperCase(), 88, 160, 3);
                }
                break;
            case 56:
                // The unlocked casino's picture and frame are drawn once per request. The frame
                // strip is redrawn every frame and texts[173] is added on alternate pairs of
                // frames, which makes it blink.
                if (needsRedraw == 1) {
                    bufferGraphics.setClip(0, 0, 176, 220);
                    casinoImages[unlockedLevel].drawSequence(bufferGraphics, 0, 80, 80, 0, 0, 0);
                    casinoFrame.drawSequence(bufferGraphics, 0, 80, 153, 0, 0, 0);
                    drawOutlinedText(labels[29].toUpperCase(), 141, 212);
                    needsRedraw = 0;
                }
                bufferGraphics.setClip(30, 180, 118, 15);
                if (tickCount % 4 < 2) {
                    casinoFrame.drawSequence(bufferGraphics, 0, 80, 153, 0, 0, 0);
                    mainFont.setPalette(0);
                    mainFont.drawText(bufferGraphics, labels[173], 88, 183, 17);
                } else {
                    casinoFrame.drawSequence(bufferGraphics, 0, 80, 153, 0, 0, 0);
                }
                // The full clip is restored so later drawing is not confined to the text strip.
                bufferGraphics.setClip(0, 0, 176, 220);
                break;
            case 57:
                if (clearFlag == 1) {
                    paintFrame();
                    bufferGraphics.setClip(0, 0, 176, 220);
                    drawGradientBar(1, 186, 173, 32);
                    mainFont.setPalette(2);
                    mainFont.drawText(bufferGraphics, labels[174].toUpperCase(), 87, 200, 17);
                    mainFont.drawText(bufferGraphics, labels[74].toUpperCase(), 20, 208, 17);
                    mainFont.drawText(bufferGraphics, labels[73].toUpperCase(), 156, 208, 17);
                    mainFont.setPalette(0);
                    clearFlag = 0;
                }
                break;
            default:
                break;
        }
        // Advances once per frame for every state except the splash, which returns early.
        tickCount++;
        // copy the off-screen buffer to the screen
        if (graphics != bufferGraphics && bufferGraphics != null) {
            graphics.setClip(0, 0, 176, 220);
            // 0x10 | 4 is Graphics.TOP | Graphics.LEFT, anchoring the buffer at the top-left
            // corner.
            graphics.drawImage(backBuffer, 0, 0, 0x10 | 4);
        }
        // GameCanvas.getGraphics gives the canvas's own off-screen buffer. It receives the same
        // frame, or plain black while the splash is showing or before backBuffer exists.
        if (screenState != 1 && backBuffer != null) {
            Graphics canvasGraphics = getGraphics();
            canvasGraphics.setColor(0, 0, 0);
            canvasGraphics.fillRect(0, 0, 176, 220);
            canvasGraphics.drawImage(backBuffer, 0, 0, 0x10 | 4);
        } else {
            Graphics canvasGraphics = getGraphics();
            canvasGraphics.setColor(0, 0, 0);
            canvasGraphics.fillRect(0, 0, 176, 220);
        }
        // The overlay is drawn last, on the passed graphics, so it appears above everything copied
        // in this frame.
        loadFont(graphics);
    }

    // ---- Members first written in slice GameCore.6.java ----

    /*
    * Draws the game's screens onto shared static Graphics targets: paintMenu renders whichever menu
    * page menuLevel selects, and paintFrame renders the card table. The two painters read and reset
    * shared state such as clearFlag, needsRedraw, gameOver2, drawCount, cardsDealt, cellRedrawPending
    * and endTurnFlag, which mark what has to be drawn. paintFrame redraws everything only when a full
    * redraw is flagged. Otherwise it starts from backBuffer2 and repaints the single pile that
    * drawCount names. All drawing assumes a fixed 176 by 220 area, and most steps reset the clip to
    * that full area before drawing.
    */


    /**
     * Paints the menu page for menuLevel: level 1 is an item detail screen, levels 8 and 10 to 18
     * are paged text panels, and the rest are scrolling lists built from rangeTable and menuItem.
     */
    public static void paintMenu() {
        int rowCount;
        int listY;
        int listX;
        int rowHeight;
        // Level 1 shows an intro animation until its last frame, then the panel for the item
        // menuItem - 9 (0 to 3, since level 1 spans 9 to 12).
        if (menuLevel == 1) {
            bufferGraphics.setClip(0, 0, 176, 220);
            bufferGraphics.setColor(0, 0, 0);
            if (tutorialActive) {
                bufferGraphics.setColor(468736);
            } else {
                bufferGraphics.setColor(2228304);
            }
            bufferGraphics.fillRect(0, 0, 176, 220);
            if (!animA.isFinished()) {
                animA.draw(bufferGraphics);
            } else {
                int boxLeft = 18;
                int boxRight = 157;
                int boxTop = 145;
                int boxBottom = 191;
                // The panel palette, glyph parts, label at 143 + index and description at 164 +
                // index are all chosen by the same item index.
                fontPanel.setPalette(menuItem - 9);
                fontPanel.drawCell(bufferGraphics, 0, 2, 82, 25, 0, 0, 0);
                fontPanel.drawSequence(bufferGraphics, 3 + menuItem - 9, 19, 25, 0, 0, 0);
                mainFont.setPalette(0);
                mainFont.drawText(bufferGraphics, labels[143 + menuItem - 9].toUpperCase(), 88, 142, 17);
                clearFlag = 0;
                needsRedraw = 0;
                // Centers a part horizontally: its width is the third of four bound bytes per
                // frame, masked as unsigned, so a width of 100 gives x = (176 - 100) >> 1 = 38.
                fontTiles.drawSequence(bufferGraphics, menuItem - 9, (176 - fontTiles.frameFlags[(menuItem - 9 << 2) + 2] & 255) >> 1, 105, 0, 0, 0);
                // Label 70 blinks in palette 5 for this item only when it matches
                // soundIds[themeIndex], option bit 8 is set and the game is not paused. It shows
                // for ticks 3 to 5 of every 6 of tickCount, and label 168 shows the rest of the
                // time.
                if (soundIds[themeIndex] != menuItem || (optionFlags & 8) == 0 || tutorialActive || tickCount % 6 < 3) {
                    mainFont.drawText(bufferGraphics, labels[168].toUpperCase(), 88, 10, 17);
                } else {
                    mainFont.setPalette(5);
                    mainFont.drawText(bufferGraphics, labels[70].toUpperCase(), 88, 10, 17);
                }
                // Traces a frame with 5-pixel chamfered corners around the box from (18,145) to
                // (157,191), leaving the top edge open between x 43 and 132 where the title at y
                // 142 sits.
                bufferGraphics.setColor(5416447);
                bufferGraphics.drawLine(43, 145, 23, 145);
                bufferGraphics.drawLine(23, 145, 18, 150);
                bufferGraphics.drawLine(18, 150, 18, 186);
                bufferGraphics.drawLine(18, 186, 23, 191);
                bufferGraphics.drawLine(23, 191, 152, 191);
                bufferGraphics.drawLine(152, 191, 157, 186);
                bufferGraphics.drawLine(157, 186, 157, 150);
                bufferGraphics.drawLine(157, 150, 152, 145);
                bufferGraphics.drawLine(152, 145, 132, 145);
                mainFont.setPalette(2);
                mainFont.drawText(bufferGraphics, labels[164 + menuItem - 9].toUpperCase(), 88, 171, 3);
            }
            casinoArrows.drawSequence(bufferGraphics, 0, 4, 105, 0, 0, 0);
            casinoArrows.drawSequence(bufferGraphics, 1, 151, 105, 0, 0, 0);
            arrowSprite2.drawSequence(bufferGraphics, 4, 4, 206, 0, 0, 0);
            drawOutlinedText(labels[14].toUpperCase(), 151, 212);
        } else {
            bufferGraphics.setClip(0, 0, 176, 220);
            // Both layouts first copy backBuffer2 as the backdrop; levels 0 and 2 to 6 then get a
            // gradient bar, and other levels get the backSprite strip.
            if (drawMode == 1) {
                listX = 88;
                bufferGraphics.drawImage(backBuffer2, 0, 0, 20);
            } else {
                listX = 62;
                bufferGraphics.drawImage(backBuffer2, 0, 0, 20);
                if (menuLevel != 0 && menuLevel != 4 && menuLevel != 3 && menuLevel != 6 && menuLevel != 2 && menuLevel != 5) {
                    backSprite.drawSequence(bufferGraphics, 0, 88, 203, 0, 0, 0);
                } else {
                    drawGradientBar(40, 50, 95, 105);
                }
            }
            bufferGraphics.setColor(-1);
            // Level 18 pages through dialogLines four lines at a time, with the tile chosen by
            // menuCursor >> 2 drawn above the text.
            if (menuLevel == 18) {
                drawGradientBar(10, 66, 155, 124);
                int textY = 111;
                fontTiles.drawSequence(bufferGraphics, menuCursor >> 2, (176 - fontTiles.frameFlags[(menuCursor >> 2 << 2) + 2] & 255) >> 1, textY - 25, 0, 0, 0);
                for (int line = 0; line < 4; line++) {
                    mainFont.drawText(bufferGraphics, dialogLines[menuCursor + line], 88, (line * 9) + textY, 17);
                }
                // Shows the cash line under the four text lines at y 111 + 36 + 17 = 164.
                mainFont.drawText(bufferGraphics, new StringBuffer().append(labels[34].toUpperCase()).append(money).append("$").toString(), 88, (textY + (4 * 9)) + 17, 17);
                // The down arrow hides on the last page (menuCursor 12) and the up arrow hides on
                // the first (menuCursor 0).
                if (menuCursor != 12) {
                    arrowSprite2.drawSequence(bufferGraphics, 3, 83, (textY + 57) - 18, 0, 0, 0);
                }
                if (menuCursor != 0) {
                    arrowSprite2.drawSequence(bufferGraphics, 2, 83, (textY - 10) - 22, 0, 0, 0);
                }
                arrowSprite2.drawSequence(bufferGraphics, 4, 4, 206, 0, 0, 0);
            } else if (menuLevel == 8) {
                drawGradientBar(7, 69, 161, 135);
                // Level 8 has six pages (hudMode 0 to 5) showing labels 120 to 125, and the badges
                // act as left and right page arrows.
                mainFont.drawText(bufferGraphics, labels[120 + hudMode].toUpperCase(), 88, 136, 3);
                if (hudMode != 0) {
                    casinoArrows.drawSequence(bufferGraphics, 0, 10, 179, 0, 0, 0);
                }
                if (hudMode != 5) {
                    casinoArrows.drawSequence(bufferGraphics, 1, 145, 179, 0, 0, 0);
                }
                arrowSprite2.drawSequence(bufferGraphics, 4, 4, 206, 0, 0, 0);
            } else if (menuLevel == 10) {
                bufferGraphics.setClip(0, 0, 176, 220);
                // The key image is loaded lazily and dropped right after drawing, so it is loaded
                // again each time this page paints and not held between paints.
                if (keysSprite == null) {
                    keysSprite = new SpriteSheet();
                    keysSprite.loadSheet("/Resources/keys", true, false);
                }
                bufferGraphics.setColor(527397);
                bufferGraphics.fillRect(0, 0, 176, 220);
                keysSprite.drawSequence(bufferGraphics, 0, 92, 80, 0, 0, 0);
                keysSprite.drawSequence(bufferGraphics, 1, 85, 80, 0, 0, 0);
                keysSprite = null;
                arrowSprite2.drawSequence(bufferGraphics, 4, 4, 206, 0, 0, 0);
            } else if (menuLevel == 16) {
                drawGradientBar(7, 69, 161, 135);
                int lineSpacing = mainFont.getSpacing();
                // Line spacing is widened by 3 only for this text and restored right after, so
                // other text keeps the font's spacing.
                mainFont.setSpacing(lineSpacing + 3);
                int labelIndex;
                switch (menuLevel) {
                    case 10:
                        labelIndex = 99;
                        break;
                    case 16:
                        labelIndex = 140;
                        break;
                    default:
                        labelIndex = 99;
                        break;
                }
                mainFont.drawText(bufferGraphics, labels[labelIndex].toUpperCase(), 88, 135, 3);
                mainFont.setSpacing(lineSpacing);
                arrowSprite2.drawSequence(bufferGraphics, 4, 4, 206, 0, 0, 0);
            } else if (menuLevel == 15 || menuLevel == 17) {
                drawGradientBar(7, 49, 161, 155);
                int labelIndex;
                switch (menuLevel) {
                    case 15:
                        labelIndex = 132;
                        break;
                    case 17:
                        labelIndex = 141;
                        break;
                    default:
                        labelIndex = 132;
                        break;
                }
                // Level 15 shows labels 132 onward and level 17 shows labels 141 onward, both
                // offset by the current page hudMode.
                mainFont.drawText(bufferGraphics, labels[labelIndex + hudMode].toUpperCase(), 88, 125, 3);
                if (hudMode != 0) {
                    casinoArrows.drawSequence(bufferGraphics, 0, 10, 179, 0, 0, 0);
                }
                // Hides the right badge on the last page: level 15 reads ammoCounts[4] = 3, so
                // pages 0 to 2, and level 17 reads ammoCounts[6] = 2, so pages 0 to 1.
                if (hudMode != ammoCounts[menuLevel - 11] - 1) {
                    casinoArrows.drawSequence(bufferGraphics, 1, 145, 179, 0, 0, 0);
                }
                arrowSprite2.drawSequence(bufferGraphics, 4, 4, 206, 0, 0, 0);
            } else if (menuLevel >= 11 && menuLevel <= 14) {
                // Levels 11 to 14 have 5, 4, 4 and 4 pages (ammoCounts[0..3]), so their labels run
                // 82 to 86, 87 to 90, 91 to 94 and 95 to 98.
                drawGradientBar(7, 79, 161, 125);
                int labelIndex;
                switch (menuLevel) {
                    case 11:
                        labelIndex = 82;
                        break;
                    case 12:
                        labelIndex = 87;
                        break;
                    case 13:
                        labelIndex = 91;
                        break;
                    case 14:
                        labelIndex = 95;
                        break;
                    default:
                        labelIndex = 82;
                        break;
                }
                mainFont.drawText(bufferGraphics, labels[labelIndex + hudMode].toUpperCase(), 88, 139, 3);
                if (hudMode != 0) {
                    casinoArrows.drawSequence(bufferGraphics, 0, 10, 179, 0, 0, 0);
                }
                if (hudMode != ammoCounts[menuLevel - 11] - 1) {
                    casinoArrows.drawSequence(bufferGraphics, 1, 145, 179, 0, 0, 0);
                }
                arrowSprite2.drawSequence(bufferGraphics, 4, 4, 206, 0, 0, 0);
            } else if (menuLevel == 0) {
                rowCount = 5;
                listY = 100;
                listX = 88;
                rowHeight = 13;
                cursorIndex = menuItem - rangeTable[menuLevel][0];
                // Keeps a five-row window over the nine rows 0 to 8: rows 0 and 1 show rows 0 to
                // 4, rows 6 and up show rows 8 - 5 + 1 = 4 to 8, and otherwise the selection sits
                // in the middle, so row 4 shows rows 2 to 6.
                if (cursorIndex <= 1 || cursorIndex >= (rangeTable[menuLevel][1] - rangeTable[menuLevel][0]) - 2) {
                    if (cursorIndex < 2) {
                        menuSelection = 0;
                    } else {
                        menuSelection = ((rangeTable[menuLevel][1] - rangeTable[menuLevel][0]) - 5) + 1;
                    }
                } else {
                    menuSelection = cursorIndex - 2;
                }
                // The selected row gets palette 3 and a highlight bar, and the other rows get
                // palette 2.
                for (int row = menuSelection; row < menuSelection + 5; row++) {
                    if (row == cursorIndex) {
                        mainFont.setPalette(3);
                        drawListHighlight(bufferGraphics, 88, 100, 13, row);
                    } else {
                        mainFont.setPalette(2);
                    }
                    mainFont.drawText(bufferGraphics, labels[menuItems[menuLevel][row]].toUpperCase(), 88, 100 + ((row - menuSelection) * 13), 17);
                }
                if (drawMode == 1) {
                    drawOutlinedText(labels[14].toUpperCase(), 151, 212);
                } else {
                    drawOutlinedText(labels[14].toUpperCase(), 151, 212);
                }
            } else {
                int itemOffset = menuItem - rangeTable[menuLevel][0];
                // Level 3 is the option list; rows 0 to 3 append an on or off label (37 or 38)
                // from optionFlags bits 16, 2, 1 and 64.
                if (menuLevel == 3) {
                    mainFont.setPalette(3);
                    if (drawMode == 0) {
                        backSprite.drawSequence(bufferGraphics, 0, 88, 203, 0, 0, 0);
                    }
                    listX = 88;
                    rowCount = 5;
                    rowHeight = 13;
                    byte listLevel = menuLevel;
                    listY = 100;
                    menuSelection = 0;
                    // The row is measured from level 3's start (19) even when the layout below
                    // switches the window bounds to level 7.
                    int selected = menuItem - rangeTable[menuLevel][0];
                    // In layout 0 the window uses level 7's bounds (41 to 45), sits 26 pixels
                    // higher and caps the row at 4.
                    if (drawMode == 0) {
                        listX = 88;
                        listY = listY - 26;
                        listLevel = 7;
                        if (selected > 3) {
                            selected = 4;
                        }
                    }
                    // With level 7's span of 4, both branches give a first row of 0 (4 - 5 + 1 =
                    // 0); with level 3's span of 5, rows 3 and up start the window at 1.
                    if (selected <= 1 || selected >= (rangeTable[listLevel][1] - rangeTable[listLevel][0]) - 2) {
                        if (selected < 2) {
                            menuSelection = 0;
                        } else {
                            menuSelection = ((rangeTable[listLevel][1] - rangeTable[listLevel][0]) - 5) + 1;
                        }
                    } else {
                        menuSelection = selected - 2;
                    }
                    for (int row = menuSelection; row < menuSelection + 5; row++) {
                        if (row == selected) {
                            mainFont.setPalette(3);
                            drawListHighlight(bufferGraphics, listX, listY, 13, row);
                        } else {
                            mainFont.setPalette(2);
                        }
                        switch (row) {
                            case 0:
                                mainFont.drawText(bufferGraphics, new StringBuffer().append(labels[menuItems[listLevel][0]].toUpperCase()).append((optionFlags & 16) != 0 ? labels[37].toUpperCase() : labels[38].toUpperCase()).toString(), listX, listY + ((row - menuSelection) * 13), 17);
                                break;
                            case 1:
                                mainFont.drawText(bufferGraphics, new StringBuffer().append(labels[menuItems[listLevel][1]].toUpperCase()).append((optionFlags & 2) != 0 ? labels[37].toUpperCase() : labels[38].toUpperCase()).toString(), listX, listY + ((row - menuSelection) * 13), 17);
                                break;
                            case 2:
                                mainFont.drawText(bufferGraphics, new StringBuffer().append(labels[menuItems[listLevel][2]].toUpperCase()).append((optionFlags & 1) != 0 ? labels[37].toUpperCase() : labels[38].toUpperCase()).toString(), listX, listY + ((row - menuSelection) * 13), 17);
                                break;
                            case 3:
                                mainFont.drawText(bufferGraphics, new StringBuffer().append(labels[menuItems[listLevel][3]].toUpperCase()).append((optionFlags & 64) != 0 ? labels[37].toUpperCase() : labels[38].toUpperCase()).toString(), listX, listY + ((row - menuSelection) * 13), 17);
                                break;
                            case 4:
                            case 5:
                            case 6:
                                mainFont.drawText(bufferGraphics, labels[menuItems[listLevel][row]].toUpperCase(), listX, listY + ((row - menuSelection) * 13), 17);
                                break;
                        }
                    }
                    drawOutlinedText(labels[14].toUpperCase(), 151, 212);
                    arrowSprite2.drawSequence(bufferGraphics, 4, 4, 206, 0, 0, 0);
                } else if (menuLevel == 6) {
                    if (drawMode == 0) {
                        backSprite.drawSequence(bufferGraphics, 0, 88, 203, 0, 0, 0);
                    }
                    rowCount = 5;
                    listY = 100;
                    listX = 88;
                    rowHeight = 13;
                    if (drawMode == 0) {
                        listY = 74;
                        listX = 88;
                    }
                    int offset = 0;
                    int selected = menuItem - 36;
                    // A menuItem below the level's start is pulled back to the first entry.
                    if (selected < 0) {
                        selected = 0;
                        menuItem = 36;
                    }
                    // First locked entry limits how far the selection may go.
                    int unlockedLimit = 4;
                    for (int slot = 0; slot <= 3; slot++) {
                        if (!cellLocks[slot]) {
                            unlockedLimit = slot;
                            break;
                        }
                    }
                    // A selection past the limit wraps to entry 0. The exception is entry 4 with a
                    // limit below 3, which is pulled back to the limit: with cellLocks {true,
                    // false, ...} the limit is 1, so entry 2 wraps to 0 and entry 4 becomes entry
                    // 1 (menuItem 37).
                    if (selected > unlockedLimit) {
                        if (selected != 4 || unlockedLimit == 3) {
                            selected = 0;
                            menuItem = rangeTable[menuLevel][0];
                        } else {
                            selected = unlockedLimit;
                            menuItem = (byte) (rangeTable[menuLevel][0] + unlockedLimit);
                        }
                    }
                    int firstRow;
                    // Here selected always equals menuItem - 36, so the first test cannot hold and
                    // the list always starts at entry 0, showing entries 0 to 4.
                    if (selected > 1 && selected < menuItem - 36 - 1) {
                        firstRow = selected - 2;
                    } else if (selected < 2) {
                        firstRow = 0;
                    } else {
                        firstRow = 0;
                    }
                    for (int row = firstRow; row < firstRow + 5; row++) {
                        if (firstRow > 0 || row > 0) {
                            if (row == selected) {
                                if (cellLocks[row - 1]) {
                                    mainFont.setPalette(3);
                                } else {
                                    mainFont.setPalette(1);
                                }
                                drawListHighlight(bufferGraphics, listX, listY, 13, row);
                            } else if (cellLocks[row - 1]) {
                                mainFont.setPalette(2);
                            } else {
                                mainFont.setPalette(1);
                            }
                        }
                        // Entry 0 has no lock entry, so it only switches between palette 3 with a
                        // bar when selected and palette 2 otherwise.
                        if (firstRow == 0 && row == 0) {
                            if (selected == 0) {
                                mainFont.setPalette(3);
                                drawListHighlight(bufferGraphics, listX, listY, 13, row);
                            } else {
                                mainFont.setPalette(2);
                            }
                        }
                        mainFont.drawText(bufferGraphics, labels[148 + row].toUpperCase(), listX, listY + ((row - firstRow) * 13), 17);
                    }
                    drawOutlinedText(labels[14].toUpperCase(), 151, 212);
                    arrowSprite2.drawSequence(bufferGraphics, 4, 4, 206, 0, 0, 0);
                } else {
                    bufferGraphics.setClip(0, 0, 176, 220);
                    if (drawMode == 0 && (menuLevel == 2 || menuLevel == 4 || menuLevel == 5 || menuLevel == 3 || menuLevel == 6)) {
                        backSprite.drawSequence(bufferGraphics, 0, 88, 203, 0, 0, 0);
                        arrowSprite2.drawSequence(bufferGraphics, 4, 4, 206, 0, 0, 0);
                    }
                    rowCount = 5;
                    listY = 100;
                    listX = 88;
                    rowHeight = 13;
                    if (drawMode == 0) {
                        listY = 74;
                        listX = 88;
                    }
                    // While paused the list shrinks to two rows, moved down 22 pixels.
                    if (tutorialActive) {
                        listY += 22;
                        rowCount = 2;
                    }
                    int offset = 0;
                    int selected = menuItem - rangeTable[menuLevel][0];
                    int firstRow;
                    // Same window rule with a variable height: the last window starts at span -
                    // rowCount + 1, so level 2 (13 to 18, span 5) with row 3 selected shows rows 1
                    // to 5.
                    if (selected <= 1 || selected >= (rangeTable[menuLevel][1] - rangeTable[menuLevel][0]) - 2) {
                        if (selected < 2) {
                            firstRow = 0;
                        } else {
                            firstRow = ((rangeTable[menuLevel][1] - rangeTable[menuLevel][0]) - rowCount) + 1;
                        }
                    } else {
                        firstRow = selected - 2;
                    }
                    for (int row = firstRow; row < firstRow + rowCount; row++) {
                        if (row == selected) {
                            mainFont.setPalette(3);
                            // drawListHighlight gets the on-screen slot rather than the list row: unchanged
                            // in layout 0, shifted by 1 for level 5, and shifted by 3 in other
                            // layouts.
                            if (drawMode == 0) {
                                if (menuLevel == 5) {
                                    drawListHighlight(bufferGraphics, listX, listY, 13, (row - firstRow) + 1);
                                } else {
                                    drawListHighlight(bufferGraphics, listX, listY, 13, row - firstRow);
                                }
                            } else {
                                drawListHighlight(bufferGraphics, listX, listY, 13, (row - firstRow) + 3);
                            }
                        } else if (drawMode != 0 || menuLevel != 4) {
                            mainFont.setPalette(2);
                        } else {
                            // On level 4 in layout 0, unselected rows 1 to 4 get palette 1, except
                            // row (gameMode - 9) + 1, which gets palette 0 like row 0;
                            // gameMode 9, for example, leaves row 1 in palette 0 and rows 2 to
                            // 4 in palette 1.
                            switch (gameMode - 9) {
                                case 0:
                                    switch (row) {
                                        case 2:
                                        case 3:
                                        case 4:
                                            mainFont.setPalette(1);
                                            break;
                                        default:
                                            mainFont.setPalette(0);
                                            break;
                                    }
                                    break;
                                case 1:
                                    switch (row) {
                                        case 1:
                                        case 3:
                                        case 4:
                                            mainFont.setPalette(1);
                                            break;
                                        default:
                                            mainFont.setPalette(0);
                                            break;
                                    }
                                    break;
                                case 2:
                                    switch (row) {
                                        case 1:
                                        case 2:
                                        case 4:
                                            mainFont.setPalette(1);
                                            break;
                                        default:
                                            mainFont.setPalette(0);
                                            break;
                                    }
                                    break;
                                case 3:
                                    switch (row) {
                                        case 1:
                                        case 2:
                                        case 3:
                                            mainFont.setPalette(1);
                                            break;
                                        default:
                                            mainFont.setPalette(0);
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        mainFont.drawText(bufferGraphics, labels[menuItems[menuLevel][row]].toUpperCase(), listX, listY + ((row - firstRow) * 13), 17);
                    }
                    drawOutlinedText(labels[14].toUpperCase(), 151, 212);
                    if (menuLevel == 4) {
                        arrowSprite2.drawSequence(bufferGraphics, 4, 4, 206, 0, 0, 0);
                    }
                }
            }
            // Both flags are reset after any non-level-1 page is painted, as level 1 does after
            // drawing its panel.
            clearFlag = 0;
            needsRedraw = 0;
        }
    }

    /**
     * Fills the whole screen with the theme color, then draws the table art frame for gameMode
     * - 9 at (80,80); clipped callers use this to erase just a region.
     */
    public static void drawBackground() {
        bufferGraphics.setColor(scoreSteps[themeIndex]);
        bufferGraphics.fillRect(0, 0, 176, 220);
        backgroundImage.drawSequence(bufferGraphics, gameMode - 9, 80, 80, 0, 0, 0);
    }

    /**
     * Paints the card table: it chooses a full or a partial repaint, then adds the pause panel,
     * the indicator icons, the confirmation strip and the soft keys on top.
     */
    public static void paintFrame() {
        // A full background repaint happens on the first pass (charLevel 1) or a full redraw;
        // otherwise the frame starts from the saved backBuffer2 image.
        if (charLevel == 1 || gameOver2) {
            bufferGraphics.setClip(0, 0, 176, 220);
            drawBackground();
            charLevel = 0;
        } else {
            bufferGraphics.setClip(0, 0, 176, 220);
            bufferGraphics.drawImage(backBuffer2, 0, 0, 20);
        }
        if (gameOver2) {
            // Code 12 lays out its piles as diagonal rows plus a stock; other codes draw columns
            // and four foundations. Code 11 then swaps the waste pile for four reserves.
            if (gameMode == 12) {
                for (int column = 0; column < boardLimit; column++) {
                    paintTrackRow(column);
                }
                drawStock();
            } else {
                for (int column = 0; column < boardLimit; column++) {
                    drawColumn(column);
                }
                for (int foundation = 0; foundation < 4; foundation++) {
                    drawFoundation(foundation);
                }
            }
            if (gameMode != 11) {
                drawWaste();
            } else {
                for (int reserve = 0; reserve < 4; reserve++) {
                    drawReserve(reserve);
                }
            }
            gameOver2 = false;
        } else if (drawCount != -1) {
            // Only one pile is redrawn per frame. For example, drawCount 40 redraws foundation 40
            // >> 4 = 2, and 77 redraws reserve 3; 80 is tested before the reserve range, so it
            // means the stock.
            if (drawCount < boardLimit) {
                if (gameMode == 12) {
                    paintTrackRow(drawCount);
                } else {
                    drawColumn(drawCount);
                }
            } else if (drawCount >= 8 && drawCount < 72) {
                drawFoundation(drawCount >> 4);
            } else if (drawCount == 72) {
                drawWaste();
            } else if (drawCount == 80) {
                drawStock();
            } else if (drawCount >= 74) {
                drawReserve(drawCount - 74);
            }
            drawCount = -1;
        }
        // The tip box is not drawn while paused or on screen state 25; state 33 passes 3 instead
        // of 0.
        if (jumpCount == 1 && screenState != 25 && !tutorialActive) {
            paintTipBox(screenState == 33 ? 3 : 0);
        }
        // While paused, the bottom strip (y 155 to 198) is redrawn once per endTurnFlag set,
        // showing the row's menuLabels text. An entry of type 3 adds the labels[52] note and moves
        // the text up from y 179 to y 175.
        if (tutorialActive && endTurnFlag) {
            bufferGraphics.setClip(0, 155, 176, 44);
            digitSprite.drawSequence(bufferGraphics, 0, 88, 155, 0, 0, 0);
            if (stepCount > 0 && mapData[tutorialStep][1] != -1) {
                if (mapData[tutorialStep][0] == 3) {
                    smallFont.drawText(bufferGraphics, labels[52], 88, 190, 17);
                    fontSmall.drawText(bufferGraphics, menuLabels[mapData[tutorialStep][1]], 88, 175, 3);
                } else {
                    fontSmall.drawText(bufferGraphics, menuLabels[mapData[tutorialStep][1]], 88, 179, 3);
                }
            }
            endTurnFlag = false;
        }
        bufferGraphics.setClip(0, 0, 176, 220);
        // This copy is made after the piles and pause panel and before the arrow, icons and labels
        // drawn below.
        backGraphics2.drawImage(backBuffer, 0, 0, 20);
        bufferGraphics.setClip(0, 0, 176, 220);
        arrowSprite2.drawSequence(bufferGraphics, 5, 163, 207, 0, 0, 0);
        if (!tutorialActive && (optionFlags & 1) != 0) {
            // For codes 11 and 9 the first three columns are checked in order: each column with an
            // offset of 90 or less draws icon 7, and the first one past 90 draws icon 6 and stops
            // the loop, so offsets {40, 120} give icon 7 then icon 6.
            if (gameMode == 11 || gameMode == 9) {
                int iconState = 1;
                int column = 0;
                while (column < 3) {
                    if (columnOffsets[column] > 90) {
                        paintBonusIcon((byte) 6);
                        break;
                    } else {
                        paintBonusIcon((byte) 7);
                        column++;
                    }
                }
                paintVoidTimer();
            } else {
                paintVoidTimer();
            }
        }
        // The confirmation strip with labels[56] shows on screen state 41, or when the flag that
        // matches heldCount (musicPlaying for 1, fireHeld2 for 0) is set.
        if ((heldCount == 1 && musicPlaying) || (heldCount == 0 && fireHeld2) || screenState == 41) {
            backSprite.drawSequence(bufferGraphics, 0, 88, 203, 0, 0, 0);
            arrowSprite2.drawSequence(bufferGraphics, 4, 4, 206, 0, 0, 0);
            drawOutlinedText(labels[56].toUpperCase(), 156, 212);
        }
        if (screenState != 25) {
            paintSoftKeys();
        }
    }

    // Draws one diagonal row of cards; with a pending flag set only the changed cards are redrawn.
    public static void paintTrackRow(int column) {
        // Row c starts at (78 + 12c, baseY + 12c) and card n sits 12 pixels left and 12 down per
        // step; column 2, card 1 is at (90, baseY + 36).
        int x = 78 + (column * 12);
        int y = baseY + (column * 12);
        // After a deal only the newly added last card is drawn, and the flag is cleared so the
        // next call behaves normally.
        if (cardsDealt) {
            int lastCard = columnCounts[column] - 1;
            drawCard((byte) (tableau[column][lastCard][1] - 1), x - (lastCard * 12), y + (lastCard * 12), (tableau[column][lastCard][0] & 4) != 0);
            cardsDealt = false;
        } else if (cellRedrawPending) {
            // After the top card leaves, the clip covers only the slot one step past the new last
            // card, starting 2 pixels left of it and cardWidth + 4 wide. The background is redrawn
            // there, and then every card that can overlap that slot is repainted.
            int lastCard = columnCounts[column] - 1;
            bufferGraphics.setClip((x - ((lastCard + 1) * 12)) - 2, y + ((lastCard + 1) * 12), cardWidth + 4, baseOffset);
            drawBackground();
            int prevColumn = column - 1;
            int prevX = x - 12;
            int prevY = y - 12;
            // The previous row's card at the same depth can overlap the cleared slot; column 0 or
            // an empty row skips it.
            if (prevColumn >= 0 && lastCard >= 0 && columnCounts[prevColumn] - 1 >= lastCard) {
                drawCard((byte) (tableau[prevColumn][lastCard][1] - 1), prevX - (lastCard * 12), prevY + (lastCard * 12), (tableau[prevColumn][lastCard][0] & 4) != 0);
            }
            // These steps undo the offsets above, so this repaints this row's own new last card at
            // its normal position.
            int curColumn = prevColumn + 1;
            int curX = prevX + 12;
            int curY = prevY + 12;
            if (lastCard >= 0) {
                drawCard((byte) (tableau[curColumn][lastCard][1] - 1), curX - (lastCard * 12), curY + (lastCard * 12), (tableau[curColumn][lastCard][0] & 4) != 0);
            }
            int prevColumn2 = curColumn - 1;
            int prevX2 = curX - 12;
            int prevY2 = curY - 12;
            // The previous row's card one step deeper also reaches into the slot; it is drawn last
            // so it stays on top, as it would in a full redraw.
            int nextCard = lastCard + 1;
            if (prevColumn2 >= 0 && columnCounts[prevColumn2] - 1 >= nextCard) {
                drawCard((byte) (tableau[prevColumn2][nextCard][1] - 1), prevX2 - (nextCard * 12), prevY2 + (nextCard * 12), (tableau[prevColumn2][nextCard][0] & 4) != 0);
            }
            cellRedrawPending = false;
        } else {
            // A full redraw goes from the first card to the last, so each later card overlaps the
            // one before it.
            for (int card = 0; card < columnCounts[column]; card++) {
                drawCard((byte) (tableau[column][card][1] - 1), x - (card * 12), y + (card * 12), (tableau[column][card][0] & 4) != 0);
            }
        }
    }

    // ---- Members first written in slice GameCore.7.java ----

    /*
    * Holds the whole state of a card solitaire game in static fields and draws it through the shared
    * `graphics` context. Every pile is a byte array whose slot pairs hold flags in [0] and a card
    * code in [1]. In the flags, bit 1 means present, bit 2 face up and bit 4 drawn in the flipped
    * palette. Each draw routine clips to one pile's rectangle and paints it with `drawCard`. The move
    * and animate routines are per-frame state machines driven by `phase`, which they step by one on
    * every call, with `dealBase` marking the first frame. `settleScore` works out the payout, money
    * and records once a game ends, and `drawEndScreen` then paints the result.
    */


    // Works out the drawn height of a column and how many face-up cards must be squeezed so it fits.
    public static void layoutColumn(int i) {
        // `k` counts the face-up cards. `l` stays true only while the cards below the top one keep
        // extending a valid run.
        int j, k = 0;
        boolean l = true;
        // The run length starts at 1 for the top card and grows by one for each card that
        // continues it.
        visibleFlags[i] = 1;
        boolean nflag = false;
        // A face-down top card is briefly marked present and face up (3), so it is counted as face
        // up for the height; the flag is put back at the end.
        if (columnCounts[i] > 0 && (tableau[i][columnCounts[i] - 1][0] & 2) == 0) {
            nflag = true;
            tableau[i][columnCounts[i] - 1][0] = 3;
        }
        // The scan walks from the top card (highest index) down toward the bottom of the column.
        for (j = columnCounts[i] - 1; j >= 0; j--) {
            if ((tableau[i][j][0] & 2) == 0) {
                continue;
            }
            k++;
            if (j == columnCounts[i] - 1 || !l) {
                continue;
            }
            // The card at j+1 must be exactly one rank (low nibble) below the card at j and have
            // the opposite 0x10 bit. For example, a rank 7 with bit 0x10 clear, then a rank 6 with
            // it set, extends the run.
            if (((tableau[i][j + 1][1] & 0xf) == (tableau[i][j][1] & 0xf) - 1) && ((tableau[i][j + 1][1] & 0x10)
                    != (tableau[i][j][1] & 0x10))) {
                visibleFlags[i]++;
                continue;
            }
            // The first break ends the run for good; later face-up cards still add to `k` but
            // never to the run.
            l = false;
        }

        int faceDown = columnCounts[i] - k;
        // Face-up cards overlap by 8 px and face-down ones by 2 px, and the last card shows its
        // full `baseOffset`. With 2 face-down, 4 face-up and a `baseOffset` of 30, this gives 8*3
        // + 4 + 30 = 58.
        columnOffsets[i] = 8 * (k - 1) + faceDown * 2 + baseOffset;
        int maxHeight = cardDelays[1];
        // Option bit 1 gives the first three columns the limit from `cardDelays[0]`; a paused
        // board always uses 75 instead.
        if ((optionFlags & 1) != 0 && i < 3) {
            maxHeight = cardDelays[0];
        }
        if ((tutorialActive ? 75 : maxHeight) - 4 < columnOffsets[i]) {
            // The shift binds after the sum, so this counts how many 8 px steps the column
            // overruns. With a height of 130 and a limit of 110: (130-110+4)>>3 = 3 cards to hide,
            // and the height is capped at 110.
            lockedStacks[i] = (byte) (columnOffsets[i] - (tutorialActive ? 75 : maxHeight) + 4 >> 3);
            columnOffsets[i] = tutorialActive ? 75 : maxHeight;
        } else {
            lockedStacks[i] = 0;
        }
        // Restores the face-down flag that was set aside above.
        if (nflag) {
            tableau[i][columnCounts[i] - 1][0] = 1;
        }
    }

    /**
     * Paints one tableau column inside its clip. Face-down cards go 2 px apart and face-up cards 8
     * px apart below them. When `lockedStacks` is non-zero, that many face-up cards are skipped
     * and a 4 px striped marker takes their place.
     */
    public static void drawColumn(int col) {

        // The clip is 85 px tall when paused and 129 px otherwise.
        int h = tutorialActive ? 85 : 129;
        bufferGraphics.setClip(boardLeft + col * (cardWidth + columnGap), baseY, cardWidth, h);
        drawBackground();
        int y = baseY;
        // A column whose bottom slot lacks the present bit draws no cards.
        if ((tableau[col][0][0] & 1) == 0) {
            return;
        }
        // `j` holds the face-up offset from `y`, and `y` has already moved 2 px for each face-down
        // card.
        int j = 0;
        for (int n = 0; n < columnCounts[col]; n++) {
            if ((tableau[col][n][0] & 2) == 0) {
                drawCard((byte) 13, boardLeft + col * (cardWidth + columnGap), baseY + n * 2, false);
                y += 2;
            } else {
                // For the column under the cursor (`targetCell`), a run too short to hold the
                // hidden span is widened to the whole column. That makes the hidden span start at
                // slot 1.
                if (targetCell == col && visibleFlags[col] == lockedStacks[col] + 1) {
                    visibleFlags[col] = columnCounts[col];
                } else if (!tutorialActive && targetCell == col && (visibleFlags[col] - 2 >> 1) < lockedStacks[col] + 1) {
                    visibleFlags[col] = columnCounts[col];
                }
                // An unselected column hides the `lockedStacks` cards just below its top card. For
                // a height of 10 and 3 locked, that is slots 6 to 8, and slot 9 is still drawn.
                // The selected column instead hides `lockedStacks` cards starting at slot
                // `columnCounts - visibleFlags + 1`. Both cases need a run longer than 2.
                if ((lockedStacks[col] > 0 && visibleFlags[col] > 2 && targetCell != col && n < columnCounts[col] - 1 && n >= columnCounts[col] - 1 - lockedStacks[col] && visibleFlags[col]
                        > 2) || (targetCell == col && n < columnCounts[col] - visibleFlags[col] + 1 + lockedStacks[col] && n >= columnCounts[col] - visibleFlags[col] + 1 && visibleFlags[col]
                        > 2)) {
                    // The marker is drawn only once per hidden span: at its last slot for an
                    // unselected column and at its first slot for the selected one.
                    if (n == columnCounts[col] - 2 && targetCell != col || (n == columnCounts[col] - visibleFlags[col] + 1 && targetCell == col)) {
                        // The marker stacks black, white, red and white lines from the top and
                        // takes 4 px instead of 8.
                        bufferGraphics.setColor(0, 0, 0);
                        bufferGraphics.drawLine(boardLeft + col * (cardWidth + columnGap) + 1, y + j, (boardLeft + col * (cardWidth + columnGap) + cardWidth) - 2, y + j);
                        bufferGraphics.setColor(255, 0, 0);
                        bufferGraphics.drawLine(boardLeft + col * (cardWidth + columnGap) + 1, y + j + 2, (boardLeft + col * (cardWidth + columnGap) + cardWidth) - 2, y + j + 2);
                        bufferGraphics.setColor(255, 255, 255);
                        bufferGraphics.drawLine(boardLeft + col * (cardWidth + columnGap) + 1, y + j + 1, (boardLeft + col * (cardWidth + columnGap) + cardWidth) - 2, y + j + 1);
                        bufferGraphics.drawLine(boardLeft + col * (cardWidth + columnGap) + 1, y + j + 3, (boardLeft + col * (cardWidth + columnGap) + cardWidth) - 2, y + j + 3);
                        j += 4;
                    }
                    continue;
                }
                // Stored card codes are one higher than `drawCard` codes.
                drawCard((byte) (tableau[col][n][1] - 1), boardLeft + col * (cardWidth + columnGap), y + j, false);
                j += 8;
            }
        }

        if (tutorialActive) {
            endTurnFlag = true;
        }
    }

    public static void drawFoundation(int col) {
        bufferGraphics.setClip(bandY + col * (cardWidth + columnGapSmall), foundationY, cardWidth, baseOffset);
        drawBackground();
        // Scans down from the top of the foundation and draws only the highest present card; an
        // empty foundation draws nothing.
        for (int j = foundationCounts[col] - 1; j > -1; j--) {
            if ((foundations[col][j][0] & 1) != 0) {
                drawCard((byte) (foundations[col][j][1] - 1), bandY + col * (cardWidth + columnGapSmall), foundationY, false);
                return;
            }
        }

    }

    public static void drawReserve(int i) {
        bufferGraphics.setClip(restX + i * (cardWidth + columnGap), foundationY, cardWidth, baseOffset);
        drawBackground();
        // A free cell is drawn only when its present bit is set.
        if ((freeCells[i][0] & 1) != 0) {
            drawCard((byte) (freeCells[i][1] - 1), restX + i * (cardWidth + columnGap), foundationY, false);
        }
    }

    public static void drawStock() {
        bufferGraphics.setClip(147, 5, cardWidth + 2, baseOffset + 2);
        drawBackground();
        // Up to two card backs, offset 1 px each, suggest the stock's depth at 24 and 16 cards.
        // The face card comes from `dealtFlags[stockCount - 1]`.
        if (stockCount >= 24) {
            drawCard((byte) 13, 147, 5, false);
        }
        if (stockCount >= 16) {
            drawCard((byte) 13, 148, 6, false);
        }
        if (stockCount > 0) {
            drawCard((byte) (dealtFlags[stockCount - 1] - 1), 149, 7, false);
        }
        drawCount = -1;
    }

    public static void drawWaste() {
        bufferGraphics.setClip(restX, bottomEdge, cardWidth * 2 + padOffset, baseOffset + 2);
        drawBackground();
        // The number of shown waste cards is copied from `elapsed`.
        checkpoint = (byte) elapsed;
        int j = 0;
        // The shown cards run from `stockSize` up to `stockSize + checkpoint - 1`. The highest
        // index is drawn leftmost, and each next card sits 8 px further right, starting one card
        // width plus `padOffset` right of `restX`.
        for (int l = stockSize + checkpoint - 1; l >= stockSize; l--) {
            drawCard((byte) (wasteCards[l][1] - 1), (restX + (cardWidth + padOffset + (gameMode == 12 ? 1 : 0))) + j++ * 8, bottomEdge, (wasteCards[l][0] & 4) != 0);
        }

        // The pile below `stockSize` is offset diagonally by (stockSize-1)>>3 px. For a
        // `stockSize` of 17 that is 2, so backs go at offsets 0 and 1 and the top card at 2.
        // `autoPlayFlag == 1` suppresses this pile.
        if (stockSize != 0 && (wasteCards[0][0] & 1) != 0 && autoPlayFlag != 1) {
            if (stockSize >= 16) {
                drawCard((byte) 13, restX + (stockSize - 1 >> 3) - 2, bottomEdge + (stockSize - 1 >> 3) - 2, false);
            }
            if (stockSize >= 8) {
                drawCard((byte) 13, restX + (stockSize - 1 >> 3) - 1, bottomEdge + (stockSize - 1 >> 3) - 1, false);
            }
            // Only code 12 shows the pile's top card face up; other codes show a back.
            if (gameMode == 12) {
                drawCard((byte) (wasteCards[stockSize - 1][1] - 1), restX + (stockSize - 1 >> 3), bottomEdge + (stockSize - 1 >> 3), (wasteCards[stockSize - 1][0] & 4) != 0);
            } else {
                drawCard((byte) 13, restX + (stockSize - 1 >> 3), bottomEdge + (stockSize - 1 >> 3), false);
            }
        } else if (gameMode != 9 && (gameMode != 12 || attemptsLeft >= 2)) {
            bufferGraphics.setColor(0);
            bufferGraphics.drawLine(restX + 3, bottomEdge + 2, restX + cardWidth - 1, bottomEdge + baseOffset - 3);
            bufferGraphics.drawLine(restX + cardWidth - 1, bottomEdge + 2, restX + 3, bottomEdge + baseOffset - 3);
        }
    }

    // Code 13 is the card back; bits 0x10 and 0x20 pick the block of frames, the low nibble the rank.
    public static void drawCard(byte code, int x, int y, boolean flipped) {
        // Code 11 moves every frame index up by 56, into another block of frames.
        int frame = 0;
        if (gameMode == 11) {
            frame += 56;
        } else {
            frame += 0;
        }
        if (code == 13) {
            // The back frame is 26 + `themeIndex`, or 82 + `themeIndex` for code 11.
            cardSprite.currentBank = 0;
            if (gameMode == 11) {
                cardSprite.drawSequence(bufferGraphics, 82 + themeIndex, x, y, 0, 0, 0);
            } else {
                cardSprite.drawSequence(bufferGraphics, 26 + themeIndex, x, y, 0, 0, 0);
            }
        } else if (((code & 0x10) >> 4) == 0) {
            if ((code & 0x20) == 0) {
                frame += 13;
            }
            frame += code & 0xf;
            if (flipped) {
                cardSprite.currentBank = 1;
            } else {
                cardSprite.currentBank = 0;
            }
            cardSprite.drawSequence(bufferGraphics, frame, x, y, 0, 0, 0);
        } else {
            frame += 30;
            if ((code & 0x20) == 0) {
                frame += 13;
            }
            frame += code & 0xf;
            if (flipped) {
                cardSprite.currentBank = 3;
            } else {
                cardSprite.currentBank = 2;
            }
            cardSprite.drawSequence(bufferGraphics, frame, x, y, 0, 0, 0);
        }
    }

    /**
     * Runs from phase 6 down to 0, one step per call. Phase 6 lifts the card just below
     * `stockSize` into `heldCards` and shifts the waste down over it. Phases 5 to 3 move the
     * cursor 7 px right and phases 1 and 0 move it back left. Phase 2 reinserts the held card at
     * `stockSize`, face up, as the single shown card.
     */
    public static void stepMoveBack() {
        switch (animStep) {
            case 0:
                // Phase 0 also takes back the `lastRandom` diagonal offset that phase 6 added.
                cursorX2 -= 7;
                cursorY2--;
                cursorX2 -= lastRandom;
                cursorY2 -= lastRandom;
                animPhase = 1;
                drawCount = 72;
                paintFrame();
                break;

            case 1:
                cursorX2 -= 7;
                cursorY2--;
                animPhase = 1;
                drawCount = 72;
                paintFrame();
                break;

            case 2:
                wasteCount++;
                // Grows the waste by one and shifts entries above `stockSize` up a slot, to open a
                // gap at `stockSize`. A slot is left as it is when the entry below it lacks the
                // present bit.
                int i = wasteCount - 1;
                while (i > stockSize) {
                    if ((wasteCards[i - 1][0] & 1) != 0) {
                        wasteCards[i][1] = wasteCards[i - 1][1];
                        wasteCards[i][0] = wasteCards[i - 1][0];
                    }
                    i--;
                }
                elapsed = 1;
                wasteCards[i][1] = heldCards[0];
                // 3 is present and face up.
                wasteCards[i][0] = 3;
                heldCount = 0;
                cursorX2 -= 7;
                cursorY2 += 2;
                animPhase = 1;
                paintFrame();
                drawCount = -1;
                break;

            case 3:
            case 4:
            case 5:
                animPhase = 1;
                cursorX2 += 7;
                drawCount = 72;
                paintFrame();
                break;

            case 6:
                // The pile's diagonal depth offset, as `drawWaste` computes it, is kept so phase 0
                // can remove it again.
                lastRandom = stockSize >> 3;
                cursorX2 += lastRandom;
                cursorY2 += lastRandom;
                animPhase = 1;
                paintFrame();
                stockSize--;
                heldCards[0] = wasteCards[stockSize][1];
                heldCount = 1;
                // Closes the gap left by the lifted card and clears the now-unused last slot.
                for (int n = stockSize; n < wasteCount - 1; n++) {
                    wasteCards[n][1] = wasteCards[n + 1][1];
                    wasteCards[n][0] = wasteCards[n + 1][0];
                }

                wasteCards[wasteCount - 1][1] = 0;
                wasteCards[wasteCount - 1][0] = 0;
                wasteCount--;
                // Recycling is enabled only while exactly one waste card is shown.
                if (checkpoint == 1) {
                    recyclesEnabled = true;
                } else {
                    recyclesEnabled = false;
                }
                updateStrikeTimer();
                break;

            default:
                break;

        }
        animStep--;
    }

    public static void stepMoveForward() {
        // Phase 6 is mapped to 4, so this sequence runs only from 4 down to 0.
        if (animStep == 6) {
            animStep = 4;
        }
        switch (animStep) {
            case 0:
                // Phase 0 puts the held card back at `stockSize` with only the present bit (face
                // down) and raises `stockSize`, so the card ends up on top of the pile.
                wasteCount++;
                int i = wasteCount - 1;
                while (i > stockSize) {
                    if ((wasteCards[i - 1][0] & 1) != 0) {
                        wasteCards[i][1] = wasteCards[i - 1][1];
                        wasteCards[i][0] = wasteCards[i - 1][0];
                    }
                    i--;
                }
                wasteCards[i][1] = heldCards[0];
                wasteCards[i][0] = 1;
                stockSize++;
                animPhase = 1;
                updateStrikeTimer();
                paintFrame();
                drawCount = 72;
                heldCount = 0;
                if (checkpoint == 1) {
                    recyclesEnabled = true;

                } else {
                    recyclesEnabled = false;

                }
                autoFlag = 1;
                movingBack = false;
                break;

            case 1:
            case 2:
            case 3:
                animPhase = 1;
                cursorX2 -= 7;
                drawCount = 72;
                paintFrame();
                break;

            case 4:
                cursorX2 -= 2;
                // Phase 4 lifts the card at `stockSize` and closes the gap behind it.
                heldCards[0] = wasteCards[stockSize][1];
                heldCount = 1;
                for (int n = stockSize; n < wasteCount - 1; n++) {
                    wasteCards[n][1] = wasteCards[n + 1][1];
                    wasteCards[n][0] = wasteCards[n + 1][0];
                }

                wasteCards[wasteCount - 1][1] = 0;
                wasteCards[wasteCount - 1][0] = 0;
                wasteCount--;
                updateStrikeTimer();
                autoFlag = 0;
                break;

            default:
                break;
        }
        animStep--;
    }

    public static void stepAnimation() {
        // `phase` counts down while `movingBack` is false and up while it is true. The forward run
        // goes 5 to 0: it hides the waste, draws glyph frames 0 to 3, then restores it. The
        // backward run goes 0 to 5.
        switch (animStep) {
            default:
                break;

            case 0:
                if (!movingBack) {
                    drawCount = 72;
                    cursorX2 = (restX + arrowAnimTime) - 12 + 16;
                    animPhase = 1;
                    autoFlag = 1;
                    // The waste counts saved in `checkpoint` at phase 5 are restored.
                    stockSize = wasteCount = cheatMode;
                }
                drawCount = 72;
                paintFrame();
                if (!movingBack) {
                    setState((byte) 2);
                } else {
                    // Backward start: every present waste card, up to the first gap or slot 24, is
                    // marked face up and the shown area is emptied.
                    for (int i = 0; i < 24 && (wasteCards[i][0] & 1) != 0; i++) {
                        wasteCards[i][0] |= 2;
                    }

                    stockSize = 0;
                    animPhase = 0;
                    drawCount = 72;
                }
                break;

            case 1:
                paintFrame();
                cardIcons.drawCell(bufferGraphics, 4 + themeIndex * 2, 3, restX, bottomEdge, 0, 0, 0);
                break;

            case 2:
                paintFrame();
                cardIcons.drawCell(bufferGraphics, 4 + themeIndex * 2, 2, restX, bottomEdge, 0, 0, 0);
                break;

            case 3:
                paintFrame();
                cardIcons.drawCell(bufferGraphics, 4 + themeIndex * 2, 1, restX, bottomEdge, 0, 0, 0);
                break;

            case 4:
                paintFrame();
                cardIcons.drawCell(bufferGraphics, 4 + themeIndex * 2, 0, restX, bottomEdge, 0, 0, 0);
                break;

            case 5:
                if (!movingBack) {
                    animPhase = 0;
                    // Code 9 clears the face-up bit on every present waste card; other codes clear
                    // it only on slot 0.
                    if (gameMode == 9) {
                        for (int j = 0; j < 24 && (wasteCards[j][0] & 1) != 0; j++) {
                            wasteCards[j][0] &= ~2;
                        }

                    } else {
                        wasteCards[0][0] &= ~2;
                    }
                    // The waste size is saved and both counts are zeroed, so the pile is hidden
                    // until phase 0.
                    cheatMode = wasteCount;
                    wasteCount = stockSize = 0;
                    updateStrikeTimer();
                    drawCount = 72;
                } else {
                    drawCount = 72;
                    animPhase = 1;
                    autoFlag = 0;
                    cursorX2 = (restX + arrowAnimTime) + 4 + cardWidth + columnGap;
                    cursorY2 = bottomEdge + boardOffset;
                    elapsed = 1;
                    paintFrame();
                    // `movingBack` is cleared here, so the closing step decrements `phase` instead
                    // of incrementing it.
                    movingBack = false;
                    setState((byte) 2);
                }
                break;
        }
        if (!movingBack) {
            animStep--;
        } else {
            animStep++;
        }
    }

    public static void animateReturn() {
        // The first frame places the pointer at `cursorX2`/`cursorY2` and plays effect 8. Later
        // frames repaint and draw the pointer with a full-screen clip.
        if (animStep == dealBase) {
            pointerSprite.spriteIndex = -1;
            pointerSprite.frameIndex = 0;
            pointerSprite.setPosition(cursorX2, cursorY2);
            pointerSprite.setSequence(11 + themeIndex * 2);
            animPhase = 0;
            drawCount = cursorCell;
            removeCard(cursorCell);
            playEffect(8);
        } else {
            paintFrame();
            bufferGraphics.setClip(0, 0, 176, 220);
            pointerSprite.draw(bufferGraphics);
            if (animStep == 1) {
                // `cursorCell` must be a column with at least one card, because its top slot is
                // then set to present and face up.
                addCard(cursorCell);
                tableau[cursorCell][columnCounts[cursorCell] - 1][0] = 3;

                drawCount = cursorCell;
                paintFrame();
            }
            if (animStep == 0) {
                animPhase = 1;
                paintFrame();
            }
        }
        animStep--;
    }

    public static void animateFlip() {
        // The first frame sets up the pointer over the waste. Later frames repaint the board under
        // it.
        if (animStep == dealBase) {
            pointerSprite.spriteIndex = -1;
            pointerSprite.frameIndex = 0;
            pointerSprite.setPosition(restX, bottomEdge);
            pointerSprite.setSequence(3 + themeIndex * 2);
            animPhase = 0;
            drawCount = 72;
        } else {
            if (stockSize == 1 && animStep == 5) {
                // Setting `autoPlayFlag` at phase 5 hides the pile in `drawWaste` until phase 1
                // resets it.
                autoPlayFlag = 1;
            }
            if (animStep == 1) {
                // Phase 1 turns the top pile card face up as the single shown card.
                stockSize--;
                elapsed = 1;
                wasteCards[stockSize][0] |= 2;

                drawCount = 72;
                autoPlayFlag = 0;
            }
            paintFrame();
            bufferGraphics.setClip(0, 0, 176, 220);
            pointerSprite.draw(bufferGraphics);
            if (animStep == 0) {
                animPhase = 1;
            }
        }
        animStep--;
    }

    public static void animateDeal() {
        if (animStep == dealBase) {
            pointerSprite.spriteIndex = -1;
            pointerSprite.frameIndex = 0;
            pointerSprite.setPosition(restX, bottomEdge);
            pointerSprite.setSequence(4 + themeIndex * 2);
            animPhase = 0;
            removeCard(72);
            // The first frame skips two extra phases, so with a `dealBase` of 2 it goes straight
            // to the final step.
            animStep -= 2;
            drawCount = 72;
        }
        if (animStep == 0) {
            animPhase = 1;
            autoFlag = 1;
            cursorX2 = (restX + arrowAnimTime) - 12 + 16;
            movingBack = false;
            // The final step starts the card move and lets one more card into the pile.
            addCard(72);
            stockSize++;
            updateStrikeTimer();
            drawCount = 72;
            paintFrame();
        } else {
            paintFrame();
            bufferGraphics.setClip(0, 0, 176, 220);
            pointerSprite.draw(bufferGraphics);
        }
        animStep--;
    }

    public static void buildStatsLines() {
        int line = 0;
        // Fills all 16 `dialogLines` entries, four lines for each of the four records. The last
        // line is a percentage, guarded against a zero divisor; 3 and 4 give 75%.
        for (int i = 0; i < 4;) {
            dialogLines[line++] = labels[126].toUpperCase() + ":  " + bestScores[i] + "$";
            dialogLines[line++] = labels[127].toUpperCase() + " " + gamesWon[i];
            dialogLines[line++] = labels[128].toUpperCase() + " " + bestTimes[i];
            dialogLines[line++] = labels[129].toUpperCase() + "\t" + (bestTimes[i] == 0 ? 0 : gamesWon[i] * 100 / bestTimes[i]) + "%\n";
            i += 1;
        }
    }

    public static void settleScore() {
        // The payout, net result and record flag are reset before each settlement.
        bonusPayout = 0;
        winStreak = 0;
        showHint = false;
        if ((optionFlags & 8) != 0) {
            autoPlay = false;
            // In option-bit-8 mode, `missCount` is the score divided by the level cost scaled by
            // 10^`themeIndex`. For example, 600 / (3*10) = 20. Code 10 adds 17.
            missCount = score / (multipliers[betIndex] * power(10, themeIndex));
            if (gameMode == 10) {
                missCount += 17;
            }
        } else {
            // Without bit 8 the score is dropped and `missCount` is set to 52, which always takes
            // the bonus branch.
            autoMove = false;
            score = 0;
            missCount = 52;
        }
        if (missCount >= 52) {
            int index = 4;
            if ((optionFlags & 8) != 0) {
                index = themeIndex;
            } else {
                // Walks down from 3 to the highest true `cellLocks` entry. At least one of entries
                // 0 to 3 must be true for the index to stay valid.
                do {
                    index--;
                } while (!cellLocks[index]);
                betIndex = 8;
            }
            // With index 0 and code 9: 135*1*1000/200 = 675, which is rounded down to 670.
            int points = baseAmounts[8] * power(10, index) * 1000 / boardSizes[gameMode - 9];
            bonusPayout = points - points % 10;
            // The bonus doubles when the code matches `soundIds[themeIndex]` in bit-8 mode, and
            // `themeIndex` 0 adds 500.
            if (gameMode == soundIds[themeIndex] && (optionFlags & 8) != 0) {
                bonusPayout += bonusPayout;
            }
            if (themeIndex == 0) {
                bonusPayout += 500;
            }
        } else if (missCount < dealCount + (gameMode == 10 ? 17 : 0)) {
            score = 0;
        }
        if ((optionFlags & 8) != 0) {
            winStreak = score + bonusPayout;
        } else {
            winStreak = bonusPayout;
        }
        if ((optionFlags & 8) != 0) {
            // With a zero score the stake is taken from `kills`. `money` always gains `kills` plus
            // the stake, so with a score of 0 only the bonus is added.
            if (score == 0) {
                winStreak -= baseAmounts[betIndex] * power(10, themeIndex);
            }
            money += winStreak + baseAmounts[betIndex] * power(10, themeIndex);
        } else {
            money += winStreak;
            betIndex = 0;
        }
        if (money > 999999999) {
            money = 999999999;
        }
        exitRequested = false;
        // At most one locked slot from 1 to 3 is unlocked per call: the first whose `priceTable`
        // threshold is covered by `money`. Its index goes to `unlockedLevel`.
        for (int i = 1; i < 4; i++) {
            if (!cellLocks[i] && priceTable[i] <= money) {
                exitRequested = true;
                cellLocks[i] = true;
                unlockedLevel = (byte) i;
                break;
            }
        }

        if ((optionFlags & 8) != 0 || bonusPayout > 0) {
            if (gameMode == 10) {
                missCount -= 17;
            }
            // A record needs a `missCount` of at least 28 or at least `dealCount`, and a score
            // plus bonus above the stored best; `kills` is stored in either mode.
            if ((missCount >= 28 || dealCount <= missCount) && score + bonusPayout > bestScores[gameMode - 9]) {
                if ((optionFlags & 8) != 0) {
                    bestScores[gameMode - 9] = winStreak;
                } else {
                    bestScores[gameMode - 9] = winStreak;
                }
                showHint = true;
            }
        }
        saveGameRecords((byte) 3);
    }

    public static void drawEndScreen() {
        buttonSprite = new SpriteSheet();
        buttonSprite.loadSheet("/Resources/endgameicons", true, false);
        panelSprite = new SpriteSheet();
        panelSprite.loadSheet("/Resources/winlose", true, false);
        bufferGraphics.setClip(0, 0, 176, 220);
        // Net result as a percentage of the stake. `bestStreak` counts the `percentSteps`
        // thresholds reached, so 70% gives 2. Any positive result is raised to at least 3, and
        // this picks the label at 110 + `bestStreak`.
        int i = winStreak * 100 / (baseAmounts[betIndex] * power(10, themeIndex));
        int j = 0;
        while (j < percentSteps.length && i >= percentSteps[j]) {
            j++;
        }
        bestStreak = j;
        menuToggle = false;

        if (winStreak > 0) {
            menuToggle = true;
        }
        if (bestStreak < 3 && menuToggle) {
            bestStreak = 3;
        }
        if (!menuToggle) {
            playEffect(3);
            endLines = new String[4];
        } else {
            playEffect(4);
            if (bonusPayout > 0) {
                endLines = new String[4];
            } else {
                endLines = new String[3];
            }
        }

        int l = 0;
        // The lines are score, bonus only when positive, lost stake only on a loss, net result and
        // money.
        endLines[l++] = labels[30].toUpperCase() + score + "$";
        if (bonusPayout > 0) {
            endLines[l++] = labels[32].toUpperCase() + bonusPayout + "$";
        }
        if (!menuToggle) {
            endLines[l++] = labels[39].toUpperCase() + "-" + baseAmounts[betIndex] * power(10, themeIndex) + "$";
        }
        endLines[l++] = labels[33].toUpperCase() + winStreak + "$";
        endLines[l++] = labels[34].toUpperCase() + "\n" + money + "$";
        panelSprite.drawSequence(bufferGraphics, 0, 80, 80, 0, 0, 0);
        // Panel frame 0 shows a win and frame 1 a loss. It is right-aligned to x = 176 using the
        // frame width read from `frameBounds[frame*4 + 2]`.
        characterSprite.drawSequence(bufferGraphics, menuToggle ? 0 : 1, 176 - characterSprite.frameFlags[((menuToggle ? 0 : 1) << 2) + 2], 86, 0, 0, 0);

        if (bonusPayout > 0) {
            buttonSprite.drawSequence(bufferGraphics, 0, 25, 150, 0, 0, 0);
        }
        if (showHint) {
            buttonSprite.drawSequence(bufferGraphics, 1, 67, 150, 0, 0, 0);
            mainFont.setPalette(3);
            mainFont.drawText(bufferGraphics, labels[126].toUpperCase() + "!", 60, 130, 17);
        }
        mainFont.setPalette(0);
        drawOutlinedText(labels[29].toUpperCase(), 141, 212);

        // The button is drawn only while fewer than 50 frames have passed since `dealBase`.
        if (dealBase - animStep < 50) {
            drawButton(bufferGraphics, fontSmall, 0, labels[110 + bestStreak].toUpperCase(), 2, 4, 4, true);
        }
    }

    // ---- Members first written in slice GameCore.8.java ----

    /*
    * Holds the whole state of a solitaire-style card game in static fields, and implements its screen
    * states, card moves and per-frame drawing onto the shared off-screen bufferGraphics. setState is
    * the entry point for a state change: it seeds the animStep and dealBase counters, and updateMove,
    * dealAnimation and collectAnimation then count animStep down, doing one step of work per call.
    * Every card move goes through removeCard and addCard, which take a numeric cell code and hand the
    * moving card over through heldCards[0]. Each score change also sets jumpCount to 1, and
    * paintTipBox clears it after drawing the counter.
    */


	/**
	 * Only draws when clearFlag is 1 and resets it right away, so the menu is redrawn once per
	 * request rather than every frame.
	 */
	public static void paintResultMenu() {

		if (clearFlag == 1) {
			clearFlag = 0;
			bufferGraphics.setClip(12, 52, 100, 127);
			panelSprite.drawSequence(bufferGraphics, 0, 80, 80, 0, 0, 0);

			// The up arrow is hidden on the first item and the down arrow on the last pair. Two
			// items are visible at once, so the last valid cursor is endLines.length - 2.
			if (menuCursor != 0) {
				arrowSprite2.drawSequence(bufferGraphics, 2, 57, 56, 0, 0, 0);
			}
			if (menuCursor != endLines.length - 2) {
				arrowSprite2.drawSequence(bufferGraphics, 3, 57, 108, 0, 0, 0);
			}

			if (bonusPayout > 0) {
				buttonSprite.drawSequence(bufferGraphics, 0, 25, 150, 0, 0, 0);
			}
			if (showHint) {
				buttonSprite.drawSequence(bufferGraphics, 1, 67, 150, 0, 0, 0);
				mainFont.setPalette(3);
				mainFont.drawText(bufferGraphics, labels[126].toUpperCase() + "!", 60, 130,
						Graphics.HCENTER | Graphics.TOP);
			}

			// Draws the two visible items, starting at menuCursor and spaced 19 pixels apart. The
			// palette depends on the absolute item index i2 + menuCursor, so items 1 and 2 change
			// colour with menuToggle and bonusPayout.
			for (int i2 = 0; i2 < 2; i2++) {
				switch (i2 + menuCursor) {
				case 0:
					mainFont.setPalette(4);
					break;
				case 1:
					if (menuToggle || bonusPayout > 0) {
						mainFont.setPalette(4);
					} else {
						mainFont.setPalette(5);
					}
					break;
				case 2:
					if (menuToggle || bonusPayout <= 0) {
						mainFont.setPalette(0);
					} else {
						mainFont.setPalette(5);
					}
					break;
				case 3:
				case 4:
				case 5:
					mainFont.setPalette(0);
					break;
				}
				mainFont.drawText(bufferGraphics, endLines[menuCursor + i2], 60, 70 + i2 * 19,
						Graphics.HCENTER | Graphics.TOP);
			}

			characterSprite.drawSequence(
					bufferGraphics, menuToggle ? 0 : 1, 176 - characterSprite.frameFlags[(menuToggle ? 0
							: 1 << 2) + 2], 86, 0, 0, 0);
		}
	}

	/**
	 * Every call resets tickCount. The cases mostly seed animStep, and often dealBase, for the
	 * per-frame step methods. screenState is only overwritten at the end, so state 2 can still
	 * test the previous state, and its early returns leave screenState unchanged.
	 */
	public static void setState(byte state) {
	    tickCount = 0;

	    switch (state) {
	        case 2: {
	            lastState = 2;

	            // Leaving state 10 with bonusFlag2 set hands control to handleSelect instead of
	            // entering state 2. In tutorial mode, reaching the step whose mapData row reads
	            // 2/53 advances the tutorial.
	            if (screenState == 10) {
	                if (bonusFlag2 == 1) {
	                    handleSelect();
	                    return;
	                }
	                if (tutorialActive &&
	                    mapData[tutorialStep][0] == 2 &&
	                    mapData[tutorialStep][2] == 53) {
	                    advanceTutorial();
	                }
	            }

	            if (screenState == 7 || screenState == 9) {
	                if (bonusFlag2 == 1) {
	                    handleAction(true);
	                    return;
	                }
	                if (tutorialActive &&
	                    mapData[tutorialStep][0] == 2 &&
	                    mapData[tutorialStep][2] == 56) {
	                    advanceTutorial();
	                }
	            }

	            // Returning from state 6 with a pending moveDirection of 1 consumes it and hands
	            // off to tryAutoMove without entering state 2.
	            if (screenState == 6 && moveDirection == 1) {
	                moveDirection = 0;
	                tryAutoMove();
	                return;
	            }

	            if (fireHeld) {
	                fireHeld = false;
	                advanceTutorial();
	                return;
	            }
	            break;
	        }

	        case 3:
	            playEffect(1);
	            // The deal runs for 40 steps, or 60 when gameMode is 11.
	            if (gameMode != 11) {
	                dealBase = animStep = 20 * 2;
	            } else {
	                dealBase = animStep = 20 * 3;
	            }
	            break;

	        case 4:
	            dealBase = animStep = 6;
	            break;

	        case 5:
	            if (!movingBack) {
	                dealBase = animStep = 5;
	            } else {
	                // With a selection already active, animStep starts at 0 and dealBase keeps its
	                // previous value.
	                animStep = 0;
	            }
	            break;

	        case 6:
	            animStep = dealBase;
	            break;

	        case 7:
	            animStep = 5;
	            frameTick++;
	            // Each stacked entry after the first moves the cursor up 8 pixels. Case 8 undoes
	            // this, but only for a target cell whose lockedStacks entry is 0.
	            if (frameTick > 1) {
	                cursorY2 -= 8;
	            }
	            break;

	        case 8:
	            animStep = 5;
	            frameTick--;
	            if (frameTick > 0 && lockedStacks[targetCell] == 0) {
	                cursorY2 += 8;
	            }
	            break;

	        case 9:
	            animStep = 0;
	            frameTick++;
	            if (frameTick > 1 && lockedStacks[targetCell] == 0) {
	                cursorY2 -= 8;
	            }
	            break;

	        case 10:
	            animStep = 0;
	            frameTick--;
	            cursorY2 -= 8;
	            break;

	        case 11:
	            bobOffset = 0;
	            // menuLevel == 0 already implies menuLevel != 1. The sound plays only when
	            // drawMode is 1 and running was already false on entry.
	            if (drawMode == 1 && menuLevel != 1 && !running &&
	                (menuLevel == 0)) {
	                playEffect(0);
	            }
	            running = false;
	            needsRedraw = 1;
	            clearFlag = 1;
	            break;

	        // Drops the large sprite sheets and the queued tasks and asks for garbage collection.
	        // States that use these objects therefore need them rebuilt first.
	        case 12:
	            dealBase = animStep = 1000;
	            soundQueue.clear();
	            backgroundImage = null;
	            cardRenderer = null;
	            optionsScreen = null;
	            cardSprite = null;
	            System.gc();
	            break;

	        case 13:
	            paintBonusIcon((byte) 1);
	            animStep = 8;
	            break;

	        case 14:
	            needsRedraw = 1;
	            menuLevel = 18;
	            menuCursor = 0;
	            buildStatsLines();
	            playEffect(2);
	            break;

	        // 15, 17, 18, 19 and 48 reset hudMode and then fall through into the shared palette
	        // reset and redraw of 16 and 47.
	        case 15:
	        case 17:
	        case 18:
	        case 19:
	        case 48:
	            hudMode = 0;
	        case 16:
	        case 47:
	            mainFont.setPalette(0);
	            needsRedraw = 1;
	            break;

	        case 21:
	            dealBase = animStep = 17;
	            break;

	        case 22:
	            dealBase = animStep = 10;
	            break;

	        case 23:
	            animStep = 4;
	            break;

	        case 24:
	            animStep = 4;
	            break;

	        case 25:
	            clearInput();
	            clearFlag = 1;
	            // Target card count for the round: 4 per bet level. For example betIndex 2 gives
	            // 12, and the top bet (betIndex 8) gives 36, lowered to 35 when gameMode is 10.
	            dealCount = 4 * (betIndex + 1);
	            if (gameMode == 10 && betIndex == 8) {
	                dealCount--;
	            }
	            break;

	        case 26:
	            dialogPanel = new SpriteSheet();
	            dialogPanel.loadSheet("/Resources/broke", true, false);
	            messageAnim = new AnimationPlayer(dialogPanel);
	            messageAnim.spriteIndex = -1;
	            messageAnim.setPosition(14, 110);
	            messageAnim.setSequence(2);
	            needsRedraw = 1;
	            break;

	        case 27:
	            dealBase = animStep = 11;
	            break;

	        case 28:
	            dealBase = animStep = 1;
	            break;

	        case 29:
	        case 30:
	            panelSprite = null;
	            dealBase = animStep = 10;
	            break;

	        case 31:
	            animStep = 7;

	            // Records a single-card move for undo: source cell, target cell and a count of 1,
	            // stored before pushHistory advances the entry.
	            moveHistory[historyIndex][0] = cursorCell;
	            moveHistory[historyIndex][1] = targetCell;
	            moveHistory[historyIndex][2] = 1;

	            pushHistory();

	            pointerSprite.spriteIndex = -1;
	            pointerSprite.groupIndex = -1;
	            pointerSprite.setSequence(1);

	            pointerSprite.setPosition(cursorX2, cursorY2);
	            break;

	        case 33:
	            optionsScreen.spriteIndex = -1;
	            optionsScreen.setSequence(0);
	            if (gameMode == 12) {
	                targetCell = 72;
	            }
	            // targetCell >> 4 picks the slot along the band. For example, cell 72 (the value
	            // forced for gameMode 12) gives 72 >> 4 = 4, so x = bandY + 4 * (cardWidth +
	            // columnGap).
	            optionsScreen.setPosition(bandY +
	                                      (targetCell >> 4) * (cardWidth +
	            		columnGap), bottomEdge + 10);
	            dealBase = animStep = 16;
	            break;

	        case 34:
	            themeIndex = unlockedLevel;
	            clearFlag = 1;
	            break;

	        case 35:
	            // Per-scheme counters are indexed by gameMode - 9, so these states assume
	            // gameMode is at least 9.
	            bestTimes[gameMode - 9] =
	                    bestTimes[gameMode - 9] + 1;
	            clearFlag = 1;
	            break;

	        case 36:
	        case 37:
	        case 38:
	        case 39:
	        case 40:
	        case 49:
	        case 50:
	        case 55:
	        case 57:
	            clearFlag = 1;
	            break;

	        case 42:
	            introPage = 0;
	            faceUpFlags[themeIndex] = true;
	            break;

	        case 43:
	            clearInput();
	            gamesWon[gameMode - 9] =
	                    gamesWon[gameMode - 9] + 1;
	            bestTimes[gameMode - 9] =
	                    bestTimes[gameMode - 9] + 1;
	            // After a win, the counters are bumped and settleScore runs. Schemes 9 and 11 then
	            // restart the card-set animation, and the others seed the values used by a drop
	            // sequence.
	            settleScore();
	            if (gameMode == 9 || gameMode == 11) {
	                cardSprite.setPalette(0);
	                coinAnim.groupIndex = -1;
	                coinAnim.spriteIndex = -1;
	                coinAnim.setSequence(0);
	                coinAnim.setPosition(bandY, foundationY + 86);
	            } else {
	                posY = 73;
	                hitFlashTimer = 110;
	                burstRadius = 1;
	                burstAngle = 0;
	            }
	            break;

	        case 44:
	            drawGradientBar(1, 82, 173, 38);
	            smallFont.setPalette(1);
	            smallFont.drawText(bufferGraphics, labels[52], 88, 109,
	                                  Graphics.HCENTER | Graphics.TOP);
	            smallFont.setPalette(0);
	            playEffect(18);
	            coinCount = 0;
	            backgroundImage = null;
	            cardRenderer = null;
	            optionsScreen = null;
	            cardSprite = null;
	            System.gc();
	            break;

	        case 45:
	            panelSprite = null;
	            dealBase = animStep = 3;
	            break;

	        case 46:
	        case 56:
	            needsRedraw = 1;
	            playEffect(18);
	            break;

	        case 53:
	            animStep = dealBase = 6;
	            historyIndex = 0;
	            levelDone = true;
	            break;
	    }

	    screenState = state;
	}

	/**
	 * Draws the cursor or the carried cards only while animPhase is 1; in drawMode 0 on state 11
	 * it draws nothing. While animStep is above 0 the jiggle is off. Otherwise, for example
	 * tickCount 9 gives (9 >> 2) & 7 = 2 and the offsets {0, -1}.
	 */
	public static void paintSoftKeys() {
		if(drawMode == 0 && (screenState == 11)) {

		} else if(animPhase == 1) {
			if (animStep > 0) {
				accumulatedTicks = 0;
				cameraX = 0;
			} else {
				accumulatedTicks = moveDeltas[tickCount >> 2 & 7][0];
				cameraX = moveDeltas[tickCount >> 2 & 7][1];
			}

			// A cursor card hint is drawn only after 15 idle ticks, with option bit 2 on, no
			// pending input and no tutorial.
			if (focusReset < 15 || (optionFlags & 2) == 0 || hasInput() || tutorialActive) {

			} else {
				drawCursorCard();

			}


			// With nothing held, a plain cursor glyph is drawn. Once focusReset reaches 1600 idle
			// ticks without input, the croupier is switched to animation 3 and an animated cursor
			// is painted inside a 60x64 clip around it.
			if (heldCount == 0) {
				if (screenState == 3) {
					focusReset = 0;
				}
				if (focusReset < 1600 || hasInput()) {
					bufferGraphics.setClip(0, 0, 176, 220);
					cardIcons.drawCell(
						bufferGraphics, 0, 0, cursorX2 + accumulatedTicks, cursorY2 +
						cameraX, 0, 0, 0);
				} else {
					paintBonusIcon((byte) 3);

					bufferGraphics.setClip(cursorX2 - 20, cursorY2 - 20, 60, 64);
					pointerSprite.spriteIndex = -1;
					pointerSprite.groupIndex = -1;
					pointerSprite.setSequence(0);
					pointerSprite.setPosition(cursorX2, cursorY2);
					pointerSprite.draw(bufferGraphics);
				}
			} else {
				bufferGraphics.setClip(0, 0, 176, 220);
				// When two cards are carried, the second is drawn first and 2 pixels lower so the
				// first card covers it. An icon is then placed at the top card's corner.
				if (heldCount > 1) {
					drawCard(
							(byte) (heldCards[1] - 1),
							cursorX2 + accumulatedTicks - 10,
							cursorY2 + cameraX - 4 + 2,
							false);
				}

				drawCard((byte)
									(heldCards[0] - 1),
							cursorX2 +
							accumulatedTicks - 10,
							cursorY2 +
							cameraX - 4,
							false);

				cardIcons.drawSequence(
						bufferGraphics,
						4,
						cursorX2 + accumulatedTicks -
								10 + cardWidth -
								6,
						cursorY2 + cameraX -
								4 + baseOffset -
								9, 0, 0, 0);

			}
			// Idle time only accumulates in states 2 and 41, and entering state 3 resets it.
			if (screenState == 2 || screenState == 41) {
				focusReset++;
			}
		}
	}

	/**
	 * Switches the croupier animation and records it in croupierAnim. Requests are ignored when the
	 * animation is unchanged, during the tutorial, or while animation 6 (slid out) is current and
	 * the request is not 7. Request 7 from state 6 starts a slide-in from frameCount -30. From any
	 * other state, 7 replays the current animation.
	 */
	public static void paintBonusIcon(byte newAnim) {
		if (newAnim != croupierAnim) {
			if (tutorialActive) {
				return;
			}
			if (newAnim != 7 &&
					croupierAnim == 6) {
				return;
			}
			croupierSprite.spriteIndex = -1;
			croupierSprite.groupIndex = -1;
			if (newAnim == 7) {
				if (croupierAnim == 6) {
					frameCount = -30;
					croupierAnim = newAnim;
					return;
				}
				newAnim = croupierAnim;
			}
			switch (newAnim) {
				default:
					break;
				case 1:
					playEffect(12);
					croupierSprite.setSequence(0);
					break;
				case 3:
					croupierSprite.setSequence(4);
					break;
				case 5:
					croupierSprite.setSequence(2);
					break;
				case 6:
					frameCount = 0;
					break;
				case 2:
					croupierSprite.setSequence(3);
					break;
				case 0:
					croupierSprite.setSequence(1);
					break;
			}
			croupierAnim = newAnim;
			// Marks that the croupier animation changed; paintVoidTimer clears this after
			// painting.
			ammoSlot = 1;
		}
	}

	/**
	 * Animation 6 slides the croupier out by 10 pixels a frame until -30. Animation 7 slides it
	 * back in to 0, then switches to idle animation 2. Animations 0, 1 and 5 return to 2 on their
	 * last frame, and 3 holds a still frame while armSprite is painted over it.
	 */
	public static void paintVoidTimer() {
		bufferGraphics.setClip(0, 0, 176, 220);
		if (screenState == 25) {
			paintBonusIcon((byte) 2);
			characterSprite.drawSequence(bufferGraphics, 2, 0, charIndex, 0, 0,
					0);
		} else {
			if (croupierAnim == 6) {
				if (frameCount <= -30) {
					frameCount = -30;
				} else {
					frameCount -= 10;
					characterSprite.drawSequence(bufferGraphics, 2, frameCount,
							charIndex, 0, 0, 0);
				}

			} else {
				if (croupierAnim == 7) {
					if (frameCount < 0) {
						frameCount += 10;
						characterSprite.drawSequence(bufferGraphics, 2, frameCount,
								charIndex, 0, 0, 0);
						return;
					} else {
						frameCount = 0;
						paintBonusIcon((byte) 2);
					}
				}

				if (croupierAnim == 1 || croupierAnim == 0) {
					if (croupierSprite.isFinished()) {
						paintBonusIcon((byte) 2);
						characterSprite.drawSequence(bufferGraphics, 2,
								0, charIndex, 0, 0, 0);
					} else {
						croupierSprite.draw(bufferGraphics);
					}
				} else if (croupierAnim == 5) {
					if (croupierSprite.isFinished()) {
						paintBonusIcon((byte) 2);
						characterSprite.drawSequence(bufferGraphics, 2,
								0, charIndex, 0, 0, 0);
					} else {
						croupierSprite.draw(bufferGraphics);
					}
				} else if (croupierAnim == 3) {
					if (croupierSprite.isFinished()) {
						characterSprite.drawCell(bufferGraphics, 4, 2,
								0, charIndex, 0, 0, 0);
					} else {
						croupierSprite.draw(bufferGraphics);
					}
					armSprite.draw(bufferGraphics);
				} else {
					croupierSprite.draw(bufferGraphics);
				}

				ammoSlot = 0;
			}
		}
	}

	public static void paintTipBox(int off) {
		bufferGraphics.setClip(55, 204, 105, 13);
		drawBackground();

		// Converts the score back into a card count. For example, if the per-card value is 30, a
		// score of 300 gives 10. The count is coloured by whether it is below, equal to or above
		// the dealCount target.
		int xx1 = score / (multipliers[betIndex] * power(10, themeIndex));
		if ((optionFlags & 8) != 0) {
			if (xx1 < dealCount) {
				mainFont.setPalette(5);
			} else if (xx1 == dealCount) {
				mainFont.setPalette(0);
			} else {
				mainFont.setPalette(4);
			}

			mainFont.drawText(bufferGraphics, xx1 +
							"", 68, 206,
					Graphics.RIGHT | Graphics.TOP);
		} else {
			mainFont.setPalette(0);
		}


		// Palette 3 is only forced for the score when the caller passes 3; otherwise the palette
		// left by the branch above applies.
		if (off == 3) {
			mainFont.setPalette(off);
		}

		mainFont.drawText(bufferGraphics, score +
				"", 155, 206, Graphics.RIGHT | Graphics.TOP);

		if ((optionFlags & 8) != 0) {
			mainFont.setPalette(0);
			mainFont.drawText(bufferGraphics, "/" + dealCount, 68, 206,
					Graphics.LEFT | Graphics.TOP);
		}

		jumpCount = 0;
	}


	/**
	 * Writes a cell's screen position into hpTotal (x) and coinTotal (y). For a tableau column, x
	 * = boardLeft + i * (cardWidth + columnGap) and y sits 8 pixels lower per card already in the
	 * column. Cells 74 to 77 form a row at foundationY. Any other cell maps to the single slot one
	 * card to the right of restX.
	 */
	static void computeCardPosition(int i) {
		if (i < boardLimit) {
			hpTotal = boardLeft + i *
					(cardWidth + columnGap);
			coinTotal = baseY +
					columnCounts[i] * 8;
			return;
		}
		if (i >= 74 && i <= 77) {
			hpTotal = restX + (i - 74) * (cardWidth + columnGap);
			coinTotal = foundationY;
			return;
		}
		hpTotal = restX +
				cardWidth + columnGap;
		coinTotal = bottomEdge;
	}

	/**
	 * Takes the top card of a cell into heldCards[0]. Cells below boardLimit are tableau columns;
	 * 74 to 77 are free cells, checked before the foundation range; 8 to 71 are foundations;
	 * anything else is the waste card at stockSize. The cell must not be empty, because each
	 * branch indexes count - 1.
	 */
	public static void removeCard(int cell) {
		if (cell >= boardLimit) {
			if (cell >= 74 && cell <= 77) {
				heldCards[0] = freeCells[cell -
						74][1];
				freeCells[cell -
						74][1] = 0;
				freeCells[cell -
						74][0] = 0;
				emptyColumns++;
				return;
			}
			if (cell >= 8 && cell < 72) {
				// Bits 4 and 5 of the cell pick the foundation. For example, cell 40 gives (40 &
				// 48) >> 4 = 2.
				int sc2 = (cell & 48) >> 4;
				int ifoundation2 = foundationCounts[sc2] - 1;
				heldCards[0] =
						foundations[sc2][ifoundation2][1];
				foundations[sc2][ifoundation2][0] = 0;
				foundations[sc2][ifoundation2][1] = 0;
				foundationCounts[sc2]--;
				score -= multipliers[betIndex] *
						power(10, themeIndex);
				jumpCount = 1;
				return;
			}
			heldCards[0] =
					wasteCards[stockSize][1];
			// Closes the gap by moving every later waste entry down one, then clears the
			// now-unused last slot.
			for (int k2 = stockSize; k2 < wasteCount -
					1; k2++) {
				wasteCards[k2][1] = wasteCards[k2 +
						1][1];
				wasteCards[k2][0] = wasteCards[k2 +
						1][0];
			}
			wasteCards[wasteCount - 1][1] = 0;
			wasteCards[wasteCount - 1][0] = 0;
			wasteCount--;
			updateStrikeTimer();
			return;
		}
		heldCards[0] = tableau[cell][columnCounts[cell] -
				1][1];
		tableau[cell][columnCounts[cell] - 1][0] = 0;
		tableau[cell][columnCounts[cell] - 1][1] = 0;
		columnCounts[cell]--;
		// During the step when animStep is 18, the column layout is recomputed after each removal.
		if (animStep == 18) {
			layoutColumn(cell);
		}
		if (columnCounts[cell] == 0) {
			emptyColumns++;
		}
	}

	/**
	 * Places heldCards[0] into a cell, mirroring removeCard's cell codes, except that cell 72
	 * means the waste and any unmatched code means a foundation. Foundations are chosen by the
	 * card's own bits 4 and 5 rather than by the cell.
	 */
	public static void addCard(int cell) {
		if (cell < boardLimit) {
			int num2 = columnCounts[cell] -
					1;
			// An empty column (count 0 gives num2 = -1) stops being empty, so the empty-slot count
			// drops.
			if (num2 < 0) {
				emptyColumns--;
			}
			tableau[cell][num2 + 1][0] = 3;
			tableau[cell][num2 + 1][1] =
					heldCards[0];
			columnCounts[cell]++;
			heldCards[0] = 0;
			return;
		}
		if (cell == 72) {
			wasteCount++;
			int k2 = wasteCount - 1;
			// shift the waste cards above the insertion point up by one
			while (k2 > stockSize) {
				if ((wasteCards[k2 - 1][0] &
						1) != 0) {
					wasteCards[k2][1] =
							wasteCards[k2 - 1][1];
					wasteCards[k2][0] =
							wasteCards[k2 - 1][0];
				}
				k2--;
			}

			elapsed = 1;

			wasteCards[k2][1] = heldCards[0];
			wasteCards[k2][0] = 3;
			return;
		}
		if (cell >= 74 && cell <= 77) {
			freeCells[cell - 74][0] = 3;
			freeCells[cell - 74][1] = heldCards[0];
			emptyColumns--;
			heldCards[0] = 0;
			return;
		}
		int sc = (heldCards[0] & 48) >> 4;
		byte cc = foundationCounts[sc];
		foundations[sc][cc][0] = 3;
		foundations[sc][cc][1] = heldCards[0];
		foundationCounts[sc]++;
		score += multipliers[betIndex] *
				power(10, themeIndex);
		// Only the step when animStep is 11 gives feedback: a sound, plus croupier animation 0, or
		// 5 once a foundation holds all 13 cards.
		if (animStep == 11) {
			playEffect(9);
			if (foundationCounts[sc] < 13) {
				paintBonusIcon((byte) 0);
			} else {
				paintBonusIcon((byte) 5);
			}

		}
		jumpCount = 1;
	}

	/**
	 * Plays one step of a single-card move per call, counting animStep down from 7. On step 7 the
	 * move is tried, autoMove(false) is consulted, and the move is undone. If that reports true,
	 * the card moves directly in steps 2 and 1. Otherwise steps 7 to 2 take the card off and put
	 * it back at source and target in turn before leaving it on the target.
	 */
	public static void updateMove() {
		if (animStep == 7) {
			removeCard(cursorCell);
			addCard(targetCell);
			needsRedraw2 = autoMove(false);
			removeCard(targetCell);
			addCard(cursorCell);
			if (needsRedraw2) {
				animStep = 2;
			}
		}
		if (!needsRedraw2) {
			switch (animStep) {
				default:
					break;
				// Step 7 falls through into step 5 so the card is also lifted from its source on
				// the first frame.
				case 7:
					optionsScreen.spriteIndex = -1;
					optionsScreen.setSequence(1);
					computeCardPosition(
							cursorCell);
					optionsScreen.setPosition(hpTotal, coinTotal);
					playEffect(9);
				case 5:
					removeCard(cursorCell);
					drawCount = cursorCell;
					break;
				case 6:
					addCard(cursorCell);
					drawCount = cursorCell;
					break;
				case 1:
					optionsScreen.spriteIndex = -1;
					optionsScreen.setSequence(0);
					optionsScreen
							.setPosition(
									bandY + (targetCell >> 4) * (cardWidth +
											columnGap),
									bottomEdge + 10);
					break;
				case 2:
					addCard(targetCell);
					drawCount = targetCell;
					break;
				case 3:
					removeCard(targetCell);
					drawCount = targetCell;
					break;
				case 4:
					optionsScreen
							.setPosition(
									bandY + (targetCell >> 4) * (cardWidth +
											columnGap),
									bottomEdge + 10);
					addCard(targetCell);
					drawCount = targetCell;
					break;
			}
		} else
			switch (animStep) {
				case 2:
					playEffect(9);
					removeCard(cursorCell);
					drawCount = cursorCell;
					break;
				case 1:
					addCard(targetCell);
					drawCount = targetCell;
					break;
			}

		// animPhase is forced to 0 during paintFrame so paintSoftKeys draws no cursor, then set
		// back to 1.
		if (animStep < 9) {
			animPhase = 0;
		}
		paintFrame();
		bufferGraphics.setClip(0, 0, 176, 220);
		pointerSprite.draw(bufferGraphics);
		if (!tutorialActive) {
			optionsScreen.draw(bufferGraphics);
		}
		animPhase = 1;
		animStep--;
	}

	/**
	 * Animates the selected cards flying to the stock at (147, 5). animStep 10 sets up, steps 9 to
	 * 3 move each card one seventh of the way, steps 2 and 1 do nothing, and 0 pushes the cards
	 * onto dealtFlags and scores them.
	 */
	public static void dealAnimation() {
		if (animStep == 10) {
			rangeStart = 147;
			rangeEnd = 5;
			if (!tutorialActive) {
				// The undo entry stores the first card's source, the source of the rest, and the
				// count. collectAnimation reads it back in that layout.
				moveHistory[historyIndex][0] =
						pickedPiles[0];
				moveHistory[historyIndex][1] =
						pickedPiles[1];
				moveHistory[historyIndex][2] =
						selectedCount;
				pushHistory();
			}
			for (byte k2 = 0; k2 < selectedCount; k2++) {
				takeCard(k2);
				paintFrame();
				pickedPiles[k2] = -1;
			}
			// cards fly from their start positions to the target in 7 steps
			for (int i2 = 0; i2 <
					selectedCount; i2++) {
				endX[i2] = startX[i2];
				endY[i2] = startY[i2];
				// Per-step deltas use integer division, so the last position can fall short. For
				// example, a start x of 60 gives (147 - 60) / 7 = 12, and after 7 steps x is 144.
				speedX[i2] =
						(rangeStart - startX[i2]) /
								7;
				speedY[i2] =
						(rangeEnd - startY[i2]) /
								7;
			}
			paintFrame();
		} else if (animStep > 2) {
			for (int i = 0; i <
					selectedCount; i++) {
				endX[i] += speedX[i];
				endY[i] += speedY[i];
			}
			paintFrame();
			for (int i = 0; i <
					selectedCount; i++) {
				drawCard((byte) (heldCards[i] - 1),
						endX[i],
						endY[i], false);
			}
		} else if (animStep == 0) {
			for (int i = 0; i <
					selectedCount; i++) {
				dealtFlags[stockCount++] =
						heldCards[i];
				score += multipliers[betIndex] *
						power(10, themeIndex);
			}
			playEffect(9);
			drawCount = 80;
			jumpCount = 1;
			paintFrame();
		}
		animStep--;
	}

	/**
	 * Reverses dealAnimation for the latest history entry over the same 10-step schedule: it pops
	 * the cards off dealtFlags, flies them back and drops them into their source cells, taking
	 * their points back.
	 */
	public static void collectAnimation() {
		if (animStep == 10) {

			paintFrame();

			rangeStart = 147;
			rangeEnd = 5;
			for (byte k2 = 0; k2 <
					moveHistory[historyIndex][2]; k2++) {
				byte cc = moveHistory[historyIndex][k2 == 0 ? 0 : 1];
				if (cc < boardLimit) {
					// Start points are rebuilt from the recorded cells. Tableau cells use offsets
					// derived from the column index and its current card count. Other cells use
					// the restX slot, shifted right by cardWidth + padOffset for the waste
					// cell 72.
					startX[k2] = 78 +
							cc * 12 -
							columnCounts[cc] * 12;
					startY[k2] =
							baseY + cc * 12 + columnCounts[cc] * 12;
				} else {
					startX[k2] =
							restX + (cc ==
									72 ? cardWidth + padOffset : 0);
					startY[k2] = bottomEdge;
				}
			}
			// cards fly back from the target to their start positions in 7 steps
			for (byte k2 = 0; k2 <
					moveHistory[historyIndex][2]; k2++) {
				// The last count entries on the dealtFlags stack are these cards. stockCount is
				// only lowered afterwards, so the indexes here stay relative to the old top.
				heldCards[k2] = dealtFlags[stockCount +
						k2 - moveHistory[historyIndex][2]];
				endX[k2] = rangeStart;
				endY[k2] = rangeEnd;
				speedX[k2] =
						(rangeStart - startX[k2]) /
								7;
				speedY[k2] =
						(rangeEnd - startY[k2]) /
								7;
			}
			stockCount -=
					moveHistory[historyIndex][2];
			drawCount = 80;

			paintFrame();



		} else if (animStep > 2) {
			for (int i2 = 0; i2 <
					moveHistory[historyIndex][2]; i2++) {
				endX[i2] -= speedX[i2];
				endY[i2] -= speedY[i2];
			}
			paintFrame();
			for (int i = 0; i <
					moveHistory[historyIndex][2]; i++) {
				drawCard((byte) (heldCards[i] - 1),
						endX[i],
						endY[i], false);
			}
		} else if (animStep == 0) {
			for (byte k2 = 0; k2 <
					moveHistory[historyIndex][2]; k2++) {
				dropCards(moveHistory[historyIndex][k2 == 0 ? 0 : 1], k2);
				paintFrame();
				score -= multipliers[betIndex] *
						power(10, themeIndex);
			}
			jumpCount = 1;
			paintFrame();
			// Clearing movingBack lets state 5 seed a fresh 5-step countdown next time.
			movingBack = false;
		}
		animStep--;
	}

    // ---- Members first written in slice GameCore.9.java ----

    /*
    * Implements the board rules, tutorial playback, resource loading and save setup for a card game,
    * all as static state on one canvas class. Each card byte keeps its rank in the low four bits and
    * its suit in bits 4–5. Each pile slot pairs a flag byte with a card byte. Pile codes below
    * boardLimit name tableau columns, and the code treats 72 and 73 as the two waste-pile positions.
    * Selection, drop and take methods change this shared state, then set drawCount and call
    * paintFrame or setState. runPendingAction steps a countdown in phase, and loadTutorial fills
    * the board and a script that advanceTutorial replays step by step.
    */


    /**
     * Returns true and queues event 23 only for an in-range, non-empty column whose top card lacks
     * flag bit 2. Outside paused mode it also records the column as both source and target of a
     * history entry, which undoMove later replays as a same-pile startMove.
     */
    public static boolean selectColumn(int column) {
        if (column < 0 || column >= boardLimit) {
            return false;
        }
        int top = columnCounts[column] - 1;
        if (top >= 0 && (tableau[column][top][0] & 2) != 2) {
            if (!tutorialActive) {
                moveHistory[historyIndex][0] = (byte) column;
                moveHistory[historyIndex][1] = (byte) column;
                pushHistory();
            }
            cursorColumn = column;
            setState((byte) 23);
            return true;
        }
        return false;
    }

    /**
     * Runs one step of a countdown sequence. Starting at phase 4, successive calls set cursorRow
     * to the column's top index (4), clear that slot's flags (3), paint (2), restore flag value 1
     * (1) and paint (0). After that phase goes negative and matches no case.
     */
    public static void runPendingAction() {
        switch (animStep) {
            case 0:
                paintFrame();
                break;
            case 1:
                if (!movingBack) {
                    tableau[cursorColumn][cursorRow][0] = 1;
                } else {
                    movingBack = false;
                    tableau[cursorColumn][cursorRow][0] = 1;
                    if (moveHistory[historyIndex][1] == moveHistory[historyIndex][0]
                            && moveHistory[historyIndex][0] != 72) {
                        undoMove();
                    }
                }
                drawCount = (byte) cursorColumn;
                paintFrame();
                drawCount = -1;
                break;
            case 2:
                paintFrame();
                break;
            case 3:
                tableau[cursorColumn][cursorRow][0] = 0;
                drawCount = (byte) cursorColumn;
                paintFrame();
                drawCount = -1;
                break;
            case 4:
                cursorRow = (byte) (columnCounts[cursorColumn] - 1);
                break;
        }
        animStep--;
    }

    /**
     * Piles below boardLimit clear bit 4 on the column's top card, code 73 clears it on
     * wasteCards[stockSize - 1] and any other code on wasteCards[stockSize]. In all cases the whole
     * selection count drops to zero, even if two cards were picked.
     */
    public static void releaseSelection(byte column) {
        if (column < boardLimit) {
            tableau[column][columnCounts[column] - 1][0] &= ~4;
            selectedCount = 0;
            pickedPiles[selectedCount] = -1;
            cardsDealt = true;
        } else {
            wasteCards[column == 73 ? stockSize - 1 : stockSize][0] &= ~4;
            selectedCount = 0;
            pickedPiles[selectedCount] = -1;
        }
        drawCount = column;
        paintFrame();
    }

    /**
     * Toggles the pick mark (bit 4) on a pile's top card, allowing at most two picks. Unpicking
     * the first of two moves the second pick's pile code and start coordinates into slot 0 so that
     * slot 0 always holds the older remaining pick.
     */
    public static void pickUpCard(byte column) {
        if (column < boardLimit) {
            if ((tableau[column][columnCounts[column] - 1][0] & 4) == 0) {
                if (selectedCount < 2) {
                    tableau[column][columnCounts[column] - 1][0] |= 4;
                    selectedCount++;
                    pickedPiles[selectedCount - 1] = column;
                    startX[selectedCount - 1] = cursorX2 - 5;
                    startY[selectedCount - 1] = cursorY2 - 7;
                }
            } else {
                tableau[column][columnCounts[column] - 1][0] &= ~4;
                selectedCount--;
                if (selectedCount > 0 && pickedPiles[0] == column) {
                    pickedPiles[0] = pickedPiles[1];
                    startX[0] = startX[1];
                    startY[0] = startY[1];
                }
                pickedPiles[selectedCount] = -1;
            }
            cardsDealt = true;
        } else {
            byte saved = autoFlag;
            // Code 73 is handled as 72 with autoFlag set, which reads the waste entry one below
            // stockSize and records 73 (column + 1) in pickedPiles.
            if (column == 73) {
                column = 72;
                autoFlag = 1;
            }
            if (autoFlag == 0) {
                // In this branch the waste card can be picked only if its occupied bit is set.
                if ((wasteCards[stockSize][0] & 1) != 0) {
                    if ((wasteCards[stockSize][0] & 4) == 0) {
                        if (selectedCount < 2) {
                            wasteCards[stockSize][0] |= 4;
                            selectedCount++;
                            pickedPiles[selectedCount - 1] = column;
                            startX[selectedCount - 1] = cursorX2 - 5;
                            startY[selectedCount - 1] = cursorY2 - 7;
                        }
                    } else {
                        wasteCards[stockSize][0] &= ~4;
                        selectedCount--;
                        if (selectedCount > 0 && pickedPiles[0] == column) {
                            pickedPiles[0] = pickedPiles[1];
                            startX[0] = startX[1];
                            startY[0] = startY[1];
                        }
                        pickedPiles[selectedCount] = -1;
                    }
                }
            } else {
                if ((wasteCards[stockSize - 1][0] & 4) == 0) {
                    if (selectedCount < 2) {
                        wasteCards[stockSize - 1][0] |= 4;
                        selectedCount++;
                        pickedPiles[selectedCount - 1] = (byte) (column + 1);
                        startX[selectedCount - 1] = cursorX2 - 5;
                        startY[selectedCount - 1] = cursorY2 - 7;
                    }
                } else {
                    wasteCards[stockSize - 1][0] &= ~4;
                    selectedCount--;
                    if (selectedCount > 0 && pickedPiles[0] == (byte) (column + 1)) {
                        pickedPiles[0] = pickedPiles[1];
                        startX[0] = startX[1];
                        startY[0] = startY[1];
                    }
                    pickedPiles[selectedCount] = -1;
                }
            }
        }
        drawCount = column;
        if (selectedCount == 1) {
            // A single pick of rank 13 counts as a match by itself. In paused mode, a step of type
            // 2 with operand 53 instead advances the tutorial.
            if (getTopRank(pickedPiles[0]) == 13) {
                resumeCamera = true;
                setState((byte) 24);
            } else if (tutorialActive
                    && mapData[tutorialStep][0] == 2
                    && mapData[tutorialStep][2] == 53) {
                advanceTutorial();
            }
        } else if (selectedCount == 2) {
            // Two selected cards form a pair when their ranks add up to 13
            if (getTopRank(pickedPiles[0]) + getTopRank(pickedPiles[1]) != 13) {
                // Example: ranks 6 and 7 sum to 13 and set resumeCamera, while 6 and 8 give 14 and
                // take the paintBonusIcon path. Event 24 is queued either way.
                paintBonusIcon((byte) 1);
            } else {
                resumeCamera = true;
            }
            setState((byte) 24);
        }
    }

    /**
     * Puts heldCards[heldIndex] on top of a column with flags 3, or inserts it into the waste
     * pile. The caller must make sure the column has a free row at columnCounts[column].
     */
    public static void dropCards(byte column, byte heldIndex) {
        if (column < boardLimit) {
            tableau[column][columnCounts[column]][1] = heldCards[heldIndex];
            tableau[column][columnCounts[column]][0] = 3;
            columnCounts[column]++;
            cardsDealt = true;
        } else {
            wasteCount++;
            int j;
            // Shifts occupied entries up one place to open a gap at stockSize. Example: wasteCount
            // 3 and stockSize 1 make wasteCount 4, copy entry 2 to 3 and entry 1 to 2, and then
            // insert the card at index 1.
            for (j = wasteCount - 1; j > stockSize; j--) {
                if ((wasteCards[j - 1][0] & 1) != 0) {
                    wasteCards[j][1] = wasteCards[j - 1][1];
                    wasteCards[j][0] = wasteCards[j - 1][0];
                }
            }
            wasteCards[j][1] = heldCards[heldIndex];
            wasteCards[j][0] = 3;
            // Inserting through 73 lands the card below the moved position, so stockSize steps up
            // to keep pointing at the same card.
            if (column == 73) {
                stockSize++;
            }
            elapsed = 1;
            if (stockSize == wasteCount) {
                elapsed = 0;
            }
        }
        if (column == 73) {
            column--;
        }
        drawCount = column;
    }

    /**
     * Moves the top card of the pile at pickedPiles[slot] into heldCards[slot] and empties its
     * old place. For a column it clears the top slot. For the waste it closes the gap by shifting
     * later entries down one and zeroing the last one.
     */
    public static void takeCard(byte slot) {
        byte col = pickedPiles[slot];
        if (col < boardLimit) {
            heldCards[slot] = tableau[col][columnCounts[col] - 1][1];
            tableau[col][columnCounts[col] - 1][0] = 0;
            tableau[col][columnCounts[col] - 1][1] = 0;
            columnCounts[col]--;
            cellRedrawPending = true;
        } else {
            // Code 72 takes the card at stockSize, while 73 takes the one just below it and then
            // lowers stockSize so the position still refers to the same remaining card.
            byte start = col == 72 ? stockSize : (byte) (stockSize - 1);
            heldCards[slot] = wasteCards[start][1];
            for (int i = start; i < wasteCount - 1; i++) {
                wasteCards[i][1] = wasteCards[i + 1][1];
                wasteCards[i][0] = wasteCards[i + 1][0];
            }
            wasteCards[wasteCount - 1][1] = 0;
            wasteCards[wasteCount - 1][0] = 0;
            wasteCount--;
            if (col == 73) {
                stockSize--;
            }
            updateStrikeTimer();
        }
        // Code 73 is folded to 72 before it is used as the redraw target, the same as in
        // dropCards.
        if (col == 73) {
            col--;
        }
        drawCount = col;
    }

    /**
     * Returns true only when no rank-13 card or rank-sum-13 pair is available among the waste card
     * at stockSize and the considered top cards of columns 0..6. By precedence, the first test
     * rejects any nonzero stockSize, and also a non-empty waste unless attemptsLeft is 2.
     */
    public static boolean canAutoComplete() {
        if (stockSize != 0 || attemptsLeft != 2 && wasteCount != 0) {
            return false;
        }
        if ((wasteCards[stockSize][1] & 0xF) == 13) {
            return false;
        }
        // Short cut: if columns 6 and 7 each hold one card, column 7's card is not rank 13, and
        // the earlier tests have passed, the result is true without scanning.
        if (columnCounts[7] == 1
                && columnCounts[6] == 1
                && (tableau[7][columnCounts[7] - 1][1] & 0xF) != 13
                && stockSize == 0) {
            return true;
        }
        for (int i = 0; i < 7; i++) {
            // A column counts only if it is non-empty and is either column 6 or holds more cards
            // than the column to its right.
            if (columnCounts[i] > 0 && (i == 6 || columnCounts[i] > columnCounts[i + 1] || i == 6)) {
                // Example: a column top of rank 4 with a waste card of rank 9 gives 13, so a pair
                // exists and the result is false.
                if ((tableau[i][columnCounts[i] - 1][1] & 0xF) + (wasteCards[stockSize][1] & 0xF) == 13
                        || (tableau[i][columnCounts[i] - 1][1] & 0xF) == 13) {
                    return false;
                }
                if (i != 6) {
                    // Checks every later qualifying column against column i, so each pair of
                    // columns is tested once.
                    for (int j = i + 1; j < 7; j++) {
                        if (columnCounts[j] > 0
                                && (j == 6 || columnCounts[j] > columnCounts[j + 1] || j == 6)
                                && (tableau[i][columnCounts[i] - 1][1] & 0xF)
                                + (tableau[j][columnCounts[j] - 1][1] & 0xF)
                                == 13) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    public static boolean isBoardCleared() {
        for (byte i = 0; i < 7; i++) {
            if (columnCounts[i] != 0) {
                return false;
            }
        }
        if (wasteCount != 0) {
            return false;
        }
        return true;
    }

    /**
     * Returns the low-nibble rank of a pile's top card. It expects a non-empty column, or for 73 a
     * stockSize of at least 1, because no bounds are checked.
     */
    public static int getTopRank(int column) {
        if (column < boardLimit) {
            return tableau[column][columnCounts[column] - 1][1] & 0xF;
        } else if (column == 72) {
            return wasteCards[stockSize][1] & 0xF;
        } else {
            return wasteCards[stockSize - 1][1] & 0xF;
        }
    }

    /**
     * Looks for one legal move and returns true at the first one found. Only when doMove is set
     * does it act. With gameMode 9, a column top that is occupied but lacks bit 2 gets flags 3
     * first. After that come column-to-foundation moves, then the waste card (scheme 9) or the
     * free cells (scheme 11).
     */
    public static boolean autoMove(boolean doMove) {
        if (gameMode == 9) {
            for (byte col = 0; col < boardLimit; col++) {
                if (columnCounts[col] > 0
                        && (tableau[col][columnCounts[col] - 1][0] & 2) == 0
                        && (tableau[col][columnCounts[col] - 1][0] & 1) != 0
                        && doMove) {
                    tableau[col][columnCounts[col] - 1][0] = 3;
                    drawCount = col;
                    paintFrame();
                    autoMoved = true;
                    if (tutorialActive) {
                        advanceTutorial();
                    }
                    return true;
                }
            }
        }
        for (byte col = 0; col < boardLimit; col++) {
            if (columnCounts[col] == 0) {
                continue;
            }
            // The suit comes from bits 4–5. An empty foundation accepts only rank 1, and otherwise
            // the card byte must be exactly the foundation top plus one, meaning same suit and
            // next rank. For example, top 0x23 accepts 0x24.
            int suit = (tableau[col][columnCounts[col] - 1][1] & 48) >> 4;
            int topIdx = foundationCounts[suit] - 1;
            boolean canMove = false;
            if (topIdx < 0) {
                if ((tableau[col][columnCounts[col] - 1][1] & 0xF) == 1) {
                    canMove = true;
                }
            } else if (tableau[col][columnCounts[col] - 1][1] == foundations[suit][topIdx][1] + 1) {
                canMove = true;
            }
            // Outside paused mode, a non-ace moves only when the suits at (suit + 1) % 4 and (suit
            // + 3) % 4 each hold at least topIdx cards. For example, a foundation with 5 cards
            // (topIdx 4) needs both of those suits to hold 4 or more.
            if (canMove
                    && (tutorialActive
                    || topIdx < 0
                    || foundationCounts[(suit + 1) % 4] >= topIdx
                    && foundationCounts[(suit + 3) % 4] >= topIdx)) {
                if (doMove) {
                    backupIndex = cursorCell;
                    // The target is encoded as suit × 16 + 8, and the source pile goes into
                    // cursorCell, with the previous cursorCell saved in backupIndex before event
                    // 31 is queued.
                    targetCell = (byte) ((suit << 4) + 8);
                    cursorCell = col;
                    setState((byte) 31);
                }
                return true;
            }
        }
        if (gameMode == 9) {
            if (stockSize < 24 && stockSize >= 0) {
                int suit = (wasteCards[stockSize][1] & 48) >> 4;
                int topIdx = foundationCounts[suit] - 1;
                // By operator precedence, an ace on an empty foundation always qualifies, and the
                // neighbour-suit counts are checked only for the next-rank case.
                if ((topIdx < 0 && (wasteCards[stockSize][1] & 0xF) == 1)
                        || (topIdx >= 0
                        && wasteCards[stockSize][1] == foundations[suit][topIdx][1] + 1)
                        && foundationCounts[(suit + 1) % 4] >= topIdx
                        && foundationCounts[(suit + 3) % 4] >= topIdx) {
                    if (doMove) {
                        backupIndex = cursorCell;
                        targetCell = (byte) ((suit << 4) + 8);
                        cursorCell = 72;
                        setState((byte) 31);
                    }
                    return true;
                }
            }
        } else if (gameMode == 11) {
            for (byte col = 0; col < 4; col++) {
                if ((freeCells[col][0] & 1) != 0) {
                    int suit = (freeCells[col][1] & 48) >> 4;
                    int topIdx = foundationCounts[suit] - 1;
                    // Uses the same precedence as the waste test: aces go straight up, and
                    // next-rank cards also need the neighbouring suits' counts.
                    if ((topIdx < 0 && ((freeCells[col][1] & 0xF) == 1))
                            || (topIdx >= 0
                            && freeCells[col][1] == foundations[suit][topIdx][1] + 1)
                            && foundationCounts[(suit + 1) % 4] >= topIdx
                            && foundationCounts[(suit + 3) % 4] >= topIdx) {
                        if (doMove) {
                            backupIndex = cursorCell;
                            targetCell = (byte) ((suit << 4) + 8);
                            cursorCell = (byte) (74 + col);
                            setState((byte) 31);
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True only when stockSize is 0 and no non-empty column's top rank is one above or one below
     * the rank of the first waste card.
     */
    public static boolean isWasteStuck() {
        if (stockSize != 0) {
            return false;
        }
        for (int i = 0; i < boardLimit; i++) {
            if (columnCounts[i] > 0 && ((tableau[i][columnCounts[i] - 1][1] & 0xF) == (wasteCards[stockSize][1] & 0xF) + 1 || (tableau[i][columnCounts[i] - 1][1] & 0xF) == (wasteCards[stockSize][1] & 0xF) - 1)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tests the column at cursorCell, which must be non-empty, against the waste card at
     * stockSize. Ranks must differ by exactly one, for example 7 on 6 or 8, and the result is
     * false when stockSize has reached wasteCount.
     */
    public static boolean isWasteMatchable() {
        if (stockSize == wasteCount) {
            return false;
        }
        if ((tableau[cursorCell][columnCounts[cursorCell] - 1][1] & 0xF) != (wasteCards[stockSize][1] & 0xF) + 1
                && (tableau[cursorCell][columnCounts[cursorCell] - 1][1] & 0xF) != (wasteCards[stockSize][1] & 0xF) - 1) {
            return false;
        }
        return true;
    }

    /**
     * Stores the delay in countdown and then branches on whether source and target are the same.
     * Different piles either queue event 27 (gameMode 12) or start a drag. The same pile either
     * refocuses the waste cursor (code 72) or reselects a column via event 23.
     */
    public static void startMove(byte source, byte target, byte delay) {
        cardsToMove = delay;
        if (source != target) {
            if (gameMode == 12) {
                setState((byte) 27);
            } else {
                nextTarget = target;
                targetCell = source;
                autoFlag = 0;
                heldCount = 0;
                dragging = true;
                updateCursorPosition(hoverTarget);
            }
        } else {
            targetCell = target;
            if (targetCell == 72) {
                // With gameMode 12, an existing pick on the waste is toggled off through
                // pickUpCard before the cursor moves.
                if (gameMode == 12 && pickedPiles[0] == 72) {
                    pickUpCard(pickedPiles[0]);
                }
                autoFlag = 0;
                targetCell = 72;
                updateCursorPosition(hoverTarget);
                return;
            }
            cursorColumn = targetCell;
            levelDone = false;
            setState((byte) 23);
        }
    }

    /**
     * Clearing levelDone here re-enables undoMove, which refuses to run while the flag is set.
     * So each recorded move allows at most one undo, and hintsUsed is capped at 1.
     */
    public static void pushHistory() {
        historyIndex = (byte) (++historyIndex % 1);
        if (++hintsUsed > 1) {
            hintsUsed = 1;
        }
        levelDone = false;
        autoMoved = false;
    }

    /**
     * Does nothing when no history is counted or an undo already ran since the last pushHistory.
     * Otherwise it marks the board changed, restores the flag of a column top changed by autoMove,
     * drops any gameMode 12 pick, and replays the entry with its source and target swapped.
     */
    public static void undoMove() {
        if (hintsUsed == 0 || levelDone) {
            return;
        }
        hintsUsed--;
        if (--historyIndex < 0) {
            historyIndex = 0;
        }
        movingBack = true;
        levelDone = true;
        if (autoMoved) {
            if (moveHistory[historyIndex][0] < boardLimit
                    && columnCounts[moveHistory[historyIndex][0]] > 0) {
                tableau[moveHistory[historyIndex][0]][columnCounts[moveHistory[historyIndex][0]] - 1][0] = 1;
                drawCount = moveHistory[historyIndex][0];
            }
            autoMoved = false;
        }
        if (gameMode == 12 && selectedCount != 0) {
            releaseSelection(pickedPiles[0]);
        }
        startMove(moveHistory[historyIndex][1],
                moveHistory[historyIndex][0],
                moveHistory[historyIndex][2]);
    }

    /**
     * Drops the in-game sprite references so the garbage collector can reclaim them, and sets
     * drawMode to 1. Menu sprites, betImage, digitSprite and hudSprite are left untouched.
     */
    public static void releaseImages() {
        arrowSprite = null;
        pointerSprite = null;
        cardIcons = null;
        backgroundImage = null;
        croupierSprite = null;
        characterSprite = null;
        armSprite = null;
        backdropSprite = null;
        backSprite = null;
        cardRenderer = null;
        optionsScreen = null;
        particleImage = null;
        cardSprite = null;
        coinAnim = null;
        drawMode = 1;
        System.gc();
    }

    /**
     * Loads one group of sprites per stage number and sets drawMode to 0 afterwards, even for
     * numbers that match no case.
     */
    public static void loadStageImages(int stage) {
        switch (stage) {
            case 1:
                betImage = new SpriteSheet();
                betImage.loadSheet("/Resources/bet", true, false);
                break;
            case 2:
                // coinAnim wraps the cardSprite reference held at this moment, so it sees a
                // sheet only if stage 3 has already loaded one.
                coinAnim = new AnimationPlayer(cardSprite);
                break;
            case 3:
                cardSprite = new SpriteSheet();
                cardSprite.loadSheet("/Resources/new_cardset", true, false);
                cardSprite.cacheImages(0, 0, -1, -1);
                break;
            case 4:
                particleImage = new SpriteSheet();
                particleImage.loadSheet("/Resources/particles", true, false);
                particleImage.cacheImages(0, 0, -1, -1);
                optionsScreen = new AnimationPlayer(particleImage);
                break;
            case 5:
                backSprite = new SpriteSheet();
                backSprite.loadSheet("/Resources/ingame_menu", true, false);
                cardRenderer = new SpriteSheet();
                cardRenderer.loadSheet("/Resources/zoomin", true, false);
                break;
            case 6:
                if (!tutorialActive) {
                    characterSprite = new SpriteSheet();
                    characterSprite.loadSheet("/Resources/croupier" + themeIndex, true, false);
                    // Example: themeIndex 0 gives a y of 220 − 83 = 137. The arm animation is
                    // placed at x 15 on the same y.
                    charIndex = 220 - croupierOffsets[themeIndex];
                    croupierSprite = new AnimationPlayer(characterSprite);
                    croupierSprite.setPosition(0, charIndex);
                    backdropSprite = new SpriteSheet();
                    backdropSprite.loadSheet("/Resources/zzz", true, false);
                    armSprite = new AnimationPlayer(backdropSprite);
                    armSprite.spriteIndex = -1;
                    armSprite.groupIndex = -1;
                    armSprite.setSequence(0);
                    armSprite.setPosition(15, charIndex);
                }
                break;
            case 7:
                backgroundImage = new SpriteSheet();
                backgroundImage.loadSheet("/Resources/backgrounds", true, false);
                backgroundImage.setPalette(themeIndex);
                break;
            case 8:
                arrowSprite = new SpriteSheet("/Resources/dialog_arrow");
                cardIcons = new SpriteSheet();
                cardIcons.loadSheet("/Resources/hand", true, false);
                pointerSprite = new AnimationPlayer(cardIcons);
                break;
        }
        drawMode = 0;
    }

    /**
     * Loads the game-select screen sprites and draws part of the splash sheet onto backGraphics2.
     * Any exception skips the remaining loads, and the handler increments phase after running the
     * garbage collector.
     */
    public static void loadMenuImages() {
        try {
            fontPanel = new SpriteSheet();
            fontPanel.loadSheet("/Resources/selectgame", true, false);
            animA = new AnimationPlayer(fontPanel);
            animA.spriteIndex = -1;
            animA.setPosition(82, 25);
            casinoFrame = new SpriteSheet();
            casinoFrame.loadSheet("/Resources/casino_bkg", true, false);
            casinoIconsImage = new SpriteSheet();
            casinoIconsImage.loadSheet("/Resources/casinoicons", true, false);
            for (int i = 0; i < 4; i++) {
                casinoImages[i] = new SpriteSheet();
                casinoImages[i].loadSheet("/Resources/casino" + i, true, false);
            }
            // The splash sheet is reused if it is still held from before and is loaded only when
            // absent.
            if (hudSprite == null) {
                hudSprite = new SpriteSheet();
                hudSprite.loadSheet("/Resources/splash", true, false);
            }
            if (hudSprite != null) {
                hudSprite.drawSequence(backGraphics2, 0, 80, 80, 0, 0, 0);
            }
        } catch (Exception ex) {
            System.gc();
            animStep++;
        }
    }

    /**
     * Releases every reference that loadMenuImages sets, including the splash sheet, so the next
     * loadMenuImages call reloads it.
     */
    public static void unloadMenuImages() {
        animA = null;
        fontPanel = null;
        casinoFrame = null;
        casinoIconsImage = null;
        hudSprite = null;
        for (int i = 0; i < 4; i++) {
            casinoImages[i] = null;
        }
        System.gc();
    }

    /**
     * Sets up the board for a tutorial script: the script fills the columns and the waste, so
     * every column, foundation, free cell and waste slot is emptied first.
     */
    public static void initTutorial() {
        boardLimit = 8;
        clearBoard();
    }

    /**
     * Reads a scripted deal from the resource named by name plus ".tut", at most 10000 bytes, and
     * rebuilds the columns, waste pile and step list from it, resetting the step cursor to 0.
     */
    public static void loadTutorial(String name) {
        byte[] data = null;
        int maxSize = 10000;
        try {
            InputStream stream = name.getClass().getResourceAsStream(name + ".tut");
            data = new byte[maxSize];
            int got = 0, n;
            while (got < maxSize && (n = stream.read(data, got, maxSize - got)) > 0) {
                got += n;
            }
            stream.close();
        } catch (Exception ex) {
        }
        digitSprite = new SpriteSheet();
        digitSprite.loadSheet("/Resources/tutorial", true, false);
        // Layout: each column's size and cards, then the waste pile, then the scripted steps
        int pos = 0;
        // Eight column blocks are read, each a count byte followed by that many card bytes. Every
        // slot gets flag 1, plus bit 2 on every card, or with gameMode 9 only on the last card.
        for (int i = 0; i < 8; i++) {
            columnCounts[i] = data[pos++];
            for (int j = 0; j < columnCounts[i]; j++) {
                tableau[i][j][1] = data[pos++];
                tableau[i][j][0] = 1;
                if (gameMode == 9) {
                    if (j == columnCounts[i] - 1) {
                        tableau[i][j][0] |= 2;
                    }
                } else {
                    tableau[i][j][0] |= 2;
                }
            }
        }
        wasteCount = data[pos++];
        // The waste position starts past the last card, so stockSize equals wasteCount after
        // loading.
        stockSize = wasteCount;
        for (int i = 0; i < wasteCount; i++) {
            wasteCards[i][1] = data[pos++];
            wasteCards[i][0] = 1;
        }
        stepCount = data[pos++];
        mapData = new byte[stepCount][5];
        tutorialStep = 0;
        // Each step begins with a type byte. Type 0 is followed by four operand bytes and any
        // other type by two, stored from index 1. For example, a type 0 step takes five bytes in
        // all and fills mapData[i][1..4].
        for (int i = 0; i < stepCount; i++) {
            mapData[i][0] = data[pos++];
            int j = mapData[i][0] == 0 ? 4 : 2;
            for (int k = 0; k < j; k++) {
                mapData[i][k + 1] = data[pos++];
            }
        }
        endTurnFlag = true;
    }

    /**
     * Moves to the next script step. At the end it plays effect 14 and queues event 28. Type 0
     * replays a move with [2], [3] and [4] as source, target and delay. Type 4 sets flags 3 on
     * column [2]'s top card and recurses at once. Any other type sets screenState to 2.
     */
    public static void advanceTutorial() {
        endTurnFlag = true;
        tutorialStep++;
        if (tutorialStep == stepCount) {
            playEffect(14);
            setState((byte) 28);
        } else {
            if (mapData[tutorialStep][0] == 0) {
                fireHeld = true;
                startMove(mapData[tutorialStep][2],
                        mapData[tutorialStep][3],
                        mapData[tutorialStep][4]);
            } else if (mapData[tutorialStep][0] == 4) {
                byte col = mapData[tutorialStep][2];
                tableau[col][columnCounts[col] - 1][0] = 3;
                drawCount = (byte) col;
                paintFrame();
                advanceTutorial();
            } else {
                screenState = 2;
            }
        }
    }

    /**
     * The filled width is (136 / max) × filled with integer division. For example, max 10 and
     * filled 5 give 13 × 5 = 65 one-pixel lines from x 20, shading from green 119 upward. A max of
     * 0 throws ArithmeticException.
     */
    public static void drawProgressBar(Graphics graphics, int filled, int max, int y) {
        graphics.setColor(16777215);
        int width = 136;
        for (int px = 0; px < width / max * filled; px++) {
            graphics.setColor(255, 119 + px, 0);
            graphics.drawLine(20 + px, y, 20 + px, y + 7);
        }
    }

    /**
     * Allocates the four record buffers and opens the store, creating it if needed. On a fresh
     * store it adds records in the order 22, 600, 600 and 52 bytes, which receive IDs 1 to 4, and
     * it unlocks all four slots. Any exception is swallowed, so recordStore may stay null.
     */
    public static void loadRecords() {
        saveData = new byte[22];
        cacheBuf = new byte[52];
        gamesRecord = new byte[600];
        backupBuffer = new byte[600];
        try {
            recordStore = RecordStore.openRecordStore("PlatinumSolitaire.sav", true);
            // First run: create the default records
            if (recordStore.getNumRecords() == 0) {
                // The record is added first so that ID 1 exists, and setRecord then overwrites it
                // with the defaults written just below.
                recordStore.addRecord(saveData, 0, saveData.length);
                for (int i = 0; i < saveData.length; i++) {
                    saveData[i] = 0;
                }
                saveData[0] = 0x79;
                saveData[1] = 0x64;
                saveData[8] = 1;
                recordStore.setRecord(1, saveData, 0, saveData.length);
                recordStore.addRecord(gamesRecord, 0, gamesRecord.length);
                recordStore.setRecord(2, gamesRecord, 0, gamesRecord.length);
                recordStore.addRecord(backupBuffer, 0, backupBuffer.length);
                recordStore.setRecord(3, backupBuffer, 0, backupBuffer.length);
                recordStore.addRecord(cacheBuf, 0, cacheBuf.length);
                for (int i = 0; i < cacheBuf.length; i++) {
                    cacheBuf[i] = 0;
                }
                recordStore.setRecord(4, cacheBuf, 0, cacheBuf.length);
                for (int i = 0; i < 4; i++) {
                    slotUnlocked[i] = true;
                }
            }
        } catch (Exception ex) {
        }
    }

    // ---- Members first written in slice GameCore.10.java ----

    /*
    * Saves and restores the game's static state in an RMS record store, and draws the card under the
    * cursor. saveGameRecords packs fields into byte buffers chosen by a flag bitmask: 1 goes to
    * record 1, 4 to record 2, 8 to record 3 (same layout as 2), and 2 to record 4. loadGameRecords
    * reads each record back in exactly the same field order, so any change to one method's layout
    * must be mirrored in the other. All state is shared static fields, and recordStore and the
    * buffers must exist before either call. updateTimer ticks a seconds counter from the wall clock,
    * and drawCursorCard uses getCursorCard's card code to paint a face or back through cardRenderer
    * onto bufferGraphics.
    */

    /**
     * Does what destroyApp skips while a platform request is pending: saves as its unconditional
     * branch would, then stops the sound.
     */
    public static void prepareForExit() {
        if (screenState == 2) {
            if (subState == 0) {
                saveGameRecords((optionFlags & 8) != 0 ? (byte) 5 : (byte) 9);
            } else {
                saveGameRecords((byte) 1);
            }
        }
        stopTrack(currentPlayer, true);
    }

    /**
    * Main engine, MIDP GameCanvas
    */


	//save in RMS
	public static void saveGameRecords(byte flags) {
		int pos = 0;
		// While paused, nothing is written and the store is not reopened either.
		if (tutorialActive) {
			return;
		}
		if ((flags & 1) != 0) {
			// For example, money 5 without autoPlay is saved as 100; money 300 is saved as bytes
			// 0x2C, 0x01, 0, 0, low byte first.
			long money2 = money;
			if (money2 < 10 && !autoPlay) {
				money2 = 100;
			}
			saveData[pos++] = optionFlags;
			for (int i = 0; i < 4; i++) {
				saveData[pos++] = (byte) (money2 & 0xFF);
				money2 >>= 8;
			}
			saveData[pos++] = cursorX;
			saveData[pos++] = autoPlay ? (byte) 1 : (byte) 0;
			saveData[pos++] = autoMove ? (byte) 1 : (byte) 0;
			for (int i = 0; i < 4; i++) {
				saveData[pos++] = cellLocks[i] ? (byte) 1 : (byte) 0;
			}
			saveData[pos++] = unlockedLevel;
			for (int i = 0; i < 4; i++) {
				saveData[pos++] = faceUpFlags[i] ? (byte) 1 : (byte) 0;
			}
			for (int i = 0; i < 4; i++) {
				// The negation makes a locked slot store 1; loadGameRecords undoes it by testing
				// for 0.
				saveData[pos++] = !slotUnlocked[i] ? (byte) 1 : (byte) 0;
			}
			try {
				// Write errors are swallowed, so a failed save leaves the old record in place
				// without any signal.
				recordStore.setRecord(1, saveData, 0, saveData.length);
			} catch (Exception ignored) {
			}
		}
		if ((flags & 4) != 0) {
			gamesRecord[pos++] = gameVersion;
			gamesRecord[pos++] = gameMode;
			gamesRecord[pos++] = themeIndex;
			gamesRecord[pos++] = attemptsLeft;
			// Each column is written as its card count followed by a (code, flags) byte pair per
			// card. Only boardLimit columns are written, and load recomputes that count from
			// gameMode, so the two must agree.
			for (int col = 0; col < boardLimit; col++) {
				gamesRecord[pos++] = columnCounts[col];
				for (int card = 0; card < columnCounts[col]; card++) {
					gamesRecord[pos++] = tableau[col][card][1];
					gamesRecord[pos++] = tableau[col][card][0];
				}
			}
			for (int col = 0; col < 4; col++) {
				gamesRecord[pos++] = foundationCounts[col];
				for (int card = 0; card < foundationCounts[col]; card++) {
					gamesRecord[pos++] = foundations[col][card][1];
					gamesRecord[pos++] = foundations[col][card][0];
				}
			}
			gamesRecord[pos++] = stockSize;
			gamesRecord[pos++] = wasteCount;
			gamesRecord[pos++] = autoFlag;
			for (int i = 0; i < wasteCount; i++) {
				gamesRecord[pos++] = wasteCards[i][1];
				gamesRecord[pos++] = wasteCards[i][0];
			}
			for (int i = 0; i < 4; i++) {
				gamesRecord[pos++] = freeCells[i][1];
				gamesRecord[pos++] = freeCells[i][0];
			}
			gamesRecord[pos++] = stockCount;
			// One byte per stock entry follows the count, so a load reads exactly stockCount bytes
			// back.
			for (int i = 0; i < stockCount; i++) {
				gamesRecord[pos++] = dealtFlags[i];
			}
			// Only row 0 of moveHistory is persisted, as three bytes.
			for (int m = 0; m < 1; m++) {
				for (int n = 0; n < 3; n++) {
					gamesRecord[pos++] = moveHistory[m][n];
				}
			}
			gamesRecord[pos++] = historyIndex;
			gamesRecord[pos++] = hintsUsed;
			gamesRecord[pos++] = betIndex;
			long score2 = score;
			for (int i = 0; i < 4; i++) {
				gamesRecord[pos++] = (byte) (score2 & 0xFF);
				score2 >>= 8;
			}
			gamesRecord[pos++] = levelDone ? (byte) 1 : (byte) 0;
			// cursorX2 keeps all four bytes, but cursorY2 and elapsed keep only their low byte.
			// For example, an elapsed value of 300 is stored and read back as 44.
			int cursorXPos = cursorX2;
			for (int i = 0; i < 4; i++) {
				gamesRecord[pos++] = (byte) (cursorXPos & 0xFF);
				cursorXPos >>= 8;
			}
			gamesRecord[pos++] = (byte) cursorY2;
			gamesRecord[pos++] = (byte) elapsed;
			gamesRecord[pos++] = emptyColumns;
			gamesRecord[pos++] = selectedCount;
			for (int i = 0; i < 2; i++) {
				gamesRecord[pos++] = pickedPiles[i];
			}
			gamesRecord[pos++] = cursorCell;
			gamesRecord[pos++] = targetCell;
			gamesRecord[pos++] = hoverTarget;
			gamesRecord[pos++] = heldCount;
			for (int i = 0; i < heldCount; i++) {
				gamesRecord[pos++] = heldCards[i];
			}
			try {
				recordStore.setRecord(2, gamesRecord, 0, gamesRecord.length);
			} catch (Exception ignored) {
			}
		}
		// Record 3 uses the same field order as record 2, so both blocks must be edited together.
		if ((flags & 8) != 0) {
			backupBuffer[pos++] = gameVersion;
			backupBuffer[pos++] = gameMode;
			backupBuffer[pos++] = themeIndex;
			backupBuffer[pos++] = attemptsLeft;
			for (int col = 0; col < boardLimit; col++) {
				backupBuffer[pos++] = columnCounts[col];
				for (int card = 0; card < columnCounts[col]; card++) {
					backupBuffer[pos++] = tableau[col][card][1];
					backupBuffer[pos++] = tableau[col][card][0];
				}
			}
			for (int col = 0; col < 4; col++) {
				backupBuffer[pos++] = foundationCounts[col];
				for (int card = 0; card < foundationCounts[col]; card++) {
					backupBuffer[pos++] = foundations[col][card][1];
					backupBuffer[pos++] = foundations[col][card][0];
				}
			}
			backupBuffer[pos++] = stockSize;
			backupBuffer[pos++] = wasteCount;
			backupBuffer[pos++] = autoFlag;
			for (int i = 0; i < wasteCount; i++) {
				backupBuffer[pos++] = wasteCards[i][1];
				backupBuffer[pos++] = wasteCards[i][0];
			}
			for (int i = 0; i < 4; i++) {
				backupBuffer[pos++] = freeCells[i][1];
				backupBuffer[pos++] = freeCells[i][0];
			}
			backupBuffer[pos++] = stockCount;
			for (int i = 0; i < stockCount; i++) {
				backupBuffer[pos++] = dealtFlags[i];
			}
			for (int m = 0; m < 1; m++) {
				for (int n = 0; n < 3; n++) {
					backupBuffer[pos++] = moveHistory[m][n];
				}
			}
			backupBuffer[pos++] = historyIndex;
			backupBuffer[pos++] = hintsUsed;
			backupBuffer[pos++] = betIndex;
			long score2 = score;
			for (int i = 0; i < 4; i++) {
				backupBuffer[pos++] = (byte) (score2 & 0xFF);
				score2 >>= 8;
			}
			backupBuffer[pos++] = levelDone ? (byte) 1 : (byte) 0;
			int cursorXPos = cursorX2;
			for (int i = 0; i < 4; i++) {
				backupBuffer[pos++] = (byte) (cursorXPos & 0xFF);
				cursorXPos >>= 8;
			}
			backupBuffer[pos++] = (byte) cursorY2;
			backupBuffer[pos++] = (byte) elapsed;
			backupBuffer[pos++] = emptyColumns;
			backupBuffer[pos++] = selectedCount;
			for (int i = 0; i < 2; i++) {
				backupBuffer[pos++] = pickedPiles[i];
			}
			backupBuffer[pos++] = cursorCell;
			backupBuffer[pos++] = targetCell;
			backupBuffer[pos++] = hoverTarget;
			backupBuffer[pos++] = heldCount;
			for (int i = 0; i < heldCount; i++) {
				backupBuffer[pos++] = heldCards[i];
			}

			try {
				recordStore.setRecord(3, backupBuffer, 0, backupBuffer.length);
			} catch (Exception ignored) {
			}
		}
		// Record 4 holds bestScores, then gamesWon, then bestTimes, each entry as four
		// little-endian bytes. cacheBuf therefore needs 4 bytes per entry, for example 20 bytes
		// for the five bestScores.
		if ((flags & 2) != 0) {
			int pos2 = 0;
			for (int bestScoreIdx = 0; bestScoreIdx < bestScores.length; bestScoreIdx++) {
				int bestScore = bestScores[bestScoreIdx];
				for (int byteIdx = 0; byteIdx < 4; byteIdx++) {
					cacheBuf[pos2++] = (byte) (bestScore & 0xFF);
					bestScore >>= 8;
				}
			}
			for (int gameIdx = 0; gameIdx < gamesWon.length; gameIdx++) {
				int gamesCount = gamesWon[gameIdx];
				for (int byteIdx = 0; byteIdx < 4; byteIdx++) {
					cacheBuf[pos2++] = (byte) (gamesCount & 0xFF);
					gamesCount >>= 8;
				}
			}
			for (int timeIdx = 0; timeIdx < bestTimes.length; timeIdx++) {
				int time = bestTimes[timeIdx];
				for (int byteIdx = 0; byteIdx < 4; byteIdx++) {
					cacheBuf[pos2++] = (byte) (time & 0xFF);
					time >>= 8;
				}
			}
			try {
				recordStore.setRecord(4, cacheBuf, 0, cacheBuf.length);
			} catch (Exception ignored) {
			}
		}
		//re-open RMS
		try {
			// The store is closed and reopened with create set after every non-paused save, so
			// recordStore is replaced by a new handle. If reopening fails, the error is ignored.
			recordStore.closeRecordStore();
			recordStore = RecordStore.openRecordStore("PlatinumSolitaire.sav", true);
		} catch (Exception ignored) {
		}
	}

	//load from RMS
	public static void loadGameRecords(byte flags) {
		int pos = 0;
		int optionsVal;

		if ((flags & 1) != 0) {
			try {
				// If reading fails, the previously held saveData array is parsed instead.
				saveData = recordStore.getRecord(1);
			} catch (Exception ignored) {
			}
			//bit 16 of the option flags keeps its current value
			optionsVal = 0;
			// Bit 16 of optionFlags keeps its in-memory value and ignores the saved one. For
			// example, current 0x10 with saved 0x03 gives 0x13.
			if ((optionFlags & 16) != 0) {
				optionsVal = 1;
			}
			optionFlags = saveData[pos++];
			if ((optionFlags & 16) != 0 && optionsVal == 0) {
				optionFlags &= ~16;
			}
			if ((optionFlags & 16) == 0 && optionsVal != 0) {
				optionFlags |= 16;
			}
			money = 0;
			for (int i = 0; i < 4; i++) {
				// Masking each byte with 0xFF stops a negative byte from sign-extending over
				// higher bits. Bytes 0x2C, 0x01, 0, 0 rebuild 300.
				money |= (saveData[pos++] & 0xFF) << (8 * i);
			}
			cursorX = saveData[pos++];
			autoPlay = saveData[pos++] == 1;
			autoMove = saveData[pos++] == 1;
			for (int i = 0; i < 4; i++) {
				cellLocks[i] = saveData[pos++] == 1;
			}
			unlockedLevel = saveData[pos++];
			for (int i = 0; i < 4; i++) {
				faceUpFlags[i] = saveData[pos++] == 1;
			}
			for (int i = 0; i < 4; i++) {
				// Reverses the inversion applied in saveGameRecords.
				slotUnlocked[i] = saveData[pos++] == 0;
			}
		}

		if ((flags & 4) != 0) {
			try {
				gamesRecord = recordStore.getRecord(2);
			} catch (Exception ignored) {
			}
			gameVersion = gamesRecord[pos++];
			gameMode = gamesRecord[pos++];
			themeIndex = gamesRecord[pos++];
			attemptsLeft = gamesRecord[pos++];
			// boardLimit is derived rather than read: scheme 11 gives eight columns and every
			// other scheme gives seven. This must match the column count the record was written
			// with.
			boardLimit = (byte) (gameMode == 11 ? 8 : 7);
			for (int col = 0; col < boardLimit; col++) {
				columnCounts[col] = gamesRecord[pos++];
				int card = 0;
				for (; card < columnCounts[col]; card++) {
					tableau[col][card][1] = gamesRecord[pos++];
					tableau[col][card][0] = gamesRecord[pos++];
				}
				// For an empty column, the flag byte of slot 0 is cleared so no stale flags remain
				// there.
				if (columnCounts[col] == 0) {
					tableau[col][card][0] = 0;
				}
			}

			for (int i = 0; i < 4; i++) {
				foundationCounts[i] = gamesRecord[pos++];
				int card = 0;
				for (; card < foundationCounts[i]; card++) {
					foundations[i][card][1] = gamesRecord[pos++];
					foundations[i][card][0] = gamesRecord[pos++];
				}
				// Applies the same clearing of slot 0 to an empty foundation.
				if (foundationCounts[i] == 0) {
					foundations[i][card][0] = 0;
				}
			}
			stockSize = gamesRecord[pos++];
			wasteCount = gamesRecord[pos++];
			autoFlag = gamesRecord[pos++];
			for (int i = 0; i < wasteCount; i++) {
				wasteCards[i][1] = gamesRecord[pos++];
				wasteCards[i][0] = gamesRecord[pos++];
			}
			for (int i = 0; i < 4; i++) {
				freeCells[i][1] = gamesRecord[pos++];
				freeCells[i][0] = gamesRecord[pos++];
			}
			stockCount = gamesRecord[pos++];
			for (int i = 0; i < stockCount; i++) {
				dealtFlags[i] = gamesRecord[pos++];
			}
			for (int m = 0; m < 1; m++) {
				for (int n = 0; n < 3; n++) {
					moveHistory[m][n] = gamesRecord[pos++];
				}
			}
			historyIndex = gamesRecord[pos++];
			hintsUsed = gamesRecord[pos++];
			betIndex = gamesRecord[pos++];
			score = 0;
			for (int i = 0; i < 4; i++) {
				score |= (gamesRecord[pos++] & 0xFF) << (8 * i);
			}
			levelDone = gamesRecord[pos++] == 1;
			// The fields just read are then overridden: moveHistory is zeroed, historyIndex and
			// hintsUsed are reset, and levelDone is forced true. Their bytes are still consumed so
			// pos stays aligned with the later fields.
			for (int m = 0; m < 1; m++) {
				for (int n = 0; n < 3; n++) {
					moveHistory[m][n] = 0;
				}
			}
			historyIndex = 0;
			hintsUsed = 0;
			levelDone = true;
			cursorX2 = 0;
			for (int i = 0; i < 4; i++) {
				// Rebuilds the four-byte cursorX2 low byte first. cursorY2 and elapsed that follow
				// are single signed bytes.
				cursorX2 |= (gamesRecord[pos++] & 0xFF) << (8 * i);
			}
			cursorY2 = gamesRecord[pos++];
			elapsed = gamesRecord[pos++];
			emptyColumns = gamesRecord[pos++];
			selectedCount = gamesRecord[pos++];
			for (int i = 0; i < 2; i++) {
				pickedPiles[i] = gamesRecord[pos++];
			}
			cursorCell = gamesRecord[pos++];
			targetCell = gamesRecord[pos++];
			hoverTarget = gamesRecord[pos++];
			heldCount = gamesRecord[pos++];
			// frameTick is seeded from the restored held-card count.
			frameTick = heldCount;
			for (int i = 0; i < heldCount; i++) {
				heldCards[i] = gamesRecord[pos++];
			}
		}

		if ((flags & 8) != 0) {
			try {
				backupBuffer = recordStore.getRecord(3);
			} catch (Exception ignored) {
			}
			// Parses record 3 in the same order as record 2, including the post-read resets of the
			// deal-plan and history fields.
			gameVersion = backupBuffer[pos++];
			gameMode = backupBuffer[pos++];
			themeIndex = backupBuffer[pos++];
			attemptsLeft = backupBuffer[pos++];
			boardLimit = (byte) (gameMode == 11 ? 8 : 7);
			for (int col = 0; col < boardLimit; col++) {
				columnCounts[col] = backupBuffer[pos++];
				int card = 0;
				for (; card < columnCounts[col]; card++) {
					tableau[col][card][1] = backupBuffer[pos++];
					tableau[col][card][0] = backupBuffer[pos++];
				}
				if (columnCounts[col] == 0) {
					tableau[col][card][0] = 0;
				}
			}

			for (int i = 0; i < 4; i++) {
				foundationCounts[i] = backupBuffer[pos++];
				int card = 0;
				for (; card < foundationCounts[i]; card++) {
					foundations[i][card][1] = backupBuffer[pos++];
					foundations[i][card][0] = backupBuffer[pos++];
				}
				if (foundationCounts[i] == 0) {
					foundations[i][card][0] = 0;
				}
			}
			stockSize = backupBuffer[pos++];
			wasteCount = backupBuffer[pos++];
			autoFlag = backupBuffer[pos++];
			for (int i = 0; i < wasteCount; i++) {
				wasteCards[i][1] = backupBuffer[pos++];
				wasteCards[i][0] = backupBuffer[pos++];
			}
			for (int i = 0; i < 4; i++) {
				freeCells[i][1] = backupBuffer[pos++];
				freeCells[i][0] = backupBuffer[pos++];
			}
			stockCount = backupBuffer[pos++];
			for (int i = 0; i < stockCount; i++) {
				dealtFlags[i] = backupBuffer[pos++];
			}
			for (int m = 0; m < 1; m++) {
				for (int n = 0; n < 3; n++) {
					moveHistory[m][n] = backupBuffer[pos++];
				}
			}
			historyIndex = backupBuffer[pos++];
			hintsUsed = backupBuffer[pos++];
			levelDone = true;
			betIndex = backupBuffer[pos++];
			score = 0;
			for (int i = 0; i < 4; i++) {
				score |= (backupBuffer[pos++] & 0xFF) << (8 * i);
			}
			levelDone = backupBuffer[pos++] == 1;
			for (int m = 0; m < 1; m++) {
				for (int n = 0; n < 3; n++) {
					moveHistory[m][n] = 0;
				}
			}

			historyIndex = 0;
			hintsUsed = 0;
			levelDone = true;
			cursorX2 = 0;
			for (int i = 0; i < 4; i++) {
				cursorX2 |= (backupBuffer[pos++] & 0xFF) << (8 * i);
			}
			cursorY2 = backupBuffer[pos++];
			elapsed = backupBuffer[pos++];
			emptyColumns = backupBuffer[pos++];
			selectedCount = backupBuffer[pos++];
			for (int i = 0; i < 2; i++) {
				pickedPiles[i] = backupBuffer[pos++];
			}
			cursorCell = backupBuffer[pos++];
			targetCell = backupBuffer[pos++];
			hoverTarget = backupBuffer[pos++];
			heldCount = backupBuffer[pos++];
			for (int i = 0; i < heldCount; i++) {
				heldCards[i] = backupBuffer[pos++];
			}
		}

		if ((flags & 2) != 0) {
			// The stats record is separate and starts at offset 0, independent of any game-state
			// fields read above.
			pos = 0;
			try {
				cacheBuf = recordStore.getRecord(4);
			} catch (Exception ignored) {
			}
			for (int bestScoreIdx = 0; bestScoreIdx < bestScores.length; bestScoreIdx++) {
				for (int byteIdx = 0; byteIdx < 4; byteIdx++) {
					// Bytes are ORed into the current array entries, so each entry must be zero
					// beforehand to come out equal to the stored value.
					bestScores[bestScoreIdx] |= (cacheBuf[pos++] & 0xFF) << (8 * byteIdx);
				}
			}
			for (int gameIdx = 0; gameIdx < gamesWon.length; gameIdx++) {
				for (int byteIdx = 0; byteIdx < 4; byteIdx++) {
					gamesWon[gameIdx] |= (cacheBuf[pos++] & 0xFF) << (8 * byteIdx);
				}
			}
			for (int timeIdx = 0; timeIdx < bestTimes.length; timeIdx++) {
				for (int byteIdx = 0; byteIdx < 4; byteIdx++) {
					bestTimes[timeIdx] |= (cacheBuf[pos++] & 0xFF) << (8 * byteIdx);
				}
			}
		}
	}

	//seconds counter
	public static void updateTimer() {
		// Counting only runs while dragStartCell is zero or positive.
		if (dragStartCell >= 0) {
			currentTime = System.currentTimeMillis();
			//if a second has passed
			if (currentTime > elapsedMs + 1000) {
				// The count runs from 0 to 999 and then wraps back to 0.
				if (++dragStartCell > 999) { //amount of seconds
					dragStartCell = 0;
				}
				// Raised once per elapsed second as a tick signal for other code.
				shiftOn = 1; //this is used like timer
				elapsedMs = currentTime;
			}
		}
	}

	//card under cursor
	public static byte getCursorCard() {
		byte result=-1;
		// Screen state 3 never has a cursor card.
		if (screenState==3) {
			return -1;
		}
		if (screenState==41) { //drag & drop
		//select first card from selection
		result = tableau[cursorSelection[cursorIndex2] & 0xF][cursorSelection[cursorIndex2] >> 4][1];
		} else {
			if (cursorCell<boardLimit ) { //choose card from column
				// A column yields a card only when it is non-empty and its top card has flag bit 2
				// set.
				if (columnCounts[cursorCell] != 0 && (tableau[cursorCell][columnCounts[cursorCell]-1][0]&2)==2) {
					if (fireHeld2) {
						// While fireHeld2 is set, the row comes from playTime instead of the top
						// of the column.
						result = tableau[(int)cursorCell][playTime][1];
					} else {
						result = tableau[(int)cursorCell][columnCounts[cursorCell] - 1][1];
					}
				} else {
					return -1;
				}
			} else {
				// Cells 74 to 77 map to freeCells 0 to 3, and bit 1 of the flag byte marks an
				// occupied cell.
				if (cursorCell >= 74 && cursorCell<=77) { //free cell
					if ((freeCells[cursorCell-74][0]&1)!=0) {
						result = freeCells[cursorCell - 74][1];
					} else {
						return -1;
					}
				} else {
					if (cursorCell >= 8 && cursorCell<0x48) { //top card in pile
						// Cells 8 to 71 take their foundation from bits 4 and 5. For example, cell
						// 37 (0x25) gives (0x20 >> 4) = 2.
						int id=(cursorCell&0x30) >> 4;
						int topCardIndex = foundationCounts[id] - 1;
						if (topCardIndex < 0) {
							return -1;
						} else {
							result = foundations[id][topCardIndex][1];
						}
					} else {
						if (cursorCell == (byte)72) { //waste
							if (wasteCount == 0) {
								return -1;
							} else {
								// With autoFlag 1, the card at stockSize - 1 is returned only
								// under gameMode 12. Otherwise the card at stockSize is
								// returned unless stockSize has reached wasteCount.
								if (autoFlag == 1) {
									//taken last card
									if ((int)stockSize > 0 && (int)stockSize <= (int)wasteCount && gameMode==12 ) {
										result = wasteCards[stockSize-1][1];
									} else {
										return -1;
									}
								} else {
									//last card
									if (stockSize != wasteCount) {
										result = wasteCards[(int)stockSize][1];
									} else {
										return -1;
									}
								}
							}

						}
					}
				}
			}

		}
		return result;
	}

	//draws the card under the cursor
	public static void drawCursorCard() {
		int cardColor = 5;
		boolean freeOrHalfCell = false;
		// Fixed offsets place the card relative to the cursor position.
		int cardX = cursorX2 + 6;
		int cardY = cursorY2 + 23;
		byte cursorCard = getCursorCard();

		// At x 134 or less the card is drawn unmirrored at cardX. Beyond that it is drawn with the
		// mirror argument 1 at cardX + 12, and the rank and suit are shifted 28 pixels left. A
		// non-zero heldCount nudges x by +3 or -10, and scheme 9 also moves the card down 3.
		if (cardX <= 134) {
			freeOrHalfCell = true;
			if (heldCount != (byte)0) {
				cardX += 3;
				if (gameMode == (byte)9) {
					cardY += 3;
				}
			}
		} else {
			if (heldCount != (byte)0) {
				cardX -= 10;
				if (gameMode == (byte)9) {
					cardY += 3;
				}
			}
		}

		//nothing to show
		if (cursorCard<0 || cursorCard==62) {
			return;
		}

		// When focusReset equals exactly 15, sprite 18 is drawn instead of the face and animPhase
		// is set to 1.
		if (focusReset == 15) { //show backside for a while
			if (freeOrHalfCell) {
				cardRenderer.drawSequence(bufferGraphics, 18, cardX, cardY, 0, 0, 0);
			} else {
				cardRenderer.drawSequence(bufferGraphics, 18, cardX + 12, cardY, 1, 0, 0);
			}
			animPhase = (byte) 1;
		} else {
			if (freeOrHalfCell) {
				cardRenderer.drawSequence(bufferGraphics, 0, cardX, cardY, 0, 0, 0);
			} else {
				cardRenderer.drawSequence(bufferGraphics, 0, cardX + 12, cardY, 1, 0, 0);
				cardX -= 28;
			}
			int suitIndex;
			int cardIndex;
			//suit and palette depend on the card's colour bit
			if (((cursorCard & 16) >> 4) == 0) {
				if ((cursorCard & 32) == 0) {
					suitIndex = 1;
				} else {
					suitIndex = 3;
				}
				// The rank sprite index is 5 plus the low four bits, less 2 below. For example,
				// low nibble 1 gives 4, which is remapped to 17, and low nibble 10 gives 13.
				cardIndex = cardColor + (cursorCard & 15);
				cardRenderer.currentBank = (byte) 1;
			} else {
				if ((cursorCard & 32) == 0) {
					suitIndex = 4;
				} else {
					suitIndex = 2;
				}
				cardIndex = cardColor + (cursorCard & 15);
				cardRenderer.currentBank = 0;
			}
			cardIndex -= 2;
			if (cardIndex == 4) {
				cardIndex += 13;
			}
			// Rank sprite 13 is moved one pixel left unless the suit sprite is 1.
			if (suitIndex != 1) {
				if (cardIndex == 13) {
					cardX--; //icon alignment (minus pixel - left)
				}
			}
			cardRenderer.drawSequence(bufferGraphics, cardIndex, cardX + 5, cardY + 14, 0, 0, 0);
			// The suit icon shifts right 2 pixels for suit sprite 1, or 4 pixels when the rank
			// sprite is 13, before drawing at cardX + 18.
			if (suitIndex == 1) {
				cardX += 2;
			} else {
				if (cardIndex == 13) {
					cardX += 4; //plus 4 pixels for right alignment
				}
			}
			cardRenderer.drawSequence(bufferGraphics, suitIndex, cardX + 18, cardY + 14, 0, 0, 0);
		}
	}

    // ---- Members first written in slice GameCore.11.java ----

    /*
    * Holds the static state and helpers for a card game canvas: tableau piles, free cells, waste
    * cards, the held stack and the cursor cells that tap handling and hints read and change. Music
    * and effects run through one MMAPI Player per track id, loaded from resource files, while effects
    * are only queued on a task queue when option bit 0x10 is set. Drawing helpers paint outlined
    * text, buttons, tiled and gradient backgrounds and the hint box onto a shared back buffer. The
    * intro animation fills a table of band endpoints once and then redraws it tick by tick.
    */


	/**
	 * Returns false only while track 1 is still playing, so nothing interrupts it; ids of 19 or
	 * more and any exception return true without starting anything.
	 */
	public static boolean playTrack(int trackId) {
		if (trackId >= 19) {
			return true;
		}
		try {

			if ((currentPlayer==1) && musicPlayers[currentPlayer].getState() == Player.STARTED) {
				return false; 
			}
			lastPlayTime = 0;
			// Replaying the same nonzero track only stops it and keeps the Player, so the cached
			// branch below restarts it; any other request fully closes the current one.
			if ((trackId == currentPlayer) && (trackId != 0)) {
				stopTrack(currentPlayer, false);	
			} else {
				stopTrack(currentPlayer, true);
			}						

			String fmt = null;
			String sFile = null;				
			switch(trackId) {					 

			// Tracks 8 and 11 load as WAV and all others as MIDI, so track 3 reads
			// "/Resources/3.mid".
			case 8: case 11:
				fmt = "audio/x-wav";
				sFile = new StringBuffer().append("/Resources/").append(trackId).append(".wav").toString();
				break;

			default:

				fmt = "audio/midi";
				sFile = new StringBuffer().append("/Resources/").append(trackId).append(".mid").toString();
			}

			synchronized (musicPlayers) {

				if (musicPlayers[trackId] != null) {
					musicPlayers[trackId].start();
					// getDuration reports microseconds, or a negative value when unknown, and
					// lastSoundTime records the start in milliseconds.
					lastTick = musicPlayers[trackId].getDuration();
					lastSoundTime = System.currentTimeMillis();
					return true;
				}               

				// Follows the MMAPI order of create, realize, prefetch and then start; track 0
				// also has its volume set to 60 before starting.
				musicStreams[trackId] = "a".getClass().getResourceAsStream(sFile);
				musicPlayers[trackId] = Manager.createPlayer(musicStreams[trackId], fmt);
				musicPlayers[trackId].realize();
				currentPlayer = trackId;


				musicPlayers[trackId].prefetch();

				if (trackId == 0) {

					VolumeControl vol = (VolumeControl) ((Controllable) musicPlayers[trackId]).getControl("VolumeControl");
					vol.setLevel(60);
				}
				musicPlayers[trackId].start();
				currentPlayer = trackId;
				lastTick = musicPlayers[trackId].getDuration();
				lastSoundTime = System.currentTimeMillis();
				return true;
			}
		} catch (Exception e) {
			return true;
		}
	}


	/**
	 * With bSilent false the player is only stopped and kept for reuse; if that stop throws,
	 * control falls through to the full release.
	 */
	public static void stopTrack(int trackId, boolean bSilent) {

		if (trackId > 30 || trackId < 0) {

			return;
		}

		if (!bSilent) {
			try {
				musicPlayers[trackId].stop();
				return;
			} catch (Exception ex) {
			}
		}

		try {
			// Full release stops, deallocates and closes the player and nulls its slot, so the
			// next playTrack builds a new Player.
			musicPlayers[trackId].stop();
			musicPlayers[trackId].deallocate();
			currentPlayer = -1;

			musicPlayers[trackId].close();
			musicPlayers[trackId] = null;
		} catch (Exception ex) {

		}
	}



	/**
	 * Effect 11 is dropped while track 12 is current, and ids from 19 up are never queued.
	 */
	public static void playEffect(int soundId) {

		if (currentPlayer == 12 && soundId == 11) return;	

		if ((optionFlags & 0x10) != 0 && soundId < 19) {
			soundQueue.enqueue(soundId);
		}
	}

	/**
	 * Multiplies x by itself n times, so power(3, 4) is 81; n of zero or less returns 1, and large
	 * results wrap around like int arithmetic.
	 */
	public static int power(int x, int n) { 
		int i; 
		int number = 1; 

		for (i = 0; i < n; ++i) 
			number *= x; 

		return(number); 
	} 

	/**
	 * Lists every card on piles 0 to boardLimit - 1, so pile 2 position 5 becomes 2 + 80 = 82,
	 * then applies 50 random swaps to the list. deckSize is a byte and must be nonzero, because
	 * the modulo needs a nonzero divisor.
	 */
	public static void shuffleDeck() {
		deckSize = 0;
		for (int i = 0; i < boardLimit; i++) {
			for (int j = 0; j < columnCounts[i]; j++) {

				cursorSelection[deckSize] = i + (j << 4);
				deckSize++;
			}
		}

		random = new Random();
		for (int x = 0; x < 50; x++) {
			byte b1 = (byte)Math.abs(random.nextInt() % deckSize);
			byte b2 = (byte)Math.abs(random.nextInt() % deckSize);
			int tmp;	
			tmp = cursorSelection[b1];		
			cursorSelection[b1] = cursorSelection[b2];
			cursorSelection[b2] = tmp;
		}
		random = null;	

	}

	public static void drawOutlinedText(String str, int x, int y) {
		// The label at index 14 is replaced by sprite part 6 and not drawn as text.
		if (str.equalsIgnoreCase(labels[14])) {			
			arrowSprite2.drawSequence(bufferGraphics, 6, x + 6, y - 7, 0, 0, 0);
			return;
		}

		// Four copies in palette 0, shifted one pixel left, right, up and down, form an outline
		// under the palette 2 text drawn in the centre.
		smallFont.setPalette(0);
		smallFont.drawText(bufferGraphics, str, x - 1, y, 0);
		smallFont.drawText(bufferGraphics, str, x + 1, y, 0);
		smallFont.drawText(bufferGraphics, str, x, y - 1, 0);
		smallFont.drawText(bufferGraphics, str, x, y + 1, 0);

		smallFont.setPalette(2);
		smallFont.drawText(bufferGraphics, str, x, y, 0);
		smallFont.setPalette(0);
	}

	public static void drawButton(Graphics gg, SpriteSheet sp, int pal, String str, int placex ,int placey, int radius, boolean processk) {
		// measureText sets SpriteSheet.maxLineWidth and frameHeight, which size the box as text
		// width + 21 by frame height + 11.
		sp.layoutText(str);

		sp.setPalette(pal);	

		gg.setColor(0xFFFFE5);
		gg.fillRoundRect(placex, placey, SpriteSheet.maxLineWidth + 21, SpriteSheet.lineHeight + 11, 10, 10);


		gg.setColor(0);

		gg.drawRoundRect(placex , placey, SpriteSheet.maxLineWidth + 21, SpriteSheet.lineHeight + 11, 10, 10);	


		sp.drawText(gg, 
				str,
				placex + 12,
				placey + 8,
				0);

		// The arrow sits left of the box when processk is false and at its lower right otherwise;
		// radius only moves the left arrow vertically.
		if (!processk) {

			arrowSprite.drawSequence(gg,0,placex - 11, placey + radius - 10, 0,0,0);
		} else {
			arrowSprite.drawSequence(gg,1,placex + SpriteSheet.maxLineWidth - 2, placey + SpriteSheet.lineHeight + 20 - 9, 0,0,0);
		}
	}

	/**
	 * Moves bobOffset through 0,1,2,3,3,2,1,0,0,1 and so on, because overshooting either end
	 * clamps the value and reverses the direction.
	 */
	public static void updateBob() {
		if (bobDirection == 1) {
			bobOffset++;
			if (bobOffset > 3) {
				bobOffset = 3;
				bobDirection = 0;
			}
		} else {
			bobOffset--;
			if (bobOffset < 0) {
				bobOffset = 0;
				bobDirection = 1;
			}
		}   
	}

	public static void drawTiledImage(Graphics gg, int x1, int y1, int width, int height, int cellz) {
		// Loads the image on first use; if loading fails nothing is drawn, and the next call tries
		// again.
		if (splashImage == null) {
			try {
				splashImage = Image.createImage("/Resources/k.png");
			} catch (Exception ex) {

				return;
			}
		}

		int tileWidth = 102;
		int tileHeight = 22;

		// Tiles every 102 by 22 pixels inside a clip of the given rectangle, then resets the clip
		// to the full 176 by 220 screen.
		gg.setClip(x1, y1, width, height);
		for (int x = x1; x < x1 + width; x += tileWidth) {
			for (int y = y1; y < y1 + height; y += tileHeight) {
				gg.drawImage(splashImage, x, y, Graphics.LEFT | Graphics.TOP);
			}        
		}

		gg.setClip(0, 0, 176, 220);	
	}

	public static void moveSprite() {
		// Adds menuScrollStart and idleCounter as per-call steps to the position before drawing
		// card 48 there.
		posY += menuScrollStart;
		hitFlashTimer += idleCounter;
		drawCard((byte)48, posY, hitFlashTimer, false);
	}

	/**
	 * Reduces the angle to 0 to 359, so -30 becomes 330, and angles over 180 read the mirrored
	 * entry, so 330 reads index 30; cosTable needs 181 entries and must be set before the first
	 * call.
	 */
	static int sinDegrees(int aDegrees)
	{
		int dwSin = -1;

		aDegrees = aDegrees % 360;
		aDegrees = (aDegrees < 0) ? aDegrees + 360 : aDegrees;  

		if (aDegrees <= 180) {

			dwSin = cosTable[aDegrees];
		} else {        

			dwSin = cosTable[360 - aDegrees];
		}
		return dwSin;
	}

	static int cosDegrees(int aCos)
	{
		// Shifts by 90 degrees, so cosDegrees(0) returns sinDegrees(90).
		return sinDegrees(90 - aCos);
	}

	static void handleTap()
	{

		// Every branch first sets dragStartCell to 0 when option bit 4 is set and no drag start is
		// recorded.
		if(cursorCell == 72 && autoFlag == 1)
		{

			if((optionFlags & 4) != 0 && dragStartCell < 0)
			{
				dragStartCell = 0;
			}  

			// Because gameMode must be 12, this holds when something is selected or the waste
			// card at stockSize - 1 has rank 13; for example, stockSize 2 with a king at index 1
			// goes to pickUpCard.
			if(gameMode == 12 && (gameMode != 12 || selectedCount != 0 || stockSize != 0 && (wasteCards[stockSize - 1][1] & 0xF) == 13))
			{
				if(stockSize >= 1)
				{
					pickUpCard(cursorCell);
				}
			}
			else
			{	
				tryAutoMove();
			}
		} 
		else if(cursorCell == 72 && autoFlag == 0)
		{

			if((optionFlags & 4) != 0 && dragStartCell < 0)
			{
				dragStartCell = 0;
			}

			if(gameMode != 10)
			{
				if(gameMode != 12)
				{
					if(heldCount > 0)   
						forceNext = true;

					handleSelect();
				}
				else
				{
					pickUpCard(cursorCell);
				}
			}
		}
		else if(cursorCell != -1)
		{
			if((optionFlags & 4) != 0 && dragStartCell < 0)
			{
				dragStartCell = 0;
			} 

			// In scheme 11, cells 74 to 77 map to freeCells 0 to 3; tapping one with flag bit 0x01
			// clear and an empty hand only shows the icon.
			if(gameMode == 11 && heldCount == 0 && cursorCell >= 74 && cursorCell <= 77 && (freeCells[(cursorCell - 74)][0] & 0x01) == 0)
			{
				paintBonusIcon((byte)1);
				return;
			}

			// Read as: neither scheme 12 nor 10, or scheme 10 with a matchable waste card.
			if(gameMode != 12 && gameMode != 10 || gameMode == 10 && isWasteMatchable())
			{
				// 目标列顶牌翻开且未锁定时，手中有牌则改为在两列之间移动
				if(cursorCell < boardLimit && columnCounts[cursorCell] > 0 && (tableau[cursorCell][columnCounts[cursorCell] - 1][0] & 0x02) == 0 && (tableau[cursorCell][columnCounts[cursorCell] - 1][0] & 0x01) != 0  &&  heldCount != 0 && defaultState != cursorCell)
				{
					// Swaps the cursor roles, so cursorCell takes the old targetCell and
					// targetCell takes hoverTarget, before updating the cursor.
					byte	calcPos = targetCell; 
					targetCell = hoverTarget;
					cursorCell = calcPos;
					dragging = true;
					updateCursorPosition(hoverTarget);

					paintBonusIcon((byte)1);
					return;
				}
				// The same top-card test with an empty hand only flashes warning 53 and marks
				// autoMoved.
				if(cursorCell < boardLimit && columnCounts[cursorCell] > 0 && (tableau[cursorCell][columnCounts[cursorCell] - 1][0] & 0x02) == 0 && (tableau[cursorCell][columnCounts[cursorCell] - 1][0] & 0x01) != 0  &&  heldCount == 0 )
				{
					setState((byte)53);

					autoMoved =  true;
					return;
				}
				if(heldCount > 0)   
					forceNext = true;
				// Remembered so that tapping this pile again skips the column-swap branch above.
				defaultState = cursorCell;
				handleSelect(); 
			}
			else if(gameMode == 12)
			{
				pickUpCard(cursorCell);
			}
			else if(gameMode == 10)
			{
				paintBonusIcon((byte)1);
			}
		}

	}

	static void drawGradientBar(int vex, int y, int width, int height)
	{
		// Each row blends from RGB 50,4,71 toward 110,74,156; with height 10, row 5 gets
		// 80,39,113.
		for(int y_1 = 0; y_1 < height; y_1++)
		{	
			bufferGraphics.setColor(50 + y_1 * 60 / height, 4 + y_1 * 70 / height, 71 + y_1 * 85 / height);
			bufferGraphics.drawLine(vex, y + y_1, vex + width, y + y_1);
		}
		bufferGraphics.setColor(156,189,231);
		bufferGraphics.drawRect(vex, y, width, height);	

	} 

	static void loadFont(Graphics gg) {
		Font.getFont(0, Font.STYLE_BOLD, Font.SIZE_SMALL);
	}

	/**
	 * Returns the pile itself when it has cards or the hand is not empty; otherwise it searches
	 * outward, left before right, at distances 1, 2 and so on. For example, if pile 3 is empty,
	 * pile 2 is empty and pile 4 has cards, it returns 4, and it returns b4 when every pile is
	 * empty.
	 */
	public static byte findNearestPile(byte b4)
	{
		int a8 = 1;
		if(columnCounts[b4] != 0 || heldCount != 0)
			return b4;
		for(;a8 < boardLimit;a8++)
			if(b4-a8 >= 0 && columnCounts[b4-a8] != 0)
				return (byte)(b4-a8);
			else
				if(b4+a8 < boardLimit && columnCounts[b4+a8] != 0)
					return (byte)(b4+a8);

		return b4;
	}

	/** 根据当前局面选出要显示的提示编号，无提示时为 -1 */
	static final void selectHint() {
		if (tutorialActive) {
			hintIndex = -1;
			return;
		}
		if (gameMode != 12 && gameMode != 10) {
			if (hintStage == 3) {
				hintIndex = 0;
			}
			// Checks run in priority order and the first match sets hintIndex; if none match, the
			// final line clears it to -1.
			if (heldCount < 1 && autoMove(false)) {
				hintIndex = 1;
				return;
			}
			if (targetCell < boardLimit && columnCounts[targetCell] > 1 && heldCount == 0) {
				int top = columnCounts[targetCell] - 1;
				int below = columnCounts[targetCell] - 2;
				if ((tableau[targetCell][top][0] & 2) != 0) {
					// Hint 2 needs the top card one rank below the card under it and of the other
					// colour, such as a 7 of colour 0 on an 8 with bit 0x10 set.
					if ((tableau[targetCell][top][1] & 0xF) == (tableau[targetCell][below][1] & 0xF) - 1
							&& (tableau[targetCell][top][1] & 0x10) != (tableau[targetCell][below][1] & 0x10)) {
						hintIndex = 2;
						return;
					}
				} else if (heldCount < 1) {
					hintIndex = 6;
					return;
				}
			}
			if (targetCell < boardLimit && gameMode != 12 && gameMode != 10 && cursorCell >= 0 && cursorCell < boardLimit
					&& cursorCell == hoverTarget && columnCounts[targetCell] > 0 && heldCount > 0) {
				int top = columnCounts[targetCell] - 1;
				// The bottom held card must be one rank below the target top card and of the other
				// colour; hint 3 is used when the cursor is on hoverTarget, and hint 7 is used at
				// the later check when it is not.
				if ((heldCards[0] & 0xF) == (tableau[targetCell][top][1] & 0xF) - 1
						&& (heldCards[0] & 0x10) != (tableau[targetCell][top][1] & 0x10)) {
					hintIndex = 3;
					return;
				}
			}
			if (targetCell < boardLimit && heldCount < 1 && lockedStacks[targetCell] > 0) {
				hintIndex = 4;
				return;
			}
			if ((targetCell < boardLimit || targetCell == 72 && autoFlag == 0) && heldCount < 1) {
				hintIndex = 5;
				return;
			}
			if (targetCell == 72 && autoFlag != 0) {
				hintIndex = 6;
				return;
			}
			if (targetCell < boardLimit && gameMode != 12 && gameMode != 10 && cursorCell >= 0 && cursorCell < boardLimit
					&& cursorCell != hoverTarget && columnCounts[targetCell] > 0 && heldCount > 0) {
				int top = columnCounts[targetCell] - 1;
				if ((heldCards[0] & 0xF) == (tableau[targetCell][top][1] & 0xF) - 1
						&& (heldCards[0] & 0x10) != (tableau[targetCell][top][1] & 0x10)) {
					hintIndex = 7;
					return;
				}
			}
		} else if (gameMode == 12) {
			if (targetCell == 72 && autoFlag != 0 && stockSize > 0) {
				hintIndex = 6;
				return;
			}
			if ((targetCell < boardLimit || targetCell == 72 && autoFlag == 0) && selectedCount != 0) {
				byte source = pickedPiles[0];
				int sourceRank;
				if (source < boardLimit) {
					int top = columnCounts[source] - 1;
					sourceRank = tableau[source][top][1] & 0xF;
				} else {
					sourceRank = wasteCards[stockSize][1] & 0xF;
				}
				int targetRank;
				if (targetCell < boardLimit) {
					int top = columnCounts[targetCell] - 1;
					targetRank = tableau[targetCell][top][1] & 0xF;
				} else {
					targetRank = wasteCards[stockSize][1] & 0xF;
				}
				// 两张牌点数之和为 13 时可以配对
				if (targetRank + sourceRank == 13) {
					hintIndex = 5;
					return;
				}
			}
			if ((targetCell < boardLimit || targetCell == 73) && selectedCount != 0) {
				hintIndex = 9;
				return;
			}
		} else if (gameMode == 10) {
			if (targetCell == 72 && autoFlag != 0 && stockSize > 0) {
				hintIndex = 6;
				return;
			}
			if (targetCell < boardLimit) {
				int top = columnCounts[targetCell] - 1;
				// Hint 8 fires when the waste rank is one above or below the pile top, so a waste
				// 5 matches a top card of 4 or 6.
				if (stockSize > 0 && top >= 0 && ((wasteCards[stockSize][1] & 0xF) == (tableau[targetCell][top][1] & 0xF) - 1
						|| (wasteCards[stockSize][1] & 0xF) == (tableau[targetCell][top][1] & 0xF) + 1)) {
					hintIndex = 8;
					return;
				}
			}
		}
		hintIndex = -1;
	}

	/** 在屏幕右下角绘制提示框，同一提示最多显示 5 次 */
	static final void drawHint(Graphics graphics) {
		if (hintIndex == -1) {
			return;
		}
		if (hintShownCounts == null) {
			hintShownCounts = new int[10];
		}
		if (hintTicks == 16) {
			// Counts each showing once, on the tick when hintTicks equals 16, so after the sixth
			// count the hint stops drawing.
			hintShownCounts[hintIndex]++;
		}
		if (hintShownCounts[hintIndex] > 5) {
			return;
		}
		int maxWidth = 0;
		// measureText fills lineWidths, so they are cleared first to stop a longer earlier text
		// from widening the box.
		for (int line = 0; line < 5; line++) {
			SpriteSheet.lineWidths[line] = 0;
		}
		smallFont.layoutText(labels[154 + hintIndex]);
		for (int line = 0; line < 5; line++) {
			if (maxWidth < SpriteSheet.lineWidths[line]) {
				maxWidth = SpriteSheet.lineWidths[line];
			}
		}
		graphics.setClip(0, 0, 176, 220);
		graphics.setColor(0xFFFFEF);
		// The box ends at x 170 for any width, and anchor 17 (HCENTER with TOP) centres the text
		// at 168 minus half the width.
		graphics.fillRect(166 - maxWidth, 179, maxWidth + 4, 17);
		graphics.setColor(0);
		graphics.drawRect(166 - maxWidth, 179, maxWidth + 4, 17);
		smallFont.drawText(graphics, labels[154 + hintIndex].toUpperCase(), 168 - (maxWidth >> 1), 182, 17);
	}

	static final void checkIdleHint() {
		// Fires at most once per new score value, tested only on every 30th frame; hint 5 is
		// used when option bit 8 is set and hint 9 otherwise.
		if (screenState == 2 && heldCount == 0 && lastHintMove != score && tickCount % 30 == 0) {
			lastHintMove = score;
			if ((optionFlags & 8) != 0) {
				saveGameRecords((byte) 5);
			} else {
				saveGameRecords((byte) 9);
			}
		}
	}

	/** 生成片头横条动画的端点 */
	void initBands() {
		int index = 0;
		bandCount = 0;
		random = new Random(System.currentTimeMillis());
		for (int band = 0; band < 8; band++) {
			for (int row = 0; row < 20; row++) {
				// The inset grows with the squared distance from row 10; for band 2, row 4 gives
				// 36 + 40 plus a random 0 to 49, so the middle rows draw the longest lines.
				int distance = row - 10;
				if (distance < 0) {
					distance = -distance;
				}
				int curve = distance * distance;
				bandPoints[index++] = Math.abs(random.nextInt() % 50) + band * 20 + curve;
				bandPoints[index++] = Math.abs(random.nextInt() % 50) + band * 20 + curve;
			}
		}
		random = null;
	}

	void drawBands(int bands, int shift, Graphics graphics) {
		int index = 0;
		for (int band = 0; band < bands; band++) {
			graphics.setColor(bandColors[band]);
			for (int row = 0; row < 20; row++) {
				// A larger shift pulls both ends outward; rows whose ends cross are skipped, and
				// lines fall on y 102 to 121.
				int left = bandPoints[index++] - shift * 10;
				int right = 176 - bandPoints[index++] + shift * 10;
				if (left < right) {
					graphics.drawLine(left, 102 + row, right, 102 + row);
				}
			}
		}
	}

	void drawIntro(Graphics graphics) {
		// Tick 10 clears the screen and builds the bands; ticks 11 to 14 draw 2, 4, 6 and 8 bands
		// with shifts 7, 5, 3 and 1, and ticks 15 to 18 draw the same band counts with shifts 2,
		// 4, 6 and 8.
		if (introTicks == 10) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 220);
		}
		if (introTicks == 10) {
			initBands();
		}
		if (introTicks >= 11 && introTicks <= 19) {
			graphics.setColor(0);
			graphics.fillRect(0, 90, 176, 40);
		}
		if (introTicks >= 11 && introTicks <= 14) {
			int bands = (introTicks - 10) * 2;
			drawBands(bands, 9 - bands, graphics);
		}
		if (introTicks >= 15 && introTicks <= 18) {
			int bands = (introTicks - 14) * 2;
			drawBands(bands, bands, graphics);
		}
		// From tick 19 the band strip gives way to gameImage, centred horizontally at y 92.
		if (introTicks >= 19) {
			graphics.drawImage(gameImage, (176 - gameImage.getWidth()) / 2, 92, 0);
		}
	}

	static final void drawListHighlight(Graphics graphics, int x, int y, int rowHeight, int index) {
		graphics.setColor(9, 9, 51);
		// A 94-pixel bar centred on x, offset by rows below menuSelection; for index 5, menuSelection 3 and
		// rowHeight 14 it starts at y + 25.
		graphics.fillRect(x - 47, y + (index - menuSelection) * rowHeight - 3, 94, 13);
	}
}
