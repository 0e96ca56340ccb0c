/**
 * The player. Sub-states: 0 standing, 6 walking, 16 crouching, 20 in the air, 4 attacking, 15
 * hurt, 12 dead, 19 charging a launcher, 31 held by an enemy, 34 breaking free. States
 * (animations): 0 stand, 1 talk, 2 walk, 5 crouch, 11 air, 12 hurt, 29 dying, 36 crouch attack,
 * 38 charge, 57 held, 58 struggle, 59 break free, 65 attack (frame 5 hits hard).
 */
public final class Player extends Actor
{
	// nearest actors behind and ahead, and on screen left and right; actors offer themselves each frame
	public Actor		behind;
	public Actor		ahead;
	public Actor		nearestLeft;
	public Actor		nearestRight;
	public Actor		touched;
	public Actor		area;
	// the enemy holding the player, and the launcher the player stands at
	public Actor		holder;
	public Actor		launcher;
	// camera bits: 24 x fixed, 25 y fixed, 8-15 and 0-7 offsets
	public int		cameraBits;
	// charge of the launcher
	public int		charge;
	// maximum HP
	public short	maxHp	= 100;

	// gauge level and maximum; frames the full gauge has lasted; the HUD's slow mode frame
	public static int		gauge;
	public static int		gaugeMax	= 6;
	public static int		slowFrames;
	public static boolean	slowHud;
	// upgrades, 0 to 5
	public static int		upgrades;
	// the chapter's goal is met; its last fight has started
	public static boolean	goalMet;
	public static boolean	finalFight;
	public static int		chargeMax	= 40;
	// blinks left while locked after a hit
	public static int		blinks;

	/**
	 * Positions and speeds have 8 fraction bits: 3 << 8 is 3 pixels a frame.
	 */
	private static final int	SPEED		= 3 << 8;
	private static final int	JUMP		= -10 << 8;
	private static final int	GRAVITY		= 1 << 8;
	private static final int	FALL		= 10 << 8;
	private static final int	SLOW_FRAMES	= 100;
	/**
	 * Milliseconds from Actor.timeLimitStart until the player dies: 300000 is five minutes.
	 */
	private static final long	TIME_LIMIT	= 300000L;

	private final short[]	reach	= new short[4];
	private final short[]	body	= new short[4];
	private boolean			onGround;
	private int				struggles;

	public void reset()
	{
		super.reset();
		// Each upgrade adds 16 HP: five upgrades give 180.
		maxHp = (short) (100 + upgrades * 16);
		// Only a dead player gets full HP; a living one keeps its HP across a reset.
		if (hp <= 0) hp = maxHp;
		behind = ahead = nearestLeft = nearestRight = touched = area = holder = launcher = null;
		cameraBits = 0;
		charge = 0;
		blinks = 0;
		struggles = 0;
		World.slowMode = false;
		slowHud = false;
		// a new try of the same chapter keeps its goal; a chapter loaded anew starts without
		if (Game.state != Game.kContinueConfirm)
		{
			goalMet = false;
			finalFight = false;
		}
		setSubState(0);
		setState(0);
		aimCamera();
	}

	// Sets the camera's target from the position, unless an axis is fixed by cameraBits.
	public void aimCamera()
	{
		int tx = World.targetX;
		int ty = World.targetY;
		// The offset is the signed byte in bits 8-15: 0xFF00 moves the target one pixel left.
		if ((cameraBits & 0x1000000) == 0) tx = (x >> 8) + (byte) (cameraBits >> 8);
		// The target sits 40 pixels above the feet, moved by the signed low byte.
		if ((cameraBits & 0x2000000) == 0) ty = (y >> 8) - 40 + (byte) cameraBits;
		World.setTarget(tx, ty);
	}

	public void update()
	{
		if (Game.transitionTimer > 0)
		{
			// hidden while the scene moves on; shown again when the timer runs out
			if (--Game.transitionTimer == 0) setFlags(0x80000008);
		}
		else
		{
			// The subState check stops die() from restarting the dying animation every frame.
			if (Actor.timeLimitStart > 0 && System.currentTimeMillis() - Actor.timeLimitStart > TIME_LIMIT && subState != 12) die();
			control();
			move();
			updateGauge();
		}
		aimCamera();
		// The bits and nearest actors hold for one frame; actors must offer them again before the
		// next update.
		cameraBits = 0;
		behind = ahead = nearestLeft = nearestRight = touched = area = null;
	}

	private void control()
	{
		int keys = Keys.held;
		switch (subState)
		{
		case 12:
			velX = 0;
			if (hasFlags(0x48000000)) Game.setState(Game.lost ? Game.kGameOver : Game.kContinueConfirm);
			return;
		case 31:
			held();
			return;
		case 34:
		case 15:
			if (hasFlags(0x48000000) && onGround) stand();
			return;
		case 19:
			if (launcher == null || (keys & 16384) == 0)
			{
				charge = 0;
				stand();
				return;
			}
			// Adds 2 a frame: from 0 to the default 40 takes 20 frames.
			charge = Math.min(charge + 2, chargeMax);
			return;
		case 4:
			// The frameTick check makes each hit frame strike once: frame 2 for 10, frame 5 for
			// 20.
			if (frameTick == 0 && (frame == 2 || frame == 5)) strike(frame == 5 ? 20 : 10);
			if (hasFlags(0x48000000)) stand();
			return;
		default:
			break;
		}
		// a checkpoint's talk (state 1) lasts while its dialog is on
		if (Game.state == Game.kDialog) return;
		if (!onGround)
		{
			walk(keys, 20, 11);
			return;
		}
		if (Keys.pressed(16384))
		{
			velX = 0;
			setSubState(launcher != null ? 19 : 4);
			// Down or key 8 (bits 8 and 2) turns the attack into the crouch attack.
			setState(launcher != null ? 38 : (keys & 10) != 0 ? 36 : 65);
		}
		else if (Keys.pressed(1 | 4 | 64 | 128))
		{
			// Keys 2, up, 1 and 3 jump; 1 and 3 jump to the left and right, the others straight
			// up.
			setSubState(20);
			setState(11);
			if (Keys.pressed(64)) setDirection(-1);
			if (Keys.pressed(128)) setDirection(1);
			velX = Keys.pressed(64 | 128) ? SPEED * getDirection() : 0;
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
		// Tests one frame's move in whole pixels and cancels it if an actor blocks it.
		if (findBlocker(velX >> 8) != null) velX = 0;
		// Only walking falls back to standing; in the air the sub-state stays 20 without keys.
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
		if (holder == null)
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
		if (Keys.pressed(16 | 32 | 16384))
		{
			setState(58);
			// Four presses of left, right or fire break the hold; the count clears only on
			// breaking free or a reset.
			if (++struggles >= 4)
			{
				// breaks free: the holder lets go and the player leaps back
				struggles = 0;
				setSubState(34);
				setState(59);
				holder.locked = false;
				holder.hit(this, 0);
				holder = null;
				// Leaps back at twice walking speed, against the way it faces.
				velX = -2 * SPEED * getDirection();
				velY = JUMP;
				onGround = false;
				locked = true;
				blinks = 16;
			}
		}
	}

	// Hits the offered actors that the attack reaches.
	private void strike(int damage)
	{
		getRect(2, reach);
		Actor[] near = { behind, ahead, nearestLeft, nearestRight };
		boolean landed = false;
		for (int i = 0; i < near.length; i++)
		{
			Actor target = near[i];
			// Slot 2 skips the actor already in slot 0 and slot 3 the one in slot 1, so neither is
			// struck twice.
			if (target == null || (i >= 2 && target == near[i - 2])) continue;
			target.getRect(1, body);
			if (World.rectsOverlap(reach, body) && target.hit(this, damage)) landed = true;
		}
		// The gain plays only after a hit landed while the gauge is below its maximum.
		if (landed && !World.hudGainPlaying && gauge < gaugeMax) World.hudGainPlaying = true;
	}

	// Gravity, then floors, platforms, walls and ceilings through World's current actor.
	private void move()
	{
		// A held player gets no sideways speed, whatever control set.
		if (subState == 31) velX = 0;
		velY = Math.min(velY + GRAVITY, FALL);
		x += velX;
		y += velY;
		// Keeps the feet at least 32 pixels below the top of the map.
		if (y - (32 << 8) < 0)
		{
			y = 32 << 8;
			velY = 0;
		}
		World.setCurrentActor(this);
		World.moveCurrentActor();
		// A rising player on a floor is not grounded, so the first frame of a jump is not
		// cancelled.
		onGround = onFloor && velY >= 0;
		if (onGround) velY = 0;
		if (ceilingHit && velY < 0) velY = 0;
		// Keeps the feet on the map's last pixel row at most.
		if ((y >> 8) >= TileMap.height) y = (TileMap.height - 1) << 8;
		if (subState == 20 && onGround) stand();
	}

	// A full gauge slows the world down for a while, then empties.
	private static void updateGauge()
	{
		// Slow mode runs for SLOW_FRAMES (100) frames once the gauge is full, then the gauge
		// empties.
		if (gauge < gaugeMax) return;
		World.slowMode = true;
		slowHud = true;
		if (++slowFrames >= SLOW_FRAMES)
		{
			gauge = 0;
			slowFrames = 0;
			World.slowMode = false;
			slowHud = false;
		}
	}

	private void die()
	{
		hp = 0;
		holder = null;
		charge = 0;
		setSubState(12);
		setState(29);
	}

	public boolean hit(Actor attacker, int damage)
	{
		// While locked, dead or in a transition, the hit is refused and reported as missed.
		if (locked || subState == 12 || Game.transitionTimer > 0) return false;
		hp -= damage;
		holder = null;
		charge = 0;
		locked = true;
		blinks = 20;
		if (hp <= 0)
		{
			die();
			return true;
		}
		faceToward(attacker);
		setSubState(15);
		setState(12);
		// Knockback of 2 * 768 / 3 = 512, two pixels a frame, away from the attacker it now faces.
		velX = -2 * SPEED / 3 * getDirection();
		return true;
	}
}
