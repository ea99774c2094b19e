/*
 * Static drawing helpers for a card-game screen; all state lives in public static fields shared by
 * every method, so the layout fields (stockX, foundationY, colsLeft, originX, originY, columnLeft, card
 * sizes and gaps) must be set before any paint call. Most paint methods set a clip on
 * bufferGraphics, call fillBackground inside it, then draw images through drawMenuEntry with a
 * card number minus one, where 13 is the back image. Each card is a [flags, number] pair: bit 0
 * marks presence, bit 1 face up, and bit 2 is passed as drawMenuEntry's last argument.
 * paintHeldCards instead draws on screenGraphics.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameEngine extends GameCanvas implements Runnable {

   public static  int mode        = 0;
   public static  int cursorX2       = 0;
   public static boolean autoMove = false;
   public static  boolean autoSolve;
   public static  boolean movingBack;
   public static  boolean autoAdvance      = false;
   public static boolean dirty3      = false;
   public static boolean dirty4      = false;
   public static  SpriteSheet buttonSprite;
   public static  AnimPlayer currentMenu;
   public static  int screenId;
   public static  Graphics screenGraphics;
   public static  Graphics bufferGraphics;
   public static  int blinkDirection;
   public static  int blinkStep;
   public static  int[][] boundsTable;
   public static  int screenId2;
   public static  int[] pileSizes;
   public static  int[] stackSizes;
   public static  int[][] foundationCards;
   public static  int[][] deckCards;
   public static  int[][][] tableauCards;
   public static  int[][][] reserveCards;
   public static  int[] dealOrderA;
   public static  int[] heldCards;
   public static  int cursorX;
   public static  int hintIndex;
   public static  int[] colCounts;
   public static  int[] pileDepth;
   public static  int frameCounter;
   public static  int base;
   public static  int stepIndex;
   public static  int idleTicks;
   public static  int dealState;
   public static  int highlightIndex;
   public static  int activeSlot;
   public static  boolean animating;
   public static  int heldCount;
   public static  int activePile2;
   public static  int boardLeft;
   public static  int boardTop;
   public static  int cardWidthPx;
   public static  int cardHeightPx;
   public static int count;
   public static int combo;
   public static int flags;
   public static int animStep;
   public static int animStart;
   public static int cardWidth;
   public static int cardHeight;
   public static int cellGap;
   public static int cardGap;
   public static int wasteGap;
   public static int originX;
   public static int originY;
   public static int columnLeft;
   public static int foundationY;
   public static int stockX;
   public static int colsLeft;

    /**
     * Ping-pongs blinkStep between 0 and 3 and holds each end for one extra call: going up from 3
     * gives 4, which is clamped back to 3 and flips direction, so the sequence is
     * 0,1,2,3,3,2,1,0,0,1.
     */
    public static final void advanceBlink() { //blinking
        if (blinkDirection == 1) {
            blinkStep++;
            if (blinkStep > 3) {
                blinkStep = 3;
                blinkDirection = 0;
            }
        } else {
            blinkStep--;
            if (blinkStep < 0) {
                blinkStep = 0;
                blinkDirection = 1;
            }
        }
    }
    public static final void paintStock() {

        // The clip spans the stock slot plus the open cards to its right: two card widths plus the
        // wasteGap.
        bufferGraphics.setClip(stockX, colsLeft, cardWidth * 2 + wasteGap, cardHeight + 2); //rect drawing
        fillBackground(bufferGraphics);

        // The number of open cards is copied into the shared count field before drawing.
        count    = animStart;
        final int i = cursorX;
        int topIndex = i + count;

        int offsetX = 0;

        // открытые карты колоды, сверху вниз
        for (int topIx = topIndex, leftIx =  topIndex-count; topIx > leftIx; topIx--) {
            int cardNum      = deckCards[topIx - 1][1];

            drawMenuEntry(bufferGraphics, cardNum - 1, stockX + cardWidth + wasteGap + offsetX++ * 8, colsLeft, (deckCards[topIx - 1][0] & 1 << 2) != 0);
        }
        int cardNum;
        final int stockCount = cursorX;

        // The stock is drawn only when it has cards, its bottom card has the presence bit, and
        // dealState is not 1.
        if (stockCount != 0 && (deckCards[0][0] & 1 << 0) != 0 && dealState != 1) { // 0 ... в 0 (самой нижней) карте есть бит присутствия карты
            // Extra back images suggest depth: one at 8 or more cards, two at 16 or more, and the
            // top card shifts by (cursorX - 1) >> 3 pixels. Example: cursorX 17 gives a shift of
            // 2, so backs sit at +0 and +1 and the top card at +2.
            if (cursorX >= 16)
                drawMenuEntry(bufferGraphics, 13, stockX + (cursorX - 1 >> 3) - 2, colsLeft + (cursorX - 1 >> 3) - 2, false);
            if (cursorX >= 8)
                drawMenuEntry(bufferGraphics, 13, stockX + (cursorX - 1 >> 3) - 1, colsLeft + (cursorX - 1 >> 3) - 1, false);

            // On screen 13 the top stock card is drawn face up instead of as a back.
            if (screenId == 13) {
                cardNum = deckCards[cursorX - 1][1];
                drawMenuEntry(bufferGraphics, cardNum - 1, stockX + (cursorX - 1 >> 3), colsLeft + (cursorX - 1 >> 3), (deckCards[cursorX - 1][0] & 1 << 2) != 0);
            } else {//рубашка
                cardNum = 13;
                drawMenuEntry(bufferGraphics, cardNum, stockX + (cursorX - 1 >> 3), colsLeft + (cursorX - 1 >> 3), false);
            }
        } else if (screenId != 10 && (screenId != 13 || combo >= 2)) { //пустота
            bufferGraphics.setColor(0, 0, 0);
            bufferGraphics.drawLine(stockX + 1,            colsLeft + 2, stockX + cardWidth - 2, colsLeft + cardHeight - 3);
            bufferGraphics.drawLine(stockX + cardWidth - 2, colsLeft + 2, stockX + 1,            colsLeft + cardHeight - 3);
        }
    }
    public static final void paintWaste() {

        // The waste pile has a fixed position at (147, 5) rather than one taken from the layout
        // fields.
        bufferGraphics.setClip(147, 5, cardWidth + 2, cardHeight + 2);
        fillBackground(bufferGraphics);

        // Up to three images are drawn, each 1 px lower and further right: backs at 24 and at 16
        // or more entries, then the face of dealOrderA[hintIndex - 1].
        if (hintIndex >= 24)
            drawMenuEntry(bufferGraphics, 13, 147, 5, false);
        if (hintIndex >= 16)
            drawMenuEntry(bufferGraphics, 13, 148, 6, false);
        if (hintIndex > 0)
            drawMenuEntry(bufferGraphics, dealOrderA[hintIndex - 1] - 1, 149, 7, false);
        // Every repaint of this pile resets highlightIndex to -1.
        highlightIndex = -1;
    }

    public static final void paintFoundation(int pileIndex) { //Set rect in the index place
        bufferGraphics.setClip(stockX + pileIndex * (cardWidth + cardGap), foundationY, cardWidth, cardHeight);
        fillBackground(bufferGraphics);

        // An empty foundation, without bit 0, stays cleared with nothing drawn.
        if ((foundationCards[pileIndex][0] & 1 << 0) != 0)
            drawMenuEntry(bufferGraphics, foundationCards[pileIndex][1] - 1, stockX + pileIndex * (cardWidth + cardGap), foundationY, false);
    }

    public static final void paintHeldCards() { // рисование курсора и карт на курсоре
        // Skips all drawing while animStep is 0 on screen 11; idleTicks is not advanced either.
        if (animStep == 0 && screenId2 == 11)
            return;

        if (activeSlot == 1 ) {
            if (stepIndex > 0) {
                cardWidthPx = 0;
                cardHeightPx = 0;
            } else {
                // While stepIndex is 0 the cursor wobbles through the eight boundsTable offsets,
                // advancing one entry every four frames. Example: frameCounter 13 gives (13 >> 2)
                // & 7 = 3.
                cardWidthPx = boundsTable[frameCounter >> 2 & 0x7][0];
                cardHeightPx = boundsTable[frameCounter >> 2 & 0x7][1];
            }

            // Buttons appear after 15 idle ticks, only if flags bit 1 is set, no key is pending
            // and autoMove is off.
            if (idleTicks >= 15 && (flags & 1 << 1) != 0 && !hasPendingKey() && !autoMove) {
                drawButtons();
            }

            if (heldCount == 0)
            {
                if (screenId2 == 3){
                    idleTicks = 0;
                }

                // After 600 idle ticks with no pending key the cursor is replaced by animation 0
                // of currentMenu, drawn in a 60x64 clip around the board position. imageIndex and
                // partIndex are reset to -1 before setAnimation so the animation starts afresh.
                if (idleTicks >= 600 && !hasPendingKey())
                {   // долгий простой: анимация вместо курсора
                    setPhase(3);
                    screenGraphics.setClip(boardLeft - 20, boardTop - 20, 60, 64);
                    currentMenu.imageIndex = -1;
                    currentMenu.partIndex = -1;
                    currentMenu.setAnimation(0);
                    currentMenu.setPosition(boardLeft, boardTop);
                    currentMenu.draw(screenGraphics);
                } else
                {
                    // Full-screen clip of 176x205 so the cursor can be drawn anywhere.
                    screenGraphics.setClip(0, 0, 176, 205);
                    buttonSprite.drawModuleFrame(screenGraphics, 0, 0, 0 + boardLeft + cardWidthPx, 0 + boardTop + cardHeightPx, 0, 0, 0);
                }
            } else {
                screenGraphics.setClip(0, 0, 176, 205);
                // At most two held cards are drawn whatever heldCount is: the second 2 px lower,
                // then the first over it.
                if (heldCount > 1)
                    drawMenuEntry(screenGraphics, heldCards[0 + 1] - 1, boardLeft + cardWidthPx - 10, boardTop + cardHeightPx - 4 + 2, false);

                drawMenuEntry(screenGraphics, heldCards[0 + 0] - 1, boardLeft + cardWidthPx - 10, boardTop + cardHeightPx - 4, false);

                // Module 4 is drawn at the bottom-right corner of the top held card.
                buttonSprite.drawModule(screenGraphics, 0 + 4, boardLeft + cardWidthPx - 10 + cardWidth, boardTop + cardHeightPx - 4 + cardHeight, 0, 0, 0);
            }//if (heldCount == 0)

            // Idle time counts up only on screen 2 and only while activeSlot is 1.
            if (screenId2 == 2)
                idleTicks++;
        }
    }

    public static final void paintFannedPile(int pileIndex) {

        // Fanned piles run diagonally: each pile starts 12 px right and 12 px lower than the
        // previous one, and each slot within a pile moves 12 px left and 12 px down. Example:
        // pileIndex 1, slot 2 is at x 90 - 24 = 66, y originY + 12 + 24.
        int cardX = 78 + pileIndex * 12;    int cardY = originY + pileIndex * 12;
        int cardNum;
        int clipHeight = cardHeight;
        int clipWidth = cardWidth;

        // dirty3 repaints just the new top card and clears the flag without calling
        // fillBackground.
        if (dirty3) {                                  // перерисовать только верхнюю карту
            int cardSlot  = stackSizes[pileIndex] - 1;
            int renderX = cardX - cardSlot * 12;
            int renderY = cardY + cardSlot * 12;
            bufferGraphics.setClip(renderX, renderY, clipWidth, clipHeight);
            drawMenuEntry(bufferGraphics, tableauCards[pileIndex][cardSlot][1] - 1, renderX, renderY, (tableauCards[pileIndex][cardSlot][0] & 1 << 2) != 0);
            dirty3 = false;
            return;
        }

        // dirty4 clears the cell one slot above the current top, then redraws the cards around it:
        // the previous pile at the same slot, this pile's new top, and the previous pile one slot
        // further.
        if (dirty4) {                 // очистить освободившееся место и перерисовать соседние карты
            int cardSlot = stackSizes[pileIndex] - 1;
            int renderX = cardX - (cardSlot + 1) * 12;
            int renderY = cardY + (cardSlot + 1) * 12;
            bufferGraphics.setClip(renderX, renderY, clipWidth, clipHeight);
            fillBackground(bufferGraphics);

            pileIndex--;
            cardX -= 12;
            cardY -= 12;
            // The previous pile is redrawn only if it exists and actually has a card at that slot.
            if (pileIndex >= 0 && cardSlot >= 0 && stackSizes[pileIndex] - 1 >= cardSlot) {
                cardNum = tableauCards[pileIndex][cardSlot][1];
                drawMenuEntry(bufferGraphics, cardNum - 1, cardX - cardSlot * 12, cardY + cardSlot * 12, (tableauCards[pileIndex][cardSlot][0] & 1 << 2) != 0);
            }
            pileIndex++;
            cardX += 12;
            cardY += 12;
            // When the pile is now empty, cardSlot is -1 and there is no top card to redraw.
            if (cardSlot >= 0) {
                cardNum = tableauCards[pileIndex][cardSlot][1];
                drawMenuEntry(bufferGraphics, cardNum - 1, cardX - cardSlot * 12, cardY + cardSlot * 12, (tableauCards[pileIndex][cardSlot][0] & 1 << 2) != 0);
            }
            pileIndex--;
            cardX -= 12;
            cardY -= 12;
            // Since cardSlot was at least -1, after this step it is at least 0, so the next access
            // needs no lower-bound check.
            cardSlot++;

            if (pileIndex >= 0 && stackSizes[pileIndex] - 1 >= cardSlot) {
                cardNum = tableauCards[pileIndex][cardSlot][1];
                drawMenuEntry(bufferGraphics, cardNum - 1, cardX - cardSlot * 12, cardY + cardSlot * 12, (tableauCards[pileIndex][cardSlot][0] & 1 << 2) != 0);
            }

            dirty4 = false;
            return;
        }
        // A full repaint draws every slot from bottom to top under a full-screen clip, without
        // clearing first.
        bufferGraphics.setClip(0, 0, 176, 205);
        for (int renderY = 0; renderY < stackSizes[pileIndex]; renderY++) {
            cardNum = tableauCards[pileIndex][renderY][1];
            drawMenuEntry(bufferGraphics, cardNum - 1, cardX - renderY * 12, cardY + renderY * 12, (tableauCards[pileIndex][renderY][0] & 1 << 2) != 0);
        }
    }

    public static final void paintTableauColumn(int colIndex) {
        final int qtX;
        if (autoMove) {
            // The column clip is 87 px tall during autoMove and 110 px otherwise.
            qtX = 72 + 15;
        } else
            qtX = 110;

        int yCounter = 0;

        bufferGraphics.setClip(originX + colIndex * (cardWidth + cardGap), originY, cardWidth, qtX);
        fillBackground(bufferGraphics);

        // A column whose bottom slot lacks the presence bit is left cleared.
        if ((tableauCards[colIndex][0][0] & 1 << 0) == 0)
               return;

        for (int cardIndex = 0; cardIndex < stackSizes[colIndex]; cardIndex++) {    //рисуем вертикальную колоду

                // Face-down cards are drawn 2 px apart at originY + cardIndex * 2; yCounter still
                // advances so face-up cards start below them.
                if ((tableauCards[colIndex][cardIndex][0] & 1 << 1) == 0) { // карта закрыта
                    drawMenuEntry(bufferGraphics, 13, originX + colIndex * (cardWidth + cardGap), originY + cardIndex * 2, false);
                    yCounter += 2;
                } else {        // карта открыта

                    // The else belongs to the inner if, so both adjustments apply only to the
                    // active column. Each resets pileDepth to the column size. The second one uses
                    // (pileDepth - 2) >> 1 because subtraction binds before the shift: pileDepth 8
                    // gives 3, compared with colCounts + 1.
                    if (activePile2 == colIndex )
                         if (pileDepth[colIndex] == colCounts[colIndex] + 1) {
                             pileDepth[colIndex] = stackSizes[colIndex];
                        }else if (!autoMove && activePile2 == colIndex && pileDepth[colIndex] - 2 >> 1 < colCounts[colIndex] + 1) {
                             pileDepth[colIndex] = stackSizes[colIndex];
                         }

                    // Because && binds before ||, this is one condition for other columns or
                    // another for the active column. The run of colCounts cards is collapsed: it
                    // ends just below the top for other columns and starts at stackSizes -
                    // pileDepth + 1 for the active one. Example for another column: stackSizes 6
                    // and colCounts 2 collapse indices 3 and 4, and card 5 is drawn normally.
                    if (colCounts[colIndex] > 0 && pileDepth[colIndex] > 2
                         && activePile2 != colIndex
                         && cardIndex < stackSizes[colIndex] - 1
                         && cardIndex >= stackSizes[colIndex] - 1 - colCounts[colIndex]
                         && pileDepth[colIndex] > 2
                            ||
                        activePile2 == colIndex && cardIndex < stackSizes[colIndex] - pileDepth[colIndex] + 1 + colCounts[colIndex]
                                                 && cardIndex >= stackSizes[colIndex] - pileDepth[colIndex] + 1
                         && pileDepth[colIndex] > 2) {

                        // Only one index of the collapsed run draws the band: the last for other
                        // columns, the first for the active one. The other indices in the run add
                        // no height.
                        if (activePile2 != colIndex && cardIndex == stackSizes[colIndex] - 2 || activePile2 == colIndex && cardIndex == stackSizes[colIndex] - pileDepth[colIndex] + 1)
                        { // свёрнутые карты: полоса из четырёх линий
                            bufferGraphics.setColor(0, 0, 0);
                            bufferGraphics.drawLine(originX + colIndex * (cardWidth + cardGap)  + 1    , originY + yCounter,  originX + colIndex * (cardWidth + cardGap) + cardWidth - 2, originY + yCounter);

                            bufferGraphics.setColor(0xff, 0, 0);
                            bufferGraphics.drawLine(originX + colIndex * (cardWidth + cardGap)  + 1    , originY + yCounter + 2, originX + colIndex * (cardWidth + cardGap) + cardWidth - 2, originY + yCounter + 2);

                            bufferGraphics.setColor(0xff, 0xff, 0xff);
                            bufferGraphics.drawLine(originX + colIndex * (cardWidth + cardGap)  +1     , originY + yCounter + 1, originX + colIndex * (cardWidth + cardGap) + cardWidth - 2, originY + yCounter + 1);
                            bufferGraphics.drawLine(originX + colIndex * (cardWidth + cardGap)  + 1    , originY + yCounter + 3, originX + colIndex * (cardWidth + cardGap) + cardWidth - 2, originY + yCounter + 3);

                            yCounter += 4;
                        }
                    } else {
                        // Face-up cards not in a run are drawn at yCounter and step it by 8 px, so
                        // each shows an 8 px strip.
                        drawMenuEntry(bufferGraphics, tableauCards[colIndex][cardIndex][1] - 1, originX + colIndex * (cardWidth + cardGap), originY + yCounter, false);
                        yCounter += 8;
                    }
                }

        }      // for (int cardIndex = 0; cardIndex < stackSizes[colIndex]; cardIndex++)

        // After a repaint in autoMove the animating flag is raised.
        if (autoMove)
            animating = true;
    }

    /**
     * The parameter cardNum indexes a reserve column here, not a card.
     */
    public static final void paintReserveColumn(int cardNum) {
        bufferGraphics.setClip(columnLeft + cardNum * (cardWidth + cellGap), foundationY, cardWidth, cardHeight);
        fillBackground(bufferGraphics);
        int cardID;
        // рисуется только верхняя присутствующая карта
        for (int counter = pileSizes[cardNum] - 1; counter > -1; --counter) {
            if ((reserveCards[cardNum][counter][0] & 1 << 0) != 0) {
                cardID = reserveCards[cardNum][counter][1];
                drawMenuEntry(bufferGraphics, cardID - 1, columnLeft + cardNum * (cardWidth + cellGap), foundationY, false);
                return;
            }
        }
    }

}
