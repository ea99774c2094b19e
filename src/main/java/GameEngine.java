/*
 * Holds the game's shared state in static fields and uses it for two jobs: music playback through
 * MMAPI players built from a packed sound resource, and frame-by-frame card move animations. Each
 * animation method is called once per frame while stepIndex counts down. It nudges animX and
 * animY, and at one chosen step moves a card between the tableau, foundation, reserve or deck
 * arrays and the heldCards buffer before calling refreshBoard. The caller must set stepIndex,
 * activePile or activePile2, cursorX and heldCount before the first call, and a lift method and
 * its matching drop method share those same statics. Pile numbers select the array: below
 * columnCount is a tableau column, 74 to 77 a foundation slot, 72 the deck row, and 8 to 71 a
 * reserve pile.
 */
import java.io.ByteArrayInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Almost all state lives in static fields, so the sound and animation methods are static and need
 * no instance; only the two frame timestamps belong to an instance.
 */
public final class GameEngine extends GameCanvas implements Runnable {

    //Constants
    private static final int N_MUSIC_SOUND = 14;
    /**
     * Bit in flags that playSound tests; while it is clear, every playSound call returns at once,
     * but stopSound still works.
     */
    private static final int FLAG_SOUNDON = 0x000010;

    public static int tickCount = 0;
    public static boolean isFirstRun = true;
    public static Image splashImage;
    public static int pendingScreen = -1;
    /**
     * One MIME type per sound index, handed to Manager.createPlayer with the bytes of the same
     * index; all fourteen are MIDI.
     */
    public static final String[] midiMimeTypes = {"audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi",
            "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi",
            "audio/midi", "audio/midi"};
    // index of the sound currently playing, -1 if none
    public static int selectedIndex = -1;
    /**
     * Entries stay null for any index loadSounds did not reach, so playSound and stopSound check
     * for null before use.
     */
    private static Player[] musicPlayers = new Player[N_MUSIC_SOUND];
    public static boolean paused = false;
    public static int moveCount = 0;
    public static int loadStep = 0;
    public static boolean soundEnabled = true;
    public static boolean vibrationEnabled = true;
    public static int volumeLevel = 2;
    public static int keyCode;
    public static boolean keyPressed;
    public static boolean[] channelActive = new boolean[4];
    public static int[] eventQueue;
    public static int stateTimer = 0;
    public static int selectedIndex2;
    public static int menuOffset;
    public static boolean drawEnabled;
    public static int difficulty = 0;
    public static int[] speeds = {171520, 10354688, 10387712, 14238};
    public static Sprite[] cardSprites = new Sprite[4];
    public static Sprite jackpotSprite = null;
    public static Sprite hourGlassSprite;
    public static boolean gameOver;
    public static boolean autoMove;
    public static boolean hintShown;
    public static boolean autoPlay;
    public static boolean cardMoved;
    public static boolean levelComplete;
    public static boolean moveInProgress;
    public static boolean menuVisible;
    public static boolean autoAdvance;
    public static boolean animating;
    public static boolean dealing;
    public static boolean redrawAll;
    public static boolean pressedButton;
    public static int touchX;
    public static int touchY;
    public static Sprite fontSmall;
    public static Sprite fontLarge;
    public static Sprite fontTitle;
    public static Sprite menuSprite;
    public static Sprite cardSetSprite;
    public static Sprite backgroundSprite;
    public static Sprite panelSprite;
    public static Sprite pageSprite;
    public static Sprite buttonSprite;
    public static Sprite selectedButtonSprite;
    public static Sprite arrowSprite;
    public static Sprite cursorSprite;
    public static Sprite digitSprite;
    public static Sprite coinSprite;
    public static Sprite borderSprite;
    public static Sprite casinoBackgroundSprite;
    public static Sprite extraSprite;
    public static Sprite bossSprite;
    public static Sprite navArrowSprite;
    public static Sprite overlaySprite;
    public static Sprite endGameSprite;
    public static Sprite croupierSprite;
    public static Animation menuBar;
    public static Animation screenAnimation;
    public static Animation dialogAnimation;
    public static Animation cardAnimation;
    public static Animation messageAnimation;
    public static Animation backgroundAnimation;
    public static Animation croupierAnimation;
    public static String[] stringTable;
    public static String[] labels;
    public static int screenId;
    public static Image bufferImage;
    public static Image backgroundImage;
    public static Image overlayImage;
    public static Graphics screenGraphics;
    public static Graphics bufferGraphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int clipX;
    public static int clipY;
    public static int[][] layouts;
    public static int[] delayTable;
    public static int[] stepCounts;
    public static boolean[] cardsFlipped;
    public static boolean[] pileLocked;
    public static int[] points;
    public static int[] keyCodes;
    public static int[] scoreDigits;
    public static int[] bestScores;
    public static int[] baseTable;
    public static int levelIndex;
    /**
     * Per-level multiplier read with levelIndex; undoStep and redoStep change score by
     * factors[levelIndex] times pow(10, selectedIndex2).
     */
    public static int[] factors;
    public static int[] levelTimes;
    public static int[] priceTable;
    public static int[][] spriteGroups;
    public static int[][] rangeTable;
    public static int[] cardIds;
    public static int[][] layoutOffsets;
    public static final boolean[] queueKeepStates;
    public static int gameMode;
    public static int gameType;
    public static int roundCount;
    public static GloftPSOL midlet;
    public static int cursorColumn;
    public static int cursorRow;
    public static int rowCount;
    public static int[][] eventTable;
    public static int eventCount;
    public static int[][] boundsTable;
    public static int hintIndex;
    public static int pileOffset;
    /**
     * Card counts of the four reserve piles, indexed by the group number taken from bits 4 and 5
     * of a pile number or card value.
     */
    public static int[] pileSizes;
    /**
     * Card counts of the tableau columns; the top card of column c sits at
     * tableauCards[c][stackSizes[c] - 1].
     */
    public static int[] stackSizes;
    public static boolean[] columnVisible;
    /**
     * One two-int cell per foundation slot, addressed by pile number minus 74; as in every card
     * cell here, element 0 holds flag bits and element 1 the card value.
     */
    public static int[][] foundationCards;
    /**
     * Deck row cells packed from index 0 to wasteSize - 1; removing a card slides the later cells
     * down one place and zeroes the freed last cell.
     */
    public static int[][] deckCards;
    /**
     * Indexed by column, then depth, then 0 for flags or 1 for the card value; a zeroed cell marks
     * an unused depth.
     */
    public static int[][][] tableauCards;
    public static int columnCount;
    /**
     * Reserve pile cells indexed by group 0 to 3, then depth; pileSizes holds how many depths are
     * filled.
     */
    public static int[][][] reserveCards;
    public static int[] dealOrder;
    /**
     * Cards in flight during an animation, front at index 0; moveTopCard pushes at the front and
     * moveCardBack pops from it, so the array needs room for heldCount + 1 entries.
     */
    public static int[] heldCards;
    /**
     * Kept as a count of empty tableau columns and foundation slots: a lift that empties one adds
     * 1, and a drop that lands on one subtracts 1.
     */
    public static int emptyPiles;
    public static int bonusCount;
    public static int[] bonusValues;
    /**
     * Position in deckCards where the deck animations remove and reinsert a card.
     */
    public static int cursorX;
    public static int wasteSize;
    public static int dragX;
    public static int dragY;
    public static int[] pileOffsetsX;
    public static int[] pileDepth;
    public static int[] pileFlags;
    public static int[] pileOffsetsY;
    public static int randomSeed;
    public static Random random;
    public static int lastInputType;
    public static int base;
    public static int cursorIndex;
    /**
     * Frame counter for the animation methods; each call handles the current value and then lowers
     * it by one.
     */
    public static int stepIndex;
    public static int markedPile;
    public static int menuTarget;
    public static int frameTimer;
    /**
     * Pile number set around refreshBoard calls on the frames that move a card, and reset to -1
     * afterward so later frames do not keep it.
     */
    public static int lastTarget;
    public static int savedCursor;
    public static int dirty;
    /**
     * Set to 1 on frames where a card is carried and 0 otherwise, always just before refreshBoard
     * runs; flipTurn toggles it in pairs of frames.
     */
    public static int activeSlot;
    public static boolean autoCollect;
    public static int moveTimer;
    /**
     * Number of valid entries at the front of heldCards.
     */
    public static int heldCount;
    public static int countdown;
    public static int idleTicks;
    public static int coins;
    /**
     * Source pile for the lift animations and target column for moveCardBack.
     */
    public static int activePile;
    /**
     * Destination pile for redoStep; moveCardBack reads only its pileFlags entry to choose the
     * vertical motion.
     */
    public static int activePile2;
    public static int maxTurns;
    public static int customStateId;
    public static int heldTimer;
    /**
     * Screen x of the moving card, changed in place each frame. Over six frames undoStep shifts it
     * by +8 in x and +2 in y, and redoStep by -8 and -2, so a lift followed by a drop returns to
     * the start unless redoStep snaps animY to a tableau column.
     */
    public static int animX;
    public static int animY;
    public static int dealState;
    public static int animStep;
    public static int combo;
    public static int comboTimer;
    public static int dragOffsetX;
    public static int dragOffsetY;
    public static int currentCell;
    public static int count;
    public static int autoFlag;
    public static int startingCredit;
    public static int score;
    public static int bonusTimer;
    public static int lastScore;
    public static int scoreOffset;
    public static int elapsedTicks;
    /**
     * Bit field of options; bit 0x10 gates all sound playback.
     */
    public static int flags;
    public static int bonusGold;
    public static int netPayout;
    public static int selectedMenuItem;
    public static int menuScroll;
    public static boolean showHint;
    public static boolean hintRequested;
    public static boolean undoAvailable;
    public static int animStart;
    /**
     * Set after each deck row change to whether count equals 1.
     */
    public static boolean canUndo;
    public static int rankScore;
    public static int rankTier;
    public static int cardHeight;
    public static int cardWidth;
    public static int cardGap;
    public static int originX;
    public static int tableauTop;
    public static int originY;
    public static int wasteX;
    public static int wasteY;
    public static int foundationX;
    public static int foundationY;
    public static int stockX;
    public static int pileBaseOffset;
    public static long startTime;
    public static RecordStore recordStore;
    public static byte[] headerRecord;
    public static byte[] profileRecord;
    public static byte[] statsRecord;
    public static byte[] gameRecord;
    public static byte[] settingsRecord;
    public static int nGamesPlayed;
    public static int nGamesWon;
    public static int totalGames;
    public static int defeatReason;
    public static String[] messageLines;
    public static String[] infoLines;
    public static int popupState;
    public static int pageIndex;
    /**
     * Extra offset that pickUpCard adds at step 6 from cursorX and removes again at step 0.
     */
    public static int scrollStep;
    public static int waitTimer;
    public static boolean entryFinished;
    public static int dialogStep;
    /**
     * Vertical steps for redoStep, indexed by 5 - stepIndex: four frames of -1, then two of +1.
     */
    public static int[] dirTable;
    /**
     * Vertical steps for moveCardBack when pileFlags of activePile2 is 0, indexed by 2 -
     * stepIndex: 3, 3, then 6.
     */
    public static int[] dirTableB;
    public static int lastButton;
    public static final int[] glowColors;
    public static final int[] lineBuffer;
    public static int bufferSize;
    public static int marqueeTimer;
    public static int[] resOffsets;
    public static String resFileName;
    public static int[] resSizes;
    public static int[] resIndex;
    public static int resCount;
    public long lastFrameTime = 0L;
    public long frameStart;
    public static short[] shortBuffer;
    public static int particleX;
    public static int particleY;
    public static int[] particlePosX;
    public static int[] particlePosY;
    public static int[] particleSpeedX;
    public static int[] particleSpeedY;
    public static int particlePhase;
    public static int particleSpeed;
    public static int[] particleLife;
    public static int[] particleColor;
    public static boolean particlesActive;
    public static int touchStartX;
    public static int touchStartY;
    public static int touchLastX;
    public static int touchLastY;
    public static boolean touchActive;

    static {
        int[] indices = {0, 1, 2};
        layouts = TableData.layouts;
        delayTable = new int[]{33, 66, 100, 200, 400, 800};
        stepCounts = new int[]{6, 4, 5, 4, 4, 3, 2, 2};
        points = new int[]{0, 1000, 10000, 100000};
        keyCodes = new int[]{11, 12, 13, 10};
        int[] letterCodes = {83, 81, 85, 84};
        scoreDigits = new int[]{0, 0, 0, 0, 0};
        factors = new int[]{3, 4, 5, 6, 8, 10, 13, 16, 20};
        levelTimes = new int[]{10, 20, 35, 50, 65, 80, 100, 115, 135};
        priceTable = new int[]{200, 200, 330, 330};
        // Nine groups of ids; rangeTable gives each group's first and last position when the
        // groups are laid end to end.
        spriteGroups = new int[][]{{18, 7, 126, 10, 153, 8, 9, 19, 1, 2}, {3, 4, 5, 6}, {11, 12, 15, 8, 9, 19},
                {25, 26, 43, 27, 39, 82}, {16, 20, 21, 22, 23, 113, 42, 51, 82}, {11, 13}, {127, 128, 129, 130, 131},
                {25, 26, 43, 27, 82}, {154, 155}};
        // Follows from spriteGroups: the first group has 10 entries so it spans 0 to 9, the second
        // has 4 so it spans 10 to 13, and so on to the ninth, whose 2 entries sit at 47 and 48.
        rangeTable = new int[][]{{0, 9}, {10, 13}, {14, 19}, {20, 25}, {26, 34}, {35, 36}, {37, 41}, {42, 46}, {47, 48}};
        // Fifty-two values in four runs of 13, each run starting 16 above the previous one, so
        // (value & 0x30) >> 4 yields the run 0 to 3; for example 37 gives 32 >> 4 = 2. redoStep
        // uses the same bits of a held card to pick a reserve pile.
        cardIds = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29,
                33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61};
        layoutOffsets = new int[][]{{0, 0}, {0, 0}, {0, -1}, {0, -1}, {0, -1}, {0, 0}, {0, 0}, {0, 0}};
        queueKeepStates = new boolean[]{false, false, true, false, false, false, false, false, false, false, false, true, true,
                false, true, true, true, true, true, true, true, false, false, false, false, true, true, false, true,
                false, false, false, true, true, true, true, true, true, true, true, true, true, true, false, false,
                true, true, true, true, true, true, false, false, false, false, false, false, true, true, false, true,
                true, true, true};
        startingCredit = 100;
        selectedMenuItem = -1;
        menuScroll = 0;
        rankScore = 0;
        recordStore = null;
        messageLines = null;
        infoLines = new String[16];
        popupState = -1;
        pageIndex = 0;
        entryFinished = false;
        dirTable = new int[]{-1, -1, -1, -1, 1, 1};
        dirTableB = new int[]{3, 3, 6};
        lastButton = -1;
        glowColors = new int[]{3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
        lineBuffer = new int[320];
        bufferSize = 0;
        marqueeTimer = 0;
        resOffsets = null;
        resFileName = null;
        resSizes = null;
        resIndex = null;
        resCount = 0;
        shortBuffer = null;
        particleX = 0;
        particleY = 0;
        touchActive = false;
    }

    /**
     * Builds one player per sound entry up front, so that playback does not have to parse data
     * when a sound is played.
     */
    public static final void loadSounds()
    {
        try
        {
            // Opens the pack index for 14 entries; each entry is then read with readResource into
            // a buffer sized by resSizes[i].
            loadIndex("/SOUND.pak", N_MUSIC_SOUND);

            for (int i = 0; i < N_MUSIC_SOUND; ++i)
            {
                byte[] data = new byte[resSizes[i]];
                readResource(i, data);

                // The stream covers exactly resSizes[i] bytes, and the MIME type comes from
                // midiMimeTypes at the same index.
                musicPlayers[i] = Manager.createPlayer(new ByteArrayInputStream(data, 0, resSizes[i]), midiMimeTypes[i]);
                // realize and then prefetch bring the player to the PREFETCHED state, leaving less
                // work for a later start.
                musicPlayers[i].realize();
                musicPlayers[i].prefetch();
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Stops the sound recorded in selectedIndex, if any, and clears selectedIndex so that
     * isSoundPlaying then reports false.
     */
    public static final void stopSound() {
        // Returns when nothing is recorded as playing (-1) or when the index is out of range.
        if(!(selectedIndex < N_MUSIC_SOUND && selectedIndex >= 0)){
            return;
        }
        
        if(musicPlayers[selectedIndex] == null){
            return;
        }
        
         try {
             // stop is called only on a STARTED player; a player that already ended just has its
             // index cleared.
             if (musicPlayers[selectedIndex].getState() == Player.STARTED) {
                 musicPlayers[selectedIndex].stop();
             }
             selectedIndex = -1; 
         } catch (Exception e){
         }
    }
    
    /**
     * Starts a sound from its beginning after stopping whatever is playing; only one sound is
     * tracked at a time.
     */
    public static final void playSound(int index){
        
        // Sound is off unless bit 0x10 of flags is set.
        if( (flags & FLAG_SOUNDON) == 0 )
            return;
        
        // Sound 2 never interrupts sound 10 while 10 is the recorded current sound.
        if(selectedIndex == 10 && index == 2){
            return;
        }
        
        if(!(index < N_MUSIC_SOUND && index >= 0))
            return;
    
        if(musicPlayers[index] == null)
            return;
        
       try {
            
               // Stopping first means selectedIndex only ever points at a single player.
               stopSound();
               
               musicPlayers[index].start();
               // Rewinds to time 0 so that a replayed sound starts from the top even if it last
               // stopped partway.
               musicPlayers[index].setMediaTime(0);
                
               // Set only after start succeeds; if start throws, selectedIndex keeps the value
               // stopSound left.
               selectedIndex = index;
                   
       } catch (Exception e){
       }
    }
   
    
   /**
    * True only when an index is recorded and that player reports STARTED, so a sound that ended on
    * its own reads as not playing even though selectedIndex still holds it.
    */
   public final boolean isSoundPlaying(){
       if(!(selectedIndex >= 0) || musicPlayers[selectedIndex].getState() != Player.STARTED){
           return false;
       }
       
       return true;
   }
    
    // One frame of the card lift animation; stepIndex counts down to -1.
    public static final void undoStep() {
        // Frames run from 5 down to 0: steps 5 and 4 move the card right 3 and up 1, step 3 takes
        // it off its pile, and steps 2 to 0 move it down 1, with steps 1 and 0 also moving it
        // right 1.
        switch (stepIndex) {
            case 0: // '\0'
                animX++;
                animY++;
                refreshBoard();
                break;

            case 1: // '\001'
                animX++;
                animY++;
                refreshBoard();
                break;

            case 2: // '\002'
                animY++;
                refreshBoard();
                break;

            case 3: // '\003'
                // Tableau source: the top card at depth stackSizes - 1 goes to heldCards[0], and
                // depth 0 means the column is now empty.
                if (activePile < columnCount) {
                    int i2 = stackSizes[activePile] - 1;
                    heldCards[0] = tableauCards[activePile][i2][1];
                    if (i2 == 0) {
                        emptyPiles++;
                    }
                    tableauCards[activePile][i2][0] = 0;
                    tableauCards[activePile][i2][1] = 0;
                    stackSizes[activePile]--;
                    if (screenId != 13) {
                        computePileLayout(activePile);
                    }
                } else if (activePile >= 74 && activePile <= 77) {
                    heldCards[0] = foundationCards[activePile - 74][1];
                    foundationCards[activePile - 74][0] = 0;
                    foundationCards[activePile - 74][1] = 0;
                    emptyPiles++;
                } else if (activePile >= 8 && activePile < 72) {
                    // Reserve source: bits 4 and 5 of the pile number pick one of four piles, e.g.
                    // pile 37 gives (37 & 0x30) >> 4 = 2. Taking the card costs
                    // factors[levelIndex] points, 5 at levelIndex 2, times pow(10,
                    // selectedIndex2).
                    int i3 = (activePile & 0x30) >> 4;
                    int i5 = pileSizes[i3] - 1;
                    heldCards[0] = reserveCards[i3][i5][1];
                    reserveCards[i3][i5][0] = 0;
                    reserveCards[i3][i5][1] = 0;
                    pileSizes[i3]--;
                    score -= factors[levelIndex] * pow(10, selectedIndex2);
                    dirty = 1;
                } else {
                    heldCards[0] = deckCards[cursorX][1];
                    int i4;
                    for (i4 = cursorX; i4 < wasteSize - 1; i4++) {
                        deckCards[i4][1] = deckCards[i4 + 1][1];
                        deckCards[i4][0] = deckCards[i4 + 1][0];
                    }

                    deckCards[wasteSize - 1][1] = 0;
                    deckCards[wasteSize - 1][0] = 0;
                    wasteSize--;
                    // Only screen 11 charges score for taking a card from the deck row.
                    if (screenId == 11) {
                        score -= factors[levelIndex] * pow(10, selectedIndex2);
                        dirty = 1;
                    }
                    if (count == 1) {
                        canUndo = true;
                    } else {
                        canUndo = false;
                    }
                    updateIdleTimer();
                }
                // currentCell stays on the source pile until redoStep clears it in its last frame.
                currentCell = activePile;
                lastTarget = activePile;
                animY++;
                activeSlot = 1;
                heldCount = 1;
                // This frame is drawn with activeSlot 1 and lastTarget on the source, and
                // lastTarget is cleared afterward.
                refreshBoard();
                lastTarget = -1;
                break;

            case 4: // '\004'
                refreshBoard();
                animX += 3;
                animY--;
                break;

            case 5: // '\005'
                activeSlot = 0;
                refreshBoard();
                animX += 3;
                animY--;
                break;
        }
        // After step 0 stepIndex reaches -1, which no case handles, so any further call only
        // lowers it.
        stepIndex--;
    }

    // One frame of the card drop animation onto activePile2.
    public static final void redoStep() {
        // Runs before the switch, so stepIndex must be 0 to 5 here or the dirTable read goes out
        // of range; frames 5 down to 0 add -1, -1, -1, -1, +1, +1.
        animY += dirTable[5 - stepIndex];
        switch (stepIndex) {
            case 0: // '\0'
                // Last frame: clears the currentCell that undoStep set and ends any move in
                // progress.
                currentCell = -1;
                animX -= 3;
                refreshBoard();
                lastTarget = -1;
                if (moveInProgress) {
                    moveInProgress = false;
                }
                break;

            case 1: // '\001'
                activeSlot = 1;
                animX -= 3;
                refreshBoard();
                break;

            case 2: // '\002'
                // Tableau target: all heldCount cards go on top in heldCards order; an empty
                // column (size 0, so i6 is -1) lowers emptyPiles first.
                if (activePile2 < columnCount) {
                    int i6;
                    if ((i6 = stackSizes[activePile2] - 1) < 0) {
                        emptyPiles--;
                    }
                    for (int i7 = 0; i7 < heldCount; i7++) {
                        tableauCards[activePile2][i6 + 1 + i7][0] = 3;
                        tableauCards[activePile2][i6 + 1 + i7][1] = heldCards[i7];
                        stackSizes[activePile2]++;
                        heldCards[i7] = 0;
                    }

                    if (screenId != 13) {
                        computePileLayout(activePile2);
                        // animY snaps to the new bottom of the column, so the remaining frames
                        // draw from the card's resting place.
                        animY = originY + pileBaseOffset + pileDepth[activePile2]
                                - cardHeight;
                    }
                    playSound(2);
                } else if (activePile2 == 72) {
                    if (screenId == 11) {
                        setPhase(0);
                        // Same as: play sound 4 unless autoMove is on and cursorRow is already on
                        // the last row.
                        if (!autoMove || (autoMove && cursorRow < rowCount - 1)) {
                            playSound(4);
                        }
                        score += factors[levelIndex] * pow(10, selectedIndex2);
                        cardMoved = true;
                    }
                    wasteSize++;
                    int i8;
                    // Opens a gap by shifting cells up from the end, but a cell moves only if the
                    // one before it has flag bit 0 set; when cursorX is within the row, the loop
                    // ends with i8 equal to cursorX, where the held card goes.
                    for (i8 = wasteSize - 1; i8 > cursorX; i8--) {
                        if ((deckCards[i8 - 1][0] & 1) != 0) {
                            deckCards[i8][1] = deckCards[i8 - 1][1];
                            deckCards[i8][0] = deckCards[i8 - 1][0];
                        }
                    }

                    animStart = 1;
                    deckCards[i8][1] = heldCards[0];
                    deckCards[i8][0] = 3;
                    if (screenId != 11) {
                        playSound(2);
                    }
                } else if (activePile2 >= 74 && activePile2 <= 77) {
                    // Foundation target fills its single cell and always removes one empty slot
                    // from emptyPiles.
                    foundationCards[activePile2 - 74][0] = 3;
                    foundationCards[activePile2 - 74][1] = heldCards[0];
                    emptyPiles--;
                    heldCards[0] = 0;
                    playSound(2);
                } else {
                    // Any other target is a reserve pile chosen by bits 4 and 5 of the held card
                    // itself, not by activePile2; a pile reaching 13 cards selects phase 5, and
                    // fewer selects phase 0.
                    int i9 = (heldCards[0] & 0x30) >> 4;
                    int i10 = pileSizes[i9];
                    reserveCards[i9][i10][0] = 3;
                    reserveCards[i9][i10][1] = heldCards[0];
                    pileSizes[i9]++;
                    if (pileSizes[i9] < 13) {
                        setPhase(0);
                    } else {
                        setPhase(5);
                    }
                    dirty = 1;
                    playSound(4);
                }
                // Draws one frame with the card placed and lastTarget on the destination, then
                // clears lastTarget.
                lastTarget = activePile2;
                heldCount = 0;
                activeSlot = 0;
                refreshBoard();
                lastTarget = -1;
                break;

            case 3: // '\003'
                refreshBoard();
                break;

            case 4: // '\004'
                animX--;
                refreshBoard();
                break;

            case 5: // '\005'
                animX--;
                refreshBoard();
                break;
        }
        stepIndex--;
    }

    /**
     * Over three frames (2 to 0) lifts the top card of tableau column activePile onto the front of
     * heldCards, drawing the carried card at an offset on the first two frames. Repeated runs
     * gather several cards, with the most recent at index 0.
     */
    public static final void moveTopCard() {
        lastTarget = activePile;
        switch (stepIndex) {
            case 0: // '\0'
                // Shifts the held cards up one slot to free index 0, which needs room for
                // heldCount + 1 entries.
                for (int i1 = heldCount; i1 > 0; i1--) {
                    heldCards[i1] = heldCards[i1 - 1];
                }

                int idx;
                // A column left with no cards adds one to emptyPiles.
                if ((idx = stackSizes[activePile] - 1) == 0) {
                    emptyPiles++;
                }
                heldCards[0] = tableauCards[activePile][idx][1];
                tableauCards[activePile][idx][0] = 0;
                tableauCards[activePile][idx][1] = 0;
                stackSizes[activePile]--;
                if (screenId != 13) {
                    computePileLayout(activePile);
                }
                heldCount++;
                activeSlot = 1;
                lastTarget = activePile;
                refreshBoard();
                if (countdown == 1) {
                    countdown = 0;
                }
                break;

            case 1: // '\001'
                animX -= 5;
                refreshBoard();
                drawMenuEntry(screenGraphics, heldCards[0] - 1, animX - 10, animY - 4, false);
                break;

            case 2: // '\002'
                // The first frame jumps right 13 and up 4, and the next moves left 5, a net change
                // of +8 in x.
                animX += 13;
                animY -= 4;
                refreshBoard();
                drawMenuEntry(screenGraphics, heldCards[0] - 1, animX - 10, animY - 4, false);
                break;

            // Any stepIndex outside 0 to 2 draws nothing and only counts down.
            default:
                break;
        }
        stepIndex--;
    }

    /**
     * Returns the card at heldCards[0] to the top of tableau column activePile; only the frame
     * with stepIndex 0 changes the board, and earlier frames only move animY.
     */
    public static final void moveCardBack() {
        // With pileFlags[activePile2] at 0, the card falls by 3, 3 and 6 for stepIndex 2, 1 and 0,
        // so stepIndex must not exceed 2; otherwise it rises 2 each frame.
        if (pileFlags[activePile2] == 0) {
            animY += dirTableB[2 - stepIndex];
        } else {
            animY -= 2;
        }
        // Post-decrement: the case matches the old value, and stepIndex is already lowered before
        // the case body runs.
        switch (stepIndex--) {
            case 0: // '\0'
                activeSlot = 1;
                int i1;
                // An empty column (size 0 gives i1 = -1) stops being empty here, so emptyPiles
                // drops by one.
                if ((i1 = stackSizes[activePile] - 1) < 0) {
                    emptyPiles--;
                }
                tableauCards[activePile][i1 + 1][1] = heldCards[0];
                tableauCards[activePile][i1 + 1][0] = 3;
                stackSizes[activePile]++;
                if (screenId != 13) {
                    computePileLayout(activePile);
                }
                // Pops the front of heldCards by sliding the rest down one place; this reads
                // heldCards[heldCount], one slot past the last held card.
                for (int i = 0; i < heldCount; i++) {
                    heldCards[i] = heldCards[i + 1];
                }

                heldCount--;
                lastTarget = activePile;
                animY += 10;
                refreshBoard();
                lastTarget = -1;
                break;
        }
    }

    
    /**
     * activeSlot = 1 - ((stepIndex >> 1) & 1) changes every two frames: stepIndex 5 and 4 give 1,
     * 3 and 2 give 0, and 1 and 0 give 1.
     */
    public static final void flipTurn() {
        activeSlot = 1 - (stepIndex >> 1 & 1);
        refreshBoard();
        stepIndex--;
    }

    
    /**
     * Takes the card at cursorX - 1 in the deck row, carries it out and back, and reinserts it at
     * that same index over seven frames (6 to 0), leaving cursorX one lower.
     */
    public static final void pickUpCard() {
        switch (stepIndex) {
            case 0: // '\0'
                // Net motion is zero: step 6 adds scrollStep to both axes, steps 5 to 3 add 21 in
                // x, step 2 takes 7 in x and adds 2 in y, and steps 1 and 0 each take 7 and 1,
                // with step 0 also removing scrollStep.
                animX -= 7;
                animY--;
                animX -= scrollStep;
                animY -= scrollStep;
                activeSlot = 1;
                lastTarget = 72;
                refreshBoard();
                break;

            case 1: // '\001'
                animX -= 7;
                animY--;
                activeSlot = 1;
                lastTarget = 72;
                refreshBoard();
                break;

            case 2: // '\002'
                // Reinserts the held card at cursorX with flags 3, using the same gap-opening
                // shift as redoStep.
                wasteSize++;
                int i1;
                for (i1 = wasteSize - 1; i1 > cursorX; i1--) {
                    if ((deckCards[i1 - 1][0] & 1) != 0) {
                        deckCards[i1][1] = deckCards[i1 - 1][1];
                        deckCards[i1][0] = deckCards[i1 - 1][0];
                    }
                }

                animStart = 1;
                deckCards[i1][1] = heldCards[0];
                deckCards[i1][0] = 3;
                heldCount = 0;
                animX -= 7;
                animY += 2;
                activeSlot = 1;
                refreshBoard();
                lastTarget = -1;
                break;

            case 3: // '\003'
            case 4: // '\004'
            case 5: // '\005'
                activeSlot = 1;
                animX += 7;
                lastTarget = 72;
                refreshBoard();
                break;

            case 6: // '\006'
                // scrollStep grows with the position, e.g. cursorX 17 gives 17 >> 3 = 2; it is
                // computed before cursorX is lowered.
                scrollStep = cursorX >> 3;
                animX += scrollStep;
                animY += scrollStep;
                activeSlot = 1;
                refreshBoard();
                cursorX--;
                // The card is taken from the lowered cursorX, and the cells after it slide down to
                // close the gap.
                heldCards[0] = deckCards[cursorX][1];
                heldCount = 1;
                int i;
                for (i = cursorX; i < wasteSize - 1; i++) {
                    deckCards[i][1] = deckCards[i + 1][1];
                    deckCards[i][0] = deckCards[i + 1][0];
                }

                deckCards[wasteSize - 1][1] = 0;
                deckCards[wasteSize - 1][0] = 0;
                wasteSize--;
                if (count == 1) {
                    canUndo = true;
                } else {
                    canUndo = false;
                }
                updateIdleTimer();
                break;
        }
        stepIndex--;
    }

   
    /**
     * Lifts the deck row card at cursorX, moves it left over three frames, reinserts it at the
     * same index with flags 1, and then advances cursorX past it.
     */
    public static final void dropCard() {
        // A start value of 6 jumps straight to 4, the lift step, so a six-start run covers frames
        // 4 to 0.
        if (stepIndex == 6) {
            stepIndex = 4;
        }
        switch (stepIndex) {
            case 0: // '\0'
                wasteSize++;
                int i1;
                for (i1 = wasteSize - 1; i1 > cursorX; i1--) {
                    if ((deckCards[i1 - 1][0] & 1) != 0) {
                        deckCards[i1][1] = deckCards[i1 - 1][1];
                        deckCards[i1][0] = deckCards[i1 - 1][0];
                    }
                }

                deckCards[i1][1] = heldCards[0];
                // Writes flag 1 where the other inserts write 3; both values have bit 0 set, which
                // the shift loops test.
                deckCards[i1][0] = 1;
                cursorX++;
                activeSlot = 1;
                lastTarget = 72;
                updateIdleTimer();
                refreshBoard();
                heldCount = 0;
                if (count == 1) {
                    canUndo = true;
                } else {
                    canUndo = false;
                }
                // autoFlag is 0 while the card is lifted and 1 once it is back in the row.
                autoFlag = 1;
                moveInProgress = false;
                break;

            case 1: // '\001'
            case 2: // '\002'
            case 3: // '\003'
                activeSlot = 1;
                animX -= 7;
                lastTarget = 72;
                refreshBoard();
                break;

            case 4: // '\004'
                // Lift step: removes the card at cursorX, slides the later cells down, and zeroes
                // the last one before lowering wasteSize.
                heldCards[0] = deckCards[cursorX][1];
                heldCount = 1;
                int i;
                for (i = cursorX; i < wasteSize - 1; i++) {
                    deckCards[i][1] = deckCards[i + 1][1];
                    deckCards[i][0] = deckCards[i + 1][0];
                }

                deckCards[wasteSize - 1][1] = 0;
                deckCards[wasteSize - 1][0] = 0;
                wasteSize--;
                updateIdleTimer();
                autoFlag = 0;
                break;
        }
        stepIndex--;
    }
}
