/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DirectUtils), which no package registry
 * serves: it hands out a DirectGraphics done with MIDP 2.0's own Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils
{
	public static DirectGraphics getDirectGraphics(final Graphics g)
	{
		return new DirectGraphics()
		{
			public void drawImage(Image image, int x, int y, int anchor, int manipulation)
			{
				g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform(manipulation), x, y, anchor);
			}

			public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor)
			{
				int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
				for (int i = 0; i < nPoints; i++)
				{
					left = Math.min(left, xPoints[xOffset + i]);
					right = Math.max(right, xPoints[xOffset + i]);
					top = Math.min(top, yPoints[yOffset + i]);
					bottom = Math.max(bottom, yPoints[yOffset + i]);
				}
				if (right <= left || bottom <= top) return;
				int width = right - left, height = bottom - top;
				int[] pixels = new int[width * height];
				// Even-odd rule, sampled at the centre of each pixel.
				for (int py = 0; py < height; py++)
				{
					for (int px = 0; px < width; px++)
					{
						if (inside(xPoints, xOffset, yPoints, yOffset, nPoints, left + px + 0.5, top + py + 0.5))
							pixels[py * width + px] = argbColor;
					}
				}
				g.drawImage(Image.createRGBImage(pixels, width, height, true), left, top, Graphics.TOP | Graphics.LEFT);
			}
		};
	}

	private static boolean inside(int[] xs, int xOffset, int[] ys, int yOffset, int n, double x, double y)
	{
		boolean in = false;
		for (int i = 0, k = n - 1; i < n; k = i++)
		{
			double xi = xs[xOffset + i], yi = ys[yOffset + i], xk = xs[xOffset + k], yk = ys[yOffset + k];
			if ((yi > y) != (yk > y) && x < (xk - xi) * (y - yi) / (yk - yi) + xi) in = !in;
		}
		return in;
	}

	// Nokia turns counter-clockwise and mirrors after turning; MIDP mirrors first, then turns
	// clockwise.
	private static int transform(int manipulation)
	{
		switch (manipulation)
		{
		case 0: return Sprite.TRANS_NONE;
		case 90: return Sprite.TRANS_ROT270;
		case 180: return Sprite.TRANS_ROT180;
		case 270: return Sprite.TRANS_ROT90;
		case 8192: return Sprite.TRANS_MIRROR;
		case 16384: return Sprite.TRANS_MIRROR_ROT180;
		case 8192 + 90: return Sprite.TRANS_MIRROR_ROT90;
		case 8192 + 270: return Sprite.TRANS_MIRROR_ROT270;
		// A mirror combined with 180 degrees, or both mirrors together, ends up here and throws in
		// this stub, unlike Nokia's API, which accepts any mix of its flip and rotation values.
		default: throw new IllegalArgumentException("manipulation " + manipulation);
		}
	}
}
