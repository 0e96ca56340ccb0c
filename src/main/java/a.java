import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The chapter's tile map, from /res/map<chapter>.bin: byte tile width, byte tile height, short
 * width and short height in tiles, then one collision byte per tile, row by row. Tiles are drawn
 * as plain colours by kind into a back buffer the size of the view, which follows the camera.
 */
public final class a
{
	public static byte		m_iB;
	public static byte		m_jB;
	public static int		m_gI;
	public static int		m_hI;
	public static int		m_eI;
	public static int		m_fI;
	public static byte[]	m_naB;
	public static int		m_aI	= 176;
	public static int		m_bI	= 208;
	public static boolean	m_uZ;

	private static Image	buffer;
	private static int		bufferX;
	private static int		bufferY;

	public static void _aIV(int chapter)
	{
		try
		{
			DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/res/map" + chapter + ".bin"));
			m_iB = dis.readByte();
			m_jB = dis.readByte();
			m_gI = dis.readShort();
			m_hI = dis.readShort();
			m_eI = m_gI * m_iB;
			m_fI = m_hI * m_jB;
			m_naB = new byte[m_gI * m_hI];
			dis.readFully(m_naB);
			dis.close();
			buffer = Image.createImage(m_aI, m_bI);
			m_uZ = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void _avV()
	{
		m_naB = null;
		buffer = null;
		m_uZ = false;
	}

	// Collision value of a tile; outside the map counts as solid.
	public static int _aIII(int tx, int ty)
	{
		if (tx < 0 || ty < 0 || tx >= m_gI || ty >= m_hI) return 10;
		return m_naB[ty * m_gI + tx] & 0x4f;
	}

	// Brings the back buffer to the camera; full redraws it even where the camera has not moved.
	public static void _aIIV(int camX, int camY, boolean full)
	{
		if (!full && camX == bufferX && camY == bufferY) return;
		bufferX = camX;
		bufferY = camY;
		Graphics g = buffer.getGraphics();
		for (int ty = camY / m_jB; ty <= (camY + m_bI) / m_jB; ty++)
		{
			for (int tx = camX / m_iB; tx <= (camX + m_aI) / m_iB; tx++)
			{
				g.setColor(colour(_aIII(tx, ty)));
				g.fillRect(tx * m_iB - camX, ty * m_jB - camY, m_iB, m_jB);
			}
		}
	}

	public static void _aGraphicsIV(Graphics g, int camX, int camY)
	{
		g.setClip(0, 0, m_aI, m_bI);
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	private static int colour(int tile)
	{
		if (tile >= 10) return tile == 11 ? 0x6b5b3e : 0x7a6a4f;
		if (tile == 9) return 0xa0783c;
		if (tile == 1) return 0xb03020;
		return 0x4a7fb5;
	}
}
