/*
 * Makes the game's data in its plainest working form: res/config.bin, res/animation.bin,
 * res/scenes.bin and res/map<chapter>.bin, in the layouts that d, Sprite, g and a read. The art is
 * placeholder: each actor type is a flat coloured box of its own. The build runs it in
 * generate-resources: java src/build/GenerateData.java <classes folder>
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Everything is built into static fields, and main runs the steps in a fixed order. makeSprites
 * fills the sprite list and the type table. makeChapters then builds actor records that read that
 * table. The writing steps serialise the maps, the scenes, the animation blobs and finally the
 * config that indexes them.
 */
public class GenerateData {
    /**
     * T is written into every map header as both the tile width and the tile height, so a tile row
     * r starts at pixel r*16. For example, ground at row 13 is at y 208. TYPES sizes the type
     * table written to config.bin, and CHAPTERS is both the number of map files and the number of
     * scene records.
     */
    static final int T = 16, TYPES = 51, CHAPTERS = 7;

    /** One sprite: boxes cut from one image, frames that place them, an animation per state. */
    static class Spr {
        /**
         * Each cell becomes one solid box. bytes() lays the cells left to right in a single image,
         * in the order they were added.
         */
        final List<int[]> cells = new ArrayList<>(); // w, h, rgb
        /**
         * Everything after the two rectangle indexes must come in groups of four, because bytes()
         * counts modules as (length - 2) / 4.
         */
        final List<int[]> frames = new ArrayList<>(); // rect1, rect2, then (cell, dx, dy, transform)...
        /**
         * rects1 holds the body rectangles and rects2 the hit rectangles, four values each,
         * deduplicated by rect().
         */
        final List<Integer> rects1 = new ArrayList<>(), rects2 = new ArrayList<>();
        /**
         * Slots can stay null until bytes() fills them. a[0] is a motion record index, not the
         * motion itself.
         */
        final List<int[]> anims = new ArrayList<>(); // motion, ticks, frame indexes...
        /**
         * Flat storage, five values per record: the four motion values from anim() plus a trailing
         * 0.
         */
        final List<Integer> motions = new ArrayList<>();

        /**
         * Returns the cell's index, which frames then use as their module number.
         */
        int cell(int cw, int ch, int rgb) {
            cells.add(new int[] {cw, ch, rgb});
            return cells.size() - 1;
        }

        /**
         * A linear search in steps of four returns the index of an equal rectangle already stored;
         * otherwise the rectangle is appended. For example, the shared point {0, -4, 0, -4} used
         * by six frames takes one slot. Indexes are later written as single bytes, so each list
         * must stay under 256 rectangles.
         */
        static int rect(List<Integer> list, int... r) {
            for (int i = 0; i < list.size(); i += 4)
                if (list.get(i) == r[0] && list.get(i + 1) == r[1] && list.get(i + 2) == r[2] && list.get(i + 3) == r[3]) return i / 4;
            for (int v : r) list.add(v);
            return list.size() / 4 - 1;
        }

        /**
         * Stores the body and hit rectangles as deduplicated indexes and copies the module groups
         * after them. Frames themselves are never deduplicated.
         */
        int frame(int[] body, int[] hit, int... modules) {
            int[] f = new int[2 + modules.length];
            f[0] = rect(rects1, body);
            f[1] = rect(rects2, hit);
            System.arraycopy(modules, 0, f, 2, modules.length);
            frames.add(f);
            return frames.size() - 1;
        }

        /**
         * Animations are keyed by state number and may be given in any order. Padding with nulls
         * lets set() reach a state beyond the current size.
         */
        void anim(int state, int ticks, int[] motion, int... frameIndexes) {
            while (anims.size() <= state) anims.add(null);
            // Each record holds five values, so the size divided by five before appending is the
            // new record's index. For example, after two anims there are 10 values and this one
            // gets index 2. Every call appends a record, even for STILL, and the motion array must
            // hold exactly four values or later indexes shift.
            int m = motions.size() / 5;
            for (int v : motion) motions.add(v);
            motions.add(0);
            int[] a = new int[2 + frameIndexes.length];
            a[0] = m;
            a[1] = ticks;
            System.arraycopy(frameIndexes, 0, a, 2, frameIndexes.length);
            anims.set(state, a);
        }

        /**
         * Writes one sprite blob in this order: image, modules, frames and their module entries,
         * animations and their frame entries, rectangles, motions. Each count is followed by its
         * table.
         */
        byte[] bytes() throws IOException {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(bo);
            // The width is the sum of the cell widths and the height is the tallest cell, at least
            // 1. The sprite needs at least one cell, because a BufferedImage of width 0 throws.
            int iw = 0, ih = 1;
            for (int[] c : cells) { iw += c[0]; ih = Math.max(ih, c[1]); }
            BufferedImage img = new BufferedImage(iw, ih, BufferedImage.TYPE_INT_ARGB);
            // The leading 1 comes before the one PNG image this sprite has.
            o.writeByte(1);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            int x = 0;
            // Each cell is painted fully opaque, with 0xff forced into the alpha, at its running x
            // offset. This matches the module rectangles written below.
            for (int[] c : cells) {
                for (int i = 0; i < c[0]; i++)
                    for (int k = 0; k < c[1]; k++) img.setRGB(x + i, k, 0xff000000 | c[2]);
                x += c[0];
            }
            ImageIO.write(img, "png", png);
            o.writeInt(png.size());
            o.write(png.toByteArray());
            o.writeShort(cells.size());
            x = 0;
            // Module rectangles are x, 0, width, height, which is where each cell was painted.
            for (int[] c : cells) { o.writeShort(x); o.writeShort(0); o.writeShort(c[0]); o.writeShort(c[1]); x += c[0]; }
            o.writeShort(cells.size()); // the sprite's modules: image 0, module i
            for (int i = 0; i < cells.size(); i++) o.writeShort(i);
            o.writeShort(frames.size());
            // For each frame, its body and hit rectangle indexes, one byte each.
            for (int[] f : frames) { o.writeByte(f[0]); o.writeByte(f[1]); }
            for (int[] f : frames) o.writeByte((f.length - 2) / 4);
            int total = 0;
            // Each frame's start in the flat module-entry table is a running sum. For example,
            // frames with 1, 0 and 2 modules get starts 0, 1 and 1, and the total 3 is then
            // written twice.
            for (int[] f : frames) { o.writeShort(total); total += (f.length - 2) / 4; }
            o.writeShort(total);
            o.writeShort(total);
            // Each module entry is one int: the cell index from bit 18, dx and dy as 9-bit two's
            // complement at bits 9 and 0, and the transform from bit 28. For example, cell 2 at
            // (-8, -32) with transform 0 gives 524288 + 504*512 + 480 = 782816. Offsets must lie
            // in -256..255, and cell indexes must stay below 1024.
            for (int[] f : frames)
                for (int i = 2; i < f.length; i += 4)
                    o.writeInt(f[i] << 18 | (f[i + 1] & 0x1ff) << 9 | (f[i + 2] & 0x1ff) | f[i + 3] << 28);
            // Every gap left by anim() gets state 0's animation, or the first one defined if state
            // 0 is unset. This must run before the loops below, which would fail on a null. A
            // sprite without any animation throws.
            int[] idle = anims.get(0) != null ? anims.get(0) : firstAnim();
            for (int s = 0; s < anims.size(); s++) if (anims.get(s) == null) anims.set(s, idle);
            o.writeShort(anims.size());
            // Per animation, its motion record index, then in the next loop its frame count, one
            // byte each.
            for (int[] a : anims) o.writeByte(a[0]);
            for (int[] a : anims) o.writeByte(a.length - 2);
            total = 0;
            // Offsets count shorts, because each frame entry takes two. For example, animations of
            // 3 and 2 frames start at 0 and 6, and the end is 10.
            for (int[] a : anims) { o.writeShort(total * 2); total += a.length - 2; }
            o.writeShort(total * 2);
            o.writeShort(total);
            // Each frame entry puts the frame index in the low ten bits and the ticks above them,
            // followed by a zero short. For example, frame 5 at 4 ticks gives 5 | 4096 = 4101, so
            // frame indexes must stay below 1024.
            for (int[] a : anims)
                for (int i = 2; i < a.length; i++) { o.writeShort(a[i] | a[1] << 10); o.writeShort(0); }
            o.writeShort(rects1.size() / 4);
            o.writeShort(rects2.size() / 4);
            for (int v : rects1) o.writeShort(v);
            for (int v : rects2) o.writeShort(v);
            // Motion values are written as single bytes, so each must fit -128..127.
            o.writeShort(motions.size() / 5);
            for (int v : motions) o.writeByte(v);
            return bo.toByteArray();
        }

        int[] firstAnim() {
            for (int[] a : anims) if (a != null) return a;
            throw new IllegalStateException("no animation");
        }
    }

    /**
     * Shared by many animations, and anim() only reads it.
     */
    static final int[] STILL = {0, 0, 0, 0};

    static int[] mv(int vx, int vy, int ax, int ay) {
        return new int[] {vx, vy, ax, ay};
    }

    /**
     * An actor type's sprite: a box of w x h standing on its origin (the feet), a lighter box as its
     * weapon. Body and hit rectangles are relative to the origin; the hit rectangle is a point at
     * the hand (no reach) except on attacking frames.
     */
    static class Body {
        final Spr s = new Spr();
        /**
         * box is the full-height cell, low is a half-height cell for crouching, and weapon is a
         * strip reach by 6 pixels in the lighter colour.
         */
        final int w, h, box, low, weapon, reach;
        /**
         * This is the lower edge of the body rectangle for frames made afterwards. -1 ends it one
         * pixel above the feet, and 0 reaches the feet line.
         */
        int bottom = -1;

        Body(int w, int h, int rgb) {
            // Any body built without a reach gets a 40-pixel weapon.
            this(w, h, rgb, 40);
        }

        Body(int w, int h, int rgb, int reach) {
            this.reach = reach;
            this.w = w;
            this.h = h;
            // The creation order gives every Body's sprite cells 0, 1 and 2 for box, low and
            // weapon.
            box = s.cell(w, h, rgb);
            low = s.cell(w, h / 2, rgb);
            weapon = s.cell(reach, 6, lighter(rgb));
        }

        /**
         * A zero-size rectangle on the box's right edge (x w/2), a third of the height below top.
         * For example, the player (16 by 32) standing with top -32 gets {8, -22, 8, -22}.
         */
        int[] hand(int top) {
            return new int[] {w / 2, top + h / 3, w / 2, top + h / 3};
        }

        /** kind: 'n' standing, 'c' crouching, 'l' lying (the box turned), 'r' raised in the air, 'a' attacking, 'x' nothing drawn */
        int frame(char kind) {
            switch (kind) {
                case 'c': return s.frame(new int[] {-w / 2, -h / 2, w / 2, bottom}, hand(-h / 2), low, -w / 2, -h / 2, 0);
                // Lying reuses the full box with transform 1. The body rectangle swaps to h wide
                // and w tall, so a 16 by 30 soldier spans -15..15 and -16..bottom.
                case 'l': return s.frame(new int[] {-h / 2, -w, h / 2, bottom}, hand(-w), box, -h / 2, -w, 1);
                // Raised frames sit 24 pixels higher. Their body rectangle ends at -25 whatever
                // bottom is.
                case 'r': return s.frame(new int[] {-w / 2, -h - 24, w / 2, -25}, hand(-h - 24), box, -w / 2, -h - 24, 0);
                // The hit rectangle runs from just above the hand out to reach. For the player (w
                // 16, h 32, reach 32) that is {8, -25, 40, -10}, with the weapon drawn at (8,
                // -21).
                case 'a': return s.frame(new int[] {-w / 2, -h, w / 2, bottom}, new int[] {w / 2, -h * 2 / 3 - 4, w / 2 + reach, -h / 3},
                        box, -w / 2, -h, 0, weapon, w / 2, -h * 2 / 3, 0);
                // No modules, but the same rectangles, so the actor keeps its body and hit areas
                // while nothing is drawn.
                case 'x': return s.frame(new int[] {-w / 2, -h, w / 2, bottom}, hand(-h));
                // Any character not listed draws the standing box.
                default: return s.frame(new int[] {-w / 2, -h, w / 2, bottom}, hand(-h), box, -w / 2, -h, 0);
            }
        }

        /** An animation from a pattern: one character per frame, as in frame(kind). */
        Body a(int state, int ticks, int[] motion, String pattern) {
            // Each character makes a new frame, so frames are not shared between animations, even
            // though their rectangles are deduplicated.
            int[] f = new int[pattern.length()];
            for (int i = 0; i < f.length; i++) f[i] = frame(pattern.charAt(i));
            s.anim(state, ticks, motion, f);
            return this;
        }

        Body a(int state, int ticks, String pattern) {
            return a(state, ticks, STILL, pattern);
        }
    }

    /**
     * Moves each channel halfway to 255, rounding down. For example, 0x2a9d8f becomes 0x94cec7: 42
     * becomes 148, 157 becomes 206 and 143 becomes 199.
     */
    static int lighter(int rgb) {
        int r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
        return (r + 255) / 2 << 16 | (g + 255) / 2 << 8 | (b + 255) / 2;
    }

    // ---- the sprites and the type table ----
    static final List<Spr> sprites = new ArrayList<>();
    /**
     * Indexed by actor type. Types never given a sprite keep -1, which config.bin stores as the
     * byte 255.
     */
    static final int[] typeSprite = new int[TYPES], typeDepth = new int[TYPES], typeGroup = new int[TYPES];

    /**
     * The order of add calls fixes the sprite indexes that the type table, actor records and masks
     * refer to.
     */
    static int add(Spr s) {
        sprites.add(s);
        return sprites.size() - 1;
    }

    static void type(int t, int sprite, int depth, int group) {
        typeSprite[t] = sprite;
        typeDepth[t] = depth;
        typeGroup[t] = group;
    }

    /**
     * ENEMY sets both the 4 and 8 bits, TILES is the same 4 bit, and type 35 uses 8 alone.
     */
    static final int ENEMY = 4 | 8, BLOCK = 2, TILES = 4;

    static void makeSprites() {
        // This must come before any type() call, so unset types read -1.
        Arrays.fill(typeSprite, -1);
        // sprite 0, the shared one: effects and pickups (type 10)
        Spr e = new Spr();
        int spark = e.cell(8, 8, 0xffe040), dust = e.cell(10, 6, 0x9a9a9a), heart = e.cell(12, 12, 0xe02040),
                star = e.cell(12, 12, 0x3060ff), glint = e.cell(6, 6, 0xffffff), mark = e.cell(4, 10, 0xffffff);
        // One zero-size hit point, shared through rect() by every frame of this sprite.
        int[] pt = {0, -4, 0, -4};
        // fx0 has rectangles but no modules. Alternating it with a drawn frame makes these effects
        // blink.
        int fs = e.frame(new int[] {-4, -8, 4, -1}, pt, spark, -4, -8, 0), fd = e.frame(new int[] {-5, -6, 5, -1}, pt, dust, -5, -6, 0),
                fh = e.frame(new int[] {-6, -12, 6, -1}, pt, heart, -6, -12, 0), fu = e.frame(new int[] {-6, -12, 6, -1}, pt, star, -6, -12, 0),
                fg = e.frame(new int[] {-3, -6, 3, -1}, pt, glint, -3, -6, 0), fm = e.frame(new int[] {-2, -10, 2, -1}, pt, mark, -2, -10, 0),
                fx0 = e.frame(new int[] {-3, -6, 3, -1}, pt);
        e.anim(0, 2, STILL, fs, fx0, fs);
        e.anim(1, 1, STILL, fs, fg, fs, fx0);
        // Dust drifts up one pixel a tick while its three frames play.
        e.anim(2, 2, mv(0, -1, 0, 0), fd, fd, fd);
        e.anim(3, 4, STILL, fh, fh);
        e.anim(4, 4, STILL, fu, fu);
        e.anim(5, 4, STILL, fg);
        e.anim(6, 2, mv(0, -1, 0, 0), fg, fx0, fg, fx0);
        e.anim(7, 3, STILL, fm, fm, fx0, fm);
        // The first add, so the shared sprite is index 0, and main always marks bit 0 in every
        // chapter mask.
        type(10, add(e), 8, 0);

        type(50, add(hud()), 0, 0);

        // the player
        Body p = new Body(16, 32, 0x2a9d8f, 32);
        // The chained calls add player states in any order, and states left out are filled from
        // state 0 when written.
        p.a(0, 4, "nn").a(1, 4, "nn").a(2, 2, "nnnn").a(5, 4, "c").a(11, 3, "nn").a(12, 2, "nnnn").a(29, 3, "nnllllll")
                .a(38, 3, "nn").a(57, 3, "nn").a(58, 2, "nnn").a(59, 2, "nnnn");
        // A low hit area in front of the crouching body, out to x 40.
        int[] crouchHit = {8, -14, 40, -2};
        // The third frame crouches with the weapon drawn at (8, -10).
        p.s.anim(36, 2, STILL, p.frame('c'), p.frame('c'), p.s.frame(new int[] {-8, -16, 8, -1}, crouchHit, p.low, -8, -16, 0, p.weapon, 8, -10, 0), p.frame('c'));
        // Two weapon strips at heights -24 and -16, covered by one hit rectangle from y -30 to -6.
        int heavy = p.s.frame(new int[] {-8, -32, 8, -1}, new int[] {8, -30, 44, -6}, p.box, -8, -32, 0, p.weapon, 8, -24, 0, p.weapon, 8, -16, 0);
        // At one tick per frame, the single-strike frame comes third and the double strike sixth.
        p.s.anim(65, 1, STILL, p.frame('n'), p.frame('n'), p.frame('a'), p.frame('n'), p.frame('n'), heavy, p.frame('n'));
        type(0, add(p.s), 6, 0);

        Body soldier = new Body(16, 30, 0xc0392b);
        soldier.a(0, 4, "nn").a(2, 2, mv(2, 0, 0, 0), "nnnn").a(3, 2, "nnnaan").a(4, 2, mv(-1, 0, 0, 0), "nnn").a(5, 2, "nn")
                .a(9, 2, "lnnn").a(10, 2, mv(-1, 0, 0, 0), "nnll").a(11, 3, "llllll");
        type(1, add(soldier.s), 5, ENEMY);

        Body grabber = new Body(18, 30, 0x8e44ad);
        grabber.a(21, 4, "nn").a(22, 2, mv(2, 0, 0, 0), "nnnn").a(23, 3, "nnnn").a(25, 2, "nnaan").a(26, 4, "nn")
                .a(27, 2, mv(-1, 0, 0, 0), "nnn").a(29, 2, "nnllll").a(31, 2, "lnnn").a(32, 2, mv(-2, 0, 0, 0), "nnnll").a(33, 3, "llllll")
                .a(12, 4, "nn").a(14, 2, "nnnn").a(15, 2, "nn").a(16, 2, "cnn");
        // A single frame whose hit rectangle equals its body, moving down by (0, 2, 0, 1).
        grabber.s.anim(13, 2, mv(0, 2, 0, 1), grabber.s.frame(new int[] {-9, -30, 9, -1}, new int[] {-9, -30, 9, -1}, grabber.box, -9, -30, 0));
        int grab = add(grabber.s);
        type(2, grab, 5, ENEMY);
        // Both types share one sprite index, so marking either in a chapter mask marks the same
        // bit.
        type(4, grab, 5, ENEMY); // a drop enemy turns into a type 2 and keeps its sprite

        Body archer = new Body(16, 30, 0xd35400);
        archer.a(34, 4, "nn").a(35, 2, mv(2, 0, 0, 0), "nnnn").a(41, 2, mv(-1, 0, 0, 0), "nnn").a(42, 2, "nnll")
                .a(45, 2, "lnnn").a(47, 2, mv(-1, 0, 0, 0), "nnnll").a(48, 3, "llllll");
        // States 36 to 40 share a 13-frame standing animation.
        for (int s = 36; s <= 40; s++) archer.a(s, 2, "nnnnnnnnnnnnn");
        type(3, add(archer.s), 5, ENEMY);

        Body arrow = new Body(10, 4, 0xf1c40f);
        // One motion per arrow state 0 to 4: level, up and down diagonals, straight up, straight
        // down.
        int[][] flights = {mv(6, 0, 0, 0), mv(5, -3, 0, 0), mv(5, 3, 0, 0), mv(0, -6, 0, 0), mv(0, 6, 0, 0)};
        // The hit rectangle is the same as the body rectangle here.
        int[] tip = {-5, -4, 5, -1}; // an arrow hurts with its whole box
        int flying = arrow.s.frame(tip, tip, arrow.box, -5, -4, 0);
        for (int s = 0; s < 5; s++) arrow.s.anim(s, 2, flights[s], flying);
        type(32, add(arrow.s), 8, 0);

        Body patrol = new Body(16, 28, 0x9e9d24);
        // State 20 moves by (-3, -5, 0, 1) through raised frames.
        patrol.a(17, 4, "nn").a(18, 2, mv(2, 0, 0, 0), "nnnn").a(19, 2, "nnnaan").a(20, 2, mv(-3, -5, 0, 1), "rrrrrr");
        type(5, add(patrol.s), 5, ENEMY);

        Body general = new Body(20, 36, 0x7f1d1d);
        general.a(0, 4, "nn").a(1, 2, mv(2, 0, 0, 0), "nnnn").a(2, 2, "nnnnaaan").a(3, 2, mv(-3, 0, 0, 0), "nnnn").a(4, 2, "cccc")
                .a(5, 2, mv(0, -7, 0, 1), "nnnn").a(6, 2, "aann").a(7, 2, "nnnaan").a(8, 2, mv(-1, 0, 0, 0), "nnn").a(9, 3, "nnnn").a(10, 3, "llllll");
        type(34, add(general.s), 5, ENEMY);

        Body boss = new Body(20, 38, 0x1f3a93);
        boss.a(0, 4, "nn").a(1, 2, mv(2, 0, 0, 0), "nnnn").a(2, 2, "nnn").a(3, 2, "ccn").a(4, 4, "cccccc").a(5, 2, "nnnaan")
                .a(6, 2, "nnaaan").a(7, 2, "nnnaan").a(8, 2, "nnnaan").a(9, 2, "nnaann").a(10, 2, "nnn").a(11, 3, "nnll").a(12, 3, "llllll");
        // Group 8 alone, not ENEMY's 4 | 8.
        type(35, add(boss.s), 5, 8);

        Body zhuge = new Body(16, 32, 0xecf0f1);
        zhuge.a(0, 4, "nn").a(1, 4, "nn").a(2, 2, "nnn");
        type(36, add(zhuge.s), 4, 0);

        int[] speakers = {0x2980b9, 0xf39c12, 0x27ae60};
        // Types 37 to 39 each get their own sprite, with one idle state and the colour speakers[t
        // - 37].
        for (int t = 37; t <= 39; t++) type(t, add(new Body(16, 32, speakers[t - 37]).a(0, 4, "nn").s), 3, 0);

        type(9, add(interaction()), 2, 0);

        Body nest = new Body(24, 16, 0x6d4c41);
        nest.a(0, 2, "nnnnn").a(4, 4, "c");
        type(11, add(nest.s), 4, 0);

        Body shot = new Body(10, 10, 0xff5722);
        shot.a(6, 2, "nn").a(7, 2, "nxnx");
        type(31, add(shot.s), 8, TILES);

        Body gate = new Body(16, 48, 0x795548);
        // This must be set before a() builds frames, because frame() reads bottom as each
        // rectangle is made.
        gate.bottom = 0;
        gate.a(0, 4, "n").a(1, 2, "nxn").a(2, 2, "nxnx").a(3, 2, "cxc");
        type(12, add(gate.s), 3, BLOCK);

        Body bird = new Body(8, 8, 0xbdc3c7);
        bird.a(0, 3, mv(2, -1, 0, 0), "nnnnnnnnnn");
        type(14, add(bird.s), 7, 0);
        type(15, add(new Body(16, 16, 0x95a5a6).a(0, 4, "n").s), 1, 0);
        type(16, add(new Body(12, 12, 0xf8c471).a(0, 3, "nxnxnx").s), 7, 0);

        Body barricade = new Body(16, 48, 0xa04000);
        barricade.bottom = 0;
        // States 0, 4, 8 and 12 show the barricade steady.
        for (int s = 0; s <= 12; s += 4) barricade.a(s, 4, "n");
        // Of the other states, 6 and 10 stay steady. States 1, 2, 3, 5, 7, 9 and 11 blink through
        // empty frames.
        for (int s = 1; s <= 12; s++) if (s % 4 != 0) barricade.a(s, 2, s % 4 == 2 && s != 2 ? "n" : "nxnx");
        int bar = add(barricade.s);
        // Types 22 and 40 share the same barricade sprite.
        type(22, bar, 3, 0);
        type(40, bar, 3, 0);

        Body rock = new Body(16, 16, 0x616a6b);
        rock.a(0, 4, "n").a(1, 2, "nn").a(2, 4, "n").a(3, 4, "n").a(4, 1, "nxnx").a(5, 2, "ccxx");
        type(26, add(rock.s), 5, TILES);

        Body fire = new Body(16, 20, 0xff3d00);
        // State 1 draws nothing in its only frame.
        fire.a(0, 2, "nx").a(1, 4, "x");
        type(29, add(fire.s), 4, 0);

        Body jar = new Body(14, 16, 0xcd853f);
        jar.a(0, 4, "n").a(1, 2, "nxn").a(2, 2, "cxcx");
        type(30, add(jar.s), 4, BLOCK);
        Body tower = new Body(24, 40, 0x6e2c00);
        tower.a(0, 4, "n").a(1, 2, "nxn").a(2, 2, "cxcx");
        type(33, add(tower.s), 4, BLOCK);

        // Types 41 to 48 take these colours in order.
        int[] faces = {0x2a9d8f, 0xf39c12, 0x27ae60, 0xecf0f1, 0x1a237e, 0x1f3a93, 0xc0392b, 0x2980b9};
        for (int t = 41; t <= 48; t++) {
            Spr face = new Spr();
            int c = face.cell(40, 48, faces[t - 41]);
            // The origin is the face's bottom-left corner, and the hit rectangle is a zero-size
            // point there.
            face.anim(0, 4, STILL, face.frame(new int[] {0, -48, 40, -1}, new int[] {0, 0, 0, 0}, c, 0, -48, 0));
            type(t, add(face), 0, 0);
        }
        // These two types explicitly have no sprite.
        type(17, -1, 0, 0);
        type(24, -1, 0, 0);
    }

    /** The type 9 sprite: the save point's animation (19) and the exit's (22). */
    static Spr interaction() {
        Spr s = new Spr();
        int sc = s.cell(12, 12, 0x00d2ff), ec = s.cell(16, 32, 0x5d4037);
        int[] pt = {0, -6, 0, -6};
        int a = s.frame(new int[] {-6, -12, 6, -1}, pt, sc, -6, -12, 0), b = s.frame(new int[] {-6, -12, 6, -1}, pt);
        // The save point blinks: shown for two frames, then empty for one, three ticks each.
        s.anim(19, 3, STILL, a, a, b);
        s.anim(22, 4, STILL, s.frame(new int[] {-8, -32, 8, -1}, pt, ec, -8, -32, 0));
        return s;
    }

    /**
     * The HUD, drawn at the screen's centre (88, 104): 0-5 the upgrade icon with one pip an
     * upgrade, 6 a gauge segment filling, 7-13 the gauge at levels 0-6, 14 the full gauge's flash,
     * 15 its blink, 16 its glow, 17 the health bar's frame, 18 the frame in slow mode.
     */
    static Spr hud() {
        Spr s = new Spr();
        // The seven cells: bar frame, slow-mode bar, upgrade icon, pip, gauge segment, flash and
        // glow strip.
        int frame = s.cell(94, 12, 0x303030), slow = s.cell(94, 12, 0x4a148c), icon = s.cell(14, 14, 0xc9a227), pip = s.cell(3, 3, 0xffffff),
                seg = s.cell(12, 4, 0x00bcd4), flash = s.cell(12, 4, 0xffffff), glow = s.cell(88, 2, 0xffeb3b);
        // Every HUD frame uses the zero rectangle for both body and hit, stored once each.
        int[] z = {0, 0, 0, 0};
        // State u draws the icon at (-84, -100), four pixels from the top-left of the centred
        // screen. It then adds u pips in rows of three, 4 pixels apart, with rows 5 pixels apart.
        // For example, the fourth pip of u = 4 lands at (-83, -93).
        for (int u = 0; u <= 5; u++) {
            int[] m = new int[4 + u * 4];
            m[0] = icon; m[1] = -84; m[2] = -100; m[3] = 0;
            for (int k = 0; k < u; k++) { m[4 + k * 4] = pip; m[5 + k * 4] = -84 + 1 + (k % 3) * 4; m[6 + k * 4] = -100 + 2 + k / 3 * 5; m[7 + k * 4] = 0; }
            s.anim(u, 4, STILL, s.frame(z, z, m));
        }
        // f0 is an empty frame used to blink the flash and glow.
        int f1 = s.frame(z, z, flash, -50, -88, 0), f0 = s.frame(z, z);
        s.anim(6, 2, STILL, f1, f0, f1, f0);
        // The segment for step k sits at x -50 + 13k, so the 12-pixel segments leave one-pixel
        // gaps. Level 0 is an empty frame.
        for (int level = 0; level <= 6; level++) {
            int[] m = new int[level * 4];
            for (int k = 0; k < level; k++) { m[k * 4] = seg; m[k * 4 + 1] = -50 + k * 13; m[k * 4 + 2] = -88; m[k * 4 + 3] = 0; }
            s.anim(7 + level, 4, STILL, s.frame(z, z, m));
        }
        int g = s.frame(z, z, glow, -50, -83, 0);
        s.anim(14, 1, STILL, g, f0, g, f0);
        // The pip at x 72 blinks once every four frames.
        s.anim(15, 2, STILL, s.frame(z, z, pip, -88 + 160, -100, 0), f0, f0, f0);
        s.anim(16, 3, STILL, g, g, f0, f0);
        s.anim(17, 4, STILL, s.frame(z, z, frame, -52, -100, 0));
        s.anim(18, 4, STILL, s.frame(z, z, slow, -52, -100, 0));
        return s;
    }

    // ---- maps and scenes ----
    static class Chapter {
        /**
         * w and h are in tiles.
         */
        final int w, h;
        /**
         * Row-major, one byte per tile: tile (x, y) is at y * w + x.
         */
        final byte[] tiles;
        /**
         * Each record has 18 shorts. The list order is also the order written to scenes.bin, which
         * is what index() refers to.
         */
        final List<short[]> actors = new ArrayList<>();

        Chapter(int w, int h) {
            this.w = w;
            this.h = h;
            tiles = new byte[w * h];
        }

        /** Fills tile columns x0..x1-1 and rows y0..y1-1. */
        Chapter fill(int x0, int y0, int x1, int y1, int v) {
            // The range is half-open, and nothing checks bounds. An x1 past w silently writes into
            // the next row, and past the last row it throws.
            for (int y = y0; y < y1; y++)
                for (int x = x0; x < x1; x++) tiles[y * w + x] = (byte) v;
            return this;
        }

        /** Solid ground from row y to the bottom. */
        Chapter ground(int x0, int x1, int y) {
            // Ground tiles are value 10. Ledges pass their own value, 9 or 10.
            return fill(x0, y, x1, h, 10);
        }

        Chapter ledge(int x0, int x1, int y, int v) {
            return fill(x0, y, x1, y + 1, v);
        }

        /**
         * An actor record: type, state, position of its feet in pixels; its area is its box
         * grown by the margin; the flags 0x8 (drawn) and 0x1 when it faces left.
         */
        short[] actor(int type, int state, int x, int y, boolean left, int... params) {
            // Slots: 0 type, 2 flags, 6 sprite, 7 state, 8 and 9 feet position, 10 to 13 area, 14
            // to 17 up to four parameters. The other slots stay 0, and a fifth parameter would
            // overflow the array. For example, an actor at (420, 208) gets the default area (372,
            // 144, 468, 208), which is 96 wide and 64 tall.
            short[] r = new short[18];
            r[0] = (short) type;
            r[2] = (short) (0x8 | (left ? 1 : 0));
            // This reads the type table, so makeSprites must run before any chapter is built.
            r[6] = (short) typeSprite[type];
            r[7] = (short) state;
            r[8] = (short) x;
            r[9] = (short) y;
            area(r, x - 48, y - 64, x + 48, y);
            for (int i = 0; i < params.length; i++) r[14 + i] = (short) params[i];
            actors.add(r);
            return r;
        }

        int index(short[] r) {
            // Arrays use identity equality, so this finds this exact record's position. Records
            // later given their own index must already be in the list.
            return actors.indexOf(r);
        }
    }

    /**
     * This overwrites the area that actor() set, and returns the record so a chain can patch
     * further slots.
     */
    static short[] area(short[] r, int x0, int y0, int x1, int y1) {
        r[10] = (short) x0;
        r[11] = (short) y0;
        r[12] = (short) x1;
        r[13] = (short) y1;
        return r;
    }

    static final Chapter[] chapters = new Chapter[CHAPTERS];

    /** A checkpoint: dialog lines first..last of the chapter, then the hint (-1 none). */
    static short[] checkpoint(Chapter c, int type, int x, int y, int first, int last, int hint) {
        // The parameters are first line, last line, hint and 1, in a 24 by 40 area above the feet.
        return area(c.actor(type, 0, x, y, false, first, last, hint, 1), x - 12, y - 40, x + 12, y);
    }

    static short[] exit(Chapter c, int x, int y, boolean open) {
        // The second parameter is 1 for an exit that starts open and 0 for one that starts closed.
        return area(c.actor(9, 22, x, y, false, 0, open ? 1 : 0), x - 12, y - 40, x + 12, y);
    }

    static short[] save(Chapter c, int x, int y) {
        return area(c.actor(9, 19, x, y, false), x - 10, y - 32, x + 10, y);
    }

    /**
     * The area spans reach pixels each side. The actor's own index goes in slot 14, which works
     * because actor() has already added it.
     */
    static short[] patrol(Chapter c, int x, int y, int reach) {
        short[] r = c.actor(5, 17, x, y, true);
        area(r, x - reach, y - 64, x + reach, y);
        r[14] = (short) c.index(r);
        r[15] = 20;
        return r;
    }

    /**
     * Something that drops when the player comes below it: an enemy that then turns into a
     * grabber, or a barrel that breaks. It lands at the bottom of its area and collides only from
     * there, so that line lies above the floor (y 208).
     */
    static void drop(Chapter c, int x, boolean enemy) {
        // Slot 14 holds its own index, 15 the enemy flag and 16 a fixed 30. The area spans 80
        // pixels around x, from y 100 to 190.
        short[] r = c.actor(4, 12, x, 140, false);
        area(r, x - 40, 100, x + 40, 190);
        r[14] = (short) c.index(r);
        r[15] = (short) (enemy ? 1 : 0);
        r[16] = 30;
    }

    static void makeChapters() {
        // 0: aboard the ship
        Chapter c = chapters[0] = new Chapter(128, 16);
        // Ground from row 13 puts the floor at 13 * 16 = 208, the y used by standing actors here.
        c.ground(0, 128, 13).ledge(44, 54, 10, 9).ledge(70, 78, 10, 9).fill(62, 11, 65, 13, 10);
        c.actor(0, 0, 40, 208, false);
        checkpoint(c, 37, 120, 208, 0, 3, 2);
        c.actor(14, 0, 300, 150, false);
        patrol(c, 420, 208, 100);
        c.actor(30, 0, 520, 208, false, 20, 1);
        c.actor(1, 0, 660, 208, true, 30);
        c.actor(33, 0, 760, 208, false, 30);
        c.actor(30, 0, 900, 208, false, 20, 0);
        c.actor(29, 1, 1100, 208, false);
        save(c, 1200, 208);
        c.actor(1, 0, 1400, 208, true, 30);
        checkpoint(c, 37, 1560, 208, 4, 4, -1);
        short[] out = exit(c, 1980, 208, false);
        // a general's area reaches on to the exit: it opens the exit only when its death ends
        area(c.actor(34, 0, 1700, 208, true, 80, c.index(out)), 1652, 144, 1992, 208);

        // 1: into Cao's camp
        c = chapters[1] = new Chapter(160, 16);
        c.ground(0, 160, 13).fill(66, 6, 73, 8, 10).ledge(110, 118, 10, 9).fill(81, 11, 84, 13, 10);
        c.actor(0, 0, 40, 208, false);
        checkpoint(c, 38, 100, 208, 0, 5, 1);
        c.actor(2, 21, 420, 208, true, 30);
        drop(c, 650, true);
        drop(c, 900, false);
        c.actor(26, 3, 1112, 144, false);
        // Replaces the default area of the rock just added, which is the list's last record.
        area(c.actors.get(c.actors.size() - 1), 1090, 128, 1134, 208);
        c.actor(15, 0, 1250, 208, false);
        area(c.actor(22, 2, 1400, 208, false), 1360, 160, 1392, 208);
        area(c.actor(24, 0, 1540, 208, false), 1480, 100, 1600, 208)[6] = -1;
        c.actor(16, 0, 1600, 190, false);
        c.actor(1, 0, 1720, 208, true, 30);
        save(c, 1900, 208);
        c.actor(2, 21, 2100, 208, true, 30);
        checkpoint(c, 38, 2300, 208, 6, 10, 5);
        exit(c, 2500, 208, true);

        // 2: to Zhuge's camp. The upper deck (y 64) leads right to the messenger; from the left
        // end of the lower deck (y 288) the way leads right and up to Zhuge's deck (y 192)
        c = chapters[2] = new Chapter(208, 24);
        // Rows 4 and 5 give the upper deck its top at 64. Ground at row 18 gives 288, at row 12 it
        // gives 192, and the ledges at rows 16 and 14 step between them.
        c.fill(0, 4, 208, 6, 10).ground(0, 180, 18).ground(180, 208, 12).ledge(170, 175, 16, 9).ledge(175, 180, 14, 9);
        c.actor(0, 0, 40, 64, false);
        checkpoint(c, 39, 120, 64, 0, 2, -1);
        c.actor(1, 0, 700, 64, true, 30);
        c.actor(3, 34, 1200, 64, true, 20);
        area(c.actor(40, 0, 1608, 64, false), 1560, 16, 1598, 64);
        c.actor(2, 21, 2200, 64, true, 30);
        checkpoint(c, 39, 3260, 64, 3, 4, 3);
        save(c, 200, 288);
        patrol(c, 900, 288, 120);
        c.actor(1, 0, 1500, 288, true, 30);
        save(c, 2600, 288);
        short[] zhugeTalk = checkpoint(c, 39, 2920, 192, 5, 7, 4);
        short[] leave = exit(c, 3300, 192, false);
        // The parameters are 100 and the record indexes of the checkpoint and the exit built just
        // above.
        short[] timer = c.actor(36, 0, 2960, 192, false, 100, c.index(zhugeTalk), c.index(leave));
        // Adds flag 4 alongside the drawn flag 8.
        timer[2] |= 0x4;
        // the launcher's flat arc from (3040, 142) passes the tower at its eleventh tick
        short[] tower = c.actor(33, 0, 3215, 192, true, 30);
        // The launcher's second parameter is the index of the tower record built on the line
        // above.
        area(c.actor(11, 0, 2990, 192, false, 0, c.index(tower)), 2974, 152, 3006, 192);
        area(c.actor(17, 2, 3100, 170, false, 0, 0), 2880, 96, 3328, 224)[6] = -1;

        // 3: the burning ship, a tall hold to climb down; past row 48 the time runs
        c = chapters[3] = new Chapter(96, 60);
        // The floors fall every 8 rows: 96, 224, 352, 480, 608 and 736 pixels, alternating left
        // and right halves, with the bottom at 928. Columns 50 and 51 form a wall from row 6 to
        // 46.
        c.ground(0, 96, 58).ledge(0, 30, 6, 10).ledge(20, 50, 14, 10).ledge(0, 30, 22, 10).ledge(20, 50, 30, 10)
                .ledge(0, 30, 38, 10).ledge(20, 50, 46, 10).fill(50, 6, 52, 47, 10);
        c.actor(0, 0, 40, 96, false);
        checkpoint(c, 37, 120, 96, 0, 2, 5);
        c.actor(2, 21, 600, 224, true, 30);
        patrol(c, 200, 352, 100);
        // a rock falls 12, 13, 14 ... px a tick; from 86 px up its sixth step ends 1 px into the
        // ledge, shallow enough to be pushed back onto it
        c.actor(26, 3, 360, 522, false);
        area(c.actors.get(c.actors.size() - 1), 340, 480, 380, 608);
        c.actor(29, 0, 560, 480, false);
        save(c, 120, 608);
        c.actor(2, 21, 500, 736, true, 30);
        checkpoint(c, 38, 560, 928, 3, 4, 6);
        short[] out3 = exit(c, 1480, 928, false);
        // As in chapter 0, the area stretches from 952 to 1492, past the exit at 1480.
        area(c.actor(34, 0, 1000, 928, true, 80, c.index(out3)), 952, 864, 1492, 928);

        // 4: through the city
        c = chapters[4] = new Chapter(160, 16);
        // Column 119 is solid from the top down to the ground, and the gate at x 1912 sits in the
        // middle of it (1904 to 1920).
        c.ground(0, 160, 13).fill(40, 10, 48, 13, 10).fill(90, 9, 100, 13, 10).ledge(84, 90, 11, 9).fill(119, 0, 120, 13, 10);
        c.actor(0, 0, 40, 208, false);
        checkpoint(c, 37, 100, 208, 0, 0, 7);
        c.actor(1, 0, 500, 208, true, 30);
        c.actor(30, 0, 600, 208, false, 20, 1);
        c.actor(3, 34, 760, 160, true, 20);
        drop(c, 1000, true);
        area(c.actor(22, 6, 1208, 208, false), 1168, 160, 1200, 208);
        save(c, 1300, 208);
        c.actor(2, 21, 1600, 208, true, 30);
        // a wall with a gate (its solid tiles, column 119) that only a launcher breaks: the
        // launcher's flat arc from (1746, 158) ends its tenth tick 3 px before the gate and its
        // eleventh in it
        short[] gate = c.actor(12, 0, 1912, 208, false);
        area(c.actor(11, 0, 1696, 208, false, 0, c.index(gate)), 1680, 168, 1712, 208);
        c.actor(3, 34, 2100, 208, true, 20);
        exit(c, 2500, 208, true);

        // 5: the pursuit, left along the lower street, then back right along the wall
        c = chapters[5] = new Chapter(128, 16);
        // Rows 6 and 7 from column 15 form the upper walkway at y 96. The ledges at rows 11, 9 and
        // 7 climb to it from the left end.
        c.ground(0, 128, 13).fill(15, 6, 128, 8, 10).ledge(2, 6, 11, 9).ledge(7, 11, 9, 9).ledge(11, 15, 7, 9).fill(80, 11, 83, 13, 10);
        // The player starts at the right end facing left.
        c.actor(0, 0, 1980, 208, true);
        save(c, 1900, 208);
        c.actor(1, 0, 1500, 208, false, 30);
        patrol(c, 1000, 208, 100);
        c.actor(3, 34, 600, 208, false, 20);
        checkpoint(c, 39, 200, 208, 0, 1, 8);
        c.actor(2, 21, 800, 96, true, 30);
        c.actor(1, 0, 1400, 96, true, 30);
        exit(c, 1980, 96, true);

        // 6: the last fight; the arena's floors are at 288 and 144 px
        c = chapters[6] = new Chapter(96, 24);
        // The block in columns 26 to 34 on row 9 is the 144 floor where type 35 stands (x 480 is
        // column 30).
        c.ground(0, 96, 18).ledge(4, 14, 9, 9).ledge(11, 16, 12, 9).ledge(16, 21, 15, 9).fill(26, 9, 35, 10, 10);
        c.actor(0, 0, 1400, 288, true);
        c.actor(1, 0, 1100, 288, false, 30);
        save(c, 1250, 288);
        c.actor(2, 21, 800, 288, false, 30);
        checkpoint(c, 37, 500, 288, 0, 3, 9);
        short[] out6 = exit(c, 40, 288, false);
        short[] zhang = c.actor(35, 0, 480, 144, true, 120, c.index(out6));
        // The same flag 4 as the timer in chapter 2.
        zhang[2] |= 0x4;
    }

    // ---- writing ----
    public static void main(String[] args) throws IOException {
        // args[0] is the classes folder, and res is created inside it.
        File res = new File(args[0], "res");
        res.mkdirs();
        // The order matters: actor records read typeSprite, which makeSprites fills.
        makeSprites();
        makeChapters();
        for (int i = 0; i < CHAPTERS; i++) {
            // The layout is tile width and height as bytes, w and h as shorts, then w * h tile
            // bytes. For example, chapter 0 takes 6 + 128 * 16 = 2054 bytes.
            DataOutputStream o = new DataOutputStream(new FileOutputStream(new File(res, "map" + i + ".bin")));
            o.writeByte(T);
            o.writeByte(T);
            o.writeShort(chapters[i].w);
            o.writeShort(chapters[i].h);
            o.write(chapters[i].tiles);
            o.close();
        }
        ByteArrayOutputStream scenes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(scenes);
        // The byte offset of each chapter's record in scenes.bin, plus one for the end.
        int[] offsets = new int[CHAPTERS + 1];
        long[] masks = new long[CHAPTERS];
        for (int i = 0; i < CHAPTERS; i++) {
            offsets[i] = o.size();
            List<short[]> actors = chapters[i].actors;
            // A zero short and a zero int come before the actor count.
            o.writeShort(0);
            o.writeInt(0);
            o.writeShort(actors.size());
            int at = 0;
            // Each record is 36 bytes, so offsets go 0, 36, 72 and so on, counted from the end of
            // this table.
            for (short[] r : actors) { o.writeInt(at); at += r.length * 2; }
            o.writeInt(at);
            // One bit per sprite index that the chapter uses. The shared, HUD, player and face
            // sprites are always marked, and shifting a long means sprite indexes must stay below
            // 64.
            masks[i] = 1L | 1L << typeSprite[50] | 1L << typeSprite[0];
            for (int t = 41; t <= 48; t++) masks[i] |= 1L << typeSprite[t];
            for (short[] r : actors) {
                for (short v : r) o.writeShort(v);
                // Records whose slot 6 is -1 add no bit.
                if (r[6] >= 0) masks[i] |= 1L << r[6];
                // Some types also mark other types' sprites: type 3 marks 32, type 11 marks 31 and
                // 12, and type 36 marks 1, 3 and 32.
                if (r[0] == 3) masks[i] |= 1L << typeSprite[32];
                if (r[0] == 11) masks[i] |= 1L << typeSprite[31] | 1L << typeSprite[12];
                if (r[0] == 36) masks[i] |= 1L << typeSprite[1] | 1L << typeSprite[3] | 1L << typeSprite[32];
            }
            if (i == 2) masks[i] |= 1L << typeSprite[31]; // the fire that falls on the lower deck
        }
        offsets[CHAPTERS] = o.size();
        o.close();
        write(new File(res, "scenes.bin"), scenes.toByteArray());

        ByteArrayOutputStream anim = new ByteArrayOutputStream();
        o = new DataOutputStream(anim);
        List<byte[]> blobs = new ArrayList<>();
        for (Spr s : sprites) blobs.add(s.bytes());
        o.writeShort(blobs.size());
        // Offsets are counted from the start of the file, past the count and one int per sprite
        // plus the end. With the 34 sprites made here, the first blob starts at 2 + 4 * 35 = 142.
        int at = 2 + 4 * (blobs.size() + 1);
        for (byte[] b : blobs) { o.writeInt(at); at += b.length; }
        o.writeInt(at);
        for (byte[] b : blobs) o.write(b);
        o.close();
        write(new File(res, "animation.bin"), anim.toByteArray());

        ByteArrayOutputStream config = new ByteArrayOutputStream();
        o = new DataOutputStream(config);
        // The chapter count is followed by CHAPTERS + 1 offsets.
        o.writeByte(CHAPTERS);
        for (int v : offsets) o.writeInt(v);
        o.writeByte(sprites.size());
        for (long m : masks) o.writeLong(m);
        o.writeByte(TYPES);
        // Three bytes per type, so a typeSprite of -1 is stored as 255.
        for (int t = 0; t < TYPES; t++) { o.writeByte(typeSprite[t]); o.writeByte(typeDepth[t]); o.writeByte(typeGroup[t]); }
        o.close();
        write(new File(res, "config.bin"), config.toByteArray());
    }

    static void write(File f, byte[] b) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(b);
        }
    }
}
