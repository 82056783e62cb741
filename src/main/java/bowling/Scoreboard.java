/*
 * Keeps a ten-pin score sheet and draws it as falling frame boxes. recordRoll stores each ball
 * with a display mark, may start a banner animation, and has recalculateScores fill the running
 * totals. paint draws either the banner or five boxes with their marks and totals. updateState
 * asks for state 3 (boxes drop in) after state 1's banner wait, then state 2, then state 0, which
 * hides the boxes. Call initialize and then reset before the first recordRoll.
 */
package bowling;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

class Scoreboard
  extends Actor
{
  // -1 = not rolled yet, -2 = strike (first rolls), -3 = spare (second rolls)
  public int[] firstRolls;
  public int[] secondRolls;
  public int[] scores;
  /**
   * Holds one display character per ball: ' ' for none, '0' plus the count, '-' for zero, '/' or
   * 'X'.
   */
  private char[] firstMarks;
  private char[] secondMarks;
  private String buffer;
  public Sprite[] frameBoxes;
  public boolean visible;
  public int currentFrame;
  public boolean roundDone;
  int frameWidth;
  int frameHeight;
  int halfWidth;
  int markHeight;
  int digitWidth;
  int digitHeight;
  final short startY = -50;
  boolean turnOver;
  private int timer = 0;
  
  public Scoreboard()
  {
    state = 0;
    nextState = 0;
    
    offsetX = 0;
    offsetY = 16;
    posX = 88;
    posY = 104;
  }
  
  public void initialize()
  {
    sprite = new Animation((char)3, (char)0);
    hitBox = null;
    
    // With these sizes halfWidth is 18 and markHeight is 14 (44 / 3 in integer division). paint
    // uses the three 14-pixel rows for the frame number, the marks and the running total.
    frameWidth = 36;
    frameHeight = 44;
    halfWidth = (frameWidth / 2);
    markHeight = (frameHeight / 3);
    
    digitWidth = 5;
    digitHeight = 7;
    
    // Twelve slots: frames 0 to 9, plus slots 10 and 11, which paint reads for the tenth frame's
    // later marks.
    firstRolls = new int[12];
    secondRolls = new int[12];
    scores = new int[12];
    frameBoxes = new Sprite[10];
    
    firstMarks = new char[12];
    secondMarks = new char[12];
    
    for (int i = 0; i < 10; i++)
    {
      frameBoxes[i] = new Sprite();
      frameBoxes[i].active = false;
      frameBoxes[i].advanceFrame();
    }
    
    buffer = new String();
  }
  
  public void reset()
  {
    for (int i = 0; i < 12; i++)
    {
      firstRolls[i] = -1;
      secondRolls[i] = -1;
      scores[i] = -1;
      
      firstMarks[i] = ' ';
      secondMarks[i] = ' ';
    }
    roundDone = false;
  }
  
  public void setFrame(int frame, boolean show)
  {
    currentFrame = frame;
    visible = show;
  }
  
  /**
   * Rebuilds running totals from two frames before throwIndex up to it, because a strike can wait
   * on balls from the next two frames. A frame still short of its bonus balls keeps -1 and is
   * tried again on a later call. Example: strike, strike, then 7 in frame 3. The call for index 2
   * stores 10 + 10 + 7 = 27 in scores[0]. Frame 1 can't be stored without frame 3's second ball,
   * and the loop stops at frame 2.
   */
  private void recalculateScores(int throwIndex)
  {
    try
    {
      int startFrame = throwIndex - 2;
      int baseScore;
      if (startFrame < 0) {
        startFrame = 0;
      }
      if (startFrame == 0) {
        baseScore = 0;
      } else {
        baseScore = scores[(startFrame - 1)];
      }
      for (int f = startFrame; f <= throwIndex; f++) {
        if (scores[f] != -1)
        {
          // A settled frame resets the running value to its stored total, so frames scored earlier
          // are never added twice.
          baseScore = scores[f];
        }
        else
        {
          // Strikes leave secondRolls at -1, so they are excluded here. An open frame without its
          // second ball blocks every later total.
          if ((firstRolls[f] != -2) && (secondRolls[f] == -1)) {
            break;
          }
          // A strike scores 10 plus the next two balls. When the next frame is also a strike, the
          // second bonus ball is the first ball of the frame after it.
          if (firstRolls[f] == -2)
          {
            baseScore += 10;
            if (f + 1 <= throwIndex)
            {
              if (firstRolls[(f + 1)] == -2)
              {
                baseScore += 10;
                if (f + 2 <= throwIndex)
                {
                  if (firstRolls[(f + 2)] == -2) {
                    baseScore += 10;
                  } else {
                    baseScore += firstRolls[(f + 2)];
                  }
                  scores[f] = baseScore;
                }
              }
              else if (secondRolls[(f + 1)] == -3)
              {
                baseScore += 10;
                scores[f] = baseScore;
              }
              else if (secondRolls[(f + 1)] != -1)
              {
                baseScore += firstRolls[(f + 1)] + secondRolls[(f + 1)];
                scores[f] = baseScore;
              }
            }
          }
          else if (secondRolls[f] == -3)
          {
            // A spare scores 10 plus the next first ball, with a strike there counting as 10. For
            // example, 6 and 4 followed by 5 adds 15.
            baseScore += 10;
            if (f + 1 <= throwIndex)
            {
              if (firstRolls[(f + 1)] == -2) {
                baseScore += 10;
              } else {
                baseScore += firstRolls[(f + 1)];
              }
              scores[f] = baseScore;
            }
          }
          else
          {
            baseScore += firstRolls[f] + secondRolls[f];
            scores[f] = baseScore;
          }
        }
      }
      if (scores[9] != -1) {
        roundDone = true;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  public void recordRoll(int frameNum, boolean isPrimary, int pins)
  {
    frameNum--;
    if (isPrimary)
    {
      if (pins == 10)
      {
        firstRolls[frameNum] = -2;
        firstMarks[frameNum] = 'X';
        BowlingGame.playSound(2, 1);
        turnOver = true;
        
        // The banner sprite takes state 0 for a strike, 1 for a spare and 2 for a zero. Setting
        // visible makes paint show only the banner.
        sprite.setAnim((char)3, (char)0);
        sprite.visible = true;
      }
      else
      {
        firstRolls[frameNum] = pins;
        if (firstRolls[frameNum] == 0)
        {
          firstMarks[frameNum] = '-';
          
          BowlingGame.playSound(15, 1);
          
          sprite.setAnim((char)3, (char)2);
          sprite.visible = true;
        }
        else
        {
          firstMarks[frameNum] = ((char)(48 + pins));
        }
      }
    }
    else if (pins == 10)
    {
      secondRolls[frameNum] = -3;
      secondMarks[frameNum] = '/';
      BowlingGame.playSound(2, 1);
      turnOver = true;
      
      sprite.setAnim((char)3, (char)1);
      sprite.visible = true;
    }
    else
    {
      // On the second ball, pins is the frame's total so far, so the first ball is taken off.
      // First 6, then pins 9, stores 3 with mark '3'. A total of 10 is handled above as a spare.
      secondRolls[frameNum] = (pins - firstRolls[frameNum]);
      if (secondRolls[frameNum] == 0)
      {
        secondMarks[frameNum] = '-';
        BowlingGame.playSound(15, 1);
        
        sprite.setAnim((char)3, (char)2);
        sprite.visible = true;
      }
      else
      {
        secondMarks[frameNum] = ((char)(48 + secondRolls[frameNum]));
      }
    }
    recalculateScores(frameNum);
  }
  
  public void paint(Graphics g, int cx, int cy, int w, int h)
  {
    try
    {
      if (sprite.visible)
      {
        sprite.draw(sprite.posX, sprite.posY, 0, g);
        return;
      }
      int i = 0;
      
      int j = 0;
      // Picks five boxes: indices 0 to 4 up to frame 5, 5 to 9 from frame 10 on, and otherwise the
      // five before currentFrame. For example, currentFrame 7 shows indices 2 to 6.
      if (currentFrame <= 5)
      {
        i = 0;
        j = 5;
      }
      else if (currentFrame >= 10)
      {
        i = 5;
        j = 10;
      }
      else
      {
        i = currentFrame - 5;
        j = currentFrame;
      }
      DirectGraphics m = DirectUtils.getDirectGraphics(g);
      for (int p = i; p < j; p++) {
        if (frameBoxes[p].active) {
          drawFrameBox(g, p, m);
        }
      }
      g.setColor(0, 36, 170);
      g.setClip(0, 0, 176, 208);
      
      int scoreY = 0;
      
      g.setClip(0, 0, 176, 208);
      // Text goes only on frames already reached. With currentFrame 3, boxes 0 to 4 are drawn, but
      // only boxes 0 to 2 get numbers and marks.
      if (j > currentFrame) {
        j = currentFrame;
      }
      g.setFont(BowlingGame.fontPlain);
      for (int p = i; p < j; p++) {
        if (frameBoxes[p].active)
        {
          int drawX = frameBoxes[p].x - cx;
          int drawY = frameBoxes[p].y - cy + 1;
          if (p + 1 < 10) {
            drawDigitSprite(g, drawX + (halfWidth - digitWidth) / 2, drawY + (markHeight - digitHeight) / 2, p + 1);
          } else {
            drawNumber(g, drawX + (halfWidth - digitWidth) / 2, drawY + (markHeight - digitHeight) / 2, p + 1);
          }
          int n = drawY + markHeight + 3;
          if (p < 9)
          {
            // In frames 1 to 9 a strike is a single 'X' in the right half, where the second mark
            // goes.
            if (firstMarks[p] == 'X')
            {
              drawDigitSprite(g, drawX + (halfWidth - digitWidth) / 2 + halfWidth, n, 12);
            }
            else
            {
              drawMark(g, drawX + (halfWidth - digitWidth) / 2, n, firstMarks[p]);
              drawMark(g, drawX + (halfWidth - digitWidth) / 2 + halfWidth, n, secondMarks[p]);
            }
          }
          else
          {
            // The tenth frame is split into thirds. After a first-ball strike, the next marks come
            // from slots 10 and 11, or from secondMarks[10].
            drawMark(g, drawX + (frameWidth / 3 - digitWidth) / 2, n, firstMarks[9]);
            if (firstMarks[9] == 'X')
            {
              drawMark(g, drawX + (frameWidth / 3 - digitWidth) / 2 + frameWidth / 3 + 1, n, firstMarks[10]);
              if (firstMarks[10] == 'X') {
                drawMark(g, drawX + (frameWidth / 3 - digitWidth) / 2 + frameWidth * 2 / 3 + 1, n, firstMarks[11]);
              } else {
                drawMark(g, drawX + (frameWidth / 3 - digitWidth) / 2 + frameWidth * 2 / 3 + 1, n, secondMarks[10]);
              }
            }
            else
            {
              drawMark(g, drawX + (frameWidth / 3 - digitWidth) / 2 + frameWidth / 3 + 1, n, secondMarks[9]);
              drawMark(g, drawX + (frameWidth / 3 - digitWidth) / 2 + frameWidth * 2 / 3 + 1, n, firstMarks[10]);
            }
          }
          scoreY = drawY + markHeight + markHeight + 4;
          if (scores[p] != -1) {
            drawNumber(g, drawX + (frameWidth - digitWidth - digitWidth) / 2 - 1, scoreY, scores[p]);
          }
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    g.setClip(0, 0, 176, 208);
  }
  
  /**
   * Draws num in 6-pixel steps (a 5-pixel glyph plus 1 gap) and leaves out leading zeros. 147
   * draws 1, 4 and 7 at x, x + 6 and x + 12, while 47 starts with the 4 at x. Values of 1000 or
   * more draw nothing.
   */
  private void drawNumber(Graphics g, int x, int y, int num)
  {
    int c2 = 0;
    int currentX = x;
    int currentY = y;
    if (num >= 1000) {
      return;
    }
    int[] digits = new int[3];
    
    digits[0] = (num / 100);
    digits[1] = ((num - digits[0] * 100) / 10);
    digits[2] = (num - digits[0] * 100 - digits[1] * 10);
    
    c2 = 0;
    for (int i = 0; i < 3; i++) {
      if (digits[i] != 0)
      {
        c2 = i;
        break;
      }
    }
    // Every digit of 0 is zero, so the search above leaves c2 at 0. Forcing 2 draws a single '0'
    // instead of three.
    if (num == 0) {
      c2 = 2;
    }
    for (int c = c2; c < 3; c++)
    {
      drawDigitSprite(g, currentX, currentY, digits[c]);
      
      currentX += 6;
    }
    g.setClip(0, 0, 176, 208);
  }
  
  /**
   * Glyphs sit 7 pixels apart down the sheet image. Clipping to a 5 by 7 window and shifting the
   * image up by digit * 7 shows glyph number digit alone. The clip is left set, so callers reset
   * it afterwards.
   */
  private void drawDigitSprite(Graphics g, int x, int y, int digit)
  {
    g.setClip(x, y, 5, 7);
    g.drawImage(Assets.screen.sheetImage, x, y - digit * 7, 0);
  }
  
  private void drawMark(Graphics g, int x, int y, char c)
  {
    int digit = 0;
    // Glyphs 10, 11 and 12 follow the ten digits. Any other character, including the blank ' ' set
    // by reset, draws nothing.
    if (c == '-') {
      digit = 10;
    } else if (c == '/') {
      digit = 11;
    } else if (c == 'X') {
      digit = 12;
    } else if (Character.isDigit(c)) {
      digit = Character.digit(c, 10);
    } else {
      return;
    }
    drawDigitSprite(g, x, y, digit);
  }
  
  /**
   * Fills the whole box, shades a cell in its top row and outlines cells in its middle row, then
   * traces the outline. Frames 0 to 8 split at half width, and frame 9 splits at the third and
   * two-thirds points.
   */
  private void drawFrameBox(Graphics g, int frame, DirectGraphics m)
  {
    short fx = frameBoxes[frame].x;
    short fy = frameBoxes[frame].y;
    
    g.setColor(72, 255, 255);
    
    int[] xPoints = {fx, fx + frameWidth, fx + frameWidth, fx };
    int[] yPoints = {fy, fy, fy + frameHeight, fy + frameHeight };
    
    m.fillPolygon(xPoints, 0, yPoints, 0, 4, -699858945);
    
    g.setColor(0, 36, 170);
    if (frame != 9)
    {
      m.fillPolygon(new int[] { fx + halfWidth + 0, fx + frameWidth, fx + frameWidth, fx + halfWidth + 0 }, 0, new int[] { fy, fy, fy + markHeight, fy + markHeight }, 0, 4, -1879038806);
      
      g.drawRect(fx + halfWidth + 0, fy + markHeight, halfWidth, markHeight);
      g.drawLine(fx, fy + markHeight, fx + halfWidth + 0, fy + markHeight);
    }
    else
    {
      m.fillPolygon(new int[] { fx + frameWidth * 2 / 3, fx + frameWidth * 2 / 3 + markHeight, fx + frameWidth * 2 / 3 + markHeight, fx + frameWidth * 2 / 3 }, 0, new int[] { fy, fy, fy + markHeight, fy + markHeight }, 0, 4, -1879038806);
      
      g.drawRect(fx + frameWidth / 3, fy + markHeight, frameWidth * 2 / 3, markHeight);
      g.drawLine(fx + frameWidth * 2 / 3, fy + markHeight, fx + frameWidth * 2 / 3, fy + markHeight + markHeight);
      
      g.drawLine(fx, fy + markHeight, fx + frameWidth * 2 / 3, fy + markHeight);
    }
    g.drawLine(fx, fy, fx + frameWidth, fy);
    g.drawLine(fx, fy, fx, fy + frameHeight);
    g.drawLine(fx + frameWidth, fy, fx + frameWidth, fy + frameHeight);
    g.drawLine(fx, fy + frameHeight, fx + frameWidth, fy + frameHeight);
  }
  
  /**
   * Sets the five visible boxes side by side, each frameWidth - 1 = 35 pixels right of the one
   * before so their edges overlap by one pixel. All of them start at startY for the drop in state
   * 3.
   */
  private void spawnFrameBoxes()
  {
    int i = 0;
    
    int j = 0;
    if (currentFrame <= 5)
    {
      i = 0;
      j = 5;
    }
    else if (currentFrame > 10)
    {
      i = 5;
      j = 10;
    }
    else
    {
      i = currentFrame - 5;
      j = currentFrame;
    }
    for (int p = i; p < j; p++)
    {
      frameBoxes[p].active = true;
      frameBoxes[p].x = ((short)((p - i) * (frameWidth - 1)));
      frameBoxes[p].y = startY;
    }
    BowlingGame.playSound(14, 1);
  }
  
  public void updateState()
  {
    switch (state)
    {
    case 0: 
      for (int i = 0; i < 10; i++) {
        frameBoxes[i].active = false;
      }
      sprite.visible = false;
      break;
    case 1: 
      // The banner stays for 19 ticks (timer > 18) before the boxes drop in; with no banner they
      // start at once.
      if (sprite.visible)
      {
        timer += 1;
        if (timer > 18)
        {
          requestState((byte)3);
          sprite.visible = false;
          timer = 0;
        }
      }
      else
      {
        timer = 0;
        requestState((byte)3);
      }
      break;
    case 2: 
      requestState((byte)0);
      break;
    case 3: 
      int i = 0;
      
      int j = 0;
      if (currentFrame <= 5)
      {
        i = 0;
        j = 5;
      }
      else if (currentFrame > 10)
      {
        i = 5;
        j = 10;
      }
      else
      {
        i = currentFrame - 5;
        j = currentFrame;
      }
      timer += 1;
      // After 25 ticks state 2 is requested, and state 2 in turn requests state 0, which hides the
      // boxes.
      if (timer > 24) {
        requestState((byte)2);
      }
      // drop the frame boxes in, slowing down near the final row
      for (int p = i; p < j; p++) {
        // From -50 a box moves 7 per tick for 12 ticks to 34, then 2 to 36, then is capped at 37.
        // Every box is at rest by the 14th tick, well before the timer ends.
        if (frameBoxes[p].y + 7 < 35) {
          frameBoxes[p].y = ((short)(frameBoxes[p].y + 7));
        } else if (frameBoxes[p].y + 3 < 37) {
          frameBoxes[p].y = ((short)(frameBoxes[p].y + 3));
        } else
        {
          frameBoxes[p].y = ((short)(frameBoxes[p].y + 2));
          if (frameBoxes[p].y > 37) {
            frameBoxes[p].y = 37;
          }
        }
      }
      break;
    }
  }
  
  public void enterState(byte state)
  {
    // Branches on the state field rather than the argument, so the field must already hold the
    // state being entered for the right case to run.
    switch (this.state)
    {
    case 1: 
      if (sprite.visible) {
        timer = 0;
      } else {
        requestState((byte)3);
      }
      break;
    case 2: 
      for (int i = 0; i < 10; i++) {
        frameBoxes[i].active = false;
      }
      break;
    case 3: 
      spawnFrameBoxes();
    }
  }
}
