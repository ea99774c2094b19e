import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes the placeholder sprite sheets src/main/resources/Resources/*.bsprite that GameCore loads.
 * Run from the repository root: java tools/MakeSprites.java
 *
 * The art is blank: one flat colour per image. Only characters are drawn, from DejaVu fonts with
 * antialiasing off: the glyphs of the three bitmap fonts and the ranks and suits of the cards.
 *
 * Layout, as SpriteSheet.parse reads it (numbers little-endian, counts 16-bit):
 * 6 header bytes; images: count, then w,h bytes each; modules (an image placed at dx,dy):
 * count, then image, dx, dy, flags bytes each; sequences (module groups, drawn by drawSequence):
 * count, then (module count, first module) pairs, then x,y,w,h bounds bytes each; cells (a
 * sequence shown for delay ticks at dx,dy): count, then sequence, delay, dx, dy, flags bytes
 * each; animations (cell runs, played by AnimationPlayer): count, then (cell count, first cell)
 * pairs; palettes: format 0x8888 (ARGB8888), bank count byte, colour count byte, the colours;
 * pixels: format 0x5602 (one palette index per byte), then per image a length and the bytes.
 */
public class MakeSprites {
    static final String OUT = "src/main/resources/Resources/";
    static final String FONTS = "/usr/share/fonts/truetype/dejavu/";

    /** Card backs per casino, shared by new_cardset and hand. */
    static final int[] BACKS = {0xFF2040A0, 0xFF207030, 0xFF902020, 0xFF703090};

    /** Glyphs 96 to 127 of the fonts, for the codes 128 to 159 that SpriteSheet.mapCharCode makes. */
    static final String EXTRA = "\u00e4\u00e1\u00e0\u00e2\u00e3\u00bc\u00df\u00e7\u00e9\u00e8\u00ea\u00ed\u00ec\u00ee"
            + "\u00f1\u00f6\u00f3\u00f2\u00f5\u00f4\u00bd\u00be\u00fc\u00fa\u00f9\u0153  \u00a1\u00bf\u00f7\u00a9";

    /** Suits 0 to 3 (card bits 0x30); bit 0x10 marks the red ones. */
    static final String SUITS = "\u2660\u2665\u2663\u2666";

    static final String[] RANKS = {"A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K"};

    public static void main(String[] args) throws Exception {
        int[] black = {0xFF000000, 0xFF0000A0, 0xFFA00000, 0xFF006000, 0xFF600060, 0xFF006060};
        int[] light = {0xFFFFFFFF, 0xFFFF4040, 0xFFFFE040, 0xFFFF9020, 0xFF80FF80, 0xFF60E0FF};
        // font_small: bank 0 is the outline and the text on light boxes, bank 2 the outlined text.
        font("font_small", "DejaVuSans.ttf", 9, 0, new int[] {0xFF000000, 0xFFA0E0FF, 0xFFFFFFFF, 0xFFFFE040, 0xFF80FF80, 0xFFFF9020});
        // font_middle: the code sets the letter spacing to -1, so each glyph gets a spare column.
        font("font_middle", "DejaVuSans-Bold.ttf", 9, 1, light);
        // font_small_7: dark inks, as drawButton writes on a cream bubble.
        font("font_small_7", "DejaVuSansCondensed.ttf", 9, 0, black);

        cards();
        zoomin();
        hand();
        for (int i = 0; i < 4; i++) croupier(i);

        // Left and right arrows, then the badges of casinos 0-3, coloured by bank (soundIds - 9).
        Sheet s = new Sheet(bank(0xFFFFFFFF, 0xFFC0C0C0), bank(0xFFFFFFFF, 0xFFFFD700),
                bank(0xFFFFFFFF, 0xFF40C0FF), bank(0xFFFFFFFF, 0xFFFF6060));
        s.rect(0, 0, 21, 21, 1).seq();
        s.rect(0, 0, 21, 21, 1).seq();
        for (int i = 0; i < 4; i++) s.rect(0, 0, 28, 20, 2).seq();
        s.write("big_arrows");

        // 0 left, 1 right (unused), 2 up and 3 down (menu scrolling, in a 10 x 10 box), 4 and 5
        // the left and right soft key icons, 6 drawn instead of label 14.
        s = new Sheet(bank(0xFFFFFFFF, 0xFFFFC000));
        s.rect(0, 0, 6, 8, 1).seq();
        s.rect(0, 0, 6, 8, 1).seq();
        s.rect(0, 0, 8, 6, 1).seq();
        s.rect(0, 0, 8, 6, 1).seq();
        s.rect(0, 0, 12, 12, 2).seq();
        s.rect(0, 0, 11, 11, 2).seq();
        s.rect(0, 0, 12, 12, 2).seq();
        s.write("arrows");

        // One tile per game, centred by the width in its bounds.
        s = new Sheet(bank(0xFF40A040, 0xFFA04040, 0xFF4040A0, 0xFFA0A040));
        for (int i = 0; i < 4; i++) s.rect(0, 0, 100, 20, 1 + i).seq();
        s.write("selectgame_items");

        // 0 the stake picture, drawn at (83, 115); 1 one level bar of the two gauges.
        s = new Sheet(bank(0xFFC09030, 0xFF30C030));
        s.rect(-25, 0, 50, 40, 1).seq();
        s.rect(0, 0, 26, 5, 2).seq();
        s.write("bet");

        // Sparks of three sizes; animation 0 on the foundation row, 1 on a moved card, 2 at the
        // score (151, 202).
        s = new Sheet(bank(0xFFFFFF80, 0xFFFFD040, 0xFFFFFFFF));
        for (int i = 0; i < 3; i++) s.rect(-1 - i, -1 - i, 3 + 2 * i, 3 + 2 * i, 1 + i).seq();
        s.anim(c(0, 2, 11, 6), c(1, 2, 11, 6), c(2, 2, 11, 6), c(1, 2, 11, 6));
        s.anim(c(0, 2, 11, 6), c(1, 2, 11, 6), c(2, 2, 11, 6), c(1, 2, 11, 6));
        s.anim(c(0, 2, 10, 5), c(1, 2, 10, 5), c(2, 2, 10, 5), c(1, 2, 10, 5));
        s.write("particles");

        // The confirmation strip along the bottom, drawn at (88, 203).
        s = new Sheet(bank(0xFF303050));
        s.rect(-88, 0, 176, 17, 1).seq();
        s.write("ingame_menu");

        // Z marks over the sleeping croupier, drawn at (15, 220 - croupierOffsets).
        s = new Sheet(bank(0xFFE0E0FF));
        for (int i = 0; i < 3; i++) s.rect(0, 0, 3 + i, 3 + i, 1).seq();
        s.anim(c(0, 6, 16, -6), c(1, 6, 19, -12), c(2, 6, 22, -19));
        s.write("zzz");

        // The table art for games 9-12 (the sequence), in the colour of the casino (the bank): a
        // band behind the top row of piles. Drawn at (80, 80).
        s = new Sheet(bank(0xFF016000), bank(0xFF600000), bank(0xFF604E00), bank(0xFF00205E));
        for (int i = 0; i < 4; i++) s.rect(-80, -80, 176, 42, 1).seq();
        s.write("backgrounds");

        // The pointers of the drawButton bubble: 0 at its left, 1 under its lower right corner.
        s = new Sheet(bank(0xFFFFFFE5));
        s.rect(0, 0, 10, 10, 1).seq();
        s.rect(0, 0, 8, 8, 1).seq();
        s.write("dialog_arrow");

        // Game select screen, bank = game: sequences 0-2 the frame sliding in (animation 0 from
        // the right, 1 from the left, ending on cell 2 at (82, 25)), 3-6 the game pictures at
        // (19, 25).
        s = new Sheet(bank(0xFF306030, 0xFF60C060), bank(0xFF603030, 0xFFC06060),
                bank(0xFF303060, 0xFF6060C0), bank(0xFF606030, 0xFFC0C060));
        for (int i = 0; i < 3; i++) s.rect(-63 + 40 - 20 * i, 0, 140, 76, 1).seq();
        for (int i = 0; i < 4; i++) s.rect(4, 4, 132, 68, 2).seq();
        s.cells.add(c(2, 1, 0, 0)); // a spare cell 0, shown if animation 0 is drawn at frame -1
        s.anim(c(0, 3, 0, 0), c(1, 3, 0, 0), c(2, 1, 0, 0));
        s.anim(c(2, 3, -40, 0), c(2, 3, -20, 0), c(2, 1, 0, 0));
        s.write("selectgame");

        // The money strip under the casino pictures, drawn at (80, 153).
        s = new Sheet(bank(0xFF202020));
        s.rect(-80, 0, 176, 67, 1).seq();
        s.write("casino_bkg");

        // 0-3 the casino icons, 4-7 the current one.
        s = new Sheet(bank(0xFF808080, 0xFFFFD700));
        for (int i = 0; i < 4; i++) s.rect(0, 0, 26, 26, 1).seq();
        for (int i = 0; i < 4; i++) s.rect(-1, -1, 28, 28, 2).seq();
        s.write("casinoicons");

        // Full screen pictures drawn at (80, 80); casino banks: 0 open, 1 locked.
        int[] casinos = {0xFF2E7D32, 0xFFB71C1C, 0xFFB08000, 0xFF1565C0};
        for (int i = 0; i < 4; i++) {
            s = new Sheet(bank(casinos[i]), bank(casinos[i] >> 2 & 0x3F3F3F | 0xFF000000));
            s.rect(-80, -80, 176, 220, 1).seq();
            s.write("casino" + i);
        }
        s = new Sheet(bank(0xFF102040));
        s.rect(-80, -80, 176, 220, 1).seq();
        s.write("splash");

        // The tutorial text cloud, drawn at (88, 155).
        s = new Sheet(bank(0xFF8AA8D0));
        s.rect(-88, 0, 176, 44, 1).seq();
        s.write("tutorial");

        // Key help: 0 the keypad at (92, 80), 1 the extra keys of games 9 and 11 at (85, 80).
        s = new Sheet(bank(0xFF404860, 0xFF606880));
        s.rect(-64, -60, 120, 100, 1).seq();
        s.rect(-20, 45, 40, 30, 2).seq();
        s.write("keys");

        // The blinking jackpot banner, drawn at (56, 87).
        s = new Sheet(bank(0xFFFFD700));
        s.rect(0, 0, 64, 14, 1).seq();
        s.write("jackpot");

        // The picture of screen 54, drawn at (40, 84) above a blinking text at y 160.
        s = new Sheet(bank(0xFF8040C0));
        s.rect(0, 0, 96, 60, 1).seq();
        s.write("splash2");

        // End screen icons: 0 bonus at (25, 150), 1 record at (67, 150).
        s = new Sheet(bank(0xFFFFC040, 0xFF40C0FF));
        s.rect(0, 0, 30, 24, 1).seq();
        s.rect(0, 0, 30, 24, 2).seq();
        s.write("endgameicons");

        // The result panel, drawn at (80, 80) and clipped to (12, 52, 100, 127).
        s = new Sheet(bank(0xFF1A2A4A));
        s.rect(-68, -28, 100, 127, 1).seq();
        s.write("winlose");

        // Out of money: animation 2 drops the empty purse in, then 0 loops; at (14, 110), clipped
        // to (13, 86, 97, 62).
        s = new Sheet(bank(0xFF808080, 0xFF606060));
        s.rect(30, -20, 40, 30, 1).seq();
        s.rect(30, -20, 40, 30, 2).seq();
        s.anim(c(0, 8, 0, 0), c(1, 8, 0, 0));
        s.anim(c(1, 1, 0, 0));
        s.anim(c(0, 2, 0, -24), c(0, 2, 0, -16), c(0, 2, 0, -8), c(0, 2, 0, 0), c(1, 4, 0, 2), c(0, 4, 0, 0));
        s.write("broke");
    }

    /**
     * A bitmap font: glyph i is image i and module i; sequence 0 holds all modules, so drawText
     * draws glyph i as its frame i. Image 0 (space) sets the line height, module 0's dx the letter
     * spacing. One bank per ink colour; colour 0 is clear.
     */
    static void font(String name, String file, float size, int extra, int[] inks) throws Exception {
        int[][] banks = new int[inks.length][];
        for (int i = 0; i < inks.length; i++) banks[i] = bank(inks[i]);
        Sheet s = new Sheet(banks);
        Font f = font(file, size);
        int cap = capHeight(f);
        int h = cap + 2;
        for (int i = 0; i < 128; i++) {
            char ch = i < 96 ? Character.toUpperCase((char) (i + 32)) : EXTRA.charAt(i - 96);
            String t = i == 95 ? " " : String.valueOf(ch);
            int w = width(f, t) + extra;
            s.put(s.image(w, h, draw(f, t, w, h, 0, cap, 1)), 0, 0);
        }
        s.seq();
        s.write(name);
    }

    /**
     * new_cardset. Sequences 0-55 are the 22 x 33 cards, 56-111 the same for the 19 x 29 cards of
     * game 11: 0-12 suit 2 (A-K), 13-25 suit 0, 26-29 the backs of casinos 0-3, 30-42 suit 3,
     * 43-55 suit 1. Banks: 0 black suits, 1 black picked, 2 red suits, 3 red picked.
     * Animations 0-4: the king of suit 0-3 dropping from the foundation row after a win.
     */
    static void cards() throws Exception {
        int[] b = {0, 0xFF202020, 0xFFFFFFFF, 0xFF000000, BACKS[0], BACKS[1], BACKS[2], BACKS[3]};
        int[] picked = b.clone();
        picked[2] = 0xFFFFE070;
        int[] red = b.clone();
        red[3] = 0xFFD00000;
        int[] redPicked = picked.clone();
        redPicked[3] = 0xFFD00000;
        Sheet s = new Sheet(b, picked, red, redPicked);
        Font rankFont = font("DejaVuSansCondensed-Bold.ttf", 9);
        Font suitFont = font("DejaVuSans.ttf", 8);
        Font bigFont = font("DejaVuSans.ttf", 14);
        int[] rank = new int[13];
        for (int r = 0; r < 13; r++) rank[r] = s.symbol(rankFont, RANKS[r], 3, 2);
        int[] suit = new int[4];
        int[] big = new int[4];
        for (int i = 0; i < 4; i++) {
            suit[i] = s.symbol(suitFont, SUITS.substring(i, i + 1), 3, 2);
            big[i] = s.symbol(bigFont, SUITS.substring(i, i + 1), 3, 2);
        }
        int[][] sizes = {{22, 33}, {19, 29}};
        for (int[] wh : sizes) {
            int w = wh[0], h = wh[1];
            for (int block = 0; block < 5; block++) {
                if (block == 2) {
                    for (int t = 0; t < 4; t++) s.rect(0, 0, w, h, 1).rect(1, 1, w - 2, h - 2, 4 + t).seq();
                    continue;
                }
                int su = new int[] {2, 0, 0, 3, 1}[block];
                for (int r = 0; r < 13; r++) {
                    s.rect(0, 0, w, h, 1).rect(1, 1, w - 2, h - 2, 2);
                    s.put(rank[r], 2, 2);
                    s.put(suit[su], w - 2 - s.w(suit[su]), 2);
                    s.put(big[su], (w - s.w(big[su])) / 2, (h - s.h(big[su])) / 2 + 4);
                    s.seq();
                }
            }
        }
        int[] kings = {25, 55, 12, 42, 25};
        for (int k : kings) {
            int[][] cells = new int[11][];
            for (int i = 0; i < 11; i++) cells[i] = c(k, 1, 0, -86 + 20 * i);
            s.anim(cells);
        }
        s.write("new_cardset");
    }

    /**
     * zoomin, the enlarged card under an idle cursor: 0 the face, 1-4 the suits 0, 3, 2, 1,
     * 5-16 the ranks 2-K, 17 the ace, 18 the back. Bank 0 red ink, bank 1 black.
     */
    static void zoomin() throws Exception {
        Sheet s = new Sheet(bank(0xFF202020, 0xFFFFFFFF, 0xFFD00000, BACKS[0]),
                bank(0xFF202020, 0xFFFFFFFF, 0xFF000000, BACKS[0]));
        Font rankFont = font("DejaVuSansCondensed-Bold.ttf", 12);
        Font suitFont = font("DejaVuSans.ttf", 14);
        s.rect(2, 8, 36, 26, 1).rect(3, 9, 34, 24, 2).seq();
        for (int i : new int[] {0, 3, 2, 1}) s.put(s.symbol(suitFont, SUITS.substring(i, i + 1), 3, 2), 0, 0).seq();
        for (int r = 1; r <= 13; r++) s.put(s.symbol(rankFont, RANKS[r % 13], 3, 2), 0, 0).seq();
        s.rect(2, 8, 36, 26, 1).rect(3, 9, 34, 24, 4).seq();
        s.write("zoomin");
    }

    /**
     * hand: sequences 0-3 the pointer (0 still, 1 pressed, 2 and 3 nudged), 4 the pointer on a
     * carried card, 5-8 the croupier's hand of casino 0-3 holding a card, 9-12 the same hand
     * alone. Animations: 0 the idle pointer, 1 a card being carried, 3 + 2t turning the waste,
     * 4 + 2t dealing a card from the stock (its cells 0-3 also show the stock being turned
     * over), 11 + 2t putting a card back, for casino t; 2, 12, 14 and 16 are unused.
     */
    static void hand() throws Exception {
        int[] p = {0, 0xFFF0C090, 0xFFE09050, 0xFF202020, BACKS[0], BACKS[1], BACKS[2], BACKS[3],
                0xFF404040, 0xFF205020, 0xFF502020, 0xFF402050};
        Sheet s = new Sheet(p);
        s.rect(0, 0, 10, 14, 1).seq();
        s.rect(0, 0, 10, 14, 2).seq();
        s.rect(1, 1, 10, 14, 1).seq();
        s.rect(0, 2, 10, 14, 1).seq();
        s.rect(0, 0, 10, 14, 1).seq();
        for (int t = 0; t < 4; t++) s.rect(0, 0, 22, 33, 3).rect(1, 1, 20, 31, 4 + t).rect(8, 18, 16, 12, 8 + t).seq();
        for (int t = 0; t < 4; t++) s.rect(8, 18, 16, 12, 8 + t).seq();
        s.anim(c(0, 6, 0, 0), c(2, 6, 0, 0));
        s.anim(c(1, 2, 0, 0), c(1, 2, 0, -2), c(1, 2, 0, -4), c(1, 2, 0, -2));
        s.anim(c(0, 1, 0, 0));
        for (int t = 0; t < 4; t++) {
            s.anim(c(9 + t, 1, 0, 0), c(9 + t, 1, 6, 0), c(9 + t, 1, 12, 0), c(9 + t, 1, 18, 0), c(9 + t, 1, 24, 0), c(9 + t, 1, 30, 0));
            s.anim(c(5 + t, 1, 0, 0), c(5 + t, 1, 9, 0), c(5 + t, 1, 18, 0), c(5 + t, 1, 27, 0));
        }
        for (int t = 0; t < 4; t++) {
            s.anim(c(9 + t, 1, 0, -12), c(9 + t, 1, 0, -8), c(9 + t, 1, 0, -4), c(9 + t, 1, 0, 0));
            if (t < 3) s.anim(c(0, 1, 0, 0));
        }
        s.write("hand");
    }

    /**
     * croupier0-3: 0 and 1 the win and loss poses, right-aligned at y 86 by their width; 2 the
     * croupier at (0, 220 - height), 3-5 the same moved a little (other poses). Animations:
     * 0 pleased, 1 sorry, 2 shrugging, 3 idle, 4 falling asleep (its cell 2 is held asleep).
     */
    static void croupier(int n) throws Exception {
        int h = new int[] {83, 81, 85, 84}[n];
        int base = new int[] {0xFF806040, 0xFF406080, 0xFF608040, 0xFF804060}[n];
        Sheet s = new Sheet(bank(base, 0xFFFFD040, 0xFF8080A0));
        s.rect(0, 0, 60, 84, 2).seq();
        s.rect(0, 0, 60, 84, 3).seq();
        s.rect(0, 0, 44, h, 1).seq();
        s.rect(0, -2, 44, h, 1).seq();
        s.rect(2, 0, 44, h, 1).seq();
        s.rect(0, 3, 44, h, 1).seq();
        s.anim(c(3, 4, 0, 0), c(2, 4, 0, 0), c(3, 4, 0, 0), c(2, 1, 0, 0));
        s.anim(c(4, 4, 0, 0), c(2, 4, 0, 0), c(4, 4, 0, 0), c(2, 1, 0, 0));
        s.anim(c(4, 6, 0, 0), c(3, 6, 0, 0), c(2, 1, 0, 0));
        s.anim(c(2, 40, 0, 0), c(3, 4, 0, 0));
        s.anim(c(2, 6, 0, 0), c(4, 6, 0, 0), c(5, 1, 0, 0));
        s.write("croupier" + n);
    }

    /** One animation cell: sequence, delay in ticks, dx, dy. */
    static int[] c(int seq, int delay, int dx, int dy) {
        return new int[] {seq, delay, dx, dy};
    }

    /** A palette bank: colour 0 clear, then the given colours. */
    static int[] bank(int... colours) {
        int[] b = new int[colours.length + 1];
        System.arraycopy(colours, 0, b, 1, colours.length);
        return b;
    }

    static Font font(String file, float size) throws Exception {
        return Font.createFont(Font.TRUETYPE_FONT, new File(FONTS + file)).deriveFont(size);
    }

    static int width(Font f, String t) {
        BufferedImage bi = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        return bi.createGraphics().getFontMetrics(f).stringWidth(t);
    }

    /** Rows from the top of an H to the baseline. */
    static int capHeight(Font f) {
        byte[] px = draw(f, "H", 32, 32, 0, 24, 1);
        int top = 0;
        while (top < 24 && Arrays.equals(Arrays.copyOfRange(px, top * 32, top * 32 + 32), new byte[32])) top++;
        return 24 - top;
    }

    /** Draws t with its baseline at (x, base) into a w x h image of palette indexes: ink or 0. */
    static byte[] draw(Font f, String t, int w, int h, int x, int base, int ink) {
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bi.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setFont(f);
        g.setColor(Color.BLACK);
        g.drawString(t, x, base);
        byte[] px = new byte[w * h];
        for (int i = 0; i < px.length; i++) if (bi.getRGB(i % w, i / w) >>> 24 != 0) px[i] = (byte) ink;
        return px;
    }

    static class Sheet {
        final List<int[]> sizes = new ArrayList<>();
        final List<byte[]> pixels = new ArrayList<>();
        final Map<String, Integer> flats = new HashMap<>();
        final List<int[]> modules = new ArrayList<>(); // image, dx, dy
        final List<int[]> seqs = new ArrayList<>(); // module count, first module, x, y, w, h
        final List<int[]> cells = new ArrayList<>(); // sequence, delay, dx, dy
        final List<int[]> anims = new ArrayList<>(); // cell count, first cell
        final List<int[]> open = new ArrayList<>(); // the modules of the sequence being built
        final int[][] banks;

        Sheet(int[]... banks) {
            this.banks = banks;
        }

        int image(int w, int h, byte[] px) {
            sizes.add(new int[] {w, h});
            pixels.add(px);
            return sizes.size() - 1;
        }

        int w(int image) {
            return sizes.get(image)[0];
        }

        int h(int image) {
            return sizes.get(image)[1];
        }

        /** A w x h image of one colour, made once. */
        int flat(int w, int h, int colour) {
            Integer i = flats.get(w + "x" + h + "c" + colour);
            if (i == null) {
                byte[] px = new byte[w * h];
                Arrays.fill(px, (byte) colour);
                i = image(w, h, px);
                flats.put(w + "x" + h + "c" + colour, i);
            }
            return i;
        }

        /**
         * Text t in ink on colour back, cropped to its pixels. Opaque, because the banks the code
         * does not cache are drawn with drawRGB, which MicroEmulator does not blend.
         */
        int symbol(Font f, String t, int ink, int back) {
            byte[] px = draw(f, t, 64, 64, 8, 48, ink);
            int x0 = 64, y0 = 64, x1 = 0, y1 = 0;
            for (int i = 0; i < px.length; i++) {
                if (px[i] != 0) {
                    x0 = Math.min(x0, i % 64);
                    y0 = Math.min(y0, i / 64);
                    x1 = Math.max(x1, i % 64 + 1);
                    y1 = Math.max(y1, i / 64 + 1);
                }
            }
            byte[] crop = new byte[(x1 - x0) * (y1 - y0)];
            for (int y = y0; y < y1; y++) System.arraycopy(px, y * 64 + x0, crop, (y - y0) * (x1 - x0), x1 - x0);
            for (int i = 0; i < crop.length; i++) if (crop[i] == 0) crop[i] = (byte) back;
            return image(x1 - x0, y1 - y0, crop);
        }

        /** Places an image in the sequence being built, its top-left corner at (x, y). */
        Sheet put(int image, int x, int y) {
            open.add(new int[] {image, x, y});
            return this;
        }

        /**
         * Places a flat rectangle, cut into strips of at most 4096 pixels so images stay small
         * (SpriteSheet decodes into an 8192 pixel buffer). Equal strips share one image.
         */
        Sheet rect(int x, int y, int w, int h, int colour) {
            int step = Math.min(h, 4096 / w);
            for (int s = step; s > step / 2; s--) {
                if (h % s == 0 && y + h - s <= 127) {
                    step = s;
                    break;
                }
            }
            for (int top = 0; top < h; top += step) put(flat(w, Math.min(step, h - top), colour), x, y + top);
            return this;
        }

        /** Ends the sequence being built and returns its number. */
        int seq() {
            int x0 = 127, y0 = 127, x1 = -128, y1 = -128;
            for (int[] m : open) {
                x0 = Math.min(x0, m[1]);
                y0 = Math.min(y0, m[2]);
                x1 = Math.max(x1, m[1] + w(m[0]));
                y1 = Math.max(y1, m[2] + h(m[0]));
            }
            seqs.add(new int[] {open.size(), modules.size(), x0, y0, x1 - x0, y1 - y0});
            modules.addAll(open);
            open.clear();
            return seqs.size() - 1;
        }

        /** Adds an animation of the given cells and returns its number. */
        int anim(int[]... c) {
            anims.add(new int[] {c.length, cells.size()});
            cells.addAll(Arrays.asList(c));
            return anims.size() - 1;
        }

        void write(String name) throws Exception {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            o.write(new byte[6]);
            le16(o, sizes.size());
            for (int[] s : sizes) {
                if (s[0] > 255 || s[1] > 255 || s[0] * s[1] > 8192) throw new IllegalStateException(name + ": image too big");
                o.write(s[0]);
                o.write(s[1]);
            }
            le16(o, modules.size());
            for (int[] m : modules) {
                if (m[1] != (byte) m[1] || m[2] != (byte) m[2]) throw new IllegalStateException(name + ": offset out of range");
                o.write(m[0]);
                o.write(m[1]);
                o.write(m[2]);
                o.write(m[0] >> 8 << 6);
            }
            le16(o, seqs.size());
            for (int[] s : seqs) {
                le16(o, s[0]);
                le16(o, s[1]);
            }
            for (int[] s : seqs) for (int i = 2; i < 6; i++) o.write(s[i]);
            le16(o, cells.size());
            for (int[] c : cells) {
                if (c[2] != (byte) c[2] || c[3] != (byte) c[3]) throw new IllegalStateException(name + ": offset out of range");
                o.write(c[0]);
                o.write(c[1]);
                o.write(c[2]);
                o.write(c[3]);
                o.write(c[0] >> 8 << 6);
            }
            le16(o, anims.size());
            for (int[] a : anims) {
                le16(o, a[0]);
                le16(o, a[1]);
            }
            le16(o, 0x8888);
            o.write(banks.length);
            o.write(banks[0].length);
            for (int[] b : banks) {
                for (int c : b) {
                    le16(o, c);
                    le16(o, c >>> 16);
                }
            }
            le16(o, 0x5602);
            for (byte[] p : pixels) {
                le16(o, p.length);
                o.write(p);
            }
            if (o.size() > 51000) throw new IllegalStateException(name + ": over the 51000 bytes SpriteSheet.load reads");
            try (FileOutputStream f = new FileOutputStream(OUT + name + ".bsprite")) {
                o.writeTo(f);
            }
            System.out.println(name + ".bsprite: " + o.size() + " bytes, " + sizes.size() + " images, " + modules.size() + " modules, "
                    + seqs.size() + " sequences, " + cells.size() + " cells, " + anims.size() + " animations, " + banks.length + " banks");
        }

        static void le16(ByteArrayOutputStream o, int v) {
            o.write(v);
            o.write(v >> 8);
        }
    }
}
