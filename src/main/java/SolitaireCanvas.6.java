/*
 * Draws the menu, help and board screens of a 176×220 card game onto `canvasGraphics`, with all
 * state held in static fields shared with the rest of the game. `drawScreen2` picks a screen from
 * `hintStep`. It maps the absolute `cursorPosition` into a menu through `animRanges` and scrolls a
 * five-row window over the entries. `renderFrame` repaints the board fully when `loadingDone` or
 * `clearRequest` asks for it, or else only the slot named in `highlightSlot`, and then adds
 * overlays. `drawStack` draws one diagonal stack, with `boardChanged` and `levelComplete` as
 * one-shot flags for partial redraws. Each request flag is reset once it has been served, so every
 * request is painted only once.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Every member is static, so the drawing methods are called without an instance and read state
 * that other code sets.
 */
public final class SolitaireCanvas extends GameCanvas implements Runnable {
	/**
	 * Index of the first visible row in the scrolling lists of screens 0 and 3.
	 */
	public static int cameraY2 = 0;
	/**
	 * Cursor position relative to the first entry of menu 0, used to place the scroll window.
	 */
	public static int menuCursor = 0;
	public static boolean loadingDone;
	public static byte difficulty2;
	public static byte gameOvStatus;
	// background colour per difficulty
	public static int[] scoreThresholds = { 0x029E00, 0x9E0000, 0x9E8100,
			0x00379E };
	public static SpriteSheet keyHelpSprite;
	public static boolean noobMode;
	public static boolean gameOver;
	public static boolean isBusy;
	public static boolean tmpBool;
	public static boolean boardChanged;
	public static boolean levelComplete;
	public static SpriteSheet fontImage;
	public static SpriteSheet fontSmall;
	public static SpriteSheet dialogFont;
	public static SpriteSheet textSprite;
	public static SpriteSheet contentsSprite;
	public static SpriteSheet titleFont;
	public static SpriteSheet contentSprite;
	public static SpriteSheet charSprite;
	public static SpriteSheet animator;
	public static SpriteSheet backSprites;
	public static SpriteSheet spareSprite;
	public static Animation loadingMenu;
	public static Animation secondaryAnimation;
	public static String[] labels;
	public static String[] dialogTexts;
	public static byte gameMode;
	public static Image backBuffer;
	public static Image backdropImage;
	public static Graphics canvasGraphics;
	public static Graphics bufferGraphics;
	public static int scrollOffset;
	public static int animFrame;
	/**
	 * Page counts for the multi-page help screens, indexed by `hintStep - 11`; the right arrow is
	 * hidden when `lastKey` reaches count - 1, e.g. `hintStep` 12 gives 4 pages, so the arrow is
	 * hidden at `lastKey` 3.
	 */
	public static int[] frameCounts = { 5, 4, 4, 4, 3, 3, 2, 2 };
	public static boolean[] bonusUnlocked;
	/**
	 * Indexed by `difficulty2` and compared with `cursorPosition` on screen 1 to decide whether
	 * the shown entry blinks.
	 */
	public static int[] difficultyLevels = { 10, 11, 12, 9 };
	public static byte difficulty;
	/**
	 * First and last `cursorPosition` of each menu, indexed by menu id; the entry count is last -
	 * first + 1, e.g. menu 0 spans 0..8, so it has nine entries.
	 */
	public static byte[][] animRanges = { { 0, 8 }, { 9, 12 }, { 13, 18 },
			{ 19, 24 }, { 25, 33 }, { 34, 35 }, { 36, 40 }, { 41, 45 } };
	public static byte screenState;
	public static byte cursorPosition;
	public static byte currentRow;
	public static byte dialogCount;
	public static byte[][] actionTable;
	/**
	 * Number of cards in each column of `tableau`; the top card sits at count - 1.
	 */
	public static byte[] cardCounts;
	/**
	 * Indexed `[column][card][field]`: field 1 holds the card id plus one, and bit 4 of field 0 is
	 * passed as the flag argument of `loadCard`.
	 */
	public static byte[][][] tableau;
	public static byte columnCount;
	public static int frameCounter;
	/**
	 * Slot to repaint on the next `renderFrame`, or -1 for none; see `renderFrame` for how its
	 * values map to board areas.
	 */
	public static byte highlightSlot;
	/**
	 * When 1, the next `renderFrame` clears the whole background instead of drawing the backdrop,
	 * then resets it to 0.
	 */
	public static byte clearRequest;
	public static byte chainLen;
	public static boolean dialogDirty;
	public static byte ammo;
	public static int cursorY2;
	public static int boardOffset;
	/**
	 * Shown on screen 18 after `labels[34]`, followed by "$".
	 */
	public static int score = 100;
	public static byte dialogState;
	public static byte redrawNeeded;
	public static byte optionFlags;
	public static byte hintStep;
	public static byte lastKey;
	public static byte inputMode = -1;
	public static int cardWidth;
	public static int cardHeight;
	public static int baseX;
	public static int boardWidth;
	public static byte buffer[];
	public static int[] stepDirections = { -1, -1, -1, -1, 1, 1 };
	public static final byte erozShader[] = { 75, 110 };
	/**
	 * Screen 18 shows four consecutive entries starting at `scrollOffset`, so an offset of 12
	 * reaches the last index, 15.
	 */
	public static String[] dialogLines = new String[16];

	/**
	 * Draws the current menu or info screen selected by `hintStep`, then clears `redrawNeeded` and
	 * `dialogState` to mark it as drawn.
	 */
	public static final void drawScreen2() {
		// Screen 1 paints its own full background and returns early, so the reset at the end of
		// the method never runs for it; it resets the flags only once the loading animation has
		// finished.
		if (hintStep == 1) {
			canvasGraphics.setClip(0, 0, 176, 220);
			canvasGraphics.setColor(0);

			if (noobMode)
				canvasGraphics.setColor(0x072700);
			else
				canvasGraphics.setColor(0x220050);

			canvasGraphics.fillRect(0, 0, 176, 220);

			// Until `loadingMenu` finishes, only the animation is drawn; after that, the page for
			// the entry under the cursor is drawn.
			if (!loadingMenu.isFinished()) {
				loadingMenu.draw(canvasGraphics);
			} else {
				// This page expects `cursorPosition` to be at least 9; `cursorPosition - 9` then
				// selects the palette, the frames and the labels at 143+ and 164+.
				titleFont.palette = cursorPosition - 9;
				titleFont.drawFramePart(canvasGraphics, 0, 2, 82, 25, 0, 0, 0);

				titleFont.drawFrame(canvasGraphics, 3 + cursorPosition - 9,
						19, 25, 0, 0, 0);

				fontImage.palette = 0;
				fontImage.drawString(canvasGraphics,
						labels[143 + cursorPosition - 9].toUpperCase(),
						88, 142, Graphics.TOP | Graphics.HCENTER);

				redrawNeeded = 0;
				dialogState = 0;
				// centred horizontally using the frame width
				contentSprite.drawFrame(canvasGraphics, cursorPosition - 9,
						((176 - contentSprite.frameData[(cursorPosition - 9 << 2) + 2]) & 0xff) >> 1, 105,
						0, 0, 0);

				// The title blinks only when the shown entry matches the chosen difficulty, option
				// bit 8 is set and `noobMode` is off: `frameCounter % 6` values 3..5 show
				// `labels[70]` in palette 5, and 0..2 show `labels[168]`.
				if (difficultyLevels[difficulty2] == cursorPosition
						&& (optionFlags & 8) != 0 && !noobMode) {
					if ((frameCounter % 6) >= 3) {
						fontImage.palette = 5;
						fontImage.drawString(canvasGraphics, labels[70].toUpperCase(),
								88, 10, Graphics.TOP | Graphics.HCENTER);
					} else
						fontImage.drawString(canvasGraphics, labels[168].toUpperCase(),
								88, 10, Graphics.TOP | Graphics.HCENTER);
				} else {
					fontImage.drawString(canvasGraphics, labels[168].toUpperCase(), 88,
							10, Graphics.TOP | Graphics.HCENTER);
				}

				canvasGraphics.setColor(0x52A5FF);

				// These lines trace a frame with cut corners from (18,145) to (157,191) and leave
				// a gap on the top edge between x 43 and 132, where the label drawn at y 142 sits.
				canvasGraphics.drawLine(43, 145, 23, 145);
				canvasGraphics.drawLine(23, 145, 18, 150);
				canvasGraphics.drawLine(18, 150, 18, 186);
				canvasGraphics.drawLine(18, 186, 23, 191);
				canvasGraphics.drawLine(23, 191, 152, 191);
				canvasGraphics.drawLine(152, 191, 157, 186);
				canvasGraphics.drawLine(157, 186, 157, 150);
				canvasGraphics.drawLine(157, 150, 152, 145);
				canvasGraphics.drawLine(152, 145, 132, 145);

				fontImage.palette = 2;
				fontImage.drawString(canvasGraphics,
						labels[164 + cursorPosition - 9].toUpperCase(),
						88, 171, Graphics.VCENTER | Graphics.HCENTER);
			}

			// Frames 0 and 1 sit at the left and right edges; on this page they are always drawn.
			contentsSprite.drawFrame(canvasGraphics, 0, 4, 105, 0, 0, 0);
			contentsSprite.drawFrame(canvasGraphics, 1, 151, 105, 0, 0, 0);

			textSprite.drawFrame(canvasGraphics, 4, 4, 206, 0, 0, 0);
			drawString(labels[14].toUpperCase(), 151, 212);

			return;
		}

		canvasGraphics.setClip(0, 0, 176, 220);

		// Both branches draw the backdrop; outside `inputMode` 1, screens 0 to 6 add a gradient
		// panel and all other screens add the footer sprite.
		if (inputMode == 1) {
			canvasGraphics.drawImage(backdropImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		} else {
			canvasGraphics.drawImage(backdropImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			if (hintStep != 0 && hintStep != 4 && hintStep != 3
					&& hintStep != 6 && hintStep != 2 && hintStep != 5) {
				backSprites.drawFrame(canvasGraphics, 0, 88, 203, 0, 0, 0);
			} else {
				drawGradientPanel(40, 50, 95, 105);
			}
		}

		canvasGraphics.setColor(0xffffff);

		// `j` ends at 4, so the score line lands at y 111 + 36 + 17 = 164; the down arrow is
		// hidden at the last offset, 12, and the up arrow at offset 0.
		if (hintStep == 18) {
			drawGradientPanel(10, 66, 155, 124);
			contentSprite.drawFrame(canvasGraphics, scrollOffset >> 2,
					((176 - contentSprite.frameData[(scrollOffset >> 2 << 2) + 2]) & 0xff) >> 1, 86, 0,
					0, 0);
			int j;
			for (j = 0; j < 4; j++)
				fontImage.drawString(canvasGraphics, dialogLines[scrollOffset + j], 88,
						111 + j * 9, Graphics.TOP | Graphics.HCENTER);

			fontImage.drawString(canvasGraphics, labels[34].toUpperCase() + score + "$",
					88, 111 + j * 9 + 17, Graphics.TOP | Graphics.HCENTER);

			if (scrollOffset != 12) {
				textSprite.drawFrame(canvasGraphics, 3, 83, 150, 0, 0, 0);
			}
			if (scrollOffset != 0) {
				textSprite.drawFrame(canvasGraphics, 2, 83, 79, 0, 0, 0);
			}

			textSprite.drawFrame(canvasGraphics, 4, 4, 206, 0, 0, 0);

		} else if (hintStep == 8) {
			drawGradientPanel(7, 59, 161, 145);

			fontImage.drawWrappedString(canvasGraphics,
					labels[120 + lastKey].toUpperCase(),
					88, 131,
					Graphics.VCENTER | Graphics.HCENTER);

			if (lastKey != 0) {
				contentsSprite.drawFrame(canvasGraphics, 0, 10, 179, 0, 0, 0);
			}
			if (lastKey != 5) {
				contentsSprite.drawFrame(canvasGraphics, 1, 145, 179, 0, 0, 0);
			}

			textSprite.drawFrame(canvasGraphics, 4, 4, 206, 0, 0, 0);

		} else if (hintStep == 10) {
			canvasGraphics.setClip(0, 0, 176, 220);
			// the key help sprite is loaded only for this screen and released again
			if (keyHelpSprite == null) {
				keyHelpSprite = new SpriteSheet();
				keyHelpSprite.load("/Resources/keys", true, false);
			}
			canvasGraphics.setColor(0x080C25);
			canvasGraphics.fillRect(0, 0, 176, 220);
			keyHelpSprite.drawFrame(canvasGraphics, 0, 92, 80, 0, 0, 0);
			keyHelpSprite.drawFrame(canvasGraphics, 1, 85, 80, 0, 0, 0);

			// Because the field is cleared right after drawing, every redraw of this screen loads
			// the resource again.
			keyHelpSprite = null;
			textSprite.drawFrame(canvasGraphics, 4, 4, 206, 0, 0, 0);

		} else if (hintStep == 16) {
			drawGradientPanel(7, 69, 161, 135);

			// Line spacing is widened by 3 for this text and restored after drawing, so other
			// screens keep the normal spacing.
			int baseline = fontImage.getLineSpacing();
			fontImage.setLineSpacing(baseline + 3);
			int index = 99;
			// This branch runs only for `hintStep` 16, so `index` always ends up as 140.
			switch (hintStep) {

			case 10:
				index = 99;
				break;
			case 16:
				index = 140;
				break;
			default:
				break;
			}

			fontImage.drawWrappedString(canvasGraphics,
					labels[index].toUpperCase(),
					88, 135,
					Graphics.VCENTER | Graphics.HCENTER);

			fontImage.setLineSpacing(baseline);
			textSprite.drawFrame(canvasGraphics, 4, 4, 206, 0, 0, 0);

		} else if (hintStep == 15 || hintStep == 17) {
			drawGradientPanel(7, 49, 161, 155);

			// Screen 15 uses labels from 132 and has 3 pages (`frameCounts[4]`); screen 17 uses
			// labels from 141 and has 2 pages (`frameCounts[6]`).
			int index = 132;
			switch (hintStep) {

			case 15:
				index = 132;
				break;
			case 17:
				index = 141;
				break;
			default:
				break;
			}

			fontImage.drawWrappedString(canvasGraphics,
					labels[index + lastKey].toUpperCase(),
					88, 125,
					Graphics.VCENTER | Graphics.HCENTER);

			if (lastKey != 0) {
				contentsSprite.drawFrame(canvasGraphics, 0, 10, 179, 0, 0, 0);
			}
			if (lastKey != frameCounts[hintStep - 11] - 1) {
				contentsSprite.drawFrame(canvasGraphics, 1, 145, 179, 0, 0, 0);
			}

			textSprite.drawFrame(canvasGraphics, 4, 4, 206, 0, 0, 0);

		} else if (hintStep >= 11 && hintStep <= 14) {
			drawGradientPanel(7, 79, 161, 125);

			// Each base follows the previous base plus its page count from `frameCounts`: 82 + 5 =
			// 87, 87 + 4 = 91, 91 + 4 = 95.
			int base = 82;
			switch (hintStep) {

			case 11:
				base = 82;
				break;
			case 12:
				base = 87;
				break;
			case 13:
				base = 91;
				break;
			case 14:
				base = 95;
				break;
			default:
				break;
			}

			fontImage.drawWrappedString(canvasGraphics,
					labels[base + lastKey].toUpperCase(),
					88, 139,
					Graphics.VCENTER | Graphics.HCENTER);

			if (lastKey != 0) {
				contentsSprite.drawFrame(canvasGraphics, 0, 10, 179, 0, 0, 0);
			}
			if (lastKey != frameCounts[hintStep - 11] - 1) {
				contentsSprite.drawFrame(canvasGraphics, 1, 145, 179, 0, 0, 0);
			}

			textSprite.drawFrame(canvasGraphics, 4, 4, 206, 0, 0, 0);

		} else if (hintStep == 0) {
			// The window shows five rows and keeps the cursor on the third row when it can; with
			// menu 0 (nine entries), cursor 4 shows rows 2..6, cursor 7 fails 7 < 6 and shows rows
			// 4..8, and cursor 1 shows rows 0..4.
			menuCursor = cursorPosition - animRanges[hintStep][0];
			// keep the cursor inside the five visible rows
			if (menuCursor > 1
					&& menuCursor < animRanges[hintStep][1] - animRanges[hintStep][0] - 2) {
				cameraY2 = menuCursor - 2;
			} else if (menuCursor < 2) {
				cameraY2 = 0;
			} else {
				cameraY2 = animRanges[hintStep][1] - animRanges[hintStep][0] - 5 + 1;
			}

			for (int i = cameraY2; i < cameraY2 + 5; i++) {
				if (i == menuCursor) {
					fontImage.palette = 3;
					drawCursor(canvasGraphics, 88, 100, 13, i);
				} else {
					fontImage.palette = 2;
				}

				// The label for each row is found through the `menuLabelIds` row of this menu.
				fontImage.drawString(canvasGraphics,
						labels[menuLabelIds[hintStep][i]].toUpperCase(),
						88, 100 + (i - cameraY2) * 13,
						Graphics.TOP | Graphics.HCENTER);
			}

			if (inputMode == 1) {
				drawString(labels[14].toUpperCase(), 151, 212);
			} else {
				drawString(labels[14].toUpperCase(), 151, 212);
			}

		} else if (hintStep == 3) {
			// With `inputMode` 0, the layout of menu 7 (entries 41..45) is used instead, starting
			// at y 74 with the selection capped at 4. With menu 3 (six entries), selected 5 gives
			// a first row of 24 - 19 - 5 + 1 = 1.
			fontImage.palette = 3;
			if (inputMode == 0) {
				backSprites.drawFrame(canvasGraphics, 0, 88, 203, 0, 0, 0);
			}
			int base = 100;
			byte menuId = hintStep;
			cameraY2 = 0;
			int selected = cursorPosition - animRanges[hintStep][0];
			if (inputMode == 0) {
				base = 74;
				menuId = 7;
				if (selected > 3) {
					selected = 4;
				}
			}

			if (selected > 1
					&& selected < animRanges[menuId][1] - animRanges[menuId][0] - 2) {
				cameraY2 = selected - 2;
			} else if (selected < 2) {
				cameraY2 = 0;
			} else {
				cameraY2 = animRanges[menuId][1] - animRanges[menuId][0] - 5 + 1;
			}

			for (int i = cameraY2; i < cameraY2 + 5; i++) {
				if (i == selected) {
					fontImage.palette = 3;
					drawCursor(canvasGraphics, 88, base, 13, i);
				} else {
					fontImage.palette = 2;
				}

				// the first four entries are toggles showing their on/off state
				switch (i) {
				// Rows 0 to 3 test option bits 0x10, 2, 1 and 0x40; a set bit appends `labels[37]`
				// and a clear bit appends `labels[38]`. Bit 1 also turns on the `drawScreen`
				// overlay in `renderFrame`.
				case 0:
					fontImage.drawString(canvasGraphics,
							labels[menuLabelIds[menuId][0]].toUpperCase()
									+ ((optionFlags & 0x10) != 0 ? labels[37] : labels[38]).toUpperCase(),
							88, base + (i - cameraY2) * 13,
							Graphics.TOP | Graphics.HCENTER);
					break;
				case 1:
					fontImage.drawString(canvasGraphics,
							labels[menuLabelIds[menuId][1]].toUpperCase()
									+ ((optionFlags & 2) != 0 ? labels[37] : labels[38]).toUpperCase(),
							88, base + (i - cameraY2) * 13,
							Graphics.TOP | Graphics.HCENTER);
					break;
				case 2:
					fontImage.drawString(canvasGraphics,
							labels[menuLabelIds[menuId][2]].toUpperCase()
									+ ((optionFlags & 1) != 0 ? labels[37] : labels[38]).toUpperCase(),
							88, base + (i - cameraY2) * 13,
							Graphics.TOP | Graphics.HCENTER);
					break;
				case 3:
					fontImage.drawString(canvasGraphics,
							labels[menuLabelIds[menuId][3]].toUpperCase()
									+ ((optionFlags & 0x40) != 0 ? labels[37] : labels[38]).toUpperCase(),
							88, base + (i - cameraY2) * 13,
							Graphics.TOP | Graphics.HCENTER);
					break;
				case 4:
				case 5:
				case 6:
					fontImage.drawString(canvasGraphics,
							labels[menuLabelIds[menuId][i]].toUpperCase(),
							88, base + (i - cameraY2) * 13,
							Graphics.TOP | Graphics.HCENTER);
					break;
				default:
					break;
				}
			}

			drawString(labels[14].toUpperCase(), 151, 212);
			textSprite.drawFrame(canvasGraphics, 4, 4, 206, 0, 0, 0);

		} else if (hintStep == 6) {
			if (inputMode == 0) {
				backSprites.drawFrame(canvasGraphics, 0, 88, 203, 0, 0, 0);
			}
			int base = 100;
			if (inputMode == 0) {
				base = 74;
			}
			int selected;
			// The bonus menu covers `cursorPosition` 36..40; a position below that is pulled back
			// to 36.
			if ((selected = cursorPosition - 36) < 0) {
				selected = 0;
				cursorPosition = 36;
			}
			// first bonus entry that is still locked
			int firstLocked = 4;
			// `firstLocked` is the index of the first false entry in `bonusUnlocked[0..3]`, or 4
			// when all four are unlocked.
			for (int i = 0; i <= 3; i++) {
				if (!bonusUnlocked[i]) {
					firstLocked = i;
					break;
				}
			}
			// Rows 0 to `firstLocked` are selectable. Stepping past them wraps to row 0, while
			// wrapping up onto row 4 lands on `firstLocked`. For example, with only
			// `bonusUnlocked[0]` set, `firstLocked` is 1: moving to 2 returns to 0, and moving to
			// 4 lands on 1.
			if (selected > firstLocked) {
				if (selected == 4 && firstLocked != 3) {
					selected = firstLocked;
					cursorPosition = (byte) (animRanges[hintStep][0] + firstLocked);
				} else {
					selected = 0;
					cursorPosition = animRanges[hintStep][0];
				}
			}

			int first;
			// `cursorPosition - 36` equals `selected` by this point, so the first test cannot pass
			// and `first` is always 0; all five rows stay visible.
			if (selected > 1 && selected < cursorPosition - 36 - 1) {
				first = selected - 2;
			} else if (selected < 2) {
				first = 0;
			} else {
				first = 0;
			}

			for (int i = first; i < first + 5; i++) {
				// Row i (for i ≥ 1) reflects `bonusUnlocked[i - 1]`: palette 1 when locked, 2 when
				// unlocked, and 3 when it is selected and unlocked.
				if (first > 0 || i > 0) {
					if (i == selected) {
						if (bonusUnlocked[i - 1]) {
							fontImage.palette = 3;
						} else {
							fontImage.palette = 1;
						}
						drawCursor(canvasGraphics, 88, base, 13, i);
					} else if (bonusUnlocked[i - 1]) {
						fontImage.palette = 2;
					} else {
						fontImage.palette = 1;
					}
				}
				// Row 0 does not depend on any unlock flag and is coloured only by whether it is
				// selected.
				if (first == 0 && i == 0) {
					if (selected == 0) {
						fontImage.palette = 3;
						drawCursor(canvasGraphics, 88, base, 13, i);
					} else {
						fontImage.palette = 2;
					}
				}

				fontImage.drawString(canvasGraphics,
						labels[148 + i].toUpperCase(),
						88, base + (i - first) * 13,
						Graphics.TOP | Graphics.HCENTER);
			}

			drawString(labels[14].toUpperCase(), 151, 212);
			textSprite.drawFrame(canvasGraphics, 4, 4, 206, 0, 0, 0);

		} else {

			canvasGraphics.setClip(0, 0, 176, 220);
			// Remaining menus use a five-row window, or two rows shifted down 22 pixels in
			// `noobMode`; the end case subtracts `visLen`. For menu 2 (entries 13..18) with five
			// rows, selected 5 gives a first row of 18 - 13 - 5 + 1 = 1.
			if (inputMode == 0
					&& (hintStep == 2 || hintStep == 4 || hintStep == 5
							|| hintStep == 3 || hintStep == 6)) {
				backSprites.drawFrame(canvasGraphics, 0, 88, 203, 0, 0, 0);
				textSprite.drawFrame(canvasGraphics, 4, 4, 206, 0, 0, 0);
			}

			int visLen = 5;
			int base = 100;

			if (inputMode == 0) {
				base = 74;
			}

			if (noobMode) {
				base += 22;
				visLen = 2;
			}

			int selected;
			int first;
			if ((selected = cursorPosition - animRanges[hintStep][0]) > 1
					&& selected < animRanges[hintStep][1]
							- animRanges[hintStep][0] - 2) {
				first = selected - 2;
			} else if (selected < 2) {
				first = 0;
			} else {
				first = animRanges[hintStep][1]
						- animRanges[hintStep][0] - visLen + 1;
			}

			for (int i = first; i < first + visLen; i++) {
				if (i == selected) {
					fontImage.palette = 3;
					// Unlike the other screens, the row argument here is relative to the window,
					// with an extra offset of 1 for screen 5 and of 3 outside `inputMode` 0.
					if (inputMode == 0) {
						if (hintStep == 5) {
							drawCursor(canvasGraphics, 88, base, 13, i - first + 1);
						} else {
							drawCursor(canvasGraphics, 88, base, 13, i - first);
						}
					} else {
						drawCursor(canvasGraphics, 88, base, 13, i - first + 3);
					}
				} else if (inputMode == 0 && hintStep == 4) {
					// entries that do not apply to the current game mode are greyed out
					switch (gameMode - 9) {
					case 0:
						switch (i) {
						case 2:
						case 3:
						case 4:
							fontImage.palette = 1;
							break;
						default:
							fontImage.palette = 0;
							break;
						}
						break;
					case 1:
						switch (i) {
						case 1:
						case 3:
						case 4:
							fontImage.palette = 1;
							break;
						default:
							fontImage.palette = 0;
							break;
						}
						break;
					case 2:
						switch (i) {
						case 1:
						case 2:
						case 4:
							fontImage.palette = 1;
							break;
						default:
							fontImage.palette = 0;
							break;
						}
						break;
					case 3:
						switch (i) {
						case 1:
						case 2:
						case 3:
							fontImage.palette = 1;
							break;
						default:
							fontImage.palette = 0;
							break;
						}
						break;
					default:
						break;
					}
				} else {
					fontImage.palette = 2;
				}

				fontImage.drawString(canvasGraphics,
						labels[menuLabelIds[hintStep][i]].toUpperCase(),
						88, base + (i - first) * 13,
						Graphics.TOP | Graphics.HCENTER);

			}

			drawString(labels[14].toUpperCase(), 151, 212);
			if (hintStep == 4) {
				textSprite.drawFrame(canvasGraphics, 4, 4, 206, 0, 0, 0);
			}

		}

		redrawNeeded = 0;
		dialogState = 0;
	}

	/**
	 * Fills the given rectangle with the difficulty colour; the sprite for `gameMode - 9` is
	 * always drawn at (80,80), so only the current clip limits how much of it appears.
	 */
	public static final void clearBackgroundRect(int x, int y, int w, int h) {
		canvasGraphics.setColor(scoreThresholds[difficulty2]);
		canvasGraphics.fillRect(x, y, w, h);

		animator.drawFrame(canvasGraphics, gameMode - 9, 80, 80, 0, 0, 0);
	}

	/**
	 * Same as the rectangle version but over the whole screen; callers set a clip first to refresh
	 * only part of it, as `drawStack` does.
	 */
	public static final void clearBackground() {
		canvasGraphics.setColor(scoreThresholds[difficulty2]);
		canvasGraphics.fillRect(0, 0, 176, 220);

		animator.drawFrame(canvasGraphics, gameMode - 9, 80, 80, 0, 0, 0);

	}

	public static final void renderFrame() {
		// The backdrop is drawn only when neither a full repaint (`loadingDone`) nor
		// `clearRequest` 1 is pending; otherwise the background is cleared and `clearRequest` is
		// consumed.
		if (clearRequest != 1 && !loadingDone) {
			canvasGraphics.setClip(0, 0, 176, 220);
			canvasGraphics.drawImage(backdropImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		} else {
			canvasGraphics.setClip(0, 0, 176, 220);
			clearBackground();
			clearRequest = 0;
		}

		if (loadingDone) {
			// `gameMode` 12 lays cards out as diagonal stacks with a discard top, while other
			// modes use columns plus four reserves; `gameMode` 11 shows four foundations instead
			// of the waste row.
			if (gameMode == 12) {
				for (int i = 0; i < columnCount; i++)
					drawStack(i);

				paintDiscardTop();
			} else {
				for (int i = 0; i < columnCount; i++)
					paintColumn(i);

				for (int i = 0; i < 4; i++)
					paintReserve(i);
			}

			if (gameMode != 11)
				paintWasteRow();
			else
				for (int i = 0; i < 4; i++)
					paintFoundation(i);

			loadingDone = false;
		} else if (highlightSlot != -1) {
			// repaint only the slot that changed
			if (highlightSlot < columnCount) {
				if (gameMode == 12)
					drawStack((int) highlightSlot);
				else
					paintColumn((int) highlightSlot);
			} else if (highlightSlot >= 8 && highlightSlot < 72) {
				paintReserve(highlightSlot >> 4);
			} else if (highlightSlot == 72) {
				paintWasteRow();
			} else if (highlightSlot == 80) {
				paintDiscardTop();
			} else if (highlightSlot >= 74) {
				paintFoundation(highlightSlot - 74);
			}

			highlightSlot = -1;
		}

		// Coins are drawn with argument 3 in `screenState` 33 and 0 otherwise, but never in state
		// 25 or in `noobMode`.
		if (chainLen == 1 && screenState != 25 && !noobMode)

			drawCoins(screenState == 33 ? 3 : 0);

		// The dialog strip at y 155..198 is redrawn only when `dialogDirty` is set. An
		// `actionTable` row holds a type in [0] and a `dialogTexts` index in [1], where -1 means
		// no text. Type 3 adds `labels[52]` below the text and raises the text by 4 pixels.
		if (noobMode && dialogDirty) {

			canvasGraphics.setClip(0, 155, 176, 44);
			charSprite.drawFrame(canvasGraphics, 0, 88, 155, 0, 0, 0);

			if (dialogCount > 0 && actionTable[currentRow][1] != -1) {
				if (actionTable[currentRow][0] == 3) {
					fontSmall.drawString(canvasGraphics, labels[52], 88, 190, Graphics.TOP | Graphics.HCENTER);
					dialogFont.drawWrappedString(canvasGraphics,
							dialogTexts[actionTable[currentRow][1]],
							88, 175, Graphics.VCENTER | Graphics.HCENTER);
				} else {
					dialogFont.drawWrappedString(canvasGraphics,
							dialogTexts[actionTable[currentRow][1]],
							88, 179, Graphics.VCENTER | Graphics.HCENTER);
				}
			}
			dialogDirty = false;

		}

		canvasGraphics.setClip(0, 0, 176, 220);
		// The full clip is restored before `backBuffer` is copied through `bufferGraphics`.
		bufferGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);

		canvasGraphics.setClip(0, 0, 176, 220);

		textSprite.drawFrame(canvasGraphics, 5, 163, 207, 0, 0, 0);

		if (!noobMode && (optionFlags & 1) != 0) {
			drawScreen();
		}

		// The footer with `labels[56]` appears when `ammo` is 1 and `gameOver` is set, when `ammo`
		// is 0 and `isBusy` is set, or in `screenState` 41.
		if ((ammo == 1 && gameOver)
				|| (ammo == 0 && isBusy) || screenState == 41) {
			backSprites.drawFrame(canvasGraphics, 0, 88, 203, 0, 0, 0);
			textSprite.drawFrame(canvasGraphics, 4, 4, 206, 0, 0, 0);
			drawString(labels[56].toUpperCase(), 156, 212);

		}

		// `screenState` 25 also suppresses the coins above, leaving only the board and footer.
		if (screenState != 25) {
			drawWorld();
		}
	}

	/**
	 * Stack s starts at (78 + 12s, `baseX` + 12s), and card i lies 12 pixels further left and down
	 * per index, e.g. s 1 and i 2 give (66, `baseX` + 36); a card therefore overlaps the
	 * same-index card of the neighbouring stacks.
	 */
	public static final void drawStack(int s) {
		int x = 78 + s * 12, y = baseX + s * 12;
		// Only the top card is drawn, and the flag is consumed; this needs `cardCounts[s]` to be
		// at least 1.
		if (boardChanged) {
			// only the top card of this stack changed
			int cidx = cardCounts[s] - 1;

			loadCard((byte) (tableau[s][cidx][1] - 1),
					x - cidx * 12, y + cidx * 12,
					(tableau[s][cidx][0] & 4) != 0);
			boardChanged = false;
			return;
		}

		if (levelComplete) {
			// a card was removed: clear its area and redraw the neighbouring cards
			int cidx = cardCounts[s] - 1;

			canvasGraphics.setClip(x - (cidx + 1) * 12 - 1, y + (cidx + 1) * 12,
					cardWidth, cardHeight);
			clearBackground();
			// The clip is widened by 2 pixels, and the cards that overlap the cleared area are
			// redrawn back to front: stack s-1 card `cidx`, the new top of stack s, then stack s-1
			// card `cidx + 1`. Each one is drawn only if it exists.
			canvasGraphics.setClip(x - (cidx + 1) * 12 - 1, y + (cidx + 1) * 12,
					cardWidth + 2, cardHeight);

			// Because x and y depend linearly on s, stepping by 12 moves to the left-hand
			// neighbouring stack and back.
			s -= 1;
			x -= 12;
			y -= 12;
			if (s >= 0 && cidx >= 0 && cardCounts[s] - 1 >= cidx)
				loadCard((byte) (tableau[s][cidx][1] - 1),
						x - cidx * 12, y + cidx * 12,
						(tableau[s][cidx][0] & 4) != 0);
			s += 1;
			x += 12;
			y += 12;
			if (cidx >= 0)
				loadCard((byte) (tableau[s][cidx][1] - 1),
						x - cidx * 12, y + cidx * 12,
						(tableau[s][cidx][0] & 4) != 0);
			s -= 1;
			x -= 12;
			y -= 12;
			cidx += 1;
			if (s >= 0 && cardCounts[s] - 1 >= cidx)
				loadCard((byte) (tableau[s][cidx][1] - 1),
						x - cidx * 12, y + cidx * 12,
						(tableau[s][cidx][0] & 4) != 0);

			levelComplete = false;
			return;
		}

		// A full redraw goes from the bottom card to the top so that each later card overlaps the
		// one before it.
		for (int i = 0; i < cardCounts[s]; i++)
			loadCard((byte) (tableau[s][i][1] - 1),
					x - i * 12, y + i * 12,
					(tableau[s][i][0] & 4) != 0);
	}

}
