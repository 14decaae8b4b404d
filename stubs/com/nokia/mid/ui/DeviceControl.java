/*
 * Stand-in for the phone's Nokia UI DeviceControl: the backlight is a device, so this only lets
 * the code run.
 */
package com.nokia.mid.ui;

public class DeviceControl
{
    public static void setLights(int num, int level)
    {
    }
}
