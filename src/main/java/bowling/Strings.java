/*
 * Holds the game's fixed text and key tables as static arrays, plus small int arrays paired with
 * some messages. Building a Strings object writes the MIDlet version into the first help page,
 * which changes shared static state. Assets builds one while starting up.
 */
package bowling;

public class Strings
{
  /**
   * controlLabels, settingNames, settingHints, the three key arrays and each controlHelp row all
   * hold three entries in matching order. For example, leftKeys[1] is "2", as in
   * controlHelp[1][0].
   */
  public static final String[] controlLabels = { "Move Left", "Move Right", "Confirm" };
  public static final String[] settingNames = { "7650 Setting", "3650 Setting", "N-Gage Setting" };
  public static final String[] settingHints = { "preferred for Nokia7650", "preferred for Nokia3650", "preferred for N-Gage" };
  public static final String[] leftKeys = { "4", "2", "4" };
  public static final String[] rightKeys = { "6", "9", "6" };
  public static final String[] okKeys = { "5", "*", "5" };
  public static final String[][] controlHelp = { { "LEFT or 4", "RIGHT or 6", "OK or 5" }, { "LEFT or 2", "RIGHT or 9", "OK or *" }, { "LEFT or 4", "RIGHT or 6", "OK or 5" } };
  public static final int[] targetScores = { 120, 120, 120, 150, 130, 130, 140, 150, 140, 150 };
  public static final String[] menuItems = { "Options", "Start", "Select", "Back", "New Game", "Continue", "High Scores", "Sound is Off", "Sound is On", "About", "Exit", "Controls" };
  public static final String[] levelNames = { "Tutorial", "Classic", "Bridge", "Traps", "Carpet", "Rock", "Lava", "Panic", "Bomb", "Fire", "Bolt" };
  public static final String[] pauseMenuItems = { "Resume", "Main Menu", "Sound is Off", "Sound is On", "Exit" };
  /**
   * Unlike the message arrays around them, these four fields aren't final, so other code can
   * assign new arrays to them.
   */
  public static String[] tutorialLines1 = { "Welcome! Try to move", "Rayman with the % and #", "key, press * to confirm." };
  public static String[] tutorialLines2 = { "Then, choose spin effect,", "press * to confirm." };
  public static String[] tutorialLines3 = { "Launch in your direction,", "press * to confirm." };
  public static String[] tutorialLines4 = { "Finally, choose", "the power, press *", "to launch the ball." };
  /**
   * unlockHint, winHint, highScoreHint, failHint, newRecordHint and noRecordHint each contain one
   * '*' and each has a matching two-slot Stats array below.
   */
  public static final String[] unlockHint = { "Welcome ! Try to", "get * pts to", "unlock next level !" };
  public static final String[] winHint = { "Welcome ! Try to", "get * pts to", "win the whole game !" };
  public static final String[] highScoreHint = { "The high score of", "this level is * pts.", "Try your best to", "break the record." };
  public static final String[] failHint = { "* Points, Too bad !", "Start again !" };
  public static final String[] newRecordHint = { "Congratulation !", "You created a new", "record (*pts) !" };
  public static final String[] noRecordHint = { "Not bad, but the", "record (*pts) is", "not broken. Cheers!" };
  public static final String[] bombWarning = { "Be careful !", "The ball will explode", "in several seconds." };
  public static final String[] exitPrompt = { "Do you really want", "to exit this game?" };
  /**
   * Entry [0][5] starts as null and is filled by the constructor. The pages differ in length, from
   * seven lines to twelve.
   */
  public static final String[][] helpPages = { { "- Info and Support -", "www.studio.example", "support@studio.example", "", "Rayman Bowling", null, "Copyright(c) 2003 Sample Studio" }, { "- Producer France -", "Marie Dubois", "", "- Producer China -", "Zhang Wei", "", "- Game Design -", "Zhang Wei" }, { "- Programmer -", "Zhao Lin", "", "- Art Director -", "Paul Mercier", "", "- Artist -", "Sun Hua" }, { "- China Testing -", "Zhou Ping", "Gao Jing", "Hu Yan", "", "- Canada Testing -", "Marc Tremblay", "Luc Pelletier", "Denis Gagnon", "Eric Tremblay", "Guy Bouchard", "Julie Roy" } };
  public static int[] unlockStats = new int[2];
  public static int[] winStats = new int[2];
  public static int[] highScoreStats = new int[2];
  public static int[] failStats = new int[2];
  public static int[] newRecordStats = new int[2];
  public static int[] noRecordStats = new int[2];
  
  public Strings(String version)
  {
    // A missing MIDlet-Version attribute gives null here, which shows as "Version null".
    helpPages[0][5] = "Version " + version;
  }
}
