/*
 * Runs a card game's screen flow as a state machine driven once per frame through `paint`. The
 * static byte `state` picks a case. Each case either draws a screen or advances a countdown
 * animation in `animStep`, and calls `setState` once the countdown drops below zero. Board layout,
 * piles, tutorial progress, menu selection and the redraw flags all live in public static fields
 * that other code also reads and writes, so the order of writes within a frame matters. Most
 * drawing goes into `screenGraphics`, and the back buffer is copied to the device graphics at the
 * end of each frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * A `GameCanvas` whose `paint` method is the per-frame dispatcher. Every field is static, so the
 * current screen, the countdowns and the board data survive between frames and can be changed from
 * outside between two paints.
 */
public final class GameView extends GameCanvas implements Runnable {
    /**
     * Polled in state 2. When set, play switches to menu state 11 with `returnState` 2 and the
     * flag is cleared. States 28, 31 and 45 also clear it, so a request made during those screens
     * is dropped.
     */
    public static boolean menuRequested = false;
    public static Image logoImage;
    /**
     * Recomputed on every menu frame as `menuItem` minus the first entry of `menuRanges[menuId]`.
     * Zero hides the up arrow, and the full span of the range hides the down arrow.
     */
    public static int scrollPosition = 0;
    public static int menuScroll = 0;
    /**
     * Records which screen led to the current one. The code checks it for 36 after a deal, 31
     * after a drop, 28, 26, 46 and 58 when rebuilding the menu, and resets it to 2 whenever play
     * resumes normally.
     */
    public static byte returnState = 2;
    public static int storedValue;
    public static boolean gameWon;
    // Whether the key help screen still has to be shown, per game mode (10..14)
    public static boolean[] showKeysHelp = new boolean[5];
    public static int[] scoreTable;
    public static byte casinoIndex;
    public static boolean optionEnabled;
    public static byte selectedCasino = 0;
    public static int[] palette = {171520, 10354688, 10387712, 14238};
    /**
     * Indexed by `casinoIndex` on the casino screen (state 34) and by `selectedCasino` on the
     * confirmation screen (state 56). Palette 1 is switched on while the casino is locked and back
     * to 0 once it is unlocked.
     */
    public static Sprite[] casinoSprites = new Sprite[4];
    /**
     * Created and loaded from "/jackpot" on the first frame of state 44 and kept afterwards, so
     * later jackpots reuse it without reloading.
     */
    public static Sprite jackpotSprite = null;
    /**
     * Loaded lazily during game loading (state 30) only when the key help must be shown. It is set
     * to null again when that screen finishes, so each help display reloads it.
     */
    public static Sprite keysSprite;
    public static boolean tutorialActive;
    public static boolean paused;
    public static boolean returnToCasino;
    public static boolean pendingResult;
    public static boolean soundOn;
    public static boolean multiDeal;
    public static boolean autoMove;
    public static boolean followUpMove;
    public static boolean vibrationOn;
    public static boolean hintsOn;
    public static boolean altCroupier;
    public static boolean fromTutorial;
    public static byte nextTarget;
    public static byte defaultTarget;
    public static Sprite mainFont;
    public static Sprite smallFont;
    public static Sprite bubbleFont;
    public static Sprite titleFont;
    public static Sprite croupierSprite;
    public static Sprite arrowSprite;
    public static Sprite casinoNavSprite;
    public static Sprite bannerSprite;
    public static Sprite betMeterSprite;
    public static Sprite frameSprite;
    public static Sprite casinoIconSprite;
    public static Sprite pedestalSprite;
    public static Sprite highlightSprite;
    public static Sprite cardSprite;
    public static Sprite chipSprite;
    public static Sprite iconSprite;
    public static Animation menuAnimation;
    public static Animation resultAnimation;
    public static Animation jackpotAnimation;
    public static Animation croupierAnimation;
    public static String[] texts;
    public static String[] tutorialTexts;
    public static byte gameMode;
    public static Image splashImage;
    public static Image backgroundImage;
    public static Image[] headerImages = {null, null, null, null};
    public static Image indicatorImage = null;
    public static Image backBuffer;
    public static Image overlayImage;
    public static Graphics screenGraphics;
    public static int indicatorY = -20;
    public static boolean indicatorVisible = false;
    public static boolean indicatorHidden = false;
    public static int headerIndex = 0;
    public static int altHeaderIndex = 0;
    public static int dealStep;
    public static int winMessageIndex;
    public static int arrowOffset;
    public static int[][] messageColors;
    public static boolean[] casinoVisited;
    public static boolean[] casinoUnlocked;
    public static int[] casinoLevels;
    public static byte betLevel;
    public static int[] betValues;
    public static byte[][] menuRanges;
    public static byte[] jackpotCards;
    /**
     * The value `paint` switches on. It is changed through `setState`, which other cases call to
     * chain screens, for example 3 (deal) → 25 (bet) or 2, and 4 → 35 or 2.
     */
    public static byte state;
    public static byte menuReturnFlag;
    public static byte pendingState;
    public static byte menuItem;
    public static byte tutorialStep;
    /**
     * Each row is tested by its kind in [0] and its code in [2]. Kind 1 matches when [2] equals
     * `currentPile` after a flip. Kind 2 matches fixed codes (48, 52, 53, 54) when the
     * corresponding animation finishes, and then `advanceTutorial` is called instead of the normal
     * transition.
     */
    public static byte[][] tutorialSteps;
    public static byte dealRepeats;
    /**
     * One counter per foundation. A game counts as won when all four reach 13, or in mode 11 when
     * `lastCard` is 52. The check is repeated in states 8 and 31.
     */
    public static byte[] foundations;
    public static byte columnCount;
    public static byte moveFlag;
    /**
     * Two pile indices restored after an undo in state 24: [1] is refreshed first, then [0]. The
     * value 72 in [0] gets special handling with `stockMode`.
     */
    public static byte[] undoTargets;
    public static byte lastCard;
    public static int cardCount;
    public static byte dragIndex;
    /**
     * Increments once per completed `paint`, which excludes popup frames and frames that threw.
     * Blinking uses it with modulo (for example `% 20 < 10` gives 10 frames on and 10 off). State
     * 42 uses it as a 100-frame message timer and resets it.
     */
    public static int frameCount;
    /**
     * Total length of the current countdown. Progress bars draw `animLength - animStep` out of
     * `animLength`, and several cases act on the first frame by testing `animStep == animLength`.
     */
    public static int animLength;
    /**
     * Countdown shared by every animated state. A case keeps animating while it is 0 or more and
     * takes its exit branch once it goes negative. The decrement happens either in the case itself
     * or inside the called animate method.
     */
    public static int animStep;
    public static byte dropIndex;
    public static byte selectedColumn;
    public static byte redrawFlag;
    public static byte boardDirty;
    public static byte sourceIndex;
    public static byte targetIndex;
    public static byte cursorIndex;
    public static byte wasteCount;
    public static byte previousPile;
    public static byte currentPile;
    public static byte targetPile;
    public static byte holdCount;
    public static int stockY;
    public static byte sourcePile;
    /**
     * Two-valued mode for pile 72. State 4 moves it from 0 to 1 when `stockCount` hits 0. State 31
     * also moves it to 1 when a drop lands back on 72. State 24 forces it to 0 only while pile 72
     * is refreshed.
     */
    public static byte stockMode;
    public static int money;
    public static byte remainingDeals;
    /**
     * One-shot flag: screens draw their static parts when it is 1 and then clear it. Menu state 11
     * with `menuMode` 1 sets it again every frame to force continuous repaints.
     */
    public static byte fullRedraw;
    /**
     * One-shot flag for dialog and menu screens. Each screen draws its full layout while it is 1
     * and sets it to 0 afterwards, so later frames only touch animated regions.
     */
    public static byte needsRedraw;
    /**
     * Bit flags tested here: 0x40 enables the timed notice during play, 8 separates a finished
     * deal from an interrupted one (and picks the main menu item), and 1 suppresses fireworks on
     * the win screen.
     */
    public static byte gameFlags;
    /**
     * Selects the row of `menuRanges` for list menus. Values 0 and 2 through 6 get the scrolling
     * arrows and fade, while any other value stops after the background redraw.
     */
    public static byte menuId;
    public static byte menuMode;
    public static boolean dealFinished;
    public static boolean dealInterrupted;
    public static int stockCount;
    public static int jackpotStep;
    public static int cardWidth;
    public static int cardGap;
    public static int boardX;
    public static int boardY;
    public static int stockTop;
    public static int stockHeight;
    public static String[] headerTexts;
    public static byte variant;
    public static byte introStage;
    public static byte difficulty;
    public static boolean headerSwitched;
    public static byte tutorialFlag;
    public static int bonus;
    public static boolean undoToWaste;
    /**
     * Spiral state for the jackpot effect in state 43. The radius grows by 10 and the angle by 50
     * each frame. Positions use `sin`/`cos` results shifted right by 8 and then divided by 10.
     */
    public static int spiralRadius;
    public static int spiralAngle;
    public static int spiralX;
    public static int spiralY;
    public static int spiralStep;
    /**
     * Counts play frames while gameFlags bit 0x40 is set. `showNotice` runs at 15, and the notice
     * is drawn on frames 16 to 74, which is 59 frames.
     */
    public static int noticeTimer;
    /**
     * Deal sequence used by the deal animations. It is set to null once the deal ends in state 3
     * so it can be garbage collected.
     */
    public static int[] dealOrder;
    public static int scrollTimer;
    public static int splashTimer;

    /**
     * Draws one frame for the current `state` and advances that state's animation or transition.
     * Every case assumes the sprites, fonts and text tables it uses were loaded by an earlier
     * loading state (21, 29, 30 or 45). Any exception aborts the rest of the frame.
     */
    public final void paint(Graphics graphics) {
        try {
            // An active popup replaces the whole frame. It returns before `frameCount` increments
            // and before the back buffer copy, so timers and blinking freeze while it is shown.
            if (Popup.active) {
                Popup.draw(graphics);
                return;
            }
            switch (state) {
                case 1:
                    // Pre-increment check: the full black clear happens only on the frame where
                    // the counter lands exactly on 0, which requires it to start at -1.
                    splashTimer++;
                    if (splashTimer == 0) {
                        graphics.setClip(0, 0, 176, 208);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 208);
                    }
                    drawSplash(graphics);
                    // Counting from 0, the splash shows for 44 frames. The image is then released
                    // before the loader state 21 is entered, so its memory is free for loading.
                    if (splashTimer > 43) {
                        splashImage = null;
                        setState((byte) 21);
                    }
                    return;
                case 2:
                    // Play loop. The board is drawn first, then the timed notice is overlaid, and
                    // only then does `updateBoard` run, so input effects appear on the next frame.
                    drawBoard();
                    if ((gameFlags & 0x40) != 0) {
                        noticeTimer++;
                        if (noticeTimer == 15) {
                            showNotice();
                        }
                        if (noticeTimer > 15 && noticeTimer < 75) {
                            drawNotice(screenGraphics);
                        }
                    }
                    updateBoard();
                    if (menuRequested) {
                        returnState = 2;
                        setState((byte) 11);
                        menuRequested = false;
                    }
                    break;
                case 3:
                    // The deal animation is chosen by `gameMode` 10 to 13. For any other mode
                    // nothing runs here and `animStep` is not decremented by this case.
                    if (animStep >= 0) {
                        switch (gameMode) {
                            case 10:
                                animateDealPlain();
                                break;
                            case 11:
                                animateDealArcade();
                                break;
                            case 12:
                                animateDealTimed();
                                break;
                            case 13:
                                animateDealPuzzle();
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    // Puzzle mode 13 keeps its own layout. Every other mode lays out each of the
                    // `columnCount` columns before play starts.
                    if (gameMode != 13) {
                        for (int column = 0; column < columnCount; column++) {
                            layoutColumn(column);
                        }
                    }
                    selectedColumn = -1;
                    boardDirty = 1;
                    // With bit 8 set the deal counts as finished. Unless it was entered from state
                    // 36, the bet resets to level 0 and the game goes to the win screen 42 for an
                    // unvisited casino or straight to the bet screen 25. From 36 it stops sound
                    // and resumes play.
                    if ((gameFlags & 8) != 0) {
                        dealFinished = true;
                        if (returnState != 36) {
                            betLevel = 0;
                            if (!casinoVisited[casinoIndex]) {
                                setState((byte) 42);
                            } else {
                                setState((byte) 25);
                            }
                        } else {
                            stopSound();
                            clearKeys();
                            setState((byte) 2);
                        }
                    } else {
                        dealInterrupted = true;
                        clearKeys();
                        setState((byte) 2);
                    }
                    // `animLength` is set to 1 after each deal. The saved slot differs, 5 for a
                    // finished deal and 9 for an interrupted one, so a reload can tell them apart.
                    animLength = 1;
                    if ((gameFlags & 8) != 0) {
                        saveState((byte) 5);
                    } else {
                        saveState((byte) 9);
                    }
                    dealOrder = null;
                    break;
                case 4:
                    if (animStep >= 0) {
                        // Four move animations are chosen by two switches: puzzle mode or not, and
                        // single or multi-card (`multiDeal`).
                        if (gameMode != 13) {
                            if (!multiDeal) {
                                animateMove();
                                break;
                            }
                            animateMultiMove();
                            break;
                        }
                        if (!multiDeal) {
                            animatePuzzleMove();
                            break;
                        }
                        animatePuzzleMultiMove();
                        break;
                    }
                    if (tutorialActive && tutorialSteps[tutorialStep][0] == 2
                            && (tutorialSteps[tutorialStep][2] == 53 || tutorialSteps[tutorialStep][2] == 48)) {
                        advanceTutorial();
                        drawBoard();
                        break;
                    }
                    // When the stock runs out in mode 0, the mode flips to 1 and a new move toward
                    // pile 72 starts from `sourcePile` immediately. This chains another animation
                    // instead of returning to play.
                    if (stockMode == 0 && stockCount == 0) {
                        stockMode = 1;
                        targetPile = 72;
                        startMove((int) sourcePile);
                        break;
                    }
                    // `&&` binds tighter than `||`, so this reads as (mode 11 and arcade over) or
                    // (mode 13 and puzzle over). Either leads to the game-over panel 35.
                    if (gameMode == 11 && isArcadeOver() || gameMode == 13 && isPuzzleOver()) {
                        setState((byte) 35);
                        break;
                    }
                    setState((byte) 2);
                    break;
                case 5:
                    // Only animation steps 0 through 5 draw here. This case has no exit branch, so
                    // leaving state 5 depends on `animateStock` or other code changing the state.
                    if (animStep >= 0 && animStep <= 5) {
                        animateStock();
                    }
                    break;
                case 6:
                    if (animStep >= 0) {
                        animateFlip();
                        break;
                    }
                    // After a flip, a pending follow-up move is confirmed first. Otherwise in
                    // multi-deal mode the game moves on to 4 when `dealRepeats` is 0, or spends
                    // one of `remainingDeals` and goes to the stock animation 5.
                    if (followUpMove) {
                        confirmSelection();
                        followUpMove = false;
                    } else if (multiDeal) {
                        if (dealRepeats == 0) {
                            setState((byte) 4);
                        } else {
                            remainingDeals--;
                            setState((byte) 5);
                        }
                    } else {
                        setState((byte) 2);
                    }
                    // The three tutorial checks are separate `if`s and each rereads
                    // `tutorialStep`. If `advanceTutorial` moves to a step that matches a later
                    // check, that check also fires in the same frame.
                    if (tutorialActive && tutorialSteps[tutorialStep][0] == 1 && currentPile == tutorialSteps[tutorialStep][2]) {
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
                    if (gameMode != 13) {
                        if (animStep >= 0) {
                            interpolateMove();
                            break;
                        }
                        // Pre-decrement: with `dealRepeats` 3 this frame leaves 2 and replays via
                        // state 9. A value of 1 drops to 0 and falls through to the checks below.
                        if (multiDeal && --dealRepeats > 0) {
                            setState((byte) 9);
                            break;
                        }
                        // Parsed as (`nextTarget` != -1 and no follow-up yet) or `multiDeal`, so
                        // in multi-deal mode a chained move always starts once the repeats are
                        // used up. `nextTarget` is cleared after it is copied to `targetPile`.
                        if (nextTarget != -1 && !followUpMove || multiDeal) {
                            followUpMove = true;
                            targetPile = nextTarget;
                            autoMove = true;
                            startMove((int) sourcePile);
                            nextTarget = -1;
                            break;
                        }
                        // In mode 11 every finished move chains an automatic move to pile 72 with
                        // `stockMode` 0, so play returns to state 2 only through the later checks.
                        if (gameMode == 11) {
                            followUpMove = true;
                            targetPile = 72;
                            stockMode = 0;
                            autoMove = true;
                            startMove((int) sourcePile);
                            nextTarget = -1;
                            break;
                        }
                        setState((byte) 2);
                        if (tutorialActive && tutorialSteps[tutorialStep][0] == 2 && tutorialSteps[tutorialStep][2] == 53) {
                            advanceTutorial();
                        }
                        break;
                    }
                    // Puzzle mode 13 skips interpolation and chaining and returns to play on the
                    // first frame of this state.
                    setState((byte) 2);
                    break;
                case 8:
                    if (animStep >= 0) {
                        animateToFoundation();
                        break;
                    }
                    // Win test after a card reaches a foundation. Keys are cleared before the
                    // jackpot state 43 so a held key does not skip it.
                    if (foundations[0] == 13 && foundations[1] == 13 && foundations[2] == 13 && foundations[3] == 13
                            || gameMode == 11 && lastCard == 52) {
                        clearKeys();
                        setState((byte) 43);
                        break;
                    }
                    // Grouping: the code matches when it is 53 with an empty waste (`wasteCount`
                    // 0), or when it is 48. Otherwise a pending result takes priority over
                    // returning to play.
                    if (tutorialActive && tutorialSteps[tutorialStep][0] == 2
                            && (tutorialSteps[tutorialStep][2] == 53 && wasteCount == 0 || tutorialSteps[tutorialStep][2] == 48)) {
                        advanceTutorial();
                        break;
                    }
                    if (pendingResult) {
                        pendingResult = false;
                        setState((byte) 33);
                        break;
                    }
                    setState((byte) 2);
                    break;
                case 9:
                    if (animStep >= 0) {
                        animateReturn();
                        break;
                    }
                    // Same repeat loop as state 7, re-entering 9 while `dealRepeats` stays
                    // positive. The chained move here does not set `autoMove`, and multi-deal does
                    // not force a chain.
                    if (multiDeal && --dealRepeats > 0) {
                        setState((byte) 9);
                        break;
                    }
                    if (nextTarget != -1 && !followUpMove) {
                        followUpMove = true;
                        targetPile = nextTarget;
                        startMove((int) sourcePile);
                        nextTarget = -1;
                        break;
                    }
                    setState((byte) 2);
                    break;
                case 10:
                    if (animStep >= 0) {
                        animateRecycle();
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
                    // The menu background is repainted when either redraw flag is set, and always
                    // for `menuId` 1.
                    if (needsRedraw == 1 || fullRedraw == 1 || menuId == 1) {
                        drawBackground();
                    }
                    if (menuId != 0 && menuId != 2 && menuId != 4 && menuId != 3 && menuId != 6 && menuId != 5) {
                        break;
                    }
                    // With `menuMode` other than 1, only two 14-pixel strips (top at y 80, bottom
                    // at y 164, or y 122 for the shorter menu 5) are clipped and repainted. This
                    // keeps the arrows bobbing by `arrowOffset` without redrawing the whole list.
                    if (menuMode != 1) {
                        int index = 0;
                        screenGraphics.setClip(28, 80, 120, 14);
                        drawPanel(28, 80, 120, 98);
                        // Example: a range {3, 7} with `menuItem` 3 gives 0 and hides the up
                        // arrow. `menuItem` 7 gives 4, which equals 7 - 3 and hides the down
                        // arrow.
                        menuScroll = menuItem - menuRanges[menuId][0];
                        if (menuScroll != 0) {
                            arrowSprite.drawFrame(screenGraphics, 2, 88, 80 - arrowOffset + 10, 0, 0, 0);
                        }
                        if (menuId == 5) {
                            screenGraphics.setClip(28, 122, 120, 14);
                            drawPanel(28, 80, 120, 56);
                            if (menuScroll != menuRanges[menuId][1] - menuRanges[menuId][0]) {
                                arrowSprite.drawFrame(screenGraphics, 3, 88, 136 + arrowOffset - 10, 0, 0, 0);
                            }
                        } else {
                            screenGraphics.setClip(28, 164, 120, 14);
                            drawPanel(28, 80, 120, 98);
                            if (menuScroll != menuRanges[menuId][1] - menuRanges[menuId][0]) {
                                arrowSprite.drawFrame(screenGraphics, 3, 88, 178 + arrowOffset - 10, 0, 0, 0);
                            }
                        }
                    } else {
                        // In `menuMode` 1 both arrows are always drawn, and `fullRedraw` is set so
                        // the next frame repaints the whole background under them.
                        int index = 0;
                        arrowSprite.drawFrame(screenGraphics, 2, 88, 80 - arrowOffset + 10, 0, 0, 0);
                        arrowSprite.drawFrame(screenGraphics, 3, 88, 178 + arrowOffset - 10, 0, 0, 0);
                        fullRedraw = 1;
                    }
                    // The indicator image appears only on menu 0, before `introStage` reaches 6,
                    // while it is visible and not hidden. It forces a full redraw every frame it
                    // is drawn.
                    if (introStage < 6 && menuId == 0 && indicatorVisible && !indicatorHidden) {
                        screenGraphics.drawImage(indicatorImage, 149, indicatorY - 4, 20);
                        fullRedraw = 1;
                    }
                    updateFade();
                    break;
                case 12:
                    // The first frame of this countdown resets `dealStep` and starts the deal
                    // animation. Later frames step it. The case decrements `animStep` itself and
                    // has no exit branch.
                    if (animStep == animLength) {
                        dealStep = 0;
                        startDealAnimation();
                        animStep--;
                        needsRedraw = 1;
                        break;
                    }
                    stepDealAnimation();
                    animStep--;
                    break;
                case 13:
                    if (animStep >= 0) {
                        animateUndo();
                        break;
                    }
                    // After the undo animation, play resumes and the undo mode is set to 2 before
                    // the next input is handled.
                    setState((byte) 2);
                    setUndoMode((byte) 2);
                    break;
                case 21:
                    if (animStep >= 0) {
                        // Each frame loads one more piece of resources, then redraws the black
                        // loading screen with texts[34] and the bar. Example: `animLength` 10
                        // shows 0/10 on the first frame (`animStep` 10) and 10/10 on the last
                        // (`animStep` 0). Afterwards state 50 follows.
                        loadResources();
                        screenGraphics.setClip(0, 0, 176, 208);
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 176, 208);
                        smallFont.palette = 1;
                        smallFont.drawString(screenGraphics, texts[34].toUpperCase(), 20, 188, 20);
                        smallFont.palette = 0;
                        drawProgressBar(screenGraphics, animLength - animStep, animLength, 198);
                        animStep--;
                        break;
                    }
                    setState((byte) 50);
                    break;
                case 22:
                    if (animStep >= 0) {
                        animateUndoMove();
                        break;
                    }
                    // Ending an undo move clears the undo mode and `moveFlag` before the result
                    // screen 33, unless the tutorial consumes the event.
                    setUndoMode((byte) 0);
                    moveFlag = 0;
                    if (tutorialActive && tutorialSteps[tutorialStep][0] == 2 && tutorialSteps[tutorialStep][2] == 53) {
                        advanceTutorial();
                        break;
                    }
                    setState((byte) 33);
                    break;
                case 23:
                    if (animStep >= 0) {
                        animateAutoMove();
                        break;
                    }
                    if (tutorialActive && tutorialSteps[tutorialStep][0] == 2
                            && (tutorialSteps[tutorialStep][2] == 53 || tutorialSteps[tutorialStep][2] == 48)) {
                        advanceTutorial();
                        break;
                    }
                    setState((byte) 2);
                    break;
                case 24:
                    {
                        // Waits `animStep` frames with the board redrawn. A pending undo into the
                        // waste then runs as state 22 and clears the flag.
                        if (animStep >= 0) {
                            drawBoard();
                            animStep--;
                            break;
                        }
                        if (undoToWaste) {
                            setState((byte) 22);
                            undoToWaste = false;
                            break;
                        }
                        // Pile [1] is refreshed and drawn before pile [0], so [0] ends up painted
                        // on top.
                        refreshPile(undoTargets[1]);
                        drawBoard();
                        // Temporarily switch the stock mode while the stock pile is redrawn
                        byte savedStockMode = stockMode;
                        if (undoTargets[0] == 72) {
                            stockMode = 0;
                        }
                        refreshPile(undoTargets[0]);
                        stockMode = savedStockMode;
                        drawBoard();
                        setState((byte) 2);
                        break;
                    }
                case 25:
                    if (needsRedraw == 1) {
                        int index = 0;
                        int row = 0;
                        drawBoard();
                        screenGraphics.setColor(0, 0, 0);
                        screenGraphics.fillRect(37, 92, 101, 18);
                        screenGraphics.fillRect(37, 151, 101, 24);
                        screenGraphics.fillRect(6, 92, 24, 56);
                        screenGraphics.fillRect(145, 92, 24, 56);
                        betMeterSprite.drawFrame(screenGraphics, 0, 82, 110, 0, 0, 0);
                        // Bet meter of 9 segments. The right column draws levels 1 to `betLevel`+1
                        // at y = 148 - 6·level, and the left draws the rest, offset by `betLevel`.
                        // Example: at `betLevel` 2 the right column gets 3 segments (y 142, 136,
                        // 130) and the left gets 6.
                        for (int level = betLevel + 1; level < 9; level++) {
                            betMeterSprite.drawFrame(screenGraphics, 1, 6, 148 - 6 * (level - betLevel), 0, 0, 0);
                        }
                        for (int level = 1; level <= betLevel + 1; level++) {
                            betMeterSprite.drawFrame(screenGraphics, 1, 145, 148 - 6 * level, 0, 0, 0);
                        }
                        mainFont.palette = 0;
                        mainFont.drawString(screenGraphics,
                                texts[38].toUpperCase() + (betValues[betLevel] * power(10, casinoIndex)), 88, 156, 17);
                        mainFont.drawString(screenGraphics,
                                texts[40].toUpperCase() + money + "$",
                                88, 96, 17);
                        frameSprite.drawFrame(screenGraphics, 0, 0, 208, 0, 0, 0);
                        drawButton(4, false);
                        drawButton(6, true);
                        smallFont.palette = 1;
                        // Cards bought are 4 per bet level, so level 8 gives 36. Mode 11 at level
                        // 8 subtracts one for 35.
                        cardCount = 4 * (betLevel + 1);
                        if (gameMode == 11 && betLevel == 8) {
                            cardCount--;
                        }
                        smallFont.drawString(screenGraphics,
                                cardCount + " " + texts[83].toUpperCase(),
                                88, 167, 17);
                        smallFont.palette = 0;
                        needsRedraw = 0;
                    }
                    break;
                case 26:
                    if (fullRedraw == 1) {
                        screenGraphics.setClip(0, 0, 176, 208);
                        screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                        // Anchors the croupier to the bottom-right corner. Frame data holds 4
                        // bytes per frame, and entries +2 and +3 (read unsigned via 0xff) are
                        // subtracted from 176 and 208. Frame 0 is used when `altCroupier` is set,
                        // otherwise frame 1.
                        croupierSprite.drawFrame(screenGraphics, altCroupier ? 0 : 1,
                                176 - (croupierSprite.frameData[((altCroupier ? 0 : 1) << 2) + 2] & 0xff),
                                208 - (croupierSprite.frameData[((altCroupier ? 0 : 1) << 2) + 3] & 0xff) - 0, 0, 0, 0);
                        mainFont.palette = 0;
                        drawTextButton(mainFont, texts[29].toUpperCase(), true);
                        fullRedraw = 0;
                    }
                    // When animation 2 of the croupier finishes, it falls back to animation 0 and
                    // a speech bubble with texts[116] is drawn once.
                    if (croupierAnimation.currentAnimation == 2 && croupierAnimation.isFinished()) {
                        croupierAnimation.setAnimation(0);
                        screenGraphics.setClip(0, 0, 176, 208);
                        drawBubbleText(screenGraphics, bubbleFont, 0, texts[116].toUpperCase(), 2, 3, 4, true, 0);
                    }
                    // Every frame only the croupier's box is cleared by redrawing the background
                    // under a clip, then the animation frame is painted.
                    screenGraphics.setClip(13, 86, 97, 62);
                    screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                    croupierAnimation.paint(screenGraphics);
                    break;
                case 27:
                    if (animStep >= 0) {
                        animateScore();
                        break;
                    }
                    // Once the score animation ends, menu 2 is shown.
                    showMenu((short) 2);
                    break;
                case 28:
                    // The banner and texts are drawn only on the first frame. This case counts
                    // down without an exit branch, and it clears `menuRequested`.
                    if (animStep == animLength) {
                        screenGraphics.setClip(0, 143, 176, 44);
                        bannerSprite.drawFrame(screenGraphics, 0, 88, 143, 0, 0, 0);
                        mainFont.drawString(screenGraphics, tutorialTexts[55].toUpperCase(), 88, 153, 17);
                        smallFont.drawString(screenGraphics, texts[44], 88, 170, 17);
                        menuRequested = false;
                    }
                    animStep--;
                    break;
                case 29:
                    if (animStep >= 0) {
                        // Load the tutorial step by step while the progress bar advances
                        switch (animStep) {
                            case 0:
                                // File name from the menu entry: `menuItem` 12 loads "/tutorial2".
                                loadTutorial("/tutorial" + (menuItem - 10));
                                break;
                            case 1:
                                loadGraphics(true);
                                break;
                            case 2:
                                loadCards();
                                break;
                            case 3:
                                loadFonts();
                                break;
                            case 4:
                                loadSprites();
                                break;
                            case 5:
                                tutorialTexts = loadStrings("/t");
                                break;
                            case 6:
                                casinoIndex = 0;
                                screenGraphics.setColor(0);
                                screenGraphics.fillRect(0, 0, 176, 208);
                                smallFont.palette = 1;
                                smallFont.drawString(screenGraphics, texts[34], 20, 188, 20);
                                smallFont.palette = 0;
                                break;
                            default:
                                break;
                        }
                        drawProgressBar(screenGraphics, animLength - animStep, animLength, 198);
                        animStep--;
                        break;
                    }
                    // Tutorial start: columns are laid out (except in puzzle mode), the game is
                    // reset, and then started with 12.
                    returnState = 2;
                    if (gameMode != 13) {
                        for (int column = 0; column < columnCount; column++) {
                            layoutColumn(column);
                        }
                    }
                    resetGame();
                    startGame(12);
                    break;
                case 30:
                    if (animStep >= 0) {
                        switch (animStep) {
                            case 0:
                                // Graphics are loaded with the flag set except when coming from
                                // the tutorial. Step 3, which runs first, draws either the key
                                // help or a black screen.
                                loadGraphics(!fromTutorial);
                                break;
                            case 1:
                                loadCards();
                                break;
                            case 2:
                                loadFonts();
                                break;
                            case 3:
                                screenGraphics.setClip(0, 0, 176, 208);
                                // `showKeysHelp` is indexed by `gameMode` - 10, so `gameMode` must
                                // be 10 to 14 here. The second key frame is added only for modes
                                // 10, 12 and 14.
                                if (showKeysHelp[gameMode - 10]) {
                                    if (keysSprite == null) {
                                        keysSprite = new Sprite();
                                        keysSprite.load("/keys", true, false);
                                    }
                                    screenGraphics.setColor(527397);
                                    screenGraphics.fillRect(0, 0, 176, 208);
                                    keysSprite.drawFrame(screenGraphics, 0, 80, 80, 0, 0, 0);
                                    if (gameMode != 13 && gameMode != 11) {
                                        keysSprite.drawFrame(screenGraphics, 1, 80, 80, 0, 0, 0);
                                    }
                                } else {
                                    screenGraphics.setColor(0);
                                    screenGraphics.fillRect(0, 0, 176, 208);
                                }
                                smallFont.palette = 1;
                                smallFont.drawString(screenGraphics, texts[34], 20, 188, 20);
                                smallFont.palette = 0;
                                break;
                            default:
                                break;
                        }
                        drawProgressBar(screenGraphics, animLength - animStep, animLength, 198);
                        animStep--;
                    }
                    // With key help pending, the finished loader keeps the help on screen with
                    // texts[148] blinking (10 frames on, 10 off). Without help, `animStep` jumps
                    // straight to 4 so the closing block below runs in the same frame.
                    if (showKeysHelp[gameMode - 10]) {
                        if (animStep < 0) {
                            screenGraphics.setClip(0, 0, 176, 208);
                            screenGraphics.setColor(527397);
                            screenGraphics.fillRect(0, 0, 176, 208);
                            keysSprite.drawFrame(screenGraphics, 0, 80, 80, 0, 0, 0);
                            if (gameMode != 13 && gameMode != 11) {
                                keysSprite.drawFrame(screenGraphics, 1, 80, 80, 0, 0, 0);
                            }
                            if (frameCount % 20 < 10) {
                                mainFont.palette = 0;
                                mainFont.drawString(screenGraphics, texts[148], 88, 189, 17);
                            }
                        }
                    } else if (animStep < 0) {
                        animStep = 4;
                    }
                    // Runs whenever `animStep` equals 4 at this point. It releases the key sprite,
                    // marks help as shown for this mode, and then either re-enters play from the
                    // tutorial on menu 2 item 14, or starts the deal (state 3).
                    if (animStep == 4) {
                        keysSprite = null;
                        clearKeys();
                        menuMode = 0;
                        showKeysHelp[gameMode - 10] = false;
                        if (fromTutorial) {
                            if (gameMode != 13) {
                                for (int column = 0; column < columnCount; column++) {
                                    layoutColumn(column);
                                }
                            }
                            returnState = 2;
                            resetGame();
                            menuItem = 14;
                            menuId = 2;
                            setState((byte) 2);
                            break;
                        }
                        setState((byte) 3);
                    }
                    break;
                case 31:
                    if (animStep >= 0) {
                        animateDrop();
                        break;
                    }
                    // Only real column indices are laid out again after the drop.
                    if (currentPile < columnCount) {
                        layoutColumn((int) currentPile);
                    }
                    // A drop that both leaves and lands on pile 72 in mode 0 switches the stock to
                    // mode 1. It also moves `stockY` to 4 pixels below the stock area (`stockTop`
                    // + `stockHeight` + 4).
                    if (stockMode == 0 && currentPile == 72 && previousPile == 72) {
                        stockMode = 1;
                        boardDirty = 1;
                        stockY = stockTop + stockHeight + 4;
                        drawBoard();
                    }
                    if (foundations[0] == 13 && foundations[1] == 13 && foundations[2] == 13 && foundations[3] == 13
                            || gameMode == 11 && lastCard == 52) {
                        gameWon = true;
                        drawBoard();
                        menuRequested = false;
                        clearKeys();
                        setState((byte) 43);
                        break;
                    }
                    if (tutorialActive && tutorialSteps[tutorialStep][0] == 2 && tutorialSteps[tutorialStep][2] == 48) {
                        currentPile = previousPile;
                        advanceTutorial();
                        break;
                    }
                    // `currentPile` returns to the pile held before the drop, and `returnState` 31
                    // tells state 33 to try the automatic finish afterwards.
                    currentPile = previousPile;
                    returnState = 31;
                    setState((byte) 33);
                    break;
                case 33:
                    if (animStep >= 0) {
                        // The first frame sets `redrawFlag`. The result animation is started at 10
                        // and painted on every frame, so the marker plays over the last 11 frames
                        // of the countdown.
                        if (animStep == animLength) {
                            redrawFlag = 1;
                        }
                        drawBoard();
                        if (animStep == 10) {
                            resultAnimation.frameIndex = -1;
                            resultAnimation.setAnimation(2);
                            resultAnimation.setPosition(148, 189);
                        }
                        resultAnimation.paint(screenGraphics);
                        animStep--;
                        break;
                    }
                    redrawFlag = 1;
                    // Arcade mode keeps dealing toward `defaultTarget` until it is over. Puzzle
                    // mode checks solved before over, so a final move that does both counts as a
                    // win.
                    if (gameMode == 11) {
                        if (!isArcadeOver()) {
                            targetPile = defaultTarget;
                            startMove((int) defaultTarget);
                            break;
                        }
                        setState((byte) 35);
                        break;
                    }
                    if (gameMode == 13) {
                        if (isPuzzleSolved()) {
                            clearKeys();
                            setState((byte) 43);
                            break;
                        }
                        if (isPuzzleOver()) {
                            setState((byte) 35);
                            break;
                        }
                        if (currentPile < columnCount) {
                            showMenu((short) 2);
                            break;
                        }
                        setState((byte) 2);
                        break;
                    }
                    // After a drop, `checkAutoFinish(true)` either takes over the flow or returns
                    // false, and then play resumes.
                    if (returnState == 31) {
                        if (!checkAutoFinish(true)) {
                            setState((byte) 2);
                        }
                        break;
                    }
                    setState((byte) 2);
                    break;
                case 34:
                    if (needsRedraw == 1) {
                        screenGraphics.setClip(0, 0, 176, 208);
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 176, 208);
                        // An unlocked casino costs 10^(`casinoIndex`+1): 10$ for casino 0 and
                        // 10000$ for casino 3. The enter button appears only when `money` reaches
                        // that amount.
                        if (casinoUnlocked[casinoIndex]) {
                            casinoSprites[casinoIndex].palette = 0;
                            casinoSprites[casinoIndex].drawFrame(screenGraphics, 0, 80, 80, 0, 0, 0);
                            pedestalSprite.drawFrame(screenGraphics, 0, 80, 153, 0, 0, 0);
                            if (money >= power(10, casinoIndex + 1)) {
                                drawButton(6, false);
                            }
                        } else {
                            casinoSprites[casinoIndex].palette = 1;
                            casinoSprites[casinoIndex].drawFrame(screenGraphics, 0, 80, 80, 0, 0, 0);
                            pedestalSprite.drawFrame(screenGraphics, 0, 80, 153, 0, 0, 0);
                        }
                        drawButton(4, false);
                        casinoNavSprite.drawFrame(screenGraphics, 0, 3, 165, 0, 0, 0);
                        casinoNavSprite.drawFrame(screenGraphics, 1, 173, 165, 0, 0, 0);
                        if (casinoUnlocked[casinoIndex] && money < power(10, casinoIndex + 1)) {
                            drawTiledBackground(screenGraphics, 13, 100, 150, 34, 0);
                            mainFont.palette = 0;
                            mainFont.drawString(screenGraphics, texts[147].toUpperCase(), 88, 105, 17);
                            mainFont.palette = 1;
                            mainFont.drawString(screenGraphics, (power(10, casinoIndex + 1) + "$").toUpperCase(),
                                    88, 117, 17);
                        }
                        // `casinoLevels` entries are offset by 10 to pick the badge palette, so a
                        // value of 10 gives palette 0.
                        casinoNavSprite.palette = casinoLevels[casinoIndex] - 10;
                        casinoNavSprite.drawFrame(screenGraphics, 2 + casinoIndex, 143, 30, 0, 0, 0);
                        casinoNavSprite.palette = 0;
                        mainFont.palette = 0;
                        mainFont.drawString(screenGraphics, texts[33] + money + "$", 88, 154, 17);
                        // All four casino icons are drawn at x = 31 + 31·i, then the selected one
                        // is overdrawn with frame 4 + `casinoIndex`.
                        for (int icon = 0; icon < 4; icon++) {
                            casinoIconSprite.drawFrame(screenGraphics, icon, 31 + icon * 31, 165, 0, 0, 0);
                        }
                        casinoIconSprite.drawFrame(screenGraphics, 4 + casinoIndex, 31 + casinoIndex * 31, 165, 0, 0, 0);
                        needsRedraw = 0;
                        break;
                    }
                    // After the static draw, a band under the title blinks a message. A locked
                    // casino shows texts[61] on odd frames, and an unlocked but unaffordable one
                    // shows texts[146] on even frames. The band height is `Sprite.lineHeight`
                    // after `prepareText`, plus 5 pixels above and below.
                    if (!casinoUnlocked[casinoIndex]) {
                        mainFont.prepareText(texts[61]);
                        int height = Sprite.lineHeight + 5 + 5;
                        screenGraphics.setClip(0, 55, 176, height);
                        drawTiledBackground(screenGraphics, 0, 55, 176, height, 0);
                        casinoSprites[casinoIndex].drawFrame(screenGraphics, 0, 80, 80, 0, 0, 0);
                        mainFont.palette = 1;
                        drawTiledBackground(screenGraphics, 0, 55, 176, height, 0);
                        if (frameCount % 2 == 1) {
                            mainFont.drawWrapped(screenGraphics, texts[61], 88, 55 + (height >> 1), 3);
                        }
                        casinoNavSprite.palette = casinoLevels[casinoIndex] - 10;
                        casinoNavSprite.drawFrame(screenGraphics, 2 + casinoIndex, 143, 30, 0, 0, 0);
                        casinoNavSprite.palette = 0;
                        break;
                    }
                    if (money < power(10, casinoIndex + 1)) {
                        mainFont.prepareText(texts[146]);
                        int height = Sprite.lineHeight + 5 + 5;
                        screenGraphics.setClip(0, 50, 176, height);
                        casinoSprites[casinoIndex].drawFrame(screenGraphics, 0, 80, 80, 0, 0, 0);
                        drawTiledBackground(screenGraphics, 0, 50, 176, height, 0);
                        mainFont.palette = 1;
                        if (frameCount % 2 == 0) {
                            mainFont.drawWrapped(screenGraphics, texts[146], 88, 50 + (height >> 1), 3);
                        }
                        casinoNavSprite.palette = casinoLevels[casinoIndex] - 10;
                        casinoNavSprite.drawFrame(screenGraphics, 2 + casinoIndex, 143, 30, 0, 0, 0);
                        casinoNavSprite.palette = 0;
                    }
                    break;
                case 35:
                    if (needsRedraw == 1) {
                        drawBoard();
                        mainFont.prepareText(texts[60]);
                        int height = 10 + Sprite.lineHeight + 10;
                        drawPanel(1, 90, 172, height);
                        mainFont.palette = 1;
                        mainFont.drawWrapped(screenGraphics, texts[60], 88, 95, 17);
                        smallFont.palette = 1;
                        smallFont.drawString(screenGraphics, texts[45], 88, 90 + height - 5, 33);
                        smallFont.palette = 0;
                    }
                    break;
                case 36:
                case 39:
                case 55:
                    // Three states share one confirmation panel, and only the message changes:
                    // texts[58] for 39, texts[52] for 36, and texts[149] otherwise (55).
                    if (needsRedraw == 1) {
                        drawBoard();
                        drawPanel(1, 168, 173, 40);
                        mainFont.palette = 1;
                        int textIndex = 149;
                        if (state == 39) {
                            textIndex = 58;
                        } else if (state == 36) {
                            textIndex = 52;
                        }
                        mainFont.drawWrapped(screenGraphics, texts[textIndex].toUpperCase(), 88, 173, 17);
                        mainFont.palette = 0;
                        drawTextButton(mainFont, texts[54].toUpperCase(), false);
                        drawTextButton(mainFont, texts[53].toUpperCase(), true);
                        needsRedraw = 0;
                    }
                    break;
                case 37:
                    if (needsRedraw == 1) {
                        screenGraphics.setClip(0, 0, 176, 208);
                        drawPanel(1, 168, 173, 40);
                        mainFont.palette = 1;
                        mainFont.drawWrapped(screenGraphics, texts[41].toUpperCase(), 88, 173, 17);
                        mainFont.palette = 0;
                        drawTextButton(mainFont, texts[54].toUpperCase(), false);
                        drawTextButton(mainFont, texts[53].toUpperCase(), true);
                        needsRedraw = 0;
                    }
                    break;
                case 38:
                    if (needsRedraw == 1) {
                        // The board under this dialog is redrawn only in `menuMode` 0. In other
                        // modes the existing screen stays behind the panel.
                        if (menuMode == 0) {
                            drawBoard();
                        }
                        screenGraphics.setClip(0, 0, 176, 208);
                        drawPanel(1, 168, 173, 40);
                        mainFont.palette = 1;
                        mainFont.drawWrapped(screenGraphics, texts[56].toUpperCase(), 88, 173, 17);
                        mainFont.palette = 0;
                        drawTextButton(mainFont, texts[54].toUpperCase(), false);
                        drawTextButton(mainFont, texts[53].toUpperCase(), true);
                        needsRedraw = 0;
                    }
                    break;
                case 40:
                    if (needsRedraw == 1) {
                        screenGraphics.setClip(0, 0, 176, 208);
                        drawPanel(1, 168, 173, 40);
                        mainFont.palette = 1;
                        mainFont.drawWrapped(screenGraphics, texts[59].toUpperCase(), 88, 173, 17);
                        drawTextButton(mainFont, texts[54].toUpperCase(), false);
                        drawTextButton(mainFont, texts[53].toUpperCase(), true);
                        mainFont.palette = 0;
                        needsRedraw = 0;
                    }
                    break;
                case 42:
                    // `boardDirty` is cleared before `drawBoard` every frame, and fireworks are
                    // drawn unless gameFlags bit 1 is set.
                    boardDirty = 0;
                    drawBoard();
                    if ((gameFlags & 1) == 0) {
                        animateFireworks();
                    }
                    // Each message lasts 100 frames. After the second one the bet screen 25
                    // follows with a dirty board.
                    if (frameCount == 100) {
                        frameCount = 0;
                        if (winMessageIndex < 1) {
                            winMessageIndex++;
                        } else {
                            boardDirty = 1;
                            clearKeys();
                            setState((byte) 25);
                        }
                    }
                    // Two messages per casino: text 84 + 2·`casinoIndex` + `winMessageIndex`, with
                    // colours from the matching row of `messageColors`. Casino 1 shows texts 86
                    // and then 87.
                    drawBubbleText(screenGraphics, bubbleFont, 0, texts[84 + casinoIndex * 2 + winMessageIndex].toUpperCase(),
                            messageColors[casinoIndex * 2 + winMessageIndex][0],
                            messageColors[casinoIndex * 2 + winMessageIndex][1],
                            messageColors[casinoIndex * 2 + winMessageIndex][2], false, 32);
                    break;
                case 43:
                    // Modes other than 10 and 12 use the spiral. Cards cycle through
                    // `jackpotCards` by frame (stored 1-based, hence the - 1), and counting from
                    // angle 0 it ends after 141 frames when the angle passes 7000.
                    if (gameMode != 10 && gameMode != 12) {
                        // Cards spiral outwards from the centre
                        drawCard((byte) (jackpotCards[frameCount % jackpotCards.length] - 1),
                                spiralX + (spiralRadius * sin(spiralAngle) >> 8) / 10,
                                spiralY + (spiralRadius * cos(spiralAngle) >> 8) / 10, false);
                        spiralRadius += 10;
                        spiralAngle += 50;
                        if (spiralAngle > 7000) {
                            setState((byte) 44);
                        }
                        break;
                    }
                    jackpotAnimation.paint(screenGraphics);
                    // Other modes play jackpot sequences one after another, each placed over the
                    // next column at `boardX` + step·(`cardWidth` + `cardGap`), with the highlight
                    // palette alternating 2 and 0. After step 4 the banner state 44 follows.
                    if (jackpotAnimation.playState == 0) {
                        jackpotStep++;
                        if (jackpotStep == 4) {
                            clearKeys();
                            setState((byte) 44);
                            jackpotStep = 0;
                            break;
                        }
                        if (jackpotStep % 2 == 1) {
                            highlightSprite.palette = 2;
                        } else {
                            highlightSprite.palette = 0;
                        }
                        // Both the timer and the frame index are reset to -1 before
                        // `setAnimation`, so the new sequence starts from its first frame.
                        jackpotAnimation.frameTimer = -1;
                        jackpotAnimation.frameIndex = -1;
                        jackpotAnimation.setAnimation(jackpotStep);
                        jackpotAnimation.setPosition(boardX + jackpotStep * (cardWidth + cardGap), boardY + 80);
                    }
                    break;
                case 44:
                    screenGraphics.setClip(53, 87, 70, 16);
                    drawPanel(1, 82, 173, 38);
                    if (jackpotSprite == null) {
                        jackpotSprite = new Sprite();
                        jackpotSprite.load("/jackpot", true, false);
                    }
                    // The jackpot banner blinks at 10 frames on and 10 off, while the panel strip
                    // under it is repainted every frame.
                    if (frameCount % 20 < 10) {
                        screenGraphics.setClip(0, 0, 176, 208);
                        jackpotSprite.drawFrame(screenGraphics, 0, 56, 87, 0, 0, 0);
                    }
                    break;
                case 45:
                    if (animStep >= 0) {
                        // Countdown loader back to the menu. The cases run 3 to 0: clear the
                        // screen and save slot 3, load the background, load the menu, then pick
                        // the starting menu and item.
                        switch (animStep) {
                            case 0:
                                // Priority order: `returnState` 28 opens the game list at the
                                // current mode, 26 opens the main menu at item 1, and a pending
                                // state 34 jumps straight to the casino screen and leaves 11
                                // pending. Next, `menuReturnFlag` also opens the game list.
                                // Otherwise the main menu starts at item 1 or 0 depending on flag
                                // 8, and `returnState` 58 overrides this with item 8.
                                if (returnState == 28) {
                                    menuId = 1;
                                    menuItem = gameMode;
                                    menuAnimation.playState = 2;
                                    menuAnimation.setAnimation(0);
                                    break;
                                }
                                if (returnState == 26) {
                                    menuId = 0;
                                    menuItem = 1;
                                    break;
                                }
                                if (pendingState == 34) {
                                    setState((byte) 34);
                                    pendingState = 11;
                                    break;
                                }
                                if (menuReturnFlag != 0) {
                                    menuId = 1;
                                    menuItem = gameMode;
                                    menuAnimation.playState = 2;
                                    menuAnimation.setAnimation(0);
                                    break;
                                }
                                menuId = 0;
                                if (returnState == 28) {
                                    menuItem = 3;
                                } else if ((gameFlags & 8) != 0) {
                                    menuItem = 1;
                                } else {
                                    menuItem = 0;
                                }
                                if (returnState == 58) {
                                    menuItem = 8;
                                }
                                break;
                            case 1:
                                loadMenu();
                                menuRequested = false;
                                break;
                            case 2:
                                loadBackground();
                                break;
                            case 3:
                                screenGraphics.setClip(0, 0, 176, 208);
                                screenGraphics.setColor(0);
                                screenGraphics.fillRect(0, 0, 176, 208);
                                smallFont.palette = 1;
                                smallFont.drawString(screenGraphics, texts[34], 20, 188, 20);
                                smallFont.palette = 0;
                                saveState((byte) 3);
                                break;
                            default:
                                break;
                        }
                        drawProgressBar(screenGraphics, animLength - animStep, animLength, 198);
                        animStep--;
                        break;
                    }
                    // Once loading ends, coming from 46 or with `returnToCasino` set leads to the
                    // casino confirmation 56. Otherwise the menu state 11 opens with
                    // `menuReturnFlag` set. `returnToCasino` is always cleared.
                    if (returnState == 46) {
                        setState((byte) 56);
                    } else if (returnToCasino) {
                        setState((byte) 56);
                    } else {
                        menuReturnFlag = 1;
                        setState((byte) 11);
                    }
                    returnToCasino = false;
                    break;
                case 46:
                    if (fullRedraw == 1) {
                        screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                        croupierSprite.drawFrame(screenGraphics, altCroupier ? 0 : 1,
                                176 - (croupierSprite.frameData[((altCroupier ? 0 : 1) << 2) + 2] & 0xff),
                                208 - (croupierSprite.frameData[((altCroupier ? 0 : 1) << 2) + 3] & 0xff) - 0, 0, 0, 0);
                        mainFont.palette = 0;
                        drawTextButton(mainFont, texts[29].toUpperCase(), true);
                        fullRedraw = 0;
                    }
                    // Only a 100×24 box is cleared each frame, and texts[47] blinks inside it at 2
                    // frames on and 2 off.
                    screenGraphics.setClip(10, 70, 100, 24);
                    screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                    if (frameCount % 4 < 2) {
                        mainFont.palette = 1;
                        mainFont.drawWrapped(screenGraphics, texts[47].toUpperCase(), 60, 70, 17);
                    }
                    break;
                case 49:
                    if (needsRedraw == 1) {
                        screenGraphics.setClip(0, 0, 176, 208);
                        screenGraphics.drawImage(overlayImage, 0, 0, 20);
                        drawBackground();
                        drawPanel(1, 168, 173, 40);
                        mainFont.palette = 1;
                        mainFont.drawString(screenGraphics, texts[48].toUpperCase(), 88, 173, 17);
                        mainFont.palette = 0;
                        drawTextButton(mainFont, texts[29].toUpperCase(), true);
                        needsRedraw = 0;
                    }
                    break;
                case 50:
                    if (needsRedraw == 1) {
                        screenGraphics.setClip(0, 0, 176, 208);
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 176, 208);
                        drawPanel(1, 85, 174, 36);
                        mainFont.palette = 0;
                        mainFont.drawWrapped(screenGraphics, texts[130].toUpperCase(), 88, 103, 3);
                        drawTextButton(mainFont, texts[54].toUpperCase(), false);
                        drawTextButton(mainFont, texts[53].toUpperCase(), true);
                        needsRedraw = 0;
                    }
                    break;
                case 53:
                    if (animStep >= 0) {
                        animateHint();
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
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 176, 208);
                    screenGraphics.drawImage(overlayImage, 0, 0, 20);
                    // The whole screen is cleared each frame, and texts[148] blinks at 5 frames on
                    // and 5 off.
                    if (frameCount % 10 < 5) {
                        mainFont.palette = 2;
                        mainFont.drawWrapped(screenGraphics, texts[148].toUpperCase(), 88, 104, 3);
                    }
                    break;
                case 56:
                    if (fullRedraw == 1) {
                        screenGraphics.setClip(0, 0, 176, 208);
                        casinoSprites[selectedCasino].drawFrame(screenGraphics, 0, 80, 80, 0, 0, 0);
                        pedestalSprite.drawFrame(screenGraphics, 0, 80, 153, 0, 0, 0);
                        mainFont.palette = 0;
                        drawTextButton(mainFont, texts[29].toUpperCase(), true);
                        fullRedraw = 0;
                    }
                    // Every frame the pedestal is redrawn inside a 12-pixel strip, which erases
                    // the previous text. On 2 of every 4 frames texts[150] is drawn over it,
                    // producing the blink.
                    screenGraphics.setClip(0, 172, 176, 12);
                    if (frameCount % 4 < 2) {
                        pedestalSprite.drawFrame(screenGraphics, 0, 80, 153, 0, 0, 0);
                        mainFont.palette = 0;
                        mainFont.drawWrapped(screenGraphics, texts[150], 88, 172, 17);
                    } else {
                        pedestalSprite.drawFrame(screenGraphics, 0, 80, 153, 0, 0, 0);
                    }
                    screenGraphics.setClip(0, 0, 176, 208);
                    break;
                case 57:
                    drawHeaderBackground();
                    if (headerSwitched) {
                        // `-` binds tighter than `>>`, so this centres the image: a width of 100
                        // gives (176 - 100) >> 1 = 38. `headerSwitched` chooses between the two
                        // header indices.
                        int x = 176 - headerImages[altHeaderIndex].getWidth() >> 1;
                        screenGraphics.drawImage(headerImages[altHeaderIndex], x, 2, 20);
                    } else {
                        int x = 176 - headerImages[headerIndex].getWidth() >> 1;
                        screenGraphics.drawImage(headerImages[headerIndex], x, 2, 20);
                    }
                    drawMenuItems();
                    // Header text is drawn only before `introStage` 6, on the primary header, and
                    // only when a text exists for it.
                    if (introStage < 6 && !headerSwitched && headerTexts[headerIndex] != null) {
                        drawHeaderText();
                    }
                    drawMenuCursor();
                    arrowSprite.drawFrame(screenGraphics, 5, 172, 202, 0, 0, 0);
                    break;
                case 58:
                    drawOptions();
                    break;
                default:
                    break;
            }
            // Counted only when the frame ends normally. Popup frames and frames that threw do not
            // advance blink timers.
            frameCount++;
            // Copy the off-screen buffer to the screen when drawing was done into it
            if (graphics != screenGraphics && screenGraphics != null) {
                graphics.drawImage(backBuffer, 0, 0, 20);
            }
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }
}
