package bowling;

import javax.microedition.lcdui.Graphics;

/**
 * The aim before a throw. State 1: the bowler walks to his place and fire confirms it. State 2
 * sets the spin (swing), state 6 the direction (aimAngle) and state 3 the power: each value
 * sweeps back and forth between its limits until fire fixes it. State 4: thrown. The marker
 * animation shows the spin and the power; draw shows the direction. aimAngle runs from 0 (far
 * left) to MAX_ANGLE (far right) and is straight half way: ballHitsPin and hitPin add it to the
 * pins' speeds, so it stays positive.
 */
class Aimer extends Actor
{
  /**
   * The three limits are in sweep steps. Each step is one tick while its state waits for fire.
   */
  static final int MAX_SWING = 5;
  static final int MAX_ANGLE = 12;
  static final int MAX_POWER = 10;

  // the bowler's place on screen, kept up to date by BowlingGame while he walks
  public int offset = 88;
  public int power;
  /**
   * All three sweeps share this direction. enterState sets it back to 1, so every sweep first
   * rises.
   */
  private int step = 1;

  public Aimer()
  {
    // the marker animation is drawn around posX, posY
    offsetX = 30;
    offsetY = 28;
  }

  public void initMarker()
  {
    sprite = new Animation((char)1, (char)0);
  }

  /**
   * Moves value one step on, and turns back at either limit.
   */
  private int sweep(int value, int low, int high)
  {
    value += step;
    // Turns at or past either limit. Power from 0 runs 1 to 10 and back to 0; swing from 0 runs to
    // 5, then down to -5.
    if (value <= low || value >= high) {
      step = -step;
    }
    return value;
  }

  /**
   * Takes a fire press, once: true when fire was pressed since the last look.
   */
  private boolean fired()
  {
    if (BowlingGame.buttonState != 1) {
      return false;
    }
    // Clearing the press keeps one fire from confirming two states in a row.
    BowlingGame.buttonState = 0;
    return true;
  }

  /**
   * In state 6: a line from the bowler in the direction the ball will take.
   */
  public void draw(Graphics g, int ox, int oy, int w, int h)
  {
    g.setClip(0, 0, w, h);
    g.setColor(0xffff00);
    // The line goes 60 pixels up from the bowler and 8 pixels aside per step off straight:
    // aimAngle 12 ends it 48 pixels to the right.
    g.drawLine(offset - ox, 186 - oy, offset + (aimAngle - MAX_ANGLE / 2) * 8 - ox, 126 - oy);
  }

  public void enterState(byte newState)
  {
    step = 1;
    switch (newState)
    {
    case 0:
      sprite.visible = false;
      break;
    case 1:
      swing = 0;
      aimAngle = MAX_ANGLE / 2;
      power = 0;
      sprite.visible = false;
      break;
    case 2:
      sprite.setAnim((char)1, (char)0);
      sprite.visible = true;
      break;
    case 6:
      sprite.visible = false;
      break;
    case 3:
      sprite.setAnim((char)1, (char)1);
      sprite.visible = true;
      break;
    }
  }

  public void updateState()
  {
    switch (state)
    {
    case 1:
      if (fired()) {
        requestState((byte)2);
      }
      break;
    case 2:
      if (fired()) {
        requestState((byte)6);
      } else {
        swing = (short)sweep(swing, -MAX_SWING, MAX_SWING);
      }
      // The marker sits 6 pixels aside per unit of spin, so at most 30 either way.
      posX = (short)(offset + swing * 6);
      posY = 150;
      break;
    case 6:
      if (fired()) {
        requestState((byte)3);
      } else {
        aimAngle = (short)sweep(aimAngle, 0, MAX_ANGLE);
      }
      break;
    case 3:
      if (fired()) {
        requestState((byte)4);
      } else {
        power = sweep(power, 0, MAX_POWER);
      }
      posX = (short)(offset + 24);
      // The marker rises 4 pixels per unit of power, from 186 at 0 to 146 at MAX_POWER.
      posY = (short)(186 - power * 4);
      break;
    }
  }
}
