/*
 * Renders the game's screens into an off-screen buffer: menu screens, the card table and tutorial
 * hints are all drawn through bufferGraphics, and drawGame then copies bufferImage onto
 * screenGraphics. All state is held in public static fields shared with other code, such as
 * menuScreen, menuItem, menuOrigin and page for menus, and columns, columnSizes, dirtyElement and
 * fullRedraw for the table. Callers choose what is drawn by setting those fields and then calling
 * drawMenu or drawGame. Both methods reset some of the fields as they go, such as key fields,
 * dirty markers and one-shot redraw flags. bufferGraphics, screenGraphics, backgroundImage and the
 * sprite sheets must be set up before any draw call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The drawing methods here are static and use only static fields, so every instance sees and
 * changes the same values.
 */
public final class GameView extends GameCanvas implements Runnable {
    /**
     * Index of the first list entry shown; lists show five rows from here (two in menu screen 5),
     * and drawMenu recomputes it from the selection on each call.
     */
    public static int menuScroll = 0;
    /**
     * Selection relative to the start of the current menu's range; only the main-menu branch
     * (menuScreen 0) of drawMenu sets it.
     */
    public static int menuSelection = 0;
    /**
     * When true, drawGame repaints the background and every pile and then clears the flag; when
     * false, only dirtyElement is redrawn over the cached backgroundImage.
     */
    public static boolean fullRedraw;
    /**
     * Indexes themeColors for the table colour and resumeItems for the blinking title, so it must
     * stay within 0..3 for themeColors.
     */
    public static byte themeIndex;
    public static boolean stateFlag;
    /**
     * Four background colours; drawGameBackground picks one with themeIndex.
     */
    public static int[] themeColors = {171520, 10354688, 10387712, 14238};
    /**
     * Loaded from the /keys resource by menu screen 10 when null and set back to null right after
     * drawing, so each pass through that screen loads it again.
     */
    public static SpriteSheet keysSprite;
    public static boolean modeFlag;
    public static boolean tutorialMode;
    public static boolean updateFlag;
    /**
     * One-shot flag read by drawColumn: draw only the top card of one column, then clear the flag.
     */
    public static boolean drawTopCardOnly;
    /**
     * One-shot flag read by drawColumn to repaint the spot a removed top card occupied, together
     * with the cards that overlap it.
     */
    public static boolean redrawMovedCard;
    public static SpriteSheet menuFont;
    public static SpriteSheet smallFont;
    public static SpriteSheet hintFont;
    public static SpriteSheet iconSprite;
    public static SpriteSheet arrowSprite;
    public static SpriteSheet previewSprite;
    public static SpriteSheet titleSprite;
    public static SpriteSheet hintBoxSprite;
    public static SpriteSheet gameBackgroundSprite;
    public static SpriteSheet menuBarSprite;
    /**
     * While it is not finished, menu screen 1 paints it in place of the game preview.
     */
    public static Transition transition;
    public static String[] texts;
    public static String[] hintTexts;
    public static byte gameType;
    /**
     * drawGame copies this whole image to screenGraphics in one call at the end of each frame.
     */
    public static Image bufferImage;
    /**
     * Copied under most menus, and under the table whenever no fresh background repaint is needed.
     */
    public static Image backgroundImage;
    /**
     * Created on first use at 120x98 and reused for later popups opened with menuOrigin 1.
     */
    public static Image popupImage = null;
    public static Graphics bufferGraphics;
    public static Graphics screenGraphics;
    /**
     * Row-centre y of main-menu item 8 while that item is inside the visible window; valid only
     * while highlightItemVisible is true.
     */
    public static int highlightItemY = -20;
    public static boolean highlightItemVisible = false;
    /**
     * Start index into infoTexts for menu screen 18; infoLine >> 2 picks the title module, 0 hides
     * the up icon and 12 hides the down icon, e.g. infoLine 4 shows title module 1 and
     * infoTexts[4..7].
     */
    public static int infoLine;
    /**
     * Page totals for the paged text screens, indexed by menuScreen - 11, so screen 11 reads index
     * 0 and screen 17 reads index 6.
     */
    public static int[] pageCounts;
    /**
     * Unlock flags for entries 1..4 of menu screen 6; entry k reads unlocked[k - 1].
     */
    public static boolean[] unlocked;
    /**
     * Per themeIndex, the menuItem whose heading blinks in the game chooser when optionFlags mask
     * 8 is set.
     */
    public static int[] resumeItems;
    /**
     * Per menu, the texts index of each entry label; rows 7 and 8 serve the option list opened
     * with menuOrigin 0 and the confirm menu.
     */
    public static int[][] menuTextIds;
    /**
     * Per menu, [0] is the first menuItem and [1] the last one inclusive, so a list has [1] - [0]
     * + 1 entries and an entry's position is menuItem - [0].
     */
    public static byte[][] menuRanges;
    /**
     * In drawGame, states 25, 3 and 42 hide the cursor, 33 selects cursor style 1, and 25 also
     * skips the status bar.
     */
    public static byte gameState;
    /**
     * Global index of the selected entry; each menu turns it into a position by subtracting its
     * menuRanges start, and screen 1 reads menuItem - 10 as the game index.
     */
    public static byte menuItem;
    public static byte hintIndex;
    public static byte hintCount;
    /**
     * Per hint, [0] is a type (3 adds an extra smallFont line) and [1] indexes hintTexts, with -1
     * meaning the hint has no text.
     */
    public static byte[][] hints;
    public static byte[] columnSizes;
    /**
     * columns[column][card]: [1] minus one is the card value passed to drawCard, and mask 4 of [0]
     * gives drawCard's boolean flag.
     */
    public static byte[][][] columns;
    public static byte columnCount;
    public static byte extraState;
    public static int frameCount;
    public static byte extraMode;
    public static byte extraCount;
    /**
     * Element that drawGame redraws alone: below columnCount a column, 8..71 foundation slot value
     * >> 4, 72 the stock, 80 the waste pile, other values from 74 a free cell at value - 74; -1
     * means nothing.
     */
    public static byte dirtyElement;
    /**
     * When 1, drawGame repaints the theme background instead of copying backgroundImage and resets
     * it to 0.
     */
    public static byte backgroundDirty;
    /**
     * 1 lets drawGame draw the cursor, unless tutorialMode is on or gameState is one of the
     * excluded states.
     */
    public static byte cursorVisible;
    /**
     * Requests a repaint of the tutorial hint box; drawGame clears it after painting.
     */
    public static boolean hintDirty;
    public static byte pendingState;
    public static byte previousState;
    /**
     * Shown with a trailing dollar sign on menu screen 18.
     */
    public static int cash;
    public static byte pressedKey;
    /**
     * drawMenu clears both key fields after drawing; in screen 1 this happens only when the
     * preview is drawn and not while the transition runs.
     */
    public static byte heldKey;
    /**
     * Bit mask: 0x10, 2, 1 and 0x40 are the four toggles in menu screen 3, mask 1 also enables the
     * in-game clock and mask 8 the blinking resume heading.
     */
    public static byte optionFlags;
    public static byte menuScreen;
    /**
     * Current page of a paged text screen, added to that screen's base index into texts.
     */
    public static byte page;
    /**
     * 1 draws the blended popup behind the menu; 0 adds the bottom menu bar to option lists and
     * makes screen 3 use range and labels 7.
     */
    public static byte menuOrigin;
    /**
     * cardWidth and cardHeight size the rectangle drawColumn clears when redrawMovedCard is set.
     */
    public static int cardWidth;
    public static int cardHeight;
    /**
     * Y of column 0's first card in drawColumn's diagonal layout.
     */
    public static int columnTopY;
    /**
     * Menu screen 18 shows the four consecutive entries starting at infoLine.
     */
    public static String[] infoTexts;
    public static int savedValue;

    // Two-item menu drawn inside a small panel
    public static final void drawConfirmMenu() {
        // Reset the clip to the full 176x208 buffer, since earlier drawing may have left a
        // narrower clip.
        bufferGraphics.setClip(0, 0, 176, 208);
        drawPanel(28, 80, 120, 56);
        menuScroll = 0;
        // Position is taken against range 5 while labels come from menuTextIds[8]; menuScroll is
        // fixed at 0, so both items always sit on rows 0 and 1.
        int selected = menuItem - menuRanges[5][0];
        int offsetX = 0;
        int offsetY = 0;
        resetMenuArea();
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(160, 197, 16, 208);
        drawSoftkey(4, false);
        drawSoftkey(6, true);
        for (int item = 0; item < 2; item++) {
            if (item == selected) {
                menuFont.palette = 1;
                // Highlight rows start at base y 94 and are 14 pixels tall, so item 1 is one row
                // below item 0.
                drawHighlight(bufferGraphics, 88, 94, 14, item - menuScroll);
            } else {
                menuFont.palette = 0;
            }
            // Row centre is 94 + row * 14 + 7, giving 101 for item 0 and 115 for item 1.
            menuFont.drawString(bufferGraphics, texts[menuTextIds[8][item]].toUpperCase(), 88, 94 + (item - menuScroll) * 14 + 7, 3);
            // The palette is set again after drawing, so menuFont leaves the loop on the last
            // item's palette.
            if (item == selected) {
                menuFont.palette = 1;
            } else {
                menuFont.palette = 0;
            }
        }
    }

    /**
     * Paints the screen chosen by menuScreen into the buffer. Screen 1 is the game chooser; other
     * screens first lay down a backdrop (popup, cached image, panel or menu bar) and then run one
     * branch: info card 18, help pages 8, key picture 10, text 16, paged screens 11-14, 15 and 17,
     * main list 0, option list 3, unlock list 6, or the generic list for the rest.
     */
    public static final void drawMenu() {
        // Logs menuScreen, gameState and menuOrigin to standard output on every call.
        System.out.println(new StringBuffer().append("menu=").append(menuScreen).append(" state=").append(gameState).append(" menu=")
                .append(menuOrigin).toString());
        // Profiler section 9 spans the whole method and is ended on its last line.
        Profiler.begin(9);
        bufferGraphics.setColor(0, 0, 0);
        // Clear to black first, so any area no branch paints stays black.
        bufferGraphics.fillRect(0, 0, 176, 208);
        if (menuScreen == 1) {
            bufferGraphics.setClip(0, 0, 176, 208);
            // The chooser background colour depends on tutorialMode.
            if (tutorialMode) {
                bufferGraphics.setColor(468736);
            } else {
                bufferGraphics.setColor(2228304);
            }
            bufferGraphics.fillRect(0, 0, 176, 208);
            if (!transition.isFinished()) {
                transition.paint(bufferGraphics);
            } else {
                // menuItem - 10 is the game index; e.g. menuItem 12 gives preview palette 2,
                // preview frame 5, name texts[122], title module 2 and description texts[143].
                previewSprite.palette = menuItem - 10;
                previewSprite.drawFrameWithSize(bufferGraphics, 0, 2, 82, 25, 0, 0, 0);
                previewSprite.drawFrame(bufferGraphics, 3 + menuItem - 10, 19, 25, 0, 0, 0);
                menuFont.palette = 0;
                menuFont.drawString(bufferGraphics, texts[120 + menuItem - 10].toUpperCase(), 88, 140, 3);
                heldKey = 0;
                pressedKey = 0;
                int gameIndex = menuItem - 10;
                int titleWidth = titleSprite.getModuleWidth(gameIndex);
                // Shift binds looser than subtraction, so this is (176 - titleWidth) >> 1, which
                // centres the title module horizontally.
                titleSprite.drawModule(bufferGraphics, gameIndex, 176 - titleWidth >> 1, 105, 0);
                // Blinking title when the selected game has a resumable state
                if (resumeItems[themeIndex] == menuItem && (optionFlags & 8) != 0 && !tutorialMode && frameCount % 6 >= 3) {
                    menuFont.palette = 3;
                    menuFont.drawString(bufferGraphics, texts[51].toUpperCase(), 88, 10, 17);
                } else {
                    menuFont.drawString(bufferGraphics, texts[145].toUpperCase(), 88, 10, 17);
                }
                // Rounded frame around the description, leaving a gap in the top edge from x 30 to
                // 146 where the game name at y 140 sits.
                bufferGraphics.setColor(5416447);
                bufferGraphics.drawLine(30, 140, 23, 140);
                bufferGraphics.drawLine(23, 140, 18, 145);
                bufferGraphics.drawLine(18, 145, 18, 181);
                bufferGraphics.drawLine(18, 181, 23, 186);
                bufferGraphics.drawLine(23, 186, 153, 186);
                bufferGraphics.drawLine(153, 186, 158, 181);
                bufferGraphics.drawLine(158, 181, 158, 145);
                bufferGraphics.drawLine(158, 145, 153, 140);
                bufferGraphics.drawLine(153, 140, 146, 140);
                menuFont.palette = 1;
                menuFont.drawTextBlock(bufferGraphics, texts[141 + menuItem - 10].toUpperCase(), 88, 163, 3);
            }
            bufferGraphics.setColor(0);
            // The left and right arrows at y 105 are drawn whether or not the transition is still
            // running.
            arrowSprite.drawFrame(bufferGraphics, 0, 4, 105, 0, 0, 0);
            arrowSprite.drawFrame(bufferGraphics, 1, 172, 105, 0, 0, 0);
            drawSoftkey(4, false);
            drawSoftkey(6, true);
        } else {
            bufferGraphics.setClip(0, 0, 176, 208);
            if (menuOrigin == 1) {
                if (popupImage == null) {
                    popupImage = Image.createImage(120, 98);
                }
                // popupImage is refilled and blended with backgroundImage on every call, then
                // drawn at 28,80 over the full background.
                fillBackground(popupImage.getGraphics(), popupImage.getWidth(), popupImage.getHeight(), 7031196);
                blendImage(popupImage.getGraphics(), 0, 0, 28, 80, 180, popupImage, backgroundImage);
                bufferGraphics.drawImage(backgroundImage, 0, 0, 20);
                bufferGraphics.drawImage(popupImage, 28, 80, 20);
                bufferGraphics.setColor(10272487);
                // drawRect spans width + 1 and height + 1, so this outline covers 120x99 pixels.
                bufferGraphics.drawRect(28, 80, 119, 98);
            } else {
                bufferGraphics.setClip(0, 0, 176, 208);
                if (menuScreen != 2 && menuOrigin != 0) {
                    bufferGraphics.drawImage(backgroundImage, 0, 0, 20);
                } else {
                    bufferGraphics.drawImage(backgroundImage, 0, 0, 20);
                }
                // Screens 0, 2, 3, 4 and 6 get the 98-high panel and screen 5 the 56-high one;
                // every other screen gets only the menu bar frame at y 208.
                if (menuScreen != 0 && menuScreen != 4 && menuScreen != 3 && menuScreen != 6 && menuScreen != 2 && menuScreen != 5) {
                    menuBarSprite.drawFrame(bufferGraphics, 0, 0, 208, 0, 0, 0);
                } else if (menuScreen == 5) {
                    drawPanel(28, 80, 120, 56);
                } else {
                    drawPanel(28, 80, 120, 98);
                }
            }
            bufferGraphics.setColor(-1);
            // Info card rows: up icon at 70, title at 74, infoTexts lines centred at 101, 115, 129
            // and 143, texts[33] at 171, cash at 185, down icon at 196.
            if (menuScreen == 18) {
                drawPanel(25, 60, 125, 146);
                int offset = 0;
                int titleIndex = infoLine >> 2;
                int titleWidth = titleSprite.getModuleWidth(titleIndex);
                int lineY = 60;
                if (infoLine != 0) {
                    iconSprite.drawFrame(bufferGraphics, 2, 87, 70, 0, 0, 0);
                }
                lineY += 14;
                titleSprite.drawModule(bufferGraphics, titleIndex, 87 - (titleWidth >> 1), 74, 0);
                lineY += 20;
                for (int line = 0; line < 4; line++) {
                    menuFont.drawString(bufferGraphics, infoTexts[infoLine + line], 87, lineY + 7, 3);
                    lineY += 14;
                }
                lineY += 14;
                menuFont.drawString(bufferGraphics, texts[33].toUpperCase(), 87, lineY + 7, 3);
                lineY += 14;
                menuFont.drawString(bufferGraphics, new StringBuffer().append(cash).append("$").toString(), 87, lineY + 7, 3);
                lineY += 28;
                if (infoLine != 12) {
                    iconSprite.drawFrame(bufferGraphics, 3, 87, lineY - 10, 0, 0, 0);
                }
                drawSoftkey(4, false);
            } else if (menuScreen == 8) {
                // Help pages are texts[99 + page]; arrows are hidden on page 0 and page 5, so
                // pages run from 0 to 5.
                int offset = 0;
                drawPanel(5, 60, 166, 128);
                menuFont.drawTextBlock(bufferGraphics, texts[99 + page].toUpperCase(), 88, 124, 3);
                if (page != 0) {
                    arrowSprite.drawFrame(bufferGraphics, 0, 7, 162, 0, 0, 0);
                }
                if (page != 5) {
                    arrowSprite.drawFrame(bufferGraphics, 1, 169, 162, 0, 0, 0);
                }
                drawSoftkey(4, false);
            } else if (menuScreen == 10) {
                bufferGraphics.setClip(0, 0, 176, 208);
                // Loaded only when null, and cleared again below after its two frames are drawn.
                if (keysSprite == null) {
                    keysSprite = new SpriteSheet();
                    keysSprite.load("/keys", true, false);
                }
                bufferGraphics.setColor(527397);
                bufferGraphics.fillRect(0, 0, 176, 208);
                keysSprite.drawFrame(bufferGraphics, 0, 80, 80, 0, 0, 0);
                keysSprite.drawFrame(bufferGraphics, 1, 80, 80, 0, 0, 0);
                keysSprite = null;
                bufferGraphics.setColor(0);
                drawSoftkey(4, false);
            } else if (menuScreen == 16) {
                drawPanel(5, 60, 166, 128);
                menuFont.drawTextBlock(bufferGraphics, texts[117].toUpperCase(), 88, 124, 3);
                drawSoftkey(4, false);
            } else if (menuScreen != 15 && menuScreen != 17) {
                if (menuScreen >= 11 && menuScreen <= 14) {
                    int offset = 0;
                    drawPanel(5, 60, 166, 128);
                    int textBase = 62;
                    // Each paged screen has its own block in texts, e.g. page p of screen 12 is
                    // texts[68 + p].
                    switch (menuScreen) {
                        case 11:
                            textBase = 62;
                            break;
                        case 12:
                            textBase = 68;
                            break;
                        case 13:
                            textBase = 72;
                            break;
                        case 14:
                            textBase = 77;
                            break;
                        default:
                            break;
                    }
                    menuFont.drawTextBlock(bufferGraphics, texts[textBase + page].toUpperCase(), 88, 124, 3);
                    if (page != 0) {
                        arrowSprite.drawFrame(bufferGraphics, 0, 7, 163, 0, 0, 0);
                    }
                    // The right arrow is hidden on the last page, pageCounts[menuScreen - 11] - 1;
                    // e.g. screen 13 reads pageCounts[2].
                    if (page != pageCounts[menuScreen - 11] - 1) {
                        arrowSprite.drawFrame(bufferGraphics, 1, 169, 163, 0, 0, 0);
                    }
                    drawSoftkey(4, false);
                } else if (menuScreen == 0) {
                    // Keeps the selection on the third visible row where possible: positions 0 and
                    // 1 show from entry 0, the last entries pin the window to the final five, and
                    // otherwise menuScroll = position - 2. With a range of 0..8, position 5 gives
                    // menuScroll 3 (entries 3..7) and position 8 gives 4 (entries 4..8).
                    menuSelection = menuItem - menuRanges[menuScreen][0];
                    if (menuSelection > 1 && menuSelection < menuRanges[menuScreen][1] - menuRanges[menuScreen][0] - 2) {
                        menuScroll = menuSelection - 2;
                    } else if (menuSelection < 2) {
                        menuScroll = 0;
                    } else {
                        menuScroll = menuRanges[menuScreen][1] - menuRanges[menuScreen][0] - 5 + 1;
                    }
                    // Reset on every call, so it is true only while entry 8 is inside the five-row
                    // window.
                    highlightItemVisible = false;
                    for (int item = menuScroll; item < menuScroll + 5; item++) {
                        if (item == menuSelection) {
                            // Entry 8 has its own palettes, 4 when selected and 5 otherwise, and
                            // its row centre is saved in highlightItemY.
                            if (item == 8) {
                                menuFont.palette = 4;
                            } else {
                                menuFont.palette = 1;
                            }
                            drawHighlight(bufferGraphics, 88, 94, 14, item - menuScroll);
                        } else if (item == 8) {
                            menuFont.palette = 5;
                        } else {
                            menuFont.palette = 0;
                        }
                        if (item == 8) {
                            highlightItemVisible = true;
                            highlightItemY = 80 + (item - menuScroll) * 14 + 14 + 7;
                        }
                        // 80 + 14 equals the 94 base the other lists use, so main-menu rows are
                        // centred at the same y values.
                        menuFont.drawString(bufferGraphics, texts[menuTextIds[menuScreen][item]].toUpperCase(), 88, 80 + (item - menuScroll) * 14 + 14 + 7, 3);
                    }
                    bufferGraphics.setColor(0);
                    drawSoftkey(6, true);
                } else {
                    int offset = 0;
                    int offsetX = 0;
                    int offsetY = 0;
                    // Opened with menuOrigin 0, the list switches to range and labels 7 and the
                    // position is capped at 4.
                    if (menuScreen == 3) {
                        if (menuOrigin == 0) {
                            menuBarSprite.drawFrame(bufferGraphics, 0, 0, 208, 0, 0, 0);
                        }
                        byte rangeIndex = menuScreen;
                        menuScroll = 0;
                        // The position is always measured from range 3's start, even when
                        // rangeIndex becomes 7.
                        int selected = menuItem - menuRanges[menuScreen][0];
                        if (menuOrigin == 0) {
                            rangeIndex = 7;
                            if (selected > 3) {
                                selected = 4;
                            }
                        }
                        if (selected > 1 && selected < menuRanges[rangeIndex][1] - menuRanges[rangeIndex][0] - 2) {
                            menuScroll = selected - 2;
                        } else if (selected < 2) {
                            menuScroll = 0;
                        } else {
                            menuScroll = menuRanges[rangeIndex][1] - menuRanges[rangeIndex][0] - 5 + 1;
                        }
                        for (int item = menuScroll; item < menuScroll + 5; item++) {
                            if (item == selected) {
                                menuFont.palette = 1;
                                drawHighlight(bufferGraphics, 88, 94, 14, item - menuScroll);
                            } else {
                                menuFont.palette = 0;
                            }
                            // The first four entries are option toggles shown with an on/off label
                            switch (item) {
                                // Each toggle label is its item text, a space, and texts[36] when
                                // its optionFlags mask is set or texts[37] when clear; items 0..3
                                // read masks 0x10, 2, 1 and 0x40.
                                case 0:
                                    menuFont.drawString(bufferGraphics,
                                            new StringBuffer().append(texts[menuTextIds[rangeIndex][0]].toUpperCase()).append(" ")
                                            .append(((optionFlags & 0x10) != 0 ? texts[36] : texts[37]).toUpperCase()).toString(),
                                            88, 94 + (item - menuScroll) * 14 + 7, 3);
                                    break;
                                case 1:
                                    menuFont.drawString(bufferGraphics,
                                            new StringBuffer().append(texts[menuTextIds[rangeIndex][1]].toUpperCase()).append(" ")
                                            .append(((optionFlags & 2) != 0 ? texts[36] : texts[37]).toUpperCase()).toString(), 88,
                                            94 + (item - menuScroll) * 14 + 7, 3);
                                    break;
                                case 2:
                                    menuFont.drawString(bufferGraphics,
                                            new StringBuffer().append(texts[menuTextIds[rangeIndex][2]].toUpperCase()).append(" ")
                                            .append(((optionFlags & 1) != 0 ? texts[36] : texts[37]).toUpperCase()).toString(), 88,
                                            94 + (item - menuScroll) * 14 + 7, 3);
                                    break;
                                case 3:
                                    menuFont.drawString(bufferGraphics,
                                            new StringBuffer().append(texts[menuTextIds[rangeIndex][3]].toUpperCase()).append(" ")
                                            .append(((optionFlags & 0x40) != 0 ? texts[36] : texts[37]).toUpperCase()).toString(),
                                            88, 94 + (item - menuScroll) * 14 + 7, 3);
                                    break;
                                // Items 4 to 6 are plain labels; any later item in the five-row
                                // window draws nothing.
                                case 4:
                                case 5:
                                case 6:
                                    menuFont.drawString(bufferGraphics, texts[menuTextIds[rangeIndex][item]].toUpperCase(), 88, 94 + (item - menuScroll) * 14 + 7, 3);
                                    break;
                                default:
                                    break;
                            }
                        }
                        drawSoftkey(4, false);
                        drawSoftkey(6, true);
                    } else if (menuScreen == 6) {
                        if (menuOrigin == 0) {
                            menuBarSprite.drawFrame(bufferGraphics, 0, 0, 208, 0, 0, 0);
                        }
                        menuScroll = 0;
                        int selected;
                        // menuItem 37 is this list's first entry; a smaller menuItem is clamped to
                        // 37.
                        if ((selected = menuItem - 37) < 0) {
                            selected = 0;
                            menuItem = 37;
                        }
                        // firstLocked becomes the index of the first false entry in
                        // unlocked[0..3], or 4 if all are set. Entry k uses unlocked[k - 1], so a
                        // position past firstLocked is sent back to the first entry; e.g. with
                        // unlocked[1] false (firstLocked 1), position 3 resets menuItem to
                        // menuRanges[6][0].
                        int firstLocked = 4;
                        for (int slot = 0; slot <= 3; slot++) {
                            if (!unlocked[slot]) {
                                firstLocked = slot;
                                break;
                            }
                        }
                        if (selected > firstLocked) {
                            menuItem = menuRanges[menuScreen][0];
                            selected = 0;
                        }
                        for (int item = menuScroll; item < menuScroll + 5; item++) {
                            // Entry 0 has no unlock flag and is handled just below; entries 1..4
                            // use palette 3 when locked, whether selected or not.
                            if (menuScroll > 0 || item > 0) {
                                if (item == selected) {
                                    if (unlocked[item - 1]) {
                                        menuFont.palette = 1;
                                    } else {
                                        menuFont.palette = 3;
                                    }
                                    drawHighlight(bufferGraphics, 88, 94, 14, item - menuScroll);
                                } else if (unlocked[item - 1]) {
                                    menuFont.palette = 0;
                                } else {
                                    menuFont.palette = 3;
                                }
                            }
                            if (menuScroll == 0 && item == 0) {
                                if (selected == 0) {
                                    menuFont.palette = 1;
                                    drawHighlight(bufferGraphics, 88, 94, 14, item - menuScroll);
                                } else {
                                    menuFont.palette = 0;
                                }
                            }
                            // Labels for this list come straight from texts[125 + item], not from
                            // menuTextIds.
                            menuFont.drawString(bufferGraphics, texts[125 + item].toUpperCase(), 88, 94 + (item - menuScroll) * 14 + 7, 3);
                        }
                        bufferGraphics.setColor(0);
                        drawSoftkey(4, false);
                        drawSoftkey(6, true);
                    } else {
                        bufferGraphics.setClip(0, 0, 176, 208);
                        // Screens 3 and 6 take earlier branches, so here the test applies to 2, 4
                        // and 5; with menuOrigin 0 they also get the menu bar and softkey 4.
                        if (menuOrigin == 0 && (menuScreen == 2 || menuScreen == 4 || menuScreen == 5 || menuScreen == 3 || menuScreen == 6)) {
                            menuBarSprite.drawFrame(bufferGraphics, 0, 0, 208, 0, 0, 0);
                            drawSoftkey(4, false);
                        }
                        menuScroll = 0;
                        int selected;
                        if ((selected = menuItem - menuRanges[menuScreen][0]) > 1 && selected < menuRanges[menuScreen][1] - menuRanges[menuScreen][0] - 2) {
                            menuScroll = selected - 2;
                        } else if (selected < 2) {
                            menuScroll = 0;
                        } else {
                            menuScroll = menuRanges[menuScreen][1] - menuRanges[menuScreen][0] - 5 + 1;
                        }
                        int visibleCount;
                        // Screen 5 shows two rows, matching its 56-high panel.
                        if (menuScreen == 5) {
                            visibleCount = 2;
                        } else {
                            visibleCount = 5;
                        }
                        for (int item = menuScroll; item < menuScroll + visibleCount; item++) {
                            if (item == selected) {
                                menuFont.palette = 1;
                                drawHighlight(bufferGraphics, 88, 94, 14, item - menuScroll);
                            } else {
                                menuFont.palette = 0;
                            }
                            // In screen 4 opened with menuOrigin 0, entries whose item + 9 is in
                            // 10..13 and differs from gameType use palette 3; e.g. with gameType
                            // 12, items 1, 2 and 4 change and item 3 does not.
                            if (menuScreen == 4 && menuOrigin == 0 && item + 9 != gameType && item + 9 >= 10 && item + 9 <= 13) {
                                menuFont.palette = 3;
                            }
                            menuFont.drawString(bufferGraphics, texts[menuTextIds[menuScreen][item]].toUpperCase(), 88, 94 + (item - menuScroll) * 14 + 7, 3);
                            if (item == selected) {
                                menuFont.palette = 1;
                            } else {
                                menuFont.palette = 0;
                            }
                        }
                        bufferGraphics.setColor(0);
                        drawSoftkey(6, true);
                        // Softkey 4 is added for screen 4 whatever menuOrigin is.
                        if (menuScreen == 4) {
                            drawSoftkey(4, false);
                        }
                    }
                }
            } else {
                int offset = 0;
                drawPanel(5, 60, 166, 128);
                // Screen 15 pages start at texts[112] and screen 17 pages at texts[118].
                int textBase = 112;
                int offsetY = 0;
                switch (menuScreen) {
                    case 15:
                        textBase = 112;
                        break;
                    case 17:
                        textBase = 118;
                        break;
                    default:
                        break;
                }
                menuFont.drawTextBlock(bufferGraphics, texts[textBase + page].toUpperCase(), 88, 124, 3);
                if (page != 0) {
                    arrowSprite.drawFrame(bufferGraphics, 0, 7, 163, 0, 0, 0);
                }
                // Screen 15 reads pageCounts[4] and screen 17 reads pageCounts[6].
                if (page != pageCounts[menuScreen - 11] - 1) {
                    arrowSprite.drawFrame(bufferGraphics, 1, 169, 163, 0, 0, 0);
                }
                drawSoftkey(4, false);
            }
            // Key fields are cleared after drawing any screen other than 1.
            heldKey = 0;
            pressedKey = 0;
        }
        Profiler.end(9);
    }

    /**
     * Draws the game's background frame gameType - 10 over the theme colour, e.g. gameType 12 uses
     * frame 2; it keeps the current clip, which drawColumn uses to repaint only a card-sized
     * rectangle.
     */
    public static final void drawGameBackground() {
        bufferGraphics.setColor(themeColors[themeIndex]);
        bufferGraphics.fillRect(0, 0, 176, 208);
        gameBackgroundSprite.drawFrame(bufferGraphics, gameType - 10, 80, 80, 0, 0, 0);
    }

    /**
     * Builds one frame: background, changed piles, cursor and tutorial hint go into the buffer,
     * which is copied to the screen; the clock and status bar are drawn after the copy by their
     * own methods.
     */
    public static final void drawGame() {
        // The cached backgroundImage is reused unless a background repaint was requested or a full
        // redraw is due.
        if (backgroundDirty != 1 && !fullRedraw) {
            bufferGraphics.setClip(0, 0, 176, 208);
            bufferGraphics.drawImage(backgroundImage, 0, 0, 20);
        } else {
            bufferGraphics.setClip(0, 0, 176, 208);
            drawGameBackground();
            backgroundDirty = 0;
        }
        if (fullRedraw) {
            // gameType 13 draws its columns with drawColumn plus a waste pile and no foundations;
            // other types use tableau columns and four foundations.
            if (gameType == 13) {
                for (int column = 0; column < columnCount; column++) {
                    drawColumn(column);
                }
                drawWastePile();
            } else {
                for (int column = 0; column < columnCount; column++) {
                    drawTableauColumn(column);
                }
                for (int slot = 0; slot < 4; slot++) {
                    drawFoundation(slot);
                }
            }
            // gameType 12 gets four free cells in place of the stock.
            if (gameType != 12) {
                drawStock();
            } else {
                for (int slot = 0; slot < 4; slot++) {
                    drawFreeCell(slot);
                }
            }
            fullRedraw = false;
        } else if (dirtyElement != -1) {
            // Redraw only the element marked as changed
            if (dirtyElement < columnCount) {
                if (gameType == 13) {
                    drawColumn((int) dirtyElement);
                } else {
                    drawTableauColumn((int) dirtyElement);
                }
            } else if (dirtyElement >= 8 && dirtyElement < 72) {
                drawFoundation(dirtyElement >> 4);
            } else if (dirtyElement == 72) {
                drawStock();
            } else if (dirtyElement == 80) {
                drawWastePile();
            } else if (dirtyElement >= 74) {
                drawFreeCell(dirtyElement - 74);
            }
            // Cleared so the next frame redraws nothing unless another element is marked.
            dirtyElement = -1;
        }
        // The cursor is skipped in tutorial mode and in states 25, 3 and 42; state 33 selects
        // cursor style 1.
        if (cursorVisible == 1 && gameState != 25 && gameState != 3 && gameState != 42 && !tutorialMode) {
            drawCursor(gameState == 33 ? 1 : 0);
        }
        if (tutorialMode && hintDirty) {
            // The clip limits hint drawing to the strip from y 143 to 186.
            bufferGraphics.setClip(0, 143, 176, 44);
            hintBoxSprite.drawFrame(bufferGraphics, 0, 88, 143, 0, 0, 0);
            if (hintCount > 0 && hints[hintIndex][1] != -1) {
                int lift = 0;
                // Hint type 3 lifts the text 4 pixels to make room for texts[45] at y 183.
                if (hints[hintIndex][0] == 3) {
                    lift = 4;
                    smallFont.drawString(bufferGraphics, texts[45], 88, 183, 33);
                }
                hintFont.drawTextBlock(bufferGraphics, hintTexts[hints[hintIndex][1]], 88, 165 - lift, 3);
            }
            hintDirty = false;
            bufferGraphics.setClip(0, 0, 176, 208);
        }
        // Icon frame 5 is drawn in the bottom-right corner on every frame.
        iconSprite.drawFrame(bufferGraphics, 5, 172, 202, 0, 0, 0);
        screenGraphics.drawImage(bufferImage, 0, 0, 20);
        // The clock appears only outside tutorial mode and when optionFlags mask 1 is set.
        if (!tutorialMode && (optionFlags & 1) != 0) {
            drawClock();
        }
        if (gameState != 25) {
            drawStatusBar();
        }
    }

    /**
     * Columns are laid out diagonally: card k of column c sits at x = 78 + 12c - 12k and y =
     * columnTopY + 12c + 12k, e.g. column 2 card 1 at (90, columnTopY + 36).
     */
    public static final void drawColumn(int column) {
        int x = 78 + column * 12;
        int y = columnTopY + column * 12;
        if (drawTopCardOnly) {
            // Requires at least one card in the column, because top is used as an index.
            int top = columnSizes[column] - 1;
            drawCard((byte) (columns[column][top][1] - 1), x - top * 12, y + top * 12, (columns[column][top][0] & 4) != 0);
            drawTopCardOnly = false;
            return;
        }
        if (redrawMovedCard) {
            // Clear the area of the removed card, then redraw the cards overlapping it
            int top = columnSizes[column] - 1;
            // The cleared rectangle is where card top + 1, the card just removed, sat; e.g. column
            // 3 left with 2 cards gives top 1 and a clip at (90, columnTopY + 60).
            int clipX = x - (top + 1) * 12;
            int clipY = y + (top + 1) * 12;
            int clipWidth = cardWidth;
            int clipHeight = cardHeight;
            bufferGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
            drawGameBackground();
            // Shifting column, x and y by one column step moves to the left neighbour and back,
            // keeping the layout formula valid for each drawCard call.
            column--;
            x -= 12;
            y -= 12;
            // The left neighbour's card at the same depth overlaps the cleared area; it is drawn
            // only if that column exists and holds a card at depth top.
            if (column >= 0 && top >= 0 && columnSizes[column] - 1 >= top) {
                drawCard((byte) (columns[column][top][1] - 1), x - top * 12, y + top * 12, (columns[column][top][0] & 4) != 0);
            }
            column++;
            x += 12;
            y += 12;
            // The column's own new top card is drawn only if the column is not empty (top >= 0).
            if (top >= 0) {
                drawCard((byte) (columns[column][top][1] - 1), x - top * 12, y + top * 12, (columns[column][top][0] & 4) != 0);
            }
            column--;
            x -= 12;
            y -= 12;
            // Last comes the neighbour's card one deeper, which overlaps the cleared area from the
            // left and is drawn over the others.
            top++;
            if (column >= 0 && columnSizes[column] - 1 >= top) {
                drawCard((byte) (columns[column][top][1] - 1), x - top * 12, y + top * 12, (columns[column][top][0] & 4) != 0);
            }
            // Cleared so the next call for this column does a normal draw.
            redrawMovedCard = false;
            return;
        }
        // Cards are drawn from the bottom up, so each later card overlaps the one before it.
        for (int card = 0; card < columnSizes[column]; card++) {
            drawCard((byte) (columns[column][card][1] - 1), x - card * 12, y + card * 12, (columns[column][card][0] & 4) != 0);
        }
    }
}
