import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The chapter's tile map, from /res/map<chapter>.bin: byte tile width, byte tile height, short
 * width and short height in tiles, then one collision byte per tile, row by row. Tiles are drawn
 * as plain colours by kind into a back buffer the size of the view, which follows the camera.
 */
public final class TileMap
{
	public static byte		tileWidth;
	public static byte		tileHeight;
	public static int		columns;
	public static int		rows;
	public static int		width;
	public static int		height;
	public static byte[]	collision;
	public static int		viewWidth	= 176;
	public static int		viewHeight	= 208;
	public static boolean	loaded;

	private static Image	buffer;
	private static int		bufferX;
	private static int		bufferY;

	public static void load(int chapter)
	{
		try
		{
			// If the map is missing or short, the exception is caught here and loaded keeps its
			// old value.
			DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/res/map" + chapter + ".bin"));
			tileWidth = dis.readByte();
			tileHeight = dis.readByte();
			columns = dis.readShort();
			rows = dis.readShort();
			// Sizes in pixels: 40 columns of 16-pixel tiles make 640.
			width = columns * tileWidth;
			height = rows * tileHeight;
			collision = new byte[columns * rows];
			dis.readFully(collision);
			dis.close();
			// One view's worth of buffer; moveBuffer redraws all of it whenever the camera moves.
			buffer = Image.createImage(viewWidth, viewHeight);
			loaded = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void unload()
	{
		collision = null;
		buffer = null;
		loaded = false;
	}

	// Collision value of a tile; outside the map counts as solid.
	public static int collisionAt(int tx, int ty)
	{
		if (tx < 0 || ty < 0 || tx >= columns || ty >= rows) return 10;
		// The mask keeps bits 0-3 and 6, so callers never see the other bits of a tile byte.
		return collision[ty * columns + tx] & 0x4f;
	}

	// Brings the back buffer to the camera; full redraws it even where the camera has not moved.
	public static void moveBuffer(int camX, int camY, boolean full)
	{
		if (!full && camX == bufferX && camY == bufferY) return;
		bufferX = camX;
		bufferY = camY;
		Graphics g = buffer.getGraphics();
		// Runs one tile past the view, so a camera off the tile grid leaves no gap at either edge.
		for (int ty = camY / tileHeight; ty <= (camY + viewHeight) / tileHeight; ty++)
		{
			for (int tx = camX / tileWidth; tx <= (camX + viewWidth) / tileWidth; tx++)
			{
				g.setColor(colour(collisionAt(tx, ty)));
				g.fillRect(tx * tileWidth - camX, ty * tileHeight - camY, tileWidth, tileHeight);
			}
		}
	}

	public static void paint(Graphics g, int camX, int camY)
	{
		g.setClip(0, 0, viewWidth, viewHeight);
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	private static int colour(int tile)
	{
		// Kinds 10 and above share the ground colour, except 11, which is darker.
		if (tile >= 10) return tile == 11 ? 0x6b5b3e : 0x7a6a4f;
		if (tile == 9) return 0xa0783c;
		if (tile == 1) return 0xb03020;
		return 0x4a7fb5;
	}
}
