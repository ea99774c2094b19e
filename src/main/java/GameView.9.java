/*
 * Holds a card game's shared state in static fields and moves it between memory, a level resource
 * and the MIDP record store. loadLevels fills the tableau, cells and a list of scripted steps, and
 * advanceLevel then walks that list using cursorRow as its position. openSaveStore must run first,
 * because it allocates the save buffers and, on a new store, creates records 1 to 5. saveState and
 * loadState pack or unpack the records selected by flag bits, writing multi-byte numbers low byte
 * first. drawProgressBar paints a bar of coloured segments.
 */
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class GameView extends GameCanvas implements Runnable {

	public static boolean   touchReleased;
	/**
	 * Has five entries, but only the first four are saved, and they are stored inverted in record
	 * 1, so a saved 1 means false.
	 */
	public static boolean[] keyHeld = new boolean[5];
	public static byte      selectedSlot;
	public static byte      chosenSlot;
	public static byte      activeSlot = 0;
	public static Pile[]    casinoSprites = new Pile[4];
	public static boolean   soundOn;
	/** When set, nothing is written to the record store. */
	public static boolean   compactMode;
	public static boolean   musicOn;
	public static byte      defaultLevel;
	public static Pile      font4;
	public static Pile      logoSprite;

	public static byte      gameMode;
	public static boolean   bannerDismissed      = false;
	public static boolean[] cellVisited;
	public static boolean[] slotUnlocked;
	public static int[]     bestScores;
	public static int[]     attemptCounts;

	public static int[]     bestScores2;
	public static byte      chipIndex;

	public static byte      currentScene;
	/**
	 * Index of the current row in cardTable; loadLevels resets it to 0 and advanceLevel raises it
	 * until it equals levelCount.
	 */
	public static byte      cursorRow;
	public static byte      levelCount;
	/**
	 * Scripted steps, five bytes per row: byte 0 is the step type, type 0 fills bytes 1 to 4, and
	 * any other type fills bytes 1 and 2.
	 */
	public static byte[][]  cardTable;
	public static byte[][]  bonusRules;
	public static byte      hintLevel;
	public static byte      moveIndex;
	public static byte[]    foundationCounts;
	public static byte[]    columnSizes;
	public static byte[][]  freeCells;

	public static byte[][]  cells;
	/**
	 * Indexed by column, then row, then [0] for flag bits or [1] for the card byte; columnSizes
	 * gives how many rows of each column are in use.
	 */
	public static byte[][][] tableau;
	public static byte      columnCount;
	public static byte[][][] cardSequences;
	public static byte[]    wasteCards;

	public static byte[]    heldCard;
	public static byte      emptyColumns;
	public static byte      blankMark;
	public static byte[]    chosenOptions;
	public static byte      currentLevel;
	public static byte      wasteCount;
	public static byte      wasteCount2;
	public static byte      currentColumn;
	public static boolean   animating3;
	public static byte      dirtyFlag;

	public static byte      cursor;
	public static byte      dropStep;
	public static int       cursorX;
	public static int       cursorY;
	public static byte      anchorCell;
	public static byte      phase;
	public static int       coinCount;

	public static int       balance;
	public static byte      backgroundId;
	/**
	 * Saved as the first byte of record 1, but loadState keeps bit 16 from the value already in
	 * memory.
	 */
	public static byte      optionFlags;
	public static boolean   bonusAwarded2;
	public static boolean   advanceFlag;
	public static int       wagerAmount;

	/**
	 * Record 1 is saveBuffer1, records 2 and 3 are gameSlotA and gameSlotB, record 4 is
	 * saveBuffer2 and record 5 is optionRecord; all stay null until openSaveStore runs.
	 */
	public static RecordStore       recordStore;
	public static byte[]            saveBuffer1 = null;
	public static byte[]            saveBuffer2 = null;
	public static byte[]            gameSlotA   = null;
	public static byte[]            gameSlotB   = null;
	public static byte[]            optionRecord         = null;
	public static byte              queuedAction      = 0;
	public static int               sceneIndex;

	public final static void loadLevels(String fileName) {
		byte[] levelbytes = null;
		int levelcount = 0;

		try {
			// Reads the resource, named with a .tut suffix, into a fixed 10000-byte buffer with
			// one read call; any exception is ignored, so the parsing below runs on whatever was
			// read.
			InputStream            instream   = (fileName.getClass()).getResourceAsStream(fileName + ".tut");
			levelbytes = new byte[10000];
			instream.read(levelbytes, 0, 10000);
			instream.close();
		} catch (Exception exception) {}

		logoSprite = new Pile();
		logoSprite.load("/tutorial", true, false);
		int position = 0;
		// Exactly eight columns are read, each as a size byte followed by that many card bytes.
		// Every card gets flag bit 1; bit 2 goes to every card except in mode 10, where only the
		// last card has it, so a size-3 column gets flags 1, 1, 3.
		for (int icol1 = 0; icol1 < 8; icol1++) {
			columnSizes[icol1] = levelbytes[(position++)];
			for (int irow1 = 0; irow1 < columnSizes[icol1]; irow1++) {
				tableau[icol1][irow1][1] = levelbytes[(position++)];
				tableau[icol1][irow1][0] = 1;
				if (gameMode == 10) {
					if ((irow1 == columnSizes[icol1] - 1))
						tableau[icol1][irow1][0] |= 2;
				} else {
					tableau[icol1][irow1][0] |= 2;
				}
			}
		}

		// Next comes a count followed by that many cell cards, each with flag 1; currentLevel is
		// set to the same count.
		wasteCount  = levelbytes[(position++)];
		currentLevel = wasteCount;
		for (int icell = 0; icell < wasteCount; icell++) {
			cells[icell][1] = levelbytes[(position++)];
			cells[icell][0]  = 1;
		}

		// The step list ends the data: a count, then for each step a type byte followed by four
		// operand bytes for type 0 or two for any other type. The type must be read to find the
		// next step, so the bytes 0,a,b,c,d,3,e,f make two steps.
		levelCount = levelbytes[(position++)];
		cardTable      = new byte[levelCount][5];
		cursorRow = 0;
		for (int ilevel = 0; ilevel < levelCount; ilevel++) {
			cardTable[ilevel][0]  = levelbytes[(position++)];
			int rulium = (cardTable[ilevel][0] == 0 ? 4 : 2);
			for (int irule = 0; irule < rulium; irule++)
				cardTable[ilevel][irule + 1] = levelbytes[(position++)];
		}

		animating3 = true;
	}//

	public final static void advanceLevel() {
		animating3 = true;
		cursorRow++;
		// This check comes before any cardTable indexing, because the last valid row is levelCount
		// - 1.
		if (cursorRow == levelCount) {
			playSound(11);
			applyStateChange((byte) 28);
		} else if (cardTable[cursorRow][0] == 0) {
			soundOn = true;
			// Operand bytes 2 to 4 of a type 0 step go to setPendingMove.
			setPendingMove(cardTable[cursorRow][2], cardTable[cursorRow][3], cardTable[cursorRow][4]);
		} else if (cardTable[cursorRow][0] == 4) {
			// Sets the flags of the last card in the column named by byte 2 to 3, then calls
			// placeCurrentCard and recurses. A run of type 4 steps is therefore handled in one
			// call, until a step of another type or the end of the list. The column must hold a
			// card, or the row index becomes -1.
			byte col = cardTable[cursorRow][2];
			tableau[col][columnSizes[col] - 1][0] = 3;
			currentColumn = col;
			placeCurrentCard();
			advanceLevel();
		} else
			currentScene = 2;
	}//

	/**
	 * Draws a progress bar to the graphical context.
	 *
	 * @param graphics Graphical context.
	 * @param position Current position of progress.
	 * @param maximum Maximum value of progress.
	 * @param pixels Y offset of progress bar object.
	 */
	public final static void drawProgressBar(Graphics graphics, int position, int maximum, int pixels) {
		graphics.setColor(16777215);
		int i = 0;
		int b = 0;
		int c = 0;
		// The segment width is 136 / maximum in integer division, so maximum must not be 0, and a
		// remainder leaves the bar short; maximum 10 gives 13-pixel segments.
		int v = 136 / maximum;

		// Draws position + 1 segments, each 7 pixels high, with red at 255 and green rising from
		// 119. With maximum 8 and position 8, nine 17-pixel segments end at x 153, and the last
		// one has green 255; a negative position draws nothing.
		for (i = 0; i <= position; i++) {
			graphics.setColor(255, 119 + i * 136 / maximum, 0);
			graphics.fillRect(i * v, pixels, v, 7);
		}
	}

	public final static void openSaveStore() {
		// The buffer sizes match the record lengths that saveState and loadState use: 22, 52, 600,
		// 600 and 1 bytes.
		saveBuffer1 = new byte[22];
		saveBuffer2 = new byte[52];
		gameSlotA    = new byte[600];
		gameSlotB    = new byte[600];
		optionRecord  = new byte[1];
		try {
			recordStore = RecordStore.openRecordStore("PlatinumSolitaire14.sav", true);
			// Runs only on an empty store. Records are added in this order so that they receive
			// IDs 1 to 5, then each is rewritten with its starting contents; a store that already
			// has records is left unchanged.
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(saveBuffer1, 0, saveBuffer1.length);
				for (int i = 0; i < saveBuffer1.length; i++)
					saveBuffer1[i] = 0;
				// Bytes 1 to 4 are read back as coinCount, so a new store starts with 100 coins,
				// and byte 8 is read as slotUnlocked[0].
				saveBuffer1[0] = 121;
				saveBuffer1[1] = 100;
				saveBuffer1[8] = 1;
				recordStore.setRecord(1, saveBuffer1, 0, saveBuffer1.length);

				recordStore.addRecord(gameSlotA, 0, gameSlotA.length);
				recordStore.setRecord(2, gameSlotA, 0, gameSlotA.length);
				recordStore.addRecord(gameSlotB, 0, gameSlotB.length);
				recordStore.setRecord(3, gameSlotB, 0, gameSlotB.length);

				recordStore.addRecord(saveBuffer2, 0, saveBuffer2.length);
				for (int i = 0; i < saveBuffer2.length; i++)
					saveBuffer2[i] = 0;
				recordStore.setRecord(4, saveBuffer2, 0, saveBuffer2.length);

				recordStore.addRecord(optionRecord, 0, optionRecord.length);
				optionRecord[0] = 0;
				recordStore.setRecord(5, optionRecord, 0, optionRecord.length);

				// Sets the first four keyHeld entries to true, which saveState writes as 0.
				for (int i = 0; i < 4; i++)
					keyHeld[i] = true;
			}
		} catch (Exception e) {}
	}

	/** Writes the records selected by the flag bits (1, 2, 4, 8, 16) to the record store. */
	public final static void saveState(byte flags) {
		// The blocks for flags 1, 4 and 8 share pos, and only the block for flag 2 resets it to 0,
		// so each of the first three starts at offset 0 only when it is the first one selected.
		int pos = 0;
		if (compactMode)
			return;
		if ((flags & 16) != 0) {
			optionRecord[0] = (byte) (bannerDismissed ? 1 : 0);
			try {
				recordStore.setRecord(5, optionRecord, 0, optionRecord.length);
			} catch (Exception e) {}
		}
		if ((flags & 1) != 0) {
			// Coins are written as four bytes, low byte first, so 300 becomes 44, 1, 0, 0. A count
			// below 10 with bonusAwarded2 false is saved as 100, while coinCount itself is left
			// unchanged.
			long money = (long) coinCount;
			if ((money < 10) && (!bonusAwarded2))
				money = 100;
			// Layout: optionFlags, coins, chosenSlot, bonusAwarded2, advanceFlag, four
			// slotUnlocked, activeSlot, four cellVisited and four inverted keyHeld, using 21 of
			// the 22 bytes.
			saveBuffer1[pos++] = optionFlags;
			for (int i = 0; i < 4; i++) {
				saveBuffer1[pos++] = (byte) (money & 255);
				money >>= 8;
			}
			saveBuffer1[pos++] = chosenSlot;
			saveBuffer1[pos++] = (bonusAwarded2 ? (byte) 1 : (byte) 0);
			saveBuffer1[pos++] = (advanceFlag ? (byte) 1 : (byte) 0);
			for (int i = 0; i < 4; i++)
				saveBuffer1[pos++] = (slotUnlocked[i] ? (byte) 1 : (byte) 0);
			saveBuffer1[pos++] = activeSlot;
			for (int i = 0; i < 4; i++)
				saveBuffer1[pos++] = (cellVisited[i] ? (byte) 1 : (byte) 0);
			for (int i = 0; i < 4; i++)
				saveBuffer1[pos++] = (!keyHeld[i] ? (byte) 1 : (byte) 0);
			try {
				recordStore.setRecord(1, saveBuffer1, 0, saveBuffer1.length);
			} catch (Exception e) {}
		}
		if ((flags & 4) != 0) {
			// Written in the order that loadState reads back: header bytes, then each column and
			// each foundation as a count plus card/flag pairs, then cells, free cells, waste
			// cards, bonusRules, counters, and dirtyFlag followed by that many heldCard bytes.
			gameSlotA[pos++] = gameMode;
			gameSlotA[pos++] = selectedSlot;
			gameSlotA[pos++] = backgroundId;
			// Uses columnCount as it is now, while loadState derives the count from the saved
			// mode.
			for (int i = 0; i < columnCount; i++) {
				gameSlotA[pos++] = columnSizes[i];
				for (int j = 0; j < columnSizes[i]; j++) {
					gameSlotA[pos++] = tableau[i][j][1];
					gameSlotA[pos++] = tableau[i][j][0];
				}
			}
			for (int i = 0; i < 4; i++) {
				gameSlotA[pos++] = foundationCounts[i];
				for (int j = 0; j < foundationCounts[i]; j++) {
					gameSlotA[pos++] = cardSequences[i][j][1];
					gameSlotA[pos++] = cardSequences[i][j][0];
				}
			}
			gameSlotA[pos++] = currentLevel;
			gameSlotA[pos++] = wasteCount;
			gameSlotA[pos++] = phase;
			for (int i = 0; i < wasteCount; i++) {
				gameSlotA[pos++] = cells[i][1];
				gameSlotA[pos++] = cells[i][0];
			}
			for (int i = 0; i < 4; i++) {
				gameSlotA[pos++] = freeCells[i][1];
				gameSlotA[pos++] = freeCells[i][0];
			}
			gameSlotA[pos++] = wasteCount2;
			for (int i = 0; i < wasteCount2; i++)
				gameSlotA[pos++] = wasteCards[i];
			for (int i = 0; i < 1; i++)
				for (int j = 0; j < 3; j++)
					gameSlotA[pos++] = bonusRules[i][j];
			gameSlotA[pos++] = moveIndex;
			gameSlotA[pos++] = hintLevel;
			gameSlotA[pos++] = chipIndex;
			long l = (long) balance;
			for (int i = 0; i < 4; i++) {
				gameSlotA[pos++] = (byte) (l & 255);
				l >>= 8;
			}
			gameSlotA[pos++] = (musicOn ? (byte) 1 : (byte) 0);
			int xpos = cursorX;
			for (int i = 0; i < 4; i++) {
				gameSlotA[pos++] = (byte) (xpos & 255);
				xpos >>= 8;
			}
			// cursorY and wagerAmount keep only their low byte, and loadState sign-extends it, so
			// only values from -128 to 127 come back intact.
			gameSlotA[pos++] = (byte) cursorY;
			gameSlotA[pos++] = (byte) wagerAmount;
			gameSlotA[pos++] = emptyColumns;
			gameSlotA[pos++] = blankMark;
			for (int i = 0; i < 2; i++)
				gameSlotA[pos++] = chosenOptions[i];
			gameSlotA[pos++] = cursor;
			gameSlotA[pos++] = dropStep;
			gameSlotA[pos++] = anchorCell;
			gameSlotA[pos++] = dirtyFlag;
			for (int i = 0; i < dirtyFlag; i++)
				gameSlotA[pos++] = heldCard[i];
			try {
				recordStore.setRecord(2, gameSlotA, 0, gameSlotA.length);
			} catch (Exception e) {}
		}
		if ((flags & 8) != 0) {
			// Same layout as record 2, written to record 3.
			gameSlotB[pos++] = gameMode;
			gameSlotB[pos++] = selectedSlot;
			gameSlotB[pos++] = backgroundId;
			for (int i = 0; i < columnCount; i++) {
				gameSlotB[pos++] = columnSizes[i];
				for (int j = 0; j < columnSizes[i]; j++) {
					gameSlotB[pos++] = tableau[i][j][1];
					gameSlotB[pos++] = tableau[i][j][0];
				}
			}
			for (int i = 0; i < 4; i++) {
				gameSlotB[pos++] = foundationCounts[i];
				for (int j = 0; j < foundationCounts[i]; j++) {
					gameSlotB[pos++] = cardSequences[i][j][1];
					gameSlotB[pos++] = cardSequences[i][j][0];
				}
			}
			gameSlotB[pos++] = currentLevel;
			gameSlotB[pos++] = wasteCount;
			gameSlotB[pos++] = phase;
			for (int i = 0; i < wasteCount; i++) {
				gameSlotB[pos++] = cells[i][1];
				gameSlotB[pos++] = cells[i][0];
			}
			for (int i = 0; i < 4; i++) {
				gameSlotB[pos++] = freeCells[i][1];
				gameSlotB[pos++] = freeCells[i][0];
			}
			gameSlotB[pos++] = wasteCount2;
			for (int i = 0; i < wasteCount2; i++)
				gameSlotB[pos++] = wasteCards[i];
			for (int i = 0; i < 1; i++)
				for (int j = 0; j < 3; j++)
					gameSlotB[pos++] = bonusRules[i][j];
			gameSlotB[pos++] = moveIndex;
			gameSlotB[pos++] = hintLevel;
			gameSlotB[pos++] = chipIndex;
			long l = (long) balance;
			for (int i = 0; i < 4; i++) {
				gameSlotB[pos++] = (byte) (l & 255);
				l >>= 8;
			}
			gameSlotB[pos++] = (musicOn ? (byte) 1 : (byte) 0);
			int xpos = cursorX;
			for (int i = 0; i < 4; i++) {
				gameSlotB[pos++] = (byte) (xpos & 255);
				xpos >>= 8;
			}
			gameSlotB[pos++] = (byte) cursorY;
			gameSlotB[pos++] = (byte) wagerAmount;
			gameSlotB[pos++] = emptyColumns;
			gameSlotB[pos++] = blankMark;
			for (int i = 0; i < 2; i++)
				gameSlotB[pos++] = chosenOptions[i];
			gameSlotB[pos++] = cursor;
			gameSlotB[pos++] = dropStep;
			gameSlotB[pos++] = anchorCell;
			gameSlotB[pos++] = dirtyFlag;
			for (int i = 0; i < dirtyFlag; i++)
				gameSlotB[pos++] = heldCard[i];
			try {
				recordStore.setRecord(3, gameSlotB, 0, gameSlotB.length);
			} catch (Exception e) {}
		}
		if ((flags & 2) != 0) {
			// Record 4 holds bestScores, bestScores2 and attemptCounts in that order as four-byte
			// ints, so their lengths may total at most 13.
			pos = 0;
			for (int i = 0; i < bestScores.length; i++) {
				int t = bestScores[i];
				for (int j = 0; j < 4; j++) {
					saveBuffer2[pos++] = (byte) (t & 255);
					t >>= 8;
				}
			}
			for (int i = 0; i < bestScores2.length; i++) {
				int t = bestScores2[i];
				for (int j = 0; j < 4; j++) {
					saveBuffer2[pos++] = (byte) (t & 255);
					t >>= 8;
				}
			}
			for (int i = 0; i < attemptCounts.length; i++) {
				int t2 = attemptCounts[i];
				for (int j = 0; j < 4; j++) {
					saveBuffer2[pos++] = (byte) (t2 & 255);
					t2 >>= 8;
				}
			}
			try {
				recordStore.setRecord(4, saveBuffer2, 0, saveBuffer2.length);
			} catch (Exception e) {}
		}
		// After every call the store is closed and opened again, with failures ignored.
		try {
			recordStore.closeRecordStore();
			recordStore = RecordStore.openRecordStore("PlatinumSolitaire14.sav", true);
		} catch (Exception e) {}
	}//

	/** Reads the records selected by the flag bits (1, 2, 4, 8, 16) from the record store. */
	public final static void loadState(byte flags) {
		int pos = 0;

		if ((flags & 16) != 0) {
			try {
				// If a read fails, the buffer left from before is parsed instead; the same applies
				// to each record below.
				optionRecord = recordStore.getRecord(5);
			} catch (Exception e) {}
			bannerDismissed = optionRecord[0] == 1;
		}
		if ((flags & 1) != 0) {
			try {
				saveBuffer1 = recordStore.getRecord(1);
			} catch (Exception e) {}
			// bit 16 of the current flags is kept, not taken from the record
			int lastVideoTypeCaps    = 0;
			// If the value in memory lacks bit 16 but the stored byte has it, the XOR below clears
			// that bit.
			if ((optionFlags & 16) != 0)
				lastVideoTypeCaps = 1;
			optionFlags = saveBuffer1[pos++];
			if (((optionFlags & 16) != 0) && (lastVideoTypeCaps == 0))
				optionFlags ^= 16;
			if (((optionFlags & 16) == 0) && (lastVideoTypeCaps != 0))
				optionFlags |= 16;
			coinCount = 0;
			for (int i = 0; i < 4; i++)
				coinCount |= ((int) (saveBuffer1[pos++] & 255) << (8 * i));
			chosenSlot        = saveBuffer1[pos++];
			bonusAwarded2 = (saveBuffer1[pos++] == 1);
			advanceFlag  = (saveBuffer1[pos++] == 1);
			for (int i = 0; i < 4; i++)
				slotUnlocked[i] = (saveBuffer1[pos++] == 1);
			activeSlot     = saveBuffer1[pos++];
			for (int i = 0; i < 4; i++)
				cellVisited[i] = (saveBuffer1[pos++] == 1);
			for (int i = 0; i < 4; i++)
				keyHeld[i] = (saveBuffer1[pos++] == 0);
		}
		if ((flags & 4) != 0) {

			try {
				gameSlotA = recordStore.getRecord(2);
			} catch (Exception e) {}
			gameMode = gameSlotA[pos++];
			selectedSlot       = gameSlotA[pos++];
			backgroundId     = gameSlotA[pos++];
			// The column count is not saved; it comes from the mode, 8 for mode 12 and 7
			// otherwise.
			columnCount = (byte) ((gameMode == 12 ? 8 : 7));
			for (int i = 0; i < columnCount; i++) {
				columnSizes[i] = gameSlotA[pos++];
				int j = 0;
				for (j = 0; j < columnSizes[i]; j++) {
					tableau[i][j][1] = gameSlotA[pos++];
					tableau[i][j][0] = gameSlotA[pos++];
				}
				// Because j is still 0 here, an empty column gets its first flag byte cleared.
				if (columnSizes[i] == 0)
					tableau[i][j][0] = 0;
			}
			for (int i = 0; i < 4; i++) {
				foundationCounts[i] = gameSlotA[pos++];
				int j = 0;
				for (j = 0; j < foundationCounts[i]; j++) {
					cardSequences[i][j][1] = gameSlotA[pos++];
					cardSequences[i][j][0] = gameSlotA[pos++];
				}
				if (foundationCounts[i] == 0)
					cardSequences[i][j][0] = 0;
			}
			currentLevel            = gameSlotA[pos++];
			wasteCount             = gameSlotA[pos++];
			phase                  = gameSlotA[pos++];
			for (int i = 0; i < wasteCount; i++) {
				cells[i][1] = gameSlotA[pos++];
				cells[i][0] = gameSlotA[pos++];
			}
			for (int i = 0; i < 4; i++) {
				freeCells[i][1] = gameSlotA[pos++];
				freeCells[i][0] = gameSlotA[pos++];
			}
			wasteCount2 = gameSlotA[pos++];
			for (int i = 0; i < wasteCount2; i++)
				wasteCards[i] = gameSlotA[pos++];
			for (int i = 0; i < 1; i++)
				for (int j = 0; j < 3; j++)
					bonusRules[i][j] = gameSlotA[pos++];
			moveIndex           = gameSlotA[pos++];
			hintLevel           = gameSlotA[pos++];
			chipIndex           = gameSlotA[pos++];
			balance             = 0;
			for (int i = 0; i < 4; i++)
				balance |= ((int) (gameSlotA[pos++] & 255) << (8 * i));
			musicOn          = (gameSlotA[pos++] == 1);
			cursorX             = 0;
			for (int i = 0; i < 4; i++)
				cursorX |= ((int) (gameSlotA[pos++] & 255) << (8 * i));
			cursorY = (int) gameSlotA[pos++];
			wagerAmount = (int) gameSlotA[pos++];

			emptyColumns    = gameSlotA[pos++];
			blankMark    = gameSlotA[pos++];

			for (int i = 0; i < 2; i++)
				chosenOptions[i] = gameSlotA[pos++];

			cursor         = gameSlotA[pos++];
			dropStep         = gameSlotA[pos++];
			anchorCell     = gameSlotA[pos++];

			dirtyFlag            = gameSlotA[pos++];
			for (int i = 0; i < dirtyFlag; i++)
				heldCard[i] = gameSlotA[pos++];
		}
		if ((flags & 8) != 0) {

			try {
				gameSlotB = recordStore.getRecord(3);
			} catch (Exception e) {}
			// Same parsing as record 2, here reading record 3.
			gameMode = gameSlotB[pos++];
			selectedSlot       = gameSlotB[pos++];
			backgroundId     = gameSlotB[pos++];
			columnCount = (byte) ((gameMode == 12 ? 8 : 7));
			for (int i = 0; i < columnCount; i++) {
				columnSizes[i] = gameSlotB[pos++];
				int j = 0;
				for (j = 0; j < columnSizes[i]; j++) {
					tableau[i][j][1] = gameSlotB[pos++];
					tableau[i][j][0] = gameSlotB[pos++];
				}
				if (columnSizes[i] == 0)
					tableau[i][j][0] = 0;
			}
			for (int i = 0; i < 4; i++) {
				foundationCounts[i] = gameSlotB[pos++];
				int j = 0;
				for (j = 0; j < foundationCounts[i]; j++) {
					cardSequences[i][j][1] = gameSlotB[pos++];
					cardSequences[i][j][0] = gameSlotB[pos++];
				}
				if (foundationCounts[i] == 0)
					cardSequences[i][j][0] = 0;
			}
			currentLevel            = gameSlotB[pos++];
			wasteCount             = gameSlotB[pos++];
			phase                  = gameSlotB[pos++];
			for (int i = 0; i < wasteCount; i++) {
				cells[i][1] = gameSlotB[pos++];
				cells[i][0] = gameSlotB[pos++];
			}
			for (int i = 0; i < 4; i++) {
				freeCells[i][1] = gameSlotB[pos++];
				freeCells[i][0] = gameSlotB[pos++];
			}
			wasteCount2 = gameSlotB[pos++];
			for (int i = 0; i < wasteCount2; i++)
				wasteCards[i] = gameSlotB[pos++];
			for (int i = 0; i < 1; i++)
				for (int j = 0; j < 3; j++)
					bonusRules[i][j] = gameSlotB[pos++];
			moveIndex           = gameSlotB[pos++];
			hintLevel           = gameSlotB[pos++];
			chipIndex           = gameSlotB[pos++];
			balance             = 0;
			for (int i = 0; i < 4; i++)
				balance |= ((int) (gameSlotB[pos++] & 255) << (8 * i));
			musicOn          = (gameSlotB[pos++] == 1);
			cursorX             = 0;
			for (int i = 0; i < 4; i++)
				cursorX |= ((int) (gameSlotB[pos++] & 255) << (8 * i));
			cursorY = (int) gameSlotB[pos++];
			wagerAmount = (int) gameSlotB[pos++];

			emptyColumns    = gameSlotB[pos++];
			blankMark    = gameSlotB[pos++];

			for (int i = 0; i < 2; i++)
				chosenOptions[i] = gameSlotB[pos++];

			cursor         = gameSlotB[pos++];
			dropStep         = gameSlotB[pos++];
			anchorCell     = gameSlotB[pos++];

			dirtyFlag            = gameSlotB[pos++];
			for (int i = 0; i < dirtyFlag; i++)
				heldCard[i] = gameSlotB[pos++];
		}
		if ((flags & 2) != 0) {
			pos = 0;
			try {
				saveBuffer2 = recordStore.getRecord(4);
			} catch (Exception e3) {}
			// Each value is ORed into the existing entry, not assigned, so it matches the stored
			// value only if the entry started at 0.
			for (int i = 0; i < bestScores.length; i++)
				for (int j = 0; j < 4; j++)
					bestScores[i]     |= ((int) (saveBuffer2[pos++] & 255) << (8 * j));
			for (int i = 0; i < bestScores2.length; i++)
				for (int j = 0; j < 4; j++)
					bestScores2[i]    |= ((int) (saveBuffer2[pos++] & 255) << (8 * j));
			for (int i = 0; i < attemptCounts.length; i++)
				for (int j = 0; j < 4; j++)
					attemptCounts[i] |= ((int) (saveBuffer2[pos++] & 255) << (8 * j));
		}
		// After every call, hintLevel is 0 and musicOn is true, even though records 2 and 3 store
		// both.
		hintLevel = 0;
		musicOn = true;
	}
}
