/*
 * Models one bowling pin as an Actor whose states choose a hitBox animation and a position. reset
 * must run first, because it creates the hitBox that enterState and updateState use and sets the
 * number that picks the pin's row in the three tables. syncState turns lane positions into screen
 * positions through BowlingGame's shared camera fields.
 */
package bowling;

public class Pin
  extends Actor
{
  public byte number;
  public int lateralPos;
  public int forwardPos;
  public int currentX;
  public int currentY;
  private int counter;
  public byte kind;
  public int speed;
  public byte animIndex;
  /**
   * Rows are read with the pin's number - 1, so number must be 1 to 10; 0 would index -1 and throw.
   */
  public static int[][] OFFSET_TABLE = { { 0, 3604480 }, { -102400, 3809280 }, { 102400, 3809280 }, { -204800, 4055040 }, { 0, 4055040 }, { 204800, 4055040 }, { -307200, 4300800 }, { -102400, 4300800 }, { 102400, 4300800 }, { 307200, 4300800 } };
  /**
   * Rows follow OFFSET_TABLE's layout of one, two, three and four pins, as screen points for state
   * 6. y falls by 4 per row, from pin 1 at (87, 30) to pins 7 to 10 at y 18.
   */
  public static short[][] DIAGRAM_POSITIONS = { { 87, 30 }, { 82, 26 }, { 92, 26 }, { 77, 22 }, { 87, 22 }, { 97, 22 }, { 72, 18 }, { 82, 18 }, { 92, 18 }, { 102, 18 } };
  public static short[][] SPIN_RANGES = { { 64, 15 }, { 57, 13 }, { 71, 13 }, { 50, 11 }, { 64, 11 }, { 78, 11 }, { 43, 10 }, { 57, 10 }, { 71, 10 }, { 85, 10 } };
  
  public Pin()
  {
    counter = 0;

    state = 0;
    nextState = 0;

    offsetX = 11;
    offsetY = 11;
  }
  
  public void reset(byte number)
  {
    hitBox = new Sprite((byte)0);
    aimAngle = 13;
    swing = 13;
    
    this.number = number;
  }
  
  /**
   * Copies the four coordinates into BowlingGame's statics, lets updateCamera rewrite them, and
   * reads them back, so the copy in and the copy out must stay together. posX and posY then take
   * the projected point cut to short.
   */
  public void syncState()
  {
    BowlingGame.cameraX = lateralPos;
    BowlingGame.cameraY = forwardPos;
    BowlingGame.projectedX = currentX;
    BowlingGame.projectedY = currentY;
    BowlingGame.updateCamera();
    
    lateralPos = BowlingGame.cameraX;
    forwardPos = BowlingGame.cameraY;
    currentX = BowlingGame.projectedX;
    currentY = BowlingGame.projectedY;
    
    posX = ((short)currentX);
    posY = ((short)currentY);
  }
  
  public void updateState()
  {
    switch (state)
    {
    case 2: 
      // When state 2's hit animation has played out, the pin goes to state 3 with animation 5 if
      // the hit used animation 3, and animation 6 otherwise.
      if (hitBox.atEnd)
      {
        requestState((byte)3);
        
        if (hitBox.currentAnim == 3) {
          hitBox.setAnimation((byte)5);
        } else {
          hitBox.setAnimation((byte)6);
        }
      }
      break;
    default:
      break;
    }
  }
  
  public void enterState(byte nextState)
  {
    switch (nextState)
    {
    case 0: 
      hitBox.active = false;
      break;
    case 1: 
      // In states 1 and 6, posX and posY hold a table pair for this pin's number rather than a
      // computed position.
      posX = SPIN_RANGES[(number - 1)][0];
      posY = SPIN_RANGES[(number - 1)][1];
      
      hitBox.setAnimation((byte)1);
      break;
    case 2: 
      hitBox.setAnimation(animIndex);
      
      syncState();
      break;
    case 3: 
      syncState();
      break;
    case 4: 
      hitBox.setAnimation((byte)2);
      
      speed = 0;
      
      // Each reset of state 4 puts the pin back at its table position and zeroes speed.
      lateralPos = OFFSET_TABLE[(number - 1)][0];
      forwardPos = OFFSET_TABLE[(number - 1)][1];
      
      syncState();
      break;
    case 5: 
      syncState();
      break;
    case 6: 
      hitBox.setAnimation((byte)0);
      
      posX = DIAGRAM_POSITIONS[(number - 1)][0];
      posY = DIAGRAM_POSITIONS[(number - 1)][1];
    }
  }
}
