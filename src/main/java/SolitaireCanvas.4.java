/*
 * Holds a solitaire board in static fields and advances it by one animation frame per call. The
 * deal routines fill the tableau, stock, foundation and free-cell arrays from random draws. The
 * pick-up, pick-more, put-back and drop routines move cards between piles, and dropCount decides
 * how many held cards a target pile accepts. A pile is addressed by one byte: 0 to columnCount-1
 * are tableau columns, 8, 24, 40 and 56 are foundations, 72 is the stock and 74 to 77 are free
 * cells. Each card slot is a pair with flags at index 0 and the card at index 1, and each frame
 * routine switches on animStep, which counts down by one per call so the highest case runs first.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class SolitaireCanvas extends GameCanvas implements Runnable {
    /**
     * Power of ten applied to every score award: one award is scoreMultipliers[difficulty] times
     * power(10, scoreExponent), added or subtracted as a unit.
     */
    public static byte scoreExponent;
    public static SpriteSheet[] spriteSheets = new SpriteSheet[4];
    public static boolean scoreChanged;
    public static boolean dropPending;
    public static boolean dealing;
    public static boolean dealFaceUp;
    public static SpriteSheet cardSheet;
    public static SpriteSheet iconSheet;
    public static SpriteSheet backSheet;
    public static Animation animation;
    public static byte gameMode;
    public static Graphics graphics;
    public static int[] layoutValues;
    public static byte difficulty;
    /**
     * Indexed by difficulty; with difficulty 2 one award is 5 times the power-of-ten factor.
     */
    public static int[] scoreMultipliers = {3, 4, 5, 6, 8, 10, 13, 16, 20};
    public static byte screenMode;
    /**
     * Cards on each of the four foundations, indexed by suit 0 to 3; the value is also the next
     * free position in foundations[suit].
     */
    public static byte[] foundationCounts;
    /**
     * Cards in each tableau column; the top card sits at row columnCounts[c]-1, so 0 means the
     * column is empty and the top index is -1.
     */
    public static byte[] columnCounts;
    /**
     * One flag per card of the 52-card deck; drawRandomCard clears a flag when that card is dealt
     * and resetBoard sets them all again.
     */
    public static boolean[] cardAvailable;
    /**
     * Four single-slot cells; dropCount reads bit 0 of a cell's flag byte as "occupied" and
     * refuses a drop while it is set.
     */
    public static byte[][] freeCells;
    /**
     * Up to 52 slots; entries 0 to stockCount-1 are in use, and stockIndex selects the entry a
     * pick-up removes and where a returned card is reinserted.
     */
    public static byte[][] stock;
    /**
     * Indexed [column][row][flags or card]; resetBoard clears rows 0 to 20, so every column must
     * have at least 21 row slots.
     */
    public static byte[][][] tableau;
    public static byte columnCount;
    /**
     * Indexed [suit][position][flags or card], with 13 positions per suit.
     */
    public static byte[][][] foundations;
    public static byte[] dealOrder;
    /**
     * Cards being carried. heldCards[0] is the card that sat lowest in its column, is the one
     * matched against the target's top card, and is placed first on a drop.
     */
    public static byte[] heldCards;
    /**
     * Counts empty tableau columns and empty free cells together: emptying either kind increments
     * it and filling either kind decrements it.
     */
    public static byte emptyColumns;
    public static byte stockIndex;
    public static byte stockCount;
    public static int[] columnOffsets;
    public static byte[] columnFlags;
    public static Random random;
    /**
     * Number of cardAvailable flags still true; drawRandomCard uses it as a modulus, so it must
     * stay above zero while cards are drawn.
     */
    public static byte cardsLeft;
    public static int animLength;
    /**
     * Remaining steps of the current animation; every frame routine reads it and then decrements
     * it, and animLength holds the step count it started from.
     */
    public static int animStep;
    /**
     * Pile id that renderFrame is told to redraw; several routines set it just before a redraw and
     * put it back to -1 right after.
     */
    public static byte dirtyPile;
    public static byte scoreDirty;
    public static byte holding;
    public static byte heldCount;
    public static byte hintFlag;
    public static byte sourcePile;
    public static byte cursorPile;
    public static int cursorX;
    public static int cursorY;
    public static int startX;
    public static int startY;
    public static int targetX;
    public static int targetY;
    /**
     * Pile the held cards came from; it stays set until the drop finishes (then -1) so dropCount
     * can accept a return to it.
     */
    public static byte pickedPile;
    public static byte drawOption;
    public static int score;
    public static int stockChanged;
    public static boolean autoFlip;
    public static int scrollOffset;
    public static int boardY;
    public static int marginX;
    public static int rowOffset;
    public static byte[] dataBuffer;
    public static byte[] extraData;
    /**
     * Vertical move per animateDrop frame, read at index 5-animStep: steps 5 to 2 move up by 1,
     * and steps 1 and 0 move down by 1, for a net change of -2.
     */
    public static int[] liftOffsets = {-1, -1, -1, -1, 1, 1};
    /**
     * Vertical move per animatePutBack frame, read at index 2-animStep: 3 at step 2, 3 at step 1
     * and 6 at step 0.
     */
    public static int[] dropOffsets = {3, 3, 6};
    public static String[] textLines = new String[16];
    static short[] shortTable = null;
    static final int[] fadeColors = {3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};

    // Card byte: low nibble is the rank, bit 0x10 the colour, bits 0x30 the suit, bit 0x40 a special flag.
    // Returns how many of the held cards may be dropped on the pile under the cursor.
    public static final byte dropCount() {
        // In mode 10 the stock takes the whole held run; in any other mode it refuses all cards,
        // as shown further down.
        if (cursorPile == 72 && gameMode == 10) {
            return heldCount;
        }
        // A return to the pile the cards came from is always accepted. Ids 8 to 56 here are
        // foundations, where the pick-up subtracted one award, so that award is added back.
        if (cursorPile == pickedPile) {
            if (cursorPile >= 8 && cursorPile <= 56) {
                score += scoreMultipliers[difficulty] * power(10, scoreExponent);
            }
            return heldCount;
        }
        byte count;
        if (cursorPile < columnCount) {
            int top;
            if ((top = columnCounts[cursorPile] - 1) < 0) {
                // In mode 9 an empty column takes a run only when its lead card has rank 13.
                if (gameMode == 9) {
                    if ((heldCards[0] & 0xf) == 13) {
                        count = heldCount;
                    } else {
                        count = 0;
                    }
                } else if (heldCount == emptyColumns + 1) {
                    count = 0;
                } else if ((heldCards[0] & 0xf) == 15 && (heldCards[0] & 0x40) != 0) {
                    count = 0;
                } else {
                    count = heldCount;
                }
            } else if ((heldCards[0] & 0xf) == (tableau[cursorPile][top][1] & 0xf) - 1 && (heldCards[0] & 0x10) != (tableau[cursorPile][top][1] & 0x10)) {
                count = heldCount;
            } else if ((heldCards[0] & 0xf) == 15 && (heldCards[0] & 0x40) != 0 && (tableau[cursorPile][top][1] & 0xf) != 1) {
                heldCards[0] = (byte) ((tableau[cursorPile][top][1] & 0xf) - 1 | ~(tableau[cursorPile][top][1] & 0x10) & 0x10 | 0x40);
                count = 1;
            } else {
                count = 0;
            }
        } else {
            if (cursorPile == 72) {
                return 0;
            }
            // Free cells 74 to 77 take exactly one card, and only while bit 0 of the cell's flag
            // byte is clear.
            if (cursorPile >= 74) {
                if (heldCount > 1) {
                    return 0;
                }
                if ((freeCells[cursorPile - 74][0] & 1) != 0) {
                    return 0;
                }
                return 1;
            }
            // Foundations accept single cards only.
            if (heldCount > 1) {
                return 0;
            }
            // Foundation ids are (suit << 4) + 8, so shifting right by four gives the suit: 8
            // gives 0 and 56 gives 3.
            int suit = cursorPile >> 4;
            int top;
            if ((top = foundationCounts[suit] - 1) < 0) {
                if ((heldCards[0] & 0xf) == 1) {
                    count = heldCount;
                } else {
                    count = 0;
                }
            } else if (heldCards[0] == foundations[suit][top][1] + 1) {
                count = heldCount;
            } else {
                count = 0;
            }
            // Scoring happens here, during the check, not when the card lands, so each call that
            // accepts a foundation drop adds one award and marks the score for redraw.
            if (count > 0) {
                score += scoreMultipliers[difficulty] * power(10, scoreExponent);
                scoreChanged = true;
                scoreDirty = 1;
            }
        }
        return count;
    }

    // Moves the cursor linearly from the start to the target position.
    public static final void moveCursor() {
        // Linear interpolation in integer arithmetic: with animLength 4, start 0 and target 40,
        // steps 4, 3, 2 and 1 give 0, 10, 20 and 30. A zero animLength jumps straight to the
        // target.
        if (animStep > 0 && animLength != 0) {
            cursorX = startX + (animLength - animStep) * (targetX - startX) / animLength;
            cursorY = startY + (animLength - animStep) * (targetY - startY) / animLength;
        } else {
            // The final frame lands exactly on the target and makes the pile under the cursor the
            // source for the next pick-up.
            cursorX = targetX;
            cursorY = targetY;
            sourcePile = cursorPile;
        }
        animStep--;
        renderFrame();
    }

    /**
     * Six frames run from animStep 5 down to 0. Two frames slide the cursor 3 right and 1 up, step
     * 3 lifts the top card of sourcePile into heldCards[0], and the last three frames move the
     * cursor back down and slightly right.
     */
    public static final void animatePickUp() {
        switch (animStep) {
            case 0:
                cursorX++;
                cursorY++;
                renderFrame();
                break;
            case 1:
                cursorX++;
                cursorY++;
                renderFrame();
                break;
            case 2:
                cursorY++;
                renderFrame();
                break;
            case 3:
                if (sourcePile < columnCount) {
                    int top = columnCounts[sourcePile] - 1;
                    heldCards[0] = tableau[sourcePile][top][1];
                    // Taking the row-0 card leaves the column empty, so emptyColumns grows before
                    // the count drops.
                    if (top == 0) {
                        emptyColumns++;
                    }
                    tableau[sourcePile][top][0] = 0;
                    tableau[sourcePile][top][1] = 0;
                    columnCounts[sourcePile]--;
                    // Mode 12 skips the column relayout here, just as it does in every other move
                    // routine.
                    if (gameMode != 12) {
                        layoutColumn((int) sourcePile);
                    }
                } else if (sourcePile >= 74 && sourcePile <= 77) {
                    heldCards[0] = freeCells[sourcePile - 74][1];
                    freeCells[sourcePile - 74][0] = 0;
                    freeCells[sourcePile - 74][1] = 0;
                    emptyColumns++;
                } else if (sourcePile >= 8 && sourcePile < 72) {
                    int suit = (sourcePile & 0x30) >> 4;
                    int top = foundationCounts[suit] - 1;
                    heldCards[0] = foundations[suit][top][1];
                    foundations[suit][top][0] = 0;
                    foundations[suit][top][1] = 0;
                    foundationCounts[suit]--;
                    score -= scoreMultipliers[difficulty] * power(10, scoreExponent);
                    scoreDirty = 1;
                } else {
                    // Any other id is treated as the stock: the card at stockIndex is removed,
                    // later entries slide down one slot to close the gap, and the old last slot is
                    // cleared.
                    heldCards[0] = stock[stockIndex][1];
                    for (int i = stockIndex; i < stockCount - 1; i++) {
                        stock[i][1] = stock[i + 1][1];
                        stock[i][0] = stock[i + 1][0];
                    }
                    stock[stockCount - 1][1] = 0;
                    stock[stockCount - 1][0] = 0;
                    stockCount--;
                    // In mode 10, drawing from the stock costs one award, which is paid back if
                    // the card is returned to pile 72.
                    if (gameMode == 10) {
                        score -= scoreMultipliers[difficulty] * power(10, scoreExponent);
                        scoreDirty = 1;
                    }
                    if (drawOption == 1) {
                        autoFlip = true;
                    } else {
                        autoFlip = false;
                    }
                    updateStock();
                }
                // The origin is recorded for dropCount and animateDrop. heldCount restarts at 1
                // because a pick-up always begins a fresh run, and animatePickMore adds further
                // cards.
                pickedPile = sourcePile;
                dirtyPile = sourcePile;
                cursorY++;
                holding = 1;
                heldCount = 1;
                renderFrame();
                dirtyPile = -1;
                break;
            case 4:
                renderFrame();
                cursorX += 3;
                cursorY--;
                break;
            case 5:
                holding = 0;
                renderFrame();
                cursorX += 3;
                cursorY--;
                break;
            default:
                break;
        }
        animStep--;
    }

    public static final void animateDrop() {
        // animStep must stay between 0 and 5 here, or liftOffsets is indexed out of range.
        cursorY += liftOffsets[5 - animStep];
        switch (animStep) {
            case 0:
                // The last frame ends the move; with pickedPile at -1, no pile counts as the
                // origin any more.
                pickedPile = -1;
                cursorX -= 3;
                renderFrame();
                dirtyPile = -1;
                if (dropPending) {
                    dropPending = false;
                }
                break;
            case 1:
                holding = 1;
                cursorX -= 3;
                renderFrame();
                break;
            case 2:
                // The commit happens at step 2. Filling an empty column lowers emptyColumns, then
                // the held cards are appended in order from heldCards[0], each face up with flag
                // 3.
                if (cursorPile < columnCount) {
                    int top;
                    if ((top = columnCounts[cursorPile] - 1) < 0) {
                        emptyColumns--;
                    }
                    for (int i = 0; i < heldCount; i++) {
                        tableau[cursorPile][top + 1 + i][0] = 3;
                        tableau[cursorPile][top + 1 + i][1] = heldCards[i];
                        columnCounts[cursorPile]++;
                        heldCards[i] = 0;
                    }
                    if (gameMode != 12) {
                        layoutColumn((int) cursorPile);
                        // The cursor is placed at the column's new layout position, less the
                        // current scroll.
                        cursorY = boardY + rowOffset + columnOffsets[cursorPile] - scrollOffset;
                    }
                    playSound(11);
                } else if (cursorPile == 72) {
                    // In mode 10, putting a card back on the stock pays one award.
                    if (gameMode == 10) {
                        setEffect((byte) 0);
                        playSound(9);
                        score += scoreMultipliers[difficulty] * power(10, scoreExponent);
                        scoreChanged = true;
                    }
                    // The card is reinserted at stockIndex. The count grows first, then, walking
                    // down from the new last slot, each entry whose lower neighbour is occupied
                    // moves up one. The loop always ends with slot equal to stockIndex, which
                    // reverses the removal done in animatePickUp.
                    stockCount++;
                    int slot;
                    for (slot = stockCount - 1; slot > stockIndex; slot--) {
                        if ((stock[slot - 1][0] & 1) != 0) {
                            stock[slot][1] = stock[slot - 1][1];
                            stock[slot][0] = stock[slot - 1][0];
                        }
                    }
                    stockChanged = 1;
                    stock[slot][1] = heldCards[0];
                    stock[slot][0] = 3;
                    if (gameMode != 10) {
                        playSound(11);
                    }
                } else if (cursorPile >= 74 && cursorPile <= 77) {
                    freeCells[cursorPile - 74][0] = 3;
                    freeCells[cursorPile - 74][1] = heldCards[0];
                    emptyColumns--;
                    heldCards[0] = 0;
                    playSound(11);
                } else if ((heldCards[0] & 0x40) == 0) {
                    int suit = (heldCards[0] & 0x30) >> 4;
                    byte count = foundationCounts[suit];
                    foundations[suit][count][0] = 3;
                    foundations[suit][count][1] = heldCards[0];
                    foundationCounts[suit]++;
                    if (foundationCounts[suit] < 13) {
                        setEffect((byte) 0);
                    } else {
                        setEffect((byte) 5);
                    }
                    scoreDirty = 1;
                    playSound(9);
                }
                // The held state is cleared before the target pile is redrawn with its new cards.
                dirtyPile = cursorPile;
                heldCount = 0;
                holding = 0;
                renderFrame();
                dirtyPile = -1;
                break;
            case 3:
                renderFrame();
                break;
            case 4:
                cursorX--;
                renderFrame();
                break;
            case 5:
                cursorX--;
                renderFrame();
                break;
            default:
                break;
        }
        animStep--;
    }

    // Takes one more card from the source column on top of the held ones.
    public static final void animatePickMore() {
        dirtyPile = sourcePile;
        switch (animStep) {
            case 0:
                {
                    // Existing held cards move up one index, so the new card, taken from beneath
                    // them in the column, becomes heldCards[0]. heldCards therefore needs room for
                    // heldCount+1 entries.
                    for (int i = heldCount; i > 0; i--) {
                        heldCards[i] = heldCards[i - 1];
                    }
                    int top;
                    // A top index of 0 means the last card is leaving, so the column now counts as
                    // empty.
                    if ((top = columnCounts[sourcePile] - 1) == 0) {
                        emptyColumns++;
                    }
                    heldCards[0] = tableau[sourcePile][top][1];
                    tableau[sourcePile][top][0] = 0;
                    tableau[sourcePile][top][1] = 0;
                    columnCounts[sourcePile]--;
                    if (gameMode != 12) {
                        layoutColumn((int) sourcePile);
                    }
                    heldCount++;
                    holding = 1;
                    dirtyPile = sourcePile;
                    renderFrame();
                    if (hintFlag == 1) {
                        hintFlag = 0;
                    }
                    break;
                }
            case 1:
                // Steps 2 and 1 run before step 0. Each redraws and then paints the lead card 10
                // left and 4 up from the cursor; together they move the cursor 8 right and 4 up.
                cursorX -= 5;
                renderFrame();
                drawCard((byte) (heldCards[0] - 1), cursorX - 10, cursorY - 4, false);
                break;
            case 2:
                cursorX += 13;
                cursorY -= 4;
                renderFrame();
                drawCard((byte) (heldCards[0] - 1), cursorX - 10, cursorY - 4, false);
                break;
            default:
                break;
        }
        animStep--;
    }

    // Puts the top held card back on the source column.
    public static final void animatePutBack() {
        // Vertical motion per frame: a column whose flag is 0 moves down by dropOffsets, otherwise
        // the cursor moves up by 2.
        if (columnFlags[cursorPile] == 0) {
            cursorY += dropOffsets[2 - animStep];
        } else {
            cursorY -= 2;
        }
        // The post-decrement means the switch sees the old step value, so only the call made with
        // animStep 0 changes the board.
        switch (animStep--) {
            case 0:
                {
                    holding = 1;
                    int top;
                    // Refilling an empty column lowers emptyColumns.
                    if ((top = columnCounts[sourcePile] - 1) < 0) {
                        emptyColumns--;
                    }
                    tableau[sourcePile][top + 1][1] = heldCards[0];
                    tableau[sourcePile][top + 1][0] = 3;
                    columnCounts[sourcePile]++;
                    if (gameMode != 12) {
                        layoutColumn((int) sourcePile);
                    }
                    // The remaining held cards shift down one index. The loop reads
                    // heldCards[heldCount], so the array must have one entry beyond the run.
                    for (int i = 0; i < heldCount; i++) {
                        heldCards[i] = heldCards[i + 1];
                    }
                    heldCount--;
                    dirtyPile = sourcePile;
                    cursorY += 10;
                    renderFrame();
                    dirtyPile = -1;
                    break;
                }
            default:
                break;
        }
    }

    public static final void animateBlink() {
        // holding is the inverse of bit 1 of animStep: steps 5 and 4 give 1, steps 3 and 2 give 0,
        // and steps 1 and 0 give 1, so the held cards show or hide in pairs of frames.
        holding = (byte) (1 - (animStep >> 1 & 1));
        renderFrame();
        animStep--;
    }

    /**
     * Restores the full deck and clears every pile slot and the deal order. The deal routines call
     * it at their first, highest-numbered step.
     */
    public static final void resetBoard() {
        for (int i = 0; i < 52; i++) {
            cardAvailable[i] = true;
        }
        // A new time-seeded generator is made for each deal. The deal routines set random to null
        // once their last card is drawn, so drawRandomCard works only between this call and that
        // point.
        random = new Random(System.currentTimeMillis());
        cardsLeft = 52;
        for (int i = 0; i < columnCount; i++) {
            for (int j = 0; j < 21; j++) {
                tableau[i][j][1] = 0;
                tableau[i][j][0] = 0;
            }
        }
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 13; j++) {
                foundations[i][j][1] = 0;
                foundations[i][j][0] = 0;
            }
        }
        for (int i = 0; i < 52; i++) {
            stock[i][1] = 0;
            stock[i][0] = 0;
        }
        for (int i = 0; i < 4; i++) {
            freeCells[i][1] = 0;
            freeCells[i][0] = 0;
        }
        for (int i = 0; i < 52; i++) {
            dealOrder[i] = 0;
        }
    }

    // Deals one step of the eight-column layout: all 52 cards face up, then redraws the cells.
    public static final void dealFreeCell() {
        // Expects animLength 60. Step 60 resets the board, and steps 59 to 8 each place one card
        // row by row; for example, step 59 fills column 0 row 0 and step 52 fills column 7 row 0.
        // Rows 0 to 5 receive eight cards and row 6 only four, 52 in all.
        switch (animStep) {
            case 0:
            case 1:
            case 2:
            case 3:
                // Steps 3 to 0 only redraw the foundations: ((60-3-57) << 4) + 8 gives 8, then 24,
                // 40 and 56.
                dirtyPile = (byte) ((animLength - animStep - 57 << 4) + 8);
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                // Steps 7 to 4 redraw free cells 74 to 77; the generator is dropped because all 52
                // cards are already dealt.
                dirtyPile = (byte) (animLength - animStep - 53 + 74);
                random = null;
                break;
            case 8:
            case 9:
            case 10:
            case 11:
                // Each card is written at a fixed row and the column count is incremented, so the
                // counts must start at zero for the rows and counts to agree.
                tableau[animLength - animStep - 49][6][0] = 3;
                tableau[animLength - animStep - 49][6][1] = deckCards[drawRandomCard()];
                columnCounts[animLength - animStep - 49]++;
                dirtyPile = (byte) (animLength - animStep - 49);
                break;
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                tableau[animLength - animStep - 41][5][0] = 3;
                tableau[animLength - animStep - 41][5][1] = deckCards[drawRandomCard()];
                columnCounts[animLength - animStep - 41]++;
                dirtyPile = (byte) (animLength - animStep - 41);
                break;
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
                tableau[animLength - animStep - 33][4][0] = 3;
                tableau[animLength - animStep - 33][4][1] = deckCards[drawRandomCard()];
                columnCounts[animLength - animStep - 33]++;
                dirtyPile = (byte) (animLength - animStep - 33);
                break;
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
                tableau[animLength - animStep - 25][3][0] = 3;
                tableau[animLength - animStep - 25][3][1] = deckCards[drawRandomCard()];
                columnCounts[animLength - animStep - 25]++;
                dirtyPile = (byte) (animLength - animStep - 25);
                break;
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
                tableau[animLength - animStep - 17][2][0] = 3;
                tableau[animLength - animStep - 17][2][1] = deckCards[drawRandomCard()];
                columnCounts[animLength - animStep - 17]++;
                dirtyPile = (byte) (animLength - animStep - 17);
                break;
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
                tableau[animLength - animStep - 9][1][0] = 3;
                tableau[animLength - animStep - 9][1][1] = deckCards[drawRandomCard()];
                columnCounts[animLength - animStep - 9]++;
                dirtyPile = (byte) (animLength - animStep - 9);
                break;
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
                tableau[animLength - animStep - 1][0][0] = 3;
                tableau[animLength - animStep - 1][0][1] = deckCards[drawRandomCard()];
                columnCounts[animLength - animStep - 1]++;
                dirtyPile = (byte) (animLength - animStep - 1);
                break;
            case 60:
                resetBoard();
                holding = 0;
                break;
            default:
                break;
        }
        renderFrame();
        animStep--;
    }

    // Deals one step of the seven-column layout with five face-up rows and a 17-card stock.
    public static final void dealWithStock() {
        // Expects animLength 40. Step 40 resets the board, and steps 39 to 5 deal five face-up
        // rows across seven columns; for example, step 39 fills column 0 row 0 and step 33 fills
        // column 6 row 0. Step 2 fills the stock and step 1 ends dealing, while steps 4, 3 and 0
        // only redraw.
        switch (animStep) {
            case 1:
                dirtyPile = 72;
                dealing = false;
                break;
            case 2:
                // The 35 tableau cards leave 17 for the stock, all with flag 1; stockIndex is set
                // one past the last entry.
                stockCount = 17;
                stockIndex = 17;
                for (int i = 0; i < stockCount; i++) {
                    stock[i][1] = deckCards[drawRandomCard()];
                    stock[i][0] = 1;
                }
                random = null;
                dirtyPile = 72;
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                tableau[animLength - animStep - 29][4][0] = 3;
                tableau[animLength - animStep - 29][4][1] = deckCards[drawRandomCard()];
                columnCounts[animLength - animStep - 29]++;
                dirtyPile = (byte) (animLength - animStep - 29);
                break;
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                tableau[animLength - animStep - 22][3][0] = 3;
                tableau[animLength - animStep - 22][3][1] = deckCards[drawRandomCard()];
                columnCounts[animLength - animStep - 22]++;
                dirtyPile = (byte) (animLength - animStep - 22);
                break;
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
                tableau[animLength - animStep - 15][2][0] = 3;
                tableau[animLength - animStep - 15][2][1] = deckCards[drawRandomCard()];
                columnCounts[animLength - animStep - 15]++;
                dirtyPile = (byte) (animLength - animStep - 15);
                break;
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
                tableau[animLength - animStep - 8][1][0] = 3;
                tableau[animLength - animStep - 8][1][1] = deckCards[drawRandomCard()];
                columnCounts[animLength - animStep - 8]++;
                dirtyPile = (byte) (animLength - animStep - 8);
                break;
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
                tableau[animLength - animStep - 1][0][0] = 3;
                tableau[animLength - animStep - 1][0][1] = deckCards[drawRandomCard()];
                columnCounts[animLength - animStep - 1]++;
                dirtyPile = (byte) (animLength - animStep - 1);
                break;
            case 40:
                resetBoard();
                holding = 0;
                break;
            default:
                break;
        }
        renderFrame();
        animStep--;
    }

    // Deals one step of the seven-column layout with face-down cards and a 24-card stock.
    public static final void dealKlondike() {
        // Expects animLength 40. Step 40 resets the board and places the single card of column 0.
        // Steps 39 to 13 build columns 1 to 6 so that column c holds c+1 cards with flag 1. Step
        // 12 fills the stock, steps 11 to 5 turn each column's top card face up, and steps 4 to 0
        // redraw the stock and foundations.
        switch (animStep) {
            case 0:
            case 1:
            case 2:
            case 3:
                dirtyPile = (byte) ((animLength - animStep - 37 << 4) + 8);
                break;
            case 4:
                dirtyPile = 72;
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                // Column c's top card sits at row c, so ORing 2 into that slot's flags turns it
                // face up; step 11 handles column 0 and step 5 handles column 6.
                tableau[animLength - animStep - 29][animLength - animStep - 29][0] |= 2;
                dirtyPile = (byte) (animLength - animStep - 29);
                break;
            case 12:
                // With 28 cards on the tableau, the remaining 24 fill the stock face down with
                // flag 1.
                for (int i = 0; i < 24; i++) {
                    stock[i][1] = deckCards[drawRandomCard()];
                    stock[i][0] = 1;
                }
                random = null;
                dirtyPile = 72;
                break;
            case 13:
                tableau[6][6][0] = 1;
                tableau[6][6][1] = deckCards[drawRandomCard()];
                columnCounts[6]++;
                dirtyPile = 6;
                break;
            case 14:
            case 15:
                tableau[animLength - animStep - 20][5][0] = 1;
                tableau[animLength - animStep - 20][5][1] = deckCards[drawRandomCard()];
                columnCounts[animLength - animStep - 20]++;
                dirtyPile = (byte) (animLength - animStep - 20);
                break;
            case 16:
            case 17:
            case 18:
                tableau[animLength - animStep - 18][4][0] = 1;
                tableau[animLength - animStep - 18][4][1] = deckCards[drawRandomCard()];
                columnCounts[animLength - animStep - 18]++;
                dirtyPile = (byte) (animLength - animStep - 18);
                break;
            case 19:
            case 20:
            case 21:
            case 22:
                tableau[animLength - animStep - 15][3][0] = 1;
                tableau[animLength - animStep - 15][3][1] = deckCards[drawRandomCard()];
                columnCounts[animLength - animStep - 15]++;
                dirtyPile = (byte) (animLength - animStep - 15);
                break;
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
                tableau[animLength - animStep - 11][2][0] = 1;
                tableau[animLength - animStep - 11][2][1] = deckCards[drawRandomCard()];
                columnCounts[animLength - animStep - 11]++;
                dirtyPile = (byte) (animLength - animStep - 11);
                break;
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
                tableau[animLength - animStep - 6][1][0] = 1;
                tableau[animLength - animStep - 6][1][1] = deckCards[drawRandomCard()];
                columnCounts[animLength - animStep - 6]++;
                dirtyPile = (byte) (animLength - animStep - 6);
                break;
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
                // The column index here is animLength - animStep with no offset, so step 39 is
                // column 1 and step 34 is column 6.
                tableau[animLength - animStep][0][0] = 1;
                tableau[animLength - animStep][0][1] = deckCards[drawRandomCard()];
                columnCounts[animLength - animStep]++;
                dirtyPile = (byte) (animLength - animStep);
                break;
            case 40:
                resetBoard();
                tableau[0][0][0] = 1;
                tableau[0][0][1] = deckCards[drawRandomCard()];
                columnCounts[0]++;
                dirtyPile = 0;
                holding = 0;
                break;
            default:
                break;
        }
        renderFrame();
        animStep--;
    }

    // Deals one step of the seven-column layout with all tableau cards face up and a 24-card stock.
    public static final void dealOpen() {
        // Expects animLength 40. Cards go out along diagonals where row plus column is constant,
        // all face up with flag 3. Column c ends with 7-c cards, 28 in all, and steps 11 to 0 only
        // redraw.
        switch (animStep) {
            case 12:
                // Of the 24 stock cards, only the first gets flag 1; the rest get flag 3.
                stock[0][1] = deckCards[drawRandomCard()];
                stock[0][0] = 1;
                for (int i = 1; i < 24; i++) {
                    stock[i][1] = deckCards[drawRandomCard()];
                    stock[i][0] = 3;
                }
                random = null;
                dirtyPile = 72;
                break;
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                // With animLength 40, step 19 fills column 0 row 6 and step 13 fills column 6 row
                // 0.
                tableau[animLength - animStep - 21][animStep - 13][0] = 3;
                tableau[animLength - animStep - 21][animStep - 13][1] = deckCards[drawRandomCard()];
                columnCounts[animLength - animStep - 21]++;
                dirtyPile = (byte) (animLength - animStep - 21);
                dealFaceUp = true;
                break;
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
                tableau[animLength - animStep - 15][animStep - 20][0] = 3;
                tableau[animLength - animStep - 15][animStep - 20][1] = deckCards[drawRandomCard()];
                columnCounts[animLength - animStep - 15]++;
                dirtyPile = (byte) (animLength - animStep - 15);
                dealFaceUp = true;
                break;
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
                tableau[animLength - animStep - 10][animStep - 26][0] = 3;
                tableau[animLength - animStep - 10][animStep - 26][1] = deckCards[drawRandomCard()];
                columnCounts[animLength - animStep - 10]++;
                dirtyPile = (byte) (animLength - animStep - 10);
                dealFaceUp = true;
                break;
            case 31:
            case 32:
            case 33:
            case 34:
                tableau[animLength - animStep - 6][animStep - 31][0] = 3;
                tableau[animLength - animStep - 6][animStep - 31][1] = deckCards[drawRandomCard()];
                columnCounts[animLength - animStep - 6]++;
                dirtyPile = (byte) (animLength - animStep - 6);
                dealFaceUp = true;
                break;
            case 35:
            case 36:
            case 37:
                tableau[animLength - animStep - 3][animStep - 35][0] = 3;
                tableau[animLength - animStep - 3][animStep - 35][1] = deckCards[drawRandomCard()];
                columnCounts[animLength - animStep - 3]++;
                dirtyPile = (byte) (animLength - animStep - 3);
                dealFaceUp = true;
                break;
            case 38:
            case 39:
                tableau[animLength - animStep - 1][animStep - 38][0] = 3;
                tableau[animLength - animStep - 1][animStep - 38][1] = deckCards[drawRandomCard()];
                columnCounts[animLength - animStep - 1]++;
                dirtyPile = (byte) (animLength - animStep - 1);
                dealFaceUp = true;
                break;
            case 40:
                resetBoard();
                tableau[0][0][0] = 3;
                tableau[0][0][1] = deckCards[drawRandomCard()];
                columnCounts[0]++;
                dirtyPile = 0;
                holding = 0;
                dealFaceUp = true;
                break;
            default:
                break;
        }
        renderFrame();
        animStep--;
    }

    // Picks a random card that has not been dealt yet and marks it as used.
    public static final int drawRandomCard() {
        // Takes the r-th still-available card, where r is |nextInt| mod cardsLeft. For example,
        // with cardsLeft 3 and cards 4, 9 and 20 left, r = 1 skips card 4 and returns 9. cardsLeft
        // must be positive and random non-null, and the caller uses the returned index into
        // deckCards.
        int remaining = Math.abs(random.nextInt()) % cardsLeft;
        for (int i = 0; i < 52; i++) {
            if (cardAvailable[i] && --remaining < 0) {
                cardAvailable[i] = false;
                cardsLeft--;
                return i;
            }
        }
        // This is reached only if fewer cardAvailable flags are true than cardsLeft claims.
        return -1;
    }
}
