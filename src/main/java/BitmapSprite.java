/*
 * Loads a .bsprite resource from the classpath and parses its palettes, module sizes, placements,
 * sequences, clips and packed module pixels. It then turns each module into one Image per palette
 * by assembling an uncompressed paletted PNG in memory. Loading happens in one call through the
 * constructor or load, or is spread over several loadStep calls, which keep their progress in the
 * loadStep and loadIndex fields. Drawing goes from clips to sequences to placements, and each
 * placement names a module whose cached image for currentPal is drawn. The same data also serves
 * as a bitmap font: layoutText measures a string, drawText draws it glyph by glyph through
 * sequence 0, and drawWrapped and drawLines split text into lines and hand each range to drawText
 * through the static _printrangestart and _printrangeend fields.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fonte bitmap e objetos de imagem
 *
 */
public final class BitmapSprite {
	/**
	 * When true, buildImages and decodeModule print tracing lines to the console.
	 */
	public static boolean DEBUG = false;

    /**
     * Static, so it applies to every instance at once; while set, a space advances by module 0's
     * width plus placement 0's x offset minus tightSpacingAmount.
     */
    public static boolean tightSpacing=false;
    /**
     * Pixels taken off each space while tightSpacing is on; with a module 0 width of 5 and a
     * placement 0 x offset of 1, a space advances 5 + 1 - 3 = 3 pixels.
     */
    public static int tightSpacingAmount =3;

    /**
     * When set, layoutText and drawText take 2 pixels off the pen position before a colon and
     * again before the next printable character, which pulls the colon and its follower closer to
     * the text before them.
     */
    public static boolean shiftOnColon=false;
    /**
     * Carries the colon state from the colon to the next printable character; it is static, so a
     * string ending in a colon leaves it set for the next call.
     */
    public static boolean inColonSection=false;
    /**
     * 0 means the next loadStep call reads and parses the resource; 1 means later calls build
     * images. It is reset to 0 on completion or on an exception.
     */
    public short loadStep=0;
    /**
     * First module the next buildImagesStep call starts from; set to 0 after parsing and advanced
     * by step.
     */
    public short loadIndex;
/** RESOURCE FORMAT IDENTIFIERS */
    private static final short        PALETTE_FORMAT_8888 = (short) 0x8888;
    /**
     * Palette entries of 2 bytes whose four 4-bit channels are each widened to 8 bits in
     * parseData.
     */
    private static final short        PALETTE_FORMAT_4444 = (short) 0x4444;
    /**
     * Pixel packing of module data, matched against _encode_mode in decodeModule: I2 holds 8
     * pixels per byte, I4 holds 4, I16 holds 2, I256 holds one, and I127RLE is run-length coded.
     */
    private static final short        ENCODE_FORMAT_I2 = (short) 0x0200;
    private static final short        ENCODE_FORMAT_I4 = (short) 0x0400;
    private static final short        ENCODE_FORMAT_I16 = (short) 0x1600;
    private static final short        ENCODE_FORMAT_I256 = (short) 0x5602;
    private static final short        ENCODE_FORMAT_I127RLE = (short) 0x27F1;

    /**
     * Palettes indexed [palette][colour]; parseData allocates 16 rows and fills the first nFrames
     * of them.
     */
    public int[] [] pal;
    /**
     * Palette used by drawPlacement and drawModule for every image drawn, and checked by
     * decodeModule; colour codes in drawText change it and it keeps the last value.
     */
    public  int currentPal;

    /**
     * Also the number of images cached per module and of 4-byte entries in _frm_offsets_x and
     * _frm_offsets_y.
     */
    public int nFrames;    // number of palettes

/** MODULE DATA */
    public byte[] _mod_sizes;
    /**
     * _mod_sizes above holds a width byte and a height byte per module. Here each placement takes
     * four bytes: the first three are an unsigned module index and a signed x and y offset.
     */
    public byte[] _placements;
    /**
     * Two shorts per sequence, both read unsigned: the number of placements it draws and the index
     * of its first placement in _placements.
     */
    public short[] _seq_offsets;
    public byte[] _seq_offsets_x;
    public byte[] _seq_offsets_y;
    public byte[] _seq_sizes_x;
    public byte[] _seq_sizes_y;
    /**
     * Five bytes per clip frame: sequence index, the byte getClipFrame returns, signed x and y
     * shifts, and a flags byte that is XORed into drawSequence's flags.
     */
    public byte[] _clip_offsets;
    /**
     * Two shorts per clip: the first is what getModuleSize returns, the second is the index of the
     * clip's first frame in _clip_offsets.
     */
    public short[] _clips;
    /**
     * Read from the header; if it matches none of the ENCODE_FORMAT constants, decodeModule
     * returns all-zero pixels.
     */
    public short _encode_mode;

/** ALL MODULE IMAGES */
    public byte[] _mod_data[];
    /**
     * Indexed [module][palette]. _mod_data above holds each module's packed bytes until the images
     * are built. An entry stays null for a module with zero width or height, or whose decode or
     * PNG build fails.
     */
    public Image _mod_imgs[] [];

/** PRECOMPUTED PNG CHUNK CHECKSUMS, 4 bytes per palette or per module */
    public byte[] _frm_offsets_x;
    /**
     * Per palette, the stored CRC of the tRNS chunk.
     */
    public byte[] _frm_offsets_y;
    /**
     * Per module, the stored CRC of the IHDR chunk.
     */
    public byte[] _mod_offsets_x;
    /**
     * Per module, the stored CRC of the IDAT chunk.
     */
    public byte[] _mod_offsets_y;
    /**
     * Per module, the stored Adler-32 of the filtered image rows.
     */
    public byte[] _mod_orientation;
	

/** GLOBAL RESOURCE ARRAYS */
public static String[] res_names = { "/splash","/croupier2", "/croupier3", "/winlose", "/croupier1", "/croupier0", "/casino1", "/casino2", "/casino0", "/casino3", "/hand", "/selectgame", "/splash2", "/new_cardset", "/keys", "/zoomin", "/backgrounds", "/font_middle_new", "/font_middle", "/selectgame_items", "/font_small", "/tutorial", "/casinoicons", "/bet", "/particles", "/broke", "/font_gold", "/zzz", "/big_arrows", "/arrows", "/jackpot", "/skillicons", "/endgameicons", "/dialog_arrow", "/bet_fr", "/bet_en" };
/**
 * Parallel to res_names: entry i is the byte count read for res_names[i], so both arrays must keep
 * the same order and length.
 */
public static int[] res_sizes = { 19216, 13126, 12380, 12220, 11673, 8285, 8119, 8106, 8089, 6897, 6436, 6239, 5296, 5108, 6100, 3700, 3475, 2520, 3100, 2247, 1986, 2105, 1981, 1728, 1537, 1492, 1323, 1092, 862, 459, 449, 392, 261, 122, 1842, 1728 };


/**
 * actualwidth is the total width of text printed on screen
 */
public static int _actualwidth;
/**
 * Total height of the last layout: one glyph height from module 0, plus lineSpacing and another
 * glyph height per newline. It is static, so it reflects the latest layoutText call from any
 * instance.
 */
public static int _lineheight;
/**
 * drawWrapped raises this by 3 while it draws and lowers it again afterwards.
 */
public int lineSpacing=0;    // # pixels of line spacing
/**
 * Character range used by layoutText and drawText, where -1 means the string's own start or end;
 * drawWrapped and drawLines set both fields per line and reset them to -1 when done.
 */
public static int _printrangestart = (-1);
public static int _printrangeend = (-1);
/**
 * Width of each line from the last layoutText, read by drawText for right and centred alignment;
 * room for 20 lines.
 */
public static int[] _linewidths = new int[20];

		/**
		 * Leaves every array null, so load or loadStepped must run before any drawing.
		 */
		public BitmapSprite(){}
	/**
	* Initiates the text rendering system.Placed in constructor
	*/
	
		public BitmapSprite(String s){
			// Loads synchronously, so the object can draw as soon as the constructor returns;
			// failures surface as RuntimeException.
			loadFromResource(s);		
		}
	
	/**
	 * Reads s plus the .bsprite extension from the classpath into a buffer sized from res_sizes,
	 * then parses it and builds all images in one go.
	 */
	private void loadFromResource(String s){
		try{
			
			int resourceSize=0;
			for(int i=0;i<res_names.length;i++)
			{				
				if (s.equals(res_names[i])) {					
					// Listed size plus 10 bytes; a name not in the list gives a zero-length
					// buffer, and the load fails below.
					resourceSize = res_sizes[i]+10;
					break;
				}
			}
			byte[] data = new byte[resourceSize];
			InputStream is = null;
			is = getClass().getResourceAsStream(s+".bsprite");
			int got = 0, n;
			// read may return fewer bytes than asked for, so this loops until the buffer is full
			// or read returns -1 or 0.
			while (got < resourceSize && (n = is.read(data, got, resourceSize - got)) > 0) {
				got += n;
			}
			is.close();         
			// Parsing must come first, because buildImages reads _mod_sizes, pal and the checksum
			// tables set by parseData.
			parseData(data, 0);
			buildImages();
		}catch(Exception e){
			// Any failure is turned into an unchecked exception that carries only the message
			// text; a missing resource makes getResourceAsStream return null, and the read above
			// then throws.
			throw new RuntimeException(e.toString());
		}
	}

	/**
	 * Spreads loading over several calls. The first call reads and parses, then returns false.
	 * Later calls build images step modules at a time and return true once done, resetting
	 * loadStep for the next resource. An exception resets loadStep and is rethrown.
	 */
	public final boolean loadStep(String s,int step){
		try{	
			
			System.out.println("Dans loadbyStep step "+loadStep);		
			// Phase one repeats the read and parse of loadFromResource, then resets loadIndex so
			// that buildImagesStep starts at module 0 and allocates _mod_imgs.
			if(loadStep==0){
				int resourceSize=0;
				for(int i=0;i<res_names.length;i++)
				{				
					if (s.equals(res_names[i])) {					
						resourceSize = res_sizes[i]+10;
						break;
					}
				}
				byte[] data = new byte[resourceSize];
				InputStream is = null;
				is = getClass().getResourceAsStream(s+".bsprite");
				int got = 0, n;
				while (got < resourceSize && (n = is.read(data, got, resourceSize - got)) > 0) {
					got += n;
				}
				is.close();         
				parseData(data, 0);
				loadIndex=0;
				loadStep++;
				return false;
			}
			// Phase two builds modules in batches until buildImagesStep reports that all are done.
			if(!buildImagesStep(step)){
				
				return false;
			}
			else{
				loadStep=0;
				return true;
			}
			
		}catch(Exception e){
			loadStep=0;
			throw new RuntimeException(e.toString());
		}			
	}
	
	/**
	 * Loads path in one call, the same way the constructor does.
	 */
	public final void load(String path,boolean showError) {
		loadFromResource(path);
	}
	/**
	 * Call repeatedly until it returns true; the first call only reads and parses.
	 */
	public final boolean loadStepped(String path,boolean showError,int step){
		return loadStep(path,step);		
	}

	/**
	 * Parses a .bsprite resource: palettes, module sizes, placements,
	 * sequences, clips, module pixel data and the precomputed PNG checksums.
	 */
	private void parseData(byte[] data, int offset) {
		try {
			System.gc();
			// skip the 4-byte file header
			offset++;
			offset++;
			offset++;
			offset++;
			// Multi-byte fields are little-endian, low byte first; the palette format chosen here
			// decides how each colour is read below.
			final short paletteFormat = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
			_encode_mode = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
			// Unsigned palette count; the loop below fills one row of pal per palette, and pal has
			// 16 rows.
			nFrames = data[offset++] & 0xff;
			final int colorCount = data[offset++] & 0xff;
			pal = new int[16] [];
			for ( int p = 0; p < nFrames; ++p ) {
				pal[p] = new int[colorCount];
				// An unrecognised palette format leaves every colour 0 and consumes no palette
				// bytes.
				switch ( paletteFormat ) {
					case PALETTE_FORMAT_8888:
						for ( int c = 0; c < colorCount; ++c ) {
							// The four bytes go into bits 0-7, 8-15, 16-23 and 24-31;
							// buildModuleImage later takes bits 16-23 as red, 8-15 as green and
							// 0-7 as blue.
							pal[p] [c] = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8)
									+ ((data[offset++] & 0xff) << 16) + ((data[offset++] & 0xff) << 24);
						}
						break;
					case PALETTE_FORMAT_4444:
						for ( int c = 0; c < colorCount; ++c ) {
							// Each nibble is copied into both halves of its byte, so 0xF80C
							// becomes 0xFF8800CC: alpha F to FF, red 8 to 88, green 0 to 00, blue
							// C to CC.
							final int argb = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
							// expand each 4-bit channel to 8 bits
							pal[p] [c] = (argb & 0xf000) << 16 | (argb & 0xf000) << 12 | (argb & 0xf00) << 12
									| (argb & 0xf00) << 8 | (argb & 0xf0) << 8 | (argb & 0xf0) << 4 | (argb & 0xf) << 4
									| argb & 0xf;
						}
						break;
					default:
						break;
				}
			}

			// The module count also sets the size of _mod_data and of the three per-module
			// checksum tables.
			final short moduleCount = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
			if ( moduleCount > 0 ) {
				_mod_sizes = new byte[moduleCount * 2];
				System.arraycopy(data, offset, _mod_sizes, 0, _mod_sizes.length);
				offset += _mod_sizes.length;
			}

			final short placementCount = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
			if ( placementCount > 0 ) {
				_placements = new byte[placementCount * 4];
				System.arraycopy(data, offset, _placements, 0, _placements.length);
				offset += _placements.length;
			}

			// First come all the (placement count, first placement) pairs as shorts, then four
			// signed bytes per sequence, which are spread over four arrays.
			final short sequenceCount = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
			if ( sequenceCount > 0 ) {
				_seq_offsets = new short[sequenceCount * 2];
				for ( int n = 0; n < sequenceCount; ++n ) {
					_seq_offsets[n*2] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
					_seq_offsets[n*2 + 1] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
				}
				_seq_offsets_x = new byte[sequenceCount];
				_seq_offsets_y = new byte[sequenceCount];
				_seq_sizes_x = new byte[sequenceCount];
				_seq_sizes_y = new byte[sequenceCount];
				for ( int n = 0; n < sequenceCount; ++n ) {
					_seq_offsets_x[n] = data[offset++];
					_seq_offsets_y[n] = data[offset++];
					_seq_sizes_x[n] = data[offset++];
					_seq_sizes_y[n] = data[offset++];
				}
			}

			final short clipFrameCount = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
			if ( clipFrameCount > 0 ) {
				_clip_offsets = new byte[clipFrameCount * 5];
				System.arraycopy(data, offset, _clip_offsets, 0, _clip_offsets.length);
				offset += _clip_offsets.length;
			}

			final short clipCount = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
			if ( clipCount > 0 ) {
				_clips = new short[clipCount * 2];
				for ( int n = 0; n < clipCount; ++n ) {
					_clips[n*2] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
					_clips[n*2 + 1] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
				}
			}

			// Each module is a 2-byte length followed by that many packed bytes; lengths are read
			// as signed shorts, so they must stay under 32768.
			if ( moduleCount > 0 ) {
				_mod_data = new byte[moduleCount] [];
				for ( int m = 0; m < moduleCount; ++m ) {
					final short size = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
					_mod_data[m] = new byte[size];
					System.arraycopy(data, offset, _mod_data[m], 0, size);
					offset += size;
				}
			}

			// The checksum tables end the file: 4 bytes per palette for PLTE, then 4 per palette
			// for tRNS, then 4 per module each for IHDR, IDAT and Adler-32.
			_frm_offsets_x = new byte[nFrames * 4];
			System.arraycopy(data, offset, _frm_offsets_x, 0, nFrames * 4);
			offset += nFrames * 4;
			_frm_offsets_y = new byte[nFrames * 4];
			System.arraycopy(data, offset, _frm_offsets_y, 0, nFrames * 4);
			offset += nFrames * 4;
			_mod_offsets_x = new byte[moduleCount * 4];
			System.arraycopy(data, offset, _mod_offsets_x, 0, moduleCount * 4);
			offset += moduleCount * 4;
			_mod_offsets_y = new byte[moduleCount * 4];
			System.arraycopy(data, offset, _mod_offsets_y, 0, moduleCount * 4);
			offset += moduleCount * 4;
			_mod_orientation = new byte[moduleCount * 4];
			System.arraycopy(data, offset, _mod_orientation, 0, moduleCount * 4);
		}
		catch ( Exception e ) {
		}
	} //parseData


	/**
	 * Builds every module image in one pass, decoding each module once and reusing its index bytes
	 * for every palette.
	 */
	private void buildImages() {
		
		
		final int count = (_mod_sizes.length) / 2;
		
		_mod_imgs = new Image[count] [];
		for ( int i = 0; i < count; ++i ) {
			_mod_imgs[i] = new Image[nFrames];
		}
		if(DEBUG)System.out.println("nModules: "+ count);
		for ( int i = 0; i < count; ++i ) {
			// Modules with zero width or height get no images, and their _mod_imgs entries stay
			// null.
			if ( (_mod_sizes[i*2]&0xff) > 0 && (_mod_sizes[i*2 + 1]&0xff) > 0 ) {
				byte[] layer;
				if ( (layer = decodeModule(i)) != null ) {
					/**
					 * cache module images, 1 for each palette
					 */
					if(DEBUG)
						System.out.println("Building cache image... "+ i);

					// The decoded index layer does not depend on the palette, so one decode serves
					// all nFrames images.
					for ( int k =  0; k < nFrames; k++ ) { 
						_mod_imgs[i] [k] = buildModuleImage(i, k, layer);
						if(DEBUG)System.out.println("_mod_imgs["+i+"]["+ k + "]: " + _mod_imgs[i] [k]);
					} //for
				} //if
			}
		} //for
		// The packed bytes are dropped once the images exist, so images can only be built again
		// after a new parse.
		_mod_data = null;
		System.gc();
	} //buildimages

	/**
	 * Builds the module images a few modules per call; returns true once all are built.
	 */
	private boolean buildImagesStep(int step) {
		
		final int count = (_mod_sizes.length) / 2;
		// loadIndex 0 marks the first build call, which allocates the image table; later calls
		// keep filling the same table.
		if(loadIndex==0){
			_mod_imgs = new Image[count] [];
			for ( int i = 0; i < count; ++i ) {
				_mod_imgs[i] = new Image[nFrames];
			}
		}
		for ( int i = loadIndex; i < count; ++i ) {
			if ( (_mod_sizes[i*2]&0xff) > 0 && (_mod_sizes[i*2 + 1]&0xff) > 0 ) {
				byte[] layer;
				if ( (layer = decodeModule(i)) != null ) {
					for ( int k =  0; k < nFrames; k++ ) { 
						_mod_imgs[i] [k] = buildModuleImage(i, k, layer);
					}///for		
					
					// Only modules that produce images are checked here. With step 2, the first
					// call builds modules 0 to 2 and sets loadIndex to 2; the next call starts
					// again at module 2 and stops after module 4.
					if ( i >= loadIndex + step) {
						loadIndex+= step;
						return false;
					}
				}
			}		
		}
		_mod_data = null;
		System.gc();
		return true;
	} //buildImagesStep
	

	/**
	 * Reads byte 1 of a frame entry: _clips gives the clip's first frame, and each entry is 5
	 * bytes long. A first frame of 3 and frame 2 give entry (3 + 2) * 5 = 25, so byte 26 is read.
	 */
	public final int getClipFrame(int clip, int frame) {
		
		return _clip_offsets[(_clips[(clip*2+1)]+frame)*5+1]&0xff;
		
	} //getClipFrame
	
	/**
	 * Returns the first short stored for index mod in _clips, read unsigned, so from 0 to 65535.
	 */
	public final int getModuleSize(int mod) {
		return (int)_clips[mod*2]&0xffff;
	} //getModuleSize

		
	
	/**
	 * Looks up the frame entry as getClipFrame does, then draws its sequence shifted by the
	 * entry's signed offsets. With offsetX and offsetY 0 and stored shifts 4 and -2, the sequence
	 * is drawn at x + 4, y - 2. Since & binds tighter than ^, flags is XORed with the unsigned
	 * byte 4.
	 */
	public final void drawClip(Graphics g, int clip, int frame, int x, int y, int flags, int offsetX, int offsetY) {
		
		final int entry = (_clips[clip*2+1] + frame)*5;
		final int sequence = _clip_offsets[entry]&0xff;
		final int shiftX = offsetX - _clip_offsets[entry + 2];
		final int shiftY = offsetY - _clip_offsets[entry + 3];
	
		drawSequence(g, sequence, x - shiftX, y - shiftY, flags ^ _clip_offsets[entry + 4]&0xff, shiftX, shiftY);
		
	} //drawClip
	
	/**
	 * Placements are drawn in stored order, so later ones paint over earlier ones.
	 */
	public final void drawSequence(Graphics g, int sequence, int x, int y, int flags, int offsetX, int offsetY) {
		final int k_online = (_seq_offsets[sequence*2])&0xffff;
		for ( int loop = 0; loop < k_online; ++loop ) {
			drawPlacement(g,sequence, loop, x,y);
		} //for
	} //drawSequence
	

	/**
	 * placement counts from the sequence's first placement: a first placement of 10 and placement
	 * 2 read bytes 48 to 50 of _placements.
	 */
	private void drawPlacement(Graphics g, int sequence, int placement, int orx, int ory) {
		final int loc = (((_seq_offsets[sequence*2 + 1])&0xffff) + placement) * 4;
		final int modByte = _placements[loc]&0xff;
		final int x = orx + _placements[loc + 1];
		final int y = ory + _placements[loc + 2];
		/**
		 * Draw the cached image
		 */
		try{
			
			// In MIDP, anchor 0 means TOP|LEFT. A null image or an out-of-range index is caught
			// and printed, so the rest of the sequence or text still draws.
			g.drawImage(_mod_imgs[modByte][currentPal], x, y, 0);
		}
		catch(Exception e){
			
			e.printStackTrace();
		}
	}
	
	/**
	 * Draws the module's image for currentPal at x, y with no placement offset; unlike
	 * drawPlacement, it does not catch errors.
	 */
	public final void drawModule(Graphics g, int module, int x, int y){

	
		g.drawImage(_mod_imgs[module][currentPal], x, y, 0);

	} //drawModule

	/**
	 * Decodes a module's pixel data into one palette index per byte.
	 */
	private byte[] decodeModule(int module) {
		byte[] temp=null;
		final int[] pal = this.pal[currentPal];
		// Returns null only when the current palette row is null, which buildImages treats as no
		// image for the module.
		if(pal==null)
			return temp;
		if(DEBUG)System.out.println("pal != null");
		final int index = module << 1;
		final int sizeX = _mod_sizes[index]&0xff;
		final int sizeY = (_mod_sizes[index + 1])&0xff;
	
		// The 8 spare bytes absorb the overshoot of the packed loops, which write whole bytes'
		// worth of pixels: a 3x3 module in I2 needs 9 pixels, but the loop writes 16.
		temp = new byte[((sizeX * sizeY)+8)];
		if (_encode_mode == ENCODE_FORMAT_I2){
			if(DEBUG)System.out.println("ENCODE_FORMAT_I2");
			final byte[] inputStreamTemp = _mod_data[module];
			int mTemp = 0;
			// Most significant bit first: byte 0xA0 gives the pixels 1, 0, 1, 0, 0, 0, 0, 0.
			for(int i=0, total = sizeX * sizeY; i < total;){		    
				
				temp[i++]=(byte)((inputStreamTemp[mTemp]>>7)&1);
				temp[i++]=(byte)((inputStreamTemp[mTemp]>>6)&1);
				temp[i++]=(byte)((inputStreamTemp[mTemp]>>5)&1);
				temp[i++]=(byte)((inputStreamTemp[mTemp]>>4)&1);
				temp[i++]=(byte)((inputStreamTemp[mTemp]>>3)&1);
				temp[i++]=(byte)((inputStreamTemp[mTemp]>>2)&1);
				temp[i++]=(byte)((inputStreamTemp[mTemp]>>1)&1);
				temp[i++]=(byte)(inputStreamTemp[mTemp]&1);
		   	
		  		mTemp++;
		  	}
		}
		else if (_encode_mode == ENCODE_FORMAT_I4){
			if(DEBUG)System.out.println("ENCODE_FORMAT_I4");
		  	final byte[] inputStreamTemp = _mod_data[module];

		  	int mTemp = 0;
		  	for(int i=0, total = sizeX * sizeY; i < total;){
		   		
				// Two bits per pixel, high pair first: 0xE4 gives 3, 2, 1, 0.
				temp[i++]=(byte)((inputStreamTemp[mTemp]>>6)&3);
				temp[i++]=(byte)((inputStreamTemp[mTemp]>>4)&3);
				temp[i++]=(byte)((inputStreamTemp[mTemp]>>2)&3);
				temp[i++]=(byte)((inputStreamTemp[mTemp])&3);
   	
  			mTemp++;
			}
		}
		else if (_encode_mode == ENCODE_FORMAT_I16){
			if(DEBUG)System.out.println("ENCODE_FORMAT_I16");
		  	final byte[] inputStreamTemp = _mod_data[module];

		  	int mTemp = 0;
		  	for(int i=0, total = sizeX * sizeY; i < total;){
		   		
				// High nibble first: 0x5A gives 5 and then 10.
				temp[i++]=(byte)((inputStreamTemp[mTemp]>>4)&15);
				temp[i++]=(byte)((inputStreamTemp[mTemp]&15));

				mTemp++;
			}
		}
		else if (_encode_mode == ENCODE_FORMAT_I256){
		  	if(DEBUG)System.out.println("ENCODE_FORMAT_I256");
			final byte[] inputStreamTemp = _mod_data[module];
			// One index per byte, copied as is; the loop runs backwards, but each pixel is written
			// independently, so the order has no effect.
			for(int i=(sizeX * sizeY)-1; i >= 0;--i){
			  	temp[i]=(byte)(inputStreamTemp[i]&0xff);
			}
		}
		else if (_encode_mode == ENCODE_FORMAT_I127RLE){
			
			if(DEBUG)System.out.println("ENCODE_FORMAT_I127RLE");
		  	if(DEBUG)System.out.println("module: "+ module+", sizeX: " + sizeX + ", sizeY: " + sizeY + ", image: "+_mod_data[module]);
		   	
		  	final byte[] inputStreamTemp = _mod_data[module];
		  	int mTemp = 0;
		  	int amount;
		  	for(int i=0, total = sizeX * sizeY; i < total;){
			
		   			// A control byte up to 127 is itself a single pixel index, and a byte above
		   			// 127 starts a run: 0x83 0x07 writes index 7 three times, while 0x05 writes
		   			// one pixel with index 5.
		   			amount = inputStreamTemp[mTemp++]&0xff;

					if (amount > 127) {
						// run: the next byte is repeated (amount - 128) times
						byte value = inputStreamTemp[mTemp++];
			 			amount = amount-128;
		
						while (amount-- > 0) {
				 			temp[i++] =(byte)value;
						}
					}
					else {
						temp[i++] =(byte)amount;
			  		}
			}
		}

		if(DEBUG)System.out.println("temp: "+temp);
		return temp;

	}

	/**
	 * Measures txt without drawing, using the same character rules as drawText, and leaves the
	 * widest line in _actualwidth, each line's width in _linewidths and the total height in
	 * _lineheight. drawText calls it for right, centred, bottom and vertically centred alignment.
	 */
	public final void layoutText(String txt) {

		// drawText uppercases too, so both methods see the same characters, and so the same glyph
		// widths.
		txt = txt.toUpperCase();
		_actualwidth = 0;

		// Line height is taken from module 0's height.
		_lineheight = (_mod_sizes[1]&0xff);
				
		int linenum = 0;


		int textwidth = 0;
		int end = txt.length();
		int start = 0;
		if (_printrangestart >= 0)
			start = _printrangestart;
		if (_printrangeend >= 0)
			end = _printrangeend;

		for ( int k_online = start; k_online < end; ++k_online ) {
			char currentchar = txt.charAt(k_online);
			// Only the low 8 bits of each char are used, so a character above 255 is measured as
			// the Latin-1 code with the same low byte.
			int index = (((int) currentchar)&0xff);


			// '^' is the colour-code marker and is treated as control code 1.
			if (index == '^')
				index = 1;
			// A space draws no glyph; it advances by module 0's width plus placement 0's x offset.
			if (index == 32) {
				if (tightSpacing) {
					textwidth += (_mod_sizes[0]&0xff) + _placements[1] -
									  tightSpacingAmount;
				}
				else {
					textwidth += (_mod_sizes[0]&0xff) + _placements[1];
				}
			}
			else if (index == 96) {
				textwidth += 3;
			}
			else if (index == 10) { //newline
				if (textwidth > _actualwidth) {
					_actualwidth = textwidth;

				}
				_linewidths[linenum] = textwidth;
				linenum++;
				textwidth = 0;
				_lineheight += lineSpacing + (_mod_sizes[1]&0xff);
			}
			else if ((index < 32)) {

				switch (index) {
					case 1:
						// skip the colour code that follows the marker
						k_online++;
						txt.charAt(k_online);
				}

			}
			else {

				if (shiftOnColon && (index == 58)) {
					textwidth -= 2;
					inColonSection = true;
				}
				else if (inColonSection) {
					textwidth -= 2;
					inColonSection = false;
				}
				// A glyph advances by its width, minus its own x offset, plus placement 0's x
				// offset: width 6, own offset 1 and placement 0 offset 1 give 6.
				index=charIndex(index);
				textwidth +=
						(_mod_sizes[(index << 1)]&0xff) -
						_placements[(index << 2)+ 1] +
						_placements[1];

			}
		}
		if (textwidth > _actualwidth) {
			_actualwidth = textwidth;

		}

		_linewidths[linenum] = textwidth;
		// Takes the spacing added after the last glyph back off once, and only when something was
		// measured.
		if (_actualwidth > 0) {
			_actualwidth -= _placements[1];
		}

	} //layouttext

	/**
	 * returns actual width of last printed string
	 */
	public static int getTextWidth() {return _actualwidth;}

	/**
	* Controls mode of spacing between letters( for spacing numbers in small fixed width fonts )
	* @param v Set tight/tech mode on/off
	*/
	public static void setTightSpacing(boolean v) {
		tightSpacing = v;
	}

	/**
	 * Static, so it turns the colon shift on or off for every instance.
	 */
	public static void setShiftOnColon(boolean val) {
		shiftOnColon = val;
	}


	/**
	* Prints bitmap text on the screen
	 *
	 * @param g Graphics context
	 * @param txt String of text to paint
	 * @param x x-cordinate
	 * @param y y-cordinate
	 * @param justification (can be top|left|hcenter|etc...)
	 */
	public final void drawText(Graphics g, String txt, int x, int y, int justification) {
	 
		txt = txt.toUpperCase();

		
		int start = 0;
		int end = txt.length();

		// drawPlacement adds each glyph's y offset back, so a glyph whose offset equals placement
		// 0's lands exactly at y.
		int yo = y - _placements[2];
		// Plain top-left text skips layoutText and never reads _linewidths.
		if ( (justification & (Graphics.BOTTOM | Graphics.RIGHT | Graphics.VCENTER | Graphics.HCENTER)) != 0) {
			layoutText(txt);

			// BOTTOM lifts the text by its full height and VCENTER by half of it.
			if ( (justification & Graphics.BOTTOM) != 0)
				yo -= _lineheight;
			else if ( (justification & Graphics.VCENTER) != 0)
				yo -= _lineheight >> 1;
		}

		int xo = x;
		int line = 0;
		int xo2=xo;

		if (_printrangestart >= 0)
			start = _printrangestart;
		if (_printrangeend >= 0)
			end = _printrangeend;




		for ( int k = start; k < end; ++k ) {
			int index = (((int) txt.charAt(k)) & 0xff);
			if (index == '^') {
				index = 1;
			}
			if ( index == 32 ){
				if (tightSpacing) {
					xo += (_mod_sizes[0]&0xff) + _placements[1] -
									  tightSpacingAmount;
				}
				else {
					xo += (_mod_sizes[0]&0xff) + _placements[1];
				}
			}
			else if (index == 96) {
				xo += 3;
			}
			else if ( index == 10 ){
				// A newline returns to the left edge and moves down one glyph height plus
				// lineSpacing; line then selects the next _linewidths entry.
				xo = x;
				yo += lineSpacing + (_mod_sizes[1]&0xff);
				++line;

			}
			else if (index < 32){
				switch (index) {
					case 1:
					// colour code: selects the palette
					k++;
					// The character after the marker picks the palette: '0' gives 2, '2' gives 4,
					// '3' gives 3, and anything else gives 0.
					switch ((int) txt.charAt(k)) {
						case '0':
							currentPal = 2;
							break;
						case '2':
							currentPal = 4;
							break;
						case '3':
							currentPal = 3;
							break;
						default:
							currentPal = 0;
							break;
					}
				}
			}
			else{
				if (shiftOnColon && (index==':')) {
				
					xo -= 2;
					inColonSection = true;
				}
				else if (inColonSection) {
				
					xo -= 2;
					inColonSection = false;
				}
				index=charIndex(index);
				
				xo2=xo;
				// Alignment is applied to each glyph: every glyph on a line moves left by the
				// whole line width for RIGHT, or by half of it for HCENTER.
				if ( (justification & Graphics.RIGHT) != 0) {
					xo2 -= _linewidths[line];
				}
				else if ( (justification & Graphics.HCENTER) != 0) {
					xo2 -= (_linewidths[line] >>1);
				}
			
				// Glyphs are the placements of sequence 0, indexed by the glyph number from
				// charIndex.
				drawPlacement(g,0, index, xo2, yo);

				xo += (_mod_sizes[(index << 1)]&0xff) -
						(_placements[(index << 2) + 1]) +
						_placements[1];
			}
		}
	} //drawText
	/**
	 * Maps a code to its glyph number. Codes from space to backquote give code minus 32, lowercase
	 * letters share the uppercase glyphs, codes above 'z' up to 255 take their glyph from the
	 * table, and anything else gives 0. For example 'A' (65) gives 33, and 'a' (97) becomes 65 and
	 * then 33.
	 */
	private static int charIndex(int c ){
		// characters above 'z' are mapped to their glyph through a table
		if(c>'z'&&c<=255){
			c=new byte[]{

			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 81, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 80, 60, 59, 61, 0, 62, 0, 0, 78, 64, 63, 65, 0, 74, 73, 75, 0, 0, 77, 70, 69, 71,
			0, 72, 0, 0, 67, 66, 82, 68, 0, 0, 76, 80, 60, 59, 61, 0, 62, 0, 0, 78, 64, 63, 65, 0, 74, 73, 75,
			0, 0, 77, 70, 69, 71, 0, 72, 0, 0, 67, 66, 82, 68, 0, 0}
			[c-'{']+' ';

		}else if(c<' '||c>255){
			
			return 0;
		}else if(c>96&&c<'{'){
			c-=32;
			
		}
		return c-32;

	}

	/**
	* Prints bitmap multiline text on the screen
	 *
	 * @param g Graphics context
	 * @param text String of text to paint
	 * @param x x-cordinate
	 * @param y y-cordinate
	 * @param justification (can be top|left|hcenter|etc...)
	 */

	public final void drawWrapped(Graphics g, String text, int x, int y, int justification, int wrap_width) {

		//we need to wrap text
		int line = 0;
		int end = text.length();
		// Room for 100 line ends.
		int break_pos[] = new int[100];
		// Position of the most recent space; a line can only break there.
		int wlast = -1;
		int width = 0;
		int ch = 0;
		String wrapped = "";
		int prev_break_pos = 0;
		// Wrapped lines are drawn 3 pixels further apart; the end of the method takes the 3 back
		// off.
		lineSpacing+=3;

		for ( int k = 0; k < end; ++k ) {
			ch = ((int) text.charAt(k)) & 0xff;
	
			// An explicit newline restarts the width count but leaves wlast where it is.
			if(ch==10){
				width=0;
			}
			int index = charIndex(ch);
	
			if ( ch == ' ' ){
				wlast = k;
				width += (_mod_sizes[0]&0xff) + _placements[1];
			}//width of a space 
			else if(ch == '^'){
				int tmp=charIndex(text.charAt(k+1)&0xff);
				width -= (_mod_sizes[(tmp << 1)]&0xff) -
						(_placements[(tmp << 2) + 1]) +
						_placements[1];
			}
			else{
				width += (_mod_sizes[(index << 1)]&0xff) -
						(_placements[(index << 2) + 1]) +
						_placements[1];
			}
			// Once the width passes wrap_width and a space has been seen since the last break, the
			// text up to that space becomes a line, k jumps back to the space so the loop resumes
			// after it, and the width restarts from 0. With no such space, the line keeps growing
			// past wrap_width.
			if (width > wrap_width && wlast >= prev_break_pos) {
				wrapped += text.substring(prev_break_pos,wlast) + "\n";
				k = wlast;
				prev_break_pos = wlast + 1;
				width = 0;
			}
		}
		wrapped += text.substring(prev_break_pos);

		String workstring = wrapped;
		String finalstring = wrapped;

		int len = wrapped.length();
		// Line ends are found again in the wrapped string, which covers both inserted and original
		// newlines.
		for (int p = 0; p < len; p++) {
			if ((ch = ((int) workstring.charAt(p))&0x0ff) == 10) {
				break_pos[line++] = p;
			}
		}

		break_pos[line++] = len;
		// Lines step by the glyph height plus lineSpacing (already raised by 3) plus 2 more
		// pixels.
		int ystep = lineSpacing + (_mod_sizes[1]&0xff) + 2;
		/*
		 * If multi line, adjust y position
		 */
		if ((justification & Graphics.BOTTOM) != 0) {
			// BOTTOM lifts the block so that its last line sits at y; VCENTER lifts it half as
			// far.
			y -= ystep * (line - 1);
		}
		else if ((justification & Graphics.VCENTER) != 0) {
			/*
			 * Center vertically
			 */
			y -= (ystep * (line - 1)) >> 1;
		}

		// Each line is drawn by limiting drawText to that line's character range; the range end is
		// exclusive, so the newline itself falls outside every range.
		for (int p = 0; p < line; p++) {

			_printrangestart = 0;
			if (p > 0)
				_printrangestart = break_pos[p - 1] + 1;
			_printrangeend = break_pos[p];

			drawText(g, finalstring, x, y + p * ystep, justification);

		}

		_printrangestart = -1;
		_printrangeend = -1;
		lineSpacing -= 3;

		System.gc();

	} //drawWrapped


	/**
	* Prints bitmap multiline text on the screen with embedded breaks
	 *
	 * @param g Graphics context
	 * @param text String of text to paint
	 * @param x x-cordinate
	 * @param y y-cordinate
	 * @param justification (can be top|left|hcenter|etc...)
	 */
	public final void drawLines(Graphics g, String text, int x, int y, int justification) {
		int line = 0;
		int end = text.length();
		int break_pos[] = new int[100];

		// find breaks
		for (int p = 0; p < end; p++) {
			if (( (int) text.charAt(p)) == 10) { //linebreak
				break_pos[line++] = p;
			}
		}

		// finish last line

		break_pos[line++] = end;

		// print lines
		int ystep = lineSpacing + (_mod_sizes[1]&0xff);
		/*
		 * If multi line, adjust y position
		 */
		if ((justification & Graphics.BOTTOM) != 0) {
			// Unlike drawWrapped, lines step by just the glyph height plus lineSpacing.
			y -= ystep * (line - 1);
		}
		else if ((justification & Graphics.VCENTER) != 0) {
			/*
			 * Center vertically
			 */
			y -= (ystep * (line - 1)) >> 1;
		}

		for (int p = 0; p < line; p++) {

			_printrangestart = 0;
			if (p > 0)
				_printrangestart = break_pos[p - 1] + 1;
			_printrangeend = break_pos[p];

			drawText(g, text, x, y + p * ystep, justification);

		}

		_printrangestart = -1;
		_printrangeend = -1;
		System.gc();

	}

	/**
	 * Writes a complete PNG for one module and one palette and decodes it with Image.createImage:
	 * 8-bit indexed colour, a palette, a tRNS chunk and a single zlib stored block, so nothing is
	 * compressed. Chunk CRCs and the Adler-32 come from the resource tables rather than being
	 * computed here. Any exception yields null.
	 */
	private Image buildModuleImage(int moduleIndex, int k_online, byte[] layer) {
	
 
		Image img=null;

		try {
   	
			byte[] bytes;

			/**
			 * calculate image size
			 */
			final int m_cur_b0 = moduleIndex<<1;
			final int sizeX = (_mod_sizes[m_cur_b0]&0xff);
			final int sizeY = (_mod_sizes[m_cur_b0 + 1]&0xff);
			final int colors = pal[k_online].length;
			// The size must equal what is written below: a 10x4 module with 16 colours needs 45 +
			// 48 + 12 + 16 + 23 + 44 + 12 = 200 bytes.
			final int imgSize =
			/**
			 * signature, IHDR chunk and PLTE chunk overhead
			 */
			45 +
			/**
			 * PLTE data
			 */
			3 * colors +
			/**
			 * tRNS chunk
			 */
			12 + 1 * colors +
			/**
			 * IDAT chunk overhead, zlib header, stored block header,
			 * adler checksum and the filtered rows
			 */
			23 + (sizeX + 1) * sizeY +
			/**
			 * IEND chunk
			 */
			12;
		
			bytes = new byte[imgSize];
							
			int i = 0;
			/**
			 * hex: 89 50 4E 47 0D 0A 1A 0A
			 * decimal: -119, 80, 78, 71, 13, 10, 26, 10
			 */
			final byte sig[] = new byte[] {
				( byte )  0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A
			};
			System.arraycopy(sig, 0, bytes, 0, sig.length);
			i += sig.length;

			/**
			 * IHDR chunk - Contains metadata image information. 25 bytes total
			 */
		
			bytes[i++] = ( byte )  0x00;
			bytes[i++] = ( byte )  0x00;
			bytes[i++] = ( byte )  0x00;
			bytes[i++] = ( byte )  0x0D;

			bytes[i++] = ( byte )  0x49;
			bytes[i++] = ( byte )  0x48;
			bytes[i++] = ( byte )  0x44;
			bytes[i++] = ( byte )  0x52;
			{
				// Width and height are 4-byte big-endian values as PNG requires; both are at most
				// 255, since they come from unsigned bytes.
				final int k = ( int )  sizeX;
				bytes[i++] = ( byte )  ((k >> 24 ) & 0xFF);
				bytes[i++] = ( byte )  ((k >> 16 ) & 0xFF);
				bytes[i++] = ( byte )  ((k >> 8 ) & 0xFF);
				bytes[i++] = ( byte )  ((k >> 0 ) & 0xFF);
			}
			{
				final int k = ( int )  sizeY;
				bytes[i++] = ( byte )  ((k >> 24 ) & 0xFF);
				bytes[i++] = ( byte )  ((k >> 16 ) & 0xFF);
				bytes[i++] = ( byte )  ((k >> 8 ) & 0xFF);
				bytes[i++] = ( byte )  ((k >> 0 ) & 0xFF);
			}
			/**
			 * bit depth
			 */
			bytes[i++] = ( byte )  0x08;
			/**
			 * color model for PLTE with bit depth 8 = 3
			 */
			bytes[i++] = ( byte )  0x03;
			/**
			 * compression method
			 */
			bytes[i++] = ( byte )  0x00;
			/**
			 * filter method
			 */
			bytes[i++] = ( byte )  0x00;
			/**
			 * interlace method
			 */
			bytes[i++] = ( byte )  0x00;
			/**
			 * IHDR CRC, precomputed per module in the resource
			 */
			bytes[i++] = _mod_offsets_x[moduleIndex*4+3];	
			bytes[i++] = _mod_offsets_x[moduleIndex*4+2];
			bytes[i++] = _mod_offsets_x[moduleIndex*4+1];
			bytes[i++] = _mod_offsets_x[moduleIndex*4+0];

			/**
			 * PLTE chunk. Color palette
			 */
			{
				// PLTE holds 3 bytes per colour; the palette's alpha is dropped here, and
				// transparency comes only from tRNS.
				final int length = 3 * pal[k_online].length;
				bytes[i++] = ( byte )  ((length >> 24 ) & 0xFF);
				bytes[i++] = ( byte )  ((length >> 16 ) & 0xFF);
				bytes[i++] = ( byte )  ((length >> 8 ) & 0xFF);
				bytes[i++] = ( byte )  ((length >> 0 ) & 0xFF);
			}
			/**
			 * PLTE
			 */
			bytes[i++] = 0x50;
			bytes[i++] = 0x4C;
			bytes[i++] = 0x54;
			bytes[i++] = 0x45;
			for ( int j = 0; j < pal[k_online].length; ++j ) {
				final int rgb = pal[k_online][j];
				bytes[i++] = ( byte )  ((rgb >> 16 ) & 0xFF);
				bytes[i++] = ( byte )  ((rgb >> 8 ) & 0xFF);
				bytes[i++] = ( byte )  ((rgb >> 0 ) & 0xFF);
			}
		
			/**
			 * PLTE CRC, precomputed per palette in the resource
			 */
			bytes[i++] = _frm_offsets_x[k_online*4+3];
			bytes[i++] = _frm_offsets_x[k_online*4+2];
			bytes[i++] = _frm_offsets_x[k_online*4+1];
			bytes[i++] = _frm_offsets_x[k_online*4+0];

			/**
			 * tRNS chunk. This is used to store transparent colour information
			 */
			{
				final int length = pal[k_online].length;
				bytes[i++] = ( byte )  ((length >> 24 ) & 0xFF);
				bytes[i++] = ( byte )  ((length >> 16 ) & 0xFF);
				bytes[i++] = ( byte )  ((length >> 8 ) & 0xFF);
				bytes[i++] = ( byte )  ((length >> 0 ) & 0xFF);
			}
			/**
			 * tRNS
			 */
			bytes[i++] = 0x74;
			bytes[i++] = 0x52;
			bytes[i++] = 0x4E;
			bytes[i++] = 0x53;
			for ( int j = 0; j < pal[k_online].length; ++j ) {
				int rgb = pal[k_online][j];
				// Only pure magenta, 0xFF00FF with any alpha, becomes fully transparent; every
				// other colour is opaque, whatever alpha the palette stored.
				if ( ( (rgb >> 16 ) & 0xFF) == 0xFF && ( (rgb >> 8 ) & 0xFF) == 0x00 && ( (rgb >> 0 ) & 0xFF) == 0xFF ) {
					bytes[i++] = 0x00;
				} // if
				else {
					bytes[i++] = ( byte )  0xFF;
				} //else
			} // for

			/**
			 * tRNS CRC, precomputed per palette in the resource
			 */
			bytes[i++] = _frm_offsets_y[k_online*4+3];
			bytes[i++] = _frm_offsets_y[k_online*4+2];
			bytes[i++] = _frm_offsets_y[k_online*4+1];
			bytes[i++] = _frm_offsets_y[k_online*4+0];
		
			/**
			 * IDAT chunk. Image data
			 */
			{
				// The filtered rows, plus 2 zlib header bytes, 5 stored-block header bytes and 4
				// Adler-32 bytes: 11 extra in all.
				final int length = (sizeX + 1) * sizeY + 11;
				bytes[i++] = ( byte )  ((length >> 24 ) & 0xFF);
				bytes[i++] = ( byte )  ((length >> 16 ) & 0xFF);
				bytes[i++] = ( byte )  ((length >> 8 ) & 0xFF);
				bytes[i++] = ( byte )  ((length >> 0 ) & 0xFF);
			}
			/**
			 * IDAT
			 */
			bytes[i++] = 0x49;
			bytes[i++] = 0x44;
			bytes[i++] = 0x41;
			bytes[i++] = 0x54;

			/**
			 * ZLIB
			 */
			bytes[i++] = 0x78;
			// 0x78 0x9C is a valid zlib header for deflate data.
			bytes[i++] = ( byte )  0x9C;

			/**
			 * IDAT data block
			 */
			bytes[i++] = ( byte )  0x01;
			{
				// A stored block is the final-block flag 1, then LEN little-endian and its ones'
				// complement NLEN. The largest module, 255x255, gives LEN = 256 * 255 = 65280,
				// which fits the 16-bit limit.
				final int length = (sizeX + 1) * sizeY;
				bytes[i++] = ( byte )  ((length >> 0 ) & 0xFF);
				bytes[i++] = ( byte )  ((length >> 8 ) & 0xFF);
				{
					final int length2 = ~length;
					bytes[i++] = ( byte )  ((length2 >> 0 ) & 0xFF);
					bytes[i++] = ( byte )  ((length2 >> 8 ) & 0xFF);
				}
			}

			{
				// Each row is filter type 0 (None) followed by sizeX index bytes from the decoded
				// layer, which is why every row is one byte wider than the module.
				for ( int j = 0; j < sizeY; ++j ) {
				
					bytes[i++] = 0x00;
					System.arraycopy(layer, j*sizeX, bytes, i, sizeX);
					i += sizeX;
 	
				}
			} //
		 
			/**
			 * Adler-32 of the image data and the IDAT CRC, both precomputed
			 * per module in the resource
			 */
			{
				bytes[i++] = _mod_orientation[moduleIndex*4+3];
				bytes[i++] = _mod_orientation[moduleIndex*4+2];
				bytes[i++] = _mod_orientation[moduleIndex*4+1];
				bytes[i++] = _mod_orientation[moduleIndex*4+0];
				bytes[i++] = _mod_offsets_y[moduleIndex*4+3];
				bytes[i++] = _mod_offsets_y[moduleIndex*4+2];
				bytes[i++] = _mod_offsets_y[moduleIndex*4+1];
				bytes[i++] = _mod_offsets_y[moduleIndex*4+0];
			}
		
			/**
			 * IEND chunk. Image end marker
			 */
		
			byte[] iend=
			{
				0, 0, 0, 0,
				0x49, 0x45, 0x4E, 0x44,
				( byte )  0xAE, 0x42, 0x60, ( byte )  0x82
			};
		
			// IEND carries no data, so its CRC never changes and is written as constant bytes.
			System.arraycopy(iend, 0, bytes, i, iend.length);
			i += iend.length;
			// i equals imgSize whenever the size sum above matches what was written.
			img = Image.createImage(bytes, 0, i);
			
		} // try
  	catch (Exception e) {
		} //catch
		return img;
	}//buildModuleImage
}//Fonte
