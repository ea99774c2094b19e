/*
 * Implements the board rules, tutorial playback, resource loading and save setup for a card game,
 * all as static state on one canvas class. Each card byte keeps its rank in the low four bits and
 * its suit in bits 4–5. Each pile slot pairs a flag byte with a card byte. Pile codes below
 * boardLimit name tableau columns, and the code treats 72 and 73 as the two waste-pile positions.
 * Selection, drop and take methods change this shared state, then set drawCount and call
 * paintFrame or queueEvent. runPendingAction steps a countdown in phase, and loadTutorial fills
 * the board and a script that advanceTutorial replays step by step.
 */
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public class GameCore extends GameCanvas implements Runnable {

    public static int menuSelection = 0;

    public static String appVersion;
    /**
     * One flag per slot index 0..3, all set to true when the save store is first created.
     */
    public static boolean[] slotUnlocked = new boolean[4];
    /**
     * Indexes croupierOffsets and picks the croupier resource and background palette, so it must
     * stay within 0..3.
     */
    public static byte themeIndex;
    public static SpriteSheet[] casinoImages = new SpriteSheet[4];

    public static boolean pendingRestart;
    public static boolean paused;
    public static boolean hasSave;
    public static boolean boardChanged;
    public static boolean hasSelection;
    public static boolean dragging;
    public static boolean cardsDealt;
    public static boolean cellRedrawPending;
    public static byte fromPile;

    public static SpriteSheet hudSprite;
    public static SpriteSheet cardIcons;
    public static SpriteSheet backdropSprite;
    public static SpriteSheet characterSprite;
    public static SpriteSheet particleImage;
    public static SpriteSheet fontPanel;
    public static SpriteSheet digitSprite;
    public static SpriteSheet betImage;
    public static SpriteSheet backgroundImage;
    public static SpriteSheet backSprite;
    public static SpriteSheet casinoIconsImage;
    public static SpriteSheet casinoBkgImage;
    public static SpriteSheet cardSprites;
    public static SpriteSheet cardRenderer;
    public static SpriteSheet arrowSprite;
    public static AnimationPlayer armSprite;
    public static AnimationPlayer croupierSprite;
    public static AnimationPlayer cursor;
    public static AnimationPlayer animA;
    public static AnimationPlayer cursorSprite;
    public static AnimationPlayer bannerSprite;

    public static String[] labels;
    public static byte colorScheme;
    public static Graphics backGraphics2;

    public static long elapsedTime;
    public static int bobDirection;
    public static int[] soundIds = {10, 11, 12, 9};
    /**
     * Subtracted from 220 in loadStageImages stage 6 to get the croupier's y position; one entry
     * per themeIndex.
     */
    public static int[] croupierOffsets = {83, 81, 85, 84};
    public static int charIndex;
    public static byte screenState;
    public static byte cursorRow2;
    public static byte stepCount;
    /**
     * Tutorial script loaded by loadTutorial: row i holds a step type in [0] and its operands in
     * [1..4].
     */
    public static byte[][] mapData;
    public static byte countdown;
    /**
     * Each entry holds a target pile in [0], a source pile in [1] and a delay in [2], which
     * undoMove passes to startMove in the order source, target, delay.
     */
    public static byte[][] moveHistory;
    public static byte hintsUsed;
    public static byte historyIndex;
    public static byte[] foundationCounts;
    public static byte[] columnCounts;
    /**
     * Four slots, each a flag byte in [0] and a card byte in [1]. autoMove reads them only when
     * colorScheme is 11 and addresses slot n as pile code 74 + n.
     */
    public static byte[][] freeCells;
    /**
     * Waste pile as [index][0] flags and [index][1] card. Live entries run from 0 to wasteCount -
     * 1, and hintLevel marks the current position.
     */
    public static byte[][] wasteCards;
    /**
     * tableau[column][row][0] is a flag byte and [1] the card byte. Bit 1 marks an occupied slot,
     * bit 2 is tested before a column may be selected, and bit 4 marks a card picked for pairing.
     * The value 3 sets bits 1 and 2 together.
     */
    public static byte[][][] tableau;
    public static byte boardLimit;
    /**
     * foundations[suit][i][1] holds the card bytes built up on each suit, and
     * foundationCounts[suit] gives how many there are.
     */
    public static byte[][][] foundations;
    public static byte[] heldCards;
    public static byte selectedCount;
    /**
     * Pile codes of the up to two picked cards, in pick order. An unused slot holds -1.
     */
    public static byte[] optionValues;
    public static byte hintLevel;
    public static byte wasteCount;
    /**
     * Countdown read by runPendingAction, which handles the current value and then decrements it.
     */
    public static int phase;
    /**
     * Column index passed to paintFrame for a targeted redraw. The code resets it to -1 after uses
     * that should not persist.
     */
    public static byte drawCount;
    public static boolean endTurnFlag;
    public static byte heldCount;
    public static byte backupIndex;
    public static byte cursorCell;
    public static byte cursorRow3;
    public static byte cursorRow;
    public static int cursorX2;
    public static int cursorY2;
    public static byte hoverTarget;
    public static byte autoFlag;
    public static int score;
    public static byte attemptsLeft;
    public static byte drawMode = -1;
    public static int elapsed;
    public static RecordStore recordStore = null;
    public static byte[] saveData;
    public static byte[] cacheBuf;
    public static byte[] gamesRecord;
    public static byte[] backupBuffer;

    public static int[] dirDeltas = {-1, -1, -1, -1, 1, 1};
    public static final short[] cardDelays = {110, 110};
    /**
     * Per-selection start coordinates, taken from the cursor position with offsets of 5 and 7 when
     * a card is picked.
     */
    public static int[] startX;
    public static int[] startY;
    public static int cursorColumn;
    public static boolean pairMatched;

    static int frameCounter;
    static boolean autoMoved = false;
    private static int internalCounter;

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
            if (!paused) {
                moveHistory[historyIndex][0] = (byte) column;
                moveHistory[historyIndex][1] = (byte) column;
                pushHistory();
            }
            cursorColumn = column;
            queueEvent((byte) 23);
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
        switch (phase) {
            case 0:
                paintFrame();
                break;
            case 1:
                if (!hasSelection) {
                    tableau[cursorColumn][cursorRow][0] = 1;
                } else {
                    hasSelection = false;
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
        phase--;
    }

    /**
     * Piles below boardLimit clear bit 4 on the column's top card, and any other code clears it on
     * wasteCards[hintLevel]. In both cases the whole selection count drops to zero, even if two
     * cards were picked.
     */
    public static void releaseSelection(byte column) {
        if (column < boardLimit) {
            tableau[column][columnCounts[column] - 1][0] &= ~4;
            selectedCount = 0;
            optionValues[selectedCount] = -1;
            cardsDealt = true;
        } else {
            wasteCards[hintLevel][0] &= ~4;
            selectedCount = 0;
            optionValues[selectedCount] = -1;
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
                    optionValues[selectedCount - 1] = column;
                    startX[selectedCount - 1] = cursorX2 - 5;
                    startY[selectedCount - 1] = cursorY2 - 7;
                }
            } else {
                tableau[column][columnCounts[column] - 1][0] &= ~4;
                selectedCount--;
                if (selectedCount > 0 && optionValues[0] == column) {
                    optionValues[0] = optionValues[1];
                    startX[0] = startX[1];
                    startY[0] = startY[1];
                }
                optionValues[selectedCount] = -1;
            }
            cardsDealt = true;
        } else {
            byte saved = autoFlag;
            // Code 73 is handled as 72 with autoFlag set, which reads the waste entry one below
            // hintLevel and records 73 (column + 1) in optionValues.
            if (column == 73) {
                column = 72;
                autoFlag = 1;
            }
            if (autoFlag == 0) {
                // In this branch the waste card can be picked only if its occupied bit is set.
                if ((wasteCards[hintLevel][0] & 1) != 0) {
                    if ((wasteCards[hintLevel][0] & 4) == 0) {
                        if (selectedCount < 2) {
                            wasteCards[hintLevel][0] |= 4;
                            selectedCount++;
                            optionValues[selectedCount - 1] = column;
                            startX[selectedCount - 1] = cursorX2 - 5;
                            startY[selectedCount - 1] = cursorY2 - 7;
                        }
                    } else {
                        wasteCards[hintLevel][0] &= ~4;
                        selectedCount--;
                        if (selectedCount > 0 && optionValues[0] == column) {
                            optionValues[0] = optionValues[1];
                            startX[0] = startX[1];
                            startY[0] = startY[1];
                        }
                        optionValues[selectedCount] = -1;
                    }
                }
            } else {
                if ((wasteCards[hintLevel - 1][0] & 4) == 0) {
                    if (selectedCount < 2) {
                        wasteCards[hintLevel - 1][0] |= 4;
                        selectedCount++;
                        optionValues[selectedCount - 1] = (byte) (column + 1);
                        startX[selectedCount - 1] = cursorX2 - 5;
                        startY[selectedCount - 1] = cursorY2 - 7;
                    }
                } else {
                    wasteCards[hintLevel - 1][0] &= ~4;
                    selectedCount--;
                    if (selectedCount > 0 && optionValues[0] == (byte) (column + 1)) {
                        optionValues[0] = optionValues[1];
                        startX[0] = startX[1];
                        startY[0] = startY[1];
                    }
                    optionValues[selectedCount] = -1;
                }
            }
        }
        drawCount = column;
        if (selectedCount == 1) {
            // A single pick of rank 13 counts as a match by itself. In paused mode, a step of type
            // 2 with operand 53 instead advances the tutorial.
            if (getTopRank(optionValues[0]) == 13) {
                pairMatched = true;
                queueEvent((byte) 24);
            } else if (paused
                    && mapData[cursorRow2][0] == 2
                    && mapData[cursorRow2][2] == 53) {
                advanceTutorial();
            }
        } else if (selectedCount == 2) {
            // Two selected cards form a pair when their ranks add up to 13
            if (getTopRank(optionValues[0]) + getTopRank(optionValues[1]) != 13) {
                // Example: ranks 6 and 7 sum to 13 and set pairMatched, while 6 and 8 give 14 and
                // take the paintBonusIcon path. Event 24 is queued either way.
                paintBonusIcon((byte) 1);
            } else {
                pairMatched = true;
            }
            queueEvent((byte) 24);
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
            // Shifts occupied entries up one place to open a gap at hintLevel. Example: wasteCount
            // 3 and hintLevel 1 make wasteCount 4, copy entry 2 to 3 and entry 1 to 2, and then
            // insert the card at index 1.
            for (j = wasteCount - 1; j > hintLevel; j--) {
                if ((wasteCards[j - 1][0] & 1) != 0) {
                    wasteCards[j][1] = wasteCards[j - 1][1];
                    wasteCards[j][0] = wasteCards[j - 1][0];
                }
            }
            wasteCards[j][1] = heldCards[heldIndex];
            wasteCards[j][0] = 3;
            // Inserting through 73 lands the card below the moved position, so hintLevel steps up
            // to keep pointing at the same card.
            if (column == 73) {
                hintLevel++;
            }
            elapsed = 1;
            if (hintLevel == wasteCount) {
                elapsed = 0;
            }
        }
        if (column == 73) {
            column--;
        }
        drawCount = column;
    }

    /**
     * Moves the top card of the pile at optionValues[slot] into heldCards[slot] and empties its
     * old place. For a column it clears the top slot. For the waste it closes the gap by shifting
     * later entries down one and zeroing the last one.
     */
    public static void takeCard(byte slot) {
        byte col = optionValues[slot];
        if (col < boardLimit) {
            heldCards[slot] = tableau[col][columnCounts[col] - 1][1];
            tableau[col][columnCounts[col] - 1][0] = 0;
            tableau[col][columnCounts[col] - 1][1] = 0;
            columnCounts[col]--;
            cellRedrawPending = true;
        } else {
            // Code 72 takes the card at hintLevel, while 73 takes the one just below it and then
            // lowers hintLevel so the position still refers to the same remaining card.
            byte start = col == 72 ? hintLevel : (byte) (hintLevel - 1);
            heldCards[slot] = wasteCards[start][1];
            for (int i = start; i < wasteCount - 1; i++) {
                wasteCards[i][1] = wasteCards[i + 1][1];
                wasteCards[i][0] = wasteCards[i + 1][0];
            }
            wasteCards[wasteCount - 1][1] = 0;
            wasteCards[wasteCount - 1][0] = 0;
            wasteCount--;
            if (col == 73) {
                hintLevel--;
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
     * at hintLevel and the considered top cards of columns 0..6. By precedence, the first test
     * rejects any nonzero hintLevel, and also a non-empty waste unless attemptsLeft is 2.
     */
    public static boolean canAutoComplete() {
        if (hintLevel != 0 || attemptsLeft != 2 && wasteCount != 0) {
            return false;
        }
        if ((wasteCards[hintLevel][1] & 0xF) == 13) {
            return false;
        }
        // Short cut: if columns 6 and 7 each hold one card, column 7's card is not rank 13, and
        // the earlier tests have passed, the result is true without scanning.
        if (columnCounts[7] == 1
                && columnCounts[6] == 1
                && (tableau[7][columnCounts[7] - 1][1] & 0xF) != 13
                && hintLevel == 0) {
            return true;
        }
        for (int i = 0; i < 7; i++) {
            // A column counts only if it is non-empty and is either column 6 or holds more cards
            // than the column to its right.
            if (columnCounts[i] > 0 && (i == 6 || columnCounts[i] > columnCounts[i + 1] || i == 6)) {
                // Example: a column top of rank 4 with a waste card of rank 9 gives 13, so a pair
                // exists and the result is false.
                if ((tableau[i][columnCounts[i] - 1][1] & 0xF) + (wasteCards[hintLevel][1] & 0xF) == 13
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
     * hintLevel of at least 1, because no bounds are checked.
     */
    public static int getTopRank(int column) {
        if (column < boardLimit) {
            return tableau[column][columnCounts[column] - 1][1] & 0xF;
        } else if (column == 72) {
            return wasteCards[hintLevel][1] & 0xF;
        } else {
            return wasteCards[hintLevel - 1][1] & 0xF;
        }
    }

    /**
     * Looks for one legal move and returns true at the first one found. Only when doMove is set
     * does it act. With colorScheme 9, a column top that is occupied but lacks bit 2 gets flags 3
     * first. After that come column-to-foundation moves, then the waste card (scheme 9) or the
     * free cells (scheme 11).
     */
    public static boolean autoMove(boolean doMove) {
        if (colorScheme == 9) {
            for (byte col = 0; col < boardLimit; col++) {
                if (columnCounts[col] > 0
                        && (tableau[col][columnCounts[col] - 1][0] & 2) == 0
                        && (tableau[col][columnCounts[col] - 1][0] & 1) != 0
                        && doMove) {
                    tableau[col][columnCounts[col] - 1][0] = 3;
                    drawCount = col;
                    paintFrame();
                    autoMoved = true;
                    if (paused) {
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
                    && (paused
                    || topIdx < 0
                    || foundationCounts[(suit + 1) % 4] >= topIdx
                    && foundationCounts[(suit + 3) % 4] >= topIdx)) {
                if (doMove) {
                    backupIndex = cursorCell;
                    // The target is encoded as suit × 16 + 8, and the source pile goes into
                    // cursorCell, with the previous cursorCell saved in backupIndex before event
                    // 31 is queued.
                    cursorRow3 = (byte) ((suit << 4) + 8);
                    cursorCell = col;
                    queueEvent((byte) 31);
                }
                return true;
            }
        }
        if (colorScheme == 9) {
            if (hintLevel < 24 && hintLevel >= 0) {
                int suit = (wasteCards[hintLevel][1] & 48) >> 4;
                int topIdx = foundationCounts[suit] - 1;
                // By operator precedence, an ace on an empty foundation always qualifies, and the
                // neighbour-suit counts are checked only for the next-rank case.
                if ((topIdx < 0 && (wasteCards[hintLevel][1] & 0xF) == 1)
                        || (topIdx >= 0
                        && wasteCards[hintLevel][1] == foundations[suit][topIdx][1] + 1)
                        && foundationCounts[(suit + 1) % 4] >= topIdx
                        && foundationCounts[(suit + 3) % 4] >= topIdx) {
                    if (doMove) {
                        backupIndex = cursorCell;
                        cursorRow3 = (byte) ((suit << 4) + 8);
                        cursorCell = 72;
                        queueEvent((byte) 31);
                    }
                    return true;
                }
            }
        } else if (colorScheme == 11) {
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
                            cursorRow3 = (byte) ((suit << 4) + 8);
                            cursorCell = (byte) (74 + col);
                            queueEvent((byte) 31);
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True only when hintLevel is 0 and no non-empty column's top rank is one above or one below
     * the rank of the first waste card.
     */
    public static boolean isWasteStuck() {
        if (hintLevel != 0) {
            return false;
        }
        for (int i = 0; i < boardLimit; i++) {
            if (columnCounts[i] > 0 && ((tableau[i][columnCounts[i] - 1][1] & 0xF) == (wasteCards[hintLevel][1] & 0xF) + 1 || (tableau[i][columnCounts[i] - 1][1] & 0xF) == (wasteCards[hintLevel][1] & 0xF) - 1)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tests the column at cursorCell, which must be non-empty, against the waste card at
     * hintLevel. Ranks must differ by exactly one, for example 7 on 6 or 8, and the result is
     * false when hintLevel has reached wasteCount.
     */
    public static boolean isWasteMatchable() {
        if (hintLevel == wasteCount) {
            return false;
        }
        if ((tableau[cursorCell][columnCounts[cursorCell] - 1][1] & 0xF) != (wasteCards[hintLevel][1] & 0xF) + 1
                && (tableau[cursorCell][columnCounts[cursorCell] - 1][1] & 0xF) != (wasteCards[hintLevel][1] & 0xF) - 1) {
            return false;
        }
        return true;
    }

    /**
     * Stores the delay in countdown and then branches on whether source and target are the same.
     * Different piles either queue event 27 (colorScheme 12) or start a drag. The same pile either
     * refocuses the waste cursor (code 72) or reselects a column via event 23.
     */
    public static void startMove(byte source, byte target, byte delay) {
        countdown = delay;
        if (source != target) {
            if (colorScheme == 12) {
                queueEvent((byte) 27);
            } else {
                fromPile = target;
                cursorRow3 = source;
                autoFlag = 0;
                heldCount = 0;
                dragging = true;
                updateCursorPosition(hoverTarget);
            }
        } else {
            cursorRow3 = target;
            if (cursorRow3 == 72) {
                // With colorScheme 12, an existing pick on the waste is toggled off through
                // pickUpCard before the cursor moves.
                if (colorScheme == 12 && optionValues[0] == 72) {
                    pickUpCard(optionValues[0]);
                }
                autoFlag = 0;
                cursorRow3 = 72;
                updateCursorPosition(hoverTarget);
                return;
            }
            cursorColumn = cursorRow3;
            boardChanged = false;
            queueEvent((byte) 23);
        }
    }

    /**
     * Clearing boardChanged here re-enables undoMove, which refuses to run while the flag is set.
     * So each recorded move allows at most one undo, and hintsUsed is capped at 1.
     */
    public static void pushHistory() {
        historyIndex = (byte) (++historyIndex % 1);
        if (++hintsUsed > 1) {
            hintsUsed = 1;
        }
        boardChanged = false;
        autoMoved = false;
    }

    /**
     * Does nothing when no history is counted or an undo already ran since the last pushHistory.
     * Otherwise it marks the board changed, restores the flag of a column top changed by autoMove,
     * drops any colorScheme 12 pick, and replays the entry with its source and target swapped.
     */
    public static void undoMove() {
        if (hintsUsed == 0 || boardChanged) {
            return;
        }
        hintsUsed--;
        if (--historyIndex < 0) {
            historyIndex = 0;
        }
        hasSelection = true;
        boardChanged = true;
        if (autoMoved) {
            if (moveHistory[historyIndex][0] < boardLimit
                    && columnCounts[moveHistory[historyIndex][0]] > 0) {
                tableau[moveHistory[historyIndex][0]][columnCounts[moveHistory[historyIndex][0]] - 1][0] = 1;
                drawCount = moveHistory[historyIndex][0];
            }
            autoMoved = false;
        }
        if (colorScheme == 12 && selectedCount != 0) {
            releaseSelection(optionValues[0]);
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
        cursor = null;
        cardIcons = null;
        backgroundImage = null;
        croupierSprite = null;
        characterSprite = null;
        armSprite = null;
        backdropSprite = null;
        backSprite = null;
        cardRenderer = null;
        cursorSprite = null;
        particleImage = null;
        cardSprites = null;
        bannerSprite = null;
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
                betImage.loadSprite("/Resources/bet", true, false);
                break;
            case 2:
                // bannerSprite wraps the cardSprites reference held at this moment, so it sees a
                // sheet only if stage 3 has already loaded one.
                bannerSprite = new AnimationPlayer(cardSprites);
                break;
            case 3:
                cardSprites = new SpriteSheet();
                cardSprites.loadSprite("/Resources/new_cardset", true, false);
                cardSprites.drawFrame(0, 0, -1, -1);
                break;
            case 4:
                particleImage = new SpriteSheet();
                particleImage.loadSprite("/Resources/particles", true, false);
                particleImage.drawFrame(0, 0, -1, -1);
                cursorSprite = new AnimationPlayer(particleImage);
                break;
            case 5:
                backSprite = new SpriteSheet();
                backSprite.loadSprite("/Resources/ingame_menu", true, false);
                cardRenderer = new SpriteSheet();
                cardRenderer.loadSprite("/Resources/zoomin", true, false);
                break;
            case 6:
                if (!paused) {
                    characterSprite = new SpriteSheet();
                    characterSprite.loadSprite("/Resources/croupier" + themeIndex, true, false);
                    // Example: themeIndex 0 gives a y of 220 − 83 = 137. The arm animation is
                    // placed at x 15 on the same y.
                    charIndex = 220 - croupierOffsets[themeIndex];
                    croupierSprite = new AnimationPlayer(characterSprite);
                    croupierSprite.setPosition(0, charIndex);
                    backdropSprite = new SpriteSheet();
                    backdropSprite.loadSprite("/Resources/zzz", true, false);
                    armSprite = new AnimationPlayer(backdropSprite);
                    armSprite.fixedFrame = -1;
                    armSprite.sequence = -1;
                    armSprite.setSequence(0);
                    armSprite.setPosition(15, charIndex);
                }
                break;
            case 7:
                backgroundImage = new SpriteSheet();
                backgroundImage.loadSprite("/Resources/backgrounds", true, false);
                backgroundImage.setPaletteIndex(themeIndex);
                break;
            case 8:
                arrowSprite = new SpriteSheet("/Resources/dialog_arrow");
                cardIcons = new SpriteSheet();
                cardIcons.loadSprite("/Resources/hand", true, false);
                cursor = new AnimationPlayer(cardIcons);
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
            fontPanel.loadSprite("/Resources/selectgame", true, false);
            animA = new AnimationPlayer(fontPanel);
            animA.setPosition(82, 25);
            casinoBkgImage = new SpriteSheet();
            casinoBkgImage.loadSprite("/Resources/casino_bkg", true, false);
            casinoIconsImage = new SpriteSheet();
            casinoIconsImage.loadSprite("/Resources/casinoicons", true, false);
            for (int i = 0; i < 4; i++) {
                casinoImages[i] = new SpriteSheet();
                casinoImages[i].loadSprite("/Resources/casino" + i, true, false);
            }
            // The splash sheet is reused if it is still held from before and is loaded only when
            // absent.
            if (hudSprite == null) {
                hudSprite = new SpriteSheet();
                hudSprite.loadSprite("/Resources/splash", true, false);
            }
            if (hudSprite != null) {
                hudSprite.drawParts(backGraphics2, 0, 80, 80, 0, 0, 0);
            }
        } catch (Exception ex) {
            System.gc();
            phase++;
        }
    }

    /**
     * Releases every reference that loadMenuImages sets, including the splash sheet, so the next
     * loadMenuImages call reloads it.
     */
    public static void unloadMenuImages() {
        animA = null;
        fontPanel = null;
        casinoBkgImage = null;
        casinoIconsImage = null;
        hudSprite = null;
        for (int i = 0; i < 4; i++) {
            casinoImages[i] = null;
        }
        System.gc();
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
            stream.read(data, 0, maxSize);
            stream.close();
            Object marker = null;
        } catch (Exception ex) {
        }
        digitSprite = new SpriteSheet();
        digitSprite.loadSprite("/Resources/tutorial", true, false);
        // Layout: each column's size and cards, then the waste pile, then the scripted steps
        int pos = 0;
        // Eight column blocks are read, each a count byte followed by that many card bytes. Every
        // slot gets flag 1, plus bit 2 on every card, or with colorScheme 9 only on the last card.
        for (int i = 0; i < 8; i++) {
            columnCounts[i] = data[pos++];
            for (int j = 0; j < columnCounts[i]; j++) {
                tableau[i][j][1] = data[pos++];
                tableau[i][j][0] = 1;
                if (colorScheme == 9) {
                    if (j == columnCounts[i] - 1) {
                        tableau[i][j][0] |= 2;
                    }
                } else {
                    tableau[i][j][0] |= 2;
                }
            }
        }
        wasteCount = data[pos++];
        // The waste position starts past the last card, so hintLevel equals wasteCount after
        // loading.
        hintLevel = wasteCount;
        for (int i = 0; i < wasteCount; i++) {
            wasteCards[i][1] = data[pos++];
            wasteCards[i][0] = 1;
        }
        stepCount = data[pos++];
        mapData = new byte[stepCount][5];
        cursorRow2 = 0;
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
        cursorRow2++;
        if (cursorRow2 == stepCount) {
            playEffect(14);
            queueEvent((byte) 28);
        } else {
            if (mapData[cursorRow2][0] == 0) {
                pendingRestart = true;
                startMove(mapData[cursorRow2][2],
                        mapData[cursorRow2][3],
                        mapData[cursorRow2][4]);
            } else if (mapData[cursorRow2][0] == 4) {
                byte col = mapData[cursorRow2][2];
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
}
