import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteSheet {
    static int[] pixelBuffer = new int[8192];

    int[][] palettes;

    int bankCount;

    int currentBank;

    boolean translucent;

    byte[] frameSizes;

    short[] animFrameCounts;

    short[] animFrameStart;

    byte[] frameFlags;

    byte[] frameData;

    short[] sequenceLengths;

    short[] cellStart;

    byte[] cellData;

    short pixelFormat;

    byte[][] pixelData;

    Image[][] imageCache;

    static int maxLineWidth;

    static int lineHeight;

    private int spacing = 0;

    static int lineStart = -1;

    static int lineEnd = -1;

    static int[] lineWidths = new int[20];

    SpriteSheet() {
    }

    SpriteSheet(String name) {
        load(name);
    }

    final void load(String name) {
        try {
            int offset = 0;
            int size = 51000;
            InputStream is = getClass().getResourceAsStream(new StringBuffer().append(name).append(".bsprite").toString());
            byte[] data = new byte[size];
            int n;
            while (offset < size && (n = is.read(data, offset, size - offset)) > 0) {
                offset += n;
            }
            is.close();
            parse(data, 0);
        } catch (Exception ex) {
        }
    }

    final void loadSheet(String name, boolean translucent, boolean loadImages) {
        load(name);
        this.translucent = translucent;
    }

    final void parse(byte[] data, int offset) {
        try {
            System.gc();

            // skip the 6-byte header
            offset += 2;

            offset += 2;

            offset += 2;

            int nFrames = 0;
            if ((nFrames = (short) ((data[(offset++)] & 0xFF) + ((data[(offset++)] & 0xFF) << 8))) > 0) {
                frameSizes = new byte[nFrames << 1];
                System.arraycopy(data, offset, frameSizes, 0, frameSizes.length);
                offset += frameSizes.length;
            }

            int nFrameData = 0;
            if ((nFrameData = (short) ((data[(offset++)] & 0xFF) + ((data[(offset++)] & 0xFF) << 8))) > 0) {
                frameData = new byte[nFrameData << 2];
                System.arraycopy(data, offset, frameData, 0, frameData.length);
                offset += frameData.length;
            }

            int nAnims = 0;
            if ((nAnims = (short) ((data[(offset++)] & 0xFF) + ((data[(offset++)] & 0xFF) << 8))) > 0) {
                animFrameCounts = new short[nAnims];
                animFrameStart = new short[nAnims];

                for (int i = 0; i < nAnims; i++) {
                    animFrameCounts[i] = (short) ((data[(offset++)] & 0xFF) + ((data[(offset++)] & 0xFF) << 8));

                    animFrameStart[i] = (short) ((data[(offset++)] & 0xFF) + ((data[(offset++)] & 0xFF) << 8));
                }

                int nAnimFrames = nAnims << 2;
                frameFlags = new byte[nAnimFrames];

                for (int i = 0; i < nAnimFrames; i++) frameFlags[i] = data[(offset++)];
            }

            int nCells = 0;
            if ((nCells = (short) ((data[(offset++)] & 0xFF) + ((data[(offset++)] & 0xFF) << 8))) > 0) {
                cellData = new byte[nCells * 5];
                System.arraycopy(data, offset, cellData, 0, cellData.length);
                offset += cellData.length;
            }

            int nSequences = 0;
            if ((nSequences = (short) ((data[(offset++)] & 0xFF) + ((data[(offset++)] & 0xFF) << 8))) > 0) {
                sequenceLengths = new short[nSequences];
                cellStart = new short[nSequences];

                for (int i = 0; i < nSequences; i++) {
                    sequenceLengths[i] = (short) ((data[(offset++)] & 0xFF) + ((data[(offset++)] & 0xFF) << 8));

                    cellStart[i] = (short) ((data[(offset++)] & 0xFF) + ((data[(offset++)] & 0xFF) << 8));
                }

            }

            int bppFlag = (short) ((data[(offset++)] & 0xFF) + ((data[(offset++)] & 0xFF) << 8));
            bankCount = (data[(offset++)] & 0xFF);
            int paletteSize = data[(offset++)] & 0xFF;

            palettes = new int[16][];
            for (int i = 0; i < bankCount; i++) {
                palettes[i] = new int[paletteSize];
                int c;
                switch (bppFlag) {
                    case 17476:
                        // ARGB4444 entries, expanded to ARGB8888
                        for (int i2 = 0; i2 < paletteSize; i2++) {
                            c = (data[(offset++)] & 0xFF) + ((data[(offset++)] & 0xFF) << 8);
                            if ((c & 0xF000) != 61440) translucent = true;

                            palettes[i][i2] = ((c & 0xF000) << 16 | (c & 0xF000) << 12 | (c & 0xF00) << 12 | (c & 0xF00) << 8 | (c & 0xF0) << 8 | (c & 0xF0) << 4 | (c & 0xF) << 4 | c & 0xF);
                        }

                        break;
                    case -30584:
                        // ARGB8888 entries
                        for (int i2 = 0; i2 < paletteSize; i2++) {
                            c = (data[(offset++)] & 0xFF) + ((data[(offset++)] & 0xFF) << 8) + ((data[(offset++)] & 0xFF) << 16) + ((data[(offset++)] & 0xFF) << 24);

                            if ((c & 0xFF000000) != -16777216) translucent = true;

                            palettes[i][i2] = c;
                        }
                }

            }

            pixelFormat = (short) ((data[(offset++)] & 0xFF) + ((data[(offset++)] & 0xFF) << 8));

            if (nFrames > 0) {
                pixelData = new byte[nFrames][];
                for (int i = 0; i < nFrames; i++) {
                    int dataLength = (short) ((data[(offset++)] & 0xFF) + ((data[(offset++)] & 0xFF) << 8));

                    pixelData[i] = new byte[dataLength];
                    System.arraycopy(data, offset, pixelData[i], 0, dataLength);
                    offset += dataLength;
                }
            }
        } catch (Exception e) {
        }
    }

    final void cacheImages(int paletteBank, int firstFrame, int lastFrame, int sourceBank) {
        try {
            if (lastFrame == -1) lastFrame = (frameSizes.length >> 1) - 1;

            if (imageCache == null) imageCache = new Image[bankCount][];

            if (imageCache[paletteBank] == null) imageCache[paletteBank] = new Image[frameSizes.length >> 1];

            if (sourceBank >= 0) {
                for (int i = firstFrame; i <= lastFrame; i++) imageCache[paletteBank][i] = imageCache[sourceBank][i];

            } else {
                int oldBank = currentBank;
                currentBank = paletteBank;
                System.gc();

                for (int i = firstFrame; i <= lastFrame; i++) {
                    int pixelIdx = i << 1;
                    int w = frameSizes[pixelIdx] & 0xFF;
                    int h = frameSizes[(pixelIdx + 1)] & 0xFF;

                    int[] pixels;
                    if ((w > 0) && (h > 0) && (pixels = decodePixels(i, 0)) != null) {
                        boolean alpha = false;
                        for (int j = w * h - 1; j >= 0; j--) {
                            if ((pixels[j] & 0xFF000000) != -16777216) {
                                alpha = true;
                                break;
                            }

                        }

                        imageCache[paletteBank][i] = Image.createRGBImage(pixels, w, h, alpha);
                    }
                }

                currentBank = oldBank;
            }

            System.gc();
        } catch (Throwable ex) {
            // out of memory: drop the image caches
            imageCache = null;
            if (GameCore.cardSprite != null) {
                GameCore.cardSprite.imageCache = null;
            }
            if (GameCore.mainFont != null) {
                GameCore.mainFont.imageCache = null;
            }
            System.gc();
        }
    }

    final int getCellFlags(int sequence, int cell) {
        return cellData[((cellStart[sequence] + cell) * 5 + 1)] & 0xFF;
    }

    final int getSequenceLength(int sequence) {
        return sequenceLengths[sequence];
    }

    final void drawCell(Graphics g, int sequence, int cell, int x, int y, int flags, int offsetX, int offsetY) {
        int cellOffset = (cellStart[sequence] + cell) * 5;
        int pixelIdx = cellData[cellOffset] & 0xFF;
        pixelIdx |= (cellData[(cellOffset + 4)] & 0xC0) << 2;

        int vx;
        if ((flags & 0x1) != 0) vx = offsetX + cellData[(cellOffset + 2)]; else vx = offsetX - cellData[(cellOffset + 2)];

        int vy;
        if ((flags & 0x2) != 0) vy = offsetY + cellData[(cellOffset + 3)]; else vy = offsetY - cellData[(cellOffset + 3)];

        drawSequence(g, pixelIdx, x - vx, y - vy, flags ^ cellData[(cellOffset + 4)] & 0xF, vx, vy);
    }

    final void drawSequence(Graphics g, int sequence, int x, int y, int flags, int offsetX, int offsetY) {
        int nFrames = animFrameCounts[sequence];

        for (int i = 0; i < nFrames; i++) drawFrame(g, sequence, i, x, y, flags, offsetX, offsetY);
    }

    final void drawFrame(Graphics g, int sequence, int frame, int x, int y, int flags, int offsetX, int offsetY) {
        int frameOffset = animFrameStart[sequence] + frame << 2;
        int pixelIdx = frameData[frameOffset] & 0xFF;
        pixelIdx |= (frameData[(frameOffset + 3)] & 0xC0) << 2;

        int vx;
        if ((flags & 0x1) != 0) vx = x - frameData[(frameOffset + 1)]; else vx = x + frameData[(frameOffset + 1)];

        int vy;
        if ((flags & 0x2) != 0) vy = y - frameData[(frameOffset + 2)]; else vy = y + frameData[(frameOffset + 2)];

        if ((flags & 0x1) != 0) vx -= (frameSizes[(pixelIdx << 1)] & 0xFF);

        if ((flags & 0x2) != 0) vy -= (frameSizes[((pixelIdx << 1) + 1)] & 0xFF);

        drawPixels(g, pixelIdx, vx, vy, flags ^ frameData[(frameOffset + 3)] & 0xF);
    }

    final void drawPixels(Graphics g, int frame, int x, int y, int flags) {
        int pixelIdx = frame << 1;
        int w = frameSizes[pixelIdx] & 0xFF;
        int h = frameSizes[(pixelIdx + 1)] & 0xFF;

        if ((w <= 0) || (h <= 0)) return;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        if ((x + w < clipX) || (y + h < clipY) || (x >= clipX + clipW) || (y >= clipY + clipH)) return;

        Image image = null;
        if ((imageCache != null) && (currentBank < imageCache.length) && (imageCache[currentBank] != null)) image = imageCache[currentBank][frame];

        if (image == null) {
            int[] pixels;
            if ((pixels = decodePixels(frame, flags)) == null) return;
            if (translucent) {
                // MicroEmulator's drawRGB paints transparent pixels black; an image keeps them clear.
                g.drawImage(Image.createRGBImage(pixels, w, h, true), x, y, 0);
                return;
            }

            int listIdx = 0;
            int hw = w;

            int diffX = clipX - x;
            int diffY = clipY - y;

            // clip the raw pixel block against the clip rectangle
            if (x < clipX) {
                listIdx += diffX;

                w -= diffX;
                x = clipX;
            }

            if (w > clipX + clipW - x) {
                w = clipX + clipW - x;
            }

            if (y < clipY) {
                listIdx += diffY * hw;

                h -= diffY;
                y = clipY;
            }

            if (h > clipY + clipH - y) {
                h = clipY + clipH - y;
            }

            if ((w <= 0) || (h <= 0)) return;
            g.drawRGB(pixels, listIdx, hw, x, y, w, h, translucent);
        } else {
            int w2 = image.getWidth();
            int h2 = image.getHeight();
            int srcX = 0;
            int srcY = 0;

            if (y < clipY) {
                srcY = clipY - y;
                h2 -= srcY;
                y = clipY;
            }

            if (y + h2 > clipY + clipH) h2 = clipY + clipH - y;

            if ((flags & 0x2) != 0) srcY = image.getHeight() - srcY - h2;

            if ((flags & 0x1) != 0) {
                if ((flags & 0x2) != 0) g.drawRegion(image, 0, srcY, w2, h2, 3, x, y, 0); else g.drawRegion(image, 0, srcY, w2, h2, 2, x, y, 0);

            } else if ((flags & 0x2) != 0) g.drawRegion(image, 0, srcY, w2, h2, 1, x, y, 0); else g.drawRegion(image, 0, srcY, w2, h2, 0, x, y, 0);
        }
    }

    private final int[] decodePixels(int frame, int flags) {
        if ((pixelData == null) || (pixelData[frame] == null)) return null;

        int[] palette;
        if ((palette = palettes[currentBank]) == null) return null;

        int pixelIdx = frame << 1;
        int w = frameSizes[pixelIdx] & 0xFF;
        int h = frameSizes[(pixelIdx + 1)] & 0xFF;
        int val;
        int run;
        if (pixelFormat == 512) {
            // 1 bit per pixel
            byte[] src = pixelData[frame];
            int idx = 0;
            val = 0;

            while (val < w * h) {
                pixelBuffer[(val++)] = palette[(src[idx] >> 7 & 0x1)];
                pixelBuffer[(val++)] = palette[(src[idx] >> 6 & 0x1)];
                pixelBuffer[(val++)] = palette[(src[idx] >> 5 & 0x1)];
                pixelBuffer[(val++)] = palette[(src[idx] >> 4 & 0x1)];
                pixelBuffer[(val++)] = palette[(src[idx] >> 3 & 0x1)];
                pixelBuffer[(val++)] = palette[(src[idx] >> 2 & 0x1)];
                pixelBuffer[(val++)] = palette[(src[idx] >> 1 & 0x1)];
                pixelBuffer[(val++)] = palette[(src[idx] & 0x1)];
                idx++;
            }

        } else if (pixelFormat == 1024) {
            // 2 bits per pixel
            byte[] src = pixelData[frame];
            int idx = 0;
            val = 0;

            while (val < w * h) {
                pixelBuffer[(val++)] = palette[(src[idx] >> 6 & 0x3)];
                pixelBuffer[(val++)] = palette[(src[idx] >> 4 & 0x3)];
                pixelBuffer[(val++)] = palette[(src[idx] >> 2 & 0x3)];
                pixelBuffer[(val++)] = palette[(src[idx] & 0x3)];
                idx++;
            }

        } else if (pixelFormat == 5632) {
            // 4 bits per pixel, flipped while decoding
            byte[] src = pixelData[frame];
            int i = 0;
            val = 0;
            int count = w * h;

            int x = 0;
            int y = 0;
            int px = 0;
            int py = 0;

            while (val < count) {
                if ((flags & 0x2) != 0) py = h - 1 - y;

                if ((flags & 0x1) != 0) px = w - 1 - x;

                pixelBuffer[(px + py * w)] = palette[(src[i] >> 4 & 0xF)];
                val++;
                x++;
                if (x >= w) {
                    x = 0;
                    y++;
                }

                px = x;
                py = y;
                if ((flags & 0x2) != 0) py = h - 1 - y;

                if (py < 0) {
                    continue;
                }
                if ((flags & 0x1) != 0) {
                    px = w - 1 - x;
                }
                if (px < 0) {
                    continue;
                }
                pixelBuffer[(px + py * w)] = palette[(src[i] & 0xF)];
                val++;
                x++;
                if (x >= w) {
                    x = 0;
                    y++;
                }
                px = x;
                py = y;
                i++;
            }
        } else {
            int x = 0;
            int y = 0;
            int px = 0;
            int py = 0;
            if (pixelFormat == 22018) {
                // 8 bits per pixel
                byte[] src = pixelData[frame];
                val = 0;
                int count = w * h;

                for (int i = 0; i < count; i++) {
                    if ((flags & 0x2) != 0) py = h - 1 - y;

                    if ((flags & 0x1) != 0) px = w - 1 - x;

                    pixelBuffer[(px + py * w)] = palette[(src[i] & 0xFF)];
                    x++;
                    if (x >= w) {
                        x = 0;
                        y++;
                    }

                    px = x;
                    py = y;
                }
            } else if (pixelFormat == 10225) {
                // run-length encoded: values above 127 start a run of (value - 128) pixels
                byte[] src = pixelData[frame];
                int i = 0;
                val = 0;
                int count = w * h;

                while (val < count) {
                    if ((run = src[(i++)] & 0xFF) > 127) {
                        int c = palette[(src[(i++)] & 0xFF)];
                        run -= 128;

                        while (run-- > 0) {
                            if ((flags & 0x2) != 0) py = h - 1 - y;

                            if ((flags & 0x1) != 0) px = w - 1 - x;

                            pixelBuffer[(px + py * w)] = c;
                            val++;
                            x++;
                            if (x >= w) {
                                x = 0;
                                y++;
                            }

                            px = x;
                            py = y;
                        }
                    } else {
                        if ((flags & 0x2) != 0) py = h - 1 - y;

                        if ((flags & 0x1) != 0) px = w - 1 - x;

                        pixelBuffer[(px + py * w)] = palette[(run & 0xFF)];
                        val++;
                        x++;
                        if (x >= w) {
                            x = 0;
                            y++;
                        }

                        px = x;
                        py = y;
                    }
                }
            }
        }
        return pixelBuffer;
    }

    /**
     * Chooses the palette bank used by the draws that follow.
     */
    final void setPalette(int bank) {
        currentBank = bank;
    }

    final int getSpacing() {
        return spacing;
    }

    final void setSpacing(int s) {
        spacing = s;
    }

    final void layoutText(String text) {
        maxLineWidth = 0;
        lineHeight = frameSizes[1] & 0xFF;
        int totalWidth = 0;
        int lineCount = 0;

        int start = lineStart >= 0 ? lineStart : 0;

        int end = lineEnd >= 0 ? lineEnd : text.length();

        for (int i = start; i < end; i++) {
            char c = text.charAt(i);

            if (c == ' ') {
                totalWidth += (frameSizes[0] & 0xFF) + frameData[1];
            } else if (c == '\n') {
                if (totalWidth > maxLineWidth) maxLineWidth = totalWidth;

                lineWidths[(lineCount++)] = totalWidth;
                totalWidth = 0;

                lineHeight += spacing + (frameSizes[1] & 0xFF);
            } else if (c < ' ') {
                switch (c) {
                    case '\u0001':
                        // skip the palette selector that follows
                        i++;
                        char t = text.charAt(i);
                        break;
                    default:
                }
            } else {
                int index = mapCharCode(c);

                totalWidth += (frameSizes[(index << 1)] & 0xFF) - frameData[((index << 2) + 1)] + frameData[1];
            }
        }

        if (totalWidth > maxLineWidth) maxLineWidth = totalWidth;

        lineWidths[lineCount] = totalWidth;

        if (maxLineWidth > 0) maxLineWidth -= frameData[1];
    }

    final void drawText(Graphics g, String text, int x, int y, int flags) {
        text = text.toUpperCase();

        int vx = x;
        y -= frameData[2];

        if (((flags & 0x20) != 0) || ((flags & 0x8) != 0) || ((flags & 0x2) != 0) || ((flags & 0x1) != 0)) {
            layoutText(text);

            if ((flags & 0x20) != 0) y -= lineHeight; else if ((flags & 0x2) != 0) y -= lineHeight >> 1;
        }

        int lineCount = 0;
        int oldBank = currentBank;

        int start = lineStart >= 0 ? lineStart : 0;

        int end = lineEnd >= 0 ? lineEnd : text.length();

        for (int i = start; i < end; i++) {
            char c = text.charAt(i);

            if (c == ' ') {
                vx += (frameSizes[0] & 0xFF) + frameData[1];
            } else if (c == '\n') {
                vx = x;
                y += spacing + (frameSizes[1] & 0xFF);
                lineCount++;
            } else if (c < ' ') {
                switch (c) {
                    case '\u0001':
                        // the next character selects the palette bank
                        i++;
                        int code = text.charAt(i);
                        switch (code) {
                            case 48:
                                currentBank = 0;
                                continue;
                            case 50:
                                currentBank = 2;
                                continue;
                            case 51:
                                currentBank = 3;
                                continue;
                        }

                        break;
                }
            } else {
                int index = mapCharCode(c);
                int tx = vx;

                if ((flags & 0x8) != 0) tx -= lineWidths[lineCount]; else if ((flags & 0x1) != 0) tx -= lineWidths[lineCount] >> 1;

                drawFrame(g, 0, index, tx, y, 0, 0, 0);

                vx += (frameSizes[(index << 1)] & 0xFF) - frameData[((index << 2) + 1)] + frameData[1];
            }
        }

        currentBank = oldBank;
    }

    // maps a character code to its glyph index in the font sheet
    private final int mapCharCode(int c) {
        if (c > 127) {
            if ((c >= 192) && (c <= 221)) c += 32;

            switch (c) {
                case 224:
                    c = 130;
                    break;
                case 225:
                    c = 129;
                    break;
                case 226:
                    c = 131;
                    break;
                case 250:
                    c = 151;
                    break;
                case 227:
                    c = 132;
                    break;
                case 228:
                    c = 128;
                    break;
                case 234:
                    c = 138;
                    break;
                case 233:
                    c = 136;
                    break;
                case 232:
                    c = 137;
                    break;
                default:
                    c = 63;
                    break;
                case 236:
                    c = 140;
                    break;
                case 237:
                    c = 139;
                    break;
                case 238:
                    c = 141;
                    break;
                case 241:
                    c = 142;
                    break;
                case 246:
                    c = 143;
                    break;
                case 242:
                    c = 145;
                    break;
                case 243:
                    c = 144;
                    break;
                case 249:
                    c = 152;
                    break;
                case 244:
                    c = 147;
                    break;
                case 245:
                    c = 146;
                    break;
                case 252:
                    c = 150;
                    break;
                case 158:
                    c = 158;
                    break;
                case 223:
                    c = 134;
                    break;
                case 156:
                    c = 153;
                    break;
                case 247:
                    c = 158;
                    break;
                case 191:
                    c = 157;
                    break;
                case 169:
                    c = 159;
                    break;
                case 231:
                    c = 135;
                    break;
                case 189:
                    c = 148;
                    break;
                case 188:
                    c = 133;
                    break;
                case 190:
                    c = 149;
                    break;
                case 161:
                    c = 156;
            }

        }

        return c - 32;
    }

    final void drawLines(Graphics g, String text, int x, int y, int flags) {
        int numLines = 0;
        int end = text.length();
        int[] eolIndices = new int[100];

        for (int i = 0; i < end; i++) if (text.charAt(i) == '\n') eolIndices[(numLines++)] = i;

        eolIndices[(numLines++)] = end;

        int delta = spacing + (frameSizes[1] & 0xFF);

        if ((flags & 0x20) != 0) y -= delta * (numLines - 1); else if ((flags & 0x2) != 0) y -= delta * (numLines - 1) >> 1;

        for (int i = 0; i < numLines; i++) {
            lineStart = i > 0 ? eolIndices[(i - 1)] + 1 : 0;

            lineEnd = eolIndices[i];
            drawText(g, text, x, y + i * delta, flags);
        }

        lineStart = -1;
        lineEnd = -1;
    }
}
