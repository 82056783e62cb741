/*
 * Steps through frame-based sprite animations stored in AnimLoader.animations. kind picks an
 * AnimData, and state picks an indexTable row whose entry 0 is a frame count and whose later
 * entries are frame numbers. setAnim, or any change to state, restarts that row. advance is called
 * once per tick to move along the row, and draw renders the current frame's parts through
 * AnimDisplay.drawFrame.
 */
package bowling;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

class Animation
{
  public short posX;
  public short posY;
  char kind;
  char cycle;
  short frameIndex;
  char tickCount;
  char frameDuration;
  public byte phase;
  char lastState;
  char state;
  public boolean visible;
  public boolean looping;
  public boolean finished;
  
  public Animation()
  {
    visible = false;
    looping = true;
    finished = false;
  }
  
  public Animation(char kind, char state)
  {
    visible = false;
    looping = true;
    finished = false;
    
    setAnim(kind, state);
  }
  
  void setFrame(int index)
  {
    frameDuration = (char)AnimLoader.animations[kind].dataBlocks[index][0];
    tickCount = 0;
    frameIndex = ((short)index);
  }
  
  void setAnim(char kind, char state)
  {
    this.kind = kind;
    this.state = state;
    resolveState();
    // phase takes the same value as state.
    phase = ((byte)state);
  }
  
  void resolveState()
  {
    short[] animState = AnimLoader.animations[kind].indexTable[state];
    if (animState[0] != 0)
    {
      cycle = 0;
      setFrame(animState[1]);
      finished = false;
    }
    else
    {
      cycle = 0;
      frameIndex = -1;
    }
    lastState = state;
  }
  
  void advance(boolean flag)
  {
    // The count is raised before the test, so a frame lasting 3 ticks moves on at the third call;
    // a length of 0 only matches after the char counter wraps.
    tickCount = ((char)(tickCount + 1));
    if (state != lastState) {
      resolveState();
    } else if (tickCount == frameDuration)
    {
      short[] animState = AnimLoader.animations[kind].indexTable[state];
      
      cycle = ((char)(cycle + 1));
      // For a row {3, a, b, c}, the next steps show b and then c, and finished turns true at c
      // because 2 >= 3 - 1. The step after that wraps cycle from 3 to 0 and shows a again, while
      // finished stays true until resolveState runs again.
      if (cycle >= animState[0] - 1) {
        finished = true;
      }
      if (cycle == animState[0]) {
        cycle = 0;
      }
      if (animState[0] != 0) {
        setFrame(animState[(cycle + 1)]);
      }
    }
  }
  
  void draw(int cx, int cy, int anchor, Graphics g)
  {
    if (kind == 0)
    {
      cx += 14;
      cy += 37;
    }
    else if (kind == 1)
    {
      cx += 30;
      cy += 28;
    }
    else if (kind == 2)
    {
      cx += 72;
      cy += 71;
    }
    AnimData data = AnimLoader.animations[kind];
    // a state without frames leaves frameIndex at -1
    if (frameIndex == -1) {
      return;
    }
    byte[] frameData = data.dataBlocks[frameIndex];
    DirectGraphics m = DirectUtils.getDirectGraphics(g);
    int partCount = frameData[1];
    int i = 0;
    for (int index = 0; i < partCount; i++)
    {
      // each part: cell index, flip flags, x offset, y offset
      index = 6 + i * 4;
      Box box = data.cells[frameData[index]];
      // Bits 0 and 1 of a part's flag byte pick the two transform bits, which are joined to the
      // upper 16 bits of anchor.
      int mx = frameData[(index + 1)] & 0x1;
      int my = frameData[(index + 1)] & 0x2;
      AnimDisplay.drawFrame(cx + frameData[(index + 2)], cy + frameData[(index + 3)], box.width, box.height, data.originX, box.left, box.top, (mx != 0 ? 16384 : 0) | (my != 0 ? 32768 : 0) | anchor & 0xFFFF0000, g, kind, m);
    }
  }
}
