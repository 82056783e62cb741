/*
 * Tests the throw: aiming, the ball's roll and its contact with the pins. classic() reaches the
 * aiming state 114 in Classic, and aim() presses FIRE and waits for one Aimer field to reach a
 * value. The first test plays a whole roll to the score, and the rest drive Ball, Pin and Aimer
 * directly by calling update, launch and BowlingGame.ballHitsPin.
 */
package bowling;

import static bowling.Harness.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** The throw: aiming, the bowler's release, the ball's roll into the pins and the count. */
public class RollTest
{
  /** Classic from level select, up to the first aim. */
  static Harness classic() throws Exception
  {
    Harness h = Harness.fresh();
    h.toMenu();
    h.press(FIRE);
    h.press(DOWN);
    h.press(FIRE);
    while (h.game.state != 114) {
      h.press(FIRE);
    }
    return h;
  }

  /** Fire, then frames until the aim reaches the state and its value test holds, then fire. */
  static void aim(Harness h, Aimer aimer, int state, String value, int wanted) throws Exception
  {
    h.press(FIRE);
    // The field is read by reflection, so one helper serves swing, aimAngle and power. It gives up
    // after 200 frames.
    for (int i = 0; i < 200 && !(aimer.state == state && Aimer.class.getField(value).getInt(aimer) == wanted); i++) {
      h.frame();
    }
    // After 200 frames without a match, this assertion reports the value reached.
    assertEquals(wanted, Aimer.class.getField(value).getInt(aimer));
  }

  @Test
  public void aStraightStrongRollFromTheMiddleKnocksDownMostPinsAndTheCountIsScored() throws Exception
  {
    Harness h = classic();
    Aimer aimer = (Aimer)h.part("aimer");
    Ball ball = (Ball)h.part("playerBall");
    Pin[] pins = (Pin[])h.part("pins");
    Scoreboard board = (Scoreboard)h.part("scoreboard");
    aim(h, aimer, 2, "swing", 0);
    aim(h, aimer, 6, "aimAngle", Aimer.MAX_ANGLE / 2);
    aim(h, aimer, 3, "power", Aimer.MAX_POWER);
    h.press(FIRE);
    int launchedAt = -1;
    // firstRolls[0] stays -1 until the first roll is counted.
    for (int i = 0; i < 200 && board.firstRolls[0] == -1; i++)
    {
      h.frame();
      if (launchedAt < 0 && ball.state == 2) {
        launchedAt = i;
      }
    }
    assertTrue("the ball leaves the bowler", launchedAt > 0);
    int down = 0;
    for (int i = 0; i < 10; i++) {
      // A pin in state 4 counts as standing.
      if (pins[i].state != 4) {
        down++;
      }
    }
    assertTrue(down + " pins down", down >= 6);
    // A strike is recorded as -2, not 10.
    assertEquals(down == 10 ? -2 : down, board.firstRolls[0]);
  }

  @Test
  public void ballHitsPinTellsACentredFromAnOffsetContact() throws Exception
  {
    Harness.fresh();
    Ball ball = new Ball();
    // The ball starts 200000 fixed-point units short of the pin.
    ball.forwardPos = 3604480 - 200000;
    ball.forwardSpeed = 3 << 12;
    Pin pin = new Pin();
    pin.reset((byte)1);
    pin.forwardPos = 3604480;
    pin.lateralPos = 0;
    assertTrue(BowlingGame.ballHitsPin(ball, pin, (short)0, (short)0));
    assertEquals(0, pin.kind);
    // A centred contact gives kind 0 at speed 55, and the pin falls in animation 3 or 4.
    assertEquals(55, pin.speed);
    assertTrue(pin.animIndex == 3 || pin.animIndex == 4);
    pin = new Pin();
    pin.reset((byte)1);
    pin.forwardPos = 3604480;
    pin.lateralPos = 30 << 12;
    // Thirty units to the side gives the outer contact, kind 3, which also moves the pin sideways
    // by 140302.
    assertTrue(BowlingGame.ballHitsPin(ball, pin, (short)2, (short)-2));
    assertEquals(3, pin.kind);
    assertEquals(36, pin.speed);
    assertEquals((30 << 12) + 140302, pin.lateralPos);
    pin.lateralPos = 27 << 12;
    assertTrue(BowlingGame.ballHitsPin(ball, pin, (short)2, (short)-2));
    // At 27 units the result is kind 1 at speed 81, and at -27 it is the mirror case, kind 2.
    assertEquals("between straight and outer, it falls diagonally", 1, pin.kind);
    assertEquals(81, pin.speed);
    pin.forwardPos = 3604480;
    pin.lateralPos = -27 << 12;
    assertTrue(BowlingGame.ballHitsPin(ball, pin, (short)2, (short)-2));
    assertEquals(2, pin.kind);
    pin.forwardPos = 3604480;
    pin.lateralPos = 40 << 12;
    // Forty units to the side is outside the contact radius.
    assertFalse("outside the contact radius", BowlingGame.ballHitsPin(ball, pin, (short)0, (short)0));
  }

  @Test
  public void ballReachesThePinsThenEndsItsRollPastThemOrOffTheLane() throws Exception
  {
    Harness.fresh();
    Ball ball = new Ball();
    ball.initSprites();
    ball.requestState((byte)2);
    ball.launch(0, 10, (short)0, (short)(Aimer.MAX_ANGLE / 2));
    int before;
    do
    {
      before = ball.forwardPos;
      ball.update();
    } while (ball.nextState == 2);
    assertEquals(3, ball.nextState);
    assertTrue(before < Ball.PINS_START && ball.forwardPos >= Ball.PINS_START);
    do
    {
      before = ball.forwardPos;
      ball.update();
    } while (ball.nextState == 3);
    assertEquals(5, ball.nextState);
    assertTrue(before <= Ball.PINS_END && ball.forwardPos > Ball.PINS_END);

    ball.requestState((byte)2);
    // Aimed at MAX_ANGLE, the ball leaves past LANE_EDGE before reaching the pins and ends in
    // state 5.
    ball.launch(0, 10, (short)0, (short)Aimer.MAX_ANGLE);
    while (ball.nextState == 2) {
      ball.update();
    }
    assertEquals("aimed hard at one side, it leaves the lane before the pins", 5, ball.nextState);
    assertTrue(ball.forwardPos < Ball.PINS_START && ball.lateralPos > Ball.LANE_EDGE);
  }

  @Test
  public void spinCurvesTheBallMoreTheLongerItRolls() throws Exception
  {
    Harness.fresh();
    Ball ball = new Ball();
    ball.initSprites();
    ball.requestState((byte)2);
    // Spin 3 with the middle angle: each block of ten updates moves the ball further sideways than
    // the block before.
    ball.launch(0, 0, (short)3, (short)(Aimer.MAX_ANGLE / 2));
    int[] drift = new int[3];
    for (int i = 0; i < 3; i++)
    {
      int before = ball.lateralPos;
      for (int t = 0; t < 10; t++) {
        ball.update();
      }
      drift[i] = ball.lateralPos - before;
    }
    assertTrue(drift[0] > 0 && drift[1] > drift[0] && drift[2] > drift[1]);
  }

  @Test
  public void eachAimValueSweepsBetweenItsLimitsUntilFireFixesIt() throws Exception
  {
    Harness.fresh();
    Aimer aimer = new Aimer();
    aimer.initMarker();
    aimer.requestState((byte)2);
    int low = 0, high = 0;
    // Forty updates are enough for swing to reach both -MAX_SWING and MAX_SWING.
    for (int i = 0; i < 40; i++)
    {
      aimer.update();
      low = Math.min(low, aimer.swing);
      high = Math.max(high, aimer.swing);
    }
    assertEquals(-Aimer.MAX_SWING, low);
    assertEquals(Aimer.MAX_SWING, high);
    short fixed = aimer.swing;
    // buttonState 1 acts as FIRE. After two updates the swing is fixed, the state becomes 6 and
    // the button is cleared to 0.
    BowlingGame.buttonState = 1;
    aimer.update();
    aimer.update();
    assertEquals(6, aimer.state);
    assertEquals(fixed, aimer.swing);
    assertEquals(0, BowlingGame.buttonState);
    aimer.update();
    // The angle starts moving away from the middle once it is being set.
    assertTrue(aimer.aimAngle != Aimer.MAX_ANGLE / 2);
    BowlingGame.buttonState = 1;
    aimer.update();
    aimer.update();
    assertEquals(3, aimer.state);
    for (int i = 0; i < 30; i++)
    {
      aimer.update();
      // Power stays within 0 to MAX_POWER while it sweeps.
      assertTrue(aimer.power >= 0 && aimer.power <= Aimer.MAX_POWER);
    }
    BowlingGame.buttonState = 1;
    aimer.update();
    aimer.update();
    assertEquals(4, aimer.state);
  }
}
