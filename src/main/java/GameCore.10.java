/*
 * Saves and restores the game's static state in an RMS record store, and draws the card under the
 * cursor. saveGameRecords packs fields into byte buffers chosen by a flag bitmask: 1 goes to
 * record 1, 4 to record 2, 8 to record 3 (same layout as 2), and 2 to record 4. loadGameRecords
 * reads each record back in exactly the same field order, so any change to one method's layout
 * must be mirrored in the other. All state is shared static fields, and recordStore and the
 * buffers must exist before either call. updateTimer ticks a seconds counter from the wall clock,
 * and drawCursorCard uses getCursorCard's card code to paint a face or back through cardRenderer
 * onto backGraphics.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * Main engine, MIDP GameCanvas
 */
public class GameCore extends GameCanvas implements Runnable {

	/**
	 * Stored inverted in record 1: a locked slot is written as 1, an unlocked one as 0.
	 */
	public static boolean[] slotUnlocked = new boolean[4];
	public static byte gameVersion;
	public static byte selectedIndex;
	public static byte cursorX;
	public static byte noSelection = (byte) 0;
	public static boolean paused;
	public static boolean fireHeld2;
	public static int playTime;
	public static boolean levelDone;
	public static SpriteSheet cardRenderer;
	public static String[] labels;
	public static byte colorScheme;
	public static Graphics backGraphics;
	public static boolean[] faceUpFlags;
	public static boolean[] cellLocks;
	public static int[] bestScores = {0, 0, 0, 0, 0};
	public static int[] bestTimes;
	public static int[] gamesWon;
	public static byte betIndex;
	public static byte screenState;
	public static byte[][] dealPlan;
	public static byte hintsUsed;
	public static byte historyIndex;
	public static byte[] foundationCounts;
	public static byte[] columnCounts;
	public static byte[][] freeCells;
	public static byte[][] wasteCards;
	/**
	 * Indexed [column][card][field]: field 1 holds the card code and field 0 holds flag bits. Bit
	 * 2 of field 0 on the top card decides whether getCursorCard returns it. Records write field 1
	 * before field 0.
	 */
	public static byte[][][] tableau;
	public static byte stackCount;
	public static byte[][][] foundations;
	public static byte[] dealtFlags;
	public static byte[] heldCards;
	public static byte emptyColumns;
	public static byte selectedCount;
	public static byte[] optionValues;
	public static byte hintLevel;
	public static byte wasteCount;
	public static byte stockCount;
	public static byte cursorIndex2;
	public static int[] cursorSelection;
	public static int idleFrames;
	public static byte shiftOn;
	public static byte animPhase;
	public static byte heldCount;
	public static byte cursorCell;
	public static byte cursorRow3;
	public static int cursorX2;
	public static int cursorY2;
	public static int cameraX;
	public static byte hoverTarget;
	public static byte autoFlag;
	/**
	 * Saved as four little-endian bytes; a value below 10 is written as 100 unless autoPlay is
	 * set.
	 */
	public static int money = 100;
	public static int score;
	/**
	 * Seconds counter driven by updateTimer; any negative value stops it from counting.
	 */
	public static int dragStartCell;
	public static byte attemptsLeft;
	public static byte optionFlags;
	public static int frameTick = 0;
	public static boolean autoPlay;
	public static boolean autoMove;
	public static int elapsed;
	public static long currentTime;
	public static long elapsedMs;
	/**
	 * All four buffers below are written with setRecord at their full length, so each must be
	 * sized to the layout packed into it.
	 */
	public static RecordStore recordStore = null; //RMS
	public static byte[] saveData;		//record 1
	public static byte[] cacheBuf;		//record 4
	public static byte[] gamesRecord;	//record 2
	public static byte[] backupBuffer;	//record 3
	static final int DELAY_MS = 103;

	//save in RMS
	public static void saveGameRecords(byte flags) {
		int pos = 0;
		// While paused, nothing is written and the store is not reopened either.
		if (paused) {
			return;
		}
		if ((flags & 1) != 0) {
			// For example, money 5 without autoPlay is saved as 100; money 300 is saved as bytes
			// 0x2C, 0x01, 0, 0, low byte first.
			long money2 = money;
			if (money2 < 10 && !autoPlay) {
				money2 = 100;
			}
			saveData[pos++] = optionFlags;
			for (int i = 0; i < 4; i++) {
				saveData[pos++] = (byte) (money2 & 0xFF);
				money2 >>= 8;
			}
			saveData[pos++] = cursorX;
			saveData[pos++] = autoPlay ? (byte) 1 : (byte) 0;
			saveData[pos++] = autoMove ? (byte) 1 : (byte) 0;
			for (int i = 0; i < 4; i++) {
				saveData[pos++] = cellLocks[i] ? (byte) 1 : (byte) 0;
			}
			saveData[pos++] = noSelection;
			for (int i = 0; i < 4; i++) {
				saveData[pos++] = faceUpFlags[i] ? (byte) 1 : (byte) 0;
			}
			for (int i = 0; i < 4; i++) {
				// The negation makes a locked slot store 1; loadGameRecords undoes it by testing
				// for 0.
				saveData[pos++] = !slotUnlocked[i] ? (byte) 1 : (byte) 0;
			}
			try {
				// Write errors are swallowed, so a failed save leaves the old record in place
				// without any signal.
				recordStore.setRecord(1, saveData, 0, saveData.length);
			} catch (Exception ignored) {
			}
		}
		if ((flags & 4) != 0) {
			gamesRecord[pos++] = gameVersion;
			gamesRecord[pos++] = colorScheme;
			gamesRecord[pos++] = selectedIndex;
			gamesRecord[pos++] = attemptsLeft;
			// Each column is written as its card count followed by a (code, flags) byte pair per
			// card. Only stackCount columns are written, and load recomputes that count from
			// colorScheme, so the two must agree.
			for (int col = 0; col < stackCount; col++) {
				gamesRecord[pos++] = columnCounts[col];
				for (int card = 0; card < columnCounts[col]; card++) {
					gamesRecord[pos++] = tableau[col][card][1];
					gamesRecord[pos++] = tableau[col][card][0];
				}
			}
			for (int col = 0; col < 4; col++) {
				gamesRecord[pos++] = foundationCounts[col];
				for (int card = 0; card < foundationCounts[col]; card++) {
					gamesRecord[pos++] = foundations[col][card][1];
					gamesRecord[pos++] = foundations[col][card][0];
				}
			}
			gamesRecord[pos++] = hintLevel;
			gamesRecord[pos++] = wasteCount;
			gamesRecord[pos++] = autoFlag;
			for (int i = 0; i < wasteCount; i++) {
				gamesRecord[pos++] = wasteCards[i][1];
				gamesRecord[pos++] = wasteCards[i][0];
			}
			for (int i = 0; i < 4; i++) {
				gamesRecord[pos++] = freeCells[i][1];
				gamesRecord[pos++] = freeCells[i][0];
			}
			gamesRecord[pos++] = stockCount;
			// One byte per stock entry follows the count, so a load reads exactly stockCount bytes
			// back.
			for (int i = 0; i < stockCount; i++) {
				gamesRecord[pos++] = dealtFlags[i];
			}
			// Only row 0 of dealPlan is persisted, as three bytes.
			for (int m = 0; m < 1; m++) {
				for (int n = 0; n < 3; n++) {
					gamesRecord[pos++] = dealPlan[m][n];
				}
			}
			gamesRecord[pos++] = historyIndex;
			gamesRecord[pos++] = hintsUsed;
			gamesRecord[pos++] = betIndex;
			long score2 = score;
			for (int i = 0; i < 4; i++) {
				gamesRecord[pos++] = (byte) (score2 & 0xFF);
				score2 >>= 8;
			}
			gamesRecord[pos++] = levelDone ? (byte) 1 : (byte) 0;
			// cursorX2 keeps all four bytes, but cursorY2 and elapsed keep only their low byte.
			// For example, an elapsed value of 300 is stored and read back as 44.
			int cursorXPos = cursorX2;
			for (int i = 0; i < 4; i++) {
				gamesRecord[pos++] = (byte) (cursorXPos & 0xFF);
				cursorXPos >>= 8;
			}
			gamesRecord[pos++] = (byte) cursorY2;
			gamesRecord[pos++] = (byte) elapsed;
			gamesRecord[pos++] = emptyColumns;
			gamesRecord[pos++] = selectedCount;
			for (int i = 0; i < 2; i++) {
				gamesRecord[pos++] = optionValues[i];
			}
			gamesRecord[pos++] = cursorCell;
			gamesRecord[pos++] = cursorRow3;
			gamesRecord[pos++] = hoverTarget;
			gamesRecord[pos++] = heldCount;
			for (int i = 0; i < heldCount; i++) {
				gamesRecord[pos++] = heldCards[i];
			}
			try {
				recordStore.setRecord(2, gamesRecord, 0, gamesRecord.length);
			} catch (Exception ignored) {
			}
		}
		// Record 3 uses the same field order as record 2, so both blocks must be edited together.
		if ((flags & 8) != 0) {
			backupBuffer[pos++] = gameVersion;
			backupBuffer[pos++] = colorScheme;
			backupBuffer[pos++] = selectedIndex;
			backupBuffer[pos++] = attemptsLeft;
			for (int col = 0; col < stackCount; col++) {
				backupBuffer[pos++] = columnCounts[col];
				for (int card = 0; card < columnCounts[col]; card++) {
					backupBuffer[pos++] = tableau[col][card][1];
					backupBuffer[pos++] = tableau[col][card][0];
				}
			}
			for (int col = 0; col < 4; col++) {
				backupBuffer[pos++] = foundationCounts[col];
				for (int card = 0; card < foundationCounts[col]; card++) {
					backupBuffer[pos++] = foundations[col][card][1];
					backupBuffer[pos++] = foundations[col][card][0];
				}
			}
			backupBuffer[pos++] = hintLevel;
			backupBuffer[pos++] = wasteCount;
			backupBuffer[pos++] = autoFlag;
			for (int i = 0; i < wasteCount; i++) {
				backupBuffer[pos++] = wasteCards[i][1];
				backupBuffer[pos++] = wasteCards[i][0];
			}
			for (int i = 0; i < 4; i++) {
				backupBuffer[pos++] = freeCells[i][1];
				backupBuffer[pos++] = freeCells[i][0];
			}
			backupBuffer[pos++] = stockCount;
			for (int i = 0; i < stockCount; i++) {
				backupBuffer[pos++] = dealtFlags[i];
			}
			for (int m = 0; m < 1; m++) {
				for (int n = 0; n < 3; n++) {
					backupBuffer[pos++] = dealPlan[m][n];
				}
			}
			backupBuffer[pos++] = historyIndex;
			backupBuffer[pos++] = hintsUsed;
			backupBuffer[pos++] = betIndex;
			long score2 = score;
			for (int i = 0; i < 4; i++) {
				backupBuffer[pos++] = (byte) (score2 & 0xFF);
				score2 >>= 8;
			}
			backupBuffer[pos++] = levelDone ? (byte) 1 : (byte) 0;
			int cursorXPos = cursorX2;
			for (int i = 0; i < 4; i++) {
				backupBuffer[pos++] = (byte) (cursorXPos & 0xFF);
				cursorXPos >>= 8;
			}
			backupBuffer[pos++] = (byte) cursorY2;
			backupBuffer[pos++] = (byte) elapsed;
			backupBuffer[pos++] = emptyColumns;
			backupBuffer[pos++] = selectedCount;
			for (int i = 0; i < 2; i++) {
				backupBuffer[pos++] = optionValues[i];
			}
			backupBuffer[pos++] = cursorCell;
			backupBuffer[pos++] = cursorRow3;
			backupBuffer[pos++] = hoverTarget;
			backupBuffer[pos++] = heldCount;
			for (int i = 0; i < heldCount; i++) {
				backupBuffer[pos++] = heldCards[i];
			}

			try {
				recordStore.setRecord(3, backupBuffer, 0, backupBuffer.length);
			} catch (Exception ignored) {
			}
		}
		// Record 4 holds bestScores, then gamesWon, then bestTimes, each entry as four
		// little-endian bytes. cacheBuf therefore needs 4 bytes per entry, for example 20 bytes
		// for the five bestScores.
		if ((flags & 2) != 0) {
			int pos2 = 0;
			for (int bestScoreIdx = 0; bestScoreIdx < bestScores.length; bestScoreIdx++) {
				int bestScore = bestScores[bestScoreIdx];
				for (int byteIdx = 0; byteIdx < 4; byteIdx++) {
					cacheBuf[pos2++] = (byte) (bestScore & 0xFF);
					bestScore >>= 8;
				}
			}
			for (int gameIdx = 0; gameIdx < gamesWon.length; gameIdx++) {
				int gamesCount = gamesWon[gameIdx];
				for (int byteIdx = 0; byteIdx < 4; byteIdx++) {
					cacheBuf[pos2++] = (byte) (gamesCount & 0xFF);
					gamesCount >>= 8;
				}
			}
			for (int timeIdx = 0; timeIdx < bestTimes.length; timeIdx++) {
				int time = bestTimes[timeIdx];
				for (int byteIdx = 0; byteIdx < 4; byteIdx++) {
					cacheBuf[pos2++] = (byte) (time & 0xFF);
					time >>= 8;
				}
			}
			try {
				recordStore.setRecord(4, cacheBuf, 0, cacheBuf.length);
			} catch (Exception ignored) {
			}
		}
		//re-open RMS
		try {
			// The store is closed and reopened with create set after every non-paused save, so
			// recordStore is replaced by a new handle. If reopening fails, the error is ignored.
			recordStore.closeRecordStore();
			recordStore = RecordStore.openRecordStore("PlatinumSolitaire.sav", true);
		} catch (Exception ignored) {
		}
	}

	//load from RMS
	public static void loadGameRecords(byte flags) {
		int pos = 0;
		int optionsVal;

		if ((flags & 1) != 0) {
			try {
				// If reading fails, the previously held saveData array is parsed instead.
				saveData = recordStore.getRecord(1);
			} catch (Exception ignored) {
			}
			//bit 16 of the option flags keeps its current value
			optionsVal = 0;
			// Bit 16 of optionFlags keeps its in-memory value and ignores the saved one. For
			// example, current 0x10 with saved 0x03 gives 0x13.
			if ((optionFlags & 16) != 0) {
				optionsVal = 1;
			}
			optionFlags = saveData[pos++];
			if ((optionFlags & 16) != 0 && optionsVal == 0) {
				optionFlags &= ~16;
			}
			if ((optionFlags & 16) == 0 && optionsVal != 0) {
				optionFlags |= 16;
			}
			money = 0;
			for (int i = 0; i < 4; i++) {
				// Masking each byte with 0xFF stops a negative byte from sign-extending over
				// higher bits. Bytes 0x2C, 0x01, 0, 0 rebuild 300.
				money |= (saveData[pos++] & 0xFF) << (8 * i);
			}
			cursorX = saveData[pos++];
			autoPlay = saveData[pos++] == 1;
			autoMove = saveData[pos++] == 1;
			for (int i = 0; i < 4; i++) {
				cellLocks[i] = saveData[pos++] == 1;
			}
			noSelection = saveData[pos++];
			for (int i = 0; i < 4; i++) {
				faceUpFlags[i] = saveData[pos++] == 1;
			}
			for (int i = 0; i < 4; i++) {
				// Reverses the inversion applied in saveGameRecords.
				slotUnlocked[i] = saveData[pos++] == 0;
			}
		}

		if ((flags & 4) != 0) {
			try {
				gamesRecord = recordStore.getRecord(2);
			} catch (Exception ignored) {
			}
			gameVersion = gamesRecord[pos++];
			colorScheme = gamesRecord[pos++];
			selectedIndex = gamesRecord[pos++];
			attemptsLeft = gamesRecord[pos++];
			// stackCount is derived rather than read: scheme 11 gives eight columns and every
			// other scheme gives seven. This must match the column count the record was written
			// with.
			stackCount = (byte) (colorScheme == 11 ? 8 : 7);
			for (int col = 0; col < stackCount; col++) {
				columnCounts[col] = gamesRecord[pos++];
				int card = 0;
				for (; card < columnCounts[col]; card++) {
					tableau[col][card][1] = gamesRecord[pos++];
					tableau[col][card][0] = gamesRecord[pos++];
				}
				// For an empty column, the flag byte of slot 0 is cleared so no stale flags remain
				// there.
				if (columnCounts[col] == 0) {
					tableau[col][card][0] = 0;
				}
			}

			for (int i = 0; i < 4; i++) {
				foundationCounts[i] = gamesRecord[pos++];
				int card = 0;
				for (; card < foundationCounts[i]; card++) {
					foundations[i][card][1] = gamesRecord[pos++];
					foundations[i][card][0] = gamesRecord[pos++];
				}
				// Applies the same clearing of slot 0 to an empty foundation.
				if (foundationCounts[i] == 0) {
					foundations[i][card][0] = 0;
				}
			}
			hintLevel = gamesRecord[pos++];
			wasteCount = gamesRecord[pos++];
			autoFlag = gamesRecord[pos++];
			for (int i = 0; i < wasteCount; i++) {
				wasteCards[i][1] = gamesRecord[pos++];
				wasteCards[i][0] = gamesRecord[pos++];
			}
			for (int i = 0; i < 4; i++) {
				freeCells[i][1] = gamesRecord[pos++];
				freeCells[i][0] = gamesRecord[pos++];
			}
			stockCount = gamesRecord[pos++];
			for (int i = 0; i < stockCount; i++) {
				dealtFlags[i] = gamesRecord[pos++];
			}
			for (int m = 0; m < 1; m++) {
				for (int n = 0; n < 3; n++) {
					dealPlan[m][n] = gamesRecord[pos++];
				}
			}
			historyIndex = gamesRecord[pos++];
			hintsUsed = gamesRecord[pos++];
			betIndex = gamesRecord[pos++];
			score = 0;
			for (int i = 0; i < 4; i++) {
				score |= (gamesRecord[pos++] & 0xFF) << (8 * i);
			}
			levelDone = gamesRecord[pos++] == 1;
			// The fields just read are then overridden: dealPlan is zeroed, historyIndex and
			// hintsUsed are reset, and levelDone is forced true. Their bytes are still consumed so
			// pos stays aligned with the later fields.
			for (int m = 0; m < 1; m++) {
				for (int n = 0; n < 3; n++) {
					dealPlan[m][n] = (byte) 0;
				}
			}
			historyIndex = 0;
			hintsUsed = (byte) 0;
			levelDone = true;
			cursorX2 = 0;
			for (int i = 0; i < 4; i++) {
				// Rebuilds the four-byte cursorX2 low byte first. cursorY2 and elapsed that follow
				// are single signed bytes.
				cursorX2 |= (gamesRecord[pos++] & 0xFF) << (8 * i);
			}
			cursorY2 = gamesRecord[pos++];
			elapsed = gamesRecord[pos++];
			emptyColumns = gamesRecord[pos++];
			selectedCount = gamesRecord[pos++];
			for (int i = 0; i < 2; i++) {
				optionValues[i] = gamesRecord[pos++];
			}
			cursorCell = gamesRecord[pos++];
			cursorRow3 = gamesRecord[pos++];
			hoverTarget = gamesRecord[pos++];
			heldCount = gamesRecord[pos++];
			// frameTick is seeded from the restored held-card count.
			frameTick = heldCount;
			for (int i = 0; i < heldCount; i++) {
				heldCards[i] = gamesRecord[pos++];
			}
		}

		if ((flags & 8) != 0) {
			try {
				backupBuffer = recordStore.getRecord(3);
			} catch (Exception ignored) {
			}
			// Parses record 3 in the same order as record 2, including the post-read resets of the
			// deal-plan and history fields.
			gameVersion = backupBuffer[pos++];
			colorScheme = backupBuffer[pos++];
			selectedIndex = backupBuffer[pos++];
			attemptsLeft = backupBuffer[pos++];
			stackCount = (byte) (colorScheme == 11 ? 8 : 7);
			for (int col = 0; col < stackCount; col++) {
				columnCounts[col] = backupBuffer[pos++];
				int card = 0;
				for (; card < columnCounts[col]; card++) {
					tableau[col][card][1] = backupBuffer[pos++];
					tableau[col][card][0] = backupBuffer[pos++];
				}
				if (columnCounts[col] == 0) {
					tableau[col][card][0] = 0;
				}
			}

			for (int i = 0; i < 4; i++) {
				foundationCounts[i] = backupBuffer[pos++];
				int card = 0;
				for (; card < foundationCounts[i]; card++) {
					foundations[i][card][1] = backupBuffer[pos++];
					foundations[i][card][0] = backupBuffer[pos++];
				}
				if (foundationCounts[i] == 0) {
					foundations[i][card][0] = 0;
				}
			}
			hintLevel = backupBuffer[pos++];
			wasteCount = backupBuffer[pos++];
			autoFlag = backupBuffer[pos++];
			for (int i = 0; i < wasteCount; i++) {
				wasteCards[i][1] = backupBuffer[pos++];
				wasteCards[i][0] = backupBuffer[pos++];
			}
			for (int i = 0; i < 4; i++) {
				freeCells[i][1] = backupBuffer[pos++];
				freeCells[i][0] = backupBuffer[pos++];
			}
			stockCount = backupBuffer[pos++];
			for (int i = 0; i < stockCount; i++) {
				dealtFlags[i] = backupBuffer[pos++];
			}
			for (int m = 0; m < 1; m++) {
				for (int n = 0; n < 3; n++) {
					dealPlan[m][n] = gamesRecord[pos++];
				}
			}
			historyIndex = gamesRecord[pos++];
			hintsUsed = gamesRecord[pos++];
			levelDone = true;
			betIndex = backupBuffer[pos++];
			score = 0;
			for (int i = 0; i < 4; i++) {
				score |= (backupBuffer[pos++] & 0xFF) << (8 * i);
			}
			levelDone = backupBuffer[pos++] == 1;
			for (int m = 0; m < 1; m++) {
				for (int n = 0; n < 3; n++) {
					dealPlan[m][n] = (byte) 0;
				}
			}

			historyIndex = 0;
			hintsUsed = (byte) 0;
			levelDone = true;
			cursorX2 = 0;
			for (int i = 0; i < 4; i++) {
				cursorX2 |= (backupBuffer[pos++] & 0xFF) << (8 * i);
			}
			cursorY2 = backupBuffer[pos++];
			elapsed = backupBuffer[pos++];
			emptyColumns = backupBuffer[pos++];
			selectedCount = backupBuffer[pos++];
			for (int i = 0; i < 2; i++) {
				optionValues[i] = backupBuffer[pos++];
			}
			cursorCell = backupBuffer[pos++];
			cursorRow3 = backupBuffer[pos++];
			hoverTarget = backupBuffer[pos++];
			heldCount = backupBuffer[pos++];
			for (int i = 0; i < heldCount; i++) {
				heldCards[i] = backupBuffer[pos++];
			}
		}

		if ((flags & 2) != 0) {
			// The stats record is separate and starts at offset 0, independent of any game-state
			// fields read above.
			pos = 0;
			try {
				cacheBuf = recordStore.getRecord(4);
			} catch (Exception ignored) {
			}
			for (int bestScoreIdx = 0; bestScoreIdx < bestScores.length; bestScoreIdx++) {
				for (int byteIdx = 0; byteIdx < 4; byteIdx++) {
					// Bytes are ORed into the current array entries, so each entry must be zero
					// beforehand to come out equal to the stored value.
					bestScores[bestScoreIdx] |= (cacheBuf[pos++] & 0xFF) << (8 * byteIdx);
				}
			}
			for (int gameIdx = 0; gameIdx < gamesWon.length; gameIdx++) {
				for (int byteIdx = 0; byteIdx < 4; byteIdx++) {
					gamesWon[gameIdx] |= (cacheBuf[pos++] & 0xFF) << (8 * byteIdx);
				}
			}
			for (int timeIdx = 0; timeIdx < bestTimes.length; timeIdx++) {
				for (int byteIdx = 0; byteIdx < 4; byteIdx++) {
					bestTimes[timeIdx] |= (cacheBuf[pos++] & 0xFF) << (8 * byteIdx);
				}
			}
		}
	}

	//seconds counter
	public static void updateTimer() {
		// Counting only runs while dragStartCell is zero or positive.
		if (dragStartCell >= 0) {
			currentTime = System.currentTimeMillis();
			//if a second has passed
			if (currentTime > elapsedMs + 1000) {
				// The count runs from 0 to 999 and then wraps back to 0.
				if (++dragStartCell > 999) { //amount of seconds
					dragStartCell = 0;
				}
				// Raised once per elapsed second as a tick signal for other code.
				shiftOn = 1; //this is used like timer
				elapsedMs = currentTime;
			}
		}
	}

	//card under cursor
	public static byte getCursorCard() {
		byte result=-1;
		// Screen state 3 never has a cursor card.
		if (screenState==3) {
			return -1;
		}
		if (screenState==41) { //drag & drop
		//select first card from selection
		result = tableau[cursorSelection[cursorIndex2] & 0xF][cursorSelection[cursorIndex2] >> 4][1];
		} else {
			if (cursorCell<stackCount ) { //choose card from column
				// A column yields a card only when it is non-empty and its top card has flag bit 2
				// set.
				if (columnCounts[cursorCell] != 0 && (tableau[cursorCell][columnCounts[cursorCell]-1][0]&2)==2) {
					if (fireHeld2) {
						// While fireHeld2 is set, the row comes from playTime instead of the top
						// of the column.
						result = tableau[(int)cursorCell][playTime][1];
					} else {
						result = tableau[(int)cursorCell][columnCounts[cursorCell] - 1][1];
					}
				} else {
					return -1;
				}
			} else {
				// Cells 74 to 77 map to freeCells 0 to 3, and bit 1 of the flag byte marks an
				// occupied cell.
				if (cursorCell >= 74 && cursorCell<=77) { //free cell
					if ((freeCells[cursorCell-74][0]&1)!=0) {
						result = freeCells[cursorCell - 74][1];
					} else {
						return -1;
					}
				} else {
					if (cursorCell >= 8 && cursorCell<0x48) { //top card in pile
						// Cells 8 to 71 take their foundation from bits 4 and 5. For example, cell
						// 37 (0x25) gives (0x20 >> 4) = 2.
						int id=(cursorCell&0x30) >> 4;
						int topCardIndex = foundationCounts[id] - 1;
						if (topCardIndex < 0) {
							return -1;
						} else {
							result = foundations[id][topCardIndex][1];
						}
					} else {
						if (cursorCell == (byte)72) { //waste
							if (wasteCount == 0) {
								return -1;
							} else {
								// With autoFlag 1, the card at hintLevel - 1 is returned only
								// under colorScheme 12. Otherwise the card at hintLevel is
								// returned unless hintLevel has reached wasteCount.
								if (autoFlag == 1) {
									//taken last card
									if ((int)hintLevel > 0 && (int)hintLevel <= (int)wasteCount && colorScheme==12 ) {
										result = wasteCards[hintLevel-1][1];
									} else {
										return -1;
									}
								} else {
									//last card
									if (hintLevel != wasteCount) {
										result = wasteCards[(int)hintLevel][1];
									} else {
										return -1;
									}
								}
							}

						}
					}
				}
			}

		}
		return result;
	}

	//draws the card under the cursor
	public static void drawCursorCard() {
		int cardColor = 5;
		boolean freeOrHalfCell = false;
		// Fixed offsets place the card relative to the cursor position.
		int cardX = cursorX2 + 6;
		int cardY = cursorY2 + 23;
		byte cursorCard = getCursorCard();

		// At x 134 or less the card is drawn unmirrored at cardX. Beyond that it is drawn with the
		// mirror argument 1 at cardX + 12, and the rank and suit are shifted 28 pixels left. A
		// non-zero heldCount nudges x by +3 or -10, and scheme 9 also moves the card down 3.
		if (cardX <= 134) {
			freeOrHalfCell = true;
			if (heldCount != (byte)0) {
				cardX += 3;
				if (colorScheme == (byte)9) {
					cardY += 3;
				}
			}
		} else {
			if (heldCount != (byte)0) {
				cardX -= 10;
				if (colorScheme == (byte)9) {
					cardY += 3;
				}
			}
		}

		//nothing to show
		if (cursorCard<0 || cursorCard==62) {
			return;
		}

		// When idleFrames equals exactly 15, sprite 18 is drawn instead of the face and animPhase
		// is set to 1.
		if (idleFrames == 15) { //show backside for a while
			if (freeOrHalfCell) {
				cardRenderer.drawParts(backGraphics, 18, cardX, cardY, 0, 0, 0);
			} else {
				cardRenderer.drawParts(backGraphics, 18, cardX + 12, cardY, 1, 0, 0);
			}
			animPhase = (byte) 1;
		} else {
			if (freeOrHalfCell) {
				cardRenderer.drawParts(backGraphics, 0, cardX, cardY, 0, 0, 0);
			} else {
				cardRenderer.drawParts(backGraphics, 0, cardX + 12, cardY, 1, 0, 0);
				cardX -= 28;
			}
			int suitIndex;
			int cardIndex;
			//suit and palette depend on the card's colour bit
			if (((cursorCard & 16) >> 4) == 0) {
				if ((cursorCard & 32) == 0) {
					suitIndex = 1;
				} else {
					suitIndex = 3;
				}
				// The rank sprite index is 5 plus the low four bits, less 2 below. For example,
				// low nibble 1 gives 4, which is remapped to 17, and low nibble 10 gives 13.
				cardIndex = cardColor + (cursorCard & 15);
				cardRenderer.paletteIndex = (byte) 1;
			} else {
				if ((cursorCard & 32) == 0) {
					suitIndex = 4;
				} else {
					suitIndex = 2;
				}
				cardIndex = cardColor + (cursorCard & 15);
				cardRenderer.paletteIndex = (byte) 0;
			}
			cardIndex -= 2;
			if (cardIndex == 4) {
				cardIndex += 13;
			}
			// Rank sprite 13 is moved one pixel left unless the suit sprite is 1.
			if (suitIndex != 1) {
				if (cardIndex == 13) {
					cardX--; //icon alignment (minus pixel - left)
				}
			}
			cardRenderer.drawParts(backGraphics, cardIndex, cardX + 5, cardY + 14, 0, 0, 0);
			// The suit icon shifts right 2 pixels for suit sprite 1, or 4 pixels when the rank
			// sprite is 13, before drawing at cardX + 18.
			if (suitIndex == 1) {
				cardX += 2;
			} else {
				if (cardIndex == 13) {
					cardX += 4; //plus 4 pixels for right alignment
				}
			}
			cardRenderer.drawParts(backGraphics, suitIndex, cardX + 18, cardY + 14, 0, 0, 0);
		}
	}
}
