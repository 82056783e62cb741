package com.nokia.mid.sound;

/**
 * Stand-in for the phone's speaker, a device the emulator does not have. It keeps the clip, the
 * gain and whether it is playing, stopped or released; nothing is decoded and nothing is heard.
 */
public class Sound
{
  static final int PLAYING = 0;
  static final int STOPPED = 1;
  static final int RELEASED = 3;

  private byte[] data;
  private int gain;
  private int loops;
  private int state = STOPPED;

  /**
   * Type is ignored; Nokia's Sound takes the format from it.
   */
  public Sound(byte[] data, int type)
  {
    this.data = data;
  }

  public void setGain(int gain)
  {
    this.gain = gain;
  }

  public void play(int loops)
  {
    if (state != RELEASED)
    {
      this.loops = loops;
      state = PLAYING;
    }
  }

  public void stop()
  {
    if (state == PLAYING) {
      state = STOPPED;
    }
  }

  public void resume()
  {
    if (state == STOPPED && loops != 0) {
      state = PLAYING;
    }
  }

  public void release()
  {
    data = null;
    state = RELEASED;
  }
}
