/*
 * Holds the whole state of a card solitaire game in static fields and draws it through the shared
 * `graphics` context. Every pile is a byte array whose slot pairs hold flags in [0] and a card
 * code in [1]. In the flags, bit 1 means present, bit 2 face up and bit 4 drawn in the flipped
 * palette. Each draw routine clips to one pile's rectangle and paints it with `drawCard`. The move
 * and animate routines are per-frame state machines driven by `phase`, which they step by one on
 * every call, with `startDelay` marking the first frame. `settleScore` works out the payout, money
 * and records once a game ends, and `drawEndScreen` then paints the result.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public class GameCore extends GameCanvas implements Runnable {

    // Works out the drawn height of a column and how many face-up cards must be squeezed so it fits.
    public static void layoutColumn(int i) {
        // `k` counts the face-up cards. `l` stays true only while the cards below the top one keep
        // extending a valid run.
        int j, k = 0;
        boolean l = true;
        // The run length starts at 1 for the top card and grows by one for each card that
        // continues it.
        visibleFlags[i] = 1;
        boolean nflag = false;
        // A face-down top card is briefly marked present and face up (3), so it is counted as face
        // up for the height; the flag is put back at the end.
        if (stackHeight[i] > 0 && (tableau[i][stackHeight[i] - 1][0] & 2) == 0) {
            nflag = true;
            tableau[i][stackHeight[i] - 1][0] = 3;
        }
        // The scan walks from the top card (highest index) down toward the bottom of the column.
        for (j = stackHeight[i] - 1; j >= 0; j--) {
            if ((tableau[i][j][0] & 2) == 0) {
                continue;
            }
            k++;
            if (j == stackHeight[i] - 1 || !l) {
                continue;
            }
            // The card at j+1 must be exactly one rank (low nibble) below the card at j and have
            // the opposite 0x10 bit. For example, a rank 7 with bit 0x10 clear, then a rank 6 with
            // it set, extends the run.
            if (((tableau[i][j + 1][1] & 0xf) == (tableau[i][j][1] & 0xf) - 1) && ((tableau[i][j + 1][1] & 0x10)
                    != (tableau[i][j][1] & 0x10))) {
                visibleFlags[i]++;
                continue;
            }
            // The first break ends the run for good; later face-up cards still add to `k` but
            // never to the run.
            l = false;
        }

        int faceDown = stackHeight[i] - k;
        // Face-up cards overlap by 8 px and face-down ones by 2 px, and the last card shows its
        // full `cellHeight`. With 2 face-down, 4 face-up and a `cellHeight` of 30, this gives 8*3
        // + 4 + 30 = 58.
        columnOffsets[i] = 8 * (k - 1) + faceDown * 2 + cellHeight;
        int maxHeight = cardDelays[1];
        // Option bit 1 gives the first three columns the limit from `cardDelays[0]`; a paused
        // board always uses 75 instead.
        if ((optionFlags & 1) != 0 && i < 3) {
            maxHeight = cardDelays[0];
        }
        if ((paused ? 75 : maxHeight) - 4 < columnOffsets[i]) {
            // The shift binds after the sum, so this counts how many 8 px steps the column
            // overruns. With a height of 130 and a limit of 110: (130-110+4)>>3 = 3 cards to hide,
            // and the height is capped at 110.
            lockedStacks[i] = (byte) (columnOffsets[i] - (paused ? 75 : maxHeight) + 4 >> 3);
            columnOffsets[i] = paused ? 75 : maxHeight;
        } else {
            lockedStacks[i] = 0;
        }
        // Restores the face-down flag that was set aside above.
        if (nflag) {
            tableau[i][stackHeight[i] - 1][0] = 1;
        }
    }

    /**
     * Paints one tableau column inside its clip. Face-down cards go 2 px apart and face-up cards 8
     * px apart below them. When `lockedStacks` is non-zero, that many face-up cards are skipped
     * and a 4 px striped marker takes their place.
     */
    public static void drawColumn(int col) {

        // The clip is 85 px tall when paused and 129 px otherwise.
        int h = paused ? 85 : 129;
        graphics.setClip(boardLeft + col * (cardWidth + columnGap), baseY, cardWidth, h);
        resetClip();
        int y = baseY;
        // A column whose bottom slot lacks the present bit draws no cards.
        if ((tableau[col][0][0] & 1) == 0) {
            return;
        }
        // `j` holds the face-up offset from `y`, and `y` has already moved 2 px for each face-down
        // card.
        int j = 0;
        for (int n = 0; n < stackHeight[col]; n++) {
            if ((tableau[col][n][0] & 2) == 0) {
                drawCard((byte) 13, boardLeft + col * (cardWidth + columnGap), baseY + n * 2, false);
                y += 2;
            } else {
                // For the column under the cursor (`cursorRow3`), a run too short to hold the
                // hidden span is widened to the whole column. That makes the hidden span start at
                // slot 1.
                if (cursorRow3 == col && visibleFlags[col] == lockedStacks[col] + 1) {
                    visibleFlags[col] = stackHeight[col];
                } else if (!paused && cursorRow3 == col && (visibleFlags[col] - 2 >> 1) < lockedStacks[col] + 1) {
                    visibleFlags[col] = stackHeight[col];
                }
                // An unselected column hides the `lockedStacks` cards just below its top card. For
                // a height of 10 and 3 locked, that is slots 6 to 8, and slot 9 is still drawn.
                // The selected column instead hides `lockedStacks` cards starting at slot
                // `stackHeight - visibleFlags + 1`. Both cases need a run longer than 2.
                if ((lockedStacks[col] > 0 && visibleFlags[col] > 2 && cursorRow3 != col && n < stackHeight[col] - 1 && n >= stackHeight[col] - 1 - lockedStacks[col] && visibleFlags[col]
                        > 2) || (cursorRow3 == col && n < stackHeight[col] - visibleFlags[col] + 1 + lockedStacks[col] && n >= stackHeight[col] - visibleFlags[col] + 1 && visibleFlags[col]
                        > 2)) {
                    // The marker is drawn only once per hidden span: at its last slot for an
                    // unselected column and at its first slot for the selected one.
                    if (n == stackHeight[col] - 2 && cursorRow3 != col || (n == stackHeight[col] - visibleFlags[col] + 1 && cursorRow3 == col)) {
                        // The marker stacks black, white, red and white lines from the top and
                        // takes 4 px instead of 8.
                        graphics.setColor(0, 0, 0);
                        graphics.drawLine(boardLeft + col * (cardWidth + columnGap) + 1, y + j, (boardLeft + col * (cardWidth + columnGap) + cardWidth) - 2, y + j);
                        graphics.setColor(255, 0, 0);
                        graphics.drawLine(boardLeft + col * (cardWidth + columnGap) + 1, y + j + 2, (boardLeft + col * (cardWidth + columnGap) + cardWidth) - 2, y + j + 2);
                        graphics.setColor(255, 255, 255);
                        graphics.drawLine(boardLeft + col * (cardWidth + columnGap) + 1, y + j + 1, (boardLeft + col * (cardWidth + columnGap) + cardWidth) - 2, y + j + 1);
                        graphics.drawLine(boardLeft + col * (cardWidth + columnGap) + 1, y + j + 3, (boardLeft + col * (cardWidth + columnGap) + cardWidth) - 2, y + j + 3);
                        j += 4;
                    }
                    continue;
                }
                // Stored card codes are one higher than `drawCard` codes.
                drawCard((byte) (tableau[col][n][1] - 1), boardLeft + col * (cardWidth + columnGap), y + j, false);
                j += 8;
            }
        }

        if (paused) {
            clipDirty = true;
        }
    }

    public static void drawFoundation(int col) {
        graphics.setClip(foundationX + col * (cardWidth + columnGapSmall), foundationY, cardWidth, cellHeight);
        resetClip();
        // Scans down from the top of the foundation and draws only the highest present card; an
        // empty foundation draws nothing.
        for (int j = foundationCounts[col] - 1; j > -1; j--) {
            if ((foundations[col][j][0] & 1) != 0) {
                drawCard((byte) (foundations[col][j][1] - 1), foundationX + col * (cardWidth + columnGapSmall), foundationY, false);
                return;
            }
        }

    }

    public static void drawReserve(int i) {
        graphics.setClip(restX + i * (cardWidth + columnGap), foundationY, cardWidth, cellHeight);
        resetClip();
        // A free cell is drawn only when its present bit is set.
        if ((freeCells[i][0] & 1) != 0) {
            drawCard((byte) (freeCells[i][1] - 1), restX + i * (cardWidth + columnGap), foundationY, false);
        }
    }

    public static void drawStock() {
        graphics.setClip(147, 5, cardWidth + 2, cellHeight + 2);
        resetClip();
        // Up to two card backs, offset 1 px each, suggest the stock's depth at 24 and 16 cards.
        // The face card comes from `dealtFlags[stockCount - 1]`.
        if (stockCount >= 24) {
            drawCard((byte) 13, 147, 5, false);
        }
        if (stockCount >= 16) {
            drawCard((byte) 13, 148, 6, false);
        }
        if (stockCount > 0) {
            drawCard((byte) (dealtFlags[stockCount - 1] - 1), 149, 7, false);
        }
        drawCount = -1;
    }

    public static void drawWaste() {
        graphics.setClip(restX, bottomEdge, cardWidth * 2 + padOffset, cellHeight + 2);
        resetClip();
        // The number of shown waste cards is copied from `elapsed`.
        wasteShown = (byte) elapsed;
        int j = 0;
        // The shown cards run from `hintLevel` up to `hintLevel + wasteShown - 1`. The highest
        // index is drawn leftmost, and each next card sits 8 px further right, starting one card
        // width plus `padOffset` right of `restX`.
        for (int l = hintLevel + wasteShown - 1; l >= hintLevel; l--) {
            drawCard((byte) (wasteCards[l][1] - 1), (restX + (cardWidth + padOffset + (currentCode == 12 ? 1 : 0))) + j++ * 8, bottomEdge, (wasteCards[l][0] & 4) != 0);
        }

        // The pile below `hintLevel` is offset diagonally by (hintLevel-1)>>3 px. For a
        // `hintLevel` of 17 that is 2, so backs go at offsets 0 and 1 and the top card at 2.
        // `autoPlayFlag == 1` suppresses this pile.
        if (hintLevel != 0 && (wasteCards[0][0] & 1) != 0 && autoPlayFlag != 1) {
            if (hintLevel >= 16) {
                drawCard((byte) 13, restX + (hintLevel - 1 >> 3) - 2, bottomEdge + (hintLevel - 1 >> 3) - 2, false);
            }
            if (hintLevel >= 8) {
                drawCard((byte) 13, restX + (hintLevel - 1 >> 3) - 1, bottomEdge + (hintLevel - 1 >> 3) - 1, false);
            }
            // Only code 12 shows the pile's top card face up; other codes show a back.
            if (currentCode == 12) {
                drawCard((byte) (wasteCards[hintLevel - 1][1] - 1), restX + (hintLevel - 1 >> 3), bottomEdge + (hintLevel - 1 >> 3), (wasteCards[hintLevel - 1][0] & 4) != 0);
            } else {
                drawCard((byte) 13, restX + (hintLevel - 1 >> 3), bottomEdge + (hintLevel - 1 >> 3), false);
            }
        } else if (currentCode != 9 && (currentCode != 12 || attemptsLeft >= 2)) {
            graphics.setColor(0);
            graphics.drawLine(restX + 3, bottomEdge + 2, restX + cardWidth - 1, bottomEdge + cellHeight - 3);
            graphics.drawLine(restX + cardWidth - 1, bottomEdge + 2, restX + 3, bottomEdge + cellHeight - 3);
        }
    }

    // Code 13 is the card back; bits 0x10 and 0x20 pick the block of frames, the low nibble the rank.
    public static void drawCard(byte code, int x, int y, boolean flipped) {
        // Code 11 moves every frame index up by 56, into another block of frames.
        int frame = 0;
        if (currentCode == 11) {
            frame += 56;
        } else {
            frame += 0;
        }
        if (code == 13) {
            // The back frame is 26 + `selectedIndex`, or 82 + `selectedIndex` for code 11.
            cardSprite.paletteIndex = 0;
            if (currentCode == 11) {
                cardSprite.drawParts(graphics, 82 + selectedIndex, x, y, 0, 0, 0);
            } else {
                cardSprite.drawParts(graphics, 26 + selectedIndex, x, y, 0, 0, 0);
            }
        } else if (((code & 0x10) >> 4) == 0) {
            if ((code & 0x20) == 0) {
                frame += 13;
            }
            frame += code & 0xf;
            if (flipped) {
                cardSprite.paletteIndex = 1;
            } else {
                cardSprite.paletteIndex = 0;
            }
            cardSprite.drawParts(graphics, frame, x, y, 0, 0, 0);
        } else {
            frame += 30;
            if ((code & 0x20) == 0) {
                frame += 13;
            }
            frame += code & 0xf;
            if (flipped) {
                cardSprite.paletteIndex = 3;
            } else {
                cardSprite.paletteIndex = 2;
            }
            cardSprite.drawParts(graphics, frame, x, y, 0, 0, 0);
        }
    }

    /**
     * Runs from phase 6 down to 0, one step per call. Phase 6 lifts the card just below
     * `hintLevel` into `heldCards` and shifts the waste down over it. Phases 5 to 3 move the
     * cursor 7 px right and phases 1 and 0 move it back left. Phase 2 reinserts the held card at
     * `hintLevel`, face up, as the single shown card.
     */
    public static void stepMoveBack() {
        switch (phase) {
            case 0:
                // Phase 0 also takes back the `dealCount` diagonal offset that phase 6 added.
                cursorX2 -= 7;
                cursorY2--;
                cursorX2 -= dealCount;
                cursorY2 -= dealCount;
                drawEnabled = 1;
                drawCount = 72;
                paintFrame();
                break;

            case 1:
                cursorX2 -= 7;
                cursorY2--;
                drawEnabled = 1;
                drawCount = 72;
                paintFrame();
                break;

            case 2:
                wasteCount++;
                // Grows the waste by one and shifts entries above `hintLevel` up a slot, to open a
                // gap at `hintLevel`. A slot is left as it is when the entry below it lacks the
                // present bit.
                int i = wasteCount - 1;
                while (i > hintLevel) {
                    if ((wasteCards[i - 1][0] & 1) != 0) {
                        wasteCards[i][1] = wasteCards[i - 1][1];
                        wasteCards[i][0] = wasteCards[i - 1][0];
                    }
                    i--;
                }
                elapsed = 1;
                wasteCards[i][1] = heldCards[0];
                // 3 is present and face up.
                wasteCards[i][0] = 3;
                heldCount = 0;
                cursorX2 -= 7;
                cursorY2 += 2;
                drawEnabled = 1;
                paintFrame();
                drawCount = -1;
                break;

            case 3:
            case 4:
            case 5:
                drawEnabled = 1;
                cursorX2 += 7;
                drawCount = 72;
                paintFrame();
                break;

            case 6:
                // The pile's diagonal depth offset, as `drawWaste` computes it, is kept so phase 0
                // can remove it again.
                dealCount = hintLevel >> 3;
                cursorX2 += dealCount;
                cursorY2 += dealCount;
                drawEnabled = 1;
                paintFrame();
                hintLevel--;
                heldCards[0] = wasteCards[hintLevel][1];
                heldCount = 1;
                // Closes the gap left by the lifted card and clears the now-unused last slot.
                for (int n = hintLevel; n < wasteCount - 1; n++) {
                    wasteCards[n][1] = wasteCards[n + 1][1];
                    wasteCards[n][0] = wasteCards[n + 1][0];
                }

                wasteCards[wasteCount - 1][1] = 0;
                wasteCards[wasteCount - 1][0] = 0;
                wasteCount--;
                // Recycling is enabled only while exactly one waste card is shown.
                if (wasteShown == 1) {
                    recyclesEnabled = true;
                } else {
                    recyclesEnabled = false;
                }
                updateStrikeTimer();
                break;

            default:
                break;

        }
        phase--;
    }

    public static void stepMoveForward() {
        // Phase 6 is mapped to 4, so this sequence runs only from 4 down to 0.
        if (phase == 6) {
            phase = 4;
        }
        switch (phase) {
            case 0:
                // Phase 0 puts the held card back at `hintLevel` with only the present bit (face
                // down) and raises `hintLevel`, so the card ends up on top of the pile.
                wasteCount++;
                int i = wasteCount - 1;
                while (i > hintLevel) {
                    if ((wasteCards[i - 1][0] & 1) != 0) {
                        wasteCards[i][1] = wasteCards[i - 1][1];
                        wasteCards[i][0] = wasteCards[i - 1][0];
                    }
                    i--;
                }
                wasteCards[i][1] = heldCards[0];
                wasteCards[i][0] = 1;
                hintLevel++;
                drawEnabled = 1;
                updateStrikeTimer();
                paintFrame();
                drawCount = 72;
                heldCount = 0;
                if (wasteShown == 1) {
                    recyclesEnabled = true;

                } else {
                    recyclesEnabled = false;

                }
                autoFlag = 1;
                movingBack = false;
                break;

            case 1:
            case 2:
            case 3:
                drawEnabled = 1;
                cursorX2 -= 7;
                drawCount = 72;
                paintFrame();
                break;

            case 4:
                cursorX2 -= 2;
                // Phase 4 lifts the card at `hintLevel` and closes the gap behind it.
                heldCards[0] = wasteCards[hintLevel][1];
                heldCount = 1;
                for (int n = hintLevel; n < wasteCount - 1; n++) {
                    wasteCards[n][1] = wasteCards[n + 1][1];
                    wasteCards[n][0] = wasteCards[n + 1][0];
                }

                wasteCards[wasteCount - 1][1] = 0;
                wasteCards[wasteCount - 1][0] = 0;
                wasteCount--;
                updateStrikeTimer();
                autoFlag = 0;
                break;

            default:
                break;
        }
        phase--;
    }

    public static void stepAnimation() {
        // `phase` counts down while `movingBack` is false and up while it is true. The forward run
        // goes 5 to 0: it hides the waste, draws glyph frames 0 to 3, then restores it. The
        // backward run goes 0 to 5.
        switch (phase) {
            default:
                break;

            case 0:
                if (!movingBack) {
                    drawCount = 72;
                    cursorX2 = (restX + bossDelay) - 12 + 16;
                    drawEnabled = 1;
                    autoFlag = 1;
                    // The waste counts saved in `checkpoint` at phase 5 are restored.
                    hintLevel = wasteCount = checkpoint;
                }
                drawCount = 72;
                paintFrame();
                if (!movingBack) {
                    startSequence((byte) 2);
                } else {
                    // Backward start: every present waste card, up to the first gap or slot 24, is
                    // marked face up and the shown area is emptied.
                    for (int i = 0; i < 24 && (wasteCards[i][0] & 1) != 0; i++) {
                        wasteCards[i][0] |= 2;
                    }

                    hintLevel = 0;
                    drawEnabled = 0;
                    drawCount = 72;
                }
                break;

            case 1:
                paintFrame();
                playerSprite.drawGlyph(graphics, 4 + selectedIndex * 2, 3, restX, bottomEdge, 0, 0, 0);
                break;

            case 2:
                paintFrame();
                playerSprite.drawGlyph(graphics, 4 + selectedIndex * 2, 2, restX, bottomEdge, 0, 0, 0);
                break;

            case 3:
                paintFrame();
                playerSprite.drawGlyph(graphics, 4 + selectedIndex * 2, 1, restX, bottomEdge, 0, 0, 0);
                break;

            case 4:
                paintFrame();
                playerSprite.drawGlyph(graphics, 4 + selectedIndex * 2, 0, restX, bottomEdge, 0, 0, 0);
                break;

            case 5:
                if (!movingBack) {
                    drawEnabled = 0;
                    // Code 9 clears the face-up bit on every present waste card; other codes clear
                    // it only on slot 0.
                    if (currentCode == 9) {
                        for (int j = 0; j < 24 && (wasteCards[j][0] & 1) != 0; j++) {
                            wasteCards[j][0] &= ~2;
                        }

                    } else {
                        wasteCards[0][0] &= ~2;
                    }
                    // The waste size is saved and both counts are zeroed, so the pile is hidden
                    // until phase 0.
                    checkpoint = wasteCount;
                    wasteCount = hintLevel = 0;
                    updateStrikeTimer();
                    drawCount = 72;
                } else {
                    drawCount = 72;
                    drawEnabled = 1;
                    autoFlag = 0;
                    cursorX2 = (restX + bossDelay) + 4 + cardWidth + columnGap;
                    cursorY2 = bottomEdge + boardOffset;
                    elapsed = 1;
                    paintFrame();
                    // `movingBack` is cleared here, so the closing step decrements `phase` instead
                    // of incrementing it.
                    movingBack = false;
                    startSequence((byte) 2);
                }
                break;
        }
        if (!movingBack) {
            phase--;
        } else {
            phase++;
        }
    }

    public static void animateReturn() {
        // The first frame places the pointer at `cursorX2`/`cursorY2` and plays effect 8. Later
        // frames repaint and draw the pointer with a full-screen clip.
        if (phase == startDelay) {
            pointerSprite.fixedFrame = -1;
            pointerSprite.frameIndex = 0;
            pointerSprite.setPosition(cursorX2, cursorY2);
            pointerSprite.setSequence(11 + selectedIndex * 2);
            drawEnabled = 0;
            drawCount = cursorCell;
            showFrame(cursorCell);
            playEffect(8);
        } else {
            paintFrame();
            graphics.setClip(0, 0, 176, 220);
            pointerSprite.paint(graphics);
            if (phase == 1) {
                // `cursorCell` must be a column with at least one card, because its top slot is
                // then set to present and face up.
                startCardMove(cursorCell);
                tableau[cursorCell][stackHeight[cursorCell] - 1][0] = 3;

                drawCount = cursorCell;
                paintFrame();
            }
            if (phase == 0) {
                drawEnabled = 1;
                paintFrame();
            }
        }
        phase--;
    }

    public static void animateFlip() {
        // The first frame sets up the pointer over the waste. Later frames repaint the board under
        // it.
        if (phase == startDelay) {
            pointerSprite.fixedFrame = -1;
            pointerSprite.frameIndex = 0;
            pointerSprite.setPosition(restX, bottomEdge);
            pointerSprite.setSequence(3 + selectedIndex * 2);
            drawEnabled = 0;
            drawCount = 72;
        } else {
            if (hintLevel == 1 && phase == 5) {
                // Setting `autoPlayFlag` at phase 5 hides the pile in `drawWaste` until phase 1
                // resets it.
                autoPlayFlag = 1;
            }
            if (phase == 1) {
                // Phase 1 turns the top pile card face up as the single shown card.
                hintLevel--;
                elapsed = 1;
                wasteCards[hintLevel][0] |= 2;

                drawCount = 72;
                autoPlayFlag = 0;
            }
            paintFrame();
            graphics.setClip(0, 0, 176, 220);
            pointerSprite.paint(graphics);
            if (phase == 0) {
                drawEnabled = 1;
            }
        }
        phase--;
    }

    public static void animateDeal() {
        if (phase == startDelay) {
            pointerSprite.fixedFrame = -1;
            pointerSprite.frameIndex = 0;
            pointerSprite.setPosition(restX, bottomEdge);
            pointerSprite.setSequence(4 + selectedIndex * 2);
            drawEnabled = 0;
            showFrame(72);
            // The first frame skips two extra phases, so with a `startDelay` of 2 it goes straight
            // to the final step.
            phase -= 2;
            drawCount = 72;
        }
        if (phase == 0) {
            drawEnabled = 1;
            autoFlag = 1;
            cursorX2 = (restX + bossDelay) - 12 + 16;
            movingBack = false;
            // The final step starts the card move and lets one more card into the pile.
            startCardMove(72);
            hintLevel++;
            updateStrikeTimer();
            drawCount = 72;
            paintFrame();
        } else {
            paintFrame();
            graphics.setClip(0, 0, 176, 220);
            pointerSprite.paint(graphics);
        }
        phase--;
    }

    public static void buildStatsLines() {
        int line = 0;
        // Fills all 16 `dialogLines` entries, four lines for each of the four records. The last
        // line is a percentage, guarded against a zero divisor; 3 and 4 give 75%.
        for (int i = 0; i < 4;) {
            dialogLines[line++] = labels[126].toUpperCase() + ":  " + bestScores[i] + "$";
            dialogLines[line++] = labels[127].toUpperCase() + " " + gamesWon[i];
            dialogLines[line++] = labels[128].toUpperCase() + " " + bestTimes[i];
            dialogLines[line++] = labels[129].toUpperCase() + "\t" + (bestTimes[i] == 0 ? 0 : gamesWon[i] * 100 / bestTimes[i]) + "%\n";
            i += 1;
        }
    }

    public static void settleScore() {
        // The payout, net result and record flag are reset before each settlement.
        bonusPayout = 0;
        kills = 0;
        showHint = false;
        if ((optionFlags & 8) != 0) {
            autoPlay = false;
            // In option-bit-8 mode, `missCount` is the score divided by the level cost scaled by
            // 10^`selectedIndex`. For example, 600 / (3*10) = 20. Code 10 adds 17.
            missCount = score / (levelCosts[level] * power(10, selectedIndex));
            if (currentCode == 10) {
                missCount += 17;
            }
        } else {
            // Without bit 8 the score is dropped and `missCount` is set to 52, which always takes
            // the bonus branch.
            autoMove = false;
            score = 0;
            missCount = 52;
        }
        if (missCount >= 52) {
            int index = 4;
            if ((optionFlags & 8) != 0) {
                index = selectedIndex;
            } else {
                // Walks down from 3 to the highest true `cellLocks` entry. At least one of entries
                // 0 to 3 must be true for the index to stay valid.
                do {
                    index--;
                } while (!cellLocks[index]);
                level = 8;
            }
            // With index 0 and code 9: 135*1*1000/200 = 675, which is rounded down to 670.
            int points = baseAmounts[8] * power(10, index) * 1000 / boardSizes[currentCode - 9];
            bonusPayout = points - points % 10;
            // The bonus doubles when the code matches `soundIds[selectedIndex]` in bit-8 mode, and
            // `selectedIndex` 0 adds 500.
            if (currentCode == soundIds[selectedIndex] && (optionFlags & 8) != 0) {
                bonusPayout += bonusPayout;
            }
            if (selectedIndex == 0) {
                bonusPayout += 500;
            }
        } else if (missCount < goalScore + (currentCode == 10 ? 17 : 0)) {
            score = 0;
        }
        if ((optionFlags & 8) != 0) {
            kills = score + bonusPayout;
        } else {
            kills = bonusPayout;
        }
        if ((optionFlags & 8) != 0) {
            // With a zero score the stake is taken from `kills`. `money` always gains `kills` plus
            // the stake, so with a score of 0 only the bonus is added.
            if (score == 0) {
                kills -= baseAmounts[level] * power(10, selectedIndex);
            }
            money += kills + baseAmounts[level] * power(10, selectedIndex);
        } else {
            money += kills;
            level = 0;
        }
        if (money > 999999999) {
            money = 999999999;
        }
        exitRequested = false;
        // At most one locked slot from 1 to 3 is unlocked per call: the first whose `scoreSteps`
        // threshold is covered by `money`. Its index goes to `noSelection`.
        for (int i = 1; i < 4; i++) {
            if (!cellLocks[i] && scoreSteps[i] <= money) {
                exitRequested = true;
                cellLocks[i] = true;
                noSelection = (byte) i;
                break;
            }
        }

        if ((optionFlags & 8) != 0 || bonusPayout > 0) {
            if (currentCode == 10) {
                missCount -= 17;
            }
            // A record needs a `missCount` of at least 28 or at least `goalScore`, and a score
            // plus bonus above the stored best; `kills` is stored in either mode.
            if ((missCount >= 28 || goalScore <= missCount) && score + bonusPayout > bestScores[currentCode - 9]) {
                if ((optionFlags & 8) != 0) {
                    bestScores[currentCode - 9] = kills;
                } else {
                    bestScores[currentCode - 9] = kills;
                }
                showHint = true;
            }
        }
        saveGameRecords((byte) 3);
    }

    public static void drawEndScreen() {
        arrowSprite = new SpriteSheet();
        arrowSprite.loadSprite("/Resources/endgameicons", true, false);
        winLoseSprite = new SpriteSheet();
        winLoseSprite.loadSprite("/Resources/winlose", true, false);
        graphics.setClip(0, 0, 176, 220);
        // Net result as a percentage of the stake. `comboCount` counts the `percentSteps`
        // thresholds reached, so 70% gives 2. Any positive result is raised to at least 3, and
        // this picks the label at 110 + `comboCount`.
        int i = kills * 100 / (baseAmounts[level] * power(10, selectedIndex));
        int j = 0;
        while (j < percentSteps.length && i >= percentSteps[j]) {
            j++;
        }
        comboCount = j;
        menuToggle = false;

        if (kills > 0) {
            menuToggle = true;
        }
        if (comboCount < 3 && menuToggle) {
            comboCount = 3;
        }
        if (!menuToggle) {
            playEffect(3);
            endLines = new String[4];
        } else {
            playEffect(4);
            if (bonusPayout > 0) {
                endLines = new String[4];
            } else {
                endLines = new String[3];
            }
        }

        int l = 0;
        // The lines are score, bonus only when positive, lost stake only on a loss, net result and
        // money.
        endLines[l++] = labels[30].toUpperCase() + score + "$";
        if (bonusPayout > 0) {
            endLines[l++] = labels[32].toUpperCase() + bonusPayout + "$";
        }
        if (!menuToggle) {
            endLines[l++] = labels[39].toUpperCase() + "-" + baseAmounts[level] * power(10, selectedIndex) + "$";
        }
        endLines[l++] = labels[33].toUpperCase() + kills + "$";
        endLines[l++] = labels[34].toUpperCase() + "\n" + money + "$";
        winLoseSprite.drawParts(graphics, 0, 80, 80, 0, 0, 0);
        // Panel frame 0 shows a win and frame 1 a loss. It is right-aligned to x = 176 using the
        // frame width read from `frameBounds[frame*4 + 2]`.
        panelSprite.drawParts(graphics, menuToggle ? 0 : 1, 176 - panelSprite.frameBounds[((menuToggle ? 0 : 1) << 2) + 2], 86, 0, 0, 0);

        if (bonusPayout > 0) {
            arrowSprite.drawParts(graphics, 0, 25, 150, 0, 0, 0);
        }
        if (showHint) {
            arrowSprite.drawParts(graphics, 1, 67, 150, 0, 0, 0);
            hudText.setPaletteIndex(3);
            hudText.drawTextLine(graphics, labels[126].toUpperCase() + "!", 60, 130, 17);
        }
        hudText.setPaletteIndex(0);
        drawOutlinedText(labels[29].toUpperCase(), 141, 212);

        // The button is drawn only while fewer than 50 frames have passed since `startDelay`.
        if (startDelay - phase < 50) {
            drawButton(graphics, fontSmall, 0, labels[110 + comboCount].toUpperCase(), 2, 4, 4, true);
        }
    }

    public static byte selectedIndex;
    public static byte noSelection = 0;
    public static boolean paused;
    public static boolean showHint;
    public static boolean exitRequested;
    public static boolean movingBack;
    public static boolean cardsDealt;
    public static boolean menuToggle;
    public static SpriteSheet hudText;
    public static SpriteSheet fontSmall;
    public static SpriteSheet playerSprite;
    public static SpriteSheet panelSprite;
    public static SpriteSheet arrowSprite;
    public static SpriteSheet winLoseSprite;
    public static SpriteSheet cardSprite;
    public static AnimationPlayer pointerSprite;
    public static AnimationPlayer auxAnimation;
    public static String[] labels;
    public static byte currentCode;
    public static Image gameImage;
    public static Graphics graphics;
    /**
     * Percentage thresholds used by `drawEndScreen` to pick `comboCount`.
     */
    public static int percentSteps[] = {33, 66, 100, 200, 400, 800};
    public static boolean cellLocks[];
    /**
     * Money needed to unlock `cellLocks` entries 1 to 3.
     */
    public static int scoreSteps[] = {0, 1000, 10000, 100000};
    public static int soundIds[] = {10, 11, 12, 9};
    public static int bestScores[] = {0, 0, 0, 0, 0};
    public static int bestTimes[];
    public static int gamesWon[];
    public static byte level;
    /**
     * Per-level cost and stake; both are scaled by 10^`selectedIndex` wherever they are used.
     */
    public static int levelCosts[] = {3, 4, 5, 6, 8, 10, 13, 16, 20};
    public static int baseAmounts[] = {10, 20, 35, 50, 65, 80, 100, 115, 135};
    /**
     * Divisors for the bonus, indexed by `currentCode - 9`.
     */
    public static int boardSizes[] = {200, 200, 330, 330};
    public static byte dealIndex;
    public static byte foundationCounts[];
    public static byte stackHeight[];
    public static byte freeCells[][];
    public static byte wasteCards[][];
    /**
     * Indexed [column][slot][0 = flags, 1 = card code], with `stackHeight` giving each column's
     * length.
     */
    public static byte tableau[][][];
    public static byte foundations[][][];
    public static byte dealtFlags[];
    public static byte heldCards[];
    /**
     * Waste slots below this index form the pile, and `wasteShown` cards from it upward are shown.
     */
    public static byte hintLevel;
    public static byte wasteCount;
    public static byte stockCount;
    /**
     * Per-column drawn height, hidden-card count and run length, all set by `layoutColumn`.
     */
    public static int columnOffsets[];
    public static byte lockedStacks[];
    public static byte visibleFlags[];
    public static int goalScore;
    public static int startDelay;
    /**
     * Frame counter stepped once by each move or animation routine; `startDelay` marks its first
     * frame.
     */
    public static int phase;
    public static byte autoPlayFlag;
    public static byte drawCount;
    public static byte drawEnabled;
    public static boolean clipDirty;
    public static byte heldCount;
    public static byte cursorCell;
    public static byte cursorRow3;
    public static int cursorX2;
    public static int cursorY2;
    public static int accumulatedTicks;
    public static byte wasteShown;
    public static byte autoFlag;
    /**
     * Money starts at 100 and is capped at 999,999,999 by `settleScore`.
     */
    public static int money = 100;
    public static int score;
    public static byte attemptsLeft;
    public static byte optionFlags;
    public static boolean autoPlay;
    public static boolean autoMove;
    public static int elapsed;
    public static boolean recyclesEnabled;
    public static int cardWidth;
    public static int cellHeight;
    public static int columnGapSmall;
    public static int columnGap;
    public static int padOffset;
    public static int boardLeft;
    public static int baseY;
    public static int foundationX;
    public static int foundationY;
    public static int restX;
    public static int bottomEdge;
    public static int bossDelay;
    public static int boardOffset;
    public static RecordStore recordStore = null;
    /**
     * Height limits for columns; entry 0 applies to the first three columns under option bit 1.
     */
    public static final short cardDelays[] = {110, 110};
    public static int dealCount;
    public static byte checkpoint;
    public static int bonusPayout;
    public static int kills;
    public static int missCount;
    public static int comboCount;
    public static String endLines[] = null;
    /**
     * Sixteen lines: four per record, filled by `buildStatsLines`.
     */
    public static String dialogLines[] = new String[16];
    public static int rangeStart;
    public static boolean endTurnFlag;
    static int frameCounter;
}
