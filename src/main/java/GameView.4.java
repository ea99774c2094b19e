/*
 * Deals a 52-card opening layout and draws parts of a 176×208 card-game screen, all through static
 * state. Each processStep call deals at most one card by asking pickRandomSlot for an undealt
 * card, which it reads from the cardUnshuffled flags, the cardsRemaining count and random. The
 * card goes into columns, or into cells on the last dealing step, before drawGame runs and
 * frameCounter2 goes down by one. random, cardUnshuffled and cardsRemaining must be ready before
 * the first dealing call, because the step at 12 sets random to null. The drawing methods all
 * paint through screenGraphics with text from labels and bodyFont.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas implements Runnable {
	public static int counter = 0;
	public static boolean paused = true, paused2 = false;
	public static byte menuState = 2;
	public static boolean gameRunning;
	public static byte menuItem;
	public static boolean animating2;
	public static Pile bodyFont;
	public static Pile casinoBkgSprite;
	public static Pile alertPanel;
	public static String[] labels;
	public static Image[] arrowImages = { null, null, null, null };
	public static Graphics screenGraphics;
	public static int adIndex = 0;
	public static int adTimer = 0;
	/**
	 * Read at indices returned by pickRandomSlot, 0 to 51.
	 */
	public static byte[] shuffledDeck;
	public static byte[] extraBytesHL4;
	/**
	 * One flag per card, true while undealt; pickRandomSlot needs exactly cardsRemaining of them
	 * to be true.
	 */
	public static boolean[] cardUnshuffled;
	public static byte[][] cells;
	public static byte[][][] columns;
	public static Random random;
	public static byte cardsRemaining;
	public static int gameMode;
	public static int frameCounter2;
	public static byte tempByte2;
	public static byte extraBytesHL3;
	public static long currentTime;
	public static byte y_adjust_cards;
	public static boolean blinkUp;
	public static boolean flipped;
	private static long lastKeyTime;
	public static int changeGameCounter2, oldColorIndex, newColorIndex, colIndex3;

	// Deals one card of the opening layout per call, counting frameCounter2 down.
	public static final void processStep() {
		switch (frameCounter2) {
			case 12:
				// All 28 column cards are dealt by now, so these 24 cells use up the remaining 24
				// of the 52 cards; cell 0 gets state byte 1 and the rest get 3.
				cells[0][1] = shuffledDeck[pickRandomSlot()];
				cells[0][0] = 1;
				for (int i = 1; i < 24; i++) {
					cells[i][1] = shuffledDeck[pickRandomSlot()];
					cells[i][0] = 3;
				}
				// No random number is needed after this step, so any later pickRandomSlot call
				// would fail here.
				random = null;
				tempByte2 = 72;
				break;

			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
				// Bands of 7, 6, 5, 4, 3, 2 and 1 steps each deal 28 cards in total; within a
				// band, the row is frameCounter2 minus the band's first case, and the column is
				// gameMode minus frameCounter2 minus an offset; at 39, for example, the row is 1
				// and the column is gameMode − 40.
				columns[gameMode - frameCounter2
						- 21][frameCounter2 - 13][0] = 3;
				columns[gameMode - frameCounter2
						- 21][frameCounter2 - 13][1] = shuffledDeck[pickRandomSlot()];
				// Keeps the count of cards in that column, which tempByte2 also names, in step
				// with the rows just filled.
				extraBytesHL4[gameMode - frameCounter2 - 21]++;
				tempByte2 = (byte) (gameMode - frameCounter2 - 21);
				animating2 = true;
				break;

			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
				columns[gameMode - frameCounter2
						- 15][frameCounter2 - 20][0] = 3;
				columns[gameMode - frameCounter2
						- 15][frameCounter2 - 20][1] = shuffledDeck[pickRandomSlot()];
				extraBytesHL4[gameMode - frameCounter2 - 15]++;
				tempByte2 = (byte) (gameMode - frameCounter2 - 15);
				animating2 = true;
				break;

			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
				columns[gameMode - frameCounter2
						- 10][frameCounter2 - 26][0] = 3;
				columns[gameMode - frameCounter2
						- 10][frameCounter2 - 26][1] = shuffledDeck[pickRandomSlot()];
				extraBytesHL4[gameMode - frameCounter2 - 10]++;
				tempByte2 = (byte) (gameMode - frameCounter2 - 10);
				animating2 = true;
				break;

			case 31:
			case 32:
			case 33:
			case 34:
				columns[gameMode - frameCounter2
						- 6][frameCounter2 - 31][0] = 3;
				columns[gameMode - frameCounter2
						- 6][frameCounter2 - 31][1] = shuffledDeck[pickRandomSlot()];
				extraBytesHL4[gameMode - frameCounter2 - 6]++;
				tempByte2 = (byte) (gameMode - frameCounter2 - 6);
				animating2 = true;
				break;

			case 35:
			case 36:
			case 37:
				columns[gameMode - frameCounter2
						- 3][frameCounter2 - 35][0] = 3;
				columns[gameMode - frameCounter2
						- 3][frameCounter2 - 35][1] = shuffledDeck[pickRandomSlot()];
				extraBytesHL4[gameMode - frameCounter2 - 3]++;
				tempByte2 = (byte) (gameMode - frameCounter2 - 3);
				animating2 = true;
				break;

			case 38:
			case 39:
				columns[gameMode - frameCounter2
						- 1][frameCounter2 - 38][0] = 3;
				columns[gameMode - frameCounter2
						- 1][frameCounter2 - 38][1] = shuffledDeck[pickRandomSlot()];
				extraBytesHL4[gameMode - frameCounter2 - 1]++;
				tempByte2 = (byte) (gameMode - frameCounter2 - 1);
				animating2 = true;
				break;

			case 40:
				// This is the first dealing step, so the board is reset before column 0 gets its
				// first card.
				resetBoard();
				columns[0][0][0] = 3;
				columns[0][0][1] = shuffledDeck[pickRandomSlot()];
				extraBytesHL4[0]++;
				tempByte2 = 0;
				extraBytesHL3 = 0;
				animating2 = true;
				break;

			// Steps outside 12 to 40 deal nothing but still refresh and count down.
			default:
				break;
		}

		drawGame();

		frameCounter2--;
	}

	// Blends sourceImage with a region of destinationImage and draws the result at (x, y).
	private static final void blendImage(Graphics g, int x, int y, int srcX, int srcY,
			int transparency, Image sourceImage, Image destinationImage)
	{
		int  w				= sourceImage.getWidth(),
			 h				= sourceImage.getHeight(),
			 blendBlock[]	= new int[ w * h ],
			 srcBlock[] 	= new int[ w * h ];

		// The destination region at (srcX, srcY) must be at least w by h, the size of the source
		// image.
		destinationImage.getRGB( srcBlock, 0, w, srcX, srcY, w, h );
		sourceImage.getRGB( blendBlock, 0, w, 0, 0, w, h );

		// transparency weights the destination and 255 − transparency weights the source; with
		// destination red 200, source red 100 and transparency 128, the result is (25600 + 12700)
		// / 255 = 150.
		for( int px = 0 ; px < w ; px++ )
			for( int py = 0 ; py < h ; py++ )
				srcBlock[ px + py * w ] = packRgb(	( redOf(   srcBlock[ px + py * w ] ) * transparency +
													  redOf( blendBlock[ px + py * w ] ) * ( 255 - transparency ) ) / 255,
													( greenOf( srcBlock[ px + py * w ] ) * transparency +
													  greenOf( blendBlock[ px + py * w ] ) * ( 255 - transparency ) ) / 255,
													( blueOf(  srcBlock[ px + py * w ] ) * transparency +
													  blueOf( blendBlock[ px + py * w ] ) * ( 255 - transparency ) ) / 255 );
		// The packed pixels carry a zero alpha byte, and processAlpha is false, so they are drawn
		// as opaque.
		g.drawRGB( srcBlock, 0, w, x, y, w, h, false );
	}

	public static final int packRgb(int red, int green, int blue) {
		// The masks keep each channel inside its own byte, so 256 becomes 0 instead of spilling
		// into the next channel.
		red &= 255;
		green &= 255;
		blue &= 255;

		return ((red << 16) | (green << 8) | (blue << 0));
	}

	public static final int redOf(int RGB) {
		return ((RGB >> 16) & 255);
	}

	public static final int greenOf(int RGB) {
		return ((RGB >> 8) & 255);
	}

	public static final int blueOf(int RGB) {
		return (RGB & 255);
	}

	/**
	 * The fill starts at the origin and is limited by whatever clip g has.
	 */
	private static final void fillArea(Graphics g, int w, int h, int color) {
		g.setColor(color);
		g.fillRect(0, 0, w, h);
	}

	// Vertical blue gradient, mirrored from the top and bottom edges.
	private final void drawBackground()
	{
		screenGraphics.setClip( 0, 0, 176, 208 );

		// The blue level runs from 0 at the outer rows to 255 at row 104, the middle row, which
		// both lines draw at y = 104.
		for( int y = 0 ; y <= 104 ; y++ )
		{
			screenGraphics.setColor( 0, 0, ( y * 255 / 104 ) & 255 );
			screenGraphics.drawLine( 0, y,			176, y );
			screenGraphics.drawLine( 0, 208 - y,	176, 208 - y );
		}
	}

	private final void drawArrows()
	{
		boolean showArrows;
		// Arrows change only within 300 time units of lastKeyTime; in that window, flipped decides
		// whether image 2 or 0 is drawn on the right and image 1 or 3 on the left.
		if( showArrows = ( currentTime - lastKeyTime < 300 ) )
		{
			if( flipped )
			{
				screenGraphics.drawImage( arrowImages[ 2 ], 155 + ( y_adjust_cards >> 1 ), 90, 20 );
				screenGraphics.drawImage( arrowImages[ 1 ], ( 13 - y_adjust_cards ) >> 1, 90, 20 );
				return;
			}
			screenGraphics.drawImage( arrowImages[ 0 ], 155 + ( y_adjust_cards >> 1 ), 90, 20 );
			screenGraphics.drawImage( arrowImages[ 3 ], ( 13 - y_adjust_cards ) >> 1, 90, 20 );
			return;
		}

		// Outside the window, images 0 and 1 are drawn; the right x shifts by half of
		// y_adjust_cards.
		screenGraphics.drawImage( arrowImages[ 0 ], 155 + ( y_adjust_cards >> 1 ), 90, 20 );
		screenGraphics.drawImage( arrowImages[ 1 ], ( 13 - y_adjust_cards ) >> 1, 90, 20 );
	}

	private final void drawMenuButton()
	{
		screenGraphics.setClip( 0, 0, 176, 208 );
		screenGraphics.setColor( 0x00FF0000 );

		// Both boxes are centred on x = 88, the middle of the 176-pixel width: 55 + 66 / 2 and 44
		// + 92 / 2.
		if( adIndex != 3 )
		{
			screenGraphics.fillRect( 55, 88, 66, 28 );
			bodyFont.drawString( screenGraphics, labels[ 152 ].toUpperCase(), 88, 102, 3 );
			return;
		}
		screenGraphics.fillRect( 44, 133, 92, 15 );
		bodyFont.drawString( screenGraphics, labels[ 153 ].toUpperCase(), 88, 140, 3 );
	}

	private final void drawMessage()
	{
		screenGraphics.setClip( 0, 0, 176, 208 );

		// Index 3 shows labels[154] in the middle of the screen; the other indices choose
		// labels[155 + index] near the bottom.
		int string_index = blinkUp ? adTimer : adIndex;

		if( string_index != 3 )
		{
			bodyFont.style = 0;

			// Text containing a line break is drawn higher
			if( (labels[ 155 + string_index ].indexOf( 10 ) ) != -1 )
			{
				bodyFont.drawString( screenGraphics, labels[ 155 + string_index ].toUpperCase(), 88, 192, 3 );
				return;
			}
			bodyFont.drawString( screenGraphics, labels[ 155 + string_index ].toUpperCase(), 88, 186, 3 );
			return;
		}
		bodyFont.drawString( screenGraphics, labels[ 154 ].toUpperCase(), 88, 102, 3 );
	}

	// Picks a random card that has not been dealt yet and marks it as dealt.
	public static final int pickRandomSlot() {
		// With no cards left, the modulo divides by zero and throws ArithmeticException; otherwise
		// i is how many undealt cards to skip.
		int i = Math.abs(random.nextInt()) % cardsRemaining;

		for (int card = 0; card < 52; card++)
			if (cardUnshuffled[card] && (--i < 0)) {
				cardUnshuffled[card] = false;
				cardsRemaining--;
				return card;
			}

		return -1;
	}
}
