/*
 * Holds the static state and helpers for a card game canvas: tableau piles, free cells, waste
 * cards, the held stack and the cursor cells that tap handling and hints read and change. Music
 * and effects run through one MMAPI Player per track id, loaded from resource files, while effects
 * are only queued on a task queue when option bit 0x10 is set. Drawing helpers paint outlined
 * text, buttons, tiled and gradient backgrounds and the hint box onto a shared back buffer. The
 * intro animation fills a table of band endpoints once and then redraws it tick by tick.
 */
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class GameCore extends GameCanvas implements Runnable {
	public static Image splashImage;
	public static int listTop = 0;
	public static boolean hintSuppressed;
	public static boolean forceNext;
	public static boolean dragging;
	public static byte defaultState;
	public static SpriteSheet fontNote;
	public static SpriteSheet arrowSprite2;
	public static SpriteSheet arrowSprite;
	public static String labels[];
	public static byte colorScheme;
	public static Image gameImage;
	public static Graphics backGraphics;
	/**
	 * One Player slot per track id 0 to 18; a slot stays filled while a track is only stopped, and
	 * becomes null once stopTrack fully releases it.
	 */
	private static Player[] musicPlayers = new Player[19];
	static InputStream[] musicStreams = new InputStream[19];
	private static TaskQueue taskQueue;
	/**
	 * Minus one means no track; stopTrack's full release resets it to that value.
	 */
	static int currentPlayer = -1;
	static long lastSoundTime = 0;
	static long lastTick = 0;
	public static int bobDirection;
	public static int bobOffset;
	public static int[] soundIds = {10, 11, 12, 9};
	public static byte gameMode;
	public static byte stateFlag;
	public static byte[] columnCounts;
	public static byte[][] freeCells;
	public static byte[][] wasteCards;
	/**
	 * Indexed [pile][position][field]: field 0 holds flag bits 0x01 and 0x02 tested by taps, and
	 * field 1 holds a rank in the low four bits with bit 0x10 compared as colour.
	 */
	public static byte[][][] tableau;
	public static byte boardLimit;
	public static byte[] heldCards;
	public static byte selectedCount;
	public static byte[] selectionSource;
	public static byte hintLevel;
	public static byte deckSize;
	/**
	 * shuffleDeck packs each entry as pile + position * 16, so the pile index must stay below 16
	 * to decode.
	 */
	public static int[] cursorSelection;
	public static byte[] hiddenCounts;
	public static Random random;
	public static byte phase;
	public static int frameCount;
	public static byte hintStage;
	public static byte heldCount;
	public static byte cursorCell;
	public static byte cursorRow3;
	public static byte hoverTarget;
	public static byte autoFlag;
	public static int moveCounter;
	public static int dragStartCell;
	public static byte optionFlags;
	public static byte subState = 0;
	public static long startTime;
	static long lastPlayTime = 0;
	static int posY;
	static int hitFlashTimer;
	static int menuScrollStart;
	static int idleCounter;
	static short[] curveTable = null;
	static boolean autoMoved = false;
	static int hintIndex = 0;
	static int hintTimer = 0;
	static int[] hintShownCounts = null;
	static int lastHintMove = 0;
	public static int introTicks = -1;

	static final int[] bandColors = {

			0x333300, 0x663300, 0xCC6600,
			0xFF6633, 0xFFFFFF, 0xFFFFFF,
			0xFFFFFF, 0xFFFFFF  
	};

	/**
	 * Eight bands of 20 rows with a left and right inset each, 320 ints, written by initBands and
	 * read pairwise in the same order by drawBands.
	 */
	static final int[] bandPoints = new int[(20 * 8) << 1];

	static int bandCount;

	/**
	 * Returns false only while track 1 is still playing, so nothing interrupts it; ids of 19 or
	 * more and any exception return true without starting anything.
	 */
	public static boolean playTrack(int trackId) {
		if (trackId >= 19) {
			return true;
		}
		try {

			if ((currentPlayer==1) && musicPlayers[currentPlayer].getState() == Player.STARTED) {
				return false; 
			}
			lastPlayTime = 0;
			// Replaying the same nonzero track only stops it and keeps the Player, so the cached
			// branch below restarts it; any other request fully closes the current one.
			if ((trackId == currentPlayer) && (trackId != 0)) {
				stopTrack(currentPlayer, false);	
			} else {
				stopTrack(currentPlayer, true);
			}						

			String fmt = null;
			String sFile = null;				
			switch(trackId) {					 

			// Tracks 8 and 11 load as WAV and all others as MIDI, so track 3 reads
			// "/Resources/3.mid".
			case 8: case 11:
				fmt = new String("audio/x-wav");
				sFile = new StringBuffer().append("/Resources/").append(trackId).append(".wav").toString();
				break;

			default:

				fmt = new String("audio/midi");
				sFile = new StringBuffer().append("/Resources/").append(trackId).append(".mid").toString();
			}

			musicStreams[trackId] = "a".getClass().getResourceAsStream(sFile);

			synchronized (musicPlayers) {

				if (musicPlayers[trackId] != null) {
					musicPlayers[trackId].start();
					// getDuration reports microseconds, or a negative value when unknown, and
					// lastSoundTime records the start in milliseconds.
					lastTick = musicPlayers[trackId].getDuration();
					lastSoundTime = System.currentTimeMillis();
					return true;
				}               

				// Follows the MMAPI order of create, realize, prefetch and then start; track 0
				// also has its volume set to 60 before starting.
				musicPlayers[trackId] = Manager.createPlayer(musicStreams[trackId], fmt);
				musicPlayers[trackId].realize();
				currentPlayer = trackId;


				musicPlayers[trackId].prefetch();

				if (trackId == 0) {

					VolumeControl vol = (VolumeControl) ((Controllable) musicPlayers[trackId]).getControl("VolumeControl");
					vol.setLevel(60);
				}
				musicPlayers[trackId].start();
				currentPlayer = trackId;
				lastTick = musicPlayers[trackId].getDuration();
				lastSoundTime = System.currentTimeMillis();
				return true;
			}
		} catch (Exception e) {
			return true;
		}
	}


	/**
	 * With bSilent false the player is only stopped and kept for reuse; if that stop throws,
	 * control falls through to the full release.
	 */
	public static void stopTrack(int trackId, boolean bSilent) {

		if (trackId > 30 || trackId < 0) {

			return;
		}

		if (!bSilent) {
			try {
				musicPlayers[trackId].stop();
				return;
			} catch (Exception ex) {
			}
		}

		try {
			// Full release stops, deallocates and closes the player and nulls its slot, so the
			// next playTrack builds a new Player.
			musicPlayers[trackId].stop();
			musicPlayers[trackId].deallocate();
			currentPlayer = -1;

			musicPlayers[trackId].close();
			musicPlayers[trackId] = null;
		} catch (Exception ex) {

		}
	}



	/**
	 * Effect 11 is dropped while track 12 is current, and ids from 19 up are never queued.
	 */
	public static void playEffect(int soundId) {

		if (currentPlayer == 12 && soundId == 11) return;	

		if ((optionFlags & 0x10) != 0 && soundId < 19) {
			taskQueue.enqueue(soundId);
		}
	}

	/**
	 * Multiplies x by itself n times, so power(3, 4) is 81; n of zero or less returns 1, and large
	 * results wrap around like int arithmetic.
	 */
	public static int power(int x, int n) { 
		int i; 
		int number = 1; 

		for (i = 0; i < n; ++i) 
			number *= x; 

		return(number); 
	} 

	/**
	 * Lists every card on piles 0 to boardLimit - 1, so pile 2 position 5 becomes 2 + 80 = 82,
	 * then applies 50 random swaps to the list. deckSize is a byte and must be nonzero, because
	 * the modulo needs a nonzero divisor.
	 */
	public static void shuffleDeck() {
		deckSize = 0;
		for (int i = 0; i < boardLimit; i++) {
			for (int j = 0; j < columnCounts[i]; j++) {

				cursorSelection[deckSize] = i + (j << 4);
				deckSize++;
			}
		}

		random = new Random();
		for (int x = 0; x < 50; x++) {
			byte b1 = (byte)Math.abs(random.nextInt() % deckSize);
			byte b2 = (byte)Math.abs(random.nextInt() % deckSize);
			int tmp;	
			tmp = cursorSelection[b1];		
			cursorSelection[b1] = cursorSelection[b2];
			cursorSelection[b2] = tmp;
		}
		random = null;	

	}

	public static void drawOutlinedText(String str, int x, int y) {
		// The label at index 14 is replaced by sprite part 6 and not drawn as text.
		if (str.equalsIgnoreCase(labels[14])) {			
			arrowSprite2.drawParts(backGraphics, 6, x + 6, y - 7, 0, 0, 0);
			return;
		}

		// Four copies in palette 0, shifted one pixel left, right, up and down, form an outline
		// under the palette 2 text drawn in the centre.
		fontNote.setPaletteIndex(0);
		fontNote.drawTextLine(backGraphics, str, x - 1, y, 0);
		fontNote.drawTextLine(backGraphics, str, x + 1, y, 0);
		fontNote.drawTextLine(backGraphics, str, x, y - 1, 0);
		fontNote.drawTextLine(backGraphics, str, x, y + 1, 0);

		fontNote.setPaletteIndex(2);
		fontNote.drawTextLine(backGraphics, str, x, y, 0);
		fontNote.setPaletteIndex(0);
	}

	public static void drawButton(Graphics gg, SpriteSheet sp, int pal, String str, int placex ,int placey, int radius, boolean processk) {
		// measureText sets SpriteSheet.maxLineWidth and frameHeight, which size the box as text
		// width + 21 by frame height + 11.
		sp.measureText(str);

		sp.setPaletteIndex(pal);	

		gg.setColor(0xFFFFE5);
		gg.fillRoundRect(placex, placey, SpriteSheet.maxLineWidth + 21, SpriteSheet.frameHeight + 11, 10, 10);


		gg.setColor(0);

		gg.drawRoundRect(placex , placey, SpriteSheet.maxLineWidth + 21, SpriteSheet.frameHeight + 11, 10, 10);	


		sp.drawText(gg, 
				str,
				placex + 12,
				placey + 8,
				0);

		// The arrow sits left of the box when processk is false and at its lower right otherwise;
		// radius only moves the left arrow vertically.
		if (!processk) {

			arrowSprite.drawParts(gg,0,placex - 11, placey + radius - 10, 0,0,0);
		} else {
			arrowSprite.drawParts(gg,1,placex + SpriteSheet.maxLineWidth - 2, placey + SpriteSheet.frameHeight + 20 - 9, 0,0,0);
		}
	}

	/**
	 * Moves bobOffset through 0,1,2,3,3,2,1,0,0,1 and so on, because overshooting either end
	 * clamps the value and reverses the direction.
	 */
	public static void updateBob() {
		if (bobDirection == 1) {
			bobOffset++;
			if (bobOffset > 3) {
				bobOffset = 3;
				bobDirection = 0;
			}
		} else {
			bobOffset--;
			if (bobOffset < 0) {
				bobOffset = 0;
				bobDirection = 1;
			}
		}   
	}

	public static void drawTiledImage(Graphics gg, int x1, int y1, int width, int height, int cellz) {
		// Loads the image on first use; if loading fails nothing is drawn, and the next call tries
		// again.
		if (splashImage == null) {
			try {
				splashImage = Image.createImage("/Resources/k.png");
			} catch (Exception ex) {

				return;
			}
		}

		int tileWidth = 102;
		int tileHeight = 22;

		// Tiles every 102 by 22 pixels inside a clip of the given rectangle, then resets the clip
		// to the full 176 by 220 screen.
		gg.setClip(x1, y1, width, height);
		for (int x = x1; x < x1 + width; x += tileWidth) {
			for (int y = y1; y < y1 + height; y += tileHeight) {
				gg.drawImage(splashImage, x, y, Graphics.LEFT | Graphics.TOP);
			}        
		}

		gg.setClip(0, 0, 176, 220);	
	}

	public static void moveSprite() {
		// Adds menuScrollStart and idleCounter as per-call steps to the position before drawing
		// card 48 there.
		posY += menuScrollStart;
		hitFlashTimer += idleCounter;
		drawCard((byte)48, posY, hitFlashTimer, false);
	}

	/**
	 * Reduces the angle to 0 to 359, so -30 becomes 330, and angles over 180 read the mirrored
	 * entry, so 330 reads index 30; curveTable needs 181 entries and must be set before the first
	 * call.
	 */
	static int sinDegrees(int aDegrees)
	{
		int dwSin = -1;

		aDegrees = aDegrees % 360;
		aDegrees = (aDegrees < 0) ? aDegrees + 360 : aDegrees;  

		if (aDegrees <= 180) {

			dwSin = curveTable[aDegrees];
		} else {        

			dwSin = curveTable[360 - aDegrees];
		}
		return dwSin;
	}

	static int cosDegrees(int aCos)
	{
		// Shifts by 90 degrees, so cosDegrees(0) returns sinDegrees(90).
		return sinDegrees(90 - aCos);
	}

	static void handleTap()
	{

		// Every branch first sets dragStartCell to 0 when option bit 4 is set and no drag start is
		// recorded.
		if(cursorCell == 72 && autoFlag == 1)
		{

			if((optionFlags & 4) != 0 && dragStartCell < 0)
			{
				dragStartCell = 0;
			}  

			// Because colorScheme must be 12, this holds when something is selected or the waste
			// card at hintLevel - 1 has rank 13; for example, hintLevel 2 with a king at index 1
			// goes to pickUpCard.
			if(colorScheme == 12 && (colorScheme != 12 || selectedCount != 0 || hintLevel != 0 && (wasteCards[hintLevel - 1][1] & 0xF) == 13))
			{
				if(hintLevel >= 1)
				{
					pickUpCard(cursorCell);
				}
			}
			else
			{	
				handleStockTap();
			}
		} 
		else if(cursorCell == 72 && autoFlag == 0)
		{

			if((optionFlags & 4) != 0 && dragStartCell < 0)
			{
				dragStartCell = 0;
			}

			if(colorScheme != 10)
			{
				if(colorScheme != 12)
				{
					if(heldCount > 0)   
						forceNext = true;

					handleSelect();
				}
				else
				{
					pickUpCard(cursorCell);
				}
			}
		}
		else if(cursorCell != -1)
		{
			if((optionFlags & 4) != 0 && dragStartCell < 0)
			{
				dragStartCell = 0;
			} 

			// In scheme 11, cells 74 to 77 map to freeCells 0 to 3; tapping one with flag bit 0x01
			// clear and an empty hand only shows the icon.
			if(colorScheme == 11 && heldCount == 0 && cursorCell >= 74 && cursorCell <= 77 && (freeCells[(cursorCell - 74)][0] & 0x01) == 0)
			{
				paintBonusIcon((byte)1);
				return;
			}

			// Read as: neither scheme 12 nor 10, or scheme 10 with a matchable waste card.
			if(colorScheme != 12 && colorScheme != 10 || colorScheme == 10 && isWasteMatchable())
			{
				// 目标列顶牌翻开且未锁定时，手中有牌则改为在两列之间移动
				if(cursorCell < boardLimit && columnCounts[cursorCell] > 0 && (tableau[cursorCell][columnCounts[cursorCell] - 1][0] & 0x02) == 0 && (tableau[cursorCell][columnCounts[cursorCell] - 1][0] & 0x01) != 0  &&  heldCount != 0 && defaultState != cursorCell)
				{
					// Swaps the cursor roles, so cursorCell takes the old cursorRow3 and
					// cursorRow3 takes hoverTarget, before updating the cursor.
					byte	calcPos = cursorRow3; 
					cursorRow3 = hoverTarget;
					cursorCell = calcPos;
					dragging = true;
					updateCursorPosition(hoverTarget);

					paintBonusIcon((byte)1);
					return;
				}
				// The same top-card test with an empty hand only flashes warning 53 and marks
				// autoMoved.
				if(cursorCell < boardLimit && columnCounts[cursorCell] > 0 && (tableau[cursorCell][columnCounts[cursorCell] - 1][0] & 0x02) == 0 && (tableau[cursorCell][columnCounts[cursorCell] - 1][0] & 0x01) != 0  &&  heldCount == 0 )
				{
					flashWarning((byte)53);

					autoMoved =  true;
					return;
				}
				if(heldCount > 0)   
					forceNext = true;
				// Remembered so that tapping this pile again skips the column-swap branch above.
				defaultState = cursorCell;
				handleSelect(); 
			}
			else if(colorScheme == 12)
			{
				pickUpCard(cursorCell);
			}
			else if(colorScheme == 10)
			{
				paintBonusIcon((byte)1);
			}
		}

	}

	static void drawGradientBar(int vex, int y, int width, int height)
	{
		// Each row blends from RGB 50,4,71 toward 110,74,156; with height 10, row 5 gets
		// 80,39,113.
		for(int y_1 = 0; y_1 < height; y_1++)
		{	
			backGraphics.setColor(50 + y_1 * 60 / height, 4 + y_1 * 70 / height, 71 + y_1 * 85 / height);
			backGraphics.drawLine(vex, y + y_1, vex + width, y + y_1);
		}
		backGraphics.setColor(156,189,231);
		backGraphics.drawRect(vex, y, width, height);	

	} 

	static void loadFont(Graphics gg) {
		Font.getFont(0, Font.STYLE_BOLD, Font.SIZE_SMALL);
	}

	/**
	 * Returns the pile itself when it has cards or the hand is not empty; otherwise it searches
	 * outward, left before right, at distances 1, 2 and so on. For example, if pile 3 is empty,
	 * pile 2 is empty and pile 4 has cards, it returns 4, and it returns b4 when every pile is
	 * empty.
	 */
	public static byte findNearestPile(byte b4)
	{
		int a8 = 1;
		if(columnCounts[b4] != 0 || heldCount != 0)
			return b4;
		for(;a8 < boardLimit;a8++)
			if(b4-a8 >= 0 && columnCounts[b4-a8] != 0)
				return (byte)(b4-a8);
			else
				if(b4+a8 < boardLimit && columnCounts[b4+a8] != 0)
					return (byte)(b4+a8);

		return b4;
	}

	/** 根据当前局面选出要显示的提示编号，无提示时为 -1 */
	static final void selectHint() {
		if (hintSuppressed) {
			hintIndex = -1;
			return;
		}
		if (colorScheme != 12 && colorScheme != 10) {
			if (hintStage == 3) {
				hintIndex = 0;
			}
			// Checks run in priority order and the first match sets hintIndex; if none match, the
			// final line clears it to -1.
			if (heldCount < 1 && hasAvailableMove(false)) {
				hintIndex = 1;
				return;
			}
			if (cursorRow3 < boardLimit && columnCounts[cursorRow3] > 1 && heldCount == 0) {
				int top = columnCounts[cursorRow3] - 1;
				int below = columnCounts[cursorRow3] - 2;
				if ((tableau[cursorRow3][top][0] & 2) != 0) {
					// Hint 2 needs the top card one rank below the card under it and of the other
					// colour, such as a 7 of colour 0 on an 8 with bit 0x10 set.
					if ((tableau[cursorRow3][top][1] & 0xF) == (tableau[cursorRow3][below][1] & 0xF) - 1
							&& (tableau[cursorRow3][top][1] & 0x10) != (tableau[cursorRow3][below][1] & 0x10)) {
						hintIndex = 2;
						return;
					}
				} else if (heldCount < 1) {
					hintIndex = 6;
					return;
				}
			}
			if (cursorRow3 < boardLimit && colorScheme != 12 && colorScheme != 10 && cursorCell >= 0 && cursorCell < boardLimit
					&& cursorCell == hoverTarget && columnCounts[cursorRow3] > 0 && heldCount > 0) {
				int top = columnCounts[cursorRow3] - 1;
				// The bottom held card must be one rank below the target top card and of the other
				// colour; hint 3 is used when the cursor is on hoverTarget, and hint 7 is used at
				// the later check when it is not.
				if ((heldCards[0] & 0xF) == (tableau[cursorRow3][top][1] & 0xF) - 1
						&& (heldCards[0] & 0x10) != (tableau[cursorRow3][top][1] & 0x10)) {
					hintIndex = 3;
					return;
				}
			}
			if (cursorRow3 < boardLimit && heldCount < 1 && hiddenCounts[cursorRow3] > 0) {
				hintIndex = 4;
				return;
			}
			if ((cursorRow3 < boardLimit || cursorRow3 == 72 && autoFlag == 0) && heldCount < 1) {
				hintIndex = 5;
				return;
			}
			if (cursorRow3 == 72 && autoFlag != 0) {
				hintIndex = 6;
				return;
			}
			if (cursorRow3 < boardLimit && colorScheme != 12 && colorScheme != 10 && cursorCell >= 0 && cursorCell < boardLimit
					&& cursorCell != hoverTarget && columnCounts[cursorRow3] > 0 && heldCount > 0) {
				int top = columnCounts[cursorRow3] - 1;
				if ((heldCards[0] & 0xF) == (tableau[cursorRow3][top][1] & 0xF) - 1
						&& (heldCards[0] & 0x10) != (tableau[cursorRow3][top][1] & 0x10)) {
					hintIndex = 7;
					return;
				}
			}
		} else if (colorScheme == 12) {
			if (cursorRow3 == 72 && autoFlag != 0 && hintLevel > 0) {
				hintIndex = 6;
				return;
			}
			if ((cursorRow3 < boardLimit || cursorRow3 == 72 && autoFlag == 0) && selectedCount != 0) {
				byte source = selectionSource[0];
				int sourceRank;
				if (source < boardLimit) {
					int top = columnCounts[source] - 1;
					sourceRank = tableau[source][top][1] & 0xF;
				} else {
					sourceRank = wasteCards[hintLevel][1] & 0xF;
				}
				int targetRank;
				if (cursorRow3 < boardLimit) {
					int top = columnCounts[cursorRow3] - 1;
					targetRank = tableau[cursorRow3][top][1] & 0xF;
				} else {
					targetRank = wasteCards[hintLevel][1] & 0xF;
				}
				// 两张牌点数之和为 13 时可以配对
				if (targetRank + sourceRank == 13) {
					hintIndex = 5;
					return;
				}
			}
			if ((cursorRow3 < boardLimit || cursorRow3 == 73) && selectedCount != 0) {
				hintIndex = 9;
				return;
			}
		} else if (colorScheme == 10) {
			if (cursorRow3 == 72 && autoFlag != 0 && hintLevel > 0) {
				hintIndex = 6;
				return;
			}
			if (cursorRow3 < boardLimit) {
				int top = columnCounts[cursorRow3] - 1;
				// Hint 8 fires when the waste rank is one above or below the pile top, so a waste
				// 5 matches a top card of 4 or 6.
				if (hintLevel > 0 && top >= 0 && ((wasteCards[hintLevel][1] & 0xF) == (tableau[cursorRow3][top][1] & 0xF) - 1
						|| (wasteCards[hintLevel][1] & 0xF) == (tableau[cursorRow3][top][1] & 0xF) + 1)) {
					hintIndex = 8;
					return;
				}
			}
		}
		hintIndex = -1;
	}

	/** 在屏幕右下角绘制提示框，同一提示最多显示 5 次 */
	static final void drawHint(Graphics graphics) {
		if (hintIndex == -1) {
			return;
		}
		if (hintShownCounts == null) {
			hintShownCounts = new int[10];
		}
		if (hintTimer == 16) {
			// Counts each showing once, on the tick when hintTimer equals 16, so after the sixth
			// count the hint stops drawing.
			hintShownCounts[hintIndex]++;
		}
		if (hintShownCounts[hintIndex] > 5) {
			return;
		}
		int maxWidth = 0;
		// measureText fills lineWidths, so they are cleared first to stop a longer earlier text
		// from widening the box.
		for (int line = 0; line < 5; line++) {
			SpriteSheet.lineWidths[line] = 0;
		}
		fontNote.measureText(labels[154 + hintIndex]);
		for (int line = 0; line < 5; line++) {
			if (maxWidth < SpriteSheet.lineWidths[line]) {
				maxWidth = SpriteSheet.lineWidths[line];
			}
		}
		graphics.setClip(0, 0, 176, 220);
		graphics.setColor(0xFFFFEF);
		// The box ends at x 170 for any width, and anchor 17 (HCENTER with TOP) centres the text
		// at 168 minus half the width.
		graphics.fillRect(166 - maxWidth, 179, maxWidth + 4, 17);
		graphics.setColor(0);
		graphics.drawRect(166 - maxWidth, 179, maxWidth + 4, 17);
		fontNote.drawTextLine(graphics, labels[154 + hintIndex].toUpperCase(), 168 - (maxWidth >> 1), 182, 17);
	}

	static final void checkIdleHint() {
		// Fires at most once per new moveCounter value, tested only on every 30th frame; hint 5 is
		// used when option bit 8 is set and hint 9 otherwise.
		if (gameMode == 2 && heldCount == 0 && lastHintMove != moveCounter && frameCount % 30 == 0) {
			lastHintMove = moveCounter;
			if ((optionFlags & 8) != 0) {
				triggerHint((byte) 5);
			} else {
				triggerHint((byte) 9);
			}
		}
	}

	/** 生成片头横条动画的端点 */
	void initBands() {
		int index = 0;
		bandCount = 0;
		for (int band = 0; band < 8; band++) {
			for (int row = 0; row < 20; row++) {
				// The inset grows with the squared distance from row 10; for band 2, row 4 gives
				// 36 + 40 plus a random 0 to 49, so the middle rows draw the longest lines.
				int distance = row - 10;
				if (distance < 0) {
					distance = -distance;
				}
				int curve = distance * distance;
				random = new Random(System.currentTimeMillis());
				bandPoints[index++] = Math.abs(random.nextInt() % 50) + band * 20 + curve;
				bandPoints[index++] = Math.abs(random.nextInt() % 50) + band * 20 + curve;
				random = null;
			}
		}
	}

	void drawBands(int bands, int shift, Graphics graphics) {
		int index = 0;
		for (int band = 0; band < bands; band++) {
			graphics.setColor(bandColors[band]);
			for (int row = 0; row < 20; row++) {
				// A larger shift pulls both ends outward; rows whose ends cross are skipped, and
				// lines fall on y 102 to 121.
				int left = bandPoints[index++] - shift * 10;
				int right = 176 - bandPoints[index++] + shift * 10;
				if (left < right) {
					graphics.drawLine(left, 102 + row, right, 102 + row);
				}
			}
		}
	}

	void drawIntro(Graphics graphics) {
		// Tick 10 clears the screen and builds the bands; ticks 11 to 14 draw 2, 4, 6 and 8 bands
		// with shifts 7, 5, 3 and 1, and ticks 15 to 18 draw the same band counts with shifts 2,
		// 4, 6 and 8.
		if (introTicks == 10) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 220);
		}
		if (introTicks == 10) {
			initBands();
		}
		if (introTicks >= 11 && introTicks <= 19) {
			graphics.setColor(0);
			graphics.fillRect(0, 90, 176, 40);
		}
		if (introTicks >= 11 && introTicks <= 14) {
			int bands = (introTicks - 10) * 2;
			drawBands(bands, 9 - bands, graphics);
		}
		if (introTicks >= 15 && introTicks <= 18) {
			int bands = (introTicks - 14) * 2;
			drawBands(bands, bands, graphics);
		}
		// From tick 19 the band strip gives way to gameImage, centred horizontally at y 92.
		if (introTicks >= 19) {
			graphics.drawImage(gameImage, (176 - gameImage.getWidth()) / 2, 92, 0);
		}
	}

	static final void drawListHighlight(Graphics graphics, int x, int y, int rowHeight, int index) {
		graphics.setColor(9, 9, 51);
		// A 94-pixel bar centred on x, offset by rows below listTop; for index 5, listTop 3 and
		// rowHeight 14 it starts at y + 25.
		graphics.fillRect(x - 47, y + (index - listTop) * rowHeight - 3, 94, 13);
	}
}
