/*
 * Stand-in for the phone's Nokia UI DirectUtils: hands out a DirectGraphics that draws on the
 * emulator's Graphics it is given.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils
{
    public static DirectGraphics getDirectGraphics(Graphics g)
    {
        return new DirectGraphics(g);
    }
}
