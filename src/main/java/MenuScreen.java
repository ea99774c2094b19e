/*
 * Shows a full-screen menu of application links whose text, font, icons and list entries come from
 * the resource "/dataIGP" and whose targets come from MIDlet application properties. loadMenu
 * reads the file index and builds the item list, and open resets the menu state. Each handleKey
 * call during loading then runs one loadStep, until the menu switches to interactive state 1.
 * paintMenu draws whichever state is current. Every member is static, so the readers share the
 * readPos cursor and the menu methods share one set of state fields.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MenuScreen {

	// IGP data file
	public static String dataPath;
	/**
	 * Number of offsets in the file header; entries with a readable size number one fewer.
	 */
	public static int entryCount;
	/**
	 * Start of each entry, counted from the first byte after the header.
	 */
	public static int[] entryOffsets;
	/**
	 * Filled only when loadDataFile is asked to extract; otherwise readEntry reopens the resource
	 * for each call.
	 */
	public static byte[][] entryData;
	/**
	 * Shared cursor for readUint16, readByte and readImage; loadStep sets it to 0 at the start of
	 * every step.
	 */
	public static int readPos;

	// text
	private static byte[][] glyphTable;
	/**
	 * Tallest glyph height in the glyph table, used as the height of one text line.
	 */
	private static int lineHeight;
	private static Image[] fontImages;
	public static int fontPage;
	public static int[] lineWidths;
	public static int textBlockHeight;
	public static int maxLineWidth;
	public static int charSpacing = -1;
	public static int lineSpacing = -1;
	/**
	 * When set, the next drawText only measures the text and then clears the flag, so a null
	 * Graphics is accepted.
	 */
	public static boolean skipNextDraw;
	public static byte[] textData;
	/**
	 * End offset of each text item in textData; item n runs from the previous end to this one,
	 * less one trailing byte.
	 */
	public static short[] textOffsets;

	// menu state
	public static int animFrame;
	public static boolean arrowLeftActive;
	public static boolean arrowRightActive;
	public static String selectedUrl = null;
	public static boolean hasItems;
	/**
	 * 0 while loading, 1 while the menu is interactive, 3 once exit was asked for and resources
	 * are to be freed.
	 */
	public static int state;
	public static int currentItem;
	public static int selectedIndex;
	public static int loadProgress;
	public static int loadTotal;
	public static int itemCount;
	/**
	 * Ids 0..6 of the items that are shown, in menu order; selectedIndex indexes this array.
	 */
	public static int[] itemIds;
	public static Image[] commonImages;
	public static Image[] itemIcons;
	public static Image[][] subImages;
	public static String[][] subUrls;
	/**
	 * Key position (0..3) in the property group for each kept sub link, so images and texts follow
	 * the key and not the compacted row.
	 */
	public static int[][] subIndices;
	public static int firstSubCount;
	public static int secondSubCount;
	public static int subGroup;
	public static int subGroupCount;
	/**
	 * First text item for sub rows: row text is this offset plus the key position.
	 */
	public static int subItemOffset;
	/**
	 * Set by paintMenu, so the down-key scroll check uses the value from the last paint.
	 */
	public static int visibleRows;
	public static int scrollOffset;
	public static int cursorRow;
	public static String[] urls;
	public static boolean hasUrl;
	public static boolean hasAction;
	public static boolean isSubMenu;
	public static int labelIndex;
	public static int boxWidth;
	public static int boxHeight;
	public static int boxX;
	public static int boxY;
	public static String title;

	// helpers

	public static final void fillGradientRect(Graphics g, int x, int y, int w, int h, int colorTop, int colorBottom) {
		// Channels are split without a mask on red, which assumes 24-bit colours.
		int r1 = colorTop >> 16;
		int g1 = colorTop >> 8 & 0xFF;
		int b1 = colorTop & 0xFF;
		int r2 = colorBottom >> 16;
		int g2 = colorBottom >> 8 & 0xFF;
		int b2 = colorBottom & 0xFF;

		// Clamps the rectangle to the 176x205 area the class always clips to.
		if (y + h > 205) {
			h = 205 - y;
		}
		if (x + w > 176) {
			w = 176 - x;
		}

		int step_r = r2 - r1;
		int step_g = g2 - g1;
		int step_b = b2 - b1;
		int red = r1;
		int green = g1;
		int blue = b1;
		int cc = 0;
		// blends towards the bottom colour down to line 102, then back towards the top colour
		for (int j = y; j < y + h; ++j) {
			if (j < 102) {
				cc = j;
			} else if (j == 102) {
				red = r2;
				green = g2;
				blue = b2;
				cc = 0;
			} else {
				cc = 102 - j;
			}

			g.setColor(red + step_r * cc / 102, green + step_g * cc / 102, blue + step_b * cc / 102);
			g.drawLine(x, j, x + w, j);
		}
	}

	/**
	 * Draws a white 6-pixel-high frame centred across the 176-pixel width and fills it in red in
	 * proportion to val/total.
	 */
	public static final void drawProgressBar(Graphics g, int y, int w, int val, int total) {
		if (val > total) {
			val = total;
		}
		int x = (176 - w) / 2;
		g.setColor(0xFFFFFF);
		g.drawRect(x, y, w, 6);
		// The inner fill spans w-4 pixels plus one; for w=132, val=6 and total=12, that is
		// 128*6/12+1 = 65 pixels.
		int p = (w - 2 - 2) * val / total + 1;
		g.setColor(0xFF0000);
		g.fillRect(x + 1 + 1, y + 1 + 1, p, 3);
	}

	/**
	 * Reads the file header and can also load every entry's bytes into memory; any exception
	 * returns false, and the stored path is kept for later reads in readEntry.
	 */
	public static final boolean loadDataFile(String path, boolean extractData) {
		clearData();
		dataPath = path;
		try {
			System.gc();
			InputStream fileIn = "a".getClass().getResourceAsStream(path);
			System.gc();
			// The header is a little-endian 16-bit count, followed by that many little-endian
			// 32-bit offsets.
			entryCount = fileIn.read() & 0xff;
			entryCount += (fileIn.read() & 0xff) << 8;
			entryOffsets = new int[entryCount];
			for (int i = 0; i < entryCount; i++) {

				entryOffsets[i] = fileIn.read() & 0xff;
				entryOffsets[i] += (fileIn.read() & 0xff) << 8;
				entryOffsets[i] += (fileIn.read() & 0xff) << 16;
				entryOffsets[i] += (fileIn.read() & 0xff) << 24;
			}
			if (extractData) {
				entryData = new byte[entryCount][];
				// The last offset only marks where the previous entry ends, so it gets no data
				// array of its own.
				for (int i = 0; i < entryCount - 1; i++) {
					int size;
					if ((size = entryOffsets[i + 1] - entryOffsets[i]) > 0) {
						entryData[i] = new byte[size];
						int got = 0;
						while (got < size) {
							int r = fileIn.read(entryData[i], got, size - got);
							// A short or failed read ends the copy for this entry and leaves the
							// rest of the array zero.
							if (r <= 0) {
								break;
							}
							got += r;
						}
					}
				}
			}
			fileIn.close();
			System.gc();
			return true;
		} catch (Exception ex) {
		}
		return false;
	}

	public static final void clearData() {
		dataPath = null;
		entryOffsets = null;
		entryData = null;
		entryCount = 0;
		System.gc();
	}

	/**
	 * Returns entry bytes from memory (shared, or as a copy when copy is true), or else from a
	 * fresh stream; an out-of-range index, the final offset or an empty entry give null.
	 */
	public static final byte[] readEntry(int index, boolean copy) {
		if (index < 0 || index >= entryCount - 1)
			return null;
		int entryLen;
		if ((entryLen = entryOffsets[index + 1] - entryOffsets[index]) == 0)
			return null;
		if (entryData != null) {
			if (copy) {
				byte[] b = new byte[entryLen];
				System.arraycopy(entryData[index], 0, b, 0, entryLen);
				return b;
			}
			return entryData[index];
		}
		byte[] b = null;
		try {
			InputStream in = null;
			in = "a".getClass().getResourceAsStream(dataPath);
			// Skips the 2-byte count and the 4-byte offsets to land on the entry; for 10 entries
			// and offset 300 that is 2+40+300 = 342 bytes.
			in.skip(2 + 4 * entryCount + entryOffsets[index]);
			b = new byte[entryLen];
			in.read(b);
			in.close();
		} catch (Exception ex) {
		}
		System.gc();
		return b;
	}

	/**
	 * Little-endian: bytes 0x34, 0x12 give 0x1234; readPos advances by 2.
	 */
	public static final int readUint16(byte[] b) {
		return (b[readPos++] & 0xff) + ((b[readPos++] & 0xff) << 8);
	}

	public static final byte readByte(byte[] b) {
		return (byte) (b[readPos++] & 0xff);
	}

	/**
	 * An image is stored as a 16-bit length followed by that many encoded image bytes.
	 */
	public static final Image readImage(byte[] b) {
		int l = readUint16(b);
		Image img = Image.createImage(b, readPos, l);
		readPos += l;
		return img;
	}

	// replaces one palette entry of the PNG in place, fixes the PLTE chunk CRC and decodes it
	private static final Image buildPngImage(byte[] b, int off, int len, int indexedColor, int newColor) {
		int j = 0;
		// Looks for the bytes that spell the PLTE chunk type; j holds that position, and the chunk
		// length sits in the 4 bytes before it.
		for (int u = off; j == 0 && u < off + len; ++u) {
			if ((b[u] & 255) == 80 && (b[u + 1] & 255) == 76 && (b[u + 2] & 255) == 84 && (b[u + 3] & 255) == 69)
				j = u;
		}
		// Big-endian chunk data length, which is three bytes per palette entry.
		int imgSize = ((b[j - 4] << 24) & 0xFF000000) + ((b[j - 3] << 16) & 0x00FF0000) + ((b[j - 2] << 8) & 0x0000FF00) + ((b[j - 1] << 0) & 0x000000FF);
		b[j + 4 + 3 * indexedColor] = (byte) ((newColor & 0xFF0000) >> 16);
		b[j + 4 + 3 * indexedColor + 1] = (byte) ((newColor & 0x00FF00) >> 8);
		b[j + 4 + 3 * indexedColor + 2] = (byte) (newColor & 0x0000FF);
		// The PNG chunk CRC covers the 4 type bytes plus the data, hence imgSize + 4 bytes copied
		// from the type onwards.
		byte[] b2 = new byte[imgSize + 4];
		System.arraycopy(b, j, b2, 0, imgSize + 4);
		long[] crcTable = new long[256];
		for (int n = 0; n < 256; ++n) {
			long c = n;
			for (int k = 0; k < 8; ++k)
				if ((c & 1L) == 1L) {
					c = 0xEDB88320L ^ c >> 1;
				} else {
					c >>= 1;
				}
			crcTable[n] = c;
		}
		long crc = 0xFFFFFFFFL;
		for (int n = 0; n < b2.length; ++n) {
			crc = crcTable[(int) (crc ^ b2[n]) & 0xFF] ^ crc >> 8;
		}
		crc ^= 0xFFFFFFFFL;
		// Writes the new CRC-32 big-endian right after the chunk data, so the decoder accepts the
		// edited palette.
		b[j + 4 + imgSize] = (byte) ((crc & 0xFF000000) >> 24);
		b[j + 4 + imgSize + 1] = (byte) ((crc & 0x00FF0000) >> 16);
		b[j + 4 + imgSize + 2] = (byte) ((crc & 0x0000FF00) >> 8);
		b[j + 4 + imgSize + 3] = (byte) ((crc & 0x000000FF) >> 0);
		System.gc();
		return Image.createImage(b, off, len);
	}

	/**
	 * Looks up a text item's span and draws it; item 0 starts at offset 0.
	 */
	public static final void drawTextItem(int item, Graphics g, int x, int y, int hAnchor) {
		int start = (item == 0) ? 0 : (textOffsets[item - 1] & 0xffff);
		int len;
		// The span length drops the item's final byte; offsets 5 then 12 give item 1 a start of 5
		// and a length of 6, and a one-byte item draws nothing.
		if ((len = (textOffsets[item] & 0xffff) - start - 1) == 0) {
			return;
		}
		drawText(textData, start, len, g, x, y, hAnchor);
	}

	/**
	 * First pass measures up to 6 lines into lineWidths, which must hold 6 ints (see
	 * open). It drops the trailing charSpacing per line, so a 3-glyph line of width 5 with spacing
	 * -1 is 5+5+5-2 = 13. Byte 0 is followed by a font page byte. Byte 1 has no width.
	 */
	public static final void drawText(byte[] text, int start, int len, Graphics g, int x, int y, int hAnchor) {
		// Requires open to have run first, since lineWidths is allocated there.
		lineWidths[0] = 0;
		maxLineWidth = 0;
		int line = 0;
		for (int i = start; i < start + len; ++i) {
			int ch;
			// Only the first five newlines split lines; any later newline falls through and is
			// measured as a glyph.
			if ((ch = text[i] & 255) == 10 && line < 5) {
				lineWidths[line] -= charSpacing;
				if (lineWidths[line] > maxLineWidth) {
					maxLineWidth = lineWidths[line];
				}
				lineWidths[++line] = 0;
			} else if (ch == 0 || ch == 1) {
				// font page switch bytes have no width
			} else {
				lineWidths[line] += glyphTable[ch][2] + charSpacing;
			}
		}
		lineWidths[line] -= charSpacing;
		if (lineWidths[line] > maxLineWidth) {
			maxLineWidth = lineWidths[line];
		}

		// With 2 lines, lineHeight 10 and lineSpacing -1, the block is 2*10 + 1*(-1) = 19 pixels
		// high.
		textBlockHeight = (line + 1) * lineHeight + line * lineSpacing;

		if (skipNextDraw) {
			skipNextDraw = false;
			return;
		}

		int posY = y + line * lineSpacing / 2;

		int k = 0;

		// Anchor bits follow the MIDP Graphics constants: 0x20 BOTTOM and 0x2 VCENTER shift the
		// block vertically, 8 RIGHT and 1 HCENTER shift each line.
		if ((hAnchor & 0x20) != 0) {
			posY -= textBlockHeight;
		} else if ((hAnchor & 0x2) != 0) {
			posY -= textBlockHeight >> 1;
		}

		{
			int posX = x;
			for (int i = start, lineStart = 1; i < start + len; ++i) {
				int ch = text[i] & 255;
				if (lineStart != 0) {
					posX = x;
					if ((hAnchor & 8) != 0) {
						posX -= lineWidths[k];
					} else if ((hAnchor & 1) != 0) {
						posX -= lineWidths[k] >> 1;
					}
					lineStart = 0;
				}
				if (ch == 10 && k < 5) {
					posY += lineHeight + lineSpacing;
					++k;
					lineStart = 1;
				} else if (ch == 0) {
					// Consumes the next byte as the font page: 0 is the plain font image, and 1 is
					// the copy whose palette entry 1 was made red.
					++i;
					fontPage = text[i] & 255;
				} else {
					g.setClip(posX, posY, glyphTable[ch][2], glyphTable[ch][3]);
					g.drawRegion(fontImages[fontPage], glyphTable[ch][0], glyphTable[ch][1], glyphTable[ch][2], glyphTable[ch][3], 0, posX, posY, 20);
					posX += glyphTable[ch][2] + charSpacing;
				}
			}
		}

		// reset viewport
		g.setClip(0, 0, 176, 205);
		// The page switch lasts only for this call.
		fontPage = 0;
	}

	/**
	 * Must run before open, because open reads itemIds[0]; loadTotal 12 makes the loader run steps
	 * 0 through 12.
	 */
	public static final void loadMenu() {
		hasItems = loadDataFile("/dataIGP", false);
		if (hasItems) {
			loadAppUrls();
		}
		loadTotal = 12;
	}

	/**
	 * Builds itemIds and urls for the seven ids: ids 0, 1, 2, 5 and 6 each take one single key in
	 * order, while ids 3 and 4 each take a group of four keys.
	 */
	private static final void loadAppUrls() {
		String[] keysSingle = { "URL-BUBA", "URL-DOND", "URL-BRAR", "URL-CARDSPUZZLES", "URL-OPERATOR" };
		String[][] keysGroup = {
				{ "URL-WH-BRBO", "URL-WH-MNCA", "URL-WH-ASP3", "URL-WH" },
				{ "URL-BS-MDPL", "URL-BS-PMHJ", "URL-BS-PSDK", "URL-BS" }
		};
		itemCount = 0;
		itemIds = new int[7];
		urls = new String[7];
		subUrls = new String[2][];
		subIndices = new int[2][];
		subUrls[0] = new String[4];
		subIndices[0] = new int[4];
		subUrls[1] = new String[4];
		subIndices[1] = new int[4];
		int n = 0;
		// The single keys line up with ids 0, 1, 2, 5, 6, because n only advances outside the
		// group branch.
		for (int i = 0; i < 7; ++i) {
			int idx = 0;
			if (!(i == -1 || i == 3 || i == 4)) {
				// Reads the link from the application descriptor through the MIDlet's
				// getAppProperty.
				urls[i] = ((MIDlet) GloftPSOL.instance).getAppProperty(keysSingle[n++]);
				if (urls[i] == null || urls[i].length() == 0) {
					urls[i] = null;
					// A missing or empty property still lists the item without a link, except id
					// 5, which is then left out.
					if (i != 5) {
						itemIds[itemCount++] = i;
					}
				} else {
					urls[i] = urls[i].trim();
					if (urls[i].toUpperCase().compareTo("DEL") != 0) {
						// DEL => do not set item id
						if (i == 6)
							itemIds[itemCount++] = i;
						else if (i == 5) {
							// Id 5 is listed only with a real link; "NO" or "DEL" (in any case)
							// hide it.
							if (urls[i].length() > 0 && urls[i].toUpperCase().compareTo("NO") != 0) {
								itemIds[itemCount++] = i;
								continue;
							}
							urls[i] = null;
							continue;
						} else
							itemIds[itemCount++] = i;
						// NO keeps the item in the menu but disables its link
						if (urls[i].toUpperCase().compareTo("NO") == 0)
							urls[i] = null;
					}
				}
			} else {
				if (i == 4) {
					idx = 1;
				}
				int jj = 0;
				// Keeps group links that are present, non-empty and not DEL or NO, packed from row
				// 0; for example, if only keys 1 and 3 qualify, subIndices becomes 1, 3.
				for (int j = 0; j < keysGroup[idx].length; ++j) {
					String str;
					if ((str = ((MIDlet) GloftPSOL.instance).getAppProperty(keysGroup[idx][j])) == null) {
						continue;
					}
					str = str.trim();
					if (str.length() != 0 && str.toUpperCase().compareTo("DEL") != 0 && str.toUpperCase().compareTo("NO") != 0) {
						subUrls[idx][jj] = str;
						subIndices[idx][jj++] = j;
					}
				}

				// A group item is shown only if at least one of its links survived.
				if (jj > 0) {
					itemIds[itemCount++] = i;
					if (i == 3) {
						firstSubCount = jj;
					}
					if (i == 4) {
						secondSubCount = jj;
					}
				}
			}
		}
		hasItems = itemCount > 0;
	}

	/**
	 * Resets selection, scrolling and loading to their start values; loadProgress -1 makes the
	 * first handleKey run step 0.
	 */
	public static final void open(String str, int unused) {
		title = str;
		loadProgress = -1;
		state = 0;
		selectedIndex = 0;
		currentItem = itemIds[0];
		scrollOffset = 0;
		cursorRow = 0;
		fontPage = 0;
		lineWidths = new int[6];
	}

	/**
	 * Linear search over the listed ids.
	 */
	public static final boolean hasItem(int id) {
		boolean res = false;
		for (int i = 0; i < itemCount; ++i) {
			if (itemIds[i] == id) {
				res = true;
				break;
			}
		}
		return res;
	}

	/**
	 * Runs one loading stage, chosen by step number, reading one data entry per stage through the
	 * shared readPos cursor.
	 */
	private static final void loadStep(int step) {
		readPos = 0;
		// Steps 6..11 map to item ids 1..6; items that are not listed skip their step, and listed
		// ones get icon 6 as a placeholder.
		int img = step - 5;
		int k = 0;
		int j = 0;
		int i = 0;
		if (img > 0 && img < 7) {
			if (!hasItem(img)) {
				return;
			}
			// placeholder icon until the real one is loaded
			itemIcons[img] = commonImages[6];
		}
		byte[] b;
		switch (step) {
			case 0:
				commonImages = new Image[8];
				itemIcons = new Image[7];
				subImages = new Image[2][];
				subImages[0] = new Image[4];
				subImages[1] = new Image[4];
				break;
			case 1:
				loadDataFile("/dataIGP", true);
				break;
			case 2:
				// extract text
				b = readEntry(0, false);
				// Entry 0 layout: a skipped uint16, the text length, the text bytes, another
				// skipped uint16, the offset count k, then k-1 offsets.
				readUint16(b);
				i = readUint16(b);
				textData = new byte[i];
				System.arraycopy(b, readPos, textData, 0, i);
				readPos += i;
				readUint16(b);
				// The final slot is then set to the text length, so the last item ends at the end
				// of the text.
				textOffsets = new short[k = b[readPos++] & 255 | (b[readPos++] & 255) << 8];
				for (j = 0; j < k - 1; ++j) {
					textOffsets[j] = (short) ((b[readPos++] & 255) + ((b[readPos++] & 255) << 8));
				}
				// last entry marks the end of the text
				textOffsets[k - 1] = (short) i;
				break;
			case 3:
				// font image, a copy with palette entry 1 turned red, then the glyph table
				fontImages = new Image[2];
				glyphTable = new byte[256][4];
				b = readEntry(1, false);
				// The image length is read first, and readPos then goes back to 0 so that
				// readImage reads the same length again.
				i = readUint16(b);

				readPos = 0;
				fontImages[0] = readImage(b);
				// The palette is edited in place, so this must follow the creation of image 0 from
				// the original bytes.
				fontImages[1] = buildPngImage(b, 2, i, 1, 0xff0000);
				// Each glyph record is 5 bytes: character code, then x, y, width and height in the
				// font image.
				k = readUint16(b) / 5;
				for (int n = 0; n < k; ++n) {
					j = readByte(b) & 255;
					glyphTable[j][0] = readByte(b);
					glyphTable[j][1] = readByte(b);
					glyphTable[j][2] = readByte(b);
					glyphTable[j][3] = readByte(b);

					lineHeight = (glyphTable[j][3] > lineHeight) ? (int) glyphTable[j][3] : lineHeight;
				}
				break;
			case 4:
				b = readEntry(2, false);
				for (i = 0; i < 8; ++i) {
					commonImages[i] = readImage(b);
				}
				break;
			case 5:
			case 6:
			case 7:
				// Steps 5, 6 and 7 load the icons for items 0, 1 and 2 from entries 3, 4 and 5.
				b = readEntry(3 + img, false);
				itemIcons[img] = readImage(b);
				break;
			case 8:
				// Step 8 fills group 0 from entry 6 and step 9 fills group 1 from entry 7, with
				// three images each.
				j = 3;
				i = 6;
				// fall through
			case 9: {
				if (step == 9) {
					k = 1;
					j = 3;
					i = 7;
				}
				b = readEntry(i, false);
				int n;
				for (n = 0; n < j; ++n) {
					subImages[k][n] = readImage(b);
				}
				// The fourth slot of each group reuses common image 7.
				subImages[k][n] = commonImages[7];
				break;
			}
			case 10:
				b = readEntry(8, false);
				itemIcons[5] = readImage(b);
				break;
			// Nothing to load; step 11 only sets item 6's placeholder icon.
			case 11:
				break;
			case 12:
				clearData();
				break;
		}
	}

	/**
	 * Always clears item icons and sub images; with releaseGlobalRefs it also drops data, font,
	 * text, common images and the arrays themselves.
	 */
	public static final void releaseResources(boolean releaseGlobalRefs) {
		int n = 0;

		if (releaseGlobalRefs) {
			clearData();
			glyphTable = null;
			fontImages[0] = null;
			fontImages[1] = null;
			fontImages = null;
			for (n = 0; n < 8; ++n) {
				commonImages[n] = null;
			}
			commonImages = null;
		}
		for (n = 0; n < 7; ++n) {
			itemIcons[n] = null;
		}
		if (releaseGlobalRefs) {
			itemIcons = null;
		}

		for (int i = 0; i < subImages.length; ++i) {
			if (subImages[i] != null) {
				for (int j = 0; j < subImages[i].length; ++j) {
					subImages[i][j] = null;
				}
			}
		}
		if (releaseGlobalRefs) {
			subImages = null;
		}

		if (releaseGlobalRefs) {
			textOffsets = null;
			textData = null;
			lineWidths = null;
			title = null;
		}

		System.gc();
	}

	/**
	 * Returns true when the menu is finished: immediately if there are no items, or on the call
	 * after an exit key, once resources are freed.
	 */
	public static final boolean handleKey(int key) {
		if (!hasItems)
			return true;

		switch (state) {
			case 0:
				// Each call runs one step; with loadTotal 12 the steps 0..12 run on 13 calls, and
				// the next call enters state 1.
				if (loadProgress++ >= loadTotal) {
					updateSelection();
					state = 1;
				} else {
					loadStep(loadProgress);
				}
				break;
			case 1:
				switch (key) {
					case 6:
						// Exit is handled on the next handleKey, which frees everything.
						state = 3;
						break;
					case 5:
						// OK key
						String url = urls[currentItem];
						// In a group item, the link comes from the row under the cursor.
						if (isSubMenu) {
							url = subUrls[subGroup][cursorRow];
						}
						if (url != null && url.length() > 0) {
							selectedUrl = url;
						}
						break;
					case 3:
						if (itemCount <= 1)
							break;
						// Wraps to the last item. The shared code below steps right only for
						// key 4.
						if (selectedIndex-- == 0) {
							selectedIndex = itemCount - 1;
						}
						arrowLeftActive = true;
						// fall through
					case 4:
						if (itemCount <= 1)
							break;
						if (key == 4) {
							if (selectedIndex++ == itemCount - 1) {
								selectedIndex = 0;
							}
							arrowLeftActive = false;
							arrowRightActive = true;
						}
						scrollOffset = 0;
						cursorRow = 0;
						updateSelection();
						break;
					case 1:
						// Moves up and scrolls the window when the cursor passes above it.
						if (cursorRow > 0) {
							cursorRow--;
							if (cursorRow - scrollOffset < 0)
								scrollOffset--;
						}
						break;
					case 2:
						// Moves down within the group and scrolls once the cursor reaches
						// visibleRows rows past scrollOffset.
						if (cursorRow < subGroupCount - 1) {
							cursorRow++;
							if (cursorRow - scrollOffset >= visibleRows)
								scrollOffset++;
						}
						break;
					default:
						break;
				}
				break;
			case 3:
				releaseResources(true);
				return true;
			default:
				break;
		}
		return false;
	}

	/**
	 * Copies the chosen item's flags and measures its label so paintMenu can draw the blinking
	 * box.
	 */
	public static final void updateSelection() {
		currentItem = itemIds[selectedIndex];
		isSubMenu = (currentItem == 3 || currentItem == 4);
		hasUrl = urls[currentItem] != null && urls[currentItem].length() > 0;
		if (currentItem == 3) {
			subGroup = 0;
			subGroupCount = firstSubCount;
			subItemOffset = 10;
		}
		if (currentItem == 4) {
			subGroup = 1;
			subGroupCount = secondSubCount;
			subItemOffset = 14;
		}
		hasAction = (hasUrl || isSubMenu);
		// Items 0..2 use text item 9 for the label, and all others use item 8.
		labelIndex = 8;
		if (currentItem < 3) {
			labelIndex = 9;
		}
		// skip drawText => only compute width/height
		skipNextDraw = true;
		drawTextItem(labelIndex, null, 0, 0, Graphics.VCENTER | Graphics.HCENTER);
		// For maxLineWidth 40 the box is 44 wide at x 66, centred on x 88; items 3 and up place it
		// 10 pixels above the bottom edge.
		boxWidth = maxLineWidth + 4;
		boxHeight = textBlockHeight - 2 + 2;
		boxX = 88 - boxWidth / 2;
		boxY = 102 - boxHeight / 2;
		if (currentItem >= 3) {
			boxY = 205 - boxHeight - 10;
		}
	}

	/**
	 * Draws a black loading screen with a progress bar in state 0, or the current item in state 1.
	 */
	public static final void paintMenu(Graphics g) {
		g.setClip(0, 0, 176, 205);
		if (!hasItems)
			return;
		switch (state) {
			case 0:
				// loading screen with progress bar
				g.setColor(0x000000);
				g.fillRect(0, 0, 176, 205);
				// loadProgress starts at -1, so the first paint before any step passes a negative
				// value.
				drawProgressBar(g, 102, 132, loadProgress, loadTotal);
				g.setColor(0xffffff);
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
				g.drawString(title, 88, 97, Graphics.HCENTER | Graphics.BOTTOM);
				break;
			case 1:
				// main menu screen
				g.setClip(0, 0, 176, 205);
				int gradTopColor = 0x000000;
				int gradBottomColor = 0x0000FA;
				if (currentItem == 5) {
					gradTopColor = 0x001A00;
					gradBottomColor = 0x006D00;
				}
				fillGradientRect(g, 0, 0, 176, 205, gradTopColor, gradBottomColor);
				if (hasAction) {
					g.drawImage(commonImages[5], 2, 203, Graphics.BOTTOM | Graphics.LEFT);
				}
				g.drawImage(commonImages[4], 174, 203, Graphics.BOTTOM | Graphics.RIGHT);

				int iconY = 0, ty = 0, ta = Graphics.TOP | Graphics.HCENTER;
				boolean hasIcon = itemIcons[currentItem] != null;

				if (currentItem == 0 || currentItem == 1 || currentItem == 2) {
					iconY = 5;
					// Text for items 0..2 is centred halfway between y 102 and the icon height
					// plus 5.
					ty = 102 + (5 + itemIcons[currentItem].getHeight()) / 2;
					ta = Graphics.VCENTER | Graphics.HCENTER;
				}
				if (currentItem == 5) {
					iconY = 0;
					ty = 112;
					ta = Graphics.VCENTER | Graphics.HCENTER;
				}
				if (currentItem == 6) {
					iconY = 2;
					ty = 20;
					drawTextItem(7, g, 88, 112, Graphics.VCENTER | Graphics.HCENTER);
				}
				if (isSubMenu) {
					iconY = 2;
					ty = 20;
				}
				if (hasIcon) {
					g.drawImage(itemIcons[currentItem], 88, iconY, Graphics.TOP | Graphics.HCENTER);
				}
				drawTextItem(currentItem, g, 88, ty, ta);
				if (isSubMenu) {
					// Row height is the larger of two text lines and the image of the first kept
					// link.
					int rowHeight = Math.max(2 * lineHeight, subImages[subGroup][subIndices[subGroup][0]].getHeight());
					visibleRows = Math.min(subGroupCount, 4);
					// Centres up to four rows vertically; with 4 rows of 24 pixels the list starts
					// at (205-96)/2 = 54.
					int top = (205 - visibleRows * rowHeight) / 2;
					int arrowWidth = 10;
					int arrowOffset = 5;
					if (visibleRows < subGroupCount) {
						if (cursorRow > 0) {
							drawArrow(g, 88, top - arrowOffset, arrowWidth, 0xFFFF, true, false);
						}
						if (cursorRow < subGroupCount - 1) {
							drawArrow(g, 88, top + visibleRows * rowHeight + 5, arrowWidth, 0xFFFF, true, true);
						}
					}
					int rowY = top;
					for (int i = scrollOffset; i < scrollOffset + visibleRows; i++) {
						int n2 = subIndices[subGroup][i];
						int m = rowY + rowHeight / 2;
						g.drawImage(subImages[subGroup][n2], 23, m, Graphics.VCENTER | Graphics.LEFT);
						drawTextItem(subItemOffset + n2, g, 23 + subImages[subGroup][n2].getWidth() + 3, m - 1, Graphics.VCENTER | Graphics.LEFT);
						rowY = m + rowHeight / 2;
					}
					int row = cursorRow - scrollOffset;
					int frameHeight = rowHeight - 2;
					int frameY = top + rowHeight * row + 1;
					g.setColor(0xff0000);
					g.drawRect(22, frameY, 132, frameHeight);
				}
				// The label box shows during the second half of every second, which makes it
				// blink.
				if (hasUrl && System.currentTimeMillis() % 1000 > 500) {
					g.setColor(0xff0000);
					g.fillRect(boxX, boxY, boxWidth, boxHeight);
					drawTextItem(labelIndex, g, 88, boxY - 1, Graphics.TOP | Graphics.HCENTER);
				}
				if (itemCount <= 1)
					return;
				// Yields an offset that swings from -3 to 4 and back over 14 steps of 50 ms, so
				// the side arrows bob in and out.
				int j = Math.abs(Math.abs((int) System.currentTimeMillis()) / 50 % 14 - 7) - 3;
				int i = 1;
				int i2 = 3;
				if (arrowLeftActive) {
					i = 0;
					animFrame++;
				}
				g.drawImage(commonImages[i], 2 + j, 102, Graphics.VCENTER | Graphics.LEFT);// left icon

				if (arrowRightActive) {
					i2 = 2;
					animFrame++;
				}
				g.drawImage(commonImages[i2], 174 - j, 102, Graphics.VCENTER | Graphics.RIGHT);// right icon
				// Each paint with an active arrow counts a frame; after more than four, the arrows
				// go back to their idle images.
				if (animFrame > 4) {
					arrowLeftActive = false;
					arrowRightActive = false;
					animFrame = 0;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Draws a white triangle and then an inset triangle in color over it, which leaves a white
	 * edge; flip reverses the direction it points.
	 */
	public static final void drawArrow(Graphics g, int x, int y, int size, int color, boolean vertical, boolean flip) {
		int sign = (flip) ? -1 : 1;
		// An even size is reduced by one so the triangle has a middle pixel; a size of 10 gives a
		// half-width of 4.
		if (size % 2 == 0) {
			size--;
		}
		g.setColor(0xFFFFFF);
		if (vertical) {
			g.fillTriangle(x, y, x - (size >> 1), y + sign * (size >> 1), x + (size >> 1), y + sign * (size >> 1));
		} else {
			g.fillTriangle(x, y, x - sign * (size >> 1), y - (size >> 1), x - sign * (size >> 1), y + (size >> 1));
		}
		g.setColor(color);
		if (vertical) {
			// With flip false the base lies below the apex, so the arrow points up; paintMenu uses
			// that above the list and flip true below it.
			g.fillTriangle(x, y + sign * 1, x - (size >> 1) + 2, y + sign * (size >> 1) - sign * 1, x + (size >> 1) - 2, y + sign * (size >> 1) - sign * 1);
		} else {
			g.fillTriangle(x - sign * 1, y, x - sign * (size >> 1) + sign * 1, y - (size >> 1) + 2, x - sign * (size >> 1) + sign * 1, y + (size >> 1) - 2);
		}
	}
}
