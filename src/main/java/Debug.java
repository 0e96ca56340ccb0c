/**
 * Holds only a static flag that Game reads on every key event.
 */
public final class Debug
{
	// Debug switch: when set, Game prints every key press and release.
	public static boolean enabled = false;
}
