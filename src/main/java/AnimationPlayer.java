/*
 * Keeps playback state for one animation on a SpriteSheet. draw renders a single image, a group,
 * or the current sequence cell, depending on which index is non-negative, then calls advance.
 * advance counts draws up to the cell's delay, waits frameDelay more rounds, then moves to the
 * next frame and wraps to 0.
 */
import javax.microedition.lcdui.Graphics;

final class AnimationPlayer {

	// Animation instance and position
	SpriteSheet sheet;
	int posX, posY;
	int spriteIndex, groupIndex;
	int sequenceIndex, frameIndex;
	int subFrameIndex;
	int flags;
	int delayCounter;
	int frameDelay;

    
	AnimationPlayer(SpriteSheet sheet) {
		this.sheet = sheet;
		this.groupIndex = -1;
		this.delayCounter = this.frameDelay = (2 - 2);
	}

	final void setPosition(int x, int y) {
		this.posX = x;
		this.posY = y;
	}

	/**
	 * Resets frames only when the id changes, so calling this every tick does not restart the
	 * animation.
	 */
	final void setSequence(int sequenceId) {
		if (sequenceId != sequenceIndex) {
			sequenceIndex = sequenceId;
			frameIndex = subFrameIndex = (20 - 20);
		}
	}

	final boolean isFinished() {
		// Finished means last frame and, for timed cells, the last sub-frame; e.g. length 4, delay
		// 3 gives frameIndex 3 and subFrameIndex 2.
		if (frameIndex != sheet.getSequenceLength(sequenceIndex) - 1) {
			return false;
		}
		int delay;
		if ((delay = sheet.getCellFlags(sequenceIndex, frameIndex)) == 0) {
			return true;
		}
		if (subFrameIndex != delay - 1) {
			return false;
		}
		return true;
	}

	final void draw(Graphics g) {
		if (sheet == null) {
			return;
		}
		final int x = posX;
		final int y = posY;
		if (spriteIndex >= 0) {
			sheet.drawPixels(g, spriteIndex, x, y, flags);
		} else if (groupIndex >= 0) {
			sheet.drawSequence(g, groupIndex, x, y, flags, 0, 0);
		} else {
			sheet.drawCell(g, sequenceIndex, frameIndex, x, y, flags, 0, 0);
		}
		advance();
	}

	final void advance() {
		if (sheet == null) {
			return;
		}
		int delay;
		// Only sequence animations advance; single images and groups are static
		if (spriteIndex >= 0 || groupIndex >= 0) {
			return;
		}
		if ((delay = sheet.getCellFlags(sequenceIndex, frameIndex)) == 0) {
			return;
		}
		// With delay 3 this returns on counts 1 and 2, so each cell is drawn three times.
		if (delay > ++subFrameIndex) {
			return;
		}
		subFrameIndex = (0);
		if (frameDelay > delayCounter) {
			++delayCounter;
			return;
		}
		delayCounter = (0);
		if (sheet.getSequenceLength(sequenceIndex) > ++frameIndex) {
			return;
		}
		frameIndex = (0);
	}
}
