public final class b
{
	// Debug switch: when set, d prints every key press and release.
	public static boolean m_aZ = false;
}
