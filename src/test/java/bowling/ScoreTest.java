/*
 * Tests Scoreboard scoring and the unlock and score records. Each test gets a new board from the
 * @Before method. roll() feeds recordRoll a first ball and, for frames that are not strikes, the
 * frame's total after the second ball.
 */
package bowling;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Scoreboard's totals, and the unlock and score records that the end of a game writes. */
public class ScoreTest
{
  Scoreboard board;

  @Before
  public void board() throws Exception
  {
    Harness.fresh();
    board = new Scoreboard();
    board.initialize();
    board.reset();
  }

  /** Frames from 1 on, each a first ball and, below 10, the frame's total after the second. */
  void roll(int[] balls)
  {
    int frame = 1;
    // i moves on an extra step when a second ball is consumed.
    for (int i = 0; i < balls.length; i++, frame++)
    {
      board.recordRoll(frame, true, balls[i]);
      // A first ball of 10 is a strike, so no second ball is fed for that frame.
      if (balls[i] < 10 && i + 1 < balls.length) {
        board.recordRoll(frame, false, balls[++i]);
      }
    }
  }

  @Test
  public void twelveStrikesMakeThreeHundred()
  {
    roll(new int[] { 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10 });
    assertFalse(board.roundDone);
    // Eleven strikes fill frames 1 to 11; the round only ends with the first ball of frame 12.
    board.recordRoll(12, true, 10);
    assertEquals(30, board.scores[0]);
    assertEquals(300, board.scores[9]);
    assertTrue(board.roundDone);
  }

  @Test
  public void aSpareCountsTheNextBall()
  {
    // Ten frames of 5 then a total of 10 make spares, followed by one extra ball of 5: 15 per
    // frame, 150 in all.
    int[] balls = new int[21];
    for (int i = 0; i < 20; i += 2)
    {
      balls[i] = 5;
      balls[i + 1] = 10;
    }
    balls[20] = 5;
    roll(balls);
    assertEquals(15, board.scores[0]);
    assertEquals(150, board.scores[9]);
    assertTrue(board.roundDone);
  }

  @Test
  public void anOpenTenthFrameEndsTheGameAfterTwoBalls()
  {
    // Each frame totals 7, so nine frames make 63 and the tenth brings it to 70.
    int[] balls = new int[18];
    for (int i = 0; i < 18; i += 2)
    {
      balls[i] = 3;
      balls[i + 1] = 7;
    }
    roll(balls);
    assertEquals(7, board.scores[0]);
    assertFalse(board.roundDone);
    board.recordRoll(10, true, 3);
    board.recordRoll(10, false, 7);
    assertEquals(70, board.scores[9]);
    assertTrue(board.roundDone);
  }

  @Test
  public void aTenthFrameStrikeTakesTwoMoreBallsAndShowsAllThree()
  {
    for (int f = 1; f <= 9; f++)
    {
      board.recordRoll(f, true, 0);
      board.recordRoll(f, false, 0);
    }
    board.recordRoll(10, true, 10);
    board.recordRoll(11, true, 7);
    assertFalse(board.roundDone);
    // A strike in the tenth, then 7 and a frame total of 9, gives 10 + 9 = 19.
    board.recordRoll(11, false, 9);
    assertEquals(19, board.scores[9]);
    assertTrue(board.roundDone);

    board.setFrame(11, false);
    // The board is put into its display state and then updated through the banner and the drop.
    board.requestState((byte)1);
    // the zero banner shows for 18 ticks, then the boxes drop in
    for (int i = 0; i < 40; i++) {
      board.update();
    }
    Image card = Image.createImage(176, 208);
    // The default colour is black, so any white pixel comes from a drawn mark.
    card.getGraphics().fillRect(0, 0, 176, 208);
    board.paint(card.getGraphics(), 0, 0, 176, 208);
    int[] third = new int[1];
    // the tenth box is the fifth shown; its third mark sits in its right third, below the label
    card.getRGB(third, 0, 1, 4 * 35 + 3 + 25 + 2, 37 + 1 + 14 + 3 + 3, 1, 1);
    assertEquals("the third ball's mark is drawn from the digit sheet", 0xFFFFFF, third[0] & 0xFFFFFF);
  }

  @Test
  public void reachingTheTargetUnlocksTheNextLevelAndTheRecordsKeepIt() throws Exception
  {
    BowlingGame.unlockNext(0, 119);
    assertTrue(BowlingGame.isLevelLocked(1));
    // A score of 120 on level 0 unlocks level 1, and 119 does not.
    BowlingGame.unlockNext(0, 120);
    assertFalse(BowlingGame.isLevelLocked(1));
    BowlingGame.unlockNext(9, 300);
    BowlingGame.saveScore(0, 120);
    // Restarting reloads the records, which must keep the unlock and the score.
    Harness.start();
    assertFalse(BowlingGame.isLevelLocked(1));
    assertTrue(BowlingGame.isLevelLocked(2));
    assertEquals(120, BowlingGame.readScore(0));
  }
}
