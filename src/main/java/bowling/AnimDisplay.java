package bowling;

import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads the animations from /res/anim.bin into AnimLoader.animations and draws their cells.
 * File layout: a count byte, then for each kind: a sequence count byte and per sequence a frame
 * count byte and that many frame numbers; a frame count byte and per frame a length byte and
 * that many bytes (the frame's block); a cell count byte and per cell its left, top, width and
 * height, one byte each; an originX byte; a little-endian 2-byte size and the kind's PNG.
 */
class AnimDisplay
{
  static Image[] images;

  static void loadAll()
  {
    try
    {
      DataInputStream in = new DataInputStream(AnimDisplay.class.getResourceAsStream("/res/anim.bin"));
      // Every count is one unsigned byte, so a file holds at most 255 kinds, and each kind at most
      // 255 sequences, frames or cells.
      AnimData[] all = new AnimData[in.read()];
      images = new Image[all.length];
      for (int k = 0; k < all.length; k++)
      {
        AnimData data = new AnimData();
        data.indexTable = new short[in.read()][];
        for (int s = 0; s < data.indexTable.length; s++)
        {
          // The extra first slot holds the frame count.
          short[] sequence = new short[in.read() + 1];
          sequence[0] = (short)(sequence.length - 1);
          for (int i = 1; i < sequence.length; i++) {
            sequence[i] = (short)in.read();
          }
          data.indexTable[s] = sequence;
        }
        data.dataBlocks = new byte[in.read()][];
        for (int f = 0; f < data.dataBlocks.length; f++)
        {
          data.dataBlocks[f] = new byte[in.read()];
          in.readFully(data.dataBlocks[f]);
        }
        data.cells = new Box[in.read()];
        for (int c = 0; c < data.cells.length; c++)
        {
          Box box = new Box();
          box.left = (char)in.read();
          box.top = (char)in.read();
          box.width = (char)in.read();
          box.height = (char)in.read();
          data.cells[c] = box;
        }
        data.originX = in.read();
        // The low byte comes first: bytes 16 and 2 give a size of 16 + 2 * 256 = 528.
        byte[] png = new byte[in.read() | in.read() << 8];
        in.readFully(png);
        images[k] = Image.createImage(png, 0, png.length);
        all[k] = data;
      }
      in.close();
      // This is set only once every kind has loaded, so a failed load leaves the earlier value as
      // it was.
      AnimLoader.animations = all;
      BowlingGame.loadOk = true;
    }
    catch (Exception e)
    {
      // loadOk tells the game whether the animation data can be used.
      BowlingGame.loadOk = false;
      System.out.println("load animations!");
      e.printStackTrace();
    }
  }

  static void releaseAll()
  {
    images = null;
    AnimLoader.animations = null;
  }

  /**
   * Draws the w x h cell at srcX, srcY of kind's image with its top left at x, y, mirrored by
   * the flip bits 16384 (horizontal) and 32768 (vertical). The clip is left at the full screen.
   */
  static void drawFrame(int x, int y, int w, int h, int originX, int srcX, int srcY, int flags, Graphics g, int kind, DirectGraphics m)
  {
    Image image = images[kind];
    int flip = flags & (DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL);
    int left = originX + srcX;
    int top = srcY;
    // A flipped image shows its cells at mirrored places.
    if ((flip & DirectGraphics.FLIP_HORIZONTAL) != 0) {
      // Example: in an image 100 wide, a cell at left 10 and 20 wide starts at 70 once mirrored.
      left = image.getWidth() - left - w;
    }
    if ((flip & DirectGraphics.FLIP_VERTICAL) != 0) {
      top = image.getHeight() - top - h;
    }
    g.setClip(x, y, w, h);
    // The whole image is drawn, shifted so that the cell lands at x, y, and the clip hides the
    // rest.
    m.drawImage(image, x - left, y - top, Graphics.TOP | Graphics.LEFT, flip);
    // 176 x 208 is the full screen.
    g.setClip(0, 0, 176, 208);
  }
}
