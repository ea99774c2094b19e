/*
 * Keeps a position and a SpriteSheet and draws one of three things: a single pixel frame when
 * spriteIndex is non-negative, else a whole frame group when staticIndex is, else the current cell
 * of a cell sequence. Each paint draws, then calls advance, which steps the cell timer.
 */
import javax.microedition.lcdui.Graphics;

final class Animation {
    int positionX;

    int positionY;

    SpriteSheet sheet;

    int spriteIndex;

    int staticIndex;

    int sequence;

    int frame;

    int tick;

    int flags;

    Animation(SpriteSheet sheet) {
        this.sheet = sheet;
        // spriteIndex starts at 0, so paint draws pixel frame 0 until it is set negative.
        staticIndex = -1;
    }

    final void setPosition(int x, int y) {
        positionX = x;
        positionY = y;
    }

    final void setSequence(int sequence) {
        // Calling again with the same sequence keeps its frame and tick.
        if (sequence != this.sequence) {
            this.sequence = sequence;
            frame = 0;
            tick = 0;
        }
    }

    final boolean isSequenceEnd() {
        if (frame != sheet.getSequenceLength(sequence) - 1) return false;

        int duration;
        // A cell duration of zero holds that cell, so reaching the last cell counts as the end.
        if ((duration = sheet.getCellFlags(sequence, frame)) == 0) return true;

        if (tick != duration - 1) return false;

        return true;
    }

    final void paint(Graphics g) {
        if (sheet == null) return;

        int x = positionX;
        int y = positionY;
        if (spriteIndex >= 0) sheet.drawPixels(g, spriteIndex, x, y, flags); else if (staticIndex >= 0) sheet.drawSequence(g, staticIndex, x, y, flags, 0, 0); else sheet.drawCell(g, sequence, frame, x, y, flags, 0, 0);

        advance();
    }

    final void advance() {
        if (sheet == null) return;

        // single sprites and static sequences are not animated
        if (spriteIndex >= 0 || staticIndex >= 0) return;

        int duration;
        if ((duration = sheet.getCellFlags(sequence, frame)) == 0) return;

        tick++;
        // With duration 3, ticks 1 and 2 return here; the third call resets tick and moves to the
        // next cell, wrapping to 0 after the last.
        if (duration > tick) return;

        tick = 0;
        frame++;
        if (sheet.getSequenceLength(sequence) > frame) return;

        frame = 0;
    }
}
