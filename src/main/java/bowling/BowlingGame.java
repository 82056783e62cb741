/*
 * Runs a bowling game on a full-screen canvas: a thread repaints every 63 ms or so, and paint
 * drives a byte-coded state machine whose codes below 100 are screens (0 loading, 1 title, 2 menu,
 * 3 help, 4 high scores, 5 level select, 6 controls) and whose codes above 100 are game phases.
 * loadStep loads assets in stages, one per frame, behind a progress bar. keyPressed and paint are
 * both synchronized, so input never interleaves with a frame. drawFrame updates and layers the
 * actors, ball-pin contact is solved in 20.12 fixed point, and progress persists in a four-record
 * store.
 */
package bowling;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class BowlingGame extends FullCanvas
    implements Runnable
{

    /**
     * When true, keyPressed watches four-key sequences that toggle a frame-time overlay, call
     * showNotify or hideNotify, or jump to the results with 300 or 0 points, and isLevelLocked
     * treats levels 0 to 8 as unlocked.
     */
    static boolean debugMode = false;
    /**
     * Scratch buffer shared by every background entry in loadBackgrounds; each compressed entry
     * must fit in its 20000 bytes or the read throws and the stage fails.
     */
    static byte mapBuffer[] = new byte[20000];
    /**
     * Holds the two-byte length header of each background entry, low byte first.
     */
    static byte lengthBuffer[] = new byte[2];
    /**
     * Text of the intro or results message, rebuilt by updateInfoLines with a number substituted.
     */
    String infoLines[];
    /**
     * One preview per level-select entry (11, entry 0 being the tutorial), loaded from title2.bin
     * and indexed through menuOrder.
     */
    public static Image previewImages[];
    /**
     * Maps a level-select index to a preview index; loadActors fills it as the identity 0 to 10.
     */
    public static int menuOrder[];
    /**
     * Level-select entries: the tutorial plus ten levels, so selections run 0 to 10.
     */
    private final int levelCount;
    /**
     * Level-select cursor: 0 is the tutorial, and any other value k plays currentLevel k - 1,
     * which is why unlock checks use selectedLevel - 1.
     */
    public static int selectedLevel = 0;
    /**
     * Index 0 to 9 into targetScores, levelTypes, scoreRecord and the unlock arrays.
     */
    public int currentLevel;
    /**
     * Input code for the actors, written by keyPressed: 1 for fire, 4 for left, 8 for right and 0
     * for any other key; state 111 clears it before each throw.
     */
    public static int buttonState;
    /**
     * True from a key press until any key release; while it stays true drawFrame keeps refreshing
     * lastInputTime, so the idle animation cannot start.
     */
    public static boolean keyHeld;
    /**
     * Frames spent in the current timed state: states 103 and 126 leave after 50 frames, 112
     * scores on its fifth frame, and 106 accepts a dismiss key from frame 20.
     */
    private int frameCounter;
    /**
     * Best stored score for the current level, read when the level starts in state 123 and
     * compared with the final score on the results screen.
     */
    private int previousBest;
    /**
     * Set once startRound has run; together with state 101 it gates the tutorial hint boxes.
     */
    public static boolean started = false;
    /**
     * While set, drawFrame skips all updates and draws the pause menu, and keyPressed sends keys
     * to the pause menu instead of the game.
     */
    boolean paused;
    boolean playing;
    private Ball playerBall;
    private Pin pins[];
    private Aimer aimer;
    private Bowler bowler;
    private Scoreboard scoreboard;
    private Obstacle obstacles[];
    /**
     * Number of leading entries of obstacles that the current level uses; loops that update, draw
     * or test obstacles stop here.
     */
    private int obstacleCount;
    /**
     * When set, buildMenu adds entry 5, which handleMenuAction uses to reload the level just left;
     * the pause menu's command 1 sets it outside the tutorial, and leaving a game through state
     * 124 clears it.
     */
    public static boolean extraMode = false;
    /**
     * State code that was current when the game was paused, either by the pause key or by the run
     * loop when the canvas is hidden.
     */
    private byte pendingState;
    /**
     * Byte 0 is 1 when sound is on; byte 1 is the chosen control scheme passed to applyPlatform.
     * Persisted as record 3.
     */
    public static byte soundSettings[];
    /**
     * One byte per level, set to 1 by markUnlock when a level intro runs; kept in memory until the
     * next saveRecords writes it as record 4.
     */
    public static byte unlockFlags[];
    /**
     * Opened and closed inside loadRecords and saveRecords rather than held open between calls.
     */
    private static RecordStore recordStore = null;
    private static RecordEnumeration recordEnumeration = null;
    /**
     * Two bytes per level, high byte first, read by readScore and written by saveScore; persisted
     * as record 2.
     */
    private static byte scoreRecord[];
    /**
     * One byte per level, 1 when playable; loadRecords sets level 0 to 1 before reading the store,
     * and unlockLevel opens later ones. Persisted as record 1.
     */
    private static byte levelUnlocked[];
    /**
     * Shared by randomInt, ballHitsPin and hitPin; loadActors reseeds it from the clock.
     */
    public static Random random = new Random();
    /**
     * True on the first roll of a frame; state 108 sets it, and state 112 clears it when a second
     * roll follows.
     */
    private boolean newRound;
    /**
     * Frame number passed to the scoreboard, incremented in state 108 so the first frame is 1.
     */
    private int roundCount;
    /**
     * Pins found not standing when a roll is scored; state 111 zeroes it before each throw.
     */
    private int pinsDown;
    /**
     * True while a finished roll is being scored; drawFrame shows the scoreboard only while it is
     * set.
     */
    private boolean frameOver;
    /**
     * True during the tutorial round; it disables level obstacles, skips saving scores and changes
     * the results screen.
     */
    private boolean tutorial;
    /**
     * Read in state 106 to choose between the win sequence and the other result messages; it is
     * computed when the last frame of a game is scored.
     */
    public boolean qualified;
    private int timerLimit;
    private byte prevState;
    public boolean needsRedraw;
    /**
     * Shared scroll position: the help page in state 3 and the name offset on the high-score
     * screen; cleared when either screen opens.
     */
    private int scrollIndex;
    /**
     * Full-screen image of the current level, picked by loadLevel from levelBackgrounds; the pause
     * key works only while it is set.
     */
    private Image levelBackground;
    private Image prevBackground;
    /**
     * Shown under the title screen; dropped once the main menu paints.
     */
    private Image copyrightImage;
    private final int finalCount;
    /**
     * Output registers of solveQuadratic and computeBounce: roots first, then the contact offset;
     * each call overwrites them, so callers read them straight away.
     */
    static int outX;
    static int outY;
    /**
     * Number of sprite entries read from global2.bin; the arrays below are sized by it and indexed
     * by entry.
     */
    public byte spriteCount;
    public byte animCounts[];
    public char frameWidths[];
    public char frameHeights[];
    public byte spriteFlags[];
    /**
     * Per entry and animation, the number of frames; animFrames and animTicks hold that many frame
     * numbers and tick counts.
     */
    public byte animLengths[][];
    public byte animFrames[][][];
    public byte animTicks[][][];
    /**
     * One image per entry, decoded from the bytes stored after its tables.
     */
    public Image frameStrips[];
    public Image sheetImage;
    /**
     * Codes of the main-menu entries in display order, built by buildMenu; only the first
     * menuCount are valid, and each is an index into menuStrings and a case of handleMenuAction.
     */
    private byte menuItems[];
    /**
     * Holds one of three fixed pairs set by resetPairFirst, setPairSecond or setPairThird as menus
     * change.
     */
    private int pairCoords[];
    private int menuCursor;
    private int menuCount;
    static String menuStrings[] = Strings.menuItems;
    /**
     * Level names where index 0 is the tutorial and 1 to 10 are the levels, so the high-score list
     * reads index i + 1 for level i.
     */
    private String highscoreNames[];
    /**
     * Score needed on each level 0 to 9 to unlock the next one; also the threshold for the win and
     * fail messages.
     */
    public static int targetScores[] = Strings.targetScores;
    /**
     * Codes of the four pause-menu rows passed to handleCommand; slot 2 is rewritten each paused
     * frame to the command that flips the sound setting: 2 when sound is off, 3 when it is on.
     */
    private byte pauseItems[];
    byte pauseCursor;
    static String pauseStrings[] = Strings.pauseMenuItems;
    /**
     * Mean of the last five frame times in ms, shown by the debug overlay.
     */
    long avgFrameTime;
    /**
     * Set when the pause menu resumes the game and cleared on each paused frame.
     */
    boolean pendingCall;
    boolean stopped;
    boolean refresh;
    Image splashImage;
    int timeout;
    /**
     * Starts true, so the run loop only paces itself until showNotify first clears it; hideNotify
     * sets it again, and the loop then pauses any game in progress.
     */
    boolean backgrounded;
    /**
     * While set, keyPressed answers only the quit prompt, and both the menu and game paint paths
     * overlay it.
     */
    boolean confirmQuit;
    /**
     * Active control scheme 0 to 2: selects the key names in the hints and, when 1, turns on the
     * remapping in remapKey.
     */
    static int platformId = 0;
    /**
     * Cursor of the control-settings screen, 0 to 2 with wrap-around; confirming stores it in
     * soundSettings[1].
     */
    int selectedOption;
    /**
     * Four hint texts, one per aim stage, built by applyPlatform with key names filled in.
     */
    static String tutorialHints[][] = new String[4][];
    /**
     * Last four key codes in debug mode, keyHistory0 newest, matched against fixed sequences in
     * keyPressed.
     */
    int keyHistory3;
    int keyHistory2;
    int keyHistory1;
    int keyHistory0;
    /**
     * Toggles the overlay of average frame time and free memory drawn at the end of paint.
     */
    boolean showDebug;
    /**
     * Time of the last input or bowler state change; after 8000 ms without one drawFrame puts the
     * bowler into idle state 7.
     */
    long lastInputTime;
    boolean inputLocked;
    /**
     * Bowler state that setState returns to when the idle animation ends or a key is pressed.
     */
    byte lastState;
    static Sound sounds[];
    /**
     * Animation played over the results screen when a level is won; its finished flag ends that
     * screen.
     */
    Animation disc;
    /**
     * Up to five scenery animations of the current level; only the first animCount are advanced.
     */
    Animation animations[];
    int animCount;
    /**
     * Despite its name, the timer for the crowd animations on level type 1, which wait 3000 ms
     * after it before picking new motions.
     */
    long lastSoundTime;
    /**
     * Background index for the current level from levelTypes; also selects which scenery
     * animations drawFrame and updateAnimations handle.
     */
    int levelType;
    /**
     * On level 7 outside the tutorial, whether its looping animation advances; updateAnimations
     * clears it when phase 1 ends and sets it on a turn-over.
     */
    boolean ballRolling;
    int rollTicks;
    /**
     * Snapshot of the 52 by 36 pin area, redrawn with the standing pins before each throw and
     * blitted at (62, 61) while the ball is not in play.
     */
    Image backBuffer;
    /**
     * Title and menu background, set in the loading stage before 96 percent and reloaded from
     * main.bin if missing.
     */
    Image mainImage;
    /**
     * Color of the blinking arrow drawn at the lower right of game frames.
     */
    int lineColor;
    /**
     * Background of the help, high-score and settings screens.
     */
    Image highscoresImage;
    /**
     * Screen that resetLevel enters after leaving a game; the results screen sets it to 5 and the
     * pause menu's quit command to 2.
     */
    byte nextState;
    /**
     * Held flags for the left and right keys, set in keyPressed and cleared in keyReleased.
     */
    static boolean keyLeftHeld = false;
    static boolean keyRightHeld = false;
    /**
     * Loading percentage 0 to 100; each loadStep stage raises it to its threshold only on success,
     * and the splash progress bar is drawn from it.
     */
    static int loadProgress = 0;
    /**
     * Becomes true one call after loadProgress reaches 100; until then keyPressed ignores input
     * and the run loop keeps calling loadStep.
     */
    boolean loaded;
    /**
     * Success flag reused by each loader; loadStep clears it before a stage and advances only if
     * the loader set it back to true.
     */
    public static boolean loadOk;
    /**
     * Timings in ms of the drawing sections of drawFrame, measured with currentTime.
     */
    private long drawTimeA;
    private long drawTimeB;
    private long drawTimeC;
    private long drawTimeD;
    private long drawTimeE;
    private long drawTimeF;
    private long updateTime;
    private long frameTime;
    private long stampTime;
    private long frameStart;
    long frameStampA;
    long frameSum;
    long frameCount;
    /**
     * Durations of the last five frames, index 0 newest, averaged into avgFrameTime.
     */
    long frameHistory[];
    /**
     * Time the splash was first drawn, -1 until then; the splash stays up at least 1500 ms after
     * it.
     */
    long startTime;
    byte lastKeyState;
    /**
     * Shared frame tick for blinking: blinkOn flips when it is a multiple of 4 on menus and of 6
     * in drawMenu and drawFrame, and key presses reset it to 1 so the highlight shows at once.
     */
    static int blinkTick = 0;
    boolean blinkOn;
    /**
     * Current code of the paint state machine; changeState writes it and copies the old value into
     * prevStateCopy.
     */
    byte state;
    byte prevStateCopy;
    /**
     * Input and output of updateCamera: a 20.12 lateral position and depth in, whole screen
     * coordinates out.
     */
    static int cameraX;
    static int cameraY;
    static int projectedX;
    static int projectedY;
    /**
     * Index of the clip last started by playSound, -1 when none; hideNotify and showNotify stop
     * and resume that clip.
     */
    static int soundIndex = -1;
    static long musicStart;
    boolean resumed;
    /**
     * Radius of the panel corners and height of the soft-key labels; the corner mask is 2r + 1
     * pixels square.
     */
    int cornerRadius;
    /**
     * ARGB corner mask from prepareCorner with (2r + 1) squared entries, 961 for r = 15; drawPanel
     * and the labels copy its quarters.
     */
    int cornerPixels[];
    int scoreA[];
    int scoreB[];
    /**
     * Radius last built by prepareDisk, -1 before the first call; with cornerColor it lets
     * prepareDisk skip rebuilding.
     */
    int cornerSize;
    int cornerColor;
    Image cornerImage;
    /**
     * ARGB disk mask built by prepareDisk for drawRoundedPanel.
     */
    int diskPixels[];
    /**
     * Result of detectPlatform, 2 unless detection finds otherwise.
     */
    static int platformCode = 2;
    static Font fontPlain;
    static Font fontBold;
    static Font fontSmall;
    static Font fontSmallBold;
    static Font fontLarge;
    /**
     * Background type of each level 0 to 9, used as an index into levelBackgrounds; levels 1 and 2
     * share type 1, and levels 8 and 9 share type 4.
     */
    static int levelTypes[] = {
        0, 1, 1, 5, 2, 3, 2, 0, 4, 4
    };
    /**
     * Full-screen backgrounds built by loadBackgrounds, allocated once with the count from
     * maps2.bin.
     */
    static Image levelBackgrounds[];

    /**
     * Sets defaults only; the record arrays are allocated here but filled by loadRecords in the
     * first loading stage, while fonts and images come later through startGame and loadStep.
     */
    public BowlingGame()
    {
        // Eleven level-select entries: the tutorial plus levels 0 to 9.
        levelCount = 11;
        paused = false;
        playing = false;
        pendingState = -1;
        frameOver = false;
        tutorial = false;
        timerLimit = 20;
        prevState = 1;
        scrollIndex = 0;
        levelBackground = null;
        prevBackground = null;
        finalCount = 11;
        sheetImage = null;
        highscoreNames = Strings.levelNames;
        pauseItems = (new byte[] {
            0, 1, 3, 4
        });
        pauseCursor = 0;
        // Starts hidden, so the run loop neither loads nor paints until the platform calls
        // showNotify.
        backgrounded = true;
        confirmQuit = false;
        keyHistory3 = 0;
        keyHistory2 = 0;
        keyHistory1 = 0;
        keyHistory0 = 0;
        showDebug = false;
        inputLocked = false;
        loaded = false;
        frameSum = 0L;
        frameCount = 0L;
        frameHistory = new long[5];
        lastKeyState = 0;
        blinkOn = true;
        resumed = false;
        cornerRadius = 15;
        scoreA = new int[20];
        scoreB = new int[20];
        cornerSize = -1;
        cornerColor = 0;
        try
        {
            extraMode = false;
            loadConfig();
            // Sizes match the record lengths used by loadRecords and saveRecords: 20 score bytes,
            // 10 unlock bytes, 10 flag bytes and 2 settings bytes.
            scoreRecord = new byte[20];
            levelUnlocked = new byte[10];
            unlockFlags = new byte[10];
            soundSettings = new byte[2];
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Puts the state machine on the splash (0) and loads its image and the fonts the loading
     * screen draws with; the loop started by startThread then does the staged loading.
     */
    public void startGame()
    {
        changeState((byte)0);
        loadFonts();
    }

    /**
     * Starts the frame loop in run on a new thread.
     */
    public void startThread()
    {
        (new Thread(this)).start();
    }

    private long currentTime()
    {
        return System.currentTimeMillis();
    }

    /**
     * Frame loop: each pass collects garbage, pauses a game while hidden, runs one loading stage
     * until loading ends, paints synchronously, updates the frame-time average and sleeps to keep
     * a steady pace. State 125 ends the loop, after which images, sounds and shared assets are
     * released.
     */
    public void run()
    {
        for(int i = 0; i < 5; i++)
            frameHistory[i] = 0L;

        do
        {
            // 125 is entered by quitToMenu, so confirming the quit prompt stops the loop here.
            if(state == 125)
                break;
            try
            {
                frameStampA = System.currentTimeMillis();
                long drawStart = System.currentTimeMillis();
                System.gc();
                // Game phases are above 100; 122 is only passed through by state 124 and 125 ends
                // the loop, so both are left alone. Being hidden pauses the game and remembers its
                // state.
                if(backgrounded && state > 100 && state != 122 && state != 125)
                {
                    paused = true;
                    pendingState = state;
                }
                if(!backgrounded)
                {
                    if(!loaded)
                        loadStep();
                    repaint();
                    // serviceRepaints waits for paint to finish, so the time measured below
                    // includes the drawing.
                    serviceRepaints();
                    frameSum += System.currentTimeMillis() - drawStart;
                    frameCount++;
                    avgFrameTime = frameSum / frameCount;
                    // Shifts the history one slot; the running average computed above is then
                    // replaced by the mean of these five, so 60, 62, 58, 70 and 65 ms give 63.
                    for(int j = 4; j > 0; j--)
                        frameHistory[j] = frameHistory[j - 1];

                    frameHistory[0] = System.currentTimeMillis() - drawStart;
                    frameSum = 0L;
                    frameCount = 5L;
                    for(int j = 0; j < 5; j++)
                        frameSum += frameHistory[j];

                    avgFrameTime = frameSum / frameCount;
                }
                long drawEnd = System.currentTimeMillis();
                // Aims for about 63 ms per frame: a 20 ms frame sleeps 43 ms, while a frame of 53
                // ms or more sleeps only 10 ms so other threads still run.
                if(drawEnd - drawStart < 53L)
                    Thread.sleep(63L - (drawEnd - drawStart));
                else
                    Thread.sleep(10L);
            }
            catch(Exception ex)
            {
                System.out.println("run error!");
                ex.printStackTrace();
            }
        } while(true);
        // Errors during release are swallowed; the thread ends either way.
        try
        {
            previewImages = null;
            AnimDisplay.releaseAll();
            mainImage = null;
            levelBackground = null;
            backBuffer = null;
            cornerPixels = null;
            if(sounds != null)
            {
                for(int j = 0; j < sounds.length; j++)
                {
                    sounds[j].release();
                    sounds[j] = null;
                }

                sounds = null;
            }
            Assets.release();
        }
        catch(Exception ex) { }
    }

    /**
     * Second loading stage: reseeds the random generator, builds the main menu and creates the
     * ball, aimer, bowler, ten pins and scoreboard. buildMenu reads soundSettings, so loadRecords
     * must have run first; the pins get their numbers only in the last stage.
     */
    private void loadActors()
    {
        try
        {
            random.setSeed(System.currentTimeMillis());
            startTime = -1L;
            // Identity mapping, so selection k shows preview k.
            menuOrder = new int[levelCount];
            menuOrder[0] = 0;
            menuOrder[1] = 1;
            menuOrder[2] = 2;
            menuOrder[3] = 3;
            menuOrder[4] = 4;
            menuOrder[5] = 5;
            menuOrder[6] = 6;
            menuOrder[7] = 7;
            menuOrder[8] = 8;
            menuOrder[9] = 9;
            menuOrder[10] = 10;
            menuItems = new byte[8];
            pairCoords = new int[2];
            menuCursor = 0;
            resetPairFirst();
            buildMenu();
            playerBall = new Ball();
            aimer = new Aimer();
            bowler = new Bowler();
            pins = new Pin[10];
            for(int i = 0; i < 10; i++)
                pins[i] = new Pin();

            scoreboard = new Scoreboard();
            // loadOk tells loadStep whether to advance past this stage.
            loadOk = true;
        }
        catch(Exception ex)
        {
            System.out.println("load actor error!");
            ex.printStackTrace();
            loadOk = false;
        }
        needsRedraw = false;
    }

    private void loadConfig()
        throws Exception
    {
    }

    /**
     * Runs one frame of the state machine: each case may move to another state, update actors and
     * call drawFrame, and the final changeState(state) only copies the current state into
     * prevStateCopy.
     */
    protected synchronized void paint(Graphics g)
    {
        switch(state)
        {
        case 0: // '\0'
            try
            {
                if(splashImage != null)
                {
                    // Clears the 176 by 208 screen to white and centres the splash on x 88 with
                    // its top at y 88.
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, 176, 208);
                    g.drawImage(splashImage, 88, 88, 16 | 0x1);
                    if(startTime < 0L)
                        startTime = System.currentTimeMillis();
                }
            }
            catch(Exception ex)
            {
                System.out.println("draw gft!");
                ex.printStackTrace();
            }
            g.setColor(0, 0, 255);
            // The bar is 165 pixels wide at 100 percent; at 40 percent it is 165 * 40 / 100 = 66
            // pixels.
            g.fillRect(6, 201, (165 * loadProgress) / 100, 2);
            g.setColor(0, 0, 0);
            g.drawRect(5, 200, 166, 3);
            g.setFont(fontPlain);
            g.drawString("Loading (" + loadProgress + "%)", 88, 198, 32 | 0x1);
            // The title appears only once loading has finished and the splash has been up 1.5 s
            // since its first frame.
            if(System.currentTimeMillis() - startTime > 1500L && loaded)
            {
                changeState((byte)1);
                splashImage = null;
                playSound(17, 1);
            }
            break;

        case 1: // '\001'
            g.setClip(0, 0, 176, 208);
            if(mainImage == null)
                loadMainImage();
            if(mainImage != null)
                g.drawImage(mainImage, 0, 0, 0);
            if(copyrightImage != null)
                g.drawImage(copyrightImage, 88, 205, 32 | 0x1);
            // blinkOn flips every fourth frame, roughly four times a second at 63 ms per frame.
            if(blinkTick++ % 4 == 0)
                blinkOn = !blinkOn;
            if(blinkOn)
            {
                g.setColor(0xffffff);
                drawArrowDown(g, 164, 203, 2);
            }
            break;

        case 2: // '\002'
        {
            g.setClip(0, 0, 176, 208);
            if(mainImage == null)
                loadMainImage();
            if(mainImage != null)
                g.drawImage(mainImage, 0, 0, 0);
            copyrightImage = null;
            // The quit prompt replaces the menu; keyPressed takes -6 as No and -7 or fire as Yes.
            if(confirmQuit)
            {
                g.setClip(0, 0, 176, 208);
                g.setFont(fontPlain);
                g.setColor(255, 255, 198);
                drawList(g, 104, 16 | 0x1, Strings.exitPrompt);
                drawLeftLabel(g, "No");
                drawRightLabel(g, "Yes");
                break;
            }
            if(blinkTick++ % 4 == 0)
                blinkOn = !blinkOn;
            g.setFont(fontBold);
            int midY = 130;
            // Panel height fits menuCount rows of the bold font plus 8 pixels; its width fits the
            // widest menu string plus the brackets and one corner radius, and it is centred on y
            // 130.
            int panelHeight = fontBold.getHeight() * menuCount + 8;
            int panelWidth = 0;
            for(int i = 0; i < menuStrings.length; i++)
            {
                int width = fontBold.stringWidth(menuStrings[i]);
                if(width > panelWidth)
                    panelWidth = width;
            }

            panelWidth += fontBold.stringWidth("<  >") + cornerRadius;
            int panelY = midY - panelHeight / 2;
            drawPanel(g, 88 - panelWidth / 2, panelY, panelWidth, panelHeight);
            g.setColor(204);
            int txtY = (midY - panelHeight / 2) + 6;
            for(int i = 0; i < menuCount; i++)
            {
                g.setColor(0, 0, 255);
                String m;
                // Only the selected row gains brackets, and only while blinkOn, so the selection
                // flashes.
                if(blinkOn && i == menuCursor)
                    m = "< " + menuStrings[menuItems[i]] + " >";
                else
                    m = menuStrings[menuItems[i]];
                g.drawString(m, 88, txtY, 16 | 0x1);
                txtY += fontBold.getHeight();
            }

            g.setFont(fontPlain);
            drawRightLabel(g, "Select");
            break;
        }

        case 3: // '\003'
        {
            if(highscoresImage == null)
                loadHighscoresImage();
            if(highscoresImage != null)
                g.drawImage(highscoresImage, 0, 0, 0);
            g.setColor(0xffffff);
            g.setFont(fontPlain);
            // One help page per scrollIndex from Strings.helpPages, centred vertically; py starts
            // one line above the block because it is advanced before each draw.
            String pgLines[] = Strings.helpPages[scrollIndex];
            int pgH = fontPlain.getHeight();
            // For example, five lines of height 14 give (208 - 70) / 2 - 14 = 55, so lines are
            // drawn at 69, 83 and onward.
            int py = (208 - pgH * pgLines.length) / 2 - pgH;
            for(int i = 0; i < pgLines.length; i++)
                g.drawString(pgLines[i], 88, py += pgH, 16 | 0x1);

            if(blinkTick++ % 4 == 0)
                blinkOn = !blinkOn;
            if(blinkOn)
            {
                // The arrows show only when there is a page above or below.
                if(scrollIndex > 0)
                    drawArrowUp(g, 85, 4, 2);
                if(scrollIndex < Strings.helpPages.length - 1)
                    drawArrowDown(g, 85, 201, 2);
            }
            g.setColor(0xffffff);
            drawLeftLabel(g, "Back");
            break;
        }

        case 4: // '\004'
        {
            if(highscoresImage == null)
                loadHighscoresImage();
            if(highscoresImage != null)
                g.drawImage(highscoresImage, 0, 0, 0);
            // Title, rule and ten rows are centred as a block; names are left-aligned and scores
            // right-aligned at the two edges of a column maxW wide centred on the screen.
            int contentHeight = fontBold.getHeight() + 3 + 10 * fontPlain.getHeight() + 10;
            int startY = ((208 - contentHeight) >> 1) + fontBold.getHeight() + 2;
            int maxW = 0;
            for(int i = 0; i < 10; i++)
                if(fontPlain.stringWidth(highscoreNames[i + 1]) > maxW)
                    maxW = fontPlain.stringWidth(highscoreNames[i + 1]);

            // Widest name plus room for a three-digit score.
            maxW += fontPlain.stringWidth("       300  ");
            int w = fontBold.stringWidth("High Scores");
            if(w < maxW)
                w = maxW;
            w += 12;
            g.setColor(0xffffff);
            g.setFont(fontBold);
            g.drawString("High Scores", 88, ((208 - contentHeight) >> 1) - 2, 16 | 0x1);
            // Shift binds looser than + and -, so these are (176 - w) / 2 and (176 + w) / 2, a
            // line w wide centred on the screen.
            g.drawLine(176 - w >> 1, startY, 176 + w >> 1, startY);
            g.setFont(fontPlain);
            int page = 0;
            for(int i = 0; i < 10; i++)
            {
                int row = i + page * 5;
                if(row > 9)
                    row = 9;
                // Stored best of level i, two bytes from scoreRecord.
                int score = readScore(row);
                g.drawString(highscoreNames[i + scrollIndex * 5 + 1], 176 - maxW >> 1, startY + 6 + i * fontPlain.getHeight(), 4 | 0x10);
                g.drawString(String.valueOf(score), 176 + maxW >> 1, startY + 6 + i * fontPlain.getHeight(), 8 | 0x10);
            }

            drawLeftLabel(g, "Back");
            break;
        }

        case 5: // '\005'
            g.setClip(0, 0, 176, 208);
            if(mainImage == null)
                loadMainImage();
            if(mainImage != null)
                g.drawImage(mainImage, 0, 0, 0);
            try
            {
                // Preview of the selected entry through menuOrder; any drawing error is caught
                // below so the frame still finishes.
                Image pic = previewImages[menuOrder[selectedLevel]];
                int picW = pic.getWidth();
                int picH = pic.getHeight();
                // Panel width fits the title or the preview plus 12 pixels each side, whichever is
                // wider; the height stacks title, preview, name line and margins, and the panel
                // sits 25 pixels below centre.
                int contentW = fontBold.stringWidth("Select Level  ");
                if(contentW < picW + 12 + 12)
                    contentW = picW + 12 + 12;
                int panelW = contentW + cornerRadius;
                int titleH = fontBold.getHeight() + 2 + 2;
                int contentH = titleH + (fontPlain.getHeight() + 2 + picH + 12 + 8) + 1 + 1 + 1;
                int panelY = ((208 - contentH) >> 1) + 25;
                int panelX = 176 - panelW >> 1;
                int txtY = titleH;
                drawPanel(g, panelX, panelY, panelW, contentH);
                g.setColor(204);
                g.setFont(fontBold);
                g.drawString("Select Level", 88, panelY + 1 + 2 + 2, 16 | 0x1);
                g.setColor(204);
                g.drawLine(panelX, panelY + titleH + 1, panelX + panelW, panelY + titleH + 1);
                if(blinkTick++ % 4 == 0)
                    blinkOn = !blinkOn;
                if(blinkOn)
                {
                    g.setColor(204);
                    // Up and down arrows appear only where the selection can still move, 0 and 10
                    // being the ends.
                    if(selectedLevel != 0)
                        drawArrowUp(g, 83, panelY + titleH + 2 + 5, 2);
                    if(selectedLevel != 10)
                        drawArrowDown(g, 83, panelY + contentH - 1 - 5 - 3, 2);
                }
                g.drawImage(pic, 88, panelY + titleH + 2 + 12, 16 | 0x1);
                int left = 88 - picW / 2;
                int right = (88 + picW / 2) - 1;
                int top = panelY + titleH + 2 + 12;
                int bottom = (top + picH) - 1;
                // A locked level's preview is crossed with a red X, each diagonal three pixels
                // thick, and the Start label is left out; the tutorial entry 0 is never locked.
                if(selectedLevel != 0 && isLevelLocked(selectedLevel - 1))
                {
                    g.setColor(0xff0000);
                    g.drawLine(left, top, right, bottom);
                    g.drawLine(left + 1, top, right, bottom - 1);
                    g.drawLine(left, top + 1, right - 1, bottom);
                    g.drawLine(left, bottom, right, top);
                    g.drawLine(left, bottom - 1, right - 1, top);
                    g.drawLine(left + 1, bottom, right, top + 1);
                }
                g.setColor(204);
                g.setFont(fontBold);
                g.drawString(highscoreNames[selectedLevel], 88, (panelY + titleH + 2 + 12 + picH + 3 + 6) - fontPlain.getHeight() / 2, 16 | 0x1);
                g.setFont(fontPlain);
                drawLeftLabel(g, "Back");
                if(selectedLevel != 0 && isLevelLocked(selectedLevel - 1))
                    break;
                drawRightLabel(g, "Start");
            }
            catch(Exception ex)
            {
                System.out.println("draw preview!");
                ex.printStackTrace();
            }
            break;

        case 6: // '\006'
        {
            if(highscoresImage == null)
                loadHighscoresImage();
            if(highscoresImage != null)
                g.drawImage(highscoresImage, 0, 0, 0);
            // Title height, row height and the three-row block decide where the settings table
            // goes.
            int fontH = fontSmallBold.getHeight() + 6;
            int rowH = fontPlain.getHeight() + 4;
            int trackSlot = 0 + fontH + 3 * rowH;
            int labelW = 0;
            for(int i = 0; i < 3; i++)
            {
                int w1 = fontPlain.stringWidth(Strings.controlLabels[i]);
                if(w1 > labelW)
                    labelW = w1;
            }

            int valueW = 0;
            for(int i = 0; i < 3; i++)
            {
                for(int p = 0; p < 3; p++)
                {
                    int w1 = fontPlain.stringWidth(Strings.controlHelp[i][p]);
                    if(w1 > valueW)
                        valueW = w1;
                }

            }

            int splitGap = 10;
            // Centres label column, gap and value column: with labels 40 wide and values 60 wide,
            // leftW = (176 - 40 - 60 - 20) / 2 = 28, rightW = 148, and the divider sits at colX =
            // 78.
            int leftW = (176 - labelW - valueW - splitGap * 2) / 2;
            if(leftW < 1)
                leftW = 1;
            int rightW = 176 - leftW;
            int colX = leftW + labelW + splitGap;
            // Despite its name this is the y of the title, centring the table between the top of
            // the screen and the label bar.
            int startX = (208 - cornerRadius - trackSlot) / 2;
            g.setFont(fontSmallBold);
            // The scheme currently in use shows its name in yellow.
            if(selectedOption == platformId)
                g.setColor(0xffffaa);
            else
                g.setColor(0xffffff);
            g.drawString(Strings.settingNames[selectedOption], 88, startX, 16 | 0x1);
            int row = startX + fontH;
            g.setColor(0xffffff);
            g.drawLine(leftW - 5, row, rightW + 5, row);
            row++;
            g.drawLine(colX, row, colX, row + 3 * rowH + 3);
            g.setFont(fontPlain);
            row += 4;
            for(int p = 0; p < 3; p++)
            {
                g.drawString(Strings.controlLabels[p], leftW, row, 4 | 0x10);
                // Help texts for the scheme under the cursor are right-aligned at rightW, opposite
                // labels left-aligned at leftW.
                g.drawString(Strings.controlHelp[selectedOption][p], rightW, row, 8 | 0x10);
                row += rowH;
            }

            g.setColor(0xffffff);
            if(blinkTick++ % 4 == 0)
                blinkOn = !blinkOn;
            if(blinkOn)
            {
                drawArrowUp(g, 85, 193, 2);
                drawArrowDown(g, 85, 201, 2);
            }
            g.setColor(0xffffff);
            g.setFont(fontPlain);
            drawLeftLabel(g, "Back");
            drawRightLabel(g, "Select");
            break;
        }

        // Tutorial throw, sequenced like state 114 but without the level 7 check. Aim stages 2 and
        // 3 set the bowler to 2, stage 4 hides the aimer and sets the bowler to 3, and in stage 1
        // the aimer's offset follows the bowler's shift from screen centre.
        case 101: // 'e'
        {
            byte aimState = aimer.state;
            if(aimState == 3 || aimState == 2)
                setState((byte)2);
            if(aimState == 1)
                aimer.offset = bowler.shiftX + 88;
            if(aimState == 4 && aimer.sprite.visible)
            {
                aimer.sprite.visible = false;
                setState((byte)3);
            }
            // Frame 14 of the bowler sprite releases the ball with the bowler's shift and the
            // aimer's power, swing and angle; the ball's hit box is active from then on.
            if(bowler.sprite.frameIndex == 14)
            {
                playerBall.requestState((byte)2);
                playerBall.launch(bowler.shiftX, aimer.power, aimer.swing, aimer.aimAngle);
                playerBall.hitBox.active = true;
            }
            // Bowler state 4 ends the throw: pins still in state 1 are stood up, the roll sound
            // starts with 60 repeats, and the game moves on to the rolling state 116.
            if(bowler.state == 4)
            {
                for(int p = 0; p < 10; p++)
                    if(pins[p].state == 1)
                        pins[p].requestState((byte)4);

                aimer.requestState((byte)0);
                playSound(3, 60);
                changeState((byte)116);
            }
            // timerLimit goes back to 20 whenever the aim stage changes.
            if(prevState != aimState)
                timerLimit = 20;
            prevState = aimState;
            drawFrame(g);
            break;
        }

        case 103: // 'g'
            // The intro stays 50 frames, about 3 s, unless keyPressed skips it after 20; level 7
            // outside the tutorial shows its warning (126) before the game starts (107).
            if(++frameCounter > 50)
            {
                frameCounter = 0;
                if(currentLevel == 7 && !tutorial)
                    changeState((byte)126);
                else
                    changeState((byte)107);
            }
            drawFrame(g);
            break;

        case 106: // 'j'
            // Builds the result text on the first frame only; frameCounter counts up at the end of
            // the case.
            if(frameCounter == 0)
                updateInfoLines();
            // Default return screen is level select; leaving goes through state 124, whose
            // resetLevel enters nextState.
            nextState = 5;
            if(!tutorial)
            {
                try
                {
                    // Branches in order: target met with qualified plays the win sequence; a
                    // missed target plays the fail sound; otherwise a score above the previous
                    // best is saved; otherwise the message just stays. The text comes from
                    // updateInfoLines and is drawn by drawFrame.
                    if(scoreboard.scores[9] >= targetScores[currentLevel] && qualified)
                    {
                        levelBackground = null;
                        if(frameCounter == 0)
                        {
                            // Saving on frame 0 only writes the score once; the disc animation
                            // then starts at (16, 57), using phase 1 for the last level and phase
                            // 0 otherwise.
                            saveScore(currentLevel, scoreboard.scores[9]);
                            playSound(20, 1);
                            if(currentLevel != 9)
                                disc.setAnim('\002', '\0');
                            else
                                disc.setAnim('\002', '\001');
                            disc.posX = 16;
                            disc.posY = 57;
                        }
                        // The disc animation sets finished when it ends, and only then does
                        // the game leave the state. The selection moves on two entries, skipping
                        // past the level just won because selection index = level + 1.
                        if(disc.finished)
                        {
                            extraMode = false;
                            if(currentLevel != 9)
                            {
                                nextState = 5;
                                selectedLevel = currentLevel + 2;
                            } else
                            {
                                nextState = 5;
                                selectedLevel = 1;
                            }
                            changeState((byte)124);
                        }
                        // On a win the disc takes the place of drawFrame, advancing and drawing
                        // one frame per paint.
                        disc.advance(true);
                        disc.draw(disc.posX, disc.posY, 0, g);
                    } else
                    if(scoreboard.scores[9] < targetScores[currentLevel] && qualified)
                    {
                        if(frameCounter == 0)
                            playSound(19, 1);
                        nextState = 5;
                        drawFrame(g);
                    } else
                    if(scoreboard.scores[9] < targetScores[currentLevel])
                    {
                        if(frameCounter == 0)
                            playSound(19, 1);
                        nextState = 5;
                        drawFrame(g);
                    } else
                    if(scoreboard.scores[9] > previousBest)
                    {
                        // A new best without a win is saved once, on frame 0.
                        if(frameCounter == 0)
                            saveScore(currentLevel, scoreboard.scores[9]);
                        nextState = 5;
                        drawFrame(g);
                    } else
                    if(scoreboard.scores[9] >= targetScores[currentLevel] && !qualified)
                    {
                        nextState = 5;
                        drawFrame(g);
                    } else
                    {
                        changeState((byte)124);
                    }
                }
                catch(Exception ex)
                {
                    System.out.println("end set!");
                    ex.printStackTrace();
                }
            } else
            {
                // After the tutorial, level select reopens on the first level.
                nextState = 5;
                selectedLevel = 1;
                drawFrame(g);
            }
            frameCounter++;
            break;

        case 107: // 'k'
            // Game start: lastSoundTime restarts the crowd timer, the scoreboard and frame count
            // are reset and the ball is made ready; state 108 then begins the first frame.
            lastSoundTime = System.currentTimeMillis();
            roundCount = 0;
            scoreboard.reset();
            playerBall.requestState((byte)1);
            changeState((byte)108);
            drawFrame(g);
            break;

        case 108: // 'l'
            // New frame: all ten pins stand (state 4), the frame number goes up, and newRound
            // marks a first roll.
            for(int p = 0; p < 10; p++)
            {
                pins[p].requestState((byte)4);
                pins[p].update();
            }

            roundCount++;
            newRound = true;
            changeState((byte)111);
            drawFrame(g);
            break;

        case 109: // 'm'
            playerBall.requestState((byte)0);
            drawFrame(g);
            break;

        case 111: // 'o'
        {
            // firstRolls[0] stays -1 until the first frame is recorded, so from then on the
            // level's obstacles are re-armed before each throw.
            if(scoreboard.firstRolls[0] != -1)
                buildPartialObstacles();
            // Per-throw reset: input, idle timer, pin count and ball state are cleared, and the
            // bowler is placed at the centre x 88.
            buttonState = 0;
            keyHeld = false;
            lastInputTime = System.currentTimeMillis();
            inputLocked = false;
            pinsDown = 0;
            frameOver = false;
            playerBall.requestState((byte)1);
            playerBall.playing = false;
            scoreboard.turnOver = false;
            setState((byte)1);
            bowler.posX = 88;
            bowler.update();
            aimer.requestState((byte)1);
            // Repaints the 52 by 36 pin snapshot: the background offset by (-62, -61) puts the
            // area under (62, 61) at the buffer origin, then each standing pin is drawn.
            Graphics backG = backBuffer.getGraphics();
            backG.drawImage(levelBackground, -62, -61, 0);
            // Pins are drawn from index 9 down to 0, so lower-numbered pins, which pass hits on to
            // higher ones in checkCollisions, are painted over them.
            for(int p = 9; p >= 0; p--)
            {
                if(pins[p].state != 4)
                    continue;
                pins[p].hitBox.active = true;
                pins[p].hitBox.draw(backG, 62, 61, 52, 35);
            }

            aimer.sprite.visible = false;
            bowler.sprite.visible = true;
            playerBall.hitBox.active = false;
            // The throw proceeds in state 114; refresh makes drawFrame restart level 7's
            // animation.
            changeState((byte)114);
            refresh = true;
            ballRolling = true;
            drawFrame(g);
            break;
        }

        case 112: // 'p'
            // Scoring happens on the fifth frame after the ball stops.
            frameCounter++;
            if(frameCounter >= 5)
            {
                if(frameCounter == 5)
                {
                    // Every pin not standing is counted as down and put into state 6; on a second
                    // roll this includes pins already down from the first, so pinsDown then holds
                    // the frame total.
                    for(int p = 0; p < 10; p++)
                        if(pins[p].state != 4)
                        {
                            pins[p].requestState((byte)6);
                            pins[p].hitBox.active = true;
                            pinsDown++;
                        }

                    // The scoreboard records the roll, and clearObstacles turns the obstacles of
                    // levels 1, 3, 6 and 7 off until the next throw.
                    scoreboard.setFrame(roundCount, newRound);
                    scoreboard.recordRoll(roundCount, newRound, pinsDown);
                    scoreboard.requestState((byte)1);
                    frameOver = true;
                    clearObstacles();
                }
                // Waits until the scoreboard reaches state 2 before choosing the next step.
                if(scoreboard.state != 3 && scoreboard.state == 2)
                {
                    frameCounter = 0;
                    if(tutorial)
                        scoreboard.roundDone = true;
                    // After the last frame the game ends; a first roll below 10 gets a second roll
                    // in the same frame (111); a strike or a second roll starts the next frame
                    // (108).
                    if(scoreboard.roundDone)
                    {
                        // Qualifies only when the stored best score is below the target, meaning
                        // the level had not been beaten before. unlockNext runs in between and can
                        // set the next slot to 1, which then makes isLevelLocked false.
                        qualified = readScore(currentLevel) < targetScores[currentLevel];
                        unlockNext(currentLevel, scoreboard.scores[9]);
                        qualified = qualified && !isLevelLocked(currentLevel + 1);
                        changeState((byte)106);
                        frameCounter = 0;
                    } else
                    if(newRound && pinsDown < 10)
                    {
                        changeState((byte)111);
                        newRound = false;
                    } else
                    {
                        changeState((byte)108);
                    }
                    // Pins not knocked down in this evaluation are stood back up.
                    for(int p = 0; p < 10; p++)
                        if(pins[p].state != 6)
                            pins[p].requestState((byte)4);

                    frameOver = false;
                }
            }
            drawFrame(g);
            break;

        case 114: // 'r'
        {
            // Normal-level throw, sequenced like state 101.
            byte aimState = aimer.state;
            if(aimState == 3 || aimState == 2)
                setState((byte)2);
            if(aimState == 1)
                aimer.offset = bowler.shiftX + 88;
            if(aimState == 4 && aimer.sprite.visible)
            {
                aimer.sprite.visible = false;
                setState((byte)3);
            }
            if(bowler.sprite.frameIndex == 14)
            {
                playerBall.requestState((byte)2);
                playerBall.launch(bowler.shiftX, aimer.power, aimer.swing, aimer.aimAngle);
                playerBall.hitBox.active = true;
            }
            if(bowler.state == 4)
            {
                for(int p = 0; p < 10; p++)
                    if(pins[p].state == 1)
                        pins[p].requestState((byte)4);

                aimer.requestState((byte)0);
                playSound(3, 60);
                changeState((byte)116);
            }
            // On level 7 outside the tutorial the ball is held at the bowler's x and y 180 while
            // aiming, so obstacle 0 can test it.
            if(currentLevel == 7 && !tutorial)
            {
                playerBall.pixelX = bowler.posX;
                playerBall.pixelY = 180;
                obstacles[0].checkHit(playerBall);
            }
            drawFrame(g);
            break;
        }

        case 116: // 't'
            // Ball state 3 tests pins, states 2 and 6 test obstacles, and state 5 ends the roll:
            // the ball is reset, playSound(-1, 1) silences the roll sound, and scoring begins in
            // 112 with frameCounter at 0.
            if(playerBall.state == 3)
                checkCollisions();
            if(playerBall.state == 2 || playerBall.state == 6)
                updateObstacles();
            if(playerBall.state == 5)
            {
                playerBall.requestState((byte)1);
                playerBall.hitBox.active = false;
                frameCounter = 0;
                playSound(-1, 1);
                changeState((byte)112);
            }
            drawFrame(g);
            break;

        case 121: // 'y'
            // Level 9 skips the intro message once its slot is not 0.
            if(currentLevel == 9 && levelUnlocked[9] != 0)
            {
                changeState((byte)107);
            } else
            {
                changeState((byte)103);
                updateInfoLines();
            }
            // markUnlock sets this level's flag in memory; it reaches the store on the next
            // saveRecords.
            markUnlock(currentLevel);
            drawFrame(g);
            break;

        case 123: // '{'
            // Level start: every actor goes back to state 0 and every pin hit box off, the pin
            // snapshot gets the bare background, and the stored best becomes previousBest before
            // the intro (103) opens.
            bowler.requestState((byte)0);
            bowler.update();
            playerBall.requestState((byte)0);
            aimer.requestState((byte)0);
            scoreboard.requestState((byte)0);
            for(int p = 0; p < 10; p++)
            {
                pins[p].requestState((byte)0);
                pins[p].hitBox.active = false;
            }

            backBuffer.getGraphics().drawImage(levelBackground, -62, -61, 0);
            previousBest = readScore(currentLevel);
            changeState((byte)103);
            // updateInfoLines must follow changeState(103), because it builds the intro text only
            // while state is 103.
            updateInfoLines();
            frameCounter = 0;
            needsRedraw = true;
            tutorial = false;
            drawFrame(g);
            break;

        case 124: // '|'
            // Leaving a game: every actor and obstacle returns to state 0, then resetLevel
            // rebuilds the menu and moves on from the passing state 122 to nextState.
            extraMode = false;
            bowler.requestState((byte)0);
            playerBall.requestState((byte)0);
            aimer.requestState((byte)0);
            scoreboard.requestState((byte)0);
            for(int p = 0; p < 10; p++)
                pins[p].requestState((byte)0);

            for(int p = 0; p < obstacleCount; p++)
                obstacles[p].requestState((byte)0);

            changeState((byte)122);
            resetLevel();
            break;

        case 126: // '~'
            // The level 7 warning stays 50 frames unless a key skips it after 20, then the game
            // starts.
            if(++frameCounter > 50)
            {
                frameCounter = 0;
                changeState((byte)107);
            }
            drawFrame(g);
            break;
        }
        // Debug overlay: average frame time and free heap in a small box at the top left.
        if(showDebug)
        {
            g.setColor(255, 255, 180);
            g.fillRect(3, 3, 60, 12);
            g.setColor(0, 0, 0);
            g.drawRect(3, 3, 60, 12);
            g.setFont(fontPlain);
            g.setColor(0, 0, 0);
            g.drawString(avgFrameTime + ":" + Runtime.getRuntime().freeMemory(), 6, 3, 16 | 0x4);
        }
        changeState(state);
    }

    protected synchronized void keyPressed(int keyCode)
    {
        // Input is ignored until loading finishes.
        if(!loaded)
            return;
        if(debugMode)
        {
            keyHistory3 = keyHistory2;
            keyHistory2 = keyHistory1;
            keyHistory1 = keyHistory0;
            keyHistory0 = keyCode;
            // Four particular keys in a row toggle the overlay, while four presses of one key call
            // showNotify and four of another call hideNotify.
            if(keyHistory3 == 42 && keyHistory2 == 54 && keyHistory1 == 49 && keyHistory0 == 55)
                showDebug = !showDebug;
            else
            if(keyHistory3 == 57 && keyHistory2 == 57 && keyHistory1 == 57 && keyHistory0 == 57)
                showNotify();
            else
            if(keyHistory3 == 55 && keyHistory2 == 55 && keyHistory1 == 55 && keyHistory0 == 55)
                hideNotify();
        }
        // Keys are remapped before any check, so scheme 1's layout reaches the handlers as the
        // codes they expect.
        int actionCode = remapKey(keyCode);
        if(confirmQuit)
        {
            switch(actionCode)
            {
            // -7 and fire confirm, matching the Yes label drawn on the right; -6 matches the No
            // label on the left.
            case -7: 
            case -5: 
            case 53: // '5'
                playSound(18, 1);
                confirmQuit = false;
                paused = false;
                // quitToMenu saves and enters state 125, which ends the frame loop.
                quitToMenu();
                break;

            case -6: 
                playSound(18, 1);
                confirmQuit = false;
                break;
            }
            return;
        }
        if(paused)
        {
            // Any key restarts the blink with the highlight visible.
            blinkTick = 1;
            blinkOn = true;
            switch(actionCode)
            {
            case -7: 
            case -5: 
            case 53: // '5'
                playSound(18, 1);
                // Fire runs the highlighted row; -6 resumes through command 0.
                handleCommand(pauseItems[pauseCursor]);
                break;

            case -6: 
                playSound(18, 1);
                handleCommand((byte)0);
                break;

            case -1: // '\377'
            case 50: // '2'
                // The cursor wraps over the four rows, 0 to 3.
                pauseCursor--;
                if(pauseCursor < 0)
                    pauseCursor = 3;
                playSound(18, 1);
                break;

            case -2: 
            case 56: // '8'
                pauseCursor++;
                if(pauseCursor > 3)
                    pauseCursor = 0;
                playSound(18, 1);
                break;
            }
            return;
        }
        switch(state)
        {
        case 1: // '\001'
            if(actionCode == -7 || actionCode == -5 || actionCode == 53)
            {
                changeState((byte)2);
                playSound(18, 1);
            }
            return;

        case 2: // '\002'
            if(confirmQuit)
            {
                switch(actionCode)
                {
                case -6: 
                    confirmQuit = false;
                    playSound(18, 1);
                    break;

                case -7: 
                case -5: 
                case 53: // '5'
                    quitToMenu();
                    break;
                }
                return;
            }
            blinkTick = 1;
            blinkOn = true;
            switch(actionCode)
            {
            case -7: 
            case -5: 
            case 53: // '5'
                // Runs the highlighted entry; entry 4 opens level select.
                handleMenuAction(menuItems[menuCursor]);
                playSound(18, 1);
                break;

            case -1: // '\377'
            case 50: // '2'
                // Wraps over menuCount entries.
                menuCursor--;
                if(menuCursor < 0)
                    menuCursor = menuCount - 1;
                playSound(18, 1);
                break;

            case -2: 
            case 56: // '8'
                menuCursor++;
                if(menuCursor >= menuCount)
                    menuCursor = 0;
                playSound(18, 1);
                break;
            }
            return;

        case 3: // '\003'
            switch(actionCode)
            {
            case -6: 
                changeState((byte)2);
                playSound(18, 1);
                break;

            case -1: // '\377'
            case 50: // '2'
                // Help paging clamps at the first and last page and plays no sound at the ends.
                scrollIndex--;
                if(scrollIndex < 0)
                {
                    scrollIndex = 0;
                    break;
                }
                playSound(18, 1);
                break;

            case -2: 
            case 56: // '8'
                scrollIndex++;
                if(scrollIndex > Strings.helpPages.length - 1)
                {
                    scrollIndex = Strings.helpPages.length - 1;
                    break;
                }
                playSound(18, 1);
                break;
            }
            return;

        case 4: // '\004'
            switch(actionCode)
            {
            case -6: 
                changeState((byte)2);
                playSound(18, 1);
                break;
            }
            return;

        case 5: // '\005'
            switch(actionCode)
            {
            case -7: 
            case -5: 
            case 53: // '5'
                playSound(18, 1);
                // Code 4 while in state 5 starts the selected entry if it is unlocked.
                handleMenuAction(4);
                break;

            case -2: 
            case 56: // '8'
                selectedLevel++;
                // Clamped to 0 to 10 without wrapping.
                if(selectedLevel >= levelCount)
                {
                    selectedLevel = 10;
                    break;
                }
                playSound(18, 1);
                break;

            case -1: // '\377'
            case 50: // '2'
                selectedLevel--;
                if(selectedLevel < 0)
                {
                    selectedLevel = 0;
                    break;
                }
                playSound(18, 1);
                break;

            case -6: 
                changeState((byte)2);
                playSound(18, 1);
                break;
            }
            return;

        case 6: // '\006'
            switch(actionCode)
            {
            case -6: 
                changeState((byte)2);
                playSound(18, 1);
                break;

            case -1: // '\377'
            case 50: // '2'
                selectedOption--;
                if(selectedOption < 0)
                    selectedOption = 2;
                playSound(18, 1);
                break;

            case -2: 
            case 56: // '8'
                selectedOption++;
                if(selectedOption > 2)
                    selectedOption = 0;
                playSound(18, 1);
                break;

            case -7: 
            case -5: 
            case 53: // '5'
                // Confirm stores the scheme in soundSettings[1], which reaches the store on the
                // next saveRecords, and rebuilds the hints at once through applyPlatform.
                soundSettings[1] = (byte)selectedOption;
                applyPlatform(selectedOption);
                changeState((byte)2);
                playSound(18, 1);
                break;
            }
            return;

        case 106: // 'j'
            // Outside the tutorial, a key leaves the results only from frame 20 on.
            if(!tutorial)
            {
                if(frameCounter >= 20)
                {
                    changeState((byte)124);
                    extraMode = false;
                    playSound(18, 1);
                }
            } else
            {
                changeState((byte)124);
                extraMode = false;
                playSound(18, 1);
            }
            return;

        case 103: // 'g'
            // Skipping the intro needs more than 20 frames on screen.
            if(frameCounter > 20)
            {
                frameCounter = 0;
                if(currentLevel == 7 && !tutorial)
                    changeState((byte)126);
                else
                    changeState((byte)107);
                playSound(18, 1);
            }
            return;

        case 126: // '~'
            if(frameCounter > 20)
            {
                frameCounter = 0;
                changeState((byte)107);
                playSound(18, 1);
            }
            return;

        // In the exit state a key only releases shared assets.
        case 125: // '}'
            playSound(18, 1);
            Assets.release();
            return;
        }
        // In the game states not handled above, -7 pauses once a level background is loaded,
        // remembering the state to resume.
        if(actionCode == -7 && !paused && levelBackground != null)
        {
            needsRedraw = false;
            paused = true;
            pendingState = state;
            playSound(18, 1);
            return;
        }
        if(debugMode)
        {
            // Debug sequences fake a finished game with 300 or 0 points; only the 300 one sets
            // qualified and unlocks the next level.
            if(keyHistory3 == 42 && keyHistory2 == 50 && keyHistory1 == 56 && keyHistory0 == 35)
            {
                changeState((byte)106);
                scoreboard.scores[9] = 300;
                qualified = readScore(currentLevel) < targetScores[currentLevel];
                scoreboard.roundDone = true;
                frameCounter = 0;
                unlockNext(currentLevel, scoreboard.scores[9]);
                return;
            }
            if(keyHistory3 == 42 && keyHistory2 == 56 && keyHistory1 == 50 && keyHistory0 == 35)
            {
                changeState((byte)106);
                scoreboard.scores[9] = 0;
                scoreboard.roundDone = true;
                frameCounter = 0;
                return;
            }
        }
        // A key during the idle animation sends the bowler back to lastState; otherwise it
        // refreshes the idle timer.
        if(bowler.state == 7)
            setState(lastState);
        else
            lastInputTime = System.currentTimeMillis();
        // Fire gives 1, left 4 and right 8; the direction keys also set their held flag, which
        // keyReleased clears.
        buttonState = 0;
        switch(actionCode)
        {
        case -5: 
        case 53: // '5'
            buttonState = 1;
            break;

        case -4: 
        case 54: // '6'
            buttonState = 8;
            keyRightHeld = true;
            break;

        case -3: 
        case 52: // '4'
            buttonState = 4;
            keyLeftHeld = true;
            break;
        }
        keyHeld = true;
    }

    /**
     * Only left and right have held flags; any release clears keyHeld.
     */
    protected void keyReleased(int keyCode)
    {
        switch(remapKey(keyCode))
        {
        case -4: 
        case 54: // '6'
            keyRightHeld = false;
            break;

        case -3: 
        case 52: // '4'
            keyLeftHeld = false;
            break;
        }
        keyHeld = false;
    }

    /**
     * Three-row upward triangle: a point at x + 2 * scale, a row from x + scale to x + 3 * scale,
     * then the base from x to x + 4 * scale. Rows are one pixel apart whatever the scale, so scale
     * 2 at x 85 gives 89, then 87 to 91, then 85 to 93.
     */
    void drawArrowUp(Graphics g, int x, int y, int scale)
    {
        g.drawLine(x + 2 * scale, y, x + 2 * scale, y);
        g.drawLine(x + 1 * scale, y + 1, x + 3 * scale, y + 1);
        g.drawLine(x, y + 2, x + 4 * scale, y + 2);
    }

    /**
     * Same triangle flipped, with the base at y and the point at y + 2.
     */
    void drawArrowDown(Graphics g, int x, int y, int scale)
    {
        g.drawLine(x + 2 * scale, y + 2, x + 2 * scale, y + 2);
        g.drawLine(x + 1 * scale, y + 1, x + 3 * scale, y + 1);
        g.drawLine(x, y, x + 4 * scale, y);
    }

    /**
     * Fills a 2 by 2 white square at (ox - x, oy - y); drawFrame uses it for pins whose hit box
     * animation is not 0.
     */
    void drawDot(Graphics g, int x, int y, int ox, int oy)
    {
        g.setClip(0, 0, 176, 208);
        g.setColor(0xffffff);
        g.fillRect(ox - x, oy - y, 2, 2);
    }

    /**
     * title2.bin holds one entry per level-select item: a two-byte length, low byte first,
     * followed by that many image bytes. Any read or decode error marks the stage failed.
     */
    public void loadPreviews()
    {
        int count = levelCount;
        previewImages = new Image[count];
        try
        {
            byte header[] = new byte[2];
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/res/title2.bin"));
            for(int i = 0; i < count; i++)
            {
                in.readFully(header);
                short size = readShort(header[1], header[0]);
                byte imgData[] = new byte[size];
                in.readFully(imgData);
                previewImages[i] = Image.createImage(imgData, 0, size);
            }

            in.close();
            loadOk = true;
        }
        catch(Exception ex)
        {
            loadOk = false;
            System.out.println("load preview!" + ex);
            ex.printStackTrace();
        }
    }

    /**
     * Builds a 16-bit value from two bytes, correcting for the sign of the low byte: high 1 and
     * low 0x90 (-112 as a byte) give 256 - 112 + 256 = 400. The result is a short, so values above
     * 32767 come out negative.
     */
    public static short readShort(byte high, byte low)
    {
        short val = (short)((short)high << 8);
        val += low;
        if(low < 0)
            val += 256;
        return val;
    }

    /**
     * Main-menu codes in order: 4, then 5 only in extraMode, then 6, the sound toggle, 11, 9 and
     * 10; menuCount is 7 or 6 to match.
     */
    public void buildMenu()
    {
        int k = 0;
        if(extraMode)
        {
            menuCount = 7;
            menuItems[k++] = 4;
            menuItems[k++] = 5;
        } else
        {
            menuCount = 6;
            menuItems[k++] = 4;
        }
        menuItems[k++] = 6;
        // Shows the action the toggle would take: 7 (turn on) while sound is off and 8 (turn off)
        // while it is on.
        if(soundSettings[0] == 0)
            menuItems[k++] = 7;
        else
            menuItems[k++] = 8;
        menuItems[k++] = 11;
        menuItems[k++] = 9;
        menuItems[k++] = 10;
    }

    public void resetPairFirst()
    {
        pairCoords[0] = 0;
        pairCoords[1] = 1;
    }

    public void setPairSecond()
    {
        pairCoords[0] = 2;
        pairCoords[1] = 3;
    }

    public void setPairThird()
    {
        pairCoords[0] = -1;
        pairCoords[1] = 3;
    }

    /**
     * Loads persistent data: arrays first get defaults (only level 0 unlocked, scores 0, sound on,
     * scheme 0), then an existing store overwrites them from records 1 to 4, or a new store
     * receives the defaults and the control scheme is detected. Errors are printed and whatever
     * was not read keeps its default.
     */
    public static void loadRecords()
    {
        levelUnlocked[0] = 1;
        for(int i = 1; i < 10; i++)
            levelUnlocked[i] = 0;

        for(int i = 0; i < 20; i++)
            scoreRecord[i] = 0;

        soundSettings[0] = 1;
        for(int i = 1; i < 2; i++)
            soundSettings[i] = 0;

        for(int i = 0; i < 10; i++)
            unlockFlags[i] = 0;

        try
        {
            recordStore = RecordStore.openRecordStore("rec", true);
            // Records are added in this order to a fresh store, so IDs 1 to 4 stand for unlocks,
            // scores, settings and flags both here and in saveRecords.
            if(recordStore.getNumRecords() > 0)
            {
                recordStore.getRecord(1, levelUnlocked, 0);
                recordStore.getRecord(2, scoreRecord, 0);
                recordStore.getRecord(3, soundSettings, 0);
                recordStore.getRecord(4, unlockFlags, 0);
                applyPlatform(soundSettings[1]);
            } else
            {
                recordStore.addRecord(levelUnlocked, 0, 10);
                recordStore.addRecord(scoreRecord, 0, 20);
                recordStore.addRecord(soundSettings, 0, 2);
                recordStore.addRecord(unlockFlags, 0, 10);
                detectPlatform();
            }
            recordStore.closeRecordStore();
        }
        catch(Exception ex)
        {
            System.out.println("load records!");
            ex.printStackTrace();
        }
    }

    /**
     * Runs one menu code. Codes 1 and 4 open level select from the main menu, or start the
     * selected entry from level select if it is unlocked; other codes handle high scores, help,
     * settings, sound, quitting and reloading the level just left.
     */
    public synchronized void handleMenuAction(int selection)
    {
        switch(selection)
        {
        case 0: // '\0'
            setPairSecond();
            break;

        case 4: // '\004'
        case 1: // '\001'
            // From the main menu this only switches to level select.
            if(state == 2)
            {
                changeState((byte)5);
                return;
            }
            // The tutorial starts at once through startRound; a level is loaded with its obstacles
            // and scenery and begins at state 123.
            if(selectedLevel == 0 || !isLevelLocked(selectedLevel - 1))
            {
                if(selectedLevel == 0)
                {
                    tutorial = true;
                    startRound();
                } else
                {
                    tutorial = false;
                    currentLevel = selectedLevel - 1;
                    loadLevel();
                    buildObstacles();
                    buildEnvAnims();
                    changeState((byte)123);
                }
                ballRolling = false;
                rollTicks = 0;
                playSound(18, 1);
            }
            resetPairFirst();
            break;

        case 2: // '\002'
            // Re-dispatches whatever the main-menu cursor points at.
            handleMenuAction(menuItems[menuCursor]);
            break;

        case 3: // '\003'
            changeState((byte)2);
            scrollIndex = 0;
            resetPairFirst();
            break;

        case 5: // '\005'
            // Reloads the level of the game just left: the tutorial restarts through startRound,
            // any other level goes through loadLevel; the state then becomes pendingState.
            if(tutorial)
                selectedLevel = 0;
            else
                selectedLevel = currentLevel + 1;
            if(selectedLevel == 0)
            {
                startRound();
            } else
            {
                currentLevel = selectedLevel - 1;
                loadLevel();
                changeState((byte)123);
            }
            needsRedraw = true;
            changeState(pendingState);
            resetPairFirst();
            break;

        case 6: // '\006'
            changeState((byte)4);
            setPairThird();
            scrollIndex = 0;
            break;

        case 7: // '\007'
            soundSettings[0] = 1;
            buildMenu();
            break;

        case 8: // '\b'
            soundSettings[0] = 0;
            buildMenu();
            break;

        case 10: // '\n'
            confirmQuit = true;
            break;

        case 11: // '\013'
            // The settings cursor starts on the scheme in use.
            selectedOption = platformId;
            changeState((byte)6);
            break;

        case 9: // '\t'
            setPairThird();
            changeState((byte)3);
            timeout = 20;
            scrollIndex = 0;
            break;
        }
    }

    /**
     * Creates the five scenery animations on first use, then sets how many the current level uses
     * and their starting animations by levelType; level 7 outside the tutorial uses one animation
     * of its own, and levels 1 and 9 add one more. Every branch but level 7's sets lineColor to
     * white.
     */
    public void buildEnvAnims()
    {
        try
        {
            if(animations == null)
            {
                animations = new Animation[5];
                for(int i = 0; i < 5; i++)
                    animations[i] = new Animation();

                animCount = 0;
            }
            if(currentLevel == 7 && !tutorial)
            {
                animCount = 1;
                animations[0].setAnim('\024', '\0');
            } else
            if(levelType == 1)
            {
                if(currentLevel == 1)
                {
                    animCount = 5;
                    animations[4].setAnim('\026', '\0');
                } else
                {
                    animCount = 4;
                }
                animations[0].setAnim('\r', '\001');
                animations[1].setAnim('\017', '\0');
                animations[2].setAnim('\t', '\0');
                animations[3].setAnim('\020', '\002');
                lineColor = 0xffffff;
            } else
            if(levelType == 2)
            {
                animCount = 4;
                animations[0].setAnim('\006', '\0');
                animations[1].setAnim('\006', '\001');
                animations[2].setAnim('\004', '\0');
                animations[3].setAnim('\005', '\0');
                lineColor = 0xffffff;
            } else
            if(levelType == 3)
            {
                animCount = 5;
                animations[0].setAnim('\n', '\0');
                animations[1].setAnim('\013', '\0');
                animations[2].setAnim('\013', '\001');
                animations[3].setAnim('\f', '\0');
                animations[4].setAnim('\f', '\001');
                lineColor = 0xffffff;
            } else
            if(levelType == 4)
            {
                if(currentLevel == 9)
                {
                    animCount = 3;
                    animations[2].setAnim('\025', '\0');
                    animations[0].setAnim('\027', '\0');
                } else
                {
                    animCount = 2;
                    animations[0].setAnim('\007', '\001');
                }
                animations[1].setAnim('\b', '\001');
                lineColor = 0xffffff;
            } else
            if(levelType == 5)
            {
                animCount = 2;
                animations[0].setAnim('\021', '\001');
                animations[1].setAnim('\022', '\001');
                lineColor = 0xffffff;
            } else
            {
                animCount = 0;
                lineColor = 0xffffff;
            }
        }
        catch(Exception ex)
        {
            System.out.println("build env spt anims!");
            ex.printStackTrace();
        }
    }

    /**
     * Numbers above 9 count as unlocked, so checks of the level after the last one pass. In debug
     * mode only level 9 can be locked.
     */
    public static boolean isLevelLocked(int level)
    {
        if(level > 9)
            return false;
        if(debugMode)
        {
            if(level == 9)
                return levelUnlocked[level] == 0;
            else
                return false;
        } else
        {
            return levelUnlocked[level] == 0;
        }
    }

    /**
     * Maps the level to one of the background types through levelTypes. For example, level 3
     * uses type 5. An index out of range is caught, which leaves the previous background in place.
     */
    public synchronized void loadLevel()
    {
        try
        {
            levelType = levelTypes[currentLevel];
            levelBackground = levelBackgrounds[levelType];
        }
        catch(Exception ex)
        {
            System.out.println("load level error!");
            ex.printStackTrace();
        }
    }

    /**
     * The three obstacle objects are created once. For each level, obstacleCount says how many are
     * used, and setKind chooses their kind before the level-specific start states are applied.
     */
    public void buildObstacles()
    {
        try
        {
            // The three obstacle objects are made once and reused across levels.
            if(obstacles == null)
            {
                obstacles = new Obstacle[3];
                obstacleCount = 0;
                for(int i = 0; i < 3; i++)
                    obstacles[i] = new Obstacle();

            }
            switch(currentLevel)
            {
            case 0: // '\0'
                obstacleCount = 0;
                break;

            case 1: // '\001'
                obstacleCount = 1;
                obstacles[0].setKind((byte)0);
                obstacles[0].update();
                break;

            case 2: // '\002'
                obstacleCount = 2;
                obstacles[0].setKind((byte)1);
                obstacles[0].update();
                obstacles[1].setKind((byte)1);
                obstacles[1].update();
                break;

            case 3: // '\003'
                obstacleCount = 1;
                obstacles[0].setKind((byte)3);
                obstacles[0].update();
                break;

            case 4: // '\004'
                obstacleCount = 1;
                obstacles[0].setKind((byte)2);
                obstacles[0].update();
                break;

            case 5: // '\005'
                obstacleCount = 1;
                obstacles[0].setKind((byte)4);
                obstacles[0].update();
                break;

            case 6: // '\006'
                obstacleCount = 1;
                obstacles[0].setKind((byte)8);
                obstacles[0].update();
                break;

            case 7: // '\007'
                obstacleCount = 1;
                obstacles[0].setKind((byte)7);
                obstacles[0].update();
                break;

            case 8: // '\b'
                obstacleCount = 3;
                for(int i = 0; i < 3; i++)
                {
                    obstacles[i].setKind((byte)5);
                    obstacles[i].update();
                }

                break;

            case 9: // '\t'
                obstacleCount = 1;
                for(int i = 0; i < 1; i++)
                {
                    obstacles[i].setKind((byte)6);
                    obstacles[i].update();
                }

                break;

            default:
                obstacleCount = 0;
                break;
            }
            // Level start states are applied after the kinds are set, and are skipped in the
            // tutorial.
            buildLevelObstacles();
        }
        catch(Exception ex)
        {
            System.out.println("error in build obstacles");
            ex.printStackTrace();
        }
    }

    // 20.12 fixed-point multiply
    public static int mulFixed(int a, int b)
    {
        // Multiplies through a long and drops 12 fraction bits: 2.0 (8192) times 1.5 (6144) gives
        // 50331648 >> 12 = 12288, which is 3.0.
        long prod = (long)a * (long)b;
        prod >>= 12;
        return (int)prod;
    }

    // 20.12 fixed-point divide
    public static int divFixed(int a, int b)
    {
        // Shifting the dividend left 12 bits keeps the quotient in 20.12: 3.0 (12288) over 2.0
        // (8192) gives 50331648 / 8192 = 6144, which is 1.5. A zero divisor throws
        // ArithmeticException.
        long num = ((long)a << 12) / (long)b;
        return (int)num;
    }

    /**
     * Integer square root by Newton's method on the raw value, shifted left 6: since sqrt(v /
     * 4096) * 4096 = sqrt(v) * 64, this gives the 20.12 root. For 4.0 (16384) the guesses run
     * 8192, 4097, 2050, 1029, 522, 277, 168, 133, 128 and stop, giving 128 << 6 = 8192, which is
     * 2.0.
     */
    public static int sqrtFixed(int value)
    {
        // Zero and one return early because the first guess would be 0 and the loop divides by the
        // guess. Their roots are 0 and 1 << 6.
        if(value == 0 || value == 1)
            return value << 6;
        int guess = value / 2;
        do
        {
            // Stops once the correction is -1, 0 or 1.
            int diff = value / guess - guess;
            diff /= 2;
            guess += diff;
            if(diff <= 1 && diff >= -1)
                break;
        } while(true);
        guess <<= 6;
        return guess;
    }

    // Solves a*t^2 + b*t + c = 0; roots are left in outX and outY
    public static boolean solveQuadratic(int a, int b, int c)
    {
        // 16384 is 4.0 and 8192 is 2.0, so these are 4ac and later 2a; a negative discriminant
        // returns false and leaves outX and outY as they were.
        int four = mulFixed(mulFixed(a, c), 16384);
        int bSq = mulFixed(b, b);
        int disc = bSq - four;
        if(disc < 0)
            return false;
        int sqrtD = sqrtFixed(disc);
        int twoA = mulFixed(8192, a);
        // outX gets (-b - sqrt) / 2a and outY (-b + sqrt) / 2a.
        outX = -b - sqrtD;
        outY = -b + sqrtD;
        outX = divFixed(outX, twoA);
        outY = divFixed(outY, twoA);
        return true;
    }

    /**
     * With velocity (a, b), offset (c, d) from ball to pin and contact distance e, solves (a² +
     * b²) t² - 2(ac + bd) t + (c² + d² - e²) = 0 for the step t at which the ball, moved t times
     * its velocity, is e from the pin. It then leaves the offset from that moved ball to the pin
     * in outX and outY, or returns false when the path never comes that close.
     */
    public static boolean computeBounce(int a, int b, int c, int d, int e)
    {
        int a2 = mulFixed(a, a);
        int b2 = mulFixed(b, b);
        int c2 = mulFixed(c, c);
        int d2 = mulFixed(d, d);
        int ac = mulFixed(a, c);
        int bd = mulFixed(b, d);
        int e2 = mulFixed(e, e);
        int aSum = a2 + b2;
        int bSum = c2 + d2 - e2;
        // -8192 is -2.0, giving the linear term -2(ac + bd).
        int cSum = mulFixed(-8192, ac + bd);
        if(!solveQuadratic(aSum, cSum, bSum))
            return false;
        int tmp1 = mulFixed(b, outX);
        int tmp2 = mulFixed(a, outX);
        outX = c - tmp2;
        outY = d - tmp1;
        return true;
    }

    /**
     * Projects the 20.12 lateral position cameraX and depth cameraY to the screen: depth is
     * compressed as Y / (Y + 1100.0) times 250.0, lateral offsets shrink with depth, and both are
     * rounded to whole pixels. At depth 0 the point lands at (88 + X * 188 / 187, 196); at depth
     * 1100.0 its y is 71.
     */
    public static void updateCamera()
    {
        int v1 = cameraY + 4505600;
        int v2 = divFixed(cameraY, v1);
        v2 = mulFixed(v2, 1024000);
        int v3 = mulFixed(675840 - v2, cameraX);
        int v4 = mulFixed(675840, 765952);
        v3 = divFixed(v3, v4);
        v3 = mulFixed(v3, 770048);
        // Adding 2048 (0.5) and clearing the fraction bits rounds to the nearest whole value.
        v3 = v3 + 2048 & 0xfffff000;
        v2 = v2 + 2048 & 0xfffff000;
        int temp = 512000 - v2;
        temp >>= 12;
        // The integer parts are narrowed to short and then offset by fixed screen origins, 71 for
        // y and 88 for x.
        projectedY = (short)temp;
        projectedY += 71;
        temp = v3 >> 12;
        projectedX = (short)temp;
        projectedX += 88;
    }

    /**
     * Folds the sign of a random int and takes the remainder, so callers compare it against
     * thresholds out of bound; randomInt(1000) < 500, for example, is an even choice.
     */
    public static int randomInt(int bound)
    {
        int val = random.nextInt();
        if(val < 0)
            val = -val;
        val %= bound;
        return val;
    }

    /**
     * Writes all four arrays back over records 1 to 4, which loadRecords created; errors are
     * printed and dropped.
     */
    public static void saveRecords()
    {
        try
        {
            recordStore = RecordStore.openRecordStore("rec", true);
            recordStore.setRecord(1, levelUnlocked, 0, 10);
            recordStore.setRecord(2, scoreRecord, 0, 20);
            recordStore.setRecord(3, soundSettings, 0, 2);
            recordStore.setRecord(4, unlockFlags, 0, 10);
            recordStore.closeRecordStore();
        }
        catch(Exception ex)
        {
            System.out.println("save record!");
            ex.printStackTrace();
        }
    }

    /**
     * Stored best of a level, high byte at 2 * level: bytes 1 and 44 read as 300.
     */
    public static int readScore(int level)
    {
        return readShort(scoreRecord[level * 2], scoreRecord[level * 2 + 1]);
    }

    /**
     * Starts the tutorial round: loads level 0's background while keeping currentLevel, resets the
     * scoreboard, stands all pins and repaints the pin snapshot, then enters the tutorial throw
     * state 101 with no obstacles or scenery animations.
     */
    public synchronized void startRound()
    {
        started = true;
        stopped = false;
        refresh = true;
        lineColor = 5592490;
        // currentLevel is 0 only for the loadLevel call, so the level chosen before is kept for
        // later.
        int prev = currentLevel;
        currentLevel = 0;
        loadLevel();
        currentLevel = prev;
        scoreboard.reset();
        roundCount = 0;
        newRound = true;
        keyHeld = false;
        pinsDown = 0;
        frameOver = false;
        playerBall.requestState((byte)1);
        playerBall.update();
        playerBall.playing = false;
        for(int i = 0; i < 10; i++)
            pins[i].update();

        setState((byte)1);
        bowler.posX = 88;
        bowler.update();
        aimer.requestState((byte)1);
        aimer.update();
        for(int i = 0; i < 10; i++)
        {
            pins[i].requestState((byte)4);
            pins[i].update();
            pins[i].hitBox.active = true;
        }

        Graphics g = backBuffer.getGraphics();
        g.drawImage(levelBackground, -62, -61, 0);
        for(int i = 9; i >= 0; i--)
            pins[i].hitBox.draw(g, 62, 61, 52, 35);

        aimer.sprite.visible = false;
        bowler.sprite.visible = true;
        playerBall.hitBox.active = false;
        obstacleCount = 0;
        animCount = 0;
        roundCount++;
        changeState((byte)101);
        lastInputTime = System.currentTimeMillis();
        needsRedraw = true;
        tutorial = true;
    }

    /**
     * Tests the ball against each obstacle the level uses.
     */
    private void updateObstacles()
    {
        for(int i = 0; i < obstacleCount; i++)
            obstacles[i].checkHit(playerBall);

    }

    /**
     * Standing pins (state 4) are tested against the ball; pins just hit (state 2) pass the hit on
     * to the two pins behind them, after which their speed is set to 0, which the next hitPin call
     * uses as its chance.
     */
    private void checkCollisions()
    {
        for(int i = 0; i < 10; i++)
        {
            byte st = pins[i].state;
            if(st == 4)
            {
                // A new hit shows the impact animation at the ball's screen position.
                if(ballHitsPin(playerBall, pins[i], aimer.aimAngle, aimer.swing))
                {
                    playerBall.hitAnim.setAnim('\023', '\0');
                    playerBall.hitAnim.posX = (short)playerBall.pixelX;
                    playerBall.hitAnim.posY = (short)playerBall.pixelY;
                    playerBall.hitAnim.visible = true;
                }
                continue;
            }
            if(st != 2)
                continue;
            // Each pin passes on to a fixed pair: 0 to 1 and 2, 1 to 3 and 4, 2 to 4 and 5, 3 to 6
            // and 7, 4 to 7 and 8, 5 to 8 and 9; the first of each pair gets side true. Pins 6 to
            // 9 pass on to none.
            switch(i)
            {
            case 0: // '\0'
                hitPin(pins[0], pins[1], true, aimer.aimAngle, aimer.swing);
                hitPin(pins[0], pins[2], false, aimer.aimAngle, aimer.swing);
                break;

            case 1: // '\001'
                hitPin(pins[1], pins[3], true, aimer.aimAngle, aimer.swing);
                hitPin(pins[1], pins[4], false, aimer.aimAngle, aimer.swing);
                break;

            case 2: // '\002'
                hitPin(pins[2], pins[4], true, aimer.aimAngle, aimer.swing);
                hitPin(pins[2], pins[5], false, aimer.aimAngle, aimer.swing);
                break;

            case 3: // '\003'
                hitPin(pins[3], pins[6], true, aimer.aimAngle, aimer.swing);
                hitPin(pins[3], pins[7], false, aimer.aimAngle, aimer.swing);
                break;

            case 4: // '\004'
                hitPin(pins[4], pins[7], true, aimer.aimAngle, aimer.swing);
                hitPin(pins[4], pins[8], false, aimer.aimAngle, aimer.swing);
                break;

            case 5: // '\005'
                hitPin(pins[5], pins[8], true, aimer.aimAngle, aimer.swing);
                hitPin(pins[5], pins[9], false, aimer.aimAngle, aimer.swing);
                break;
            }
            pins[i].speed = 0;
        }

    }

    /**
     * Collision between ball and pin in 20.12 fixed point. The pin's lateralPos and forwardPos are
     * compared with the ball's. A cheap box check of ±60.0
     * (245760) comes before the exact circle test with radius 149822.
     */
    public static boolean ballHitsPin(Ball ball, Pin pin, short aimAngle, short swing)
    {
        int ox = pin.lateralPos - ball.lateralPos;
        int oy = pin.forwardPos - ball.forwardPos;
        int bx = ball.lateralSpeed;
        int by = ball.forwardSpeed;
        if(ox <= 245760 && ox >= -245760 && oy <= 245760 && oy >= -245760)
        {
            if(!computeBounce(bx, by, ox, oy, 149822))
                return false;
            playSound(4, 1);
            // The ratio between the lateral and forward contact offsets decides how the pin falls:
            // left, right, diagonally or straight back. Outer hits get a low base speed, central
            // hits a higher one. The swing amount always increases speed whatever its sign.
            int angle = divFixed(outX, outY);
            pin.requestState((byte)2);
            // -5120 is -1.25 and -4096 is -1.0, so ratios below -1.25, from -1.25 to -1, from -1
            // to 1, from 1 to 1.25 and above 1.25 choose the five falls.
            if(angle < -5120)
            {
                pin.animIndex = 4;
                pin.kind = 4;
                pin.speed = 30;
                if(swing < 0)
                    pin.speed -= 3 * swing;
                else
                    pin.speed += 3 * swing;
                // Outer hits also move the pin 140302 sideways; the diagonal hits move it 70151
                // sideways, and they and the straight hit 210454 forward.
                pin.lateralPos -= 140302;
            } else
            if(angle < -4096)
            {
                pin.animIndex = 4;
                pin.kind = 2;
                pin.speed = 69 + aimAngle;
                if(swing > 0)
                    pin.speed += 5 * swing;
                else
                    pin.speed -= 5 * swing;
                pin.lateralPos -= 70151;
                pin.forwardPos += 210454;
            } else
            if(angle < 4096)
            {
                // A straight hit picks one of two falling animations at random.
                if((random.nextInt() % 2) != 0)
                    pin.animIndex = 4;
                else
                    pin.animIndex = 3;
                pin.kind = 0;
                pin.speed = 55 + 3 * aimAngle;
                pin.forwardPos += 210454;
            } else
            if(angle < 5120)
            {
                pin.animIndex = 3;
                pin.kind = 1;
                pin.speed = 69 + aimAngle;
                if(swing > 0)
                    pin.speed += 5 * swing;
                else
                    pin.speed -= 5 * swing;
                pin.lateralPos += 70151;
                pin.forwardPos += 210454;
            } else
            {
                pin.animIndex = 4;
                pin.kind = 3;
                pin.speed = 30;
                if(swing > 0)
                    pin.speed += 3 * swing;
                else
                    pin.speed -= 3 * swing;
                pin.lateralPos += 140302;
            }
            // turnCounter is reset on every hit.
            ball.turnCounter = 0;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Passes a falling pin's motion to a standing target. pin.speed works as a percent chance: the
     * target falls only when randomInt(100) is at most the speed, so 69 knocks on for 70 of the
     * 100 values. Kind 0 passes to both sides, kinds 1 and 3 only to side false, kinds 2 and 4
     * only to side true, and the target gets 40 to 50 less speed, so chains fade.
     */
    public static void hitPin(Pin pin, Pin target, boolean side, short aimAngle, short swing)
    {
        if(target.state != 4)
            return;
        if(randomInt(100) > pin.speed)
            return;
        switch(pin.kind)
        {
        case 0: // '\0'
            if(side)
            {
                target.kind = 2;
                target.speed = pin.speed - 40;
                if(swing < 0)
                    target.speed -= 2 * swing;
                else
                    target.speed += 2 * swing;
                target.animIndex = 3;
                target.forwardPos += 105227;
            } else
            {
                target.kind = 1;
                target.speed = pin.speed - 40;
                if(swing > 0)
                    target.speed += 2 * swing;
                else
                    target.speed -= 2 * swing;
                target.animIndex = 4;
                target.forwardPos += 105227;
            }
            break;

        case 1: // '\001'
            if(side)
            {
                return;
            } else
            {
                target.kind = 1;
                target.speed = pin.speed - 45;
                if(swing > 0)
                    target.speed += 3 * swing;
                else
                    target.speed -= 3 * swing;
                target.animIndex = 3;
                target.forwardPos -= 105227;
            }
            break;

        case 2: // '\002'
            if(!side)
            {
                return;
            } else
            {
                target.kind = 2;
                target.speed = pin.speed - 45;
                if(swing < 0)
                    target.speed -= 3 * swing;
                else
                    target.speed += 3 * swing;
                target.animIndex = 4;
                target.forwardPos += 105227;
            }
            break;

        case 3: // '\003'
            if(side)
                return;
            target.kind = 1;
            target.speed = pin.speed - 50;
            target.animIndex = 3;
            target.forwardPos += 105227;
            break;

        case 4: // '\004'
            if(!side)
                return;
            target.kind = 1;
            target.speed = pin.speed - 50;
            target.animIndex = 3;
            target.forwardPos += 105227;
            break;
        }
        // aimAngle raises each knocked-on pin's speed by 3 per unit, and the target then starts
        // falling (state 2).
        target.speed += 3 * aimAngle;
        target.requestState((byte)2);
    }

    /**
     * Leaves the game screens: resets the pair, rebuilds the main menu for the current extraMode
     * and sound setting, and enters nextState.
     */
    public void resetLevel()
    {
        needsRedraw = false;
        resetPairFirst();
        buildMenu();
        changeState(nextState);
    }

    /**
     * Start states of each level's obstacles; on level 7 the obstacle gets no active hit box, and
     * on level 8 the middle one stays inactive.
     */
    private void buildLevelObstacles()
    {
        if(tutorial)
            return;
        switch(currentLevel)
        {
        case 1: // '\001'
            obstacles[0].hitBox.active = true;
            obstacles[0].requestState((byte)6);
            break;

        case 2: // '\002'
            obstacles[0].variant = 0;
            obstacles[0].hitBox.active = true;
            obstacles[0].requestState((byte)4);
            obstacles[1].variant = 1;
            obstacles[1].hitBox.active = true;
            obstacles[1].requestState((byte)4);
            break;

        case 3: // '\003'
            obstacles[0].hitBox.active = true;
            obstacles[0].requestState((byte)8);
            break;

        case 4: // '\004'
            obstacles[0].hitBox.active = true;
            obstacles[0].requestState((byte)10);
            break;

        case 5: // '\005'
            obstacles[0].hitBox.active = true;
            obstacles[0].requestState((byte)12);
            break;

        case 6: // '\006'
            obstacles[0].hitBox.active = true;
            obstacles[0].requestState((byte)25);
            break;

        case 7: // '\007'
            obstacles[0].requestState((byte)23);
            break;

        case 8: // '\b'
            obstacles[0].variant = 0;
            obstacles[0].hitBox.active = true;
            obstacles[0].requestState((byte)18);
            obstacles[1].variant = 1;
            obstacles[1].hitBox.active = false;
            obstacles[1].requestState((byte)20);
            obstacles[2].variant = 2;
            obstacles[2].hitBox.active = true;
            obstacles[2].requestState((byte)19);
            break;

        case 9: // '\t'
            obstacles[0].hitBox.active = true;
            obstacles[0].requestState((byte)21);
            break;

        case 0: // '\0'
        default:
            break;
        }
    }

    /**
     * Before each throw after the first frame, re-arms the obstacles of levels 1, 3, 6 and 7, the
     * ones clearObstacles turns off after scoring.
     */
    private void buildPartialObstacles()
    {
        if(tutorial)
            return;
        switch(currentLevel)
        {
        case 1: // '\001'
            obstacles[0].hitBox.active = true;
            obstacles[0].requestState((byte)6);
            break;

        case 3: // '\003'
            obstacles[0].hitBox.active = true;
            obstacles[0].requestState((byte)8);
            break;

        case 6: // '\006'
            obstacles[0].hitBox.active = true;
            obstacles[0].requestState((byte)25);
            break;

        case 7: // '\007'
            obstacles[0].requestState((byte)23);
            break;

        default:
            break;
        }
    }

    /**
     * After each roll is scored, turns those obstacles off or into their closing states.
     */
    private void clearObstacles()
    {
        if(tutorial)
            return;
        switch(currentLevel)
        {
        case 1: // '\001'
            obstacles[0].hitBox.active = false;
            obstacles[0].requestState((byte)7);
            break;

        case 3: // '\003'
            obstacles[0].hitBox.active = false;
            obstacles[0].requestState((byte)9);
            break;

        case 6: // '\006'
            obstacles[0].hitBox.active = false;
            obstacles[0].requestState((byte)0);
            break;

        case 7: // '\007'
            obstacles[0].requestState((byte)24);
            break;

        default:
            break;
        }
    }

    /**
     * Unlocks the next level when the score reaches the target: level 2 with its target met opens
     * level 3. Level 9 is last and unlocks nothing.
     */
    public static void unlockNext(int level, int score)
    {
        if(level == 9)
            return;
        if(score >= targetScores[level])
            unlockLevel(level + 1);
    }

    /**
     * Writes to the store only when the level was still locked.
     */
    public static void unlockLevel(int level)
    {
        if(levelUnlocked[level] == 1)
        {
            return;
        } else
        {
            levelUnlocked[level] = 1;
            saveRecords();
            return;
        }
    }

    /**
     * Stores the score as two bytes, high first, and saves every record: 300 becomes 1 and 44, and
     * 245 becomes 0 and the byte 0xF5, which readShort reads back as 245.
     */
    public static void saveScore(int level, int score)
    {
        scoreRecord[level * 2 + 1] = (byte)(score & 0xff);
        scoreRecord[level * 2] = (byte)(score >> 8 & 0xff);
        saveRecords();
    }

    /**
     * Numbers above 9 are ignored, and the flag is not saved here.
     */
    public static void markUnlock(int level)
    {
        if(level > 9)
        {
            return;
        } else
        {
            unlockFlags[level] = 1;
            return;
        }
    }

    /**
     * File layout: a count byte (stored as the count plus one), then for each entry its frame
     * width and height, a flag byte, an animation count, that many animation lengths, the frame
     * numbers of each animation, the ticks of each of those frames, one unused byte, a
     * little-endian 2-byte image size and the image bytes. A final little-endian size and PNG make
     * up the sheet. Everything must fit in the 30000 byte buffer.
     */
    public void loadGlobalData()
    {
        try
        {
            byte rawData[] = new byte[30000];
            InputStream fis = getClass().getResourceAsStream("/res/global2.bin");
            // One read may return only part of the file, so reading goes on until it ends.
            int got = 0;
            int n;
            while((n = fis.read(rawData, got, rawData.length - got)) > 0)
                got += n;
            fis.close();
            int pos = 0;
            // The count byte holds entries plus one, so one is taken off; as a byte it allows at
            // most 126 entries.
            spriteCount = rawData[pos++];
            spriteCount--;
            animCounts = new byte[spriteCount];
            frameWidths = new char[spriteCount];
            frameHeights = new char[spriteCount];
            spriteFlags = new byte[spriteCount];
            animLengths = new byte[spriteCount][];
            animFrames = new byte[spriteCount][][];
            animTicks = new byte[spriteCount][][];
            frameStrips = new Image[spriteCount];
            for(byte i = 0; i < spriteCount; i++)
            {
                frameWidths[i] = (char)rawData[pos++];
                frameHeights[i] = (char)rawData[pos++];
                spriteFlags[i] = rawData[pos++];
                animCounts[i] = rawData[pos++];
                animLengths[i] = new byte[animCounts[i]];
                System.arraycopy(rawData, pos, animLengths[i], 0, animCounts[i]);
                // dataOffset walks past the length table, then the frame numbers of every
                // animation, then their ticks, in the same animation order.
                int dataOffset = pos + animCounts[i];
                animFrames[i] = new byte[animCounts[i]][];
                for(byte j = 0; j < animCounts[i]; j++)
                {
                    animFrames[i][j] = new byte[animLengths[i][j]];
                    System.arraycopy(rawData, dataOffset, animFrames[i][j], 0, animLengths[i][j]);
                    dataOffset += animLengths[i][j];
                }

                animTicks[i] = new byte[animCounts[i]][];
                for(byte j = 0; j < animCounts[i]; j++)
                {
                    animTicks[i][j] = new byte[animLengths[i][j]];
                    System.arraycopy(rawData, dataOffset, animTicks[i][j], 0, animLengths[i][j]);
                    dataOffset += animLengths[i][j];
                }

                // b0 is skipped; b1 and b2 are the low and high bytes of the image size, each
                // corrected for sign: bytes 0x34 and 0x02 give 0x234 = 564.
                byte b0 = rawData[dataOffset++];
                byte b1 = rawData[dataOffset++];
                int lowVal = b1 >= 0 ? b1 : 0x100 + b1;
                byte b2 = rawData[dataOffset++];
                int imgSize;
                if(b2 >= 0)
                    imgSize = lowVal + (b2 << 8);
                else
                    imgSize = lowVal + (0x100 + b2 << 8);
                byte imgBuf[] = new byte[imgSize];
                System.arraycopy(rawData, dataOffset, imgBuf, 0, imgSize);
                frameStrips[i] = Image.createImage(imgBuf, 0, imgSize);
                // The next entry starts right after this image.
                pos = dataOffset + imgSize;
            }

            // The trailing sheet image uses the same low-first size, read through readShort.
            short imgSize2 = readShort(rawData[pos + 1], rawData[pos]);
            pos += 2;
            byte sheetData[] = new byte[imgSize2];
            System.arraycopy(rawData, pos, sheetData, 0, imgSize2);
            sheetImage = Image.createImage(sheetData, 0, imgSize2);
            loadOk = true;
        }
        catch(Exception ex)
        {
            loadOk = false;
            System.out.println("init action error!");
            ex.printStackTrace();
        }
    }

    /**
     * Draws a titled panel centred on screen with one row per code in items, each an index into
     * labels; the row at index gets brackets while blinkOn. The pause menu uses it.
     */
    public void drawMenu(Graphics g, String title, int index, String labels[], byte items[])
    {
        g.setClip(0, 0, 176, 208);
        int maxW = 0;
        for(int i = 0; i < labels.length; i++)
        {
            int len = fontPlain.stringWidth(labels[i]);
            if(len > maxW)
                maxW = len;
        }

        // Width fits the widest label with brackets, or the title if wider, plus one corner
        // radius.
        int textW = maxW + fontPlain.stringWidth("<  >");
        if(textW < fontBold.stringWidth(title))
            textW = fontBold.stringWidth(title);
        int panelW = textW + cornerRadius;
        int titleH = fontBold.getHeight();
        int rowH = fontPlain.getHeight();
        int panelH = titleH + items.length * rowH + 3 + 8;
        int panelY = (208 - panelH) >> 1;
        int panelX = (176 - panelW) >> 1;
        drawPanel(g, panelX, panelY, panelW, panelH);
        g.setColor(204);
        g.drawLine(panelX, panelY + titleH + 2 + 2, panelX + panelW, panelY + titleH + 2 + 2);
        int textX = 88;
        g.setFont(fontBold);
        g.drawString(title, textX, panelY + 1 + 4, 16 | 0x1);
        g.setFont(fontPlain);
        int textY = panelY + 1 + 2 + titleH + 2 + 1 + 2 + 2;
        for(int i = 0; i < items.length; i++)
        {
            if(i == index && blinkOn)
                g.drawString("< " + labels[items[i]] + " >", textX, textY, 16 | 0x1);
            else
                g.drawString(labels[items[i]], textX, textY, 16 | 0x1);
            textY += rowH;
        }

        // Toggles the blink every sixth call.
        if(blinkTick++ % 6 == 0)
            blinkOn = !blinkOn;
    }

    /**
     * Runs a pause-menu command: 0 resumes, 1 leaves to the main menu, 2 and 3 turn sound on and
     * off, 4 opens the quit prompt.
     */
    void handleCommand(byte cmd)
    {
        switch(cmd)
        {
        case 0: // '\0'
            paused = false;
            needsRedraw = true;
            pendingCall = true;
            break;

        case 1: // '\001'
            paused = false;
            // Leaving a real level turns on extraMode, so the main menu gains the entry that
            // reloads it; leaving the tutorial does not.
            if(!tutorial)
                extraMode = true;
            else
                extraMode = false;
            nextState = 2;
            resetLevel();
            pauseCursor = 0;
            break;

        case 2: // '\002'
            soundSettings[0] = 1;
            break;

        case 3: // '\003'
            soundSettings[0] = 0;
            break;

        case 4: // '\004'
            confirmQuit = true;
            break;
        }
    }

    /**
     * Updates every actor unless paused, then paints the game in layers: background, scenery,
     * pins, diagram dots, obstacles and ball in depth order, aimer, foreground scenery, bowler,
     * ball marker, blinking arrow, scoreboard and finally the quit prompt, pause menu or message
     * boxes. Section timings go into the drawTime fields.
     */
    public void drawFrame(Graphics g)
    {
        stampTime = currentTime();
        // refresh, set before each throw, restarts level 7's animation at phase 0 once.
        if(currentLevel == 7 && !tutorial && refresh)
        {
            animations[0].setAnim('\024', '\0');
            rollTicks = 0;
            refresh = false;
        }
        if(!paused)
        {
            playerBall.update();
            aimer.update();
            // The bowler stops updating once its phase 7 animation has finished.
            if(!bowler.sprite.finished || bowler.sprite.phase != 7)
                bowler.update();
            for(int i = 0; i < 10; i++)
                pins[i].update();

            for(int i = 0; i < obstacleCount; i++)
                obstacles[i].update();

            scoreboard.update();
            if(keyHeld)
                lastInputTime = System.currentTimeMillis();
            // When the idle animation (7) finishes, the bowler returns to lastState.
            if(bowler.sprite.finished && bowler.state == 7)
                setState(lastState);
            // Eight seconds without input while the bowler is in state 1 or 2 starts the idle
            // animation; level 7 never idles.
            if(System.currentTimeMillis() - lastInputTime > 8000L && currentLevel != 7 && (bowler.state == 1 || bowler.state == 2))
                setState((byte)7);
            // Level 7 advances its single animation only while ballRolling; other levels advance
            // all animCount animations.
            if(currentLevel == 7 && !tutorial)
            {
                if(ballRolling)
                    animations[0].advance(true);
            } else
            if(animations != null)
            {
                for(int i = 0; i < animCount; i++)
                    animations[i].advance(true);

            }
            updateAnimations();
        }
        updateTime = currentTime() - stampTime;
        frameStart = currentTime();
        stampTime = currentTime();
        g.setClip(0, 0, 176, 208);
        drawBackground(g);
        drawTimeA = currentTime() - stampTime;
        stampTime = currentTime();
        // Scenery behind the lane, at fixed positions per background type; level 1 adds a fifth
        // animation.
        if(levelType == 1)
        {
            if(currentLevel == 1)
                animations[4].draw(92, 121, 0, g);
            g.setClip(0, 0, 176, 208);
            animations[0].draw(88, 65, 0, g);
            g.setClip(0, 0, 176, 208);
            animations[1].draw(88, 65, 0, g);
            g.setClip(0, 0, 176, 208);
            animations[2].draw(84, 95, 0, g);
            g.setClip(0, 0, 176, 208);
            animations[3].draw(93, 95, 0, g);
        } else
        if(levelType == 2)
        {
            g.setClip(0, 0, 176, 208);
            animations[0].draw(28, 57, 0, g);
            g.setClip(0, 0, 176, 208);
            animations[1].draw(148, 57, 0, g);
        } else
        if(levelType == 3)
        {
            g.setClip(0, 0, 176, 208);
            animations[0].draw(88, 108, 0, g);
            g.setClip(0, 0, 176, 208);
            animations[1].draw(88, 108, 0, g);
            g.setClip(0, 0, 176, 208);
            animations[2].draw(88, 108, 0, g);
            g.setClip(0, 0, 176, 208);
            if(animations[3].visible)
                animations[3].draw(88, 118, 0, g);
            if(animations[4].visible)
                animations[4].draw(88, 118, 0, g);
        } else
        if(levelType == 4)
        {
            if(currentLevel == 9 && animations[2].visible)
                animations[2].draw(85, 112, 0, g);
            g.setClip(0, 0, 176, 208);
            animations[0].draw(35, 68, 0, g);
            g.setClip(0, 0, 176, 208);
            animations[1].draw(156, 79, 0, g);
        } else
        if(levelType == 5)
        {
            g.setClip(0, 0, 176, 208);
            animations[0].draw(88, 104, 0, g);
            g.setClip(0, 0, 176, 208);
            animations[1].draw(98, 96, 0, g);
        }
        drawTimeB = currentTime() - stampTime;
        stampTime = currentTime();
        g.setClip(0, 0, 176, 208);
        // While the ball is in play the active pins are drawn live, back to front; otherwise the
        // snapshot in backBuffer stands in for them at (62, 61).
        if(playerBall.playing)
        {
            for(int i = 9; i >= 0; i--)
            {
                if(!pins[i].hitBox.active)
                    continue;
                pins[i].hitBox.draw(g, 0, 0, 176, 208);
            }

        } else
        {
            g.drawImage(backBuffer, 62, 61, 0);
        }
        drawTimeC = currentTime() - stampTime;
        stampTime = currentTime();
        g.setClip(0, 0, 176, 208);
        // Pin diagram dots at each pin's fixed position from Pin.DIAGRAM_POSITIONS.
        for(int i = 9; i >= 0; i--)
            if(pins[i].hitBox.currentAnim != 0)
                drawDot(g, 0, 0, Pin.DIAGRAM_POSITIONS[i][0], Pin.DIAGRAM_POSITIONS[i][1]);

        drawTimeF = currentTime() - stampTime;
        // Obstacles are drawn over the ball unless the ball is further down the lane
        boolean obstaclesOnTop = true;
        if(currentLevel != 1 && currentLevel != 2 && currentLevel != 3 && currentLevel != 9 && !playerBall.marker.visible)
        {
            if(obstacleCount > 0 && obstacles[0].posY + obstacles[0].hitBox.width < playerBall.posY + playerBall.hitBox.height)
                obstaclesOnTop = false;
        } else
        {
            obstaclesOnTop = false;
        }
        stampTime = currentTime();
        g.setClip(0, 0, 176, 208);
        if(obstacleCount > 0 && !obstaclesOnTop)
        {
            for(int i = 0; i < obstacleCount; i++)
                if(obstacles[i].hitBox.active)
                    obstacles[i].hitBox.draw(g, 0, 0, 176, 208);

        }
        g.setClip(0, 0, 176, 208);
        // Ball's hit box sprite, then the ball itself unless the marker is showing, in which case
        // the ball is drawn later above the bowler.
        if(playerBall.hitBox.active)
            playerBall.hitBox.draw(g, 0, 0, 176, 208);
        if(!playerBall.marker.visible)
            playerBall.draw(g, 0, 0, 176, 208);
        g.setClip(0, 0, 176, 208);
        if(obstacleCount > 0 && obstaclesOnTop)
        {
            for(int i = 0; i < obstacleCount; i++)
                if(obstacles[i].hitBox.active)
                    obstacles[i].hitBox.draw(g, 0, 0, 176, 208);

        }
        drawTimeF += currentTime() - stampTime;
        stampTime = currentTime();
        g.setClip(0, 0, 176, 208);
        // In aim state 6 the aimer draws itself; otherwise only its sprite is drawn, when visible.
        if(aimer.state != 6)
        {
            if(aimer.sprite.visible)
                aimer.sprite.draw(aimer.sprite.posX, aimer.sprite.posY, 0, g);
        } else
        {
            aimer.draw(g, 0, 0, 176, 208);
        }
        drawTimeD = currentTime() - stampTime;
        stampTime = currentTime();
        // Type 2 has two animations drawn in front of the lane and ball.
        if(levelType != 1)
        {
            if(levelType == 2)
            {
                g.setClip(0, 0, 176, 208);
                animations[2].draw(56, 116, 0, g);
                g.setClip(0, 0, 176, 208);
                animations[3].draw(177, 181, 0, g);
            }
        }
        drawTimeB += currentTime() - stampTime;
        stampTime = currentTime();
        g.setClip(0, 0, 176, 208);
        if(bowler.sprite.visible)
            bowler.sprite.draw(bowler.sprite.posX, bowler.sprite.posY, 0, g);
        drawTimeE = currentTime() - stampTime;
        stampTime = currentTime();
        if(playerBall.marker.visible)
            playerBall.draw(g, 0, 0, 176, 208);
        drawTimeF += currentTime() - stampTime;
        stampTime = currentTime();
        g.setClip(0, 0, 176, 208);
        if(currentLevel == 7 && !tutorial)
            animations[0].draw(30, 205, 0, g);
        // The arrow blinks every sixth frame and is hidden while paused and on the intro, warning
        // and results screens.
        if(blinkTick++ % 6 == 0)
            blinkOn = !blinkOn;
        if(blinkOn && !paused && state != 106 && state != 103 && state != 126)
        {
            g.setColor(lineColor);
            g.setClip(0, 0, 176, 208);
            drawArrowDown(g, 161, 201, 2);
        }
        drawTimeF += currentTime() - stampTime;
        g.setClip(0, 0, 176, 208);
        // The scoreboard shows only while a roll is being scored.
        if(frameOver)
            scoreboard.paint(g, 0, 0, 176, 208);
        if(confirmQuit)
        {
            g.setClip(0, 0, 176, 208);
            g.setFont(fontPlain);
            g.setColor(255, 255, 198);
            drawList(g, 104, 16 | 0x1, Strings.exitPrompt);
            drawLeftLabel(g, "No");
            drawRightLabel(g, "Yes");
        } else
        if(paused)
        {
            pendingCall = false;
            // The sound row shows the command that flips the current setting.
            pauseItems[2] = soundSettings[0] != 1 ? (byte)2 : (byte)3;
            drawMenu(g, "Paused", pauseCursor, pauseStrings, pauseItems);
            g.setFont(fontPlain);
            drawRightLabel(g, "Select");
        } else
        {
            // During the tutorial throw, the hint for the current aim stage appears near the top;
            // stages 3 and 6 use hints 3 and 2.
            if(state == 101 && started)
            {
                byte aimState = aimer.state;
                g.setClip(0, 0, 176, 208);
                g.setFont(fontPlain);
                g.setColor(198, 198, 255);
                String infoText[] = null;
                switch(aimState)
                {
                case 1: // '\001'
                    infoText = tutorialHints[0];
                    break;

                case 2: // '\002'
                    infoText = tutorialHints[1];
                    break;

                case 3: // '\003'
                    infoText = tutorialHints[3];
                    break;

                case 6: // '\006'
                    infoText = tutorialHints[2];
                    break;
                }
                if(infoText != null)
                    drawList(g, 26, 16 | 0x1, infoText);
            }
            if(state == 103)
            {
                g.setClip(0, 0, 176, 208);
                g.setFont(fontPlain);
                g.setColor(255, 255, 198);
                drawList(g, 52, 16 | 0x1, infoLines);
            } else
            if(state == 126)
            {
                g.setClip(0, 0, 176, 208);
                g.setFont(fontPlain);
                g.setColor(255, 198, 198);
                drawList(g, 104, 16 | 0x1, Strings.bombWarning);
            } else
            if(state == 106)
                if(!tutorial)
                {
                    // Non-win results text at y 104; a win draws the disc in paint instead.
                    if(scoreboard.scores[9] < targetScores[currentLevel] || !qualified)
                    {
                        if(scoreboard.scores[9] < targetScores[currentLevel])
                        {
                            g.setColor(255, 255, 198);
                            g.setFont(fontPlain);
                            drawList(g, 104, 16 | 0x1, infoLines);
                            g.setFont(fontPlain);
                            drawLeftLabel(g, "Back");
                        } else
                        if(scoreboard.scores[9] > previousBest)
                        {
                            g.setColor(255, 255, 198);
                            g.setFont(fontPlain);
                            drawList(g, 104, 16 | 0x1, infoLines);
                            g.setFont(fontPlain);
                            drawLeftLabel(g, "Back");
                        } else
                        if(scoreboard.scores[9] >= targetScores[currentLevel])
                        {
                            g.setColor(255, 255, 198);
                            g.setFont(fontPlain);
                            drawList(g, 104, 16 | 0x1, infoLines);
                            g.setFont(fontPlain);
                            drawLeftLabel(g, "Back");
                        }
                    }
                } else
                {
                    // The tutorial ends with a fixed message in a translucent white rounded panel.
                    g.setColor(0xff0000ff);
                    g.setFont(fontLarge);
                    g.setClip(0, 0, 176, 208);
                    int panelW = g.getFont().stringWidth("Good Luck!") + 30;
                    int panelH = g.getFont().getHeight() + 20;
                    drawRoundedPanel(g, 88 - panelW / 2, 77, panelW, panelH, 8, 0xc0ffffff, 204);
                    g.drawString("Good Luck!", 88, 90, 16 | 0x1);
                    // Back to a small plain font for the label: face 64, style 0, size 8.
                    g.setFont(Font.getFont(64, 0, 8));
                    drawLeftLabel(g, "Back");
                }
        }
        frameTime = currentTime() - frameStart;
    }

    /**
     * sound.bin holds a count byte, then per clip a two-byte length (low byte first) and the clip
     * bytes; each clip becomes a Sound of type 1 with gain 96. Clip lengths must fit a short and
     * the whole file the 20000-byte buffer.
     */
    public void loadSounds()
    {
        byte splitBuf[] = new byte[2];
        try
        {
            byte rawAudio[] = new byte[20000];
            InputStream fis = getClass().getResourceAsStream("/res/sound.bin");
            // One read may return only part of the file, so reading goes on until it ends.
            int got = 0;
            int n;
            while((n = fis.read(rawAudio, got, rawAudio.length - got)) > 0)
                got += n;
            fis.close();
            int pos = 0;
            sounds = new Sound[rawAudio[pos++]];
            for(int i = 0; i < sounds.length; i++)
            {
                short clipSize = readShort(rawAudio[pos + 1], rawAudio[pos]);
                pos += 2;
                byte clipData[] = new byte[clipSize];
                System.arraycopy(rawAudio, pos, clipData, 0, clipSize);
                pos += clipSize;
                sounds[i] = new Sound(clipData, 1);
                sounds[i].setGain(96);
            }

            // musicStart is set 5 s in the past.
            musicStart = System.currentTimeMillis() - 5000L;
            loadOk = true;
        }
        catch(Exception ex)
        {
            loadOk = false;
            System.out.println("Error in loadMusic\n" + ex);
            ex.printStackTrace();
        }
    }

    /**
     * Sound index 3 is not restarted while it is still the most recent sound, so the repeated roll
     * sound does not stutter. Every other call stops all clips first, so only one plays at a time.
     * An index of -1 only silences, so a later roll sound starts again. Errors from the sound API
     * are swallowed.
     */
    public static void playSound(int idx, int repeat)
    {
        if(soundSettings[0] != 1)
            return;
        try
        {
            if(soundIndex == 3 && idx == 3)
                return;
            for(int i = 0; i < sounds.length; i++)
                sounds[i].stop();

            soundIndex = -1;
            if(idx >= 0 && idx < sounds.length)
            {
                soundIndex = idx;
                sounds[idx].play(repeat);
            }
        }
        catch(Exception e) { }
    }

    void drawList(Graphics g, int centerY, int anchor, String lines[])
    {
        Font fnt = g.getFont();
        int clr = g.getColor();
        int maxW = 0;
        for(int i = 0; i < lines.length; i++)
        {
            int w = fnt.stringWidth(lines[i]);
            if(w > maxW)
                maxW = w;
        }

        int boxW = maxW + 16;
        int rowH = fnt.getHeight();
        int boxH = lines.length * rowH + 5 + 5;
        int xPos = (176 - boxW) >> 1;
        int yPos = centerY - boxH / 2;
        if(yPos < 3)
            yPos = 3;
        drawRoundedPanel(g, xPos, yPos, boxW, boxH, 10, 0xe0000000 | clr & 0xffffff, 204);
        int textX;
        // With the HCENTER bit (1) in anchor the lines are centred on the screen, otherwise they
        // start 8 pixels inside the box; either way they are drawn in the border color 204 that
        // drawRoundedPanel leaves set.
        if((anchor & 1) != 0)
            textX = 176 >> 1;
        else
            textX = xPos + 8;
        int curY = yPos + 7;
        for(int i = 0; i < lines.length; i++)
        {
            g.drawString(lines[i], textX, curY, anchor);
            curY += rowH;
        }

        g.setColor(clr);
    }

    /**
     * Called when the canvas is hidden: stops the current clip and sets backgrounded, which makes
     * run pause any game and stop painting.
     */
    protected void hideNotify()
    {
        try
        {
            if(soundIndex >= 0 && sounds != null && sounds[soundIndex] != null)
                sounds[soundIndex].stop();
        }
        catch(Exception e) { }
        backgrounded = true;
    }

    /**
     * Resumes the last clip and restarts painting; a game paused while hidden stays paused until
     * the player resumes it.
     */
    protected void showNotify()
    {
        try
        {
            if(soundIndex >= 0 && sounds != null && sounds[soundIndex] != null)
                sounds[soundIndex].resume();
        }
        catch(Exception e) { }
        backgrounded = false;
        resumed = true;
    }

    void drawBackground(Graphics g)
    {
        g.drawImage(levelBackground, 0, 0, 0);
    }

    /**
     * Only scheme 1 changes keys: '*' becomes fire (53), '2' left (52) and '9' right (54), while
     * the other listed digits and '#' become '*' (42), which no handler's switch treats as a
     * command. Other schemes pass codes through.
     */
    int remapKey(int kc)
    {
        if(platformId == 1)
            switch(kc)
            {
            case 35: // '#'
            case 48: // '0'
            case 49: // '1'
            case 51: // '3'
            case 52: // '4'
            case 53: // '5'
            case 54: // '6'
            case 55: // '7'
            case 56: // '8'
                kc = 42;
                break;

            case 42: // '*'
                kc = 53;
                break;

            case 50: // '2'
                kc = 52;
                break;

            case 57: // '9'
                kc = 54;
                break;
            }
        return kc;
    }

    /**
     * Fallback loader for the menu background from main.bin: one skipped byte, a two-byte size
     * (low byte first) and the image bytes. It returns at once when the image is already loaded.
     */
    public void loadMainImage()
    {
        if(mainImage != null)
            return;
        try
        {
            byte sizeHdr[] = new byte[2];
            DataInputStream fis = new DataInputStream(getClass().getResourceAsStream("/res/main.bin"));
            fis.read();
            fis.readFully(sizeHdr);
            short imgSize = readShort(sizeHdr[1], sizeHdr[0]);
            byte imgData[] = new byte[imgSize];
            fis.readFully(imgData);
            mainImage = Image.createImage(imgData, 0, imgSize);
            fis.close();
            loadOk = true;
        }
        catch(Exception ex)
        {
            loadOk = false;
            System.out.println("load preview!");
            ex.printStackTrace();
        }
    }

    /**
     * Changes the bowler's aim state while remembering the state to return to from idle (7). While
     * idling, the change is recorded, and until the animation finishes the input time is pushed
     * back 500 s so the idle check fires again straight away.
     */
    void setState(byte newState)
    {
        if(bowler.state != 7)
        {
            if(newState == 7)
                lastState = bowler.state;
            else
                lastState = newState;
            if(newState != bowler.state)
            {
                bowler.requestState(newState);
                lastInputTime = System.currentTimeMillis();
            }
        } else
        {
            lastState = newState;
            if(bowler.sprite.finished)
            {
                bowler.requestState(newState);
                lastInputTime = System.currentTimeMillis();
            } else
            {
                lastInputTime -= 500000L;
            }
        }
    }

    /**
     * Every state change goes through here, keeping the previous code in prevStateCopy.
     */
    void changeState(byte newState)
    {
        prevStateCopy = state;
        state = newState;
    }

    /**
     * Picks the next scenery animations as each finishes. Level 7 outside the tutorial cycles its
     * own animation and can force the throw; type 1 drives two figures and two followers with
     * random choices, and types 2, 3 and 4 pick new phases or visibility by chance.
     */
    void updateAnimations()
    {
        if(currentLevel == 7 && !tutorial)
        {
            // When a turn ends, level 7's animation switches to phase 2 and keeps advancing.
            if(scoreboard.turnOver)
            {
                if(animations[0].phase != 2)
                    animations[0].setAnim('\024', '\002');
                ballRolling = true;
            } else
            if(animations[0].finished)
                switch(animations[0].phase)
                {
                // End of phase 0 moves to phase 1; if the ball is not yet in play and the player
                // is still aiming in 114, the throw is forced: bowler state 5, aimer to stage 4
                // and state 116. The ball then gets state 7 with sound 8.
                case 0: // '\0'
                    animations[0].setAnim('\024', '\001');
                    if(!playerBall.playing)
                    {
                        if(state == 114)
                        {
                            setState((byte)5);
                            aimer.sprite.visible = false;
                            aimer.requestState((byte)4);
                            changeState((byte)116);
                        }
                        playerBall.requestState((byte)7);
                        playSound(8, 1);
                    }
                    break;

                // After phase 1 the cycle restarts at phase 0 but stops advancing until
                // ballRolling is set again.
                case 1: // '\001'
                    animations[0].setAnim('\024', '\0');
                    ballRolling = false;
                    break;

                case 2: // '\002'
                    animations[0].setAnim('\024', '\0');
                    break;
                }
            return;
        }
        if(levelType == 1)
        {
            // A turn-over switches each of the four type-1 animations to phase 3 once its current
            // one finishes, and restarts the 3000 ms timer.
            if(scoreboard.turnOver)
            {
                if(animations[0].finished && animations[0].phase != 3)
                {
                    animations[0].setAnim('\r', '\003');
                    lastSoundTime = System.currentTimeMillis();
                }
                if(animations[1].finished && animations[1].phase != 3)
                {
                    animations[1].setAnim('\017', '\003');
                    lastSoundTime = System.currentTimeMillis();
                }
                if(animations[2].finished && animations[2].phase != 3)
                {
                    animations[2].setAnim('\t', '\003');
                    lastSoundTime = System.currentTimeMillis();
                }
                if(animations[3].finished && animations[3].phase != 3)
                {
                    animations[3].setAnim('\020', '\003');
                    lastSoundTime = System.currentTimeMillis();
                }
            } else
            if(System.currentTimeMillis() - lastSoundTime > 3000L)
                if(animations[0].phase == 3 && animations[1].phase == 3)
                {
                    // Reached only 3000 ms after the last change with no turn-over and both first
                    // animations in phase 3: once both have finished, one of them restarts at
                    // phase 0, chosen evenly by randomInt(1000) < 500.
                    if(animations[0].finished && animations[1].finished)
                    {
                        if(randomInt(1000) < 500)
                        {
                            animations[0].setAnim('\r', '\0');
                            animations[0].advance(true);
                        } else
                        {
                            animations[1].setAnim('\017', '\0');
                            animations[1].advance(true);
                        }
                    } else
                    if(animations[0].finished)
                    {
                        animations[0].setAnim('\r', '\0');
                        animations[0].advance(true);
                    } else
                    if(animations[1].finished)
                    {
                        animations[1].setAnim('\017', '\0');
                        animations[1].advance(true);
                    }
                } else
                if(animations[0].phase == 3)
                {
                    if(animations[0].finished)
                    {
                        if(animations[1].phase == 0)
                        {
                            if(randomInt(1000) < 500)
                            {
                                animations[0].setAnim('\r', '\001');
                                animations[0].advance(true);
                            } else
                            {
                                animations[0].setAnim('\r', '\002');
                                animations[0].advance(true);
                            }
                        } else
                        {
                            animations[0].setAnim('\r', '\0');
                            animations[0].advance(true);
                        }
                    } else
                    if(animations[1].finished)
                        if(randomInt(1000) < 500)
                        {
                            animations[1].setAnim('\017', '\001');
                            animations[1].advance(true);
                        } else
                        {
                            animations[1].setAnim('\017', '\002');
                            animations[1].advance(true);
                        }
                } else
                if(animations[1].phase == 3)
                {
                    if(animations[1].finished)
                    {
                        if(animations[0].phase == 0)
                        {
                            if(randomInt(1000) < 500)
                            {
                                animations[1].setAnim('\017', '\001');
                                animations[1].advance(true);
                            } else
                            {
                                animations[1].setAnim('\017', '\002');
                                animations[1].advance(true);
                            }
                        } else
                        {
                            animations[1].setAnim('\017', '\0');
                            animations[1].advance(true);
                        }
                    } else
                    if(animations[0].finished)
                        if(randomInt(1000) < 500)
                        {
                            animations[0].setAnim('\r', '\001');
                            animations[0].advance(true);
                        } else
                        {
                            animations[0].setAnim('\r', '\002');
                            animations[0].advance(true);
                        }
                } else
                if(animations[0].finished && animations[0].phase != 0)
                {
                    lastSoundTime = System.currentTimeMillis();
                    // From a non-zero phase, 60 percent of draws start phase 0 on animation 0 and
                    // pair it with phase 1 (values below 500) or 2 (500 to 599) on animation 1;
                    // otherwise nothing changes this frame.
                    int val = randomInt(1000);
                    if(val < 600)
                    {
                        animations[0].setAnim('\r', '\0');
                        animations[0].advance(true);
                        if(val < 500)
                        {
                            animations[1].setAnim('\017', '\001');
                            animations[1].advance(true);
                        } else
                        {
                            animations[1].setAnim('\017', '\002');
                            animations[1].advance(true);
                        }
                    }
                } else
                if(animations[1].finished && animations[1].phase != 0)
                {
                    lastSoundTime = System.currentTimeMillis();
                    if(randomInt(1000) < 600)
                    {
                        animations[1].setAnim('\017', '\0');
                        animations[1].advance(true);
                        if(randomInt(1000) < 500)
                        {
                            animations[0].setAnim('\r', '\001');
                            animations[0].advance(true);
                        } else
                        {
                            animations[0].setAnim('\r', '\002');
                            animations[0].advance(true);
                        }
                    }
                }
            // Animations 2 and 3 follow 0 and 1: while their partner is in phase 0 they pick phase
            // 1 at 50 percent or phase 2 at 10 percent and keep the old one otherwise; else they
            // take phase 0.
            if(animations[2].finished)
                if(animations[0].phase == 0)
                {
                    int val = randomInt(1000);
                    if(val < 600)
                        if(val < 500)
                            animations[2].setAnim('\t', '\001');
                        else
                            animations[2].setAnim('\t', '\002');
                } else
                {
                    animations[2].setAnim('\t', '\0');
                }
            if(animations[3].finished)
                if(animations[1].phase == 0)
                {
                    int val = randomInt(1000);
                    if(val < 600)
                        if(val < 500)
                            animations[3].setAnim('\020', '\001');
                        else
                            animations[3].setAnim('\020', '\002');
                } else
                {
                    animations[3].setAnim('\020', '\0');
                }
        } else
        if(levelType == 2)
        {
            // Type 2 picks phases by chance, 80/20 and 60/40, and on a turn-over takes its
            // turn-over phase.
            if(animations[2].finished)
            {
                if(scoreboard.turnOver)
                    animations[2].setAnim('\004', '\002');
                else
                if(randomInt(1000) < 800)
                    animations[2].setAnim('\004', '\0');
                else
                    animations[2].setAnim('\004', '\001');
            }
            if(animations[3].finished)
            {
                if(scoreboard.turnOver)
                    animations[3].setAnim('\005', '\001');
                else
                if(randomInt(1000) < 600)
                    animations[3].setAnim('\005', '\0');
                else
                    animations[3].setAnim('\005', '\001');
            }
        } else
        if(levelType == 3)
        {
            // Type 3 flickers two overlays: a visible one stays visible 80 percent of the time at
            // each end of its cycle, and a hidden one appears with chance 39 or 20 in 1000.
            if(animations[3].finished)
            {
                int val = randomInt(1000);
                if(animations[3].visible)
                {
                    if(val < 800)
                        animations[3].visible = true;
                    else
                        animations[3].visible = false;
                } else
                if(val < 39)
                    animations[3].visible = true;
                else
                    animations[3].visible = false;
            }
            if(animations[4].finished)
            {
                int val = randomInt(1000);
                if(animations[4].visible)
                {
                    if(val < 800)
                        animations[4].visible = true;
                    else
                        animations[4].visible = false;
                } else
                if(val < 20)
                    animations[4].visible = true;
                else
                    animations[4].visible = false;
            }
        } else
        if(levelType == 4)
        {
            // On level 9 animation 2 shows only while obstacle 0's hit box is active, and
            // animation 0 picks one of four phases evenly.
            if(currentLevel == 9)
            {
                animations[2].visible = obstacles[0].hitBox.active;
                if(animations[0].finished)
                {
                    int val = randomInt(1000);
                    if(val < 250)
                        animations[0].setAnim('\027', '\0');
                    else
                    if(val < 500)
                        animations[0].setAnim('\027', '\001');
                    else
                    if(val < 750)
                        animations[0].setAnim('\027', '\002');
                    else
                    if(val < 1000)
                        animations[0].setAnim('\027', '\003');
                }
            } else
            if(animations[0].finished)
            {
                int val = randomInt(1000);
                if(val < 600)
                    animations[0].setAnim('\007', '\001');
                else
                    animations[0].setAnim('\007', '\0');
            }
            if(animations[1].finished)
            {
                int val = randomInt(1000);
                if(val < 600)
                    animations[1].setAnim('\b', '\0');
                else
                    animations[1].setAnim('\b', '\001');
            }
        }
    }

    /**
     * Fallback loader for the shared screen background; a loading stage normally sets it first.
     */
    void loadHighscoresImage()
    {
        if(highscoresImage != null)
            return;
        try
        {
            highscoresImage = Image.createImage("/res/Highscores.PNG");
        }
        catch(Exception ex)
        {
            System.out.println("High-scores-bg load erro.r");
        }
    }

    // Renders a circle into a scratch image and turns it into an ARGB corner mask
    void prepareCorner()
    {
        try
        {
            // The scratch image is 2r + 1 pixels square, 31 for r = 15.
            Image frame = Image.createImage((cornerRadius + cornerRadius) + 1, (cornerRadius + cornerRadius) + 1);
            Graphics fg = frame.getGraphics();
            fg.setColor(0xff0000);
            fg.fillRect(0, 0, (cornerRadius + cornerRadius) + 2, (cornerRadius + cornerRadius) + 2);
            fg.setColor(65280);
            fg.fillArc(1, 1, (cornerRadius + cornerRadius) - 1, (cornerRadius + cornerRadius) - 1, 0, 360);
            fg.setColor(255);
            fg.drawArc(0, 0, cornerRadius + cornerRadius, cornerRadius + cornerRadius, 0, 360);
            cornerPixels = new int[(cornerRadius + cornerRadius + 1) * (cornerRadius + cornerRadius + 1)];
            DirectGraphics dg2 = DirectUtils.getDirectGraphics(fg);
            // Format 8888 reads the pixels as ARGB ints.
            dg2.getPixels(cornerPixels, 0, cornerRadius + cornerRadius + 1, 0, 0, cornerRadius + cornerRadius + 1, cornerRadius + cornerRadius + 1, 8888);
            // The red fill, green disk and blue outline mark three classes: outside becomes
            // 0x00ffffff (alpha 0, transparent), inside translucent white at alpha 0xd0 like the
            // panel body, and the rim opaque blue 0xcc.
            for(int i = 0; i < cornerPixels.length; i++)
            {
                if((cornerPixels[i] & 0xff0000) != 0)
                {
                    cornerPixels[i] = 0xffffff;
                    continue;
                }
                if((cornerPixels[i] & 0xff00) != 0)
                {
                    cornerPixels[i] = 0xd0ffffff;
                    continue;
                }
                if((cornerPixels[i] & 0xff) != 0)
                    cornerPixels[i] = 0xff0000cc;
            }

            loadOk = true;
        }
        catch(Exception e)
        {
            System.out.println("prepareCornerImage error !");
            e.printStackTrace();
            loadOk = false;
        }
    }

    /**
     * Draws a translucent white panel with rounded corners: three polygons fill the top band,
     * middle and bottom band, and each corner is a quarter of the corner mask. Without the mask it
     * draws a plain translucent rectangle.
     */
    void drawPanel(Graphics g, int x, int y, int w, int h)
    {
        g.setClip(0, 0, 176, 208);
        if(cornerPixels == null)
        {
            DirectUtils.getDirectGraphics(g).fillPolygon(new int[] {
                x, x + w, x + w, x
            }, 0, new int[] {
                y, y, y + h, y + h
            }, 0, 4, 0xd0ffffff);
        } else
        {
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            int x1 = x + cornerRadius;
            int x2 = (x + w) - cornerRadius;
            int y1 = y + cornerRadius;
            int y2 = (y + h) - cornerRadius;
            dg.fillPolygon(new int[] {
                x1, x2, x2, x2 - 1, x1
            }, 0, new int[] {
                y, y, y1, y1 - 1, y1 - 1
            }, 0, 5, 0xd0ffffff);
            dg.fillPolygon(new int[] {
                x, x + w, x + w, (x + w) - 1, x
            }, 0, new int[] {
                y1, y1, y2 + 1, y2, y2
            }, 0, 5, 0xd0ffffff);
            dg.fillPolygon(new int[] {
                x1, x2, x2, x2 - 1, x1
            }, 0, new int[] {
                y2 + 1, y2 + 1, y + h + 1, y + h, y + h
            }, 0, 5, 0xd0ffffff);
            // Quarter offsets into the mask, which is 2r + 1 wide: top-left at 0, top-right at r +
            // 1, bottom-right at half + 1 + 2r + 1 and bottom-left at half + r + 1. For r = 15 the
            // mask is 31 wide with 961 entries, so the bottom quarters start at 512 (row 16,
            // column 16) and 496 (row 16, column 0).
            dg.drawPixels(cornerPixels, true, 0, cornerRadius + cornerRadius + 1, x, y, cornerRadius, cornerRadius, 0, 8888);
            dg.drawPixels(cornerPixels, true, cornerRadius + 1, cornerRadius + cornerRadius + 1, x2 + 1, y, cornerRadius, cornerRadius, 0, 8888);
            dg.drawPixels(cornerPixels, true, cornerPixels.length / 2 + 1 + cornerRadius + cornerRadius + 1, cornerRadius + cornerRadius + 1, x2 + 1, y2 + 1, cornerRadius, cornerRadius, 0, 8888);
            dg.drawPixels(cornerPixels, true, cornerPixels.length / 2 + cornerRadius + 1, cornerRadius + cornerRadius + 1, x, y2 + 1, cornerRadius, cornerRadius, 0, 8888);
            // Border lines in blue 204 along the four straight edges.
            g.setColor(204);
            g.drawLine(x1, y, x2, y);
            g.drawLine(x1, y + h, x2, y + h);
            g.drawLine(x, y1, x, y2);
            g.drawLine(x + w, y1, x + w, y2);
        }
    }

    /**
     * Soft-key label at the lower left: a translucent box as wide as the text plus 2 and r high,
     * closed on the right by the mask's top-right quarter, with the text at x 3 on the bottom
     * edge.
     */
    void drawLeftLabel(Graphics g, String text)
    {
        g.setClip(0, 0, 176, 208);
        Font fnt = g.getFont();
        int x1 = 0;
        int x2 = x1 + fnt.stringWidth(text) + 2;
        int y2 = 207;
        int y1 = y2 - cornerRadius;
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.fillPolygon(new int[] {
            x1, x2, x2, x1
        }, 0, new int[] {
            y1, y1, y2, y2
        }, 0, 4, 0xd0ffffff);
        dg.drawPixels(cornerPixels, true, cornerRadius + 1, cornerRadius + cornerRadius + 1, x2 + 1, y1, cornerRadius, cornerRadius, 0, 8888);
        g.setColor(204);
        g.drawLine(x1, y1, x2, y1);
        g.drawLine(x1, y2, x2 + cornerRadius, y2);
        g.drawLine(x1, y1, x1, y2);
        g.drawString(text, 3, 207, 4 | 0x20);
    }

    /**
     * Mirror of drawLeftLabel at the lower right, using the top-left quarter and right-aligned
     * text at x 172.
     */
    void drawRightLabel(Graphics g, String text)
    {
        g.setClip(0, 0, 176, 208);
        Font fnt = g.getFont();
        int x2 = 175;
        int x1 = x2 - fnt.stringWidth(text) - 2;
        int y2 = 207;
        int y1 = y2 - cornerRadius;
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.fillPolygon(new int[] {
            x2, x1, x1, x2
        }, 0, new int[] {
            y1, y1, y2, y2
        }, 0, 4, 0xd0ffffff);
        dg.drawPixels(cornerPixels, true, 0, cornerRadius + cornerRadius + 1, x1 - cornerRadius, y1, cornerRadius, cornerRadius, 0, 8888);
        g.setColor(204);
        g.drawLine(x2, y1, x1, y1);
        g.drawLine(x2, y2, x1 - cornerRadius, y2);
        g.drawLine(x2, y1, x2, y2);
        g.drawString(text, 172, 207, 8 | 0x20);
    }

    /**
     * Builds the disk mask for drawRoundedPanel with fill clr; returns at once when radius and
     * color match the last call, and creates a new image and array only when the radius changes.
     */
    void prepareDisk(int r, int clr)
    {
        try
        {
            if(cornerSize == r && cornerColor == clr)
                return;
            int d = r + r + 1;
            if(cornerSize != r)
            {
                cornerImage = Image.createImage(d, d);
                diskPixels = new int[d * d];
                cornerSize = r;
            }
            Graphics g = cornerImage.getGraphics();
            g.setColor(0xff0000);
            g.fillRect(0, 0, d, d);
            g.setColor(65280);
            g.fillArc(1, 1, d - 2, d - 2, 0, 360);
            g.setColor(255);
            g.drawArc(0, 0, d - 1, d - 1, 0, 360);
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            dg.getPixels(diskPixels, 0, d, 0, 0, d, d, 8888);
            // Same three-way pixel mapping as prepareCorner, with clr as the inside color.
            for(int i = 0; i < diskPixels.length; i++)
                if((diskPixels[i] & 0xff0000) != 0)
                    diskPixels[i] = 0xffffff;
                else
                if((diskPixels[i] & 0xff00) != 0)
                    diskPixels[i] = clr;
                else
                if((diskPixels[i] & 0xff) != 0)
                    diskPixels[i] = 0xff0000cc;

        }
        catch(Exception e)
        {
            System.out.println("Error in createDisk");
            e.printStackTrace();
        }
    }

    /**
     * Same layout as drawPanel but with radius r, fill clr and border color border, using the mask
     * from prepareDisk.
     */
    void drawRoundedPanel(Graphics g, int x, int y, int w, int h, int r, int clr, int border)
    {
        g.setClip(0, 0, 176, 208);
        prepareDisk(r, clr);
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int x1 = x + r;
        int x2 = (x + w) - r;
        int y1 = y + r;
        int y2 = (y + h) - r;
        dg.fillPolygon(new int[] {
            x1, x2, x2, x2 - 1, x1
        }, 0, new int[] {
            y, y, y1, y1 - 1, y1 - 1
        }, 0, 5, clr);
        dg.fillPolygon(new int[] {
            x, x + w, x + w, (x + w) - 1, x
        }, 0, new int[] {
            y1, y1, y2 + 1, y2, y2
        }, 0, 5, clr);
        dg.fillPolygon(new int[] {
            x1, x2, x2, x2 - 1, x1
        }, 0, new int[] {
            y2 + 1, y2 + 1, y + h + 1, y + h, y + h
        }, 0, 5, clr);
        dg.drawPixels(diskPixels, true, 0, r + r + 1, x, y, r, r, 0, 8888);
        dg.drawPixels(diskPixels, true, r + 1, r + r + 1, x2 + 1, y, r, r, 0, 8888);
        dg.drawPixels(diskPixels, true, diskPixels.length / 2 + 1 + r + r + 1, r + r + 1, x2 + 1, y2 + 1, r, r, 0, 8888);
        dg.drawPixels(diskPixels, true, diskPixels.length / 2 + r + 1, r + r + 1, x, y2 + 1, r, r, 0, 8888);
        g.setColor(border);
        g.drawLine(x1, y, x2, y);
        g.drawLine(x1, y + h, x2, y + h);
        g.drawLine(x, y1, x, y2);
        g.drawLine(x + w, y1, x + w, y2);
    }

    /**
     * Puts the number in place of the first '*' of each line: "Score: *" with 245 gives "Score:
     * 245".
     */
    static String[] formatLines(String lines[], int num)
    {
        return replaceStars(lines, '*', String.valueOf(num));
    }

    /**
     * Returns a new array in which each line has only its first occurrence of from replaced; lines
     * without it are reused unchanged.
     */
    static String[] replaceStars(String lines[], char from, String to)
    {
        String result[] = new String[lines.length];
        for(int i = 0; i < result.length; i++)
        {
            int idx = lines[i].indexOf(from);
            if(idx < 0)
            {
                result[i] = lines[i];
            } else
            {
                StringBuffer sb = new StringBuffer(lines[i]);
                sb.deleteCharAt(idx);
                sb.insert(idx, to);
                result[i] = sb.toString();
            }
        }

        return result;
    }

    /**
     * Builds infoLines for the intro (103) and the non-win results (106); the state must already
     * be set, since nothing is built in other states.
     */
    public void updateInfoLines()
    {
        if(state == 103)
        {
            int target;
            String lines[];
            // Once the next level is open, and for level 9 once its own target is beaten, the
            // intro shows the stored best; otherwise it shows the target, with a separate text for
            // level 9.
            if(!isLevelLocked(currentLevel + 1) && (currentLevel != 9 || readScore(9) >= targetScores[9]))
            {
                target = readScore(currentLevel);
                lines = Strings.highScoreHint;
            } else
            {
                target = targetScores[currentLevel];
                if(currentLevel == 9)
                    lines = Strings.winHint;
                else
                    lines = Strings.unlockHint;
            }
            infoLines = formatLines(lines, target);
        } else
        if(state != 126 && state == 106 && !tutorial && (scoreboard.scores[9] < targetScores[currentLevel] || !qualified))
        {
            // Below the target the text shows the score; otherwise a new best shows the score, and
            // any other case shows the previous best.
            if(scoreboard.scores[9] < targetScores[currentLevel])
                infoLines = formatLines(Strings.failHint, scoreboard.scores[9]);
            else
            if(scoreboard.scores[9] > previousBest)
                infoLines = formatLines(Strings.newRecordHint, scoreboard.scores[9]);
            else
            if(scoreboard.scores[9] >= targetScores[currentLevel])
                infoLines = formatLines(Strings.noRecordHint, previousBest);
        }
    }

    /**
     * Saves all records and enters 125, which ends the loop in run and releases resources; despite
     * its name it does not return to the menu.
     */
    void quitToMenu()
    {
        saveRecords();
        changeState((byte)125);
    }

    /**
     * Picks the control scheme from the microedition.platform property: two exact names give 0 and
     * 2, and any other name tries a zero-length vibration, where an IllegalStateException selects
     * 1. A missing property or any other outcome leaves 2.
     */
    public static void detectPlatform()
    {
        platformCode = 2;
        String plat = System.getProperty("microedition.platform");
        if(plat != null)
            if(plat.equals("Nokia7650"))
                platformCode = 0;
            else
            if(plat.equals("NokiaN-Gage"))
                platformCode = 2;
            else
            try
            {
                DeviceControl.startVibra(0, 0L);
                platformCode = 2;
            }
            catch(IllegalStateException e)
            {
                platformCode = 1;
            }
            catch(Exception e)
            {
                platformCode = 2;
            }
        applyPlatform(platformCode);
    }

    /**
     * Fills the four hint texts for the scheme: in the first, '%', '#' and '*' become the left,
     * right and fire key names; the rest substitute only '*'. Only the first occurrence in each
     * line is replaced.
     */
    static void applyPlatform(int code)
    {
        platformId = code;
        tutorialHints[0] = replaceStars(Strings.tutorialLines1, '%', Strings.leftKeys[platformId]);
        tutorialHints[0] = replaceStars(tutorialHints[0], '#', Strings.rightKeys[platformId]);
        tutorialHints[0] = replaceStars(tutorialHints[0], '*', Strings.okKeys[platformId]);
        tutorialHints[1] = replaceStars(Strings.tutorialLines2, '*', Strings.okKeys[platformId]);
        tutorialHints[2] = replaceStars(Strings.tutorialLines3, '*', Strings.okKeys[platformId]);
        tutorialHints[3] = replaceStars(Strings.tutorialLines4, '*', Strings.okKeys[platformId]);
    }

    /**
     * Loads the splash image and fonts: face 64 is proportional, style 0 plain and 1 bold, and
     * sizes 8, 0 and 16 are small, medium and large, so fontPlain and fontBold are small while
     * fontSmall and fontSmallBold are medium.
     */
    public void loadFonts()
    {
        try
        {
            splashImage = Image.createImage("/res/gft.png");
            fontPlain = Font.getFont(64, 0, 8);
            fontBold = Font.getFont(64, 1, 8);
            fontSmall = Font.getFont(64, 0, 0);
            fontSmallBold = Font.getFont(64, 1, 0);
            fontLarge = Font.getFont(64, 1, 16);
        }
        catch(Exception ex)
        {
            System.out.println("game init1");
            ex.printStackTrace();
        }
    }

    /**
     * maps2.bin holds a count byte, then per background a two-byte length (low byte first) and an
     * image of the left half; each is drawn twice into a new 176 by 208 image.
     */
    public void loadBackgrounds()
    {
        try
        {
            DataInputStream fis = new DataInputStream(getClass().getResourceAsStream("/res/maps2.bin"));
            int mapNum = fis.read();
            // Allocated once; a later call reuses the array.
            if(levelBackgrounds == null)
                levelBackgrounds = new Image[mapNum];
            for(int i = 0; i < mapNum; i++)
            {
                fis.readFully(lengthBuffer);
                short bufSize = readShort(lengthBuffer[1], lengthBuffer[0]);
                fis.readFully(mapBuffer, 0, bufSize);
                Image tmp = Image.createImage(mapBuffer, 0, bufSize);
                levelBackgrounds[i] = Image.createImage(176, 208);
                Graphics g = levelBackgrounds[i].getGraphics();
                g.drawImage(tmp, 0, 0, 0);
                // The right half is the left half mirrored
                DirectUtils.getDirectGraphics(g).drawImage(tmp, 88, 0, 0, DirectGraphics.FLIP_HORIZONTAL);
                tmp = null;
            }

            fis.close();
            loadOk = true;
        }
        catch(Exception ex)
        {
            loadOk = false;
            System.out.println("error in load background images.");
            ex.printStackTrace();
        }
    }

    /**
     * Runs one loading stage per call, chosen by loadProgress: records and corner mask (10),
     * actors (12), sprite data (27), sounds (40), backgrounds (58), shared animations (77),
     * previews (85), the screen background (90), the title images (96) and actor setup (100); one
     * more call sets loaded. A failed stage leaves loadProgress where it was, so the next frame
     * retries it.
     */
    public void loadStep()
    {
        try
        {
            if(loadProgress < 10)
            {
                // loadRecords does not touch loadOk, so this stage depends on prepareCorner alone.
                loadRecords();
                loadOk = false;
                prepareCorner();
                if(loadOk)
                    loadProgress = 10;
            } else
            if(loadProgress < 12)
            {
                loadOk = false;
                loadActors();
                if(loadOk)
                    loadProgress = 12;
            } else
            if(loadProgress < 27)
            {
                loadOk = false;
                loadGlobalData();
                if(loadOk)
                    loadProgress = 27;
            } else
            if(loadProgress < 40)
            {
                loadOk = false;
                loadSounds();
                if(loadOk)
                    loadProgress = 40;
            } else
            if(loadProgress < 58)
            {
                loadOk = false;
                loadBackgrounds();
                if(loadOk)
                    loadProgress = 58;
            } else
            if(loadProgress < 77)
            {
                loadOk = false;
                AnimDisplay.loadAll();
                if(loadOk)
                    loadProgress = 77;
            } else
            if(loadProgress < 85)
            {
                loadOk = false;
                loadPreviews();
                if(loadOk)
                    loadProgress = 85;
            } else
            if(loadProgress < 90)
            {
                loadOk = false;
                highscoresImage = Image.createImage("/res/Highscores.png");
                loadOk = true;
                if(loadOk)
                    loadProgress = 90;
            } else
            if(loadProgress < 96)
            {
                loadOk = false;
                mainImage = Image.createImage("/res/splash.png");
                copyrightImage = Image.createImage("/res/copyright.png");
                loadOk = true;
                if(loadOk)
                    loadProgress = 96;
            } else
            if(loadProgress < 100)
            {
                loadOk = false;
                // Numbers pin 10 down to pin 1, so each pin reads its own row of the Pin tables.
                for(int i = 10; i > 0; i--)
                    pins[i - 1].reset((byte)i);

                loadOk = false;
                // backBuffer must exist before any level starts, since states 111 and 123 and
                // startRound draw into it.
                backBuffer = Image.createImage(52, 36);
                disc = new Animation();
                loadOk = false;
                aimer.initMarker();
                playerBall.initSprites();
                bowler.createSprite();
                scoreboard.initialize();
                // All ten frame boxes start hidden.
                for(int i = 0; i < 10; i++)
                    scoreboard.frameBoxes[i].active = false;

                loadOk = true;
                if(loadOk)
                    loadProgress = 100;
            } else
            {
                loaded = true;
            }
        }
        catch(Exception ex)
        {
            // An exception leaves loadProgress unchanged, so the same stage runs again on the next
            // frame.
            System.out.println("load data error");
        }
    }
}
