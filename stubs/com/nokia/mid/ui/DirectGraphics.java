/*
 * Stand-in for the phone's Nokia UI DirectGraphics: fills or outlines a polygon in an ARGB colour,
 * alpha included, through MicroEmulator's java.awt.Graphics2D, so the Graphics' clip applies.
 */
package com.nokia.mid.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;

import javax.microedition.lcdui.Graphics;

import org.microemu.device.j2se.J2SEDisplayGraphics;

public class DirectGraphics
{
    private final Graphics2D g2d;

    DirectGraphics(Graphics g)
    {
        g2d = ((J2SEDisplayGraphics) g).getGraphics();
    }

    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor)
    {
        draw(polygon(xPoints, xOffset, yPoints, yOffset, nPoints), argbColor, true);
    }

    public void drawPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor)
    {
        draw(polygon(xPoints, xOffset, yPoints, yOffset, nPoints), argbColor, false);
    }

    private static Polygon polygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints)
    {
        Polygon p = new Polygon();
        for (int i = 0; i < nPoints; i++)
            p.addPoint(xPoints[xOffset + i], yPoints[yOffset + i]);
        return p;
    }

    private void draw(Polygon p, int argbColor, boolean fill)
    {
        // The Graphics keeps its own colour in the Graphics2D, so it is put back afterwards.
        Color old = g2d.getColor();
        g2d.setColor(new Color(argbColor, true));
        if (fill)
            g2d.fillPolygon(p);
        else
            g2d.drawPolygon(p);
        g2d.setColor(old);
    }
}
