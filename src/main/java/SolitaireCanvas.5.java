/*
 * Draws one frame per call by switching on the static screenState and either stepping an animation
 * or redrawing a dialog, mostly onto canvasGraphics. Animated states count animStep down, through
 * a helper or in place, and once it goes negative they pass a numeric code to onAction to pick
 * what comes next. Dialog states repaint only while redrawNeeded or dialogState is 1 and then
 * clear that flag, so they draw once per request. Every piece of state is a public static field
 * shared with the input, action and loading methods, and paint reads and changes it freely.
 * frameCounter advances once per non-intro paint and sets the blink and timing rates.
 */
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class SolitaireCanvas extends GameCanvas implements Runnable {

	/**
	 * Set from outside the shown code. In state 2 it sends play to the menu through action 11,
	 * with the entry chosen by autoMode, and it is cleared once handled; states 28 and 31 clear it
	 * without acting on it.
	 */
	public static boolean exitRequested = false;
	public static Image overlayImage;
	public static int menuCursor = 0;
	/**
	 * The state to return to. It starts at 2 and is tested against 28, 31, 36 and 46 when a flow
	 * ends, so one state can finish differently depending on where it was entered from.
	 */
	public static byte pendingState = 2;
	public static boolean loadingDone;
	/**
	 * Indexed by gameMode - 9, so gameMode must be between 9 and 12. State 30 shows the key help
	 * screen while an entry is true and then sets it false, so the help appears once per mode.
	 */
	public static boolean[] slotUnlocked = new boolean[4];
	public static int elapsedSeconds = 0;
	public static byte difficulty2;
	public static boolean gamePaused;
	public static byte bestSlot = 0;
	/**
	 * One sheet per casino, indexed by difficulty2 in state 34 and by bestSlot in state 56; its
	 * currentBank is switched between 0 and 1 to draw the open or the locked look.
	 */
	public static SpriteSheet[] casinoImages = new SpriteSheet[4];
	public static SpriteSheet currentSprite = null;
	public static SpriteSheet keyHelpSprite;
	public static SpriteSheet bossSprite = null;
	public static boolean autoMode;
	public static boolean fastMode;
	public static boolean showWinScreen;
	public static boolean victoryCheckPending;
	public static boolean autoSpin;
	public static boolean autoMovePending;
	public static boolean cardMoved;
	public static boolean menuOpen;
	public static boolean dialogShown;
	public static byte lastIndex;
	public static byte fallbackScreen;
	public static SpriteSheet bigFont;
	public static SpriteSheet fontSmall;
	public static SpriteSheet buttonFont;
	public static SpriteSheet buttonSprite;
	public static SpriteSheet arrowSprite2;
	public static SpriteSheet overlaySprite;
	public static SpriteSheet arrowSprites;
	public static SpriteSheet markerSprite;
	public static SpriteSheet charSprite;
	public static SpriteSheet betImage;
	public static SpriteSheet bottomBarSprite;
	public static SpriteSheet iconSprite;
	public static SpriteSheet casinoBackgroundImage;
	public static SpriteSheet tableSprite;
	public static SpriteSheet bonusSprite;
	public static Animation menuAnimation;
	public static Animation animator;
	public static Animation bonusBoard;
	public static Animation activeSprite;
	public static String[] labels;
	public static String[] dialogTexts;
	public static byte gameMode;
	public static Image logoImage;
	public static Image backBuffer;
	public static Image backdropImage;
	public static Graphics canvasGraphics;
	public static Graphics screenGraphics;
	static InputStream[] resourceStreams = new InputStream[19];
	/**
	 * The sound handle passed to stopSound when a game that entered from pendingState 36 finishes
	 * dealing; it starts at -1.
	 */
	static int currentSound = -1;
	public static int scrollOffset;
	public static int betIndex;
	public static boolean backPressed;
	/**
	 * Moves the up arrow upward and the down arrow downward by the same amount, so both arrows
	 * bounce apart together.
	 */
	public static int arrowBounce;
	/**
	 * Three ints per row, passed as the colour arguments of drawButton in state 42. The row is
	 * difficulty2 * 2 + betIndex, the same offset added to 102 to pick the button label; for
	 * example difficulty2 1 and betIndex 1 use row 3.
	 */
	public static int[][] buttonColors = { { 58, 123, 75 }, { 58, 123, 75 }, { 55, 166, 23 }, { 55, 146, 43 },
			{ 65, 121, 70 }, { 65, 146, 45 }, { 63, 146, 40 }, { 63, 96, 90 } };
	public static boolean[] keysHeld;
	public static boolean[] bonusUnlocked;
	/**
	 * Indexed by difficulty2 and printed with a "$" on the casino screen while that casino's
	 * bonusUnlocked entry is false.
	 */
	public static int[] jackpotLimits = { 0, 1000, 10000, 100000 };
	/**
	 * Subtracting 9 from an entry gives the arrowSprites bank used for the difficulty badge in
	 * state 34; for example 10 gives bank 1. The entries fall in the same 9 to 12 range as
	 * gameMode.
	 */
	public static int[] difficultyLevels = { 10, 11, 12, 9 };
	public static byte difficulty;
	public static int[] costFactors = { 3, 4, 5, 6, 8, 10, 13, 16, 20 };
	/**
	 * Indexed by difficulty (0 to 8), and state 25 multiplies the entry by power(10, difficulty2)
	 * to get the target shown on the bet screen; for difficulty 2 the base entry is 35.
	 */
	public static int[] payoutTable = { 10, 20, 35, 50, 65, 80, 100, 115, 135 };
	/**
	 * One {first, last} pair of cursorPosition values per hintStep. Menus subtract first to get
	 * menuCursor and hide the up arrow at 0 and the down arrow at last - first. For example
	 * hintStep 2 covers 13 to 18, which is why the exit path sets cursorPosition 13 together with
	 * hintStep 2.
	 */
	public static byte[][] animRanges = { { 0, 8 }, { 9, 12 }, { 13, 18 }, { 19, 24 }, { 25, 33 }, { 34, 35 },
			{ 36, 40 }, { 41, 45 } };
	public static byte screenState;
	public static byte lastSelection;
	public static byte pendingScreen;
	public static byte cursorPosition;
	public static byte currentRow;
	public static byte[][] actionTable;
	public static byte currentMap;
	public static byte pileCursor;
	/**
	 * Four foundation ranks. When all four reach 13, or gameMode is 10 with wasteCount at 52,
	 * states 8 and 31 treat the game as won and send action 43.
	 */
	public static byte[] foundationRanks;
	public static byte[][] reserveCards;
	public static byte[][] wastePile;
	public static byte columnCount;
	public static byte heldCount;
	public static byte[] dropTarget;
	public static byte wasteCount;
	public static byte buttonIndex;
	public static byte[] undoBuffer;
	public static int frameIndex;
	public static int frameCounter;
	/**
	 * animLength is where an animStep countdown starts. Loading states draw progress as animLength
	 * - animStep out of animLength, and some states act only on the first frame, when animStep
	 * equals animLength.
	 */
	public static int animLength;
	public static int animStep;
	public static byte bossPhase;
	public static byte highlightSlot;
	public static byte refreshFlag;
	public static byte charState;
	public static byte moveStage;
	public static byte animFrame2;
	public static byte cardIndex2;
	public static byte targetPile;
	public static int stepTimer;
	public static int bonusTotal;
	public static byte anchorPos;
	public static byte altPileFlag;
	/**
	 * The player's money. It starts at 100 and is compared with the bet target in state 25 and
	 * with power(10, difficulty2 + 1) in state 34.
	 */
	public static int score = 100;
	public static byte bonusUses;
	public static byte dialogState;
	public static byte redrawNeeded;
	public static byte optionFlags;
	public static byte hintStep;
	public static byte inputMode = -1;
	public static boolean betPlaced;
	public static boolean autoPlayDone;
	public static int cooldown;
	public static boolean hintsDisabled;
	public static int bonusRound = 0;
	public static int cardWidth;
	public static int columnGap;
	public static int cardHeight;
	public static int bonusOriginX;
	public static int bonusOriginY;
	public static int rowGap;
	public static long lastTick;
	public static byte[] saveData;
	public static byte[] buffer;
	public static int[] directionSigns = { -1, -1, -1, -1, 1, 1 };
	static int labelBlink = 0;
	public static byte savedWasteCount;
	public static int damage;
	public static boolean creditsShown;
	/**
	 * coinSpread and coinDrift drive the card that flies outward in state 43. They grow by 10 and
	 * 50 each frame, so starting from 0 the drift passes 7000 after 141 frames and the state ends.
	 */
	static int coinSpread;
	static int coinDrift;
	static int coinOriginX;
	static int coinOriginY;
	static short[] sampleData = null;
	static int creditsTimer = 0;
	static int[] effectBuffer = null;
	static int paletteIndex = 0;
	/**
	 * Starts at -1 so the first intro paint raises it to 0 and clears the screen exactly once.
	 */
	public static int introCounter = -1;
	static final int[] palette = { 3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215 };

	public final void paint(Graphics graphics) {
		long freeMemory;
		// Reclaim memory before drawing when the heap runs low
		if ((freeMemory = Runtime.getRuntime().freeMemory()) < 30000L) {
			System.gc();
		}
		// Each case is one screen or animation phase. Cases that break fall through to the shared
		// frame count and buffer copy at the end; the intro returns early and skips both.
		switch (screenState) {
			case 1:
				// The screen is cleared black only when the counter reaches 0. When it passes 25,
				// on the 27th intro paint, the logo is dropped and initResources runs, and it runs
				// again on every paint until the state changes.
				introCounter++;
				if (introCounter == 0) {
					graphics.setClip(0, -1, 176, 222);
					graphics.setColor(0);
					graphics.fillRect(0, -1, 176, 222);
				}
				drawIntro(graphics);
				if (introCounter > 25) {
					logoImage = null;
					initResources(cGameMIDlet.instance);
				}
				return;
			case 2:
				// Bit 4 of optionFlags turns on the clock and bit 0x40 the hint; the remaining
				// bits are tested in other states.
				if ((optionFlags & 4) != 0) {
					updateClock();
				}
				renderFrame();
				if ((optionFlags & 0x40) != 0) {
					creditsTimer++;
					// The hint is computed once, when creditsTimer reaches 15, and drawn only
					// while it is between 16 and 74, so it shows for 59 frames. The timer is never
					// reset here.
					if (creditsTimer == 15) {
						computeHint();
					}
					if (creditsTimer > 15 && creditsTimer < 75) {
						drawHint(canvasGraphics);
					}
				}
				checkAutoMove();
				if (exitRequested) {
					// The tutorial returns to menu entry 34 (hintStep 5) and normal play to entry
					// 13 (hintStep 2), and each entry lies inside the animRanges pair of its
					// hintStep.
					if (autoMode) {
						cursorPosition = 34;
						hintStep = 5;
					} else {
						cursorPosition = 13;
						hintStep = 2;
					}
					pendingState = 2;
					onAction((byte) 11);
					exitRequested = false;
				}
				break;
			case 3:
				// While the countdown runs, gameMode picks the deal animation for its layout. Any
				// other mode does nothing until the countdown ends.
				if (animStep >= 0) {
					switch (gameMode) {
						case 9:
							dealLayoutThree();
							break;
						case 10:
							dealLayoutTwo();
							break;
						case 11:
							dealLayoutOne();
							break;
						case 12:
							dealLayoutFour();
							break;
						default:
							break;
					}
					break;
				}
				// Mode 12 skips the per-column layout pass after dealing, as it also does after
				// loading in states 29 and 30.
				if (gameMode != 12) {
					for (int column = 0; column < columnCount; column++) {
						layoutColumn(column);
					}
				}
				highlightSlot = -1;
				charState = 1;
				// Bit 8 of optionFlags decides whether play starts with a bet. difficulty is reset
				// first, and keysHeld[difficulty2] chooses between action 25 and action 42. Coming
				// from pendingState 36 instead stops the current sound and goes straight to action
				// 2.
				if ((optionFlags & 8) != 0) {
					betPlaced = true;
					if (pendingState != 36) {
						difficulty = 0;
						if (!keysHeld[difficulty2]) {
							onAction((byte) 42);
						} else {
							onAction((byte) 25);
						}
					} else {
						stopSound(currentSound, true);
						clearKeys();
						onAction((byte) 2);
					}
				} else {
					autoPlayDone = true;
					clearKeys();
					onAction((byte) 2);
				}
				// animLength is set to 1 and the state saved with 5 on the bet path or 9
				// otherwise; effectBuffer is dropped afterwards.
				animLength = 1;
				if ((optionFlags & 8) != 0) {
					saveState((byte) 5);
				} else {
					saveState((byte) 9);
				}
				effectBuffer = null;
				break;
			case 4:
				if (animStep >= 0) {
					// Four animations: mode 12 uses advanceMoveAnim or reverseMoveAnim and the
					// other modes use animateSelect or animateHint, with autoSpin choosing the
					// second of each pair.
					if (gameMode != 12) {
						if (!autoSpin) {
							animateSelect();
							break;
						}
						animateHint();
						break;
					}
					if (!autoSpin) {
						advanceMoveAnim();
						break;
					}
					reverseMoveAnim();
					break;
				}
				if (autoMode && actionTable[currentRow][0] == 2
						&& (actionTable[currentRow][2] == 53 || actionTable[currentRow][2] == 48)) {
					advanceTutorial();
					renderFrame();
					break;
				}
				// Only the first time through, while altPileFlag is 0 and cooldown is 0, this
				// retargets pile 72 and sets the flag so it is not repeated.
				if (altPileFlag == 0 && cooldown == 0) {
					altPileFlag = 1;
					targetPile = 72;
					updateCursorTarget((int) anchorPos);
					break;
				}
				// && binds tighter than ||, so this reads (mode 10 and hasNoAdjacentCard) or (mode
				// 12 and canAutoFinish), and either sends action 35.
				if (gameMode == 10 && hasNoAdjacentCard() || gameMode == 12 && canAutoFinish()) {
					onAction((byte) 35);
					break;
				}
				onAction((byte) 2);
				break;
			case 5:
				// Animates only while animStep is between 0 and 5. Outside that range the state
				// only redraws nothing and waits for another method to change screenState.
				if (animStep >= 0 && animStep <= 5) {
					animateDeal2();
				}
				break;
			case 6:
				if (animStep >= 0) {
					slideStep();
					break;
				}
				// After the slide, these are tried in priority order: back press, a moved card,
				// autoSpin, then the default action 2. With autoSpin, currentMap 0 gives action 4;
				// otherwise one bonusUses is spent and action 5 sent.
				if (backPressed) {
					backPressed = false;
					onAction((byte) 41);
				} else if (cardMoved) {
					confirmSelection();
					cardMoved = false;
				} else if (autoSpin) {
					if (currentMap == 0) {
						onAction((byte) 4);
					} else {
						bonusUses--;
						onAction((byte) 5);
					}
				} else {
					onAction((byte) 2);
				}
				// The tutorial checks are separate ifs rather than else-ifs, so each one is tested
				// against actionTable[currentRow] as it stands after the one before.
				if (autoMode && actionTable[currentRow][0] == 1 && cardIndex2 == actionTable[currentRow][2]) {
					advanceTutorial();
				}
				if (autoMode && actionTable[currentRow][0] == 2 && actionTable[currentRow][2] == 52) {
					advanceTutorial();
				}
				if (autoMode && actionTable[currentRow][0] == 2 && actionTable[currentRow][2] == 54) {
					advanceTutorial();
				}
				break;
			case 7:
				if (gameMode != 12) {
					if (animStep >= 0) {
						finishDrop();
						break;
					}
					// The pre-decrement happens only when autoSpin is true, because && stops at
					// false. Starting from currentMap 3, action 9 repeats at 2 and 1 and the code
					// falls through at 0, giving currentMap - 1 repeats.
					if (autoSpin && --currentMap > 0) {
						onAction((byte) 9);
						break;
					}
					// This reads (lastIndex set and no card moved yet) or autoSpin. The pending
					// index is turned into a cursor target once and then reset to -1.
					if (lastIndex != -1 && !cardMoved || autoSpin) {
						cardMoved = true;
						targetPile = lastIndex;
						autoMovePending = true;
						updateCursorTarget((int) anchorPos);
						lastIndex = -1;
						break;
					}
					// Mode 10 always sends the cursor back to pile 72 and clears altPileFlag so
					// state 4 can pick it up again.
					if (gameMode == 10) {
						cardMoved = true;
						targetPile = 72;
						altPileFlag = 0;
						autoMovePending = true;
						updateCursorTarget((int) anchorPos);
						lastIndex = -1;
						break;
					}
					onAction((byte) 2);
					if (autoMode && actionTable[currentRow][0] == 2 && actionTable[currentRow][2] == 53) {
						advanceTutorial();
					}
					break;
				}
				onAction((byte) 2);
				break;
			case 8:
				if (animStep >= 0) {
					animatePulse();
					break;
				}
				if (foundationRanks[0] == 13 && foundationRanks[1] == 13 && foundationRanks[2] == 13
						&& foundationRanks[3] == 13 || gameMode == 10 && wasteCount == 52) {
					clearKeys();
					onAction((byte) 43);
					break;
				}
				if (autoMode && actionTable[currentRow][0] == 2
						&& (actionTable[currentRow][2] == 53 && moveStage == 0 || actionTable[currentRow][2] == 48)) {
					advanceTutorial();
					// advanceTutorial may switch to state 28; the cursor is moved only if it did
					// not.
					if (screenState != 28 && gameMode == 10) {
						targetPile = fallbackScreen;
						updateCursorTarget((int) fallbackScreen);
					}
					break;
				}
				if (victoryCheckPending) {
					victoryCheckPending = false;
					onAction((byte) 33);
					break;
				}
				onAction((byte) 2);
				break;
			case 9:
				if (animStep >= 0) {
					animateChain();
					break;
				}
				if (autoSpin && --currentMap > 0) {
					onAction((byte) 9);
					break;
				}
				if (lastIndex != -1 && !cardMoved) {
					cardMoved = true;
					targetPile = lastIndex;
					updateCursorTarget((int) anchorPos);
					lastIndex = -1;
					break;
				}
				onAction((byte) 2);
				break;
			case 10:
				if (animStep >= 0) {
					putBackCard();
					break;
				}
				onAction((byte) 2);
				break;
			// Menu screens share this code; the panel redraws while any of the three redraw flags
			// is 1.
			case 11:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 47:
			case 48:
				if (redrawNeeded == 1 || dialogState == 1 || hintStep == 1) {
					drawScreen2();
				}
				// Arrows and animateMove2 run only for hintStep 0 and 2 to 6; hintStep 1, or any
				// larger value, stops here.
				if (hintStep != 0 && hintStep != 4 && hintStep != 3 && hintStep != 6 && hintStep != 2
						&& hintStep != 5) {
					break;
				}
				// With inputMode 1 the arrow cells are restored from backdropImage before drawing;
				// otherwise the gradient panel redraws them from the fourth frame of the counter
				// onward, at other y positions.
				if (inputMode == 1) {
					int arrowIndex = 0;
					canvasGraphics.setClip(83, 86, 10, 10);
					canvasGraphics.drawImage(backdropImage, 0, 0, 20);
					menuCursor = cursorPosition - animRanges[hintStep][0];
					if (menuCursor != 0) {
						arrowSprite2.drawSequence(canvasGraphics, 2, 84, 89 - arrowBounce, 0, 0, 0);
					}
					canvasGraphics.setClip(83, 162, 10, 10);
					canvasGraphics.drawImage(backdropImage, 0, 0, 20);
					if (menuCursor != animRanges[hintStep][1] - animRanges[hintStep][0]) {
						arrowSprite2.drawSequence(canvasGraphics, 3, 84, 164 + arrowBounce, 0, 0, 0);
					}
				} else {
					int arrowIndex = 0;
					if (frameCounter > 3) {
						canvasGraphics.setClip(83, 60, 10, 10);
						drawGradientPanel(36, 50, 103, 105);
						menuCursor = cursorPosition - animRanges[hintStep][0];
						if (menuCursor != 0) {
							arrowSprite2.drawSequence(canvasGraphics, 2, 84, 63 - arrowBounce, 0, 0, 0);
						}
						canvasGraphics.setClip(83, 137, 10, 10);
						drawGradientPanel(36, 50, 103, 105);
						if (menuCursor != animRanges[hintStep][1] - animRanges[hintStep][0]) {
							arrowSprite2.drawSequence(canvasGraphics, 3, 84, 138 + arrowBounce, 0, 0, 0);
						}
					}
				}
				animateMove2();
				break;
			case 12:
				// On the first frame the scroll is reset and every selection toggled, and the menu
				// is not drawn. Later frames draw the menu as animStep counts down.
				if (animStep == animLength) {
					scrollOffset = 0;
					toggleSelectionAll();
					animStep--;
					redrawNeeded = 1;
					break;
				}
				drawMenu();
				animStep--;
				break;
			case 13:
				if (animStep >= 0) {
					animateCollect();
					break;
				}
				onAction((byte) 2);
				setScreen((byte) 2);
				break;
			// A timed loading screen that redraws its label and progress bar each frame and sends
			// action 50 at the end.
			case 21:
				if (animStep >= 0) {
					initLoadStage();
					canvasGraphics.setClip(0, 0, 176, 220);
					canvasGraphics.setColor(0);
					canvasGraphics.fillRect(0, 0, 176, 220);
					fontSmall.currentBank = 2;
					fontSmall.drawText(canvasGraphics, labels[35].toUpperCase(), 35, 190, 17);
					fontSmall.currentBank = 0;
					drawProgressBar(canvasGraphics, animLength - animStep, animLength, 200);
					animStep--;
					break;
				}
				onAction((byte) 50);
				break;
			case 22:
				if (animStep >= 0) {
					animateDeal();
					break;
				}
				setScreen((byte) 0);
				heldCount = 0;
				// In the tutorial, when the step waits for entry 53, the tutorial advances. If
				// that did not open state 28 and cardIndex2 is a column, key code 2 is replayed.
				if (autoMode && actionTable[currentRow][0] == 2 && actionTable[currentRow][2] == 53) {
					advanceTutorial();
					if (screenState != 28 && cardIndex2 < columnCount) {
						handleKey((short) 2);
					}
					break;
				}
				onAction((byte) 33);
				break;
			case 23:
				if (animStep >= 0) {
					finishMove();
					break;
				}
				if (autoMode && actionTable[currentRow][0] == 2
						&& (actionTable[currentRow][2] == 53 || actionTable[currentRow][2] == 48)) {
					advanceTutorial();
					break;
				}
				onAction((byte) 2);
				break;
			case 24: {
				if (animStep >= 0) {
					renderFrame();
					animStep--;
					break;
				}
				if (creditsShown) {
					onAction((byte) 22);
					creditsShown = false;
					break;
				}
				// Both ends of the last drop are redrawn. altPileFlag is forced to 0 while the
				// source is pile 72 and then restored, so only that toggle sees the changed value.
				toggleSelection(dropTarget[1]);
				renderFrame();
				byte savedAltPile = altPileFlag;
				if (dropTarget[0] == 72) {
					altPileFlag = 0;
				}
				toggleSelection(dropTarget[0]);
				altPileFlag = savedAltPile;
				renderFrame();
				onAction((byte) 2);
				break;
			}
			case 25:
				if (redrawNeeded == 1) {
					int leftCount = 0;
					int rightCount = 0;
					renderFrame();
					canvasGraphics.setColor(0, 0, 0);
					canvasGraphics.fillRect(7, 95, 26, 60);
					canvasGraphics.fillRect(146, 95, 26, 60);
					canvasGraphics.fillRect(49, 158, 82, 20);
					canvasGraphics.fillRect(50, 99, 78, 14);
					betImage.drawSequence(canvasGraphics, 0, 83, 115, 0, 0, 0);
					// The left column draws markers for steps difficulty + 1 through 8 and the
					// right column for steps 1 through difficulty + 1, so there are always nine.
					// For difficulty 2 the left draws 6 (y 116 to 146) and the right 3 (y 146,
					// 140, 134).
					for (int step = difficulty + 1; step < 9; step++) {
						betImage.drawSequence(canvasGraphics, 1, 7, 98 + 6 * step, 0, 0, 0);
					}
					for (int step = 1; step <= difficulty + 1; step++) {
						betImage.drawSequence(canvasGraphics, 1, 146, 152 - 6 * step, 0, 0, 0);
					}
					// Bank 1 marks the target when score is below it; bank 0 is restored after
					// both texts are drawn.
					if (score < payoutTable[difficulty] * power(10, difficulty2)) {
						bigFont.currentBank = 1;
					}
					bigFont.drawText(canvasGraphics,
							labels[39].toUpperCase() + (payoutTable[difficulty] * power(10, difficulty2)), 88, 161, 17);
					bigFont.drawText(canvasGraphics, labels[41].toUpperCase() + score + "$", 88, 101, 17);
					bottomBarSprite.drawSequence(canvasGraphics, 0, 88, 203, 0, 0, 0);
					arrowSprite2.drawSequence(canvasGraphics, 4, 4, 206, 0, 0, 0);
					drawShadowText(labels[14].toUpperCase(), 143, 212);
					bigFont.currentBank = 0;
					fontSmall.currentBank = 1;
					fontSmall.drawText(canvasGraphics, frameIndex + " " + labels[101].toUpperCase(), 88, 172, 17);
					fontSmall.currentBank = 0;
					redrawNeeded = 0;
				}
				break;
			case 26:
				if (dialogState == 1) {
					tableSprite.drawSequence(canvasGraphics, 0, 80, 80, 0, 0, 0);
					// The button x is 176 minus the third of the four frameFlags entries stored
					// for frame 0 or 1, the frame chosen by menuOpen.
					buttonSprite.drawSequence(canvasGraphics, menuOpen ? 0 : 1,
							176 - buttonSprite.frameFlags[((menuOpen ? 0 : 1) << 2) + 2], 86, 0, 0, 0);
					drawShadowText(labels[29].toUpperCase(), 141, 212);
					dialogState = 0;
				}
				// When sequence 2 reaches its end, the sprite goes back to sequence 0 and the
				// button is drawn again.
				if (activeSprite.sequence == 2 && activeSprite.isSequenceEnd()) {
					activeSprite.setSequence(0);
					drawButton(canvasGraphics, buttonFont, 0, labels[139].toUpperCase(), 2, 15, 4, true);
				}
				canvasGraphics.setClip(13, 86, 97, 62);
				tableSprite.drawSequence(canvasGraphics, 0, 80, 80, 0, 0, 0);
				activeSprite.paint(canvasGraphics);
				break;
			case 27:
				if (animStep >= 0) {
					animateReturn();
					break;
				}
				handleKey((short) 2);
				break;
			case 28:
				// The message is drawn once, on the first frame. Later frames only count down and
				// leave the change of state to other code.
				if (animStep == animLength) {
					canvasGraphics.setClip(0, 155, 176, 44);
					charSprite.drawSequence(canvasGraphics, 0, 88, 155, 0, 0, 0);
					bigFont.drawText(canvasGraphics, dialogTexts[55].toUpperCase(), 88, 165, 17);
					fontSmall.drawText(canvasGraphics, labels[51], 88, 182, 17);
					exitRequested = false;
				}
				animStep--;
				break;
			case 29:
				if (animStep >= 0) {
					// Steps run from high to low, so the screen is cleared at 10, strings and
					// fonts load at 9, images at 8 to 1, and the level and tutorial are built at
					// 0. cursorPosition 10, for example, loads "/Resources/tutorial1".
					switch (animStep) {
						case 0:
							initLevel(true);
							loadTutorial("/Resources/tutorial" + (cursorPosition - 9));
							break;
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
						case 6:
						case 7:
						case 8:
							loadScreenImages(animStep);
							break;
						case 9:
							dialogTexts = loadStringTable("/Resources/t");
							initResourcesAfter();
							initFont2();
							break;
						case 10:
							difficulty2 = 0;
							canvasGraphics.setColor(0);
							canvasGraphics.fillRect(0, 0, 176, 220);
							fontSmall.currentBank = 2;
							fontSmall.drawText(canvasGraphics, labels[35].toUpperCase(), 35, 190, 17);
							fontSmall.currentBank = 0;
							break;
						default:
							break;
					}
					drawProgressBar(canvasGraphics, animLength - animStep, animLength, 200);
					animStep--;
					break;
				}
				pendingState = 2;
				if (gameMode != 12) {
					for (int column = 0; column < columnCount; column++) {
						layoutColumn(column);
					}
				}
				openMenu(15);
				cancelPending();
				break;
			case 30:
				if (animStep >= 0) {
					switch (animStep) {
						case 0:
							initLevel(!dialogShown);
							break;
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
						case 6:
						case 7:
						case 8:
							loadScreenImages(animStep);
							break;
						case 9:
							initFont2();
							break;
						case 10:
							canvasGraphics.setClip(0, 0, 176, 220);
							// When the mode's help entry is set, the help sheet is loaded on first
							// need and drawn on a coloured fill; modes 10 and 12 leave out its
							// second frame.
							if (slotUnlocked[gameMode - 9]) {
								if (keyHelpSprite == null) {
									keyHelpSprite = new SpriteSheet();
									keyHelpSprite.loadSheet("/Resources/keys", true, false);
								}
								canvasGraphics.setColor(527397);
								canvasGraphics.fillRect(0, 0, 176, 220);
								keyHelpSprite.drawSequence(canvasGraphics, 0, 92, 80, 0, 0, 0);
								if (gameMode != 12 && gameMode != 10) {
									keyHelpSprite.drawSequence(canvasGraphics, 1, 85, 80, 0, 0, 0);
								}
							} else {
								canvasGraphics.setColor(0);
								canvasGraphics.fillRect(0, 0, 176, 220);
							}
							fontSmall.currentBank = 2;
							fontSmall.drawText(canvasGraphics, labels[35].toUpperCase(), 35, 201, 17);
							fontSmall.currentBank = 0;
							break;
						default:
							break;
					}
					drawProgressBar(canvasGraphics, animLength - animStep, animLength, 208);
					animStep--;
				}
				// After loading, an unlocked mode stays on the help screen, and its prompt blinks
				// 10 frames on and 10 off. Otherwise animStep jumps to 11, so the finish block
				// below runs in the same frame.
				if (slotUnlocked[gameMode - 9]) {
					if (animStep < 0) {
						canvasGraphics.setClip(0, 185, 176, 35);
						canvasGraphics.setColor(527397);
						canvasGraphics.fillRect(0, 0, 176, 220);
						keyHelpSprite.drawSequence(canvasGraphics, 0, 92, 80, 0, 0, 0);
						if (gameMode != 12 && gameMode != 10) {
							keyHelpSprite.drawSequence(canvasGraphics, 1, 85, 80, 0, 0, 0);
						}
						if (frameCounter % 20 < 10) {
							bigFont.currentBank = 0;
							bigFont.drawText(canvasGraphics, labels[171], 88, 189, 17);
						}
					}
				} else if (animStep < 0) {
					animStep = 11;
				}
				// The finish block drops the help sheet, which is reloaded next time, and clears
				// the mode's entry. A continued game then returns to menu entry 13; a new one
				// sends action 3.
				if (animStep == 11) {
					keyHelpSprite = null;
					clearKeys();
					inputMode = 0;
					slotUnlocked[gameMode - 9] = false;
					if (dialogShown) {
						if (gameMode != 12) {
							for (int column = 0; column < columnCount; column++) {
								layoutColumn(column);
							}
						}
						pendingState = 2;
						cancelPending();
						cursorPosition = 13;
						hintStep = 2;
						onAction((byte) 2);
						break;
					}
					onAction((byte) 3);
				}
				break;
			case 31:
				if (animStep >= 0) {
					drawCoins();
					break;
				}
				// The landing column is laid out again and highlighted before the win test, so the
				// last card is shown.
				if (cardIndex2 < columnCount) {
					layoutColumn((int) cardIndex2);
					highlightSlot = cardIndex2;
					renderFrame();
				}
				if (foundationRanks[0] == 13 && foundationRanks[1] == 13 && foundationRanks[2] == 13
						&& foundationRanks[3] == 13 || gameMode == 10 && wasteCount == 52) {
					loadingDone = true;
					renderFrame();
					exitRequested = false;
					clearKeys();
					onAction((byte) 43);
					break;
				}
				if (autoMode && actionTable[currentRow][0] == 2 && actionTable[currentRow][2] == 48) {
					cardIndex2 = animFrame2;
					advanceTutorial();
					break;
				}
				cardIndex2 = animFrame2;
				// pendingState 31 tells state 33 to chain another autoMove after the pause.
				pendingState = 31;
				onAction((byte) 33);
				break;
			case 33:
				if (animStep >= 0) {
					if (animStep == animLength) {
						refreshFlag = 1;
					}
					renderFrame();
					// At animStep 10 the animator restarts sequence 2 at a fixed spot; it is
					// painted only outside the tutorial.
					if (animStep == 10) {
						animator.spriteIndex = -1;
						animator.setSequence(2);
						animator.setPosition(151, 202);
					}
					if (!autoMode) {
						animator.paint(canvasGraphics);
					}
					animStep--;
					break;
				}
				refreshFlag = 1;
				if (gameMode == 10) {
					// Mode 10 returns the cursor to fallbackScreen while a move remains and
					// otherwise sends action 35. Mode 12 tests for a win, then auto finish, then
					// replays key 2 on a column.
					if (!hasNoAdjacentCard()) {
						targetPile = fallbackScreen;
						updateCursorTarget((int) fallbackScreen);
						break;
					}
					onAction((byte) 35);
					break;
				}
				if (gameMode == 12) {
					if (checkWin()) {
						clearKeys();
						onAction((byte) 43);
						break;
					}
					if (canAutoFinish()) {
						onAction((byte) 35);
						break;
					}
					if (cardIndex2 < columnCount) {
						handleKey((short) 2);
						break;
					}
					onAction((byte) 2);
					break;
				}
				if (pendingState == 31) {
					if (exitRequested) {
						pendingState = 2;
						onAction((byte) 11);
						exitRequested = false;
						break;
					}
					// When autoMove(true) finds no move, play returns to action 2; otherwise the
					// chain goes on.
					if (!autoMove(true)) {
						onAction((byte) 2);
					}
					break;
				}
				onAction((byte) 2);
				break;
			case 34:
				// labelBlink cycles from 0 to 10, and banners show while it is below 5, so about
				// half the time.
				labelBlink++;
				if (labelBlink > 10) {
					labelBlink = 0;
				}
				if (redrawNeeded == 1) {
					canvasGraphics.setClip(0, 0, 176, 220);
					if (bonusUnlocked[difficulty2]) {
						casinoImages[difficulty2].currentBank = 0;
						casinoImages[difficulty2].drawSequence(canvasGraphics, 0, 80, 80, 0, 0, 0);
						casinoBackgroundImage.drawSequence(canvasGraphics, 0, 80, 153, 0, 0, 0);
						// A casino needs bonusUnlocked true and score at least power(10,
						// difficulty2 + 1) to be enterable; a locked one shows its jackpotLimits
						// amount and a short one the required sum.
						if (score >= power(10, difficulty2 + 1)) {
							drawShadowText(labels[14].toUpperCase(), 151, 212);
						}
					} else {
						casinoImages[difficulty2].currentBank = 1;
						casinoImages[difficulty2].drawSequence(canvasGraphics, 0, 80, 80, 0, 0, 0);
						casinoBackgroundImage.drawSequence(canvasGraphics, 0, 80, 153, 0, 0, 0);
					}
					arrowSprite2.drawSequence(canvasGraphics, 4, 4, 206, 0, 0, 0);
					arrowSprites.drawSequence(canvasGraphics, 0, 4, 176, 0, 0, 0);
					arrowSprites.drawSequence(canvasGraphics, 1, 151, 176, 0, 0, 0);
					if (!bonusUnlocked[difficulty2]) {
						bigFont.currentBank = 3;
						drawTiledBackground(canvasGraphics, 0, 55, 176, 30, 0);
						bigFont.drawLines(canvasGraphics, labels[81].toUpperCase(), 88, 61, 17);
						bigFont.currentBank = 0;
						drawTiledBackground(canvasGraphics, 48, 95, 82, 27, 0);
						bigFont.drawText(canvasGraphics, labels[69].toUpperCase(), 88, 100, 17);
						bigFont.currentBank = 3;
						bigFont.drawText(canvasGraphics, (jackpotLimits[difficulty2] + "$").toUpperCase(), 88, 110, 17);
					} else if (score < power(10, difficulty2 + 1)) {
						bigFont.currentBank = 3;
						drawTiledBackground(canvasGraphics, 0, 55, 176, 30, 0);
						bigFont.drawLines(canvasGraphics, labels[169].toUpperCase(), 88, 61, 17);
						bigFont.currentBank = 0;
						drawTiledBackground(canvasGraphics, 48, 95, 82, 27, 0);
						bigFont.drawText(canvasGraphics, labels[170].toUpperCase(), 88, 100, 17);
						bigFont.currentBank = 3;
						bigFont.drawText(canvasGraphics, (power(10, difficulty2 + 1) + "$").toUpperCase(), 88, 110, 17);
					}
					arrowSprites.currentBank = difficultyLevels[difficulty2] - 9;
					arrowSprites.drawSequence(canvasGraphics, 2 + difficulty2, 143, 30, 0, 0, 0);
					arrowSprites.currentBank = 0;
					bigFont.currentBank = 0;
					bigFont.drawText(canvasGraphics, labels[34].toUpperCase() + (score + "$").toUpperCase(), 88, 159,
							17);
					// Icons sit at x 27, 58, 89 and 120 (31 * (i + 1) - 4), and the selected one
					// is drawn over its slot with frame 4 + difficulty2.
					for (int i = 0; i < 4; i++) {
						iconSprite.drawSequence(canvasGraphics, i, 31 * (i + 1) - 4, 172, 0, 0, 0);
					}
					iconSprite.drawSequence(canvasGraphics, 4 + difficulty2, 31 * (difficulty2 + 1) - 4, 172, 0, 0, 0);
					redrawNeeded = 0;
					break;
				}
				// Only the blinking banner is refreshed between full redraws
				if (!bonusUnlocked[difficulty2]) {
					canvasGraphics.setClip(0, 55, 176, 30);
					casinoImages[difficulty2].drawSequence(canvasGraphics, 0, 80, 80, 0, 0, 0);
					drawTiledBackground(canvasGraphics, 0, 55, 176, 30, 0);
					bigFont.currentBank = 3;
					if (labelBlink < 5) {
						bigFont.drawLines(canvasGraphics, labels[81].toUpperCase(), 88, 61, 17);
					}
					arrowSprites.currentBank = difficultyLevels[difficulty2] - 9;
					arrowSprites.drawSequence(canvasGraphics, 2 + difficulty2, 143, 30, 0, 0, 0);
					arrowSprites.currentBank = 0;
					break;
				}
				if (score < power(10, difficulty2 + 1)) {
					canvasGraphics.setClip(0, 55, 176, 30);
					casinoImages[difficulty2].drawSequence(canvasGraphics, 0, 80, 80, 0, 0, 0);
					drawTiledBackground(canvasGraphics, 0, 55, 176, 30, 0);
					bigFont.currentBank = 3;
					if (labelBlink < 5) {
						bigFont.drawLines(canvasGraphics, labels[169].toUpperCase(), 88, 61, 17);
					}
					bigFont.currentBank = 0;
					bigFont.drawText(canvasGraphics, labels[170].toUpperCase(), 88, 100, 17);
					bigFont.currentBank = 3;
					bigFont.drawText(canvasGraphics, (power(10, difficulty2 + 1) + "$").toUpperCase(), 88, 110, 17);
					arrowSprites.currentBank = difficultyLevels[difficulty2] - 9;
					arrowSprites.drawSequence(canvasGraphics, 2 + difficulty2, 143, 30, 0, 0, 0);
					arrowSprites.currentBank = 0;
				}
				break;
			case 35:
				if (redrawNeeded == 1) {
					renderFrame();
					drawGradientPanel(1, 90, 173, 30);
					bigFont.currentBank = 3;
					bigFont.drawText(canvasGraphics, labels[80].toUpperCase(), 88, 95, 17);
					fontSmall.currentBank = 1;
					fontSmall.drawText(canvasGraphics, labels[52], 88, 109, 17);
					fontSmall.currentBank = 0;
				}
				break;
			case 36:
			case 39:
			case 55:
				// Three confirm states share one panel and differ only in the top line: state 55
				// uses labels[172] as it stands, state 39 labels[78] and state 36 labels[72].
				if (redrawNeeded == 1) {
					renderFrame();
					drawGradientPanel(1, 186, 173, 32);
					bigFont.currentBank = 2;
					if (screenState == 55) {
						bigFont.drawText(canvasGraphics, labels[172], 88, 200, 17);
					} else {
						bigFont.drawText(canvasGraphics, (screenState == 39 ? labels[78] : labels[72]).toUpperCase(),
								88, 200, 17);
					}
					bigFont.drawText(canvasGraphics, labels[74].toUpperCase(), 20, 208, 17);
					bigFont.drawText(canvasGraphics, labels[73].toUpperCase(), 156, 208, 17);
					bigFont.currentBank = 0;
					redrawNeeded = 0;
				}
				break;
			case 37:
				if (redrawNeeded == 1) {
					canvasGraphics.setClip(1, 170, 176, 50);
					drawGradientPanel(1, 186, 173, 32);
					bigFont.currentBank = 2;
					bigFont.drawLines(canvasGraphics, labels[42].toUpperCase(), 88, 190, 17);
					bigFont.drawText(canvasGraphics, labels[74].toUpperCase(), 20, 208, 17);
					bigFont.drawText(canvasGraphics, labels[73].toUpperCase(), 156, 208, 17);
					redrawNeeded = 0;
				}
				break;
			case 38:
				if (redrawNeeded == 1) {
					if (inputMode == 0) {
						renderFrame();
					}
					canvasGraphics.setClip(1, 180, 176, 40);
					drawGradientPanel(1, 186, 173, 32);
					bigFont.currentBank = 2;
					// The prompt switches to labels[77] once a bet is placed or auto play is done.
					bigFont.drawText(canvasGraphics,
							!betPlaced && !autoPlayDone ? labels[76].toUpperCase() : labels[77].toUpperCase(), 88, 200,
							17);
					bigFont.drawText(canvasGraphics, labels[74].toUpperCase(), 20, 208, 17);
					bigFont.drawText(canvasGraphics, labels[73].toUpperCase(), 156, 208, 17);
					redrawNeeded = 0;
				}
				break;
			case 40:
				if (redrawNeeded == 1) {
					canvasGraphics.setClip(0, 110, 176, 110);
					drawGradientPanel(1, 186, 173, 32);
					bigFont.currentBank = 3;
					bigFont.drawText(canvasGraphics, labels[79].toUpperCase(), 88, 200, 17);
					bigFont.drawText(canvasGraphics, labels[74].toUpperCase(), 20, 208, 17);
					bigFont.drawText(canvasGraphics, labels[73].toUpperCase(), 156, 208, 17);
					bigFont.currentBank = 0;
					redrawNeeded = 0;
				}
				break;
			case 42:
				charState = 0;
				renderFrame();
				if ((optionFlags & 1) == 0) {
					drawScreen();
				}
				// Every 70 frames betIndex moves from 0 to 1, and the next period sends action 25.
				// frameCounter is reset here, so it counts frames inside this state only.
				if (frameCounter == 70) {
					frameCounter = 0;
					if (betIndex < 1) {
						betIndex++;
					} else {
						charState = 1;
						onAction((byte) 25);
					}
				}
				drawButton(canvasGraphics, buttonFont, 0, labels[102 + difficulty2 * 2 + betIndex].toUpperCase(),
						buttonColors[difficulty2 * 2 + betIndex][0], buttonColors[difficulty2 * 2 + betIndex][1],
						buttonColors[difficulty2 * 2 + betIndex][2], false);
				break;
			case 43:
				// Modes other than 9 and 11 draw one card per frame along a widening curve. The
				// offsets are coinSpread times the two lookups, shifted right 8 and divided by 10,
				// so the curve grows as coinSpread rises.
				if (gameMode != 9 && gameMode != 11) {
					drawCardSprite((byte) (tileIds[frameCounter % tileIds.length] - 1),
							coinOriginX + (coinSpread * getNextRank(coinDrift) >> 8) / 10,
							coinOriginY + (coinSpread * cosLookup(coinDrift) >> 8) / 10, false);
					coinSpread += 10;
					coinDrift += 50;
					if (coinDrift > 7000) {
						onAction((byte) 44);
					}
					break;
				}
				bonusBoard.paint(canvasGraphics);
				// Each time the board wraps to frame 0 the round advances, odd rounds use bank 2,
				// and the board moves one column (cardWidth + columnGap) to the right. After round
				// 4 the counter resets and action 44 follows.
				if (bonusBoard.frame == 0) {
					bonusRound++;
					if (bonusRound % 2 == 1) {
						bonusSprite.currentBank = 2;
					} else {
						bonusSprite.currentBank = 0;
					}
					bonusBoard.staticIndex = -1;
					bonusBoard.spriteIndex = -1;
					bonusBoard.setSequence(bonusRound);
					bonusBoard.setPosition(bonusOriginX + bonusRound * (cardWidth + columnGap), bonusOriginY + 86);
					if (bonusRound == 4) {
						clearKeys();
						onAction((byte) 44);
						bonusRound = 0;
					}
				}
				break;
			case 44:
				canvasGraphics.setClip(53, 87, 70, 16);
				drawGradientPanel(1, 82, 173, 38);
				try {
					// The jackpot banner is loaded on first use
					if (currentSprite == null) {
						SpriteSheet sheet = new SpriteSheet();
						sheet.loadSheet("/Resources/jackpot", true, false);
						currentSprite = sheet;
					}
					// The banner blinks 10 frames on and 10 off. A failed load or draw runs the
					// collector and skips only this frame.
					if (frameCounter % 20 < 10) {
						canvasGraphics.setClip(0, 0, 176, 220);
						currentSprite.drawSequence(canvasGraphics, 0, 56, 87, 0, 0, 0);
					}
					break;
				} catch (Exception ex) {
					System.gc();
					break;
				}
			case 45:
				if (animStep >= 0) {
					// Step 0 picks the menu to reopen from pendingState, pendingScreen and
					// lastSelection, in that order. Steps 1 to 3 prepare the menu, load its images
					// and clear the screen, then save state 3.
					switch (animStep) {
						case 0:
							if (pendingState == 28) {
								hintStep = 1;
								cursorPosition = gameMode;
								menuAnimation.frame = 2;
								menuAnimation.setSequence(0);
								break;
							}
							if (pendingState == 26) {
								hintStep = 0;
								cursorPosition = 1;
								openMenu(0);
								break;
							}
							if (pendingScreen == 34) {
								onAction((byte) 34);
								pendingScreen = 11;
								break;
							}
							if (lastSelection != 0) {
								hintStep = 1;
								cursorPosition = gameMode;
								menuAnimation.frame = 2;
								menuAnimation.setSequence(0);
								break;
							}
							hintStep = 0;
							if (pendingState == 28) {
								cursorPosition = 3;
							} else if ((optionFlags & 8) != 0) {
								cursorPosition = 1;
							} else {
								cursorPosition = 0;
							}
							openMenu(0);
							break;
						case 1:
							prepareMenu();
							exitRequested = false;
							break;
						case 2:
							loadMenuImages();
							break;
						case 3:
							canvasGraphics.setClip(0, 0, 176, 220);
							canvasGraphics.setColor(0);
							canvasGraphics.fillRect(0, 0, 176, 220);
							fontSmall.currentBank = 2;
							fontSmall.drawText(canvasGraphics, labels[35].toUpperCase(), 35, 190, 17);
							fontSmall.currentBank = 0;
							saveState((byte) 3);
							break;
						default:
							break;
					}
					drawProgressBar(canvasGraphics, animLength - animStep, animLength, 200);
					animStep--;
					break;
				}
				// pendingState 46 or a pending win screen leads to state 56 through action 56;
				// otherwise lastSelection is set and the menu opens with action 11. showWinScreen
				// is cleared either way.
				if (pendingState == 46) {
					onAction((byte) 56);
				} else if (showWinScreen) {
					onAction((byte) 56);
				} else {
					lastSelection = 1;
					onAction((byte) 11);
				}
				showWinScreen = false;
				break;
			case 46:
				if (dialogState == 1) {
					canvasGraphics.setColor(1461);
					canvasGraphics.fillRect(30, 60, 60, 100);
					tableSprite.drawSequence(canvasGraphics, 0, 80, 80, 0, 0, 0);
					buttonSprite.drawSequence(canvasGraphics, menuOpen ? 0 : 1,
							176 - buttonSprite.frameFlags[((menuOpen ? 0 : 1) << 2) + 2], 86, 0, 0, 0);
					drawShadowText(labels[29].toUpperCase(), 141, 212);
					dialogState = 0;
				}
				canvasGraphics.setClip(13, 52, 97, 127);
				tableSprite.drawSequence(canvasGraphics, 0, 80, 80, 0, 0, 0);
				// The message blinks 2 frames on and 2 off, with the table redrawn under it in the
				// clip first.
				if (frameCounter % 4 < 2) {
					bigFont.currentBank = 2;
					bigFont.drawLines(canvasGraphics, labels[54].toUpperCase(), 60, 100, 17);
				}
				break;
			case 49:
				if (redrawNeeded == 1) {
					canvasGraphics.setClip(1, 170, 176, 50);
					canvasGraphics.drawImage(backdropImage, 0, 0, 20);
					drawGradientPanel(1, 176, 173, 32);
					bigFont.currentBank = 2;
					bigFont.drawText(canvasGraphics, labels[55].toUpperCase(), 88, 190, 17);
					drawShadowText(labels[29].toUpperCase(), 141, 212);
					redrawNeeded = 0;
				}
				break;
			case 50:
				if (redrawNeeded == 1) {
					canvasGraphics.setClip(0, 0, 176, 220);
					canvasGraphics.setColor(0);
					canvasGraphics.fillRect(0, 0, 176, 220);
					drawGradientPanel(1, 91, 173, 35);
					bigFont.currentBank = 2;
					bigFont.drawLines(canvasGraphics, labels[153].toUpperCase(), 88, 110, 3);
					bigFont.drawText(canvasGraphics, labels[74].toUpperCase(), 20, 208, 17);
					bigFont.drawText(canvasGraphics, labels[73].toUpperCase(), 156, 208, 17);
					redrawNeeded = 0;
				}
				break;
			case 53:
				if (animStep >= 0) {
					advanceTutorialStep();
					break;
				}
				if (autoMode && actionTable[currentRow][0] == 2
						&& (actionTable[currentRow][2] == 53 || actionTable[currentRow][2] == 48)) {
					advanceTutorial();
					break;
				}
				onAction((byte) 2);
				break;
			case 54:
				canvasGraphics.drawImage(backdropImage, 0, 0, 20);
				// The splash sheet is loaded on first use and kept after that.
				if (bossSprite == null) {
					bossSprite = new SpriteSheet();
					bossSprite.loadSheet("/Resources/splash2", true, false);
				}
				bossSprite.drawSequence(canvasGraphics, 0, 40, 84, 0, 0, 0);
				if (frameCounter % 10 < 5) {
					bigFont.currentBank = 4;
					bigFont.drawLines(canvasGraphics, labels[171].toUpperCase(), 88, 160, 3);
				}
				break;
			case 56:
				if (dialogState == 1) {
					canvasGraphics.setClip(0, 0, 176, 220);
					// bestSlot picks which casino art frames the final message.
					casinoImages[bestSlot].drawSequence(canvasGraphics, 0, 80, 80, 0, 0, 0);
					casinoBackgroundImage.drawSequence(canvasGraphics, 0, 80, 153, 0, 0, 0);
					drawShadowText(labels[29].toUpperCase(), 141, 212);
					dialogState = 0;
				}
				canvasGraphics.setClip(30, 180, 118, 15);
				if (frameCounter % 4 < 2) {
					casinoBackgroundImage.drawSequence(canvasGraphics, 0, 80, 153, 0, 0, 0);
					bigFont.currentBank = 0;
					bigFont.drawLines(canvasGraphics, labels[173], 88, 183, 17);
				} else {
					casinoBackgroundImage.drawSequence(canvasGraphics, 0, 80, 153, 0, 0, 0);
				}
				canvasGraphics.setClip(0, 0, 176, 220);
				break;
			default:
				break;
		}
		// Counts every frame except intro frames, which return before this point.
		frameCounter++;
		// The back buffer is copied to the given graphics only when they are not the same context
		// and canvasGraphics exists.
		if (graphics != canvasGraphics && canvasGraphics != null) {
			graphics.drawImage(backBuffer, 0, 0, 20);
		}
		initFont(graphics);
	}
}
