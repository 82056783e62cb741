/*
 * Unit checks on BowlingGame's static helpers: the record store "rec", readShort, replaceStars and
 * formatLines, applyPlatform and remapKey. Each method is called directly, apart from the first
 * test, which writes a record by hand through RecordStore and reloads it.
 */
package bowling;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The rules the menu jobs rest on: the record layout, readShort, the text fills and the key map. */
public class RecordsAndTextTest
{
  @Test
  public void recordsStartWithClassicOpenAndKeepScoresAsTwoBytesHighFirst() throws Exception
  {
    Harness.fresh();
    assertFalse(BowlingGame.isLevelLocked(0));
    assertTrue(BowlingGame.isLevelLocked(1));
    assertEquals(1, BowlingGame.soundSettings[0]);
    BowlingGame.saveScore(2, 300);
    assertEquals(300, BowlingGame.readScore(2));
    RecordStore store = RecordStore.openRecordStore("rec", false);
    // The store holds four records, and record 2 holds the scores.
    assertEquals(4, store.getNumRecords());
    byte[] scores = store.getRecord(2);
    // A 6-byte record replaces the stored one, and loadRecords must read level 2 as 7 and level 0
    // as 0.
    store.setRecord(2, new byte[] { 0, 0, 0, 0, 0, 7 }, 0, 6);
    store.closeRecordStore();
    // Twenty bytes: two per level for ten levels, high byte first.
    assertEquals(20, scores.length);
    assertEquals(1, scores[4]);
    // 300 is 1 * 256 + 44, stored at bytes 4 and 5, the slot for level 2.
    assertEquals(44, scores[5]);
    BowlingGame.loadRecords();
    assertEquals(7, BowlingGame.readScore(2));
    assertEquals(0, BowlingGame.readScore(0));
  }

  @Test
  public void readShortJoinsHighAndUnsignedLow()
  {
    assertEquals(5, BowlingGame.readShort((byte)0, (byte)5));
    // The high byte counts as signed and the low byte as unsigned, so 1 and 0xFF give 256 + 255 =
    // 511, while 0x80 and 0 give -32768.
    assertEquals(511, BowlingGame.readShort((byte)1, (byte)0xFF));
    assertEquals(-32768, BowlingGame.readShort((byte)0x80, (byte)0));
  }

  @Test
  public void replaceStarsFillsOnlyTheFirstMarkOfEachLine()
  {
    String[] lines = { "a * b *", "none" };
    String[] out = BowlingGame.replaceStars(lines, '*', "42");
    assertEquals("a 42 b *", out[0]);
    // A line with no mark is returned as the same object.
    assertSame(lines[1], out[1]);
    assertEquals("get 120 pts to", BowlingGame.formatLines(Strings.unlockHint, 120)[1]);
  }

  @Test
  public void applyPlatformFillsTheTutorialTextWithThatPlatformsKeys()
  {
    BowlingGame.applyPlatform(1);
    assertTrue(BowlingGame.tutorialHints[0][1].endsWith("the 2 and 9"));
    assertEquals("key, press * to confirm.", BowlingGame.tutorialHints[0][2]);
    BowlingGame.applyPlatform(0);
    assertTrue(BowlingGame.tutorialHints[0][1].endsWith("the 4 and 6"));
    assertEquals("press 5 to confirm.", BowlingGame.tutorialHints[1][1]);
    assertEquals("the power, press 5", BowlingGame.tutorialHints[3][1]);
  }

  @Test
  public void remapKeyTurnsThe3650KeysIntoLeftFireAndRight() throws Exception
  {
    BowlingGame game = Harness.fresh().game;
    BowlingGame.applyPlatform(1);
    // On platform 1, 2, * and 9 map to 4, 5 and 6, and 5 maps to *; a code such as -5 passes
    // unchanged. Platform 0 changes none of them.
    assertEquals('4', game.remapKey('2'));
    assertEquals('5', game.remapKey('*'));
    assertEquals('6', game.remapKey('9'));
    assertEquals('*', game.remapKey('5'));
    assertEquals(-5, game.remapKey(-5));
    BowlingGame.applyPlatform(0);
    assertEquals('2', game.remapKey('2'));
    assertEquals('5', game.remapKey('5'));
  }
}
