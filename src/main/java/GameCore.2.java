/*
 * Turns one queued input code into game and menu changes for a card game canvas that keeps all its
 * state in static fields. handleKeyPress takes a code from pollInput. It first lets the tutorial
 * script in mapData veto the code, then switches on screenState, and each screen branch edits
 * shared fields such as menuLevel, menuItem, money or the tableau before moving on through
 * setScreen. Menus are flat: menuItem is a global item number, and rangeTable gives each menuLevel
 * its first and last item, so stepping and wrapping stay inside one level. Saving and loading go
 * through saveGameRecords and loadGameRecords, with a slot code chosen by optionFlags bit 0x8.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * Every field is static, so the shown code reads and writes state as GameCore.x no matter which
 * instance is running. handleKeyPress is static too and works only through these fields and static
 * helpers.
 */
public class GameCore extends GameCanvas implements Runnable {

    // --- Static Fields ---
    public static boolean actionPending = false;
    public static Image splashImage;
    /**
     * Screen to come back to. Resume items 13 and 34 copy it straight into screenState, screen 33
     * tests it for 31 and screen 56 tests it for 46. It starts at 2.
     */
    public static byte lastState = 2;
    public static String statusText;
    public static boolean gameOver2;
    /**
     * Indexed by colorScheme-9. Screen 30 starts its step counter only when the entry for the
     * current scheme is true, and both progress resets set all four entries true.
     */
    public static boolean[] slotUnlocked = new boolean[4];
    /**
     * Screen 41 takes one off this count when the swap is cancelled with input 6.
     */
    public static byte pendingSwaps;
    /**
     * Theme 0 to 3. Every stake and money threshold scales with power(10, themeIndex), and screen
     * 34 wraps this value at both ends.
     */
    public static byte themeIndex;
    /**
     * A value of 0 asks for a random unlocked theme when a new game starts; a value k above 0
     * fixes the theme at k-1. It is set by theme menu entries 36 to 40 and cleared to 0 by the
     * progress resets.
     */
    public static byte cursorX;
    public static boolean newGame;
    /**
     * Set to the chosen themeIndex when screen 34 confirms, and zeroed by menu item 1 and by both
     * progress resets.
     */
    public static byte unlockedLevel = 0;
    public static SpriteSheet cachedPanel = null;
    public static SpriteSheet introSprite = null;
    public static boolean tutorialActive;
    public static boolean fireHeld2;
    public static boolean sessionEnded;
    public static boolean boardChanged;
    public static boolean blocked;
    public static byte startColumn;
    public static SpriteSheet resultSprite;
    public static SpriteSheet creditsSprite;
    public static SpriteSheet betImage;
    public static SpriteSheet digitSprite;
    public static SpriteSheet gameOverSprite;
    public static AnimationPlayer animA;
    public static AnimationPlayer brokeSprite;
    public static String[] menuLabels;
    /**
     * Holds 9 to 12, copied from menu items 9 to 12, so subtracting 9 gives an index for the
     * four-entry arrays countByType and slotUnlocked. Schemes 10 and 12 turn off the direct column
     * actions of codes 1/50 and 2/56 on the game screen.
     */
    public static byte colorScheme;
    public static Image offscreenImage;
    public static Graphics backGraphics;
    /**
     * Starts at -1 and is passed unchanged to every stopTrack call.
     */
    static int currentPlayer = -1;
    /**
     * Scroll start: screen 12 moves it one line at a time, screen 14 in steps of 4.
     */
    public static int menuCursor;
    public static int particleCount;
    public static long elapsedTime;
    public static int tickCount;
    /**
     * Page counts for the info screens, indexed by menuLevel-11; hudMode may go up to the entry
     * minus one.
     */
    public static int[] ammoCounts = {5, 4, 4, 4, 3, 3, 2, 2};
    public static boolean[] usedSlots;
    /**
     * True entries are themes the player may pick. Menu entry 36+k checks entry k-1, and the
     * random theme pick counts the true entries. The resets clear entries 1 to 3 but never entry
     * 0.
     */
    public static boolean[] cellLocks;
    public static int[] soundIds = {10, 11, 12, 9};
    /**
     * Cleared on reset: all five entries on screen 26, only the first four on screen 37.
     */
    public static int[] bestScores = {0, 0, 0, 0, 0};
    /**
     * Indexed by colorScheme-9 and incremented when an ending is confirmed on screen 39.
     */
    public static int[] countByType;
    public static int[] usageCount;
    public static byte betIndex; // Index of currently selected bet
    /**
     * Stake table for betIndex 0 to 8. The amount actually charged is the entry times power(10,
     * themeIndex), and entry 0 also decides whether a game may start.
     */
    public static int[] baseAmounts = {10, 20, 35, 50, 65, 80, 100, 115, 135};
    public static int[] boardSizes = {200, 200, 330, 330};
    // First and last menu item of each menu level
    public static byte[][] rangeTable = {{0, 8}, {9, 12}, {13, 18}, {19, 24}, {25, 33}, {34, 35}, {36, 40}, {41, 45}};
    /**
     * Picks the branch of handleKeyPress that handles the next code. Besides setScreen, it is
     * assigned directly on resume and after screen 14.
     */
    public static byte screenState;
    /**
     * Value handed to the next screen: screen 14 copies it into menuLevel, and it is also set
     * before screen 45.
     */
    public static byte nextState;
    public static byte returnScreen;
    public static cGameMIDlet midlet;
    /**
     * Global item number. While the player navigates it stays within rangeTable[menuLevel], and
     * the confirm switch on screen 11 acts on its value.
     */
    public static byte menuItem;
    public static byte cursorRow2;
    /**
     * Tutorial script. Row cursorRow2 is the current step: column 0 holds its kind (1, 2 or 3 are
     * handled) and column 2 holds the code expected by a kind-2 step.
     */
    public static byte[][] mapData;
    public static byte[] columnCounts;
    public static byte[][] columnCards;
    public static byte[][] holdCards;
    /**
     * Indexed by column, row and byte. Byte 0 carries flags, with bit 0x2 tested on a column's top
     * card, and byte 1 is the value exchanged with a held card on screen 41.
     */
    public static byte[][][] tableau;
    public static byte boardLimit;
    public static byte selectedCount;
    public static byte[] optionValues;
    public static byte holdIndex;
    public static byte cursorIndex2;
    public static byte deckSize;
    /**
     * Packed positions: the low 4 bits give a tableau column and the bits above give the row.
     */
    public static int[] cursorSelection;
    public static int[] columnOffsets;
    public static byte[] bufferSlots;
    public static int goalScore;
    public static Random random;
    public static byte hintsUsed;
    public static int animTimer;
    public static int animStep;
    public static int focusReset;
    public static byte moveDirection;
    public static byte drawCount;
    public static byte scoreDirty;
    public static byte bonusNotice;
    public static byte ammoSlot;
    public static byte bonusFlag;
    public static boolean endTurnFlag;
    public static byte animPhase;
    public static byte heldCount;
    public static byte bonusFlag2;
    public static byte cursorCell;
    public static byte cursorRow3;
    public static int cursorY2;
    public static byte hoverTarget;
    /**
     * Starts at 100. Stakes are taken from it on screen 25, and when it falls below 10 the results
     * screen leads to a full reset that puts it back to 100.
     */
    public static int money = 100;
    public static int score;
    public static int dragStartCell;
    public static byte needsRedraw;
    public static byte clearFlag;
    /**
     * Bits 0x1, 0x2 and 0x40 are toggled by menu items 21, 20 and 22, and bit 0x10 by item 19 and
     * screen 50. Bit 0x4 lets code 48 start dragStartCell at 0. Bit 0x8 selects save slot 5 over
     * slot 9 and the settle-score paths after a game.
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
     * Starts at -1. A value of 0 hides some option items and sends option levels back to level 2;
     * a value of 1 sends them back to level 0 and plays effect 0.
     */
    public static byte drawMode = -1;
    public static boolean bgmOn;
    public static boolean hasSavedGame;
    public static boolean autoMove;
    public static int baseOffset;
    public static int baseY;
    public static int boardOffset;
    public static RecordStore recordStore = null;
    public static int[] directionSigns = {-1, -1, -1, -1, 1, 1};
    public static byte inputMode;
    /**
     * Lines shown on screen 12; scrolling stops when menuCursor reaches length-2.
     */
    public static String[] endLines = null;
    static long lastInputTime = 0L;
    static int idleCounter;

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
                    setScreen((byte) 11);
                    return;
                } else if (GameCore.mapData[GameCore.cursorRow2][0] == 3) {
                    if (pollInput != 10) {
                        advanceTutorial();
                    }
                    return;
                } else if (GameCore.mapData[GameCore.cursorRow2][0] == 2) {
                    // Step kind 2 accepts only the code stored in column 2 of the step, except
                    // that an expected 53 also accepts 5 and an expected 56 also accepts 2,
                    // matching how screen 2 treats those pairs alike. Every other code is dropped.
                    // Step kinds other than 1, 2 and 3 pass all codes through.
                    if ((GameCore.mapData[GameCore.cursorRow2][2] != 53 || (pollInput != 53 && pollInput != 5)) && (GameCore.mapData[GameCore.cursorRow2][2] != 56 || (pollInput != 56 && pollInput != 2)) && GameCore.mapData[GameCore.cursorRow2][2] != pollInput) {
                        return;
                    }
                } else if (GameCore.mapData[GameCore.cursorRow2][0] == 1 && pollInput != 3 && pollInput != 52 && pollInput != 4 && pollInput != 54 && pollInput != 1 && pollInput != 50 && (pollInput != 2 || (pollInput == 2 && GameCore.cursorCell < GameCore.boardLimit)) && (pollInput != 56 || (pollInput == 56 && GameCore.cursorCell < GameCore.boardLimit)) && pollInput != 49 && pollInput != 51 && pollInput != 55 && pollInput != 57) {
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
                    if (GameCore.animPhase != 2) {
                        setPhase((byte) 2);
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
                            if (GameCore.colorScheme != 12 && GameCore.colorScheme != 10 && GameCore.cursorCell >= 0 && GameCore.cursorCell < GameCore.boardLimit && GameCore.cursorCell == GameCore.hoverTarget) {
                                // In the tutorial this action is allowed only at script row 31,
                                // and the script advances before the action runs.
                                if (GameCore.tutorialActive) {
                                    if (GameCore.cursorRow2 == 31) {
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
                            if (GameCore.colorScheme != 12 && GameCore.colorScheme != 10 && GameCore.cursorCell >= 0 && GameCore.cursorCell < GameCore.boardLimit) {
                                // cursorRow3 records the column being acted on before either
                                // handleAction or handleSelect runs.
                                GameCore.cursorRow3 = GameCore.cursorCell;
                                if (GameCore.cursorCell != GameCore.hoverTarget) {
                                    // Reads the flag byte of the column's top card, the entry at
                                    // columnCounts-1. Only when nothing is held and bit 0x2 is set
                                    // does the press start a selection through handleSelect with
                                    // bonusFlag2 raised. On hoverTarget itself, handleAction(true)
                                    // runs instead.
                                    if (GameCore.heldCount == 0 && (GameCore.tableau[GameCore.cursorRow3][GameCore.columnCounts[GameCore.cursorRow3] - 1][0] & 0x2) != 0x0) {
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
                                setScreen((byte) 11);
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
                            // scheme is 12 or 10, or is 9 with canAutoMove(true) false. In that
                            // case bit 0x4 raises a negative dragStartCell to 0, scheme 12
                            // releases any selection through optionValues[0], and the cursor then
                            // moves with moveCursor(6) and moveDirection 1.
                            if (GameCore.heldCount == 0 && !GameCore.fireHeld2 && (GameCore.colorScheme == 12 || GameCore.colorScheme == 10 || !canAutoMove(true) && GameCore.colorScheme == 9)) {
                                if ((GameCore.optionFlags & 0x4) != 0x0 && GameCore.dragStartCell < 0) {
                                    GameCore.dragStartCell = 0;
                                }
                                if (GameCore.colorScheme == 12 && GameCore.selectedCount != 0) {
                                    releaseSelection(GameCore.optionValues[0]);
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
                            // chosen per colorScheme, are skipped. The backward targets differ
                            // from the forward ones so that each direction jumps over the same
                            // hidden items. For example, with scheme 10 going back, 29 becomes 27,
                            // while 28 and 26 become 25.
                            if (GameCore.menuLevel == 3 && GameCore.drawMode == 0 && GameCore.menuItem == 23) {
                                GameCore.menuItem = 22;
                            }
                            if (GameCore.menuLevel == 4 && GameCore.drawMode == 0) {
                                switch (GameCore.colorScheme) {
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
                            // restarts at sequence 1, with frameIndex -1 and fixedFrame 0, and
                            // effect 15 plays; the forward case uses sequence 0.
                            GameCore.clearFlag = 1;
                            if (GameCore.menuLevel == 1) {
                                GameCore.animA.frameIndex = -1;
                                GameCore.animA.setSequence(1);
                                GameCore.animA.fixedFrame = 0;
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
                                switch (GameCore.colorScheme) {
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
                                GameCore.animA.fixedFrame = 0;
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
                                        setScreen((byte) 40);
                                    } else {
                                        GameCore.optionFlags &= 0xF7;
                                        GameCore.blocked = false;
                                        GameCore.menuLevel = 1;
                                        GameCore.menuItem = 9;
                                        GameCore.animA.frameIndex = -1;
                                        GameCore.animA.fixedFrame = 2;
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
                                    if (GameCore.hasSavedGame) {
                                        loadGameRecords((byte) 5);
                                        GameCore.optionFlags |= 0x8;
                                        GameCore.blocked = true;
                                        GameCore.backGraphics.setClip(0, 0, 176, 220);
                                        setScreen((byte) 30);
                                        break;
                                    }
                                    GameCore.optionFlags |= 0x8;
                                    GameCore.blocked = false;
                                    setScreen((byte) 34);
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
                                    GameCore.animA.fixedFrame = 2;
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
                                    setScreen((byte) 14);
                                    break;
                                }
                                case 7: {
                                    // Item 7 moves to level 8 and screen 15, whose back codes
                                    // return directly to level 0 at item 7.
                                    GameCore.menuLevel = 8;
                                    GameCore.clearFlag = 1;
                                    GameCore.splashImage = null;
                                    setScreen((byte) 15);
                                    break;
                                }
                                case 8: {
                                    setScreen((byte) 38);
                                    break;
                                }
                                case 9: case 10: case 11: case 12: {
                                    // Items 9 to 12 copy the item number into colorScheme, which
                                    // is why colorScheme-9 works as an index into four-entry
                                    // arrays.
                                    GameCore.colorScheme = GameCore.menuItem;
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
                                        setScreen((byte) 30);
                                        break;
                                    }
                                    setScreen((byte) 29);
                                    break;
                                }
                                case 13: case 34: {
                                    // Items 13 and 34 resume play. lastState and animStep are kept
                                    // in locals because the redraw below runs with animStep at -1.
                                    // Afterwards screenState is set straight from lastState,
                                    // without setScreen, and the saved animStep is put back.
                                    final byte b = GameCore.lastState;
                                    final int savedStep = GameCore.animStep;
                                    GameCore.splashImage = null;
                                    GameCore.animTimer = 0;
                                    GameCore.animStep = -1;
                                    GameCore.scoreDirty = 1;
                                    setPhase((byte) 2);
                                    GameCore.ammoSlot = 1;
                                    // For schemes 9 and 11 outside the tutorial, columns 0 and 1
                                    // are laid out again. cursorY2 is then recomputed from baseY,
                                    // boardOffset and the column offset minus baseOffset, but only
                                    // while cursorCell is below boardLimit.
                                    if ((GameCore.colorScheme == 11 || GameCore.colorScheme == 9) && !GameCore.tutorialActive) {
                                        layoutColumn(0);
                                        layoutColumn(1);
                                    }
                                    GameCore.cursorRow3 = GameCore.cursorCell;
                                    updateCursorPosition(GameCore.cursorCell);
                                    if ((GameCore.colorScheme == 11 || GameCore.colorScheme == 9) && !GameCore.tutorialActive) {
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
                                        setScreen((byte) 39);
                                        break;
                                    }
                                    setScreen((byte) 57);
                                    break;
                                }
                                case 15: {
                                    setScreen((byte) 55);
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
                                    setScreen((byte) 14);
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
                                    setScreen((byte) 37);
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
                                    setScreen((byte) 16);
                                    break;
                                }
                                case 26: {
                                    GameCore.menuLevel = 11;
                                    setScreen((byte) 17);
                                    break;
                                }
                                case 27: {
                                    GameCore.menuLevel = 12;
                                    setScreen((byte) 17);
                                    break;
                                }
                                case 28: {
                                    GameCore.menuLevel = 13;
                                    setScreen((byte) 17);
                                    break;
                                }
                                case 29: {
                                    GameCore.menuLevel = 14;
                                    setScreen((byte) 17);
                                    break;
                                }
                                case 30: {
                                    GameCore.menuLevel = 15;
                                    setScreen((byte) 19);
                                    break;
                                }
                                case 31: {
                                    GameCore.menuLevel = 16;
                                    setScreen((byte) 47);
                                    break;
                                }
                                case 32: {
                                    GameCore.menuLevel = 17;
                                    setScreen((byte) 48);
                                    break;
                                }
                                case 35: {
                                    // Item 35 releases the splash and credits images and goes on
                                    // through screen 45 with nextState 0 and lastState 28.
                                    GameCore.splashImage = null;
                                    GameCore.creditsSprite = null;
                                    GameCore.nextState = 0;
                                    GameCore.lastState = 28;
                                    setScreen((byte) 45);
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
                                            setScreen((byte) 34);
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
                            GameCore.animTimer = 0;
                            GameCore.animStep = -1;
                            GameCore.scoreDirty = 1;
                            setPhase((byte) 2);
                            GameCore.ammoSlot = 1;
                            if ((GameCore.colorScheme == 11 || GameCore.colorScheme == 9) && !GameCore.tutorialActive) {
                                layoutColumn(0);
                                layoutColumn(1);
                            }
                            GameCore.cursorRow3 = GameCore.cursorCell;
                            updateCursorPosition(GameCore.cursorCell);
                            if ((GameCore.colorScheme == 11 || GameCore.colorScheme == 9) && !GameCore.tutorialActive) {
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
                            // on screen 26. After sessionEnded it goes to screen 46 when bit 0x8
                            // is set, or through screen 45 otherwise. In all other cases
                            // returnScreen becomes 34 when money is below power(10, themeIndex+1),
                            // the same amount screen 34 requires before a theme can be confirmed.
                            stopTrack(GameCore.currentPlayer, true);
                            GameCore.resultSprite = null;
                            if (GameCore.money < 10) {
                                clearInput();
                                setScreen((byte) 26);
                                break;
                            }
                            if (GameCore.sessionEnded) {
                                if ((GameCore.optionFlags & 0x8) != 0x0) {
                                    setScreen((byte) 46);
                                    break;
                                }
                                GameCore.lastState = 12;
                                setScreen((byte) 45);
                                break;
                            }
                            GameCore.digitSprite = null;
                            if (GameCore.money < power(10, GameCore.themeIndex + 1)) {
                                GameCore.returnScreen = 34;
                            }
                            GameCore.nextState = 1;
                            setScreen((byte) 45);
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
                                    GameCore.menuItem = GameCore.colorScheme;
                                    GameCore.animA.fixedFrame = 2;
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
                            setScreen((byte) 11);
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
                            setScreen((byte) 11);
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
                            setScreen((byte) 11);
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
                            setScreen((byte) 11);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 18: {
                    // Screen 18 returns to the menu on any code, including 10.
                    setScreen((byte) 11);
                    break;
                }
                case 22: case 24: case 27: {
                    // Screens 22, 24 and 27 take no input.
                    return;
                }
                case 25: {
                    switch (pollInput) {
                        case 3: case 52: {
                            // Screen 25 sets the stake. goalScore is 4 times (betIndex+1), minus
                            // one for scheme 10 at the top index 8: betIndex 2 gives 12, and
                            // betIndex 8 with scheme 10 gives 35. animStep is set to 2 on a step
                            // down and to 1 on a step up.
                            if (GameCore.betIndex > 0) {
                                --GameCore.betIndex;
                                GameCore.clearFlag = 1;
                                GameCore.animStep = 2;
                                GameCore.goalScore = 4 * (GameCore.betIndex + 1);
                                if (GameCore.colorScheme == 10 && GameCore.betIndex == 8) {
                                    --GameCore.goalScore;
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
                                GameCore.goalScore = 4 * (GameCore.betIndex + 1);
                                if (GameCore.colorScheme == 10 && GameCore.betIndex == 8) {
                                    --GameCore.goalScore;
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
                                GameCore.scoreDirty = 1;
                                GameCore.betImage = null;
                                clearInput();
                                setScreen((byte) 2);
                                playEffect(6);
                            }
                            break;
                        }
                        case 6: case 11: {
                            // Leaving the stake screen clears hasSavedGame and goes through screen
                            // 45 with nextState 1 and lastState 25.
                            GameCore.betImage = null;
                            GameCore.hasSavedGame = false;
                            GameCore.nextState = 1;
                            GameCore.lastState = 25;
                            setScreen((byte) 45);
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
                    GameCore.brokeSprite = null;
                    GameCore.gameOverSprite = null;
                    GameCore.digitSprite = null;
                    GameCore.money = 100;
                    GameCore.unlockedLevel = 0;
                    for (int i = 0; i < 5; ++i) {
                        GameCore.bestScores[i] = 0;
                    }
                    for (int i = 1; i < 4; ++i) {
                        GameCore.cellLocks[i] = false;
                        GameCore.usedSlots[i] = false;
                    }
                    for (int i = 0; i < 4; ++i) {
                        GameCore.countByType[i] = 0;
                        GameCore.usageCount[i] = 0;
                    }
                    GameCore.hasSavedGame = false;
                    GameCore.autoMove = false;
                    for (int i = 0; i < 4; ++i) {
                        GameCore.slotUnlocked[i] = true;
                    }
                    for (int i = 0; i < 4; ++i) {
                        GameCore.usedSlots[i] = false;
                    }
                    GameCore.cursorX = 0;
                    saveGameRecords((byte) 3);
                    GameCore.lastState = 26;
                    setScreen((byte) 45);
                    break;
                }
                case 28: {
                    // Any code other than 10 leaves the credits screen, releasing its sprite and
                    // labels.
                    if (pollInput != 10) {
                        GameCore.creditsSprite = null;
                        GameCore.menuLabels = null;
                        GameCore.lastState = 28;
                        setScreen((byte) 45);
                    }
                    break;
                }
                case 30: {
                    // Screen 30 starts its step counter at 12 on a code other than 10, but only
                    // while animStep is negative and the current scheme's slotUnlocked entry is
                    // true.
                    if (GameCore.slotUnlocked[GameCore.colorScheme - 9] && GameCore.animStep < 0 && pollInput != 10) {
                        GameCore.animStep = 12;
                    }
                    break;
                }
                case 33: {
                    // Screen 33 reacts per scheme. Scheme 10 moves the cursor back to startColumn
                    // while moves remain and goes to screen 35 when hasNoMoves reports none.
                    // Scheme 12 goes to screen 43 when won and 35 when lost. Other schemes return
                    // to screen 2, but after screen 31 only once canAutoMove(true) is false.
                    GameCore.scoreDirty = 1;
                    if (GameCore.colorScheme == 10) {
                        if (!hasNoMoves()) {
                            GameCore.cursorRow3 = GameCore.startColumn;
                            updateCursorPosition(GameCore.startColumn);
                            break;
                        }
                        setScreen((byte) 35);
                        break;
                    }
                    if (GameCore.colorScheme == 12) {
                        if (isGameWon()) {
                            clearInput();
                            setScreen((byte) 43);
                            break;
                        }
                        if (isGameLost()) {
                            setScreen((byte) 35);
                        }
                        break;
                    }
                    if (GameCore.lastState == 31) {
                        if (pollInput == 7) {
                            GameCore.actionPending = true;
                        }
                        if (!canAutoMove(true)) {
                            setScreen((byte) 2);
                        }
                        break;
                    }
                    setScreen((byte) 2);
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
                                GameCore.animA.fixedFrame = 2;
                                GameCore.animA.setSequence(0);
                                setScreen((byte) 11);
                                GameCore.unlockedLevel = GameCore.themeIndex;
                            }
                            break;
                        }
                        case 6: case 11: {
                            // The back code sets bit 0x8 and returns to menu item 1 on level 0.
                            GameCore.menuLevel = 0;
                            GameCore.optionFlags |= 0x8;
                            GameCore.menuItem = 1;
                            setScreen((byte) 11);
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
                            setScreen((byte) 2);
                            undoMove();
                            break;
                        }
                        default: {
                            if ((GameCore.optionFlags & 0x8) != 0x0) {
                                setScreen((byte) 12);
                                settleScore();
                                break;
                            }
                            GameCore.autoMove = false;
                            setScreen((byte) 45);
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
                            setScreen((byte) 45);
                            break;
                        }
                        case 7: {
                            restartGame(true);
                            setScreen((byte) 3);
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
                            setScreen((byte) 11);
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
                                GameCore.usedSlots[n13] = false;
                            }
                            for (int i = 0; i < 4; ++i) {
                                GameCore.countByType[i] = 0;
                                GameCore.usageCount[i] = 0;
                            }
                            GameCore.hasSavedGame = false;
                            GameCore.autoMove = false;
                            for (int i = 0; i < 4; ++i) {
                                GameCore.slotUnlocked[i] = true;
                            }
                            for (int n14 = 0; n14 < 4; ++n14) {
                                GameCore.usedSlots[n14] = false;
                            }
                            GameCore.cursorX = 0;
                            saveGameRecords((byte) 3);
                            setScreen((byte) 49);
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
                            setScreen((byte) 11);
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
                            setScreen((byte) 11);
                            paintFrame();
                            break;
                        }
                        case 7: {
                            // Input 7 on screen 39 counts one more ending for the current scheme;
                            // the score is settled on screen 12 only when bit 0x8 is set.
                            GameCore.countByType[GameCore.colorScheme - 9]++;
                            if ((GameCore.optionFlags & 0x8) != 0x0) {
                                GameCore.lastState = 2;
                                setScreen((byte) 12);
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
                            GameCore.animA.fixedFrame = 2;
                            GameCore.animA.setSequence(0);
                            setScreen((byte) 11);
                            break;
                        }
                        case 7: {
                            loadGameRecords((byte) 9);
                            GameCore.optionFlags &= 0xF7;
                            GameCore.blocked = true;
                            setScreen((byte) 30);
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
                            // pendingSwaps.
                            setScreen((byte) 2);
                            setPhase((byte) 1);
                            --GameCore.pendingSwaps;
                            break;
                        }
                        case 7: case 53: {
                            // Swap the held card with the chosen tableau card
                            GameCore.gameOver2 = true;
                            // Each cursorSelection entry packs a column in its low 4 bits and a
                            // row above them, so 0x23 addresses tableau[3][2]. Only byte 1 of the
                            // held card and of the tableau card are exchanged; byte 0 stays with
                            // its position.
                            final byte b2 = GameCore.holdCards[GameCore.holdIndex][1];
                            GameCore.holdCards[GameCore.holdIndex][1] = GameCore.tableau[GameCore.cursorSelection[GameCore.cursorIndex2] & 0xF][GameCore.cursorSelection[GameCore.cursorIndex2] >> 4][1];
                            GameCore.tableau[GameCore.cursorSelection[GameCore.cursorIndex2] & 0xF][GameCore.cursorSelection[GameCore.cursorIndex2] >> 4][1] = b2;
                            GameCore.boardChanged = true;
                            GameCore.scoreDirty = 1;
                            setScreen((byte) 2);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 42: {
                    if (pollInput != 10) {
                        // The first code other than 10 only raises particleCount while it is below
                        // 1; a later one shows screen 25 with bonusNotice set. Starting from 0, it
                        // therefore takes two codes to leave.
                        if (GameCore.particleCount < 1) {
                            ++GameCore.particleCount;
                            break;
                        }
                        GameCore.bonusNotice = 1;
                        setScreen((byte) 25);
                    }
                    break;
                }
                case 43: {
                    // Screen 43 waits for input 7. Screen 44 then moves on to the results on any
                    // code other than 10, resetting the clip to 176 by 220 and dropping
                    // cachedPanel.
                    if (pollInput == 7) {
                        clearInput();
                        setScreen((byte) 44);
                    }
                    break;
                }
                case 44: {
                    if (pollInput != 10) {
                        GameCore.backGraphics.setClip(0, 0, 176, 220);
                        clearInput();
                        setScreen((byte) 12);
                        GameCore.cachedPanel = null;
                    }
                    break;
                }
                case 46: {
                    if (pollInput != 10) {
                        GameCore.digitSprite = null;
                        // lastState 46 makes screen 56 continue to the theme picker; otherwise
                        // lastState is set to 12.
                        if ((GameCore.optionFlags & 0x8) != 0x0) {
                            GameCore.lastState = 46;
                        } else {
                            GameCore.lastState = 12;
                        }
                        setScreen((byte) 45);
                    }
                    break;
                }
                case 47: {
                    switch (pollInput) {
                        case 6: case 11: case 53: {
                            GameCore.menuLevel = 4;
                            GameCore.menuItem = 31;
                            setScreen((byte) 11);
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
                        setScreen((byte) 11);
                    }
                    break;
                }
                case 50: {
                    switch (pollInput) {
                        case 6: {
                            // Input 6 clears bit 0x10, while input 7 sets it and plays effect 0;
                            // both go on to screen 54.
                            GameCore.optionFlags &= 0xEF;
                            setScreen((byte) 54);
                            break;
                        }
                        case 7: {
                            GameCore.optionFlags |= 0x10;
                            setScreen((byte) 54);
                            playEffect(0);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 54: {
                    // Screen 54 accepts any code except 10 and 11, releases introSprite and asks
                    // for garbage collection before opening the menu.
                    if (pollInput != 10 && pollInput != 11) {
                        GameCore.introSprite = null;
                        System.gc();
                        setScreen((byte) 11);
                    }
                    break;
                }
                case 55: {
                    switch (pollInput) {
                        case 6: {
                            setScreen((byte) 11);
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
                            setScreen((byte) 45);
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
                            setScreen((byte) 34);
                            break;
                        }
                        setScreen((byte) 11);
                    }
                    break;
                }
                case 57: {
                    switch (pollInput) {
                        case 6: {
                            setScreen((byte) 11);
                            paintFrame();
                            break;
                        }
                        case 7: {
                            // Input 7 on screen 57 leads to the restart question on screen 36.
                            setScreen((byte) 36);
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
}
