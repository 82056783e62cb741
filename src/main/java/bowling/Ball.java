package bowling;

import javax.microedition.lcdui.Graphics;

/**
 * The ball. State 1: held; 2: rolling down the lane; 6: rolling on after an obstacle turned or
 * slowed it; 3: among the pins, where BowlingGame tests it against each one; 7: gone off in the
 * bomb's blast; 5: the roll is over. Its place on the lane is lateralPos (across, 0 in
 * the middle) and forwardPos (down the lane, 0 at the bowler), in 20.12 fixed point like the
 * pins' OFFSET_TABLE; BowlingGame.updateCamera projects it to pixelX, pixelY on the screen.
 * The speeds are per step and the ball takes STEPS steps a tick: ballHitsPin squares them in
 * 20.12, which holds only while they stay below about 4.0.
 */
class Ball extends Actor
{
  // the first pin's test box starts 60.0 before its row, and the last row's ends 60.0 after it
  static final int PINS_START = Pin.OFFSET_TABLE[0][1] - 245760;
  static final int PINS_END = Pin.OFFSET_TABLE[9][1] + 245760;
  // beyond 100.0 to either side the ball has left the lane
  static final int LANE_EDGE = 409600;
  /**
   * Each tick moves the ball by 10 times its speeds.
   */
  static final int STEPS = 10;

  public int lateralPos;
  public int forwardPos;
  public int lateralSpeed;
  public int forwardSpeed;
  public int pixelX;
  public int pixelY;
  // ticks since the throw or the last pin hit; the curve from the spin grows with it
  public int turnCounter;
  public boolean playing;
  public Animation hitAnim;
  // shown while the ball is close to the bowler, so that it is drawn in front of him
  public Animation marker;

  public Ball()
  {
    state = 0;
    nextState = 0;
    offsetX = 5;
    offsetY = 10;
  }

  public void initSprites()
  {
    hitBox = new Sprite((byte)1);
    hitAnim = new Animation((char)19, (char)0);
    marker = new Animation((char)14, (char)0);
  }

  /**
   * Throws the ball from the bowler's place: power sets the speed down the lane, aimAngle the
   * heading (straight at half of Aimer.MAX_ANGLE), and swing the curve.
   */
  public void launch(int shiftX, int power, short swing, short aimAngle)
  {
    // Whole units become 20.12 here.
    lateralPos = shiftX << 12;
    forwardPos = 0;
    // 1.5 to 3.5 a step
    forwardSpeed = 6144 + 819 * power;
    // Example: power 10 gives a forward speed of 14334, about 3.5. aimAngle 12 then gives 6 *
    // 14334 / 35 = 2457, about 0.6 a step to the right.
    lateralSpeed = (aimAngle - Aimer.MAX_ANGLE / 2) * forwardSpeed / 35;
    this.swing = swing;
    turnCounter = 0;
    playing = true;
    marker.visible = true;
    project();
  }

  private void project()
  {
    // The camera fields are shared with Obstacle.place, so they hold this ball's place only until
    // the next projection.
    BowlingGame.cameraX = lateralPos;
    BowlingGame.cameraY = forwardPos;
    BowlingGame.updateCamera();
    pixelX = BowlingGame.projectedX;
    pixelY = BowlingGame.projectedY;
    posX = (short)pixelX;
    posY = (short)pixelY;
  }

  /**
   * The impact where the ball meets a pin, and the ball itself while it is near the bowler.
   */
  public void draw(Graphics g, int ox, int oy, int w, int h)
  {
    g.setClip(0, 0, w, h);
    if (hitAnim.visible) {
      hitAnim.draw(hitAnim.posX - ox, hitAnim.posY - oy, 0, g);
    }
    if (marker.visible) {
      marker.draw(pixelX - ox, pixelY - 5 - oy, 0, g);
    }
  }

  /**
   * Takes the ball off the lane, with the impact animation in its place.
   */
  void burst()
  {
    hitBox.active = false;
    marker.visible = false;
    hitAnim.setAnim((char)19, (char)0);
    hitAnim.posX = (short)pixelX;
    hitAnim.posY = (short)pixelY;
    hitAnim.visible = true;
  }

  public void enterState(byte newState)
  {
    // The near-bowler image hides while the ball is held or off.
    if (newState == 1 || newState == 0) {
      marker.visible = false;
    }
    if (newState == 7) {
      burst();
    }
  }

  public void updateState()
  {
    if (hitAnim.visible)
    {
      hitAnim.advance(true);
      if (hitAnim.finished) {
        hitAnim.visible = false;
      }
    }
    // the roll ends once the blast is over
    if (state == 7 && !hitAnim.visible) {
      requestState((byte)5);
    }
    // Only a rolling ball moves. Held, blasted and finished balls stay where they are.
    if (state != 2 && state != 3 && state != 6) {
      return;
    }
    turnCounter++;
    // The spin adds swing * n on tick n, so after n ticks the lateral speed has grown by swing *
    // n(n+1)/2. With swing 5 and 10 ticks, that is 275, about 0.07.
    lateralSpeed += swing * turnCounter;
    lateralPos += STEPS * lateralSpeed;
    forwardPos += STEPS * forwardSpeed;
    project();
    // 614400 is 150.0 down the lane.
    marker.visible = forwardPos < 614400;
    // A ball slowed to a stop, past the last row, or off either edge ends the roll.
    if (forwardSpeed <= 0 || forwardPos > PINS_END || lateralPos > LANE_EDGE || lateralPos < -LANE_EDGE) {
      requestState((byte)5);
    } else if (state != 3 && forwardPos >= PINS_START) {
      requestState((byte)3);
    }
  }
}
