package com.nokia.mid.ui;

/**
 * Stand-in for the phone's vibrator, a device the emulator does not have: starting it does
 * nothing.
 */
public class DeviceControl
{
  public static void startVibra(int frequency, long duration)
  {
  }
}
