/*
 * Drives whole games through Harness and checks what the ending screens draw. play walks level
 * select to an entry and fires until the aim state 114. endWith fills the scoreboard with chosen
 * frames, then jumps to state 112 to reach the result state 106. Each test then reads the strings
 * the last frame drew. Harness.fresh deletes the record store "rec" first, while Harness.start
 * keeps whatever earlier steps saved, so the record checks depend on the order of steps within a
 * test.
 */
package bowling;

import static bowling.Harness.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** A whole game and its end: frames, intro, results, records and unlocks, pause, idle, hiding. */
public class GameTest
{
  /** From level select, the entry given, up to the first aim. */
  static void play(Harness h, int entry) throws Exception
  {
    // These loops rely on UP lowering selectedLevel and DOWN raising it; otherwise they never end.
    while (BowlingGame.selectedLevel > entry) {
      h.press(UP);
    }
    while (BowlingGame.selectedLevel < entry) {
      h.press(DOWN);
    }
    // The first FIRE picks the entry, and the later presses pass whatever screens come before the
    // aim; each press also runs a frame, so timed screens move on too.
    h.press(FIRE);
    while (h.game.state != 114) {
      h.press(FIRE);
    }
  }

  @Test
  public void aWholeGameRunsTenFramesToTheResultScreen() throws Exception
  {
    Harness h = RollTest.classic();
    Scoreboard board = (Scoreboard)h.part("scoreboard");
    Aimer aimer = (Aimer)h.part("aimer");
    boolean banner = false, boxes = false;
    // The loop runs at most 6000 frames and stops early at 106. Fire goes in every third frame,
    // and only while the aimer has not thrown (its state 4), so each sweep is fixed wherever it
    // has got to.
    for (int i = 0; i < 6000 && h.game.state != 106; i++)
    {
      if (h.game.state == 114 && aimer.state != 4 && i % 3 == 0) {
        h.game.keyPressed(FIRE);
      }
      h.frame();
      // These flags record that the banner and the first frame box showed at some point during
      // play, not that they show at the end.
      banner |= board.sprite.visible;
      boxes |= board.frameBoxes[0].active;
    }
    assertEquals(106, h.game.state);
    assertTrue(banner && boxes);
    assertTrue(board.roundDone);
    for (int f = 0; f < 10; f++) {
      assertTrue(board.scores[f] >= 0);
    }
    // One more frame draws the result text. The message is checked only under the 120 target,
    // since reaching the target draws other text.
    h.frame();
    if (board.scores[9] < 120) {
      assertTrue(h.shows(board.scores[9] + " Points, Too bad !"));
    }
  }

  @Test
  public void theIntroShowsTheTargetTheRecordOrTheWholeGameAndGoesByKeyOrByItself() throws Exception
  {
    Harness h = Harness.fresh();
    h.toMenu();
    h.press(FIRE);
    h.press(DOWN);
    h.press(FIRE);
    assertEquals(103, h.game.state);
    assertTrue(h.shows("get 120 pts to") && h.shows("unlock next level !"));
    h.press(FIRE);
    assertEquals("a key at once does not skip it", 103, h.game.state);
    // After 20 frames a key is taken.
    h.frames(20);
    h.press(FIRE);
    assertEquals("107 starts the game and goes on to 108", 108, h.game.state);

    // The records are saved before Harness.start, so the new game starts with them.
    BowlingGame.unlockLevel(1);
    BowlingGame.saveScore(0, 150);
    BowlingGame.unlockLevel(9);
    h = Harness.start();
    h.toMenu();
    h.press(FIRE);
    h.press(DOWN);
    h.press(FIRE);
    assertTrue(h.shows("this level is 150 pts."));
    // No further key is pressed; the 60 frames alone carry the intro on to 114.
    h.press(LEFT_SOFT);
    h.frames(60);
    assertEquals("by itself after a while", 114, h.game.state);
    h.press(RIGHT_SOFT);
    h.press(DOWN);
    h.press(FIRE);
    h.press(FIRE);
    // Walks to entry 10, whose intro speaks of the whole game rather than the next level.
    while (BowlingGame.selectedLevel < 10) {
      h.press(DOWN);
    }
    h.press(FIRE);
    assertTrue(h.shows("win the whole game !"));
  }

  /**
   * Ends the game with frames 1 to 9 as given (first ball, frame total), a first ball of 0 in
   * frame 10 and the last ball counted by state 112 with every pin standing.
   */
  static void endWith(Harness h, int[][] frames) throws Exception
  {
    Scoreboard board = (Scoreboard)h.part("scoreboard");
    for (int f = 0; f < 9; f++)
    {
      // The frame number counts from 1. The first ball's pins are recorded, then the frame total
      // unless the first ball was a strike.
      board.recordRoll(f + 1, true, frames[f][0]);
      if (frames[f][0] < 10) {
        board.recordRoll(f + 1, false, frames[f][1]);
      }
    }
    board.recordRoll(10, true, 0);
    // These are private BowlingGame fields, set by reflection. frameCounter is written after
    // changeState, so whatever changeState does to it is overwritten.
    h.setPart("roundCount", new Integer(10));
    h.setPart("newRound", Boolean.FALSE);
    h.game.changeState((byte)112);
    h.setPart("frameCounter", new Integer(4));
    for (int i = 0; i < 200 && h.game.state != 106; i++) {
      h.frame();
    }
    assertEquals(106, h.game.state);
    h.frame();
  }

  /**
   * Builds nine equal frames: frames(4, 9) scores 9 x 9 = 81 with a tenth frame of 0; frames(5,
   * 10) is nine spares worth 8 x 15 + 10 = 130; frames(10, 10) is nine strikes worth 7 x 30 + 20 +
   * 10 = 240.
   */
  static int[][] frames(int first, int total)
  {
    int[][] frames = new int[9][];
    for (int f = 0; f < 9; f++) {
      frames[f] = new int[] { first, total };
    }
    return frames;
  }

  @Test
  public void theEndScreenFollowsTheTargetAndTheStoredRecord() throws Exception
  {
    Harness h = RollTest.classic();
    endWith(h, frames(4, 9));
    assertTrue(h.shows("81 Points, Too bad !"));
    // 81 is under 120, so nothing is saved. Scores and locks count levels from 0, while level
    // select counts from 1: entry 1 saves to 0, and Bridge is 1 there and 2 in level select.
    assertEquals(0, BowlingGame.readScore(0));
    assertTrue("Bridge stays locked", BowlingGame.isLevelLocked(1));
    h.press(FIRE);
    assertEquals("a key waits 20 frames", 106, h.game.state);
    h.frames(20);
    h.press(FIRE);
    h.frame();
    assertEquals(5, h.game.state);

    // the target reached on a level not beaten before: the disc, the record, the next level
    play(h, 1);
    endWith(h, frames(5, 10));
    assertTrue(h.game.qualified);
    assertEquals(130, BowlingGame.readScore(0));
    assertFalse(BowlingGame.isLevelLocked(1));
    for (int i = 0; i < 60 && h.game.state != 5; i++) {
      h.frame();
    }
    assertEquals(5, h.game.state);
    assertEquals("level select opens on Bridge", 2, BowlingGame.selectedLevel);

    // beaten before: the record stands, or a new one is saved
    play(h, 1);
    // The same 130 again does not beat the stored record, so the text names it. The strikes after
    // this reach 240 and replace it.
    endWith(h, frames(5, 10));
    assertTrue(h.shows("Not bad, but the") && h.shows("record (130pts) is"));
    h.frames(20);
    h.press(FIRE);
    h.frame();
    play(h, 1);
    endWith(h, frames(10, 10));
    assertTrue(h.shows("Congratulation !") && h.shows("record (240pts) !"));
    assertEquals(240, BowlingGame.readScore(0));
  }

  @Test
  public void theTutorialEndsWithGoodLuck() throws Exception
  {
    Harness h = Harness.fresh();
    h.toMenu();
    h.press(FIRE);
    h.press(FIRE);
    assertEquals(101, h.game.state);
    Aimer aimer = (Aimer)h.part("aimer");
    // Fire goes in every third frame while the tutorial (101) is aiming, as in the whole-game
    // test.
    for (int i = 0; i < 2000 && h.game.state != 106; i++)
    {
      if (h.game.state == 101 && aimer.state != 4 && i % 3 == 0) {
        h.game.keyPressed(FIRE);
      }
      h.frame();
    }
    h.frame();
    assertTrue(h.shows("Good Luck!"));
    h.press(LEFT_SOFT);
    h.frame();
    assertEquals(5, h.game.state);
    assertEquals(1, BowlingGame.selectedLevel);
  }

  @Test
  public void pauseResumesSwitchesSoundAsksBeforeExitAndContinuesFromTheMenu() throws Exception
  {
    Harness h = RollTest.classic();
    // The pause menu lists Resume, Main Menu, Sound and Exit in that order, and the DOWN and UP
    // counts below depend on it.
    h.press(RIGHT_SOFT);
    assertTrue(h.game.paused);
    assertTrue(h.shows("< Resume >") && h.shows("Main Menu") && h.shows("Sound is On") && h.shows("Exit"));
    h.press(FIRE);
    assertFalse(h.game.paused);
    h.press(RIGHT_SOFT);
    h.press(DOWN);
    h.press(DOWN);
    h.press(FIRE);
    assertEquals(0, BowlingGame.soundSettings[0]);
    assertTrue(h.shows("Sound is Off"));
    h.press(DOWN);
    h.press(FIRE);
    assertTrue(h.shows("to exit this game?"));
    // LEFT_SOFT answers no to the exit question: play stays paused at 114 with the cursor on Exit,
    // two steps below Main Menu.
    h.press(LEFT_SOFT);
    assertTrue(h.game.paused);
    assertEquals(114, h.game.state);
    h.press(UP);
    h.press(UP);
    h.press(FIRE);
    assertEquals(2, h.game.state);
    assertTrue(h.shows("Continue"));
    // Continue is the main menu's second entry; it resumes the unpaused aim.
    h.press(DOWN);
    h.press(FIRE);
    assertEquals(114, h.game.state);
    assertFalse(h.game.paused);
  }

  @Test
  public void eightSecondsWithoutAKeyPlayTheIdleAnimationThenTheAimComesBack() throws Exception
  {
    Harness h = RollTest.classic();
    Bowler bowler = (Bowler)h.part("bowler");
    h.frames(3);
    assertEquals(1, bowler.state);
    // Moving the last input 9000 ms into the past stands for nine idle seconds without waiting for
    // them.
    h.game.lastInputTime -= 9000;
    h.frames(2);
    assertEquals(7, bowler.state);
    assertEquals(5, bowler.sprite.phase);
    h.press(LEFT);
    for (int i = 0; i < 60 && bowler.state == 7; i++) {
      h.frame();
    }
    assertEquals(1, bowler.state);
    // After a key, the idle wait starts over, so 10 more frames keep the aim.
    h.frames(10);
    assertEquals(1, bowler.state);
  }

  @Test
  public void hiddenPlayPausesAndShownItOffersToResume() throws Exception
  {
    Harness h = RollTest.classic();
    // After hideNotify, frame takes its hidden path: it pauses the game and paints nothing.
    h.game.hideNotify();
    h.frame();
    assertTrue(h.game.paused);
    assertTrue(h.drawn.isEmpty());
    h.game.showNotify();
    h.frame();
    assertTrue(h.shows("< Resume >"));
    h.press(FIRE);
    assertFalse(h.game.paused);
    assertEquals(114, h.game.state);
  }
}
