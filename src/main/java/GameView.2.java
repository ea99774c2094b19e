/*
 * Handles cursor navigation and picking up and dropping cards on a patience-style card board. All
 * board, cursor and animation state lives in static fields that every method reads and writes.
 * initLevel lays out screen coordinates for the current gameMode and can also clear the deal;
 * restartLevel either returns from another menu state or re-aims the cursor. For each key,
 * moveCursor picks a target code in dropStep using the find* scanners, and updateTarget turns that
 * code into a pixel target and a step count before calling setGameState(6). confirmSelection and
 * handleSelect then pick up or drop cards, record moves and hand control on through setGameState.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Target codes are shared by every method: values below columnCount are tableau columns, (pile <<
 * 4) + 8 is cardSequences pile p, 74 + n is freeCells slot n, 72 is a separate position, and -1 is
 * a start position. Only keyHeld and colorTable2 are allocated here, so the other arrays must
 * exist before initLevel or any navigation runs.
 */
public final class GameView extends GameCanvas implements Runnable {

    public static Image cardSheet;

    public static int frameCounter2 = 0;
    /**
     * restartLevel treats 2 as the board state; any other value is copied into currentScene when
     * returning to the board.
     */
    public static byte menuState = 2;
    public static int lastValue;
    public static boolean dirty;
    public static boolean[] keyHeld = new boolean[5];
    public static boolean needsRedraw;
    public static int[] colorTable2 = {171520, 10354688, 10387712, 14238};
    public static boolean soundOn;
    public static boolean compactMode;
    public static boolean dirty2;
    public static boolean bonusPending;
    public static boolean musicOn;
    public static boolean fading;
    public static boolean recordPending;
    public static boolean interrupted;
    public static byte lastKey;
    public static byte gameMode;
    public static byte chipIndex;
    public static byte currentScene;
    /**
     * One row per recorded move, indexed by moveIndex: source code, target code, then the
     * dirtyFlag count at drop time.
     */
    public static byte[][] bonusRules;
    public static byte hintLevel;
    public static byte moveIndex;
    /**
     * Card count of each of the four cardSequences piles, cleared on a full reset; pile p's top
     * card value is cardSequences[p][count - 1][1].
     */
    public static byte[] foundationCounts;
    public static byte[] columnSizes;
    public static byte[][] freeCells;
    /**
     * Indexed [column][row][field]: bit 0 of [col][0][0] makes a column reachable by navigation,
     * bit 1 of a row's [0] marks the rows handleSelect scans for, and [1] holds the card value.
     */
    public static byte[][][] tableau;
    public static byte columnCount;
    public static byte[][][] cardSequences;
    /**
     * heldCard[0] is the value tested on a drop: its low four bits must be one below the target
     * card's, and bits 4–5 select the pile.
     */
    public static byte[] heldCard;
    public static byte emptyColumns;
    public static byte blankMark;
    public static byte[] chosenOptions;
    public static byte currentLevel;
    public static byte wasteCount;
    public static byte wasteCount2;
    public static int[] bestScores3;
    public static byte[] blockedCells;
    public static int bonusPoints2;
    public static int frameTick;
    public static int menuLength;
    public static int animState;
    public static byte anchor;
    public static byte currentColumn;
    public static byte bounceStep;
    public static byte animPhase;
    public static byte drawState;
    public static boolean animating3;
    public static byte buttonMode;
    /**
     * Zero means nothing is picked up; 1 and larger values take separate drop paths, and in mode
     * 12 the value is compared against emptyColumns + 1.
     */
    public static byte dirtyFlag;
    /**
     * Set to 1 when a drop lands on an empty column or on a run with no flagged row below it;
     * initLevel resets it to 0.
     */
    public static byte destPile;
    public static byte canUndo;
    /**
     * Code of the cell the cursor is on, in the target-code scheme; moveCursor leaves it unchanged
     * and writes only dropStep.
     */
    public static byte cursor;
    /**
     * Target code chosen by moveCursor or confirmSelection; updateTarget may still replace it with
     * a held card's pile or revert it.
     */
    public static byte dropStep;
    /**
     * Current cursor pixel position; updateTarget copies it into fromX/fromY as the start of the
     * move.
     */
    public static int cursorX;
    public static int cursorY;
    public static int fromX;
    public static int fromY;
    /**
     * Pixel target computed by updateTarget for dropStep.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Code the current pick-up came from; -1 after a full reset.
     */
    public static byte anchorCell;
    public static byte ammoStep;
    /**
     * Chooses between two x positions at code 72: phase 0 shifts the cursor one column width plus
     * gap to the right.
     */
    public static byte phase;
    public static int balance;
    public static int balanceAdjust;
    public static byte backgroundId;
    public static byte markCount;
    public static int frameCounter;
    public static int wagerAmount;
    public static boolean autoMove;
    public static int colWidth;
    public static int rowHeight;
    public static int rowGap;
    public static int cardGap2;
    public static int extraOffsetX;
    public static int tabStartX;
    public static int tabStartY;
    public static int foundationStartX;
    public static int foundationStartY;
    public static int freeCellsStartX;
    public static int freeCellsStartY;
    public static int cursorOffsetX;
    public static int cursorOffsetY;
    public static boolean needsSave;

    // Sets up the board layout for the current game mode, optionally resetting the whole deal
    public static final void initLevel(boolean fullReset) {
        // These counters are reset on every call, whether or not the deal is cleared.
        frameTick = 0;
        destPile = 0;
        bounceStep = 1;
        anchor = 0;
        frameCounter = 0;
        // Mode 12 uses eight narrower columns. On a full reset the cursor starts on column 0 at x
        // = 5 + 1 + 4 = 10 and y = 45 + 11 + 48 = 104.
        if (gameMode == 12) {
            colWidth = 19;
            rowHeight = 29;
            cardGap2 = 2;
            rowGap = 2;
            tabStartX = 5;
            tabStartY = 45;
            foundationStartX = 91;
            foundationStartY = 7;
            freeCellsStartX = 3;
            freeCellsStartY = 3;
            cursorOffsetX = 1;
            cursorOffsetY = 11;
            columnCount = 8;
            tabStartY = 45;
            if (fullReset) {
                cursor = 0;
                dropStep = 0;
                cursorX = tabStartX + cursorOffsetX + 4;
                cursorY = tabStartY + cursorOffsetY + 48;
                emptyColumns = 4;
            }
        } else {
            // The other modes use seven 22-by-33 cells. tabStartY and the freeCells origin are set
            // only for modes 10, 11 and 13, so any other mode keeps the values set before this
            // call.
            colWidth = 22;
            rowHeight = 33;
            cardGap2 = 1;
            rowGap = 1;
            extraOffsetX = 4;
            tabStartX = 7;
            foundationStartX = 79;
            foundationStartY = 7;
            switch (gameMode) {
                case 10:
                    tabStartY = 52;
                    freeCellsStartX = 10;
                    freeCellsStartY = 7;
                    break;
                case 11:
                    tabStartY = 52;
                    freeCellsStartX = 64;
                    freeCellsStartY = 7;
                    foundationStartX = 0;
                    break;
                case 13:
                    tabStartY = 20;
                    freeCellsStartX = 2;
                    freeCellsStartY = 7;
                    foundationStartX = 60;
                    break;
                default:
                    break;
            }
            cursorOffsetX = 7;
            cursorOffsetY = 20;
            columnCount = 7;
            if (fullReset) {
                // A full reset starts on code 72. In mode 10 that gives cursorX = 10 + 7 + 4 = 21
                // and cursorY = 7 + 20 = 27.
                cursor = 72;
                dropStep = 72;
                cursorX = freeCellsStartX + cursorOffsetX + 4;
                cursorY = freeCellsStartY + cursorOffsetY;
                currentLevel = 24;
                wasteCount = 24;
                // Mode 13 also clears its second counter and blank mark, and sets both
                // chosenOptions entries to -1.
                if (gameMode == 13) {
                    wasteCount2 = 0;
                    blankMark = 0;
                    chosenOptions[1] = -1;
                    chosenOptions[0] = -1;
                }
            }
        }
        // Only the first columnCount entries are cleared, so columnSizes and blockedCells need at
        // least 8 entries for mode 12.
        if (fullReset) {
            anchorCell = -1;
            dirtyFlag = 0;
            bonusPoints2 = 0;
            for (int col = 0; col < columnCount; col++) {
                columnSizes[col] = 0;
                blockedCells[col] = 0;
            }
            for (int pile = 0; pile < 4; pile++) {
                foundationCounts[pile] = 0;
            }
            chipIndex = 0;
            moveIndex = 0;
            backgroundId = 0;
            phase = 1;
            wagerAmount = 0;
            balance = 0;
            hintLevel = 0;
            balanceAdjust = -1;
        } else {
            // A partial reset derives the bonus from chipIndex: chipIndex 2 gives 12, and mode 11
            // with chipIndex 8 gives 36 - 1 = 35.
            bonusPoints2 = 4 * (chipIndex + 1);
            if (gameMode == 11 && chipIndex == 8) {
                bonusPoints2--;
            }
        }
        musicOn = false;
        lastKey = -1;
        animPhase = 1;
        buttonMode = -1;
        // In compactMode setButtonMode is skipped, so buttonMode stays at -1.
        if (!compactMode) {
            setButtonMode((byte) 2);
        }
    }

    // Start or restart the current game level (or return to game board if in another state)
    public static final void restartLevel() {
        // When coming back from another menu state, only the scene and animation values are
        // restored and the board redrawn; cursor state is left untouched.
        if (menuState != 2) {
            currentScene = menuState;
            animState = lastValue;
            menuState = 2;
            dirty = true;
            return;
        }
        // reinit and reset game
        frameTick = 0;
        animState = -1;
        bounceStep = 1;
        animPhase = 1;
        setButtonMode((byte) 2);
        dirty = true;
        drawState = 1;
        dropStep = cursor;
        updateTarget(cursor);
        refreshSelection();
        // Cleared after updateTarget, which may have set it to a blocked column.
        currentColumn = -1;
        if (compactMode) {
            animating3 = true;
        }
    }

    /**
     * Scans the piles downward from col - 1 for one whose first entry has bit 0 set and returns
     * its code; for example, col 4 with only pile 1 flagged returns (1 << 4) + 8 = 24. col 0
     * returns -1 at once.
     */
    public static final byte findPrevColumn(byte col) {
        byte result = -1;
        byte idx;
        for (idx = (byte) (col - 1); idx >= 0 && (cardSequences[idx][0][0] & 1) == 0; idx--)
            ;
        if (idx > -1) {
            result = (byte) ((idx << 4) + 8);
        }
        return result;
    }

    /**
     * Same test as findPrevColumn, but scans upward starting at col itself and stops below 4; col
     * 0 with pile 0 flagged returns 8.
     */
    public static final byte findNextColumn(byte col) {
        byte result = -1;
        byte idx;
        for (idx = col; idx < 4 && (cardSequences[idx][0][0] & 1) == 0; idx++)
            ;
        if (idx < 4) {
            result = (byte) ((idx << 4) + 8);
        }
        return result;
    }

    /**
     * Scans freeCells downward from col - 1 for a slot with bit 0 set and returns 74 + index.
     * Otherwise it falls back to the highest flagged pile through findPrevColumn(4), which can
     * itself return -1.
     */
    public static final byte findPrevOpenSlot(byte col) {
        int spare = 0;
        byte idx;
        for (idx = (byte) (col - 1); idx >= 0 && (freeCells[idx][0] & 1) == 0; idx--)
            ;
        byte result;
        if (idx > -1) {
            result = (byte) (74 + idx);
        } else {
            result = findPrevColumn((byte) 4);
        }
        return result;
    }

    /**
     * The opposite test: finds a slot with bit 0 clear. Its fallback 56 is the code of pile 3, so
     * the result is never -1.
     */
    public static final byte findPrevFilledSlot(byte col) {
        byte fallback = 56;
        byte idx;
        for (idx = (byte) (col - 1); idx >= 0 && (freeCells[idx][0] & 1) != 0; idx--)
            ;
        if (idx > -1) {
            fallback = (byte) (74 + idx);
        }
        return fallback;
    }

    /**
     * Scans upward from col inclusive for a slot with bit 0 set, falling back to the lowest
     * flagged pile through findNextColumn(0).
     */
    public static final byte findNextOpenSlot(byte col) {
        int spare = 0;
        byte idx;
        for (idx = col; idx < 4 && (freeCells[idx][0] & 1) == 0; idx++)
            ;
        byte result;
        if (idx < 4) {
            result = (byte) (74 + idx);
        } else {
            result = findNextColumn((byte) 0);
        }
        return result;
    }

    /**
     * Finds a slot with bit 0 clear, scanning upward; the fallback 8 is pile 0's code, so the
     * result is never -1.
     */
    public static final byte findNextFilledSlot(byte col) {
        byte fallback = 8;
        byte idx;
        for (idx = col; idx < 4 && (freeCells[idx][0] & 1) != 0; idx++)
            ;
        if (idx < 4) {
            fallback = (byte) (74 + idx);
        }
        return fallback;
    }

    /**
     * Scans downward from col inclusive. Column 6 qualifies when it holds any cards; lower columns
     * qualify when row 0 has bit 0 set and they hold strictly more cards than the next column (for
     * example, sizes 3 and 2 at columns 2 and 3). Returns -1 if none qualifies.
     */
    public static final byte findPrevValidCell(byte col) {
        byte idx;
        for (idx = col; idx >= 0
                && (idx != 6 || columnSizes[idx] <= 0) && (idx >= 6
                || (tableau[idx][0][0] & 1) == 0
                || columnSizes[idx + 1] >= columnSizes[idx]); idx--)
            ;
        if (idx > -1) {
            return idx;
        }
        return -1;
    }

    /**
     * Applies the same test as findPrevValidCell, but scans upward and returns -1 once it passes
     * column 6.
     */
    public static final byte findNextValidCell(byte col) {
        byte idx;
        for (idx = col; idx < 7
                && (idx >= 6 || (tableau[idx][0][0] & 1) == 0
                || columnSizes[idx + 1] >= columnSizes[idx]) && (idx != 6
                || columnSizes[idx] <= 0); idx++)
            ;
        if (idx < 7) {
            return idx;
        }
        return -1;
    }

    // Moves the cursor in the given direction and retargets it
    public static final void moveCursor(short direction) {
        // previous is kept so updateTarget can undo a refused move onto 72. Starting dropStep at
        // cursor means any branch that sets nothing keeps the target where it is, while the
        // position is still recomputed.
        byte previous = cursor;
        dropStep = cursor;
        // Each direction code 0–8 has its own rule; any other value leaves dropStep on the cursor.
        switch (direction) {
            case 0:
                if (cursor == -1) {
                    break;
                }
                // From a column: when holding, modes other than 12 aim at pile code 8
                // (updateTarget then moves it to the held card's pile), and mode 12 aims at the
                // first clear slot or pile 0. When not holding, every mode except 12 aims at 72.
                if (cursor < columnCount) {
                    if (gameMode != 13) {
                        if (dirtyFlag > 0) {
                            if (gameMode != 12) {
                                dropStep = 8;
                                break;
                            }
                            dropStep = findNextFilledSlot((byte) 0);
                            break;
                        }
                        if (gameMode != 12) {
                            dropStep = 72;
                        }
                        break;
                    }
                    dropStep = 72;
                    break;
                }
                if (cursor == 72) {
                }
                break;
            case 1:
                if (cursor == -1) {
                    // From the start position, go to 72, or to slot 74 in mode 12.
                    dropStep = gameMode != 12 ? (byte) 72 : (byte) 74;
                    break;
                }
                if (cursor < columnCount) {
                    if (gameMode != 13) {
                        // When not holding, go to the nearest flagged column to the left, else
                        // wrap to the rightmost flagged column; with none flagged the target stays
                        // put.
                        if (dirtyFlag == 0) {
                            int col;
                            for (col = cursor - 1; col >= 0 && (tableau[col][0][0] & 1) == 0; col--)
                                ;
                            if (col > -1) {
                                dropStep = (byte) col;
                                break;
                            }
                            int last = columnCount;
                            while (--last >= 0 && (tableau[last][0][0] & 1) == 0)
                                ;
                            if (last > -1) {
                                dropStep = (byte) last;
                            }
                            break;
                        }
                        // When holding, any column can take a drop, so the step is plain with
                        // wraparound: cursor 0 with 7 columns gives 6.
                        dropStep = (byte) (cursor - 1);
                        if (dropStep < 0) {
                            dropStep = (byte) (columnCount - 1);
                        }
                        break;
                    }
                    byte prevCell;
                    // Mode 13 uses the valid-cell test, wrapping by scanning again from column 6,
                    // and falls back to 72.
                    if ((prevCell = findPrevValidCell((byte) (cursor - 1))) != -1) {
                        dropStep = prevCell;
                        break;
                    }
                    byte wrappedCell;
                    if ((wrappedCell = findPrevValidCell((byte) 6)) != -1) {
                        dropStep = wrappedCell;
                        break;
                    }
                    dropStep = 72;
                    break;
                }
                // At 72 the target does not change; only phase is reset when nothing is held.
                if (cursor == 72) {
                    if (dirtyFlag == 0) {
                        phase = 1;
                    }
                    break;
                }
                // cursor - 74 is the slot index. When holding, the scan looks for clear slots with
                // a pile fallback; otherwise it looks for flagged slots.
                if (cursor > 74) {
                    if (dirtyFlag != 0) {
                        byte filledSlot;
                        if ((filledSlot = findPrevFilledSlot((byte) (cursor - 74))) != -1) {
                            dropStep = filledSlot;
                            break;
                        }
                        dropStep = 8;
                        break;
                    }
                    byte openSlot;
                    if ((openSlot = findPrevOpenSlot((byte) (cursor - 74))) != -1) {
                        dropStep = openSlot;
                    }
                    break;
                }
                // At slot 74 both scans start at index -1, so the result is the fallback: 56 when
                // holding, otherwise findPrevColumn(4).
                if (cursor == 74) {
                    if (dirtyFlag != 0) {
                        byte filledSlot;
                        if ((filledSlot = findPrevFilledSlot((byte) (cursor - 74))) != -1) {
                            dropStep = filledSlot;
                            break;
                        }
                        dropStep = 8;
                        break;
                    }
                    byte openSlot;
                    if ((openSlot = findPrevOpenSlot((byte) (cursor - 74))) != -1) {
                        dropStep = openSlot;
                    }
                    break;
                }
                // cursor >> 4 is the pile index (40 >> 4 = 2). The move goes to the previous
                // flagged pile; if there is none it goes to 72 with phase 0, or in mode 12 to the
                // highest flagged slot or pile.
                if (dirtyFlag == 0) {
                    byte prevColumn;
                    if ((prevColumn = findPrevColumn((byte) (cursor >> 4))) > -1) {
                        dropStep = prevColumn;
                        break;
                    }
                    if (gameMode != 12) {
                        dropStep = 72;
                        phase = 0;
                        break;
                    }
                    byte openSlot;
                    if ((openSlot = findPrevOpenSlot((byte) 4)) != -1) {
                        dropStep = openSlot;
                    }
                    break;
                }
                // When holding on a pile, go to 72 with phase 0, or in mode 12 to the highest
                // clear slot, falling back to 56.
                phase = 0;
                if (gameMode != 12) {
                    dropStep = 72;
                    break;
                }
                dropStep = findPrevFilledSlot((byte) 4);
                break;
            case 2:
                // From the start position, only when nothing is held, go to the first flagged
                // pile.
                if (cursor == -1) {
                    byte nextColumn;
                    if (dirtyFlag == 0 && (nextColumn = findNextColumn((byte) 0)) != -1) {
                        dropStep = nextColumn;
                    }
                    break;
                }
                if (cursor < columnCount) {
                    if (gameMode != 13) {
                        if (dirtyFlag == 0) {
                            int col;
                            // When not holding, go to the next flagged column to the right, else
                            // wrap around to the first flagged column.
                            for (col = cursor + 1; col < columnCount && (tableau[col][0][0] & 1) == 0; col++)
                                ;
                            if (col < columnCount) {
                                dropStep = (byte) col;
                                break;
                            }
                            int first;
                            for (first = 0; first < columnCount && (tableau[first][0][0] & 1) == 0; first++)
                                ;
                            if (first < columnCount) {
                                dropStep = (byte) first;
                            }
                            break;
                        }
                        // When holding, the step right wraps around: cursor 6 with 7 columns gives
                        // 0.
                        dropStep = (byte) (cursor + 1);
                        if (dropStep >= columnCount) {
                            dropStep = 0;
                        }
                        break;
                    }
                    byte nextCell;
                    if ((nextCell = findNextValidCell((byte) (cursor + 1))) != -1) {
                        dropStep = nextCell;
                        break;
                    }
                    byte wrappedCell;
                    if ((wrappedCell = findNextValidCell((byte) 0)) != -1) {
                        dropStep = wrappedCell;
                        break;
                    }
                    dropStep = 72;
                    break;
                }
                // Slots 74–76 move to the next slot index (cursor - 74 + 1); codes 72 and 77 are
                // handled further down.
                if (cursor != 72 && cursor != 77) {
                    if (cursor >= 74 && cursor < 77) {
                        if (dirtyFlag != 0) {
                            byte filledSlot;
                            if ((filledSlot = findNextFilledSlot((byte) (cursor - 74 + 1))) != -1) {
                                dropStep = filledSlot;
                                break;
                            }
                            dropStep = 8;
                            break;
                        }
                        byte openSlot;
                        if ((openSlot = findNextOpenSlot((byte) (cursor - 74 + 1))) != -1) {
                            dropStep = openSlot;
                        }
                        break;
                    }
                    // From a pile, go to the next flagged pile up to pile 3; past that, only mode
                    // 12 moves on, to the first flagged slot.
                    if (dirtyFlag == 0) {
                        int pile;
                        for (pile = (cursor >> 4) + 1; pile <= 3 && (cardSequences[pile][0][0] & 1) == 0; pile++)
                            ;
                        if (pile < 4) {
                            dropStep = (byte) ((pile << 4) + 8);
                            break;
                        }
                        byte openSlot;
                        if (gameMode == 12 && (openSlot = findNextOpenSlot((byte) 0)) > -1) {
                            dropStep = openSlot;
                        }
                        break;
                    }
                    if (gameMode == 12) {
                        dropStep = findNextFilledSlot((byte) 0);
                    }
                    break;
                }
                // At 72 or 77 outside mode 13: with phase 1 and ammoStep above 0 the only change
                // is phase = 0. Otherwise the move goes to the first flagged pile, or to pile code
                // 8 when exactly one card is held.
                if (gameMode != 13) {
                    if (phase == 1) {
                        if (ammoStep > 0) {
                            phase = 0;
                            break;
                        }
                        byte nextColumn;
                        if ((nextColumn = findNextColumn((byte) 0)) > -1) {
                            dropStep = nextColumn;
                        }
                        break;
                    }
                    byte nextColumn;
                    if ((nextColumn = findNextColumn((byte) 0)) > -1) {
                        dropStep = nextColumn;
                        break;
                    }
                    if (dirtyFlag == 1) {
                        dropStep = 8;
                    }
                    break;
                }
                if (phase == 1 && ammoStep > 0) {
                    phase = 0;
                }
                break;
            case 3:
                {
                    // Piles map onto the last four columns through columnTarget: with 7 columns,
                    // code 8 maps to columnTarget(3) and 56 to columnTarget(6). Slots map to
                    // columnTarget(cursor - 74), and 72 maps to column 0 or 1 by phase, or column
                    // 3 in mode 11.
                    if (gameMode != 13) {
                        switch (cursor) {
                            case 8:
                                dropStep = columnTarget((byte) (columnCount - 4));
                                break;
                            case 24:
                                dropStep = columnTarget((byte) (columnCount - 3));
                                break;
                            case 40:
                                dropStep = columnTarget((byte) (columnCount - 2));
                                break;
                            case 56:
                                dropStep = columnTarget((byte) (columnCount - 1));
                                break;
                            case 72:
                                if (gameMode != 11) {
                                    if (phase == 1) {
                                        dropStep = columnTarget((byte) 0);
                                        break;
                                    }
                                    dropStep = columnTarget((byte) 1);
                                    break;
                                }
                                dropStep = columnTarget((byte) 3);
                                break;
                            case 74:
                            case 75:
                            case 76:
                            case 77:
                                dropStep = columnTarget((byte) (cursor - 74));
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    byte nextCell;
                    // Mode 13 goes to the first valid cell, else to 72.
                    if ((nextCell = findNextValidCell((byte) 0)) != -1) {
                        dropStep = nextCell;
                        break;
                    }
                    dropStep = 72;
                    break;
                }
            case 4:
                {
                    // Go to the first flagged column, or to 72 if none is flagged; when holding,
                    // go straight to column 0.
                    if (gameMode != 13) {
                        if (dirtyFlag == 0) {
                            int col;
                            for (col = 0; col < columnCount && (tableau[col][0][0] & 1) == 0; col++)
                                ;
                            if (col < columnCount) {
                                dropStep = (byte) col;
                                break;
                            }
                            dropStep = 72;
                            break;
                        }
                        dropStep = 0;
                        break;
                    }
                    byte nextCell;
                    if ((nextCell = findNextValidCell((byte) 0)) != -1) {
                        dropStep = nextCell;
                        break;
                    }
                    dropStep = 72;
                    break;
                }
            case 5:
                // Go to the last flagged column, or to the last column when holding.
                if (dirtyFlag == 0) {
                    int col;
                    for (col = columnCount - 1; col >= 0 && (tableau[col][0][0] & 1) == 0; col--)
                        ;
                    if (col > -1) {
                        dropStep = (byte) col;
                    }
                    break;
                }
                dropStep = (byte) (columnCount - 1);
                break;
            case 6:
                // When not holding outside mode 12, go to 72 and set phase to 0 if currentLevel is
                // 0, otherwise to 1. Mode 12 goes to the first flagged slot or pile.
                if (dirtyFlag == 0) {
                    if (gameMode != 12) {
                        if (currentLevel == 0) {
                            phase = 0;
                        } else {
                            phase = 1;
                        }
                        dropStep = 72;
                        break;
                    }
                    byte openSlot;
                    if ((openSlot = findNextOpenSlot((byte) 0)) != -1) {
                        dropStep = openSlot;
                    }
                    break;
                }
                // When holding, only a single card held at 72 changes anything: phase becomes 1.
                if (dirtyFlag == 1 && cursor == 72) {
                    phase = 1;
                    dropStep = 72;
                }
                break;
            case 7:
                // Modes 11 and 13 skip this branch; mode 11 goes to 72 with phase 1 instead.
                if (gameMode != 13 && gameMode != 11) {
                    if (dirtyFlag > 0) {
                        if (gameMode != 12) {
                            dropStep = 8;
                            break;
                        }
                        // foundation pile matching the suit of the held card
                        int pile = (heldCard[0] & 0x30) >> 4;
                        // For example, heldCard[0] = 0x23 gives pile 2. If that pile's top value
                        // plus 1 equals the held value, the target is code 8, which updateTarget
                        // replaces with pile 2; otherwise the target is the first clear slot.
                        byte pileSize;
                        if ((pileSize = foundationCounts[pile]) > 0) {
                            if (cardSequences[pile][pileSize - 1][1] + 1 == heldCard[0]) {
                                dropStep = 8;
                                break;
                            }
                            dropStep = findNextFilledSlot((byte) 0);
                            break;
                        }
                        // An empty pile accepts only 1, 17, 33 or 49: values whose low four bits
                        // are 1, one for each value of bits 4–5.
                        if (1 != heldCard[0] && 17 != heldCard[0] && 33 != heldCard[0] && 49 != heldCard[0]) {
                            dropStep = findNextFilledSlot((byte) 0);
                            break;
                        }
                        dropStep = 8;
                        break;
                    }
                    // When nothing is held, go to the highest flagged pile.
                    byte prevColumn;
                    if ((prevColumn = findPrevColumn((byte) 4)) > -1) {
                        dropStep = prevColumn;
                    }
                    break;
                }
                if (gameMode == 11) {
                    phase = 1;
                    dropStep = 72;
                }
                break;
            case 8:
                // When not holding, go to 72 with phase 1; mode 12 goes to the first flagged slot
                // or pile instead.
                if (dirtyFlag == 0) {
                    if (gameMode != 12) {
                        phase = 1;
                        dropStep = 72;
                        break;
                    }
                    byte openSlot;
                    if ((openSlot = findNextOpenSlot((byte) 0)) != -1) {
                        dropStep = openSlot;
                    }
                    break;
                }
                // When holding a single card, go to 72, or in mode 12 to the first clear slot,
                // falling back to pile 0.
                if (dirtyFlag == 1 && dropStep == cursor) {
                    if (gameMode != 12) {
                        dropStep = 72;
                        break;
                    }
                    dropStep = findNextFilledSlot((byte) 0);
                }
                break;
            default:
                break;
        }
        // Passing the original cursor lets updateTarget revert a refused target.
        updateTarget(previous);
    }

    // Computes the screen position of the new cursor target and the number of animation steps to reach it
    public static final void updateTarget(int previous) {
        // A target of 72 with nothing held and ammoStep 0 always forces phase 1.
        if (dropStep == 72 && ammoStep == 0 && dirtyFlag == 0) {
            phase = 1;
        }
        // This test uses cursor, the cell being left. When it is a blocked column,
        // refreshSelection runs once with drawState 0 before drawState returns to 1.
        if (cursor >= 0 && cursor < columnCount && gameMode != 13 && blockedCells[cursor] > 0) {
            currentColumn = cursor;
            drawState = 0;
            refreshSelection();
            drawState = 1;
        }
        if (dropStep == -1) {
            // The start position aims at the freeCells origin plus the cursor offset.
            cameraX = freeCellsStartX + cursorOffsetX;
            cameraY = freeCellsStartY + cursorOffsetY;
        } else if (dropStep < columnCount) {
            if (gameMode != 13) {
                if (gameMode != 13 && blockedCells[dropStep] > 0) {
                    currentColumn = dropStep;
                }
                // For example, mode 10 column 2 gives x = 7 + 2 × 23 + 7 = 60 and y = 52 + 20 =
                // 72.
                cameraX = tabStartX + dropStep * (colWidth + cardGap2) + cursorOffsetX;
                cameraY = tabStartY + cursorOffsetY;
                // A flagged column moves down by bestScores3 for that column minus one row height,
                // with 8 px lower and 4 px right while holding; an unflagged column only moves 4
                // px right.
                if ((tableau[dropStep][0][0] & 1) != 0) {
                    cameraY += bestScores3[dropStep] - rowHeight;
                    if (dirtyFlag > 0) {
                        cameraY += 8;
                    }
                    if (dirtyFlag != 0) {
                        cameraX += 4;
                    }
                } else {
                    cameraX += 4;
                }
            } else {
                // Mode 13 lays columns out diagonally. For column 3 holding 1 card: x = 78 + 2 ×
                // 12 + 7 + 5 + 5 = 119 and y = 20 + 4 × 12 + 5 = 73.
                cameraX = 78 + (dropStep - columnSizes[dropStep]) * 12 + cursorOffsetX + (colWidth >> 2) + 5;
                cameraY = tabStartY + (dropStep + columnSizes[dropStep]) * 12 + 5;
            }
        } else if (dropStep == 72) {
            // While holding, moving onto 72 is refused unless the pick-up came from 72, fading is
            // set, or the mode is 11. dropStep reverts and the method returns before the step
            // count and setGameState, so nothing animates.
            if (dirtyFlag != 0 && anchorCell != 72 && !fading && gameMode != 11) {
                dropStep = (byte) previous;
                return;
            }
            cameraX = freeCellsStartX + cursorOffsetX + 4;
            cameraY = freeCellsStartY + cursorOffsetY;
            if (phase == 0) {
                cameraX += colWidth + cardGap2;
            }
            if (dirtyFlag > 0 && ammoStep == 1 && autoMove) {
                cameraX += 2;
            }
        } else if (dropStep >= 74) {
            // Slot n sits n cell widths to the right: in mode 12, slot 76 gives x = 3 + 1 + 4 + 2
            // × 21 = 50 and y = 3 + 11 + 3 = 17.
            cameraX = freeCellsStartX + cursorOffsetX + 4 + (colWidth + cardGap2) * (dropStep - 74);
            cameraY = freeCellsStartY + cursorOffsetY + 3;
        } else {
            // Every code not matched above, which includes the pile codes, lands here.
            if (dirtyFlag > 0) {
                // snap to the foundation pile of the held card's suit
                int suit = (heldCard[0] & 0x30) >> 4;
                // For example, heldCard[0] = 0x15 has bits 4–5 equal to 1, giving code 24.
                dropStep = (byte) ((suit << 4) + 8);
            }
            int pile = dropStep >> 4;
            // In mode 10, pile 1 gives x = 79 + 23 + 7 + 4 = 113 while holding, or 4 less without.
            cameraX = foundationStartX + pile * (colWidth + cardGap2) + cursorOffsetX + 4;
            cameraY = foundationStartY + cursorOffsetY;
            if (dirtyFlag == 0) {
                cameraX -= 4;
            }
        }
        // This shift applies on top of the branch offsets whenever cards are held.
        if (dirtyFlag > 0) {
            cameraX += 4;
            cameraY += 2;
        }
        fromX = cursorX;
        fromY = cursorY;
        // Steps equal the longer axis distance / 16, minus one: dx 40 and dy 10 give 2 - 1 = 1. A
        // 10 px move gives -1 and is raised to 1, while a zero-length move stays at -1.
        menuLength = Math.max(Math.abs(cameraX - fromX), Math.abs(cameraY - fromY)) / 16;
        menuLength--;
        if (menuLength < 0 && (cameraX != fromX || cameraY != fromY)) {
            menuLength = 1;
        }
        // This is reached only when the target was not refused.
        setGameState((byte) 6);
    }

    // Picks up the cards under the cursor or drops the held cards on the target
    public static final void confirmSelection() {
        if (dirtyFlag == 0) {
            // With nothing held, the source is remembered in anchorCell and dropStep. An empty
            // column goes to state 13; every other cell, including non-column codes, goes to state
            // 7.
            anchorCell = dropStep = cursor;
            if (cursor >= 0 && cursor < columnCount) {
                if (columnSizes[cursor] - 1 < 0) {
                    setGameState((byte) 13);
                    return;
                }
                if (gameMode == 11) {
                    anchorCell = cursor;
                }
                setGameState((byte) 7);
                return;
            }
            setGameState((byte) 7);
            return;
        }
        // A drop with no available moves, outside fading, is bounced back: cursor takes the
        // attempted target and dropStep the source, so updateTarget animates back to anchorCell.
        if (availableMoves() <= 0 && !fading) {
            byte target = dropStep;
            dropStep = anchorCell;
            cursor = target;
            interrupted = true;
            updateTarget(anchorCell);
            setButtonMode((byte) 1);
            return;
        }
        // A single held card clears canUndo and goes to state 8.
        if (dirtyFlag == 1) {
            canUndo = 0;
            // A move is written only outside compactMode, while recordPending is set, for a real move and
            // outside fading. Clearing recordPending limits this to one record until it is set again, and
            // the triple is stored at moveIndex before recordMove is called.
            if (!compactMode && recordPending && anchorCell != dropStep && !fading) {
                recordPending = false;
                bonusRules[moveIndex][0] = anchorCell;
                bonusRules[moveIndex][1] = dropStep;
                bonusRules[moveIndex][2] = dirtyFlag;
                recordMove();
                needsSave = false;
            }
            setGameState((byte) 8);
            return;
        }
        // For a multi-card drop, destPile marks an empty target column; canUndo is 1 and the state
        // is 10.
        if (columnSizes[cursor] - 1 < 0) {
            destPile = 1;
        }
        canUndo = 1;
        if (!compactMode && recordPending && anchorCell != dropStep && !fading) {
            recordPending = false;
            bonusRules[moveIndex][0] = anchorCell;
            bonusRules[moveIndex][1] = dropStep;
            bonusRules[moveIndex][2] = dirtyFlag;
            recordMove();
            needsSave = false;
        }
        setGameState((byte) 10);
    }

    // Handles the select key: grows or shrinks the picked-up run, or confirms the selection
    public static final void handleSelect(boolean grow) {
        // Growing with nothing held simply confirms the selection.
        if (grow) {
            if (dirtyFlag < 1) {
                confirmSelection();
                return;
            }
            int row;
            // Finds the highest row in the cursor column with bit 1 set, or -1 if there is none.
            for (row = columnSizes[cursor] - 1; row > -1 && (tableau[cursor][row][0] & 2) == 0; row--)
                ;
            // In mode 12, a held count equal to emptyColumns + 1 refuses further growth and goes
            // to state 2.
            if (gameMode == 12 && emptyColumns + 1 == dirtyFlag) {
                canUndo = 0;
                setGameState((byte) 2);
                return;
            }
            // The run extends when the held low nibble is one below the row's and bit 4 differs:
            // held 0x05 on 0x16 passes because 5 == 6 - 1 and 0x00 != 0x10.
            if (row >= 0 && (heldCard[0] & 0xf) == (tableau[cursor][row][1] & 0xf) - 1 && (heldCard[0] & 0x10) != (tableau[cursor][row][1] & 0x10)) {
                // If the matched row is row 0 or the row below it lacks bit 1, destPile is set and
                // undo is cleared.
                if (row == 0 || (tableau[cursor][row - 1][0] & 2) == 0) {
                    destPile = 1;
                    canUndo = 0;
                }
                setGameState((byte) 9);
                return;
            }
            canUndo = 0;
            setGameState((byte) 2);
            return;
        }
        // Shrinking a multi-card hold scans from row 20 down, so tableau[cursor] needs at least 21
        // rows. If no row has bit 1 set, destPile is set before going to state 10.
        if (dirtyFlag > 1) {
            int row;
            for (row = 20; row > -1 && (tableau[cursor][row][0] & 2) == 0; row--)
                ;
            if (row < 0) {
                destPile = 1;
            }
            canUndo = 0;
            setGameState((byte) 10);
            return;
        }
        // With one or no cards held, shrinking falls through to a normal confirm.
        confirmSelection();
    }
}
