/**
 * The player. Sub-states: 0 standing, 6 walking, 16 crouching, 20 in the air, 4 attacking, 15
 * hurt, 12 dead, 19 charging a launcher, 31 held by an enemy, 34 breaking free. States
 * (animations): 0 stand, 1 talk, 2 walk, 5 crouch, 11 air, 12 hurt, 29 dying, 36 crouch attack,
 * 38 charge, 57 held, 58 struggle, 59 break free, 65 attack (frame 5 hits hard).
 */
public final class j extends f
{
	// nearest actors behind and ahead, and on screen left and right; actors offer themselves each frame
	public f		m_af;
	public f		m_bf;
	public f		m_cf;
	public f		m_df;
	public f		m_gf;
	public f		m_jf;
	// the enemy holding the player, and the launcher the player stands at
	public f		m_nf;
	public f		m_sf;
	// camera bits: 24 x fixed, 25 y fixed, 8-15 and 0-7 offsets
	public int		m_GI;
	// charge of the launcher
	public int		m_II;
	// maximum HP
	public short	m_CS	= 100;

	// gauge level and maximum; frames the full gauge has lasted; the HUD's slow mode frame
	public static int		m_uI;
	public static int		m_vI	= 6;
	public static int		m_zI;
	public static boolean	m_FZ;
	// upgrades, 0 to 5
	public static int		m_DI;
	// the chapter's goal is met; its last fight has started
	public static boolean	m_BZ;
	public static boolean	m_AZ;
	public static int		m_JI	= 40;
	// blinks left while locked after a hit
	public static int		m_KI;

	private static final int	SPEED		= 3 << 8;
	private static final int	JUMP		= -10 << 8;
	private static final int	GRAVITY		= 1 << 8;
	private static final int	FALL		= 10 << 8;
	private static final int	SLOW_FRAMES	= 100;
	private static final long	TIME_LIMIT	= 300000L;

	private final short[]	reach	= new short[4];
	private final short[]	body	= new short[4];
	private boolean			onGround;
	private int				struggles;

	public void reset()
	{
		super.reset();
		m_CS = (short) (100 + m_DI * 16);
		if (hp <= 0) hp = m_CS;
		m_af = m_bf = m_cf = m_df = m_gf = m_jf = m_nf = m_sf = null;
		m_GI = 0;
		m_II = 0;
		m_KI = 0;
		struggles = 0;
		World.extraFlag = false;
		m_FZ = false;
		// a new try of the same chapter keeps its goal; a chapter loaded anew starts without
		if (d.state != d.kContinueConfirm)
		{
			m_BZ = false;
			m_AZ = false;
		}
		setSubState(0);
		setState(0);
		_cvV();
	}

	// Sets the camera's target from the position, unless an axis is fixed by m_GI.
	public void _cvV()
	{
		int tx = World.targetX;
		int ty = World.targetY;
		if ((m_GI & 0x1000000) == 0) tx = (x >> 8) + (byte) (m_GI >> 8);
		if ((m_GI & 0x2000000) == 0) ty = (y >> 8) - 40 + (byte) m_GI;
		World.setTarget(tx, ty);
	}

	public void update()
	{
		if (d.transitionTimer > 0)
		{
			// hidden while the scene moves on; shown again when the timer runs out
			if (--d.transitionTimer == 0) setFlags(0x80000008);
		}
		else
		{
			if (f.timeLimitStart > 0 && System.currentTimeMillis() - f.timeLimitStart > TIME_LIMIT && subState != 12) die();
			control();
			move();
			updateGauge();
		}
		_cvV();
		m_GI = 0;
		m_af = m_bf = m_cf = m_df = m_gf = m_jf = null;
	}

	private void control()
	{
		int keys = e.m_fI;
		switch (subState)
		{
		case 12:
			velX = 0;
			if (hasFlags(0x48000000)) d.setState(d.lost ? d.kGameOver : d.kContinueConfirm);
			return;
		case 31:
			held();
			return;
		case 34:
		case 15:
			if (hasFlags(0x48000000) && onGround) stand();
			return;
		case 19:
			if (m_sf == null || (keys & 16384) == 0)
			{
				m_II = 0;
				stand();
				return;
			}
			m_II = Math.min(m_II + 2, m_JI);
			return;
		case 4:
			if (frameTick == 0 && (frame == 2 || frame == 5)) strike(frame == 5 ? 20 : 10);
			if (hasFlags(0x48000000)) stand();
			return;
		default:
			break;
		}
		// a checkpoint's talk (state 1) lasts while its dialog is on
		if (d.state == d.kDialog) return;
		if (!onGround)
		{
			walk(keys, 20, 11);
			return;
		}
		if (e._cIZ(16384))
		{
			velX = 0;
			setSubState(m_sf != null ? 19 : 4);
			setState(m_sf != null ? 38 : (keys & 10) != 0 ? 36 : 65);
		}
		else if (e._cIZ(1 | 4 | 64 | 128))
		{
			setSubState(20);
			setState(11);
			if (e._cIZ(64)) setDirection(-1);
			if (e._cIZ(128)) setDirection(1);
			velX = e._cIZ(64 | 128) ? SPEED * getDirection() : 0;
			velY = JUMP;
			onGround = false;
		}
		else if ((keys & 10) != 0)
		{
			velX = 0;
			pose(16, 5);
		}
		else walk(keys, 6, 2);
	}

	// Walks (or steers in the air) with the left and right keys; standing still without them.
	private void walk(int keys, int sub, int anim)
	{
		int dir = (keys & 16) != 0 ? -1 : (keys & 32) != 0 ? 1 : 0;
		if (dir != 0) setDirection(dir);
		// a jump to the left or right keeps its way unless steered
		if (dir != 0 || sub != 20) velX = dir * SPEED;
		if (findBlocker(velX >> 8) != null) velX = 0;
		if (dir == 0 && sub == 6) stand();
		else pose(sub, anim);
	}

	private void stand()
	{
		pose(onGround ? 0 : 20, onGround ? 0 : 11);
	}

	private void pose(int sub, int anim)
	{
		if (subState != sub) setSubState(sub);
		if (state != anim) setState(anim);
	}

	private void held()
	{
		if (m_nf == null)
		{
			stand();
			return;
		}
		if (hp <= 0)
		{
			die();
			return;
		}
		if (state == 58 && hasFlags(0x48000000)) setState(57);
		if (e._cIZ(16 | 32 | 16384))
		{
			setState(58);
			if (++struggles >= 4)
			{
				// breaks free: the holder lets go and the player leaps back
				struggles = 0;
				setSubState(34);
				setState(59);
				m_nf.locked = false;
				m_nf.hit(this, 0);
				m_nf = null;
				velX = -2 * SPEED * getDirection();
				velY = JUMP;
				onGround = false;
				locked = true;
				m_KI = 16;
			}
		}
	}

	// Hits the offered actors that the attack reaches.
	private void strike(int damage)
	{
		getRect(2, reach);
		f[] near = { m_af, m_bf, m_cf, m_df };
		boolean landed = false;
		for (int i = 0; i < near.length; i++)
		{
			f target = near[i];
			if (target == null || (i >= 2 && target == near[i - 2])) continue;
			target.getRect(1, body);
			if (World.rectsOverlap(reach, body) && target.hit(this, damage)) landed = true;
		}
		if (landed && !World.hudGainPlaying && m_uI < m_vI) World.hudGainPlaying = true;
	}

	// Gravity, then floors, platforms, walls and ceilings through World's current actor.
	private void move()
	{
		if (subState == 31) velX = 0;
		velY = Math.min(velY + GRAVITY, FALL);
		x += velX;
		y += velY;
		if (y - (32 << 8) < 0)
		{
			y = 32 << 8;
			velY = 0;
		}
		World.setCurrentActor(this);
		World.moveCurrentActor();
		onGround = wallHit && velY >= 0;
		if (onGround) velY = 0;
		if (ceilingHit && velY < 0) velY = 0;
		if ((y >> 8) >= a.m_fI) y = (a.m_fI - 1) << 8;
		if (subState == 20 && onGround) stand();
	}

	// A full gauge slows the world down for a while, then empties.
	private static void updateGauge()
	{
		if (m_uI < m_vI) return;
		World.extraFlag = true;
		m_FZ = true;
		if (++m_zI >= SLOW_FRAMES)
		{
			m_uI = 0;
			m_zI = 0;
			World.extraFlag = false;
			m_FZ = false;
		}
	}

	private void die()
	{
		hp = 0;
		m_nf = null;
		m_II = 0;
		setSubState(12);
		setState(29);
	}

	public boolean hit(f attacker, int damage)
	{
		if (locked || subState == 12 || d.transitionTimer > 0) return false;
		hp -= damage;
		m_nf = null;
		m_II = 0;
		locked = true;
		m_KI = 20;
		if (hp <= 0)
		{
			die();
			return true;
		}
		faceToward(attacker);
		setSubState(15);
		setState(12);
		velX = -2 * SPEED / 3 * getDirection();
		return true;
	}
}
