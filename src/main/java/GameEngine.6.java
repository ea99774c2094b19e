/*
 * Runs a card game as a frame-by-frame state machine inside a J2ME GameCanvas. Each call to paint
 * draws one frame for the screen chosen by the static paintIndex, and setState names the screen
 * for later frames. Long jobs such as loading, dealing, card moves and the result screen are
 * spread over frames by counting the static stepIndex down, often measured against base. A case
 * picks its successor only once stepIndex is below zero. All state lives in public static fields
 * shared with the helper methods. The frame counter value drives blinking text, and some screens
 * are composed through bufferGraphics and then shown by drawing backgroundImage2.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// Main game canvas: paint() dispatches on the current screen state.
public final class GameEngine extends GameCanvas implements Runnable {
    /**
     * Cycles 0 to 7 in the menu cases while menuMode is 0 and blinking is on. Ticks 0 and 4 set
     * dirty2, so the menu is redrawn on every fourth frame.
     */
    public static int menuBlinkTick = 0;
    public static boolean menuBlinkEnabled = true;
    public static int pendingIndex = -1;
    public static boolean paused = false;
    public static int menuScroll = 0;
    /**
     * Besides this starting 2, paint writes 2 and 31 here and tests for 36, 28, 26, 46, 59 and 31.
     * The field therefore also tells later cases which route led to them; for example case 31
     * stores 31 so that case 33 tries an automatic move.
     */
    public static int difficulty = 2;
    public static int gameOption;
    public static boolean gameOver;
    /**
     * Indexed by gameMode - 10, so with four slots only gameMode values 10 to 13 are valid. Case
     * 30 clears a mode's slot when play starts, so the keys screen appears once per mode.
     */
    public static boolean[] showKeysHelp = new boolean[4];
    public static int[] layoutValues;
    public static int menuRow = 0;
    public static int selectedDeck;
    public static int deckPage;
    public static int activeDeck = 0;
    public static int[] speeds = {171520, 10354688, 10387712, 14238};
    public static Sprite[] cardSprites = new Sprite[4];
    public static Sprite jackpotSprite = null;
    public static Sprite keysSprite;
    public static boolean hintShown;
    public static boolean autoMove;
    public static boolean dragActive;
    public static boolean autoPlay;
    public static boolean cardMoved;
    public static boolean cardLifted;
    public static boolean movingBack;
    public static boolean moveQueued;
    public static boolean followUpMove;
    public static boolean undoAvailable;
    public static boolean redrawAll;
    public static boolean playerWon;
    public static boolean quickStart;
    /**
     * -1 means no follow-up target. Cases 7 and 9 copy any other value into activePile2, queue a
     * move to it and reset this field to -1.
     */
    public static int lastScore;
    public static int menuTarget;
    public static Sprite mainFont;
    public static Sprite smallFont;
    public static Sprite dialogSprite;
    public static Sprite buttonSprite;
    public static Sprite backgroundSprite;
    public static Sprite buttonSprite2;
    public static Sprite tableSprite;
    public static Sprite scrollArrows;
    public static Sprite endGameSprite;
    public static Sprite navArrows;
    public static Sprite numberSprite;
    public static Sprite panelSprite;
    public static Sprite frameSprite;
    public static Sprite backgroundSprite2;
    public static Sprite backgroundSprite3;
    public static Sprite buttonWidget;
    public static Sprite casinoBkgSprite;
    public static Sprite cardSetSprite;
    public static Sprite highlightSprite;
    public static Sprite cursorSprite;
    public static Animation titleAnimation;
    public static Animation currentMenu;
    public static Animation selectorAnimation;
    public static Animation messageSprite;
    public static Animation cardAnimation;
    public static Animation dialog;
    public static String[] texts;
    public static String[] tutorialTexts;
    public static int gameMode;
    public static Image imageB;
    public static Image backgroundImage2;
    public static Graphics screenGraphics;
    public static Graphics bufferGraphics;
    public static int offsetY2;
    public static int deckIntroPage;
    public static int arrowBounce;
    /**
     * Rows are indexed by selectedDeck * 2 + deckIntroPage, and each row's first four ints go to
     * drawTextBox in case 42. For example, deck 1 on page 1 uses row 3 together with texts[87].
     */
    public static int[][] deckIntroLayout;
    public static boolean[] deckIntroSeen;
    /**
     * One flag per deck. In case 34 it picks the sprite layer, the panels drawn and whether the
     * price check against coins applies.
     */
    public static boolean[] cardsFlipped;
    public static int[] prices;
    public static int[] keyCodes;
    public static int levelIndex;
    /**
     * Per menuMode, a pair of cursorIndex bounds. Element 0 is subtracted from cursorIndex to give
     * menuScroll. The difference between the two decides whether scroll arrows are drawn.
     */
    public static int[][] menuRanges;
    public static int[] cardIds;
    /**
     * Selects the switch case that paint runs, so it decides which screen this frame draws.
     */
    public static int paintIndex;
    public static int pileCountY;
    public static int animStep;
    public static GloftPSOL midlet;
    public static int cursorIndex;
    public static int cursorRow;
    /**
     * Rows are chosen by cursorRow. While autoMove is set, paint compares column 0 with 1 or 2 and
     * column 2 with a pile or event number to decide when advanceTutorial is called.
     */
    public static int[][] eventTable;
    /**
     * Counts repeated moves. Cases 7 and 9 pre-decrement it only when movingBack is set and stay in
     * state 9 while the result is still positive. Case 6 checks it for zero to choose between
     * states 4 and 5.
     */
    public static int countdown;
    public static int stockCount;
    /**
     * Only the first four entries are checked here. When all four equal 13, four times thirteen
     * cards, cases 8 and 31 end the game.
     */
    public static int[] pileSizes;
    public static int columnCount;
    public static int bonusCount;
    public static int[] bonusValues;
    public static int wasteSize;
    public static int redealCount;
    public static int moveCount;
    public static int bestScore;
    public static int elapsedTime;
    /**
     * Frame counter, incremented at the end of every paint except the intro frames, which return
     * early. The blink tests read value % 10 or value % 20, and case 42 resets it to 0 after 150
     * frames.
     */
    public static int value;
    /**
     * Step count at which a multi-frame sequence starts. base - stepIndex is the progress handed
     * to drawGradientBar. Cases 12, 28 and 33 compare stepIndex with base, base - 1 and so on to
     * run one-off steps.
     */
    public static int base;
    /**
     * Per-state countdown. While it is zero or more a case performs one step per frame; once it is
     * negative the case decides where to go next.
     */
    public static int stepIndex;
    public static int pickIndex;
    public static int totalScore;
    public static int hudDirty;
    public static int activeSlot;
    public static int boardWidth;
    public static int boardHeight;
    public static int dirty;
    public static int targetPile;
    public static int activePile;
    public static int activePile2;
    public static int dealDelay;
    public static int boardLeft;
    public static int currentCell;
    public static int autoFlag;
    public static int coins;
    public static int combo;
    public static int fullRedraw;
    public static int dirty2;
    /**
     * Read as a bit set: 0x40 turns on the hint timer in case 2, 8 selects branches in cases 3 and
     * 45, and a clear bit 1 lets case 42 draw the phase screen.
     */
    public static int menuCursor;
    public static int menuMode;
    public static int menuDepth;
    public static boolean timerRunning;
    public static boolean confirmed;
    public static int animStart;
    public static int paintTick;
    public static int cardWidth;
    public static int cellGap;
    public static int columnLeft;
    public static int rowTop;
    public static int stockLeft;
    public static int stockWidth;
    public static int netPayout;
    public static int pendingKey;
    public static int introFrame;
    /**
     * Frames spent in case 2 with hints enabled. At 15 the hint is computed, and from 16 to 74 it
     * is drawn, which is 59 frames. Nothing in paint resets it.
     */
    public static int hintTimer;
    public static int[] bufferA;
    public static boolean shortFlagC;
    /**
     * Spiral state for the card fly-out in case 43. Each frame adds 10 to the radius and 50 to the
     * angle, and the screen ends once the angle passes 7000. Starting from angle 0 that takes 141
     * frames, since 141 * 50 = 7050.
     */
    public static int flyRadius;
    public static int flyAngle;
    public static int flyCenterX;
    public static int flyCenterY;

    /**
     * Draws one frame for the current paintIndex and may call setState to move on. Exceptions are
     * caught so that a failing frame still completes, and value is advanced after every state
     * except the intro.
     */
    public final void paint(Graphics g) {
        // Kept in a static field so that every step of this frame, and any helper that reads the
        // field, draws through the Graphics passed to this call.
        screenGraphics = g;
        try {
            switch (paintIndex) {
                case 1:
                    // Counting up before the test means the full-screen black fill runs only when
                    // introFrame entered at -1. Each later frame only calls drawIntro.
                    introFrame++;
                    if (introFrame == 0) {
                        g.setClip(0, 0, 176, 205);
                        g.setColor(0);
                        g.fillRect(0, 0, 176, 205);
                    }
                    drawIntro(g);
                    // The intro lasts until the counter passes 43. It then requests state 21 and
                    // drops imageB so that image can be collected.
                    if (introFrame > 43) {
                        setState(21);
                        imageB = null;
                    }
                    // This return skips the value++ at the end of paint, so blink timing does not
                    // advance during the intro.
                    return;
                case 2:
                    drawBoard();
                    // Hints run only while bit 0x40 of menuCursor is set. The hint is computed
                    // once at frame 15 and drawn on frames 16 to 74.
                    if ((menuCursor & 0x40) != 0) {
                        hintTimer++;
                        if (hintTimer == 15) {
                            computeHint();
                        }
                        if (hintTimer > 15 && hintTimer < 75) {
                            drawHint(screenGraphics);
                        }
                    }
                    drawSelection();
                    // A pending pause is handled after the board and selection are drawn.
                    // difficulty is set to 2 before state 11 is requested, and the flag is cleared
                    // so the switch happens once.
                    if (paused) {
                        difficulty = 2;
                        setState(11);
                        paused = false;
                    }
                    break;
                case 3:
                    // While stepIndex is zero or more, the deal step for the current gameMode runs
                    // each frame. Any other gameMode leaves the frame undrawn.
                    if (stepIndex >= 0) {
                        switch (gameMode) {
                            case 10:
                                dealStepTen();
                                break;
                            case 11:
                                dealStepEleven();
                                break;
                            case 12:
                                dealStepTwelve();
                                break;
                            case 13:
                                dealStepThirteen();
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    // gameMode 13 skips the column layout here, as it does in cases 29 and 30.
                    if (gameMode != 13) {
                        for (int pile = 0; pile < columnCount; pile++) {
                            computePileLayout(pile);
                        }
                    }
                    pickIndex = -1;
                    activeSlot = 1;
                    // With bit 8 set, the timer starts. The game then goes to the deck intro in
                    // state 42 the first time the selected deck is used, and to state 25 after
                    // that. difficulty 36 instead stops the sound and goes straight to play.
                    // Without bit 8 the deal ends in play with confirmed set.
                    if ((menuCursor & 8) != 0) {
                        timerRunning = true;
                        if (difficulty != 36) {
                            levelIndex = 0;
                            if (!deckIntroSeen[selectedDeck]) {
                                setState(42);
                            } else {
                                setState(25);
                            }
                        } else {
                            stopSound();
                            clearQueue();
                            setState(2);
                        }
                    } else {
                        confirmed = true;
                        clearQueue();
                        setState(2);
                    }
                    // base is reset to 1 and the record slot, 5 or 9, follows the same bit 8 test
                    // as above. bufferA is released once dealing is over.
                    base = 1;
                    if ((menuCursor & 8) != 0) {
                        saveRecords(5);
                    } else {
                        saveRecords(9);
                    }
                    bufferA = null;
                    break;
                case 4:
                    // During the animation the handler is chosen by two things: gameMode 13 uses
                    // the pick and drop pair, other modes use the move and retreat pair, and movingBack
                    // picks the second of each pair.
                    if (stepIndex >= 0) {
                        if (gameMode != 13) {
                            if (!movingBack) {
                                updateMovePhase();
                                break;
                            }
                            updateRetreatPhase();
                            break;
                        }
                        if (!movingBack) {
                            pickUpCard();
                            break;
                        }
                        dropCard();
                        break;
                    }
                    // In a tutorial, an event row of kind 2 with code 53 or 48 advances the script
                    // instead of finishing the move normally.
                    if (autoMove && eventTable[cursorRow][0] == 2 && (eventTable[cursorRow][2] == 53 || eventTable[cursorRow][2] == 48)) {
                        advanceTutorial();
                        drawBoard();
                        break;
                    }
                    // The first time through with autoFlag and animStart both 0, autoFlag is set
                    // and a move toward target 72 from currentCell is started. This returns to
                    // this state instead of falling through to the end checks.
                    if (autoFlag == 0 && animStart == 0) {
                        autoFlag = 1;
                        activePile2 = 72;
                        updateTargetPosition(currentCell);
                        break;
                    }
                    // && binds tighter than ||, so this reads as (mode 11 with an empty stock) or
                    // (mode 13 when canFinish holds). Either case goes to state 35; everything
                    // else returns to play in state 2.
                    if (gameMode == 11 && isStockEmpty() || gameMode == 13 && canFinish()) {
                        setState(35);
                        break;
                    }
                    setState(2);
                    break;
                case 5:
                    // flipTurn is called only for steps 0 to 5. No transition happens in this
                    // case, so leaving it depends on code outside paint.
                    if (stepIndex >= 0 && stepIndex <= 5) {
                        flipTurn();
                    }
                    break;
                case 6:
                    if (stepIndex >= 0) {
                        animateStep();
                        break;
                    }
                    // followUpMove takes priority: the queued tap runs once and the flag is
                    // cleared. Otherwise movingBack with countdown 0 goes to state 4; with countdown
                    // left, combo is decremented and state 5 is used.
                    if (followUpMove) {
                        handleTap();
                        followUpMove = false;
                    } else if (movingBack) {
                        if (countdown == 0) {
                            setState(4);
                        } else {
                            combo--;
                            setState(5);
                        }
                    } else {
                        setState(2);
                    }
                    // The three tutorial checks each read eventTable[cursorRow] again, so if
                    // advanceTutorial moves cursorRow, a later check sees the new row.
                    if (autoMove && eventTable[cursorRow][0] == 1 && activePile == eventTable[cursorRow][2]) {
                        advanceTutorial();
                    }
                    if (autoMove && eventTable[cursorRow][0] == 2 && eventTable[cursorRow][2] == 52) {
                        advanceTutorial();
                    }
                    if (autoMove && eventTable[cursorRow][0] == 2 && eventTable[cursorRow][2] == 54) {
                        advanceTutorial();
                    }
                    break;
                case 7:
                    if (gameMode != 13) {
                        if (stepIndex >= 0) {
                            animateMove();
                            break;
                        }
                        // countdown is decremented only when movingBack is set, because &&
                        // short-circuits. For example, countdown 3 becomes 2 and the case moves to
                        // state 9; at 1 it becomes 0 and falls through.
                        if (movingBack && --countdown > 0) {
                            setState(9);
                            break;
                        }
                        // Requires lastScore to be set, and then either no follow-up yet or movingBack.
                        // So a move with movingBack still queues a follow-up to lastScore here, after
                        // which lastScore is reset to -1.
                        if (lastScore != -1 && (!followUpMove || movingBack)) {
                            followUpMove = true;
                            activePile2 = lastScore;
                            moveQueued = true;
                            updateTargetPosition(currentCell);
                            lastScore = -1;
                            break;
                        }
                        // In mode 11 a second follow-up move toward target 72 is queued, with
                        // autoFlag reset to 0 first.
                        if (gameMode == 11) {
                            followUpMove = true;
                            activePile2 = 72;
                            autoFlag = 0;
                            moveQueued = true;
                            updateTargetPosition(currentCell);
                            lastScore = -1;
                            break;
                        }
                        setState(2);
                        if (autoMove && eventTable[cursorRow][0] == 2 && eventTable[cursorRow][2] == 53) {
                            advanceTutorial();
                        }
                        break;
                    }
                    setState(2);
                    break;
                case 8:
                    if (stepIndex >= 0) {
                        redoStep();
                        break;
                    }
                    // The win test: either each of the first four piles holds 13 cards, or in mode
                    // 11 wasteSize reaches 52. The pending queue is cleared before state 43.
                    if (pileSizes[0] == 13 && pileSizes[1] == 13 && pileSizes[2] == 13 && pileSizes[3] == 13 || gameMode == 11 && wasteSize == 52) {
                        clearQueue();
                        setState(43);
                        break;
                    }
                    // Kind-2 tutorial events advance here on code 48, or on code 53 only when
                    // dirty is 0.
                    if (autoMove && eventTable[cursorRow][0] == 2 && (eventTable[cursorRow][2] == 53 && dirty == 0 || eventTable[cursorRow][2] == 48)) {
                        advanceTutorial();
                        break;
                    }
                    // cardMoved is consumed once and sends the game through state 33 before play
                    // resumes.
                    if (cardMoved) {
                        cardMoved = false;
                        setState(33);
                        break;
                    }
                    setState(2);
                    break;
                case 9:
                    if (stepIndex >= 0) {
                        moveTopCard();
                        break;
                    }
                    // Same repeat loop as case 7: with movingBack, state 9 is re-entered until the
                    // decremented countdown reaches 0.
                    if (movingBack && --countdown > 0) {
                        setState(9);
                        break;
                    }
                    // Unlike case 7, movingBack alone does not queue a follow-up here. Only a set
                    // lastScore with no follow-up yet does.
                    if (lastScore != -1 && !followUpMove) {
                        followUpMove = true;
                        activePile2 = lastScore;
                        updateTargetPosition(currentCell);
                        lastScore = -1;
                        break;
                    }
                    setState(2);
                    break;
                case 10:
                    if (stepIndex >= 0) {
                        moveCardBack();
                        break;
                    }
                    setState(2);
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
                    {
                        // index is declared but never read in this case.
                        int index = 0;
                        if (menuMode == 0 && menuBlinkEnabled) {
                            menuBlinkTick = (menuBlinkTick + 1) % 8;
                            if (menuBlinkTick == 0 || menuBlinkTick == 4) {
                                dirty2 = 1;
                            }
                        }
                        // The menu body is redrawn only when a blink tick or fullRedraw asks for
                        // it, or on every frame when menuMode is 1.
                        if (dirty2 == 1 || fullRedraw == 1 || menuMode == 1) {
                            drawMenu();
                        }
                        // Only list modes 0, 2, 3, 4, 5 and 6 continue to the panel and item
                        // drawing; any other menuMode stops after drawMenu.
                        if (menuMode != 0 && menuMode != 2 && menuMode != 4 && menuMode != 3 && menuMode != 6 && menuMode != 5) {
                            break;
                        }
                        // The strip at y 80 to 92 is restored from backgroundImage2 before the
                        // panel frame is drawn again. drawRegion with transform 0 copies it
                        // unchanged, and anchor 20 is TOP | LEFT.
                        screenGraphics.setClip(5, 80, 166, 13);
                        screenGraphics.drawRegion(backgroundImage2, 5, 80, 166, 13, 0, 5, 80, 20);
                        drawPanelStyled(5, 80, 166, 91, true);
                        // menuScroll is cursorIndex measured from the first index of this mode's
                        // range. For example, cursorIndex 7 in a range starting at 4 gives 3.
                        menuScroll = cursorIndex - menuRanges[menuMode][0];
                        // scroll arrows only when the list holds five entries or more
                        if (menuMode != 6 && menuMode != 5 && menuRanges[menuMode][1] - menuRanges[menuMode][0] >= 5) {
                            // The up arrow sits at y 90 - arrowBounce and the down arrow at 161 +
                            // arrowBounce, so a larger arrowBounce pushes them apart. With 3 they
                            // are at 87 and 164.
                            scrollArrows.paintFrame(screenGraphics, 2, 88, 80 - arrowBounce + 10, 0, 0, 0);
                        }
                        // Mode 5 uses a shorter panel, 52 high instead of 91, so its bottom strip
                        // at y 119 is restored instead of the one at y 158.
                        if (menuMode == 5) {
                            screenGraphics.setClip(5, 119, 166, 13);
                            screenGraphics.drawRegion(backgroundImage2, 5, 119, 166, 13, 0, 5, 119, 20);
                            drawPanelStyled(5, 80, 166, 52, true);
                        } else {
                            screenGraphics.setClip(5, 158, 166, 13);
                            screenGraphics.drawRegion(backgroundImage2, 5, 158, 166, 13, 0, 5, 158, 20);
                            drawPanelStyled(5, 80, 166, 91, true);
                            if (menuMode != 6 && menuRanges[menuMode][1] - menuRanges[menuMode][0] >= 5) {
                                scrollArrows.paintFrame(screenGraphics, 3, 88, 171 + arrowBounce - 10, 0, 0, 0);
                            }
                        }
                        drawMenuItems();
                        break;
                    }
                case 12:
                    // end-of-game screen, built up over several frames
                    if (stepIndex == base) {
                        drawResultBackground(screenGraphics);
                        backgroundSprite = null;
                        titleAnimation = null;
                        buttonSprite = null;
                        currentMenu = null;
                        backgroundSprite2 = null;
                        highlightSprite = null;
                        backgroundSprite3 = null;
                        tableSprite = null;
                        messageSprite = null;
                        cardSetSprite = null;
                        cardAnimation = null;
                        frameSprite = null;
                        System.gc();
                    } else if (stepIndex == base - 1) {
                        try {
                            bufferGraphics.setClip(0, 0, 176, 205);
                            Image image = Image.createImage("/winlose.png");
                            bufferGraphics.drawImage(image, 0, 0, 0);
                            System.gc();
                        } catch (Exception exception) {
                            // If the image fails to load, the increment cancels the decrement at
                            // the end of the case. The next frame therefore repeats this step and
                            // tries again.
                            stepIndex++;
                            System.gc();
                        }
                        // A new endGameSprite is created and loaded whether or not the image
                        // loaded, and again on every retry.
                        endGameSprite = new Sprite();
                        endGameSprite.load("/endgameicons.bsprite", true, false);
                    } else if (stepIndex == base - 2) {
                        playerWon = false;
                        // The result counts as a win only when netPayout is above 0; zero counts
                        // as a loss.
                        if (netPayout > 0) {
                            playerWon = true;
                        }
                        // Frame 0 is the win badge and frame 1 the loss badge. It is anchored to
                        // the bottom-right corner by subtracting the frame's width and height,
                        // read from partRefs at (frame << 2) + 2 and + 3 and masked to 0 to 255.
                        // For frame 1 those are entries 6 and 7.
                        buttonSprite2.paintFrame(bufferGraphics, playerWon ? 0 : 1, 176 - (buttonSprite2.partRefs[((playerWon ? 0 : 1) << 2) + 2] & 0xff),
                                205 - (buttonSprite2.partRefs[((playerWon ? 0 : 1) << 2) + 3] & 0xff) - 0, 0, 0, 0);
                        buttonSprite2 = null;
                        System.gc();
                    } else if (stepIndex == base - 3) {
                        offsetY2 = 0;
                        buildResultText();
                        dirty2 = 1;
                    } else {
                        drawResultMenu();
                    }
                    stepIndex--;
                    break;
                case 13:
                    if (stepIndex >= 0) {
                        animateCollect();
                        break;
                    }
                    setState(2);
                    setStatusMode(2);
                    break;
                case 21:
                    // Loading screen: each frame loads one resource, clears to black and draws
                    // progress base - stepIndex out of base. For example, base 10 and stepIndex 7
                    // gives 3 of 10.
                    if (stepIndex >= 0) {
                        loadNextResource();
                        screenGraphics.setClip(0, 0, 176, 205);
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 176, 205);
                        drawGradientBar(screenGraphics, base - stepIndex, base, 195);
                        smallFont.layer = 1;
                        smallFont.drawString(screenGraphics, texts[34].toUpperCase(), 20, 185, 20);
                        smallFont.layer = 0;
                        stepIndex--;
                        break;
                    }
                    // After the last resource, state 50 is requested and the menu data is loaded.
                    setState(50);
                    MenuScreen.loadMenu();
                    break;
                case 22:
                    if (stepIndex >= 0) {
                        animateAutoMove();
                        break;
                    }
                    // When the move animation ends, status mode 0 is restored and bonusCount is
                    // cleared before either the tutorial advance or state 33.
                    setStatusMode(0);
                    bonusCount = 0;
                    if (autoMove && eventTable[cursorRow][0] == 2 && eventTable[cursorRow][2] == 53) {
                        advanceTutorial();
                        break;
                    }
                    setState(33);
                    break;
                case 23:
                    if (stepIndex >= 0) {
                        updateTileSelect();
                        break;
                    }
                    if (autoMove && eventTable[cursorRow][0] == 2 && (eventTable[cursorRow][2] == 53 || eventTable[cursorRow][2] == 48)) {
                        advanceTutorial();
                        break;
                    }
                    setState(2);
                    break;
                case 24:
                    {
                        // The board is redrawn for stepIndex + 1 frames before the taps run.
                        if (stepIndex >= 0) {
                            drawBoard();
                            stepIndex--;
                            break;
                        }
                        if (shortFlagC) {
                            setState(22);
                            shortFlagC = false;
                            break;
                        }
                        // The two taps run in reverse order: bonusValues[1] first, then
                        // bonusValues[0]. When the second target is 72, autoFlag is forced to 0
                        // only for that tap and then restored.
                        tapPile(bonusValues[1]);
                        drawBoard();
                        int savedAutoFlag = autoFlag;
                        if (bonusValues[0] == 72) {
                            autoFlag = 0;
                        }
                        tapPile(bonusValues[0]);
                        autoFlag = savedAutoFlag;
                        drawBoard();
                        setState(2);
                        break;
                    }
                case 25:
                    if (dirty2 == 1) {
                        drawInfoScreen();
                    }
                    break;
                case 26:
                    // The full background and soft keys are painted only once per fullRedraw
                    // request. After that only the dialog area at 13, 86, 97 by 62 is restored and
                    // redrawn each frame.
                    if (fullRedraw == 1) {
                        screenGraphics.setClip(0, 0, 176, 205);
                        screenGraphics.drawImage(backgroundImage2, 0, 0, 0);
                        mainFont.layer = 0;
                        drawSoftKey(mainFont, texts[29].toUpperCase(), true);
                        drawSoftKeyIcon(-1, false);
                        fullRedraw = 0;
                    }
                    screenGraphics.setClip(13, 86, 97, 62);
                    screenGraphics.drawImage(backgroundImage2, 0, 0, 0);
                    dialog.draw(screenGraphics);
                    // When animation 2 finishes, the dialog switches to animation 0. From the next
                    // frame on, the label box is drawn over it.
                    if (dialog.animId == 2 && dialog.isSequenceEnd()) {
                        dialog.setAnimation(0);
                        break;
                    }
                    if (dialog.animId == 0) {
                        screenGraphics.setClip(0, 0, 176, 205);
                        drawLabelBox(screenGraphics, dialogSprite, 0, texts[118].toUpperCase(), 2, 3, 30, true, 0);
                    }
                    break;
                case 27:
                    if (stepIndex >= 0) {
                        animateReturn();
                        break;
                    }
                    // After the return animation, the cursor is moved with direction 2, the same
                    // call case 33 uses in mode 13.
                    moveCursorDirection(2);
                    break;
                case 28:
                    // The bottom panel and its two strings are drawn only on the frame where
                    // stepIndex equals base, and paused is cleared there. stepIndex keeps falling
                    // every frame, and this case never changes state itself.
                    if (stepIndex == base) {
                        screenGraphics.setClip(0, 140, 176, 44);
                        panelSprite.paintFrame(screenGraphics, 0, 88, 140, 0, 0, 0);
                        mainFont.drawString(screenGraphics, tutorialTexts[55], 88, 150, 17);
                        smallFont.drawString(screenGraphics, texts[44], 88, 167, 17);
                        paused = false;
                    }
                    stepIndex--;
                    break;
                case 29:
                    if (stepIndex >= 0) {
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 176, 205);
                        drawGradientBar(screenGraphics, base - stepIndex, base, 195);
                        smallFont.layer = 1;
                        smallFont.drawString(screenGraphics, texts[34], 20, 185, 20);
                        smallFont.layer = 0;
                        // Tutorial loading runs in descending step order: 6 resets the deck, 5
                        // loads the tutorial strings, 4 the tutorial sprites, 3 frees resources, 2
                        // loads game sprites, 1 sets up the level and 0 loads the script.
                        switch (stepIndex) {
                            case 0:
                                // The script name is "/tutorial" followed by cursorIndex - 10, so
                                // cursorIndex 12 loads "/tutorial2".
                                loadTutorial(new StringBuffer().append("/tutorial").append(cursorIndex - 10).toString());
                                break;
                            case 1:
                                initLevel(true);
                                break;
                            case 2:
                                loadGameSprites();
                                break;
                            case 3:
                                freeResources();
                                break;
                            case 4:
                                loadTutorialSprites();
                                break;
                            case 5:
                                tutorialTexts = loadStringTable("/str_tutorial.bin");
                                break;
                            case 6:
                                selectedDeck = 0;
                                break;
                            default:
                                break;
                        }
                        stepIndex--;
                        break;
                    }
                    // With loading done, play starts the same way as a quick start: difficulty 2,
                    // column layouts except in mode 13, then startGame and sound 12.
                    difficulty = 2;
                    if (gameMode != 13) {
                        for (int pile = 0; pile < columnCount; pile++) {
                            computePileLayout(pile);
                        }
                    }
                    startGame();
                    playSound(12);
                    break;
                case 30:
                    if (stepIndex >= 0) {
                        switch (stepIndex) {
                            case 0:
                                // initLevel gets !quickStart. The quick-start path below starts
                                // play directly instead of going through the deal in state 3.
                                initLevel(!quickStart);
                                break;
                            case 1:
                                loadGameSprites();
                                break;
                            case 2:
                                freeResources();
                                break;
                            case 3:
                                screenGraphics.setClip(0, 0, 176, 205);
                                freeResources();
                                // The keys screen is composed through bufferGraphics. Frame 1 is
                                // added on top of frame 0 except in modes 11 and 13, and the
                                // sprite is dropped right after use. Without the help screen the
                                // buffer is just cleared to black.
                                if (showKeysHelp[gameMode - 10]) {
                                    if (keysSprite == null) {
                                        keysSprite = new Sprite();
                                        keysSprite.load("/keys.bsprite", true, false);
                                    }
                                    bufferGraphics.setClip(0, 0, 176, 205);
                                    bufferGraphics.setColor(527397);
                                    bufferGraphics.fillRect(0, 0, 176, 205);
                                    keysSprite.paintFrame(bufferGraphics, 0, 80, 80, 0, 0, 0);
                                    if (gameMode != 13 && gameMode != 11) {
                                        keysSprite.paintFrame(bufferGraphics, 1, 80, 80, 0, 0, 0);
                                    }
                                    keysSprite = null;
                                    break;
                                }
                                bufferGraphics.setClip(0, 0, 176, 205);
                                bufferGraphics.setColor(0);
                                bufferGraphics.fillRect(0, 0, 176, 205);
                                break;
                            default:
                                break;
                        }
                        screenGraphics.drawImage(backgroundImage2, 0, 0, 0);
                        drawGradientBar(screenGraphics, base - stepIndex, base, 195);
                        // The loading label is drawn only below step 5, so the extra frame at step
                        // 5 described below shows the bar without it.
                        if (stepIndex < 5) {
                            smallFont.layer = 1;
                            smallFont.drawString(screenGraphics, texts[34], 20, 185, 20);
                            smallFont.layer = 0;
                        }
                        stepIndex--;
                    }
                    // Once loading ends with the keys screen active, stepIndex stays negative and
                    // texts[150] blinks, visible on frames 0 to 4 of every 10.
                    if (showKeysHelp[gameMode - 10]) {
                        if (stepIndex < 0) {
                            screenGraphics.drawImage(backgroundImage2, 0, 0, 0);
                            if (value % 10 < 5) {
                                mainFont.layer = 0;
                                mainFont.drawString(screenGraphics, texts[150], 88, 189, 17);
                            }
                        }
                    } else if (stepIndex < 0) {
                        // Without the keys screen, stepIndex jumps to 5. The next frame redraws
                        // the background and bar and decrements to 4, which triggers the start
                        // block below.
                        stepIndex = 5;
                    }
                    // The start runs only when stepIndex is exactly 4 after the frame's decrement.
                    // It clears the queue, resets menuDepth and marks this mode's keys screen as
                    // seen.
                    if (stepIndex == 4) {
                        clearQueue();
                        menuDepth = 0;
                        showKeysHelp[gameMode - 10] = false;
                        // A quick start lays out the columns, starts the game and puts the menu
                        // cursor at index 14 in menuMode 2. A normal start goes to state 3 to
                        // deal.
                        if (quickStart) {
                            if (gameMode != 13) {
                                for (int pile = 0; pile < columnCount; pile++) {
                                    computePileLayout(pile);
                                }
                            }
                            difficulty = 2;
                            startGame();
                            cursorIndex = 14;
                            menuMode = 2;
                            setState(2);
                        } else {
                            setState(3);
                        }
                    }
                    break;
                case 31:
                    if (stepIndex >= 0) {
                        updateSelectPhase();
                        break;
                    }
                    // Only indexes below columnCount are columns with a layout. Other pile
                    // numbers, such as 72, are skipped.
                    if (activePile < columnCount) {
                        computePileLayout(activePile);
                    }
                    // When a move from 72 to 72 happens with autoFlag at 0, autoFlag is set and
                    // boardLeft is moved 4 pixels past the stock's right edge before the board is
                    // redrawn.
                    if (autoFlag == 0 && activePile == 72 && targetPile == 72) {
                        autoFlag = 1;
                        activeSlot = 1;
                        boardLeft = stockLeft + stockWidth + 4;
                        drawBoard();
                    }
                    // Same win test as case 8, but here gameOver is also set and the final board
                    // is drawn before state 43.
                    if (pileSizes[0] == 13 && pileSizes[1] == 13 && pileSizes[2] == 13 && pileSizes[3] == 13 || gameMode == 11 && wasteSize == 52) {
                        gameOver = true;
                        drawBoard();
                        paused = false;
                        clearQueue();
                        setState(43);
                        break;
                    }
                    if (autoMove && eventTable[cursorRow][0] == 2 && eventTable[cursorRow][2] == 48) {
                        activePile = targetPile;
                        advanceTutorial();
                        break;
                    }
                    // The target becomes the active pile. difficulty 31 marks this route so that
                    // case 33 then calls tryAutoMove(true).
                    activePile = targetPile;
                    difficulty = 31;
                    setState(33);
                    break;
                case 33:
                    if (stepIndex >= 0) {
                        // The HUD is marked dirty on the first step. At step 10 animation 2 of
                        // messageSprite is restarted at 148, 186, and it is drawn on every step.
                        if (stepIndex == base) {
                            hudDirty = 1;
                        }
                        drawBoard();
                        if (stepIndex == 10) {
                            messageSprite.imageIndex = -1;
                            messageSprite.setAnimation(2);
                            messageSprite.setPosition(148, 186);
                        }
                        messageSprite.draw(screenGraphics);
                        stepIndex--;
                        break;
                    }
                    hudDirty = 1;
                    // Mode 11 keeps dealing to menuTarget while the stock has cards and shows
                    // state 35 once it is empty.
                    if (gameMode == 11) {
                        if (!isStockEmpty()) {
                            activePile2 = menuTarget;
                            updateTargetPosition(menuTarget);
                            break;
                        }
                        setState(35);
                        break;
                    }
                    // Mode 13 checks in order: no cards left wins through state 43, canFinish goes
                    // to state 35, a column as active pile moves the cursor, and anything else
                    // returns to play.
                    if (gameMode == 13) {
                        if (allPilesEmpty()) {
                            clearQueue();
                            setState(43);
                            break;
                        }
                        if (canFinish()) {
                            setState(35);
                            break;
                        }
                        if (activePile < columnCount) {
                            moveCursorDirection(2);
                            break;
                        }
                        setState(2);
                        break;
                    }
                    // If tryAutoMove(true) returns true, no state is set here.
                    if (difficulty == 31) {
                        if (!tryAutoMove(true)) {
                            setState(2);
                        }
                        break;
                    }
                    setState(2);
                    break;
                case 34:
                    // The deck screen is composed in the buffer only when dirty2 is set, then
                    // copied to the screen once. Both surfaces are cleared to black first.
                    if (dirty2 == 1) {
                        screenGraphics.setClip(0, 0, 176, 205);
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 176, 205);
                        bufferGraphics.setClip(0, 0, 176, 205);
                        bufferGraphics.setColor(0);
                        bufferGraphics.fillRect(0, 0, 176, 205);
                        if (cardsFlipped[selectedDeck]) {
                            cardSprites[selectedDeck].layer = 0;
                            cardSprites[selectedDeck].paintFrame(bufferGraphics, 0, 80, 80, 0, 0, 0);
                            casinoBkgSprite.paintFrame(bufferGraphics, 0, 80, 154, 0, 0, 0);
                            // The deck price comes from computeCost(10, selectedDeck + 1). When
                            // coins fall short, hatched boxes, texts[149] and the price are drawn.
                            if (coins < computeCost(10, selectedDeck + 1)) {
                                drawHatchedRect(bufferGraphics, 13, 100, 150, 32);
                                mainFont.layer = 0;
                                mainFont.drawString(bufferGraphics, texts[149].toUpperCase(), 88, 105, 17);
                                mainFont.layer = 1;
                                mainFont.drawString(bufferGraphics,
                                        new StringBuffer().append(computeCost(10, selectedDeck + 1)).append("$").toString().toUpperCase(),
                                        88, 116, 17);
                                mainFont.measureText(texts[148]);
                                // The top box height is the measured text height plus 5 pixels
                                // above and below.
                                int boxHeight = Sprite.textHeight + 5 + 5;
                                drawHatchedRect(bufferGraphics, 0, 50, 176, boxHeight);
                            }
                        } else {
                            cardSprites[selectedDeck].layer = 1;
                            cardSprites[selectedDeck].paintFrame(bufferGraphics, 0, 80, 80, 0, 0, 0);
                            casinoBkgSprite.paintFrame(bufferGraphics, 0, 80, 154, 0, 0, 0);
                            drawHatchedRect(bufferGraphics, 0, 55, 176, 21);
                            drawHatchedRect(bufferGraphics, 13, 121, 150, 32);
                            mainFont.layer = 0;
                            mainFont.drawString(bufferGraphics, texts[50].toUpperCase(), 88, 126, 17);
                            mainFont.layer = 1;
                            mainFont.drawString(bufferGraphics, new StringBuffer().append(prices[selectedDeck]).append("$").toString(), 88, 137, 17);
                        }
                        numberSprite.drawNumber(bufferGraphics, keyCodes[selectedDeck] - 10, 143, 30, 0);
                        navArrows.paintFrame(bufferGraphics, 0, 3, 165, 0, 0, 0);
                        navArrows.paintFrame(bufferGraphics, 1, 173, 165, 0, 0, 0);
                        mainFont.layer = 0;
                        mainFont.drawString(bufferGraphics, new StringBuffer().append(texts[33]).append(coins).append("$").toString(), 88, 155, 17);
                        // The four deck buttons sit 31 pixels apart at x 31, 62, 93 and 124. The
                        // selected one is then overdrawn with frame 4 + selectedDeck.
                        for (int deck = 0; deck < 4; deck++) {
                            buttonWidget.paintFrame(bufferGraphics, deck, 31 + deck * 31, 165, 0, 0, 0);
                        }
                        buttonWidget.paintFrame(bufferGraphics, 4 + selectedDeck, 31 + selectedDeck * 31, 165, 0, 0, 0);
                        dirty2 = 0;
                        screenGraphics.drawImage(backgroundImage2, 0, 0, 20);
                    }
                    if (!cardsFlipped[selectedDeck]) {
                        mainFont.measureText(texts[61]);
                        // Blinking by partial redraw: the text is drawn when value % 20 is 0 and
                        // wiped by restoring the background at 10. Each state therefore holds for
                        // 10 frames.
                        if (value % 20 == 0) {
                            mainFont.drawMultiLineText(screenGraphics, texts[61], 88, 60, 17);
                        } else if (value % 20 == 10) {
                            screenGraphics.drawImage(backgroundImage2, 0, 0, 20);
                        }
                    } else if (coins < computeCost(10, selectedDeck + 1)) {
                        mainFont.layer = 1;
                        if (value % 20 == 0) {
                            mainFont.drawMultiLineText(screenGraphics, texts[148], 88, 55, 17);
                        } else if (value % 20 == 10) {
                            screenGraphics.drawImage(backgroundImage2, 0, 0, 20);
                        }
                    }
                    drawSoftKeyIcon(4, false);
                    // The confirm icon 6 appears only under the same condition that hides the
                    // shortfall message: deck flag set and coins covering the cost.
                    if (cardsFlipped[selectedDeck] && coins >= computeCost(10, selectedDeck + 1)) {
                        drawSoftKeyIcon(6, true);
                    }
                    break;
                case 35:
                    if (dirty2 == 1) {
                        drawBoard();
                        mainFont.measureText(texts[60]);
                        // The panel height is the text height plus 10 pixels of padding on each
                        // side. The footer text is anchored 5 pixels above the panel's bottom
                        // edge.
                        int boxHeight = 10 + Sprite.textHeight + 10;
                        drawPanel(1, 90, 172, boxHeight);
                        mainFont.layer = 1;
                        mainFont.drawMultiLineText(screenGraphics, texts[60], 88, 95, 17);
                        smallFont.layer = 1;
                        smallFont.drawMultiLineText(screenGraphics, texts[150], 88, 90 + boxHeight - 5, 33);
                        smallFont.layer = 0;
                    }
                    break;
                case 36:
                case 39:
                case 55:
                    if (dirty2 == 1) {
                        drawBoard();
                        drawPanel(1, 165, 173, 40);
                        mainFont.layer = 1;
                        // These three states share one layout. Only the message differs: 52 for
                        // state 36, 58 for state 39 and 151 for state 55.
                        int textIndex = 151;
                        if (paintIndex == 39) {
                            textIndex = 58;
                        } else if (paintIndex == 36) {
                            textIndex = 52;
                        }
                        mainFont.drawMultiLineText(screenGraphics, texts[textIndex].toUpperCase(), 88, 170, 17);
                        mainFont.layer = 0;
                        drawSoftKey(mainFont, texts[54].toUpperCase(), false);
                        drawSoftKey(mainFont, texts[53].toUpperCase(), true);
                        dirty2 = 0;
                    }
                    break;
                case 37:
                    if (dirty2 == 1) {
                        screenGraphics.setClip(0, 0, 176, 205);
                        drawPanel(1, 165, 173, 40);
                        mainFont.layer = 1;
                        mainFont.drawMultiLineText(screenGraphics, texts[41].toUpperCase(), 88, 170, 17);
                        mainFont.layer = 0;
                        drawSoftKey(mainFont, texts[54].toUpperCase(), false);
                        drawSoftKey(mainFont, texts[53].toUpperCase(), true);
                        dirty2 = 0;
                    }
                    break;
                case 38:
                    if (dirty2 == 1) {
                        // The board is repainted under the panel only when menuDepth is 0.
                        if (menuDepth == 0) {
                            drawBoard();
                        }
                        screenGraphics.setClip(0, 0, 176, 205);
                        drawPanel(1, 165, 173, 40);
                        mainFont.layer = 1;
                        mainFont.drawMultiLineText(screenGraphics, texts[56].toUpperCase(), 88, 170, 17);
                        mainFont.layer = 0;
                        drawSoftKey(mainFont, texts[54].toUpperCase(), false);
                        drawSoftKey(mainFont, texts[53].toUpperCase(), true);
                        dirty2 = 0;
                    }
                    break;
                case 40:
                    if (dirty2 == 1) {
                        screenGraphics.setClip(0, 0, 176, 205);
                        drawPanel(1, 165, 173, 40);
                        mainFont.layer = 1;
                        mainFont.drawMultiLineText(screenGraphics, texts[59].toUpperCase(), 88, 170, 17);
                        // Unlike cases 36 to 38, the soft keys here are drawn while mainFont.layer
                        // is still 1.
                        drawSoftKey(mainFont, texts[54].toUpperCase(), false);
                        drawSoftKey(mainFont, texts[53].toUpperCase(), true);
                        mainFont.layer = 0;
                        dirty2 = 0;
                    }
                    break;
                case 42:
                    activeSlot = 0;
                    drawBoard();
                    // The phase screen is drawn only when bit 1 of menuCursor is clear.
                    if ((menuCursor & 1) == 0) {
                        drawPhaseScreen();
                    }
                    // Each intro page lasts 150 frames of value. After page 1, play input returns
                    // (activeSlot 1) and the game goes to state 25.
                    if (value == 150) {
                        value = 0;
                        if (deckIntroPage < 1) {
                            deckIntroPage++;
                        } else {
                            activeSlot = 1;
                            clearQueue();
                            setState(25);
                        }
                    }
                    // Text and layout use the same row: text 84 + selectedDeck * 2 + page. For
                    // example, deck 2 on page 0 uses texts[88] and layout row 4.
                    drawTextBox(screenGraphics, dialogSprite, 0, texts[84 + selectedDeck * 2 + deckIntroPage],
                            deckIntroLayout[selectedDeck * 2 + deckIntroPage][0], deckIntroLayout[selectedDeck * 2 + deckIntroPage][1],
                            deckIntroLayout[selectedDeck * 2 + deckIntroPage][2], false, 32, deckIntroLayout[selectedDeck * 2 + deckIntroPage][3]);
                    break;
                case 43:
                    // Modes 10 and 12 use the four-part card animation below; all other modes use
                    // the spiral.
                    if (gameMode != 10 && gameMode != 12) {
                        // cards fly out on a widening spiral
                        drawCard(screenGraphics, cardIds[value % cardIds.length] - 1,
                                flyCenterX + (flyRadius * cos(flyAngle) >> 8) / 10, flyCenterY + (flyRadius * sin(flyAngle) >> 8) / 10,
                                false);
                        flyRadius += 10;
                        flyAngle += 50;
                        if (flyAngle > 7000) {
                            setState(44);
                        }
                        break;
                    }
                    cardAnimation.draw(screenGraphics);
                    // Each time the animation is back at frame 0, paintTick advances. Parts 1 to 3
                    // are placed cardWidth + cellGap apart from columnLeft, 80 pixels below
                    // rowTop. The fourth wrap goes to state 44 and resets paintTick.
                    if (cardAnimation.frame == 0) {
                        paintTick++;
                        if (paintTick == 4) {
                            clearQueue();
                            setState(44);
                            paintTick = 0;
                        } else {
                            cardAnimation.partIndex = -1;
                            cardAnimation.imageIndex = -1;
                            cardAnimation.setAnimation(paintTick);
                            cardAnimation.setPosition(columnLeft + paintTick * (cardWidth + cellGap), rowTop + 80);
                        }
                    }
                    break;
                case 44:
                    // The clip is limited to the badge area before the panel redraw, so only that
                    // strip of the panel is repainted each frame.
                    screenGraphics.setClip(53, 87, 70, 16);
                    drawPanel(1, 82, 173, 43);
                    // The jackpot sprite is loaded on first use and then kept for later frames.
                    if (jackpotSprite == null) {
                        jackpotSprite = new Sprite();
                        jackpotSprite.load("/jackpot.bsprite", true, false);
                    }
                    // The badge is visible on frames 0 to 9 of every 20; on the others only the
                    // panel strip is drawn, which hides it.
                    if (value % 20 < 10) {
                        screenGraphics.setClip(0, 0, 176, 205);
                        jackpotSprite.paintFrame(screenGraphics, 0, 56, 87, 0, 0, 0);
                    }
                    break;
                case 45:
                    if (stepIndex >= 0) {
                        screenGraphics.setClip(0, 0, 176, 205);
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 176, 205);
                        drawGradientBar(screenGraphics, base - stepIndex, base, 195);
                        smallFont.layer = 1;
                        smallFont.drawString(screenGraphics, texts[34], 20, 185, 20);
                        smallFont.layer = 0;
                        // Returning to the menu runs steps 3 to 0: 3 saves record slot 3, 2 frees
                        // resources and loads menu sprites, 1 initialises the menu and 0 chooses
                        // where the cursor lands.
                        switch (stepIndex) {
                            case 0:
                                // The cursor is chosen by the first matching test: difficulty 28
                                // or a non-zero pileCountY reopen menu 1 on the current gameMode,
                                // difficulty 26 selects entry 1 of menu 0, animStep 34 sends the
                                // game to state 34, 59 selects entry 4, bit 8 selects entry 1, and
                                // otherwise entry 0.
                                if (difficulty == 28) {
                                    menuMode = 1;
                                    cursorIndex = gameMode;
                                    selectorAnimation.frame = 2;
                                    selectorAnimation.setAnimation(0);
                                    break;
                                }
                                if (difficulty == 26) {
                                    menuMode = 0;
                                    cursorIndex = 1;
                                    break;
                                }
                                if (animStep == 34) {
                                    setState(34);
                                    animStep = 11;
                                    break;
                                }
                                if (pileCountY != 0) {
                                    menuMode = 1;
                                    cursorIndex = gameMode;
                                    selectorAnimation.frame = 2;
                                    selectorAnimation.setAnimation(0);
                                    break;
                                }
                                menuMode = 0;
                                if (difficulty == 28) {
                                    cursorIndex = 3;
                                    break;
                                }
                                if (difficulty == 59) {
                                    cursorIndex = 4;
                                    break;
                                }
                                if ((menuCursor & 8) != 0) {
                                    cursorIndex = 1;
                                    break;
                                }
                                cursorIndex = 0;
                                break;
                            case 1:
                                initMenu();
                                paused = false;
                                break;
                            case 2:
                                freeResources();
                                loadMenuSprites();
                                System.gc();
                                break;
                            case 3:
                                System.gc();
                                saveRecords(3);
                                break;
                            default:
                                break;
                        }
                        stepIndex--;
                        break;
                    }
                    // After loading, difficulty 46 or autoPlay lead to state 56. Otherwise
                    // pileCountY is set to 1 and the menu in state 11 is shown. autoPlay is always
                    // cleared here.
                    if (difficulty == 46) {
                        setState(56);
                    } else if (autoPlay) {
                        setState(56);
                    } else {
                        pileCountY = 1;
                        setState(11);
                    }
                    autoPlay = false;
                    break;
                case 46:
                    if (fullRedraw == 1) {
                        screenGraphics.drawImage(backgroundImage2, 0, 0, 0);
                        mainFont.layer = 0;
                        drawSoftKey(mainFont, texts[29].toUpperCase(), true);
                        drawSoftKeyIcon(-1, false);
                        fullRedraw = 0;
                    }
                    screenGraphics.setClip(10, 70, 100, 22);
                    screenGraphics.drawImage(backgroundImage2, 0, 0, 0);
                    // value % 10 * 2 < 10 holds exactly when value % 10 is 0 to 4, so the text
                    // shows for 5 frames of every 10.
                    if (value % 10 * 2 < 10) {
                        mainFont.layer = 1;
                        mainFont.drawMultiLineText(screenGraphics, texts[47].toUpperCase(), 60, 70, 17);
                    }
                    break;
                case 49:
                    if (dirty2 == 1) {
                        screenGraphics.setClip(0, 0, 176, 205);
                        screenGraphics.drawImage(backgroundImage2, 0, 0, 20);
                        drawMenu();
                        drawPanelStyled(1, 165, 173, 40, false);
                        mainFont.layer = 1;
                        mainFont.drawString(screenGraphics, texts[48].toUpperCase(), 88, 170, 17);
                        mainFont.layer = 0;
                        drawSoftKey(mainFont, texts[29].toUpperCase(), true);
                        drawSoftKeyIcon(-1, false);
                        dirty2 = 0;
                    }
                    break;
                case 50:
                    if (dirty2 == 1) {
                        screenGraphics.setClip(0, 0, 176, 205);
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 176, 205);
                        drawPanel(1, 85, 174, 33);
                        mainFont.layer = 0;
                        mainFont.drawMultiLineText(screenGraphics, texts[132].toUpperCase(), 88, 101, 3);
                        drawSoftKey(mainFont, texts[54].toUpperCase(), false);
                        drawSoftKey(mainFont, texts[53].toUpperCase(), true);
                        dirty2 = 0;
                    }
                    break;
                case 53:
                    if (stepIndex >= 0) {
                        animateDiscard();
                        break;
                    }
                    if (autoMove && eventTable[cursorRow][0] == 2 && (eventTable[cursorRow][2] == 53 || eventTable[cursorRow][2] == 48)) {
                        advanceTutorial();
                        break;
                    }
                    setState(2);
                    break;
                case 54:
                    // This screen is cleared and redrawn in full every frame, with texts[150]
                    // visible on frames 0 to 4 of every 10.
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 176, 205);
                    screenGraphics.drawImage(backgroundImage2, 0, 0, 20);
                    if (value % 10 < 5) {
                        mainFont.layer = 2;
                        mainFont.drawMultiLineText(screenGraphics, texts[150].toUpperCase(), 88, 102, 3);
                    }
                    break;
                case 56:
                    if (fullRedraw == 1) {
                        screenGraphics.setClip(0, 0, 176, 205);
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 176, 205);
                        cardSprites[activeDeck].paintFrame(screenGraphics, 0, 80, 80, 0, 0, 0);
                        casinoBkgSprite.paintFrame(screenGraphics, 0, 80, 154, 0, 0, 0);
                        mainFont.layer = 0;
                        drawSoftKey(mainFont, texts[29].toUpperCase(), true);
                        drawSoftKeyIcon(-1, false);
                        fullRedraw = 0;
                    }
                    // Only the band from y 172 to 182 is repainted each frame. The background
                    // frame is drawn in both branches so that the text is erased on its off
                    // frames.
                    screenGraphics.setClip(0, 172, 176, 11);
                    if (value % 10 * 2 < 10) {
                        casinoBkgSprite.paintFrame(screenGraphics, 0, 80, 154, 0, 0, 0);
                        mainFont.layer = 0;
                        mainFont.drawMultiLineText(screenGraphics, texts[152], 88, 172, 17);
                    } else {
                        casinoBkgSprite.paintFrame(screenGraphics, 0, 80, 154, 0, 0, 0);
                    }
                    screenGraphics.setClip(0, 0, 176, 205);
                    break;
                case 59:
                    {
                        // The menu is painted before the stored key is handled. pendingKey is then
                        // zeroed, so each stored key is acted on once.
                        MenuScreen.paint(screenGraphics);
                        MenuScreen.handleKey(pendingKey);
                        pendingKey = 0;
                        break;
                    }
                case 60:
                    setState(59);
                    break;
                case 65:
                    midlet.destroyApp(false);
                    break;
                default:
                    break;
            }
        } catch (Exception exception) {
            // Any exception from a state is printed and dropped. The frame ends early, value still
            // advances, and the same paintIndex runs next frame unless it changed before the
            // throw.
            Exception caught = exception;
            exception.printStackTrace();
        }
        // Advanced after every state except case 1, which returns before reaching this line.
        value++;
    }
}
