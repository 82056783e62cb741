/*
 * Sets up a MicroEmulator context once, in a static block, with no window, record stores in memory
 * and a MIDlet whose lifecycle methods do nothing, so that BowlingGame can run inside tests. start
 * resets the game's static fields and runs loading stages until loaded. frame mirrors one pass of
 * the run loop, press sends a key down and up before a frame, and Recorder keeps each string drawn
 * so that shows can search the latest frame's text. part and setPart reach BowlingGame's private
 * fields by reflection.
 */
package bowling;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs BowlingGame headless on MicroEmulator's device and memory record stores, one frame at a
 * time the way its run loop does, and keeps the strings each frame draws.
 */
class Harness
{
  /**
   * Key codes the tests hand to keyPressed and keyReleased.
   */
  static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

  static
  {
    EmulatorContext context = new EmulatorContext()
    {
      DisplayComponent component = new NoUiDisplayComponent();
      InputMethod input = new J2SEInputMethod();
      DeviceDisplay display = new J2SEDeviceDisplay(this);
      FontManager fonts = new J2SEFontManager();
      public DisplayComponent getDisplayComponent() { return component; }
      public InputMethod getDeviceInputMethod() { return input; }
      public DeviceDisplay getDeviceDisplay() { return display; }
      public FontManager getDeviceFontManager() { return fonts; }
      public InputStream getResourceAsStream(String name) { return Harness.class.getResourceAsStream(name); }
      public boolean platformRequest(String url) { return false; }
    };
    // "--rms memory" keeps record stores in memory only, so records last across Harness.start
    // calls within one test run and are lost when it ends.
    new Common(context).initParams(new ArrayList(Arrays.asList(new String[] { "--rms", "memory" })),
        new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
    // MicroEmulator finds images through the current MIDlet's class.
    MIDletBridge.setCurrentMIDlet(new MIDlet()
    {
      protected void startApp() {}
      protected void pauseApp() {}
      protected void destroyApp(boolean unconditional) {}
    });
  }

  BowlingGame game;
  /**
   * 176 x 208 is the size AnimDisplay.drawFrame resets its clip to.
   */
  final Image screen = Image.createImage(176, 208);
  /**
   * Holds only the latest frame's strings, because frame clears it first.
   */
  final List drawn = new ArrayList();

  /** A first start: no records yet. */
  static Harness fresh() throws Exception
  {
    try
    {
      // Deleting fails when no store exists yet; that failure is ignored.
      RecordStore.deleteRecordStore("rec");
    }
    catch (Exception noStoreYet)
    {
    }
    return start();
  }

  /** Starts the game as Assets does and runs its loading stages; records kept from before stay. */
  static Harness start() throws Exception
  {
    Harness h = new Harness();
    // These statics outlive each game, so they are reset before a new BowlingGame is made.
    // Assets.screen must point at the game before startGame, since Sprite reads its frame tables
    // through it.
    BowlingGame.loadProgress = 0;
    BowlingGame.selectedLevel = 0;
    BowlingGame.extraMode = false;
    new Strings("1.2.3");
    h.game = new BowlingGame();
    Assets.screen = h.game;
    h.game.startGame();
    h.game.showNotify();
    // Only the loadStep calls in frame can make loaded true.
    while (!h.game.loaded) {
      h.frame();
    }
    return h;
  }

  /**
   * One pass of the run loop: while hidden, play is paused; while shown, a loading stage while
   * loading, then a paint.
   */
  void frame()
  {
    drawn.clear();
    // Only states above 100, except 122 and 125, pause while hidden. The current state is saved in
    // pendingState on every hidden frame.
    if (game.backgrounded && game.state > 100 && game.state != 122 && game.state != 125)
    {
      game.paused = true;
      setPart("pendingState", new Byte(game.state));
    }
    // A hidden game neither loads nor paints, so drawn stays empty.
    if (game.backgrounded) {
      return;
    }
    if (!game.loaded) {
      game.loadStep();
    }
    // Each paint gets a new Recorder over the same screen image.
    game.paint(new Recorder(screen.getGraphics()));
  }

  void frames(int n)
  {
    for (int i = 0; i < n; i++) {
      frame();
    }
  }

  /** Presses and releases a key, then runs a frame. */
  void press(int key)
  {
    // The key goes down and comes back up before the frame runs, so the game gets both events
    // ahead of its update.
    game.keyPressed(key);
    game.keyReleased(key);
    frame();
  }

  /** One of the game's private parts, such as "bowler" or "playerBall". */
  Object part(String name) throws Exception
  {
    // getDeclaredField finds only fields declared on BowlingGame itself; setAccessible opens the
    // private ones.
    java.lang.reflect.Field f = BowlingGame.class.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(game);
  }

  void setPart(String name, Object value)
  {
    try
    {
      java.lang.reflect.Field f = BowlingGame.class.getDeclaredField(name);
      f.setAccessible(true);
      f.set(game, value);
    }
    catch (Exception e)
    {
      // Wraps the checked reflection errors so that callers need no throws clause.
      throw new RuntimeException(e);
    }
  }

  boolean shows(String text)
  {
    for (int i = 0; i < drawn.size(); i++) {
      // Matches substrings, so a check may name part of a longer drawn string.
      if (((String)drawn.get(i)).indexOf(text) >= 0) {
        return true;
      }
    }
    return false;
  }

  /** The title, then the main menu. */
  void toMenu() throws Exception
  {
    // The title screen is state 0. Frames run 20 ms apart for at most 5 s of real time, then FIRE
    // is pressed whether or not the title has moved on.
    long end = System.currentTimeMillis() + 5000;
    while (game.state == 0 && System.currentTimeMillis() < end)
    {
      frame();
      Thread.sleep(20);
    }
    press(FIRE);
  }

  /** A Graphics that draws onto the screen image and keeps every string drawn. */
  class Recorder extends Graphics
  {
    /**
     * Only drawString records anything; the other methods listed pass straight to g. Graphics
     * methods not overridden here run on this Recorder itself, not on g.
     */
    final Graphics g;
    Recorder(Graphics g) { this.g = g; }
    public void drawString(String s, int x, int y, int anchor) { drawn.add(s); g.drawString(s, x, y, anchor); }
    public void drawImage(Image img, int x, int y, int anchor) { g.drawImage(img, x, y, anchor); }
    public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int anchor) { g.drawRegion(img, sx, sy, w, h, t, x, y, anchor); }
    public void drawLine(int x1, int y1, int x2, int y2) { g.drawLine(x1, y1, x2, y2); }
    public void drawRect(int x, int y, int w, int h) { g.drawRect(x, y, w, h); }
    public void fillRect(int x, int y, int w, int h) { g.fillRect(x, y, w, h); }
    public void drawArc(int x, int y, int w, int h, int a, int b) { g.drawArc(x, y, w, h, a, b); }
    public void fillArc(int x, int y, int w, int h, int a, int b) { g.fillArc(x, y, w, h, a, b); }
    public void setClip(int x, int y, int w, int h) { g.setClip(x, y, w, h); }
    public void clipRect(int x, int y, int w, int h) { g.clipRect(x, y, w, h); }
    public int getClipX() { return g.getClipX(); }
    public int getClipY() { return g.getClipY(); }
    public int getClipWidth() { return g.getClipWidth(); }
    public int getClipHeight() { return g.getClipHeight(); }
    public void setColor(int rgb) { g.setColor(rgb); }
    public void setColor(int r, int gr, int b) { g.setColor(r, gr, b); }
    public int getColor() { return g.getColor(); }
    public void setFont(Font f) { g.setFont(f); }
    public Font getFont() { return g.getFont(); }
  }
}
