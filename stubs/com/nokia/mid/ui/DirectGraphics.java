/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DirectGraphics), which no package
 * registry serves. It holds only the members that the game calls; DirectUtils implements them on
 * MIDP 2.0's own Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics
{
	/**
	 * Draws the image turned counter-clockwise by 90, 180 or 270 degrees, then mirrored: 8192
	 * flips it horizontally, 16384 vertically.
	 */
	void drawImage(Image image, int x, int y, int anchor, int manipulation);

	/** Fills the polygon with an ARGB colour; the alpha byte makes it translucent. */
	void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
