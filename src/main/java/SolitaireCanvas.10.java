/*
 * Runs a card solitaire screen on a 176x220 canvas, keeping all game state in static fields that
 * the static methods share. handleSelection acts on the pile in selectedPile according to gameMode
 * and stockFlag, then passes control to finishTurn, paintReserve, confirmSelection, setScreen or
 * changeState. computeHint reads the same piles to choose hintType, which drawHint then renders as
 * a right-aligned bubble. The intro must call initBands (at step 10) before drawBands animates the
 * bands in steps 11 to 18. Smaller helpers draw outlined text, buttons, tiled backgrounds,
 * gradient panels and a highlight bar.
 */
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Only the intro methods are instance methods; everything else reads and writes the shared static
 * fields.
 */
public final class SolitaireCanvas extends GameCanvas implements Runnable {
	// Tile image for the tiled background
	public static Image logoImage;

	// Vertical scroll offset used by the highlight bar
	public static int cameraY2 = 0;

	public static boolean gameFlag;

	public static boolean hintsDisabled;

	public static boolean autoMovePending;

	public static boolean cardMoved;

	// Pile that was selected last
	public static byte fallbackScreen;

	public static SpriteSheet fontSmall;

	public static SpriteSheet arrowSprite2;

	public static SpriteSheet backSprite;

	public static SpriteSheet iconSprite;

	public static SpriteSheet backSprites;

	public static SpriteSheet arrowSheet;

	public static Animation animation;

	public static String[] labels;

	public static byte gameMode;

	public static Image cachedImage;
	public static Graphics canvasGraphics;

	/**
	 * onAction compares this with 12 to suppress action 11.
	 */
	static int audioCmd = -1;

	public static int animDirection;
	public static int animFrame;

	public static byte gameState;

	// Number of cards in each tableau column
	public static byte[] cardCounts;

	/**
	 * Indexed by pile number minus 74, so piles 74 to 77 map to entries 0 to 3.
	 */
	public static byte[][] pile_3_reserve_cards;

	/**
	 * Same two-byte card layout as tableau, addressed through talonIndex.
	 */
	public static byte[][] pile_5_talon_cards;

	/**
	 * Indexed [column][card][0 or 1]: byte 0 holds flag bits 1 and 2, and byte 1 holds the rank in
	 * its low 4 bits plus bit 16.
	 */
	public static byte[][][] tableau;

	// Number of columns
	public static byte columnCount;

	// Cards currently held by the player
	public static byte[] heldCards;

	public static byte selectionCount;

	/**
	 * In mode 12, entry 0 supplies the first rank of a pair.
	 */
	public static byte[] selectedPiles;

	public static byte talonIndex;

	public static byte[] pileFlags;

	public static Random random;

	public static int frameCounter;

	public static byte auxState;

	public static byte screen;

	// Number of cards currently held
	public static byte heldCount;

	/**
	 * Holds -1 for nothing, 0 to columnCount-1 for columns, 72 or 73 for the stock area, and 74 to
	 * 77 for reserves.
	 */
	public static byte selectedPile;

	public static byte cursorPile;

	public static int auxCounter;

	// Pile the held cards were taken from
	public static byte sourcePile;

	public static byte stockFlag;

	public static int moveCount;

	public static int score;

	public static byte auxMode;

	/**
	 * Bit 4 clamps a negative score to zero, bit 8 selects save slot 5 over 9, and bit 16 enables
	 * sounds.
	 */
	public static byte optionFlags;

	public static int auxValue;

	public static long lastTime;

	public static byte[] buffer;

	public static int[] deltaTable = {-1, -1, -1, -1, 1, 1};

	// Sine values for 0..180 degrees
	static short[] m_s1lengthsTable = null;

	/**
	 * Set by handleSelection when it enters state 53.
	 */
	static boolean lengthsReady = false;

	/**
	 * Holds -1 for no hint; values 0 to 9 index both labels[154 + hintType] and effectBuffer.
	 */
	static int hintType = 0;

	/**
	 * drawHint counts one showing of the current hint each time this equals 16.
	 */
	static int creditsTimer = 0;

	// How often each hint has been shown
	static int[] effectBuffer = null;

	/**
	 * Holds the moveCount last saved by checkAutoMove, so one move count triggers at most one
	 * save.
	 */
	static int fadeFrame = 0;

	/**
	 * drawIntro acts only on values 10 to 19.
	 */
	public static int introCounter = -1;

	/**
	 * One colour per band index in drawBands; eight entries match the eight bands initBands
	 * builds.
	 */
	static final int[] palette = {3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};

	/**
	 * Holds 8 bands × 20 rows × 2 values (left offset, right inset) = 320 entries.
	 */
	static final int[] bandOffsets = new int[320];

	public static final void onAction(int action) {
		// Sound 11 is skipped while sound 12 is active
		if (audioCmd == 12 && action == 11) {
			return;
		}

		// Sound plays only when option bit 16 is set and the code is below 19.
		if ((optionFlags & 16) != 0 && action < 19) {
			playSound(action);
		}
	}

	/**
	 * Uses repeated multiplication, so any exp of 0 or below gives 1 and overflow wraps silently;
	 * for example, power(10, 3) = 1000.
	 */
	public static final int power(int base, int exp) {
		int result = 1;
		for (int i = 0; i < exp; i++) {
			result *= base;
		}

		return result;
	}

	public static final void drawShadowText(String text, int x, int y) {
		// When the text matches labels[14] in upper case, sprite frame 6 is drawn in place of
		// text.
		if (text.equals(labels[14].toUpperCase())) {
			arrowSprite2.drawFrame(canvasGraphics, 6, x + 6, y - 7, 0, 0, 0);
			return;
		}

		fontSmall.colorIndex = 0;

		// Four one-pixel offset copies in colour 0 form an outline under the colour-2 centre copy,
		// and colour 0 is restored afterwards for later callers.
		fontSmall.drawString(canvasGraphics, text, x - 1, y, 0);
		fontSmall.drawString(canvasGraphics, text, x + 1, y, 0);
		fontSmall.drawString(canvasGraphics, text, x, y - 1, 0);
		fontSmall.drawString(canvasGraphics, text, x, y + 1, 0);
		fontSmall.colorIndex = 2;
		fontSmall.drawString(canvasGraphics, text, x, y, 0);
		fontSmall.colorIndex = 0;
	}

	public static final void drawButton(Graphics graphics, SpriteSheet sheet, int bank, String text, int x, int y, int h, boolean right) {
		// measureText must run first because the box size comes from the static
		// SpriteSheet.textWidth and textHeight it sets.
		sheet.measureText(text);
		sheet.colorIndex = bank;
		graphics.setColor(16777189);
		graphics.fillRoundRect(x, y, SpriteSheet.textWidth + 21, SpriteSheet.textHeight + 11, 10, 10);
		graphics.setColor(0);
		graphics.drawRoundRect(x, y, SpriteSheet.textWidth + 21, SpriteSheet.textHeight + 11, 10, 10);
		sheet.drawTextBlock(graphics, text, x + 12, y + 8, 0);
		if (!right) {
			arrowSheet.drawFrame(graphics, 0, x - 11, y + h - 10, 0, 0, 0);
		} else {
			arrowSheet.drawFrame(graphics, 1, x + SpriteSheet.textWidth - 2, y + SpriteSheet.textHeight + 20 - 9, 0, 0, 0);
		}

	}

	/**
	 * Bounces animFrame between 0 and 3, and each end value repeats once when the direction flips:
	 * 0,1,2,3,3,2,1,0,0,1…
	 */
	public static final void updateAnimFrame() {
		if (animDirection == 1) {
			animFrame++;
			if (animFrame > 3) {
				animFrame = 3;
				animDirection = 0;
			}
		} else {
			animFrame--;
			if (animFrame < 0) {
				animFrame = 0;
				animDirection = 1;
			}
		}
	}

	public static final void drawTiledBackground(Graphics graphics, int x, int y, int width, int height, int type) {
		// The image loads once; if loading fails, nothing is drawn and the next call tries again,
		// because logoImage stays null.
		if (logoImage == null) {
			try {
				logoImage = Image.createImage("/Resources/k.png");
			} catch (Exception ex) {
				return;
			}
		}

		int offsetX = 0;
		int offsetY = 0;

		// The clip trims the edge tiles to the requested rectangle and is reset to the full screen
		// afterwards.
		graphics.setClip(x, y, width, height);

		// Tiles are 102 x 22 pixels
		for (int gx = x; gx < x + width; gx += 102) {
			for (int gy = y; gy < y + height; gy += 22) {
				graphics.drawImage(logoImage, gx, gy, Graphics.TOP | Graphics.LEFT);
			}
		}

		graphics.setClip(0, 0, 176, 220);
	}

	static final int getNextRank(int angle) {
		int wrapped;

		// Java's % can return a negative value, so the angle is shifted into 0..359; angles above
		// 180 are mirrored, so 270 reads entry 90.
		if ((wrapped = angle % 360) < 0) {
			wrapped += 360;
		}

		if (wrapped <= 180) {
			return m_s1lengthsTable[wrapped];
		}

		return m_s1lengthsTable[360 - wrapped];
	}

	static final int cosLookup(int angle) {
		// Shifts the angle by 90 degrees, so an angle of 0 reads entry 90.
		return getNextRank(90 - angle);
	}

	static final void handleSelection() {
		// Selecting the stock area with stockFlag 1 ends the turn, except in mode 12 when nothing
		// is selected and the previous talon card has rank 13; that case goes to paintReserve when
		// the talon is non-empty.
		if (selectedPile == 72 && stockFlag == 1) {
			if ((optionFlags & 4) != 0 && score < 0) {
				score = 0;
			}

			if (gameMode != 12 || (gameMode == 12 && selectionCount == 0 && (talonIndex == 0 || (pile_5_talon_cards[talonIndex - 1][1] & 15) != 13))) {
				finishTurn();
				return;
			}

			if (talonIndex >= 1) {
				paintReserve(selectedPile);
			}

			return;
		} else if (selectedPile == 72 && stockFlag == 0) {
			if ((optionFlags & 4) != 0 && score < 0) {
				score = 0;
			}

			if (gameMode == 10) {
				return;
			} else if (gameMode == 12) {
				paintReserve(selectedPile);
			} else {
				if (heldCount > 0) {
					autoMovePending = true;
				}

				confirmSelection();
			}

			return;
		} else if (selectedPile == -1) {
			return;
		}

		// With option bit 4 set, a negative score is clamped to zero before any pile action.
		if ((optionFlags & 4) != 0 && score < 0) {
			score = 0;
		}

		// In mode 11, choosing a reserve whose first card has flag bit 1 clear while holding
		// nothing only changes the screen.
		if (gameMode == 11 && heldCount == 0 && selectedPile >= 74 && selectedPile <= 77 && (pile_3_reserve_cards[selectedPile - 74][0] & 1) == 0) {
			setScreen((byte) 1);
			return;
		}

		if (gameMode != 12 && gameMode != 10 || (gameMode == 10 && canPlayWasteCard())) {
			// The target column's top card has bit 2 clear and bit 1 set, and cards are held, and
			// the column differs from the last one chosen: the cursor jumps back to the source
			// pile and selectedPile takes the old cursor.
			if (selectedPile < columnCount && cardCounts[selectedPile] > 0 && (tableau[selectedPile][cardCounts[selectedPile] - 1][0] & 2) == 0 && (tableau[selectedPile][cardCounts[selectedPile] - 1][0] & 1) != 0 && heldCount != 0 && fallbackScreen != selectedPile) {
				final byte previousCursor = cursorPile;
				cursorPile = sourcePile;
				selectedPile = previousCursor;
				cardMoved = true;
				updateCursorTarget((int) sourcePile);
				setScreen((byte) 1);
				return;
			} else if (selectedPile < columnCount && cardCounts[selectedPile] > 0 && (tableau[selectedPile][cardCounts[selectedPile] - 1][0] & 2) == 0 && (tableau[selectedPile][cardCounts[selectedPile] - 1][0] & 1) != 0 && heldCount == 0) {
				changeState((byte) 53);
				lengthsReady = true;
				return;
			}

			if (heldCount > 0) {
				autoMovePending = true;
			}

			// The column is recorded so that the next selection of it skips the check above.
			fallbackScreen = selectedPile;
			confirmSelection();
		} else if (gameMode == 12) {
			paintReserve(selectedPile);
		} else if (gameMode == 10) {
			setScreen((byte) 1);
		}

	}

	static final void drawGradientPanel(int x, int y, int width, int height) {
		for (int yy = 0; yy < height; yy++) {
			canvasGraphics.setColor(50 + 60 * yy / height, 4 + 70 * yy / height, 71 + 85 * yy / height);
			canvasGraphics.drawLine(x, y + yy, x + width, y + yy);
		}

		canvasGraphics.setColor(156, 189, 231);
		canvasGraphics.drawRect(x, y, width, height);
	}

	static final void initFont(Graphics g) {
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	}

	/**
	 * Only an empty column with nothing held moves the cursor; the search goes outward, left
	 * before right at each distance, so column 3 with columns 2 and 4 filled returns 2.
	 * currentPile must be a column index.
	 */
	public static final byte findNearestPile(final byte currentPile) {
		if (cardCounts[currentPile] == 0 && heldCount == 0) {
			for (int offset = 1; offset < columnCount; offset++) {
				if ((currentPile - offset >= 0) && (cardCounts[currentPile - offset] != 0)) {
					return (byte) (currentPile - offset);
				} else if ((currentPile + offset < columnCount) && (cardCounts[currentPile + offset] != 0)) {
					return (byte) (currentPile + offset);
				}
			}
		}

		return currentPile;
	}

	// Picks the hint for the cursor position; the hint text is labels[154 + hintType]
	static final void computeHint() {
		if (hintsDisabled) {
			hintType = -1;
			return;
		}

		// Checks run in priority order and the first match wins; any case that returns nothing
		// falls through to -1.
		if (gameMode != 12 && gameMode != 10) {
			if (screen == 3) {
				hintType = 0;
				return;
			}

			if (heldCount < 1 && autoMove(false)) {
				hintType = 1;
				return;
			}

			if (cursorPile < columnCount && cardCounts[cursorPile] > 1 && heldCount == 0) {
				int top = cardCounts[cursorPile] - 1;
				int below = cardCounts[cursorPile] - 2;

				if ((tableau[cursorPile][top][0] & 2) != 0) {
					// The top card is exactly one rank below the card beneath it and differs in
					// bit 16, for example 5 on 6.
					if (((tableau[cursorPile][top][1] & 15) == ((tableau[cursorPile][below][1] & 15) - 1))
					        && ((tableau[cursorPile][top][1] & 16) != (tableau[cursorPile][below][1] & 16))) {
						hintType = 2;
						return;
					}
				} else if (heldCount < 1) {
					hintType = 6;
					return;
				}
			}

			if (cursorPile < columnCount && gameMode != 12 && gameMode != 10 && selectedPile >= 0 && selectedPile < columnCount && selectedPile == sourcePile && cardCounts[cursorPile] > 0 && heldCount > 0) {
				final int top = cardCounts[cursorPile] - 1;

				// The first held card is one rank below the cursor column's top card and differs
				// in bit 16; hint 3 applies when the cards came from selectedPile, hint 7 when
				// they did not.
				if (((heldCards[0] & 15) == ((tableau[cursorPile][top][1] & 15) - 1))
				        && ((heldCards[0] & 16) != (tableau[cursorPile][top][1] & 16))) {
					hintType = 3;
					return;
				}
			}

			if (cursorPile < columnCount && heldCount < 1 && pileFlags[cursorPile] > 0) {
				hintType = 4;
				return;
			}

			// This catches every column while the hand is empty, so later checks apply only while
			// holding cards or on other piles.
			if ((cursorPile < columnCount || cursorPile == 72 && stockFlag == 0)
			        && heldCount < 1) {
				hintType = 5;
				return;
			}

			if (cursorPile == 72 && stockFlag != 0) {
				hintType = 6;
				return;
			}

			if (cursorPile < columnCount && gameMode != 12 && gameMode != 10 && selectedPile >= 0 && selectedPile < columnCount && selectedPile != sourcePile && cardCounts[cursorPile] > 0 && heldCount > 0) {
				final int top = cardCounts[cursorPile] - 1;

				if (((heldCards[0] & 15) == ((tableau[cursorPile][top][1] & 15) - 1))
				        && ((heldCards[0] & 16) != (tableau[cursorPile][top][1] & 16))) {
					hintType = 7;
					return;
				}
			}
		} else if (gameMode == 12) {
			if (cursorPile == 72 && stockFlag != 0 && talonIndex > 0) {
				hintType = 6;
				return;
			}

			if ((cursorPile < columnCount || cursorPile == 72 && stockFlag == 0) && selectionCount != 0
			        && (cursorPile >= columnCount || cardCounts[cursorPile] > 0)) {
				byte firstPile = selectedPiles[0];
				int index = 0;
				int firstRank;
				int cursorRank;

				if (firstPile < columnCount) {
					final int top = cardCounts[firstPile] - 1;
					firstRank = tableau[firstPile][top][1] & 15;
				} else {
					firstRank = pile_5_talon_cards[talonIndex][1] & 15;
				}

				if (cursorPile < columnCount) {
					final int top = cardCounts[cursorPile] - 1;
					cursorRank = tableau[cursorPile][top][1] & 15;
				} else {
					cursorRank = pile_5_talon_cards[talonIndex][1] & 15;
				}

				// Two cards adding up to 13 can be removed
				if (cursorRank + firstRank == 13) {
					hintType = 5;
					return;
				}
			}

			if ((cursorPile < columnCount || cursorPile == 73) && selectionCount != 0) {
				hintType = 9;
				return;
			}
		} else if (gameMode == 10) {
			if (cursorPile == 72 && stockFlag != 0 && talonIndex > 0) {
				hintType = 6;
				return;
			}

			// An empty column gives top = -1, which the top >= 0 test guards before any array
			// access.
			if (cursorPile < columnCount) {
				final int top = cardCounts[cursorPile] - 1;

				// Talon card one rank above or below the column's top card
				if (talonIndex > 0 && top >= 0 && ((pile_5_talon_cards[talonIndex][1] & 15) == ((tableau[cursorPile][top][1] & 15) - 1) || (pile_5_talon_cards[talonIndex][1] & 15) == ((tableau[cursorPile][top][1] & 15) + 1))) {
					hintType = 8;
					return;
				}
			}
		}

		hintType = -1;
	}

	static final void drawHint(Graphics g) {
		if (hintType == -1) {
			return;
		}

		if (effectBuffer == null) {
			effectBuffer = new int[10];
		}

		// Each hint's counter rises once per display cycle; after five counts that hint is no
		// longer drawn.
		if (creditsTimer == 16) {
			effectBuffer[hintType]++;
		}

		// Each hint is shown only a few times
		if (effectBuffer[hintType] > 5) {
			return;
		}

		int maxWidth = 0;

		for (int m = 0; m < 5; m++) {
			// measureText fills per-line widths, so they are cleared first and the widest is
			// taken.
			SpriteSheet.lineWidths[m] = 0;
		}

		fontSmall.measureText(labels[154 + hintType]);

		for (int p = 0; p < 5; p++) {
			if (maxWidth < SpriteSheet.lineWidths[p]) {
				maxWidth = SpriteSheet.lineWidths[p];
			}
		}

		g.setClip(0, 0, 176, 220);

		g.setColor(16777199);
		// The box always ends at x = 170; with width 60 it spans 106 to 170.
		g.fillRect(166 - maxWidth, 179, maxWidth + 4, 17);

		g.setColor(0);
		g.drawRect(166 - maxWidth, 179, maxWidth + 4, 17);

		// Anchor 17 is HCENTER|TOP, and 168 - width/2 is the box centre: 138 for width 60.
		fontSmall.drawString(g, labels[154 + hintType].toUpperCase(), 168 - (maxWidth >> 1), 182, 17);
	}

	static final void checkAutoMove() {
		// Fires only in state 2 with an empty hand, after moveCount changed, on every 30th frame.
		if (gameState == 2 && heldCount == 0 && fadeFrame != moveCount && frameCounter % 30 == 0) {
			fadeFrame = moveCount;

			if ((optionFlags & 8) != 0) {
				saveState((byte) 5);
				return;
			}

			saveState((byte) 9);
		}
	}

	final void initBands() {
		int index = 0;

		random = new Random(System.currentTimeMillis());

		for (int b = 0; b < 8; b++) {

			for (int s = 0; s < 20; s++) {
				int distance, square;

				if ((distance = s - 10) < 0) {
					distance = -distance;
				}

				square = distance * distance;

				// Each value is a random 0..49, plus 20 per band, plus (s-10)²; rows near the
				// band's top and bottom edge lie up to 100 pixels further in.
				bandOffsets[index++] = Math.abs(random.nextInt() % 50) + b * 20 + square;
				bandOffsets[index++] = Math.abs(random.nextInt() % 50) + b * 20 + square;

			}
		}

		random = null;
	}

	/**
	 * All bands share screen rows 102 to 121, so later bands overdraw earlier ones; basei must not
	 * exceed 8.
	 */
	final void drawBands(int basei, int delta, Graphics g) {
		int index = 0;

		for (int i = 0; i < basei; i++) {
			int x, pad;
			g.setColor(palette[i]);

			for (int m = 0; m < 20; m++) { //band height is 20
				// Each step of delta widens the line by 10 on each side; left 30, inset 40 and
				// delta 1 give a line from 20 to 146. Rows whose start is not below their end are
				// skipped.
				x = bandOffsets[index++] - delta * 10;
				pad = 176 - bandOffsets[index++] + delta * 10;

				if (x < pad) {
					g.drawLine(x, 102 + m, pad, 102 + m);
				}
			}
		}
	}

	final void drawIntro(Graphics g) {
		if (introCounter == 10) {
			g.setColor(0);
			g.fillRect(0, 0, 176, 220);
		}

		if (introCounter == 10) {
			initBands();
		}

		// The strip from y 90 to 129 is cleared each frame so that the previous bands vanish.
		if (introCounter >= 11 && introCounter <= 19) {
			g.setColor(0);
			g.fillRect(0, 90, 176, 40);
		}

		if (introCounter >= 11 && introCounter <= 14) {
			int numBands = introCounter - 10;
			// Steps 11 to 14 draw 2, 4, 6 and 8 bands with delta 7, 5, 3 and 1, so the lines
			// shrink.
			drawBands(2 * numBands, 9 - 2 * numBands, g);
		}

		if (introCounter >= 15 && introCounter <= 18) {
			int numBands = introCounter - 14;
			// Steps 15 to 18 draw 2, 4, 6 and 8 bands again with delta 2, 4, 6 and 8, so they
			// widen.
			drawBands(2 * numBands, 2 * numBands, g);
		}

		if (introCounter == 19) {
			g.drawImage(cachedImage, (176 - cachedImage.getWidth()) / 2, 92, 0);
		}

	}

	static final void drawHighlight(Graphics g, int x, int y0, int y, int h) {
		g.setColor(9, 9, 51);
		// The bar is 94 wide, centred on x; with y0 40, h 3, cameraY2 1 and y 15, its top is at 40
		// + 30 - 3 = 67.
		g.fillRect(x - 47, y0 + (h - cameraY2) * y - 3, 94, 13);
	}

}
