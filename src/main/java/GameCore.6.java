/*
 * Draws the game's screens onto shared static Graphics targets: paintMenu renders whichever menu
 * page menuLevel selects, and paintFrame renders the card table. The two painters read and reset
 * shared state such as clearFlag, turnPending, gameOver2, drawCount, cardsDealt, cellRedrawPending
 * and endTurnFlag, which mark what has to be drawn. paintFrame redraws everything only when a full
 * redraw is flagged. Otherwise it starts from backBuffer2 and repaints the single pile that
 * drawCount names. All drawing assumes a fixed 176 by 220 area, and most steps reset the clip to
 * that full area before drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameCore extends GameCanvas implements Runnable {
    /**
     * First list row drawn by the scrolling menu list on level 0; paintMenu recomputes it on every
     * paint from the current selection.
     */
    public static int menuSelection = 0;
    /**
     * Selected row on level 0, relative to the first menuItem of that level in rangeTable.
     */
    public static int cursorIndex = 0;
    public static boolean gameOver2;
    public static byte themeIndex;
    /**
     * Background fill color for each themeIndex, passed straight to Graphics.setColor in
     * drawBackground.
     */
    public static int[] scoreSteps = {171520, 10354688, 10387712, 14238};
    public static SpriteSheet bgSprite;
    public static boolean paused;
    public static boolean musicPlaying;
    public static boolean fireHeld2;
    public static boolean cardsDealt;
    /**
     * When set, paintTrackRow repaints only the area around the end of one row instead of the
     * whole row, then clears the flag.
     */
    public static boolean cellRedrawPending;
    public static boolean blocked;
    public static SpriteSheet fontMain;
    public static SpriteSheet fontNote;
    public static SpriteSheet fontSmall;
    public static SpriteSheet arrowSprite2;
    public static SpriteSheet badgeSprite;
    public static SpriteSheet fontPanel;
    public static SpriteSheet fontTiles;
    public static SpriteSheet digitSprite;
    public static SpriteSheet backgroundImage;
    public static SpriteSheet backSprite;
    public static AnimationPlayer animA;
    public static String[] labels;
    public static String[] menuLabels;
    public static byte currentCode;
    public static Image backBuffer;
    public static Image backBuffer2;
    public static Graphics graphics;
    public static Graphics backGraphics2;
    public static int menuCursor;
    /**
     * Page counts for menu levels 11 through 17, indexed by menuLevel - 11; the right badge hides
     * once hudMode reaches the count minus one.
     */
    public static int[] ammoCounts = {5, 4, 4, 4, 3, 3, 2, 2};
    /**
     * Read by level 6 for entries 1 to 4 as cellLocks[row - 1]: a true entry uses the normal
     * palettes 2 and 3, a false one palette 1, and the first false entry caps the selection.
     */
    public static boolean[] cellLocks;
    public static int[] priceTable = {0, 1000, 10000, 100000};
    public static int[] soundIds = {10, 11, 12, 9};
    /**
     * Inclusive first and last menuItem values for each menu level; menuItem minus the first value
     * gives the row, and last minus first gives the last row index used for scrolling.
     */
    public static byte[][] rangeTable = {{0, 8}, {9, 12}, {13, 18}, {19, 24}, {25, 33}, {34, 35}, {36, 40}, {41, 45}};
    public static byte screenState;
    public static byte menuItem;
    public static byte cursorRow2;
    public static byte lastSelection;
    /**
     * Per-row entries read while paused: index 1 selects a menuLabels string (-1 means none), and
     * index 0 equal to 3 adds an extra note line.
     */
    public static byte[][] mapData;
    public static byte[] columnCounts;
    /**
     * Card piles indexed [column][card][field]: field 1 holds the card value plus one, and bit 4
     * of field 0 sets drawCard's boolean flag.
     */
    public static byte[][][] tableau;
    public static byte stackCount;
    public static int[] columnOffsets;
    public static int animTimer;
    /**
     * One pending single-pile redraw for paintFrame: -1 for none, below stackCount a column, 8 to
     * 71 a foundation chosen by drawCount >> 4, 72 the waste, 80 the stock, and 74 or more a
     * reserve.
     */
    public static byte drawCount;
    public static byte charLevel;
    public static byte jumpCount;
    public static boolean endTurnFlag;
    public static byte heldCount;
    public static byte cursorCell;
    public static int cash = 100;
    public static int auxCounter;
    public static byte turnPending;
    public static byte clearFlag;
    public static byte optionFlags;
    public static byte menuLevel;
    public static byte hudMode;
    /**
     * Chooses the menu layout: 1 keeps the plain list, 0 moves the list up to y 74 and adds the
     * backSprite strip.
     */
    public static byte drawMode = -1;
    public static int cardWidth;
    public static int baseOffset;
    public static int baseY;
    public static int cheatStep = 0;
    /**
     * Text for level 18, read four at a time from index menuCursor, so menuCursor must stay at 12
     * or below.
     */
    public static String[] dialogLines = new String[16];
    public static boolean screenDirty;
    static int idleCounter;

    /**
     * Paints the menu page for menuLevel: level 1 is an item detail screen, levels 8 and 10 to 18
     * are paged text panels, and the rest are scrolling lists built from rangeTable and menuItem.
     */
    public static void paintMenu() {
        int rowCount;
        int listY;
        int listX;
        int rowHeight;
        // Level 1 shows an intro animation until its last frame, then the panel for the item
        // menuItem - 9 (0 to 3, since level 1 spans 9 to 12).
        if (menuLevel == 1) {
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(0, 0, 0);
            if (paused) {
                graphics.setColor(468736);
            } else {
                graphics.setColor(2228304);
            }
            graphics.fillRect(0, 0, 176, 220);
            if (!animA.isLastFrame()) {
                animA.paint(graphics);
            } else {
                int boxLeft = 18;
                int boxRight = 157;
                int boxTop = 145;
                int boxBottom = 191;
                // The panel palette, glyph parts, label at 143 + index and description at 164 +
                // index are all chosen by the same item index.
                fontPanel.setPaletteIndex(menuItem - 9);
                fontPanel.drawGlyph(graphics, 0, 2, 82, 25, 0, 0, 0);
                fontPanel.drawParts(graphics, 3 + menuItem - 9, 19, 25, 0, 0, 0);
                fontMain.setPaletteIndex(0);
                fontMain.drawTextLine(graphics, labels[143 + menuItem - 9].toUpperCase(), 88, 142, 17);
                clearFlag = 0;
                turnPending = 0;
                // Centers a part horizontally: its width is the third of four bound bytes per
                // frame, masked as unsigned, so a width of 100 gives x = (176 - 100) >> 1 = 38.
                fontTiles.drawParts(graphics, menuItem - 9, (176 - fontTiles.frameBounds[(menuItem - 9 << 2) + 2] & 255) >> 1, 105, 0, 0, 0);
                // Label 70 blinks in palette 5 for this item only when it matches
                // soundIds[themeIndex], option bit 8 is set and the game is not paused. It shows
                // for ticks 3 to 5 of every 6 of animTimer, and label 168 shows the rest of the
                // time.
                if (soundIds[themeIndex] != menuItem || (optionFlags & 8) == 0 || paused || animTimer % 6 < 3) {
                    fontMain.drawTextLine(graphics, labels[168].toUpperCase(), 88, 10, 17);
                } else {
                    fontMain.setPaletteIndex(5);
                    fontMain.drawTextLine(graphics, labels[70].toUpperCase(), 88, 10, 17);
                }
                // Traces a frame with 5-pixel chamfered corners around the box from (18,145) to
                // (157,191), leaving the top edge open between x 43 and 132 where the title at y
                // 142 sits.
                graphics.setColor(5416447);
                graphics.drawLine(43, 145, 23, 145);
                graphics.drawLine(23, 145, 18, 150);
                graphics.drawLine(18, 150, 18, 186);
                graphics.drawLine(18, 186, 23, 191);
                graphics.drawLine(23, 191, 152, 191);
                graphics.drawLine(152, 191, 157, 186);
                graphics.drawLine(157, 186, 157, 150);
                graphics.drawLine(157, 150, 152, 145);
                graphics.drawLine(152, 145, 132, 145);
                fontMain.setPaletteIndex(2);
                fontMain.drawTextLine(graphics, labels[164 + menuItem - 9].toUpperCase(), 88, 171, 3);
            }
            badgeSprite.drawParts(graphics, 0, 4, 105, 0, 0, 0);
            badgeSprite.drawParts(graphics, 1, 151, 105, 0, 0, 0);
            arrowSprite2.drawParts(graphics, 4, 4, 206, 0, 0, 0);
            drawOutlinedText(labels[14].toUpperCase(), 151, 212);
        } else {
            graphics.setClip(0, 0, 176, 220);
            // Both layouts first copy backBuffer2 as the backdrop; levels 0 and 2 to 6 then get a
            // gradient bar, and other levels get the backSprite strip.
            if (drawMode == 1) {
                listX = 88;
                graphics.drawImage(backBuffer2, 0, 0, 20);
            } else {
                listX = 62;
                graphics.drawImage(backBuffer2, 0, 0, 20);
                if (menuLevel != 0 && menuLevel != 4 && menuLevel != 3 && menuLevel != 6 && menuLevel != 2 && menuLevel != 5) {
                    backSprite.drawParts(graphics, 0, 88, 203, 0, 0, 0);
                } else {
                    drawGradientBar(40, 50, 95, 105);
                }
            }
            graphics.setColor(-1);
            // Level 18 pages through dialogLines four lines at a time, with the tile chosen by
            // menuCursor >> 2 drawn above the text.
            if (menuLevel == 18) {
                drawGradientBar(10, 66, 155, 124);
                int textY = 111;
                fontTiles.drawParts(graphics, menuCursor >> 2, (176 - fontTiles.frameBounds[(menuCursor >> 2 << 2) + 2] & 255) >> 1, textY - 25, 0, 0, 0);
                for (int line = 0; line < 4; line++) {
                    fontMain.drawTextLine(graphics, dialogLines[menuCursor + line], 88, (line * 9) + textY, 17);
                }
                // Shows the cash line under the four text lines at y 111 + 36 + 17 = 164.
                fontMain.drawTextLine(graphics, new StringBuffer().append(labels[34].toUpperCase()).append(cash).append("$").toString(), 88, (textY + (4 * 9)) + 17, 17);
                // The down arrow hides on the last page (menuCursor 12) and the up arrow hides on
                // the first (menuCursor 0).
                if (menuCursor != 12) {
                    arrowSprite2.drawParts(graphics, 3, 83, (textY + 57) - 18, 0, 0, 0);
                }
                if (menuCursor != 0) {
                    arrowSprite2.drawParts(graphics, 2, 83, (textY - 10) - 22, 0, 0, 0);
                }
                arrowSprite2.drawParts(graphics, 4, 4, 206, 0, 0, 0);
            } else if (menuLevel == 8) {
                drawGradientBar(7, 69, 161, 135);
                // Level 8 has six pages (hudMode 0 to 5) showing labels 120 to 125, and the badges
                // act as left and right page arrows.
                fontMain.drawText(graphics, labels[120 + hudMode].toUpperCase(), 88, 136, 3);
                if (hudMode != 0) {
                    badgeSprite.drawParts(graphics, 0, 10, 179, 0, 0, 0);
                }
                if (hudMode != 5) {
                    badgeSprite.drawParts(graphics, 1, 145, 179, 0, 0, 0);
                }
                arrowSprite2.drawParts(graphics, 4, 4, 206, 0, 0, 0);
            } else if (menuLevel == 10) {
                graphics.setClip(0, 0, 176, 220);
                // The key image is loaded lazily and dropped right after drawing, so it is loaded
                // again each time this page paints and not held between paints.
                if (bgSprite == null) {
                    bgSprite = new SpriteSheet();
                    bgSprite.loadSprite("/Resources/keys", true, false);
                }
                graphics.setColor(527397);
                graphics.fillRect(0, 0, 176, 220);
                bgSprite.drawParts(graphics, 0, 92, 80, 0, 0, 0);
                bgSprite.drawParts(graphics, 1, 85, 80, 0, 0, 0);
                bgSprite = null;
                arrowSprite2.drawParts(graphics, 4, 4, 206, 0, 0, 0);
            } else if (menuLevel == 16) {
                drawGradientBar(7, 69, 161, 135);
                int lineSpacing = fontMain.getLineSpacing();
                // Line spacing is widened by 3 only for this text and restored right after, so
                // other text keeps the font's spacing.
                fontMain.setLineSpacing(lineSpacing + 3);
                int labelIndex;
                switch (menuLevel) {
                    case 10:
                        labelIndex = 99;
                        break;
                    case 16:
                        labelIndex = 140;
                        break;
                    default:
                        labelIndex = 99;
                        break;
                }
                fontMain.drawText(graphics, labels[labelIndex].toUpperCase(), 88, 135, 3);
                fontMain.setLineSpacing(lineSpacing);
                arrowSprite2.drawParts(graphics, 4, 4, 206, 0, 0, 0);
            } else if (menuLevel == 15 || menuLevel == 17) {
                drawGradientBar(7, 49, 161, 155);
                int labelIndex;
                switch (menuLevel) {
                    case 15:
                        labelIndex = 132;
                        break;
                    case 17:
                        labelIndex = 141;
                        break;
                    default:
                        labelIndex = 132;
                        break;
                }
                // Level 15 shows labels 132 onward and level 17 shows labels 141 onward, both
                // offset by the current page hudMode.
                fontMain.drawText(graphics, labels[labelIndex + hudMode].toUpperCase(), 88, 125, 3);
                if (hudMode != 0) {
                    badgeSprite.drawParts(graphics, 0, 10, 179, 0, 0, 0);
                }
                // Hides the right badge on the last page: level 15 reads ammoCounts[4] = 3, so
                // pages 0 to 2, and level 17 reads ammoCounts[6] = 2, so pages 0 to 1.
                if (hudMode != ammoCounts[menuLevel - 11] - 1) {
                    badgeSprite.drawParts(graphics, 1, 145, 179, 0, 0, 0);
                }
                arrowSprite2.drawParts(graphics, 4, 4, 206, 0, 0, 0);
            } else if (menuLevel >= 11 && menuLevel <= 14) {
                // Levels 11 to 14 have 5, 4, 4 and 4 pages (ammoCounts[0..3]), so their labels run
                // 82 to 86, 87 to 90, 91 to 94 and 95 to 98.
                drawGradientBar(7, 79, 161, 125);
                int labelIndex;
                switch (menuLevel) {
                    case 11:
                        labelIndex = 82;
                        break;
                    case 12:
                        labelIndex = 87;
                        break;
                    case 13:
                        labelIndex = 91;
                        break;
                    case 14:
                        labelIndex = 95;
                        break;
                    default:
                        labelIndex = 82;
                        break;
                }
                fontMain.drawText(graphics, labels[labelIndex + hudMode].toUpperCase(), 88, 139, 3);
                if (hudMode != 0) {
                    badgeSprite.drawParts(graphics, 0, 10, 179, 0, 0, 0);
                }
                if (hudMode != ammoCounts[menuLevel - 11] - 1) {
                    badgeSprite.drawParts(graphics, 1, 145, 179, 0, 0, 0);
                }
                arrowSprite2.drawParts(graphics, 4, 4, 206, 0, 0, 0);
            } else if (menuLevel == 0) {
                rowCount = 5;
                listY = 100;
                listX = 88;
                rowHeight = 13;
                cursorIndex = menuItem - rangeTable[menuLevel][0];
                // Keeps a five-row window over the nine rows 0 to 8: rows 0 and 1 show rows 0 to
                // 4, rows 6 and up show rows 8 - 5 + 1 = 4 to 8, and otherwise the selection sits
                // in the middle, so row 4 shows rows 2 to 6.
                if (cursorIndex <= 1 || cursorIndex >= (rangeTable[menuLevel][1] - rangeTable[menuLevel][0]) - 2) {
                    if (cursorIndex < 2) {
                        menuSelection = 0;
                    } else {
                        menuSelection = ((rangeTable[menuLevel][1] - rangeTable[menuLevel][0]) - 5) + 1;
                    }
                } else {
                    menuSelection = cursorIndex - 2;
                }
                // The selected row gets palette 3 and a highlight bar, and the other rows get
                // palette 2.
                for (int row = menuSelection; row < menuSelection + 5; row++) {
                    if (row == cursorIndex) {
                        fontMain.setPaletteIndex(3);
                        drawBar(graphics, 88, 100, 13, row);
                    } else {
                        fontMain.setPaletteIndex(2);
                    }
                    fontMain.drawTextLine(graphics, labels[menuLabelIds[menuLevel][row]].toUpperCase(), 88, 100 + ((row - menuSelection) * 13), 17);
                }
                if (drawMode == 1) {
                    drawOutlinedText(labels[14].toUpperCase(), 151, 212);
                } else {
                    drawOutlinedText(labels[14].toUpperCase(), 151, 212);
                }
            } else {
                int itemOffset = menuItem - rangeTable[menuLevel][0];
                // Level 3 is the option list; rows 0 to 3 append an on or off label (37 or 38)
                // from optionFlags bits 16, 2, 1 and 64.
                if (menuLevel == 3) {
                    fontMain.setPaletteIndex(3);
                    if (drawMode == 0) {
                        backSprite.drawParts(graphics, 0, 88, 203, 0, 0, 0);
                    }
                    listX = 88;
                    rowCount = 5;
                    rowHeight = 13;
                    byte listLevel = menuLevel;
                    listY = 100;
                    menuSelection = 0;
                    // The row is measured from level 3's start (19) even when the layout below
                    // switches the window bounds to level 7.
                    int selected = menuItem - rangeTable[menuLevel][0];
                    // In layout 0 the window uses level 7's bounds (41 to 45), sits 26 pixels
                    // higher and caps the row at 4.
                    if (drawMode == 0) {
                        listX = 88;
                        listY = listY - 26;
                        listLevel = 7;
                        if (selected > 3) {
                            selected = 4;
                        }
                    }
                    // With level 7's span of 4, both branches give a first row of 0 (4 - 5 + 1 =
                    // 0); with level 3's span of 5, rows 3 and up start the window at 1.
                    if (selected <= 1 || selected >= (rangeTable[listLevel][1] - rangeTable[listLevel][0]) - 2) {
                        if (selected < 2) {
                            menuSelection = 0;
                        } else {
                            menuSelection = ((rangeTable[listLevel][1] - rangeTable[listLevel][0]) - 5) + 1;
                        }
                    } else {
                        menuSelection = selected - 2;
                    }
                    for (int row = menuSelection; row < menuSelection + 5; row++) {
                        if (row == selected) {
                            fontMain.setPaletteIndex(3);
                            drawBar(graphics, listX, listY, 13, row);
                        } else {
                            fontMain.setPaletteIndex(2);
                        }
                        switch (row) {
                            case 0:
                                fontMain.drawTextLine(graphics, new StringBuffer().append(labels[menuLabelIds[listLevel][0]].toUpperCase()).append((optionFlags & 16) != 0 ? labels[37].toUpperCase() : labels[38].toUpperCase()).toString(), listX, listY + ((row - menuSelection) * 13), 17);
                                break;
                            case 1:
                                fontMain.drawTextLine(graphics, new StringBuffer().append(labels[menuLabelIds[listLevel][1]].toUpperCase()).append((optionFlags & 2) != 0 ? labels[37].toUpperCase() : labels[38].toUpperCase()).toString(), listX, listY + ((row - menuSelection) * 13), 17);
                                break;
                            case 2:
                                fontMain.drawTextLine(graphics, new StringBuffer().append(labels[menuLabelIds[listLevel][2]].toUpperCase()).append((optionFlags & 1) != 0 ? labels[37].toUpperCase() : labels[38].toUpperCase()).toString(), listX, listY + ((row - menuSelection) * 13), 17);
                                break;
                            case 3:
                                fontMain.drawTextLine(graphics, new StringBuffer().append(labels[menuLabelIds[listLevel][3]].toUpperCase()).append((optionFlags & 64) != 0 ? labels[37].toUpperCase() : labels[38].toUpperCase()).toString(), listX, listY + ((row - menuSelection) * 13), 17);
                                break;
                            case 4:
                            case 5:
                            case 6:
                                fontMain.drawTextLine(graphics, labels[menuLabelIds[listLevel][row]].toUpperCase(), listX, listY + ((row - menuSelection) * 13), 17);
                                break;
                        }
                    }
                    drawOutlinedText(labels[14].toUpperCase(), 151, 212);
                    arrowSprite2.drawParts(graphics, 4, 4, 206, 0, 0, 0);
                } else if (menuLevel == 6) {
                    if (drawMode == 0) {
                        backSprite.drawParts(graphics, 0, 88, 203, 0, 0, 0);
                    }
                    rowCount = 5;
                    listY = 100;
                    listX = 88;
                    rowHeight = 13;
                    if (drawMode == 0) {
                        listY = 74;
                        listX = 88;
                    }
                    int offset = 0;
                    int selected = menuItem - 36;
                    // A menuItem below the level's start is pulled back to the first entry.
                    if (selected < 0) {
                        selected = 0;
                        menuItem = 36;
                    }
                    // First locked entry limits how far the selection may go.
                    int unlockedLimit = 4;
                    for (int slot = 0; slot <= 3; slot++) {
                        if (!cellLocks[slot]) {
                            unlockedLimit = slot;
                            break;
                        }
                    }
                    // A selection past the limit wraps to entry 0. The exception is entry 4 with a
                    // limit below 3, which is pulled back to the limit: with cellLocks {true,
                    // false, ...} the limit is 1, so entry 2 wraps to 0 and entry 4 becomes entry
                    // 1 (menuItem 37).
                    if (selected > unlockedLimit) {
                        if (selected != 4 || unlockedLimit == 3) {
                            selected = 0;
                            menuItem = rangeTable[menuLevel][0];
                        } else {
                            selected = unlockedLimit;
                            menuItem = (byte) (rangeTable[menuLevel][0] + unlockedLimit);
                        }
                    }
                    int firstRow;
                    // Here selected always equals menuItem - 36, so the first test cannot hold and
                    // the list always starts at entry 0, showing entries 0 to 4.
                    if (selected > 1 && selected < menuItem - 36 - 1) {
                        firstRow = selected - 2;
                    } else if (selected < 2) {
                        firstRow = 0;
                    } else {
                        firstRow = 0;
                    }
                    for (int row = firstRow; row < firstRow + 5; row++) {
                        if (firstRow > 0 || row > 0) {
                            if (row == selected) {
                                if (cellLocks[row - 1]) {
                                    fontMain.setPaletteIndex(3);
                                } else {
                                    fontMain.setPaletteIndex(1);
                                }
                                drawBar(graphics, listX, listY, 13, row);
                            } else if (cellLocks[row - 1]) {
                                fontMain.setPaletteIndex(2);
                            } else {
                                fontMain.setPaletteIndex(1);
                            }
                        }
                        // Entry 0 has no lock entry, so it only switches between palette 3 with a
                        // bar when selected and palette 2 otherwise.
                        if (firstRow == 0 && row == 0) {
                            if (selected == 0) {
                                fontMain.setPaletteIndex(3);
                                drawBar(graphics, listX, listY, 13, row);
                            } else {
                                fontMain.setPaletteIndex(2);
                            }
                        }
                        fontMain.drawTextLine(graphics, labels[148 + row].toUpperCase(), listX, listY + ((row - firstRow) * 13), 17);
                    }
                    drawOutlinedText(labels[14].toUpperCase(), 151, 212);
                    arrowSprite2.drawParts(graphics, 4, 4, 206, 0, 0, 0);
                } else {
                    graphics.setClip(0, 0, 176, 220);
                    if (drawMode == 0 && (menuLevel == 2 || menuLevel == 4 || menuLevel == 5 || menuLevel == 3 || menuLevel == 6)) {
                        backSprite.drawParts(graphics, 0, 88, 203, 0, 0, 0);
                        arrowSprite2.drawParts(graphics, 4, 4, 206, 0, 0, 0);
                    }
                    rowCount = 5;
                    listY = 100;
                    listX = 88;
                    rowHeight = 13;
                    if (drawMode == 0) {
                        listY = 74;
                        listX = 88;
                    }
                    // While paused the list shrinks to two rows, moved down 22 pixels.
                    if (paused) {
                        listY += 22;
                        rowCount = 2;
                    }
                    int offset = 0;
                    int selected = menuItem - rangeTable[menuLevel][0];
                    int firstRow;
                    // Same window rule with a variable height: the last window starts at span -
                    // rowCount + 1, so level 2 (13 to 18, span 5) with row 3 selected shows rows 1
                    // to 5.
                    if (selected <= 1 || selected >= (rangeTable[menuLevel][1] - rangeTable[menuLevel][0]) - 2) {
                        if (selected < 2) {
                            firstRow = 0;
                        } else {
                            firstRow = ((rangeTable[menuLevel][1] - rangeTable[menuLevel][0]) - rowCount) + 1;
                        }
                    } else {
                        firstRow = selected - 2;
                    }
                    for (int row = firstRow; row < firstRow + rowCount; row++) {
                        if (row == selected) {
                            fontMain.setPaletteIndex(3);
                            // drawBar gets the on-screen slot rather than the list row: unchanged
                            // in layout 0, shifted by 1 for level 5, and shifted by 3 in other
                            // layouts.
                            if (drawMode == 0) {
                                if (menuLevel == 5) {
                                    drawBar(graphics, listX, listY, 13, (row - firstRow) + 1);
                                } else {
                                    drawBar(graphics, listX, listY, 13, row - firstRow);
                                }
                            } else {
                                drawBar(graphics, listX, listY, 13, (row - firstRow) + 3);
                            }
                        } else if (drawMode != 0 || menuLevel != 4) {
                            fontMain.setPaletteIndex(2);
                        } else {
                            // On level 4 in layout 0, unselected rows 1 to 4 get palette 1, except
                            // row (currentCode - 9) + 1, which gets palette 0 like row 0;
                            // currentCode 9, for example, leaves row 1 in palette 0 and rows 2 to
                            // 4 in palette 1.
                            switch (currentCode - 9) {
                                case 0:
                                    switch (row) {
                                        case 2:
                                        case 3:
                                        case 4:
                                            fontMain.setPaletteIndex(1);
                                            break;
                                        default:
                                            fontMain.setPaletteIndex(0);
                                            break;
                                    }
                                    break;
                                case 1:
                                    switch (row) {
                                        case 1:
                                        case 3:
                                        case 4:
                                            fontMain.setPaletteIndex(1);
                                            break;
                                        default:
                                            fontMain.setPaletteIndex(0);
                                            break;
                                    }
                                    break;
                                case 2:
                                    switch (row) {
                                        case 1:
                                        case 2:
                                        case 4:
                                            fontMain.setPaletteIndex(1);
                                            break;
                                        default:
                                            fontMain.setPaletteIndex(0);
                                            break;
                                    }
                                    break;
                                case 3:
                                    switch (row) {
                                        case 1:
                                        case 2:
                                        case 3:
                                            fontMain.setPaletteIndex(1);
                                            break;
                                        default:
                                            fontMain.setPaletteIndex(0);
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        fontMain.drawTextLine(graphics, labels[menuLabelIds[menuLevel][row]].toUpperCase(), listX, listY + ((row - firstRow) * 13), 17);
                    }
                    drawOutlinedText(labels[14].toUpperCase(), 151, 212);
                    if (menuLevel == 4) {
                        arrowSprite2.drawParts(graphics, 4, 4, 206, 0, 0, 0);
                    }
                }
            }
            // Both flags are reset after any non-level-1 page is painted, as level 1 does after
            // drawing its panel.
            clearFlag = 0;
            turnPending = 0;
        }
    }

    /**
     * Fills the whole screen with the theme color, then draws the table art frame for currentCode
     * - 9 at (80,80); clipped callers use this to erase just a region.
     */
    public static void drawBackground() {
        graphics.setColor(scoreSteps[themeIndex]);
        graphics.fillRect(0, 0, 176, 220);
        backgroundImage.drawParts(graphics, currentCode - 9, 80, 80, 0, 0, 0);
    }

    /**
     * Paints the card table: it chooses a full or a partial repaint, then adds the pause panel,
     * the indicator icons, the confirmation strip and the soft keys on top.
     */
    public static void paintFrame() {
        // A full background repaint happens on the first pass (charLevel 1) or a full redraw;
        // otherwise the frame starts from the saved backBuffer2 image.
        if (charLevel == 1 || gameOver2) {
            graphics.setClip(0, 0, 176, 220);
            drawBackground();
            charLevel = 0;
        } else {
            graphics.setClip(0, 0, 176, 220);
            graphics.drawImage(backBuffer2, 0, 0, 20);
        }
        if (gameOver2) {
            // Code 12 lays out its piles as diagonal rows plus a stock; other codes draw columns
            // and four foundations. Code 11 then swaps the waste pile for four reserves.
            if (currentCode == 12) {
                for (int column = 0; column < stackCount; column++) {
                    paintTrackRow(column);
                }
                drawStock();
            } else {
                for (int column = 0; column < stackCount; column++) {
                    drawColumn(column);
                }
                for (int foundation = 0; foundation < 4; foundation++) {
                    drawFoundation(foundation);
                }
            }
            if (currentCode != 11) {
                drawWaste();
            } else {
                for (int reserve = 0; reserve < 4; reserve++) {
                    drawReserve(reserve);
                }
            }
            gameOver2 = false;
        } else if (drawCount != -1) {
            // Only one pile is redrawn per frame. For example, drawCount 40 redraws foundation 40
            // >> 4 = 2, and 77 redraws reserve 3; 80 is tested before the reserve range, so it
            // means the stock.
            if (drawCount < stackCount) {
                if (currentCode == 12) {
                    paintTrackRow(drawCount);
                } else {
                    drawColumn(drawCount);
                }
            } else if (drawCount >= 8 && drawCount < 72) {
                drawFoundation(drawCount >> 4);
            } else if (drawCount == 72) {
                drawWaste();
            } else if (drawCount == 80) {
                drawStock();
            } else if (drawCount >= 74) {
                drawReserve(drawCount - 74);
            }
            drawCount = -1;
        }
        // The tip box is not drawn while paused or on screen state 25; state 33 passes 3 instead
        // of 0.
        if (jumpCount == 1 && screenState != 25 && !paused) {
            paintTipBox(screenState == 33 ? 3 : 0);
        }
        // While paused, the bottom strip (y 155 to 198) is redrawn once per endTurnFlag set,
        // showing the row's menuLabels text. An entry of type 3 adds the labels[52] note and moves
        // the text up from y 179 to y 175.
        if (paused && endTurnFlag) {
            graphics.setClip(0, 155, 176, 44);
            digitSprite.drawParts(graphics, 0, 88, 155, 0, 0, 0);
            if (lastSelection > 0 && mapData[cursorRow2][1] != -1) {
                if (mapData[cursorRow2][0] == 3) {
                    fontNote.drawTextLine(graphics, labels[52], 88, 190, 17);
                    fontSmall.drawText(graphics, menuLabels[mapData[cursorRow2][1]], 88, 175, 3);
                } else {
                    fontSmall.drawText(graphics, menuLabels[mapData[cursorRow2][1]], 88, 179, 3);
                }
            }
            endTurnFlag = false;
        }
        graphics.setClip(0, 0, 176, 220);
        // This copy is made after the piles and pause panel and before the arrow, icons and labels
        // drawn below.
        backGraphics2.drawImage(backBuffer, 0, 0, 20);
        graphics.setClip(0, 0, 176, 220);
        arrowSprite2.drawParts(graphics, 5, 163, 207, 0, 0, 0);
        if (!paused && (optionFlags & 1) != 0) {
            // For codes 11 and 9 the first three columns are checked in order: each column with an
            // offset of 90 or less draws icon 7, and the first one past 90 draws icon 6 and stops
            // the loop, so offsets {40, 120} give icon 7 then icon 6.
            if (currentCode == 11 || currentCode == 9) {
                int iconState = 1;
                int column = 0;
                while (column < 3) {
                    if (columnOffsets[column] > 90) {
                        paintBonusIcon((byte) 6);
                        break;
                    } else {
                        paintBonusIcon((byte) 7);
                        column++;
                    }
                }
                paintVoidTimer();
            } else {
                paintVoidTimer();
            }
        }
        // The confirmation strip with labels[56] shows on screen state 41, or when the flag that
        // matches heldCount (musicPlaying for 1, fireHeld2 for 0) is set.
        if ((heldCount == 1 && musicPlaying) || (heldCount == 0 && fireHeld2) || screenState == 41) {
            backSprite.drawParts(graphics, 0, 88, 203, 0, 0, 0);
            arrowSprite2.drawParts(graphics, 4, 4, 206, 0, 0, 0);
            drawOutlinedText(labels[56].toUpperCase(), 156, 212);
        }
        if (screenState != 25) {
            paintSoftKeys();
        }
    }

    // Draws one diagonal row of cards; with a pending flag set only the changed cards are redrawn.
    public static void paintTrackRow(int column) {
        // Row c starts at (78 + 12c, baseY + 12c) and card n sits 12 pixels left and 12 down per
        // step; column 2, card 1 is at (90, baseY + 36).
        int x = 78 + (column * 12);
        int y = baseY + (column * 12);
        // After a deal only the newly added last card is drawn, and the flag is cleared so the
        // next call behaves normally.
        if (cardsDealt) {
            int lastCard = columnCounts[column] - 1;
            drawCard((byte) (tableau[column][lastCard][1] - 1), x - (lastCard * 12), y + (lastCard * 12), (tableau[column][lastCard][0] & 4) != 0);
            cardsDealt = false;
        } else if (cellRedrawPending) {
            // After the top card leaves, the clip covers only the slot one step past the new last
            // card, starting 2 pixels left of it and cardWidth + 4 wide. The background is redrawn
            // there, and then every card that can overlap that slot is repainted.
            int lastCard = columnCounts[column] - 1;
            graphics.setClip((x - ((lastCard + 1) * 12)) - 2, y + ((lastCard + 1) * 12), cardWidth + 4, baseOffset);
            drawBackground();
            int prevColumn = column - 1;
            int prevX = x - 12;
            int prevY = y - 12;
            // The previous row's card at the same depth can overlap the cleared slot; column 0 or
            // an empty row skips it.
            if (prevColumn >= 0 && lastCard >= 0 && columnCounts[prevColumn] - 1 >= lastCard) {
                drawCard((byte) (tableau[prevColumn][lastCard][1] - 1), prevX - (lastCard * 12), prevY + (lastCard * 12), (tableau[prevColumn][lastCard][0] & 4) != 0);
            }
            // These steps undo the offsets above, so this repaints this row's own new last card at
            // its normal position.
            int curColumn = prevColumn + 1;
            int curX = prevX + 12;
            int curY = prevY + 12;
            if (lastCard >= 0) {
                drawCard((byte) (tableau[curColumn][lastCard][1] - 1), curX - (lastCard * 12), curY + (lastCard * 12), (tableau[curColumn][lastCard][0] & 4) != 0);
            }
            int prevColumn2 = curColumn - 1;
            int prevX2 = curX - 12;
            int prevY2 = curY - 12;
            // The previous row's card one step deeper also reaches into the slot; it is drawn last
            // so it stays on top, as it would in a full redraw.
            int nextCard = lastCard + 1;
            if (prevColumn2 >= 0 && columnCounts[prevColumn2] - 1 >= nextCard) {
                drawCard((byte) (tableau[prevColumn2][nextCard][1] - 1), prevX2 - (nextCard * 12), prevY2 + (nextCard * 12), (tableau[prevColumn2][nextCard][0] & 4) != 0);
            }
            cellRedrawPending = false;
        } else {
            // A full redraw goes from the first card to the last, so each later card overlaps the
            // one before it.
            for (int card = 0; card < columnCounts[column]; card++) {
                drawCard((byte) (tableau[column][card][1] - 1), x - (card * 12), y + (card * 12), (tableau[column][card][0] & 4) != 0);
            }
        }
    }
}
