/*
 * Checks each of the ten levels by playing BowlingGame through Harness key presses, then tests
 * Obstacle.checkHit directly on balls and obstacles built by hand. level() unlocks levels 1 to 9
 * through the static BowlingGame.unlockLevel before the menu opens, so every row of the level
 * select can start. The lane tests read game parts by name through h.part and compare them with
 * the OBSTACLES and KINDS tables. The checkHit test puts a ball inside and outside each obstacle's
 * area, sized by Obstacle.HALF_WIDTH and HALF_DEPTH.
 */
package bowling;

import static bowling.Harness.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** The ten levels: their obstacles, backgrounds and decorations, and the bomb of level 7. */
public class LevelTest
{
  /**
   * Expected obstacle count per level index: none on level 0, three on level 8 and one on every
   * other level.
   */
  static final int[] OBSTACLES = { 0, 1, 2, 1, 1, 1, 1, 1, 3, 1 };
  /**
   * Kind expected for every obstacle on that level; the -1 for level 0 is never read, because the
   * inner loop there runs zero times.
   */
  static final int[] KINDS = { -1, 0, 1, 3, 2, 4, 8, 7, 5, 6 };

  /** Every level open, then the level given (0 Classic to 9 Bolt) up to its first aim. */
  static Harness level(int level) throws Exception
  {
    Harness h = Harness.fresh();
    // Index 0 is not unlocked here; the record tests show it is open from the start.
    for (int i = 1; i < 10; i++) {
      BowlingGame.unlockLevel(i);
    }
    h.toMenu();
    h.press(FIRE);
    // The level select row is one past the level, because row 0 is the tutorial and row 1 is
    // Classic.
    GameTest.play(h, level + 1);
    return h;
  }

  @Test
  public void eachLevelHasItsObstaclesOnTheLaneItsBackgroundAndItsDecorations() throws Exception
  {
    Harness h = level(0);
    for (int level = 0; level < 10; level++)
    {
      // Level 0 is already running, so only later levels need this key sequence from the game just
      // checked, followed by GameTest.play on row level + 1.
      if (level > 0)
      {
        h.press(RIGHT_SOFT);
        h.press(DOWN);
        h.press(FIRE);
        h.press(FIRE);
        GameTest.play(h, level + 1);
      }
      // A few frames let the new level set up its parts before they are read.
      h.frames(3);
      assertEquals(OBSTACLES[level], ((Integer)h.part("obstacleCount")).intValue());
      // The background is reached through levelTypes, so levels of the same type expect the same
      // image, and assertSame checks that it is that very object.
      assertSame(BowlingGame.levelBackgrounds[BowlingGame.levelTypes[level]], h.part("levelBackground"));
      // Decorations per level, for example five on level 1 and none on level 0.
      assertEquals(level == 7 ? 1 : new int[] { 0, 5, 4, 2, 4, 5, 4, 1, 2, 3 }[level], h.game.animCount);
      Obstacle[] obstacles = (Obstacle[])h.part("obstacles");
      for (int i = 0; i < OBSTACLES[level]; i++)
      {
        assertEquals(KINDS[level], obstacles[i].kind);
        // posY bounds are exclusive: a value of 85 or 196 fails.
        assertTrue("on the lane, between the bowler and the pins", obstacles[i].posY > 85 && obstacles[i].posY < 196);
        assertTrue(obstacles[i].posX > 0 && obstacles[i].posX < 176);
      }
    }
  }

  @Test
  public void theCrowdCheersAStrikeOrASpare() throws Exception
  {
    Harness h = level(1);
    Scoreboard board = (Scoreboard)h.part("scoreboard");
    // Setting turnOver on the scoreboard directly stands in for a strike or spare, so no roll is
    // needed.
    board.turnOver = true;
    boolean[] cheered = new boolean[4];
    for (int f = 0; f < 20; f++)
    {
      h.frame();
      for (int i = 0; i < 4; i++) {
        // The |= keeps a decoration marked once it reaches phase 3 in any of the 20 frames. Only
        // the first four are checked, though level 1 has five.
        cheered[i] |= h.game.animations[i].phase == 3;
      }
    }
    for (int i = 0; i < 4; i++) {
      assertTrue("decoration " + i, cheered[i]);
    }
  }

  @Test
  public void theCarpetSlowsAStraightRollThatStillReachesThePins() throws Exception
  {
    Harness h = level(3);
    Aimer aimer = (Aimer)h.part("aimer");
    Ball ball = (Ball)h.part("playerBall");
    RollTest.aim(h, aimer, 2, "swing", 0);
    RollTest.aim(h, aimer, 6, "aimAngle", Aimer.MAX_ANGLE / 2);
    // Swing 0, the middle angle and full power give the straight, strong roll.
    RollTest.aim(h, aimer, 3, "power", Aimer.MAX_POWER);
    h.press(FIRE);
    int fastest = 0;
    boolean slowed = false;
    for (int i = 0; i < 200 && ball.state != 3; i++)
    {
      h.frame();
      fastest = Math.max(fastest, ball.forwardSpeed);
      // State 6 is the nextState that checkHit gives a ball slowed by the carpet.
      slowed |= ball.state == 6;
    }
    assertTrue(slowed);
    assertEquals(3, ball.state);
    // Integer division, so a top speed of 3 << 12 becomes 2 << 12, the same cut the checkHit test
    // expects.
    assertEquals(fastest * 2 / 3, ball.forwardSpeed);
  }

  @Test
  public void onTheBombLevelTheTimerThrowsByItselfAndTheBallGoesOff() throws Exception
  {
    Harness h = Harness.fresh();
    for (int i = 1; i < 10; i++) {
      BowlingGame.unlockLevel(i);
    }
    h.toMenu();
    h.press(FIRE);
    // Row 8 is level index 7, since rows run one past levels.
    while (BowlingGame.selectedLevel < 8) {
      h.press(DOWN);
    }
    h.press(FIRE);
    // After 51 frames the game sits in state 126, the screen that shows the warning text.
    h.frames(51);
    assertEquals(126, h.game.state);
    assertTrue(h.shows("Be careful !") && h.shows("in several seconds."));
    // FIRE is pressed until state 114, the aiming state that classic() in RollTest also waits for.
    while (h.game.state != 114) {
      h.press(FIRE);
    }
    Ball ball = (Ball)h.part("playerBall");
    Obstacle fuse = ((Obstacle[])h.part("obstacles"))[0];
    boolean wentOff = false;
    for (int i = 0; i < 300 && h.game.state != 112; i++)
    {
      h.frame();
      wentOff |= ball.state == 7;
      if (h.game.state == 114) {
        // While aiming, the fuse obstacle is kept 10 pixels above the ball.
        assertEquals("the fuse rides on the ball in the bowler's hand", ball.pixelY - 10, fuse.posY);
      }
    }
    assertTrue(wentOff);
    assertEquals(112, h.game.state);
    h.frames(6);
    // Once the ball goes off, the first roll of frame 1 is recorded as 0.
    assertEquals(0, ((Scoreboard)h.part("scoreboard")).firstRolls[0]);
  }

  /** A ball rolling straight down the lane at the given place. */
  static Ball ballAt(int lateral, int forward)
  {
    Ball ball = new Ball();
    ball.initSprites();
    ball.requestState((byte)2);
    ball.update();
    // State 2 is requested again after update applies it, so a ball left untouched by checkHit
    // still reads nextState 2, as the test expects.
    ball.requestState((byte)2);
    // Positions and speed use 12 fraction bits, so lateral 5 is stored as 5 << 12 and a speed of 3
    // << 12 is three whole units per update.
    ball.lateralPos = lateral << 12;
    ball.forwardPos = forward << 12;
    ball.forwardSpeed = 3 << 12;
    return ball;
  }

  static Obstacle obstacle(int kind, int state)
  {
    Obstacle obstacle = new Obstacle();
    obstacle.setKind((byte)kind);
    obstacle.hitBox.active = true;
    // The requested state takes effect on the next update, which picks, for example, an open trap
    // (state 4) or a shut one (state 5).
    obstacle.requestState((byte)state);
    obstacle.update();
    return obstacle;
  }

  @Test
  public void checkHitActsInsideEachKindsAreaAndNowhereElse() throws Exception
  {
    Harness.fresh();
    // the gap beside the bridge, an open trap, the lava, a fire and the bolt end the roll
    int[][] stoppers = { { 0, 6 }, { 1, 4 }, { 4, 12 }, { 5, 18 }, { 6, 21 } };
    for (int i = 0; i < stoppers.length; i++)
    {
      Obstacle o = obstacle(stoppers[i][0], stoppers[i][1]);
      // For kind 0 the roll ends outside the half-width, beside the bridge, so inside and outside
      // are the reverse of the other kinds.
      int inside = o.kind == 0 ? o.lateral + Obstacle.HALF_WIDTH[0] + 5 : o.lateral;
      int outside = o.kind == 0 ? o.lateral : o.lateral + Obstacle.HALF_WIDTH[o.kind] + 5;
      Ball ball = ballAt(outside, o.forward);
      assertFalse(o.checkHit(ball));
      assertEquals(2, ball.nextState);
      // Five units past the half depth, at a lateral spot that would otherwise hit.
      ball = ballAt(inside, o.forward + Obstacle.HALF_DEPTH[o.kind] + 5);
      assertFalse("beyond its depth", o.checkHit(ball));
      ball = ballAt(inside, o.forward);
      assertTrue("kind " + o.kind, o.checkHit(ball));
      assertEquals(5, ball.nextState);
      // A stopping hit also switches off the ball's hit box.
      assertFalse(ball.hitBox.active);
    }
    // a shut trap and a fire that is out let the ball by
    Obstacle trap = obstacle(1, 5);
    assertFalse(trap.checkHit(ballAt(trap.lateral, trap.forward)));
    Obstacle fire = obstacle(5, 20);
    assertFalse(fire.checkHit(ballAt(fire.lateral, fire.forward)));

    // the rock and the panic turn the ball away from them, once
    for (int kind = 2; kind <= 8; kind += 6)
    {
      Obstacle o = obstacle(kind, kind == 2 ? 10 : 25);
      Ball ball = ballAt(o.lateral - 5, o.forward);
      assertTrue(o.checkHit(ball));
      assertEquals(6, ball.nextState);
      // For a ball speed of 3 << 12 this gives a lateral speed of -6144, pushing the ball left,
      // away from the obstacle it sits left of.
      assertEquals(-ball.forwardSpeed / 2, ball.lateralSpeed);
      assertFalse(o.checkHit(ballAt(o.lateral + Obstacle.HALF_WIDTH[kind] + 5, o.forward)));
    }
    // the carpet slows it
    Obstacle carpet = obstacle(3, 8);
    Ball ball = ballAt(carpet.lateral, carpet.forward);
    assertTrue(carpet.checkHit(ball));
    // The carpet cuts 3 << 12 to two thirds.
    assertEquals(2 << 12, ball.forwardSpeed);
    assertEquals(6, ball.nextState);
  }
}
