/*
 * Models the game's moving and interactive objects: each Actor keeps a position, velocity and
 * acceleration in 24.8 fixed point (x >> 8 is the pixel), an animation state and frame, and a
 * ten-entry bounds array loaded from sprite vectors. update() branches on type to one state
 * machine per kind of object. Those machines read and change World.player, create children through
 * spawn() and end objects through destroy(), which writes flags back to the object's record in
 * World.actorData. setState restarts the animation, and advanceFrame sets the end bit 0x08000000
 * that many machines wait on. The tile collision code in scanTiles, resolveRect and scanFree
 * shares static scratch rects and static result fields, so its results must be read before the
 * next such call.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One class serves every object type, and the type field picks the behaviour in reset, update,
 * paint and hit. Many fields only mean something for some types.
 */
public class Actor
{
	/**
	 * Slot of this object in the World actor arrays. tryRemove sets it to -1, destroy does nothing
	 * once it is negative, and updateShot treats a target with index -1 as gone.
	 */
	public int index;
	/**
	 * Record number in World.actorOffsets. A negative value means no attribute record, so getAttr
	 * returns 0 and setAttr writes nothing.
	 */
	public int dataIndex;

	public int type;

	/**
	 * Position in 1/256 pixel: x >> 8 gives the pixel column, so 15360 is 60 px.
	 */
	public int x;
	public int y;

	/**
	 * Per-step velocity in 1/256 px. loadAnim fills it from sprite data shifted left by 8, and
	 * each update adds scaleMove(velX) to x.
	 */
	public int velX;
	public int velY;

	public int accX;
	public int accY;

	public int depth;

	/**
	 * Animation row in the sprite and also the main behaviour state; it should change through
	 * setState so that frame, bounds and end flag are reset.
	 */
	public int state;
	/**
	 * Staging value that the update methods compare with state at the end of a pass, so setState
	 * runs only once per pass.
	 */
	public int nextState;
	/**
	 * Second-level AI state used by the soldier, general and boss machines; setSubState also
	 * records the old value in prevSubState and zeroes timer.
	 */
	public int subState;
	public int prevSubState;

	public int frame;
	public int frameTick;
	/**
	 * Counts in getTickStep units: 3 per call normally and 1 in slow mode, so a limit of 36 is
	 * about 12 normal calls.
	 */
	public int timer;

	/**
	 * Index into Game.anims; a negative value turns off drawing, animation and the frame reload in
	 * setState.
	 */
	public int spriteIndex;

	public short hp;

	public boolean locked;
	/**
	 * Bounds relative to the origin in pixels: 0..3 body rect (left, top, right, bottom) from
	 * sprite vectors of kind 1, 4..7 attack box from kind 2, 8 and 9 horizontal frame edges.
	 * loadFrame and flip mirror them when the object faces left.
	 */
	public short bounds[] = new short[10];
	public boolean hasTarget;
	public boolean spawnedChild;
	public boolean waiting;
	public int spawnTimer;

	public boolean canRetreat;

	/**
	 * Shot or arrow victim. It is set by the launcher from attribute 15 and by an archer that has
	 * a parent.
	 */
	public Actor target;
	public Actor owner;
	/**
	 * Mission controller that spawned this soldier or archer; on death the child clears its own
	 * slot in the parent so that another can be spawned.
	 */
	public Actor parent;

	/**
	 * Pixel limits for the type 5 patrol, taken from the record rect in reset; updatePatrol clamps
	 * x to them.
	 */
	public short minX;
	public short maxX;

	/**
	 * Static dialog results written by checkCollect; being static, they are shared by every actor.
	 */
	public static boolean moveAfterDialog;
	public static boolean finalTalkDone;

	public boolean sawPlayer;
	public boolean stunned;
	/**
	 * Boss counters are static, so only one boss's values are kept at a time.
	 */
	public static int attackCount;
	public static int dizzyCount;
	public static int dizzyTimer;
	/**
	 * Number of updateFinalBoss calls allowed between hits for them to count toward the four-hit
	 * stun.
	 */
	public static int dizzyDuration = 40;
	public Actor childA;
	public Actor childB;
	public static long startTime;
	/**
	 * Length of the mission countdown: 120000 ms is 2 minutes.
	 */
	public static long durationMs = 120000L;

	public static boolean sideReached;
	public static long timeLimitStart;

	/**
	 * Push-out produced by resolveRect, already shifted into 1/256 px on return.
	 */
	public static int clipDx;
	public static int clipDy;
	/**
	 * Shared scratch rectangles: getRect, isOverlap and similar helpers overwrite them, so a value
	 * left in rectA does not survive a call to another helper. moveBy owns rectD and rectE.
	 */
	public static short rectA[] = new short[4];
	public static short rectB[] = new short[4];
	public static short rectC[] = new short[4];
	public static short rectD[] = new short[4];
	public static short rectE[] = new short[4];

	/**
	 * Inputs for scanFree, set by resolveRect just before each call: start cell, step between
	 * lines, step within a line, number of lines and cells per line.
	 */
	public static int scanStep;
	public static int scanInc;
	public static int scanCount;
	public static int scanLength;
	public static int scanStart;

	/**
	 * Results of scanTiles, rewritten on every call and valid only until the next one.
	 */
	public static boolean solidAhead = false;
	public static boolean wallAhead;
	public static boolean wallBehind;
	public static boolean ceilingHit;
	public static boolean onFloor;
	public static boolean floorMiddle;
	public static boolean floorAhead;
	public static boolean floorBehind;
	public static boolean wallBottom;
	public static boolean slopeA;
	public static boolean slopeB;
	public static int slopeAx;
	public static int slopeAy;
	public static boolean slopeFound;
	public static int slopeBx;
	public static int slopeBy;
	public static int slopeDir;
	public static int slopeBFloor;
	public static boolean hazardLeft;
	public static int hazardX;
	public static boolean hazardBelow;
	public static boolean hazardSide;

	/**
	 * Bit set. setFlags, clearFlags and hasFlags drop the top two bits of the mask, so 0x80000001
	 * and 0x40000001 both address bit 0x1.
	 */
	public int flags;

	/**
	 * Restores the per-type starting values; it reads type, so type and state must already be set,
	 * as spawn and updateDropEnemy do.
	 */
	public void reset()
	{
		velX = 0;
		velY = 0;
		accX = 0;
		accY = 0;
		depth = Game.typeDepths[type];
		timer = 0;
		spawnTimer = 0;
		// Setting bit 0x02000000 before setState makes setState call loadAnim, so the starting
		// velocities come from the sprite table.
		setFlags(0x42000000);
		locked = false;

		sideReached = false;

		// Replays the current state so frame, bounds and velocities match it.
		setState(state);
		switch (type)
		{
			case 26:
				sawPlayer = false;
				break;
			case 1:
				// Soldiers and generals start watching in subState 1; a soldier without a parent
				// drops back to state 0 there.
				setSubState(1);
				// Attribute 0x400e is slot 14 of the record; most enemies take their hit points
				// from it.
				hp = getAttr(0x400e);
				// Settles the body onto the ground with collision by moving it 60 px down.
				attachTo(15360);
				parent = null;
				canRetreat = false;
				break;

			case 34:
				setSubState(1);
				hp = getAttr(0x400e);
				attachTo(15360);
				break;

			case 30:
			case 33:
				hp = getAttr(0x400e);
				break;
			case 3:
				hp = getAttr(0x400e);
				attachTo(15360);
				parent = null;
				break;

			case 35:
				setSubState(13);
				attackCount = 0;
				dizzyCount = 0;
				dizzyTimer = 0;
				hp = getAttr(0x400e);
				break;

			case 2:
				hp = getAttr(0x400e);
				attachTo(15360);
				break;

			case 4:
				hp = getAttr(0x4010);
				// Slot 14 names another record whose rectangle is the trigger area for this enemy.
				World.getActorRect(getAttr(0x400e), rectA);
				// for this type maxX holds the bottom of the area rect
				maxX = rectA[3];
				break;

			case 5:
				hp = getAttr(0x400f);
				World.getActorRect(getAttr(0x400e), rectA);
				// The patrol range is the left and right edge of the area rect named in slot 14.
				minX = rectA[0];
				maxX = rectA[2];
				break;

			case 36:
				childA = null;
				childB = null;
				hp = getAttr(0x400e);
				startTime = 0;
				break;

			case 11:
				spawnedChild = false;
				waiting = false;
				break;

			case 22:
			case 40:
				// Turns the tiles under the body into collision value 11. fillTiles converts rectA
				// to tile units in place.
				getRect(1, rectA);
				fillTiles(rectA, 11, true);
				break;

			case 31:
				target = null;
				owner = null;
				break;

			case 32:
				target = null;
				hasTarget = false;
				break;

			case 37:
			case 38:
			case 39:
				moveAfterDialog = false;
				finalTalkDone = false;
				timeLimitStart = 0;
				break;

			case 12:
				if (state == 0)
					return;
				break;
		}
	}

	/**
	 * Slots 10..13 hold a record's rectangle, in left, top, right, bottom order.
	 */
	private void setRectAttrs(short bounds[])
	{
		setAttr((short) 0x400a, bounds[0]);
		setAttr((short) 0x400b, bounds[1]);
		setAttr((short) 0x400c, bounds[2]);
		setAttr((short) 0x400d, bounds[3]);
	}

	/**
	 * Returns the live Actor for record idx, or null for a negative idx or a record World.getActor
	 * cannot provide. When the record is not active and flag is true, the target's stored rect is
	 * grown to also cover this object's rect, and its cell mask is recomputed from that union.
	 */
	private Actor getObject(int idx, boolean flag)
	{
		if (idx < 0)
			return null;
		if (World.actorSlots[idx] < 0)
		{
			Actor obj = World.getActor(idx);
			if (obj == null)
				return null;
			if (flag)
			{
				World.getActorRect(idx, rectA);
				World.getActorRect(dataIndex, rectB);
				World.unionRect(rectA, rectB);
				obj.setRectAttrs(rectA);
				World.actorCellMasks[obj.dataIndex] = World.cellMask(rectA);
			}
		}
		// The slot is read again after World.getActor, which may have filled it.
		return World.actors[World.actorSlots[idx]];
	}

	/**
	 * Marks the object as removed by setting index to -1, unless it is already removed or has bit
	 * 0x80 set, which the barricade and interact machines use to hold an object.
	 */
	public final boolean tryRemove()
	{
		if (index < 0)
			return false;
		if (hasFlags(0x80000080))
			return false;
		index = -1;
		return true;
	}

	/**
	 * Drops the player's behind and ahead links to this object, so a destroyed actor is not kept
	 * as the nearest enemy.
	 */
	public final void clearTargets()
	{
		if (World.player.behind == this)
			World.player.behind = null;
		if (World.player.ahead == this)
			World.player.ahead = null;
	}

	/**
	 * Ends the object: bit 0x2 makes load() skip the record later unless includeRemoved is set,
	 * and the flags are saved to slot 2 with mask 0x30000fff.
	 */
	private void destroy(boolean flag)
	{
		if (index < 0)
			return;
		setFlags(0x80000002);
		if (flag)
			setFlags(0x80000010);
		velX = 0;
		if (dataIndex >= 0)
			setAttr((short) 0x4002, flags & 0x30000fff);
		int i = index;
		// The next slot is read before deactivation so that the World.cursor walk, if it points at
		// this actor, can go on with the following one.
		int j = World.nextSlot[i];
		Actor obj = World.deactivate(i);
		if (obj != null)
		{
			clearTargets();
			if (World.cursor == i)
				World.cursor = j;
		}
	}

	/**
	 * Runs one step of this object's behaviour, chosen by type. Types with no case do nothing.
	 */
	public void update()
	{
		switch (type)
		{
			case 0:
			default:
				break;

			case 16:
			{
				// Frame 0 of this object drives World.started.
				World.started = frame < 1;
				if (hasFlags(0x48000000))
					destroy(false);
				break;
			}

			case 14:
				if (hasFlags(0x48000000))
					destroy(false);
				break;

			case 15:
				// Records the first touch only; after that the check short-circuits while the
				// player is still marked as touching this object.
				if (World.player.touched == this || !touchesPlayer(World.player))
					break;
				World.player.touched = this;
				break;

			case 9:
				updateInteract();
				break;

			case 10:
				updatePickup();
				break;

			case 12:
				updateGate();
				break;

			case 17:
				updateCameraArea();
				break;

			case 34:
				updateGeneral();
				break;

			case 24:
				// Overlap here is with the record rect, not with the body, so this works as a
				// region.
				if (isOverlap(World.player))
					World.player.area = this;
				break;

			case 22:
			case 40:
				updateBarricade();
				break;

			case 2:
				updateGrabber();
				break;

			case 1:
				updateSoldier();
				break;

			case 3:
				updateArcher();
				break;

			case 5:
				updatePatrol();
				break;

			case 4:
				updateDropEnemy();
				break;

			case 35:
				updateFinalBoss();
				break;

			case 37:
			case 38:
			case 39:
				checkCollect();
				break;

			case 36:
				updateMissionTimer();
				break;

			case 31:
				updateShot();
				break;

			case 32:
				updateArrow();
				break;

			case 26:
				updateFallingRock();
				break;

			case 30:
				// Type 30 and 33 objects never move; hit() moves them to state 1 while alive and
				// to state 2 on death.
				if (hp > 0)
					linkNearby();
				if (state == 1)
				{
					if (hasFlags(0x48000000))
						state = 0;
				}
				else
				if (state == 2 && hasFlags(0x48000000))
					destroy(false);
				break;

			case 33:
				if (hp > 0)
					linkNearby();
				if (state == 1)
				{
					if (hasFlags(0x48000000))
						state = 0;
				}
				else
				if (state == 2 && hasFlags(0x48000000))
					destroy(false);
				break;

			case 11:
				updateLauncher();
				break;

			case 29:
				updateFire();
				break;

		}
	}

	/**
	 * While the player stands in this record's rect, the object steers the camera: on the axes
	 * chosen by state bits the target is fixed to this object, and on the others slots 14 and 15
	 * are OR'ed into cameraBits bits 8..15 and 0..7.
	 */
	private void updateCameraArea()
	{
		World.getActorRect(dataIndex, rectA);
		if (!World.rectContains(rectA, World.player.x >> 8, World.player.y >> 8))
			return;
		// bit 0 and bit 1 of the state pick which axis is fixed to this object
		if ((state & 0x01) != 0)
			World.setTarget(x >> 8, World.targetY);
		else
			World.player.cameraBits |= getAttr(0x400e) << 8;
		if ((state & 0x02) != 0)
		{
			World.setTarget(World.targetX, y >> 8);
		} else
		{
			World.player.cameraBits |= getAttr(0x400f);
		}
		// The state bits are also packed into the top byte of World.player.cameraBits.
		World.player.cameraBits |= state << 24;
	}

	/**
	 * Moves an arrow: with a target it damages only that target, without one it damages the player
	 * through its attack box. Either hit removes the arrow.
	 */
	private void updateArrow()
	{
		if (target != null)
		{
			if (touchesPlayer(target))
			{
				target.hit(this, 10);
				destroy(false);
				return;
			}
		} else
		if (inAttackRange())
		{
			World.player.hit(this, 10);
			destroy(false);
			return;
		}
		// hasTarget keeps arrows aimed at a mission controller alive when they leave the camera
		// rect.
		if (!inPlayArea() && !hasTarget)
		{
			destroy(false);
			return;
		}
		// Position moves before velocity is updated, and no tile collision is done for arrows.
		x += scaleMove(velX);
		velX += scaleMove(accX);
		y += scaleMove(velY);
		velY += scaleMove(accY);
		// Acceleration may slow the arrow but not reverse it: facing 1 with velX at -5 gives -5 <
		// 0, so velX is zeroed.
		if (getDirection() * velX < 0)
			velX = 0;
	}

	/**
	 * States 3 and 4 are collectable pickups. The other states listed only play their animation
	 * and end, and state 5 stays forever.
	 */
	private void updatePickup()
	{
		switch (state)
		{
			case 0:
			case 1:
			case 2:
			case 7:
				if (hasFlags(0x48000000))
					destroy(false);
				break;

			case 5:
			default:
				break;

			case 6:
				if (hasFlags(0x48000000))
					destroy(false);
				break;

			case 3:
				if (touchesPlayer(World.player))
				{
					spawn(10, 6, x, y, getDirection() == -1);
					// State 3 restores full hit points.
					World.player.hp = World.player.maxHp;
					destroy(false);
				}
				break;

			case 4:
				if (touchesPlayer(World.player))
				{
					spawn(10, 6, x, y, getDirection() == -1);
					// State 4 raises the upgrade count, at most to 5, and sets maxHp to 100 + 16
					// per upgrade, so 5 upgrades give 180.
					Player.upgrades = Math.min(Player.upgrades + 1, 5);
					World.player.maxHp = (short)(100 + Player.upgrades * 16);
					destroy(false);
				}
				break;
		}
	}

	/**
	 * Charges while the player overlaps. Frame 4, reached from charge/10, starts a 21-unit timer,
	 * about 7 normal ticks, and then fires one type 31 child aimed at the record in attribute
	 * 0x400f.
	 */
	private void updateLauncher()
	{
		// Once a shot is out, the launcher rests in state 4 until updateShot clears spawnedChild,
		// which it does only when slot 14 is non-zero.
		if (spawnedChild)
		{
			setState(4);
			return;
		} else
		if (isOverlap(World.player))
		{
			World.player.launcher = this;
			if (!waiting)
			{
				// Charge picks the frame, for example 43 / 10 gives frame 4; loadFrame then
				// refreshes the bounds for it.
				frame = World.player.charge / 10;
				loadFrame();
			} else
			{
				frame = 4;
			}
			if (frame == 4)
			{
				waiting = true;
				timer += getTickStep();
				if (timer >= 21)
				{
					Actor obj;
					// The shot starts 50 px ahead of and 50 px above the launcher (12800 >> 8 =
					// 50).
					if ((obj = spawn(31, 6, x + (50 * getDirection() << 8), y - 12800, getDirection() == -1)) != null)
					{
						spawnedChild = true;
						setState(4);
						waiting = false;
						obj.target = getObject(getAttr(0x400f), true);
						obj.owner = this;
						if (getAttr(0x400e) == 0)
						{
							obj.velX = 3840 * getDirection();
							obj.velY = -3072;
							obj.accY = 768;
						} else
						{
							obj.velX = 2304 * getDirection();
							obj.velY = -5376;
							obj.accY = 512;
						}
						// Clearing bit 0x02000000 makes the shot's next setState keep these
						// velocities instead of loading them from the sprite.
						obj.clearFlags(0x42000000);
					}
					return;
				}
			} else
			{
				timer = 0;
			}
		}
	}

	/**
	 * Flies a launcher shot with the camera following it; state 6 is flight and state 7 is the
	 * impact animation.
	 */
	private void updateShot()
	{
		World.setTarget(x >> 8, y >> 8);
		// Top byte 3 marks both camera axes as fixed, like the state << 24 packing in
		// updateCameraArea.
		World.player.cameraBits = 0x3000000;
		// Bit 0x8 is set by spawn and cleared only in state 7, so until then a target that
		// disappears does not end the shot.
		if (!hasFlags(0x80000008))
		{
			if (target != null && target.index == -1)
			{
				destroy(false);
				target = null;
				if (owner.getAttr(0x400e) != 0)
					owner.spawnedChild = false;
			}
		}
		if (state == 6)
		{
			if (target != null)
			{
				if (target.touchesPlayer(this) && state == 6)
				{
					if (target.type == 33)
						target.hit(this, 1000);
					else
					if (target.type == 12)
					{
						target.hit(this, 1000);
						// The spawned effect takes its facing from the target's direction bit.
						spawn(12, 3, x, y, target.hasFlags(0x80000001));
					}
					World.shakeCount = 4;
					World.shakeAmplitude = 3;
					setState(7);
					return;
				}
			} else
			{
				Actor obj;
				// With no target the shot hits the nearest group-1 object within two tile heights,
				// other than another shot, whose body it overlaps.
				if ((obj = findNearest(-1, Game.typeGroups[1], TileMap.tileHeight * 2, 0, 0)) != null && obj.type != 31 && touchesPlayer(obj))
				{
					obj.hit(this, 1000);
					if (obj.type == 12)
						spawn(12, 3, x, y, obj.hasFlags(0x80000001));
					setState(7);
				}
			}
			// wallAhead and onFloor are read right after World.moveCurrentActor, so the shot stops
			// on any floor or wall.
			World.moveCurrentActor();
			if (onFloor | wallAhead)
			{
				setState(7);
				return;
			}
			x += scaleMove(velX);
			velX += scaleMove(accX);
			y += scaleMove(velY);
			velY += scaleMove(accY);
			// Falling speed is capped at 3840, 15 px per step.
			if (velY > 3840)
			{
				velY = 3840;
				return;
			}
		} else
		if (state == 7)
		{
			Actor obj;
			if ((obj = findNearest(-1, Game.typeGroups[1], TileMap.tileHeight * 2, 0, 0)) != null && obj.type != 31 && touchesPlayer(obj))
			{
				obj.hit(this, 1000);
				if (obj.type == 12)
					spawn(12, 3, x, y, obj.hasFlags(0x80000001));
			}
			if (hasFlags(0x48000000))
			{
				// A shot with no target ends after the impact animation; with a target it only
				// clears bit 0x8 and waits.
				if (target == null)
				{
					destroy(false);
					if (owner != null && owner.getAttr(0x400e) != 0)
						owner.spawnedChild = false;
					return;
				} else
				{
					clearFlags(0x80000008);
				}
			}
		}
	}

	/**
	 * Cycles between state 0, which burns the player for 10 per call while touching, for 30 units
	 * (10 normal calls), and state 1, which is harmless, for 150 units (50 calls).
	 */
	private void updateFire()
	{
		timer += getTickStep();
		if (state == 1)
		{
			if (timer >= 150)
			{
				setState(0);
				timer = 0;
			}
		} else
		if (state == 0)
		{
			if (touchesPlayer(World.player))
				World.player.hit(this, 10);
			if (timer >= 30)
			{
				setState(1);
				timer = 0;
			}
		}
	}

	/**
	 * Gate sequence: hit() moves it to state 1; at the end of that animation it goes to state 2,
	 * and at the end of that the collision under the body is cleared and the gate is removed.
	 */
	private void updateGate()
	{
		if (state == 1)
		{
			if (hasFlags(0x48000000))
				setState(2);
		} else
		if (state == 2)
		{
			if (hasFlags(0x48000000))
			{
				getRect(1, rectA);
				// With set false, fillTiles writes 0 whatever the value argument is.
				fillTiles(rectA, 10, false);
				destroy(false);
			}
		} else
		if (state == 3 && hasFlags(0x48000000))
			destroy(false);
	}

	/**
	 * Opens when the player enters the record rect: a waiting state moves to the next one, which
	 * holds bit 0x80 and counts 18 calls before clearing the body's collision tiles. Type 22 waits
	 * in 0, 2, 6, 10, counts in 1, 3, 7, 11 and finishes in 4, 8, 12; other types use 0, 1, 2.
	 */
	private void updateBarricade()
	{
		if (((state == 2 || state == 6 || state == 10) && type == 22) || state == 0)
		{
			if (isOverlap(World.player))
			{
				setState(state + 1);
				return;
			}
		} else
		if (((state == 3 || state == 7 || state == 11) && type == 22) || state == 1)
		{
			setFlags(0x80000080);
			// This counter goes up by one per call, not by getTickStep, so slow mode does not
			// lengthen it.
			if (++timer >= 18)
			{
				timer = 0;
				getRect(1, rectA);
				fillTiles(rectA, 11, false);
				setState(state + 1);
			}
		} else
		if (((state == 4 || state == 8 || state == 12) && type == 22 || state == 2) && hasFlags(0x48000000))
		{
			clearFlags(0x80000008);
			clearFlags(0x80000080);
		}
	}

	/**
	 * Grabber cycle: 21 watch, 22 approach, 23 hold the player, 25 strike, 27 flinch, 32 and 33
	 * knockdown, 31 recovery, 29 removal.
	 */
	private void updateGrabber()
	{
		timer += getTickStep();
		if (hp > 0)
		{
			linkNearby();
			if (isPlayerInFront())
				linkCell();
		}
		Player player = World.player;
		nextState = state;
		switch (state)
		{
			case 21:
				// A player in state 12 or with no hit points is not chased.
				if (timer > 3 && isPlayerInFront() && player.state != 12 && player.hp > 0)
					nextState = 22;
				break;

			case 22:
				if (!isPlayerInFront() || player.hp <= 0)
				{
					nextState = 21;
					break;
				}
				if (player.hp > 0 && horizontalGap(player) <= 1)
				{
					// A grab needs a gap of at most 1 px and exactly the same y.
					if (y == player.y)
					{
						nextState = 23;
						locked = true;
						// The grab locks this object against hits, lets the hold animation loop,
						// and turns the player to face opposite to the grabber's facing, that is
						// toward it.
						clearFlags(0x44000000);
						player.setDirection(hasFlags(0x80000001) ? 1 : -1);
						player.setSubState(31);
						player.setState(57);
						player.holder = this;
						break;
					}
					nextState = 21;
				}
				break;

			case 23:
				if (hasFlags(0x48000000))
				{
					player.hp -= 2;
					clearFlags(0x48000000);
					// abs(nextInt % 100) lies in 0..99, so values above 85 (86..99) give the grab
					// a 14% chance per loop to end in a strike.
					if (Math.abs(World.random.nextInt() % 100) > 85)
						nextState = 25;
				}
				if (!isPlayerInFront())
				{
					nextState = 21;
					player.holder = null;
				}
				break;

			case 25:
				if (inAttackRange())
					player.hit(this, 10);
				if (hasFlags(0x48000000))
					nextState = 21;
				break;

			case 26:
				if (timer > 45)
					nextState = 21;
				break;

			case 27:
				if (hasFlags(0x48000000))
					nextState = 21;
				break;

			case 32:
				if (frame == 3)
					spawn(10, 1, x, y, getDirection() == -1);
				if (hasFlags(0x48000000))
					nextState = 33;
				break;

			case 33:
				if (hasFlags(0x48000000))
					if (hp > 0)
					{
						nextState = 31;
						locked = true;
					} else
					{
						destroy(false);
						return;
					}
				break;

			case 29:
				if (hasFlags(0x48000000))
				{
					destroy(false);
					return;
				}
				break;

			case 31:
				if (hasFlags(0x48000000))
				{
					locked = false;
					nextState = 21;
				}
				break;

			default:
				break;
		}
		if (nextState != state)
		{
			setState(nextState);
			timer = 0;
		}
		World.moveCurrentActor();
		// The grabber stops at a wall or a ledge ahead; reversing is not checked here.
		if (wallAhead || !floorAhead)
		{
			accX = 0;
			velX = 0;
		}
		x += scaleMove(velX);
		velX += scaleMove(accX);
		y += scaleMove(velY);
		velY += scaleMove(accY);
	}

	/**
	 * Patrol cycle: 17 watch, 18 when the player is more than 30 px away, 19 attack, 20 fall after
	 * any hit.
	 */
	private void updatePatrol()
	{
		timer += getTickStep();
		Actor player = World.player;
		nextState = state;
		if (hp > 0)
		{
			linkNearby();
			if (isPlayerInFront())
				linkCell();
		}
		switch (state)
		{
			case 17:
				if (touchesPlayer(player) && !isFacing(player))
					flip();
				if (!isPlayerInFront())
					break;
				if (horizontalGap(player) > 30)
				{
					nextState = 18;
					break;
				}
				// Attacks after 36 units (12 normal calls) when the vertical gap is under 15 px
				// (3840 >> 8) or the player is in subState 16.
				if (timer > 36 && (Math.abs(y - player.y) < 3840 || player.subState == 16))
					nextState = 19;
				break;

			case 18:
				if (!isPlayerInFront())
				{
					nextState = 17;
					break;
				}
				if (horizontalGap(player) < 30)
					nextState = 17;
				break;

			case 19:
				if (inAttackRange())
				{
					player.faceToward(this);
					player.hit(this, 10);
				}
				if (hasFlags(0x48000000))
					nextState = 17;
				break;

			case 20:
			{
				hp = 0;
				World.moveCurrentActor();
				if (onFloor)
				{
					destroy(false);
					return;
				}
				if (!inPlayArea())
				{
					destroy(false);
					return;
				}
				break;
			}

		}
		if (nextState != state)
		{
			setState(nextState);
			timer = 0;
		}
		x += scaleMove(velX);
		velX += scaleMove(accX);
		y += scaleMove(velY);
		velY += scaleMove(accY);
		// minX and maxX are pixels; shifting by 8 compares them with x, so minX 100 becomes 25600.
		int left = minX << 8;
		int right = maxX << 8;
		if (x < left)
		{
			x = left;
			return;
		}
		if (x > right)
			x = right;
	}

	/**
	 * Waits for the player in the record rect, falls while damaging, and either vanishes or, when
	 * slot 15 is non-zero, lands and turns into a grabber.
	 */
	private void updateDropEnemy()
	{
		timer += getTickStep();
		Actor player = World.player;
		nextState = state;
		if (hp > 0)
			linkNearby();
		switch (state)
		{
			case 12:
				if (isOverlap(World.player))
					nextState = 13;
				break;

			case 13:
				if (inAttackRange())
					player.hit(this, 10);
				// maxX holds the landing line for this type
				if (y >= maxX << 8)
				{
					nextState = 15;
					// At the landing line the last frame is held, and clearing bit 0x02000000 lets
					// setState(15) keep the falling velocities.
					setFlags(0x44000000);
					clearFlags(0x42000000);
				}
				break;

			case 14:
				if (hasFlags(0x48000000))
					destroy(false);
				break;

			case 15:
			{
				World.moveCurrentActor();
				if (getAttr(0x400f) != 0)
				{
					if (onFloor)
						nextState = 16;
					break;
				}
				if (inPlayArea() && !onFloor)
					break;
				destroy(false);
				return;
			}

			case 16:
				if (hasFlags(0x48000000))
				{
					// type must change before reset(), which branches on it and places the object
					// as a type 2 grabber with a 60 px settle; hp is then overwritten from slot
					// 16.
					type = 2;
					faceToward(player);
					setState(21);
					reset();
					hp = getAttr(0x4010);
					return;
				}
				break;

			default:
				break;
		}
		if (nextState != state)
			setState(nextState);
		x += scaleMove(velX);
		velX += scaleMove(accX);
		y += scaleMove(velY);
		velY += scaleMove(accY);
	}

	/**
	 * Rock sequence: 0 waits, 1 and 2 shake, 3 falls or rests, 4 delays, 5 shatters.
	 */
	private void updateFallingRock()
	{
		timer += getTickStep();
		switch (state)
		{
			case 0:
				// The player must first be outside the area and then inside it; while outside,
				// setState(0) restarts the idle animation on every call.
				if (!isOverlap(World.player))
				{
					sawPlayer = true;
					setState(0);
					break;
				}
				if (sawPlayer && hasFlags(0x48000000))
					setState(1);
				break;

			case 1:
				if (hasFlags(0x48000000))
					setState(2);
				break;

			case 2:
				if (touchesPlayer(World.player))
				{
					World.player.hit(this, 3);
					timer = 0;
					// Writing 2 to slot 7 (the state load() reads) makes a reloaded rock start in
					// state 2.
					setAttr((short) 0x4007, 2);
				}
				break;

			case 3:
				if (velY == 0)
				{
					if (isOverlap(World.player))
					{
						setState(4);
						timer = 0;
					}
					break;
				}
				if (velY > 0)
				{
					World.moveCurrentActor();
					if (touchesPlayer(World.player))
					{
						World.player.hit(this, 10);
						timer = 0;
					}
					if (onFloor)
						setState(5);
				}
				break;

			case 4:
				// After 60 units (20 normal calls) the rock drops with velocity 3072 (12 px) and
				// gravity 256 (1 px).
				if (timer > 60)
				{
					setState(3);
					velY = 3072;
					accY = 256;
				}
				break;

			case 5:
				if (touchesPlayer(World.player))
				{
					World.player.hit(this, 10);
					timer = 0;
				}
				if (hasFlags(0x48000000))
					destroy(false);
				break;

			default:
				break;
		}
		x += scaleMove(velX);
		velX += scaleMove(accX);
		y += scaleMove(velY);
		velY += scaleMove(accY);
	}

	/**
	 * Soldier behaviour in subStates: 1 watch, 3 alert, 4 chase, 6 attack, 7 hit reaction, 5
	 * knockdown and getting up, 10 dying. Body states come from nextState.
	 */
	private void updateSoldier()
	{
		timer += getTickStep();
		nextState = state;
		Actor player = World.player;
		// subState is set directly below, not through setSubState, so comparing with this copy is
		// how timer gets reset and prevSubState stays untouched.
		int oldSubState = subState;

		if (hp > 0)
		{
			linkNearby();
			if (isPlayerInFront())
				linkCell();
		}
		boolean inBody = touchesPlayer(player);
		switch (subState)
		{
			default:
				break;

			case 1:
				if (isPlayerInFront() || inBody)
					subState = 3;
				else
				if (parent == null)
					nextState = 0;
				break;

			case 3:
				// timer moves in steps of 3 or 1, and both reach exactly 9 (after 3 or 9 calls),
				// so the alert effect is spawned once, 15 px above the body top.
				if (timer == 9)
					spawn(10, 7, x, y + ((bounds[1] - 15) << 8), false);
				if (timer >= 18)
				{
					subState = 4;
					nextState = 0;
				}
				if (!isFacing(World.player))
					flip();
				break;

			case 4:
			{
				World.moveCurrentActor();
				if (!isPlayerInFront())
				{
					subState = 1;
					break;
				}
				// More than 35 px away with floor ahead switches to state 2; otherwise the soldier
				// attacks after 36 units or right after getting up.
				if (horizontalGap(player) > 35 && floorAhead)
				{
					nextState = 2;
					break;
				}
				if (timer > 36 || canRetreat)
				{
					subState = 6;
					// State 3 is used when the soldier's top is above the player's origin row or
					// the player is in subState 16.
					if ((y >> 8) + bounds[1] < player.y >> 8 || player.subState == 16)
					{
						nextState = 3;
						canRetreat = false;
					}
				} else
				{
					nextState = 0;
				}
				break;
			}

			case 5:
				if (hasFlags(0x48000000))
					if (state == 11)
					{
						nextState = 9;
						locked = true;
					} else
					if (state == 9)
					{
						subState = 4;
						nextState = 0;
						// canRetreat makes the next chase pass attack at once instead of waiting
						// 36 units.
						canRetreat = true;
						locked = false;
					}
				break;

			case 7:
				if (state == 10 && frame == 2)
					spawn(10, 1, x, y, getDirection() == -1);
				if (hasFlags(0x48000000))
					if (state == 5)
					{
						subState = 10;
						hp = 0;
					} else
					if (state == 10)
					{
						subState = 5;
						nextState = 11;
					} else
					{
						subState = 4;
						nextState = 0;
					}
				break;

			case 6:
				// This path always returns to state 0.
				if (hasFlags(0x48000000))
				{
					subState = 4;
					nextState = 0;
				} else
				if (inAttackRange())
					player.hit(this, 15);
				break;

			case 10:
				if (hasFlags(0x48000000))
				{
					if (state == 10)
					{
						nextState = 11;
					} else
					{
						if (parent != null)
						{
							// Clearing childA and spawnTimer lets the mission controller spawn the
							// next soldier after 165 more units.
							parent.spawnTimer = 0;
							parent.childA = null;
						}
						destroy(false);
					}
				}
				break;
		}
		if (oldSubState != subState)
			timer = 0;
		if (nextState != state)
			setState(nextState);
		World.moveCurrentActor();
		// Motion stops only when moving toward a wall or ledge: velX * direction > 0 is forward, <
		// 0 is backward.
		if ((wallAhead || !floorAhead) && velX * getDirection() > 0 || (wallBehind || !floorBehind) && velX * getDirection() < 0)
		{
			accX = 0;
			velX = 0;
		}
		x += scaleMove(velX);
		velX += scaleMove(accX);
		y += scaleMove(velY);
		velY += scaleMove(accY);
	}

	/**
	 * Archer: state 34 aims, 36..40 shoot, 41 flinch, 45 recover, 47 and 48 knockdown, 42 removal,
	 * 35 walk-in.
	 */
	private void updateArcher()
	{
		timer += getTickStep();
		nextState = state;
		Actor player = World.player;
		int myX = x >> 8;
		int myY = y >> 8;
		int pX = player.x >> 8;
		int pY = player.y >> 8;
		if (hp > 0)
		{
			linkNearby();
			if (isPlayerInFront())
				linkCell();
		}
		// The line of sight runs from the archer's top to the player's middle height; without it
		// an archer with no parent just waits in 34.
		if (!World.isPathClear(myX, myY + bounds[1], pX, pY + World.player.bounds[1] / 2) && parent == null)
		{
			nextState = 34;
		} else
		{
			switch (state)
			{
				default:
					break;

				case 34:
					// A mission archer shoots straight every 60 units until the goal is met.
					if (parent != null)
					{
						if (timer >= 60 && !Player.goalMet)
							nextState = 36;
						break;
					}
					if (!isFacing(player))
						flip();
					if (timer < 60)
						break;
					// Within 15 px horizontally it shoots up (39) if the player's bottom is above
					// the archer's top, or down (40) if the player's top is below the archer's
					// origin. Within 40 px vertically it shoots level (36). Otherwise 38 shoots
					// lower and 37 higher.
					if (Math.abs(pX - myX) < 15)
					{
						if (pY + World.player.bounds[3] < myY + bounds[1])
						{
							nextState = 39;
							break;
						}
						if (pY + World.player.bounds[1] > myY)
							nextState = 40;
						break;
					}
					if (Math.abs(pY - myY) < 40)
					{
						nextState = 36;
						break;
					}
					if (pY > myY)
					{
						nextState = 38;
						break;
					}
					nextState = 37;
					break;

				case 35:
					// 794624 is 3104 px, so a mission archer spawned at 3200 px walks 96 px before
					// aiming.
					if (x <= 794624)
						nextState = 34;
					break;

				case 36:
				case 37:
				case 38:
				case 39:
				case 40:
					if (frame == 11 && frameTick == 1)
					{
						Actor obj;
						// The arrow's state is state - 36 (0..4) and it leaves from the attack
						// box's left and bottom edge.
						if ((obj = spawn(32, state - 36, x + (bounds[4] << 8), y + (bounds[7] << 8), getDirection() == -1)) != null)
						{
							obj.setFlags(0x44000000);
							if (parent != null)
							{
								obj.target = parent;
								obj.hasTarget = true;
							}
						}
						break;
					}
					if (hasFlags(0x48000000))
						nextState = 34;
					break;

				case 41:
					if (hasFlags(0x48000000))
					{
						if (state == 47)
						{
							nextState = 48;
							break;
						}
						nextState = 34;
					}
					break;

				case 42:
					if (hasFlags(0x48000000))
					{
						if (parent != null)
							parent.timer = 0;
						destroy(false);
					}
					break;

				case 45:
					if (hasFlags(0x48000000))
					{
						nextState = 34;
						locked = false;
					}
					break;

				case 47:
					if (frame == 2)
						spawn(10, 1, x, y, getDirection() == -1);
					if (hasFlags(0x48000000))
						nextState = 48;
					break;

				case 48:
					if (hasFlags(0x48000000))
						if (hp > 0)
						{
							nextState = 45;
							locked = true;
						} else
						{
							if (parent != null)
							{
								parent.timer = 0;
								parent.childB = null;
							}
							destroy(false);
						}
					break;
			}
		}
		if (nextState != state)
		{
			setState(nextState);
			timer = 0;
		}
		World.moveCurrentActor();
		if ((wallAhead || !floorAhead) && velX * getDirection() > 0 || (wallBehind || !floorBehind) && velX * getDirection() < 0)
		{
			accX = 0;
			velX = 0;
		}
		x += scaleMove(velX);
		velX += scaleMove(accX);
		y += scaleMove(velY);
		velY += scaleMove(accY);
	}

	/**
	 * Starts a dialog once when the player overlaps this record and slot 17 is non-zero, then
	 * clears slot 17 so it cannot start again.
	 */
	private void checkCollect()
	{
		if (frameTick != 1 && isOverlap(World.player) && getAttr(0x4011) != 0 && World.player.subState != 12)
		{
			// The player is settled 80 px down and faced toward the speaker before the dialog
			// state starts.
			World.player.attachTo(20480);
			World.player.faceToward(this);
			World.player.setSubState(0);
			World.player.setState(1);
			Game.setState(Game.kDialog);
			Game.dialogIndex = getAttr(0x400e);
			Game.dialogLast = getAttr(0x400f);
			Game.hintIndex = getAttr(0x4010);
			// Keys are cleared so a key held now does not act inside the dialog.
			Keys.clear();
			setAttr((short) 0x4011, 0);
			// Chapter-specific positions, measured in tiles, set the shared dialog flags read by
			// other objects.
			if (Game.chapter == 2 && x > 200 * TileMap.tileHeight << 8)
				moveAfterDialog = true;
			else
			if (Game.chapter == 3 && y > 48 * TileMap.tileHeight << 8)
				sideReached = true;
			else
			if (Game.chapter == 5 && x < 15 * TileMap.tileHeight << 8)
				sideReached = true;
			if (Game.chapter == 6)
				finalTalkDone = true;
		}
	}

	/**
	 * Only active when Game.state is kInGame and Player.goalMet is false. It counts durationMs (120 s) from the
	 * first trigger and keeps respawning one type 1 child and one type 3 child.
	 */
	private void updateMissionTimer()
	{
		if (Game.state != Game.kInGame)
			return;
		if (Player.goalMet)
			return;
		timer += getTickStep();
		spawnTimer += getTickStep();
		switch (state)
		{
			case 0:
			{
				Actor obj;
				// The countdown starts when the record in slot 15 has had its slot 17 cleared,
				// which checkCollect does when its dialog starts.
				if ((obj = getObject(getAttr(0x400f), false)) != null && obj.getAttr(0x4011) == 0)
				{
					setState(1);
					Player.finalFight = true;
					startTime = System.currentTimeMillis();
					return;
				}
				break;
			}

			case 1:
			{
				// Surviving the full duration with hit points left meets the goal and writes 1 to
				// slot 15 of the record named in slot 16, the slot updateInteract tests in state
				// 22.
				if (System.currentTimeMillis() - startTime > durationMs && hp > 0)
				{
					setState(0);
					locked = true;
					Player.goalMet = true;
					Actor obj;
					if ((obj = getObject(getAttr(0x4010), false)) != null)
						obj.setAttr((short) 0x400f, 1);
				}
				Actor obj;
				// A soldier is sent in state 2 at 2816 px, 272 px (17 << 12) with 30 hp after 165
				// units (55 normal calls), when none is alive.
				if (childA == null && spawnTimer > 165)
					if ((obj = spawn(1, 2, 2816 << 8, 17 << 12, false)) != null)
					{
						obj.hp = 30;
						spawnTimer = 0;
						childA = obj;
						obj.parent = this;
					}
				// An archer is sent in state 35 at 3200 px, 144 px with 1 hp after 135 units, when
				// none is alive.
				if (childB == null && timer > 135)
				{
					if ((obj = spawn(3, 0x23, 3200 << 8, 9 << 12, true)) != null)
					{
						obj.hp = 1;
						timer = 0;
						childB = obj;
						obj.parent = this;
					}
					return;
				}
				break;
			}

			case 2:
				// hit() moves this object to state 2 on any damage. If its hit points are gone
				// when that animation ends, the player is killed and the game is lost.
				if (hasFlags(0x48000000))
					if (hp <= 0)
					{
						destroy(false);
						World.player.setSubState(12);
						World.player.setState(29);
						World.player.hp = 0;
						Game.lost = true;
					} else
					{
						setState(1);
					}
				break;
		}
	}

	/**
	 * General (type 34): subStates 1 watch, 4 chase, 5 leap, 6 attack, 7 hit reaction, 8 backstep,
	 * 10 dying.
	 */
	private void updateGeneral()
	{
		timer += getTickStep();
		nextState = state;
		Actor player = World.player;
		int oldSubState = subState;
		if (hp > 0)
		{
			linkNearby();
			if (isPlayerInFront() || subState == 5)
				linkCell();
		}
		switch (subState)
		{
			default:
				break;

			case 1:
				if (!isPlayerInFront() && !touchesPlayer(player))
					break;
				subState = 4;
				break;

			case 4:
				World.moveCurrentActor();
				if (hasFlags(0x48000000) && !isFacing(player))
					flip();
				if (isPlayerInFront() && player.subState != 15 && player.subState != 12)
				{
					// More than 50 px away with floor ahead means running (state 1); between 30
					// and 50 px there is a 14% chance per call (0..13) of a leap.
					if (horizontalGap(player) > 50 && isFacing(player) && floorAhead)
					{
						nextState = 1;
						break;
					}
					if (horizontalGap(player) > 30 && isFacing(player))
					{
						if (Math.abs(World.random.nextInt() % 100) < 14)
						{
							subState = 5;
							nextState = 4;
							locked = true;
						}
						break;
					}
					if (timer > 36)
					{
						subState = 6;
						// State 2 is chosen only when the general's top is above the player's
						// origin row or the player is in subState 16; otherwise nextState is left
						// unchanged.
						if ((y >> 8) + bounds[1] >= player.y >> 8 && player.subState != 16)
							break;
						nextState = 2;
					}
					break;
				}
				nextState = 0;
				break;

			case 5:
				if (inAttackRange())
					player.hit(this, 10);
				World.moveCurrentActor();
				if (state == 4 && hasFlags(0x48000000))
				{
					nextState = 5;
					setState(5);
					// The leap covers a sixteenth of the horizontal gap per step, and the last
					// frame is held until landing.
					velX = (player.x - x) / 16;
					setFlags(0x44000000);
					break;
				}
				if (state == 5 && onFloor)
				{
					nextState = 6;
					clearFlags(0x44000000);
					spawn(10, 1, x, y, getDirection() == -1);
					World.shakeCount = 4;
					World.shakeAmplitude = 2;
					break;
				}
				if (state == 6 && hasFlags(0x48000000))
				{
					subState = 4;
					nextState = 0;
					setState(nextState);
					locked = false;
				}
				break;

			case 6:
				if (frame == 6)
				{
					World.shakeCount = 4;
					World.shakeAmplitude = 3;
				}
				if (inAttackRange())
					player.hit(this, 10);
				if (hasFlags(0x48000000))
				{
					World.moveCurrentActor();
					// After an attack there is a 70% chance (0..69) of a backstep, needing a gap
					// under 50 px, state 2, and free floor behind.
					if (Math.abs(World.random.nextInt() % 100) < 70 && horizontalGap(player) < 50 && state == 2 && !wallBehind && floorBehind && onFloor)
					{
						subState = 8;
						nextState = 3;
						locked = true;
						break;
					}
					subState = 4;
					nextState = 0;
				}
				break;

			case 7:
				if (hasFlags(0x48000000))
				{
					World.moveCurrentActor();
					// stunned is set in hit() by the player's state 65 at frame 5; it turns the
					// reaction into a counterattack.
					if (stunned)
					{
						subState = 6;
						nextState = 7;
						stunned = false;
						break;
					}
					// Values 61..99 give a 39% chance of a backstep after a flinch.
					if (Math.abs(World.random.nextInt() % 100) > 60 && horizontalGap(player) < 50 && !wallBehind && floorBehind && onFloor)
					{
						subState = 8;
						nextState = 3;
						locked = true;
						break;
					}
					subState = 4;
					nextState = 0;
				}
				break;

			case 8:
				World.moveCurrentActor();
				if (wallBehind || !floorBehind)
					velX = 0;
				if (hasFlags(0x48000000))
				{
					subState = 4;
					nextState = 0;
					locked = false;
				}
				break;

			case 10:
				if (hasFlags(0x48000000))
				{
					if (state == 9)
					{
						nextState = 10;
						break;
					}
					if (state == 10)
					{
						Player.goalMet = true;
						Actor obj;
						// Winning writes 1 to slot 15 of the record named in this object's slot
						// 15.
						if ((obj = getObject(getAttr(0x400f), true)) != null)
							obj.setAttr((short) 0x400f, 1);
						else
							System.out.println("Can't load levelClear !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
						destroy(false);
					}
				}
				break;
		}
		if (subState != oldSubState)
			timer = 0;
		if (nextState != state)
		{
			setState(nextState);
			// Entering the running state also spawns a dust effect.
			if (state == 1)
				spawn(10, 2, x, y, getDirection() == -1);
		}
		World.moveCurrentActor();
		// Only walls stop the general; unlike the soldier it is not stopped at ledges.
		if (wallAhead)
		{
			accX = 0;
			velX = 0;
		}
		x += scaleMove(velX);
		velX += scaleMove(accX);
		y += scaleMove(velY);
		velY += scaleMove(accY);
	}

	/**
	 * Runs only when Game.state is kInGame. dizzyTimer counts down per call, and when it runs out the hit
	 * count for the dizzy condition is cleared.
	 */
	private void updateFinalBoss()
	{
		if (Game.state != Game.kInGame)
			return;
		timer += getTickStep();
		if (dizzyTimer > 0)
		{
			dizzyTimer--;
			if (dizzyTimer <= 0)
			{
				dizzyCount = 0;
				dizzyTimer = 0;
			}
		}
		nextState = state;
		Actor player = World.player;
		int oldSubState = subState;
		if (hp > 0)
			linkNearby();
		// In pixels, y 288 (73728 >> 8) is the lower ground line and 144 (36864 >> 8) the upper
		// one; these jumps start when the boss is within 5 px of 288 or exactly at 144.
		int myX = x >> 8;
		int myY = y >> 8;
		int pY = player.y >> 8;
		switch (subState)
		{
			case 3:
				// The pause lasts 60 units in state 4 and 36 otherwise.
				if (state == 4)
				{
					if (timer > 60)
						subState = 4;
					break;
				}
				if (timer > 36)
					subState = 4;
				break;

			case 4:
				if (hasFlags(0x48000000) && !isFacing(player))
					flip();
				// When the player is not in the band beside the boss, it first pauses once in
				// subState 3 and then chooses a jump or attack from the player's subState and
				// height.
				if (!isPlayerAbove())
				{
					nextState = 0;
					if (prevSubState != 3)
					{
						subState = 3;
						if (isFacing(player))
							nextState = 4;
						break;
					}
					if (player.subState == 20)
					{
						if (pY > 7 * TileMap.tileHeight)
						{
							if (Math.abs(myY - 288) < 5)
							{
								if (myX > 96)
								{
									nextState = 1;
									break;
								}
								subState = 6;
								nextState = 8;
								break;
							}
							if (player.hp > 0)
							{
								subState = 5;
								nextState = 2;
								setState(2);
								// Jumps set a seventh of the remaining distance as velocity right
								// after setState(2), replacing the loaded values; from x 288 px,
								// velX = (40960 - 73728) / 7 = -4681, about -18 px per step.
								velX = (24576 - x) / 7;
								velY = (73728 - y) / 7;
								setDirection(-1);
								spawn(10, 1, x, y, getDirection() == -1);
							}
							break;
						}
						if (Math.abs(myY - 288) < 5)
						{
							subState = 10;
							nextState = 2;
							setState(2);
							velX = (40960 - x) / 7;
							velY = (36864 - y) / 7;
							if ((40960 - x) * getDirection() < 0)
								setDirection(-getDirection());
							spawn(10, 1, x, y, getDirection() == -1);
							break;
						}
						if (myX > 112)
						{
							nextState = 1;
							break;
						}
						subState = 6;
						nextState = 8;
						break;
					}
					if (player.subState == 34)
					{
						if (Math.abs(myY - 288) < 5)
						{
							subState = 10;
							nextState = 2;
							setState(2);
							velX = (40960 - x) / 7;
							velY = (36864 - y) / 7;
							if ((40960 - x) * getDirection() < 0)
								setDirection(-getDirection());
							spawn(10, 1, x, y, getDirection() == -1);
							break;
						}
						if (!isFacing(player))
							flip();
						subState = 6;
						nextState = 6;
						break;
					}
					if (pY <= 160)
					{
						if (myY == 288)
						{
							subState = 10;
							nextState = 2;
							setState(2);
							velX = (40960 - x) / 7;
							velY = (36864 - y) / 7;
							if ((40960 - x) * getDirection() < 0)
								setDirection(-getDirection());
							spawn(10, 1, x, y, getDirection() == -1);
						}
						break;
					}
					if (player.subState != 6 && myY == 144)
					{
						subState = 9;
						nextState = 2;
						setState(2);
						// The jump target is the camera rect's horizontal centre ((left + right)
						// << 7), capped at 20 tile heights.
						velX = (Math.min(World.cameraRect[0] + World.cameraRect[2] << 7, 20 * TileMap.tileHeight << 8) - x) / 7;
						velY = (73728 - y) / 7;
						if (((World.cameraRect[0] + World.cameraRect[2] << 7) - x) * getDirection() < 0)
							setDirection(-getDirection());
						spawn(10, 1, x, y, getDirection() == -1);
					}
					break;
				}
				if (player.subState != 4 && player.state != 36 && player.subState != 19)
				{
					// 24320 is 95 px; farther than that the boss walks toward the player, and
					// otherwise it attacks after 36 units.
					if (Math.abs(x - player.x) > 24320 && player.subState != 34 && player.subState != 19)
					{
						nextState = 1;
						break;
					}
					if (timer > 36)
					{
						subState = 6;
						nextState = 5;
					}
				}
				break;

			case 5:
				// Falling jumps stay locked against hits until y reaches the lower line.
				locked = true;
				if (myY >= 288)
				{
					subState = 12;
					nextState = 3;
					setState(3);
					locked = false;
					spawn(10, 1, x, y, getDirection() == -1);
				}
				break;

			case 6:
				if (inAttackRange())
					player.hit(this, 10);
				if (hasFlags(0x48000000))
				{
					attackCount++;
					// After 7 finished attacks at the lower height, attackCount is set to -1.
					// Landing at the upper height sees the -1 and enters the long hold (subState
					// 11).
					if (attackCount >= 7 && Math.abs(myY - 288) < 5)
					{
						subState = 10;
						nextState = 2;
						setState(2);
						velX = (40960 - x) / 7;
						velY = (36864 - y) / 7;
						if ((40960 - x) * getDirection() < 0)
							setDirection(-getDirection());
						spawn(10, 1, x, y, getDirection() == -1);
						attackCount = -1;
						break;
					}
					subState = 4;
					nextState = 0;
				}
				break;

			case 7:
				// The hit reaction checks the tiles under its own body and stops sliding at a
				// ledge behind.
				getRect(1, rectA);
				scanTiles(rectA, getDirection());
				if (!floorBehind)
					velX = 0;
				if (hasFlags(0x48000000))
				{
					if (stunned)
					{
						subState = 6;
						// abs() is applied before % here, giving a roughly even split between
						// states 9 and 7.
						if (Math.abs(World.random.nextInt()) % 100 > 50)
							nextState = 9;
						else
							nextState = 7;
						stunned = false;
						break;
					}
					subState = 4;
					nextState = 0;
				}
				break;

			case 8:
				if (hasFlags(0x48000000))
				{
					if (state == 11 && hp <= 0)
					{
						nextState = 12;
						break;
					}
					if (state == 12)
					{
						Actor obj;
						// Death writes 1 to slot 15 of the record named in the boss's own slot 15.
						if ((obj = getObject(getAttr(0x400f), false)) != null)
							obj.setAttr((short) 0x400f, 1);
						destroy(false);
					}
				}
				break;

			case 9:
				locked = true;
				if (myY >= 288)
				{
					subState = 12;
					nextState = 3;
					setState(3);
					locked = false;
					spawn(10, 1, x, y, getDirection() == -1);
				}
				break;

			case 10:
				locked = true;
				if (myY <= 144)
				{
					// An attackCount of -1 left by subState 6 turns this landing into the long
					// hold, 210 units (70 normal calls).
					if (attackCount == -1)
					{
						attackCount = 0;
						subState = 11;
						nextState = 4;
						setState(4);
						clearFlags(0x44000000);
					} else
					{
						subState = 12;
						nextState = 3;
						setState(3);
					}
					locked = false;
					spawn(10, 1, x, y, getDirection() == -1);
				}
				break;

			case 11:
				if (timer > 210)
				{
					nextState = 0;
					subState = 4;
				}
				break;

			case 12:
				if (hasFlags(0x48000000))
				{
					nextState = 0;
					subState = 4;
				}
				break;

			case 13:
				// The intro waits for finalTalkDone from checkCollect, then jumps left with 8 px
				// forward, 3 up and a gravity of 2; clearing bit 0x02000000 keeps these values
				// through setState(2).
				if (finalTalkDone)
				{
					subState = 14;
					nextState = 2;
					velX = -2048;
					velY = -768;
					accY = 512;
					clearFlags(0x42000000);
				}
				break;

			case 14:
				locked = true;
				if (y >= 73728)
				{
					subState = 12;
					nextState = 3;
					setFlags(0x42000000);
					setState(3);
					// y is snapped to the lower line so the landing lands exactly at 288 px.
					y = 73728;
					locked = false;
					spawn(10, 1, x, y, getDirection() == -1);
					Player.finalFight = true;
				}
				break;

			default:
				break;
		}
		if (oldSubState != subState)
		{
			prevSubState = oldSubState;
			timer = 0;
		}
		if (nextState != state)
			setState(nextState);
		if (Player.finalFight)
		{
			// clamp the body at pixel column 369
			getRect(1, rectA);
			// While Player.finalFight is set, the body is not allowed past pixel column 369.
			if (Math.min(rectA[0], rectA[2]) > 369)
			{
				x = 369 << 8;
				velX = 0;
			}
		}
		x += scaleMove(velX);
		velX += scaleMove(accX);
		y += scaleMove(velY);
		velY += scaleMove(accY);
	}

	/**
	 * Returns other's x plus the difference between its edge otherEdge and this object's edge
	 * playerEdge, in 1/256 px: the x at which this object's chosen edge would line up with the
	 * other's.
	 */
	private int edgeDist(short playerEdge, Actor other, short otherEdge)
	{
		return other.x + (other.bounds[otherEdge] - bounds[playerEdge] << 8);
	}

	public final int distBelow(Actor other)
	{
		// Facing the same way pairs this object's edge 8 with the other's edge 9; facing opposite
		// ways pairs edge 8 with edge 8.
		return edgeDist((short) 8, other, getDirection() == other.getDirection() ? (short) 9 : (short) 8);
	}

	public final int distAbove(Actor other)
	{
		return edgeDist((short) 9, other, getDirection() == other.getDirection() ? (short) 8 : (short) 9);
	}

	/**
	 * Pixel gap between the facing sides of the two bodies, negative when they overlap; at 100 px
	 * with right bound 10 against 130 px with left bound -5, the gap is 125 - 110 = 15.
	 */
	public int horizontalGap(Actor other)
	{
		int xOverlap;
		if (x < other.x)
			xOverlap = (other.x >> 8) + other.bounds[0] - ((x >> 8) + bounds[2]);
		else
			xOverlap = (x >> 8) + bounds[0] - ((other.x >> 8) + other.bounds[2]);
		return xOverlap;
	}

	/**
	 * State 22 is a chapter exit opened by slot 15. State 19 is a checkpoint that saves once.
	 * Other states run while the player overlaps and block re-triggering with bit 0x8 until their
	 * animation ends.
	 */
	private void updateInteract()
	{
		if (dataIndex < 0)
			return;
		if (state == 22)
		{
			if (getAttr(0x400f) != 0 && isOverlap(World.player))
				if (Game.chapter == Game.chapterCount - 1)
					Game.setState(Game.kEnding);
				else
					Game.setState(Game.kNextChapter);
			return;
		}
		if (hasFlags(0x48000000))
		{
			timer++;
			// At the end of its animation the object restarts the same state, counts it in timer
			// and releases bits 0x80 and 0x8.
			setState(state);
			clearFlags(0x80000080);
			clearFlags(0x80000008);
		}
		if (!hasFlags(0x80000008) && isOverlap(World.player))
		{
			if (state == 19)
			{
				// The checkpoint writes the player's pixel position, flags and type into the
				// player's record slots 8, 9, 2 and 0, the slots load() reads back, before saving.
				World.player.setAttr((short) 0x4008, x >> 8);
				World.player.setAttr((short) 0x4009, y >> 8);
				World.player.setAttr((short) 0x4002, World.player.flags & 0x30000fff);
				World.player.setAttr((short) 0x4000, World.player.type);
				destroy(false);
				World.saveState();
			} else
			{
				setFlags(0x80000008);
			}
			timer = 0;
			setState(state);
			setFlags(0x80000080);
		}
	}

	public void setSubState(int s)
	{
		prevSubState = subState;
		subState = s;
		timer = 0;
	}

	/**
	 * True when the player is on the facing side, within two tile heights vertically and 176 px
	 * horizontally, and visible from this object's top to the player's bottom or top. Grabbers
	 * ignore a player in state 11.
	 */
	private boolean isPlayerInFront()
	{
		Actor player = World.player;
		int myX = x >> 8;
		int myY = y >> 8;
		int pX = player.x >> 8;
		int pY = player.y >> 8;
		boolean isAbove;
		if ((isAbove = player.state == 11) && type == 2)
			return false;
		if ((pX - myX) * getDirection() < 0 || Math.abs(pY - myY) >= TileMap.tileHeight * 2)
			return false;
		if (Math.abs(pX - myX) > 176)
			return false;
		if (World.isPathClear(myX, myY + bounds[1], pX, pY + player.bounds[3]))
			return true;
		return World.isPathClear(myX, myY + bounds[1], pX, pY + player.bounds[1]);
	}

	/**
	 * Despite the name, tests whether the player's body shares a vertical band with this body,
	 * shrunk 10 px at the top and 15 px at the bottom, on the facing side and within 176 px.
	 */
	private boolean isPlayerAbove()
	{
		Actor player = World.player;
		int myX = x >> 8;
		int pX = player.x >> 8;
		if ((pX - myX) * getDirection() < 0)
			return false;
		getRect(1, rectA);
		rectA[1] += 10;
		rectA[3] -= 15;
		player.getRect(1, rectB);
		if (rectA[1] > rectB[3] || rectA[3] < rectB[1])
			return false;
		if (Math.abs(pX - myX) > 176)
			return false;
		return true;
	}

	private boolean inAttackRange()
	{
		getRect(2, rectA);
		World.player.getRect(1, rectB);
		return World.rectsOverlap(rectA, rectB);
	}

	/**
	 * Makes this object the player's nearest enemy on one side if no one holds that slot or this
	 * one is closer by World.approxDistance.
	 */
	private void linkNearby()
	{
		Player player = World.player;
		// Adding (left + right) << 7 adds half of their sum in 1/256 px, the body centre: bounds
		// -10 and 30 add 10 px.
		int myBackX = x + ((bounds[2] + bounds[0]) << 7);
		int playerBackX = player.x + ((player.bounds[2] + player.bounds[0]) << 7);
		boolean isBehind = myBackX < playerBackX;
		Actor nearby = isBehind ? player.behind : player.ahead;
		if (nearby == null || World.approxDistance(player.x - nearby.x, player.y - nearby.y) > World.approxDistance(player.x - x, player.y - y))
			if (isBehind)
				player.behind = this;
			else
				player.ahead = this;
	}

	/**
	 * Same as linkNearby, but only for objects inside the World.cameraRect rectangle, with the side decided
	 * by x alone.
	 */
	private void linkCell()
	{
		int myX = x >> 8;
		int myY = y >> 8;
		if (myX < World.cameraRect[0] || myX > World.cameraRect[2] || myY < World.cameraRect[1] || myY > World.cameraRect[3])
			return;
		Player player = World.player;
		Actor nearby = x < World.player.x ? player.nearestLeft : player.nearestRight;
		if (nearby == null || World.approxDistance(player.x - nearby.x, player.y - nearby.y) > World.approxDistance(player.x - x, player.y - y))
			if (x < World.player.x)
				player.nearestLeft = this;
			else
				player.nearestRight = this;
	}

	/**
	 * Snaps the object through World.setCurrentActor, then moves it down by i with tile collision, for example
	 * 15360 = 60 px.
	 */
	public final void attachTo(int i)
	{
		World.setCurrentActor(this);
		moveBy(0, i);
	}

	/**
	 * Draws per-type overlays, then the sprite at its camera-relative pixel position with the
	 * direction bit as mirroring.
	 */
	public final void paint(Graphics g)
	{
		if (spriteIndex < 0)
			return;
		Sprite sprite = Game.anims[spriteIndex];
		switch (type)
		{
			case 0:
				// While the player is in state 38 and the launcher is not waiting, a 10 px wide
				// charge bar grows up from y 104 and a two-pixel red line joins this object's
				// attack box corner to the launcher's.
				if (World.player.state == 38 && !World.player.launcher.waiting)
				{
					g.setClip(0, 0, 176, 208);
					g.setColor(255);
					g.drawRect(88, 104 - Player.chargeMax, 10, Player.chargeMax);
					g.fillRect(88, 104 - World.player.charge, 10, World.player.charge);
					g.setColor(0xff0000);
					g.drawLine((x >> 8) + bounds[4] - World.cameraX, (y >> 8) + bounds[5] - World.cameraY, (World.player.launcher.x >> 8) + World.player.launcher.bounds[4] - World.cameraX, (World.player.launcher.y >> 8) + World.player.launcher.bounds[5] - World.cameraY);
					g.drawLine((x >> 8) + bounds[4] - World.cameraX, (y >> 8) + bounds[5] - World.cameraY + 1, (World.player.launcher.x >> 8) + World.player.launcher.bounds[4] - World.cameraX, (World.player.launcher.y >> 8) + World.player.launcher.bounds[5] - World.cameraY + 1);
				}
				// This reference is cleared every paint, so updateLauncher must set it again each
				// frame for the overlay to appear.
				World.player.launcher = null;
				g.setClip(0, 0, TileMap.viewWidth, TileMap.viewHeight);
				if (hp > 0 && Game.state == Game.kInGame)
				{
					g.setColor(0xff0000);
					// A 300000 ms (5 minute) limit counts from timeLimitStart and prints as
					// minutes and seconds, so 125000 ms left prints 2:5.
					if (timeLimitStart > 0)
					{
						long l = Game.chapter != 3 ? 300000L : 300000L;
						l -= System.currentTimeMillis() - timeLimitStart;
						g.drawString(new StringBuffer().append(l / 60000L).append(":").append(l % 60000L / 1000L).toString(), 176, 0, Graphics.TOP | Graphics.RIGHT);
					}
					// While the player is locked, each paint counts blinks down and skips drawing
					// on even counts; reaching 0 unlocks the player.
					if (World.player.locked)
					{
						Player.blinks--;
						if (Player.blinks <= 0)
						{
							World.player.locked = false;
							Player.blinks = 0;
						}
						if (Player.blinks % 2 == 0)
							return;
					}
				}
				break;

			case 36:
				g.setClip(0, 0, 176, 208);
				if (state != 1 && state != 2)
					break;
				g.setColor(0xff0000);
				g.drawRect((x >> 8) - 20 - World.cameraX, (y >> 8) + 15 - World.cameraY, 40, 6);
				// The bar scales hp / 5 * 2, so 100 hp fills the 40 px frame.
				g.fillRect((x >> 8) - 20 - World.cameraX, (y >> 8) + 15 - World.cameraY, (hp / 5) * 2, 6);
				long ms = durationMs - (System.currentTimeMillis() - startTime);
				g.drawString(new StringBuffer().append(ms / 60000L).append(":").append(ms % 60000L / 1000L).toString(), 176, 0, Graphics.TOP | Graphics.RIGHT);
				break;

			default:
				break;
		}
		// Drawing errors are printed and ignored so one bad frame does not stop the paint loop.
		try
		{
			sprite.drawSprite(g, state, frame, (x >> 8) - World.cameraX, (y >> 8) - World.cameraY, hasFlags(0x80000001));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Creates an object in a free World slot, or returns null when none is free. state -1 keeps
	 * whatever state the slot had.
	 */
	public static Actor spawn(int type, int state, int x, int y, boolean flippedX)
	{
		Actor obj;
		if ((obj = World.activate(-1, true)) == null)
			return null;
		obj.x = x;
		obj.y = y;
		obj.type = type;
		if (state != -1)
			obj.state = state;
		obj.spriteIndex = type >= 0 ? Game.typeSprites[obj.type] : -1;
		// reset() runs its setState before the direction is set, so setState is called again after
		// setDirection to reload velocities with the right sign.
		obj.reset();
		obj.setDirection(flippedX ? -1 : 1);
		if (state != -1)
			obj.setState(state);
		// Bit 0x8 marks the object as spawned; updateShot and findBlocker test it.
		obj.setFlags(0x80000008);
		return obj;
	}

	/**
	 * Moves the animation on by one tick. Each frame lasts the number of ticks held in its
	 * metadata. In slow mode (World.slowMode) it lasts three times as long, which matches getTickStep and
	 * scaleMove dividing by 3.
	 */
	public final void advanceFrame()
	{
		if (spriteIndex < 0 || state < 0)
			return;
		Sprite ani = Game.anims[spriteIndex];
		frameTick++;
		short frameOffset = ani.animationOffsets[state];
		int entryOffset = frameOffset + (frame << 1);
		int meta = ani.animationFrames[entryOffset];
		// bits 10..14 hold the frame duration in ticks
		int ticks = meta >> 10 & 0x1f;
		if (World.slowMode)
			ticks *= 3;
		if (frameTick < ticks)
			return;
		frameTick = 0;
		frame++;
		if (frame < ani.spriteFrameCounts[state])
			loadFrame();
		else
		{
			// Past the last frame the end bit is set; with bit 0x04000000 the frame stays on the
			// last one, for example frame 2 of 3, otherwise it loops to 0.
			setFlags(0x48000000);
			if (hasFlags(0x44000000))
			{
				frame--;
				return;
			}
			frame = 0;
			loadFrame();
		}
	}

	/**
	 * Rebuilds bounds from the current frame's vectors: kind 1 body and kind 2 attack box. When
	 * facing left, left and right are swapped and negated, so a box of -10..20 becomes -20..10.
	 */
	public final void loadFrame()
	{
		Sprite sprite = null;
		short frameBoxes[] = null;
		short colBoxes[] = null;
		try
		{
			sprite = Game.anims[spriteIndex];
			frameBoxes = sprite.getVectors(1, state, frame);
			colBoxes = sprite.getVectors(2, state, frame);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		setBound(1, frameBoxes[1]);
		setBound(3, frameBoxes[3]);
		setBound(5, colBoxes[1]);
		setBound(7, colBoxes[3]);
		if (hasFlags(0x80000001))
		{
			setBound(0, -frameBoxes[2]);
			setBound(2, -frameBoxes[0]);
			setBound(4, -colBoxes[2]);
			setBound(6, -colBoxes[0]);
			setBound(8, -frameBoxes[2]);
			setBound(9, -frameBoxes[0]);
		} else
		{
			setBound(0, frameBoxes[0]);
			setBound(2, frameBoxes[2]);
			setBound(4, colBoxes[0]);
			setBound(6, colBoxes[2]);
			setBound(8, frameBoxes[2]);
			setBound(9, frameBoxes[0]);
		}
	}

	/**
	 * Returns the closest object of the given type or group within maxDist pixels (0 or less means
	 * no limit), excluding itself. dx and dy limit the search to one side: dx = 1 keeps only
	 * candidates with diffX > 0, and 0 keeps both sides.
	 */
	public final Actor findNearest(int type, int groupMask, int maxDist, int dx, int dy)
	{
		Actor best = null;
		int bestDist = maxDist > 0 ? maxDist : 0x7fffffff;
		int minX = 0;
		int maxX = 0;
		int minY = 0;
		int maxY = 0;
		if (dx >= 0)
			maxX = 0x7fffffff;
		if (dx <= 0)
			minX = 0x80000000;
		if (dy >= 0)
			maxY = 0x7fffffff;
		if (dy <= 0)
			minY = 0x80000000;
		for (int i = World.activeHead; i >= 0; i = World.nextSlot[i])
		{
			Actor candidate = World.actors[i];
			try
			{
				// A type match or any shared group bit qualifies; Game.typeGroups is indexed by
				// the candidate's type.
				if (candidate.type != type && (groupMask & Game.typeGroups[candidate.type]) == 0 || candidate.index == index)
					continue;
				int diffX = candidate.x - x;
				int diffY = candidate.y - y;
				if (diffX > minX && diffX < maxX && diffY > minY && diffY < maxY)
				{
					int dist = World.approxDistance(diffX >> 8, diffY >> 8);
					if (dist < bestDist)
					{
						best = candidate;
						bestDist = dist;
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return best;
	}

	/**
	 * Copies the body (rectType 1) or the attack box (any other value) into dest as absolute pixel
	 * coordinates.
	 */
	public final void getRect(int rectType, short dest[])
	{
		int offset = rectType == 1 ? 0 : 4;
		System.arraycopy(bounds, offset, dest, 0, 4);
		World.offsetRect(dest, x >> 8, y >> 8);
	}

	/**
	 * Tests inst's body against this object's record rect, not against its own bounds, so trigger
	 * areas can be larger than the sprite.
	 */
	private boolean isOverlap(Actor inst)
	{
		inst.getRect(1, rectA);
		World.getActorRect(dataIndex, rectB);
		return World.rectsOverlap(rectA, rectB);
	}

	private boolean inPlayArea()
	{
		getRect(1, rectA);
		return World.rectsOverlap(rectA, World.cameraRect);
	}

	private void setBound(int idx, int value)
	{
		bounds[idx] = (short) value;
	}

	/**
	 * Works out how far rectB, the body after a move, must be pushed back to leave solid tiles
	 * when coming from rectA, the body before it. With no rectA, a one-point source is made at
	 * rectB's centre or at its top corner on the side whose top tile is not solid. Results go to
	 * clipDx and clipDy in 1/256 px.
	 */
	public static void resolveRect(short rectA[], short rectB[], boolean sticky)
	{
		if (rectB == null)
			return;
		if (rectA == null)
		{
			rectA = rectD;
			boolean right = TileMap.collisionAt(rectB[0] / TileMap.tileWidth, rectB[1] / TileMap.tileHeight) >= 10;
			if (right == (TileMap.collisionAt(rectB[2] / TileMap.tileWidth, rectB[1] / TileMap.tileHeight) >= 10))
			{
				rectA[0] = rectA[2] = (short) ((rectB[0] + rectB[2]) / 2);
				rectA[1] = rectA[3] = (short) ((rectB[1] + rectB[3]) / 2);
			} else
			if (right)
			{
				rectA[0] = rectA[2] = rectB[2];
				rectA[1] = rectA[3] = rectB[1];
			} else
			{
				rectA[0] = rectA[2] = rectB[0];
				rectA[1] = rectA[3] = rectB[1];
			}
		}
		clipDx = 0;
		clipDy = 0;
		// Keeps the rectangle inside the map columns 1 .. TileMap.width-2 and shifts both edges by the
		// same amount, so the width stays the same.
		if (rectB[0] < 1)
		{
			clipDx += 1 - rectB[0];
			rectB[0] = 1;
			rectB[2] += clipDx;
		} else
		if (rectB[2] >= TileMap.width - 1)
		{
			clipDx += TileMap.width - 2 - rectB[2];
			rectB[2] = (short) (TileMap.width - 2);
			rectB[0] += clipDx;
		}
		boolean clampTop = true;
		boolean clampBottom = true;
		// srcMaxX and srcMinX hold the source's left and right tile columns, and srcMaxY and
		// srcMinY its top and bottom rows.
		int srcMaxX = rectA[0] / TileMap.tileWidth;
		int srcMinX = rectA[2] / TileMap.tileWidth;
		int srcMaxY = rectA[1] / TileMap.tileHeight;
		int srcMinY = rectA[3] / TileMap.tileHeight;
		if (srcMaxY < 0)
		{
			clampTop = false;
			srcMaxY = 0;
		}
		if (srcMinY >= TileMap.rows)
		{
			clampBottom = false;
			srcMinY = TileMap.rows - 1;
		}
		// A source that covers no valid rows gives no tile correction, only the map-edge shift.
		if (srcMaxY > srcMinY)
		{
			clipDx <<= 8;
			return;
		}
		int dstMaxX = rectB[0] / TileMap.tileWidth;
		int dstMinX = rectB[2] / TileMap.tileWidth;
		int dstMaxY = rectB[1] / TileMap.tileHeight;
		int dstMinY = rectB[3] / TileMap.tileHeight;
		if (dstMaxY < 0)
			dstMaxY = 0;
		if (dstMinY >= TileMap.rows)
			dstMinY = TileMap.rows - 1;
		// Moving left: columns left of the source are scanned over the source rows. If a solid
		// column comes first, the left edge is pushed to that tile boundary; from column 5 toward
		// column 3 with 16 px tiles and column 4 solid, free is 0 and the edge goes to 80 px.
		if (dstMaxX < srcMaxX)
		{
			scanStep = -1;
			scanInc = TileMap.columns;
			scanCount = srcMaxX - dstMaxX;
			scanLength = srcMinY - srcMaxY + 1;
			scanStart = srcMaxY * TileMap.columns + srcMaxX;
			int free;
			if ((free = scanFree()) < scanCount)
			{
				int pushX = (srcMaxX - free) * TileMap.tileWidth;
				clipDx += pushX - rectB[0];
				// With sticky, the destination columns are also corrected so the vertical scans
				// below cover only reachable columns.
				if (sticky)
				{
					dstMinX += scanCount - free;
					dstMaxX = srcMaxX - free;
				}
			}
		}
		if (dstMinX > srcMinX)
		{
			scanStep = 1;
			scanInc = TileMap.columns;
			scanCount = dstMinX - srcMinX;
			scanLength = srcMinY - srcMaxY + 1;
			scanStart = srcMaxY * TileMap.columns + srcMinX;
			int free;
			if ((free = scanFree()) < scanCount)
			{
				int pushX = (srcMaxX + free) * TileMap.tileWidth + TileMap.tileWidth - 1;
				clipDx += pushX - rectB[2];
				if (sticky)
				{
					dstMaxX -= scanCount - free;
					dstMinX = srcMinX + free;
				}
			}
		}
		// Vertical scans cover the destination columns; clampTop and clampBottom skip a side when
		// the source leaves the map there.
		if (dstMaxY < srcMaxY && clampTop)
		{
			scanStep = -TileMap.columns;
			scanInc = 1;
			scanCount = srcMaxY - dstMaxY;
			scanLength = dstMinX - dstMaxX + 1;
			scanStart = srcMaxY * TileMap.columns + dstMaxX;
			int free;
			if ((free = scanFree()) < scanCount)
			{
				int pushY = (srcMaxY - free) * TileMap.tileHeight;
				clipDy += pushY - rectB[1];
			}
		}
		if (dstMinY > srcMinY && clampBottom)
		{
			scanStep = TileMap.columns;
			scanInc = 1;
			scanCount = dstMinY - srcMinY;
			scanLength = dstMinX - dstMaxX + 1;
			scanStart = srcMinY * TileMap.columns + dstMaxX;
			int free;
			if ((free = scanFree()) < scanCount)
			{
				int pushY = (srcMinY + free) * TileMap.tileHeight + TileMap.tileHeight - 1;
				clipDy += pushY - rectB[3];
			}
		}
		// Tile distances become 1/256 px for direct use with x and y.
		clipDx <<= 8;
		clipDy <<= 8;
	}

	// counts how many tile rows/columns can be entered before a solid tile is met
	private static int scanFree()
	{
		// Counts how many lines past scanStart are free before a blocked one, up to scanCount. A
		// line has scanLength cells, scanInc apart. A cell blocks when its value masked with 0x4f
		// is 10 or more. Value 9 blocks only a downward scan while World.currentActor is not
		// falling upward, so it acts as a platform, and arrows (type 32) pass it.
		int pos = scanStart;
		int count = 0;
		do
		{
			if (count >= scanCount)
				break;
			int cell = pos += scanStep;
			int i = 0;

			do
			{
				if (i++ >= scanLength)
					break;
				int value;
				if ((value = TileMap.collision[cell] & 0x4f) >= 10 || World.currentActor.type != 32 && World.currentActor.velY >= 0 && value == 9 && scanStep == TileMap.columns)
					break;
				cell += scanInc;
			} while (true);
			// i ends at scanLength + 1 only when every cell was clear, for example 3 for two clear
			// cells; a smaller i means this line is blocked.
			if (i <= scanLength)
				return count;
			count++;
		} while (true);
		return count;
	}

	/**
	 * Fills the static tile flags for a body rect in pixels, with dir giving which side is ahead.
	 * It scans the column in front, the row under the feet, the column behind and the row above
	 * the head.
	 */
	public static void scanTiles(short rect[], int dir)
	{
		solidAhead = false;
		wallAhead = false;
		wallBehind = false;
		ceilingHit = false;
		onFloor = false;
		floorMiddle = false;
		floorAhead = false;
		floorBehind = false;
		wallBottom = false;
		slopeFound = false;
		slopeA = false;
		hazardLeft = false;
		hazardBelow = false;
		hazardSide = false;
		slopeB = false;
		// A body at or past the map's bottom row, or above row 1, only gets solidAhead.
		if (rect[3] >= TileMap.height - 1 || rect[3] < 1)
		{
			solidAhead = true;
			return;
		}
		if (rect[1] < 1)
			rect[1] = 1;
		// A body touching the map's left or right border counts as a wall. It is reported as a
		// wall ahead or behind relative to dir.
		if (rect[0] <= 1)
			if (dir > 0)
				wallBehind = true;
			else
				wallAhead = true;
		if (rect[2] >= TileMap.width - 2)
			if (dir < 0)
				wallBehind = true;
			else
				wallAhead = true;
		int leftX = rect[0] / TileMap.tileWidth;
		int rightX = rect[2] / TileMap.tileWidth;
		// The row indices are divided by the tile width TileMap.tileWidth, not the height TileMap.tileHeight. Both
		// divisors give the same row only when tiles are square.
		int topY = rect[1] / TileMap.tileWidth;
		int bottomY = rect[3] / TileMap.tileWidth;
		// Dividing the sum by twice the tile width gives the column of the body centre.
		int midX = (rect[0] + rect[2]) / (TileMap.tileWidth << 1);
		// The inset values are the columns and rows one pixel outside the body on each side.
		int insetLeftX = (rect[0] - 1) / TileMap.tileWidth;
		int insetRightX = (rect[2] + 1) / TileMap.tileWidth;
		int aboveY = (rect[1] - 1) / TileMap.tileWidth;
		int belowY = (rect[3] + 1) / TileMap.tileWidth;
		int frontX;
		int backX;
		int tileOffsetX;
		int sideInsetLeft;
		int sideInsetRight;
		if (dir > 0)
		{
			frontX = rightX;
			backX = leftX;
			tileOffsetX = TileMap.tileWidth - 1;
			sideInsetLeft = insetRightX;
			sideInsetRight = insetLeftX;
		} else
		{
			frontX = leftX;
			backX = rightX;
			tileOffsetX = 0;
			sideInsetLeft = insetLeftX;
			sideInsetRight = insetRightX;
		}
		int baseIdx = topY * TileMap.columns;
		int bottomRowIdx = bottomY * TileMap.columns;
		int midTileIdx = bottomRowIdx + midX;
		int tile;
		// Low 4 bits select a tile kind; the 0x4f mask used for solidity also keeps bit 6, so any
		// tile with it set (64 or more) counts as solid.
		if ((tile = TileMap.collision[midTileIdx] & 0xf) == 1)
			hazardBelow = true;
		int frontTileIdx = bottomRowIdx + frontX;
		// A type 7 tile under the front foot, with a solid tile beyond it, reports its outer pixel
		// edge in hazardX.
		if ((tile = TileMap.collision[frontTileIdx] & 0xf) == 7 && (TileMap.collision[frontTileIdx + dir] & 0x4f) >= 10)
		{
			hazardLeft = true;
			hazardX = (frontX * TileMap.tileWidth + tileOffsetX) << 8;
		}
		// column in front of the body
		int midColY;
		int sideTileIdx = baseIdx + sideInsetLeft;
		for (midColY = topY - 1; midColY != bottomY; )
		{
			midColY++;
			tile = TileMap.collision[sideTileIdx];
			if ((tile & 0xf) == 11 && (TileMap.collision[sideTileIdx - TileMap.columns] & 0x4f) < 10)
			{
				slopeA = true;
				slopeAx = (frontX * TileMap.tileWidth + tileOffsetX) << 8;
				slopeAy = ((midColY * TileMap.tileHeight) - 1) << 8;
			}
			if ((tile & 0x4f) >= 10)
			{
				wallAhead = true;
				if (midColY == bottomY)
					wallBottom = true;
			}
			sideTileIdx += TileMap.columns;
		}

		// row under the feet
		frontTileIdx = bottomRowIdx + frontX;
		// The feet row is the next row down when the pixel below the body falls into it.
		if (belowY > bottomY)
			frontTileIdx += TileMap.columns;
		int frontColX;
		// Starting from frontX + dir and subtracting dir before each visit covers every column
		// from front to back, both ends included.
		for (frontColX = frontX + dir; frontColX != backX; )
		{
			frontColX -= dir;
			tile = TileMap.collision[frontTileIdx];
			if ((tile & 0xf) == 11)
			{
				slopeFound = true;
				slopeDir = (TileMap.collision[frontTileIdx + dir] & 0xf) >= 9 ? dir : -dir;
				slopeBy = ((belowY * TileMap.tileHeight) - 1) << 8;
				slopeBx = ((frontColX * TileMap.tileWidth) + (slopeDir > 0 ? -1 : TileMap.tileWidth)) << 8;
			}
			// Arrows need 10 or more to stand on; other objects stand on 9 or more.
			if ((tile & 0x4f) >= (World.currentActor.type != 32 ? 9 : 10))
			{
				onFloor = true;
				if (frontColX == frontX)
					floorAhead = true;
				if (frontColX == backX)
					floorBehind = true;
				if (frontColX == midX)
					floorMiddle = true;
				if ((tile & 0xf) == 14)
					solidAhead = true;
				if ((tile & 0xf) == 12)
					hazardSide = true;
			}
			frontTileIdx -= dir;
		}

		// column behind the body
		sideTileIdx = baseIdx + sideInsetRight;
		for (midColY = topY - 1; midColY != bottomY; )
		{
			midColY++;
			tile = TileMap.collision[sideTileIdx];
			if ((tile & 0x4f) >= 10)
				wallBehind = true;
			sideTileIdx += TileMap.columns;
		}

		// row above the head
		frontTileIdx = baseIdx + frontX;
		if (aboveY < topY)
			frontTileIdx -= TileMap.columns;
		for (frontColX = frontX + dir; frontColX != backX; )
		{
			frontColX -= dir;
			tile = TileMap.collision[frontTileIdx];
			if ((tile & 0xf) == 11 && (TileMap.collision[frontTileIdx + dir] & 0xf) >= 10 && frontColX != backX)
			{
				slopeA = true;
				slopeAy = ((aboveY * TileMap.tileHeight) - 1) << 8;
				slopeAx = ((frontColX * TileMap.tileWidth) + (dir > 0 ? -1 : TileMap.tileWidth)) << 8;
			}
			if ((tile & 0x4f) >= 10)
				ceilingHit = true;
			if ((tile & 0x4f) == 9 && frontColX == midX)
			{
				slopeB = true;
				// A type 9 tile over the centre column reports the pixel top of the body's row.
				slopeBFloor = topY * TileMap.tileHeight;
			}
			frontTileIdx -= dir;
		}

	}

	/**
	 * Moves by the velocity with tile collision, then applies acceleration to velocity.
	 */
	public final void integrate()
	{
		moveBy(scaleMove(velX), scaleMove(velY));
		velX += scaleMove(accX);
		velY += scaleMove(accY);
	}

	/**
	 * The old body rect is narrowed to its centre column so the sideways scans start from the
	 * middle of the body. Any push snaps the coordinate to a whole pixel, and a vertical push also
	 * stops vertical motion.
	 */
	private void moveBy(int dx, int dy)
	{
		getRect(1, rectD);
		x += dx;
		y += dy;
		getRect(1, rectE);
		rectD[0] = rectD[2] = (short)((rectD[0] + rectD[2]) / 2);
		resolveRect(rectD, rectE, true);
		if (clipDx != 0)
		{
			x += clipDx;
			x &= 0xffffff00;
		}
		if (clipDy != 0)
		{
			y += clipDy;
			y &= 0xffffff00;
			velY = 0;
		}
	}

	public final Actor findBlocker(int dx)
	{
		if (dx == 0)
			return null;
		for (int i = World.activeHead; i >= 0; i = World.nextSlot[i])
		{
			Actor obj = World.actors[i];
			// Only objects with group bit 2 and bit 0x8, on the side dx points to, count: dx ^
			// (obj.x - x) >= 0 when both have the same sign.
			if (0 != (2 & Game.typeGroups[obj.type]) && obj != this && (dx ^ obj.x - x) >= 0 && obj.hasFlags(0x80000008))
			{
				getRect(1, rectA);
				obj.getRect(1, rectB);
				// The body is stretched by dx on the moving side; the first overlapping object in
				// list order is returned, not the nearest.
				if (dx > 0)
					rectA[2] += dx;
				else
					rectA[0] += dx;
				if (World.rectsOverlap(rectA, rectB))
					return obj;
			}
		}

		return null;
	}

	/**
	 * Converts rect to tile units in place, changing the caller's array, and fills rows
	 * top..bottom-1 and columns left..right-1; pixels 0..40 with 16 px tiles cover columns 0 and
	 * 1.
	 */
	private static void fillTiles(short rect[], int value, boolean set)
	{
		rect[0] /= TileMap.tileWidth;
		rect[2] /= TileMap.tileWidth;
		rect[1] /= TileMap.tileHeight;
		rect[3] /= TileMap.tileHeight;
		int i = TileMap.columns * rect[1] + rect[0];
		int k = i;
		for (int j = rect[1]; j < rect[3]; j++)
		{
			int l = k;
			for (int column = rect[0]; column < rect[2]; column++)
			{
				if (set)
					TileMap.collision[l] = (byte) value;
				else
					TileMap.collision[l] = 0;
				l++;
			}

			k += TileMap.columns;
		}

	}

	public final int distAlong(Actor other)
	{
		// The edge used on each side depends on whether that object faces the other.
		return edgeDist(isFacing(other) ? (short) 8 : (short) 9, other, other.isFacing(this) ? (short) 8 : (short) 9);
	}

	public final boolean hasFlags(int mask)
	{
		// Every bit of the stripped mask must be set.
		mask &= 0x3fffffff;
		if ((flags & mask) == mask)
			return true;
		return false;
	}

	public final void setFlags(int mask)
	{
		flags |= mask & 0x3fffffff;
	}

	public final void clearFlags(int mask)
	{
		flags &= ~(mask & 0x3fffffff);
	}

	/**
	 * Attributes live in the shared World.actorData table at this object's base World.actorOffsets[dataIndex]. Only
	 * the low 8 bits of idx are used, so 0x400e addresses slot 14. Objects without data (dataIndex
	 * < 0) ignore writes.
	 */
	public final void setAttr(short idx, int value)
	{
		if (dataIndex >= 0)
			World.actorData[(idx & 0xff) + World.actorOffsets[dataIndex]] = (short) value;
	}

	public final short getAttr(int idx)
	{
		if (dataIndex < 0)
			return 0;
		return World.actorData[(idx & 0xff) + World.actorOffsets[dataIndex]];
	}

	/**
	 * Mirrors the bounds and moves x by left + right so the body keeps its pixels: bounds -10..30
	 * move x by 20 px and become -30..10, covering x-10..x+30 as before. Edges 8 and 9 are only
	 * negated, matching loadFrame's flipped values.
	 */
	public final void flip()
	{
		short left = bounds[0];
		short right = bounds[2];
		x += left + right << 8;
		setBound(0, -right);
		setBound(2, -left);
		short bodyLeft = bounds[8];
		short bodyRight = bounds[9];
		setBound(8, -bodyLeft);
		setBound(9, -bodyRight);
		short colLeft = bounds[4];
		short colRight = bounds[6];
		setBound(4, -colRight);
		setBound(6, -colLeft);
		setDirection(-getDirection());
		velX = -velX;
		accX = -accX;
	}

	/**
	 * Tests the two bodies for overlap, for any actor passed in, not just the player.
	 */
	private boolean touchesPlayer(Actor obj)
	{
		getRect(1, rectA);
		obj.getRect(1, rectB);
		return World.rectsOverlap(rectA, rectB);
	}

	/**
	 * With no sprite or a negative state only the number is stored. Otherwise the animation
	 * restarts, the end bit clears, bounds reload, and velocities reload only when bit 0x02000000
	 * was already set, after which it is set again.
	 */
	public final void setState(int i)
	{
		state = i;
		if (spriteIndex < 0 || state < 0)
			return;
		frame = 0;
		frameTick = 0;
		clearFlags(0x48000000);
		loadFrame();
		if (hasFlags(0x42000000))
			loadAnim();
		setFlags(0x42000000);
	}

	private void loadAnim()
	{
		Sprite sprite = Game.anims[spriteIndex];
		byte data[] = sprite.extraData;
		// Each state's entry is five bytes of extraData; the first four are signed pixel values
		// shifted into 1/256 px, so the range is -128..127 px.
		int offset = sprite.animationParams[state] * 5;
		velX = data[offset + 0] << 8;
		velY = data[offset + 1] << 8;
		accX = data[offset + 2] << 8;
		accY = data[offset + 3] << 8;
		if (hasFlags(0x80000001))
		{
			velX = -velX;
			accX = -accX;
		}
	}

	public final void setDirection(int i)
	{
		// Zero leaves the facing unchanged, so faceToward at equal x keeps the current direction.
		if (i < 0)
		{
			setFlags(0x80000001);
			return;
		} else
		if (i > 0)
		{
			clearFlags(0x80000001);
		}
	}

	public final void faceToward(Actor obj)
	{
		setDirection(obj.x - x);
	}

	public final int getDirection()
	{
		if (hasFlags(0x80000001))
			return -1;
		return 1;
	}

	public final boolean isFacing(Actor obj)
	{
		// The XOR is negative when the signs differ: facing 1 needs obj to the right, while with
		// -1 all bits flip, so equal x counts as facing for a left-facing object and not for a
		// right-facing one.
		if ((x - obj.x ^ getDirection()) < 0)
			return true;
		return false;
	}

	private static int scaleMove(int value)
	{
		// Slow mode moves a third as far per call, with integer truncation: 3840 gives 1280 and 2
		// gives 0.
		if (World.slowMode)
			return value / 3;
		return value;
	}

	public static int getTickStep()
	{
		if (World.slowMode)
			return 1;
		return 3;
	}

	/**
	 * Reads type, pixel position, sprite and state from the record, and returns false for a record
	 * marked removed by destroy unless includeRemoved is true.
	 */
	public final boolean load(int index, int dataIndex, boolean includeRemoved)
	{
		this.dataIndex = dataIndex;
		if (this.dataIndex >= 0)
		{
			flags = getAttr(0x4002);
			if (!includeRemoved && hasFlags(0x80000002))
				return false;
			type = getAttr(0x4000);
			x = getAttr(0x4008) << 8;
			y = getAttr(0x4009) << 8;
			spriteIndex = getAttr(0x4006);
			state = getAttr(0x4007);
		} else
		{
			flags = 0x80000008;
		}
		this.index = index;
		return true;
	}

	/**
	 * Changes state while keeping the chosen bound at the same world position: x is moved by the
	 * old bound before setState and back by the new one after it. Old bound -10 and new bound -20
	 * shift x by +10 px; -1 skips an axis.
	 */
	public final void setStateOffset(int state, short leftCenter, short topCenter)
	{
		if (leftCenter != -1)
			x += bounds[leftCenter] << 8;
		if (topCenter != -1)
			y += bounds[topCenter] << 8;
		nextState = state;
		setState(state);
		if (leftCenter != -1)
			x -= bounds[leftCenter] << 8;
		if (topCenter != -1)
			y -= bounds[topCenter] << 8;
	}

	/**
	 * Applies damage according to type and returns false only when locked, for a dying soldier, or
	 * for a grabber while the player is in state 58 or 59. Several types turn to face away from
	 * the player's facing.
	 */
	public boolean hit(Actor attacker, int damage)
	{
		if (locked)
			return false;
		switch (type)
		{
			default:
				break;

			case 1:
				if (subState == 10)
					return false;
				if (state == 10)
					break;
				hp -= damage;
				setDirection(-World.player.getDirection());
				if (hp <= 0)
				{
					setSubState(10);
					setState(10);
				} else
				{
					setSubState(7);
					// The player's state 65 at frame 5 is a heavy blow: it knocks soldiers,
					// grabbers and archers down and stuns generals.
					if (attacker.state == 65 && attacker.frame == 5)
						setState(10);
					else
						setState(4);
				}
				return true;

			case 34:
				hp -= damage;
				setDirection(-World.player.getDirection());
				if (hp <= 0)
				{
					setSubState(10);
					setState(9);
				} else
				{
					setSubState(7);
					setState(8);
					if (attacker.state == 65 && attacker.frame == 5)
						stunned = true;
				}
				return true;

			case 2:
				if (World.player.state == 58 || World.player.state == 59)
				{
					setState(21);
					return false;
				}

				hp -= damage;
				setDirection(-World.player.getDirection());
				if (hp <= 0)
				{
					setSubState(10);
					setState(32);
				} else
				if (attacker.state == 65 && attacker.frame == 5)
					setState(32);
				else
					setState(27);
				return true;

			case 3:
				if (state == 47)
					break;
				hp -= damage;
				setDirection(-World.player.getDirection());
				if (hp <= 0)
				{
					setState(47);
					break;
				}
				if (attacker.state == 65 && attacker.frame == 5)
					setState(47);
				else
					setState(41);
				break;

			case 5:
				setState(20);
				break;

			case 12:
				setState(1);
				break;

			case 30:
				hp -= damage;
				if (hp <= 0)
				{
					setState(2);
					// A broken crate drops a type 10 object 8 px lower, in state 3 (heal) when
					// slot 15 is set and state 4 (upgrade) otherwise, the states updatePickup
					// collects.
					spawn(10, getAttr(0x400f) != 0 ? 3 : 4, x, y + 0x800, getDirection() == -1);
				} else
				{
					setState(1);
				}
				break;

			case 33:
				hp -= damage;
				if (hp <= 0)
					setState(2);
				else
					setState(1);
				break;

			case 35:
				hp -= damage;
				setDirection(-World.player.getDirection());
				if (hp <= 0)
				{
					setSubState(8);
					setState(11);
					break;
				}
				setSubState(7);
				setState(10);
				// Four hits within dizzyDuration (40) calls of each other set stunned, and
				// subState 7 then uses it to start the dizzy reaction.
				dizzyCount++;
				dizzyTimer = dizzyDuration;
				if (dizzyCount >= 4)
				{
					stunned = true;
					dizzyCount = 0;
					dizzyTimer = 0;
				}
				break;

			case 36:
				hp -= damage;
				setState(2);
				break;
		}
		return true;
	}
}
