/*
 * Starts the game as a MIDlet: the constructor records the instance, puts the version into the
 * help text through Strings, and creates and starts BowlingGame before startApp runs. release lets
 * other code end the MIDlet through the stored instance.
 */
package bowling;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Assets
  extends MIDlet
{
  private static Assets instance;
  public static BowlingGame screen = null;
  private static long seed = 8608480567731124087L;
  
  public Assets()
  {
    instance = this;
    new Strings(getAppProperty("MIDlet-Version"));
    screen = new BowlingGame();
    screen.startGame();
    screen.startThread();
  }
  
  public void startApp()
  {
    // The setCurrent call is skipped when the game screen already shows, as on a resume after a
    // pause.
    if (Display.getDisplay(this).getCurrent() != screen) {
      Display.getDisplay(this).setCurrent(screen);
    }
  }
  
  public void pauseApp()
  {
    notifyPaused();
  }
  
  public void destroyApp(boolean unconditional)
  {
    Display.getDisplay(this).setCurrent(null);
    instance.notifyDestroyed();
  }
  
  public static void release()
  {
    instance.destroyApp(true);
    System.gc();
  }
}
