/*
 * Lays out, draws and animates a solitaire board and scores each round, keeping all game state in
 * static fields that every method reads and writes directly. Piles are stored as byte pairs: a
 * flag byte, where bit 1 marks a card as present and bit 2 marks it face up, and a card code that
 * drawCardSprite turns into a sprite frame. layoutColumn must run for a column before paintColumn,
 * because it fills the columnRun, columnFree and cellOffsets entries that paintColumn reads. The
 * animate methods each run one step per call and count animStep, calling renderFrame along the
 * way. computeRoundScore sets bonusPrincipal, deathToll, score2 and bonusAwarded, which
 * showEndScreen then reads to build and draw the results.
 */
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class SolitaireCanvas extends GameCanvas
    implements Runnable {

    public static byte levelDifficulty;
    public static byte currentState;
    public static boolean active;
    public static byte highscoreisbestIndex = 0;
    public static boolean hintsDisabled;
    public static boolean bonusAwarded;
    public static boolean handlesurvivalcardissue;
    public static boolean wasteRecycling;
    public static boolean betAvatarIndex;
    public static SpriteSheet bigFont;
    public static SpriteSheet bigFont2;
    public static SpriteSheet backSprite;
    public static SpriteSheet buttonSprite;
    public static SpriteSheet endIcons;
    public static SpriteSheet spriteSheet;
    public static SpriteSheet winLoseSheet;
    public static SpriteSheet cardSetImage;
    public static Animation cursor;
    public static Animation animator;
    public static String[] text;
    public static byte levelIndex;
    public static Graphics canvas;
    static InputStream[] imageLoader = new InputStream[19];
    /**
     * Rating bands in percent of the stake; showEndScreen counts how many of these the round's
     * result reaches.
     */
    public static int[] ratingThresholds = {33, 66, 100, 200, 400, 800};
    public static boolean[] casinoUnlocked;
    /**
     * Scores that set casinoUnlocked[1..3] in computeRoundScore; entry 0 is never checked by the unlock
     * loop.
     */
    public static int[] unlockThresholds = {0, 1000, 10000, 100000};
    public static int[] levelIndex2 = {10, 11, 12, 9};
    /**
     * Best results, indexed by levelIndex minus 9.
     */
    public static int[] scores = {0, 0, 0, 0, 0};
    public static int[] bonusScores;
    public static int[] death;
    public static byte bestTable;
    public static int[] payTable2 = {3, 4, 5, 6, 8, 10, 13, 16, 20};
    /**
     * Stake amounts before scaling by power(10, levelDifficulty); entry 8 also feeds the deathToll
     * formula.
     */
    public static int[] payTable1 = {10, 20, 35, 50, 65, 80, 100, 115, 135};
    /**
     * Divisors in the deathToll formula, indexed by levelIndex minus 9, so levelIndex must be 9 to
     * 12.
     */
    public static int[] paytable = {200, 200, 330, 330};
    public static byte[] bulletCounts;
    public static byte[] cardCounts;
    public static byte[][] reserveCards;
    /**
     * Each entry is a flag byte and a card code; slots below wasteIndex form the stock, with its
     * top at wasteIndex - 1, and the slots from wasteIndex up are the waste row.
     */
    public static byte[][] wastePile;
    /**
     * Indexed as column, then position from the bottom card, then 0 for the flag byte or 1 for the
     * card code.
     */
    public static byte[][][] tableau;
    public static byte[][][] bulletData;
    public static byte[] bulletTimers;
    public static byte[] pile;
    public static byte wasteIndex;
    public static byte wasteCount;
    public static byte buttonIndex;
    /**
     * Pixel height of each column, capped by layoutColumn at the column's limit.
     */
    public static int[] cellOffsets;
    /**
     * Number of cards per column that paintColumn folds into a marker so the column fits its
     * height limit.
     */
    public static byte[] columnFree;
    /**
     * Length of the descending, alternating-colour run at the top of each column, counted from 1.
     */
    public static byte[] columnRun;
    public static int level;
    public static int animLength;
    /**
     * Step counter shared by all the animate methods; most count it down, and the recycling branch
     * of animateDeal2 counts it up.
     */
    public static int animStep;
    public static byte highlightedPile;
    public static byte highlightSlot;
    public static byte charState;
    public static boolean hintsDisabledIndex;
    public static byte ammo;
    public static byte target;
    public static byte selectedColumn;
    public static int cursorX;
    public static int cursorY;
    public static int counter;
    public static byte visibleWaste;
    public static byte cardDrawn;
    public static int score = 100;
    public static int score2;
    public static byte bonusUses;
    public static byte option;
    public static boolean betAvatar;
    public static boolean freeGameInProgress;
    public static int cooldown;
    public static boolean pilefaceup;
    public static int cardWidth;
    public static int cardHeight;
    public static int columnGap;
    public static int cardGap;
    public static int dayTimer;
    public static int boardOffset;
    public static int baseX;
    public static int bonusOriginX;
    public static int bonusOriginY;
    public static int betStep;
    public static int boardTop;
    public static int gravity;
    public static int baseY;
    public static byte[] buffer;
    public static int[] directionSigns = {-1, -1, -1, -1, 1, 1};
    // column height limits: the first applies to the left columns when option bit 1 is set
    public static final byte[] heightLimits = {75, 110};
    public static int stackShift;
    public static byte dealCount;
    public static int deathToll;
    public static int bonusPrincipal;
    public static int eliminated;
    public static int flag;
    public static String[] endDraw = null;
    public static String[] labelList = new String[16];
    static short[] shortTable = null;

    /**
     * Works out a column's run length, folded-card count and pixel height from the cards in
     * tableau. A face-down top card is briefly given flags 3, so it counts as face up and the
     * measured height leaves room for it to be turned over. Its flags are set back to 1 before
     * returning.
     */
    public static final void layoutColumn(int columnIndex) {
        int amountOfVisibleCards = 0;
        boolean isNextToHigherOrLowerValCardOfDifferentColor = true;
        columnRun[columnIndex] = 1;
        boolean topCardWasFlipped = false;
        int height;
        // Only a top card without the face-up bit is changed, and topCardWasFlipped records this
        // so that exactly that card is put back.
        if (cardCounts[columnIndex] > 0 && (tableau[columnIndex][cardCounts[columnIndex] - 1][0] & 2) == 0) {
            tableau[columnIndex][cardCounts[columnIndex] - 1][0] = 3;
            topCardWasFlipped = true;
        }
        // Scans from the top card down. Every face-up card adds to the visible count, but the run
        // stops growing at the first pair that is not one rank apart with a different 0x10 colour
        // bit.
        for (int j = cardCounts[columnIndex] - 1; j >= 0; j--)
        {
            if ((tableau[columnIndex][j][0] & 2) != 0)
            {
                amountOfVisibleCards++;
                if (j != cardCounts[columnIndex] - 1 && isNextToHigherOrLowerValCardOfDifferentColor)
                {
                    // The card above (j + 1) must have a rank one lower than card j and the
                    // opposite 0x10 bit; for example, code 0x05 above code 0x16 extends the run.
                    if ((tableau[columnIndex][j + 1][1] & 0xf) == (tableau[columnIndex][j][1] & 0xf) - 1 && (tableau[columnIndex][j + 1][1] & 0x10) != (tableau[columnIndex][j][1] & 0x10))
                    {
                        columnRun[columnIndex]++;
                    } else
                    {
                        isNextToHigherOrLowerValCardOfDifferentColor = false;
                    }
                }
            }
        }

        height = cardCounts[columnIndex] - amountOfVisibleCards;
        // Face-down cards take 2 pixels each and every face-up card after the first takes 8. For
        // example, 3 face-down and 4 face-up cards with cardHeight 30 give 6 + 24 + 30 = 60.
        cellOffsets[columnIndex] = height * 2 + (amountOfVisibleCards - 1) * 8 + cardHeight;
        // The limit is 110, or 75 for columns 0 to 2 when option bit value 1 is set; hintsDisabled
        // forces 75 for every column below.
        height = heightLimits[1];
        if ((option & 1) != 0 && columnIndex < 3)
        {
            height = heightLimits[0];
        }
        // Folding starts once the height comes within 4 pixels of the limit.
        if ((hintsDisabled ? 75 : height) - 4 < cellOffsets[columnIndex])
        {
            // Gives the number of 8-pixel card steps that must fold away. For example, a height of
            // 130 with limit 110 gives (130 - 110 + 4) >> 3 = 3 folded cards, and the height is
            // then clamped to 110.
            columnFree[columnIndex] = (byte)(((cellOffsets[columnIndex]
                    - (hintsDisabled ? 75 : height)) + 4) >> 3);
            cellOffsets[columnIndex] = (hintsDisabled ? 75 : height);
        } else
        {
            columnFree[columnIndex] = 0;
        }

        // Restores flag 1 (present, face down), so the temporary face-up marking never survives
        // the call.
        if (topCardWasFlipped) {
            tableau[columnIndex][cardCounts[columnIndex] - 1][0] = 1;
        }
    }

    /**
     * Redraws column i inside its own clip, using the columnRun and columnFree values left by
     * layoutColumn. Face-down cards step down 2 pixels each (tracked in l), and face-up cards step
     * 8 pixels (tracked in k).
     */
    public static final void paintColumn(int i)
    {
        // The clip is 85 pixels tall when hintsDisabled is set and 129 otherwise, which leaves
        // room above the 75 or 110 column limits.
        int j = hintsDisabled ? 85 : 129;
        canvas.setClip(boardOffset + i * (cardWidth + cardGap), baseX, cardWidth, j);
        fillRegion(boardOffset + i * (cardWidth + cardGap), baseX, cardWidth, j - 1);
        // When the bottom slot has no present bit the column is empty, so only the cleared area
        // remains.
        if ((tableau[i][0][0] & 1) == 0)
        {
            return;
        }
        int l = baseX;
        int k = 0;
        for (int j1 = 0; j1 < cardCounts[i]; j1++)
        {
            if ((tableau[i][j1][0] & 2) == 0)
            {
                drawCardSprite((byte) 13, boardOffset + i * (cardWidth + cardGap), baseX + j1 * 2, false);
                l += 2;
                continue;
            }
            // For the selected column, columnRun is widened to the whole column count when the run
            // is exactly one longer than the folded count. When hints are enabled it is also
            // widened when (run - 2) / 2 is less than folded + 1. This changes the run used by the
            // fold test below.
            if (selectedColumn == i && columnRun[i] == columnFree[i] + 1)
            {
                columnRun[i] = cardCounts[i];
            } else
            if (!hintsDisabled && selectedColumn == i && (columnRun[i] - 2 >> 1) < columnFree[i] + 1)
            {
                columnRun[i] = cardCounts[i];
            }
            // An unselected column folds the columnFree cards just under the top card, while the
            // selected column folds the columnFree cards at the start of its run; both only fold
            // when the run is longer than 2. For example, with 10 cards, columnFree 3, run 5 and
            // the column unselected, positions 6 to 8 fold and position 9 is drawn.
            if (columnFree[i] > 0 && columnRun[i] > 2 && selectedColumn != i && j1 < cardCounts[i] - 1 && j1 >= cardCounts[i] - 1 - columnFree[i] && columnRun[i] > 2
                    || selectedColumn == i && j1 < cardCounts[i] - columnRun[i] + 1 + columnFree[i] && j1 >= cardCounts[i] - columnRun[i] + 1 && columnRun[i] > 2)
            {
                // folded cards are shown as a single marker
                if (selectedColumn != i && j1 == cardCounts[i] - 2 || selectedColumn == i && j1 == cardCounts[i] - columnRun[i] + 1)
                {
                    canvas.setColor(0, 0, 0);
                    canvas.drawLine(boardOffset + i * (cardWidth + cardGap) + 1, l + k, (boardOffset + i * (cardWidth + cardGap)) + (cardWidth - 2), l + k);
                    canvas.setColor(255, 0, 0);
                    canvas.drawLine(boardOffset + i * (cardWidth + cardGap) + 1, l + k + 2, (boardOffset + i * (cardWidth + cardGap)) + (cardWidth - 2), l + k + 2);
                    canvas.setColor(255, 255, 255);
                    canvas.drawLine(boardOffset + i * (cardWidth + cardGap) + 1, l + k + 1, (boardOffset + i * (cardWidth + cardGap)) + (cardWidth - 2), l + k + 1);
                    canvas.drawLine(boardOffset + i * (cardWidth + cardGap) + 1, l + k + 3, (boardOffset + i * (cardWidth + cardGap)) + (cardWidth - 2), l + k + 3);
                    k += 4;
                }
            } else
            {
                // Card codes are stored one higher than the value drawCardSprite expects, hence
                // the minus 1.
                drawCardSprite((byte)(tableau[i][j1][1] - 1), boardOffset + i * (cardWidth + cardGap), l + k, false);
                k += 8;
            }
        }

        if (hintsDisabled)
        {
            hintsDisabledIndex = true;
        }
    }

    /**
     * Draws only the topmost present card of reserve slot i, or leaves the slot cleared if it has
     * none.
     */
    public static final void paintReserve(int i)
    {
        canvas.setClip(bonusOriginX + i * (cardWidth + columnGap), bonusOriginY, cardWidth, cardHeight);
        clearBackground();
        // Scans from the highest index down and returns at the first card with the present bit, so
        // lower cards are never drawn.
        for (int j = bulletCounts[i] - 1; j > -1; j--)
        {
            if ((bulletData[i][j][0] & 1) != 0)
            {
                drawCardSprite((byte)(bulletData[i][j][1] - 1), bonusOriginX + i * (cardWidth + columnGap), bonusOriginY, false);
                return;
            }
        }
    }

    public static final void paintFoundation(int i)
    {
        canvas.setClip(betStep + i * (cardWidth + cardGap), bonusOriginY, cardWidth, cardHeight);
        clearBackground();
        // Bit 1 of the flag byte decides whether the slot holds a card; an empty slot stays
        // cleared.
        if ((reserveCards[i][0] & 1) != 0)
        {
            drawCardSprite((byte)(reserveCards[i][1] - 1), betStep + i * (cardWidth + cardGap), bonusOriginY, false);
        }
    }

    /**
     * Draws the pile at the fixed point 147,5 with up to two extra backs as a depth cue, and the
     * top card from bulletTimers[buttonIndex - 1] shifted 2 pixels down and right. For example,
     * buttonIndex 20 draws one back at 148,6 and the face at 149,7.
     */
    public static final void paintDiscardTop() {
        canvas.setClip(147, 5, cardWidth + 2, cardHeight + 2);
        clearBackground();
        if (buttonIndex >= 24)
        {
            drawCardSprite((byte) 13, 147, 5, false);
        }
        if (buttonIndex >= 16)
        {
            drawCardSprite((byte) 13, 147 + 1, 5 + 1, false);
        }
        if (buttonIndex > 0)
        {
            drawCardSprite((byte) (bulletTimers[buttonIndex - 1] - 1), 147 + 2, 5 + 2, false);
        }
        // The highlight is cleared after every redraw of this pile.
        highlightSlot = -1;
    }

    /**
     * Draws the stock slot and, to its right, cooldown waste cards starting at wasteIndex. When
     * the stock is empty it draws a cross in that slot, except when levelIndex is 9 or levelIndex
     * is 12 with bonusUses below 2.
     */
    public static final void paintWasteRow()
    {
        // Level 12 adds one pixel of spacing between the stock and the waste cards, so its clip is
        // one pixel wider.
        if (levelIndex == 12)
        {
            canvas.setClip(betStep, boardTop, cardWidth * 2 + dayTimer + 1, cardHeight + 2);
        } else
        {
            canvas.setClip(betStep, boardTop, cardWidth * 2 + dayTimer, cardHeight + 2);
        }
        clearBackground();
        // The count of visible waste cards is taken from cooldown on every redraw.
        visibleWaste = (byte) cooldown;
        int end = wasteIndex + visibleWaste;
        int i = 0;
        // Draws from slot end - 1 at the left, moving right in 8-pixel steps. Slot wasteIndex is
        // therefore drawn last, at the right and on top, and flag bit 4 selects the alternate
        // palette.
        for (int j = end - 1; j >= end - visibleWaste; j--)
        {
            drawCardSprite((byte)(wastePile[j][1] - 1), betStep + (cardWidth + dayTimer + (levelIndex == 12 ? 1 : 0)) + (i++) * 8, boardTop, (wastePile[j][0] & 4) != 0);
        }

        // The stock is hidden when highlightedPile is 1, which animateSelect sets while the last
        // stock card moves.
        if (wasteIndex != 0 && (wastePile[0][0] & 1) != 0 && highlightedPile != 1)
        {
            // The stock shifts 1 pixel down and right per 8 cards, with extra backs at 8 and 16
            // cards. For example, wasteIndex 17 gives offset (17 - 1) >> 3 = 2, with backs at
            // offsets 0 and 1 and the top at 2.
            if (wasteIndex >= 16)
            {
                drawCardSprite((byte) 13, betStep + ((wasteIndex - 1) >> 3) - 2, boardTop + ((wasteIndex - 1) >> 3) - 2, false);
            }
            if (wasteIndex >= 8)
            {
                drawCardSprite((byte) 13, betStep + ((wasteIndex - 1) >> 3) - 1, boardTop + ((wasteIndex - 1) >> 3) - 1, false);
            }
            // On level 12 the stock's top card is shown face up using its own code and highlight
            // bit.
            if (levelIndex == 12)
            {
                drawCardSprite((byte)(wastePile[wasteIndex - 1][1] - 1), betStep + ((wasteIndex - 1) >> 3), boardTop + ((wasteIndex - 1) >> 3), (wastePile[wasteIndex - 1][0] & 4) != 0);
                return;
            }
            drawCardSprite((byte) 13, betStep + ((wasteIndex - 1) >> 3), boardTop + ((wasteIndex - 1) >> 3), false);
        } else
        {
            if (levelIndex == 9 || levelIndex == 12 && bonusUses < 2)
            {
                return;
            }
            // empty stock is marked with a cross
            canvas.setColor(0);
            canvas.drawLine(betStep + 3, boardTop + 2, (betStep + cardWidth) - 1, (boardTop + cardHeight) - 3);
            canvas.drawLine((betStep + cardWidth) - 1, boardTop + 2, betStep + 3, (boardTop + cardHeight) - 3);
        }
    }

    /**
     * Turns a card value into a frame of cardSetImage and draws it at j,k. Frames for levelIndex
     * 11 start 56 higher. Bit 0x10 adds 30, a clear bit 0x20 adds 13, and the low nibble adds its
     * value. For example, 0x05 gives frame 18 and 0x15 gives 48, while flag switches to the
     * highlight palette (1 instead of 0, or 3 instead of 2).
     */
    public static final void drawCardSprite(byte i, int j, int k, boolean flag) {
        int index = 0;
        if (levelIndex == 11)
        {
            index += 56;
        } else
        {
            index += 0;
        }
        // 13 is the card back
        if (i == 13)
        {
            // Backs always use palette 0, and their frame is 26 or 82 plus levelDifficulty, again
            // 56 higher on level 11.
            cardSetImage.palette = 0;
            if (levelIndex == 11)
            {
                cardSetImage.drawFrame(canvas, 82 + levelDifficulty, j, k, 0, 0, 0);
                return;
            }
            cardSetImage.drawFrame(canvas, 26 + levelDifficulty, j, k, 0, 0, 0);
            return;
        }
        if ((i & 0x10) >> 4 == 0)
        {
            if ((i & 0x20) == 0)
            {
                index += 13;
            }
            index += (i & 0xf);
            if (flag)
            {
                cardSetImage.palette = 1;
            } else
            {
                cardSetImage.palette = 0;
            }
            cardSetImage.drawFrame(canvas, index, j, k, 0, 0, 0);
            return;
        }
        // Cards with bit 0x10 set draw from the second block of frames and use palettes 2 and 3
        // instead of 0 and 1.
        index += 30;
        if ((i & 0x20) == 0)
        {
            index += 13;
        }
        index += (i & 0xf);
        if (flag)
        {
            cardSetImage.palette = 3;
        } else
        {
            cardSetImage.palette = 2;
        }
        cardSetImage.drawFrame(canvas, index, j, k, 0, 0, 0);
    }

    /**
     * Turns the stock's top card into the first waste card, one step per call, as animStep counts
     * down from 6 to 0. Step 6 removes the card from wastePile into pile[0], step 2 writes it back
     * at the same slot with flags 3, and the other steps move the cursor. The offsets cancel out:
     * x goes +stackShift, +21, -7, -7, -7 - stackShift, and y goes +stackShift, +2, -1, -1 -
     * stackShift.
     */
    public static final void advanceMoveAnim()
    {
        switch (animStep)
        {
        case 0:
            cursorX -= 7;
            cursorY--;
            cursorX -= stackShift;
            cursorY -= stackShift;
            charState = 1;
            highlightSlot = 72;
            renderFrame();
            break;

        case 1:
            cursorX -= 7;
            cursorY--;
            charState = 1;
            highlightSlot = 72;
            renderFrame();
            break;

        // The entries from wasteIndex up are shifted one slot higher to open a gap, and the loop
        // ends with slot equal to wasteIndex, where the held card goes back in face up.
        case 2:
        {
            wasteCount++;
            int slot;
            for (slot = wasteCount - 1; slot > wasteIndex; slot--)
            {
                if ((wastePile[slot - 1][0] & 1) != 0)
                {
                    wastePile[slot][1] = wastePile[slot - 1][1];
                    wastePile[slot][0] = wastePile[slot - 1][0];
                }
            }

            cooldown = 1;
            wastePile[slot][1] = pile[0];
            wastePile[slot][0] = 3;
            ammo = 0;
            cursorX -= 7;
            cursorY += 2;
            charState = 1;
            renderFrame();
            highlightSlot = -1;
            break;
        }

        case 3:
        case 4:
        case 5:
            charState = 1;
            cursorX += 7;
            highlightSlot = 72;
            renderFrame();
            break;

        // stackShift is saved here so that step 0 can undo the same stack offset. The card below
        // wasteIndex is then taken, and the entries above it are moved down to fill the gap.
        case 6:
            stackShift = wasteIndex >> 3;
            cursorX += stackShift;
            cursorY += stackShift;
            charState = 1;
            renderFrame();
            wasteIndex--;
            pile[0] = wastePile[wasteIndex][1];
            ammo = 1;
            for (int slot = wasteIndex; slot < wasteCount - 1; slot++)
            {
                wastePile[slot][1] = wastePile[slot + 1][1];
                wastePile[slot][0] = wastePile[slot + 1][0];
            }

            wastePile[wasteCount - 1][1] = 0;
            wastePile[wasteCount - 1][0] = 0;
            wasteCount--;
            // pilefaceup records whether exactly one waste card was visible when the move began.
            if (visibleWaste == 1)
            {
                pilefaceup = true;
            } else
            {
                pilefaceup = false;
            }
            updateCooldown();
            break;

        default:
            break;
        }
        animStep--;
    }

    /**
     * Moves the first waste card back onto the stock, running steps 4 down to 0. A start value of
     * 6 is pulled down to 4 so that the same start value as advanceMoveAnim can be used.
     */
    public static final void reverseMoveAnim()
    {
        if (animStep == 6)
        {
            animStep = 4;
        }
        switch (animStep)
        {
        // The held card is put back at wasteIndex with flags 1, face down. Incrementing wasteIndex
        // then makes it the new stock top, and wasteRecycling is cleared.
        case 0:
        {
            wasteCount++;
            int slot;
            for (slot = wasteCount - 1; slot > wasteIndex; slot--)
            {
                if ((wastePile[slot - 1][0] & 1) != 0)
                {
                    wastePile[slot][1] = wastePile[slot - 1][1];
                    wastePile[slot][0] = wastePile[slot - 1][0];
                }
            }

            wastePile[slot][1] = pile[0];
            wastePile[slot][0] = 1;
            wasteIndex++;
            charState = 1;
            updateCooldown();
            renderFrame();
            highlightSlot = 72;
            ammo = 0;
            if (visibleWaste == 1)
            {
                pilefaceup = true;
            } else
            {
                pilefaceup = false;
            }
            cardDrawn = 1;
            wasteRecycling = false;
            break;
        }

        case 1:
        case 2:
        case 3:
            charState = 1;
            cursorX -= 7;
            highlightSlot = 72;
            renderFrame();
            break;

        // Takes the card at wasteIndex into pile[0] and closes the gap, setting the last slot to
        // zero flags and code 0.
        case 4:
            cursorX -= 2;
            pile[0] = wastePile[wasteIndex][1];
            ammo = 1;
            for (int slot = wasteIndex; slot < wasteCount - 1; slot++)
            {
                wastePile[slot][1] = wastePile[slot + 1][1];
                wastePile[slot][0] = wastePile[slot + 1][0];
            }

            wastePile[wasteCount - 1][1] = 0;
            wastePile[wasteCount - 1][0] = 0;
            wasteCount--;
            updateCooldown();
            cardDrawn = 0;
            break;

        default:
            break;
        }
        animStep--;
    }

    /**
     * Plays the stock reset in one of two directions. With wasteRecycling clear it counts down
     * from step 5 to 0: first the face-up bit is removed and the waste is emptied into dealCount,
     * then step 0 restores both indices from dealCount and calls changeState(2). With
     * wasteRecycling set it counts up from 0 to 5. Steps 1 to 4 draw backSprite sub-frames in the
     * opposite order for each direction.
     */
    public static final void animateDeal2()
    {
        switch (animStep) {
        case 0:
            if (!wasteRecycling)
            {
                highlightSlot = 72;
                cursorX = betStep + gravity + 4;
                charState = 1;
                cardDrawn = 1;
                wasteIndex = wasteCount = dealCount;
            }
            highlightSlot = 72;
            renderFrame();
            if (!wasteRecycling)
            {
                changeState((byte) 2);
                break;
            }
            // Sets the face-up bit on every present entry, stopping at the first absent one or
            // after 24 slots, and then moves every card to the waste side by setting wasteIndex to
            // 0.
            for (int j = 0; j < 24 && (wastePile[j][0] & 1) != 0; j++)
            {
                wastePile[j][0] |= 2;
            }
            wasteIndex = 0;
            charState = 0;
            highlightSlot = 72;
            break;

        case 1:
            renderFrame();
            backSprite.drawSubFrame(canvas, 4 + levelDifficulty * 2, 3, betStep, boardTop, 0, 0, 0);
            break;

        case 2:
            renderFrame();
            backSprite.drawSubFrame(canvas, 4 + levelDifficulty * 2, 2, betStep, boardTop, 0, 0, 0);
            break;

        case 3:
            renderFrame();
            backSprite.drawSubFrame(canvas, 4 + levelDifficulty * 2, 1, betStep, boardTop, 0, 0, 0);
            break;

        case 4:
            renderFrame();
            backSprite.drawSubFrame(canvas, 4 + levelDifficulty * 2, 0, betStep, boardTop, 0, 0, 0);
            break;

        // Level 9 clears the face-up bit on all present entries; other levels clear it only on
        // slot 0.
        case 5:
            if (!wasteRecycling)
            {
                charState = 0;
                if (levelIndex == 9)
                {
                    for (int j1 = 0; j1 < 24 && (wastePile[j1][0] & 1) != 0; j1++)
                    {
                        wastePile[j1][0] &= ~2;
                    }
                } else
                {
                    wastePile[0][0] &= ~2;
                }
                dealCount = wasteCount;
                wasteCount = 0;
                wasteIndex = 0;
                updateCooldown();
                highlightSlot = 72;
                break;
            }
            highlightSlot = 72;
            charState = 1;
            cardDrawn = 0;
            cursorX = betStep + gravity + cardWidth + cardGap + 4;
            cursorY = boardTop + baseY;
            cooldown = 1;
            renderFrame();
            wasteRecycling = false;
            changeState((byte) 2);
            break;

        default:
            break;
        }
        // Recycling step 5 clears wasteRecycling, so its final adjustment decrements animStep
        // instead of incrementing it.
        if (!wasteRecycling)
        {
            animStep--;
            return;
        }
        animStep++;
    }

    /**
     * Runs once per call with animStep counting down from animLength. The first call restarts the
     * cursor sequence at cursorX,cursorY, calls removeCard(target) and then onAction(8). Step 1
     * calls addCard(target) and marks the new top card face up with flags 3, and step 0 sets
     * charState to 1 and redraws.
     */
    public static final void animateEndTurn()
    {
        if (animStep == animLength)
        {
            cursor.frame = -1;
            cursor.tick = 0;
            cursor.setPosition(cursorX, cursorY);
            cursor.setSequence(11 + levelDifficulty * 2);
            charState = 0;
            highlightSlot = target;
            removeCard((int) target);
            onAction(8);
        } else
        {
            renderFrame();
            // Resets the clip to the full 176 by 220 area after renderFrame, so the cursor sprite
            // is not cut off by a pile clip.
            canvas.setClip(0, 0, 176, 220);
            cursor.paint(canvas);
            if (animStep == 1)
            {
                addCard((int) target);
                tableau[target][cardCounts[target] - 1][0] = 3;
                highlightSlot = target;
                renderFrame();
            }
            if (animStep == 0)
            {
                charState = 1;
                renderFrame();
            }
        }
        animStep--;
    }

    /**
     * Animates the move from the stock, starting the cursor at betStep,boardTop. At step 1 it
     * decrements wasteIndex, so the former stock top becomes a waste card with its face-up bit
     * set, and cooldown is set to 1.
     */
    public static final void animateSelect()
    {
        if (animStep == animLength)
        {
            cursor.frame = -1;
            cursor.tick = 0;
            cursor.setPosition(betStep, boardTop);
            cursor.setSequence(3 + levelDifficulty * 2);
            charState = 0;
            highlightSlot = 72;
        } else
        {
            // With one stock card left, highlightedPile is set to 1 from step 5 to step 1, which
            // hides the stock in paintWasteRow while that card moves.
            if (wasteIndex == 1 && animStep == 5)
            {
                highlightedPile = 1;
            }
            if (animStep == 1)
            {
                wasteIndex--;
                cooldown = 1;
                wastePile[wasteIndex][0] |= 2;
                highlightSlot = 72;
                highlightedPile = 0;
            }
            renderFrame();
            canvas.setClip(0, 0, 176, 220);
            cursor.paint(canvas);
            if (animStep == 0)
            {
                charState = 1;
            }
        }
        animStep--;
    }

    /**
     * Animates slot 72: the first call calls removeCard(72) and skips two steps, and step 0 calls
     * addCard(72), increments wasteIndex and refreshes cooldown. For example, animLength 10 goes
     * straight to 8, paints the cursor and leaves 7, while animLength 2 reaches 0 and finishes on
     * the first call.
     */
    public static final void animateHint() {
        if (animStep == animLength)
        {
            cursor.frame = -1;
            cursor.tick = 0;
            cursor.setPosition(betStep, boardTop);
            cursor.setSequence(4 + levelDifficulty * 2);
            charState = 0;
            removeCard(72);
            // There is no else here, so the same call goes on to the step-0 check with the reduced
            // value.
            animStep -= 2;
            highlightSlot = 72;
        }
        if (animStep == 0)
        {
            charState = 1;
            cardDrawn = 1;
            cursorX = betStep + gravity + 4;
            wasteRecycling = false;
            addCard(72);
            wasteIndex++;
            updateCooldown();
            highlightSlot = 72;
            renderFrame();
        } else
        {
            renderFrame();
            canvas.setClip(0, 0, 176, 220);
            cursor.paint(canvas);
        }
        animStep--;
    }

    /**
     * Fills all 16 labelList entries with four lines for each of the four entries in scores, death
     * and bonusScores.
     */
    public static final void buildStatsText()
    {
        int index = 0;
        for (int j = 0; j < 4; j++)
        {
            labelList[index++] = (new StringBuffer()).append(text[126].toUpperCase()).append(":  ").append(scores[j]).append("$").toString();
            labelList[index++] = (new StringBuffer()).append(text[127].toUpperCase()).append(" ").append(death[j]).toString();
            labelList[index++] = (new StringBuffer()).append(text[128].toUpperCase()).append(" ").append(bonusScores[j]).toString();
            // Integer percentage of death over bonusScores, with 0 when bonusScores is 0. For
            // example, 3 and 8 give 300 / 8 = 37.
            labelList[index++] = (new StringBuffer()).append(text[129].toUpperCase()).append("\t").append(bonusScores[j] == 0 ? 0 : (death[j] * 100) / bonusScores[j]).append("%\n").toString();
        }
    }

    /**
     * Settles the round. It derives eliminated from score2, computes the bonus deathToll, credits
     * score, unlocks at most one threshold, records a best result for the level and calls
     * saveState(3). Option bit value 8 selects the mode with a stake.
     */
    public static final void computeRoundScore()
    {
        deathToll = 0;
        bonusPrincipal = 0;
        bonusAwarded = false;
        // With a stake, eliminated is score2 divided by the per-step amount. For example, score2
        // 5000 with bestTable 2 and levelDifficulty 2 gives 5000 / (5 * 100) = 10. Level 10 adds
        // 17, which is removed again before the best-result check.
        if ((option & 8) != 0)
        {
            betAvatar = false;
            eliminated = score2 / (payTable2[bestTable] * power(10, levelDifficulty));
            if (levelIndex == 10)
            {
                eliminated += 17;
            }
        } else
        {
            freeGameInProgress = false;
            score2 = 0;
            eliminated = 52;
        }
        // The deathToll bonus applies only when eliminated reaches 52; without a stake eliminated
        // is always set to 52.
        if (eliminated >= 52)
        {
            int i = 4;
            if ((option & 8) != 0)
            {
                i = levelDifficulty;
            } else
            {
                // Without a stake, i becomes the highest index from 3 down with casinoUnlocked set. The
                // loop has no lower bound, so at least one of casinoUnlocked[0..3] must be true.
                do
                {
                    i--;
                } while (!casinoUnlocked[i]);
                bestTable = 8;
            }
            // Rounded down to a multiple of 10. For example, i 0 on level 9 gives 135 * 1000 / 200
            // = 675, which becomes 670, and difficulty 0 then adds 500 for 1170; level 11 gives
            // 135000 / 330 = 409, which becomes 400.
            int j = payTable1[8] * power(10, i) * 1000 / paytable[levelIndex - 9];
            j -= j % 10;
            deathToll = j;
            if (levelIndex == levelIndex2[levelDifficulty] && (option & 8) != 0)
            {
                deathToll += deathToll;
            }
            if (levelDifficulty == 0)
            {
                deathToll += 500;
            }
        } else
        if (eliminated < level + (levelIndex == 10 ? 17 : 0))
        {
            // Below the level threshold, the winnings count as zero.
            score2 = 0;
        }
        if ((option & 8) != 0)
        {
            bonusPrincipal = score2 + deathToll;
        } else
        {
            bonusPrincipal = deathToll;
        }
        // With a stake, the stake is subtracted from bonusPrincipal when score2 is zero, but score
        // is then credited bonusPrincipal plus the stake. For example, score2 0 and deathToll 0
        // with stake 100 gives bonusPrincipal -100 and leaves score unchanged.
        if ((option & 8) != 0)
        {
            if (score2 == 0)
            {
                bonusPrincipal -= payTable1[bestTable] * power(10, levelDifficulty);
            }
            score += bonusPrincipal + payTable1[bestTable] * power(10, levelDifficulty);
        } else
        {
            score += bonusPrincipal;
            bestTable = 0;
        }
        // score is clamped to nine digits.
        if (score > 999999999)
        {
            score = 999999999;
        }
        handlesurvivalcardissue = false;
        // The break means at most one unlock per round: a score of 12000 with casinoUnlocked[1] unset
        // unlocks only index 1, and index 2 waits for a later round.
        for (int j1 = 1; j1 < 4; j1++)
        {
            if (!casinoUnlocked[j1] && unlockThresholds[j1] <= score)
            {
                handlesurvivalcardissue = true;
                casinoUnlocked[j1] = true;
                highscoreisbestIndex = (byte) j1;
                break;
            }
        }

        // The 17 added for level 10 is taken off before the best-result test.
        if ((option & 8) != 0 || deathToll > 0)
        {
            if (levelIndex == 10)
            {
                eliminated -= 17;
            }
            // A best result is stored only when eliminated is at least 28 or at least level, and
            // score2 plus deathToll beats the stored value.
            if ((eliminated >= 28 || level <= eliminated) && score2 + deathToll > scores[levelIndex - 9])
            {
                if ((option & 8) != 0)
                {
                    scores[levelIndex - 9] = bonusPrincipal;
                } else
                {
                    scores[levelIndex - 9] = bonusPrincipal;
                }
                bonusAwarded = true;
            }
        }
        saveState((byte) 3);
    }

    /**
     * Loads the end-screen sheets on every call, converts bonusPrincipal into a rating band and
     * builds endDraw. It then draws the win or lose panel, the bonus icon, the best-result banner
     * and the footer text, plus the rating button while animLength minus animStep is below 50.
     */
    public static final void showEndScreen()
    {
        endIcons = new SpriteSheet();
        endIcons.load("/Resources/endgameicons", true, false);
        winLoseSheet = new SpriteSheet();
        winLoseSheet.load("/Resources/winlose", true, false);
        canvas.setClip(0, 0, 176, 220);
        // Result as a percentage of the stake. For example, bonusPrincipal 150 against a stake of
        // 100 gives 150, which passes 33, 66 and 100 but not 200, so flag is 3.
        int i = (bonusPrincipal * 100) / (payTable1[bestTable] * power(10, levelDifficulty));
        int j;
        for (j = 0; j < ratingThresholds.length && i >= ratingThresholds[j]; j++) { }
        flag = j;
        betAvatarIndex = false;
        if (bonusPrincipal > 0)
        {
            betAvatarIndex = true;
        }
        // Any positive result gets at least rating 3.
        if (flag < 3 && betAvatarIndex)
        {
            flag = 3;
        }
        // A loss always allocates four lines: winnings, bonus if any, the stake taken off, and
        // then the balance and total score. A win allocates four lines when there is a bonus and
        // three when there is not, since no stake line is added.
        if (!betAvatarIndex)
        {
            onAction(3);
            endDraw = new String[4];
        } else
        {
            onAction(4);
            if (deathToll > 0)
            {
                endDraw = new String[4];
            } else
            {
                endDraw = new String[3];
            }
        }
        int k = 0;
        endDraw[k++] = (new StringBuffer()).append(text[30].toUpperCase()).append(score2).append("$").toString();
        if (deathToll > 0)
        {
            endDraw[k++] = (new StringBuffer()).append(text[32].toUpperCase()).append(deathToll).append("$").toString();
        }
        if (!betAvatarIndex)
        {
            endDraw[k++] = (new StringBuffer()).append(text[39].toUpperCase()).append("-").append(payTable1[bestTable] * power(10, levelDifficulty)).append("$").toString();
        }
        endDraw[k++] = (new StringBuffer()).append(text[33].toUpperCase()).append(bonusPrincipal).append("$").toString();
        endDraw[k] = (new StringBuffer()).append(text[34].toUpperCase()).append("\n").append(score).append("$").toString();
        winLoseSheet.drawFrame(canvas, 0, 80, 80, 0, 0, 0);
        // The button is placed with x equal to 176 minus the third of the four values kept per
        // frame in frameData.
        buttonSprite.drawFrame(canvas, betAvatarIndex ? 0 : 1, 176 - buttonSprite.frameData[((betAvatarIndex ? 0 : 1) << 2) + 2], 86, 0, 0, 0);
        if (deathToll > 0)
        {
            endIcons.drawFrame(canvas, 0, 25, 150, 0, 0, 0);
        }
        if (bonusAwarded)
        {
            endIcons.drawFrame(canvas, 1, 67, 150, 0, 0, 0);
            bigFont.palette = 3;
            bigFont.drawString(canvas, (new StringBuffer()).append(text[126].toUpperCase()).append("!").toString(), 60, 130, 0x11);
        }
        bigFont.palette = 0;
        drawShadowText(text[29].toUpperCase(), 141, 212);
        // The rating text is chosen by flag, so text[110] to text[116] are used for flag values 0
        // to 6.
        if (animLength - animStep < 50)
        {
            drawButton(canvas, bigFont2, 0, text[110 + flag].toUpperCase(), 2, 4, 4, true);
        }
    }
}
