/*
 * Turns one key press at a time into changes to a card game's shared static state. processInput
 * reads the code from getKeyAction() once. The tutorial filter may drop a key the current step
 * does not expect; otherwise the key is routed by screenState. Play keys go to the move helpers.
 * Menu keys move cursorPosition within the page held in hintStep, whose span comes from
 * animRanges. Most other screens wait for a confirm or back key and then call changeState. Every
 * branch reads and writes the same public static fields, so setting cursorPosition, hintStep,
 * pendingState or lastSelection prepares what a later screen or the back key will read.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The main game canvas: holds the game state and handles key input.
 */
public final class SolitaireCanvas extends GameCanvas implements Runnable {
    /**
     * Raised by key 7 on screen states 6, 7, 8, 31 and 33, by key 7 on the play screen when ammo
     * is not 0, and in state 33 while pendingState is 31. Nothing in this handler clears it.
     */
    public static boolean exitRequested = false;
    /**
     * This handler sets it to null before most moves into or out of the game screen and never
     * assigns an image to it.
     */
    public static Image backSprites;
    /**
     * Screen to come back to after a transition. Menu entries 13 and 34 copy it straight into
     * screenState when resuming, and several branches set it just before changeState(45). It
     * starts at 2, the state whose branch handles play keys.
     */
    public static byte pendingState = 2;
    /**
     * Set to true before renderFrame when a mode 9 or 11 game resumes, when entry 14 is chosen,
     * and after the swap in state 41. It is never cleared here.
     */
    public static boolean loadingDone;
    /**
     * One flag per game mode, indexed by gameMode - 9, so modes 9 to 12 map to 0 to 3. State 30
     * starts its animation only when the current mode's flag is set, and both progress resets set
     * all four entries to true.
     */
    public static boolean[] slotUnlocked = new boolean[4];
    /**
     * Decremented when state 41 is left with key 6; no lower bound is applied here.
     */
    public static byte groupIndex;
    /**
     * Slot index 0 to 3. State 34 cycles it with wrap-around, it indexes keysHeld, and it scales
     * every stake and threshold through power(10, difficulty2).
     */
    public static byte difficulty2;
    /**
     * Ranges from 0 to 4 and is chosen on menu page 6, where the cursor sits at 36 plus dealCount.
     * Zero asks for a random slot when a game starts; any other value fixes difficulty2 to
     * dealCount - 1, so 3 gives slot 2.
     */
    public static byte dealCount;
    /**
     * Set by menu entry 0 and cleared by entry 1. While it is set, picking a mode on entries 9 to
     * 12 chooses difficulty2 again before the stake check.
     */
    public static boolean paused;
    /**
     * Records difficulty2 when state 34 confirms a slot. Reset to 0 by entry 1 and by both
     * progress resets.
     */
    public static byte bestSlot = 0;
    public static Sprite currentSprite = null;
    public static Sprite activeSprite = null;
    /**
     * True while the guided mode started by menu entry 3 runs. It turns on the key filter on the
     * play screen, sends key 7 to page 5 instead of page 2, and routes entries 9 to 12 to state
     * 29. Going back from page 1 clears it.
     */
    public static boolean hintsDisabled;
    /**
     * While true, keys 2 and 56 on the play screen skip column selection and go to handleKey(3),
     * and key 48 does nothing.
     */
    public static boolean isBusy;
    /**
     * Checked when the results screen is confirmed. When true, the flow goes to state 46 in the
     * flag-8 flow, or otherwise through state 45 with pendingState 12.
     */
    public static boolean bonusAwarded;
    public static boolean canMove;
    /**
     * Cleared when a fresh game is started. Set when entry 1 with betPlaced, or key 7 in state 40,
     * calls loadState before entering state 30.
     */
    public static boolean dialogShown;
    /**
     * In mode 10, state 33 moves targetPile and the cursor to this column while
     * hasNoAdjacentCard() returns false.
     */
    public static byte autoTarget;
    public static Sprite resultSprite;
    public static Sprite charSprite;
    public static Sprite betSprite;
    public static Sprite sprite;
    public static Sprite dialogSprite;
    public static Sprite blockSprite;
    /**
     * Animator for the mode picker on page 1. Moving back there starts sequence 1 and moving
     * forward starts sequence 0. Entering the page resets it to frame 2 of sequence 0 with
     * spriteIndex -1.
     */
    public static Animator loadingMenu;
    public static Animator animator;
    public static Animator bossSprite;
    public static String[] dialogTexts;
    /**
     * Holds 9 to 12, copied from menu entries 9 to 12; gameMode - 9 indexes the per-mode arrays.
     * Modes 10 and 12 turn off column selection on the play screen.
     */
    public static byte gameMode;
    /**
     * Its clip is reset to the full 176 by 220 area before state 30 is entered from entry 1 and
     * before state 44 hands over to the results.
     */
    public static Graphics canvasGraphics;
    /**
     * Passed to stopSound whenever a menu action or the results screen ends; starts at -1.
     */
    static int currentSound = -1;
    /**
     * Shared by state 12, which steps by one up to endTexts.length - 2, and state 14, which steps
     * by four up to 12.
     */
    public static int scrollOffset;
    /**
     * State 42 raises it on each key other than 10 while it is below 1. The next such key moves on
     * to state 25.
     */
    public static int betIndex;
    public static boolean backPressed;
    // Number of options on each of the option pages
    public static int[] frameCounts = {5, 4, 4, 4, 3, 3, 2, 2};
    /**
     * Indexed 0 to 3; both progress resets clear every entry.
     */
    public static boolean[] bonusUnlocked;
    /**
     * Marks which of the four slots are open, indexed by difficulty2 and by dealCount - 1. The
     * progress resets clear slots 1 to 3 and leave slot 0 as it was.
     */
    public static boolean[] keysHeld;
    public static int[] scores = {0, 0, 0, 0, 0};
    /**
     * Per-mode counters indexed by gameMode - 9; key 7 in state 39 adds one.
     */
    public static int[] bonusScores;
    public static int[] deathCount;
    /**
     * Stake level 0 to 8 and an index into payoutTable. State 25 moves it and derives frameIndex
     * from it.
     */
    public static byte difficulty;
    /**
     * Base stake per level. The stake actually charged is payoutTable[difficulty] * power(10,
     * difficulty2). State 25 raises the level only when score covers the next level's stake; at
     * difficulty 2, for example, the next base is 50.
     */
    public static int[] payoutTable = {10, 20, 35, 50, 65, 80, 100, 115, 135};
    // First and last cursor position of each menu page
    public static byte[][] animRanges = {{0, 8}, {9, 12}, {13, 18}, {19, 24}, {25, 33}, {34, 35}, {36, 40}, {41, 45}};
    /**
     * Chooses which branch handles the key. It is normally changed through changeState, but
     * resuming through entries 13 and 34 writes pendingState into it directly, and state 14 sets
     * it to 11 again after changeState.
     */
    public static byte screenState;
    /**
     * Tells state 14 where its exit leads: 0 returns to menu entry 6, 1 to the mode picker, and 2
     * to entry 18. Other branches set it before changeState(45).
     */
    public static byte lastSelection;
    /**
     * Set to 34 when the results are confirmed with a score below power(10, difficulty2 + 1).
     */
    public static byte pendingScreen;
    public static cGameMIDlet midlet;
    /**
     * Global menu cursor 0 to 45 shared by all pages, with each page's span given by animRanges.
     * Entries 9 to 12 double as the gameMode value, and entries 36 to 40 encode 36 plus dealCount.
     */
    public static byte cursorPosition;
    public static byte currentRow;
    /**
     * Tutorial steps indexed by currentRow. Column 0 holds the kind: 1 passes a fixed set of keys,
     * 2 passes one exact key, and 3 passes any key. Column 2 holds the key that kind 2 expects.
     */
    public static byte[][] actionTable;
    /**
     * Number of cards in each tableau column, so the top card sits at cardCounts[column] - 1.
     */
    public static byte[] cardCounts;
    public static byte[][] wastePile;
    /**
     * Indexed by column, position, then field. Field 0 carries flag bits, and the bit with value 2
     * is tested on the play screen. Field 1 is the value exchanged in state 41.
     */
    public static byte[][][] tableau;
    /**
     * cardIndex2 values from 0 to columnCount - 1 point at tableau columns; larger values lie off
     * the tableau.
     */
    public static byte columnCount;
    /**
     * In mode 12, a non-zero count makes key 48 call selectPile(dropTarget[0]) before anything
     * else.
     */
    public static byte heldCount;
    public static byte[] dropTarget;
    public static byte wasteIndex;
    /**
     * Choice index in state 41, cycled by keys 3/52 and 4/54; it selects inventoryMap[hintLevel]
     * for the swap.
     */
    public static byte hintLevel;
    public static byte introStep;
    /**
     * Packed tableau locations: the low four bits are the column and the bits above are the
     * position. For example, 0x23 means column 3, position 2.
     */
    public static int[] inventoryMap;
    /**
     * Per-column offset added to baseX + baseY when cursorY2 is placed on resume.
     */
    public static int[] cellOffsets;
    /**
     * Derived in state 25 as 4 * (difficulty + 1), one less for mode 10 at difficulty 8. Level 2
     * gives 12, and mode 10 at level 8 gives 35.
     */
    public static int frameIndex;
    public static Random rng;
    public static int frameCounter;
    /**
     * State 30 sets it to 12 only while it is negative. State 25 sets 2 when the level falls and 1
     * when it rises. Resuming through entries 13 and 34 saves it, sets -1 for the redraw, and
     * restores it.
     */
    public static int animStep;
    /**
     * Zeroed by every key that reaches the play screen.
     */
    public static int idleTicks;
    public static byte hintCount;
    public static byte highlightSlot;
    /**
     * Reset to 1 whenever a game starts, resumes, swaps in state 41, or passes through state 33.
     */
    public static byte chainLen;
    public static byte charState;
    public static boolean dialogDirty;
    public static byte currentScreen;
    /**
     * Mode switch for the play screen. With 0, keys 1/50 act like key 49; with 1 they act like key
     * 51; only other values let them select a column. Keys 7, 35 and 48 also branch on whether it
     * is 0.
     */
    public static byte ammo;
    public static byte selectFlag;
    /**
     * Cursor column on the play screen. Negative values, and values from columnCount upward, lie
     * outside the tableau.
     */
    public static byte cardIndex2;
    /**
     * Column the next move acts on, copied from cardIndex2 or autoTarget.
     */
    public static byte targetPile;
    public static int cursorY2;
    public static int drawY;
    /**
     * Column that keys 1/50 and 2/56 confirm through handleSelect when the cursor is on it.
     */
    public static byte anchorPos;
    /**
     * Starts at 100 and both resets put it back to 100. State 25 deducts stakes from it, and a
     * score below 10 when the results are confirmed leads to the full reset in state 26.
     */
    public static int score = 100;
    public static int fadeStep;
    public static int cursorY;
    public static byte dialogState;
    public static byte redrawNeeded;
    /**
     * Bit set. Bits 1, 2 and 0x40 are toggled by entries 21, 20 and 22, and 0x10 by entry 19 and
     * state 50. Bit 4 clamps cursorY to 0 before key 48 acts. Bit 8 marks the flow begun with
     * entry 1 (the flag-8 flow); it picks saveState(5) over saveState(9) and changes several
     * follow-up states.
     */
    public static byte optionFlags;
    /**
     * Current menu page. Values 0 to 7 index animRanges for cursor movement in state 11. Values 8
     * and 10 to 17 record which sub-screen is open, and 11 to 17 index frameCounts after 11 is
     * subtracted.
     */
    public static byte hintStep;
    /**
     * Option index on sub-screens 15, 17, 19 and 48. It is kept between 0 and the screen's option
     * count minus one, which is 0 to 5 on state 15.
     */
    public static byte lastKey;
    /**
     * Starts at -1. A value of 0 hides menu entries on pages 3 and 4; a value of 1 sends the back
     * key on those pages to page 0 instead of page 2.
     */
    public static byte inputMode = -1;
    /**
     * Set by entry 17 so that the back key on the page it opens returns to page 2, at entry 17
     * from page 4 or entry 13 otherwise.
     */
    public static boolean retryFlag;
    /**
     * When true, entry 1 calls loadState(5) and goes to state 30 instead of the slot picker. The
     * back key of state 25 and both resets clear it.
     */
    public static boolean betPlaced;
    /**
     * When true, entry 0 goes to state 40 instead of starting at once. States 35, 36 and 40 and
     * both resets clear it.
     */
    public static boolean autoPlayDone;
    public static int cardHeight;
    public static int baseX;
    public static int baseY;
    public static long lastTime;
    public static byte[] buffer;
    public static int damage;
    public static int score2;
    public static String[] endTexts = null;
    static short[] shortData = null;

    /**
     * Processes user input, dispatching the pressed key to the active screen state.
     */
    public static final void processInput() {
        // Handles at most one key per call, and only when hasKeyEvent() is true. The key code is
        // read once and every later test uses that value.
        if (hasKeyEvent()) {
            int key;
            // On states 6, 7, 8, 31 and 33, key 7 only prepares the menu cursor (page 5 entry 34
            // in guided mode, page 2 entry 13 otherwise) and raises exitRequested. It does not
            // return, so state 33 still runs its own branch below with the same key.
            if ((key = getKeyAction()) == 7 && (screenState == 6 || screenState == 7 || screenState == 8 || screenState == 33 || screenState == 31)) {
                if (hintsDisabled) {
                    hintStep = 5;
                    cursorPosition = 34;
                } else {
                    hintStep = 2;
                    cursorPosition = 13;
                }
                exitRequested = true;
            }
            // Tutorial: only the keys the current step expects get through
            if (screenState == 2 && hintsDisabled) {
                // In guided mode, key 7 leaves for menu page 5 at entry 34 before the step filter
                // is applied.
                if (key == 7) {
                    cursorPosition = 34;
                    hintStep = 5;
                    dialogState = 1;
                    changeState((byte) 11);
                    return;
                }
                // Kind 3 steps accept any key except 10 and only advance the tutorial; the key
                // never reaches the play logic.
                if (actionTable[currentRow][0] == 3) {
                    if (key != 10) {
                        advanceTutorial();
                    }
                    return;
                }
                if (actionTable[currentRow][0] == 2) {
                    // Kind 2 steps let through only the key stored in column 2. A stored 53 also
                    // accepts 5, and a stored 56 also accepts 2, so with 56 stored both 56 and 2
                    // pass while 4 is dropped.
                    if ((actionTable[currentRow][2] != 53 || key != 53 && key != 5) && (actionTable[currentRow][2] != 56 || key != 56 && key != 2)
                            && actionTable[currentRow][2] != key) {
                        return;
                    }
                } else if (actionTable[currentRow][0] == 1 && key != 3 && key != 52 && key != 4 && key != 54 && key != 1 && key != 50
                        && (key != 2 || key == 2 && cardIndex2 < columnCount) && (key != 56 || key == 56 && cardIndex2 < columnCount) && key != 49 && key != 51
                        && key != 55 && key != 57) {
                    // Reached on kind 1 steps for any key outside 1, 3, 4, 49, 50, 51, 52, 54, 55
                    // and 57. Keys 2 and 56 are also dropped while cardIndex2 is below
                    // columnCount, so they pass only with the cursor at or past the last column.
                    return;
                }
            }

            switch (screenState) {
                case 2:
                    // Any key reaching the play screen zeroes idleTicks. setScreen(2) runs only
                    // when another screen id is current.
                    idleTicks = 0;
                    if (currentScreen != 2) {
                        setScreen((byte) 2);
                    }
                    switch (key) {
                        case 1:
                        case 50:
                            // With ammo 0 or 1 this key repeats key 49 or 51 respectively; only
                            // for other ammo values does it confirm the anchored column.
                            if (ammo == 0) {
                                handleKey((short) 8);
                                break;
                            }
                            if (ammo == 1) {
                                handleKey((short) 7);
                                break;
                            }
                            // Column selection needs a mode other than 10 or 12 and the cursor on
                            // anchorPos inside the tableau. In guided mode it is honoured only on
                            // tutorial row 31, which is advanced first.
                            if (gameMode != 12 && gameMode != 10 && cardIndex2 >= 0 && cardIndex2 < columnCount && cardIndex2 == anchorPos) {
                                if (hintsDisabled) {
                                    if (currentRow == 31) {
                                        advanceTutorial();
                                        handleSelect(false);
                                    }
                                    break;
                                }
                                handleSelect(false);
                            }
                            break;
                        case 2:
                        case 56:
                            // Off the tableau, or while isBusy is set, this key falls through to
                            // handleKey(3).
                            if (cardIndex2 < columnCount && !isBusy) {
                                if (gameMode != 12 && gameMode != 10 && cardIndex2 >= 0 && cardIndex2 < columnCount) {
                                    targetPile = cardIndex2;
                                    if (cardIndex2 == anchorPos) {
                                        handleSelect(true);
                                        break;
                                    }
                                    // With ammo 0, landing on a column whose top card has the flag
                                    // bit with value 2 confirms it at once with selectFlag 1. The
                                    // top card is read from cardCounts[targetPile] - 1.
                                    if (ammo == 0 && (tableau[targetPile][cardCounts[targetPile] - 1][0] & 2) != 0) {
                                        selectFlag = 1;
                                        confirmSelection();
                                    }
                                }
                                break;
                            }
                            handleKey((short) 3);
                            break;
                        case 3:
                        case 52:
                            // Keys 3/52 and 4/54 reach handleKey with codes 1 and 2 whatever ammo
                            // is.
                            handleKey((short) 1);
                            break;
                        case 4:
                        case 54:
                            handleKey((short) 2);
                            break;
                        case 5:
                        case 23:
                        case 53:
                            handleSelection();
                            break;
                        case 7:
                            // With ammo 0, key 7 calls saveState(5) in the flag-8 flow or
                            // saveState(9) otherwise, then opens menu page 2 at entry 13. With
                            // other ammo values it raises exitRequested and calls handleSelection
                            // with the menu cursor already prepared.
                            if (ammo == 0) {
                                if ((optionFlags & 8) != 0) {
                                    saveState((byte) 5);
                                } else {
                                    saveState((byte) 9);
                                }
                                cursorPosition = 13;
                                hintStep = 2;
                                changeState((byte) 11);
                                break;
                            }
                            cursorPosition = 13;
                            hintStep = 2;
                            exitRequested = true;
                            handleSelection();
                            break;
                        case 35:
                            if (ammo == 0) {
                                stepBack();
                            }
                            break;
                        case 48:
                            // autoMove(true) is only called for modes 9 and 11, because modes 10
                            // and 12 short-circuit before it. A false result enables the key in
                            // mode 9 but never in mode 11.
                            if (ammo == 0 && !isBusy && (gameMode == 12 || gameMode == 10 || !autoMove(true) && gameMode == 9)) {
                                // With option bit 4 set, a negative cursorY is raised to 0 before
                                // handleKey(6) runs.
                                if ((optionFlags & 4) != 0 && cursorY < 0) {
                                    cursorY = 0;
                                }
                                if (gameMode == 12 && heldCount != 0) {
                                    selectPile(dropTarget[0]);
                                }
                                hintCount = 1;
                                handleKey((short) 6);
                            }
                            break;
                        // Keys 49, 51, 55 and 57 reach handleKey with codes 8, 7, 4 and 5 whatever
                        // ammo is.
                        case 49:
                            handleKey((short) 8);
                            break;
                        case 51:
                            handleKey((short) 7);
                            break;
                        case 55:
                            handleKey((short) 4);
                            break;
                        case 57:
                            handleKey((short) 5);
                            break;
                        default:
                            break;
                    }
                    return;

                case 11:
                    // Menu state: the page is hintStep and its cursor span is
                    // animRanges[hintStep]. Page 1 (entries 9 to 12) moves with keys 3/52 and
                    // 4/54, every other page with 1/50 and 2/56, and keys for the other axis are
                    // ignored.
                    switch (key) {
                        case 1:
                        case 3:
                        case 50:
                        case 52:
                            if ((key != 50 && key != 1 || hintStep == 1) && (key != 52 && key != 3 || hintStep != 1)) {
                                break;
                            }
                            // Moving back from the first entry wraps to the last. On page 2 (13 to
                            // 18), for example, moving back at 13 lands on 18.
                            if (cursorPosition == animRanges[hintStep][0]) {
                                cursorPosition = animRanges[hintStep][1];
                            } else {
                                cursorPosition--;
                            }
                            // With inputMode 0, entry 23 on page 3 is skipped in both directions:
                            // moving back lands on 22 and moving forward on 24.
                            if (hintStep == 3 && inputMode == 0 && cursorPosition == 23) {
                                cursorPosition = 22;
                            }
                            // With inputMode 0, page 4 keeps only one of entries 26 to 29, the one
                            // equal to 26 + gameMode - 9, and these jumps skip the other three. In
                            // mode 10, for example, moving back from 30 hits 29 and lands on 27,
                            // and from 27 hits 26 and lands on 25.
                            if (hintStep == 4 && inputMode == 0) {
                                switch (gameMode) {
                                    case 9:
                                        if (cursorPosition == 29) {
                                            cursorPosition = 26;
                                        }
                                        break;
                                    case 10:
                                        if (cursorPosition == 29) {
                                            cursorPosition = 27;
                                            break;
                                        }
                                        if (cursorPosition == 26) {
                                            cursorPosition = 25;
                                            break;
                                        }
                                        if (cursorPosition == 28) {
                                            cursorPosition = 25;
                                        }
                                        break;
                                    case 11:
                                        if (cursorPosition == 29) {
                                            cursorPosition = 28;
                                            break;
                                        }
                                        if (cursorPosition == 27) {
                                            cursorPosition = 25;
                                        }
                                        break;
                                    case 12:
                                        if (cursorPosition == 28) {
                                            cursorPosition = 25;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            redrawNeeded = 1;
                            // On the mode picker, every move also restarts the loadingMenu
                            // animation from frame 0 and calls onAction(15).
                            if (hintStep == 1) {
                                loadingMenu.spriteIndex = -1;
                                loadingMenu.setSequence(1);
                                loadingMenu.frame = 0;
                                onAction(15);
                            }
                            break;
                        case 2:
                        case 4:
                        case 54:
                        case 56:
                            if ((key != 56 && key != 2 || hintStep == 1) && (key != 54 && key != 4 || hintStep != 1)) {
                                break;
                            }
                            // Moving forward from the last entry wraps to the first.
                            if (cursorPosition == animRanges[hintStep][1]) {
                                cursorPosition = animRanges[hintStep][0];
                            } else {
                                cursorPosition++;
                            }
                            if (hintStep == 3 && inputMode == 0 && cursorPosition == 23) {
                                cursorPosition = 24;
                            }
                            // Mirror of the backward skips. In mode 12, for example, moving
                            // forward from 25 hits 26 and lands on 29, with 30 next.
                            if (hintStep == 4 && inputMode == 0) {
                                switch (gameMode) {
                                    case 9:
                                        if (cursorPosition == 27) {
                                            cursorPosition = 30;
                                        }
                                        break;
                                    case 10:
                                        if (cursorPosition == 26) {
                                            cursorPosition = 27;
                                            break;
                                        }
                                        if (cursorPosition == 29) {
                                            cursorPosition = 30;
                                            break;
                                        }
                                        if (cursorPosition == 28) {
                                            cursorPosition = 30;
                                        }
                                        break;
                                    case 11:
                                        if (cursorPosition == 26) {
                                            cursorPosition = 28;
                                            break;
                                        }
                                        if (cursorPosition == 29) {
                                            cursorPosition = 30;
                                        }
                                        break;
                                    case 12:
                                        if (cursorPosition == 26) {
                                            cursorPosition = 29;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            redrawNeeded = 1;
                            if (hintStep == 1) {
                                loadingMenu.spriteIndex = -1;
                                loadingMenu.setSequence(0);
                                loadingMenu.frame = 0;
                                onAction(15);
                            }
                            break;
                        case 5:
                        case 7:
                        case 23:
                        case 53:
                            // Confirm acts on the entry under the cursor. Each case either jumps
                            // to another page by setting cursorPosition, hintStep and dialogState,
                            // or leaves the menu through changeState.
                            switch (cursorPosition) {
                                case 0:
                                    // With autoPlayDone, entry 0 goes to state 40, whose key 7
                                    // calls loadState(9). Otherwise it opens the mode picker with
                                    // paused set and difficulty2 chosen from dealCount.
                                    stopSound(currentSound, true);
                                    if (autoPlayDone) {
                                        if ((optionFlags & 8) != 0) {
                                            optionFlags &= ~8;
                                        }
                                        changeState((byte) 40);
                                    } else {
                                        optionFlags &= ~8;
                                        dialogShown = false;
                                        hintStep = 1;
                                        cursorPosition = 9;
                                        loadingMenu.spriteIndex = -1;
                                        loadingMenu.frame = 2;
                                        loadingMenu.setSequence(0);
                                        paused = true;
                                        if (dealCount == 0) {
                                            // Pick a random slot among the unlocked ones
                                            int count = 0;
                                            for (int idx = 0; idx < keysHeld.length; idx++) {
                                                if (keysHeld[idx]) {
                                                    count++;
                                                }
                                            }
                                            // The generator is seeded from the clock, used for one
                                            // draw and then dropped. count, the number of true
                                            // entries in keysHeld, bounds the draw.
                                            rng = new Random(System.currentTimeMillis());
                                            int remaining = Math.abs(rng.nextInt()) % count;
                                            rng = null;
                                            int slot;
                                            for (slot = 0; slot < keysHeld.length && remaining > 0; slot++) {
                                                if (keysHeld[slot]) {
                                                    remaining--;
                                                }
                                            }
                                            difficulty2 = (byte) slot;
                                        } else {
                                            // A fixed choice: dealCount 1 to 4 gives difficulty2 0
                                            // to 3.
                                            difficulty2 = (byte) (dealCount - 1);
                                        }
                                    }
                                    redrawNeeded = 1;
                                    break;
                                case 1:
                                    // Entry 1 starts the flag-8 flow. With betPlaced it calls
                                    // loadState(5) and goes straight to state 30; otherwise state
                                    // 34 lets a slot be picked.
                                    stopSound(currentSound, true);
                                    paused = false;
                                    difficulty2 = 0;
                                    bestSlot = 0;
                                    if (betPlaced) {
                                        loadState((byte) 5);
                                        optionFlags |= 8;
                                        dialogShown = true;
                                        canvasGraphics.setClip(0, 0, 176, 220);
                                        changeState((byte) 30);
                                        break;
                                    }
                                    optionFlags |= 8;
                                    dialogShown = false;
                                    changeState((byte) 34);
                                    break;
                                case 2:
                                    // Opens page 6 with the cursor on the current dealCount: 36
                                    // for random, and 37 to 40 for slots 0 to 3.
                                    cursorPosition = (byte) (36 + dealCount);
                                    hintStep = 6;
                                    dialogState = 1;
                                    break;
                                case 3:
                                    stopSound(currentSound, true);
                                    // Entry 3 opens the mode picker with hintsDisabled set, so
                                    // picking a mode then goes to state 29.
                                    hintsDisabled = true;
                                    optionFlags &= ~8;
                                    hintStep = 1;
                                    cursorPosition = 9;
                                    loadingMenu.spriteIndex = -1;
                                    loadingMenu.frame = 2;
                                    loadingMenu.setSequence(0);
                                    redrawNeeded = 1;
                                    break;
                                case 4:
                                case 16:
                                    cursorPosition = 19;
                                    hintStep = 3;
                                    dialogState = 1;
                                    break;
                                case 5:
                                    cursorPosition = 25;
                                    hintStep = 4;
                                    dialogState = 1;
                                    break;
                                case 6:
                                    lastSelection = 0;
                                    // Because lastSelection is 0, the exit of state 14 returns to
                                    // this entry.
                                    changeState((byte) 14);
                                    break;
                                case 7:
                                    // State 15 handles its own keys and resets hintStep to 0 when
                                    // it leaves, so page 8 never drives cursor movement.
                                    hintStep = 8;
                                    redrawNeeded = 1;
                                    backSprites = null;
                                    changeState((byte) 15);
                                    break;
                                case 8:
                                    // Entry 8 asks for confirmation in state 38, where key 7 calls
                                    // midlet.destroyApp(false).
                                    changeState((byte) 38);
                                    break;
                                case 9:
                                case 10:
                                case 11:
                                case 12:
                                    // Entries 9 to 12 set gameMode to the entry number itself.
                                    gameMode = cursorPosition;
                                    if (!hintsDisabled) {
                                        // While paused, difficulty2 is chosen again: randomly when
                                        // dealCount is 0, and as dealCount - 1 otherwise.
                                        if (paused) {
                                            int count = 0;
                                            for (int idx = 0; idx < keysHeld.length; idx++) {
                                                if (keysHeld[idx]) {
                                                    count++;
                                                }
                                            }
                                            if (dealCount == 0) {
                                                rng = new Random(System.currentTimeMillis());
                                                difficulty2 = (byte) (Math.abs(rng.nextInt()) % count);
                                            } else {
                                                difficulty2 = (byte) (dealCount - 1);
                                            }
                                        }
                                        // In the flag-8 flow the mode is entered only when score
                                        // covers the lowest stake, payoutTable[0] * power(10,
                                        // difficulty2); otherwise the key is ignored and the
                                        // picker stays open. Outside that flow no score check is
                                        // made here.
                                        if ((optionFlags & 8) != 0 && ((optionFlags & 8) == 0 || score < payoutTable[0] * power(10, difficulty2))) {
                                            break;
                                        }
                                        dialogShown = false;
                                        changeState((byte) 30);
                                        break;
                                    }
                                    // Guided mode skips the stake check and goes to state 29.
                                    changeState((byte) 29);
                                    break;
                                case 13:
                                case 34:
                                {
                                    // Entries 13 and 34 resume the game. animStep is forced to -1
                                    // for the redraw and restored afterwards, and screenState is
                                    // written straight from the saved pendingState instead of
                                    // going through changeState.
                                    byte savedPendingState = pendingState;
                                    int savedAnimStep = animStep;
                                    backSprites = null;
                                    frameCounter = 0;
                                    animStep = -1;
                                    chainLen = 1;
                                    setScreen((byte) 2);
                                    // In modes 9 and 11 outside guided mode, columns 0 and 1 are
                                    // laid out again before the cursor is placed.
                                    if ((gameMode == 11 || gameMode == 9) && !hintsDisabled) {
                                        layoutColumn(0);
                                        layoutColumn(1);
                                    }
                                    targetPile = cardIndex2;
                                    updateCursorTarget((int) cardIndex2);
                                    if ((gameMode == 11 || gameMode == 9) && !hintsDisabled) {
                                        if (cardIndex2 < columnCount) {
                                            // For a column inside the tableau, cursorY2 is baseX +
                                            // baseY + cellOffsets[column] - cardHeight. With baseX
                                            // 10, baseY 20, offset 40 and cardHeight 30 it comes
                                            // to 40.
                                            cursorY2 = baseX + baseY + cellOffsets[cardIndex2] - cardHeight;
                                        }
                                        loadingDone = true;
                                    }
                                    renderFrame();
                                    highlightSlot = -1;
                                    if (hintsDisabled) {
                                        dialogDirty = true;
                                    }
                                    screenState = savedPendingState;
                                    animStep = savedAnimStep;
                                    break;
                                }
                                case 14:
                                    // Entry 14 renders once more. It then goes to state 39 in the
                                    // flag-8 flow, where key 7 counts a bonus for the mode, and to
                                    // state 36 otherwise, where key 7 restarts through
                                    // initLevel(true).
                                    loadingDone = true;
                                    renderFrame();
                                    backSprites = null;
                                    if ((optionFlags & 8) != 0) {
                                        changeState((byte) 39);
                                        break;
                                    }
                                    changeState((byte) 36);
                                    break;
                                case 15:
                                    // Entry 15 opens state 55. There, key 7 saves and leaves
                                    // through state 45 with pendingState 2.
                                    changeState((byte) 55);
                                    break;
                                case 17:
                                    cursorPosition = 25;
                                    hintStep = 4;
                                    // retryFlag records that page 4 was opened from page 2, so the
                                    // back key returns to entry 17.
                                    retryFlag = true;
                                    dialogState = 1;
                                    break;
                                case 18:
                                    changeState((byte) 14);
                                    // lastSelection 2 makes the exit of state 14 return to entry
                                    // 18.
                                    lastSelection = 2;
                                    break;
                                case 19:
                                    // Entry 19 toggles option bit 0x10. Turning it off stops the
                                    // current sound; turning it on calls onAction(0), but only
                                    // when inputMode is 1.
                                    if ((optionFlags & 0x10) != 0) {
                                        stopSound(currentSound, true);
                                        optionFlags &= ~0x10;
                                    } else {
                                        optionFlags |= 0x10;
                                        if (inputMode == 1) {
                                            onAction(0);
                                        }
                                    }
                                    redrawNeeded = 1;
                                    break;
                                case 20:
                                    // Entries 20, 21 and 22 toggle option bits 2, 1 and 0x40 and
                                    // only request a redraw.
                                    if ((optionFlags & 2) != 0) {
                                        optionFlags &= ~2;
                                    } else {
                                        optionFlags |= 2;
                                    }
                                    redrawNeeded = 1;
                                    break;
                                case 21:
                                    if ((optionFlags & 1) != 0) {
                                        optionFlags &= ~1;
                                    } else {
                                        optionFlags |= 1;
                                    }
                                    redrawNeeded = 1;
                                    break;
                                case 22:
                                    if ((optionFlags & 0x40) != 0) {
                                        optionFlags &= ~0x40;
                                    } else {
                                        optionFlags |= 0x40;
                                    }
                                    redrawNeeded = 1;
                                    break;
                                case 23:
                                    // Entry 23 asks in state 37 whether to reset progress. After
                                    // the reset, key 7 in state 49 returns to this entry.
                                    changeState((byte) 37);
                                    break;
                                case 24:
                                case 33:
                                    // Entries 24 and 33 clear pending keys and push key 6, the key
                                    // this menu treats as back on those pages.
                                    clearKeys();
                                    pushKey(6);
                                    break;
                                case 25:
                                    // Entries 25 to 32 open sub-screens and record which one in
                                    // hintStep 10 to 17. Entries 26 to 29 share state 17 and are
                                    // told apart by hintStep 11 to 14, which also selects
                                    // frameCounts[hintStep - 11].
                                    hintStep = 10;
                                    changeState((byte) 16);
                                    break;
                                case 26:
                                    hintStep = 11;
                                    changeState((byte) 17);
                                    break;
                                case 27:
                                    hintStep = 12;
                                    changeState((byte) 17);
                                    break;
                                case 28:
                                    hintStep = 13;
                                    changeState((byte) 17);
                                    break;
                                case 29:
                                    hintStep = 14;
                                    changeState((byte) 17);
                                    break;
                                case 30:
                                    hintStep = 15;
                                    changeState((byte) 19);
                                    break;
                                case 31:
                                    hintStep = 16;
                                    changeState((byte) 47);
                                    break;
                                case 32:
                                    hintStep = 17;
                                    changeState((byte) 48);
                                    break;
                                case 35:
                                    // Entry 35 frees its sprites and leaves through state 45 with
                                    // pendingState 28.
                                    backSprites = null;
                                    charSprite = null;
                                    lastSelection = 0;
                                    pendingState = 28;
                                    changeState((byte) 45);
                                    break;
                                case 36:
                                case 37:
                                case 38:
                                case 39:
                                case 40:
                                    // Entry 36 is always accepted; entries 37 to 40 only when
                                    // keysHeld has slot 0 to 3 open respectively. The chosen
                                    // dealCount then returns the cursor to entry 2 on page 0.
                                    if (cursorPosition - 36 != 0 && (cursorPosition - 36 == 0 || !keysHeld[cursorPosition - 36 - 1])) {
                                        break;
                                    }
                                    dealCount = (byte) (cursorPosition - 36);
                                    cursorPosition = 2;
                                    hintStep = 0;
                                    redrawNeeded = 1;
                                    onAction(0);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 6:
                            // Key 6 is back, and retryFlag takes priority over everything else:
                            // page 4 returns to entry 17 and any other page to entry 13 on page 2.
                            if (retryFlag) {
                                retryFlag = false;
                                if (hintStep == 4) {
                                    cursorPosition = 17;
                                } else {
                                    cursorPosition = 13;
                                }
                                hintStep = 2;
                                dialogState = 1;
                                return;
                            }
                            // Pages 2 and 5 resume the game below. Page 0 has nowhere to go back
                            // to and ignores the key.
                            if (hintStep != 2 && hintStep != 5) {
                                if (hintStep != 0) {
                                    if (hintStep == 1) {
                                        // Back from the mode picker goes to state 34 in the flag-8
                                        // flow. Otherwise it returns to entry 3 or 0 on page 0 and
                                        // ends guided mode.
                                        if ((optionFlags & 8) != 0) {
                                            changeState((byte) 34);
                                        } else {
                                            hintStep = 0;
                                            if (hintsDisabled) {
                                                cursorPosition = 3;
                                            } else {
                                                cursorPosition = 0;
                                            }
                                            hintsDisabled = false;
                                            onAction(0);
                                        }
                                    } else if (hintStep == 3) {
                                        // Page 3 calls saveState(1) on the way out. Pages 3 and 4
                                        // return to page 0 when inputMode is 1 and to page 2
                                        // otherwise, matching the entries that open them (4 and 5,
                                        // or 16 and 17).
                                        saveState((byte) 1);
                                        if (inputMode == 1) {
                                            cursorPosition = 4;
                                            hintStep = 0;
                                            onAction(0);
                                        } else {
                                            cursorPosition = 16;
                                            hintStep = 2;
                                        }
                                    } else if (hintStep == 4) {
                                        if (inputMode == 1) {
                                            cursorPosition = 5;
                                            hintStep = 0;
                                            onAction(0);
                                        } else {
                                            cursorPosition = 17;
                                            hintStep = 2;
                                        }
                                    } else if (hintStep == 6) {
                                        cursorPosition = 2;
                                        hintStep = 0;
                                        onAction(0);
                                    } else {
                                        // Any other page, such as page 7, returns to entry 7 on
                                        // page 0.
                                        cursorPosition = 7;
                                        hintStep = 0;
                                        onAction(0);
                                    }
                                    dialogState = 1;
                                    redrawNeeded = 1;
                                }
                                break;
                            }
                            // Same resume steps as entries 13 and 34, except that animStep stays
                            // at -1 and screenState is not set from pendingState here.
                            backSprites = null;
                            frameCounter = 0;
                            animStep = -1;
                            chainLen = 1;
                            setScreen((byte) 2);
                            if ((gameMode == 11 || gameMode == 9) && !hintsDisabled) {
                                layoutColumn(0);
                                layoutColumn(1);
                            }
                            targetPile = cardIndex2;
                            updateCursorTarget((int) cardIndex2);
                            if ((gameMode == 11 || gameMode == 9) && !hintsDisabled) {
                                if (cardIndex2 < columnCount) {
                                    cursorY2 = baseX + baseY + cellOffsets[cardIndex2] - cardHeight;
                                }
                                loadingDone = true;
                            }
                            renderFrame();
                            highlightSlot = -1;
                            if (hintsDisabled) {
                                dialogDirty = true;
                            }
                            break;
                        default:
                            break;
                    }
                    return;

                case 12:
                    switch (key) {
                        case 1:
                        case 50:
                            // The results scroll one line at a time, with a highest offset of
                            // endTexts.length - 2; six texts, for example, allow offsets 0 to 4.
                            if (scrollOffset > 0) {
                                scrollOffset--;
                                redrawNeeded = 1;
                            }
                            break;
                        case 2:
                        case 56:
                            if (scrollOffset < endTexts.length - 2) {
                                scrollOffset++;
                                redrawNeeded = 1;
                            }
                            break;
                        case 5:
                        case 7:
                        case 23:
                        case 53:
                            stopSound(currentSound, true);
                            resultSprite = null;
                            // Confirming the results checks in order: a score below 10 resets all
                            // progress via state 26, then bonusAwarded is tested, and otherwise
                            // the screen returns through state 45 with lastSelection 1.
                            if (score < 10) {
                                clearKeys();
                                changeState((byte) 26);
                                break;
                            }
                            if (bonusAwarded) {
                                if ((optionFlags & 8) != 0) {
                                    changeState((byte) 46);
                                    break;
                                }
                                pendingState = 12;
                                changeState((byte) 45);
                                break;
                            }
                            dialogSprite = null;
                            if (score < power(10, difficulty2 + 1)) {
                                pendingScreen = 34;
                            }
                            lastSelection = 1;
                            changeState((byte) 45);
                            break;
                        default:
                            break;
                    }
                    return;

                case 14:
                    switch (key) {
                        case 1:
                        case 50:
                            // The offset moves four at a time, so it runs 0, 4, 8, 12 as long as
                            // it starts on a multiple of four.
                            if (scrollOffset > 0) {
                                scrollOffset -= 4;
                                redrawNeeded = 1;
                                dialogState = 1;
                            }
                            break;
                        case 2:
                        case 56:
                            if (scrollOffset < 12) {
                                scrollOffset += 4;
                                redrawNeeded = 1;
                                dialogState = 1;
                            }
                            break;
                        case 5:
                        case 6:
                        case 53:
                            stopSound(currentSound, true);
                            // hintStep takes lastSelection directly, so the page reopened matches
                            // what opened state 14: page 0 at entry 6, the mode picker at the
                            // current gameMode, or page 2 at entry 18.
                            hintStep = lastSelection;
                            switch (lastSelection) {
                                case 0:
                                    cursorPosition = 6;
                                    break;
                                case 1:
                                    cursorPosition = 9;
                                    cursorPosition = gameMode;
                                    loadingMenu.frame = 2;
                                    loadingMenu.setSequence(0);
                                    break;
                                case 2:
                                    cursorPosition = 18;
                                    break;
                                default:
                                    break;
                            }
                            changeState((byte) 11);
                            screenState = 11;
                            break;
                        default:
                            break;
                    }
                    return;

                case 15:
                    switch (key) {
                        case 3:
                        case 52:
                            // Six options, with lastKey from 0 to 5. Unlike the other option
                            // screens, a redraw is requested even when the index does not move.
                            if (lastKey > 0) {
                                lastKey--;
                            }
                            redrawNeeded = 1;
                            dialogState = 1;
                            break;
                        case 4:
                        case 54:
                            if (lastKey < 5) {
                                lastKey++;
                            }
                            redrawNeeded = 1;
                            dialogState = 1;
                            break;
                        case 6:
                        case 53:
                            cursorPosition = 7;
                            hintStep = 0;
                            changeState((byte) 11);
                            break;
                        default:
                            break;
                    }
                    return;

                case 16:
                    switch (key) {
                        case 6:
                        case 53:
                            // Back returns to entry 25 on page 4, the entry that opened this
                            // screen.
                            hintStep = 4;
                            cursorPosition = 25;
                            changeState((byte) 11);
                            break;
                        default:
                            break;
                    }
                    return;

                case 17:
                case 19:
                case 48:
                    switch (key) {
                        case 3:
                        case 52:
                            if (lastKey > 0) {
                                lastKey--;
                                redrawNeeded = 1;
                                dialogState = 1;
                            }
                            break;
                        case 4:
                        case 54:
                            // The option count comes from frameCounts[hintStep - 11]. hintStep 12,
                            // for example, gives 4 options, so lastKey stays within 0 to 3.
                            if (lastKey < frameCounts[hintStep - 11] - 1) {
                                lastKey++;
                                redrawNeeded = 1;
                                dialogState = 1;
                            }
                            break;
                        case 6:
                        case 53:
                            switch (screenState) {
                                case 17:
                                    // Back returns to the entry that opened the screen: 26 +
                                    // (hintStep - 11) gives 26 to 29 for state 17, and states 19
                                    // and 48 use 30 and 32.
                                    cursorPosition = (byte) (26 + (hintStep - 11));
                                    break;
                                case 19:
                                    cursorPosition = 30;
                                    break;
                                case 48:
                                    cursorPosition = 32;
                                    break;
                                default:
                                    break;
                            }
                            hintStep = 4;
                            changeState((byte) 11);
                            break;
                        default:
                            break;
                    }
                    return;

                case 18:
                    // State 18 returns to the menu on any key, including 10.
                    changeState((byte) 11);
                    break;

                case 22:
                // States 22, 24 and 27 ignore all keys.
                case 24:
                case 27:
                    return;

                case 25:
                    switch (key) {
                        case 3:
                        case 52:
                            // The level can always be lowered, down to 0, and frameIndex follows
                            // as 4 * (difficulty + 1); level 3, for example, gives 16.
                            if (difficulty > 0) {
                                difficulty--;
                                redrawNeeded = 1;
                                animStep = 2;
                                frameIndex = 4 * (difficulty + 1);
                                if (gameMode == 10 && difficulty == 8) {
                                    frameIndex--;
                                }
                                onAction(5);
                            }
                            break;
                        case 4:
                        case 54:
                            // Raising needs room in payoutTable (levels 0 to 8) and a score that
                            // covers the next level's stake; from difficulty 0 the next base is
                            // 20.
                            if (difficulty < payoutTable.length - 1 && score >= payoutTable[difficulty + 1] * power(10, difficulty2)) {
                                difficulty++;
                                redrawNeeded = 1;
                                animStep = 1;
                                // Mode 10 at level 8 takes one frame less: 4 * 9 - 1 = 35.
                                frameIndex = 4 * (difficulty + 1);
                                if (gameMode == 10 && difficulty == 8) {
                                    frameIndex--;
                                }
                                onAction(5);
                            }
                            break;
                        case 5:
                        case 7:
                        case 53:
                            // Pay the stake for the chosen level and start the game
                            if (score >= payoutTable[difficulty] * power(10, difficulty2)) {
                                score -= payoutTable[difficulty] * power(10, difficulty2);
                                chainLen = 1;
                                betSprite = null;
                                clearKeys();
                                changeState((byte) 2);
                                onAction(6);
                            }
                            break;
                        case 6:
                            // Backing out clears betPlaced and returns through state 45 with
                            // pendingState 25 and lastSelection 1.
                            betSprite = null;
                            betPlaced = false;
                            lastSelection = 1;
                            pendingState = 25;
                            changeState((byte) 45);
                            break;
                        case 42:
                            // Key 42 adds 100 to score with no upper bound.
                            score += 100;
                            redrawNeeded = 1;
                            break;
                        default:
                            break;
                    }
                    return;

                case 26:
                    // Reached from the results screen when score fell below 10. Any key wipes
                    // progress back to a score of 100, calls saveState(3), and leaves through
                    // state 45 with pendingState 26.
                    bossSprite = null;
                    blockSprite = null;
                    dialogSprite = null;
                    score = 100;
                    bestSlot = 0;
                    for (int idx = 0; idx < 5; idx++) {
                        scores[idx] = 0;
                    }
                    for (int idx = 1; idx < 4; idx++) {
                        // Slots 1 to 3 are closed again; slot 0 keeps its value.
                        keysHeld[idx] = false;
                        bonusUnlocked[idx] = false;
                    }
                    for (int idx = 0; idx < 4; idx++) {
                        bonusScores[idx] = 0;
                        deathCount[idx] = 0;
                    }
                    betPlaced = false;
                    autoPlayDone = false;
                    for (int idx = 0; idx < 4; idx++) {
                        slotUnlocked[idx] = true;
                    }
                    for (int idx = 0; idx < 4; idx++) {
                        bonusUnlocked[idx] = false;
                    }
                    dealCount = 0;
                    saveState((byte) 3);
                    pendingState = 26;
                    changeState((byte) 45);
                    return;

                case 28:
                    // Any key except 10 frees charSprite and dialogTexts and leaves through state
                    // 45, setting pendingState to 28.
                    if (key != 10) {
                        charSprite = null;
                        dialogTexts = null;
                        pendingState = 28;
                        changeState((byte) 45);
                        return;
                    }
                    break;

                case 30:
                    // State 30 sets animStep to 12 only while it is negative, and only for a mode
                    // whose slotUnlocked entry is set.
                    if (slotUnlocked[gameMode - 9] && animStep < 0 && key != 10) {
                        animStep = 12;
                        return;
                    }
                    break;

                case 33:
                    // Mode 10 stays in state 33 with the cursor on autoTarget until
                    // hasNoAdjacentCard() is true, then ends in state 35. Mode 12 goes to state 43
                    // when canDeal() holds, or to state 35 when canAutoFinish() does. Other modes
                    // return to play, except that with pendingState 31 a true autoMove(true) keeps
                    // the state.
                    chainLen = 1;
                    if (gameMode == 10) {
                        if (!hasNoAdjacentCard()) {
                            targetPile = autoTarget;
                            updateCursorTarget((int) autoTarget);
                            return;
                        }
                        changeState((byte) 35);
                        return;
                    }
                    if (gameMode == 12) {
                        if (canDeal()) {
                            clearKeys();
                            changeState((byte) 43);
                            return;
                        }
                        if (canAutoFinish()) {
                            changeState((byte) 35);
                            return;
                        }
                        break;
                    }
                    if (pendingState == 31) {
                        if (key == 7) {
                            exitRequested = true;
                        }
                        if (!autoMove(true)) {
                            changeState((byte) 2);
                            return;
                        }
                        break;
                    }
                    changeState((byte) 2);
                    return;

                case 34:
                    switch (key) {
                        case 3:
                        case 52:
                            // Slots cycle from 0 to 3 in both directions with wrap-around.
                            if (difficulty2 > 0) {
                                difficulty2--;
                            } else {
                                difficulty2 = 3;
                            }
                            redrawNeeded = 1;
                            break;
                        case 4:
                        case 54:
                            if (difficulty2 < 3) {
                                difficulty2++;
                            } else {
                                difficulty2 = 0;
                            }
                            redrawNeeded = 1;
                            break;
                        case 5:
                        case 7:
                        case 53:
                            // A slot is taken only if it is open in keysHeld and score reaches
                            // power(10, difficulty2 + 1). It then opens the mode picker and
                            // records bestSlot; back returns to entry 1 with option bit 8 set.
                            if (keysHeld[difficulty2] && score >= power(10, difficulty2 + 1)) {
                                hintStep = 1;
                                cursorPosition = 9;
                                loadingMenu.spriteIndex = -1;
                                loadingMenu.frame = 2;
                                loadingMenu.setSequence(0);
                                changeState((byte) 11);
                                bestSlot = difficulty2;
                            }
                            break;
                        case 6:
                            hintStep = 0;
                            optionFlags |= 8;
                            cursorPosition = 1;
                            changeState((byte) 11);
                            break;
                        default:
                            break;
                    }
                    return;

                case 35:
                    // State 35, reached from state 33, acts on any key. The flag-8 flow shows the
                    // results in state 12 and calls computeRoundScore after the state change;
                    // otherwise autoPlayDone is cleared and state 45 follows.
                    if ((optionFlags & 8) != 0) {
                        changeState((byte) 12);
                        computeRoundScore();
                        return;
                    }
                    autoPlayDone = false;
                    changeState((byte) 45);
                    return;

                case 36:
                    switch (key) {
                        case 6:
                            // Key 6 calls saveState(1) and leaves through state 45 with
                            // lastSelection 1. Key 7 restarts through initLevel(true) and state 3.
                            autoPlayDone = false;
                            saveState((byte) 1);
                            lastSelection = 1;
                            changeState((byte) 45);
                            break;
                        case 7:
                            initLevel(true);
                            changeState((byte) 3);
                            break;
                        default:
                            break;
                    }
                    return;

                case 37:
                    switch (key) {
                        case 6:
                            changeState((byte) 11);
                            break;
                        case 7:
                            // Key 7 performs a progress reset like that of state 26, zeroing
                            // scores 0 to 3, then shows state 49.
                            score = 100;
                            bestSlot = 0;
                            for (int idx = 0; idx < 4; idx++) {
                                scores[idx] = 0;
                            }
                            for (int idx = 1; idx < 4; idx++) {
                                keysHeld[idx] = false;
                                bonusUnlocked[idx] = false;
                            }
                            for (int idx = 0; idx < 4; idx++) {
                                bonusScores[idx] = 0;
                                deathCount[idx] = 0;
                            }
                            betPlaced = false;
                            autoPlayDone = false;
                            for (int idx = 0; idx < 4; idx++) {
                                slotUnlocked[idx] = true;
                            }
                            for (int idx = 0; idx < 4; idx++) {
                                bonusUnlocked[idx] = false;
                            }
                            dealCount = 0;
                            saveState((byte) 3);
                            changeState((byte) 49);
                            break;
                        default:
                            break;
                    }
                    return;

                case 38:
                    switch (key) {
                        case 6:
                            changeState((byte) 11);
                            // Key 6 goes back to the menu and repaints at once only when inputMode
                            // is 0; key 7 ends the MIDlet.
                            if (inputMode == 0) {
                                renderFrame();
                            }
                            break;
                        case 7:
                            midlet.destroyApp(false);
                            break;
                        default:
                            break;
                    }
                    return;

                case 39:
                    switch (key) {
                        case 6:
                            changeState((byte) 11);
                            renderFrame();
                            break;
                        case 7:
                            // Key 7 adds one to the bonus count at gameMode - 9. In the flag-8
                            // flow it then moves on to the results with pendingState 2.
                            bonusScores[gameMode - 9]++;
                            if ((optionFlags & 8) != 0) {
                                pendingState = 2;
                                changeState((byte) 12);
                                computeRoundScore();
                            }
                            break;
                        default:
                            break;
                    }
                    return;

                case 40:
                    switch (key) {
                        case 6:
                            // Key 6 calls saveState(1) and starts at the mode picker. Key 7 calls
                            // loadState(9) and continues in state 30 outside the flag-8 flow.
                            autoPlayDone = false;
                            dialogShown = false;
                            saveState((byte) 1);
                            hintStep = 1;
                            cursorPosition = 9;
                            loadingMenu.spriteIndex = -1;
                            loadingMenu.frame = 2;
                            loadingMenu.setSequence(0);
                            changeState((byte) 11);
                            break;
                        case 7:
                            loadState((byte) 9);
                            optionFlags &= ~8;
                            dialogShown = true;
                            changeState((byte) 30);
                            break;
                        default:
                            break;
                    }
                    return;

                case 41:
                    switch (key) {
                        case 3:
                        case 52:
                            // Keys 3/52 and 4/54 cycle hintLevel, wrapping at 0 and at introStep.
                            hintLevel--;
                            if (hintLevel < 0) {
                                hintLevel = (byte) (introStep - 1);
                            }
                            break;
                        case 4:
                        case 54:
                            hintLevel++;
                            if (hintLevel == introStep) {
                                hintLevel = 0;
                            }
                            break;
                        case 6:
                            // Key 6 leaves without swapping: back to play with setScreen(1) and
                            // groupIndex one lower.
                            changeState((byte) 2);
                            setScreen((byte) 1);
                            groupIndex--;
                            break;
                        case 7:
                        case 53:
                        {
                            loadingDone = true;
                            // Swap the waste card with the chosen tableau card
                            byte temp = wastePile[wasteIndex][1];
                            // inventoryMap[hintLevel] & 0xf gives the column and >> 4 the
                            // position. Only field 1 of the two cards is exchanged; their field 0
                            // stays as it was.
                            wastePile[wasteIndex][1] = tableau[inventoryMap[hintLevel] & 0xf][inventoryMap[hintLevel] >> 4][1];
                            tableau[inventoryMap[hintLevel] & 0xf][inventoryMap[hintLevel] >> 4][1] = temp;
                            canMove = true;
                            chainLen = 1;
                            changeState((byte) 2);
                            break;
                        }
                        default:
                            break;
                    }
                    return;

                case 42:
                    if (key != 10) {
                        // Needs two keys when betIndex starts at 0: the first raises it to 1, and
                        // the next sets charState to 1 and opens state 25.
                        if (betIndex < 1) {
                            betIndex++;
                            return;
                        }
                        charState = 1;
                        changeState((byte) 25);
                        return;
                    }
                    break;

                case 43:
                    // Only key 7 leaves state 43, going to state 44. State 44 then returns to the
                    // results on any key except 10, after resetting the clip and dropping
                    // currentSprite.
                    if (key == 7) {
                        clearKeys();
                        changeState((byte) 44);
                        return;
                    }
                    break;

                case 44:
                    if (key != 10) {
                        canvasGraphics.setClip(0, 0, 176, 220);
                        clearKeys();
                        changeState((byte) 12);
                        currentSprite = null;
                        return;
                    }
                    break;

                case 46:
                    if (key != 10) {
                        dialogSprite = null;
                        // Any key except 10 leaves through state 45. pendingState becomes 46 in
                        // the flag-8 flow, which state 56 turns into state 34, and 12 otherwise.
                        if ((optionFlags & 8) != 0) {
                            pendingState = 46;
                        } else {
                            pendingState = 12;
                        }
                        changeState((byte) 45);
                        return;
                    }
                    break;

                case 47:
                    switch (key) {
                        case 6:
                        case 53:
                            // Back returns to entry 31, which opened state 47.
                            hintStep = 4;
                            cursorPosition = 31;
                            changeState((byte) 11);
                            break;
                        default:
                            break;
                    }
                    return;

                case 49:
                    // Only key 7 leaves state 49, returning to entry 23 on page 3.
                    if (key != 10 && key == 7) {
                        hintStep = 3;
                        cursorPosition = 23;
                        changeState((byte) 11);
                        return;
                    }
                    break;

                case 50:
                    switch (key) {
                        case 6:
                            // Key 6 turns option bit 0x10 off; key 7 turns it on and calls
                            // onAction(0). Both continue to state 54.
                            optionFlags &= ~0x10;
                            changeState((byte) 54);
                            break;
                        case 7:
                            optionFlags |= 0x10;
                            changeState((byte) 54);
                            onAction(0);
                            break;
                        default:
                            break;
                    }
                    return;

                case 54:
                    if (key != 10) {
                        // Any key except 10 drops activeSprite and calls System.gc() before
                        // returning to the menu.
                        activeSprite = null;
                        System.gc();
                        changeState((byte) 11);
                        return;
                    }
                    break;

                case 55:
                    switch (key) {
                        case 6:
                            changeState((byte) 11);
                            renderFrame();
                            break;
                        case 7:
                            // Key 7 calls saveState(5) in the flag-8 flow or saveState(9)
                            // otherwise, then leaves through state 45 with pendingState 2 and
                            // lastSelection 0. Key 6 returns to the menu and repaints.
                            if ((optionFlags & 8) != 0) {
                                saveState((byte) 5);
                            } else {
                                saveState((byte) 9);
                            }
                            pendingState = 2;
                            lastSelection = 0;
                            changeState((byte) 45);
                            break;
                        default:
                            break;
                    }
                    return;

                case 56:
                    if (key != 10) {
                        // Any key except 10 ends state 56, going to slot selection when
                        // pendingState is 46 and to the menu otherwise.
                        if (pendingState == 46) {
                            changeState((byte) 34);
                            return;
                        }
                        changeState((byte) 11);
                        return;
                    }
                    break;

                default:
                    break;
            }
        }
    }
}
