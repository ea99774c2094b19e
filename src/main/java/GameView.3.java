/*
 * Runs a card solitaire board kept entirely in static fields: tableau columns, four foundations, a
 * stock list and four free cells. Each pile has an id: 0 to columnCount-1 for columns, 8, 24, 40
 * and 56 for foundations, 72 for the stock, and 74 to 77 for free cells. Every animated action
 * advances one step per call while animState counts down, and redraws through syncCursor and
 * moveTarget. A move picks up cards with finishMove, may grow or shrink the held run with
 * animateFlip and commitMove, and glides with interpolateMove until cursor equals dropStep.
 * peekCardValue reports how many held cards dropStep accepts, reverseMove lands them, and three
 * deal methods fill the board from shuffledDeck after resetBoard.
 */
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas implements Runnable {

    public static Image cardSheet;
    public static boolean animating2;
    public static boolean[] keyHeld = new boolean[5];
    public static byte selectedSlot;

    // Color table
    public static int[] colorTable2 = {0x29e00, 0x9e0000, 0x9e8100, 0x379e};

    public static boolean compactMode;
    public static boolean bonusPending;
    public static boolean fading;
    public static boolean dirty;
    public static boolean interrupted;
    public static boolean flipped2;
    public static boolean isDirtyPile;
    public static boolean inGameMenu;
    public static boolean blinkState;
    public static Pile casinoBkgSprite;
    public static Pile buttonSprite;
    public static Pile buttonIcon;
    public static Pile cursorSprite;
    public static byte rowsToGenerate;
    public static byte chipIndex;
    /**
     * Indexed by chipIndex; the entry times power(10, selectedSlot) is added to balance when a
     * card reaches a foundation, and taken back when one leaves it.
     */
    public static int[] baseCosts;
    public static byte[] shuffledDeck;
    /**
     * Move log rows of {from, to, flag}, written at moveIndex before advanceTurn(). drawStock
     * writes 72,72 with flag 0 for a draw and 1 for a stock reset. When compactMode is set, no row
     * is written.
     */
    public static byte[][] bonusRules;
    public static byte moveIndex;
    /**
     * Number of cards on each foundation; foundation pile id 8, 24, 40 or 56 maps to index id >>
     * 4.
     */
    public static byte[] foundationCounts;
    /**
     * Number of cards in each tableau column; the top card sits at slot columnSizes[c] - 1, so -1
     * there means the column is empty.
     */
    public static byte[] columnSizes;
    public static boolean[] cardAvailable;
    /**
     * Free cells for pile ids 74 to 77 as {status, card}; status bit 1 marks an occupied cell.
     */
    public static byte[][] freeCells;
    /**
     * Stock entries 0..wasteCount-1 as {status, card}; status bit 2 marks a face-up card, and the
     * entry at currentLevel is the one finishMove takes.
     */
    public static byte[][] cells;
    /**
     * Indexed [column][slot][0 status, 1 card]. Card bytes keep rank 1..13 in the low four bits
     * and the suit in bits 4-5, and bit 16 must differ between stacked tableau cards.
     */
    public static byte[][][] tableau;
    public static byte columnCount;
    /**
     * Foundation piles as [foundation][slot][status, card], with 13 slots each.
     */
    public static byte[][][] cardSequences;
    public static byte[] wasteCards;

    // Cards currently held by the cursor
    public static byte[] heldCard;
    /**
     * Counts empty tableau columns plus empty free cells. It rises when a column's last card or a
     * free cell's card is taken, and falls when one is filled.
     */
    public static byte emptyColumns;
    /**
     * Index into cells of the card the stock offers; when it is below 1, drawStock can only reset
     * the stock.
     */
    public static byte currentLevel;
    public static byte wasteCount;
    public static int[] bestScores3;
    public static byte[] blockedCells;
    public static Random random;
    public static byte markCount;
    /**
     * Total step count of the running animation; the move and deal formulas use menuLength -
     * animState as the number of steps already taken.
     */
    public static int menuLength;

    // Countdown for timed operations
    public static int animState;
    public static byte fadeStep2;

    // Pile redrawn by syncCursor(), -1 for none
    public static byte moveTarget;
    public static byte animPhase;
    /**
     * Set to 1 while cards are held and 0 after a drop; toggleBlink alternates it.
     */
    public static byte drawState;

    // Number of held cards
    public static byte dirtyFlag;
    public static byte destPile;
    public static byte cursor;

    // Destination pile of the current move
    public static byte dropStep;
    public static int cursorX;
    public static int cursorY;
    public static int fromX;
    public static int fromY;
    public static int cameraX;
    public static int cameraY;

    // Pile the held cards were taken from, -1 for none
    public static byte anchorCell;
    public static byte ammoStep;
    public static int balance;
    public static byte groundId;
    public static byte gridFlags;
    public static int wagerAmount;
    public static boolean autoMove;
    public static int cardHeight;
    public static int tableauY;
    public static int gridY;
    /**
     * Per-step vertical offsets for reverseMove, read at index 5 - animState, so at least six
     * entries are needed.
     */
    public static int[] dirY;
    /**
     * Vertical offsets that commitMove adds to cursorY at index 2 - animState, for indexes 0..2,
     * when the drop pile is not blocked.
     */
    public static int[] dirX;

    /**
     * Plays the draw sound, then either logs a draw and applies state 4, or resets the stock with
     * state 5 where the mode allows it. It always clears fadeStep2.
     */
    public static final void drawStock() {
        playSound(7);
        int selectedCard;
        // selectedCard is the last stock entry; with an empty stock (wasteCount 0) only the sound
        // and the fadeStep2 reset happen.
        if ((selectedCard = wasteCount - 1) > -1) {
            // While currentLevel is above zero, the result is the same whether the last entry is
            // face-down or not: log a draw and apply state 4.
            if ((cells[selectedCard][0] & 2) == 0 && currentLevel > 0)
            {
                if (!compactMode) {
                    bonusRules[moveIndex][0] = 72;
                    bonusRules[moveIndex][1] = 72;
                    bonusRules[moveIndex][2] = 0;

                    advanceTurn();
                }
                applyStateChange((byte) 4);
            } else if (currentLevel < 1)

            {
                // && binds tighter than ||, so this reads rowsToGenerate == 10 || (rowsToGenerate
                // == 13 && groundId < 2). In mode 13, groundId counts resets, which allows two of
                // them (groundId 0 and 1).
                if (rowsToGenerate == 10 || rowsToGenerate == 13 && groundId < 2) // reset stock
                {
                    if (!compactMode) {
                        bonusRules[moveIndex][0] = 72;
                        bonusRules[moveIndex][1] = 72;
                        bonusRules[moveIndex][2] = 1;
                        advanceTurn();

                    }
                    applyStateChange((byte) 5);
                    groundId++;
                }
            } else {

                if (!compactMode) {
                    bonusRules[moveIndex][0] = 72;
                    bonusRules[moveIndex][1] = 72;
                    bonusRules[moveIndex][2] = 0;
                    advanceTurn();
                }
                applyStateChange((byte) 4);
            }
        }
        fadeStep2 = 0;
    }

    /**
     * Returns how many held cards (dirtyFlag) may be dropped on dropStep, or 0 if the drop is
     * refused. Drops on a foundation also credit balance.
     */
    public static final byte peekCardValue() {
        // In mode 11 the held card may always go back to the stock.
        if (dropStep == 72 && rowsToGenerate == 11) {
            return dirtyFlag;
        }
        // A drop back on the source pile is always allowed. If that source was a foundation, the
        // amount finishMove subtracted on pickup is added back.
        if (dropStep == anchorCell) {
            if (dropStep >= 8 && dropStep <= 56) {
                balance += baseCosts[chipIndex] * power(10, selectedSlot);
            }
            return dirtyFlag;
        }
        byte ret;
        if (dropStep < columnCount) {
            int openSlot;
            if ((openSlot = columnSizes[dropStep] - 1) < 0) // empty column
            {
                if (rowsToGenerate == 10) {
                    if ((heldCard[0] & 15) == 13) {
                        ret = dirtyFlag;
                    } else {
                        ret = 0;
                    }
                } else {
                    // Example: with emptyColumns 1, a two-card run (dirtyFlag 2) is refused here,
                    // while a single card is accepted.
                    if (dirtyFlag != emptyColumns + 1) // valid move
                    {
                        ret = dirtyFlag;
                    } else {
                        ret = 0;
                    }
                }
            }
            else if ((heldCard[0] & 15) == (tableau[dropStep][openSlot][1] & 15) - 1 && (heldCard[0] & 16) != (tableau[dropStep][openSlot][1] & 16))
             {
                ret = dirtyFlag; //valid move
            } else {
                ret = 0;
            }
        } // invalid move
        else if (dropStep == 72) // stock
        {
            ret = 0; //invalid move
        } else if (dropStep >= 74) // free cell
        {
            // A free cell takes a single card, and only when the cell is empty; the result is then
            // 1, not dirtyFlag.
            if (dirtyFlag > 1) {
                ret = 0;
            }
            else if ((freeCells[dropStep - 74][0] & 1) != 0) {
                ret = 0;
            } // if free cell has card
            else {
                ret = 1;
            }
        }
        else // foundation
        {
            if (dirtyFlag > 1) {
                ret = 0;
            }
            else {
                int openSlot;
                // The foundation index is the pile id shifted right by 4, e.g. 40 >> 4 = 2.
                int openSlot2 = dropStep >> 4;
                if ((openSlot = foundationCounts[openSlot2] - 1) < 0) // empty foundation
                {
                    if ((heldCard[0] & 15) == 1) {
                        ret = dirtyFlag;
                    } else {
                        ret = 0;
                    }
                } // only an ace starts a foundation
                else if (heldCard[0] == cardSequences[openSlot2][openSlot][1] + 1) {
                    ret = dirtyFlag;
                } else {
                    ret = 0;
                }
            }
            if (ret > 0) {
                balance += baseCosts[chipIndex] * power(10, selectedSlot);
                bonusPending = true;
                animPhase = 1;
            }
        }
        return ret;
    }

    /**
     * Moves the cursor in a straight line from (fromX, fromY) to (cameraX, cameraY). After k =
     * menuLength - animState steps it is k/menuLength of the way; e.g. menuLength 8 with animState
     * 6 gives one quarter.
     */
    public static final void interpolateMove() {
        if (animState > 0 && menuLength != 0) {
            cursorX = fromX + (menuLength - animState) * (cameraX - fromX) / menuLength;
            cursorY = fromY + (menuLength - animState) * (cameraY - fromY) / menuLength;
        } else {
            cursorX = cameraX;
            cursorY = cameraY;
            cursor = dropStep;
        }
        --animState;
        syncCursor();
    }

    /**
     * Pickup animation, one step per call as animState falls from 5 to 0. Step 3 takes the top
     * card of pile cursor into heldCard[0]; the other steps only nudge the cursor and redraw.
     */
    public static final void finishMove() {
        switch (animState) {
            case 5:
                drawState = 0;
                syncCursor();
                cursorX += 3;
                cursorY -= 1;
                break;
            case 4:
                syncCursor();
                cursorX += 3;
                cursorY -= 1;
                break;
            case 3:
                if (cursor < columnCount) // pop card
                {
                    int openSlot = columnSizes[cursor] - 1;
                    heldCard[0] = tableau[cursor][openSlot][1];
                    // Taking a column's last card adds one empty space.
                    if (openSlot == 0) {
                        ++emptyColumns;
                    }
                    blah:
                    {
                        tableau[cursor][openSlot][0] = 0;
                        tableau[cursor][openSlot][1] = 0;
                        --columnSizes[cursor];
                        // Mode 13 skips layoutColumn for the column.
                        if (rowsToGenerate == 13) {
                            break blah;
                        }
                        layoutColumn(cursor);
                    }
                }
                else if (cursor >= 74 && cursor <= 77) // free cell
                {
                    heldCard[0] = freeCells[cursor - 74][1];
                    freeCells[cursor - 74][0] = 0;
                    freeCells[cursor - 74][1] = 0;
                    ++emptyColumns;
                } else if (cursor >= 8 && cursor < 72) // remove card from foundation
                {
                    // (cursor & 48) >> 4 maps pile ids 8, 24, 40 and 56 to foundations 0 to 3.
                    int openSlot2 = (cursor & 48) >> 4;
                    int openSlot = foundationCounts[openSlot2] - 1;
                    heldCard[0] = cardSequences[openSlot2][openSlot][1];
                    cardSequences[openSlot2][openSlot][0] = 0;
                    cardSequences[openSlot2][openSlot][1] = 0;
                    --foundationCounts[openSlot2];
                    // Leaving a foundation takes back the reward that peekCardValue credited when
                    // the card arrived.
                    balance -= baseCosts[chipIndex] * power(10, selectedSlot);
                    animPhase = 1;
                } else // stock
                {
                    heldCard[0] = cells[currentLevel][1];
                    byte selectedCard;
                    // Closes the gap: entries above currentLevel shift down by one, and the last
                    // slot is cleared.
                    for (int i = selectedCard = currentLevel; i < wasteCount - 1; ++i) {
                        cells[i][1] = cells[i + 1][1];
                        cells[i][0] = cells[i + 1][0];
                    }
                    cells[wasteCount - 1][1] = 0;
                    cells[wasteCount - 1][0] = 0;
                    --wasteCount;
                    if (rowsToGenerate == 11)
                    {
                        balance -= baseCosts[chipIndex] * power(10, selectedSlot);
                        animPhase = 1;
                    }
                    if (ammoStep == 1)
                    {
                        autoMove = true;
                    } else {
                        autoMove = false;
                    }
                    tickTimer();
                }
                // anchorCell records the source so peekCardValue allows a return. moveTarget is
                // set only around this one syncCursor call so the source pile redraws, then goes
                // back to -1.
                anchorCell = cursor;
                moveTarget = cursor;
                ++cursorY;
                drawState = 1;
                // A pickup always starts with exactly one held card; animateFlip adds more.
                dirtyFlag = 1;
                syncCursor();
                moveTarget = -1;
                break;
            case 2:
                ++cursorY;
                syncCursor();
                break;
            case 1:
                ++cursorX;
                ++cursorY;
                syncCursor();
                break;
            case 0:
                ++cursorX;
                ++cursorY;
                syncCursor();
                break;
        }
        --animState;
    }

    /**
     * Drop animation, one step per call as animState falls from 5 to 0. Step 2 moves the held
     * cards onto dropStep, and step 0 ends the move by clearing anchorCell.
     */
    public static final void reverseMove() {
        // Over the six steps this reads dirY[0] through dirY[5] in turn.
        cursorY += dirY[5 - animState];
        switch (animState) {
            case 5:
                --cursorX;
                syncCursor();
                break;
            case 4:
                --cursorX;
                syncCursor();
                break;
            case 3:
                syncCursor();
                break;
            case 2:
                if (dropStep < columnCount) // push held cards into the column
                {
                    int openSlot;
                    if ((openSlot = columnSizes[dropStep] - 1) < 0) {
                        --emptyColumns;
                    }
                    // heldCard[0] goes in first so it lies under the rest of the run, matching the
                    // order in which animateFlip builds the run.
                    for (int i = 0; i < dirtyFlag; ++i) {
                        tableau[dropStep][openSlot + 1 + i][0] = 3;
                        tableau[dropStep][openSlot + 1 + i][1] = heldCard[i];
                        ++columnSizes[dropStep];
                        heldCard[i] = 0;
                    }
                    if (rowsToGenerate != 13) {
                        layoutColumn(dropStep);
                        // Places the cursor one cardHeight above the bottom edge given by the
                        // column's bestScores3 entry.
                        cursorY = tableauY + gridY + bestScores3[dropStep] - cardHeight;
                    }
                    playSound(9);
                } else if (dropStep == 72) // push card to stock
                {
                    if (rowsToGenerate == 11) {
                        setButtonMode((byte) 0);
                        playSound(8);
                        balance += baseCosts[chipIndex] * power(10, selectedSlot);
                        bonusPending = true;
                    }
                    ++wasteCount;
                    int openSlot;
                    // Shifts occupied entries up one, from the end down to currentLevel, so the
                    // loop exits with openSlot == currentLevel. Example: wasteCount 5 after the
                    // increment and currentLevel 2 moves entries 3 and 2 to 4 and 3, and the card
                    // lands at 2.
                    for (openSlot = wasteCount - 1; openSlot > currentLevel; --openSlot) {
                        if ((cells[openSlot - 1][0] & 1) != 0) {
                            cells[openSlot][1] = cells[openSlot - 1][1];
                            cells[openSlot][0] = cells[openSlot - 1][0];
                        }
                    }
                    wagerAmount = 1;
                    cells[openSlot][1] = heldCard[0];
                    cells[openSlot][0] = 3;
                    playSound(9);
                } else if (dropStep >= 74 && dropStep <= 77) {
                    freeCells[dropStep - 74][0] = 3;
                    freeCells[dropStep - 74][1] = heldCard[0];
                    --emptyColumns;
                    heldCard[0] = 0;
                    playSound(9);
                } else // push card to foundation
                {
                    // The foundation is chosen from the card's own suit bits, not from dropStep.
                    int openSlot3 = (heldCard[0] & 48) >> 4;
                    byte openSlot2 = foundationCounts[openSlot3];
                    cardSequences[openSlot3][openSlot2][0] = 3;
                    cardSequences[openSlot3][openSlot2][1] = heldCard[0];
                    ++foundationCounts[openSlot3];
                    // The thirteenth card completes the foundation and selects button mode 5
                    // instead of 0.
                    if (foundationCounts[openSlot3] < 13) // foundation not complete yet
                    {
                        setButtonMode((byte) 0);
                    } else {
                        setButtonMode((byte) 5);
                    }
                    animPhase = 1;
                    playSound(8);
                }
                moveTarget = dropStep;
                dirtyFlag = 0;
                drawState = 0;
                syncCursor();
                moveTarget = -1;
                break;
            case 1:
                drawState = 1;
                cursorX -= 3;
                syncCursor();
                break;
            case 0:
                // Clearing anchorCell ends the move, so a later drop on this pile is no longer
                // treated as a return.
                anchorCell = -1;
                cursorX -= 3;
                syncCursor();
                moveTarget = -1;
                if (fading) {
                    fading = false;
                }
                break;
        }
        --animState;
    }

    /**
     * Adds one more card to the held run from tableau column cursor over three steps (animState 2,
     * 1, 0). In the first two steps it draws heldCard[0] offset from the cursor.
     */
    public static final void animateFlip() {
        moveTarget = cursor;
        switch (animState) {
            case 1:
                cursorX -= 5;
                syncCursor();
                drawCard((byte) (heldCard[0] - 1), cursorX - 10, cursorY - 4, false);
                break;
            case 2:
                cursorX += 13;
                cursorY -= 4;
                syncCursor();
                drawCard((byte) (heldCard[0] - 1), cursorX - 10, cursorY - 4, false);
                break;
            case 0:
                int openSlot;
                // Shifts the run up one slot so the column's top card becomes heldCard[0], the
                // bottom of the run; heldCard needs room for dirtyFlag + 1 cards.
                for (int i = dirtyFlag; i > 0; --i) {
                    heldCard[i] = heldCard[i - 1];
                }
                // The column must hold at least one card here; taking its only card adds an empty
                // space.
                if ((openSlot = columnSizes[cursor] - 1) == 0) {
                    ++emptyColumns;
                }
                heldCard[0] = tableau[cursor][openSlot][1];
                tableau[cursor][openSlot][0] = 0;
                tableau[cursor][openSlot][1] = 0;
                --columnSizes[cursor];
                if (rowsToGenerate != 13) {
                    layoutColumn(cursor);
                }
                ++dirtyFlag;
                drawState = 1;
                moveTarget = cursor;
                syncCursor();
                if (destPile == 1) {
                    destPile = 0;
                }
                break;
        }
        --animState;
    }

    /**
     * Undoes one animateFlip: on its last step, the bottom held card heldCard[0] goes back on top
     * of column cursor, the run shifts down, and dirtyFlag falls by one.
     */
    public static final void commitMove() {
        // Unblocked drop piles follow dirX[2 - animState], so animState must be 2, 1 or 0 here;
        // blocked piles move the cursor up 2 per step.
        if (blockedCells[dropStep] == 0) {
            cursorY += dirX[2 - animState];
        } else {
            cursorY -= 2;
        }
        // This is a post-decrement, so the switch sees the old value and the work happens on the
        // call that starts with animState 0.
        switch (animState--) {
            case 0:
                drawState = 1;
                int openSlot;
                if ((openSlot = columnSizes[cursor] - 1) < 0) {
                    --emptyColumns;
                }
                tableau[cursor][openSlot + 1][1] = heldCard[0];
                tableau[cursor][openSlot + 1][0] = 3;
                ++columnSizes[cursor];
                if (rowsToGenerate != 13) {
                    layoutColumn(cursor);
                }
                for (int i = 0; i < dirtyFlag; ++i) {
                    heldCard[i] = heldCard[i + 1];
                }
                --dirtyFlag;
                moveTarget = cursor;
                cursorY += 10;
                syncCursor();
                moveTarget = -1;
                break;
            default:
                break;
        }
    }

    /**
     * Bit 1 of animState sets drawState, so it alternates every two steps: animState 7 and 6 give
     * 0, 5 and 4 give 1, 3 and 2 give 0, and 1 and 0 give 1.
     */
    public static final void toggleBlink() {
        drawState = (byte) (1 - (animState >> 1 & 1));
        syncCursor();
        --animState;
    }

    public static final void resetBoard() {
        // Mark all 52 cards as unclaimed
        for (int i = 0; i < 52; ++i) {
            cardAvailable[i] = true;
        }
        // Initialize RNG with current system time (milliseconds)
        random = new Random(System.currentTimeMillis());
        // All 52 cards are available for dealing
        markCount = 52;
        int i;
        // Each column has 21 slots, each foundation 13, the stock 52 and the free cells 4.
        for (i = 0; i < columnCount; ++i) {
            for (int j = 0; j < 21; ++j) {
                tableau[i][j][1] = 0;
                tableau[i][j][0] = 0;
            }
        }
        for (i = 0; i < 4; ++i) {
            for (int j = 0; j < 13; ++j) {
                cardSequences[i][j][1] = 0;
                cardSequences[i][j][0] = 0;
            }
        }
        for (i = 0; i < 52; ++i) {
            cells[i][1] = 0;
            cells[i][0] = 0;
        }
        for (i = 0; i < 4; ++i) {
            freeCells[i][1] = 0;
            freeCells[i][0] = 0;
        }
        for (i = 0; i < 52; ++i) {
            wasteCards[i] = 0;
        }
    }

    /**
     * Performs one step of the deal animation; animState counts the steps down.
     * Dealt cards get status 3 (face-up).
     */
    public static final void dealDeck() {
        // With menuLength 60 and animState starting at 60: step 60 resets the board, and steps
        // 59..52 deal row 0 to columns 0..7 (60 - 59 - 1 = 0). Each later block fills the next
        // row, and steps 11..8 add a seventh row on columns 0..3, 52 cards in all.
        switch (animState) {
            case 0:
            case 1:
            case 2:
            case 3:
                // Steps 3..0 only redraw the foundations: (60 - 3 - 57 << 4) + 8 = 8, then 24, 40
                // and 56.
                moveTarget = (byte) ((menuLength - animState - 57 << 4) + 8);
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                // Steps 7..4 redraw free cells 74 to 77. Every card has been dealt by now, so
                // random is dropped.
                moveTarget = (byte) ((menuLength - animState - 53) + 74);
                random = null;
                break;
            case 8:
            case 9:
            case 10:
            case 11:
                tableau[menuLength - animState - 49][6][0] = 3;
                tableau[menuLength - animState - 49][6][1] = shuffledDeck[pickRandomSlot()];
                ++columnSizes[menuLength - animState - 49];
                moveTarget = (byte) (menuLength - animState - 49);
                break;
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                tableau[menuLength - animState - 41][5][0] = 3;
                tableau[menuLength - animState - 41][5][1] = shuffledDeck[pickRandomSlot()];
                ++columnSizes[menuLength - animState - 41];
                moveTarget = (byte) (menuLength - animState - 41);
                break;
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
                tableau[menuLength - animState - 33][4][0] = 3;
                tableau[menuLength - animState - 33][4][1] = shuffledDeck[pickRandomSlot()];
                ++columnSizes[menuLength - animState - 33];
                moveTarget = (byte) (menuLength - animState - 33);
                break;
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
                tableau[menuLength - animState - 25][3][0] = 3;
                tableau[menuLength - animState - 25][3][1] = shuffledDeck[pickRandomSlot()];
                ++columnSizes[menuLength - animState - 25];
                moveTarget = (byte) (menuLength - animState - 25);
                break;
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
                tableau[menuLength - animState - 17][2][0] = 3;
                tableau[menuLength - animState - 17][2][1] = shuffledDeck[pickRandomSlot()];
                ++columnSizes[menuLength - animState - 17];
                moveTarget = (byte) (menuLength - animState - 17);
                break;
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
                tableau[menuLength - animState - 9][1][0] = 3;
                tableau[menuLength - animState - 9][1][1] = shuffledDeck[pickRandomSlot()];
                ++columnSizes[menuLength - animState - 9];
                moveTarget = (byte) (menuLength - animState - 9);
                break;
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
                tableau[menuLength - animState - 1][0][0] = 3;
                tableau[menuLength - animState - 1][0][1] = shuffledDeck[pickRandomSlot()];
                ++columnSizes[menuLength - animState - 1];
                moveTarget = (byte) (menuLength - animState - 1);
                break;
            case 60:
                resetBoard();
                drawState = 0;
                break;
        }
        syncCursor();
        --animState;
    }

    /**
     * Seven-column deal, run from animState 40 with menuLength 40. Step 40 resets the board, and
     * steps 39..33 fill row 0 of columns 0..6 (40 - 39 - 1 = 0). Each following block of seven
     * fills the next row, up to row 4 (35 cards). Step 2 puts the remaining 17 cards face-down
     * into cells, and step 1 redraws the stock and clears interrupted; steps 4, 3 and 0 only
     * redraw.
     */
    public static final void dealVariantB() {
        switch (animState) {
            case 1:
                moveTarget = 72;
                interrupted = false;
                break;
            case 2: // 17 waste cards ('stock')
                wasteCount = 17;
                // currentLevel starts equal to wasteCount, one past the last entry.
                currentLevel = 17;
                for (int i = 0; i < wasteCount; ++i) {
                    cells[i][1] = shuffledDeck[pickRandomSlot()];
                    cells[i][0] = 1;
                }
                random = null;
                moveTarget = 72;
                break;
            case 3:
            case 4:
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                tableau[menuLength - animState - 29][4][0] = 3;
                tableau[menuLength - animState - 29][4][1] = shuffledDeck[pickRandomSlot()];
                ++columnSizes[menuLength - animState - 29];
                moveTarget = (byte) (menuLength - animState - 29);
                break;
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                tableau[menuLength - animState - 22][3][0] = 3;
                tableau[menuLength - animState - 22][3][1] = shuffledDeck[pickRandomSlot()];
                ++columnSizes[menuLength - animState - 22];
                moveTarget = (byte) (menuLength - animState - 22);
                break;
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
                tableau[menuLength - animState - 15][2][0] = 3;
                tableau[menuLength - animState - 15][2][1] = shuffledDeck[pickRandomSlot()];
                ++columnSizes[menuLength - animState - 15];
                moveTarget = (byte) (menuLength - animState - 15);
                break;
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
                tableau[menuLength - animState - 8][1][0] = 3;
                tableau[menuLength - animState - 8][1][1] = shuffledDeck[pickRandomSlot()];
                ++columnSizes[menuLength - animState - 8];
                moveTarget = (byte) (menuLength - animState - 8);
                break;
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
                tableau[menuLength - animState - 1][0][0] = 3;
                tableau[menuLength - animState - 1][0][1] = shuffledDeck[pickRandomSlot()];
                ++columnSizes[menuLength - animState - 1];
                moveTarget = (byte) (menuLength - animState - 1);
                break;
            case 40:
                resetBoard();
                drawState = 0;
                break;
        }
        syncCursor();
        --animState;
    }

    /**
     * Staircase deal, run from animState 40 with menuLength 40. Column c receives c + 1 face-down
     * cards (status 1), 28 in all; step 40 puts one card on column 0, and steps 39..34 start
     * columns 1..6. Step 12 fills 24 cells face-down, steps 11..5 turn up the top card of each
     * column, step 4 redraws the stock and steps 3..0 redraw the foundations.
     */
    public static final void dealVariantC() {
        switch (animState) {
            case 0:
            case 1:
            case 2:
            case 3:
                moveTarget = (byte) ((menuLength - animState - 37 << 4) + 8);
                break;
            case 4:
                moveTarget = 72;
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                // Column and slot use the same index because column i holds i + 1 cards, so slot i
                // is its top card; e.g. at step 8, 40 - 8 - 29 = 3. OR-ing in 2 marks the card
                // face-up.
                tableau[menuLength - animState - 29][menuLength - animState - 29][0] |= 2;
                moveTarget = (byte) (menuLength - animState - 29);
                break;
            case 12:
                for (int i = 0; i < 24; ++i) {
                    cells[i][1] = shuffledDeck[pickRandomSlot()];
                    cells[i][0] = 1;
                }
                random = null;
                moveTarget = 72;
                break;
            case 13:
                tableau[6][6][0] = 1;
                tableau[6][6][1] = shuffledDeck[pickRandomSlot()];
                ++columnSizes[6];
                moveTarget = (byte) 6;
                break;
            case 14:
            case 15:
                tableau[menuLength - animState - 20][5][0] = 1;
                tableau[menuLength - animState - 20][5][1] = shuffledDeck[pickRandomSlot()];
                ++columnSizes[menuLength - animState - 20];
                moveTarget = (byte) (menuLength - animState - 20);
                break;
            case 16:
            case 17:
            case 18:
                tableau[menuLength - animState - 18][4][0] = 1;
                tableau[menuLength - animState - 18][4][1] = shuffledDeck[pickRandomSlot()];
                ++columnSizes[menuLength - animState - 18];
                moveTarget = (byte) (menuLength - animState - 18);
                break;
            case 19:
            case 20:
            case 21:
            case 22:
                tableau[menuLength - animState - 15][3][0] = 1;
                tableau[menuLength - animState - 15][3][1] = shuffledDeck[pickRandomSlot()];
                ++columnSizes[menuLength - animState - 15];
                moveTarget = (byte) (menuLength - animState - 15);
                break;
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
                tableau[menuLength - animState - 11][2][0] = 1;
                tableau[menuLength - animState - 11][2][1] = shuffledDeck[pickRandomSlot()];
                ++columnSizes[menuLength - animState - 11];
                moveTarget = (byte) (menuLength - animState - 11);
                break;
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
                tableau[menuLength - animState - 6][1][0] = 1;
                tableau[menuLength - animState - 6][1][1] = shuffledDeck[pickRandomSlot()];
                ++columnSizes[menuLength - animState - 6];
                moveTarget = (byte) (menuLength - animState - 6);
                break;
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
                tableau[menuLength - animState][0][0] = 1;
                tableau[menuLength - animState][0][1] = shuffledDeck[pickRandomSlot()];
                ++columnSizes[menuLength - animState];
                moveTarget = (byte) (menuLength - animState);
                break;
            case 40:
                resetBoard();
                tableau[0][0][0] = 1;
                tableau[0][0][1] = shuffledDeck[pickRandomSlot()];
                ++columnSizes[0];
                moveTarget = (byte) 0;
                drawState = 0;
                break;
        }
        syncCursor();
        --animState;
    }
}
