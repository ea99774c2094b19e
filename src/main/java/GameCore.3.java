/*
 * Keeps the whole state of a card-board game in static fields and implements cursor navigation and
 * selection over it. Cells share one byte encoding: 0 to boardLimit - 1 are tableau columns,
 * (index << 4) + 8 are the four foundations (8, 24, 40, 56), 74 to 77 are free cells, 72 is a
 * separate two-slot cell and -1 means no cell. startLevel sets board geometry for currentCode (11,
 * or 9, 10 and 12) and can clear the counters. moveCursor turns an action into a target cell in
 * cursorRow3, using the find scanners to pick cells by their bit-0 flag, then updateCursorPosition
 * turns that cell into pixel coordinates and a step count and switches to screen state 6.
 * handleSelect and handleAction choose the screen state after a select from heldCount and the
 * target, and log completed moves in dealPlan.
 */
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public class GameCore extends GameCanvas implements Runnable {
    /**
     * Starts at 2, so the first restartGame call takes its full reset branch; any other value
     * makes restartGame copy it into screenState and set it back to 2.
     */
    public static byte inputState = 2;
    public static int bonusCount;
    public static boolean gameOver2;
    public static byte gameVersion;
    public static boolean paused;
    public static boolean levelDone;
    public static boolean movingBack;
    public static boolean forceNext;
    public static boolean dragging;
    public static byte fromPile;
    public static byte defaultState;
    public static byte currentCode;
    public static int[] ammoCounts = {5, 4, 4, 4, 3, 3, 2, 2};
    public static int[] soundIds = {10, 11, 12, 9};
    public static byte level;
    public static int[] boardSizes = {200, 200, 330, 330};
    public static byte screenState;
    /**
     * One row per logged move, written by handleSelect at dealIndex as {source cell, target cell,
     * heldCount} just before pushHistory is called.
     */
    public static byte[][] dealPlan;
    public static byte hintsUsed;
    public static byte dealIndex;
    /**
     * Card count per foundation; moveCursor case 7 reads that foundation's top card at index count
     * - 1.
     */
    public static byte[] foundationCounts;
    /**
     * Card count per tableau column; a count of 0 marks an empty column for handleSelect and
     * handleAction.
     */
    public static byte[] columnCounts;
    /**
     * Bit 0 of freeCells[i][0] is what the free-cell scanners test: set for findPrevFreeColumn and
     * findNextFreeColumn, clear for the two Blocked variants.
     */
    public static byte[][] freeCells;
    /**
     * Indexed [column][slot][field]: bit 0 of [c][0][0] decides whether navigation with an empty
     * hand may stop on column c, bit 1 of [c][i][0] is tested by handleAction, and [c][i][1] is
     * the card byte.
     */
    public static byte[][][] tableau;
    /**
     * Number of tableau columns: 8 when currentCode is 11, otherwise 7; any cell code below it is
     * read as a tableau column.
     */
    public static byte boardLimit;
    public static byte[][][] foundations;
    /**
     * Cards in hand; the first one drives foundation targeting, with its low four bits compared as
     * a value and bits 4 and 5 used as its foundation index.
     */
    public static byte[] heldCards;
    public static byte emptyColumns;
    public static byte selectedCount;
    public static byte[] optionValues;
    public static byte hintLevel;
    public static byte wasteCount;
    public static byte stockCount;
    public static byte cursorIndex2;
    public static int[] columnOffsets;
    public static byte[] ammoTypes;
    public static int bulletCount;
    public static byte highlightIndex;
    public static int animTimer;
    public static int dealBase;
    public static int animStep;
    public static byte moveDirection;
    public static byte drawCount;
    public static byte charLevel;
    public static byte jumpCount;
    public static byte shiftOn;
    public static byte animPhase;
    public static byte ammoSlot;
    public static byte bonusFlag;
    public static boolean endTurnFlag;
    public static byte difficulty;
    /**
     * Number of cards in hand; 0 makes navigation skip unflagged columns, a non-zero count makes
     * it step column by column and aim at drop cells.
     */
    public static byte heldCount;
    public static byte diffModifier;
    public static byte bonusFlag2;
    /**
     * Cell the cursor is on; cursorRow3 on the next line is the cell it is moving to.
     */
    public static byte cursorCell;
    public static byte cursorRow3;
    /**
     * Current cursor pixel position; updateCursorPosition copies it and cursorY2 into cameraY and
     * lastY as the start of a move.
     */
    public static int cursorX2;
    public static int cursorY2;
    public static int cameraY;
    public static int lastY;
    /**
     * Target pixel x from updateCursorPosition; bossTimer holds the matching y.
     */
    public static int drawX;
    public static int bossTimer;
    /**
     * Cell the held cards were taken from, -1 after a reset; a held card may enter cell 72 only if
     * this is 72, unless movingBack is set or currentCode is 10.
     */
    public static byte hoverTarget;
    /**
     * When 0, cell 72 has only its left slot: updateCursorPosition forces autoFlag to 1 there with
     * an empty hand, and moveCursor case 2 moves on instead of switching slot.
     */
    public static byte checkpoint;
    /**
     * Picks the slot at cell 72: 1 is the left slot, 0 moves drawX one card width plus gap to the
     * right.
     */
    public static byte autoFlag;
    public static int score;
    public static int dragStartCell;
    public static byte attemptsLeft;
    /**
     * Read by startLevel: mask 8 sets bonusFlag, otherwise mask 4 decides shiftOn.
     */
    public static byte optionFlags;
    public static int frameTick = 0;
    public static int elapsed;
    public static boolean recyclesEnabled;
    public static int cardWidth;
    public static int baseOffset;
    public static int columnGapSmall;
    public static int columnGap;
    public static int padOffset;
    public static int boardLeft;
    public static int baseY;
    public static int bandY;
    public static int foundationY;
    public static int graceTicks;
    public static int bottomEdge;
    public static int bossDelay;
    public static int boardOffset;
    public static RecordStore recordStore = null;
    public static int cursorColumn;
    static int idleCounter;
    static boolean autoMoved = false;
    static final boolean ENABLE_CHEATS = false;

    /**
     * Sets layout metrics for currentCode and, when reset is true, puts the cursor and all
     * counters back to their start values; with reset false the board is kept and only bulletCount
     * is recomputed from level. A reset writes into columnCounts, ammoTypes and foundationCounts,
     * so they must already be allocated.
     */
    public static void startLevel(boolean reset) {
        animTimer = 0;
        diffModifier = 0;
        charLevel = 1;
        moveDirection = 0;

        // Code 11 layout: eight columns of 19-pixel cards spaced 2 apart from x 5.
        if (currentCode == 11) {
            cardWidth = 19;
            baseOffset = 29;
            columnGapSmall = columnGap = 2;
            boardLeft = 5;
            baseY = 45;
            bandY = 91;
            foundationY = 7;
            graceTicks = 3;
            bottomEdge = 3;
            bossDelay = 1;
            boardOffset = 11;
            boardLimit = 8;

            baseY = 45;

            if (reset) {
                cursorCell = 0;
                cursorRow3 = 0;

                // The cursor starts on column 0 at x 5 + 1 + 4 = 10 and y 45 + 11 + 48 = 104.
                cursorX2 = boardLeft + bossDelay + 4;
                cursorY2 = baseY + boardOffset + 48;

                emptyColumns = 4;
            }
        } else {
            // Shared layout for codes 9, 10 and 12: seven columns of 22-pixel cards one pixel
            // apart; the switch then sets the tableau y and the cell 72 anchor (graceTicks,
            // bottomEdge) per code.
            cardWidth = 22;
            baseOffset = 33;
            columnGap = columnGapSmall = 1;
            padOffset = 4;
            boardLeft = 7;
            bandY = 79;
            foundationY = 7;

            // There is no default case, so any other code keeps baseY, graceTicks and bottomEdge
            // from earlier calls.
            switch (currentCode) {
                case 9:
                    baseY = 52;
                    graceTicks = 10;
                    bottomEdge = 7;
                    break;
                case 10:
                    baseY = 52;
                    graceTicks = 64;
                    bottomEdge = 7;
                    // bandY is the x origin of the foundation row, so code 10 starts that row at x
                    // 0.
                    bandY = 0;
                    break;
                case 12:
                    baseY = 20;
                    graceTicks = 2;
                    bottomEdge = 7;
                    bandY = 60;
                    break;

            }

            bossDelay = 3;
            boardOffset = 20;
            boardLimit = 7;

            if (reset) {
                cursorCell = 72;
                cursorRow3 = 72;
                // The cursor starts on cell 72; for code 9 that is x 10 + 3 + 4 = 17 and y 7 + 20
                // = 27.
                cursorX2 = graceTicks + bossDelay + 4;
                cursorY2 = bottomEdge + boardOffset;

                hintLevel = 24;
                wasteCount = 24;

                if (currentCode == 12) {
                    stockCount = 0;
                    selectedCount = 0;
                    byte[] temp = optionValues;
                    optionValues[1] = -1;
                    temp[0] = -1;
                }
            }
        }

        if (reset) {
            hoverTarget = -1;

            heldCount = 0;
            bulletCount = 0;
            gameVersion = 0;
            frameTick = 0;

            // Only the first boardLimit entries are cleared, so columnCounts and ammoTypes need
            // eight entries when currentCode is 11.
            for (int i = 0; i < boardLimit; i++) {
                columnCounts[i] = 0;
                ammoTypes[i] = 0;
            }

            for (int i = 0; i < 4; i++) {
                foundationCounts[i] = 0;
            }

            level = 0;
            dealIndex = 0;
            attemptsLeft = 0;
            autoFlag = 1;
            elapsed = 0;
            score = 0;
            hintsUsed = 0;
            dragStartCell = -1;
        } else {
            // Without a reset bulletCount grows with level: level 0 gives 4, level 2 gives 12, and
            // code 10 at level 8 gets 35 instead of 36.
            bulletCount = 4 * (level + 1);

            if (currentCode == 10 && level == 8) {
                bulletCount--;
            }
        }

        levelDone = false;

        fromPile = -1;
        jumpCount = 1;

        // Mask 8 wins: when it is set shiftOn keeps its old value; only when it is clear is
        // shiftOn taken from mask 4 and bonusFlag cleared.
        if ((optionFlags & 8) != 0) {
            bonusFlag = 1;
        } else {
            if ((optionFlags & 4) != 0) {
                shiftOn = 1;
            } else {
                shiftOn = 0;
            }

            bonusFlag = 0;
        }
        difficulty = -1;

        if (!paused) {
            paintBonusIcon((byte) 2);
        }
    }

    /**
     * Has two modes chosen by inputState. A pending value other than 2 goes into screenState,
     * bonusCount into animStep, and inputState returns to 2 so the next call resets. With
     * inputState at 2 it resets animation counters, re-aims the cursor at its own cell (which sets
     * screen state 6 through updateCursorPosition) and repaints.
     */
    public static void restartGame() {
        if (inputState != 2) {
            screenState = inputState;
            animStep = bonusCount;
            inputState = 2;
            gameOver2 = true;
        } else {
            animTimer = 0;
            animStep = -1;
            charLevel = 1;
            jumpCount = 1;
            paintBonusIcon((byte) 2);
            ammoSlot = 1;
            gameOver2 = true;
            animPhase = 1;

            // Target equals the current cell, so updateCursorPosition recomputes where the cursor
            // should sit; the distance from cursorX2 and cursorY2 then decides whether any steps
            // remain.
            cursorRow3 = cursorCell;
            updateCursorPosition(cursorCell);

            paintFrame();

            // Cleared after the repaint, dropping any column that updateCursorPosition stored in
            // drawCount.
            drawCount = -1;

            if (paused) {
                endTurnFlag = true;
            }
        }
    }

    // Foundation cells are encoded as (index << 4) + 8.
    public static byte findPrevOpenBand(byte pile) {
        // Scans foundations pile - 1 down to 0 for one with bit 0 of [0][0] set and returns its
        // cell code, or -1. For pile 4 with only foundation 2 flagged it returns (2 << 4) + 8 =
        // 40; pile 0 skips the loop and returns -1.
        byte i;
        byte result = -1;

        for (i = (byte) (pile - 1); i >= 0; i--) {
            if ((foundations[i][0][0] & 1) != 0) {
                break;
            }
        }

        if (i > -1) {
            result = (byte) ((i << 4) + 8);
        }

        return result;
    }

    /**
     * Unlike findPrevOpenBand this scan includes pile itself and goes up to 3; with nothing
     * flagged i ends at 4 and -1 is returned. Pile 0 with foundation 0 flagged gives 8.
     */
    public static byte findNextOpenBand(byte pile) {
        byte i;
        byte result = -1;

        for (i = pile; i < 4; i++) {
            if ((foundations[i][0][0] & 1) != 0) {
                break;
            }
        }

        if (i < 4) {
            result = (byte) ((i << 4) + 8);
        }

        return result;
    }

    // Free cells are encoded as 74 + index.
    public static byte findPrevFreeColumn(byte pile) {
        // Returns 74 plus the highest flagged free cell below pile; with none it falls back to the
        // highest flagged foundation through findPrevOpenBand(4), so the result may be a
        // foundation code or -1. Pile 3 with only cell 1 flagged gives 75.
        byte i;
        int found = -1;

        for (i = (byte) (pile - 1); i >= 0; i--) {
            if ((freeCells[i][0] & 1) != 0) {
                found = i;
                break;
            }
        }

        byte result;
        if (found > -1) {
            result = (byte) (74 + found);
        } else {
            result = findPrevOpenBand((byte) 4);
        }

        return result;
    }

    /**
     * Looks below pile for a free cell whose bit 0 is clear and returns 74 plus its index; if none
     * is clear, or pile is 0, it returns 56, the code of foundation 3, and never -1.
     */
    public static byte findPrevBlockedColumn(byte pile) {
        byte i;
        byte result = 56;

        for (i = (byte) (pile - 1); i >= 0; i--) {
            if ((freeCells[i][0] & 1) == 0) {
                break;
            }
        }

        if (i > -1) {
            result = (byte) (74 + i);
        }

        return result;
    }

    /**
     * Upward counterpart of findPrevFreeColumn: the first flagged free cell at index pile or
     * above, else the lowest flagged foundation, else -1. Pile 4 skips the loop and answers from
     * the foundations alone.
     */
    public static byte findNextFreeColumn(byte pile) {
        byte i;
        int found = -1;

        for (i = pile; i < 4; i++) {
            if ((freeCells[i][0] & 1) != 0) {
                found = i;
                break;
            }
        }

        byte result;
        if (found > -1) {
            // i still equals found here, since the loop left through break before incrementing.
            result = (byte) (74 + i);
        } else {
            result = findNextOpenBand((byte) 0);
        }

        return result;
    }

    /**
     * First free cell at or after pile with bit 0 clear, as 74 plus index; otherwise 8, the code
     * of foundation 0.
     */
    public static byte findNextBlockedColumn(byte pile) {
        byte i;
        byte result = 8;

        for (i = pile; i < 4; i++) {
            if ((freeCells[i][0] & 1) == 0) {
                break;
            }
        }

        if (i < 4) {
            result = (byte) (74 + i);
        }

        return result;
    }

    /**
     * Called from moveCursor's code-12 branches. Scanning down from row, row 6 qualifies when it
     * holds any card, and a lower row qualifies when its bit 0 is set and the next row holds fewer
     * cards; rows above 6 are passed over. With columnCounts[6] at 0, row 5 flagged and
     * columnCounts[5] at 2, a call with 6 returns 5. With no match the loop leaves i at -1, which
     * is returned.
     */
    public static byte findPrevRowWithDepth(byte row) {
        byte i;
        for (i = row; i >= 0; i--) {
            if (i == 6) {
                if (columnCounts[i] > 0) {
                    return i;
                }
            } else if (i < 6) {
                if ((tableau[i][0][0] & 1) != 0 && columnCounts[i + 1] < columnCounts[i]) {
                    return i;
                }
            }
        }

        return (byte) (i > -1 ? i : -1);
    }

    /**
     * Same test scanning upward from row to 6; a start of 7 or more skips the loop and yields -1.
     */
    public static byte findNextRowWithDepth(byte row) {
        byte i;
        for (i = row; i < 7; i++) {
            if (i < 6) {
                if ((tableau[i][0][0] & 1) != 0 && columnCounts[i + 1] < columnCounts[i]) {
                    return i;
                }
            } else if (i == 6) {
                if (columnCounts[i] > 0) {
                    return i;
                }
            }
        }

        return (byte) (i < 7 ? i : -1);
    }

    /**
     * Maps action 0 to 8 to a target cell in cursorRow3, starting from cursorCell, which is not
     * changed here. cursorRow3 first takes the current cell, so an action with nothing to do keeps
     * the cursor in place. Branches depend on currentCode and on the hand: with cards held the
     * targets are drop cells, such as free cells with bit 0 clear, otherwise flagged pick-up
     * cells. The old cell is passed on so updateCursorPosition can refuse a move onto 72.
     */
    public static void moveCursor(short action) {
        byte previous = cursorCell;
        cursorRow3 = cursorCell;

        switch (action) {
            // Action 0 acts only from a tableau column: code 12 goes to cell 72; otherwise a held
            // card goes to foundation code 8 (code 11: the first free cell with bit 0 clear), and
            // an empty hand goes to 72 except under code 11, where it stays.
            case 0:
                if (cursorCell != -1) {
                    if (cursorCell < boardLimit) {
                        if (currentCode != 12) {
                            if (heldCount > 0) {
                                if (currentCode != 11) {
                                    cursorRow3 = 8;
                                } else {
                                    cursorRow3 = findNextBlockedColumn((byte) 0);
                                }
                            } else if (currentCode != 11) {
                                cursorRow3 = 72;
                            }
                        } else {
                            cursorRow3 = 72;
                        }
                    } else {
                        if (cursorCell == 72) {
                        }
                    }
                }
                break;
            case 1:
                // From no cell the cursor enters at 72, or at free cell 74 for code 11.
                if (cursorCell == -1) {
                    cursorRow3 = (byte) (currentCode != 11 ? 72 : 74);
                } else if (cursorCell < boardLimit) {
                    if (currentCode != 12) {
                        if (heldCount == 0) {
                            int i;
                            // With an empty hand only flagged columns are stops; the second loop
                            // wraps to the highest flagged one, and if none is flagged the cursor
                            // stays.
                            for (i = cursorCell - 1; i >= 0; i--) {
                                if ((tableau[i][0][0] & 1) != 0) {
                                    break;
                                }
                            }
                            if (i > -1) {
                                cursorRow3 = (byte) i;
                            } else {
                                for (i = boardLimit; --i >= 0;) {
                                    if ((tableau[i][0][0] & 1) != 0) {
                                        break;
                                    }
                                }

                                if (i > -1) {
                                    cursorRow3 = (byte) i;
                                }
                            }
                        } else {
                            // With cards held every column is a drop target, so the step is plain
                            // and wraps from 0 to boardLimit - 1.
                            cursorRow3 = (byte) (cursorCell - 1);
                            if (cursorRow3 < 0) {
                                cursorRow3 = (byte) (boardLimit - 1);
                            }
                        }

                    } else {
                        // Code 12 searches lower rows first, then wraps and searches down from row
                        // 6.
                        byte result = findPrevRowWithDepth((byte) (cursorCell - 1));
                        if (result != -1) {
                            cursorRow3 = result;
                        } else {
                            result = findPrevRowWithDepth((byte) 6);
                            if (result != -1) {
                                cursorRow3 = result;
                            }
                        }
                    }
                } else if (cursorCell == 72) {
                    // On cell 72 this only selects the left slot; the cell code does not change.
                    if (heldCount == 0) {
                        autoFlag = 1;
                    }
                } else if (cursorCell > 74) {
                    if (heldCount != 0) {
                        // A held card goes to the next lower free cell with bit 0 clear, or to
                        // foundation code 56 when none is.
                        byte column = findPrevBlockedColumn((byte) (cursorCell - 74));

                        if (column != -1) {
                            cursorRow3 = column;
                        } else {
                            cursorRow3 = 8;
                        }
                    } else {
                        // With an empty hand a lower flagged free cell is chosen, else the highest
                        // flagged foundation; -1 leaves the cursor where it is.
                        byte freeColumn = findPrevFreeColumn((byte) (cursorCell - 74));

                        if (freeColumn != -1) {
                            cursorRow3 = freeColumn;
                        }
                    }
                } else if (cursorCell == 74) {
                    // From 74 nothing lies below index 0, so a held card goes to 56 and an empty
                    // hand to the highest flagged foundation.
                    if (heldCount != 0) {
                        byte column = findPrevBlockedColumn((byte) (cursorCell - 74));

                        if (column != -1) {
                            cursorRow3 = column;
                        } else {
                            cursorRow3 = 8;
                        }
                    } else {
                        byte freeColumn = findPrevFreeColumn((byte) (cursorCell - 74));

                        if (freeColumn != -1) {
                            cursorRow3 = freeColumn;
                        }
                    }
                } else if (heldCount == 0) {
                    // The remaining codes are foundations; cursorCell >> 4 recovers the index,
                    // e.g. 40 >> 4 = 2, so foundations 1 and 0 are searched.
                    byte band = findPrevOpenBand((byte) (cursorCell >> 4));

                    if (band > -1) {
                        cursorRow3 = band;
                    } else {
                        // Past the first foundation the cursor leaves the row: to the right slot
                        // of 72 for codes other than 11, or to the highest flagged free cell for
                        // code 11.
                        if (currentCode != 11) {
                            cursorRow3 = 72;
                            autoFlag = 0;
                        } else {
                            byte freeColumn = findPrevFreeColumn((byte) 4);

                            if (freeColumn != -1) {
                                cursorRow3 = freeColumn;
                            }
                        }
                    }
                } else {
                    // Holding on a foundation goes straight to the right slot of 72, or for code
                    // 11 to the highest free cell with bit 0 clear (56 if none).
                    autoFlag = 0;

                    if (currentCode != 11) {
                        cursorRow3 = 72;
                    } else {
                        cursorRow3 = findPrevBlockedColumn((byte) 4);
                    }
                }
                break;
            case 2:
                // From no cell an empty hand enters at the lowest flagged foundation; with cards
                // held the cursor stays at -1.
                if (cursorCell == -1) {
                    if (heldCount == 0) {
                        byte open = findNextOpenBand((byte) 0);
                        if (open != -1) {
                            cursorRow3 = open;
                        }
                    }
                } else if (cursorCell < boardLimit) {
                    if (currentCode != 12) {
                        if (heldCount == 0) {
                            int i;
                            // Forward scan for a flagged column, then a wrap that scans again from
                            // column 0.
                            for (i = cursorCell + 1; i < boardLimit; i++) {
                                if ((tableau[i][0][0] & 1) != 0) {
                                    break;
                                }
                            }

                            if (i < boardLimit) {
                                cursorRow3 = (byte) i;
                            } else {
                                for (i = 0; i < boardLimit; i++) {
                                    if ((tableau[i][0][0] & 1) != 0) {
                                        break;
                                    }
                                }

                                if (i > -1) {
                                    cursorRow3 = (byte) i;
                                }
                            }
                        } else {
                            // Plain step to the right, wrapping to column 0 after the last column.
                            cursorRow3 = (byte) (cursorCell + 1);

                            if (cursorRow3 >= boardLimit) {
                                cursorRow3 = 0;
                            }
                        }
                    } else {
                        // Code 12 searches forward, then from row 0, and goes to cell 72 when no
                        // row qualifies.
                        byte row = findNextRowWithDepth((byte) (cursorCell + 1));

                        if (row != -1) {
                            cursorRow3 = row;
                        } else {
                            row = findNextRowWithDepth((byte) 0);

                            if (row != -1) {
                                cursorRow3 = row;
                            } else {
                                cursorRow3 = 72;
                            }
                        }
                    }
                } else if (cursorCell == 72 || cursorCell == 77) {
                    // From the left slot with checkpoint above 0 only the slot switches; otherwise
                    // the lowest flagged foundation is chosen, and from the right slot a single
                    // held card falls back to foundation code 8. Code 12 only switches the slot.
                    if (currentCode != 12) {
                        if (autoFlag == 1) {
                            if (checkpoint > 0) {
                                autoFlag = 0;
                            } else {
                                byte open = findNextOpenBand((byte) 0);

                                if (open > -1) {
                                    cursorRow3 = open;
                                }
                            }
                        } else {
                            byte open = findNextOpenBand((byte) 0);

                            if (open > -1) {
                                cursorRow3 = open;
                            } else if (heldCount == 1) {
                                cursorRow3 = 8;
                            }
                        }
                    } else {
                        if (autoFlag == 1 && checkpoint > 0) {
                            autoFlag = 0;
                        }
                    }
                } else if (cursorCell >= 74 && cursorCell < 77) {
                    // Free cells 74 to 76 search from the next index, e.g. 75 starts at index 2;
                    // holding falls back to foundation code 8, an empty hand to the lowest flagged
                    // foundation.
                    if (heldCount != 0) {
                        byte column = findNextBlockedColumn((byte) (cursorCell - 74 + 1));

                        if (column != -1) {
                            cursorRow3 = column;
                        } else {
                            cursorRow3 = 8;
                        }
                    } else {
                        byte column = findNextFreeColumn((byte) (cursorCell - 74 + 1));
                        if (column != -1) {
                            cursorRow3 = column;
                        }
                    }
                } else if (heldCount == 0) {
                    int i;
                    // From a foundation the later foundations are searched; past the last one code
                    // 11 wraps to the first flagged free cell and other codes stay.
                    for (i = (cursorCell >> 4) + 1; i <= 3; i++) {
                        if ((foundations[i][0][0] & 1) != 0) {
                            break;
                        }
                    }

                    if (i < 4) {
                        cursorRow3 = (byte) ((i << 4) + 8);
                    } else if (currentCode == 11) {
                        byte column = findNextFreeColumn((byte) 0);

                        if (column > -1) {
                            cursorRow3 = column;
                        }
                    }
                } else if (currentCode == 11) {
                    // Holding on a foundation, only code 11 moves, to the first free cell with bit
                    // 0 clear.
                    cursorRow3 = findNextBlockedColumn((byte) 0);
                }
                break;
            case 3:
                // Action 3 drops from the top row into the tableau: foundation k aims at column
                // boardLimit - 4 + k, so with seven columns foundation 0 aims at column 3, and
                // free cell i aims at column i. findNearestPile's result becomes the target;
                // tableau cells have no case and stay.
                if (currentCode != 12) {
                    switch (cursorCell) {
                        case 8:
                            cursorRow3 = findNearestPile((byte) (boardLimit - 4));
                            break;
                        case 24:
                            cursorRow3 = findNearestPile((byte) (boardLimit - 3));
                            break;
                        case 40:
                            cursorRow3 = findNearestPile((byte) (boardLimit - 2));
                            break;
                        case 56:
                            cursorRow3 = findNearestPile((byte) (boardLimit - 1));
                            break;
                        case 72:
                            // Cell 72 aims at column 0 from its left slot and column 1 from its
                            // right slot, while code 10 always aims at column 3.
                            if (currentCode != 10) {
                                if (autoFlag == 1) {
                                    cursorRow3 = findNearestPile((byte) 0);
                                } else {
                                    cursorRow3 = findNearestPile((byte) 1);
                                }
                            } else {
                                cursorRow3 = findNearestPile((byte) 3);
                            }

                            break;
                        case 74:
                        case 75:
                        case 76:
                        case 77:

                            cursorRow3 = findNearestPile((byte) (cursorCell - 74));
                            break;
                    }
                } else {
                    byte row = findNextRowWithDepth((byte) 0);
                    if (row != -1) {
                        cursorRow3 = row;
                    }
                }
                break;
            case 4:
                if (currentCode != 12) {
                    // Action 4 jumps to the first flagged column, or to column 0 when holding; the
                    // loop has no body, its condition stops at the first flagged column.
                    if (heldCount == 0) {
                        int i;
                        for (i = 0; i < boardLimit && (tableau[i][0][0] & 1) == 0; i++) {
                        }
                        
                        if (i < boardLimit) {
                            cursorRow3 = (byte) i;
                        }
                    } else {
                        cursorRow3 = 0;
                    }
                } else {
                    byte row = findNextRowWithDepth((byte) 0);
                    if (row != -1) {
                        cursorRow3 = row;
                    }
                }
                break;
            case 5:
                // Action 5 mirrors action 4 from the right end, and has no separate code-12
                // branch.
                if (heldCount == 0) {
                    int i;
                    for (i = boardLimit - 1; i >= 0 && (tableau[i][0][0] & 1) == 0; i--) {
                    }
                    
                    if (i > -1) {
                        cursorRow3 = (byte) i;
                    }
                } else{
                    cursorRow3 = (byte) (boardLimit - 1);
                }
                break;
            case 6:
                // Action 6 goes to cell 72 with an empty hand, to the right slot when hintLevel is
                // 0 and the left slot otherwise; code 11 goes to the first flagged free cell. With
                // one card held on 72 it returns to the left slot.
                if (heldCount == 0) {
                    if (currentCode != 11) {
                        if (hintLevel == 0) {
                            autoFlag = 0;
                        } else {
                            autoFlag = 1;
                        }

                        cursorRow3 = 72;
                    } else {
                        byte column = findNextFreeColumn((byte) 0);

                        if (column != -1) {
                            cursorRow3 = column;
                        }
                    }
                } else if (heldCount == 1 && cursorCell == 72) {
                    autoFlag = 1;
                    cursorRow3 = 72;
                }
                break;
            case 7:
                // Foundation code 8 here only marks "some foundation": updateCursorPosition
                // replaces it by the held card's own foundation.
                if (currentCode != 12 && currentCode != 10) {
                    if (heldCount > 0) {
                        if (currentCode != 11) {
                            cursorRow3 = 8;
                        } else {
                            // Bits 4 and 5 give the foundation index: card 33 gives (33 & 48) >> 4
                            // = 2.
                            int column = (heldCards[0] & 48) >> 4;

                            byte count = foundationCounts[column];

                            if (count > 0) {
                                // The card fits when it is one above the foundation's top card
                                // byte; on an empty foundation only 1, 17, 33 and 49 fit, the
                                // value-1 card for each of the four indexes. A card that does not
                                // fit goes to the first free cell with bit 0 clear.
                                if ((foundations[column][count - 1][1] + 1) == heldCards[0]) {
                                    cursorRow3 = 8;
                                } else {
                                    cursorRow3 = findNextBlockedColumn((byte) 0);
                                }
                            } else {
                                if (1 != heldCards[0] && 17 != heldCards[0]
                                        && 33 != heldCards[0] && 49 != heldCards[0]) {
                                    cursorRow3 = findNextBlockedColumn((byte) 0);
                                } else {
                                    cursorRow3 = 8;
                                }
                            }
                        }
                    } else {
                        // Empty hand: the highest flagged foundation.
                        byte band = findPrevOpenBand((byte) 4);

                        if (band > -1) {
                            cursorRow3 = band;
                        }
                    }
                } else if (currentCode == 10) {
                    autoFlag = 1;
                    cursorRow3 = 72;
                }
                break;
            case 8:
                // Action 8 with an empty hand goes to the left slot of 72, or for code 11 to the
                // first flagged free cell; with one card held it goes to 72, or for code 11 to the
                // first free cell with bit 0 clear.
                if (heldCount == 0) {
                    if (currentCode != 11) {
                        autoFlag = 1;
                        cursorRow3 = 72;
                    } else {
                        byte column = findNextFreeColumn((byte) 0);

                        if (column != -1) {
                            cursorRow3 = column;
                        }
                    }
                } else if (heldCount == 1 && cursorRow3 == cursorCell) {
                    if (currentCode != 11) {
                        cursorRow3 = 72;
                    } else {
                        cursorRow3 = findNextBlockedColumn((byte) 0);
                    }
                }

                break;
        }

        // The old cell is passed so a refused move onto 72 can be undone.
        updateCursorPosition(previous);
    }

    /**
     * Converts cursorRow3 into a target pixel position in drawX and bossTimer, counts the steps
     * from the current position into dealBase, and sets screen state 6. It returns early, with
     * cursorRow3 restored to previous and the screen state untouched, when a held card may not
     * enter cell 72. cursorCell is not changed here.
     */
    public static void updateCursorPosition(int previous) {
        // Without a checkpoint cell 72 has only its left slot, so an empty hand is always placed
        // there.
        if (cursorRow3 == 72 && checkpoint == 0 && heldCount == 0) {
            autoFlag = 1;
        }

        // Leaving a column whose ammoTypes entry is positive calls paintFrame once with drawCount
        // on that column and animPhase 0; animPhase is then back at 1.
        if (cursorCell < boardLimit && currentCode != 12 && ammoTypes[cursorCell] > 0) {
            drawCount = cursorCell;
            animPhase = 0;
            paintFrame();
            animPhase = 1;
        }

        if (cursorRow3 == -1) {
            // No cell is placed at the cell 72 anchor, without any slot offset.
            drawX = graceTicks + bossDelay;
            bossTimer = bottomEdge + boardOffset;
        } else if (cursorRow3 < boardLimit) {
            if (currentCode != 12) {
                if (currentCode != 12 && ammoTypes[cursorRow3] > 0) {
                    drawCount = cursorRow3;
                }

                // Column x: for code 9 column 2 gives 7 + 2 * 23 + 3 = 56.
                drawX = boardLeft + cursorRow3 * (cardWidth + columnGap) + bossDelay;
                bossTimer = baseY + boardOffset;

                // A flagged column is aimed at its last card through columnOffsets minus
                // baseOffset, 8 pixels lower when holding; a hand or an unflagged column also
                // shifts x by 4.
                if ((tableau[cursorRow3][0][0] & 1) != 0) {
                    bossTimer += columnOffsets[cursorRow3] - baseOffset;

                    if (heldCount > 0) {
                        bossTimer += 8;
                    }

                    if (heldCount != 0) {
                        drawX += 4;
                    }
                } else {
                    drawX += 4;
                }
            } else {
                // Code 12 rows sit on a 12-pixel grid from x 78: row 2 holding 1 card gives x 78 +
                // 12 + 3 + 5 + 5 = 103 and y 20 + 36 + 5 = 61.
                drawX = 78 + (cursorRow3 - columnCounts[cursorRow3]) * 12
                        + bossDelay + (cardWidth >> 2) + 5;
                bossTimer = baseY + (cursorRow3 + columnCounts[cursorRow3]) * 12 + 5;
            }
        } else if (cursorRow3 == 72) {
            // A held card may enter cell 72 only if it came from there, while moving back, or
            // under code 10; otherwise the move is undone and nothing else is updated.
            if (heldCount != 0 && hoverTarget != 72 && !movingBack && currentCode != 10) {
                cursorRow3 = (byte) previous;
                return;
            }

            if (heldCount > 0) {
                drawX = graceTicks + bossDelay + 6;
            } else {
                drawX = graceTicks + bossDelay + 4;
            }
            bossTimer = bottomEdge + boardOffset;

            // The right slot sits one card width plus gap further right; a hand with checkpoint 1
            // and recyclesEnabled shifts 2 more.
            if (autoFlag == 0) {
                drawX += cardWidth + columnGap;
            }

            if (heldCount > 0 && checkpoint == 1 && recyclesEnabled) {
                drawX += 2;
            }
        } else if (cursorRow3 >= 74) {
            if (heldCount > 0) {
                // Free cell i sits i card widths plus gaps right of the cell 72 anchor, 3 pixels
                // lower.
                drawX = graceTicks + bossDelay + 4 + (cardWidth + columnGap) * (cursorRow3 - 74);
            } else {
                drawX = graceTicks + bossDelay + (cardWidth + columnGap) * (cursorRow3 - 74);
            }

            bossTimer = bottomEdge + boardOffset + 3;
        } else {
            if (heldCount > 0) {
                // A held card always targets its own foundation, replacing whatever foundation
                // code moveCursor chose; held card 49 gives (3 << 4) + 8 = 56.
                cursorRow3 = (byte) ((((heldCards[0] & 48) >> 4) << 4) + 8);
            }

            int column = cursorRow3 >> 4;

            // Foundations start at bandY; the 4 pixels are removed again for an empty hand.
            drawX = bandY + column * (cardWidth + columnGap) + bossDelay + 4;
            bossTimer = foundationY + boardOffset;

            if (heldCount == 0) {
                drawX -= 4;
            }
        }

        // Every target gets 4 right and 2 down more while cards are held, on top of the per-cell
        // offsets.
        if (heldCount > 0) {
            drawX += 4;
            bossTimer += 2;
        }

        cameraY = cursorX2;
        lastY = cursorY2;

        // Number of animation steps from the current cursor position to the target
        dealBase = Math.max(Math.abs(drawX - cameraY), Math.abs(bossTimer - lastY)) >> 4;
        // Steps are the larger axis distance in 16-pixel units minus one: dx 69 and dy 10 give (69
        // >> 4) - 1 = 3. A move under 16 pixels would give -1 and is raised to 1; no movement at
        // all keeps -1.
        dealBase--;

        if (dealBase < 0 && (drawX != cameraY || bossTimer != lastY)) {
            dealBase = 1;
        }

        setScreenState((byte) 6);
    }

    /**
     * Handles a select. With an empty hand it marks the cursor cell as the pick-up source in
     * hoverTarget and defaultState and picks state 13 for an empty tableau column, else 7. With
     * cards held, a checkDrop result of 0 or less sends them back to hoverTarget; otherwise the
     * move is logged and state 8 follows for one card, 10 for several.
     */
    public static void handleSelect() {
        if (heldCount == 0) {
            hoverTarget = cursorRow3 = cursorCell;
            defaultState = cursorCell;

            if (cursorCell < 0 || cursorCell >= boardLimit) {
                setScreenState((byte) 7);
            } else {
                if (columnCounts[cursorCell] - 1 < 0) {
                    setScreenState((byte) 13);
                } else {
                    if (currentCode == 10) {
                        hoverTarget = cursorCell;
                    }

                    setScreenState((byte) 7);
                }
            }
        } else if (checkDrop() <= 0 && !movingBack) {
            // Target and current cell swap, so the move now runs from the rejected drop cell back
            // to the source, with dragging set.
            byte temp = cursorRow3;
            cursorRow3 = hoverTarget;
            cursorCell = temp;

            dragging = true;
            updateCursorPosition(hoverTarget);
            paintBonusIcon((byte) 1);
        } else if (heldCount == 1) {
            bonusFlag2 = 0;

            // A move is logged once per forceNext, only when not paused, not moving back and when
            // the cards really changed cell; the dealIndex row holds source, target and count
            // before pushHistory runs.
            if (paused == false && forceNext && hoverTarget != cursorRow3 && !movingBack) {
                forceNext = false;
                dealPlan[dealIndex][0] = hoverTarget;
                dealPlan[dealIndex][1] = cursorRow3;
                dealPlan[dealIndex][2] = heldCount;
                pushHistory();
                autoMoved = false;
            }

            setScreenState((byte) 8);
        } else {
            // Several cards dropped on an empty column set diffModifier; cursorCell indexes
            // columnCounts here, so it must be a tableau column.
            if (columnCounts[cursorCell] - 1 < 0) {
                diffModifier = 1;
            }

            bonusFlag2 = 1;

            if (paused == false && forceNext && hoverTarget != cursorRow3 && !movingBack) {
                forceNext = false;
                dealPlan[dealIndex][0] = hoverTarget;
                dealPlan[dealIndex][1] = cursorRow3;
                dealPlan[dealIndex][2] = heldCount;
                pushHistory();
                autoMoved = false;
            }

            setScreenState((byte) 10);
        }
    }

    /**
     * With reset true it handles a drop attempt onto the column under the cursor; with reset false
     * it finishes a multi-card drop. An empty hand (reset true) or at most one card (reset false)
     * goes to handleSelect instead.
     */
    public static void handleAction(boolean reset) {
        if (reset) {
            if (heldCount < 1) {
                handleSelect();
            } else {
                int i;
                // Finds the highest slot in the cursor column whose bit 1 is set, scanning down
                // from the last card; i ends at -1 when there is none.
                for (i = columnCounts[cursorCell] - 1; i > -1; i--) {
                    if ((tableau[cursorCell][i][0] & 2) != 0) {
                        break;
                    }
                }

                // For code 11 a hand of exactly emptyColumns + 1 cards goes straight to state 2.
                if (currentCode == 11 && emptyColumns + 1 == heldCount) {
                    bonusFlag2 = 0;
                    setScreenState((byte) 2);
                } else if (i >= 0 && (heldCards[0] & 15) == (tableau[cursorCell][i][1] & 15) - 1
                        && (heldCards[0] & 16) != (tableau[cursorCell][i][1] & 16)) {
                    if (i == 0 || (tableau[cursorCell][i - 1][0] & 2) == 0) {
                        diffModifier = 1;
                        bonusFlag2 = 0;
                    }
                    setScreenState((byte) 9);
                } else {
                    bonusFlag2 = 0;
                    setScreenState((byte) 2);
                }
            }
        } else if (heldCount > 1) {
            int i;
            // The scan starts at slot 20 whatever columnCounts says, so each column needs at least
            // 21 slots; finding no slot with bit 1 sets diffModifier.
            for (i = 20; i > -1; i--) {
                if ((tableau[cursorCell][i][0] & 2) != 0) {
                    break;
                }
            }

            if (i < 0) {
                diffModifier = 1;
            }

            bonusFlag2 = 0;
            setScreenState((byte) 10);
        } else {
            handleSelect();
        }
    }
    
}
