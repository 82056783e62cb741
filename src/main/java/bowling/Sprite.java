package bowling;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays and draws one of the sprite entries that BowlingGame.loadGlobalData reads from
 * /res/global2.bin. For entry k, frameWidths[k] x frameHeights[k] is the frame size and
 * frameStrips[k] holds the frames side by side; animation n shows the frames animFrames[k][n]
 * in turn, each for animTicks[k][n] ticks. Bit 0 of spriteFlags[k] makes the animations loop;
 * otherwise they stay on their last frame. A Sprite made without an entry only keeps a position.
 */
class Sprite
{
  public short x;
  public short y;
  public short width;
  public short height;
  public boolean active;
  // set once the animation shows its last frame
  public boolean atEnd;
  public byte currentAnim;
  /**
   * -1 means no entry. update and advanceFrame then do nothing, and atEnd is always true.
   */
  private byte kind = -1;
  private int step;
  private int ticks;

  public Sprite()
  {
  }

  public Sprite(byte kind)
  {
    this.kind = kind;
    width = (short)Assets.screen.frameWidths[kind];
    height = (short)Assets.screen.frameHeights[kind];
    setAnimation((byte)0);
  }

  public void setAnimation(byte n)
  {
    currentAnim = n;
    step = 0;
    ticks = 0;
    // An animation of one frame is at its end from the start.
    atEnd = kind < 0 || Assets.screen.animLengths[kind][n] <= 1;
  }

  public void update()
  {
    // The tick is counted before the test: with animTicks 3, the frame changes on every third
    // update.
    if (kind >= 0 && ++ticks >= Assets.screen.animTicks[kind][currentAnim][step]) {
      advanceFrame();
    }
  }

  /**
   * Moves to the next frame of the animation, or back to its first when it loops.
   */
  public void advanceFrame()
  {
    ticks = 0;
    if (kind < 0) {
      return;
    }
    int last = Assets.screen.animLengths[kind][currentAnim] - 1;
    if (step < last) {
      step++;
    } else if ((Assets.screen.spriteFlags[kind] & 1) != 0) {
      step = 0;
    }
    // After a loop back to frame 0, atEnd is false again, unless the animation has one frame.
    atEnd = step == last;
  }

  /**
   * Draws the current frame at x - ox, y - oy, clipped to the w x h area, which stays the clip.
   */
  public void draw(Graphics g, int ox, int oy, int w, int h)
  {
    int frame = Assets.screen.animFrames[kind][currentAnim][step];
    Image strip = Assets.screen.frameStrips[kind];
    g.setClip(0, 0, w, h);
    g.clipRect(x - ox, y - oy, width, height);
    // The strip is shifted left by frame * width: frame 2 of a 16-wide entry is shifted 32.
    g.drawImage(strip, x - ox - frame * width, y - oy, Graphics.TOP | Graphics.LEFT);
    // This undoes clipRect so the next drawing gets the whole area.
    g.setClip(0, 0, w, h);
  }
}
