package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Replacement for the Nokia UI DirectGraphics, written for this game on the MIDP 2.0 that
 * MicroEmulator provides. It draws through the Graphics it wraps: polygons filled with an ARGB
 * colour and its alpha, ARGB pixels drawn and read back, and images drawn flipped. Only the
 * 8888 (ARGB) pixel format is used by the game. ARGB pixels are drawn as an RGB image, which
 * blends with what lies below; MicroEmulator's drawRGB copies them without blending.
 */
public class DirectGraphics
{
  public static final int FLIP_HORIZONTAL = 16384;
  public static final int FLIP_VERTICAL = 32768;

  private final Graphics g;

  DirectGraphics(Graphics g)
  {
    this.g = g;
  }

  /**
   * Fills the polygon with the outline included, as one ARGB image so that the alpha blends
   * with what lies below. The game fills only convex shapes, so each row is one span from the
   * leftmost to the rightmost point where the outline meets the row.
   */
  public void fillPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int n, int argb)
  {
    int left = Integer.MAX_VALUE;
    int right = Integer.MIN_VALUE;
    int top = Integer.MAX_VALUE;
    int bottom = Integer.MIN_VALUE;
    for (int i = 0; i < n; i++)
    {
      left = Math.min(left, xs[xOffset + i]);
      right = Math.max(right, xs[xOffset + i]);
      top = Math.min(top, ys[yOffset + i]);
      bottom = Math.max(bottom, ys[yOffset + i]);
    }
    int width = right - left + 1;
    int[] pixels = new int[width * (bottom - top + 1)];
    for (int y = top; y <= bottom; y++)
    {
      int from = Integer.MAX_VALUE;
      int to = Integer.MIN_VALUE;
      for (int i = 0; i < n; i++)
      {
        int x0 = xs[xOffset + i], y0 = ys[yOffset + i];
        int x1 = xs[xOffset + (i + 1) % n], y1 = ys[yOffset + (i + 1) % n];
        if (y < Math.min(y0, y1) || y > Math.max(y0, y1)) {
          continue;
        }
        int xa = y0 == y1 ? Math.min(x0, x1) : x0 + (y - y0) * (x1 - x0) / (y1 - y0);
        int xb = y0 == y1 ? Math.max(x0, x1) : xa;
        from = Math.min(from, xa);
        to = Math.max(to, xb);
      }
      for (int x = from; x <= to; x++) {
        pixels[(y - top) * width + x - left] = argb;
      }
    }
    g.drawImage(Image.createRGBImage(pixels, width, bottom - top + 1, true), left, top, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Manipulation and format are ignored, so pixels are never flipped; Nokia's drawPixels applies
   * the manipulation.
   */
  public void drawPixels(int[] argb, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format)
  {
    int[] pixels = new int[width * height];
    for (int row = 0; row < height; row++) {
      System.arraycopy(argb, offset + row * scanlength, pixels, row * width, width);
    }
    g.drawImage(Image.createRGBImage(pixels, width, height, transparency), x, y, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Reads back what was drawn into the mutable image behind the Graphics. MIDP has no way from
   * a Graphics to its image, and a MIDlet cannot see MicroEmulator's own classes, so the public
   * getImage() of MicroEmulator's Graphics is called by reflection.
   */
  public void getPixels(int[] argb, int offset, int scanlength, int x, int y, int width, int height, int format)
  {
    Image image;
    try
    {
      image = (Image)g.getClass().getMethod("getImage", new Class[0]).invoke(g, new Object[0]);
    }
    catch (Exception e)
    {
      throw new IllegalArgumentException("no image behind this Graphics");
    }
    image.getRGB(argb, offset, scanlength, x, y, width, height);
  }

  /**
   * Draws the image flipped by FLIP_HORIZONTAL and FLIP_VERTICAL; both together turn it by 180
   * degrees.
   */
  public void drawImage(Image img, int x, int y, int anchor, int manipulation)
  {
    // Rotation bits are ignored here; Nokia's drawImage also turns the image by them.
    boolean h = (manipulation & FLIP_HORIZONTAL) != 0;
    boolean v = (manipulation & FLIP_VERTICAL) != 0;
    int transform = h ? (v ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR) : (v ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
  }
}
