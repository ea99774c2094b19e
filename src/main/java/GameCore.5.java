/*
 * Runs the game's whole screen flow and drawing from one paint routine on a fixed 176 by 220
 * screen. Each frame branches on the shared screenState byte, does one step of that state's work,
 * and draws into the off-screen bufferGraphics. Many of these steps are loading stages or
 * animations that count stepCounter down. When stepCounter drops below zero, setState picks the
 * next state, so state transitions happen from inside painting. After the switch, tickCount
 * advances and screenBuffer is copied out. Board, menu, money, casino and tutorial data all live
 * in public static fields, so code outside paint can change any of them between frames.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public class GameCore extends GameCanvas implements Runnable {
    /**
     * When set while play (state 2) is painted, the play case opens the pause menu (state 11) and
     * clears the flag. The code also clears it on entering states 28, 31, 33 and 45, so a stale
     * request does not reopen the menu later.
     */
    public static boolean actionPending = false;
    public static int scrollValue = 0;
    /**
     * Recomputed in the menu states as menuItem minus the first item of the current rangeTable
     * row. Zero hides the up arrow, and the row's width hides the down arrow.
     */
    public static int menuOffset = 0;
    /**
     * Read after several states end to choose where to go next: 31 leads state 33 on to the next
     * level, 36 sends a won round back to play, and 28, 26 and 46 steer the menu loader in state
     * 45.
     */
    public static byte previousState = 2;
    public static boolean allComplete;
    /**
     * Indexed by gameMode - 9, so gameMode must be 9 to 12 wherever it is used. Loading state 30
     * clears the entry once the key help has been shown for that mode.
     */
    public static boolean[] showKeysHelp = new boolean[4];
    public static byte casinoIndex;
    /**
     * Chooses which casinoImages entry state 56 draws.
     */
    public static byte unlockedCasino = 0;
    /**
     * One sheet per casino, indexed by casinoIndex. State 34 draws it with palette 0 when the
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
    public static boolean tutorialActive;
    public static boolean endPending;
    public static boolean exitPending;
    public static boolean multiMove;
    public static boolean autoMoving;
    public static boolean followUp;
    public static boolean paused;
    public static boolean soundEnabled;
    public static boolean restartMode;
    public static byte nextTarget;
    public static byte homePile;
    public static SpriteSheet mainFont;
    public static SpriteSheet smallFont;
    public static SpriteSheet bannerFont;
    public static SpriteSheet cardSprite;
    public static SpriteSheet cornerSprite;
    public static SpriteSheet arrowSprite;
    public static SpriteSheet casinoArrows;
    public static SpriteSheet cloudSprite;
    public static SpriteSheet betSprite;
    public static SpriteSheet softKeySprite;
    public static SpriteSheet casinoIcons;
    public static SpriteSheet casinoFrame;
    public static SpriteSheet panelSprite;
    public static SpriteSheet coinSprite;
    public static AnimationPlayer menuAnim;
    public static AnimationPlayer exitAnim;
    public static AnimationPlayer coinAnim;
    public static AnimationPlayer messageAnim;
    /**
     * Display strings looked up by fixed index, e.g. texts[35] is the loading caption drawn under
     * every progress bar.
     */
    public static String[] texts;
    /**
     * Filled in tutorial loading state 29 from the "/Resources/t" resource.
     */
    public static String[] tutorialTexts;
    /**
     * Game variant, from 9 to 12. It chooses the deal routine in state 3 and indexes showKeysHelp.
     * Mode 10 adds the deck and the 52-played win rule, and mode 12 uses the build animations and
     * its own win and blocked tests.
     */
    public static byte gameMode;
    public static Image splashImage;
    /**
     * Target of every drawing call through bufferGraphics. The end of paint copies it to the
     * screen.
     */
    public static Image screenBuffer;
    public static Image backgroundImage;
    public static Graphics bufferGraphics;
    /**
     * Starts at -1 and is passed to saveResult when a round won from state 36 is recorded.
     */
    static int highscoreSlot = -1;
    public static int alertTicks;
    /**
     * Intro page, 0 or 1, in state 42. It picks texts[102 + casinoIndex*2 + introPage] and the
     * matching colorTable row.
     */
    public static int introPage;
    public static boolean undoPending;
    public static long startTime;
    public static int elapsedTime;
    /**
     * Added to the down scroll arrow's y and subtracted from the up arrow's y, so the two arrows
     * move in opposite directions.
     */
    public static int bobOffset;
    /**
     * One row per casino and intro page, indexed casinoIndex*2 + introPage: eight rows for four
     * casinos times two pages. The three values are passed to drawBanner as the banner colour
     * arguments.
     */
    public static int[][] colorTable = {{58, 123, 75}, {58, 123, 75}, {55, 166, 23}, {55, 146, 43}, {65, 121, 70},
            {65, 146, 45}, {63, 146, 40}, {63, 96, 90}};
    public static int[] ammoCounts = {5, 4, 4, 4, 3, 3, 2, 2};
    /**
     * Per casino. A win at a casino whose entry is false goes through intro state 42 before the
     * bet screen.
     */
    public static boolean[] casinoVisited;
    /**
     * Per casino. A false entry makes state 34 show the lock message and the priceTable price.
     */
    public static boolean[] casinoUnlocked;
    /**
     * Unlock price shown on the locked-casino screen, e.g. casino 2 shows "10000$".
     */
    public static int[] priceTable = {0, 1000, 10000, 100000};
    /**
     * Minus 9 gives the casinoArrows palette for each casino: 10, 11, 12, 9 become 1, 2, 3, 0.
     */
    public static int[] casinoPalettes = {10, 11, 12, 9};
    /**
     * Bet step from 0 to 8, one per baseAmounts entry. It is reset to 0 after each win.
     */
    public static byte betIndex;
    /**
     * Bet at step betIndex is baseAmounts[betIndex] * 10^casinoIndex. For example, betIndex 2 at
     * casino 1 gives 35 * 10 = 350.
     */
    public static int[] baseAmounts = {10, 20, 35, 50, 65, 80, 100, 115, 135};
    public static int[] boardSizes = {200, 200, 330, 330};
    /**
     * One row per menuId holding that menu's first and last menuItem. For example, menuId 2 covers
     * items 13 to 18, which is why the play state opens it at item 13.
     */
    public static byte[][] rangeTable = {{0, 8}, {9, 12}, {13, 18}, {19, 24}, {25, 33}, {34, 35}, {36, 40}, {41, 45}};
    /**
     * Current state, dispatched by paint. It is changed through setState.
     */
    public static byte screenState;
    public static byte inGame;
    public static byte pendingScreen;
    public static byte menuItem;
    public static byte tutorialStep;
    public static byte selectedRow;
    public static byte[][] tutorialSteps;
    public static byte cardsToMove;
    public static byte hintColumn;
    public static byte[] foundationTops;
    public static byte columnCount;
    public static byte cameraShift;
    /**
     * Holds two targets used by state 24: entry 1 is moved first, then entry 0.
     */
    public static byte[] autoMoves;
    public static byte playedCount;
    public static byte cardCount;
    public static byte[] deckCards;
    public static int credits;
    public static byte dealIndex;
    /**
     * Incremented once per painted frame and used for blink phases (tickCount % n). Intro state 42
     * resets it to 0 every 70 frames to time its pages.
     */
    public static int tickCount;
    public static int stepTotal;
    /**
     * Per-state frame countdown. Most multi-frame states work while it is zero or more and change
     * state once it is negative. Progress bars show stepTotal - stepCounter out of stepTotal.
     */
    public static int stepCounter;
    public static byte selectedColumn;
    public static byte exitFlag;
    public static byte inputReady;
    public static byte liftedCount;
    public static byte savedColumn;
    public static byte targetColumn;
    public static byte targetPile;
    public static int scrollX;
    public static int scrollY;
    public static byte sourcePile;
    public static byte targetRow;
    public static byte deckState;
    /**
     * Player's money. It is compared against each bet and against the 10^(casinoIndex+1) entry
     * requirement.
     */
    public static int money = 100;
    public static int bonusPoints;
    public static int roundScore;
    public static byte moveCount;
    /**
     * When 1, the next frame of a state that checks it redraws that state's static panel once and
     * then sets it back to 0.
     */
    public static byte redrawPanel;
    /**
     * Same once-only redraw request as redrawPanel, used by the full-screen and dialog states.
     */
    public static byte redrawAll;
    /**
     * Bit flags read by paint. Bit 4 runs tickAutoPlay each play frame, 0x40 runs the hint timer,
     * 8 marks a round as won, and 1 skips updateIntro in state 42.
     */
    public static byte gameFlags;
    public static byte menuId;
    /**
     * Starts at -1 and is set to 0 after a game loads. Menus with layoutMode 1 restore their arrow
     * areas from backgroundImage; otherwise they repaint a panel.
     */
    public static byte layoutMode = -1;
    public static byte soundLevel = 0;
    public static boolean roundWon;
    public static boolean roundLost;
    public static int stockCount;
    public static int bestScore;
    public static int coinCount = 0;
    public static int coinWidth;
    public static int coinGap;
    public static int animX;
    public static int coinStartX;
    public static int coinY;
    public static int animY;
    public static RecordStore recordStore = null;
    public static int storedScore = 0;
    public static int storedLevel = 0;
    public static int[] deltaSigns = {-1, -1, -1, -1, 1, 1};
    /**
     * Cycles from 0 to 6 in state 34. The warning text shows while it is below 3, i.e. 3 frames
     * out of every 7.
     */
    static int blinkTicks = 0;
    public static String[] highscoreNames = null;
    static boolean saving = false;
    public static int cheatStep;
    public static boolean resumeCamera;
    static long lastFrameTime = 0L;
    /**
     * Grows by 10 per frame during the state 43 particle burst; burstAngle grows by 50 per frame.
     */
    static int burstRadius;
    static int burstAngle;
    static int burstX;
    static int burstY;
    static int frameDelay = 0;
    static int keyCode;
    private static int lastKey;
    /**
     * Counts play frames while gameFlags bit 0x40 is set. prepareHint runs at 15, and drawHint
     * runs from 16 to 74, about 59 frames.
     */
    static int hintTicks = 0;
    /**
     * Set to null when a round ends in state 3.
     */
    static int[] hintMoves = null;
    /**
     * Starts at -1, so the first splash frame sees 0. initGame runs on the frame it reaches 46,
     * the 47th splash frame.
     */
    public static int splashTicks = -1;

    /**
     * Paints one frame. Play cases 2 to 10 and the other animation cases each do one step, often
     * leaving through setState once stepCounter goes negative. Menu and dialog cases redraw only
     * when redrawAll or redrawPanel asks. The shared tail then advances tickCount and pushes
     * screenBuffer to both the given graphics and the canvas graphics.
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
                // copy, so during the splash only drawSplash's output on the passed graphics is
                // shown.
                splashTicks++;
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
                drawSplash(graphics);
                // Once the splash has run 46 frames, the splash image reference is released before
                // initGame runs.
                if (splashTicks > 45) {
                    splashImage = null;
                    initGame(cGameMIDlet.instance);
                }
                return;
            case 2:
                // Auto-play moves a card before the board is drawn, so the frame already shows the
                // result.
                if ((gameFlags & 4) != 0) {
                    tickAutoPlay();
                }
                redrawBoard();
                if ((gameFlags & 0x40) != 0) {
                    hintTicks++;
                    if (hintTicks == 15) {
                        prepareHint();
                    }
                    // Values 16 to 74 draw the hint; afterwards the hint stays hidden until
                    // hintTicks is reset.
                    if (hintTicks > 15 && hintTicks < 75) {
                        drawHint(bufferGraphics);
                    }
                }
                drawCursor();
                // A pending action opens the in-game menu at the first item of its rangeTable row:
                // menuId 5 at item 34 in the tutorial, menuId 2 at item 13 otherwise.
                // previousState 2 makes leaving the menu return to play.
                if (actionPending) {
                    if (tutorialActive) {
                        menuItem = 34;
                        menuId = 5;
                    } else {
                        menuItem = 13;
                        menuId = 2;
                    }
                    previousState = 2;
                    setState((byte) 11);
                    actionPending = false;
                }
                break;
            case 3:
                // Dealing: while stepCounter is zero or more, the mode's deal routine runs once
                // per frame. This case does not decrement stepCounter itself, and modes outside 9
                // to 12 deal nothing.
                if (stepCounter >= 0) {
                    switch (gameMode) {
                        case 9:
                            dealFirstGame();
                            break;
                        case 10:
                            dealSecondGame();
                            break;
                        case 11:
                            dealThirdGame();
                            break;
                        case 12:
                            dealFourthGame();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // After the deal, every column is refreshed except in mode 12.
                if (gameMode != 12) {
                    for (int column = 0; column < columnCount; column++) {
                        refreshColumn(column);
                    }
                }
                selectedColumn = -1;
                inputReady = 1;
                // A win (bit 8) not reached from state 36 resets the bet and goes to the casino
                // intro (42) on the first visit, otherwise straight to the bet screen (25). A win
                // from state 36 records the score and progress and returns to play. A loss saves
                // progress and returns to play.
                if ((gameFlags & 8) != 0) {
                    roundWon = true;
                    if (previousState != 36) {
                        betIndex = 0;
                        if (!casinoVisited[casinoIndex]) {
                            setState((byte) 42);
                        } else {
                            setState((byte) 25);
                        }
                    } else {
                        saveResult(highscoreSlot, true);
                        saveProgress();
                        setState((byte) 2);
                    }
                } else {
                    roundLost = true;
                    saveProgress();
                    setState((byte) 2);
                }
                // stepTotal is set to 1 after the branch; sound 5 plays for a win and sound 9 for
                // a loss.
                stepTotal = 1;
                if ((gameFlags & 8) != 0) {
                    playSound((byte) 5);
                } else {
                    playSound((byte) 9);
                }
                hintMoves = null;
                break;
            case 4:
                // Card-draw animation. There are four variants: single or multiple cards, and mode
                // 12 using the build versions.
                if (stepCounter >= 0) {
                    if (gameMode != 12) {
                        if (!multiMove) {
                            animateDraw();
                            break;
                        }
                        animateMultiDraw();
                        break;
                    }
                    if (!multiMove) {
                        animateBuildDraw();
                        break;
                    }
                    animateMultiBuildDraw();
                    break;
                }
                // A tutorial step whose entry 0 is 2 and entry 2 is 53 or 48 is completed when
                // this animation ends. advanceTutorial then takes over the flow in place of the
                // checks below.
                if (tutorialActive && tutorialSteps[tutorialStep][0] == 2
                        && (tutorialSteps[tutorialStep][2] == 53 || tutorialSteps[tutorialStep][2] == 48)) {
                    advanceTutorial();
                    redrawBoard();
                    break;
                }
                // With deckState 0 and no stock left, deckState becomes 1 and the source pile is
                // sent to pile 72. This chains another move before control returns to the player.
                if (deckState == 0 && stockCount == 0) {
                    deckState = 1;
                    targetPile = 72;
                    startMove(sourcePile);
                    break;
                }
                // Modes 10 and 12 test for a blocked position after every draw and go to state 35,
                // which shows the texts[80] panel.
                if (gameMode == 10 && isBlocked() || gameMode == 12 && isBuildBlocked()) {
                    setState((byte) 35);
                    break;
                }
                setState((byte) 2);
                break;
            case 5:
                // Animates only while stepCounter is 0 to 5. This case never calls setState, so
                // leaving state 5 is up to the code that handles it elsewhere.
                if (stepCounter >= 0 && stepCounter <= 5) {
                    animateToGoal();
                }
                break;
            case 6:
                if (stepCounter >= 0) {
                    animateToHold();
                    break;
                }
                // Order matters when the hold animation ends: a pending undo wins (state 41), then
                // a follow-up move, then a multi-card move. A multi-card move goes to the draw
                // state 4 once cardsToMove is 0, or otherwise uses up a move and goes to state 5.
                if (undoPending) {
                    undoPending = false;
                    setState((byte) 41);
                } else if (followUp) {
                    finishFollowUp();
                    followUp = false;
                } else if (multiMove) {
                    if (cardsToMove == 0) {
                        setState((byte) 4);
                    } else {
                        moveCount--;
                        setState((byte) 5);
                    }
                } else {
                    setState((byte) 2);
                }
                // These tutorial checks run after the state change above. A type-1 step completes
                // when its target column was reached, and type-2 steps with value 52 or 54
                // complete after any hold move.
                if (tutorialActive && tutorialSteps[tutorialStep][0] == 1 && targetColumn == tutorialSteps[tutorialStep][2]) {
                    advanceTutorial();
                }
                if (tutorialActive && tutorialSteps[tutorialStep][0] == 2 && tutorialSteps[tutorialStep][2] == 52) {
                    advanceTutorial();
                }
                if (tutorialActive && tutorialSteps[tutorialStep][0] == 2 && tutorialSteps[tutorialStep][2] == 54) {
                    advanceTutorial();
                }
                break;
            case 7:
                if (gameMode != 12) {
                    if (stepCounter >= 0) {
                        animateDrag();
                        break;
                    }
                    // cardsToMove is decremented before the test. With 3 left it becomes 2 and
                    // state 9 moves the next card; with 1 left it becomes 0 and the code continues
                    // to the follow-up checks.
                    if (multiMove && --cardsToMove > 0) {
                        setState((byte) 9);
                        break;
                    }
                    // && binds tighter than ||, so this reads (nextTarget != -1 && !followUp) ||
                    // multiMove. A finished multi-card move therefore always chains an automatic
                    // follow-up to nextTarget, even if followUp is already set.
                    if (nextTarget != -1 && !followUp || multiMove) {
                        followUp = true;
                        targetPile = nextTarget;
                        autoMoving = true;
                        startMove(sourcePile);
                        nextTarget = -1;
                        break;
                    }
                    // In mode 10, every finished drag without a follow-up target sends the source
                    // pile to pile 72 with deckState 0 as an automatic follow-up.
                    if (gameMode == 10) {
                        followUp = true;
                        targetPile = 72;
                        deckState = 0;
                        autoMoving = true;
                        startMove(sourcePile);
                        nextTarget = -1;
                        break;
                    }
                    setState((byte) 2);
                    if (tutorialActive && tutorialSteps[tutorialStep][0] == 2 && tutorialSteps[tutorialStep][2] == 53) {
                        advanceTutorial();
                    }
                    break;
                }
                // Mode 12 has no drag animation here and returns straight to play.
                setState((byte) 2);
                break;
            case 8:
                if (stepCounter >= 0) {
                    animateLift();
                    break;
                }
                // The game is won when all four foundationTops reach 13, or in mode 10 when 52
                // cards (4 × 13) have been played. Progress is saved before the win state 43.
                if (foundationTops[0] == 13 && foundationTops[1] == 13 && foundationTops[2] == 13 && foundationTops[3] == 13
                        || gameMode == 10 && playedCount == 52) {
                    saveProgress();
                    setState((byte) 43);
                    break;
                }
                // Grouping is (value 53 and nothing lifted) or value 48. A lift that still has
                // cards up does not complete a step waiting on 53.
                if (tutorialActive && tutorialSteps[tutorialStep][0] == 2
                        && (tutorialSteps[tutorialStep][2] == 53 && liftedCount == 0 || tutorialSteps[tutorialStep][2] == 48)) {
                    advanceTutorial();
                    // advanceTutorial may switch to state 28. Only when it has not, in mode 10 the
                    // card is moved back to homePile.
                    if (screenState != 28 && gameMode == 10) {
                        targetPile = homePile;
                        startMove(homePile);
                    }
                    break;
                }
                if (exitPending) {
                    exitPending = false;
                    setState((byte) 33);
                    break;
                }
                setState((byte) 2);
                break;
            case 9:
                if (stepCounter >= 0) {
                    animateStackMove();
                    break;
                }
                // Same chaining as in state 7, except that the follow-up needs a target and no
                // earlier follow-up, and there is no mode-10 deck move.
                if (multiMove && --cardsToMove > 0) {
                    setState((byte) 9);
                    break;
                }
                if (nextTarget != -1 && !followUp) {
                    followUp = true;
                    targetPile = nextTarget;
                    startMove(sourcePile);
                    nextTarget = -1;
                    break;
                }
                setState((byte) 2);
                break;
            case 10:
                if (stepCounter >= 0) {
                    animateRevert();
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
                // menuId 1 repaints every frame. The other menus repaint only when a redraw flag
                // is set.
                if (redrawAll == 1 || redrawPanel == 1 || menuId == 1) {
                    drawMenu();
                }
                // Only menus 0, 2, 3, 4, 5 and 6 get scroll arrows and the footer; every other
                // menuId stops here.
                if (menuId != 0 && menuId != 4 && menuId != 3 && menuId != 6 && menuId != 2 && menuId != 5) {
                    break;
                }
                // scroll arrows above and below the menu list
                if (layoutMode == 1) {
                    // Arrows sit at y 88 and 164. Each 10-pixel arrow box is first restored from
                    // backgroundImage so the old bobbed arrow is erased.
                    int arrowY = 88;
                    bufferGraphics.setClip(83, arrowY - 2, 10, 10);
                    bufferGraphics.drawImage(backgroundImage, 0, 0, 20);
                    // For example, menuId 2 with menuItem 15 gives offset 2. Both arrows show,
                    // because 2 is neither 0 nor 18 - 13 = 5.
                    menuOffset = menuItem - rangeTable[menuId][0];
                    if (menuOffset != 0) {
                        arrowSprite.drawFrame(bufferGraphics, 2, 84, arrowY + 1 - bobOffset, 0, 0, 0);
                    }
                    bufferGraphics.setClip(83, arrowY + 76 - 2, 10, 10);
                    bufferGraphics.drawImage(backgroundImage, 0, 0, 20);
                    if (menuOffset != rangeTable[menuId][1] - rangeTable[menuId][0]) {
                        arrowSprite.drawFrame(bufferGraphics, 3, 84, arrowY + 76 + bobOffset, 0, 0, 0);
                    }
                } else {
                    int arrowY = 62;
                    // Arrows are skipped for the first frames after tickCount is reset. Here the
                    // boxes at y 62 and 138 are erased by repainting the menu panel under a narrow
                    // clip.
                    if (tickCount > 3) {
                        bufferGraphics.setClip(83, arrowY - 2, 10, 10);
                        drawPanel(36, 50, 103, 105);
                        menuOffset = menuItem - rangeTable[menuId][0];
                        if (menuOffset != 0) {
                            arrowSprite.drawFrame(bufferGraphics, 2, 84, arrowY + 1 - bobOffset, 0, 0, 0);
                        }
                        bufferGraphics.setClip(83, arrowY + 76 - 1, 10, 10);
                        drawPanel(36, 50, 103, 105);
                        if (menuOffset != rangeTable[menuId][1] - rangeTable[menuId][0]) {
                            arrowSprite.drawFrame(bufferGraphics, 3, 84, arrowY + 76 + bobOffset, 0, 0, 0);
                        }
                    }
                }
                drawMenuFooter();
                break;
            case 12:
                // Alert: the first frame (stepCounter equal to stepTotal) resets alertTicks, shows
                // the alert and asks for a full redraw. Later frames only update it. The countdown
                // keeps running, and this case sets no next state.
                if (stepCounter == stepTotal) {
                    alertTicks = 0;
                    showAlert();
                    stepCounter--;
                    redrawAll = 1;
                    break;
                }
                updateAlert();
                stepCounter--;
                break;
            case 13:
                // Start animation. When it ends, play begins with input mode 2.
                if (stepCounter >= 0) {
                    animateStart();
                    break;
                }
                setState((byte) 2);
                setInputMode((byte) 2);
                break;
            case 21:
                // The whole buffer is blacked out after animateDrawOptions, so only the loading
                // caption and the bar are seen. With stepTotal 10 and stepCounter 7, the bar shows
                // 3 of 10. When the countdown ends, state 50 follows.
                if (stepCounter >= 0) {
                    animateDrawOptions();
                    bufferGraphics.setClip(0, 0, 176, 220);
                    bufferGraphics.setColor(0);
                    bufferGraphics.fillRect(0, 0, 176, 220);
                    smallFont.setPalette(2);
                    smallFont.drawString(bufferGraphics, texts[35].toUpperCase(), 35, 190, 17);
                    smallFont.setPalette(0);
                    drawProgressBar(bufferGraphics, stepTotal - stepCounter, stepTotal, 200);
                    stepCounter--;
                    break;
                }
                setState((byte) 50);
                break;
            case 22:
                if (stepCounter >= 0) {
                    animateCamera();
                    break;
                }
                // Camera pan done: input mode 0 is restored and the shift is reset before any
                // further move.
                setInputMode((byte) 0);
                cameraShift = 0;
                if (tutorialActive && tutorialSteps[tutorialStep][0] == 2 && tutorialSteps[tutorialStep][2] == 53) {
                    advanceTutorial();
                    // After the tutorial step, play resumes only if advanceTutorial did not switch
                    // to state 28 and targetColumn is a valid column.
                    if (screenState != 28 && targetColumn < columnCount) {
                        resumePlay((short) 2);
                    }
                    break;
                }
                setState((byte) 33);
                break;
            case 23:
                if (stepCounter >= 0) {
                    animateBonus();
                    break;
                }
                // Bonus animation. As in the other animation states, a pending tutorial step of
                // value 53 or 48 takes over when it ends.
                if (tutorialActive && tutorialSteps[tutorialStep][0] == 2
                        && (tutorialSteps[tutorialStep][2] == 53 || tutorialSteps[tutorialStep][2] == 48)) {
                    advanceTutorial();
                    break;
                }
                setState((byte) 2);
                break;
            case 24:
                {
                    // Waits stepCounter frames redrawing the board. Then it either starts a camera
                    // pan (state 22, clearing resumeCamera) or performs the two queued moves,
                    // autoMoves[1] before autoMoves[0], redrawing after each.
                    if (stepCounter >= 0) {
                        redrawBoard();
                        stepCounter--;
                        break;
                    }
                    if (resumeCamera) {
                        setState((byte) 22);
                        resumeCamera = false;
                        break;
                    }
                    moveCardTo(autoMoves[1]);
                    redrawBoard();
                    // deckState is forced to 0 only for a move onto the deck pile and is restored
                    // afterwards, so the player's deck state is not changed by the automatic move.
                    byte savedDeckState = deckState;
                    // 72 is the deck pile
                    if (autoMoves[0] == 72) {
                        deckState = 0;
                    }
                    moveCardTo(autoMoves[0]);
                    deckState = savedDeckState;
                    redrawBoard();
                    setState((byte) 2);
                    break;
                }
            case 25:
                // The bet screen is drawn in full once per redraw request. The left ladder draws
                // marks for levels betIndex+1 to 8 and the right ladder for levels 1 to
                // betIndex+1, always 9 marks in total. For example, betIndex 2 gives 6 marks on
                // the left and 3 on the right.
                if (redrawAll == 1) {
                    int leftX = 38;
                    int rightX = 145;
                    redrawBoard();
                    bufferGraphics.setColor(0, 0, 0);
                    bufferGraphics.fillRect(7, 95, 26, 60);
                    bufferGraphics.fillRect(146, 95, 26, 60);
                    bufferGraphics.fillRect(49, 158, 82, 20);
                    bufferGraphics.fillRect(50, 99, 78, 14);
                    betSprite.drawFrame(bufferGraphics, 0, 83, 115, 0, 0, 0);
                    for (int level = betIndex + 1; level < 9; level++) {
                        betSprite.drawFrame(bufferGraphics, 1, 7, 98 + 6 * level, 0, 0, 0);
                    }
                    for (int level = 1; level <= betIndex + 1; level++) {
                        betSprite.drawFrame(bufferGraphics, 1, 146, 152 - 6 * level, 0, 0, 0);
                    }
                    // The bet line is highlighted when money cannot cover it. At casino 1 with
                    // betIndex 0 the bet is 10 * 10 = 100, so a balance of 100 is not highlighted.
                    if (money < baseAmounts[betIndex] * power(10, casinoIndex)) {
                        mainFont.highlight = 1;
                    }
                    // The bet amount is appended without a currency sign, while the money line
                    // below ends in "$".
                    mainFont.drawString(bufferGraphics, new StringBuffer().append(texts[39].toUpperCase()).append(baseAmounts[betIndex] * power(10, casinoIndex)).toString(),
                            88, 161, 17);
                    mainFont.drawString(bufferGraphics, new StringBuffer().append(texts[41].toUpperCase()).append(money).append("$").toString(), 88,
                            101, 17);
                    softKeySprite.drawFrame(bufferGraphics, 0, 88, 203, 0, 0, 0);
                    arrowSprite.drawFrame(bufferGraphics, 4, 4, 206, 0, 0, 0);
                    drawSoftKey(texts[14].toUpperCase(), 143, 212);
                    // The highlight is reset after both lines so it cannot leak into later drawing
                    // with mainFont.
                    mainFont.highlight = 0;
                    smallFont.setPalette(1);
                    smallFont.drawString(bufferGraphics, new StringBuffer().append(credits).append(" ").append(texts[101].toUpperCase()).toString(), 88,
                            172, 17);
                    smallFont.setPalette(0);
                    redrawAll = 0;
                }
                break;
            case 26:
                // The panel and the sound corner are drawn once per request. The corner uses frame
                // 0 with sound on and frame 1 with sound off, at x = 176 minus the third of the
                // four values stored per frame in frameRects (index frame*4 + 2).
                if (redrawPanel == 1) {
                    panelSprite.drawFrame(bufferGraphics, 0, 80, 80, 0, 0, 0);
                    cornerSprite.drawFrame(bufferGraphics, soundEnabled ? 0 : 1, 176 - cornerSprite.frameRects[((soundEnabled ? 0 : 1) << 2) + 2], 86, 0, 0, 0);
                    drawSoftKey(texts[29].toUpperCase(), 141, 212);
                    redrawPanel = 0;
                }
                // When the mode-2 message animation finishes, it is switched to animation 0 and
                // the texts[139] banner is drawn.
                if (messageAnim.mode == 2 && messageAnim.isDone()) {
                    messageAnim.setAnimation(0);
                    drawBanner(bufferGraphics, bannerFont, 0, texts[139].toUpperCase(), 2, 15, 4, true);
                }
                // Every frame, the message area is clipped and the panel repainted under it, so
                // the animation is drawn over a clean background.
                bufferGraphics.setClip(13, 86, 97, 62);
                panelSprite.drawFrame(bufferGraphics, 0, 80, 80, 0, 0, 0);
                messageAnim.draw(bufferGraphics);
                break;
            case 27:
                if (stepCounter >= 0) {
                    // Power-up animation; when it ends, play resumes with argument 2.
                    animatePowerups();
                    break;
                }
                resumePlay((short) 2);
                break;
            case 28:
                // Drawn only on the first frame (stepCounter equal to stepTotal): the cloud with
                // tutorial text 55 and texts[51]. The state then only counts down, with no
                // transition in this case.
                if (stepCounter == stepTotal) {
                    bufferGraphics.setClip(0, 155, 176, 44);
                    cloudSprite.drawFrame(bufferGraphics, 0, 88, 155, 0, 0, 0);
                    mainFont.drawString(bufferGraphics, tutorialTexts[55].toUpperCase(), 88, 165, 17);
                    smallFont.drawString(bufferGraphics, texts[51], 88, 182, 17);
                    actionPending = false;
                }
                stepCounter--;
                break;
            case 29:
                // Tutorial loading runs in countdown order. Step 10 clears the screen and draws
                // the caption, 9 loads the tutorial texts and sets up the tutorial and board, 8 to
                // 1 call loadStep, and 0 loads assets and the tutorial script. Steps above 10 only
                // move the bar.
                if (stepCounter >= 0) {
                    switch (stepCounter) {
                        case 0:
                            loadAssets(true);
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
                            loadStep(stepCounter);
                            break;
                        case 9:
                            tutorialTexts = loadTexts("/Resources/t");
                            initTutorial();
                            initBoard();
                            break;
                        case 10:
                            casinoIndex = 0;
                            bufferGraphics.setColor(0);
                            bufferGraphics.fillRect(0, 0, 176, 220);
                            smallFont.setPalette(2);
                            smallFont.drawString(bufferGraphics, texts[35].toUpperCase(), 35, 190, 17);
                            smallFont.setPalette(0);
                            break;
                        default:
                            break;
                    }
                    drawProgressBar(bufferGraphics, stepTotal - stepCounter, stepTotal, 200);
                    stepCounter--;
                    break;
                }
                // After loading, the columns are refreshed (not in mode 12), the tutorial's screen
                // 15 is entered and the round starts.
                previousState = 2;
                if (gameMode != 12) {
                    for (int column = 0; column < columnCount; column++) {
                        refreshColumn(column);
                    }
                }
                enterScreen(15);
                startRound();
                break;
            case 30:
                if (stepCounter >= 0) {
                    switch (stepCounter) {
                        case 0:
                            // Assets are loaded with the flag false when restarting.
                            loadAssets(!restartMode);
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            loadStep(stepCounter);
                            break;
                        case 9:
                            initBoard();
                            break;
                        case 10:
                            bufferGraphics.setClip(0, 0, 176, 220);
                            // The key help replaces the black background while loading. Its second
                            // frame is added only for modes 9 and 11.
                            if (showKeysHelp[gameMode - 9]) {
                                if (keysSprite == null) {
                                    keysSprite = new SpriteSheet();
                                    keysSprite.load("/Resources/keys", true, false);
                                }
                                bufferGraphics.setColor(527397);
                                bufferGraphics.fillRect(0, 0, 176, 220);
                                keysSprite.drawFrame(bufferGraphics, 0, 92, 80, 0, 0, 0);
                                if (gameMode != 12 && gameMode != 10) {
                                    keysSprite.drawFrame(bufferGraphics, 1, 85, 80, 0, 0, 0);
                                }
                            } else {
                                bufferGraphics.setColor(0);
                                bufferGraphics.fillRect(0, 0, 176, 220);
                            }
                            smallFont.setPalette(2);
                            smallFont.drawString(bufferGraphics, texts[35].toUpperCase(), 35, 201, 17);
                            smallFont.setPalette(0);
                            break;
                        default:
                            break;
                    }
                    drawProgressBar(bufferGraphics, stepTotal - stepCounter, stepTotal, 208);
                    stepCounter--;
                }
                // After loading, with help shown, the help stays up and texts[171] blinks 10
                // frames on and 10 off. The state waits here until stepCounter becomes 11. Without
                // help, stepCounter is set to 11 at once, so the block below runs in the same
                // frame.
                if (showKeysHelp[gameMode - 9]) {
                    if (stepCounter < 0) {
                        bufferGraphics.setClip(0, 185, 176, 35);
                        bufferGraphics.setColor(527397);
                        bufferGraphics.fillRect(0, 0, 176, 220);
                        keysSprite.drawFrame(bufferGraphics, 0, 92, 80, 0, 0, 0);
                        if (gameMode != 12 && gameMode != 10) {
                            keysSprite.drawFrame(bufferGraphics, 1, 85, 80, 0, 0, 0);
                        }
                        if (tickCount % 20 < 10) {
                            mainFont.setPalette(0);
                            mainFont.drawString(bufferGraphics, texts[171], 88, 189, 17);
                        }
                    }
                } else if (stepCounter < 0) {
                    stepCounter = 11;
                }
                // Finishing the load releases the help sheet, saves, sets layoutMode 0 and marks
                // this mode's help as seen. A restart returns straight to play with menu defaults
                // 13 and 2; a new game goes on to dealing in state 3.
                if (stepCounter == 11) {
                    keysSprite = null;
                    saveProgress();
                    layoutMode = 0;
                    showKeysHelp[gameMode - 9] = false;
                    if (restartMode) {
                        if (gameMode != 12) {
                            for (int column = 0; column < columnCount; column++) {
                                refreshColumn(column);
                            }
                        }
                        previousState = 2;
                        startRound();
                        menuItem = 13;
                        menuId = 2;
                        setState((byte) 2);
                        break;
                    }
                    setState((byte) 3);
                }
                break;
            case 31:
                if (stepCounter >= 0) {
                    animateConfirm();
                    break;
                }
                // The target column is refreshed and selected only when targetColumn is below
                // columnCount.
                if (targetColumn < columnCount) {
                    refreshColumn(targetColumn);
                    selectedColumn = targetColumn;
                    redrawBoard();
                }
                // Same win test as in state 8. Here it also sets allComplete and clears any
                // pending menu request before the win state.
                if (foundationTops[0] == 13 && foundationTops[1] == 13 && foundationTops[2] == 13 && foundationTops[3] == 13
                        || gameMode == 10 && playedCount == 52) {
                    allComplete = true;
                    redrawBoard();
                    actionPending = false;
                    saveProgress();
                    setState((byte) 43);
                    break;
                }
                if (tutorialActive && tutorialSteps[tutorialStep][0] == 2 && tutorialSteps[tutorialStep][2] == 48) {
                    targetColumn = savedColumn;
                    advanceTutorial();
                    break;
                }
                // targetColumn is restored from savedColumn, and previousState 31 tells state 33
                // to move on to the next level afterwards.
                targetColumn = savedColumn;
                previousState = 31;
                setState((byte) 33);
                break;
            case 33:
                // exitFlag is set on the first frame. At stepCounter 10, exitAnim restarts at
                // 151,202. It is drawn only outside the tutorial.
                if (stepCounter >= 0) {
                    if (stepCounter == stepTotal) {
                        exitFlag = 1;
                    }
                    redrawBoard();
                    if (stepCounter == 10) {
                        exitAnim.loopFrame = -1;
                        exitAnim.setAnimation(2);
                        exitAnim.setPosition(151, 202);
                    }
                    if (!tutorialActive) {
                        exitAnim.draw(bufferGraphics);
                    }
                    stepCounter--;
                    break;
                }
                exitFlag = 1;
                // In mode 10, if the position is not blocked, the card goes back to homePile;
                // otherwise state 35 follows.
                if (gameMode == 10) {
                    if (!isBlocked()) {
                        targetPile = homePile;
                        startMove(homePile);
                        break;
                    }
                    setState((byte) 35);
                    break;
                }
                // Mode 12 checks a win first, then a blocked position, then resumes play on a
                // valid column, in that order.
                if (gameMode == 12) {
                    if (isBuildWon()) {
                        saveProgress();
                        setState((byte) 43);
                        break;
                    }
                    if (isBuildBlocked()) {
                        setState((byte) 35);
                        break;
                    }
                    if (targetColumn < columnCount) {
                        resumePlay((short) 2);
                        break;
                    }
                    setState((byte) 2);
                    break;
                }
                // When the move came from state 31, a pending menu request opens the menu.
                // Otherwise play returns only if nextLevel(true) returns false.
                if (previousState == 31) {
                    if (actionPending) {
                        previousState = 2;
                        setState((byte) 11);
                        actionPending = false;
                        break;
                    }
                    if (!nextLevel(true)) {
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
                if (redrawAll == 1) {
                    bufferGraphics.setClip(0, 0, 176, 220);
                    // Unlocked casinos offer the soft key only when money reaches
                    // 10^(casinoIndex+1). That is 10 at casino 0 and 100 at casino 1, the same as
                    // the smallest bet there (baseAmounts[0] * 10^casinoIndex).
                    if (casinoUnlocked[casinoIndex]) {
                        casinoImages[casinoIndex].setPalette(0);
                        casinoImages[casinoIndex].drawFrame(bufferGraphics, 0, 80, 80, 0, 0, 0);
                        casinoFrame.drawFrame(bufferGraphics, 0, 80, 153, 0, 0, 0);
                        if (money >= power(10, casinoIndex + 1)) {
                            drawSoftKey(texts[14].toUpperCase(), 151, 212);
                        }
                    } else {
                        casinoImages[casinoIndex].setPalette(1);
                        casinoImages[casinoIndex].drawFrame(bufferGraphics, 0, 80, 80, 0, 0, 0);
                        casinoFrame.drawFrame(bufferGraphics, 0, 80, 153, 0, 0, 0);
                    }
                    arrowSprite.drawFrame(bufferGraphics, 4, 4, 206, 0, 0, 0);
                    casinoArrows.drawFrame(bufferGraphics, 0, 4, 176, 0, 0, 0);
                    casinoArrows.drawFrame(bufferGraphics, 1, 151, 176, 0, 0, 0);
                    // A locked casino shows texts[81] over a shade, then texts[69] and its
                    // priceTable price.
                    if (!casinoUnlocked[casinoIndex]) {
                        mainFont.setPalette(3);
                        drawShade(bufferGraphics, 0, 55, 176, 30, 0);
                        mainFont.drawWrapped(bufferGraphics, texts[81].toUpperCase(), 88, 61, 17);
                        mainFont.setPalette(0);
                        drawShade(bufferGraphics, 48, 95, 82, 27, 0);
                        mainFont.drawString(bufferGraphics, texts[69].toUpperCase(), 88, 100, 17);
                        mainFont.setPalette(3);
                        mainFont.drawString(bufferGraphics, new StringBuffer().append(priceTable[casinoIndex]).append("$").toString().toUpperCase(), 88, 110, 17);
                    } else if (money < power(10, casinoIndex + 1)) {
                        mainFont.setPalette(3);
                        drawShade(bufferGraphics, 0, 55, 176, 30, 0);
                        mainFont.drawWrapped(bufferGraphics, texts[169].toUpperCase(), 88, 61, 17);
                        mainFont.setPalette(0);
                        drawShade(bufferGraphics, 48, 95, 82, 27, 0);
                        mainFont.drawString(bufferGraphics, texts[170].toUpperCase(), 88, 100, 17);
                        mainFont.setPalette(3);
                        mainFont.drawString(bufferGraphics, new StringBuffer().append(power(10, casinoIndex + 1)).append("$").toString().toUpperCase(), 88,
                                110, 17);
                    }
                    // The current casino's badge uses frame 2 + casinoIndex with the palette from
                    // casinoPalettes. The palette is reset to 0 so other arrow drawing is
                    // unaffected.
                    casinoArrows.setPalette(casinoPalettes[casinoIndex] - 9);
                    casinoArrows.drawFrame(bufferGraphics, 2 + casinoIndex, 143, 30, 0, 0, 0);
                    casinoArrows.setPalette(0);
                    mainFont.setPalette(0);
                    mainFont.drawString(bufferGraphics,
                            new StringBuffer().append(texts[34].toUpperCase())
                            .append(new StringBuffer().append(money).append("$").toString().toUpperCase()).toString(), 88,
                            159, 17);
                    // The four icons sit at x = 31*(i+1) - 4, i.e. 27, 58, 89 and 120. The current
                    // casino's icon is then overdrawn with frame 4 + casinoIndex.
                    for (int icon = 0; icon < 4; icon++) {
                        casinoIcons.drawFrame(bufferGraphics, icon, 31 * (icon + 1) - 4, 172, 0, 0, 0);
                    }
                    casinoIcons.drawFrame(bufferGraphics, 4 + casinoIndex, 31 * (casinoIndex + 1) - 4, 172, 0, 0, 0);
                    redrawAll = 0;
                    break;
                }
                // Between full redraws, only the 30-pixel message strip at y 55 is repainted,
                // which makes texts[81] blink in time with blinkTicks.
                if (!casinoUnlocked[casinoIndex]) {
                    bufferGraphics.setClip(0, 55, 176, 30);
                    casinoImages[casinoIndex].drawFrame(bufferGraphics, 0, 80, 80, 0, 0, 0);
                    drawShade(bufferGraphics, 0, 55, 176, 30, 0);
                    mainFont.setPalette(3);
                    if (blinkTicks < 3) {
                        mainFont.drawWrapped(bufferGraphics, texts[81].toUpperCase(), 88, 61, 17);
                    }
                    casinoArrows.setPalette(casinoPalettes[casinoIndex] - 9);
                    casinoArrows.drawFrame(bufferGraphics, 2 + casinoIndex, 143, 30, 0, 0, 0);
                    casinoArrows.setPalette(0);
                    break;
                }
                if (money < power(10, casinoIndex + 1)) {
                    bufferGraphics.setClip(0, 55, 176, 30);
                    casinoImages[casinoIndex].drawFrame(bufferGraphics, 0, 80, 80, 0, 0, 0);
                    drawShade(bufferGraphics, 0, 55, 176, 30, 0);
                    mainFont.setPalette(3);
                    if (blinkTicks < 3) {
                        mainFont.drawWrapped(bufferGraphics, texts[169].toUpperCase(), 88, 61, 17);
                    }
                    mainFont.setPalette(0);
                    mainFont.drawString(bufferGraphics, texts[170].toUpperCase(), 88, 100, 17);
                    mainFont.setPalette(3);
                    mainFont.drawString(bufferGraphics, new StringBuffer().append(power(10, casinoIndex + 1)).append("$").toString().toUpperCase(), 88, 110,
                            17);
                    casinoArrows.setPalette(casinoPalettes[casinoIndex] - 9);
                    casinoArrows.drawFrame(bufferGraphics, 2 + casinoIndex, 143, 30, 0, 0, 0);
                    casinoArrows.setPalette(0);
                }
                break;
            case 35:
                if (redrawAll == 1) {
                    redrawBoard();
                    drawPanel(1, 90, 173, 30);
                    mainFont.setPalette(3);
                    mainFont.drawString(bufferGraphics, texts[80].toUpperCase(), 88, 95, 17);
                    smallFont.setPalette(1);
                    smallFont.drawString(bufferGraphics, texts[52], 88, 109, 17);
                    smallFont.setPalette(0);
                }
                break;
            case 36:
            case 39:
            case 55:
                // Three confirmation dialogs share one layout: state 55 shows texts[172] as is, 39
                // shows texts[78] and 36 shows texts[72]. texts[74] and texts[73] sit at the left
                // and right soft-key positions.
                if (redrawAll == 1) {
                    redrawBoard();
                    drawPanel(1, 186, 173, 32);
                    mainFont.setPalette(2);
                    if (screenState == 55) {
                        mainFont.drawString(bufferGraphics, texts[172], 88, 200, 17);
                    } else {
                        mainFont.drawString(bufferGraphics, (screenState == 39 ? texts[78] : texts[72]).toUpperCase(), 88, 200, 17);
                    }
                    mainFont.drawString(bufferGraphics, texts[74].toUpperCase(), 20, 208, 17);
                    mainFont.drawString(bufferGraphics, texts[73].toUpperCase(), 156, 208, 17);
                    mainFont.setPalette(0);
                    redrawAll = 0;
                }
                break;
            case 37:
                if (redrawAll == 1) {
                    bufferGraphics.setClip(1, 170, 176, 50);
                    drawPanel(1, 186, 173, 32);
                    mainFont.setPalette(2);
                    mainFont.drawWrapped(bufferGraphics, texts[42].toUpperCase(), 88, 190, 17);
                    mainFont.drawString(bufferGraphics, texts[74].toUpperCase(), 20, 208, 17);
                    mainFont.drawString(bufferGraphics, texts[73].toUpperCase(), 156, 208, 17);
                    redrawAll = 0;
                }
                break;
            case 38:
                // The board is repainted under the dialog only with layoutMode 0. texts[76] is
                // shown while the round is neither won nor lost, texts[77] after it ends.
                if (redrawAll == 1) {
                    if (layoutMode == 0) {
                        redrawBoard();
                    }
                    bufferGraphics.setClip(1, 180, 176, 40);
                    drawPanel(1, 186, 173, 32);
                    mainFont.setPalette(2);
                    mainFont.drawString(bufferGraphics, !roundWon && !roundLost ? texts[76].toUpperCase() : texts[77].toUpperCase(), 88, 200, 17);
                    mainFont.drawString(bufferGraphics, texts[74].toUpperCase(), 20, 208, 17);
                    mainFont.drawString(bufferGraphics, texts[73].toUpperCase(), 156, 208, 17);
                    redrawAll = 0;
                }
                break;
            case 40:
                if (redrawAll == 1) {
                    bufferGraphics.setClip(0, 110, 176, 110);
                    drawPanel(1, 186, 173, 32);
                    mainFont.setPalette(3);
                    mainFont.drawString(bufferGraphics, texts[79].toUpperCase(), 88, 200, 17);
                    mainFont.drawString(bufferGraphics, texts[74].toUpperCase(), 20, 208, 17);
                    mainFont.drawString(bufferGraphics, texts[73].toUpperCase(), 156, 208, 17);
                    mainFont.setPalette(0);
                    redrawAll = 0;
                }
                break;
            case 42:
                // Input is blocked while the intro runs. Every 70 frames the page advances; after
                // page 1, input is enabled and the bet screen (25) follows.
                inputReady = 0;
                redrawBoard();
                if ((gameFlags & 1) == 0) {
                    updateIntro();
                }
                if (tickCount == 70) {
                    tickCount = 0;
                    if (introPage < 1) {
                        introPage++;
                    } else {
                        inputReady = 1;
                        setState((byte) 25);
                    }
                }
                // For example, casino 2 on page 1 shows texts[107] with colorTable row 5.
                drawBanner(bufferGraphics, bannerFont, 0, texts[102 + casinoIndex * 2 + introPage].toUpperCase(), colorTable[casinoIndex * 2 + introPage][0], colorTable[casinoIndex * 2 + introPage][1],
                        colorTable[casinoIndex * 2 + introPage][2], false);
                break;
            case 43:
                // Modes 10 and 12 celebrate with a particle burst; modes 9 and 11 use the coin
                // animation below.
                if (gameMode != 9 && gameMode != 11) {
                    // particles spiral outwards from the burst centre
                    spawnParticle((byte) (sparkFrames[tickCount % sparkFrames.length] - 1), burstX + (burstRadius * cosine(burstAngle) >> 8) / 10,
                            burstY + (burstRadius * sine(burstAngle) >> 8) / 10, false);
                    burstRadius += 10;
                    burstAngle += 50;
                    if (burstAngle > 7000) {
                        setState((byte) 44);
                    }
                    break;
                }
                coinAnim.draw(bufferGraphics);
                // When the current coin animation reports loopCount 0, the next coin starts.
                // Odd-numbered coins use palette 2, and each coin sits coinWidth + coinGap further
                // right. For example, with start 10, width 20 and gap 4, coin 2 is at x 58.
                if (coinAnim.loopCount == 0) {
                    coinCount++;
                    if (coinCount % 2 == 1) {
                        coinSprite.setPalette(2);
                    } else {
                        coinSprite.setPalette(0);
                    }
                    coinAnim.frameIndex = -1;
                    coinAnim.loopFrame = -1;
                    coinAnim.setAnimation(coinCount);
                    coinAnim.setPosition(coinStartX + coinCount * (coinWidth + coinGap), coinY + 86);
                    // After the fourth coin, progress is saved, the jackpot state follows and
                    // coinCount returns to 0 for the next win.
                    if (coinCount == 4) {
                        saveProgress();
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
                drawPanel(1, 82, 173, 38);
                try {
                    if (jackpotSprite == null) {
                        jackpotSprite = new SpriteSheet();
                        jackpotSprite.load("/Resources/jackpot", true, false);
                    }
                    if (tickCount % 20 < 10) {
                        bufferGraphics.setClip(0, 0, 176, 220);
                        jackpotSprite.drawFrame(bufferGraphics, 0, 56, 87, 0, 0, 0);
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
                if (stepCounter >= 0) {
                    switch (stepCounter) {
                        case 0:
                            // The branches are checked in order: coming back from state 28 reopens
                            // menu 1 at the current mode, from 26 opens menu 0 at item 1, a
                            // pending casino screen goes to state 34, an active game reopens menu
                            // 1, and otherwise menu 0 opens at item 1 after a win or item 0
                            // otherwise.
                            if (previousState == 28) {
                                menuId = 1;
                                menuItem = gameMode;
                                menuAnim.loopCount = 2;
                                menuAnim.setAnimation(0);
                                break;
                            }
                            if (previousState == 26) {
                                menuId = 0;
                                menuItem = 1;
                                enterScreen(0);
                                break;
                            }
                            if (pendingScreen == 34) {
                                setState((byte) 34);
                                pendingScreen = 11;
                                break;
                            }
                            if (inGame != 0) {
                                menuId = 1;
                                menuItem = gameMode;
                                menuAnim.loopCount = 2;
                                menuAnim.setAnimation(0);
                                break;
                            }
                            menuId = 0;
                            if (previousState == 28) {
                                menuItem = 3;
                            } else if ((gameFlags & 8) != 0) {
                                menuItem = 1;
                            } else {
                                menuItem = 0;
                            }
                            enterScreen(0);
                            break;
                        case 1:
                            loadMenuAssets();
                            actionPending = false;
                            break;
                        case 2:
                            loadFonts();
                            break;
                        case 3:
                            bufferGraphics.setClip(0, 0, 176, 220);
                            bufferGraphics.setColor(0);
                            bufferGraphics.fillRect(0, 0, 176, 220);
                            smallFont.setPalette(2);
                            smallFont.drawString(bufferGraphics, texts[35].toUpperCase(), 35, 190, 17);
                            smallFont.setPalette(0);
                            playSound((byte) 3);
                            break;
                        default:
                            break;
                    }
                    drawProgressBar(bufferGraphics, stepTotal - stepCounter, stepTotal, 200);
                    stepCounter--;
                    break;
                }
                // After loading, coming from state 46 or with endPending set leads to state 56;
                // otherwise the game is marked as started and the menu state 11 opens. endPending
                // is always cleared.
                if (previousState == 46) {
                    setState((byte) 56);
                } else if (endPending) {
                    setState((byte) 56);
                } else {
                    inGame = 1;
                    setState((byte) 11);
                }
                endPending = false;
                break;
            case 46:
                // The backdrop, panel, sound corner and soft key are drawn once per request. The
                // clipped panel is then repainted each frame so texts[54] can blink 2 frames on
                // and 2 off.
                if (redrawPanel == 1) {
                    bufferGraphics.setColor(1461);
                    bufferGraphics.fillRect(30, 60, 60, 100);
                    panelSprite.drawFrame(bufferGraphics, 0, 80, 80, 0, 0, 0);
                    cornerSprite.drawFrame(bufferGraphics, soundEnabled ? 0 : 1, 176 - cornerSprite.frameRects[((soundEnabled ? 0 : 1) << 2) + 2], 86, 0, 0, 0);
                    drawSoftKey(texts[29].toUpperCase(), 141, 212);
                    redrawPanel = 0;
                }
                bufferGraphics.setClip(13, 52, 97, 127);
                panelSprite.drawFrame(bufferGraphics, 0, 80, 80, 0, 0, 0);
                if (tickCount % 4 < 2) {
                    mainFont.setPalette(2);
                    mainFont.drawWrapped(bufferGraphics, texts[54].toUpperCase(), 60, 100, 17);
                }
                break;
            case 49:
                if (redrawAll == 1) {
                    bufferGraphics.setClip(1, 170, 176, 50);
                    bufferGraphics.drawImage(backgroundImage, 0, 0, 20);
                    drawPanel(1, 176, 173, 32);
                    mainFont.setPalette(2);
                    mainFont.drawString(bufferGraphics, texts[55].toUpperCase(), 88, 190, 17);
                    drawSoftKey(texts[29].toUpperCase(), 141, 212);
                    redrawAll = 0;
                }
                break;
            case 50:
                if (redrawAll == 1) {
                    bufferGraphics.setClip(0, 0, 176, 220);
                    bufferGraphics.setColor(0);
                    bufferGraphics.fillRect(0, 0, 176, 220);
                    drawPanel(1, 91, 173, 35);
                    mainFont.setPalette(2);
                    mainFont.drawWrapped(bufferGraphics, texts[153].toUpperCase(), 88, 110, 3);
                    mainFont.drawString(bufferGraphics, texts[74].toUpperCase(), 20, 208, 17);
                    mainFont.drawString(bufferGraphics, texts[73].toUpperCase(), 156, 208, 17);
                    redrawAll = 0;
                }
                break;
            case 53:
                if (stepCounter >= 0) {
                    animateTutorial();
                    break;
                }
                if (tutorialActive && tutorialSteps[tutorialStep][0] == 2
                        && (tutorialSteps[tutorialStep][2] == 53 || tutorialSteps[tutorialStep][2] == 48)) {
                    advanceTutorial();
                    break;
                }
                setState((byte) 2);
                break;
            case 54:
                // The background is repainted every frame and the splash2 sheet is loaded on first
                // use. texts[171] blinks 5 frames on and 5 off.
                bufferGraphics.drawImage(backgroundImage, 0, 0, 20);
                if (splashSprite == null) {
                    splashSprite = new SpriteSheet();
                    splashSprite.load("/Resources/splash2", true, false);
                }
                splashSprite.drawFrame(bufferGraphics, 0, 40, 84, 0, 0, 0);
                if (tickCount % 10 < 5) {
                    mainFont.setPalette(4);
                    mainFont.drawWrapped(bufferGraphics, texts[171].toUpperCase(), 88, 160, 3);
                }
                break;
            case 56:
                // The unlocked casino's picture and frame are drawn once per request. The frame
                // strip is redrawn every frame and texts[173] is added on alternate pairs of
                // frames, which makes it blink.
                if (redrawPanel == 1) {
                    bufferGraphics.setClip(0, 0, 176, 220);
                    casinoImages[unlockedCasino].drawFrame(bufferGraphics, 0, 80, 80, 0, 0, 0);
                    casinoFrame.drawFrame(bufferGraphics, 0, 80, 153, 0, 0, 0);
                    drawSoftKey(texts[29].toUpperCase(), 141, 212);
                    redrawPanel = 0;
                }
                bufferGraphics.setClip(30, 180, 118, 15);
                if (tickCount % 4 < 2) {
                    casinoFrame.drawFrame(bufferGraphics, 0, 80, 153, 0, 0, 0);
                    mainFont.setPalette(0);
                    mainFont.drawWrapped(bufferGraphics, texts[173], 88, 183, 17);
                } else {
                    casinoFrame.drawFrame(bufferGraphics, 0, 80, 153, 0, 0, 0);
                }
                // The full clip is restored so later drawing is not confined to the text strip.
                bufferGraphics.setClip(0, 0, 176, 220);
                break;
            case 57:
                if (redrawAll == 1) {
                    redrawBoard();
                    bufferGraphics.setClip(0, 0, 176, 220);
                    drawPanel(1, 186, 173, 32);
                    mainFont.setPalette(2);
                    mainFont.drawString(bufferGraphics, texts[174].toUpperCase(), 87, 200, 17);
                    mainFont.drawString(bufferGraphics, texts[74].toUpperCase(), 20, 208, 17);
                    mainFont.drawString(bufferGraphics, texts[73].toUpperCase(), 156, 208, 17);
                    mainFont.setPalette(0);
                    redrawAll = 0;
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
            graphics.drawImage(screenBuffer, 0, 0, 0x10 | 4);
        }
        // GameCanvas.getGraphics gives the canvas's own off-screen buffer. It receives the same
        // frame, or plain black while the splash is showing or before screenBuffer exists.
        if (screenState != 1 && screenBuffer != null) {
            Graphics canvasGraphics = getGraphics();
            canvasGraphics.setColor(0, 0, 0);
            canvasGraphics.fillRect(0, 0, 176, 220);
            canvasGraphics.drawImage(screenBuffer, 0, 0, 0x10 | 4);
        } else {
            Graphics canvasGraphics = getGraphics();
            canvasGraphics.setColor(0, 0, 0);
            canvasGraphics.fillRect(0, 0, 176, 220);
        }
        // The overlay is drawn last, on the passed graphics, so it appears above everything copied
        // in this frame.
        drawOverlay(graphics);
    }
}
