import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One image of a sprite, cut into modules. In animation.bin: int byte length and the PNG bytes,
 * then short module count and four shorts per module (x, y, width, height in the image).
 */
public final class ModuleImage
{
	private Image	image;
	private short[]	modules;

	public static ModuleImage load(DataInputStream in) throws Exception
	{
		ModuleImage img = new ModuleImage();
		byte[] png = new byte[in.readInt()];
		in.readFully(png);
		img.image = Image.createImage(png, 0, png.length);
		// Each module takes four shorts, so module 2 starts at index 8.
		img.modules = new short[in.readShort() * 4];
		for (int i = 0; i < img.modules.length; i++)
			img.modules[i] = in.readShort();
		return img;
	}

	public int moduleWidth(int module)
	{
		return modules[module * 4 + 2];
	}

	public int moduleHeight(int module)
	{
		return modules[module * 4 + 3];
	}

	// transform as Game.drawTransformed takes it: 0 none, 1 to 3 turns, 4 and 5 flips, 6 and 7 both
	public void drawModule(Graphics gr, int module, int x, int y, int anchor, int transform)
	{
		int m = module * 4;
		Game.drawTransformed(gr, image, modules[m], modules[m + 1], modules[m + 2], modules[m + 3], x, y, anchor, transform);
	}

	/**
	 * After this, drawing or sizing a module throws, since both arrays are null.
	 */
	public void release()
	{
		image = null;
		modules = null;
	}
}
