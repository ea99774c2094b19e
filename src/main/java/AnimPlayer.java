/*
 * Tracks position and playback for one object drawn from a SpriteSheet. draw renders an image if
 * imageIndex is non-negative, else a sequence if partIndex is, else the animId/frame cell, then
 * advances one tick.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimPlayer
{
  public SpriteSheet sheet;
  public int x;
  public int y;
  public int animId;
  public int frame;
  public int subFrame;
  public int flags;
  public int imageIndex;
  public int partIndex;

  public AnimPlayer(SpriteSheet paramSpriteSheet)
  {
    this.sheet = paramSpriteSheet;
    this.partIndex = -1;
  }

  public final void setPosition(int paramInt1, int paramInt2) {
    this.x = paramInt1;
    this.y = paramInt2;
  }

  /**
   * Resets only on a change, so calling this every tick keeps playback running.
   */
  public final void setAnimation(int paramInt) {
    if (paramInt != this.animId) {
      this.animId = paramInt;
      this.frame = 0;
      this.subFrame = 0;
    }
  }

  /**
   * True on the last frame at its final tick, or at once if that frame has no hold.
   */
  public final boolean isSequenceEnd()
  {
    if (this.frame != this.sheet.getSequenceLength(this.animId) - 1) return false;
    int i;
    if ((i = this.sheet.getCellFlags(this.animId, this.frame)) == 0) return true;
    if (this.subFrame != i - 1) return false; return true;
  }

  public final void draw(Graphics paramGraphics)
  {
    if (this.sheet == null) return;
    int i = this.x;
    int j = this.y;
    if (this.imageIndex >= 0) this.sheet.drawPixels(paramGraphics, this.imageIndex, i, j, this.flags);
    else if (this.partIndex >= 0) this.sheet.drawSequence(paramGraphics, this.partIndex, i, j, this.flags, 0, 0); else
      this.sheet.drawCell(paramGraphics, this.animId, this.frame, i, j, this.flags, 0, 0);
    advanceFrame();
  }

  public final void advanceFrame() {
    if (this.sheet == null) return;
    if ((this.imageIndex >= 0) || (this.partIndex >= 0)) return;
    int i;
    // The cell value is a hold in ticks: with 3, subFrame counts 1, 2, then frame advances; zero
    // freezes playback.
    if ((i = this.sheet.getCellFlags(this.animId, this.frame)) == 0) return;
    this.subFrame += 1; if (i > this.subFrame) {
      return;
    }
    this.subFrame = 0;
    this.frame += 1; if (this.sheet.getSequenceLength(this.animId) > this.frame) return;
    this.frame = 0;
  }
}
