package bowling;

import javax.microedition.lcdui.Graphics;

class Aimer extends Actor
{
  public int offset;
  public int power;

  public void initMarker()
  {
    sprite = new Animation((char)1, (char)0);
  }

  public void draw(Graphics g, int ox, int oy, int w, int h)
  {
  }

  public void enterState(byte newState)
  {
  }

  public void updateState()
  {
  }
}
