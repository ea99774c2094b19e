/*
 * Lays out and deals a card table held entirely in static fields, and loads packed binary
 * resources. initLevel picks card size, gaps and board origin from screenId and, for a new game,
 * clears per-column and per-pile counters, so it must run before a deal. The step methods rely on
 * those arrays being sized and cleared. Each stepPlace method is called repeatedly; one call
 * performs the single deal action chosen by stepIndex, refreshes the board and decrements
 * stepIndex, so a deal plays out from a high step down to zero. loadIndex reads a table of sizes
 * and derives offsets that readResource later uses to pull one entry from the same stream.
 */
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameEngine extends GameCanvas implements Runnable {

    public static boolean paused;
    public static int mode = 0;
    public static boolean autoMove, autoSolve;
    public static boolean dealFlag;
    public static boolean dirtyBoard = false, dirtyPanel;
    public static int lastScore;
    public static int screenId;
    public static int levelIndex;
    /**
     * Card id table; every dealt card stores cardIds at the index returned by dealRandomCard.
     */
    public static int[] cardIds;
    public static int buttonTimer;
    public static int historyPos;
    public static int[] pileSizes;
    /**
     * Per-column card counts, incremented once for each card a deal step writes into tableauCards;
     * a new game clears the first columnCount entries.
     */
    public static int[] stackSizes;
    /**
     * Each entry is a pair: index 0 holds a state value (1 or 3 in the deal steps) and index 1 the
     * card id.
     */
    public static int[][] deckCards;
    /**
     * Indexed as [column][row][field], where field 0 is a state value and field 1 a card id, the
     * same pair layout as deckCards.
     */
    public static int[][][] tableauCards;
    /**
     * 8 on screen 12 and 7 on every other screen; it bounds the counter reset in initLevel.
     */
    public static int columnCount;
    public static int emptyPiles;
    public static int bonusCount;
    public static int[] bonusValues;
    public static int cursorX;
    public static int wasteSize;
    public static int hintIndex;
    public static int offsetY;
    public static int[] colCounts;
    public static int bonusCounter;
    /**
     * Set to null by the deal steps once the deck entries are drawn.
     */
    public static Random random;
    public static int coinsWon;
    public static int frameCounter;
    /**
     * Offset combined with stepIndex in the deal steps to compute column numbers.
     */
    public static int base;
    /**
     * Decremented by one at the end of every stepPlace call, after that step's work is done.
     */
    public static int stepIndex;
    public static int lastInputType;
    /**
     * Written by each deal step; steps that touch the deck rather than a column set it to 72.
     */
    public static int targetPile;
    public static int hintX;
    public static int dirty;
    public static int activeSlot;
    public static int phase;
    public static int heldCount;
    public static int autoDealTimer;
    public static int actionResult;
    public static int activePile;
    public static int activePile2;
    public static int boardLeft;
    public static int boardTop;
    public static int currentCell;
    public static int autoFlag;
    public static int score;
    public static int heldTimer;
    public static int combo;
    public static int keyRepeat;
    public static int animStart;

    /**
     * Assigned in initLevel from screenId; layoutMargin is only assigned on screens other than 12.
     */
    public static int cardWidth, cardHeight, cellGap, cardGap,
              layoutMargin, originX, originY, columnLeft,
              columnTop, areaLeft, colsLeft,
              boardPadX, boardPadY;

    /**
     * Stream path remembered by loadIndex; readResource does nothing while it is null.
     */
    public static String bufferName;
    /**
     * Byte length of each packed entry, in index order.
     */
    public static int[] resSizes;
    /**
     * Byte position of each entry measured from the start of the stream, so it already includes
     * the size table.
     */
    public static int[] resOffsets;

    /**
     * Resets per-level timers and layout for the current screenId; with newGame true it also
     * clears piles, score and history, otherwise it only recomputes bonusCounter from levelIndex.
     */
    public static final void initLevel(boolean newGame) {
        frameCounter = 0;
        autoDealTimer = 0;
        hintX = 1;
        lastInputType = 0;
        keyRepeat = 0;
        // Screen 12 uses eight narrower columns; its new-game origin is boardLeft 5 + 1 + 4 = 10
        // and boardTop 45 + 11 + 48 = 104.
        if (screenId == 12) {
            cardWidth = 19; cardHeight = 29;
            cardGap = 2;
            cellGap = 2;
            originX = 5;
            originY = 45;
            columnLeft = 91;
            columnTop = 7;
            areaLeft = 3;
            colsLeft = 3;
            boardPadX = 1;
            boardPadY = 11;
            columnCount = 8;
            originY = 45;
            if (newGame) {
                activePile = 0;
                activePile2 = 0;
                boardLeft = originX + boardPadX + 4;
                boardTop = originY + boardPadY + 48;
                emptyPiles = 4;
            }
        } else {
            cardWidth = 22; cardHeight = 33;
            cardGap = 1;
            cellGap = 1;
            layoutMargin = 4;
            originX = 7;
            columnLeft = 79;
            columnTop = 7;
            // Only screens 10, 11 and 13 set originY, areaLeft and colsLeft; any other screenId
            // keeps the values left by the previous call.
            switch (screenId) {
                case 10: originY = 52; areaLeft = 10; colsLeft = 7; break;
                case 11: originY = 52; areaLeft = 64; colsLeft = 7; columnLeft = 0; break;
                case 13: originY = 20; areaLeft = 2;  colsLeft = 7; columnLeft = 60; break;
            }
            boardPadX = 7;
            boardPadY = 20;
            columnCount = 7;
            if (newGame) {
                activePile = 72; activePile2 = 72;
                // boardLeft is areaLeft + 11, giving 21 on screen 10, 75 on screen 11 and 13 on
                // screen 13; boardTop is colsLeft + 20, which is 27 on all three.
                boardLeft = areaLeft + boardPadX + 4;
                boardTop = colsLeft + boardPadY;
                cursorX = 24;
                wasteSize = 24;
                if (screenId == 13) {
                    hintIndex = 0; bonusCount = 0;
                    // bonusValues needs at least two entries here.
                    bonusValues[1] = -1; bonusValues[0] = -1;
                }
            }
        }
        if (newGame) {
            currentCell = -1;
            heldCount = 0;
            bonusCounter = 0;
            // stackSizes and colCounts must hold at least columnCount entries, so at least 8 when
            // screen 12 is used.
            for (int i1 = 0; i1 < columnCount; i1++) {
                stackSizes[i1] = 0;
                colCounts[i1] = 0;
            }
            for (int i1 = 0; i1 < 4; i1++) {
                pileSizes[i1] = 0;
            }
            levelIndex = 0;
            historyPos = 0;
            combo = 0;
            autoFlag = 1;
            animStart = 0;
            score = 0;
            buttonTimer = 0;
            heldTimer = -1;
        } else {
            // Continuing a game: levelIndex 2 gives (2 + 1) * 4 = 12, and screen 11 at levelIndex
            // 8 gives 36 - 1 = 35.
            bonusCounter = (levelIndex + 1) * 4;
            if (screenId == 11 && levelIndex == 8) {
                bonusCounter--;
            }
        }
        autoSolve = false;
        lastScore = -1;
        dirty = 1;
        phase = -1;
        // While autoMove is set this method makes no setPhase call.
        if (!autoMove) {
            setPhase(2);
        }
    }

    // Deal steps: stepIndex counts down, and each value selects the slot that is filled next.

    public static final void stepPlace8() {
        // Counting down, the highest case runs first: 60 resets the board, and 59..12 fill row 0
        // through row 5. Each group of eight covers the same columns, base-60 to base-53. Steps
        // 11..8 then add a row-6 card to only the first four of those columns.
        switch (stepIndex) {
            case 0: case 1: case 2: case 3:
                // Shift binds looser than subtraction, so this is ((base - stepIndex - 57) << 4) +
                // 8: a difference of 1 gives 24, 2 gives 40; stepIndex 3 down to 0 yields
                // differences base-60 to base-57.
                targetPile = (base - stepIndex - 57 << 4) + 8;
                break;

            case 4: case 5: case 6: case 7:
                // Equals base - stepIndex + 21; these steps only set targetPile and clear random,
                // and no card is placed.
                targetPile = base - stepIndex - 53 + 74;
                random = null;
                break;

            case 8: case 9: case 10: case 11:
                // Column base - stepIndex - 49: stepIndex 11 gives base-60 and 8 gives base-57, so
                // the column rises as the step falls.
                tableauCards[base - stepIndex - 49][6][0] = 3;
                tableauCards[base - stepIndex - 49][6][1] = cardIds[dealRandomCard()];
                stackSizes[base - stepIndex - 49]++;
                targetPile = base - stepIndex - 49;
                break;

            case 12: case 13: case 14: case 15:
            case 16: case 17: case 18: case 19:
                tableauCards[base - stepIndex - 41][5][0] = 3;
                tableauCards[base - stepIndex - 41][5][1] = cardIds[dealRandomCard()];
                stackSizes[base - stepIndex - 41]++;
                targetPile = base - stepIndex - 41;
                break;

            case 20: case 21: case 22: case 23:
            case 24: case 25: case 26: case 27:
                tableauCards[base - stepIndex - 33][4][0] = 3;
                tableauCards[base - stepIndex - 33][4][1] = cardIds[dealRandomCard()];
                stackSizes[base - stepIndex - 33]++;
                targetPile = base - stepIndex - 33;
                break;

            case 28: case 29: case 30: case 31:
            case 32: case 33: case 34: case 35:
                tableauCards[base - stepIndex - 25][3][0] = 3;
                tableauCards[base - stepIndex - 25][3][1] = cardIds[dealRandomCard()];
                stackSizes[base - stepIndex - 25]++;
                targetPile = base - stepIndex - 25;
                break;

            case 36: case 37: case 38: case 39:
            case 40: case 41: case 42: case 43:
                tableauCards[base - stepIndex - 17][2][0] = 3;
                tableauCards[base - stepIndex - 17][2][1] = cardIds[dealRandomCard()];
                stackSizes[base - stepIndex - 17]++;
                targetPile = base - stepIndex - 17;
                break;

            case 44: case 45: case 46: case 47:
            case 48: case 49: case 50: case 51:
                tableauCards[base - stepIndex - 9][1][0] = 3;
                tableauCards[base - stepIndex - 9][1][1] = cardIds[dealRandomCard()];
                stackSizes[base - stepIndex - 9]++;
                targetPile = base - stepIndex - 9;
                break;

            case 52: case 53: case 54: case 55:
            case 56: case 57: case 58: case 59:
                tableauCards[base - stepIndex - 1][0][0] = 3;
                tableauCards[base - stepIndex - 1][0][1] = cardIds[dealRandomCard()];
                stackSizes[base - stepIndex - 1]++;
                targetPile = base - stepIndex - 1;
                break;

            case 60:
                // Reached first when the countdown starts at 60, so the board is cleared before
                // any card is written.
                resetBoard();
                activeSlot = 0;
                break;
        }
        // Every step, including values with no case, refreshes the board and moves one step down.
        refreshScreen();
        stepIndex--;
    }

    public static final void stepPlace5() {
        // Seven columns, base-40 to base-34, get five rows: steps 39..33 fill row 0, and each
        // following group of seven fills the next row, down to steps 11..5 for row 4. Steps 4, 3
        // and 0 match no case.
        switch (stepIndex) {
            case 1:
                targetPile = 72;
                dealFlag = false;
                break;

            case 2:
                // Fills 17 deck entries with state 1; cursorX starts equal to wasteSize.
                wasteSize = 17;
                cursorX = 17;
                for (int i1 = 0; i1 < wasteSize; i1++) {
                    deckCards[i1][1] = cardIds[dealRandomCard()];
                    deckCards[i1][0] = 1;
                }
                random = null;
                targetPile = 72;
                break;

            case 5: case 6: case 7: case 8:
            case 9: case 10: case 11:
                // Column base - stepIndex - 29: stepIndex 11 gives base-40 and 5 gives base-34.
                tableauCards[base - stepIndex - 29][4][0] = 3;
                tableauCards[base - stepIndex - 29][4][1] = cardIds[dealRandomCard()];
                stackSizes[base - stepIndex - 29]++;
                targetPile = base - stepIndex - 29;
                break;

            case 12: case 13: case 14: case 15:
            case 16: case 17: case 18:
                tableauCards[base - stepIndex - 22][3][0] = 3;
                tableauCards[base - stepIndex - 22][3][1] = cardIds[dealRandomCard()];
                stackSizes[base - stepIndex - 22]++;
                targetPile = base - stepIndex - 22;
                break;

            case 19: case 20: case 21: case 22:
            case 23: case 24: case 25:
                tableauCards[base - stepIndex - 15][2][0] = 3;
                tableauCards[base - stepIndex - 15][2][1] = cardIds[dealRandomCard()];
                stackSizes[base - stepIndex - 15]++;
                targetPile = base - stepIndex - 15;
                break;

            case 26: case 27: case 28: case 29:
            case 30: case 31: case 32:
                tableauCards[base - stepIndex - 8][1][0] = 3;
                tableauCards[base - stepIndex - 8][1][1] = cardIds[dealRandomCard()];
                stackSizes[base - stepIndex - 8]++;
                targetPile = base - stepIndex - 8;
                break;

            case 33: case 34: case 35: case 36:
            case 37: case 38: case 39:
                tableauCards[base - stepIndex - 1][0][0] = 3;
                tableauCards[base - stepIndex - 1][0][1] = cardIds[dealRandomCard()];
                stackSizes[base - stepIndex - 1]++;
                targetPile = base - stepIndex - 1;
                break;

            case 40:
                resetBoard();
                activeSlot = 0;
                break;
        }
        refreshScreen();
        stepIndex--;
    }

    public static final void stepPlace4() {
        // Forms a staircase ending at column base-34. Step 40 writes column 0, and rows 0 and 1
        // each span base-39 to base-34. Each later row starts one column further right, so row 5
        // covers only base-35 and base-34, and step 13 then writes column 6 row 6. All cards here
        // get state 1.
        switch (stepIndex) {
            case 0: case 1: case 2: case 3:
                // Parsed as ((base - stepIndex - 37) << 4) + 8, so stepIndex 3 down to 0 uses
                // differences base-40 to base-37.
                targetPile = (base - stepIndex - 37 << 4) + 8;
                break;

            case 4:
                targetPile = 72;
                break;

            case 5: case 6: case 7: case 8:
            case 9: case 10: case 11: {
                // stepIndex 11 gives base-40 and 5 gives base-34; ORing 2 into a stored state of 1
                // yields 3, the value the other deals write directly.
                int col = base - stepIndex - 29;
                // set flag bit 2 on the slot whose row equals its column
                tableauCards[col][col][0] |= 2;
                targetPile = col;
                break;
            }

            case 12:
                // All 24 deck entries get state 1, whereas stepPlace3 gives state 1 to only the
                // first one.
                for (int i1 = 0; i1 < 24; i1++) {
                    deckCards[i1][1] = cardIds[dealRandomCard()];
                    deckCards[i1][0] = 1;
                }
                random = null;
                targetPile = 72;
                break;

            case 13:
                tableauCards[6][6][0] = 1;
                tableauCards[6][6][1] = cardIds[dealRandomCard()];
                stackSizes[6]++;
                targetPile = 6;
                break;

            case 14: case 15:
                tableauCards[base - stepIndex - 20][5][0] = 1;
                tableauCards[base - stepIndex - 20][5][1] = cardIds[dealRandomCard()];
                stackSizes[base - stepIndex - 20]++;
                targetPile = base - stepIndex - 20;
                break;

            case 16: case 17: case 18:
                tableauCards[base - stepIndex - 18][4][0] = 1;
                tableauCards[base - stepIndex - 18][4][1] = cardIds[dealRandomCard()];
                stackSizes[base - stepIndex - 18]++;
                targetPile = base - stepIndex - 18;
                break;

            case 19: case 20: case 21: case 22:
                tableauCards[base - stepIndex - 15][3][0] = 1;
                tableauCards[base - stepIndex - 15][3][1] = cardIds[dealRandomCard()];
                stackSizes[base - stepIndex - 15]++;
                targetPile = base - stepIndex - 15;
                break;

            case 23: case 24: case 25: case 26: case 27:
                tableauCards[base - stepIndex - 11][2][0] = 1;
                tableauCards[base - stepIndex - 11][2][1] = cardIds[dealRandomCard()];
                stackSizes[base - stepIndex - 11]++;
                targetPile = base - stepIndex - 11;
                break;

            case 28: case 29: case 30: case 31: case 32: case 33:
                tableauCards[base - stepIndex - 6][1][0] = 1;
                tableauCards[base - stepIndex - 6][1][1] = cardIds[dealRandomCard()];
                stackSizes[base - stepIndex - 6]++;
                targetPile = base - stepIndex - 6;
                break;

            case 34: case 35: case 36: case 37: case 38: case 39:
                tableauCards[base - stepIndex][0][0] = 1;
                tableauCards[base - stepIndex][0][1] = cardIds[dealRandomCard()];
                stackSizes[base - stepIndex]++;
                targetPile = base - stepIndex;
                break;

            case 40:
                resetBoard();
                tableauCards[0][0][0] = 1;
                tableauCards[0][0][1] = cardIds[dealRandomCard()];
                stackSizes[0]++;
                targetPile = 0;
                activeSlot = 0;
                break;
        }
        refreshScreen();
        stepIndex--;
    }

    public static final void stepPlace3() {
        // Each group fills one diagonal where column + row is constant: steps 39..38 give sum
        // base-39, 37..35 give base-38, and so on down to 19..13 with sum base-34. Within a group
        // the row falls by one and the column rises by one per step.
        switch (stepIndex) {
            case 13: case 14: case 15: case 16: case 17: case 18: case 19: {
                // Step 19 writes column base-40 row 6, and step 13 writes column base-34 row 0.
                int col = base - stepIndex - 21;
                tableauCards[col][stepIndex - 13][0] = 3;
                tableauCards[col][stepIndex - 13][1] = cardIds[dealRandomCard()];
                stackSizes[col]++;
                targetPile = col;
                // paused is set on every card-placing step of this deal, not only the last.
                paused = true;
                break;
            }

            case 20: case 21: case 22: case 23: case 24: case 25: {
                int col = base - stepIndex - 15;
                tableauCards[col][stepIndex - 20][0] = 3;
                tableauCards[col][stepIndex - 20][1] = cardIds[dealRandomCard()];
                stackSizes[col]++;
                targetPile = col;
                paused = true;
                break;
            }

            case 26: case 27: case 28: case 29: case 30: {
                int col = base - stepIndex - 10;
                tableauCards[col][stepIndex - 26][0] = 3;
                tableauCards[col][stepIndex - 26][1] = cardIds[dealRandomCard()];
                stackSizes[col]++;
                targetPile = col;
                paused = true;
                break;
            }

            case 31: case 32: case 33: case 34: {
                int col = base - stepIndex - 6;
                tableauCards[col][stepIndex - 31][0] = 3;
                tableauCards[col][stepIndex - 31][1] = cardIds[dealRandomCard()];
                stackSizes[col]++;
                targetPile = col;
                paused = true;
                break;
            }

            case 35: case 36: case 37: {
                int col = base - stepIndex - 3;
                tableauCards[col][stepIndex - 35][0] = 3;
                tableauCards[col][stepIndex - 35][1] = cardIds[dealRandomCard()];
                stackSizes[col]++;
                targetPile = col;
                paused = true;
                break;
            }

            case 38: case 39: {
                int col = base - stepIndex - 1;
                tableauCards[col][stepIndex - 38][0] = 3;
                tableauCards[col][stepIndex - 38][1] = cardIds[dealRandomCard()];
                stackSizes[col]++;
                targetPile = col;
                paused = true;
                break;
            }

            case 40:
                // Step 40 resets the board and places column 0 row 0 before the diagonals start.
                resetBoard();
                tableauCards[0][0][0] = 3;
                tableauCards[0][0][1] = cardIds[dealRandomCard()];
                stackSizes[0]++;
                targetPile = 0;
                activeSlot = 0;
                paused = true;
                break;

            case 12:
                // Only the first deck entry gets state 1; the other 23 get state 3.
                deckCards[0][1] = cardIds[dealRandomCard()];
                deckCards[0][0] = 1;
                for (int i1 = 1; i1 < 24; i1++) {
                    deckCards[i1][1] = cardIds[dealRandomCard()];
                    deckCards[i1][0] = 3;
                }
                random = null;
                targetPile = 72;
                break;
        }
        refreshScreen();
        stepIndex--;
    }

    // loadIndex → loads a binary index file (count × uint32 LE) into resSizes[] and resOffsets[]
    public static final void loadIndex(String path, int count) {
        // Both arrays are replaced on every call, so sizes from an earlier index are gone even if
        // this load fails.
        resSizes   = new int[count];
        resOffsets = new int[count];
        bufferName = path;
        InputStream in = null;
        try {
            in = GloftPSOL.instance.getClass().getResourceAsStream(bufferName);
            for (int i1 = 0; i1 < count; i1++) {
                // Little-endian assembly: bytes 0x10 0x02 0x00 0x00 give 16 + (2 << 8) = 528. At
                // end of stream read returns -1, which the mask turns into 255.
                resSizes[i1] = (in.read() & 0xFF)
                            + ((in.read() & 0xFF) << 8)
                            + ((in.read() & 0xFF) << 16)
                            + ((in.read() & 0xFF) << 24);
            }
            // resOffsets[0] = 4 * count (all sizes first, then data)
            resOffsets[0] = count * 4;
            // Entries sit back to back after the size table: with count 3 and sizes 10 and 20, the
            // offsets are 12, 22 and 42.
            for (int i1 = 1; i1 < count; i1++) {
                resOffsets[i1] = resOffsets[i1 - 1] + resSizes[i1 - 1];
            }
            // Any exception, including a missing resource that leaves the stream null, is
            // swallowed, so sizes not yet read and offsets not yet computed stay zero.
            in.close();
        } catch (Exception _ex) { }
    }

    // readResource → loads buffer[] with resource data at slot idx
    public static final void readResource(int idx, byte[] buffer) {
        InputStream in = null;
        // Without a prior loadIndex the buffer is left untouched.
        if (bufferName == null) {
            return;
        }
        try {
            in = GloftPSOL.instance.getClass().getResourceAsStream(bufferName);
            // A fresh stream is opened on each call, so the entry is reached by skipping
            // resOffsets[idx] bytes from the start, size table included.
            long toSkip = resOffsets[idx];
            while (toSkip > 0) {
                long n = in.skip(toSkip);
                if (n <= 0) {
                    if (in.read() < 0) {
                        return;
                    }
                    n = 1;
                }
                toSkip -= n;
            }
            // buffer must hold at least resSizes[idx] bytes; otherwise read throws, the exception
            // is caught, and the call returns without filling it.
            int got = 0;
            while (got < resSizes[idx]) {
                int n = in.read(buffer, got, resSizes[idx] - got);
                if (n < 0) {
                    break;
                }
                got += n;
            }
        } catch (Exception _ex) {
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception _ex) { }
        }
    }
}
