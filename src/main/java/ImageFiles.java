/**
 * Game loads each image by its index here, so keep the order.
 */
public final class ImageFiles
{
	// Names of the images in /image/<name>.png, by the index that Game loads them with: 0 opening
	// screen, 1 health bar, 2 main menu picture, 3 loading cart strip, 4 menu background, 5 and 6
	// the left and right soft key labels.
	public static final String[] names = { "opening", "health", "menu", "cart", "background", "left", "right" };
}
