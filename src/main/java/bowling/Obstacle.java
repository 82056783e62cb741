package bowling;

/**
 * An obstacle on the lane, of the kind that setKind picks: 0 Bridge, 1 Traps, 2 Rock, 3 Carpet,
 * 4 Lava, 5 Fire, 6 Bolt, 7 Bomb, 8 Panic; variant tells apart the obstacles of one level. Its
 * place is lateral and forward on the lane in whole units, like the pins' OFFSET_TABLE, with an
 * area of HALF_WIDTH by HALF_DEPTH around it, and updateCamera projects it to posX, posY. The
 * states BowlingGame requests: 0 off; 4 a trap open and 5 shut; 6 the bridge over its gap and
 * 7 gone; 8 the carpet laid and 9 gone; 10 the rock; 12 the lava; 18 and 19 a fire burning and
 * 20 out; 21 the storm; 23 the bomb's fuse lit and 24 out; 25 the panic.
 */
class Obstacle extends Actor
{
  /**
   * These tables are indexed by kind. The bomb's zeros go unused because checkHit puts it on the
   * ball.
   */
  static final int[] LATERAL = { 0, -40, 0, 0, 0, -45, 0, 0, 0 };
  static final int[] FORWARD = { 450, 350, 520, 400, 500, 350, 600, 0, 450 };
  static final int[] HALF_WIDTH = { 18, 20, 14, 40, 45, 25, 20, 0, 12 };
  static final int[] HALF_DEPTH = { 30, 20, 14, 60, 15, 15, 20, 0, 12 };

  public byte variant;
  byte kind;
  int lateral;
  int forward;
  /**
   * Only the sign matters. enterState does not reset it, so a new state carries on in the last
   * direction.
   */
  private int speed = 2;
  private int ticks;

  public void setKind(byte kind)
  {
    this.kind = kind;
    hitBox = new Sprite((byte)(2 + kind));
    offsetX = (short)(hitBox.width / 2);
    offsetY = (short)(hitBox.height / 2);
  }

  public void enterState(byte newState)
  {
    ticks = 0;
    // the second of a level's obstacles stands on the other side, the third in the middle
    lateral = variant == 0 ? LATERAL[kind] : variant == 1 ? -LATERAL[kind] : 0;
    // Each later variant stands 150 further down the lane: the second trap is at 500.
    forward = FORWARD[kind] + 150 * variant;
    switch (newState)
    {
    case 0:
    case 24:
      hitBox.active = false;
      break;
    case 4:
    case 5:
    case 18:
    case 19:
    case 20:
      // The area acts in 4, 18 and 19, and not in 5 (trap shut) or 20 (fire out).
      hitBox.active = newState != 5 && newState != 20;
      break;
    case 23:
      hitBox.active = true;
      break;
    }
    // Placed at once, so the first frame of a state is drawn in the right place.
    place();
  }

  public void updateState()
  {
    ticks++;
    switch (state)
    {
    case 4:
    case 5:
      // the traps open and shut by turns, the second out of step with the first
      if (ticks > 24 + 12 * variant) {
        // 9 - state swaps 4 and 5.
        requestState((byte)(9 - state));
      }
      break;
    case 18:
    case 19:
    case 20:
      // each fire burns for two spells and is out for one
      if (ticks > 20) {
        requestState((byte)(state == 20 ? 18 : state + 1));
      }
      break;
    case 6:
    case 10:
      // the bridge and the rock slide from side to side
      lateral += speed;
      // Steps of 2 from an even start reach exactly -60 or 60 before turning.
      if (lateral <= -60 || lateral >= 60) {
        speed = -speed;
      }
      break;
    case 12:
      // the lava flows up and down the lane
      forward += 4 * speed;
      // The lava moves 8 units a tick between 300 and 700 while speed is 2 or -2.
      if (forward <= 300 || forward >= 700) {
        speed = -speed;
      }
      break;
    case 21:
      // the bolt strikes a place for a moment, then the next
      if (ticks == 12) {
        hitBox.active = false;
      }
      if (ticks > 40)
      {
        ticks = 0;
        lateral = BowlingGame.randomInt(121) - 60;
        hitBox.active = true;
      }
      break;
    case 25:
      // the panic runs about at random
      lateral = Math.max(-70, Math.min(70, lateral + BowlingGame.randomInt(9) - 4));
      forward = Math.max(300, Math.min(600, forward + BowlingGame.randomInt(9) - 4));
      break;
    }
    if (kind != 7) {
      place();
    }
  }

  private void place()
  {
    // Whole units become 20.12, the way Ball keeps its place.
    BowlingGame.cameraX = lateral << 12;
    BowlingGame.cameraY = forward << 12;
    BowlingGame.updateCamera();
    posX = (short)BowlingGame.projectedX;
    posY = (short)BowlingGame.projectedY;
  }

  /**
   * True when the ball is in the obstacle's area, which then acts on it: the rock and the panic
   * turn it away, the carpet slows it, and the gap beside the bridge, an open trap, the lava, a
   * fire and the bolt end the roll. The bomb's fuse only rides on the ball.
   */
  public boolean checkHit(Ball ball)
  {
    if (kind == 7)
    {
      posX = (short)ball.pixelX;
      posY = (short)(ball.pixelY - 10);
      // The bomb's result is only whether its fuse is lit, wherever the ball is.
      return hitBox.active;
    }
    // The ball's 20.12 place is cut to whole units to compare with the obstacle's.
    int across = Math.abs((ball.lateralPos >> 12) - lateral);
    int along = Math.abs((ball.forwardPos >> 12) - forward);
    // the bridge's area is the gap on either side of it
    boolean inside = along <= HALF_DEPTH[kind] && (kind == 0 ? across > HALF_WIDTH[kind] : across <= HALF_WIDTH[kind]);
    if (!hitBox.active || !inside) {
      return false;
    }
    switch (kind)
    {
    case 2:
    case 8:
      // Only a ball still in state 2 is acted on, so each roll is turned or slowed at most once,
      // and later passes just return true.
      if (ball.state == 2)
      {
        // The ball is sent away from the centre at half its forward speed. A ball exactly on the
        // centre line goes right.
        ball.lateralSpeed = ((ball.lateralPos >> 12) < lateral ? -1 : 1) * ball.forwardSpeed / 2;
        ball.requestState((byte)6);
      }
      break;
    case 3:
      if (ball.state == 2)
      {
        // Example: 3.5 a step becomes about 2.33.
        ball.forwardSpeed = ball.forwardSpeed * 2 / 3;
        ball.requestState((byte)6);
      }
      break;
    default:
      // The impact is shown where the ball was before the roll ends.
      ball.burst();
      ball.requestState((byte)5);
    }
    return true;
  }
}
