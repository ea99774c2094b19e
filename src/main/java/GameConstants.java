/**
 * Holds the game's fixed settings as static final fields: feature and debug switches, screen and
 * layout sizes, index numbers for images and texts, and small integer codes for screens, messages,
 * directions, items, events, animations and sounds. The class has no methods and no mutable state.
 * Each field is a primitive with a constant initializer, so javac inlines its value into the
 * classes that read it, and an edited value takes effect only after those classes are recompiled
 * too. Some groups are runs of consecutive codes. Others are powers of two that can be combined
 * with OR without overlapping. A few fields are defined in terms of others, so they change
 * together.
 */
class GameConstants
  {
/**
 * These switches are compile-time constants, so a test such as if (SOUND_ENABLED) on a false value
 * lets javac drop the guarded code entirely; flipping one needs a rebuild of every class that
 * reads it.
 */
final static boolean COLOR_DISPLAY = true;
final static boolean SOUND_ENABLED = true;
final static boolean VIBRATION_ENABLED = false;
final static boolean NEW_MACHINE_GRAPHICS = false;

/**
 * DEBUG_MODE and each DEBUG_* flag below are false, so any code they guard is compiled out; the
 * flags are independent, and none is derived from DEBUG_MODE.
 */
final static boolean DEBUG_MODE = false;

final static boolean DEBUG_PAINT = false;

final static boolean DEBUG_KEYS = false;

final static boolean DEBUG_MEMORY = false;

final static boolean DEBUG_TIMING = false;

final static boolean DEBUG_LEVELS = false;

final static boolean DEBUG_AI = false;

final static boolean DEBUG_SOUND = false;

final static boolean DEBUG_SAVE = false;

final static boolean DEBUG_TEXT = false;

final static int SPLASH_TICKS  = 70;

final static int SPLASH_STEPS    = 2;

/**
 * INTRO_PACK and INTRO_PAGES are declared byte, so their values must stay within -128 to 127 or
 * the declaration stops compiling; the same limit binds every byte field in this class.
 */
final static byte INTRO_PACK  = 1;

final static byte INTRO_PAGES    = 1;

/**
 * MENU_TOP and MENU_BOTTOM bound a vertical span of 188 - 62 = 126, inside SCREEN_HEIGHT of 220.
 */
final static int MENU_TOP  = 62;

final static int MENU_BOTTOM = 188;

/**
 * No other field is computed from the screen size, so changing these two moves none of the
 * coordinates declared below.
 */
final static int SCREEN_WIDTH  = 176;

final static int SCREEN_HEIGHT  = 220;

/**
 * The title band runs from 82 down to 82 + 22 = 104.
 */
final static int TITLE_Y  = 82;

final static int TITLE_HEIGHT  = 22;

final static int MAX_NAME_LENGTH   = 25;

final static int INTRO_TIMEOUT = 600;

final static byte MENU_ITEMS   = 4;
/**
 * BASE_IMAGE_COUNT of 19 covers indices 0 through 18; it shares its value with IMG_19 but is not
 * derived from it.
 */
final static int BASE_IMAGE_COUNT       = 19;



/**
 * Image indices run without gaps from 0 to 81: IMG_* up to 36, ICON_* from 37 to 61, then
 * IMG_ITEM_* from 62 to 81; inserting an entry means renumbering everything after it and raising
 * IMAGE_COUNT.
 */
final static int IMG_0          = 0;
final static int IMG_1          = 1;
final static int IMG_2           = 2;
final static int IMG_3      = 3;
final static int IMG_DMAP_SPIN           = 4;
final static int IMG_DMAP_SNAKE         = 5;
final static int IMG_6         = 6;
final static int IMG_7          = 7;
final static int IMG_DMAP_FLAG_B          = 8;
final static int IMG_9         = 9;
final static int IMG_10		  = 10;
final static int IMG_11          = 11;
final static int IMG_LOCKS			  = 12;
final static int IMG_13            = 13;
final static int IMG_14            = 14;
final static int IMG_15      = 15;
final static int IMG_16 = 16;
final static int IMG_17         = 17;
final static int IMG_18           = 18;
final static int IMG_19           = 19;
final static int IMG_20           = 20;
final static int IMG_21          = 21;
final static int IMG_22 				    = 22;
final static int IMG_23         = 23;
final static int IMG_24          = 24;
final static int IMG_25         = 25;
final static int IMG_26        = 26;
final static int IMG_27       = 27;
final static int IMG_28      = 28;
final static int IMG_29       	= 29;
final static int IMG_30 	= 30;
final static int IMG_31 = 31;
final static int IMG_32            = 32;
final static int IMG_33   = 33;
final static int IMG_34     = 34;
final static int IMG_35   = 35;
final static int IMG_36   = 36;
/**
 * The 25 ICON_* values are consecutive, so ICON_GAME_OVER + n reaches the n-th of them; for
 * example, + 4 gives ICON_POWER at 41.
 */
final static int ICON_GAME_OVER                 = 37;
final static int ICON_1                   = 38;
final static int ICON_2                      = 39;
final static int ICON_3                       = 40;
final static int ICON_POWER                        = 41;
final static int ICON_5                   = 42;
final static int ICON_6                   = 43;
final static int ICON_7                     = 44;
final static int ICON_KEY                       = 45;
final static int ICON_9                    = 46;
final static int ICON_10                      = 47;
final static int ICON_11                   = 48;
final static int ICON_12                   = 49;
final static int ICON_13                 = 50;
final static int ICON_14      = 51;
final static int ICON_15       = 52;
final static int ICON_16    = 53;
final static int ICON_17   = 54;
final static int ICON_18	  = 55;
final static int ICON_19          = 56;
final static int ICON_20          = 57;
final static int ICON_21               = 58;
final static int ICON_22               = 59;
final static int ICON_23             = 60;
final static int ICON_24              = 61;
/**
 * Twenty consecutive item images: IMG_ITEM_0 + k selects image k for k from 0 to 19, so k = 7
 * gives 69.
 */
final static int IMG_ITEM_0         = 62;
final static int IMG_ITEM_1         = 63;
final static int IMG_ITEM_2         = 64;
final static int IMG_ITEM_3         = 65;
final static int IMG_ITEM_4         = 66;
final static int IMG_ITEM_5         = 67;
final static int IMG_ITEM_6         = 68;
final static int IMG_ITEM_7         = 69;
final static int IMG_ITEM_8         = 70;
final static int IMG_ITEM_9         = 71;
final static int IMG_ITEM_10        = 72;
final static int IMG_ITEM_11        = 73;
final static int IMG_ITEM_12        = 74;
final static int IMG_ITEM_13        = 75;
final static int IMG_ITEM_14        = 76;
final static int IMG_ITEM_15        = 77;
final static int IMG_ITEM_16        = 78;
final static int IMG_ITEM_17        = 79;
final static int IMG_ITEM_18        = 80;
final static int IMG_ITEM_19       = 81;
/**
 * IMAGE_COUNT is one past the last index, IMG_ITEM_19 = 81, so it fits as an array length for the
 * whole set.
 */
final static int IMAGE_COUNT          = 82;


/**
 * Text indices are not consecutive. They step by 4 from 87 to 99, then by 1, then jump (102 to
 * 110, and 154 to 164 between TXT_26 and TXT_27), so a neighbour cannot be reached by adding 1.
 */
final static int TXT_0               = 87;
final static int TXT_1               = 91;
final static int TXT_2               = 95;
final static int TXT_3               = 99;
final static int TXT_4                 = 100;
final static int TXT_5               = 101;
final static int TXT_6               = 102;
final static int TXT_7               = 110;
final static int TXT_8             = 117;
final static int TXT_9         = 120;
final static int TXT_10             = 126;
final static int TXT_11                = 127;
final static int TXT_12                  = 128;
final static int TXT_13              = 129;
final static int TXT_14        = 130;
final static int TXT_15          = 131;
final static int TXT_16       = 132;
final static int TXT_17         = 135;
final static int TXT_18            = 136;
final static int TXT_19          = 139;
final static int TXT_20           = 140;
final static int TXT_21        = 141;
final static int TXT_22 				 			  = 143;
final static int TXT_23            				 = 147;
final static int TXT_24        = 148;
final static int TXT_25       				  = 153;
final static int TXT_26                  = 154;
static final int TXT_27              = 164;
static final int TXT_28              = 165;
static final int TXT_29              = 166;
static final int TXT_30           = 167;
static final int TXT_31             = 168;
static final int TXT_32             = 169;
static final int TXT_33                = 170;
static final int TXT_34                 = 171;
static final int TXT_35              = 172;
static final int TXT_36                	= 173;
static final int TXT_37             	= 174;

    static final int MAX_LINES   = 55;

    /**
     * Difficulty codes 0, 1 and 2 are consecutive from zero, so a level can index a three-entry
     * table directly.
     */
    static final int LEVEL_EASY   = 0;
static final int LEVEL_NORMAL      = 1;

    static final int LEVEL_HARD = 2;

    /**
     * Screen codes run from 0 to 18, nineteen values without gaps.
     */
    final static byte SCREEN_0 = 0;
final static byte SCREEN_1 = 1;
final static byte SCREEN_2 = 2;
final static byte SCREEN_3 = 3;
final static byte SCREEN_4 = 4;
final static byte SCREEN_5 = 5;
final static byte SCREEN_6 = 6;
final static byte SCREEN_7 = 7;
final static byte SCREEN_8 = 8;
final static byte SCREEN_9 = 9;
final static byte SCREEN_10 = 10;
final static byte SCREEN_11 = 11;
final static byte SCREEN_12 = 12;
final static byte SCREEN_13 = 13;
final static byte SCREEN_14 = 14;
final static byte SCREEN_15 = 15;
final static byte SCREEN_16 = 16;
final static byte SCREEN_17 = 17;
final static byte SCREEN_18 = 18;

/**
 * Message codes run 0 to 36 and then 40 to 44; 37, 38 and 39 have no name here, so a loop from
 * MSG_0 to MSG_44 would meet three unnamed codes.
 */
final static byte MSG_0 = 0;
final static byte MSG_1 = 1;
final static byte MSG_2 = 2;
final static byte MSG_3 = 3;
final static byte MSG_4 = 4;
final static byte MSG_5 = 5;
final static byte MSG_6 = 6;
final static byte MSG_7 = 7;
final static byte MSG_8 = 8;
final static byte MSG_9 = 9;
final static byte MSG_10 = 10;
final static byte MSG_11 = 11;
final static byte MSG_12 = 12;
final static byte MSG_13 = 13;
final static byte MSG_14 = 14;
final static byte MSG_15 = 15;
final static byte MSG_16 = 16;
final static byte MSG_17 = 17;
final static byte MSG_18 = 18;
final static byte MSG_19 = 19;
final static byte MSG_20 = 20;
final static byte MSG_21 = 21;
final static byte MSG_22 = 22;
final static byte MSG_23 = 23;
final static byte MSG_24 = 24;
final static byte MSG_25 = 25;
final static byte MSG_26 = 26;
final static byte MSG_27 = 27;
final static byte MSG_28 = 28;
final static byte MSG_29 = 29;
final static byte MSG_30 = 30;
final static byte MSG_31 = 31;
final static byte MSG_32 = 32;
final static byte MSG_33 = 33;
final static byte MSG_34 = 34;
final static byte MSG_35 = 35;
final static byte MSG_36 = 36;

final static byte MSG_40 = 40;
final static byte MSG_41 = 41;
final static byte MSG_42 = 42;
final static byte MSG_43 = 43;
final static byte MSG_44 = 44;

    /**
     * Player indices 0 and 1 fit a two-element array.
     */
    final static byte 
        PLAYER_ONE   = 0,
			PLAYER_TWO     = 1;

    final static int ROW_HEIGHT     = 24;


    final static int CELL_SIZE              = 13;

    /**
     * CELL_BLOCK is CELL_SIZE shifted left by two, 13 * 4 = 52, and it follows CELL_SIZE if that
     * changes.
     */
    final static int CELL_BLOCK         = (CELL_SIZE << 2);

	/**
	 * MENU_COLUMNS is a byte and MENU_ROWS an int; their product 4 * 4 = 16 is computed as int
	 * either way.
	 */
	final static byte MENU_COLUMNS   = 4;
	final static int MENU_ROWS     = 4;
			
final static int     MENU_SPACING    = 7;

final static byte 
    SKILL_COUNT  = 4;

/**
 * None of the offsets is computed from SKILL_BASE. SKILL_OFFSET_0 to _3 climb from 74 to 77, while
 * _4 to _8 fall by 16, from 72 down to 8.
 */
final static byte 
			SKILL_BASE  = 80;

final static byte
SKILL_OFFSET_0 = 74;

final static byte
SKILL_OFFSET_1 = 75;

final static byte
SKILL_OFFSET_2 = 76;

final static byte
SKILL_OFFSET_3 = 77;

final static byte
SKILL_OFFSET_4 = 72;

final static byte
SKILL_OFFSET_5 = 56;

final static byte
SKILL_OFFSET_6 = 40;

final static byte
SKILL_OFFSET_7 = 24;

final static byte
SKILL_OFFSET_8 = 8;

/**
 * NONE is 0 and INVALID is -1, so the two compare as distinct.
 */
final static byte 
    NONE      = 0;

final static byte 
    INVALID = -1;

/**
 * Directions use 1 to 4 with 0 for none, the same numbers as the SIDE_* and MOVE_* groups, but the
 * groups are separate fields, so a changed value in one does not carry over to the others.
 */
final static byte 
    DIR_NONE   = 0,
    DIR_UP   = 1,
			DIR_DOWN   = 2,
			DIR_LEFT   = 3,
			DIR_RIGHT   = 4;

final static byte
  SIDE_NONE   = 0;
final static byte
  SIDE_TOP   = 1;
final static byte
  SIDE_BOTTOM   = 2;
final static byte
  SIDE_LEFT   = 3;
final static byte
  SIDE_RIGHT   = 4;

/**
 * UNICODE_MODE is a compile-time false like the switches at the top.
 */
final static boolean UNICODE_MODE = false;

final static int TEXT_AREA_WIDTH  = 114;

final static int TEXT_AREA_TOP  = 40;

/**
 * TEXT_AREA_HEIGHT of 38 holds two full lines of TEXT_LINE_HEIGHT 13, using 26, with 12 to spare.
 */
final static int TEXT_AREA_HEIGHT   = 38;

final static int TEXT_LINE_HEIGHT    = 13;

final static int TEXT_AREA_LEFT    = 68;

    static final int PANEL_WIDTH                    = 202;

    static final int PANEL_TOP  = 123;
    
    static final int BAR_WIDTH = 202;

    static final int BAR_Y = 110;

final static byte BAR_MARGIN = 8;

    final static byte 
        BAR_STEPS = 21;

    final static int BOX_X        = 88;

    final static int BOX_Y = 88;

    final static int BOX_SIZE         = 88;
    
final static int ICON_X       = 62;

final static int ICON_Y          = 76;

final static int
HUD_TOP          = 13;
final static int
HUD_MARGIN          = 5;
final static int
HUD_WIDTH          = 115;
final static int
HUD_BAR_X          = 60;
/**
 * The HUD bar runs from HUD_BAR_X 60 to 60 + 70 = 130.
 */
final static int
HUD_BAR_WIDTH          = 70;
final static int
HUD_BAR_HEIGHT          = 5;
final static int
HUD_ICON_SIZE          = 16;
final static int
HUD_BOTTOM          = 212;

final static int
HUD_GAP   = 4;



		
final static int
HUD_SCORE_X = 151;
    
/**
 * TILE_HEIGHT is defined as TILE_WIDTH, so tiles stay square at 12 by 12.
 */
final static byte 
TILE_WIDTH = 12,
							TILE_HEIGHT = TILE_WIDTH;
/**
 * A full map spans 22 * 12 = 264 by 33 * 12 = 396; the visible window of 19 by 29 tiles is three
 * columns and four rows smaller.
 */
final static byte 
MAP_COLUMNS = 22,
    		MAP_ROWS   = 33;



final static byte 
VISIBLE_COLUMNS            = 19;

final static byte 
VISIBLE_ROWS = 29;

/**
 * The tile bits 1, 2 and 4 are distinct powers of two; OR-ing all three gives 7, and each can be
 * tested alone with AND.
 */
final static byte 
TILE_BIT_1 = 1;

final static byte 
    TILE_BIT_2 = 2;

final static byte 
    TILE_BIT_4 = 4;

final static byte 
    SPEED_SLOW = 1;

final static byte 
    SPEED_NORMAL = 2;

final static byte 
    SPEED_FAST = 5;

final static byte ARROW_X = 45;

final static byte
ARROW_SIZE = 7;

final static byte
ARROW_Y = 52;

final static byte 
CURSOR_X = 79;

final static byte 
CURSOR_SIZE = 7;

final static byte 
    CURSOR_Y = 0;

final static byte 
SCROLL_X = 60;

final static byte 
SCROLL_Y = 91;

final static byte 
SCROLL_SIZE = 7;

final static byte 
SCROLL_STEP = 10;

final static byte 
SLIDER_SIZE = 7;

final static byte 
SLIDER_X = 64;

final static byte 
SLIDER_HEIGHT = 7;

final static byte 
SLIDER_MARGIN = 2;

final static byte 
MARKER_SIZE = 7;

final static byte 
MARKER_GAP = 3;

final static byte
MARKER_COUNT = 3;

final static int
RESULT_Y = 147;

final static int
RESULT_MARGIN = 5;

final static byte 
RESULT_X = 78;

/**
 * COLUMN_SPACING equals ROW_SPACING by definition, as does LIST_ROW_HEIGHT below, so editing
 * ROW_SPACING moves all three.
 */
final static byte 
    ROW_SPACING = 20,
    COLUMN_SPACING  = ROW_SPACING;

final static byte
HEADER_HEIGHT = 24;

final static byte 
    ORIENTATION_HORIZONTAL = 0,
    ORIENTATION_VERTICAL   = 1;

/**
 * LIST_ROWS rows of LIST_ROW_HEIGHT 20 span 11 * 20 = 220, equal to SCREEN_HEIGHT.
 */
final static byte 
    LIST_ROWS = 11;

final static byte 
    LIST_COLUMNS = 3;

final static byte 
    LIST_ROW_HEIGHT  = ROW_SPACING;

final static byte 
    LIST_PADDING   = 4;

final static byte 
    LIST_BORDER   = 2;

final static int
TIME_LIMIT = 1600;

final static int
FONT_SIZE = 15;

final static byte

SMALL_FONT_HEIGHT  = 14,
LARGE_FONT_HEIGHT = 30;

final static byte

FONT_BASELINE = 13;



/**
 * BOX_STYLE_PLAIN and BOX_STYLE_DEFAULT both hold 0, so comparisons cannot tell them apart, and
 * the two cannot both label cases of one switch.
 */
final static byte 
BOX_STYLE_PLAIN   = 0;

final static byte 
BOX_STYLE_DEFAULT  = 0;

/**
 * CHAR_V - CHAR_A is 21, so the letters A to V inclusive number 22.
 */
final static byte 
CHAR_A = 65; // 'A'

final static byte 
CHAR_V   = 86; // 'V'

final static byte 
    CHAR_NONE  =  0;

/**
 * RECORD_SIZE is a short, so it may exceed the byte limit of 127 but not 32767.
 */
final static short 
RECORD_SIZE = 134;

/**
 * RANK_0 to RANK_6 use each value from 1 to 7 once, in a shuffled order, so the suffixes do not
 * follow the values.
 */
final static byte 
            RANK_0           = 7,
                RANK_1 = 6,
                RANK_2       = 5,
                RANK_3       = 2,
                RANK_4       = 3,
                RANK_5 = 4,
                RANK_6         = 1;

final static byte SCORE_MIN  = 0;
final static byte SCORE_STEP = 30;

/**
 * POINTS values are neither ordered nor unique: POINTS_2 and POINTS_10 both hold 5.
 */
final static int
            POINTS_0 =  7,
                POINTS_1 =  6,
                POINTS_2  =  5,
                POINTS_3   =  1,
                POINTS_4   =  2,
                POINTS_5   =  3,
                POINTS_6  =  10,
            POINTS_7 = 4,
            POINTS_8  =  11,
POINTS_9 = 23,
POINTS_10 = 5;



/**
 * Item codes 0 to 57 are consecutive, 58 values in all.
 */
final static byte 
    ITEM_0    =  0,
ITEM_1     =  1,
ITEM_2    =  2,
ITEM_3      =  3,
ITEM_4      =  4,
ITEM_5     =  5,
ITEM_6     =  6,
ITEM_7    =  7,
ITEM_8     =  8,
ITEM_9     =  9,
ITEM_10     = 10,
ITEM_11    = 11,
ITEM_12     = 12,
ITEM_13     = 13,
ITEM_14     = 14,
ITEM_15    = 15,
ITEM_16    = 16,
ITEM_17    = 17,
ITEM_18     = 18,
ITEM_19    = 19,
ITEM_20    = 20,
ITEM_21  = 21,
ITEM_22    = 22,
ITEM_23     = 23,
ITEM_24     = 24,
ITEM_25     = 25,
ITEM_26     = 26,
ITEM_27     = 27,
ITEM_28    = 28,
ITEM_29     = 29,
ITEM_30    = 30,
ITEM_31     = 31,
ITEM_32     = 32,
ITEM_33    = 33,
ITEM_34   = 34,
ITEM_35 = 35,
ITEM_36 = 36,
ITEM_37 = 37,
ITEM_38       = 38,
ITEM_39     = 39,
ITEM_40     = 40,
ITEM_41     = 41,
ITEM_42 = 42,
ITEM_43      = 43,
ITEM_44       = 44,
ITEM_45       = 45,
ITEM_46         = 46,
ITEM_47       = 47,
ITEM_48     = 48,
ITEM_49     = 49,
ITEM_50       = 50,
ITEM_51     = 51,
ITEM_52     = 52,
ITEM_53     = 53,
ITEM_54     = 54,
ITEM_55 = 55,
ITEM_56         = 56,
ITEM_57          = 57;

/**
 * The inventory has 4 * 11 = 44 cells and the shop 2 * 11 = 22; both row counts match LIST_ROWS in
 * value only.
 */
final static byte
INVENTORY_COLUMNS = 4,
                INVENTORY_ROWS = 11;

final static byte

SHOP_COLUMNS = 2,
                SHOP_ROWS   = 11;

/**
 * STATUS_ACTIVE and STATUS_BIT_1 both hold 1. STATUS_MASK 15 keeps the low four bits, so for a
 * status of 16 | 2 = 18, the result of 18 & 15 is 2, and the 16, 32 and 64 bits drop out.
 */
final static byte

STATUS_NONE = 0,
                STATUS_ACTIVE = 1,
                STATUS_BIT_1 = 1,
                STATUS_BIT_2   = 2,
                STATUS_BIT_4          = 4,
                STATUS_BIT_16   = 16,
                STATUS_BIT_32 = 32,
                STATUS_BIT_64 = 64,
                STATUS_MASK          = 15;

/**
 * EFFECT_BIT_16 to _64 reuse the STATUS_* values, so both groups put those flags in the same bits.
 * The seven effect bits OR to 127, the largest positive byte, so no further bit fits in this type.
 */
final static byte

EFFECT_BIT_1      = 1,
                EFFECT_BIT_2            = 2,
                EFFECT_BIT_4            = 4,
                EFFECT_BIT_8       = 8,
                EFFECT_BIT_16       = STATUS_BIT_16,
                EFFECT_BIT_32   = STATUS_BIT_32,
                EFFECT_BIT_64   = STATUS_BIT_64;

/**
 * All four button bits OR to 15, the same value as STATUS_MASK.
 */
final static byte    

BUTTON_BIT_1        = 1,
    BUTTON_BIT_2        = 2,
    BUTTON_BIT_4        = 4,
    BUTTON_BIT_8        = 8;

final static byte

                TOGGLE_OFF                = 0,
                TOGGLE_ON                 = 1;
final static byte
                SOUND_BIT_1               = 1,
                SOUND_BIT_2               = 2,
                SOUND_BIT_4               = 4,
                SOUND_BIT_8               = 8;
/**
 * Track codes 0 to 6 are consecutive; TRACK_TEMPO 32 and TRACK_LENGTH 35 sit apart from them in
 * the same declaration.
 */
final static byte
                TRACK_0                = 0,
                TRACK_1                 = 1,
                TRACK_2               = 2,
                TRACK_3               = 3,
                TRACK_4               = 4,
                TRACK_5               = 5,
                TRACK_6               = 6,
                TRACK_TEMPO   = 32,
                TRACK_LENGTH   = 35;

final static byte

RESULT_LOST  = 0,
                RESULT_WON  = 1;

final static byte

SAVE_NONE           = 0,
                SAVE_GAME           = 1,
SAVE_SCORES   = 2;
                
final static byte

PHASE_0  = 0,
PHASE_1  = 1,
PHASE_2    = 2,
PHASE_3      = 3,
PHASE_4       = 4;

/**
 * The directions 1 to 4 fit in the low three bits, and MOVE_FIRE 8 shares no bit with them, so
 * fire can be OR-ed onto a move: MOVE_LEFT | MOVE_FIRE = 11, and 11 & 7 gives back 3.
 */
final static byte

MOVE_NONE       = 0,
	                MOVE_UP        = 1,
	                MOVE_DOWN        = 2,
	                MOVE_LEFT          = 3,
	                MOVE_RIGHT           = 4,
	                MOVE_FIRE           = 8;

/**
 * Event codes 0 to 19 form one unbroken run, although they are split over several declarations.
 */
final static byte EVENT_0           = 0,
									EVENT_1            = 1,
									EVENT_2            = 2;

final static byte
									EVENT_3            = 3,
									EVENT_4            = 4,
									EVENT_5            = 5,
									EVENT_6            = 6,
									EVENT_7            = 7;
final static byte
									EVENT_8             = 8;

final static byte
									EVENT_9             = 9,
								EVENT_10     = 10,
                                    EVENT_11    = 11,
                                    EVENT_12        = 12,
                                    EVENT_13           = 13;

final static byte                                    
                                    EVENT_14            = 14,
                                    EVENT_15           = 15,
                                    EVENT_16          = 16,
                                    EVENT_17        = 17,
                                    EVENT_18          = 18;             
final static byte
                                    EVENT_19          = 19;  

/**
 * ANIM_NONE at -1 lies below the range 0 to 5, so a test for a negative value separates it from
 * every named animation.
 */
final static byte

ANIM_0 = 0,
                    ANIM_1           = 1,
                    ANIM_2       = 2,
                    ANIM_3       = 3,
                    ANIM_4        = 4,
    ANIM_5    = 5,
    
    ANIM_NONE  = -1;

/**
 * There are eleven sound codes, 0 to 10; MAX_SOUNDS is a separate value of 5, not the number of
 * codes.
 */
final static byte

SOUND_0 = 0,
                  SOUND_1    = 1,
                    SOUND_2 = 2,
                    SOUND_3 = 3,
                    SOUND_4  = 4,
                    SOUND_5   = 5,
                SOUND_6    = 6,
                SOUND_7  = 7,
                  SOUND_8 = 8,
                  SOUND_9  = 9,
				  SOUND_10 = 10;

final static byte
                  MAX_SOUNDS = 5;

/**
 * Volume levels rise from 0 to 3 in order, so they can be compared with < and >.
 */
final static byte

VOLUME_OFF = 0,
                VOLUME_LOW   = 1,
                    VOLUME_MEDIUM        = 2,
                    VOLUME_HIGH        = 3;
/**
 * Colours are ints written in hex; both 0x220050 and 0x72700 fit within 24 bits.
 */
final static int
                COLOR_BACKGROUND        = 0x220050;
final static int
                COLOR_PANEL          = 0x72700;
final static int
SCROLL_DELAY         = 50;
final static int
SCROLL_SPEED          = 4;


/**
 * CREDITS_TOP is written in hex, 0x47 = 71 decimal; with CREDITS_HEIGHT 110, the area reaches down
 * to 181.
 */
final static int 
CREDITS_TOP             = 0x47,
CREDITS_HEIGHT             =  110,
		
CREDITS_X           		= 74,
CREDITS_WIDTH             = 156,
                CREDITS_LINE_GAP           = 4;
  }
