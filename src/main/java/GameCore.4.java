/*
 * Holds the static table state of a solitaire game on a J2ME GameCanvas and runs its card moves
 * and deals one frame at a time. Cells are addressed by one number: tableau columns below
 * boardLimit, foundations 8 + 16 × index, the waste 72 and free cells 74 to 77. Every pile slot is
 * a pair of a flag byte and a card byte. The move and deal methods switch on animStep, do their
 * real work at one step, usually paint, and then decrement animStep, so a caller sets animStep
 * (and dealBase where used) and calls once per frame. finishDrop records the source cell in
 * hoverTarget; checkDrop reads it to allow a drop back, and dropHeldCards clears it after placing
 * the held cards at targetCell.
 */
import java.util.Random;
import javax.microedition.lcdui.game.GameCanvas;

public class GameCore extends GameCanvas implements Runnable {

	/**
	 * Values of colorScheme that switch on variant rules. 9 lets an empty column take only kings
	 * and lets waste auto-moves repeat. 10 lets any stack drop on the waste, with scoring. 12
	 * skips layoutColumn and limits waste auto-moves through attemptsLeft.
	 */
	private static final byte CS_PERPETUAL_MOTION = 9;
	private static final byte CS_TIME_TRAVELER = 10;
	private static final byte CS_CRUEL = 12;

	public static byte themeIndex;

	public static boolean tutorialActive;

	public static boolean gameOver;

	public static boolean hasSelection;

	public static boolean dealing;

	public static boolean cardsDealt;

	public static boolean facingLeft;

	public static Vector2 v2Act;

	public static byte colorScheme;

	static long timer = 0L;

	public static boolean[] faceUpFlags;

	public static byte level;

	/**
	 * Scoring base for each level. Every score change is multipliers[level] times power(10,
	 * themeIndex), so level must stay within 0..8.
	 */
	public static int[] multipliers = { 3, 4, 5, 6, 8, 10, 13, 16, 20 };

	/**
	 * Each record is three bytes. tryAutoMove writes cell 72 as both entries and 0 or 1 for the
	 * animation it ran, then calls pushHistory.
	 */
	public static byte[][] moveHistory;
	public static byte historyIndex;

	/**
	 * Cards on each foundation and in each tableau column; the top card sits at count - 1.
	 */
	public static byte[] foundationCounts;
	public static byte[] columnCounts;

	/**
	 * One entry per card id 0..51, true while the card is still in the deck pickRandomCard draws
	 * from; deckSize holds the number of true entries.
	 */
	public static boolean[] cardAvailable;
	public static byte[][] freeCells;
	public static byte[][] wasteCards;
	/**
	 * Pile slots are [index][0] flags and [index][1] card. Flag bit 1 marks a filled slot, and
	 * dealt cards get 1 or 3. tableau is indexed [column][row], and clearBoard clears 21 rows per
	 * column.
	 */
	public static byte[][][] tableau;
	public static byte boardLimit;
	public static byte[][][] foundations;
	public static byte[] dealtFlags;
	/**
	 * Cards in hand. heldCards[0] is the card that checkDrop tests, and heldCount says how many
	 * entries are in use.
	 */
	public static byte[] heldCards;
	/**
	 * Raised when a tableau column or free cell becomes empty and lowered when one is filled, so
	 * it counts both kinds of free space.
	 */
	public static byte emptyColumns;

	/**
	 * Waste index that finishDrop takes a card from and dropHeldCards inserts at; dealStack sets
	 * it equal to wasteCount.
	 */
	public static byte hintLevel;
	public static byte wasteCount;
	public static byte dealMode;
	public static int[] columnOffsets;
	public static byte[] ammoTypes;

	public static Random random;
	public static byte deckSize;

	/**
	 * Top step of the current stepped run. Deal methods subtract animStep from it to get a column
	 * index, and animateMove divides by it.
	 */
	public static int dealBase;

	public static int animStep;

	public static byte autoPlayFlag;

	public static byte drawCount;

	public static byte jumpCount;

	public static byte animPhase;

	public static byte heldCount;

	public static byte diffModifier;

	public static byte cursorCell;
	public static byte targetCell;
	public static int cursorX;
	public static int cursorY;
	public static int cameraY;
	public static int lastY;
	public static int drawX;
	public static int bossTimer;

	/**
	 * Cell the held cards were lifted from, set by finishDrop and set to -1 once dropHeldCards
	 * finishes.
	 */
	public static byte hoverTarget;

	public static byte checkpoint;

	public static byte autoFlag;

	public static int score;
	public static byte attemptsLeft;

	public static boolean autoMove;
	public static int elapsed;

	public static boolean recyclesEnabled;

	public static int lastDropCell;

	public static int baseOffset;
	public static int baseY;
	public static int boardOffset;

	/**
	 * Vertical step for each dropHeldCards frame, read at 5 - animStep: up four times, then down
	 * twice.
	 */
	public static int[] deltaSigns = { -1, -1, -1, -1, 1, 1 };
	/**
	 * Downward step for each settleCard frame on a long lift, read at 2 - animStep.
	 */
	public static int[] frameDelays = { 3, 3, 6 };

	public static final short[] columnWidths = { 110, 110 };

	public static String[] endLines = null;

	static boolean needsRedraw = false;

	static int frameCount = 0;

	static int cycleCount;

	/**
	 * Starts an automatic move off a non-empty waste and always clears autoPlayFlag. With
	 * hintLevel above 0, both matching branches record the move and run animation 4, so the bit 2
	 * test does not change the outcome. With hintLevel 0 or less, the move happens only in
	 * CS_PERPETUAL_MOTION, or in CS_CRUEL while attemptsLeft is below 2, and uses animation 5.
	 */
	public static void tryAutoMove() {
		playEffect(8);
		int wasteTopIndex = wasteCount - 1;
		if (wasteTopIndex > -1) {
			if ((wasteCards[wasteTopIndex][0] & 2) == 0 && hintLevel > 0) {
				// Tutorial moves are never written to the history.
				if (!tutorialActive) {
					moveHistory[historyIndex][0] = 72; // from waste
					moveHistory[historyIndex][1] = 72;
					moveHistory[historyIndex][2] = 0;
					pushHistory();
				}
				beginAnimation((byte) 4);
			} else if (hintLevel < 1) {
				if ((colorScheme == CS_PERPETUAL_MOTION)
						|| ((colorScheme == CS_CRUEL) && (attemptsLeft < 2))) {
					if (!tutorialActive) {
						moveHistory[historyIndex][0] = 72; // from waste
						moveHistory[historyIndex][1] = 72;
						moveHistory[historyIndex][2] = 1;
						pushHistory();
					}
					// Each animation 5 raises attemptsLeft. From 0 in CS_CRUEL it can therefore
					// run twice (0 to 1, then 1 to 2); CS_PERPETUAL_MOTION has no limit.
					beginAnimation((byte) 5);
					attemptsLeft++;
				}
			} else {
				if (!tutorialActive) {
					moveHistory[historyIndex][0] = 72; // from waste
					moveHistory[historyIndex][1] = 72;
					moveHistory[historyIndex][2] = 0;
					pushHistory();
				}
				beginAnimation((byte) 4);
			}
		}
		autoPlayFlag = 0;
	}

	// returns how many of the held cards may be dropped on the target cell
	public static byte checkDrop() {
		// Returns 0, 1 or heldCount, with side effects: it may add score, set gameOver or rewrite
		// a joker, so call it once per drop. Card bytes keep the rank in the low 4 bits (1 ace, 13
		// king, 15 with bit 64 a joker). Bit 16 is the colour compared for alternation, and bits
		// 16 and 32 give the foundation index.
		if ((targetCell == 72) && (colorScheme == CS_TIME_TRAVELER)) {
			return heldCount;
		}
		// Dropping back on the source cell is always allowed. For a foundation source this
		// restores the score that finishDrop took on lifting.
		if (targetCell == hoverTarget) {
			if ((targetCell >= 8) && (targetCell <= 56)) {
				score += (multipliers[level] * power(10, themeIndex));
			}
			return heldCount;
		}
		byte m;
		if (targetCell < boardLimit) {
			int t = columnCounts[targetCell] - 1;
			if (t < 0) { // empty spot
				// An empty column takes only a king in CS_PERPETUAL_MOTION. Otherwise it refuses a
				// joker, and refuses a stack whose heldCount equals emptyColumns + 1, e.g. three
				// cards when emptyColumns is 2.
				if (colorScheme == CS_PERPETUAL_MOTION) {
					if ((heldCards[0] & 15) == 13) { // KING
						m = heldCount; // full move
					} else {
						m = 0; // no moves availables
					}
				} else if (heldCount == emptyColumns + 1) {
					m = 0; // no moves availables
				} else if (((heldCards[0] & 15) == 15) && ((heldCards[0] & 64) != 0)) { // JOKER
					m = 0; // no moves availables
				} else {
					m = heldCount; // full move
				}
			} else if ((((heldCards[0] & 15) == (tableau[targetCell][t][1] & 15) - 1))
					&& ((heldCards[0] & 16) != (tableau[targetCell][t][1] & 16))) {
				// Normal build: rank one lower and a different bit 16, e.g. a rank 6 with bit 16
				// clear onto a rank 7 with bit 16 set.
				m = heldCount; // full move
			} else if (((heldCards[0] & 15) == 15) && ((heldCards[0] & 64) != 0) && !(((tableau[targetCell][t][1] & 15) == 1))) { // single JOKER

				// the joker takes the rank below and the other colour of the column's top card
				heldCards[0] = (byte) (((tableau[targetCell][t][1] & 15) - 1) |
						((~(tableau[targetCell][t][1] & 16)) & 16) | 64);

				// The joker byte has just been rewritten, so later steps treat it as a real rank,
				// and only one card is accepted. E.g. a top card of rank 9 with bit 16 clear makes
				// the joker 8 | 16 | 64 = 88. An ace top is excluded because the rank below would
				// be 0.
				m = 1; // single move
			} else {
				m = 0; // no moves availables
			}
		} else {
			if (targetCell == 72) { // WASTE
				return 0;
			}
			// A free cell takes one card, and only into a slot whose flag bit 1 is clear.
			if (targetCell >= 74) { // FREE CELLS
				if (heldCount > 1) {
					return 0;
				}
				if ((freeCells[targetCell - 74][0] & 1) != 0) {
					return 0;
				} // cell slot is full
				return 1;
			}
			// FOUNDATIONS
			if (heldCount > 1) {
				return 0;
			} // more than single card
			// Foundation index from the cell number: 8, 24, 40 and 56 shift right by 4 to 0, 1, 2
			// and 3.
			int foundationColIndex = targetCell >> 4;
			int foundationTopIndex = foundationCounts[foundationColIndex] - 1;
			if (foundationTopIndex < 0) { // empty foundation, check for ace
				if ((heldCards[0] & 15) == 1) {
					m = heldCount;
				} else {
					m = 0;
				}
			} else if (heldCards[0] == (foundations[foundationColIndex][foundationTopIndex][1] + 1)) {
				// The whole byte must equal the top card plus one, so suit and colour bits match
				// and the rank is one higher. E.g. top 35 (index 2, rank 3) accepts only 36.
				m = heldCount; // full move
			} else {
				m = 0;
			}
			if (m > 0) {
				// Score, gameOver and jumpCount change here during the check, before any card has
				// moved.
				score += (multipliers[level] * power(10, themeIndex));
				gameOver = true;
				jumpCount = 1;
			}
		}
		return m;
	}

	/**
	 * Moves the cursor in a straight line from (cameraY, lastY) to (drawX, bossTimer) over
	 * dealBase steps, one per call. E.g. dealBase 10, animStep 4, cameraY 20 and drawX 120 give
	 * cursorX = 20 + 6 × 100 / 10 = 80. At animStep 0 or below, or with dealBase 0, which would
	 * divide by zero, it snaps to the end and makes targetCell the new cursorCell.
	 */
	public static void animateMove() {
		if (animStep <= 0 || dealBase == 0) {
			cursorX = drawX;
			cursorY = bossTimer;
			cursorCell = targetCell;
		} else {
			cursorX = cameraY + (((dealBase - animStep) * (drawX - cameraY)) / dealBase);
			cursorY = lastY + (((dealBase - animStep) * (bossTimer - lastY)) / dealBase);
		}
		animStep--;
		paintFrame();
	}

	/**
	 * Six frames as animStep runs from 5 to 0. Steps 5 and 4 shift the cursor right and up. Step 3
	 * moves one card off cursorCell into heldCards[0]. Steps 2 to 0 shift the cursor back down and
	 * right. Step 3 also stores the source in hoverTarget, so checkDrop can allow a drop back and
	 * restore any score taken here.
	 */
	public static void finishDrop() {
		switch (animStep) {
		case 0:
			cursorX++;
			cursorY++;
			paintFrame();
			break;
		case 1:
			cursorX++;
			cursorY++;
			paintFrame();
			break;
		case 2:
			cursorY++;
			paintFrame();
			break;
		case 3: // lift the card from its source cell
			if (cursorCell < boardLimit) {
				// Taking the only card of a column leaves it empty, so emptyColumns rises.
				int v = columnCounts[cursorCell] - 1;
				heldCards[0] = (tableau[cursorCell][v][1]);
				if (v == 0) {
					emptyColumns++;
				}
				tableau[cursorCell][v][0] = 0;
				tableau[cursorCell][v][1] = 0;
				columnCounts[cursorCell]--;
				if (colorScheme != CS_CRUEL) {
					layoutColumn(cursorCell);
				}
			} // board
			else if ((cursorCell >= 74) && (cursorCell <= 77)) {
				heldCards[0] = (freeCells[cursorCell - 74][1]); // lift single card
				freeCells[cursorCell - 74][0] = 0;
				freeCells[cursorCell - 74][1] = 0;
				emptyColumns++;
			} // cells
			else if ((cursorCell >= 8) && (cursorCell < 72)) {
				// foundation index comes from bits 4-5 of the cell number
				int foundationColIndex = (cursorCell & 48) >> 4;
				int foundationTopIndex = foundationCounts[foundationColIndex] - 1;
				heldCards[0] = (foundations[foundationColIndex][foundationTopIndex][1]);
				foundations[foundationColIndex][foundationTopIndex][0] = 0;
				foundations[foundationColIndex][foundationTopIndex][1] = 0;
				foundationCounts[foundationColIndex]--;
				// Removing a card from a foundation takes back the score its placement gave.
				score -= (multipliers[level] * power(10, themeIndex));
				jumpCount = 1;
			} // slots
			else {
				// Takes the card at hintLevel and shifts every later waste card down one. E.g.
				// with wasteCount 5 and hintLevel 2, entries 3 and 4 move to 2 and 3, and entry 4
				// is cleared.
				heldCards[0] = (wasteCards[hintLevel][1]);
				for (int r = hintLevel; r < wasteCount - 1; r++) {
					wasteCards[r][1] = wasteCards[r + 1][1];
					wasteCards[r][0] = wasteCards[r + 1][0];
				} // empty waste slot
				wasteCards[wasteCount - 1][1] = 0;
				wasteCards[wasteCount - 1][0] = 0;
				wasteCount--;

				if (colorScheme == CS_TIME_TRAVELER) {
					score -= (multipliers[level] * power(10, themeIndex));
					jumpCount = 1;
				}

				// recyclesEnabled follows checkpoint and is true only when checkpoint is 1.
				if (checkpoint == 1) {
					recyclesEnabled = true;
				} else {
					recyclesEnabled = false;
				}

				updateStrikeTimer();

			} // waste
			// drawCount is set to the cell around this paintFrame call and reset to -1 afterwards.
			hoverTarget = cursorCell;
			drawCount = cursorCell;
			cursorY++;
			animPhase = 1;
			// heldCount is assigned rather than added to, so this path always leaves exactly one
			// card in hand.
			heldCount = 1;
			paintFrame();
			drawCount = -1;
			break;
		case 4:
			paintFrame();
			cursorX = cursorX + 3;
			cursorY--;
			break;
		case 5:
			animPhase = 0;
			paintFrame();
			cursorX = cursorX + 3;
			cursorY--;
			break;
		default :
			break;
		}
		animStep--;
	}

	/**
	 * Six frames as animStep runs from 5 to 0. Each first moves cursorY by deltaSigns[5 -
	 * animStep], so animStep must stay within 0..5. The cards go into targetCell at step 2. Steps
	 * 1 and 0 pull cursorX back by 3 each, and step 0 moves hoverTarget into lastDropCell and
	 * clears any selection.
	 */
	public static void dropHeldCards() { // from hover to drop
		cursorY += deltaSigns[5 - animStep];

		switch (animStep) {
		case 0:
			lastDropCell = hoverTarget;
			hoverTarget = -1;
			cursorX = cursorX - 3; // remove shadow
			paintFrame();
			drawCount = -1;
			if (hasSelection) {
				hasSelection = false;
			}
			break;
		case 1:
			animPhase = 1;
			cursorX = cursorX - 3; // remove shadow
			paintFrame();
			break;
		case 2:
			// Held cards are stacked in order, with heldCards[0] just above the old top. Dropping
			// on an empty column lowers emptyColumns.
			if (targetCell < boardLimit) {
				int t = columnCounts[targetCell] - 1;
				if (t < 0) {
					emptyColumns--;
				}
				for (int i = 0; i < heldCount; i++) {
					tableau[targetCell][t + 1 + i][0] = 3;
					tableau[targetCell][t + 1 + i][1] = (heldCards[i]);
					columnCounts[targetCell]++;
					heldCards[i] = 0;
				}

				if (colorScheme != CS_CRUEL) {
					layoutColumn(targetCell);
					// After layoutColumn, cursorY is recomputed from the column's new offset;
					// CS_CRUEL keeps the stepped position.
					cursorY = baseY + boardOffset + columnOffsets[targetCell] - baseOffset;
				}

				playEffect(11);
			} // board
			else if (targetCell == 72) {
				if (colorScheme == CS_TIME_TRAVELER) {
					paintBonusIcon((byte) 0);
					playEffect(9);
					score += (multipliers[level] * power(10, themeIndex));
					gameOver = true;
				}
				// Inserts at hintLevel: filled entries above it shift up one, and the loop leaves
				// b at the insert slot. E.g. with wasteCount 5 and hintLevel 2, wasteCount becomes
				// 6, entries 4, 3 and 2 move to 5, 4 and 3, and the card goes to 2. Only
				// heldCards[0] is placed.
				wasteCount++;
				int b;
				for (b = wasteCount - 1; b > hintLevel; b--) {
					if ((wasteCards[b - 1][0] & 1) != 0) {
						wasteCards[b][1] = wasteCards[b - 1][1]; // replace waste card
						wasteCards[b][0] = wasteCards[b - 1][0];
					}
				}
				elapsed = 1;
				wasteCards[b][1] = (heldCards[0]);
				wasteCards[b][0] = 3;

				if (colorScheme != CS_TIME_TRAVELER) {
					playEffect(11);
				}
			} // waste
			else if ((targetCell >= 74) && (targetCell <= 77)) { // over free cell
				freeCells[targetCell - 74][0] = 3;
				freeCells[targetCell - 74][1] = (heldCards[0]);
				emptyColumns--;
				heldCards[0] = 0;
				playEffect(11);
			} // cells
			else if ((heldCards[0] & 64) == 0) { // FOUNDATIONS, jokers are not placed
				// The foundation comes from the card's own bits 16 and 32, not from targetCell,
				// e.g. card 37 goes to foundation 2.
				int f = (heldCards[0] & 48) >> 4;
				byte d = foundationCounts[f];
				foundations[f][d][0] = 3;
				foundations[f][d][1] = (heldCards[0]);
				foundationCounts[f]++;
				// Icon 5 marks a foundation reaching 13 cards; any other placement shows icon 0.
				if (foundationCounts[f] < 13) {
					paintBonusIcon((byte) 0);
				} else {
					paintBonusIcon((byte) 5);
				}
				jumpCount = 1;
				playEffect(9);
			} // foundation

			drawCount = targetCell;
			heldCount = 0;
			animPhase = 0;
			paintFrame();
			drawCount = -1;
			break;
		case 3:
			paintFrame();
			break;
		case 4:
			cursorX--;
			paintFrame();
			break;
		case 5:
			cursorX--;
			paintFrame();
			break;
		default :
			break;
		}
		animStep--;
	}

	/**
	 * Steps 2 and 1 move the cursor and draw heldCards[0] beside it. Step 0 takes the top card of
	 * column cursorCell onto the front of the hand. Existing held cards shift up one, so the
	 * newest card is always heldCards[0], and heldCards needs room for heldCount + 1 entries.
	 */
	public static void liftCard() {

		drawCount = cursorCell;
		switch (animStep) {
		case 0: {
			for (int i = heldCount; i > 0; i--) {
				heldCards[i] = heldCards[i - 1];
			} // shift held cards
			int oTopIndex = columnCounts[cursorCell] - 1; // pick board slot top index value
			if (oTopIndex == 0) {
				emptyColumns++;
			}
			heldCards[0] = (tableau[cursorCell][oTopIndex][1]);
			tableau[cursorCell][oTopIndex][0] = 0; // reset state flag
			tableau[cursorCell][oTopIndex][1] = 0; // reset card value
			columnCounts[cursorCell]--;
			if (colorScheme != CS_CRUEL) {
				layoutColumn(cursorCell);
			}
			heldCount++;
			animPhase = 1;
			drawCount = cursorCell;
			paintFrame();
			if (diffModifier == 1) {
				diffModifier = 0;
			}
			break;
		}
		case 1:
			cursorX = cursorX - 5;
			paintFrame();
			// drawCard is passed the card byte minus one.
			drawCard((byte) (heldCards[0] - 1), cursorX - 10, cursorY - 4, false);
			break;
		case 2:
			cursorX = cursorX + 13;
			cursorY = cursorY - 4;
			paintFrame();
			drawCard((byte) (heldCards[0] - 1), cursorX - 10, cursorY - 4, false);
			break;
		default :
			break;
		}
		animStep--;
	}

	/**
	 * Each call first moves cursorY. If ammoTypes[targetCell] is 0 it moves down by frameDelays[2
	 * - animStep] (3, 3, then 6), which needs animStep within 0..2; otherwise it moves up 2. Only
	 * step 0 changes cards, putting heldCards[0] back on top of column cursorCell.
	 */
	public static void settleCard() { // place hand held card
		if (ammoTypes[targetCell] == 0) {
			cursorY += frameDelays[2 - animStep];
		} // long lift
		else {
			cursorY -= 2;
		} // small lift
		// animStep is decremented as the switch reads it, so the case matches the value before the
		// decrement.
		switch (animStep--) {
		case 0: {
			animPhase = 1;
			int t = columnCounts[cursorCell] - 1;
			if (t < 0) { // empty column
				emptyColumns--;
			}
			tableau[cursorCell][t + 1][1] = (heldCards[0]);
			tableau[cursorCell][t + 1][0] = 3;
			columnCounts[cursorCell]++;
			if (colorScheme != CS_CRUEL) {
				layoutColumn(cursorCell);
			}
			// Shifts the hand down one. It reads heldCards[heldCount], one past the last held
			// card, so the array must have that slot.
			for (int i = 0; i < heldCount; i++) {
				heldCards[i] = (heldCards[i + 1]);
			} // shift held cards
			heldCount--;
			drawCount = cursorCell;
			cursorY = cursorY + 10;
			paintFrame();
			drawCount = -1;
			break;
		}
		default :
			break;
		}
	}

	public static void setAnimPhase() {
		// Flips every two steps: animStep 5 and 4 give 1, 3 and 2 give 0, and 1 and 0 give 1.
		animPhase = (byte) (1 - ((animStep >> 1) & 1)); // update sprites indexes
		paintFrame();
		animStep--;
	}

	// resets the deck and empties every pile
	public static void clearBoard() {
		// Marks all 52 cards available, reseeds random from the clock, and empties the tableau,
		// foundations, waste, free cells and dealtFlags. Count fields such as columnCounts and
		// wasteCount are not changed here. The deal methods call it at their first step, before
		// any pickRandomCard.
		for (int i = 0; i < 52; i++) {
			cardAvailable[i] = true;
		}
		random = new Random(System.currentTimeMillis());
		deckSize = 52;
		for (int c = 0; c < boardLimit; c++) {
			for (int r = 0; r < 21; r++) {
				tableau[c][r][1] = 0;
				tableau[c][r][0] = 0;
			}
		}
		for (int f = 0; f < 4; f++) {
			for (int s = 0; s < 13; s++) {
				foundations[f][s][1] = 0;
				foundations[f][s][0] = 0;
			}
		}
		for (int w = 0; w < 52; w++) {
			wasteCards[w][1] = 0;
			wasteCards[w][0] = 0;
		}
		for (int c = 0; c < 4; c++) {
			freeCells[c][1] = 0;
			freeCells[c][0] = 0;
		}
		for (int i = 0; i < 52; i++) {
			dealtFlags[i] = 0;
		}
	}

	/**
	 * Deals 52 cards into eight columns, one card per call, with dealBase 60. Step 60 clears the
	 * board. Steps 59 to 52 fill row 0 of columns 0 to 7, and each later block fills the next row.
	 * Steps 11 to 8 give row 6 of columns 0 to 3, so the first four columns hold seven cards and
	 * the rest six. Steps 7 to 0 only set drawCount to free cells 74 to 77 and then foundations.
	 */
	public static void dealTableau() {
		switch (animStep) {
		case 0:
		case 1:
		case 2:
		case 3:
			// E.g. dealBase 60 and animStep 1 give ((60 - 1 - 57) << 4) + 8 = 40, foundation index
			// 2.
			drawCount = (byte) (((dealBase - animStep - 57) << 4) + 8);
			break;
		case 4:
		case 5:
		case 6:
		case 7:
			drawCount = (byte) (dealBase - animStep - 53 + 74);
			// All 52 cards are out by this step, so the generator is released.
			random = null;
			break;
		case 8:
		case 9:
		case 10:
		case 11:
			tableau[dealBase - animStep - 49][6][0] = 3;
			tableau[dealBase - animStep - 49][6][1] = (tileIds[pickRandomCard()]);
			columnCounts[dealBase - animStep - 49]++;
			drawCount = (byte) (dealBase - animStep - 49);
			break;
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
			tableau[dealBase - animStep - 41][5][0] = 3;
			tableau[dealBase - animStep - 41][5][1] = (tileIds[pickRandomCard()]);
			columnCounts[dealBase - animStep - 41]++;
			drawCount = (byte) (dealBase - animStep - 41);
			break;
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
			tableau[dealBase - animStep - 33][4][0] = 3;
			tableau[dealBase - animStep - 33][4][1] = (tileIds[pickRandomCard()]);
			columnCounts[dealBase - animStep - 33]++;
			drawCount = (byte) (dealBase - animStep - 33);
			break;
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
			tableau[dealBase - animStep - 25][3][0] = 3;
			tableau[dealBase - animStep - 25][3][1] = (tileIds[pickRandomCard()]);
			columnCounts[dealBase - animStep - 25]++;
			drawCount = (byte) (dealBase - animStep - 25);
			break;
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 42:
		case 43:
			tableau[dealBase - animStep - 17][2][0] = 3;
			tableau[dealBase - animStep - 17][2][1] = (tileIds[pickRandomCard()]);
			columnCounts[dealBase - animStep - 17]++;
			drawCount = (byte) (dealBase - animStep - 17);
			break;
		case 44:
		case 45:
		case 46:
		case 47:
		case 48:
		case 49:
		case 50:
		case 51:
			tableau[dealBase - animStep - 9][1][0] = 3;
			tableau[dealBase - animStep - 9][1][1] = (tileIds[pickRandomCard()]);
			columnCounts[dealBase - animStep - 9]++;
			drawCount = (byte) (dealBase - animStep - 9);
			break;
		case 52:
		case 53:
		case 54:
		case 55:
		case 56:
		case 57:
		case 58:
		case 59:
			tableau[dealBase - animStep - 1][0][0] = 3;
			tableau[dealBase - animStep - 1][0][1] = (tileIds[pickRandomCard()]);
			columnCounts[dealBase - animStep - 1]++;
			drawCount = (byte) (dealBase - animStep - 1);
			break;
		case 60:
			clearBoard();
			animPhase = 0;
			break;
		default :
			break;
		}
		paintFrame();
		animStep--;
	}

	/**
	 * Deals seven columns of five cards, then the other 17 cards to the waste. With dealBase 40,
	 * step 40 clears the board. Steps 39 to 33 fill row 0 of columns 0 to 6, and each later block
	 * of seven fills the next row, down to row 4 at steps 11 to 5. Step 2 fills the waste and sets
	 * hintLevel to 17, and step 1 ends dealing.
	 */
	public static void dealStack() {
		switch (animStep) {
		case 1:
			drawCount = 72;
			dealing = false;
			break;
		case 2:
			// The 17 waste cards plus 35 in the tableau use the whole deck.
			wasteCount = 17;
			hintLevel = 17;

			for (int w = 0; w < wasteCount; w++) {
				wasteCards[w][1] = (tileIds[pickRandomCard()]);
				wasteCards[w][0] = 1;
			}
			random = null;
			drawCount = 72;
			break;
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
			tableau[dealBase - animStep - 29][4][0] = 3;
			tableau[dealBase - animStep - 29][4][1] = (tileIds[pickRandomCard()]);
			columnCounts[dealBase - animStep - 29]++;
			drawCount = (byte) (dealBase - animStep - 29);
			break;
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
			tableau[dealBase - animStep - 22][3][0] = 3;
			tableau[dealBase - animStep - 22][3][1] = (tileIds[pickRandomCard()]);
			columnCounts[dealBase - animStep - 22]++;
			drawCount = (byte) (dealBase - animStep - 22);
			break;
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
			tableau[dealBase - animStep - 15][2][0] = 3;
			tableau[dealBase - animStep - 15][2][1] = (tileIds[pickRandomCard()]);
			columnCounts[dealBase - animStep - 15]++;
			drawCount = (byte) (dealBase - animStep - 15);
			break;
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
			tableau[dealBase - animStep - 8][1][0] = 3;
			tableau[dealBase - animStep - 8][1][1] = (tileIds[pickRandomCard()]);
			columnCounts[dealBase - animStep - 8]++;
			drawCount = (byte) (dealBase - animStep - 8);
			break;
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
			tableau[dealBase - animStep - 1][0][0] = 3;
			tableau[dealBase - animStep - 1][0][1] = (tileIds[pickRandomCard()]);
			columnCounts[dealBase - animStep - 1]++;
			drawCount = (byte) (dealBase - animStep - 1);
			break;
		case 40:
			clearBoard();
			animPhase = 0;
			break;
		default :
			break;
		}
		paintFrame();
		animStep--;
	}

	/**
	 * Deals a staircase with flag 1, using dealBase 40. Step 40 clears the board and deals column
	 * 0 row 0. Each block then deals one row starting a column further right: steps 39 to 34 give
	 * row 0 of columns 1 to 6, and step 13 gives row 6 of column 6, so column c holds c + 1 cards.
	 * Step 12 puts the other 24 cards in the waste. Steps 4 to 0 only set drawCount.
	 */
	public static void dealInitial() { // face down deal
		switch (animStep) {
		case 0:
		case 1:
		case 2:
		case 3:
			drawCount = (byte) (((dealBase - animStep - 37) << 4) + 8);
			break;
		case 4:
			drawCount = 72; // pick waste number for display
			break;
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
			// Row and column are both dealBase - animStep - 29, e.g. step 8 gives 3, the last card
			// of column 3, which gains flag bit 2.
			tableau[dealBase - animStep - 29][dealBase - animStep - 29][0] |= 2;
			drawCount = (byte) (dealBase - animStep - 29);
			break;
		case 12:
			for (int w = 0; w < 24; w++) {
				wasteCards[w][1] = (tileIds[pickRandomCard()]);
				wasteCards[w][0] = 1;
			}
			random = null;

			drawCount = 72;
			break;
		case 13:
			tableau[6][6][0] = 1;
			tableau[6][6][1] = (tileIds[pickRandomCard()]);
			columnCounts[6]++;
			drawCount = 6;
			break;
		case 14:
		case 15:
			tableau[dealBase - animStep - 20][5][0] = 1;
			tableau[dealBase - animStep - 20][5][1] = (tileIds[pickRandomCard()]);
			columnCounts[dealBase - animStep - 20]++;
			drawCount = (byte) (dealBase - animStep - 20);
			break;
		case 16:
		case 17:
		case 18:
			tableau[dealBase - animStep - 18][4][0] = 1;
			tableau[dealBase - animStep - 18][4][1] = (tileIds[pickRandomCard()]);
			columnCounts[dealBase - animStep - 18]++;
			drawCount = (byte) (dealBase - animStep - 18);
			break;
		case 19:
		case 20:
		case 21:
		case 22:
			tableau[dealBase - animStep - 15][3][0] = 1;
			tableau[dealBase - animStep - 15][3][1] = (tileIds[pickRandomCard()]);
			columnCounts[dealBase - animStep - 15]++;
			drawCount = (byte) (dealBase - animStep - 15);
			break;
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
			tableau[dealBase - animStep - 11][2][0] = 1;
			tableau[dealBase - animStep - 11][2][1] = (tileIds[pickRandomCard()]);
			columnCounts[dealBase - animStep - 11]++;
			drawCount = (byte) (dealBase - animStep - 11);
			break;
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
			tableau[dealBase - animStep - 6][1][0] = 1;
			tableau[dealBase - animStep - 6][1][1] = (tileIds[pickRandomCard()]);
			columnCounts[dealBase - animStep - 6]++;
			drawCount = (byte) (dealBase - animStep - 6);
			break;
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
			tableau[dealBase - animStep][0][0] = 1;
			tableau[dealBase - animStep][0][1] = (tileIds[pickRandomCard()]);
			columnCounts[dealBase - animStep]++;
			drawCount = (byte) (dealBase - animStep);
			break;
		case 40:
			clearBoard();
			tableau[0][0][0] = 1;
			tableau[0][0][1] = (tileIds[pickRandomCard()]);
			columnCounts[0]++;
			drawCount = 0;
			animPhase = 0;
			break;
		default :
			break;
		}

		paintFrame();
		animStep--;
	}

	/**
	 * Deals 28 cards with flag 3 by anti-diagonals, using dealBase 40. Each block fills the slots
	 * whose column plus row is one more than the last block's. E.g. step 39 fills column 0 row 1,
	 * step 38 fills column 1 row 0, and step 13 fills column 6 row 0, so column c ends with 7 - c
	 * cards. Step 12 puts the other 24 in the waste, and steps 11 to 0 only paint.
	 */
	public static void dealFaceUp() { // face up deal
		switch (animStep) {
		case 12: // create waste stack
			wasteCards[0][1] = (tileIds[pickRandomCard()]);
			wasteCards[0][0] = 1;

			for (int i = 1; i < 24; i++) {
				wasteCards[i][1] = (tileIds[pickRandomCard()]);
				wasteCards[i][0] = 3; // overlap
			}

			random = null;

			drawCount = 72;
			break;
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
			tableau[dealBase - animStep - 21][animStep - 13][0] = 3;
			tableau[dealBase - animStep - 21][animStep - 13][1] = (tileIds[pickRandomCard()]);
			columnCounts[dealBase - animStep - 21]++;
			drawCount = (byte) (dealBase - animStep - 21);
			cardsDealt = true;
			break;
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
			tableau[dealBase - animStep - 15][animStep - 20][0] = 3;
			tableau[dealBase - animStep - 15][animStep - 20][1] = (tileIds[pickRandomCard()]);
			columnCounts[dealBase - animStep - 15]++;
			drawCount = (byte) (dealBase - animStep - 15);
			cardsDealt = true;
			break;
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
			tableau[dealBase - animStep - 10][animStep - 26][0] = 3;
			tableau[dealBase - animStep - 10][animStep - 26][1] = (tileIds[pickRandomCard()]);
			columnCounts[dealBase - animStep - 10]++;
			drawCount = (byte) (dealBase - animStep - 10);
			cardsDealt = true;
			break;
		case 31:
		case 32:
		case 33:
		case 34:
			tableau[dealBase - animStep - 6][animStep - 31][0] = 3;
			tableau[dealBase - animStep - 6][animStep - 31][1] = (tileIds[pickRandomCard()]);
			columnCounts[dealBase - animStep - 6]++;
			drawCount = (byte) (dealBase - animStep - 6);
			cardsDealt = true;
			break;
		case 35:
		case 36:
		case 37:
			tableau[dealBase - animStep - 3][animStep - 35][0] = 3;
			tableau[dealBase - animStep - 3][animStep - 35][1] = (tileIds[pickRandomCard()]);
			columnCounts[dealBase - animStep - 3]++;
			drawCount = (byte) (dealBase - animStep - 3);
			cardsDealt = true;
			break;
		case 38:
		case 39:
			tableau[dealBase - animStep - 1][animStep - 38][0] = 3;
			tableau[dealBase - animStep - 1][animStep - 38][1] = (tileIds[pickRandomCard()]);
			columnCounts[dealBase - animStep - 1]++;
			drawCount = (byte) (dealBase - animStep - 1);
			cardsDealt = true;
			break;
		case 40:
			clearBoard();
			tableau[0][0][0] = 3;
			tableau[0][0][1] = (tileIds[pickRandomCard()]);
			columnCounts[0]++;
			drawCount = 0;
			animPhase = 0;
			cardsDealt = true;
			break;
		default :
			break;
		}

		paintFrame();
		animStep--;
	}

	// draws a random card still left in the deck
	public static int pickRandomCard() {
		// Picks r in 0..deckSize - 1 and returns the id of the (r + 1)th card still available,
		// marking it used and lowering deckSize. E.g. deckSize 3 with ids 5, 10 and 40 left and r
		// = 1 returns 10. The deal methods use the result as an index into tileIds.
		int r = Math.abs(random.nextInt()) % deckSize;
		for (int c = 0; c < 52; c++) {
			if (cardAvailable[c]) {
				if (--r < 0) {
					cardAvailable[c] = false;
					deckSize--;
					return c; // card id
				}
			}
		}
		return -1;
	}
}
