package bowling;

class Pin2 extends Actor
{
  public byte variant;

  public void setState(byte kind)
  {
    hitBox = new Sprite((byte)(2 + kind));
  }

  public boolean checkHit(Ball ball)
  {
    return false;
  }

  public void enterState(byte newState)
  {
  }

  public void updateState()
  {
  }
}
