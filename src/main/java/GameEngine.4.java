/*
 * Holds the game's table and cursor as public static state on a Java ME GameCanvas: tableau
 * columns, per-suit foundations built up from the ace, a stock and, in one mode, four free cells.
 * Piles are named by one int: 0 to columnCount-1 are columns, 72 is the stock, 74 to 77 are free
 * cells, (suit << 4) + 8 is a foundation (8, 24, 40, 56), and -1 is a spot drawn at the stock's
 * coordinates. A direction goes to moveCursorDirection, which picks targetPile.
 * updateTargetPosition turns that into pixel targets and a step count, then enters state 6, and
 * repeated animateStep calls slide the cursor and finally commit cursorPile. tryAutoMove finds and
 * starts foundation moves, and scoreRound settles the round's scores and saves them.
 */
import javax.microedition.lcdui.game.GameCanvas;

public final class GameEngine
extends GameCanvas
implements Runnable {
    /**
     * Filled by the static block with 14 entries, every one "audio/midi", so any index from 0 to
     * 13 yields the same MIME type.
     */
    public static final String[] midiMimeTypes;
    public static int selectedOption = -1;
    public static int menuOffset = 0;
    public static int scrollStep = 2;
    public static int frameTick;
    public static boolean[] keyStates = new boolean[4];
    public static int animationFrame = 0;
    public static int stakeLevel;
    public static int messageTimer;
    public static int unlockedLevel = 0;
    public static GameSprite[] cardSprites = new GameSprite[4];
    public static boolean paused;
    public static boolean autoRefresh;
    public static boolean newHighScore;
    public static boolean levelUnlocked;
    public static boolean selectionActive;
    public static boolean freeMove;
    public static boolean pickingUp;
    public static boolean fullRepaint;
    /**
     * Source pile recorded by moveCursor when the pick-up target differs from the pile it came
     * from.
     */
    public static int pickedPile;
    public static GameSprite backgroundSprite;
    public static GameSprite cursorSprite;
    /**
     * Valid values are 10 to 13, because scoreRound indexes modeDivisors and highScores with
     * gameMode - 10.
     */
    public static int gameMode;
    public static boolean[] unlockedLevels;
    public static int[] unlockScores;
    public static int[] bonusModes;
    public static int[] highScores;
    public static int valueIndex;
    /**
     * Both cost tables are indexed by valueIndex and scaled by pow(10, stakeLevel); scoreRound
     * uses index 8 of cardRewards for the full-clear bonus.
     */
    public static int[] cardCosts;
    public static int[] cardRewards;
    public static int[] modeDivisors;
    public static int pickDepth;
    public static int[] foundationSizes;
    public static int[] columnSizes;
    /**
     * One entry per free cell: [0] holds flags (bit 1 means occupied) and [1] holds the card code,
     * with the same encoding as tableau.
     */
    public static int[][] freeCells;
    /**
     * Each card's code is in [1]; tryAutoMove treats indexes 0 to 23 as valid in mode 10.
     */
    public static int[][] stockCards;
    /**
     * Indexed [column][position][field]. Field 0 holds flags: bit 1 means the slot has a card and
     * bit 2 means face up. Field 1 holds the card code: rank in bits 0 to 3 (1 is the ace) and
     * suit in bits 4 to 5. An empty column is detected by bit 1 of position 0.
     */
    public static int[][][] tableau;
    public static int columnCount;
    /**
     * Indexed [suit][position][field] with the tableau's encoding; foundationSizes[suit] is the
     * card count.
     */
    public static int[][][] foundations;
    /**
     * heldCards[0] is the bottom held card as a plain card code, compared directly with foundation
     * codes.
     */
    public static int[] heldCards;
    public static int[] sourcePiles;
    public static int stockIndex;
    public static int stockEnd;
    public static int dealCount;
    public static int[] columnHeights;
    public static int[] columnOffsets;
    public static int minClearedCards;
    /**
     * moveSteps is the animation length set by updateTargetPosition; moveStep counts down toward 0
     * in animateStep.
     */
    public static int moveSteps;
    public static int moveStep;
    public static int redrawPile;
    public static int turnCount;
    public static int redrawMode;
    public static int heldCount;
    public static int undoCount;
    public static int previousPile;
    public static int cursorPile;
    /**
     * The pile the cursor is heading to, in the shared pile numbering; cursorPile only takes this
     * value when the animation ends.
     */
    public static int targetPile;
    public static int cursorX;
    public static int cursorY;
    public static int cursorStartX;
    public static int cursorStartY;
    public static int cursorTargetX;
    public static int cursorTargetY;
    public static int lastPile;
    public static int drawnCount;
    /**
     * Selects one of two stock slots: 1 is the slot at stockX, and 0 is the slot one card width
     * plus gap to the right.
     */
    public static int stockSide;
    public static int totalScore;
    public static int roundScore;
    /**
     * Bit 8 marks a staked round in scoreRound; without it the round is scored as practice.
     */
    public static int gameFlags;
    public static boolean betActive;
    public static boolean practiceActive;
    public static boolean stockShift;
    public static int cardWidth;
    public static int cardHeight;
    public static int cardGap;
    public static int tableauX;
    public static int tableauY;
    public static int foundationX;
    public static int foundationY;
    public static int stockX;
    public static int stockY;
    public static int cursorOffsetX;
    public static int cursorOffsetY;
    public static int bonusGold;
    public static int netPayout;
    public static int clearedCards;
    public static int chosenPile;
    public static boolean cardFlipped;

    static {
        // Each slot is filled separately, so the array's length fixes how many indexes give a
        // valid type.
        String[] stringArray = new String[14];
        stringArray[0] = "audio/midi";
        stringArray[1] = "audio/midi";
        stringArray[2] = "audio/midi";
        stringArray[3] = "audio/midi";
        stringArray[4] = "audio/midi";
        stringArray[5] = "audio/midi";
        stringArray[6] = "audio/midi";
        stringArray[7] = "audio/midi";
        stringArray[8] = "audio/midi";
        stringArray[9] = "audio/midi";
        stringArray[10] = "audio/midi";
        stringArray[11] = "audio/midi";
        stringArray[12] = "audio/midi";
        stringArray[13] = "audio/midi";
        midiMimeTypes = stringArray;
    }

    /**
     * Searches for one forced or foundation move and, when bl is true, starts it; with bl false it
     * only reports whether such a move exists. The order is fixed: flip a face-down column top
     * (mode 10 only, and only when bl is set), then column tops to foundations, then the stock
     * card (mode 10) or free cells (mode 12). A found move records previousPile, sets the
     * foundation as targetPile and the source as cursorPile, then hands off to state 31.
     */
    public static final boolean tryAutoMove(boolean bl) {
        if (gameMode == 10) {
            // Turn over a face-down top card first
            for (int col = 0; col < columnCount; col++) {
                // Bit 1 set with bit 2 clear means a card is present but face down.
                if (columnSizes[col] > 0 && (tableau[col][columnSizes[col] - 1][0] & 2) == 0 && (tableau[col][columnSizes[col] - 1][0] & 1) != 0 && bl) {
                    // A value of 3 sets both the present and face-up bits.
                    tableau[col][columnSizes[col] - 1][0] = 3;
                    redrawPile = col;
                    repaintPile();
                    cardFlipped = true;
                    if (autoRefresh) {
                        refreshScreen();
                    }
                    return true;
                }
            }
        }
        // A column's top card that fits onto its suit's foundation
        for (int col = 0; col < columnCount; col++) {
            if (columnSizes[col] != 0) {
                // Suit bits moved down. For example, code 0x25 (suit 2, rank 5) gives suit 2.
                int suit = (tableau[col][columnSizes[col] - 1][1] & 0x30) >> 4;
                int top;
                // An ace may start an empty foundation, or the card may be exactly one above the
                // top code. Comparing whole codes also forces the same suit: 0x14 on top accepts
                // only 0x15.
                if ((top = foundationSizes[suit] - 1) < 0 && (tableau[col][columnSizes[col] - 1][1] & 0xF) == 1
                        || top >= 0 && tableau[col][columnSizes[col] - 1][1] == foundations[suit][top][1] + 1) {
                    if (bl) {
                        previousPile = cursorPile;
                        // Foundation id for the suit; suit 2 gives 40.
                        targetPile = (suit << 4) + 8;
                        cursorPile = col;
                        changeState(31);
                    }
                    return true;
                }
            }
        }
        if (gameMode == 10) {
            // The stock card can be a source only while stockIndex points inside the 24-entry
            // range.
            if (stockIndex < 24 && stockIndex >= 0) {
                int suit = (stockCards[stockIndex][1] & 0x30) >> 4;
                int top;
                if ((top = foundationSizes[suit] - 1) < 0 && (stockCards[stockIndex][1] & 0xF) == 1 || top >= 0 && stockCards[stockIndex][1] == foundations[suit][top][1] + 1) {
                    if (bl) {
                        previousPile = cursorPile;
                        targetPile = (suit << 4) + 8;
                        // 72 names the stock as the source pile for state 31.
                        cursorPile = 72;
                        changeState(31);
                    }
                    return true;
                }
            }
        } else if (gameMode == 12) {
            for (int cell = 0; cell < 4; cell++) {
                if ((freeCells[cell][0] & 1) != 0) {
                    int suit = (freeCells[cell][1] & 0x30) >> 4;
                    int top;
                    if ((top = foundationSizes[suit] - 1) < 0 && (freeCells[cell][1] & 0xF) == 1 || top >= 0
                            && freeCells[cell][1] == foundations[suit][top][1] + 1 && foundationSizes[(suit + 1) % 4] >= top && foundationSizes[(suit + 3) % 4] >= top) {
                        if (bl) {
                            previousPile = cursorPile;
                            targetPile = (suit << 4) + 8;
                            // Free cell n is pile 74 + n.
                            cursorPile = 74 + cell;
                            changeState(31);
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns true only when stockIndex is 0 and no non-empty column's top rank is exactly one
     * above or below the rank of the card at stockCards[stockIndex]. Suit is ignored and ranks do
     * not wrap, so 13 and 1 are not adjacent.
     */
    public static final boolean isStockEmpty() {
        if (stockIndex != 0) {
            return false;
        }
        for (int col = 0; col < columnCount; col++) {
            if (columnSizes[col] > 0 && ((tableau[col][columnSizes[col] - 1][1] & 0xF) == (stockCards[stockIndex][1] & 0xF) + 1
                    || (tableau[col][columnSizes[col] - 1][1] & 0xF) == (stockCards[stockIndex][1] & 0xF) - 1)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reports whether the current stock card can go onto the cursor column: false once stockIndex
     * reaches stockEnd, otherwise true only when the ranks differ by exactly one.
     */
    public static final boolean canMoveAsUnit() {
        if (stockIndex == stockEnd) {
            return false;
        }
        // Requires cursorPile to be a column with at least one card; a size of 0 would index -1
        // and throw.
        if ((tableau[cursorPile][columnSizes[cursorPile] - 1][1] & 0xF) != (stockCards[stockIndex][1] & 0xF) + 1
                && (tableau[cursorPile][columnSizes[cursorPile] - 1][1] & 0xF) != (stockCards[stockIndex][1] & 0xF) - 1) {
            return false;
        }
        return true;
    }

    /**
     * Called with the pick-up pile and the pile chosen. When they differ, it starts a pick-up: it
     * sets pickedPile, clears heldCount and stockSide, and animates toward target (mode 13 goes to
     * state 27 instead). When they match, a stock choice animates to the stock's right slot, and
     * any other pile becomes chosenPile and enters state 23.
     */
    public static final void moveCursor(int target, int pile, int depth) {
        pickDepth = depth;
        if (target != pile) {
            if (gameMode == 13) {
                changeState(27);
                return;
            }
            pickedPile = pile;
            targetPile = target;
            stockSide = 0;
            heldCount = 0;
            pickingUp = true;
            // lastPile is the fallback if updateTargetPosition rejects the stock as a target.
            updateTargetPosition(lastPile);
            return;
        }
        targetPile = pile;
        if (targetPile == 72) {
            // Only in mode 13, and only when the first source pile is also the stock.
            if (gameMode == 13 && sourcePiles[0] == 72) {
                tapPile(sourcePiles[0]);
            }
            stockSide = 0;
            targetPile = 72;
            updateTargetPosition(lastPile);
            return;
        }
        chosenPile = targetPile;
        selectionActive = false;
        changeState(23);
    }

    /**
     * Settles a finished round. It converts roundScore into a cleared-card count, adds a
     * full-clear bonus, works out netPayout, and adds it to totalScore. It then unlocks at most
     * one stake level, updates the mode's high score and saves records with saveRecords(3). Staked
     * rounds (gameFlags bit 8) and practice rounds follow different branches throughout.
     */
    public static final void scoreRound() {
        bonusGold = 0;
        netPayout = 0;
        newHighScore = false;
        if ((gameFlags & 8) != 0) {
            betActive = false;
            // Cards cleared equal the score divided by the per-card cost at this stake. For
            // example, a roundScore of 400 at a cost of 10 gives 40.
            clearedCards = roundScore / (cardCosts[valueIndex] * pow(10, stakeLevel));
            if (gameMode == 11) {
                // Mode 11 starts 17 cards short of 52, so 17 is added before comparing with 52 and
                // removed again before the high-score check.
                clearedCards += 17;
            }
        } else {
            practiceActive = false;
            roundScore = 0;
            // A practice round always counts as a full clear, so it only ever earns the bonus.
            clearedCards = 52;
        }
        if (clearedCards >= 52) {
            int level = 4;
            if ((gameFlags & 8) != 0) {
                level = stakeLevel;
            } else {
                // Walks down from 3 to the highest unlocked level. It needs some index from 0 to 3
                // to be true; otherwise it reaches index -1 and throws.
                do {
                    level--;
                } while (!unlockedLevels[level]);
                valueIndex = 8;
            }
            int bonus;
            // The bonus is rounded down to a multiple of 10: a raw 1234 becomes 1230. Multiplying
            // by 1000 before dividing keeps integer precision.
            bonusGold = (bonus = cardRewards[8] * pow(10, level) * 1000 / modeDivisors[gameMode - 10]) - bonus % 10;
            if (stakeLevel == 0) {
                bonusGold += 500;
            }
            // A staked round in the mode listed for this stake level gets the bonus doubled.
            if (gameMode == bonusModes[stakeLevel] && (gameFlags & 8) != 0) {
                bonusGold += bonusGold;
            }
        } else if (clearedCards < minClearedCards + (gameMode == 11 ? 17 : 0)) {
            roundScore = 0;
        }
        if ((gameFlags & 8) != 0) {
            netPayout = roundScore + bonusGold;
        } else {
            netPayout = bonusGold;
        }
        // A staked round with no score has the stake subtracted from netPayout.
        if (roundScore == 0 && (gameFlags & 8) != 0) {
            netPayout -= cardRewards[valueIndex] * pow(10, stakeLevel);
        }
        if ((gameFlags & 8) != 0) {
            // The stake is added back here. With roundScore 0 and no bonus, netPayout is -R and
            // totalScore changes by -R + R = 0; with a score, totalScore gains roundScore + bonus
            // + R.
            totalScore += netPayout + cardRewards[valueIndex] * pow(10, stakeLevel);
        } else {
            totalScore += netPayout;
            valueIndex = 0;
        }
        // Caps the total at nine digits.
        if (totalScore > 999999999) {
            totalScore = 999999999;
        }
        levelUnlocked = false;
        // The break unlocks only the first qualifying level. A total that already passes two
        // thresholds unlocks the second on a later call.
        for (int level = 1; level < 4; level++) {
            if (!unlockedLevels[level] && unlockScores[level] <= totalScore) {
                levelUnlocked = true;
                unlockedLevels[level] = true;
                unlockedLevel = level;
                break;
            }
        }
        if ((gameFlags & 8) != 0 || bonusGold > 0) {
            if (gameMode == 11) {
                clearedCards -= 17;
            }
            // The record test compares roundScore + bonusGold, but the value stored is netPayout.
            if ((clearedCards >= 28 || minClearedCards <= clearedCards) && roundScore + bonusGold > highScores[gameMode - 10]) {
                if ((gameFlags & 8) != 0) {
                    highScores[gameMode - 10] = netPayout;
                } else {
                    highScores[gameMode - 10] = netPayout;
                }
                newHighScore = true;
            }
        }
        saveRecords(3);
    }

    /**
     * Maps a direction code from 0 to 8 to a new targetPile, then calls updateTargetPosition. With
     * no cards held, moves skip empty columns, since there is nothing to pick up there. With cards
     * held, moves may land on any column or on foundation 8, whose id updateTargetPosition swaps
     * for the held card's suit. Codes 1 and 2 step to the previous and next pile with wrap-around.
     * Code 0 leaves the columns for the top row, 3 returns to a nearby column, 4 and 5 jump to the
     * first and last column, and 6, 7 and 8 jump to the stock, free cells or foundations.
     */
    public static final void moveCursorDirection(int direction) {
        // Kept as the fallback in case updateTargetPosition rejects the new target.
        int startPile = cursorPile;
        targetPile = cursorPile;
        switch (direction) {
            case 0:
                if (cursorPile == -1) {
                    break;
                }
                if (cursorPile < columnCount) {
                    if (gameMode != 13) {
                        if (heldCount > 0) {
                            if (gameMode != 12) {
                                targetPile = 8;
                                break;
                            }
                            targetPile = findNextFilledLane(0);
                            break;
                        }
                        if (gameMode != 12) {
                            targetPile = 72;
                        }
                        break;
                    }
                    targetPile = 72;
                    break;
                }
                if (cursorPile == 72) {}
                break;
            case 1:
                if (cursorPile == -1) {
                    targetPile = gameMode != 12 ? 72 : 74;
                    break;
                }
                if (cursorPile < columnCount) {
                    if (gameMode != 13) {
                        if (heldCount == 0) {
                            int col;
                            // Scans left for a column whose first slot holds a card; an empty body
                            // is intended.
                            for (col = cursorPile - 1; col >= 0 && (tableau[col][0][0] & 1) == 0; col--) {}
                            if (col > -1) {
                                targetPile = col;
                                break;
                            }
                            // No such column to the left, so it restarts from the last column;
                            // this may select the current column again.
                            int wrapCol = columnCount;
                            while (--wrapCol >= 0 && (tableau[wrapCol][0][0] & 1) == 0) {}
                            if (wrapCol > -1) {
                                targetPile = wrapCol;
                            }
                            break;
                        }
                        // Holding cards, any adjacent column is a drop target, including an empty
                        // one, with wrap-around at both ends.
                        targetPile = cursorPile - 1;
                        if (targetPile < 0) {
                            targetPile = columnCount - 1;
                        }
                        break;
                    }
                    // Mode 13 uses its own column test. It falls back to searching from column 6
                    // downward, then to the stock.
                    int prevCol;
                    if ((prevCol = findPrevValidColumn(cursorPile - 1)) != -1) {
                        targetPile = prevCol;
                        break;
                    }
                    int lastCol;
                    if ((lastCol = findPrevValidColumn(6)) != -1) {
                        targetPile = lastCol;
                        break;
                    }
                    targetPile = 72;
                    break;
                }
                // From the stock's right slot, this moves to the left slot, but only when nothing
                // is held.
                if (cursorPile == 72) {
                    if (heldCount == 0) {
                        stockSide = 1;
                    }
                    break;
                }
                if (cursorPile > 74) {
                    if (heldCount != 0) {
                        int lane;
                        if ((lane = findPrevFilledLane(cursorPile - 74)) != -1) {
                            targetPile = lane;
                            break;
                        }
                        targetPile = 8;
                        break;
                    }
                    int lane;
                    if ((lane = findPrevEmptyLane(cursorPile - 74)) != -1) {
                        targetPile = lane;
                    }
                    break;
                }
                if (cursorPile == 74) {
                    if (heldCount != 0) {
                        int lane;
                        if ((lane = findPrevFilledLane(cursorPile - 74)) != -1) {
                            targetPile = lane;
                            break;
                        }
                        targetPile = 8;
                        break;
                    }
                    int lane;
                    if ((lane = findPrevEmptyLane(cursorPile - 74)) != -1) {
                        targetPile = lane;
                    }
                    break;
                }
                if (heldCount == 0) {
                    int foundation;
                    // cursorPile >> 4 recovers the foundation's suit index: 40 >> 4 is 2.
                    if ((foundation = findPrevRowFlag(cursorPile >> 4)) > -1) {
                        targetPile = foundation;
                        break;
                    }
                    if (gameMode != 12) {
                        targetPile = 72;
                        stockSide = 0;
                        break;
                    }
                    int lane;
                    if ((lane = findPrevEmptyLane(4)) != -1) {
                        targetPile = lane;
                    }
                    break;
                }
                stockSide = 0;
                if (gameMode != 12) {
                    targetPile = 72;
                    break;
                }
                targetPile = findPrevFilledLane(4);
                break;
            case 2:
                if (cursorPile == -1) {
                    int foundation;
                    if (heldCount == 0 && (foundation = findNextRowFlag(0)) != -1) {
                        targetPile = foundation;
                    }
                    break;
                }
                if (cursorPile < columnCount) {
                    if (gameMode != 13) {
                        if (heldCount == 0) {
                            int col;
                            // Same scan as the leftward case, but moving right and restarting from
                            // column 0.
                            for (col = cursorPile + 1; col < columnCount && (tableau[col][0][0] & 1) == 0; col++) {}
                            if (col < columnCount) {
                                targetPile = col;
                                break;
                            }
                            int wrapCol;
                            for (wrapCol = 0; wrapCol < columnCount && (tableau[wrapCol][0][0] & 1) == 0; wrapCol++) {}
                            if (wrapCol < columnCount) {
                                targetPile = wrapCol;
                            }
                            break;
                        }
                        targetPile = cursorPile + 1;
                        if (targetPile >= columnCount) {
                            targetPile = 0;
                        }
                        break;
                    }
                    int nextCol;
                    if ((nextCol = findNextValidColumn(cursorPile + 1)) != -1) {
                        targetPile = nextCol;
                        break;
                    }
                    int firstCol;
                    if ((firstCol = findNextValidColumn(0)) != -1) {
                        targetPile = firstCol;
                        break;
                    }
                    targetPile = 72;
                    break;
                }
                // The else branch covers both the stock (72) and the last free cell (77).
                if (cursorPile != 72 && cursorPile != 77) {
                    if (cursorPile >= 74 && cursorPile < 77) {
                        if (heldCount != 0) {
                            int lane;
                            if ((lane = findNextFilledLane(cursorPile - 74 + 1)) != -1) {
                                targetPile = lane;
                                break;
                            }
                            targetPile = 8;
                            break;
                        }
                        int lane;
                        if ((lane = findNextEmptyLane(cursorPile - 74 + 1)) != -1) {
                            targetPile = lane;
                        }
                        break;
                    }
                    if (heldCount == 0) {
                        int suit;
                        // Finds the next foundation to the right that holds a card; a result of 4
                        // means none.
                        for (suit = (cursorPile >> 4) + 1; suit <= 3 && (foundations[suit][0][0] & 1) == 0; suit++) {}
                        if (suit < 4) {
                            targetPile = (suit << 4) + 8;
                            break;
                        }
                        int lane;
                        if (gameMode == 12 && (lane = findNextEmptyLane(0)) > -1) {
                            targetPile = lane;
                        }
                        break;
                    }
                    if (gameMode == 12) {
                        targetPile = findNextFilledLane(0);
                    }
                    break;
                }
                if (gameMode != 13) {
                    if (stockSide == 1) {
                        // Moving right from the left stock slot reaches the right slot only if
                        // cards have been drawn; otherwise it goes on to a foundation.
                        if (drawnCount > 0) {
                            stockSide = 0;
                            break;
                        }
                        int foundation;
                        if ((foundation = findNextRowFlag(0)) > -1) {
                            targetPile = foundation;
                        }
                        break;
                    }
                    int foundation;
                    if ((foundation = findNextRowFlag(0)) > -1) {
                        targetPile = foundation;
                        break;
                    }
                    if (heldCount == 1) {
                        targetPile = 8;
                    }
                    break;
                }
                if (stockSide == 1 && drawnCount > 0) {
                    stockSide = 0;
                }
                break;
            case 3:
                {
                    if (gameMode != 13) {
                        switch (cursorPile) {
                            case 8:
                                // Each foundation drops to a column near the right edge: 8, 24, 40
                                // and 56 map to columnCount - 4 through columnCount - 1.
                                targetPile = findColumnNear(columnCount - 4);
                                break;
                            case 24:
                                targetPile = findColumnNear(columnCount - 3);
                                break;
                            case 40:
                                targetPile = findColumnNear(columnCount - 2);
                                break;
                            case 56:
                                targetPile = findColumnNear(columnCount - 1);
                                break;
                            case 72:
                                // The stock drops to a column near its slot: column 0 from the
                                // left slot, column 1 from the right, and column 3 in mode 11.
                                if (gameMode != 11) {
                                    if (stockSide == 1) {
                                        targetPile = findColumnNear(0);
                                        break;
                                    }
                                    targetPile = findColumnNear(1);
                                    break;
                                }
                                targetPile = findColumnNear(3);
                                break;
                            case 74:
                            case 75:
                            case 76:
                            case 77:
                                // Free cell n drops to a column near column n.
                                targetPile = findColumnNear(cursorPile - 74);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    int firstCol;
                    if ((firstCol = findNextValidColumn(0)) != -1) {
                        targetPile = firstCol;
                        break;
                    }
                    targetPile = 72;
                    break;
                }
            case 4:
                {
                    if (gameMode != 13) {
                        // Empty-handed, this jumps to the first non-empty column, or to the stock
                        // when all are empty; holding cards, it jumps to column 0.
                        if (heldCount == 0) {
                            int col;
                            for (col = 0; col < columnCount && (tableau[col][0][0] & 1) == 0; col++) {}
                            if (col < columnCount) {
                                targetPile = col;
                                break;
                            }
                            targetPile = 72;
                            break;
                        }
                        targetPile = 0;
                        break;
                    }
                    int firstCol;
                    if ((firstCol = findNextValidColumn(0)) != -1) {
                        targetPile = firstCol;
                        break;
                    }
                    targetPile = 72;
                    break;
                }
            case 5:
                // Empty-handed, this jumps to the last non-empty column; holding cards, it jumps
                // to the last column.
                if (heldCount == 0) {
                    int col;
                    for (col = columnCount - 1; col >= 0 && (tableau[col][0][0] & 1) == 0; col--) {}
                    if (col > -1) {
                        targetPile = col;
                    }
                    break;
                }
                targetPile = columnCount - 1;
                break;
            case 6:
                if (heldCount == 0) {
                    if (gameMode != 12) {
                        // Aims at the left slot whenever stockIndex is not 0.
                        if (stockIndex == 0) {
                            stockSide = 0;
                        } else {
                            stockSide = 1;
                        }
                        targetPile = 72;
                        break;
                    }
                    int lane;
                    if ((lane = findNextEmptyLane(0)) != -1) {
                        targetPile = lane;
                    }
                    break;
                }
                if (heldCount == 1 && cursorPile == 72) {
                    stockSide = 1;
                    targetPile = 72;
                }
                break;
            case 7:
                // Runs only in modes 10 and 12; mode 11 goes to the stock's left slot and mode 13
                // does nothing.
                if (gameMode != 13 && gameMode != 11) {
                    if (heldCount > 0) {
                        if (gameMode != 12) {
                            targetPile = 8;
                            break;
                        }
                        int suit = (heldCards[0] & 0x30) >> 4;
                        int size;
                        if ((size = foundationSizes[suit]) > 0) {
                            // In mode 12 the held card goes to its foundation only if it is
                            // exactly one code above that foundation's top; otherwise it goes to a
                            // free cell.
                            if (foundations[suit][size - 1][1] + 1 == heldCards[0]) {
                                targetPile = 8;
                                break;
                            }
                            targetPile = findNextFilledLane(0);
                            break;
                        }
                        // Aces of the four suits
                        if (1 != heldCards[0] && 17 != heldCards[0] && 33 != heldCards[0] && 49 != heldCards[0]) {
                            targetPile = findNextFilledLane(0);
                            break;
                        }
                        targetPile = 8;
                        break;
                    }
                    int foundation;
                    // Empty-handed, this searches foundations from the end downward.
                    if ((foundation = findPrevRowFlag(4)) > -1) {
                        targetPile = foundation;
                    }
                    break;
                }
                if (gameMode == 11) {
                    stockSide = 1;
                    targetPile = 72;
                }
                break;
            case 8:
                if (heldCount == 0) {
                    if (gameMode != 12) {
                        stockSide = 1;
                        targetPile = 72;
                        break;
                    }
                    int lane;
                    if ((lane = findNextEmptyLane(0)) != -1) {
                        targetPile = lane;
                    }
                    break;
                }
                // targetPile still equals cursorPile here, because this case has not changed it,
                // so only a single held card triggers this move.
                if (heldCount == 1 && targetPile == cursorPile) {
                    if (gameMode != 12) {
                        targetPile = 72;
                        break;
                    }
                    targetPile = findNextFilledLane(0);
                }
                break;
            default:
                break;
        }
        updateTargetPosition(startPile);
    }

    /**
     * Turns targetPile into cursorTargetX/Y, records the start point, and derives moveSteps, then
     * enters state 6 for animateStep to run. It may adjust targetPile itself: it skips empty
     * columns in mode 11, swaps a foundation for the held card's suit, or restores fallbackPile
     * when the stock cannot take the held cards. In that last case it returns with no animation.
     */
    public static final void updateTargetPosition(int fallbackPile) {
        // With nothing drawn and nothing held, the right slot has nothing to show, so the left
        // slot is forced.
        if (targetPile == 72 && drawnCount == 0 && heldCount == 0) {
            stockSide = 1;
        }
        // The column being left is repainted once with redrawMode 0 before switching to mode 1.
        // cursorPile still names the old pile because animateStep has not yet committed the new
        // one.
        if (cursorPile >= 0 && cursorPile < columnCount && gameMode != 13 && columnOffsets[cursorPile] > 0) {
            redrawPile = cursorPile;
            redrawMode = 0;
            repaintPile();
            redrawMode = 1;
        }
        if (targetPile == -1) {
            cursorTargetX = stockX + cursorOffsetX;
            cursorTargetY = stockY + cursorOffsetY;
        } else if (targetPile < columnCount) {
            if (gameMode != 13) {
                if (gameMode == 11) {
                    // Skip to the next column that holds cards
                    int tries;
                    // Advances cyclically from the chosen column until it finds one holding a
                    // card, with at most columnCount + 1 tries.
                    for (tries = 0; (tableau[targetPile][0][0] & 1) == 0 && tries <= columnCount; tries++) {
                        targetPile = (targetPile + 1) % columnCount;
                    }
                    // A try count above columnCount abandons the move without starting an
                    // animation.
                    if (tries > columnCount) {
                        return;
                    }
                }
                if (gameMode != 13 && columnOffsets[targetPile] > 0) {
                    redrawPile = targetPile;
                }
                // Columns sit one card width plus gap apart. With tableauX 2, width 20, gap 4 and
                // column 3, x is 2 + 72 = 74 before offsets.
                cursorTargetX = tableauX + targetPile * (cardWidth + cardGap) + cursorOffsetX;
                cursorTargetY = tableauY + cursorOffsetY;
                if ((tableau[targetPile][0][0] & 1) != 0) {
                    // Drops to the column's top card by adding the column height less one card.
                    cursorTargetY += columnHeights[targetPile] - cardHeight;
                    if (heldCount > 0) {
                        cursorTargetY += 8;
                    }
                    if (heldCount != 0) {
                        cursorTargetX += 4;
                    }
                } else {
                    cursorTargetX += 4;
                }
            } else {
                // Mode 13 lays columns out diagonally in 12-pixel steps, shifted by each column's
                // size. For example, column 2 with 3 cards gives x offset (2 - 3) * 12 = -12 and y
                // offset (2 + 3) * 12 = 60.
                cursorTargetX = 78 + (targetPile - columnSizes[targetPile]) * 12 + cursorOffsetX + (cardWidth >> 2) + 5;
                cursorTargetY = tableauY + (targetPile + columnSizes[targetPile]) * 12 + 5;
            }
        } else if (targetPile == 72) {
            // Cards picked up elsewhere cannot be dropped on the stock unless freeMove is set or
            // the mode is 11. The target reverts, and no state change follows.
            if (heldCount != 0 && lastPile != 72 && !freeMove && gameMode != 11) {
                targetPile = fallbackPile;
                return;
            }
            cursorTargetX = stockX + cursorOffsetX + 4;
            cursorTargetY = stockY + cursorOffsetY;
            if (stockSide == 0) {
                cursorTargetX += cardWidth + cardGap;
            }
            if (heldCount > 0 && drawnCount == 1 && stockShift) {
                cursorTargetX += 2;
            }
        } else if (targetPile >= 74) {
            // Free cells share the stock's row, one card width plus gap apart, counted from cell
            // 74.
            cursorTargetX = stockX + 3 + cursorOffsetX + (cardWidth + cardGap) * (targetPile - 74);
            cursorTargetY = stockY + cursorOffsetY;
        } else {
            // Whatever foundation was picked, holding cards redirects to the foundation of the
            // held card's suit.
            if (heldCount > 0) {
                int heldSuit;
                targetPile = ((heldSuit = (heldCards[0] & 0x30) >> 4) << 4) + 8;
            }
            int suit = targetPile >> 4;
            cursorTargetX = foundationX + suit * (cardWidth + cardGap) + cursorOffsetX + 4;
            cursorTargetY = foundationY + cursorOffsetY;
            if (heldCount == 0) {
                cursorTargetX -= 4;
            }
        }
        // Offsets the cursor for every target while cards are held.
        if (heldCount > 0) {
            cursorTargetX += 4;
            cursorTargetY += 2;
        }
        cursorStartX = cursorX;
        cursorStartY = cursorY;
        // Number of 16-pixel steps for the cursor animation
        moveSteps = Math.max(Math.abs(cursorTargetX - cursorStartX), Math.abs(cursorTargetY - cursorStartY)) / 16;
        // For a longest distance of 40, 40 / 16 = 2, then 1 step. For a distance of 10, 0 becomes
        // -1.
        moveSteps--;
        // Any nonzero move gets at least one step; an unchanged position keeps -1.
        if (moveSteps < 0 && (cursorTargetX != cursorStartX || cursorTargetY != cursorStartY)) {
            moveSteps = 1;
        }
        changeState(6);
    }

    /**
     * Advances the cursor one frame along the line from start to target. On the last step it snaps
     * to the target and commits cursorPile = targetPile. It decrements moveStep every call and
     * repaints, so the caller must keep calling until moveStep is no longer positive.
     */
    public static final void animateStep() {
        if (moveStep > 0 && moveSteps != 0) {
            // Moves a fraction (moveSteps - moveStep) / moveSteps of the way. With moveSteps 4,
            // moveStep 3 places it a quarter of the way. Multiplying before dividing keeps integer
            // precision.
            cursorX = cursorStartX + (moveSteps - moveStep) * (cursorTargetX - cursorStartX) / moveSteps;
            cursorY = cursorStartY + (moveSteps - moveStep) * (cursorTargetY - cursorStartY) / moveSteps;
        } else {
            cursorX = cursorTargetX;
            cursorY = cursorTargetY;
            // Only here does the cursor take on its new pile.
            cursorPile = targetPile;
        }
        moveStep--;
        repaintPile();
    }
}
