/**
 * The player.
 */
public final class j extends f
{
	public f		m_af;
	public f		m_bf;
	public f		m_cf;
	public f		m_df;
	public f		m_gf;
	public f		m_jf;
	public f		m_nf;
	public f		m_sf;
	public int		m_GI;
	public int		m_II;
	public short	m_CS	= 100;

	public static int		m_uI;
	public static int		m_vI	= 7;
	public static int		m_zI;
	public static boolean	m_FZ;
	public static int		m_DI;
	public static boolean	m_BZ;
	public static boolean	m_AZ;
	public static int		m_JI	= 40;
	public static int		m_KI;

	public void _cvV()
	{
		World.setTarget(x >> 8, y >> 8);
	}
}
