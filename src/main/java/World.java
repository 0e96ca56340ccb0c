/*
 * Runs the level: a fixed pool of 35 actor slots, the camera, the HUD and checkpoint snapshots,
 * all kept in static state. Actors are records in actorData. updateActors activates those that
 * overlap the camera or carry flag 0x4 and deactivates the rest, moving slots between an active
 * list and a free list that are linked through nextSlot and prevSlot. Each tick then advances and
 * updates the active actors, eases the camera toward targetX, targetY and applies shake. paint
 * draws the tile map, then the actors sorted by depth, then the HUD. reset needs actorData,
 * actorOffsets, actorSlots and actorCellMasks already set, and saveState and restoreState copy
 * actorData to and from the snapshot buffers.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class World {
    public static Player player;
    public static int actorCount;
    /**
     * Per-actor records, each starting at actorOffsets of its actor id. The short at +2 holds
     * flags and +10 to +13 hold its rectangle.
     */
    public static short[] actorData;
    public static short[] actorOffsets;
    /**
     * Slot of each actor id while it is active, or -1 otherwise.
     */
    public static short[] actorSlots;
    /**
     * Map cells each actor's rectangle covers, as built by cellMask. updateActors tests this
     * against the camera's mask before the exact overlap test.
     */
    public static long[] actorCellMasks;

    /**
     * Links for both lists: the active list from activeHead and the free list from freeHead. Under
     * clearActorLists, activate and deactivate, a slot is in exactly one list, and -1 ends a list.
     */
    public static int[] nextSlot;
    public static int[] prevSlot;
    public static int activeHead;
    public static int freeHead;

    /**
     * Next slot in the depth-sorted draw list that drawActors rebuilds on every paint.
     */
    public static int[] drawNext;
    /**
     * Next slot to visit, shared by the update walk in updateActors and the paint walk in
     * drawActors.
     */
    public static int cursor;

    public static Actor[] actors;

    public static Random random = new Random();

    public static boolean slowMode;
    public static boolean started = true;

    public static byte hudBlinkFrame;
    public static byte hudGainFrame;
    public static byte hudFullFrame;

    public static boolean hudGainPlaying;
    public static boolean hudFullPlaying;

    public static boolean shakeToggle;
    public static byte shakeCount;
    public static byte shakeAmplitude;

    public static int targetX;
    public static int targetY;

    public static int cameraX;
    public static int cameraY;

    /**
     * Visible area as left, top, right, bottom, written by updateCamera.
     */
    public static short[] cameraRect;

    /**
     * Largest per-axis distance in pixels that one smooth camera step considers. Only half of it
     * is applied.
     */
    public static byte cameraMaxStep;

    public static Actor currentActor;

    public static int activeActorCount;

    /**
     * Snapshot buffers of 2000 shorts. actorData must not be longer than this for saveState and
     * restoreState to copy it.
     */
    public static short[] checkpointActorData;
    public static short[] initialActorData;

    public static int checkpointUpgrades;
    public static short checkpointHp;
    static {
        World.actors = new Actor[35];
        World.nextSlot = new int[35];
        World.prevSlot = new int[35];
        World.drawNext = new int[35];
        // Slot 0 holds the player, and slots 1 to 34 hold generic actors.
        World.actors[0] = World.player = new Player();
        for (int i = 1; i < 35; ++i) {
            World.actors[i] = new Actor();
            World.actors[i].index = i;
        }
        // The target starts at the view center, half of the 176 by 208 screen.
        World.targetX = 88;
        World.targetY = 104;

        World.cameraRect = new short[4];
        World.cameraMaxStep = 40;

        World.checkpointActorData = new short[2000];
        World.initialActorData = new short[2000];
    }

    public World(final Game game) {
    }

    /**
     * Rebuilds the world from actorData. It empties both lists and marks every actor inactive with
     * a fresh cell mask. It then activates actor 0 into slot 0, since the free list starts at 0,
     * snaps the camera to the target, and runs one update so visible actors are active before the
     * first paint.
     */
    public static void reset() {
        clearActorLists();
        for (int i = 0; i < World.actorCount; ++i) {
            World.actorSlots[i] = -1;
            getActorRect(i, Actor.rectA);
            World.actorCellMasks[i] = cellMask(Actor.rectA);
        }
        activate(0, true);
        World.player.reset();
        updateCamera(false);
        if (TileMap.loaded) {
            TileMap.moveBuffer(World.cameraX, World.cameraY, true);
        }
        updateActors();
        World.started = true;
        Game.hintIndex = 0;
        Game.hintTimer = 0;
        Game.lost = false;
        Game.pendingTransition = false;
        World.hudBlinkFrame = 0;
        World.hudGainFrame = 0;
        World.hudFullFrame = 0;
        World.hudGainPlaying = false;
        World.hudFullPlaying = false;
        Game.transitionTimer = 0;
        System.gc();
    }

    /**
     * Drops actorData and the tile map. With releaseAll, every animation is released and
     * lastChapter is set to -1, so a later releaseAnimations call sees no previous mask and
     * releases nothing.
     */
    public static void unload(final boolean releaseAll) {
        World.actorData = null;
        TileMap.unload();
        if (releaseAll) {
            for (int i = 0; i < Game.animCount; ++i) {
                if (Game.anims[i] != null) {
                    Game.anims[i].release();
                }
            }
            Game.lastChapter = -1;
        } else {
            releaseAnimations(Game.chapter, Game.lastChapter);
        }
        System.gc();
    }

    // Releases the animations the previous level used that the current one does not.
    private static void releaseAnimations(final int current, final int previous) {
        long previousMask = 0L;
        if (previous != -1) {
            previousMask = Game.chapterMasks[previous];
        }
        // This equals previous & ~current. Example: previous 0b1011 and current 0b0110 give
        // 0b1001, so animations 0 and 3 are released.
        long unused = (Game.chapterMasks[current] ^ previousMask) & previousMask;
        // Stops as soon as every marked bit has been cleared. The long masks cover at most 64
        // animations.
        for (int i = 0; i < Game.animCount && unused != 0L; ++i) {
            if ((unused & 1L << i) != 0) {
                Game.anims[i].release();
                unused &= ~(1L << i);
                System.out.println("release animation ID=" + i);
            }
        }
    }

    public static void updateActors() {
        final long cameraMask = cellMask(World.cameraRect);
        // Goes from the last actor id down to 1, so actor 0, activated by reset, is never switched
        // here.
        for (int i = World.actorCount - 1; i > 0; --i) {
            final short flags = World.actorData[2 + World.actorOffsets[i]];
            // The cheap cell-mask test runs before the exact rectangle overlap.
            final boolean visible = (flags & 0x4) == 0x4
                    || ((World.actorCellMasks[i] & cameraMask) != 0 && rectsOverlap(World.cameraRect, getActorRect(i, Actor.rectA)));
            final short slot = World.actorSlots[i];
            // activate returns null when no slot is free or load refuses. The actor then stays
            // inactive and is tried again on the next call.
            if (visible && slot < 0) {
                final Actor activated = activate(i, false);
                if (activated != null) {
                    activated.reset();
                }
            }
            // tryRemove can refuse, and the slot then stays active.
            if (!visible && slot >= 0) {
                final Actor deactivated = deactivate(slot);
                if (deactivated != null) {
                    deactivated.clearTargets();
                }
            }
        }
        for (int index = World.activeHead; index >= 0; index = World.cursor) {
            // The next slot is read before update because deactivating the current slot relinks
            // its nextSlot into the free list.
            World.cursor = World.nextSlot[index];
            final Actor actor = World.actors[index];
            actor.advanceFrame();
            // Actors whose type group has bit 0x4 become currentActor before their own update,
            // which is the actor moveCurrentActor works on.
            if ((Game.typeGroups[actor.type] & 0x4) != 0) {
                setCurrentActor(actor);
            }
            actor.update();
        }
        // Camera and shake run after all actors, so the camera follows positions set this tick.
        // Shake is added after cameraRect is written, so the visibility tests ignore it.
        updateCamera(true);
        updateShake();
        if (TileMap.loaded) {
            TileMap.moveBuffer(World.cameraX, World.cameraY, false);
        }
    }

    /**
     * Tiles come first, then actors clipped to the map view, then the HUD on the full screen.
     */
    public final void paint(final Graphics graphics) {
        TileMap.paint(graphics, World.cameraX, World.cameraY);
        graphics.setClip(0, 0, TileMap.viewWidth, TileMap.viewHeight);
        drawActors(graphics);
        drawHud(graphics);
    }

    private static void drawHud(final Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        // Every HUD part comes from the sprite of type 50, anchored at 88, 104, the center of the
        // 176 by 208 screen.
        final byte hudId = Game.typeSprites[50];
        if (Player.slowHud) {
            Game.anims[hudId].drawSprite(graphics, 18, 0, 88, 104, false);
        } else {
            Game.anims[hudId].drawSprite(graphics, 17, 0, 88, 104, false);
        }
        // The gauge selects its animation directly, so gauge 3 draws animation 10.
        Game.anims[hudId].drawSprite(graphics, 7 + Player.gauge, 0, 88, 104, false);
        if (Player.gauge == Player.gaugeMax) {
            Game.anims[hudId].drawSprite(graphics, 15, World.hudBlinkFrame++, 88, 104, false);
        }
        if (World.hudBlinkFrame >= Game.anims[hudId].spriteFrameCounts[14]) {
            World.hudBlinkFrame = 0;
        }
        Game.anims[hudId].drawSprite(graphics, Player.upgrades, 0, 88, 104, false);
        // The gain animation plays through once, one frame per paint.
        if (World.hudGainPlaying) {
            Game.anims[hudId].drawSprite(graphics, 6, World.hudGainFrame++, 88, 104, false);
            if (World.hudGainFrame >= Game.anims[hudId].spriteFrameCounts[6]) {
                World.hudGainFrame = 0;
                World.hudGainPlaying = false;
                // When the gain animation ends, Player.gauge goes up by one but never past Player.gaugeMax.
                // Reaching the maximum starts the full animation.
                Player.gauge = Math.min(Player.gaugeMax, Player.gauge + 1);
                if (Player.gauge == Player.gaugeMax) {
                    Player.slowFrames = 0;
                    World.hudFullPlaying = true;
                }
            }
        }
        if (World.hudFullPlaying) {
            Game.anims[hudId].drawSprite(graphics, 14, World.hudFullFrame++, 88, 104, false);
            if (World.hudFullFrame >= Game.anims[hudId].spriteFrameCounts[14]) {
                World.hudFullPlaying = false;
                World.hudFullFrame = 0;
            }
        }
        // While the gauge is full, animation 16 loops on the same hudFullFrame counter that
        // animation 14 advances.
        if (Player.gauge == Player.gaugeMax) {
            Game.anims[hudId].drawSprite(graphics, 16, World.hudFullFrame++, 88, 104, false);
            if (World.hudFullFrame >= Game.anims[hudId].spriteFrameCounts[16]) {
                World.hudFullFrame = 0;
            }
        }
        // Clips the bar image to half of hp pixels wide. For example, 80 shows 40 pixels of the
        // image.
        graphics.setClip(38, 6, World.player.hp / 2, 8);
        graphics.drawImage(Game.images[1], 38, 6, Graphics.TOP | Graphics.LEFT);
    }

    // Shakes the camera vertically while shake steps remain.
    private static void updateShake() {
        // Each step flips the sign, so the shake offsets add up to zero over an even count.
        if (World.shakeCount > 0) {
            World.cameraY += World.shakeToggle ? (int) World.shakeAmplitude : -World.shakeAmplitude;
            World.shakeToggle = !World.shakeToggle;
            World.shakeCount--;
        }
    }

    // Sorts the visible active actors by depth into a draw list and draws them.
    private static void drawActors(final Graphics graphics) {
        int head = -1;
        for (int index = World.activeHead; index >= 0; index = World.nextSlot[index]) {
            final int depth = World.actors[index].depth;
            if (depth >= 0 && World.actors[index].hasFlags(0x80000008)) {
                int node = head;
                int previous = -1;
                // Insertion sort: it walks past smaller depths, so a new actor goes before any of
                // equal depth. Lower depth paints first and ends up under higher depth. Example:
                // for 2, 5 and a new 5, the list becomes 2, new 5, old 5.
                while (node >= 0 && World.actors[node].depth < depth) {
                    previous = node;
                    node = World.drawNext[node];
                }
                if (previous < 0) {
                    head = index;
                } else {
                    World.drawNext[previous] = index;
                }
                World.drawNext[index] = node;
            }
        }
        World.cursor = head;
        while (World.cursor >= 0) {
            World.actors[World.cursor].paint(graphics);
            World.cursor = World.drawNext[World.cursor];
        }
    }

    /**
     * Centers the view on the target, clamped to the map, so x stays between 0 and width minus
     * 177. With smooth the camera eases toward that position, otherwise it snaps.
     */
    public static void updateCamera(boolean smooth) {
        int x = World.targetX - 88;
        if (x < 0) {
            x = 0;
        }
        if (x >= TileMap.width - 176) {
            x = TileMap.width - 176 - 1;
        }
        int y = World.targetY - 104;
        if (y < 0) {
            y = 0;
        }
        if (y >= TileMap.height - 208) {
            y = TileMap.height - 208 - 1;
        }
        if (smooth) {
            int dx = x - World.cameraX;
            int dy = y - World.cameraY;
            final int absDx = dx >= 0 ? dx : -dx;
            final int absDy = dy >= 0 ? dy : -dy;
            // The larger axis is capped at cameraMaxStep and the other is scaled in 8.8 fixed
            // point to keep the direction. Example: dx 100, dy 50 gives slope 128, then dx 40 and
            // dy 40 * 128 >> 8 = 20.
            if (absDx > absDy) {
                if (absDx > World.cameraMaxStep) {
                    final int slope = (dy << 8) / dx;
                    dx = dx > 0 ? (int) World.cameraMaxStep : -World.cameraMaxStep;
                    dy = dx * slope >> 8;
                }
            } else if (absDx < absDy && absDy > World.cameraMaxStep) {
                final int slope = (dx << 8) / dy;
                dy = dy > 0 ? (int) World.cameraMaxStep : -World.cameraMaxStep;
                dx = dy * slope >> 8;
            }
            // Only half of the capped step is applied each tick, so the camera eases in. The 40,
            // 20 step above moves it by 20, 10.
            World.cameraX += dx / 2;
            World.cameraY += dy / 2;
        } else {
            World.cameraX = x;
            World.cameraY = y;
            // The stored target is rewritten to the clamped center, so it matches the view that
            // was set.
            World.targetX = x + 88;
            World.targetY = y + 104;
        }
        World.cameraRect[0] = (short)World.cameraX;
        World.cameraRect[1] = (short)World.cameraY;
        // Right and bottom are exclusive edges, which matches the strict comparisons in
        // rectsOverlap.
        World.cameraRect[2] = (short)(World.cameraX + 176);
        World.cameraRect[3] = (short)(World.cameraY + 208);
    }

    public static void setTarget(final int x, final int y) {
        World.targetX = x;
        World.targetY = y;
    }

    public static void setCurrentActor(final Actor actor) {
        World.currentActor = actor;
    }

    /**
     * Applies the correction that resolveRect computes for currentActor's type 1 rectangle through
     * clipDx and clipDy. It then recomputes that rectangle for scanTiles. Always returns 0.
     */
    public static int moveCurrentActor() {
        World.currentActor.getRect(1, Actor.rectC);
        Actor.resolveRect(null, Actor.rectC, true);
        if (Actor.clipDx != 0) {
            World.currentActor.x += Actor.clipDx;
            // Clearing the low 8 bits rounds x down to a multiple of 256 after the move.
            World.currentActor.x &= ~0xff;
        }
        if (Actor.clipDy != 0) {
            World.currentActor.y += Actor.clipDy;
            World.currentActor.y &= ~0xff;
        }
        World.currentActor.getRect(1, Actor.rectC);
        Actor.scanTiles(Actor.rectC, World.currentActor.getDirection());
        return 0;
    }

    // Puts every slot into the free list and empties the active list.
    private static void clearActorLists() {
        World.activeActorCount = 0;
        for (int i = 0; i < 35; ++i) {
            // Chains slot i to i + 1, so the free list runs 0, 1, up to 34. The two ends are fixed
            // just below.
            World.nextSlot[i] = (short)(i + 1);
            World.prevSlot[i] = (short)(i - 1);
            World.actors[i].index = -1;
        }
        World.prevSlot[0] = -1;
        World.nextSlot[34] = -1;
        World.activeHead = -1;
        World.freeHead = 0;
    }

    /**
     * Takes the free list's head slot, lets that slot's actor load actorId and b, and pushes the
     * slot onto the front of the active list. Newer activations are therefore visited first by the
     * update and draw walks. Returns null when no slot is free or load refuses.
     */
    public static Actor activate(final int actorId, final boolean b) {
        final short slot = (short) World.freeHead;
        if (slot < 0) {
            return null;
        }
        // The list is changed only if the slot's load accepts the actor. A negative actorId
        // activates an actor with no actorSlots entry.
        if (World.actors[slot].load(slot, actorId, b)) {
            if (actorId >= 0) {
                World.actorSlots[actorId] = slot;
            }
            World.freeHead = World.nextSlot[slot];
            if (World.freeHead >= 0) {
                World.prevSlot[World.freeHead] = -1;
            }
            World.nextSlot[slot] = World.activeHead;
            if (World.activeHead >= 0) {
                World.prevSlot[World.activeHead] = slot;
            }
            World.activeHead = slot;
            ++World.activeActorCount;
            System.out.println(" ++ _active_actors_count " + World.activeActorCount + "  ,  actor_id = " + actorId + "  ,  classId  = " + World.actors[slot].type);
            return World.actors[slot];
        }
        return null;
    }

    /**
     * Unlinks slot from the active list, clears its actorSlots entry using the actor's dataIndex,
     * and pushes the slot onto the front of the free list, where the next activate takes it.
     */
    public static Actor deactivate(final int slot) {
        final int actorId = World.actors[slot].dataIndex;
        // The slot stays active unless its tryRemove returns true.
        if (World.actors[slot].tryRemove()) {
            if (actorId >= 0) {
                World.actorSlots[actorId] = -1;
            }
            if (World.prevSlot[slot] >= 0) {
                World.nextSlot[World.prevSlot[slot]] = World.nextSlot[slot];
            } else {
                World.activeHead = World.nextSlot[slot];
            }
            if (World.nextSlot[slot] >= 0) {
                World.prevSlot[World.nextSlot[slot]] = World.prevSlot[slot];
            }
            World.prevSlot[slot] = -1;
            World.nextSlot[slot] = World.freeHead;
            if (World.freeHead >= 0) {
                World.prevSlot[World.freeHead] = (short)slot;
            }
            World.freeHead = (short)slot;
            --World.activeActorCount;
            System.out.println(" -- _active_actors_count  " + World.activeActorCount + "  ,  actor_id = " + actorId + "  ,  classId  = " + World.actors[slot].type);
            return World.actors[slot];
        }
        return null;
    }

    /**
     * Returns the actor's object, activating and resetting it first if it is inactive. Returns
     * null when activation fails.
     */
    public static Actor getActor(final int actorId) {
        if (World.actorSlots[actorId] < 0) {
            final Actor activated = activate(actorId, false);
            if (activated == null) {
                return null;
            }
            activated.reset();
        }
        return World.actors[World.actorSlots[actorId]];
    }

    public static short[] getActorRect(final int actorId, final short[] rect) {
        // The rectangle is the four shorts at offset 10 of the actor's record: left, top, right,
        // bottom.
        System.arraycopy(World.actorData, World.actorOffsets[actorId] + 10, rect, 0, 4);
        return rect;
    }

    // One bit per 256x256 map cell covered by the rectangle.
    public static long cellMask(final short[] rect) {
        long mask = 0L;
        // Rows are maxColumn + 1 bits wide, so the map must fit in 64 cells.
        final int maxColumn = TileMap.width - 1 >> 8;
        final int maxRow = TileMap.height - 1 >> 8;
        int right = rect[2] >> 8;
        if (right > maxColumn) {
            right = maxColumn;
        }
        int bottom = rect[3] >> 8;
        if (bottom > maxRow) {
            bottom = maxRow;
        }
        int top = rect[1] >> 8;
        if (top < 0) {
            top = 0;
        }
        int left = rect[0] >> 8;
        if (left < 0) {
            left = 0;
        }
        final int rowStride = maxColumn + 1;
        // Example: a 1024-pixel-wide map gives stride 4. A rectangle from 300 to 600 across and 0
        // to 100 down covers columns 1 and 2 of row 0, which gives mask 0b110.
        long rowBit = 1L << top * rowStride;
        for (int row = top; row <= bottom; ++row, rowBit <<= rowStride) {
            for (int column = left; column <= right; ++column) {
                mask |= rowBit << column;
            }
        }
        return mask;
    }

    public static boolean rectContains(final short[] rect, final int x, final int y) {
        // Edges count as inside.
        return rect[0] <= x && rect[2] >= x && rect[1] <= y && rect[3] >= y;
    }

    public static void unionRect(final short[] rect, final short[] other) {
        // Grows rect so it also covers other.
        rect[0] = ((rect[0] < other[0]) ? rect[0] : other[0]);
        rect[1] = ((rect[1] < other[1]) ? rect[1] : other[1]);
        rect[2] = ((rect[2] > other[2]) ? rect[2] : other[2]);
        rect[3] = ((rect[3] > other[3]) ? rect[3] : other[3]);
    }

    public static int approxDistance(final int dx, final int dy) {
        final int absDx = dx >= 0 ? dx : -dx;
        final int absDy = dy >= 0 ? dy : -dy;
        final int smaller = (absDx > absDy) ? absDy : absDx;
        // Returns the larger axis plus about 3/8 of the smaller. For 30, 40 it gives 70 - 15 - 7 +
        // 3 = 51, against an exact 50.
        return absDx + absDy - (smaller >> 1) - (smaller >> 2) + (smaller >> 3);
    }

    public static boolean rectsOverlap(final short[] rect, final short[] other) {
        // Touching edges don't count, and a rectangle whose left equals its right never overlaps.
        return rect[0] != rect[2] && other[0] != other[2] && rect[0] < other[2] && rect[2] > other[0] && rect[1] < other[3] && rect[3] > other[1];
    }

    public static void offsetRect(final short[] rect, final int dx, final int dy) {
        rect[0] += dx;
        rect[2] += dx;
        rect[1] += dy;
        rect[3] += dy;
    }

    // Steps along the line in half-tile increments and fails on a tile of type 10.
    public static boolean isPathClear(final int x1, final int y1, final int x2, final int y2) {
        final int dx = x2 - x1;
        final int dy = y2 - y1;
        // Takes two steps per tile along the longer axis, with at least one step, and distances
        // under one tile give a single step. Example: with 16-pixel tiles, dx 64 gives 8 steps of
        // 8 pixels.
        final int doubled = Math.max(Math.abs(dx / TileMap.tileWidth), Math.abs(dy / TileMap.tileHeight)) << 1;
        final int steps = doubled < 1 ? 1 : doubled;
        // Positions carry 8 fractional bits, so uneven steps add up to the full distance.
        final int stepX = (dx << 8) / steps;
        final int stepY = (dy << 8) / steps;
        int x = x1 << 8;
        int y = y1 << 8;
        // The start point is not tested, and the end point is.
        for (int i = 0; i < steps; ++i) {
            x += stepX;
            y += stepY;
            if (10 == TileMap.collisionAt((x >> 8) / TileMap.tileWidth, (y >> 8) / TileMap.tileHeight)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Both modes first empty the actor lists. Mode 0 goes back to the last checkpoint, restoring
     * hp and upgrades. Any other mode restores the initial actorData and makes it the new
     * checkpoint.
     */
    public static void restoreState(final int mode) {
        clearActorLists();
        if (mode == 0) {
            System.arraycopy(World.checkpointActorData, 0, World.actorData, 0, World.actorData.length);
            World.player.hp = World.checkpointHp;
            Player.upgrades = World.checkpointUpgrades;
            return;
        }
        System.arraycopy(World.initialActorData, 0, World.actorData, 0, World.actorData.length);
        // The active list is empty at this point, so saveState only records hp, upgrades and the
        // copied data.
        saveState();
    }

    /**
     * Records hp and upgrades, then calls clearFlags and setAttr on every active actor before
     * copying actorData into the checkpoint buffer.
     */
    public static void saveState() {
        World.checkpointHp = World.player.hp;
        World.checkpointUpgrades = Player.upgrades;
        for (int index = World.activeHead; index >= 0; index = World.nextSlot[index]) {
            World.actors[index].clearFlags(0x80000002);
            World.actors[index].setAttr((short)16386, World.actors[index].flags & 0x30000fff);
        }
        System.arraycopy(World.actorData, 0, World.checkpointActorData, 0, World.actorData.length);
    }
}
