package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Replacement for the Nokia UI DirectUtils, written for this game on MIDP 2.0: hands out the
 * DirectGraphics that draws through a MIDP Graphics.
 */
public class DirectUtils
{
  public static DirectGraphics getDirectGraphics(Graphics g)
  {
    return new DirectGraphics(g);
  }
}
