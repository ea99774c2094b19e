/*
 * Static state and frame routines for a card table on a MIDP GameCanvas. layoutColumn measures a
 * tableau column's pixel height, its descending run and how many cards must fold away, and
 * drawColumn uses those figures to draw. The other draw helpers clip to one pile's rectangle and
 * pass encoded card bytes to drawCard, which turns them into sprite frames. The step methods are
 * called once per frame while animState counts down (or up, in animateDeal). Each step moves
 * entries in cells and heldCard, then calls drawGame. settleRound converts the round's result
 * into coins, unlocks and records, then saves them with saveState(3).
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas implements Runnable {
    public static boolean dirty;
    public static boolean[] keyStates = new boolean[5];
    public static byte selectedSlot;
    public static boolean soundEnabled;
    public static byte activeSlot = 0;
    public static boolean vibrationEnabled;
    public static boolean compactMode;
    public static boolean bonusAwarded;
    public static boolean bonusPending;
    public static boolean needsRedraw;
    public static boolean inGameMenu;
    public static boolean fading;
    public static byte screenState;
    public static Pile deckSprite;
    public static Pile cardSprite;
    public static Cursor buttonSetC;
    public static String[] labels;
    public static byte gameMode;
    public static Graphics screenGraphics;
    public static boolean[] slotUnlocked;
    public static int[] scoreSteps;
    public static int[] bestLevelForSlot;
    public static int[] bestScores;
    public static int[] attemptCounts;
    public static int[] bestScores2;
    public static byte chipIndex;
    public static int[] baseCosts;
    public static int[] baseValues;
    public static int[] levelTimes;
    public static byte[] foundationCounts;
    public static byte[] columnSizes;
    public static byte[][] freeCells;
    /**
     * Each entry is a flag byte [0] (bit 1 present, bit 2 face up, bit 4 passed as drawCard's flip
     * flag) and a card byte [1] one above drawCard's value; indices below currentLevel form the
     * stock.
     */
    public static byte[][] cells;
    /**
     * Indexed by column and depth, with depth 0 at the bottom; each card uses the same flag and
     * card byte layout as cells.
     */
    public static byte[][][] tableau;
    public static byte[][][] cardSequences;
    public static byte[] wasteCards;
    /**
     * Slot 0 carries one card between the removal and reinsertion steps of undoStep and redoStep.
     */
    public static byte[] heldCard;
    public static byte currentLevel;
    /**
     * Count of used entries in cells; insertion shifts entries right up to this bound and removal
     * clears the slot at wasteCount - 1.
     */
    public static byte wasteCount;
    public static byte wasteCount2;
    /**
     * Pixel height of each column as set by layoutColumn, capped at that column's maximum.
     */
    public static int[] bestScores3;
    /**
     * Number of face-up cards per column that drawColumn folds into a marker so the column fits
     * its height.
     */
    public static byte[] blockedCells;
    /**
     * Length of the run at a column's top in which each card is one rank below the card under it
     * and differs in bit 16.
     */
    public static byte[] runLengths;
    public static int bonusPoints2;
    public static int menuLength;
    /**
     * Frame counter for the step methods; each call runs the case for the current value and then
     * moves it by one.
     */
    public static int animState;
    public static byte fadeStep2;
    public static byte animPhase;
    public static byte currentColumn;
    public static byte bounceStep;
    public static byte anchor;
    public static byte drawState;
    public static boolean animating3;
    public static byte buttonMode;
    public static byte dirtyFlag;
    public static byte cursorColumn;
    public static byte destPile;
    public static byte menuItem;
    public static byte cursor;
    public static byte focusColumn;
    public static int cursorX;
    public static int cursorY;
    public static byte ammoStep;
    public static byte phase;
    public static int coinCount;
    public static int balance;
    public static byte drawRound;
    public static byte optionFlags;
    public static boolean bonusAwarded2;
    public static boolean advanceFlag;
    public static int wagerAmount;
    public static boolean autoMove;
    public static int cardWidth;
    public static int cardHeight;
    public static int gapX;
    public static int cardGap;
    public static int cardGap2;
    public static int tableauX;
    public static int tableauY;
    public static int foundationX;
    public static int foundationY;
    public static int wasteX;
    public static int hasteTimer;
    public static int dragOffset;
    public static int gridY;
    public static int stackOffset;
    public static byte queuedAction;
    public static int jackpotAmount;
    public static int bonusPoints;
    public static int roundMultiplier;
    public static String[] dialogTexts;

    /**
     * Clamps the column to 110 pixels, or to 77 in compact mode and, when optionFlags bit 1 is
     * set, for columns 0 to 2.
     */
    public static final void layoutColumn(int col) {
        int faceUpCount = 0;
        boolean runValid = true;
        runLengths[col] = 1;
        boolean topWasHidden = false;
        // The top card is counted as face up while the column is measured
        if (columnSizes[col] > 0 && (tableau[col][columnSizes[col] - 1][0] & 2) == 0) {
            tableau[col][columnSizes[col] - 1][0] = 3;
            topWasHidden = true;
        }
        for (int y = columnSizes[col] - 1; y >= 0; y--) {
            if ((tableau[col][y][0] & 2) != 0) {
                faceUpCount++;
                // The run is measured from the top card downward and stops at the first face-up
                // pair that breaks it; faceUpCount keeps counting after that point.
                if (y != columnSizes[col] - 1 && runValid) {
                    if ((tableau[col][y + 1][1] & 15) == (tableau[col][y][1] & 15) - 1
                            && (tableau[col][y + 1][1] & 16) != (tableau[col][y][1] & 16)) {
                        runLengths[col]++;
                    } else {
                        runValid = false;
                    }
                }
            }
        }
        int hiddenCount = columnSizes[col] - faceUpCount;
        // Hidden cards take 2 pixels and face-up cards take 8, except the last one, which takes a
        // full cardHeight. Example: 2 hidden and 3 face up with a cardHeight of 30 gives 4 + 16 +
        // 30 = 50.
        bestScores3[col] = (hiddenCount * 2) + ((faceUpCount - 1) * 8) + cardHeight;
        int maxStep = 110;
        if (col < 3 && (optionFlags & 1) != 0 || compactMode) {
            maxStep = 77;
        }
        if (bestScores3[col] > maxStep) {
            // The 4-pixel margin is for the marker stripe. Example: a height of 90 with a limit of
            // 77 gives an overflow of 17, so 17 / 8 = 2 with remainder 1 gives 3 folded cards, and
            // the height is stored as 77.
            int overflow = bestScores3[col] - (maxStep - 4);
            blockedCells[col] = (byte) (overflow / 8);
            if (overflow % 8 != 0) {
                blockedCells[col]++;
            }
            bestScores3[col] = maxStep;
        } else {
            blockedCells[col] = (byte) 0;
        }
        if (topWasHidden) {
            tableau[col][columnSizes[col] - 1][0] = (byte) 1;
        }
    }

    public static final void drawColumn(int col) {
        int clipHeight = compactMode ? 77 : 110;
        screenGraphics.setClip((col * (cardWidth + cardGap)) + tableauX, tableauY, cardWidth, clipHeight);
        drawGameBackground();
        // A bottom card without bit 1 means the column is empty, so only the clip setup runs.
        if ((tableau[col][0][0] & 1) == 0) {
            return;
        }
        // verticalOffset grows by 2 per face-down card, and j adds face-up spacing on top of it,
        // matching the figures from layoutColumn.
        int verticalOffset = tableauY;
        int j = 0;
        for (int y = 0; y < columnSizes[col]; y++) {
            if ((tableau[col][y][0] & 2) == 0) {
                drawCard((byte) 13, ((cardWidth + cardGap) * col) + tableauX, tableauY + (y * 2), false);
                verticalOffset += 2;
            } else {
                // For the focused column, a run that only just exceeds the folded count is widened
                // to the whole column, so nothing in it folds. This write to runLengths lasts
                // until layoutColumn runs again.
                if (focusColumn == col && runLengths[col] == blockedCells[col] + 1) {
                    runLengths[col] = columnSizes[col];
                } else if (!compactMode && focusColumn == col && ((runLengths[col] - 1) - 1 >> 1) < blockedCells[col] + 1) {
                    runLengths[col] = columnSizes[col];
                }
                // Cards folded away to fit the column are replaced by a marker
                if (blockedCells[col] > 0 && runLengths[col] > 2 && focusColumn != col && y < columnSizes[col] - 1
                        && y >= columnSizes[col] - 1 - blockedCells[col] && runLengths[col] > 2
                        || focusColumn == col && y < (columnSizes[col] - runLengths[col]) + 1 + blockedCells[col]
                        && y >= columnSizes[col] - runLengths[col] + 1 && runLengths[col] > 2) {
                    // All folded cards together take one 4-pixel stripe, drawn only at the first
                    // folded index reached, instead of 8 pixels each.
                    if (focusColumn != col && y == columnSizes[col] - 2
                            || focusColumn == col && y == (columnSizes[col] - runLengths[col]) + 1) {
                        screenGraphics.setColor(0, 0, 0);
                        screenGraphics.drawLine((col * (cardWidth + cardGap)) + tableauX + 1, (j + 0) + verticalOffset, ((col * (cardWidth + cardGap)) + tableauX) + cardWidth + -2, verticalOffset + (j + 0));
                        screenGraphics.setColor(255, 0, 0);
                        screenGraphics.drawLine((col * (cardWidth + cardGap)) + tableauX + 1, (j + 2) + verticalOffset, ((col * (cardWidth + cardGap)) + tableauX) + cardWidth + -2, (j + 2) + verticalOffset);
                        screenGraphics.setColor(255, 255, 255);
                        screenGraphics.drawLine((col * (cardWidth + cardGap)) + tableauX + 1, (j + 1) + verticalOffset, ((col * (cardWidth + cardGap)) + tableauX) + cardWidth + -2, (j + 1) + verticalOffset);
                        screenGraphics.drawLine((col * (cardWidth + cardGap)) + tableauX + 1, (j + 3) + verticalOffset, ((col * (cardWidth + cardGap)) + tableauX) + cardWidth + -2, (j + 3) + verticalOffset);
                        j += 4;
                    }
                } else {
                    drawCard((byte) (tableau[col][y][1] - 1), (col * (cardWidth + cardGap)) + tableauX, verticalOffset + j, false);
                    j += 8;
                }
            }
        }
        if (compactMode) {
            animating3 = true;
        }
    }

    /**
     * Scans down from the top of the pile and draws only the first entry with bit 1 set; an empty
     * pile draws nothing.
     */
    public static final void drawFoundation(int i) {
        screenGraphics.setClip(foundationX + (i * (cardWidth + gapX)), foundationY, cardWidth, cardHeight);
        drawGameBackground();
        int j = foundationCounts[i] - 1;
        while (j > -1) {
            if ((cardSequences[i][j][0] & 1) != 0) {
                drawCard((byte) (cardSequences[i][j][1] - 1), foundationX + (i * (cardWidth + gapX)), foundationY, false);
                return;
            } else {
                j--;
            }
        }
    }

    public static final void drawFreeCell(int i) {
        screenGraphics.setClip(wasteX + (i * (cardWidth + cardGap)), foundationY, cardWidth, cardHeight);
        drawGameBackground();
        if ((freeCells[i][0] & 1) != 0) {
            drawCard((byte) (freeCells[i][1] - 1), wasteX + (i * (cardWidth + cardGap)), foundationY, false);
        }
    }

    /**
     * Depth is shown by up to two extra backs, added at 16 and 24 cards, each offset by one pixel,
     * under the top card drawn at 149,7.
     */
    public static final void drawWaste() {
        screenGraphics.setClip(147, 5, cardWidth + 2, cardHeight + 2);
        drawGameBackground();
        if (wasteCount2 >= 24) {
            drawCard((byte) 13, 147, 5, false);
        }
        if (wasteCount2 >= 16) {
            drawCard((byte) 13, 148, 6, false);
        }
        if (wasteCount2 > 0) {
            drawCard((byte) (wasteCards[wasteCount2 - 1] - 1), 149, 7, false);
        }
        currentColumn = (byte) -1;
    }

    public static final void drawHand() {
        screenGraphics.setClip(wasteX, hasteTimer, (cardWidth * 2) + cardGap2, cardHeight + 2);
        drawGameBackground();
        // Shows wagerAmount cards starting at index currentLevel, the highest index leftmost, 8
        // pixels apart. Example: currentLevel 5 and wagerAmount 3 draw cells 7, 6 and 5 at offsets
        // 0, 8 and 16.
        ammoStep = (byte) wagerAmount;
        byte b2 = ammoStep;
        int n = currentLevel + ammoStep;
        int j = 0;
        for (int i = n - 1; i >= n - b2; i--) {
            drawCard((byte) (cells[i][1] - 1), wasteX + (cardWidth + cardGap2) + (j * 8), hasteTimer, (cells[i][0] & 4) != 0);
            j++;
        }
        // The stock top shifts one pixel per eight cards through (currentLevel - 1) >> 3, and
        // extra backs are added at 8 and 16 cards.
        if (currentLevel != 0 && (cells[0][0] & 1) != 0 && fadeStep2 != 1) {
            if (currentLevel >= 16) {
                drawCard((byte) 13, (wasteX + ((currentLevel - 1) >> 3)) - 2, (hasteTimer + ((currentLevel - 1) >> 3)) - 2, false);
            }
            if (currentLevel >= 8) {
                drawCard((byte) 13, (wasteX + ((currentLevel - 1) >> 3)) - 1, (hasteTimer + ((currentLevel - 1) >> 3)) - 1, false);
            }
            // In mode 13 the stock's top card is drawn with its face, not as a back.
            if (gameMode == 13) {
                drawCard((byte) (cells[currentLevel - 1][1] - 1), wasteX + ((currentLevel - 1) >> 3), hasteTimer + ((currentLevel - 1) >> 3), (cells[currentLevel - 1][0] & 4) != 0);
            } else {
                drawCard((byte) 13, wasteX + ((currentLevel - 1) >> 3), hasteTimer + ((currentLevel - 1) >> 3), false);
            }
        } else if (gameMode != 10 && (gameMode != 13 || drawRound >= 2)) {
            // Empty stock is marked with a cross
            screenGraphics.setColor(0);
            screenGraphics.drawLine(wasteX + 3, hasteTimer + 2, (wasteX + cardWidth) - 1, (hasteTimer + cardHeight) - 3);
            screenGraphics.drawLine((wasteX + cardWidth) - 1, hasteTimer + 2, wasteX + 3, (hasteTimer + cardHeight) - 3);
        }
    }

    /**
     * b holds the rank in its low 4 bits, and bits 16 and 32 pick the frame block; mode 12 shifts
     * every frame by 56. Value 13 must be tested first because it has neither bit set and is the
     * value drawn for face-down cards.
     */
    public static final void drawCard(byte b, int i, int j, boolean flag) {
        int l = 0;
        if (gameMode == 12) {
            l = 0 + 56;
        } else {
            l = 0 + 0;
        }
        if (b == 13) {
            cardSprite.transform = (byte) 0;
            if (gameMode == 12) {
                cardSprite.draw(screenGraphics, selectedSlot + 82, i, j, 0, 0, 0);
                return;
            } else {
                cardSprite.draw(screenGraphics, selectedSlot + 26, i, j, 0, 0, 0);
                return;
            }
        } else if (((b & 16) >> 4) == 0) {
            if ((b & 32) == 0) {
                l += 13;
            }
            int k = l + (b & 15);
            if (flag) {
                cardSprite.transform = (byte) 1;
            } else {
                cardSprite.transform = (byte) 0;
            }
            cardSprite.draw(screenGraphics, k, i, j, 0, 0, 0);
            return;
        } else {
            // Cards with bit 16 start at frame 30 and use transform 2, or 3 when flag is set.
            // Example: 0x15 gives 30 + 13 + 5 = 48.
            l += 30;
            if ((b & 32) == 0) {
                l += 13;
            }
            l += b & 15;
            if (flag) {
                cardSprite.transform = (byte) 3;
            } else {
                cardSprite.transform = (byte) 2;
            }
            cardSprite.draw(screenGraphics, l, i, j, 0, 0, 0);
            return;
        }
    }

    /**
     * Counts down from 6 to 0. It takes the stock's top card into heldCard and reinserts it at
     * index currentLevel with flags 3, so it lands face up as the first drawn card. Across all
     * cases the cursor changes cancel out: x moves +stackOffset, -7, +21 and -14 - stackOffset,
     * and y moves +stackOffset, +2 and -2 - stackOffset.
     */
    public static final void undoStep() {
        int n;
        int i;
        switch (animState) {
            case 0:
                cursorX -= 7;
                cursorY--;
                cursorX -= stackOffset;
                cursorY -= stackOffset;
                drawState = (byte) 1;
                currentColumn = (byte) 72;
                drawGame();
                break;
            case 1:
                cursorX -= 7;
                cursorY--;
                drawState = (byte) 1;
                currentColumn = (byte) 72;
                drawGame();
                break;
            case 2:
                wasteCount++;
                i = wasteCount - 1;
                // Entries shift right from the end toward index currentLevel to open a slot; a
                // source entry without bit 1 is not copied.
                while (i > currentLevel) {
                    if ((cells[i - 1][0] & 1) != 0) {
                        cells[i][1] = cells[i - 1][1];
                        cells[i][0] = cells[i - 1][0];
                    }
                    i--;
                }
                wagerAmount = 1;
                cells[i][1] = heldCard[0];
                cells[i][0] = (byte) 3;
                dirtyFlag = (byte) 0;
                cursorX -= 7;
                cursorY += 2;
                drawState = (byte) 1;
                drawGame();
                currentColumn = (byte) -1;
                break;
            case 3:
            case 4:
            case 5:
                drawState = (byte) 1;
                cursorX += 7;
                currentColumn = (byte) 72;
                drawGame();
                break;
            case 6:
                // One pixel per eight stock cards, matching the offset drawHand uses for the stock
                // top.
                stackOffset = currentLevel >> 3;
                cursorX += stackOffset;
                cursorY += stackOffset;
                drawState = (byte) 1;
                drawGame();
                // The removal runs after drawGame, so that frame still shows the card in place.
                currentLevel--;
                heldCard[0] = cells[currentLevel][1];
                dirtyFlag = (byte) 1;
                n = currentLevel;
                // Closes the gap by shifting later entries left, then clears the freed last slot,
                // so entries from 0 to wasteCount - 1 stay contiguous.
                while (n < wasteCount - 1) {
                    cells[n][1] = cells[n + 1][1];
                    cells[n][0] = cells[n + 1][0];
                    n++;
                }
                cells[wasteCount - 1][1] = (byte) 0;
                cells[wasteCount - 1][0] = (byte) 0;
                wasteCount--;
                if (ammoStep == 1) {
                    autoMove = true;
                } else {
                    autoMove = false;
                }
                tickTimer();
                break;
            default:
                break;
        }
        animState--;
    }

    /**
     * Moves the card at index currentLevel back onto the stock face down. It starts at case 4:
     * entering at 6 is treated as 4, so cases 6 and 5 never run.
     */
    public static final void redoStep() {
        int n;
        if (animState == 6) {
            animState = 4;
        }
        switch (animState) {
            case 0:
                wasteCount++;
                int i = wasteCount - 1;
                while (i > currentLevel) {
                    if ((cells[i - 1][0] & 1) != 0) {
                        cells[i][1] = cells[i - 1][1];
                        cells[i][0] = cells[i - 1][0];
                    }
                    i--;
                }
                cells[i][1] = heldCard[0];
                // Flags 1 mark the card present but face down, and incrementing currentLevel makes
                // it the stock's top.
                cells[i][0] = (byte) 1;
                currentLevel++;
                drawState = (byte) 1;
                currentColumn = (byte) 72;
                tickTimer();
                drawGame();
                dirtyFlag = (byte) 0;
                if (ammoStep == 1) {
                    autoMove = true;
                } else {
                    autoMove = false;
                }
                phase = (byte) 1;
                fading = false;
                break;
            case 1:
            case 2:
            case 3:
                drawState = (byte) 1;
                cursorX -= 7;
                currentColumn = (byte) 72;
                drawGame();
                break;
            case 4:
                heldCard[0] = cells[currentLevel][1];
                dirtyFlag = (byte) 1;
                n = currentLevel;
                while (n < wasteCount - 1) {
                    cells[n][1] = cells[n + 1][1];
                    cells[n][0] = cells[n + 1][0];
                    n++;
                }
                cells[wasteCount - 1][1] = (byte) 0;
                cells[wasteCount - 1][0] = (byte) 0;
                wasteCount--;
                tickTimer();
                phase = (byte) 0;
                break;
            default:
                break;
        }
        animState--;
    }

    /**
     * When fading is false, animState runs down from 5. Case 5 saves wasteCount in queuedAction
     * and empties the stock; cases 4 to 1 show deck frames 0 to 3; case 0 restores both counts
     * from queuedAction. When fading is true, it runs up from 0 and plays the frames in reverse.
     */
    public static final void animateDeal() {
        switch (animState) {
            case 0:
                if (!fading) {
                    currentColumn = (byte) 72;
                    cursorX = wasteX + dragOffset;
                    drawState = (byte) 1;
                    phase = (byte) 1;
                    // The chained assignment sets wasteCount and currentLevel to the same saved
                    // count.
                    currentLevel = wasteCount = queuedAction;
                }
                currentColumn = (byte) 72;
                drawGame();
                if (!fading) {
                    applyStateChange((byte) 2);
                    break;
                }
                // Marks present entries face up, stopping at the first absent entry or at 24.
                for (int i = 0; i < 24 && (cells[i][0] & 1) != 0; i++) {
                    cells[i][0] |= 2;
                }
                currentLevel = (byte) 0;
                drawState = (byte) 0;
                currentColumn = (byte) 72;
                break;
            case 1:
                drawGame();
                deckSprite.drawFrame(screenGraphics, (selectedSlot * 2) + 4, 3, wasteX, hasteTimer, 0, 0, 0);
                break;
            case 2:
                drawGame();
                deckSprite.drawFrame(screenGraphics, (selectedSlot * 2) + 4, 2, wasteX, hasteTimer, 0, 0, 0);
                break;
            case 3:
                drawGame();
                deckSprite.drawFrame(screenGraphics, (selectedSlot * 2) + 4, 1, wasteX, hasteTimer, 0, 0, 0);
                break;
            case 4:
                drawGame();
                deckSprite.drawFrame(screenGraphics, (selectedSlot * 2) + 4, 0, wasteX, hasteTimer, 0, 0, 0);
                break;
            case 5:
                if (!fading) {
                    drawState = (byte) 0;
                    if (gameMode == 10) {
                        // Mode 10 turns every present card face down again; other modes change
                        // only cells[0].
                        for (int i = 0; i < 24 && (cells[i][0] & 1) != 0; i++) {
                            cells[i][0] &= ~2;
                        }
                    } else {
                        cells[0][0] &= ~2;
                    }
                    queuedAction = wasteCount;
                    wasteCount = (byte) 0;
                    currentLevel = (byte) 0;
                    tickTimer();
                    currentColumn = (byte) 72;
                    break;
                }
                currentColumn = (byte) 72;
                drawState = (byte) 1;
                phase = (byte) 0;
                cursorX = wasteX + dragOffset + cardWidth + cardGap + 4;
                cursorY = hasteTimer + gridY;
                wagerAmount = 1;
                drawGame();
                // fading is cleared here, so the adjustment after the switch decrements animState
                // even on this upward pass.
                fading = false;
                applyStateChange((byte) 2);
                break;
            default:
                break;
        }
        if (!fading) {
            animState--;
            return;
        }
        animState++;
    }

    public static final void updateCursorMove() {
        // The first call, made when animState equals menuLength, starts the sprite at the cursor
        // and takes the card off pile cursor. Later calls repaint the sprite across the full
        // 176x208 area. At 1 the card is placed on the column face up with flags 3, and at 0
        // normal drawing is restored.
        boolean isCursorMenuActive = animState == menuLength;
        if (isCursorMenuActive) {
            buttonSetC.loop = -1;
            buttonSetC.frame = 0;
            buttonSetC.setPosition(cursorX, cursorY);
            buttonSetC.setAnimation((selectedSlot * 2) + 11);
            drawState = (byte) 0;
            currentColumn = cursor;
            removeCardFromPile(cursor);
        } else {
            drawGame();
            screenGraphics.setClip(0, 0, 176, 208);
            buttonSetC.paint(screenGraphics);
            if (animState == 1) {
                addCardToPile(cursor);
                tableau[cursor][columnSizes[cursor] - 1][0] = (byte) 3;
                currentColumn = cursor;
                drawGame();
            }
            if (animState == 0) {
                drawState = (byte) 1;
                drawGame();
            }
        }
        animState--;
    }

    public static final void updateCancelMove() {
        if (animState == menuLength) {
            buttonSetC.loop = -1;
            buttonSetC.frame = 0;
            buttonSetC.setPosition(wasteX, hasteTimer);
            buttonSetC.setAnimation((selectedSlot * 2) + 3);
            drawState = (byte) 0;
            currentColumn = (byte) 72;
        } else {
            // Lowering currentLevel moves the stock's top card to the drawn side, where bit 2
            // turns it face up; wagerAmount 1 shows just that card.
            if (animState == 1) {
                currentLevel--;
                cells[currentLevel][0] |= 2;
                wagerAmount = 1;
                currentColumn = (byte) 72;
            }
            drawGame();
            screenGraphics.setClip(0, 0, 176, 208);
            buttonSetC.paint(screenGraphics);
            if (animState == 0) {
                drawState = (byte) 1;
            }
        }
        animState--;
    }

    public static final void updateAutoFinish() {
        if (animState == menuLength) {
            buttonSetC.loop = -1;
            buttonSetC.frame = 0;
            buttonSetC.setPosition(wasteX, hasteTimer);
            buttonSetC.setAnimation((selectedSlot * 2) + 4);
            drawState = (byte) 0;
            removeCardFromPile(72);
            // With the extra 2, this first call moves animState down by 3 in total. If menuLength
            // is 2, the check below sees 0 at once and the move completes in the same call.
            animState -= 2;
            currentColumn = (byte) 72;
        }
        if (animState == 0) {
            drawState = (byte) 1;
            phase = (byte) 1;
            cursorX = wasteX + dragOffset;
            fading = false;
            addCardToPile(72);
            // The card added to pile 72 becomes part of the stock, because currentLevel grows by
            // one.
            currentLevel++;
            tickTimer();
            currentColumn = (byte) 72;
            drawGame();
        } else {
            drawGame();
            screenGraphics.setClip(0, 0, 176, 208);
            buttonSetC.paint(screenGraphics);
        }
        animState--;
    }

    /**
     * Writes four lines for each index j from 0 to 3 into dialogTexts[0..15], so dialogTexts needs
     * at least 16 slots.
     */
    public static final void buildStatLines() {
        int i = 0;
        int j = 0;
        while (j < 4) {
            dialogTexts[i++] = new StringBuffer().append(labels[106].toUpperCase()).append(" ").append(bestScores[j]).append("$").toString();
            dialogTexts[i++] = new StringBuffer().append(labels[107].toUpperCase()).append(" ").append(bestScores2[j]).toString();
            dialogTexts[i++] = new StringBuffer().append(labels[108].toUpperCase()).append(" ").append(attemptCounts[j]).toString();
            // The rate is integer percent, and zero attempts give 0. Example: 3 of 8 gives 300 / 8
            // = 37%.
            dialogTexts[i++] = new StringBuffer().append(labels[109].toUpperCase()).append(" ").append(attemptCounts[j] == 0 ? 0 : (bestScores2[j] * 100) / attemptCounts[j]).append("%").toString();
            j++;
        }
    }

    /**
     * gameMode must be at least 10, because levelTimes and bestScores are indexed by gameMode -
     * 10.
     */
    public static final void settleRound() {
        int i;
        jackpotAmount = 0;
        bonusPoints = 0;
        bonusAwarded = false;
        if ((optionFlags & 8) != 0) {
            bonusAwarded2 = false;
            // With optionFlags bit 8 set, the multiplier is the balance divided by the stake unit
            // baseCosts[chipIndex] * power(10, selectedSlot); mode 11 adds 17 so the thresholds
            // below shift for it.
            roundMultiplier = balance / (baseCosts[chipIndex] * power(10, selectedSlot));
            if (gameMode == 11) {
                roundMultiplier += 17;
            }
        } else {
            advanceFlag = false;
            balance = 0;
            // Without bit 8 the balance is cleared, and 52 forces the jackpot branch.
            roundMultiplier = 52;
        }
        if (roundMultiplier >= 52) {
            i = 4;
            if ((optionFlags & 8) != 0) {
                i = selectedSlot;
            } else {
                // Starts at 3 and steps down to the highest unlocked slot; slotUnlocked needs at
                // least one true entry from 0 to 3.
                do {
                    i--;
                } while (!slotUnlocked[i]);
                chipIndex = (byte) 8;
            }
            jackpotAmount = ((baseValues[8] * power(10, i)) * 1000) / levelTimes[gameMode - 10];
            // Rounds down to a multiple of 10. Example: 12345 becomes 12340.
            jackpotAmount -= jackpotAmount % 10;
            if (selectedSlot == 0) {
                jackpotAmount += 500;
            }
            if (gameMode == bestLevelForSlot[selectedSlot] && (optionFlags & 8) != 0) {
                jackpotAmount += jackpotAmount;
            }
        } else if (roundMultiplier < bonusPoints2 + (gameMode == 11 ? 17 : 0)) {
            balance = 0;
        }
        if ((optionFlags & 8) != 0) {
            bonusPoints = balance + jackpotAmount;
        } else {
            bonusPoints = jackpotAmount;
        }
        if (balance == 0 && (optionFlags & 8) != 0) {
            bonusPoints -= baseValues[chipIndex] * power(10, selectedSlot);
        }
        if ((optionFlags & 8) != 0) {
            coinCount += bonusPoints + (baseValues[chipIndex] * power(10, selectedSlot));
        } else {
            coinCount += bonusPoints;
            chipIndex = (byte) 0;
        }
        // The total is capped at nine digits.
        if (coinCount > 999999999) {
            coinCount = 999999999;
        }
        bonusPending = false;
        // Only the first locked slot from 1 to 3 whose threshold has been reached unlocks in a
        // round, and it becomes activeSlot.
        for (i = 1; i < 4; i++) {
            if (!slotUnlocked[i] && scoreSteps[i] <= coinCount) {
                bonusPending = true;
                slotUnlocked[i] = true;
                activeSlot = (byte) i;
                break;
            }
        }
        if ((optionFlags & 8) != 0 || jackpotAmount > 0) {
            if (gameMode == 11) {
                // Removes the mode-11 offset so the 28 and bonusPoints2 tests use the raw
                // multiplier.
                roundMultiplier -= 17;
            }
            // The test compares balance + jackpotAmount, but bonusPoints is what gets stored.
            if ((roundMultiplier >= 28 || bonusPoints2 <= roundMultiplier) && balance + jackpotAmount > bestScores[gameMode - 10]) {
                if ((optionFlags & 8) != 0) {
                    bestScores[gameMode - 10] = bonusPoints;
                } else {
                    bestScores[gameMode - 10] = bonusPoints;
                }
                bonusAwarded = true;
            }
        }
        saveState((byte) 3);
    }
}
