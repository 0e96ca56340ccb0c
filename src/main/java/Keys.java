import javax.microedition.lcdui.Canvas;

public final class Keys
{
	// Key bits: 1 key 2, 2 key 8, 4 up, 8 down, 16 left or 4, 32 right or 6, 64 key 1, 128 key 3,
	// 4096 left soft key, 8192 right soft key, 16384 fire or 5.
	public static int	held;
	/**
	 * The held bits from the last change call; a key counts as pressed only when its bit was clear
	 * there.
	 */
	private static int	seen;
	private static int	pressedSinceFrame;
	private static int	pressedThisFrame;

	/**
	 * Keys without a bit give 0, which changes no bit anywhere.
	 */
	public static int bitOf(int keyCode)
	{
		switch (keyCode)
		{
		case Canvas.KEY_NUM2: return 1;
		case Canvas.KEY_NUM8: return 2;
		case -1: return 4;
		case -2: return 8;
		case -3: case Canvas.KEY_NUM4: return 16;
		case -4: case Canvas.KEY_NUM6: return 32;
		case Canvas.KEY_NUM1: return 64;
		case Canvas.KEY_NUM3: return 128;
		case -6: return 4096;
		case -7: return 8192;
		case -5: case Canvas.KEY_NUM5: return 16384;
		default: return 0;
		}
	}

	// Takes the held bits after a change; the bits that went down count as pressed in the next
	// frame.
	public static synchronized boolean change(int bits)
	{
		// A key reported down again while already held adds no press.
		int down = bits & ~seen;
		seen = bits;
		pressedSinceFrame |= down;
		if (Debug.enabled) System.out.println(bits);
		return down != 0;
	}

	// Once a frame, before the update: the presses since the last frame become this frame's.
	public static synchronized void nextFrame()
	{
		// A press and release between two frames still shows for one whole frame.
		pressedThisFrame = pressedSinceFrame;
		pressedSinceFrame = 0;
	}

	public static boolean pressed(int mask)
	{
		return (pressedThisFrame & mask) != 0;
	}

	public static synchronized void clear()
	{
		held = 0;
		seen = 0;
		pressedThisFrame = 0;
		pressedSinceFrame = 0;
	}
}
