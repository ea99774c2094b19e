/*
 * Saves and restores the game's static state through one MIDP record store holding five fixed
 * records: 1 is a header of settings and counters, 2 and 3 are two alternative in-progress game
 * slots with the same layout, 4 holds three arrays of per-entry integers, and 5 holds the sound
 * setting. openRecords must run first, because it allocates the byte buffers and opens
 * recordStore; on a new store it also creates the five records so their IDs come out as 1 to 5.
 * saveRecords and loadRecords take a bit mask (1 header, 2 record 4, 4 record 2, 8 record 3, 16
 * record 5) and walk each buffer in the same field order. maybeAutoSave calls saveRecords during
 * play.
 */
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class GameEngine extends GameCanvas implements Runnable
{
    /**
     * Name of the record store; every open in this class uses it, so all five records live in one
     * store.
     */
    private static final String	RMS_NAME	= "PlatinumSolitaire.sav";

    public static boolean		soundEnabled = true;
    public static int 			mode = 0;
    /**
     * Stored inverted in the header (0 means true), so a freshly zeroed header loads with all four
     * entries true.
     */
    public static boolean[]		channelActive = new boolean[4];
    public static int			selectedIndex2;
    public static int			elapsedTicks;
    public static int 			cursorX2 = 0;
    public static boolean		autoMove;
    public static boolean		autoSolve;
    public static boolean		followUpMove;
    public static boolean		dirty3;
    public static int 			screenId;
    public static boolean[]		flagsB;
    public static boolean[]		cardsFlipped;
    public static int[]			bestScores;
    public static int[]			bestTimes;
    public static int[]			bestScores2;
    public static int 			levelIndex;
    public static int 			screenId2;
    public static int[][]		historyB;
    public static int 			buttonTimer;
    public static int 			historyPos;
    public static int[]			pileSizes;
    public static int[]			stackSizes;
    public static int[][]		foundationCards;
    public static int[][]		deckCards;
    public static int[][][]		tableauCards;
    public static int			columnCount;
    public static int[][][]		reserveCards;
    public static int[]			dealOrderA;
    public static int[]			heldCards;
    public static int 			emptyPiles;
    public static int 			bonusCount;
    public static int[]			bonusValues;
    public static int 			cursorX;
    public static int 			wasteSize;
    public static int 			hintIndex;
    public static int 			frameCounter;
    public static int 			rowCount;
    public static int 			hintX;
    public static int 			heldCount;
    public static int 			activePile;
    public static int 			activePile2;
    public static int 			boardLeft;
    public static int 			boardTop;
    public static int 			currentCell;
    public static int 			autoFlag;
    public static int 			coins;
    public static int 			score;
    public static int 			combo;
    public static int 			flags;
    public static boolean		timerRunning;
    public static boolean		confirmed;
    public static int 			animStart;
    /**
     * Open handle shared by all methods; it stays null if openRecords failed, and then every store
     * call below throws and the exception is caught and ignored.
     */
    public static RecordStore	recordStore;
    /**
     * Buffer for record 1, 22 bytes; saveRecords fills 21 of them: flags, four coin bytes, three
     * single-byte values, four cardsFlipped, cursorX2, four flagsB, then four inverted
     * channelActive.
     */
    public static byte[]		headerRecord;
    /**
     * Buffer for record 4: 52 bytes, room for 13 four-byte integers across bestScores, bestScores2
     * and bestTimes.
     */
    public static byte[]		saveBytesB;
    /**
     * Buffers for records 2 and 3, the two game slots; both use the same byte layout.
     */
    public static byte[]		saveBytesC;
    public static byte[]		saveBytesD;
    /**
     * One-byte buffer for record 5, the sound flag.
     */
    public static byte[]		saveBytesE;
    /**
     * Score at the last auto-save; maybeAutoSave writes only when score differs from it.
     */
    public static int 			lastSavedScore;

    public static final void openRecords()
	{
		// Allocated before the open so they exist even when opening the store throws; loadRecords
		// may later replace them with the arrays returned by getRecord.
		headerRecord = new byte[1 + 3 + 18];
		saveBytesB = new byte[52];
		saveBytesC = new byte[603];
		saveBytesD = new byte[603];
		saveBytesE = new byte[1];
        try
		{
		    recordStore = RecordStore.openRecordStore(RMS_NAME, true);
		    // An empty store means first run: records are added in order so RMS hands out IDs 1 to
		    // 5, the fixed IDs every later setRecord and getRecord uses.
		    if(recordStore.getNumRecords() == 0)
			{
			    // Added as all zeros first to claim ID 1, then filled with defaults and written
			    // again by setRecord.
			    recordStore.addRecord(headerRecord, 0, headerRecord.length);
			    for(int i = 0; i < headerRecord.length; i++)
    				headerRecord[i] = 0;
			    headerRecord[0] = 'y';  // default flags
			    headerRecord[1] = 'd';  // coins, low byte
			    headerRecord[8] = 1;  // first entry of cardsFlipped
			    recordStore.setRecord(1, headerRecord, 0, headerRecord.length);
				// Records 2 and 3 stay all zeros.
				recordStore.addRecord(saveBytesC, 0, saveBytesC.length);
				recordStore.setRecord(2, saveBytesC, 0, saveBytesC.length);
				recordStore.addRecord(saveBytesD, 0, saveBytesD.length);
				recordStore.setRecord(3, saveBytesD, 0, saveBytesD.length);
				recordStore.addRecord(saveBytesB, 0, saveBytesB.length);
    			for(int i = 0; i < saveBytesB.length; i++)
    				saveBytesB[i] = 0;
				recordStore.setRecord(4, saveBytesB, 0, saveBytesB.length);
				// Sets the in-memory values only; the stored header bytes for them are still 0,
				// which loadRecords also reads as true.
				for(int i = 0; i < 4; i++)
					channelActive[i] = true;
				recordStore.addRecord(saveBytesE, 0, saveBytesE.length);
				// Sound starts enabled: loadRecords treats 1 as on.
				saveBytesE[0] = 1;
				recordStore.setRecord(5, saveBytesE, 0, saveBytesE.length);
			}
		}
        catch(Exception e)
		{
		}
	}
	
    /**
     * Writes the records selected by the bit mask i. Multi-byte integers go little-endian, four
     * bytes each; every other value is cast to one byte, so it round-trips only within -128..127
     * because loadRecords reads bytes back signed. Each write error is caught and ignored.
     */
    public static final void saveRecords(int i)
	{
		// the write offset carries over from one record to the next, loadRecords reads it the same way
		int j = 0;
		// While autoMove is set nothing is written and the store is not reopened.
		if(autoMove)
    		return;
	    if ((i & 1) != 0)
		{
			// Coins below 10 with timerRunning false are saved as 100, while coins in memory is
			// unchanged. Example: coins 4 with the timer stopped stores 100; coins 4 with the
			// timer running stores 4.
			long l = coins;
			if (l < 10 && !timerRunning)
				l = 100;
			headerRecord[j++] = (byte)flags;
			// Little-endian: 300 (0x012C) becomes bytes 0x2C, 0x01, 0, 0.
			for(int k2 = 0; k2 < 4; k2++)
			{
				headerRecord[j++] = (byte)(l & 0xff);
				l >>= 8;
			}
			headerRecord[j++] = (byte)elapsedTicks;
			headerRecord[j++] = timerRunning ? (byte)1 : (byte)0;
			headerRecord[j++] = confirmed ? (byte)1 : (byte)0;
			for(int k2 = 0; k2 < 4; k2++)
				headerRecord[j++] = cardsFlipped[k2] ? (byte)1 : (byte)0;
			headerRecord[j++] = (byte)cursorX2;
			for(int k2 = 0; k2 < 4; k2++)
				headerRecord[j++] = flagsB[k2] ? (byte)1 : (byte)0;
			// Inverted so that 0 stands for true, matching the zeroed header openRecords creates.
			for(int k2 = 0; k2 < 4; k2++)
				headerRecord[j++] = channelActive[k2] ? (byte)0 : (byte)1;
			try
			{
				recordStore.setRecord(1, headerRecord, 0, headerRecord.length);
			}
			catch(Exception e)
			{
			}
		}
		if ((i & 4) != 0)
		{
            // When bit 1 was also set, j is 21 here, so the game data starts at offset 21 of the
            // slot buffer; loadRecords must be called with the same header bit for the offsets to
            // line up.
            saveBytesC[j++] = (byte)screenId;
			saveBytesC[j++] = (byte)selectedIndex2;
			saveBytesC[j++] = (byte)combo;
	    	// Writes columnCount columns, but loadRecords derives the count from screenId (8 for
	    	// 12, otherwise 7), so the two must agree at save time.
	    	for(int i3 = 0; i3 < columnCount; i3++)
			{
                saveBytesC[j++] = (byte)stackSizes[i3];
            	for(int j2 = 0; j2 < stackSizes[i3]; j2++)
	            {
                    // Each card takes two bytes, index 1 written before index 0; loadRecords reads
                    // them in the same order.
                    saveBytesC[j++] = (byte)tableauCards[i3][j2][1];
                    saveBytesC[j++] = (byte)tableauCards[i3][j2][0];
		        }
			}
        	for(int i3 = 0; i3 < 4; i3++)
            {
                saveBytesC[j++] = (byte)pileSizes[i3];
	        	for(int j2 = 0; j2 < pileSizes[i3]; j2++)
            	{
                    saveBytesC[j++] = (byte)reserveCards[i3][j2][1];
                    saveBytesC[j++] = (byte)reserveCards[i3][j2][0];
                }
	        }
            saveBytesC[j++] = (byte)cursorX;
            saveBytesC[j++] = (byte)wasteSize;
            saveBytesC[j++] = (byte)autoFlag;
    		for(int i3 = 0; i3 < wasteSize; i3++)
    		{
                saveBytesC[j++] = (byte)deckCards[i3][1];
                saveBytesC[j++] = (byte)deckCards[i3][0];
        	}
	    	for(int i3 = 0; i3 < 4; i3++)
	        {
                saveBytesC[j++] = (byte)foundationCards[i3][1];
                saveBytesC[j++] = (byte)foundationCards[i3][0];
	    	}
			saveBytesC[j++] = (byte)hintIndex;
	    	for(int i3 = 0; i3 < hintIndex; i3++)
                saveBytesC[j++] = (byte)dealOrderA[i3];
	    	// Only the first row of historyB, three bytes, is saved.
	    	for(int i3 = 0; i3 < 1; i3++)
		    {
            	for(int j2 = 0; j2 < 3; j2++)
                    saveBytesC[j++] = (byte)historyB[i3][j2];
	    	}
            saveBytesC[j++] = (byte)historyPos;
            saveBytesC[j++] = (byte)buttonTimer;
            saveBytesC[j++] = (byte)levelIndex;
	    	long l1 = score;
            for(int j3 = 0; j3 < 4; j3++)
	    	{
                saveBytesC[j++] = (byte)(l1 & 0xff);
		    	l1 >>= 8;
            }
            saveBytesC[j++] = autoSolve ? (byte)1 : (byte)0;
			// boardLeft and boardTop take four bytes each, so negative values survive: -1 is
			// written as FF FF FF FF and decodes back to -1.
			int i4 = boardLeft;
	    	for(int j3 = 0; j3 < 4; j3++)
			{
                saveBytesC[j++] = (byte)(i4 & 0xff);
		    	i4 >>= 8;
            }
			i4 = boardTop;
	    	for(int j3 = 0; j3 < 4; j3++)
	    	{
                saveBytesC[j++] = (byte)(i4 & 0xff);
		    	i4 >>= 8;
            }
            saveBytesC[j++] = (byte)animStart;
            saveBytesC[j++] = (byte)emptyPiles;
            saveBytesC[j++] = (byte)bonusCount;
    		for(int i3 = 0; i3 < 2; i3++)
            	saveBytesC[j++] = (byte)bonusValues[i3];
            saveBytesC[j++] = (byte)activePile;
			saveBytesC[j++] = (byte)activePile2;
			saveBytesC[j++] = (byte)currentCell;
			saveBytesC[j++] = (byte)heldCount;
			// heldCount is written before the list so the reader knows how many heldCards bytes
			// follow.
			for(int i5 = 0; i5 < heldCount; i5++)
				saveBytesC[j++] = (byte)heldCards[i5];
			try
			{
                recordStore.setRecord(2, saveBytesC, 0, saveBytesC.length);
			}
			catch(Exception e)
			{
			}
		}
	    // Same layout as the record 2 block, written to the other slot buffer; if bits 4 and 8 are
	    // both set, j keeps counting past the record 2 data. maybeAutoSave chooses between the
	    // slots with flags bit 0x08.
	    if ((i & 8) != 0)
		{
            saveBytesD[j++] = (byte)screenId;
			saveBytesD[j++] = (byte)selectedIndex2;
			saveBytesD[j++] = (byte)combo;
	    	for(int i3 = 0; i3 < columnCount; i3++)
			{
                saveBytesD[j++] = (byte)stackSizes[i3];
            	for(int j2 = 0; j2 < stackSizes[i3]; j2++)
	            {
                    saveBytesD[j++] = (byte)tableauCards[i3][j2][1];
                    saveBytesD[j++] = (byte)tableauCards[i3][j2][0];
		        }
			}
        	for(int i3 = 0; i3 < 4; i3++)
            {
                saveBytesD[j++] = (byte)pileSizes[i3];
	        	for(int j2 = 0; j2 < pileSizes[i3]; j2++)
            	{
                    saveBytesD[j++] = (byte)reserveCards[i3][j2][1];
                    saveBytesD[j++] = (byte)reserveCards[i3][j2][0];
                }
	        }
            saveBytesD[j++] = (byte)cursorX;
            saveBytesD[j++] = (byte)wasteSize;
            saveBytesD[j++] = (byte)autoFlag;
    		for(int i3 = 0; i3 < wasteSize; i3++)
    		{
                saveBytesD[j++] = (byte)deckCards[i3][1];
                saveBytesD[j++] = (byte)deckCards[i3][0];
        	}
	    	for(int i3 = 0; i3 < 4; i3++)
	        {
                saveBytesD[j++] = (byte)foundationCards[i3][1];
                saveBytesD[j++] = (byte)foundationCards[i3][0];
	    	}
			saveBytesD[j++] = (byte)hintIndex;
	    	for(int i3 = 0; i3 < hintIndex; i3++)
                saveBytesD[j++] = (byte)dealOrderA[i3];
	    	for(int i3 = 0; i3 < 1; i3++)
		    {
            	for(int j2 = 0; j2 < 3; j2++)
                    saveBytesD[j++] = (byte)historyB[i3][j2];
	    	}
            saveBytesD[j++] = (byte)historyPos;
            saveBytesD[j++] = (byte)buttonTimer;
            saveBytesD[j++] = (byte)levelIndex;
	    	long l1 = score;
            for(int j3 = 0; j3 < 4; j3++)
	    	{
                saveBytesD[j++] = (byte)(l1 & 0xff);
		    	l1 >>= 8;
            }
            saveBytesD[j++] = autoSolve ? (byte)1 : (byte)0;
			int i4 = boardLeft;
	    	for(int j3 = 0; j3 < 4; j3++)
			{
                saveBytesD[j++] = (byte)(i4 & 0xff);
		    	i4 >>= 8;
            }
			i4 = boardTop;
	    	for(int j3 = 0; j3 < 4; j3++)
	    	{
                saveBytesD[j++] = (byte)(i4 & 0xff);
		    	i4 >>= 8;
            }
            saveBytesD[j++] = (byte)animStart;
            saveBytesD[j++] = (byte)emptyPiles;
            saveBytesD[j++] = (byte)bonusCount;
    		for(int i3 = 0; i3 < 2; i3++)
            	saveBytesD[j++] = (byte)bonusValues[i3];
            saveBytesD[j++] = (byte)activePile;
			saveBytesD[j++] = (byte)activePile2;
			saveBytesD[j++] = (byte)currentCell;
			saveBytesD[j++] = (byte)heldCount;
			for(int i5 = 0; i5 < heldCount; i5++)
				saveBytesD[j++] = (byte)heldCards[i5];
			try
			{
                recordStore.setRecord(3, saveBytesD, 0, saveBytesD.length);
			}
			catch(Exception e)
			{
			}
		}
	    if ((i & 2) != 0)
		{
	    	// Record 4 always starts at offset 0, whatever other bits are set.
	    	j = 0;
	    	// Each entry takes four bytes; the three arrays together must fit in 52 bytes, 13
	    	// entries at most, or the write throws outside any try block.
	    	for(int i4 = 0; i4 < bestScores.length; i4++)
			{
				int i6 = bestScores[i4];
	        	for(int j3 = 0; j3 < 4; j3++)
				{
            		saveBytesB[j++] = (byte)(i6 & 0xff);
					i6 >>= 8;
				}
			}
	    	for(int i4 = 0; i4 < bestScores2.length; i4++)
			{
				int i6 = bestScores2[i4];
	        	for(int j3 = 0; j3 < 4; j3++)
				{
            		saveBytesB[j++] = (byte)(i6 & 0xff);
					i6 >>= 8;
				}
			}
	    	for(int i4 = 0; i4 < bestTimes.length; i4++)
			{
				int i6 = bestTimes[i4];
	        	for(int j3 = 0; j3 < 4; j3++)
				{
            		saveBytesB[j++] = (byte)(i6 & 0xff);
					i6 >>= 8;
				}
			}
			try
			{
                recordStore.setRecord(4, saveBytesB, 0, saveBytesB.length);
			}
			catch(Exception e)
			{
			}
		}
	    if ((i & 16) != 0)
		{
            // 1 for sound on, 0 for off.
            saveBytesE[0] = soundEnabled ? (byte)1 : (byte)0;
			try
			{
                recordStore.setRecord(5, saveBytesE, 0, saveBytesE.length);
			}
			catch(Exception e)
			{
			}
		}
    	// Runs for every call that got past the autoMove check, even when the mask selected
    	// nothing, and leaves recordStore open again for the next call.
    	try
		{
            recordStore.closeRecordStore();
		    recordStore = RecordStore.openRecordStore(RMS_NAME, true);
		}
	    catch(Exception e)
		{
		}
	}
	
    /**
     * Reads the records selected by the same bit mask as saveRecords and decodes them in the same
     * order into the static fields. A record that cannot be read leaves the previous buffer in
     * place, so its old contents are decoded instead. Whatever the mask, buttonTimer ends at 0 and
     * autoSolve at true.
     */
    public static final void loadRecords(int i)
	{
	    int j = 0;
	    if ((i & 1) != 0)
		{
	        try
			{
	            headerRecord = recordStore.getRecord(1);
			}
	        catch(Exception e)
			{
			}
			// Bit 0x10 of flags is not taken from the record: the two checks force it back to its
			// value before the load. Example: 0x10 set in memory and stored byte 0x08 gives flags
			// 0x18.
			boolean oldFastFlip = (flags & 0x10) != 0;
    		// Read as a signed byte, so a stored byte with bit 7 set makes flags negative.
    		flags = headerRecord[j++];
			if ((flags & 0x10) != 0 && !oldFastFlip)
				flags &= ~0x10;
			if ((flags & 0x10) == 0 && oldFastFlip)
				flags |= 0x10;
            coins = 0;
    		for(int k2 = 0; k2 < 4; k2++)
	        	coins |= (headerRecord[j++] & 0xff) << (8 * k2);
    		elapsedTicks = headerRecord[j++];
    		timerRunning = headerRecord[j++] == 1;
    		confirmed = headerRecord[j++] == 1;
    		for(int k2 = 0; k2 < 4; k2++)
	        	cardsFlipped[k2] = headerRecord[j++] == 1;
    		cursorX2 = headerRecord[j++];
    		for(int k2 = 0; k2 < 4; k2++)
	        	flagsB[k2] = headerRecord[j++] == 1;
    		for(int k2 = 0; k2 < 4; k2++)
	        	channelActive[k2] = headerRecord[j++] == 0;
		}
	    if ((i & 4) != 0)
		{
	        try
			{
	            saveBytesC = recordStore.getRecord(2);
			}
	        catch(Exception e)
			{
			}
    		// With bit 1 also set, j continues from 21, matching where saveRecords started the
    		// slot data.
    		screenId = saveBytesC[j++];
    		selectedIndex2 = saveBytesC[j++];
    		combo = saveBytesC[j++];
            // Column count is rebuilt from screenId: 12 gives 8 columns, any other value gives 7.
            columnCount = (screenId == 12) ? 8 : 7;
        	for(int i3 = 0; i3 < columnCount; i3++)
    		{
	        	stackSizes[i3] = saveBytesC[j++];
	        	int j2;
	            for(j2 = 0; j2 < stackSizes[i3]; j2++)
            	{
                	tableauCards[i3][j2][1] = saveBytesC[j++];
                	tableauCards[i3][j2][0] = saveBytesC[j++];
    			}
                // For an empty stack j2 is still 0, so this clears the [0] entry of the first card
                // slot; values in higher slots are left as they were.
                if (stackSizes[i3] == 0)
                    tableauCards[i3][j2][0] = 0;
			}
        	for(int i3 = 0; i3 < 4; i3++)
    		{
	        	pileSizes[i3] = saveBytesC[j++];
	        	int j2;
	            for(j2 = 0; j2 < pileSizes[i3]; j2++)
            	{
                	reserveCards[i3][j2][1] = saveBytesC[j++];
                	reserveCards[i3][j2][0] = saveBytesC[j++];
    			}
                // Same clearing for an empty reserve pile.
                if (pileSizes[i3] == 0)
                    reserveCards[i3][j2][0] = 0;
			}
        	cursorX = saveBytesC[j++];
        	wasteSize = saveBytesC[j++];
        	autoFlag = saveBytesC[j++];
        	for(int i3 = 0; i3 < wasteSize; i3++)
    		{
	        	deckCards[i3][1] = saveBytesC[j++];
        		deckCards[i3][0] = saveBytesC[j++];
        	}
	    	for(int i3 = 0; i3 < 4; i3++)
		    {
	    		foundationCards[i3][1] = saveBytesC[j++];
        		foundationCards[i3][0] = saveBytesC[j++];
		    }
        	// hintIndex doubles as a count: it sets how many dealOrderA bytes follow.
        	hintIndex = saveBytesC[j++];
		    for(int i3 = 0; i3 < hintIndex; i3++)
        		dealOrderA[i3] = saveBytesC[j++];
		    for(int i3 = 0; i3 < 1; i3++)
			{
                for(int j2 = 0; j2 < 3; j2++)
	            	historyB[i3][j2] = saveBytesC[j++];
			}
        	historyPos = saveBytesC[j++];
        	buttonTimer = saveBytesC[j++];
        	levelIndex = saveBytesC[j++];
    		score = 0;
    		for(int k2 = 0; k2 < 4; k2++)
	        	score |= (saveBytesC[j++] & 0xff) << (8 * k2);
    		autoSolve = saveBytesC[j++] == 1;
    		boardLeft = 0;
    		for(int k2 = 0; k2 < 4; k2++)
	        	boardLeft |= (saveBytesC[j++] & 0xff) << (8 * k2);
    		boardTop = 0;
    		for(int k2 = 0; k2 < 4; k2++)
	        	boardTop |= (saveBytesC[j++] & 0xff) << (8 * k2);
        	animStart = saveBytesC[j++];
        	emptyPiles = saveBytesC[j++];
        	bonusCount = saveBytesC[j++];
    		for(int i3 = 0; i3 < 2; i3++)
            	bonusValues[i3] = saveBytesC[j++];
        	activePile = saveBytesC[j++];
            activePile2 = saveBytesC[j++];
        	currentCell = saveBytesC[j++];
        	heldCount = saveBytesC[j++];
        	for(int i5 = 0; i5 < heldCount; i5++)
                heldCards[i5] = saveBytesC[j++];
		}
	    if ((i & 8) != 0)
		{
	        try
			{
	            saveBytesD = recordStore.getRecord(3);
			}
	        catch(Exception e)
			{
			}
    		// Record 3 uses the record 2 layout; with bits 4 and 8 both set, j runs on past the
    		// record 2 data, as it does on the save side.
    		screenId = saveBytesD[j++];
    		selectedIndex2 = saveBytesD[j++];
    		combo = saveBytesD[j++];
            columnCount = (screenId == 12) ? 8 : 7;
        	for(int i3 = 0; i3 < columnCount; i3++)
    		{
	        	stackSizes[i3] = saveBytesD[j++];
	        	int j2;
	            for(j2 = 0; j2 < stackSizes[i3]; j2++)
            	{
                	tableauCards[i3][j2][1] = saveBytesD[j++];
                	tableauCards[i3][j2][0] = saveBytesD[j++];
    			}
                if (stackSizes[i3] == 0)
                    tableauCards[i3][j2][0] = 0;
			}
        	for(int i3 = 0; i3 < 4; i3++)
    		{
	        	pileSizes[i3] = saveBytesD[j++];
	        	int j2;
	            for(j2 = 0; j2 < pileSizes[i3]; j2++)
            	{
                	reserveCards[i3][j2][1] = saveBytesD[j++];
                	reserveCards[i3][j2][0] = saveBytesD[j++];
    			}
                if (pileSizes[i3] == 0)
                    reserveCards[i3][j2][0] = 0;
			}
        	cursorX = saveBytesD[j++];
        	wasteSize = saveBytesD[j++];
        	autoFlag = saveBytesD[j++];
        	for(int i3 = 0; i3 < wasteSize; i3++)
    		{
	        	deckCards[i3][1] = saveBytesD[j++];
        		deckCards[i3][0] = saveBytesD[j++];
        	}
	    	for(int i3 = 0; i3 < 4; i3++)
		    {
	    		foundationCards[i3][1] = saveBytesD[j++];
        		foundationCards[i3][0] = saveBytesD[j++];
		    }
        	hintIndex = saveBytesD[j++];
		    for(int i3 = 0; i3 < hintIndex; i3++)
        		dealOrderA[i3] = saveBytesD[j++];
		    for(int i3 = 0; i3 < 1; i3++)
			{
                for(int j2 = 0; j2 < 3; j2++)
	            	historyB[i3][j2] = saveBytesD[j++];
			}
        	historyPos = saveBytesD[j++];
        	buttonTimer = saveBytesD[j++];
        	levelIndex = saveBytesD[j++];
    		score = 0;
    		for(int k2 = 0; k2 < 4; k2++)
	        	score |= (saveBytesD[j++] & 0xff) << (8 * k2);
    		autoSolve = saveBytesD[j++] == 1;
    		boardLeft = 0;
    		for(int k2 = 0; k2 < 4; k2++)
	        	boardLeft |= (saveBytesD[j++] & 0xff) << (8 * k2);
    		boardTop = 0;
    		for(int k2 = 0; k2 < 4; k2++)
	        	boardTop |= (saveBytesD[j++] & 0xff) << (8 * k2);
        	animStart = saveBytesD[j++];
        	emptyPiles = saveBytesD[j++];
        	bonusCount = saveBytesD[j++];
    		for(int i3 = 0; i3 < 2; i3++)
            	bonusValues[i3] = saveBytesD[j++];
        	activePile = saveBytesD[j++];
            activePile2 = saveBytesD[j++];
        	currentCell = saveBytesD[j++];
        	heldCount = saveBytesD[j++];
        	for(int i5 = 0; i5 < heldCount; i5++)
                heldCards[i5] = saveBytesD[j++];
		}
	    if ((i & 2) != 0)
		{
    		// Record 4 is decoded from offset 0 regardless of the other bits.
    		j = 0;
	        try
			{
	            saveBytesB = recordStore.getRecord(4);
			}
	        catch(Exception e)
			{
			}
	    	for(int i4 = 0; i4 < bestScores.length; i4++)
			{
				bestScores[i4] = 0;
	        	for(int j3 = 0; j3 < 4; j3++)
		        	bestScores[i4] |= (saveBytesB[j++] & 0xff) << (8 * j3);
			}
	    	for(int i4 = 0; i4 < bestScores2.length; i4++)
			{
				bestScores2[i4] = 0;
	        	for(int j3 = 0; j3 < 4; j3++)
		        	bestScores2[i4] |= (saveBytesB[j++] & 0xff) << (8 * j3);
			}
	    	for(int i4 = 0; i4 < bestTimes.length; i4++)
			{
				bestTimes[i4] = 0;
	        	for(int j3 = 0; j3 < 4; j3++)
		        	bestTimes[i4] |= (saveBytesB[j++] & 0xff) << (8 * j3);
			}
		}
	    if ((i & 16) != 0)
		{
	        try
			{
	            saveBytesE = recordStore.getRecord(5);
			}
	        catch(Exception e)
			{
			}
            // Any stored value other than 1 turns sound off.
            soundEnabled = saveBytesE[0] == 1;
		}
    	// Applied after every load, so these two never keep the values just read from a slot.
    	buttonTimer = 0;
    	autoSolve = true;
	}
	
    /**
     * Auto-saves during play when screenId2 is 2, heldCount is 0, score has changed since the last
     * auto-save and frameCounter is a multiple of 30. It always writes the header together with
     * one game slot: record 2 when flags bit 0x08 is set, record 3 otherwise. Example:
     * frameCounter 90, score 250 against lastSavedScore 240, bit 0x08 set, gives saveRecords(5).
     */
    public static final void maybeAutoSave()
	{
		// check if we should save
		if (screenId2 == 2 && heldCount == 0 && lastSavedScore != score && frameCounter % 30 == 0)
		{
			// Set before the call, so if saveRecords returns early because autoMove is set, this
			// score still counts as saved.
			lastSavedScore = score;
			if ((flags & 0x08) != 0)
			{
				// Mask 4|1 writes the header first, so the slot data lands at offset 21 of record
				// 2.
				saveRecords(4 | 1);
				return;
			}
			saveRecords(8 | 1);
		}
	}
	
}
