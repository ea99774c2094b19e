/*
 * Game canvas that runs a fixed-rate loop on its own thread, loads resources in stages, plays
 * sounds and buffers key input. The constructor starts the thread, but run only advances frames
 * while paused is false; startGame and showNotify clear it and hideNotify sets it. Each frame
 * updates the blink counters, processes input and paints, then waits out the rest of 50 ms.
 * Loading is spread across frames by loadStage, one resource group per animState value, and ends
 * with loadSounds. Nearly all state lives in public static fields used by other code, and the key
 * queue methods are synchronized because key callbacks and the loop thread both touch it.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameView extends GameCanvas implements Runnable {
	/**
	 * -1 means no sound is current; playSound stores the index it started here, and stopSound puts
	 * back -1 after stopping.
	 */
	public static int soundIndex = -1;
	/**
	 * One player per entry of SOUND.pak, filled by loadSounds; slots stay null if loading stops
	 * partway, which playSound and stopSound check before use.
	 */
	private static Player[] players = new Player[14];
	public static boolean animating = false;
	public static Image cardSheet;
	public static int frameCounter2 = 0;
	public static int scrollOffset = 0;
	/**
	 * Starts true, so the loop thread spins idle until startGame or showNotify clears it.
	 */
	public static boolean paused = true;
	/**
	 * Once true, run leaves its loop and destroys the application.
	 */
	public static boolean paused2 = false;
	public static boolean active = true;
	public static byte menuState = 2;
	public static int lastValue;
	public static boolean dirty;
	public static boolean[] keyHeld = new boolean[5];
	/**
	 * Serves as the two-entry key queue, allocated in the constructor; pushKey appends to it and
	 * pollKey reads from index 0.
	 */
	public static int[] columnHeights;
	/**
	 * Number of keys queued in columnHeights, from 0 to 2.
	 */
	public static int eventCount = 0;
	public static byte selectedSlot;
	public static byte chosenSlot;
	public static boolean needsRedraw;
	public static byte activeSlot = 0;
	public static int[] colorTable2 = { 171520, 10354688, 10387712, 14238 };
	public static Pile[] casinoSprites = new Pile[4];
	public static Pile currentFont = null;
	public static Pile activeFont;
	public static boolean soundOn;
	public static boolean compactMode;
	public static boolean dirty2;
	public static boolean bonusAwarded;
	public static boolean bonusPending;
	public static boolean musicOn;
	public static boolean fading;
	public static boolean recordPending;
	public static boolean interrupted;
	public static boolean animating2;
	public static boolean isDirtyPile;
	public static boolean flipped2;
	public static boolean inGameMenu;
	public static byte lastKey;
	public static byte defaultLevel;
	public static Pile bodyFont;
	public static Pile smallFont;
	public static Pile largeFont;
	public static Pile cardSprite;
	public static Pile font4;
	public static Pile croupierSprite;
	public static Pile font6;
	public static Pile arrowSprite;
	public static Pile iconSprite;
	public static Pile bigArrowsSprite;
	public static Pile selectGameSprite;
	public static Pile selectItemsSprite;
	public static Pile logoSprite;
	public static Pile betScreen;
	public static Pile backgroundsSprite;
	public static Pile frameSprite;
	public static Pile casinoIconsSprite;
	public static Pile casinoBkgSprite;
	public static Pile buttonSprite;
	public static Pile buttonIcon;
	public static Pile cursorSprite;
	public static Pile alertPanel;
	public static Cursor buttonSetA;
	public static Cursor buttonSetB;
	public static Cursor buttonSetC;
	public static Cursor buttonSetD;
	public static Cursor buttonSetE;
	public static Cursor buttonSetF;
	public static Cursor brokeButton;
	public static String[] labels;
	public static String[] helpTexts;
	public static byte gameMode;
	public static Image gameloftLogo;
	public static Image sideImage;
	public static Image backgroundImage;
	public static Image[] adImages = { null, null, null, null };
	public static Image[] arrowImages = { null, null, null, null };
	public static Image badgeImage = null;
	public static Image backBuffer;
	public static Image backBuffer2;
	public static Image overlayImage = null;
	public static Graphics screenGraphics;
	public static Graphics backGraphics2;
	public static int bannerY = -20;
	public static boolean hudVisible = false;
	public static boolean dying = false;
	public static boolean bannerDismissed = false;
	public static int adIndex = 0;
	public static int adTimer = 0;
	public static int listOffset;
	public static int loopCount;
	public static int fadeDirection;
	public static int fadeStep;
	public static int[][] colorTable;
	public static int[] rankThresholds;
	public static int[] delayTable;
	public static boolean[] cellVisited;
	public static boolean[] slotUnlocked;
	public static int[] scoreSteps;
	public static int[] bestLevelForSlot;
	public static int[] bestScores;
	public static int[] attemptCounts;
	public static int[] bestScores2;
	public static byte chipIndex;
	public static int[] baseCosts;
	public static int[] baseValues;
	public static int[] levelTimes;
	public static int[][] waveDefs;
	public static byte[][] laneLimits;
	public static byte[] shuffledDeck;
	public static byte[][] animFrames;
	public static final boolean[] passableTiles;
	public static byte currentScene;
	public static byte previousScene;
	public static byte nextScene;
	public static cGameMIDlet midlet;
	public static byte bonusTimer;
	public static byte bonusStep;
	public static byte bonusIndex;
	public static byte[][] cardTable;
	public static byte bonusCount;
	public static byte[][] bonusRules;
	public static byte pileIndex;
	public static byte pileCount;
	public static byte[] foundationCounts;
	public static byte[] columnSizes;
	public static boolean[] cardAvailable;
	public static byte[][] freeCells;
	public static byte[][] cells;
	public static byte[][][] tableau;
	public static byte tableauIndex;
	public static byte[][][] cardSequences;
	public static byte[] wasteCards;
	public static byte[] heldCard;
	public static byte selectedColumn;
	public static byte selectedRow;
	public static byte[] chosenOptions;
	public static byte currentLevel;
	public static byte wasteCount;
	public static byte sourceColumn;
	public static byte targetColumn;
	public static int[] cursorStack;
	public static int[] bestScores3;
	public static byte[] blockedCells;
	public static byte[] runLengths;
	public static int randomSeed;
	public static Random random;
	public static byte dealMode;
	public static int frameTick;
	public static int menuLength;
	public static int animState;
	public static int loadTimer;
	public static byte cursorX;
	public static byte cursorY;
	public static byte cursorColumn;
	public static byte cursorRow;
	public static byte cursorMode;
	public static byte cursorState;
	public static boolean cursorVisible;
	public static byte handIndex;
	public static byte handCount;
	public static byte dealIndex;
	public static byte dealCount;
	public static byte moveSource;
	public static byte moveTarget;
	public static byte moveCount;
	public static int moveOffsetX;
	public static int moveOffsetY;
	public static byte moveState;
	public static int scrollX;
	public static int scrollY;
	public static int targetX;
	public static int targetY;
	public static int startX;
	public static int startY;
	public static int deltaX;
	public static int deltaY;
	public static byte menuIndex;
	public static byte menuCount;
	public static byte menuTop;
	public static int betAmount;
	public static int totalWin;
	public static int lastWin;
	public static byte dialogType;
	public static byte dialogResult;
	public static byte dealerFlag;
	/**
	 * Bit 16 enables sound: playSound returns at once when it is clear, and showNotify checks it
	 * before replaying.
	 */
	public static byte optionFlags;
	public static byte markCount;
	public static byte hintState;
	/**
	 * Starts at -1 and is set to 1 by the last loadStage step; hideNotify saves the scene only
	 * when it is 0.
	 */
	public static byte bootPhase;
	public static int elapsedTime;
	public static boolean gameOver;
	public static boolean gameWon;
	public static boolean autoPlay;
	public static int wagerAmount;
	public static boolean timerRunning;
	public static int score;
	public static int highScore;
	public static int moves;
	public static int bestMoves;
	public static int gameTime;
	public static int bestTime;
	public static int gamesPlayed;
	public static int gamesWon;
	public static int winStreak;
	public static int bestStreak;
	public static int totalScore;
	public static int bonusScore;
	public static int timeBonus;
	public static int penalty;
	public static long currentTime;
	public static RecordStore recordStore;
	public static byte[] saveData;
	public static byte[] optionData;
	public static byte[] scoreData;
	public static byte[] statsData;
	public static byte[] progressData;
	public static String[] bannerTexts;
	public static byte tableIndex;
	public static byte animIndex;
	public static byte idleTimer;
	public static boolean blinkUp;
	public static boolean blinkDown;
	public static int cheatStep;
	public static int secondCheatStep;
	public static boolean flipped;
	public static boolean musicPlaying;
	public static int[] dirX;
	public static int[] dirY;
	private static long lastKeyTime;
	public static int credits;
	public static byte queuedAction;
	public static int jackpotAmount;
	public static int bonusPoints;
	public static int roundMultiplier;
	public static int extraTime;
	public static String[] listEntries;
	public static String[] dialogTexts;
	public static boolean autoMoved;
	public static int[] cardStartX;
	public static int[] cardStartY;
	public static int[] cardCurX;
	public static int[] cardCurY;
	public static int sceneIndex;
	public static int sceneCount;
	public static int[] moveX;
	public static int[] moveY;
	public static int focusColumn;
	public static boolean firing;
	public static int ammo;
	public static int angle;
	public static int armor;
	public static int originX;
	public static short[] sineTable;
	public static boolean needsSave;
	public static int blinkTimer;
	public static int blinkPhase;
	public static int[] cellGrid;
	public static int fadeTimer;
	public static int colCursor;
	public static final int[] paletteColors;
	public static final int[] pixelBuffer;

	static {
		colorTable = GameTables.colorTable;
		rankThresholds = new int[] { 33, 66, 100, 200, 400, 800 };
		delayTable = new int[] { 6, 4, 5, 4, 4, 3, 2, 2 };
		scoreSteps = new int[] { 0, 1000, 10000, 100000 };
		bestLevelForSlot = new int[] { 11, 12, 13, 10 };
		bestScores = new int[] { 0, 0, 0, 0, 0 };
		baseCosts = new int[] { 3, 4, 5, 6, 8, 10, 13, 16, 20 };
		baseValues = new int[] { 10, 20, 35, 50, 65, 80, 100, 115, 135 };
		levelTimes = new int[] { 200, 200, 330, 330 };
		// Rows hold 10, 4, 6, 6, 9, 2, 5, 5 and 2 entries, 49 in all.
		waveDefs = new int[][] { { 18, 7, 124, 10, 8, 9, 19, 1, 151, 2 }, { 3, 4, 5, 6 }, { 11, 12, 15, 8, 9, 19 },
				{ 25, 26, 43, 27, 39, 82 }, { 16, 20, 21, 22, 23, 111, 42, 51, 82 }, { 11, 13 },
				{ 125, 126, 127, 128, 129 }, { 25, 26, 43, 27, 82 }, { 11, 15 } };
		// Each pair is an inclusive start and end within 0 to 48, and each span matches the length
		// of the waveDefs row at the same index; for example {26, 34} covers 9 values, like row 4.
		laneLimits = new byte[][] { { 0, 9 }, { 10, 13 }, { 14, 19 }, { 20, 25 }, { 26, 34 }, { 35, 36 }, { 37, 41 },
				{ 42, 46 }, { 47, 48 } };
		shuffledDeck = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26,
				27, 28, 29, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58,
				59, 60, 61 };
		animFrames = new byte[][] { { 0, 0 }, { 0, 0 }, { 0, -1 }, { 0, -1 }, { 0, -1 }, { 0, 0 }, { 0, 0 },
				{ 0, 0 } };
		// Indexed by currentScene in pollKey: true lets a second key wait in the queue, false
		// empties the queue after every read.
		passableTiles = new boolean[] { false, false, true, false, false, false, false, false, false, false, false,
				true, true, false, true, true, true, true, true, true, true, false, false, false, false, true, true,
				false, true, false, false, false, true, true, true, true, true, true, true, true, true, true, true,
				false, false, true, true, true, true, true, true, false, false, false, false, false, false, true,
				true };
		betAmount = 100;
		bootPhase = -1;
		elapsedTime = 0;
		score = 0;
		recordStore = null;
		bannerTexts = new String[] { null, null, null, null };
		tableIndex = 0;
		animIndex = 0;
		idleTimer = 0;
		blinkUp = false;
		blinkDown = true;
		cheatStep = 0;
		secondCheatStep = 0;
		flipped = false;
		musicPlaying = false;
		dirX = new int[] { -1, -1, -1, -1, 1, 1 };
		dirY = new int[] { 3, 3, 6 };
		// currentTime has no initializer, so this is 0 when the class loads.
		lastKeyTime = currentTime;
		listEntries = null;
		dialogTexts = new String[16];
		autoMoved = false;
		sineTable = null;
		needsSave = false;
		blinkTimer = 0;
		blinkPhase = 0;
		cellGrid = null;
		fadeTimer = 0;
		colCursor = -1;
		paletteColors = new int[] { 3355392, 6697728, 13395456, 16737843,
				16777215, 16777215, 16777215, 16777215 };
		pixelBuffer = new int[320];
	}

	// SOUND.pak starts with 14 little-endian sizes, followed by the MIDI data of each sound
	public static final void loadSounds() {
		int[] soundSizes = new int[14];
		// Any failure, such as a missing resource or control, ends loading without notice and
		// leaves the remaining players null.
		InputStream in = null;
		try {
			in = cGameMIDlet.instance.getClass().getResourceAsStream("/SOUND.pak");
			int i = 0;
			int maxBuffer = 0;
			byte[] buffer = (byte[]) null;
			for (i = 0; i < 14; i++) {
				// Each size is built from four bytes, lowest first; the bytes 0x10, 0x27, 0, 0
				// give 10000.
				soundSizes[i] = (in.read() & 0xFF);
				soundSizes[i] += ((in.read() & 0xFF) << 8);
				soundSizes[i] += ((in.read() & 0xFF) << 16);
				soundSizes[i] += ((in.read() & 0xFF) << 24);

				// The largest size sets the length of the single buffer that every sound is read
				// into in turn.
				if (soundSizes[i] > maxBuffer)
					maxBuffer = soundSizes[i];
			}
			buffer = new byte[maxBuffer];
			for (i = 0; i < 14; i++) {
				new DataInputStream(in).readFully(buffer, 0, soundSizes[i]);
				players[i] = Manager.createPlayer(
						new ByteArrayInputStream(buffer, 0, soundSizes[i]),
						"audio/midi");
				// Realizing and prefetching here puts the player setup in the loading step rather
				// than on first play.
				players[i].realize();
				players[i].prefetch();

				VolumeControl volume = (VolumeControl) players[i]
						.getControl("VolumeControl");
				// 40 on the 0 to 100 scale of VolumeControl.
				volume.setLevel(40);
			}
		} catch (Exception e) {
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
		}
	}

	public static final void stopSound() {
		// Out-of-range and unloaded indexes do nothing; this also covers the -1 value for no
		// sound.
		if (soundIndex >= 14 || soundIndex < 0)
			return;
		if (players[soundIndex] == null)
			return;
		try {
			// 400 is Player.STARTED, so only a playing player is stopped; soundIndex is cleared
			// either way unless an exception is thrown.
			if (players[soundIndex].getState() == 400) {
				players[soundIndex].stop();
			}
			soundIndex = -1;
			return;
		} catch (Exception ex) {
			return;
		}
	}

	public static final void playSound(int index) {
		if ((optionFlags & 16) == 0)
			return;

		// Sound 9 may not cut off sound 10 while 10 is current.
		if ((soundIndex == 10) && (index == 9))
			return;
		if (index >= 14 || index < 0)
			return;
		if (players[index] == null) {
			return;
		}
		try {
			// Only one sound plays at a time, so the current one stops before the new one starts.
			stopSound();
			players[index].start();
			// Rewinding after start makes a sound that is played again begin from its start.
			players[index].setMediaTime(0L);
			soundIndex = index;

			return;
		} catch (Exception ex) {
		}
	}

	public GameView() {
		// false leaves the canvas's key event callbacks active.
		super(false);

		setFullScreenMode(true);

		// Backing array for the two-entry key queue.
		columnHeights = new int[2];

		// The loop thread starts here but idles while paused is still true.
		new Thread(this).start();

		Display.getDisplay(cGameMIDlet.instance);
	}

	public final void ensureDisplay() {
		// pressLock is set before the first setup runs, so after that this returns at once,
		// without even repainting.
		if (cGameMIDlet.pressLock) {
			return;
		}
		if (paused) {
			cGameMIDlet.pressLock = true;
			Display.getDisplay(cGameMIDlet.instance).setCurrent(this);
			startGame(cGameMIDlet.instance);
		}
		repaint();
	}

	public final void showNotify() {
		int current = soundIndex;
		stopSound();
		soundIndex = current;

		// A loop thread that has ended stays ended; otherwise the loop resumes with an empty
		// queue, so keys pressed while hidden are not handled.
		if (!paused2) {
			paused = false;
			clearKeys();
		}

		// stopSound has already run, so this replay depends on soundIndex still being set
		// afterwards and on the sound bit.
		if ((soundIndex != -1) && ((optionFlags & 16) != 0))
			playSound(soundIndex);
	}

	public final void resumeGame() {
		paused = true;
	}

	public final void hideNotify() {
		int current = -1;
		if (soundIndex >= 0 && soundIndex < 14 && players[soundIndex] != null
				&& players[soundIndex].getState() == 400)
			current = soundIndex;
		stopSound();
		soundIndex = current;
		// Only once bootPhase is 0, outside the listed scenes, outside bonusTimer 32 and 33, and
		// when not dying, the scene and animState are saved to menuState and lastValue, and
		// markCount and bonusTimer get a pair chosen by compactMode.
		if ((bootPhase == 0) && (currentScene != 29) && (currentScene != 11)
				&& (currentScene != 12) && (currentScene != 30)
				&& (currentScene != 3) && (currentScene != 25)
				&& (currentScene != 43) && (currentScene != 44)
				&& (currentScene != 46) && (currentScene != 28)
				&& (currentScene != 14) && (currentScene != 15)
				&& (currentScene != 16) && (currentScene != 17)
				&& (currentScene != 18) && (currentScene != 19)
				&& (currentScene != 20) && (bonusTimer != 32)
				&& (bonusTimer != 33) && (currentScene != 35)
				&& (currentScene != 36) && (currentScene != 37)
				&& (currentScene != 38) && (currentScene != 39)
				&& (currentScene != 40) && (currentScene != 26)
				&& (currentScene != 55) && (currentScene != 42) && (!dying)) {
			menuState = currentScene;
			lastValue = animState;
			animating = true;

			if (compactMode) {
				markCount = 5;
				bonusTimer = 35;
			} else {
				markCount = 2;
				bonusTimer = 14;
			}

			dealerFlag = 1;
		}

		// Dying forces state 58 with markCount 19, whatever the checks above decided.
		if (dying) {
			bonusTimer = 35;
			markCount = 19;
			applyStateChange((byte) 58);
		}

		clearKeys();

		// Pausing makes the loop thread idle until showNotify runs.
		paused = true;
	}

	public final void run() {
		paused2 = false;

		while (!paused2) {
			// Yields on every pass, so a paused loop keeps spinning instead of blocking.
			Thread.yield();

			if (paused) continue;

			// Start time of the frame, kept in a public static field and used by the wait below.
			currentTime = System.currentTimeMillis();

			updateAnimation();
			try {
				// Exceptions from input handling are printed and the frame goes on, so one failing
				// frame does not stop the loop.
				processInput();
			} catch (Exception e) {
				e.printStackTrace();
			}
			repaint();
			// serviceRepaints blocks until painting is done, so the frame is drawn before the wait
			// begins.
			serviceRepaints();

			// Pads each frame to at least 50 ms, which caps the loop at 20 frames per second; a
			// slower frame overruns and the next one does not make up the time.
			while (System.currentTimeMillis() - currentTime < 50L)
				Thread.yield();
		}
		cGameMIDlet.instance.destroyApp(true);
	}

	public static final void tickTimer() {
		// Counts wagerAmount down by one per call; when it falls below 1 it is held at 1 while any
		// of cells 0 to 23 has bit 0x2 set in its first byte, and otherwise it keeps the lower
		// value.
		if (--wagerAmount < 1) {
			int i = 24;
			while (--i >= 0) {
				if ((cells[i][0] & 0x2) != 2) continue;
				wagerAmount = 1;
				break;
			}
		}

		// currentLevel equal to wasteCount forces 0 and overrides the hold above.
		if (currentLevel == wasteCount)
			wagerAmount = 0;
	}

	public static final void startGame(cGameMIDlet cGameMIDlet) {
		midlet = cGameMIDlet;
		paused = false;

		midlet.getAppProperty("MIDlet-Version");
		// Failures are swallowed, so a missing image, font or string file leaves that field null
		// and the state change still runs.
		try {
			gameloftLogo = Image.createImage("/gameloft.png");

			badgeImage = Image.createImage("/new.png");

			smallFont = new Pile("/font_small");
			smallFont.spacing = 2;
			// labels comes from the resource /s, in the format loadStrings reads.
			labels = loadStrings("/s");
		} catch (Exception e) {
		}
		applyStateChange((byte) 1);
	}

	public static final int readShort(byte[] array) {
		// Little-endian unsigned 16-bit value: {0x34, 0x12} gives 0x1234, or 4660, and the result
		// always lies in 0 to 65535.
		return (array[0] & 0xFF) | (((array[1] & 0xFF) << 8));
	}

	public static final int readShortAt(byte[] array, int offset) {
		// Same as readShort but starting at offset, so offset + 1 must lie inside the array.
		return (array[offset] & 0xFF) | (((array[offset + 1] & 0xFF) << 8));
	}

	// '|' becomes a line break, '^' becomes 1, and '~' becomes a tab followed by the MIDlet version
	public static final String[] loadStrings(String filename) {
		// Returns null if the resource can't be opened, or an array with trailing nulls if reading
		// stops partway.
		String[] strings = null;

		int count = 0;
		int len = 0;
		int i = 0;
		int j = 0;
		boolean flag = false;
		try {
			// Layout: a 2-byte little-endian count, then for each string a 2-byte length and that
			// many bytes, one char per byte.
			InputStream in = filename.getClass().getResourceAsStream(filename);

			byte[] buf = new byte[2];
			in.read(buf);
			count = readShort(buf);

			strings = new String[count];
			for (i = 0; i < count; i++) {
				buf = new byte[2];
				in.read(buf);
				len = readShortAt(buf, 0);

				buf = new byte[len];
				in.read(buf);
				StringBuffer s = new StringBuffer();
				// setLength sizes the buffer first, so setCharAt can fill each position by index.
				s.setLength(len);
				for (j = 0; j < len; j++) {
					if (buf[j] == 124)
						buf[j] = 10;
					else if (buf[j] == 94)
						buf[j] = 1;
					else if (buf[j] == 126) {
						// The tab stays where the tilde was; the version is added once, at the end
						// of the whole string, after every byte has been converted.
						flag = true;
						buf[j] = 9;
					}

					s.setCharAt(j, (char) buf[j]);

				}

				strings[i] = s.toString();

				if (flag) {
					strings[i] = new StringBuffer().append(strings[i])
							.append(
									cGameMIDlet.instance
											.getAppProperty("MIDlet-Version"))
							.toString();
					// Reset so that the next string is only extended if it has its own tilde.
					flag = false;
				}
			}

			in.close();
		} catch (Exception e) {
		}

		return strings;
	}

	// Loads one group of resources per step while animState counts down from menuLength
	public static final void loadStage() {
		// Seven steps run as animState goes from menuLength down to menuLength - 6, and any other
		// value does nothing. Later steps need earlier ones: smallFont is created in startGame and
		// only loaded in the second step.
		if (animState == menuLength) {
			// Two 176 by 208 off-screen images, with their Graphics objects kept in statics.
			backBuffer = Image.createImage(176, 208);
			screenGraphics = backBuffer.getGraphics();

			backBuffer2 = Image.createImage(176, 208);
			backGraphics2 = backBuffer2.getGraphics();

			cursorStack = new int[52];

			cellVisited = new boolean[4];
			slotUnlocked = new boolean[4];
			// Only the first slot starts unlocked.
			slotUnlocked[0] = true;

			attemptCounts = new int[4];
			bestScores2 = new int[4];
		} else if (animState == menuLength - 1) {
			cardSequences = new byte[4][13][2];

			// 8 columns of 21 entries, two bytes each.
			tableau = new byte[8][21][2];

			bestScores3 = new int[8];
			blockedCells = new byte[8];
			runLengths = new byte[8];

			wasteCards = new byte[52];

			// 52 two-byte entries; tickTimer scans the first 24.
			cells = new byte[52][2];

			freeCells = new byte[4][2];

			chosenOptions = new byte[2];

			columnSizes = new byte[8];
			foundationCounts = new byte[4];

			bonusRules = new byte[1][3];

			cardStartX = new int[2];
			cardStartY = new int[2];
			cardCurX = new int[2];
			cardCurY = new int[2];
			moveX = new int[2];
			moveY = new int[2];

			// smallFont already exists from startGame and is only loaded here.
			smallFont.load();

			largeFont = new Pile("/font_small_7");
			largeFont.load();
			largeFont.spacing = 1;
		} else if (animState == menuLength - 2) {
			bodyFont = new Pile("/font_middle");
			bodyFont.spacing = 2;
			bodyFont.load();

			loadMenuImages();
		} else if (animState == menuLength - 3) {
			bigArrowsSprite = new Pile();
			bigArrowsSprite.load("/big_arrows", true, false);
			bigArrowsSprite.load();

			arrowSprite = new Pile();
			arrowSprite.load("/arrows", true, false);
			arrowSprite.load();

			selectItemsSprite = new Pile();
			selectItemsSprite.load("/selectgame_items", true, false);
			selectItemsSprite.load();

			cardAvailable = new boolean[52];
		} else if (animState == menuLength - 4) {
			heldCard = new byte[14];
			// The store is opened before loadState is called.
			openSaveStore();

			loadState((byte) 16);
		} else if (animState == menuLength - 5) {
			frameTick = 0;

			// 181 entries, indexes 0 to 180.
			sineTable = new short[181];

			byte[] page = (byte[]) null;
			try {
				// Reads 362 bytes, two per entry.
				InputStream in = "a".getClass().getResourceAsStream("/cosin.bin");
				page = new byte[sineTable.length * 2];
				for (int i = 0; i < (sineTable.length * 2); i++) {
					page[i] = ((byte) in.read());
				}
				in.close();
			} catch (Exception e) {
			}
			for (int i = 0; i <= 180; i++) {
				// Each entry is a signed little-endian 16-bit value; the bytes 0x00, 0x80 give
				// -32768.
				sineTable[i] = ((short) (((page[(2 * i + 1)] & 0xFF) << 8) | 
						page[(2 * i)] & 0xFF));
			}
		} else if (animState == menuLength - 6) {
			loadState((byte) 3);

			bootPhase = 1;

			// Sounds load last, after bootPhase becomes 1.
			loadSounds();
		}
	}

	public static final void loadAdImages() {
		// Runs once, unless image 0 failed to load, in which case a later call tries again.
		if (adImages[0] != null) return;

		adIndex = 0;

		for (int i = 0; i <= 3; i++)
			try {
				// Images 0 to 2 come from /adds0.png to /adds2.png, and image 3 reuses the logo
				// image.
				if (i < 3)
					adImages[i] = Image.createImage(new StringBuffer()
							.append("/adds").append(i).append(".png")
							.toString());
				else
					adImages[i] = Image.createImage("/gameloft.png");

				// Each slot takes its text from its own application property.
				switch (i) {
				case 0:
					bannerTexts[i] = midlet.getAppProperty("URL-BRAR");
					break;
				case 1:
					bannerTexts[i] = midlet.getAppProperty("URL-MNBO");
					break;
				case 2:
					bannerTexts[i] = midlet.getAppProperty("URL-KIKO");

					break;
				case 3:
					bannerTexts[i] = midlet.getAppProperty("URL-OPERATOR");
				}

				// Blank or all-space values become null, so null means that image has no text.
				if (bannerTexts[i] != null) {
					bannerTexts[i] = bannerTexts[i].trim();
					if (bannerTexts[i].compareTo("") == 0) {
						bannerTexts[i] = null;
					}
				}
			} catch (Exception e) {
				// An image that fails to load also skips its property, so its text stays as it
				// was.
				e.printStackTrace();
			}
		for (int i = 1; i <= 4; i++)
			try {
				// Arrow files are numbered 1 to 4 and stored at indexes 0 to 3.
				arrowImages[(i - 1)] = Image.createImage(new StringBuffer()
						.append("/arws").append(i).append(".png").toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	public final void updateAnimation() {
		// tableIndex moves back and forth over 0 to 7 and holds each end for two frames: 0, 1, ...
		// 7, then 7, 6, ... 0, then 0, 1 again.
		if (blinkDown) {
			tableIndex = ((byte) (++tableIndex % 8));
			if (tableIndex == 0) {
				tableIndex = 7;
				blinkDown = false;
			}
		} else if (--tableIndex < 0) {
			tableIndex = 0;
			blinkDown = true;
		}

		// animIndex cycles through 0 to 11, one step per frame.
		animIndex = ((byte) (++animIndex % 12));

		// blinkUp clears on the fourth frame after idleTimer was last reset; the byte keeps
		// counting and wraps after 127, so it reaches 4 again every 256 frames.
		if (++idleTimer == 4)
			blinkUp = false;
	}

	// Key queue holding at most two pending key codes
	public static final synchronized int pollKey() {
		// Returns the oldest key, or -9999 when the queue is empty.
		if (eventCount > 0) {
			int i = columnHeights[0];

			// If passableTiles allows it for the current scene, the second key moves to the front;
			// otherwise the queue is emptied after this read. With keys {5, 8} queued, the call
			// returns 5 and leaves {8} or nothing.
			if (passableTiles[currentScene]) {
				for (int j = 1; j < eventCount; j++) {
					columnHeights[(j - 1)] = columnHeights[j];
				}
				if (eventCount > 0)
					eventCount -= 1;
			} else {
				eventCount = 0;
			}
			return i;
		}
		return -9999;
	}

	public static final synchronized boolean hasKey() {
		if (eventCount > 0)
			return true;
		return false;
	}

	public static final synchronized void clearKeys() {
		eventCount = 0;
	}

	public static final synchronized void pushKey(int paramInt) {
		// Keys after the second are dropped, and the queued ones are never overwritten.
		if (eventCount < 2) {
			columnHeights[eventCount] = paramInt;
			eventCount += 1;
		}
	}

	/**
	 * Held keys are not repeated into the queue.
	 */
	public final void keyRepeated(int paramInt) {
	}
}
