import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Animation
{
  public int mode;
  private Image sheet;
  private int frameWidth;
  private int frameHeight;
  private int sequence;
  private int frame;

  public Animation(Image image, int width, int height)
  {
    sheet = image;
    frameWidth = width;
    frameHeight = height;
  }

  /**
   * Asking again for the sequence already playing keeps its frame and mode, so it can be called
   * every tick. A new sequence restarts at frame 0 in looping mode.
   */
  public final void setSequence(int n)
  {
    if(n == sequence)
      return;
    sequence = n;
    frame = 0;
    mode = 0;
  }

  // draws the frame with its bottom centre at (x, y), steps on, and tells whether it was the sequence's last
  public final boolean drawFrame(Graphics g, int x, int y)
  {
    g.drawRegion(sheet, frame * frameWidth, sequence * frameHeight, frameWidth, frameHeight, Sprite.TRANS_NONE,
        x - frameWidth / 2, y - frameHeight, Graphics.TOP | Graphics.LEFT);
    // The frame count is the sheet width over the frame width. For example, a 48 px sheet of 16 px
    // frames has frames 0 to 2.
    boolean last = frame >= sheet.getWidth() / frameWidth - 1;
    // Mode 0 wraps to frame 0. Any other mode holds the last frame, and every later call returns
    // true.
    if(!last)
      frame++;
    else
    if(mode == 0)
      frame = 0;
    return last;
  }
}
