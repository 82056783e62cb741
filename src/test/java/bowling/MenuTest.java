/*
 * Walks the menus through Harness key presses, checking h.game.state and the strings drawn. The
 * states seen are splash 0, title 1, main menu 2, about 3, high scores 4, level select 5, controls
 * 6, and 125 after a confirmed exit. Tests of stored choices change a setting, exit with exit(),
 * then call Harness.start so the game reads its records again. exit() moves up to the Exit entry
 * and answers Yes with the right soft key.
 */
package bowling;

import static bowling.Harness.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** The menu jobs, played through BowlingGame with keys. */
public class MenuTest
{
  @Test
  public void startShowsTheSplashThenTheTitleThenTheMenu() throws Exception
  {
    Harness h = Harness.fresh();
    h.frame();
    assertEquals(0, h.game.state);
    assertTrue(h.shows("Loading (100%)"));
    // Sleeping between frames gives the loading step real time to finish before state 0 is left.
    while (h.game.state == 0)
    {
      Thread.sleep(50);
      h.frame();
    }
    assertEquals(1, h.game.state);
    h.press(FIRE);
    assertEquals(2, h.game.state);
    assertTrue(h.shows("< New Game >"));
  }

  @Test
  public void mainMenuCursorWrapsAtBothEnds() throws Exception
  {
    Harness h = Harness.fresh();
    h.toMenu();
    // UP from the first entry wraps to Exit, and DOWN from Exit wraps back.
    h.press(UP);
    assertTrue(h.shows("< Exit >"));
    h.press(DOWN);
    assertTrue(h.shows("< New Game >"));
    h.press(DOWN);
    assertTrue(h.shows("< High Scores >"));
  }

  @Test
  public void levelSelectOpensTheTutorialAndClassicAndCrossesTheRest() throws Exception
  {
    Harness h = Harness.fresh();
    h.toMenu();
    h.press(FIRE);
    assertEquals(5, h.game.state);
    assertTrue(h.shows("Tutorial") && h.shows("Start"));
    h.press(DOWN);
    assertTrue(h.shows("Classic") && h.shows("Start"));
    // Rows 2 to 10 show their level names but no Start, because they are locked.
    for (int level = 2; level <= 10; level++)
    {
      h.press(DOWN);
      assertTrue(h.shows(Strings.levelNames[level]));
      assertFalse(h.shows("Start"));
    }
    // The cursor stays at row 10 after one more DOWN; unlike the main menu, this list does not
    // wrap.
    h.press(DOWN);
    assertEquals(10, BowlingGame.selectedLevel);
    // select on a crossed-out level starts nothing
    h.press(FIRE);
    assertEquals(5, h.game.state);
    h.press(LEFT_SOFT);
    assertEquals(2, h.game.state);
  }

  @Test
  public void highScoresListEveryLevelWithItsStoredScore() throws Exception
  {
    Harness h = Harness.fresh();
    // The score is saved before start, so the new game loads it from the records.
    BowlingGame.saveScore(3, 142);
    h = Harness.start();
    h.toMenu();
    h.press(DOWN);
    h.press(FIRE);
    assertEquals(4, h.game.state);
    for (int level = 1; level <= 10; level++) {
      assertTrue(h.shows(Strings.levelNames[level]));
    }
    // drawn holds strings in draw order, so each score follows its level name; level index 3 is
    // shown as Carpet.
    assertEquals("142", h.drawn.get(h.drawn.indexOf("Carpet") + 1));
    assertEquals("0", h.drawn.get(h.drawn.indexOf("Bolt") + 1));
    h.press(LEFT_SOFT);
    assertEquals(2, h.game.state);
  }

  @Test
  public void soundEntryFlipsAndTheChoiceSurvivesARestart() throws Exception
  {
    Harness h = Harness.fresh();
    h.toMenu();
    assertTrue(h.shows("Sound is On"));
    // Sound is the third entry, two presses down.
    h.press(DOWN);
    h.press(DOWN);
    h.press(FIRE);
    assertTrue(h.shows("< Sound is Off >"));
    exit(h);
    h = Harness.start();
    h.toMenu();
    assertTrue(h.shows("Sound is Off"));
    assertEquals(0, BowlingGame.soundSettings[0]);
  }

  @Test
  public void controlsSettingIsKeptAfterARestartAndRemapsTheKeys() throws Exception
  {
    Harness h = Harness.fresh();
    h.toMenu();
    for (int i = 0; i < 3; i++) {
      h.press(DOWN);
    }
    h.press(FIRE);
    assertEquals(6, h.game.state);
    h.press(DOWN);
    // Presses DOWN until the 3650 option appears, whatever the current setting is.
    while (!h.shows("3650 Setting")) {
      h.press(DOWN);
    }
    assertTrue(h.shows("LEFT or 2") && h.shows("RIGHT or 9") && h.shows("OK or *"));
    h.press(FIRE);
    assertEquals(2, h.game.state);
    exit(h);
    h = Harness.start();
    // After restarting, the stored setting shows as platformId 1.
    assertEquals(1, BowlingGame.platformId);
    h.toMenu();
    h.press(FIRE);
    h.press(FIRE);
    // in the tutorial, 2, * and 9 act as left, fire and right
    h.game.keyPressed('2');
    assertTrue(BowlingGame.keyLeftHeld);
    // The buttonState value while left is held, as this test reads it.
    assertEquals(4, BowlingGame.buttonState);
    h.game.keyReleased('2');
    assertFalse(BowlingGame.keyLeftHeld);
    h.game.keyPressed('9');
    assertTrue(BowlingGame.keyRightHeld);
    h.game.keyReleased('9');
    h.game.keyPressed('*');
    assertEquals(1, BowlingGame.buttonState);
  }

  @Test
  public void aboutScrollsFourPagesAndShowsTheVersion() throws Exception
  {
    Harness h = Harness.fresh();
    h.toMenu();
    h.press(UP);
    h.press(UP);
    h.press(FIRE);
    assertEquals(3, h.game.state);
    assertTrue(h.shows("Version 1.2.3"));
    for (int i = 0; i < 4; i++) {
      h.press(DOWN);
    }
    assertTrue(h.shows("- Canada Testing -"));
    h.press(UP);
    assertTrue(h.shows("- Programmer -"));
  }

  @Test
  public void exitAsksFirstAndSavesTheRecordsOnYes() throws Exception
  {
    Harness h = Harness.fresh();
    h.toMenu();
    h.press(UP);
    h.press(FIRE);
    assertTrue(h.shows("Do you really want") && h.shows("to exit this game?"));
    h.press(LEFT_SOFT);
    assertEquals(2, h.game.state);
    assertFalse(h.shows("to exit this game?"));
    // Set directly; it only survives if the exit's Yes saves the records.
    BowlingGame.unlockFlags[4] = 1;
    exit(h);
    assertEquals(125, h.game.state);
    h = Harness.start();
    assertEquals(1, BowlingGame.unlockFlags[4]);
  }

  /** Exit from the main menu, answered Yes. */
  static void exit(Harness h)
  {
    // The first UP always moves the cursor, so a cursor already on Exit still ends there after the
    // loop.
    h.press(UP);
    while (!h.shows("< Exit >")) {
      h.press(UP);
    }
    h.press(FIRE);
    h.press(RIGHT_SOFT);
  }
}
