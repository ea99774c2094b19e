/*
 * Holds the state of one sprite drawn from a BitmapSprite and moves a clip animation forward one
 * tick each time it is drawn. draw picks one of three paths: a single module when frameIndex is
 * non-negative, a sequence when spriteIndex is non-negative, and otherwise the current clip frame.
 * Only the clip path advances. setSequence restarts the counters when a different clip is chosen,
 * and isLastStep reports whether the clip is on its final tick.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimationSprite
{
	public BitmapSprite sequence;
	/**
	 * Starts at 0, so draw takes the module path until this is set negative.
	 */
	public int frameIndex;
	public int sequenceIndex;
	public int x;
	public int y;
	public int mode;
	public int frameNumber;
	public int spriteIndex;
	public int step;

	public AnimationSprite(BitmapSprite seq)
	{
		this.sequence = seq;
		// -1 keeps the sequence path off, so a negative frameIndex falls through to clip drawing.
		this.spriteIndex = -1;
	}

	public final void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public final void setSequence(int seq)
	{
		if (seq != this.sequenceIndex)
		{
			this.sequenceIndex = seq;
			this.frameNumber = 0;
			this.step = 0;
		}
	}

	public final boolean isLastStep()
	{
		int num = 0;
		
		if (this.frameNumber != this.sequence.getModuleSize(this.sequenceIndex) - 1)
		{
			return false;
		}

		// A per-frame tick count of 0 means the frame holds, so the last frame counts as finished
		// at once.
		num = this.sequence.getClipFrame(this.sequenceIndex, this.frameNumber);

		if (num == 0)
		{
			return true;
		}

		if (this.step != num - 1)
		{
			return false;
		}

		return true;
	}

	public final void draw(Graphics g)
	{
		if (this.sequence == null)
		{
			return;
		}

		int ix = this.x;
		int iy = this.y;

		if (this.frameIndex >= 0)
		{
			this.sequence.drawModule(g, this.frameIndex, ix, iy);
		} else if (this.spriteIndex >= 0)
		{
			this.sequence.drawSequence(g, this.spriteIndex, ix, iy, this.mode, 0, 0);
		} else
		{
			this.sequence.drawClip(g, this.sequenceIndex, this.frameNumber, ix, iy, this.mode, 0, 0);
		}

		advanceFrame();
	}

	private void advanceFrame()
	{
		if (this.sequence == null)
		{
			return;
		}

		// only clip animations advance
		if ((this.frameIndex >= 0) || (this.spriteIndex >= 0))
		{
			return;
		}

		// With num 3, step goes 1 and 2 and returns each time; the third call resets step to 0 and
		// moves to the next frame, wrapping to frame 0 past the clip's module size.
		int num = this.sequence.getClipFrame(this.sequenceIndex, this.frameNumber);
		if (num == 0)
		{
			return;
		}
		this.step += 1;
		if (num > this.step)
		{
			return;
		}
		this.step = 0;

		this.frameNumber += 1;

		if (this.sequence.getModuleSize(this.sequenceIndex) > this.frameNumber)
		{
			return;
		}
		this.frameNumber = 0;
	}
}
