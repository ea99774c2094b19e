/*
 * Turns each key press of a game running on a MIDP GameCanvas into the behaviour of whichever
 * screen is current, and screenId2 holds that screen number. All state is in public static fields
 * shared with the rest of the game, so handleInput reads and writes counters, flags and sprites
 * directly and hands the work to helpers such as switchScreen, saveRecords, runAction and
 * startRound. A press goes through stages in order. First it is remapped when autoMove is set.
 * Then a pause shortcut may act on it, and on the play screen under autoMove a filter lets through
 * only what the current eventTable row expects. Finally the case for screenId2 handles it. Menus
 * run on the pair menuMode and cursorIndex, bounded by rangeTable, and most menu changes then
 * raise dirty2 and bonusFlag.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Keeps the game's state in public static fields, so handleInput and every other method work on
 * one shared copy whichever instance is running.
 */
public final class GameEngine extends GameCanvas implements Runnable {

    /**
     * Cleared by menu entry 4 just before saveRecords(16) and the switch to screen 60.
     */
    public static boolean soundEnabled = true;
    public static boolean paused = false;
    public static int mode = 0;
    public static boolean drawEnabled = true;
    /**
     * Besides its starting value of 2, handleInput stores a screen number here (2, 12, 25, 26, 28,
     * 46 or 59) just before each switch to screen 45. Screen 56 later tests it for 46, and the
     * end-of-move step on screen 33 compares it with 31.
     */
    public static int difficulty = 2;
    /**
     * Indexed by screenId - 10 on screen 30, so it needs four entries for screenId 10 to 13; both
     * progress resets set all four to true.
     */
    public static boolean[] channelActive = new boolean[4];
    /**
     * Chosen entry in 0 to 3. Screen 34 cycles it with wrap-around, and the coin checks scale
     * their prices by pow(10, selectedIndex2).
     */
    public static int selectedIndex2;
    /**
     * Holds the list choice made in menu 6 (cursorIndex minus 37). A value of 0 makes entry 0 of
     * the main menu pick selectedIndex2 at random among unlocked entries, and any k above 0 fixes
     * selectedIndex2 at k - 1.
     */
    public static int elapsedTicks;
    /**
     * Set when main-menu entry 0 starts a game and cleared by entry 1. Entries 10 to 13 draw a
     * fresh selectedIndex2 only while it is set and autoMove is off.
     */
    public static boolean dealing;
    public static int cursorX2 = 0;
    public static SpriteSheet cardSprites[] = new SpriteSheet[4];
    public static SpriteSheet jackpotSprite = null;
    public static SpriteSheet heldCard;
    /**
     * When set, arrow codes are rewritten to digits, the play screen filters keys through
     * eventTable, and -7 opens menuMode 5 rather than 2. Entry 3 sets it, and backing out of
     * menuMode 1 clears it.
     */
    public static boolean autoMove;
    public static boolean autoMove2;
    public static boolean autoPlay;
    public static boolean followUpMove;
    public static boolean dirty3;
    public static boolean dirty4;
    public static boolean dirty5;
    public static boolean resumedGame;
    public static int defaultState;
    public static SpriteSheet cursorCard;
    public static SpriteSheet currentPlayer;
    public static SpriteSheet buttonSprite;
    public static SpriteSheet endGameSprite;
    public static SpriteSheet panelSprite;
    public static SpriteSheet pageSprite;
    public static SpriteSheet casinoBkgSprite;
    public static SpriteSheet extraSprite;
    public static AnimPlayer bossSprite;
    public static AnimPlayer dialog;
    public static String[] labelsB;
    /**
     * Copied from cursorIndex by entries 10 to 13, so it lies in 10 to 13 there. handleInput uses
     * screenId - 10 as an array index and compares screenId with 10, 11 and 13 to vary play and
     * menu behaviour.
     */
    public static int screenId;
    public static Image background;
    public static Graphics screenGraphics;
    public static Graphics bufferGraphics;
    /**
     * Scroll position shared by screens 12 and 14. Screen 14 moves it in steps of four between 0
     * and 12, and screen 12 moves it in steps of one up to helpLines.length - 2.
     */
    public static int introStep;
    /**
     * Counts presses on screen 42; the press that finds it already at 1 moves on to screen 25.
     */
    public static int offsetY2;
    /**
     * Indexed by menuMode - 12 on screens 17, 19 and 48. Each entry is a page count, so markB runs
     * from 0 to that entry minus one.
     */
    public static int[] delayTable;
    public static boolean[] flagsB;
    /**
     * Unlock flags. Entry k of the list at cursorIndex 37 to 41 can be chosen only when k is 0 or
     * cardsFlipped[k - 1] is true. Both resets clear indices 1 to 3 but never index 0.
     */
    public static boolean[] cardsFlipped;
    public static int[] bestScores;
    public static int[] bestTimes;
    public static int[] bestScores2;
    public static int levelIndex;
    /**
     * Base price per level on screen 25; the charge is the entry times pow(10, selectedIndex2).
     * levelTimes[0] also gates entries 10 to 13 while flag 0x8 is set.
     */
    public static int[] levelTimes;
    /**
     * For each menuMode, [0] is the first cursorIndex and [1] the last; stepping past either end
     * wraps to the other.
     */
    public static int[][] rangeTable;
    /**
     * Number of the current screen; the main switch of handleInput dispatches on it.
     */
    public static int screenId2;
    public static int pileCountY;
    /**
     * Set to 34 on screen 12 when coins fall short of pow(10, selectedIndex2 + 1).
     */
    public static int menuTarget;
    public static GloftPSOL midlet;
    /**
     * Highlighted menu entry. Entries are numbered across all menus, so each confirm case under
     * screen 11 is exactly one entry, and menuMode says which range is live.
     */
    public static int cursorIndex;
    public static int cursorRow;
    /**
     * One row per cursorRow. Column 0 holds the row type (1, 2 or 3) read by the autoMove filter
     * on the play screen, and column 2 holds the single key that a type-2 row accepts.
     */
    public static int[][] eventTable;
    /**
     * stackSizes[c] is how many entries column c holds, and its top one is
     * tableauCards[c][stackSizes[c] - 1]. Bit 0x2 of that top entry's element 0 is tested before
     * handleTap.
     */
    public static int[] stackSizes;
    public static int[][][] tableauCards;
    /**
     * An activePile below this value is a column. At or above it, down calls
     * moveCursorDirection(3) instead of acting on a column.
     */
    public static int columnCount;
    /**
     * On screen 13 the 0 key passes bonusValues[0] to pickPile only when bonusCount is non-zero.
     */
    public static int bonusCount;
    public static int[] bonusValues;
    public static int cursorX;
    public static int wasteSize;
    public static Random random;
    public static int frameCounter;
    public static int stepIndex;
    public static int idleTicks;
    public static int lastInputType;
    public static int pendingAction;
    public static int dirty;
    public static int activeSlot;
    public static boolean animating;
    public static int phase;
    /**
     * A value of 0 means nothing is held; the 0, # and -7 keys on the play screen act on that. Up
     * picks a different action for 0, for 1 and for more.
     */
    public static int heldCount;
    public static int actionResult;
    public static int activePile;
    public static int activePile2;
    public static int bonusTimer;
    /**
     * When activePile equals this, up and down call handleMove rather than moving the cursor.
     */
    public static int currentCell;
    /**
     * Checked before every charge, so screen 25 never subtracts more than is held. Both resets set
     * it to 100, and below 10 it sends screen 12 to the reset screen 26.
     */
    public static int coins;
    public static int heldTimer;
    public static int bonusFlag;
    public static int dirty2;
    /**
     * Bit set. Entries 22, 21 and 23 flip 0x1, 0x2 and 0x40. Entry 20 and screen 50 flip 0x10
     * together with the sound. Bit 0x8 chooses between saveRecords(5) and saveRecords(9) and
     * between several screen routes. Bit 0x4 lets the 0 key reset a negative heldTimer.
     */
    public static int flags;
    /**
     * Selects the live menu on screen 11 and, for the page screens, the delayTable entry (menuMode
     * - 12) and the way back.
     */
    public static int menuMode;
    /**
     * Page index for screens 15, 17, 19 and 48. Screen 15 caps it at 7, and the others cap it at
     * delayTable[menuMode - 12] - 1.
     */
    public static int markB;
    /**
     * Decides where menus 3 and 4 return: 1 goes back to menuMode 0 and anything else to menuMode
     * 2. At 0 it also hides entry 24 of menu 3 and some of entries 27 to 30 of menu 4, and screen
     * 38 calls startRound.
     */
    public static int animStep;
    /**
     * Set by entry 18, so the next -7 on screen 11 only returns to entry 14 of menuMode 2.
     */
    public static boolean keyDown;
    /**
     * When set, entry 1 loads records of kind 5 and goes to screen 30 instead of screen 34.
     */
    public static boolean timerRunning;
    /**
     * When set, entry 0 goes to screen 40. Screens 35, 36, 40 and the resets clear it.
     */
    public static boolean confirmed;
    public static String[] helpLines;
    /**
     * Rewritten on every key at screen 59: 1 to 4 for up, down, left and right, 5 for select, 6
     * after -7 leaves, and 0 for anything else.
     */
    public static int exitAction;

    /**
     * Handles at most one key per call. When hasPendingKey reports one, pollKey supplies its code
     * and the method acts on it; otherwise nothing happens. Digits arrive as 48 to 57 and # as 35.
     * Throughout, -5 is handled next to 53 as a select key, and several screens react to any code
     * except -10.
     */
    public static final void handleInput() {
        if (hasPendingKey()) {
            int keyCode = pollKey();
            // Map the direction keys onto their keypad digits
            if (autoMove) {
                // After this step, for example, -3 arrives as 52, which every switch below handles
                // the same way as -3 anyway, so the eventTable filter only has to match the digit
                // form.
                if (keyCode == -1) {
                    keyCode = 50;
                } else if (keyCode == -2) {
                    keyCode = 56;
                } else if (keyCode == -3) {
                    keyCode = 52;
                } else if (keyCode == -4) {
                    keyCode = 54;
                }
            }
            // On screens 6, 7, 8 and 33, -7 only sets the pause state and picks the menu to show:
            // menuMode 5 at entry 35 under autoMove, otherwise menuMode 2 at entry 14. It does not
            // return, so the screen's own case below still runs.
            if (keyCode == -7 && (screenId2 == 6 || screenId2 == 7 || screenId2 == 8 || screenId2 == 33)) {
                if (autoMove) {
                    menuMode = 5;
                    cursorIndex = 35;
                } else {
                    menuMode = 2;
                    cursorIndex = 14;
                }
                paused = true;
            }
            // On the play screen under autoMove, the current eventTable row decides which keys
            // reach normal play handling; a rejected key is simply dropped.
            if (screenId2 == 2 && autoMove) {
                // -7 is checked before the row type, so menuMode 5 at entry 35 on screen 11 can
                // always be opened.
                if (keyCode == -7) {
                    cursorIndex = 35;
                    menuMode = 5;
                    bonusFlag = 1;
                    switchScreen(11);
                    return;
                } else if (eventTable[cursorRow][0] == 3) {
                    if (keyCode != -10) {
                        runAction();
                    }
                    return;
                } else if (eventTable[cursorRow][0] == 2) {
                    // A type 2 row passes only the key stored in column 2. An expected 53 also
                    // accepts -5, and an expected 56 also accepts -2. For example, with 53 stored,
                    // pressing 52 returns here and does nothing.
                    if (!((eventTable[cursorRow][2] == 53 && (keyCode == 53 || keyCode == -5)) || ((eventTable[cursorRow][2] == 56 && (keyCode == 56 || keyCode == -2)) || eventTable[cursorRow][2] == keyCode)))
                        return;
                } else if (eventTable[cursorRow][0] == 1 &&
                        keyCode != -3 && keyCode != 52 && keyCode != -4 && keyCode != 54 && keyCode != -1 && keyCode != 50 && ((keyCode != -2 || (keyCode == -2 && activePile < columnCount)) && ((keyCode != 56 || (keyCode == 56 && activePile < columnCount)) && keyCode != 49 && keyCode != 51 && keyCode != 55 && keyCode != 57))) {
                    // A type 1 row passes left, right, up and the diagonal digits 49, 51, 55 and
                    // 57. Down passes only while activePile is at or beyond columnCount, and every
                    // other key, such as 53 or 35, is dropped. Example: with columnCount 7 and
                    // activePile 3, pressing 56 is dropped here.
                    return;
                }
            }
            switch (screenId2) {
                case 2:
                    // Any key on the play screen resets idleTicks, and the phase is forced to 2
                    // before the key acts.
                    idleTicks = 0;
                    if (phase != 2) {
                        setPhase(2);
                    }
                    switch (keyCode) {
                        case -7:
                            // With nothing held, -7 saves (kind 5 when flag 0x8 is set, else 9)
                            // and opens entry 14 of menuMode 2 on screen 11. While something is
                            // held it sets paused and calls onPointerReleased instead, and the
                            // screen stays the same.
                            if (heldCount == 0) {
                                if ((flags & 0x00000008) != 0) {
                                    saveRecords(5);
                                } else {
                                    saveRecords(9);
                                }
                                cursorIndex = 14;
                                menuMode = 2;
                                switchScreen(11);
                            } else {
                                cursorIndex = 14;
                                menuMode = 2;
                                paused = true;
                                onPointerReleased();
                            }
                            break;
                        case -1:
                        case 50:
                            // Up depends on how much is held: moveCursorDirection(8) with nothing
                            // and 7 with one. With more, it calls handleMove(false), but only on a
                            // column equal to currentCell and only when screenId is neither 11 nor
                            // 13.
                            if (heldCount == 0) {
                                moveCursorDirection(8);
                            } else if (heldCount == 1) {
                                moveCursorDirection(7);
                            } else if (!(screenId == 13 || screenId == 11) && (activePile >= 0 && activePile < columnCount)) {
                                if (activePile == currentCell)
                                    if (autoMove) {
                                        // Under autoMove, handleMove runs only while cursorRow is
                                        // 31, and runAction is called for that row first.
                                        if (cursorRow == 31) {
                                            runAction();
                                            handleMove(false);
                                        }
                                    } else
                                        handleMove(false);
                            }
                            break;
                        case -2:
                        case 56:
                            // Down on a target that is not a column just moves the cursor. On a
                            // column it either moves with handleMove(true) when the column is
                            // currentCell, or, with nothing held, calls handleTap when the top
                            // entry has bit 0x2 set. Reading that top entry needs
                            // stackSizes[activePile2] of at least 1.
                            if (activePile >= columnCount) {
                                moveCursorDirection(3);
                            } else if (!(screenId == 13 || screenId == 11) && (activePile >= 0 && activePile < columnCount)) {
                                // activePile2 records the column before either call, and the
                                // top-entry test below reads through it.
                                activePile2 = activePile;
                                if (activePile == currentCell) {
                                    handleMove(true);
                                } else if (heldCount == 0 && stackSizes[activePile2] > 0 && (tableauCards[activePile2][stackSizes[activePile2] - 1][0] & 0x00000002) != 0) {
                                    actionResult = 1;
                                    handleTap();
                                }
                            }
                            break;
                        case -3:
                        case 52:
                            moveCursorDirection(1);
                            break;
                        case -4:
                        case 54:
                            moveCursorDirection(2);
                            break;
                        case 48:
                            // Short-circuit evaluation means tryAutoMove(true) is called only when
                            // screenId is neither 13 nor 11. It is still called for screenIds
                            // other than 10, where the branch cannot be taken, and for 10 the
                            // branch also needs it to return false.
                            if (heldCount == 0 && (screenId == 13 || screenId == 11 || !tryAutoMove(true) && screenId == 10)) {
                                // A negative heldTimer is reset to 0 only while bit 0x4 of flags
                                // is set.
                                if ((flags & 0x00000004) != 0 && heldTimer < 0) {
                                    heldTimer = 0;
                                }
                                // Equivalent to screenId == 13 && bonusCount != 0; bonusValues[0]
                                // then goes to pickPile before the cursor move.
                                if (!(screenId != 13 || bonusCount == 0)) {
                                    pickPile(bonusValues[0]);
                                }
                                lastInputType = 1;
                                moveCursorDirection(6);
                            }
                            break;
                        case 49:
                            moveCursorDirection(8);
                            break;
                        case 51:
                            moveCursorDirection(7);
                            break;
                        case 53:
                            onPointerReleased();
                            break;
                        case 55:
                            moveCursorDirection(4);
                            break;
                        case 57:
                            moveCursorDirection(5);
                            break;
                        // -5, 23 and 53 all end in onPointerReleased, the same call -7 makes while
                        // something is held.
                        case -5:
                        case 23:
                            onPointerReleased();
                            break;
                        case 35:
                            // # calls dealCards only when nothing is held.
                            if (heldCount == 0) {
                                dealCards();
                            }
                            break;
                    }
                    break;
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 13:
                // These screens take no key here. On 6, 7 and 8, -7 was already handled by the
                // pause shortcut above.
                default:
                    break;
                // Menu screen: menuMode selects the menu and cursorIndex the highlighted entry. -7
                // backs out, the confirm keys run the entry, and the arrow keys step the cursor.
                case 11:
                    switch (keyCode) {
                        case -7:
                            // keyDown, set by entry 18, makes this -7 return to entry 14 of
                            // menuMode 2 and do nothing else.
                            if (keyDown) {
                                keyDown = false;
                                cursorIndex = 14;
                                menuMode = 2;
                                bonusFlag = 1;
                                return;
                            }
                            // In menus 2 and 5 this -7 resumes play through the code after this
                            // block. In menuMode 0 it does nothing. Other menus step back to a
                            // parent entry.
                            if (menuMode != 2 && menuMode != 5) {
                                if (menuMode != 0) {
                                    if (menuMode == 1) {
                                        // Leaving menuMode 1 goes to screen 34 when flag 0x8 is
                                        // set. Otherwise it returns to entry 0 of the main menu,
                                        // clears autoMove, repaints background into the buffer
                                        // over a 176 by 205 clip and plays sound 0.
                                        if ((flags & 0x00000008) != 0) {
                                            switchScreen(34);
                                        } else {
                                            menuMode = 0;
                                            cursorIndex = 0;
                                            autoMove = false;
                                            if (background != null) {
                                                bufferGraphics.setClip(0, 0, 176, 205);
                                                bufferGraphics.drawImage(background, 0, 0, 0);
                                            }
                                            playSound(0);
                                        }
                                    } else if (menuMode == 3) {
                                        // Leaving menuMode 3 saves first with saveRecords(1).
                                        // animStep 1 returns to entry 5 of menuMode 0, and
                                        // anything else to entry 17 of menuMode 2. menuMode 4
                                        // returns to entry 6 or 18 in the same way, without
                                        // saving.
                                        saveRecords(1);
                                        if (animStep == 1) {
                                            cursorIndex = 5;
                                            menuMode = 0;
                                        } else {
                                            cursorIndex = 17;
                                            menuMode = 2;
                                        }
                                    } else if (menuMode == 4) {
                                        if (animStep == 1) {
                                            cursorIndex = 6;
                                            menuMode = 0;
                                        } else {
                                            cursorIndex = 18;
                                            menuMode = 2;
                                        }
                                    } else if (menuMode == 6) {
                                        cursorIndex = 2;
                                        menuMode = 0;
                                    } else {
                                        // menuMode 8 leaves for screen 59, and this break ends the
                                        // key switch, so bonusFlag and dirty2 are not raised on
                                        // that path.
                                        if (menuMode == 8) {
                                            switchScreen(59);
                                            break;
                                        }
                                        // Any mode not matched above, such as 9 after screen 15,
                                        // returns to entry 8 of menuMode 0.
                                        cursorIndex = 8;
                                        menuMode = 0;
                                    }
                                    bonusFlag = 1;
                                    dirty2 = 1;
                                }
                                break;
                            }
                            // Resume sequence: counters are reset, phase is set to 2, the current
                            // activePile is selected again, startRound is called, pendingAction
                            // becomes -1, and under autoMove animating is set. Entries 14 and 35
                            // run the same steps on confirm.
                            frameCounter = 0;
                            stepIndex = -1;
                            dirty = 1;
                            setPhase(2);
                            activePile2 = activePile;
                            selectPile(activePile);
                            startRound();
                            pendingAction = -1;
                            if (autoMove) {
                                animating = true;
                            }
                            break;
                        case -6:
                        case -5:
                        case 53:
                            // The confirm keys (-6, -5 and 53) run the action of the highlighted
                            // entry.
                            switch (cursorIndex) {
                                case 0:
                                    stopSound();
                                    // With confirmed set this goes to screen 40. Otherwise it
                                    // clears flag 0x8 and resumedGame, opens menuMode 1 at entry 10,
                                    // restarts bossSprite at animation 0 from frame 2, and sets
                                    // dealing.
                                    if (confirmed) {
                                        if ((flags & 0x00000008) != 0) {
                                            flags &= ~0x00000008;
                                        }
                                        switchScreen(40);
                                    } else {
                                        flags &= ~0x00000008;
                                        resumedGame = false;
                                        menuMode = 1;
                                        cursorIndex = 10;
                                        bossSprite.currentAnimation = -1;
                                        bossSprite.frame = 2;
                                        bossSprite.setAnimation(0);
                                        dealing = true;
                                        // elapsedTicks 0 means no fixed choice. Example:
                                        // cardsFlipped = {true, true, false, false} gives
                                        // unlockedCount 2. If remaining is 0 the second loop exits
                                        // at index 0; if it is 1, index 0 decrements it and the
                                        // loop exits at index 1. At least one flag must be true,
                                        // since unlockedCount is the modulo divisor.
                                        if (elapsedTicks == 0) {
                                            // Pick one of the unlocked entries at random
                                            int unlockedCount = 0;
                                            for (int n = 0; n < cardsFlipped.length; n++) {
                                                if (cardsFlipped[n]) {
                                                    unlockedCount++;
                                                }
                                            }
                                            // random is seeded from the clock for this single draw
                                            // and set back to null right after it.
                                            random = new Random(System.currentTimeMillis());
                                            int remaining = Math.abs(random.nextInt()) % unlockedCount;
                                            random = null;
                                            int index;
                                            for (index = 0; index < cardsFlipped.length && remaining > 0; index++) {
                                                if (cardsFlipped[index]) {
                                                    remaining--;
                                                }
                                            }
                                            selectedIndex2 = index;
                                        } else {
                                            // A fixed choice k stored in elapsedTicks maps to
                                            // entry k - 1.
                                            selectedIndex2 = elapsedTicks - 1;
                                        }
                                    }
                                    dirty2 = 1;
                                    break;
                                case 1:
                                    // Entry 1 sets flag 0x8 and restarts selectedIndex2 and
                                    // cursorX2 at 0. With timerRunning it loads records of kind 5
                                    // and goes to screen 30 with resumedGame set; otherwise it goes to
                                    // screen 34 with resumedGame cleared.
                                    stopSound();
                                    dealing = false;
                                    selectedIndex2 = 0;
                                    cursorX2 = 0;
                                    if (timerRunning) {
                                        loadRecords(5);
                                        flags |= 0x00000008;
                                        resumedGame = true;
                                        screenGraphics.setClip(0, 0, 176, 205);
                                        switchScreen(30);
                                        break;
                                    }
                                    flags |= 0x00000008;
                                    resumedGame = false;
                                    switchScreen(34);
                                    break;
                                case 2:
                                    // Opens list menu 6 with the cursor on the stored choice; for
                                    // example, elapsedTicks 2 highlights entry 39.
                                    cursorIndex = 37 + elapsedTicks;
                                    menuMode = 6;
                                    bonusFlag = 1;
                                    break;
                                case 3:
                                    stopSound();
                                    // Like entry 0, but it sets autoMove and picks no
                                    // selectedIndex2, so entries 10 to 13 of menuMode 1 then lead
                                    // to screen 29.
                                    autoMove = true;
                                    flags &= ~0x00000008;
                                    menuMode = 1;
                                    cursorIndex = 10;
                                    bossSprite.currentAnimation = -1;
                                    bossSprite.frame = 2;
                                    bossSprite.setAnimation(0);
                                    dirty2 = 1;
                                    break;
                                case 4:
                                    // The cursor steps over entry 4 unless
                                    // Config.extraOptionEnabled is set.
                                    soundEnabled = false;
                                    saveRecords(16);
                                    switchScreen(60);
                                    break;
                                case 5:
                                case 17:
                                    // Entries 5 and 17 both open menuMode 3 at entry 20; animStep
                                    // later decides which of the two the -7 key returns to.
                                    cursorIndex = 20;
                                    menuMode = 3;
                                    bonusFlag = 1;
                                    break;
                                case 6:
                                    cursorIndex = 26;
                                    menuMode = 4;
                                    bonusFlag = 1;
                                    break;
                                case 7:
                                    pileCountY = 0;
                                    switchScreen(14);
                                    break;
                                case 8:
                                    menuMode = 9;
                                    dirty2 = 1;
                                    switchScreen(15);
                                    break;
                                case 9:
                                    switchScreen(38);
                                    break;
                                case 10:
                                case 11:
                                case 12:
                                case 13:
                                    // Entries 10 to 13 store the entry number in screenId. Under
                                    // autoMove they go straight to screen 29. Otherwise a game
                                    // with dealing set may draw selectedIndex2 again, and with
                                    // flag 0x8 set the entry is refused unless coins reach
                                    // levelTimes[0] * pow(10, selectedIndex2).
                                    screenId = cursorIndex;
                                    if (!autoMove) {
                                        if (dealing) {
                                            int unlockedCount = 0;
                                            for (int n = 0; n < cardsFlipped.length; n++) {
                                                if (cardsFlipped[n]) {
                                                    unlockedCount++;
                                                }
                                            }
                                            // Unlike entry 0, this uses the draw directly as
                                            // selectedIndex2, giving 0 to unlockedCount - 1. It
                                            // also needs unlockedCount above 0.
                                            if (elapsedTicks == 0) {
                                                random = new Random(System.currentTimeMillis());
                                                selectedIndex2 = Math.abs(random.nextInt()) % unlockedCount;
                                            } else {
                                                selectedIndex2 = elapsedTicks - 1;
                                            }
                                        }
                                        // This reduces to: flag 0x8 is set and coins are below the
                                        // scaled levelTimes[0]. Only then is the entry ignored and
                                        // the menu left as it is.
                                        if ((flags & 0x00000008) != 0 && ((flags & 0x00000008) == 0 || coins < levelTimes[0] * pow(10, selectedIndex2))) {
                                            break;
                                        }
                                        resumedGame = false;
                                        switchScreen(30);
                                        break;
                                    }
                                    switchScreen(29);
                                    break;
                                case 14:
                                case 35:
                                    {
                                        // Same resume sequence as -7 in menus 2 and 5, but
                                        // difficulty and stepIndex are saved first. Afterwards the
                                        // saved difficulty is written into screenId2, and
                                        // stepIndex gets its old value back, replacing the -1 set
                                        // here and any value the calls left.
                                        int savedDifficulty = difficulty;
                                        int savedStep = stepIndex;
                                        frameCounter = 0;
                                        stepIndex = -1;
                                        dirty = 1;
                                        setPhase(2);
                                        activePile2 = activePile;
                                        selectPile(activePile);
                                        startRound();
                                        pendingAction = -1;
                                        if (autoMove) {
                                            animating = true;
                                        }
                                        screenId2 = savedDifficulty;
                                        stepIndex = savedStep;
                                        break;
                                    }
                                case 15:
                                    // Entry 15 goes to screen 39 while flag 0x8 is set, otherwise
                                    // to screen 36.
                                    if ((flags & 0x00000008) != 0) {
                                        switchScreen(39);
                                        break;
                                    }
                                    switchScreen(36);
                                    break;
                                case 16:
                                    switchScreen(55);
                                    break;
                                case 18:
                                    cursorIndex = 26;
                                    menuMode = 4;
                                    keyDown = true;
                                    bonusFlag = 1;
                                    break;
                                case 19:
                                    switchScreen(14);
                                    pileCountY = 2;
                                    break;
                                case 20:
                                    // Entry 20 toggles bit 0x10 together with the sound. Clearing
                                    // the bit stops sound; setting it plays sound 0 only when
                                    // animStep is 1.
                                    if ((flags & 0x10) != 0) {
                                        stopSound();
                                        flags &= ~0x10;
                                    } else {
                                        flags |= 0x10;
                                        if (animStep == 1) {
                                            playSound(0);
                                        }
                                    }
                                    dirty2 = 1;
                                    break;
                                case 21:
                                    // Entries 21, 22 and 23 each flip one bit of flags (0x2, 0x1
                                    // and 0x40) and request a redraw through dirty2.
                                    if ((flags & 2) != 0) {
                                        flags &= ~2;
                                    } else {
                                        flags |= 2;
                                    }
                                    dirty2 = 1;
                                    break;
                                case 22:
                                    if ((flags & 1) != 0) {
                                        flags &= ~1;
                                    } else {
                                        flags |= 1;
                                    }
                                    dirty2 = 1;
                                    break;
                                case 23:
                                    if ((flags & 0x40) != 0) {
                                        flags &= ~0x40;
                                    } else {
                                        flags |= 0x40;
                                    }
                                    dirty2 = 1;
                                    break;
                                case 24:
                                    switchScreen(37);
                                    break;
                                case 25:
                                case 34:
                                    // Entries 25 and 34 empty the queue with clearQueue and then
                                    // pass -7 to dispatchKey.
                                    clearQueue();
                                    dispatchKey(-7);
                                    break;
                                case 26:
                                    // Entries 26 to 33 each set their own menuMode, 11 to 18,
                                    // before opening a page screen. Pages 17, 19, 47 and 48 read
                                    // that value back to find their delayTable entry and the entry
                                    // to return to.
                                    menuMode = 11;
                                    switchScreen(16);
                                    break;
                                case 27:
                                    menuMode = 12;
                                    switchScreen(17);
                                    break;
                                case 28:
                                    menuMode = 13;
                                    switchScreen(17);
                                    break;
                                case 29:
                                    menuMode = 14;
                                    switchScreen(17);
                                    break;
                                case 30:
                                    menuMode = 15;
                                    switchScreen(17);
                                    break;
                                case 31:
                                    menuMode = 16;
                                    switchScreen(19);
                                    break;
                                case 32:
                                    menuMode = 17;
                                    switchScreen(47);
                                    break;
                                case 33:
                                    menuMode = 18;
                                    switchScreen(48);
                                    break;
                                case 36:
                                    // Entry 36 drops panelSprite and leaves through screen 45 with
                                    // difficulty 28 and pileCountY 0.
                                    panelSprite = null;
                                    pileCountY = 0;
                                    difficulty = 28;
                                    switchScreen(45);
                                    break;
                                case 37:
                                case 38:
                                case 39:
                                case 40:
                                case 41:
                                    // Only the first entry and the unlocked ones can be chosen
                                    if (cursorIndex - 37 != 0 && (cursorIndex - 37 == 0 || !cardsFlipped[cursorIndex - 37 - 1])) {
                                        break;
                                    }
                                    // The choice is kept in elapsedTicks, and the cursor returns
                                    // to entry 2 of the main menu.
                                    elapsedTicks = cursorIndex - 37;
                                    cursorIndex = 2;
                                    menuMode = 0;
                                    dirty2 = 1;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case -4:
                        case -2:
                        case 54:
                        case 56:
                            // Down keys step the cursor only outside menuMode 1, and right keys
                            // only inside it, because menuMode 1 steps with left and right instead
                            // of up and down. The other key of each pair just breaks.
                            if ((keyCode != 56 && keyCode != -2 || menuMode == 1) && (keyCode != 54 && keyCode != -4 || menuMode != 1)) {
                                break;
                            }
                            // Forward step with wrap: at rangeTable[menuMode][1] the cursor jumps
                            // back to rangeTable[menuMode][0].
                            if (cursorIndex == rangeTable[menuMode][1]) {
                                cursorIndex = rangeTable[menuMode][0];
                            } else {
                                cursorIndex++;
                            }
                            if (!Config.extraOptionEnabled && cursorIndex == 4) {
                                cursorIndex++;
                            }
                            // With animStep 0, entry 24 of menuMode 3 is stepped over.
                            if (menuMode == 3 && animStep == 0 && cursorIndex == 24) {
                                cursorIndex = 25;
                            }
                            // With animStep 0, menuMode 4 shows only 26, 31 and the single entry
                            // 27 + (screenId - 10). For example, screenId 12 leaves 26, 29 and 31,
                            // so down from 26 jumps from 27 to 29, and down from 29 jumps from 30
                            // to 31.
                            if (menuMode == 4 && animStep == 0) {
                                switch (screenId) {
                                    case 10:
                                        if (cursorIndex == 28) {
                                            cursorIndex = 31;
                                        }
                                        break;
                                    case 11:
                                        if (cursorIndex == 27) {
                                            cursorIndex = 28;
                                            break;
                                        }
                                        if (cursorIndex == 29) {
                                            cursorIndex = 31;
                                        }
                                        break;
                                    case 12:
                                        if (cursorIndex == 27) {
                                            cursorIndex = 29;
                                            break;
                                        }
                                        if (cursorIndex == 30) {
                                            cursorIndex = 31;
                                        }
                                        break;
                                    case 13:
                                        if (cursorIndex == 27) {
                                            cursorIndex = 30;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            dirty2 = 1;
                            // In menuMode 1 each forward step restarts bossSprite on animation 0
                            // at frame 0; the backward branch below uses animation 1.
                            if (menuMode == 1) {
                                bossSprite.currentAnimation = -1;
                                bossSprite.setAnimation(0);
                                bossSprite.frame = 0;
                            }
                            break;
                        case -3:
                        case -1:
                        case 50:
                        case 52:
                            // Mirror of the rule above: up keys step outside menuMode 1, and left
                            // keys inside it.
                            if ((keyCode != 50 && keyCode != -1 || menuMode == 1) && (keyCode != 52 && keyCode != -3 || menuMode != 1)) {
                                break;
                            }
                            // Menu 6 wraps backwards to the last selectable entry rather than to
                            // rangeTable's end. offset counts the leading true flags in
                            // cardsFlipped[0..3]. Example: {true, true, false, false} gives offset
                            // 3, so from 37 the cursor moves to 39, the last entry k with
                            // cardsFlipped[k - 1] set.
                            if (menuMode == 6 && cursorIndex == rangeTable[menuMode][0]) {
                                // Wrap to the last unlocked entry
                                int offset = 1;
                                for (int n = 0; n <= 3 && cardsFlipped[n]; n++) {
                                    offset++;
                                }
                                cursorIndex += offset - 1;
                                dirty2 = 1;
                                break;
                            }
                            // Backward step with wrap: at rangeTable[menuMode][0] the cursor jumps
                            // to rangeTable[menuMode][1].
                            if (cursorIndex == rangeTable[menuMode][0]) {
                                cursorIndex = rangeTable[menuMode][1];
                            } else {
                                cursorIndex--;
                            }
                            if (!Config.extraOptionEnabled && cursorIndex == 4) {
                                cursorIndex--;
                            }
                            if (menuMode == 3 && animStep == 0 && cursorIndex == 24) {
                                cursorIndex = 23;
                            }
                            // Backward counterpart of the hidden-entry jumps. For example, with
                            // screenId 11, up from 31 goes from 30 to 28, and up from 28 goes from
                            // 27 to 26.
                            if (menuMode == 4 && animStep == 0) {
                                switch (screenId) {
                                    case 10:
                                        if (cursorIndex == 30) {
                                            cursorIndex = 27;
                                        }
                                        break;
                                    case 11:
                                        if (cursorIndex == 30) {
                                            cursorIndex = 28;
                                            break;
                                        }
                                        if (cursorIndex == 27) {
                                            cursorIndex = 26;
                                        }
                                        break;
                                    case 12:
                                        if (cursorIndex == 30) {
                                            cursorIndex = 29;
                                            break;
                                        }
                                        if (cursorIndex == 28) {
                                            cursorIndex = 26;
                                        }
                                        break;
                                    case 13:
                                        if (cursorIndex == 29) {
                                            cursorIndex = 26;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            dirty2 = 1;
                            if (menuMode == 1) {
                                bossSprite.currentAnimation = -1;
                                bossSprite.setAnimation(1);
                                bossSprite.frame = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // Screen 12: the confirm keys leave by a route chosen from coins and flags, and up
                // and down scroll introStep.
                case 12:
                    switch (keyCode) {
                        case -6:
                        case -5:
                        case 53:
                            stopSound();
                            endGameSprite = null;
                            // Below 10 coins, the reset screen 26 follows. With autoPlay and flag
                            // 0x8 set, screen 46 follows. Otherwise screen 45 follows with
                            // pileCountY 1, after menuTarget is set to 34 when coins are under
                            // pow(10, selectedIndex2 + 1).
                            if (coins < 10) {
                                clearQueue();
                                switchScreen(26);
                                break;
                            }
                            if (autoPlay && (flags & 0x00000008) != 0) {
                                switchScreen(46);
                                break;
                            }
                            if (coins < pow(10, selectedIndex2 + 1)) {
                                menuTarget = 34;
                            }
                            pileCountY = 1;
                            switchScreen(45);
                            break;
                        case -2:
                        case 56:
                            // introStep stops at helpLines.length - 2; for example, with 6 lines
                            // it ranges from 0 to 4.
                            if (introStep < helpLines.length - 2) {
                                introStep++;
                                dirty2 = 1;
                            }
                            break;
                        case -1:
                        case 50:
                            if (introStep > 0) {
                                introStep--;
                                dirty2 = 1;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // Leaving goes back to the menu named by pileCountY, which the entry that opened
                // this screen set. A value of 0 gives entry 7 of menuMode 0, 1 gives the entry
                // stored in screenId within menuMode 1, and 2 gives entry 19 of menuMode 2.
                case 14:
                    switch (keyCode) {
                        case -5:
                        case 53:
                        case -7:
                            stopSound();
                            menuMode = pileCountY;
                            switch (pileCountY) {
                                case 0:
                                    cursorIndex = 7;
                                    break;
                                case 1:
                                    cursorIndex = 10;
                                    cursorIndex = screenId;
                                    bossSprite.frame = 2;
                                    bossSprite.setAnimation(0);
                                    break;
                                case 2:
                                    cursorIndex = 19;
                                    break;
                            }
                            switchScreen(11);
                            screenId2 = 11;
                            break;
                        case -2:
                        case 56:
                            // Pages move four lines at a time, so introStep takes the values 0, 4,
                            // 8 and 12.
                            if (introStep < 12) {
                                introStep += 4;
                                dirty2 = 1;
                                bonusFlag = 1;
                            }
                            break;
                        case -1:
                        case 50:
                            if (introStep > 0) {
                                introStep -= 4;
                                dirty2 = 1;
                                bonusFlag = 1;
                            }
                            break;
                    }
                    break;
                // Screen 15 pages markB from 0 to 7, and leaving returns to entry 8 of the main
                // menu with drawing enabled again.
                case 15:
                    switch (keyCode) {
                        case -5:
                        case 53:
                        case -7:
                            cursorIndex = 8;
                            menuMode = 0;
                            drawEnabled = true;
                            switchScreen(11);
                            break;
                        case -4:
                        case 54:
                            if (markB < 7) {
                                markB++;
                            }
                            dirty2 = 1;
                            bonusFlag = 1;
                            break;
                        case -3:
                        case 52:
                            if (markB > 0) {
                                markB--;
                            }
                            dirty2 = 1;
                            bonusFlag = 1;
                            break;
                        default:
                            break;
                    }
                    break;
                // Any of -7, -5 or 53 returns to entry 26 of menuMode 4.
                case 16:
                    switch (keyCode) {
                        case -7:
                        case -5:
                        case 53:
                            menuMode = 4;
                            cursorIndex = 26;
                            drawEnabled = true;
                            switchScreen(11);
                            break;
                    }
                    break;
                // Shared page viewer for screens 17, 19 and 48; the entry that opened it set
                // menuMode.
                case 17:
                case 19:
                case 48:
                    switch (keyCode) {
                        case -7:
                        case -5:
                        case 53:
                            switch (screenId2) {
                                case 17:
                                    // menuModes 12 to 15 came from entries 27 to 30, so 27 +
                                    // (menuMode - 12) puts the cursor back on the entry that
                                    // opened the page; for example, menuMode 14 returns to entry
                                    // 29.
                                    cursorIndex = 27 + (menuMode - 12);
                                    break;
                                case 19:
                                    cursorIndex = 31;
                                    break;
                                case 48:
                                    cursorIndex = 33;
                                    break;
                            }
                            drawEnabled = true;
                            menuMode = 4;
                            switchScreen(11);
                            break;
                        case -3:
                        case 52:
                            if (markB > 0) {
                                markB--;
                                dirty2 = 1;
                                bonusFlag = 1;
                            }
                            break;
                        case -4:
                        case 54:
                            // The last page is delayTable[menuMode - 12] - 1; for example,
                            // menuMode 16 from entry 31 reads delayTable[4].
                            if (markB < delayTable[menuMode - 12] - 1) {
                                markB++;
                                dirty2 = 1;
                                bonusFlag = 1;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // Any key code, including -10, leaves screen 18 for the menu.
                case 18:
                    drawEnabled = true;
                    switchScreen(11);
                    break;
                case 22:
                case 24:
                    break;
                // Level picker. The confirm keys charge the scaled price of levelIndex and start
                // play on screen 2 with sound 9. -7 stops timerRunning and leaves through screen
                // 45 with difficulty 25.
                case 25:
                    switch (keyCode) {
                        case -5:
                        case 53:
                        case -6:
                            // The price is levelTimes[levelIndex] * pow(10, selectedIndex2) and is
                            // checked before subtracting, so coins cannot drop below zero here;
                            // when coins fall short, the key does nothing.
                            if (coins >= levelTimes[levelIndex] * pow(10, selectedIndex2)) {
                                coins -= levelTimes[levelIndex] * pow(10, selectedIndex2);
                                dirty = 1;
                                pageSprite = null;
                                clearQueue();
                                switchScreen(2);
                                playSound(9);
                            }
                            break;
                        case -7:
                            pageSprite = null;
                            timerRunning = false;
                            pileCountY = 1;
                            difficulty = 25;
                            switchScreen(45);
                            break;
                        case -3:
                        case 52:
                            // stepIndex records the direction of the change (2 for left, 1 for
                            // right) with sound 8. Right is refused unless coins cover the next
                            // level's price.
                            if (levelIndex > 0) {
                                levelIndex--;
                                dirty2 = 1;
                                stepIndex = 2;
                                playSound(8);
                            }
                            break;
                        case -4:
                        case 54:
                            if (levelIndex < levelTimes.length - 1 && coins >= levelTimes[levelIndex + 1] * pow(10, selectedIndex2)) {
                                levelIndex++;
                                dirty2 = 1;
                                stepIndex = 1;
                                playSound(8);
                            }
                            break;
                    }
                    break;
                // Resets all progress on any key code, including -10: 100 coins, cleared scores
                // and times, only entry 0 of cardsFlipped kept, all channels active, and
                // elapsedTicks 0 for a random choice. It then calls saveRecords(3) and goes to
                // screen 45 with difficulty 26.
                case 26:
                    dialog = null;
                    extraSprite = null;
                    coins = 100;
                    cursorX2 = 0;
                    {
                        int i = 0;
                        while (i < 5) {
                            bestScores[i] = 0;
                            i++;
                        }
                    }
                    {
                        int i = 1;
                        while (i < 4) {
                            cardsFlipped[i] = false;
                            flagsB[i] = false;
                            i++;
                        }
                    }
                    {
                        int i = 0;
                        while (i < 4) {
                            bestTimes[i] = 0;
                            bestScores2[i] = 0;
                            i++;
                        }
                    }
                    timerRunning = false;
                    confirmed = false;
                    {
                        int i = 0;
                        while (i < 4) {
                            channelActive[i] = true;
                            i++;
                        }
                    }
                    {
                        int i = 0;
                        while (i < 4) {
                            flagsB[i] = false;
                            i++;
                        }
                    }
                    elapsedTicks = 0;
                    saveRecords(3);
                    difficulty = 26;
                    switchScreen(45);
                    break;
                case 27:
                    break;
                case 28:
                    // Any key except -10 drops panelSprite and labelsB and leaves through screen
                    // 45 with difficulty 28.
                    if (keyCode != -10) {
                        panelSprite = null;
                        labelsB = null;
                        difficulty = 28;
                        switchScreen(45);
                    }
                    break;
                case 30:
                    // While channelActive is set for the chosen screenId and stepIndex is below 0,
                    // any key except -10 sets stepIndex to 5.
                    if (channelActive[screenId - 10] && (stepIndex < 0 && keyCode != -10)) {
                        stepIndex = 5;
                    }
                    break;
                case 32:
                    break;
                // Runs on every key code. Based on screenId, it decides whether play goes on,
                // whether screen 35 follows, or whether screen 43 follows once isJackpotWon
                // returns true.
                case 33:
                    dirty = 1;
                    if (screenId == 11) {
                        if (!isRoundComplete()) {
                            // With screenId 11, a round that isRoundComplete does not report as
                            // done selects defaultState again as the active pile.
                            activePile2 = defaultState;
                            selectPile(defaultState);
                        } else {
                            switchScreen(35);
                        }
                    } else if (screenId == 13) {
                        if (isJackpotWon()) {
                            clearQueue();
                            switchScreen(43);
                        } else if (checkRoundEnd()) {
                            switchScreen(35);
                        }
                    } else if (difficulty == 31) {
                        if (!tryAutoMove(true)) {
                            switchScreen(2);
                        }
                    } else {
                        switchScreen(2);
                    }
                    break;
                // Chooser for selectedIndex2, with wrap in 0 to 3. Confirm needs the entry
                // unlocked and coins of at least pow(10, selectedIndex2 + 1); it then opens
                // menuMode 1 at entry 10 and copies the choice into cursorX2.
                case 34:
                    switch (keyCode) {
                        case -7:
                            // -7 calls closeSelection and goes back to entry 1 of the main menu
                            // with flag 0x8 set.
                            closeSelection();
                            menuMode = 0;
                            flags |= 0x00000008;
                            cursorIndex = 1;
                            switchScreen(11);
                            break;
                        case -6:
                        case -5:
                        case 53:
                            if (cardsFlipped[selectedIndex2] && coins >= pow(10, selectedIndex2 + 1)) {
                                menuMode = 1;
                                cursorIndex = 10;
                                bossSprite.currentAnimation = -1;
                                bossSprite.frame = 2;
                                bossSprite.setAnimation(0);
                                switchScreen(11);
                                cursorX2 = selectedIndex2;
                            }
                            break;
                        case -4:
                        case 54:
                            // Right wraps from 3 to 0 and left from 0 to 3; frameCounter restarts
                            // at each change.
                            if (selectedIndex2 < 3) {
                                selectedIndex2++;
                            } else {
                                selectedIndex2 = 0;
                            }
                            dirty2 = 1;
                            frameCounter = 0;
                            break;
                        case -3:
                        case 52:
                            if (selectedIndex2 > 0) {
                                selectedIndex2--;
                            } else {
                                selectedIndex2 = 3;
                            }
                            dirty2 = 1;
                            frameCounter = 0;
                            break;
                        default:
                            break;
                    }
                    break;
                // Any key: with flag 0x8 set it goes to screen 12 and calls scoreRound; otherwise
                // it clears confirmed and goes to screen 45.
                case 35:
                    if ((flags & 0x00000008) != 0) {
                        switchScreen(12);
                        scoreRound();
                    } else {
                        confirmed = false;
                        switchScreen(45);
                    }
                    break;
                // -6 calls initLevel(true) and goes to screen 3. -7 clears confirmed, saves kind 1
                // and leaves through screen 45 with pileCountY 1.
                case 36:
                    switch (keyCode) {
                        case -6:
                            initLevel(true);
                            switchScreen(3);
                            break;
                        case -7:
                            confirmed = false;
                            saveRecords(1);
                            pileCountY = 1;
                            switchScreen(45);
                            break;
                    }
                    break;
                // -6 repeats the progress reset of screen 26, except that only bestScores[0..3]
                // are cleared and it continues to screen 49; -7 just returns to the menu.
                case 37:
                    switch (keyCode) {
                        case -6:
                            coins = 100;
                            cursorX2 = 0;
                            {
                                int i = 0;
                                while (i < 4) {
                                    bestScores[i] = 0;
                                    i++;
                                }
                            }
                            {
                                int i = 1;
                                while (i < 4) {
                                    cardsFlipped[i] = false;
                                    flagsB[i] = false;
                                    i++;
                                }
                            }
                            {
                                int i = 0;
                                while (i < 4) {
                                    bestTimes[i] = 0;
                                    bestScores2[i] = 0;
                                    i++;
                                }
                            }
                            timerRunning = false;
                            confirmed = false;
                            {
                                int i = 0;
                                while (i < 4) {
                                    channelActive[i] = true;
                                    i++;
                                }
                            }
                            {
                                int i = 0;
                                while (i < 4) {
                                    flagsB[i] = false;
                                    i++;
                                }
                            }
                            elapsedTicks = 0;
                            saveRecords(3);
                            switchScreen(49);
                            break;
                        case -7:
                            switchScreen(11);
                            break;
                    }
                    break;
                // -6 calls destroyApp(false) on midlet. -7 returns to the menu and calls
                // startRound only when animStep is 0.
                case 38:
                    switch (keyCode) {
                        case -6:
                            midlet.destroyApp(false);
                            break;
                        case -7:
                            switchScreen(11);
                            if (animStep == 0) {
                                startRound();
                            }
                            break;
                    }
                    break;
                // -6 adds one to bestTimes for the chosen screenId. With flag 0x8 set it also ends
                // on screen 12 with scoreRound and difficulty 2; without the flag, only the count
                // changes.
                case 39:
                    switch (keyCode) {
                        case -6:
                            bestTimes[screenId - 10]++;
                            if ((flags & 0x00000008) != 0) {
                                difficulty = 2;
                                switchScreen(12);
                                scoreRound();
                            }
                            break;
                        case -7:
                            switchScreen(11);
                            startRound();
                            break;
                    }
                    break;
                // -7 declines: it clears confirmed and resumedGame, saves kind 1, and reopens menuMode 1
                // at entry 10. -6 accepts: it loads kind 9, clears flag 0x8, sets resumedGame and goes
                // to screen 30, and menuMode and cursorIndex are set only after switchScreen.
                case 40:
                    switch (keyCode) {
                        case -7:
                            confirmed = false;
                            resumedGame = false;
                            saveRecords(1);
                            menuMode = 1;
                            cursorIndex = 10;
                            bossSprite.currentAnimation = -1;
                            bossSprite.frame = 2;
                            bossSprite.setAnimation(0);
                            switchScreen(11);
                            break;
                        case -6:
                            loadRecords(9);
                            flags &= ~0x00000008;
                            resumedGame = true;
                            switchScreen(30);
                            menuMode = 1;
                            cursorIndex = 10;
                            break;
                        default:
                            break;
                    }
                    break;
                case 41:
                    break;
                // Starting from 0, two presses are needed: the first raises offsetY2 to 1, and the
                // second sets activeSlot to 1 and goes to screen 25.
                case 42:
                    if (keyCode != -10) {
                        if (offsetY2 < 1) {
                            offsetY2++;
                        } else {
                            activeSlot = 1;
                            switchScreen(25);
                        }
                    }
                    break;
                // Only -6 leaves screen 43, after clearing the queue.
                case 43:
                    if (keyCode == -6) {
                        clearQueue();
                        switchScreen(44);
                    }
                    break;
                // Any key except -10 restores the full 176 by 205 clip, clears the queue, goes to
                // screen 12 and drops jackpotSprite.
                case 44:
                    if (keyCode != -10) {
                        screenGraphics.setClip(0, 0, 176, 205);
                        clearQueue();
                        switchScreen(12);
                        jackpotSprite = null;
                    }
                    break;
                // difficulty records 46 or 12 according to flag 0x8; screen 56 goes to screen 34
                // only when it finds 46.
                case 46:
                    if (keyCode != -10) {
                        if ((flags & 0x00000008) != 0) {
                            difficulty = 46;
                        } else {
                            difficulty = 12;
                        }
                        switchScreen(45);
                    }
                    break;
                case 47:
                    switch (keyCode) {
                        case -5:
                        case 53:
                        case -7:
                            menuMode = 4;
                            cursorIndex = 32;
                            drawEnabled = true;
                            switchScreen(11);
                            break;
                    }
                    break;
                // Any key except -10 opens menuMode 3 at entry 24.
                case 49:
                    if (keyCode != -10) {
                        menuMode = 3;
                        cursorIndex = 24;
                        switchScreen(11);
                    }
                    break;
                // -7 leaves with bit 0x10 cleared, while -6 or 53 set it and play sound 0; both
                // then go to screen 54.
                case 50:
                    switch (keyCode) {
                        case -7:
                            flags &= ~0x10;
                            switchScreen(54);
                            break;
                        case -6:
                        case 53:
                            flags |= 0x10;
                            switchScreen(54);
                            playSound(0);
                            break;
                    }
                    break;
                // Any key except -10 asks the VM for a garbage collection and then shows entry 0
                // of the main menu.
                case 54:
                    if (keyCode != -10) {
                        System.gc();
                        cursorIndex = 0;
                        switchScreen(11);
                    }
                    break;
                // -6 saves (kind 5 with flag 0x8, else 9) and leaves through screen 45 with
                // difficulty 2. -7 returns to the menu and calls startRound.
                case 55:
                    switch (keyCode) {
                        case -6:
                            if ((flags & 0x00000008) != 0) {
                                saveRecords(5);
                            } else {
                                saveRecords(9);
                            }
                            difficulty = 2;
                            pileCountY = 0;
                            switchScreen(45);
                            break;
                        case -7:
                            switchScreen(11);
                            startRound();
                            break;
                    }
                    break;
                // Any key except -10 goes to screen 34 when difficulty is 46, otherwise back to
                // the menu.
                case 56:
                    if (keyCode != -10) {
                        if (difficulty == 46) {
                            switchScreen(34);
                        } else {
                            switchScreen(11);
                        }
                    }
                    break;
                // exitAction is reset on every key, so only the mapped keys leave a non-zero
                // value; -7 also leaves through screen 45 with difficulty 59.
                case 59:
                    exitAction = 0;
                    switch (keyCode) {
                        case -1:
                        case 50:
                            exitAction = 1;
                            break;
                        case -2:
                        case 56:
                            exitAction = 2;
                            break;
                        case -3:
                        case 52:
                            exitAction = 3;
                            break;
                        case -4:
                        case 54:
                            exitAction = 4;
                            break;
                        case -6:
                        case -5:
                        case 53:
                            exitAction = 5;
                            break;
                        case -7:
                            pileCountY = 0;
                            difficulty = 59;
                            switchScreen(45);
                            exitAction = 6;
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }
}
