/*
 * Static drawing routines and shared game state for a MIDP canvas whose screen area is 176 by 205
 * pixels. The public static fields are read and written by both the drawing code and the rest of
 * the game, so the meaning of each screen depends on menuMode, phase, cursorIndex and the lookup
 * tables set elsewhere. drawCurrentScreen paints the whole menu or info screen onto
 * screenGraphics, drawPhaseScreen paints the dealer animation stages, and drawScoreHud repaints
 * only the bottom score strip on bufferGraphics. Each painter clears its own dirty marker (dirty2
 * and bonusFlag, or dirty) once it has drawn, which tells other code that the redraw has happened.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All members shown are static, so every routine works on one shared set of sprites, graphics
 * contexts and counters rather than on per-instance state.
 */
public final class GameEngine extends GameCanvas implements Runnable {
    /**
     * Compared against 4 to blink the marker image on the fifth row of the main menu: the image is
     * drawn only while this value is below 4.
     */
    public static int frameCounter2 = 0;
    public static boolean soundEnabled = true;
    public static Image backgroundImage;
    public static int moveCount = 0;
    public static int mode = 0;
    public static boolean drawEnabled = true;
    /**
     * Offsets frame numbers in drawMenuEntry, indexes keyCodes, and adds a power-of-ten factor to
     * the score divisor in drawScoreHud.
     */
    public static int selectedIndex2;
    public static SpriteSheet[] cardSprites = new SpriteSheet[4];
    public static SpriteSheet heldCard;
    public static boolean autoMove;
    public static boolean dirty4;
    public static boolean resumedGame;
    public static SpriteSheet cursorCard;
    public static SpriteSheet buttonSprite2;
    public static SpriteSheet arrowSprite;
    public static SpriteSheet navArrows;
    public static SpriteSheet dialogSprite;
    public static SpriteSheet digitSprite;
    public static SpriteSheet backgroundSprite3;
    public static SpriteSheet cardSetSprite;
    public static AnimPlayer menuBar;
    public static AnimPlayer croupierAnimation;
    public static AnimPlayer bossSprite;
    public static String[] stringTable;
    public static int screenId;
    public static Image backgroundImage2;
    /**
     * Target of the full-screen painters; drawScoreHud draws onto bufferGraphics instead, so the
     * two contexts must be set up before any drawing runs.
     */
    public static Graphics screenGraphics;
    public static Graphics bufferGraphics;
    /**
     * Start index into infoLines for the four lines shown on screen 19; introStep >> 2 also picks
     * the digit frame drawn above them.
     */
    public static int introStep;
    /**
     * Indexed with menuMode - 12 to give the number of pages for help screens 12 to 18; markB's
     * last valid value is that count minus one.
     */
    public static int[] delayTable;
    /**
     * Entries 0 to 3 unlock rows 1 to 4 of the menuMode 6 list; the first false entry caps how far
     * the cursor may go.
     */
    public static boolean[] cardsFlipped;
    public static int[] keyCodes;
    public static int levelIndex;
    public static int[] factors;
    /**
     * Per menuMode, maps a list row to an index in stringTable.
     */
    public static int[][] layoutTable;
    /**
     * Per menuMode, [0] is the cursorIndex of the first row and [1] the index of the last row, so
     * a list has [1] - [0] + 1 rows.
     */
    public static int[][] rangeTable;
    public static int cursorIndex;
    public static int bonusCounter;
    public static int frameCounter;
    /**
     * Cleared by drawScoreHud once the HUD strip has been repainted.
     */
    public static int dirty;
    public static int phase;
    public static int pendingAction;
    public static int activePile;
    public static int coins;
    public static int score;
    public static int bonusFlag;
    public static int dirty2;
    public static int flags;
    public static int menuMode;
    public static int markB;
    /**
     * Selects the panel style and whether the backdrop sprite and extra soft key are drawn;
     * menuMode 3 also switches to layout row 7 when it is 0.
     */
    public static int animStep;
    /**
     * Must hold at least introStep + 4 entries, because screen 19 always draws four lines starting
     * at introStep.
     */
    public static String[] infoLines;

    /**
     * Chooses a frame of cardSetSprite from the bit fields of i and draws it at (j, k); on screen
     * 12 every frame number is shifted by 56. Value 13 is handled first and draws 26 +
     * selectedIndex2 (or 82 + selectedIndex2 on screen 12) with palette 0. This return skips the
     * flag-based palette choice.
     */
    public static final void drawMenuEntry(Graphics g, int i, int j, int k, boolean flag) {
        int l = 0;
        if(screenId == 12)
            l += 56;
        if(i == 13) {
            cardSetSprite.palette = 0;
            if(screenId == 12)
                cardSetSprite.drawModule(g, 82 + selectedIndex2, j, k, 0, 0, 0);
            else
                cardSetSprite.drawModule(g, 26 + selectedIndex2, j, k, 0, 0, 0);
            return;
        }
        // frame index is built from the entry's bit fields: bits 4 and 5 pick the block, the low four bits the offset in it
        if((i & 0x10) >> 4 == 0) {
            if((i & 0x20) == 0)
                l += 13;
            l += i & 0xf;
        } else {
            l += 30;
            if((i & 0x20) == 0)
                l += 13;
            l += i & 0xf;
        }
        // flag selects palette 1 instead of 0 for this entry only; the palette stays set on the
        // shared sheet until the next call changes it.
        if(flag)
            cardSetSprite.palette = 1;
        else
            cardSetSprite.palette = 0;
        cardSetSprite.drawModule(g, l, j, k, 0, 0, 0);
    }

    /**
     * Paints the dealer animation for the current phase, clipped to the full screen. Phases 0, 1
     * and 5 behave alike: they show the animation until its sequence ends, then call
     * setBottomBar(2) and draw button module 2 at the bottom edge (y 205). Phase 3 shows frame 2
     * of module 4 when the animation ends and always overlays menuBar. Every other phase draws
     * only the animation.
     */
    public static final void drawPhaseScreen() {
        screenGraphics.setClip(0, 0, 176, 205);
        if(phase == 1 || phase == 0) {
            if(croupierAnimation.isSequenceEnd()) {
                setBottomBar(2);
                buttonSprite2.drawModule(screenGraphics, 2, 0, 205, 0, 0, 0);
            } else {
                croupierAnimation.draw(screenGraphics);
            }
            return;
        }
        if(phase == 5) {
            if(croupierAnimation.isSequenceEnd()) {
                setBottomBar(2);
                buttonSprite2.drawModule(screenGraphics, 2, 0, 205, 0, 0, 0);
            } else {
                croupierAnimation.draw(screenGraphics);
            }
            return;
        }
        if(phase == 3) {
            if(croupierAnimation.isSequenceEnd()) {
                buttonSprite2.drawModuleFrame(screenGraphics, 4, 2, 0, 205, 0, 0, 0);
            } else {
                croupierAnimation.draw(screenGraphics);
            }
            menuBar.draw(screenGraphics);
            return;
        } else {
            croupierAnimation.draw(screenGraphics);
            return;
        }
    }

    public static final void drawCurrentScreen() {
        // Clears the whole screen to black first so that nothing from the last screen shows
        // through gaps in the panels drawn below.
        screenGraphics.setColor(0, 0, 0);
        screenGraphics.fillRect(0, 0, 176, 205);
        // menuMode 1 draws a detail page for one item; cursorIndex runs from 10, so cursorIndex -
        // 10 indexes the dialog module, the digit frame and the string blocks at 122, 143 and 147.
        if(menuMode == 1) {
            screenGraphics.setClip(0, 0, 176, 205);
            if(autoMove)
                screenGraphics.setColor(468736);
            else
                screenGraphics.setColor(2228304);
            screenGraphics.fillRect(0, 0, 176, 205);
            // The page content waits until bossSprite has finished its sequence; until then only
            // the animation and the navigation arrows are drawn.
            if(bossSprite.isSequenceEnd()) {
                dialogSprite.drawModuleFrame(screenGraphics, 0, 2, 82, 25, 0, 0, 0);
                dialogSprite.drawModule(screenGraphics, (3 + cursorIndex) - 10, 19, 25, 0, 0, 0);
                cursorCard.palette = 0;
                cursorCard.drawText(screenGraphics, stringTable[(122 + cursorIndex) - 10].toUpperCase(), 88, 140, 3);
                // (176 - maxLineWidth) >> 1 is the left edge of the centred title text, and 3
                // pixels are taken off for a margin. Example: a width of 60 gives j = 55, so the
                // frame's top edge breaks between x 55 and x 122 to leave room for the title.
                int j = (176 - SpriteSheet.maxLineWidth >> 1) - 3;
                dirty2 = 0;
                bonusFlag = 0;
                int i = cursorIndex - 10;
                int i1 = digitSprite.getFrameWidth(i);
                digitSprite.drawFrame(screenGraphics, i, 176 - i1 >> 1, 105, 0);
                // frameCounter % 10 * 2 >= 10 holds when frameCounter % 10 is 5 to 9, so the
                // highlighted string 51 blinks on for half of every ten frames. Example: counter
                // 17 gives 7 * 2 = 14, so it shows.
                if(keyCodes[selectedIndex2] == cursorIndex && (flags & 8) != 0 && !autoMove && frameCounter % 10 * 2 >= 10) {
                    cursorCard.palette = 3;
                    cursorCard.drawText(screenGraphics, stringTable[51].toUpperCase(), 88, 10, 17);
                } else {
                    cursorCard.drawText(screenGraphics, stringTable[147].toUpperCase(), 88, 10, 17);
                }
                // These eight lines draw a box with cut corners from (18, 140) to (158, 186),
                // leaving the gap over the title text computed above.
                screenGraphics.setColor(5416447);
                screenGraphics.drawLine(j, 140, 23, 140);
                screenGraphics.drawLine(23, 140, 18, 145);
                screenGraphics.drawLine(18, 145, 18, 181);
                screenGraphics.drawLine(18, 181, 23, 186);
                screenGraphics.drawLine(23, 186, 153, 186);
                screenGraphics.drawLine(153, 186, 158, 181);
                screenGraphics.drawLine(158, 181, 158, 145);
                screenGraphics.drawLine(158, 145, 153, 140);
                screenGraphics.drawLine(153, 140, 176 - j + 1, 140);
                cursorCard.palette = 1;
                cursorCard.drawMultiLineText(screenGraphics, stringTable[(143 + cursorIndex) - 10].toUpperCase(), 88, 163 + (cursorCard.lineSpacing >> 1) + 1, 3);
            } else {
                bossSprite.draw(screenGraphics);
            }
            screenGraphics.setColor(0);
            navArrows.drawModule(screenGraphics, 0, 4, 105, 0, 0, 0);
            navArrows.drawModule(screenGraphics, 1, 172, 105, 0, 0, 0);
            drawSoftKey(4, false);
            drawSoftKey(6, true);
            return;
        }
        screenGraphics.setClip(0, 0, 176, 205);
        // The panel is drawn in plain style only when animStep is 1; otherwise the styled variant
        // is used, and modes 5 and 8 get the shorter 52-pixel panel.
        if(animStep == 1) {
            screenGraphics.drawImage(backgroundImage2, 0, 0, 20);
            if(menuMode == 8)
                drawPanelStyled(5, 80, 166, 52, false);
            else if(menuMode == 5)
                drawPanelStyled(5, 80, 166, 52, true);
            else
                drawPanelStyled(5, 80, 166, 91, true);
        } else {
            screenGraphics.setClip(0, 0, 176, 205);
            screenGraphics.drawImage(backgroundImage2, 0, 0, 20);
            if(menuMode != 0 && menuMode != 4 && menuMode != 3 && menuMode != 6 && menuMode != 2 && menuMode != 5) {
                if(menuMode == 8)
                    drawPanelStyled(5, 80, 166, 52, true);
                else
                    backgroundSprite3.drawModule(screenGraphics, 0, 0, 205, 0, 0, 0);
            } else if(menuMode == 5)
                drawPanelStyled(5, 80, 166, 52, true);
            else
                drawPanelStyled(5, 80, 166, 91, true);
        }
        screenGraphics.setColor(-1);
        // Screen 19 shows a four-line page of infoLines; the up arrow is hidden on the first page
        // (introStep 0) and the down arrow on the page at introStep 12.
        if(menuMode == 19) {
            drawPanel(25, 60, 125, 137);
            int k = introStep >> 2;
            int k1 = digitSprite.getFrameWidth(k);
            if(introStep != 0)
                arrowSprite.drawModule(screenGraphics, 2, 87, 70, 0, 0, 0);
            digitSprite.drawFrame(screenGraphics, k, 87 - (k1 >> 1), 73, 0);
            cursorCard.palette = 0;
            for(int l = 0; l < 4; l++)
                cursorCard.drawText(screenGraphics, infoLines[introStep + l], 87, 99 + l * 13, 3);

            cursorCard.drawText(screenGraphics, stringTable[33].toUpperCase(), 87, 164, 3);
            cursorCard.drawText(screenGraphics, (new StringBuffer()).append(coins).append("$").toString(), 87, 177, 3);
            if(introStep != 12)
                arrowSprite.drawModule(screenGraphics, 3, 87, 187, 0, 0, 0);
            drawSoftKey(4, false);
            drawSoftKey(-1, true);
        } else if(menuMode == 9) {
            drawPanel(5, 60, 166, 125);
            cursorCard.drawMultiLineText(screenGraphics, stringTable[99 + markB], 88, 122, 3);
            if(markB != 0)
                navArrows.drawModule(screenGraphics, 0, 7, 157, 0, 0, 0);
            if(markB != 7)
                navArrows.drawModule(screenGraphics, 1, 169, 157, 0, 0, 0);
            drawSoftKey(4, false);
            drawSoftKey(-1, true);
        } else if(menuMode == 11) {
            screenGraphics.setClip(0, 0, 176, 205);
            if(heldCard == null) {
                heldCard = new SpriteSheet();
                heldCard.loadResourceWithAlpha("/keys.bsprite", true, false);
            }
            screenGraphics.setColor(527397);
            screenGraphics.fillRect(0, 0, 176, 205);
            heldCard.drawModule(screenGraphics, 0, 80, 80, 0, 0, 0);
            heldCard.drawModule(screenGraphics, 1, 80, 80, 0, 0, 0);
            heldCard = null;
            screenGraphics.setColor(0);
            drawSoftKey(4, false);
            drawSoftKey(-1, true);
        } else if(menuMode == 17) {
            drawPanel(5, 60, 166, 125);
            cursorCard.drawMultiLineText(screenGraphics, stringTable[119].toUpperCase(), 88, 122, 3);
            drawSoftKey(4, false);
            drawSoftKey(-1, true);
        } else if(menuMode == 16 || menuMode == 18) {
            drawPanel(5, 60, 166, 125);
            int i1 = 114;
            switch(menuMode) {
                case 16:
                    i1 = 114;
                    break;

                case 18:
                    i1 = 120;
                    break;
            }
            cursorCard.drawMultiLineText(screenGraphics, stringTable[i1 + markB].toUpperCase(), 88, 122, 3);
            if(markB != 0)
                navArrows.drawModule(screenGraphics, 0, 7, 160, 0, 0, 0);
            if(markB != delayTable[menuMode - 12] - 1)
                navArrows.drawModule(screenGraphics, 1, 169, 160, 0, 0, 0);
            drawSoftKey(4, false);
            drawSoftKey(-1, true);
        } else if(menuMode >= 12 && menuMode <= 15) {
            drawPanel(5, 60, 166, 125);
            int i2 = 62;
            switch(menuMode) {
                default:
                    break;

                case 12:
                    i2 = 62;
                    break;

                case 13:
                    i2 = 68;
                    break;

                case 14:
                    i2 = 72;
                    break;

                case 15:
                    i2 = 77;
                    break;
            }
            cursorCard.drawMultiLineText(screenGraphics, stringTable[i2 + markB].toUpperCase(), 85, 122, 3);
            if(markB != 0)
                navArrows.drawModule(screenGraphics, 0, 7, 160, 0, 0, 0);
            if(markB != delayTable[menuMode - 12] - 1)
                navArrows.drawModule(screenGraphics, 1, 169, 160, 0, 0, 0);
            drawSoftKey(4, false);
            drawSoftKey(-1, true);
        } else if(menuMode == 0) {
            mode = cursorIndex - rangeTable[menuMode][0];
            if(mode < 2)
                moveCount = 0;
            else
            if(mode < (rangeTable[menuMode][1] - rangeTable[menuMode][0]) - 2)
                moveCount = mode - 2;
            else
                moveCount = (rangeTable[menuMode][1] - rangeTable[menuMode][0]) - 5 + 1;
            int C = 13;
            for(int l1 = moveCount; l1 < moveCount + 5; l1++) {
                if(l1 == mode) {
                    // Row 4 is drawn with palette 3 and the red tint while MenuScreen.hasItems is
                    // set, whether or not it is selected.
                    if(l1 == 4 && MenuScreen.hasItems) {
                        cursorCard.palette = 3;
                        SpriteSheet.redTint = true;
                    } else {
                        cursorCard.palette = 1;
                    }
                    drawHighlightBar(screenGraphics, 88, 93, 13, l1 - moveCount);
                } else if(l1 == 4 && MenuScreen.hasItems) {
                    cursorCard.palette = 3;
                    SpriteSheet.redTint = true;
                } else {
                    cursorCard.palette = 0;
                }
                // Without hasItems the label index is shifted around row 4. With the selection
                // before row 4, rows from 4 on read layoutTable entry l1 + 1. With the selection
                // at or past row 4, rows up to 4 read entry l1 - 1.
                if(!MenuScreen.hasItems) {
                    if(mode >= 4) {
                        if(l1 > 4)
                            cursorCard.drawText(screenGraphics, stringTable[layoutTable[menuMode][l1]].toUpperCase(), 88, 80 + (l1 - moveCount) * C + C + 6, 3);
                        else
                            cursorCard.drawText(screenGraphics, stringTable[layoutTable[menuMode][l1 - 1]].toUpperCase(), 88, 80 + (l1 - moveCount) * C + C + 6, 3);
                    } else
                    if(moveCount + 5 >= 4) {
                        if(l1 >= 4)
                            cursorCard.drawText(screenGraphics, stringTable[layoutTable[menuMode][l1 + 1]].toUpperCase(), 88, 80 + (l1 - moveCount) * C + C + 6, 3);
                        else
                            cursorCard.drawText(screenGraphics, stringTable[layoutTable[menuMode][l1]].toUpperCase(), 88, 80 + (l1 - moveCount) * C + C + 6, 3);
                    } else {
                        cursorCard.drawText(screenGraphics, stringTable[layoutTable[menuMode][l1]].toUpperCase(), 88, 80 + (l1 - moveCount) * C + C + 6, 3);
                    }
                } else
                {
                    cursorCard.drawText(screenGraphics, stringTable[layoutTable[menuMode][l1]].toUpperCase(), 88, 80 + (l1 - moveCount) * C + C + 6, 3);
                }
                // The tint is reset after each row so that it applies only to the row it was set
                // for.
                SpriteSheet.redTint = false;
                // Anchor 10 is VCENTER | RIGHT, so the marker image is right-aligned at x 170 and
                // centred on row 4's text line.
                if(l1 == 4 && soundEnabled && frameCounter2 < 4 && MenuScreen.hasItems)
                    screenGraphics.drawImage(backgroundImage, 170, 80 + (l1 - moveCount) * C + C + 6, 10);
            }

            screenGraphics.setColor(0);
            drawSoftKey(6, true);
            drawSoftKey(-1, false);
        } else {
            int j = 0;
            int i2 = 0;
            int l2 = 0;
            // The options list adds an on/off word (stringTable 36 or 37) to rows 0 to 3, taken
            // from flags bits 0x10, 2, 1 and 0x40 in that order. While animStep is 0 it uses
            // layout row 7 and clamps the selection to row 4.
            if(menuMode == 3) {
                if(animStep == 0)
                    backgroundSprite3.drawModule(screenGraphics, 0, 0, 205, 0, 0, 0);
                int k2 = 93;
                int l = menuMode;
                moveCount = 0;
                int j3 = cursorIndex - rangeTable[menuMode][0];
                if(animStep == 0) {
                    l = 7;
                    if(j3 > 3)
                        j3 = 4;
                }
                // Same windowing as the main menu, but computed for layout row l, so the clamped
                // range applies when animStep is 0.
                if(j3 > 1 && j3 < (rangeTable[l][1] - rangeTable[l][0]) - 2)
                    moveCount = j3 - 2;
                else
                if(j3 < 2)
                    moveCount = 0;
                else
                    moveCount = (rangeTable[l][1] - rangeTable[l][0]) - 5 + 1;
                for(int i4 = moveCount; i4 < moveCount + 5; i4++) {
                    if(i4 == j3) {
                        cursorCard.palette = 1;
                        drawHighlightBar(screenGraphics, 88, k2, 13, i4 - moveCount);
                    } else {
                        cursorCard.palette = 0;
                    }
                    switch(i4) {
                        case 0:
                            // Each row's y is 93 + row * 13 + 6, which places the text near the
                            // middle of the 13-pixel band that drawHighlightBar fills at 93 + row
                            // * 13.
                            cursorCard.drawText(screenGraphics, (new StringBuffer()).append(stringTable[layoutTable[l][0]].toUpperCase()).append(" ").append(((flags & 0x10) != 0 ? stringTable[36] : stringTable[37]).toUpperCase()).toString(), 88, k2 + (i4 - moveCount) * 13 + 6, 3);
                            break;

                        case 1:
                            cursorCard.drawText(screenGraphics, (new StringBuffer()).append(stringTable[layoutTable[l][1]].toUpperCase()).append(" ").append(((flags & 2) != 0 ? stringTable[36] : stringTable[37]).toUpperCase()).toString(), 88, k2 + (i4 - moveCount) * 13 + 6, 3);
                            break;

                        case 2:
                            cursorCard.drawText(screenGraphics, (new StringBuffer()).append(stringTable[layoutTable[l][2]].toUpperCase()).append(" ").append(((flags & 1) != 0 ? stringTable[36] : stringTable[37]).toUpperCase()).toString(), 88, k2 + (i4 - moveCount) * 13 + 6, 3);
                            break;

                        case 3:
                            cursorCard.drawText(screenGraphics, (new StringBuffer()).append(stringTable[layoutTable[l][3]].toUpperCase()).append(" ").append(((flags & 0x40) != 0 ? stringTable[36] : stringTable[37]).toUpperCase()).toString(), 88, k2 + (i4 - moveCount) * 13 + 6, 3);
                            break;

                        case 4:
                        case 5:
                        case 6:
                            cursorCard.drawText(screenGraphics, stringTable[layoutTable[l][i4]].toUpperCase(), 88, k2 + (i4 - moveCount) * 13 + 6, 3);
                            break;
                    }
                }

                drawSoftKey(4, false);
                drawSoftKey(6, true);
            } else if(menuMode == 6) {
                if(animStep == 0)
                    backgroundSprite3.drawModule(screenGraphics, 0, 0, 205, 0, 0, 0);
                int l3 = 13;
                moveCount = 0;
                int k3 = cursorIndex - 37;
                if(k3 < 0) {
                    k3 = 0;
                    cursorIndex = 37;
                }
                int i5 = 4;
                // i5 becomes the index of the first false cardsFlipped entry, or 4 if all are
                // true. Row r is unlocked when cardsFlipped[r - 1] is true, so rows 0 to i5 are
                // exactly the unlocked ones. Example: entries true, false, ... give i5 = 1, and
                // row 2 wraps to the start.
                for(int i3 = 0; i3 <= 3; i3++)
                    if(!cardsFlipped[i3]) {
                        i5 = i3;
                        break;
                    }

                if(k3 > i5) {
                    cursorIndex = rangeTable[menuMode][0];
                    k3 = 0;
                }
                for(int j5 = moveCount; j5 < moveCount + 5; j5++) {
                    // moveCount is 0 here, so this reduces to j5 > 0. Row 0 has no cardsFlipped
                    // entry and is always drawn with the normal palettes by the block below.
                    if(moveCount > 0 || j5 > 0) {
                        if(j5 == k3) {
                            if(cardsFlipped[j5 - 1]) {
                                cursorCard.palette = 1;
                            } else {
                                cursorCard.palette = 3;
                            }
                            drawHighlightBar(screenGraphics, 88, 93, 13, j5 - moveCount);
                        } else if(cardsFlipped[j5 - 1]) {
                            cursorCard.palette = 0;
                        } else {
                            cursorCard.palette = 3;
                        }
                    }
                    if(moveCount == 0 && j5 == 0) {
                        if(k3 == 0) {
                            cursorCard.palette = 1;
                            drawHighlightBar(screenGraphics, 88, 93, 13, j5 - moveCount);
                        } else {
                            cursorCard.palette = 0;
                        }
                    }
                    cursorCard.drawText(screenGraphics, stringTable[127 + j5].toUpperCase(), 88, 93 + (j5 - moveCount) * l3 + 6, 3);
                }

                screenGraphics.setColor(0);
                drawSoftKey(4, false);
                drawSoftKey(6, true);
            } else {
                screenGraphics.setClip(0, 0, 176, 205);
                // The backdrop sprite and soft key 4 are drawn here only for listed modes while
                // animStep is 0.
                if(animStep == 0 && (menuMode == 2 || menuMode == 4 || menuMode == 5 || menuMode == 3 || menuMode == 6)) {
                    backgroundSprite3.drawModule(screenGraphics, 0, 0, 205, 0, 0, 0);
                    drawSoftKey(4, false);
                    drawSoftKey(-1, true);
                }
                moveCount = 0;
                int k4 = cursorIndex - rangeTable[menuMode][0];
                if(k4 > 1 && k4 < (rangeTable[menuMode][1] - rangeTable[menuMode][0]) - 2)
                    moveCount = k4 - 2;
                else
                if(k4 < 2)
                    moveCount = 0;
                else
                    moveCount = (rangeTable[menuMode][1] - rangeTable[menuMode][0]) - 5 + 1;
                // Modes 5 and 8 show two rows and every other mode five, so the scroll window
                // still spans five rows but only the first j4 of them are drawn.
                int j4 = 0;
                if(menuMode == 5)
                    j4 = 2;
                else
                if(menuMode == 8)
                    j4 = 2;
                else
                    j4 = 5;
                for(int i6 = moveCount; i6 < moveCount + j4; i6++) {
                    if(i6 == k4) {
                        cursorCard.palette = 1;
                        drawHighlightBar(screenGraphics, 88, 93, 13, i6 - moveCount);
                    } else {
                        cursorCard.palette = 0;
                    }
                    // While animStep is 0, mode 4 draws rows 2 to 5 (screen ids 10 to 13) in
                    // palette 3, except the row whose i6 + 8 equals the current screenId.
                    if(menuMode == 4 && animStep == 0 && i6 + 8 != screenId && i6 + 8 >= 10 && i6 + 8 <= 13)
                        cursorCard.palette = 3;
                    // Unlike the other lists, these labels are drawn as stored, without
                    // upper-casing.
                    cursorCard.drawText(screenGraphics, stringTable[layoutTable[menuMode][i6]], 88, 93 + (i6 - moveCount) * 13 + 6, 3);
                }

                screenGraphics.setColor(0);
                drawSoftKey(6, true);
                if(menuMode == 4 || menuMode == 8)
                    drawSoftKey(4, false);
            }
        }
        // Clearing these marks the screen as repainted; every path except menuMode 1, which
        // returns early, ends here.
        dirty2 = 0;
        bonusFlag = 0;
    }

    /**
     * Fills a 164-by-13 band centred on x = i for row l of a list starting at y = j with row
     * height k. Example: i = 88, j = 93, k = 13 and l = 2 fill from (6, 119).
     */
    public static final void drawHighlightBar(Graphics g, int i, int j, int k, int l) {
        g.setColor(9, 9, 51);
        g.fillRect(i - 82, j + l * k, 164, 13);
    }

    /**
     * Repaints only the 17-pixel strip at y 186 of bufferGraphics. When flags bit 8 is set, it
     * draws the scaled score against bonusCounter at x 68 and the raw score at x 158.
     */
    public static final void drawScoreHud(int i) {
        bufferGraphics.setClip(0, 186, 176, 17);
        drawHudBackground(bufferGraphics);
        // The divisor is factors[levelIndex] times pow(10, selectedIndex2). With a divisor of 30,
        // a score of 4500 gives 150; a zero divisor throws ArithmeticException.
        int j = score / (factors[levelIndex] * pow(10, selectedIndex2));
        if((flags & 8) != 0) {
            // Palette 3 marks a value below bonusCounter, palette 0 an exact match and palette 2 a
            // value above it.
            if(j < bonusCounter)
                cursorCard.palette = 3;
            else
            if(j == bonusCounter)
                cursorCard.palette = 0;
            else
                cursorCard.palette = 2;
            cursorCard.drawText(bufferGraphics, String.valueOf(j), 68, 194, 10);
        } else {
            cursorCard.palette = 0;
        }
        // Passing 1 forces palette 1 for the raw score. For any other value the score keeps
        // whatever palette was chosen just before, so it shares the colour of the scaled value
        // when bit 8 is set.
        if(i == 1)
            cursorCard.palette = i;
        cursorCard.drawText(bufferGraphics, String.valueOf(score), 158, 194, 10);
        if((flags & 8) != 0) {
            cursorCard.palette = 0;
            // The "/target" suffix is drawn at the same x as the scaled value but with anchor 6
            // instead of 10, so the two parts sit side by side.
            cursorCard.drawText(bufferGraphics, (new StringBuffer()).append("/").append(bonusCounter).toString(), 68, 194, 6);
        }
        dirty = 0;
    }
}
