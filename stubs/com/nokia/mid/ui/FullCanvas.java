package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Replacement for the Nokia UI full-screen canvas, written for this game on MIDP 2.0: a Canvas
 * that asks for full-screen mode, so the game gets the whole display and the soft keys as key
 * codes (-6 left, -7 right).
 */
public abstract class FullCanvas extends Canvas
{
  protected FullCanvas()
  {
    setFullScreenMode(true);
  }
}
