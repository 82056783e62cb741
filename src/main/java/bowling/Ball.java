package bowling;

import javax.microedition.lcdui.Graphics;

class Ball extends Actor
{
  public int lateralPos;
  public int forwardPos;
  public int lateralSpeed;
  public int forwardSpeed;
  public int pixelX;
  public int pixelY;
  public int turnCounter;
  public boolean playing;
  public Animation hitAnim;
  public Animation marker;

  public void initSprites()
  {
    hitBox = new Sprite((byte)1);
    hitAnim = new Animation();
    marker = new Animation();
  }

  public void launch(int shiftX, int power, short swing, short aimAngle)
  {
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
