/*
 * Holds one animated sprite read from a binary stream and draws it from packed tables. load fills
 * the tables in a fixed stream order. drawSprite and getVectors then turn an animation and frame
 * number into a frame index through animationOffsets and animationFrames. drawSprite walks that
 * frame's packed module entries, maps each one to an image and a module inside it, and draws it
 * with an optional horizontal mirror. getVectors copies one of the frame's two stored rectangles
 * into a static buffer, and release frees the images and drops the tables.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Sprite {
    /**
     * Shared result buffer for getVectors type 2. Every call of that type overwrites it, so
     * callers must copy the four values before the next call.
     */
    private static short[] rectBufferType2 = new short[4];

    /**
     * Shared result buffer for getVectors type 1, overwritten the same way.
     */
    private static short[] rectBufferType1 = new short[4];

    private short imageCount;

    private ModuleImage[] images;

    private short moduleCount;

    /**
     * One short per module: bits 13 to 15 select an entry of images and the low 13 bits select a
     * module within that image.
     */
    private short[] modules;

    private short frameCount;

    /**
     * Two bytes per frame. The first indexes rectsType1 and the second indexes rectsType2, each
     * counted in units of four shorts.
     */
    private byte[] frameRectIndices;

    private byte[] frameModuleCounts;

    /**
     * Start of each frame's entries in frameModules. load reads frameCount + 1 values.
     */
    public short[] frameModuleOffsets;

    private short frameModuleTotal;

    /**
     * Packed module placements: bits 28 to 30 hold the transform, 18 to 27 the module index, 9 to
     * 17 a signed X offset and 0 to 8 a signed Y offset.
     */
    private int[] frameModules;

    private short animationCount;

    public byte[] animationParams;

    public byte[] spriteFrameCounts;

    /**
     * Offset into animationFrames of each animation's first entry. Frame n of an animation sits at
     * this offset plus 2n.
     */
    public short[] animationOffsets;

    private short animationFrameTotal;

    /**
     * Two shorts per animation frame. The low 10 bits of the first short give the frame index, and
     * neither drawSprite nor getVectors reads the second.
     */
    public short[] animationFrames;

    private short rectCountType1;

    private short rectCountType2;

    private short[] rectsType1;

    private short[] rectsType2;

    private short extraCount;

    public byte[] extraData;

    public final void drawSprite(final Graphics graphics, final int animation, final int frame, final int x, final int y, final boolean flip) {
        // Example: with an animation offset of 10 and frame 3, the entry read is
        // animationFrames[16].
        final int frameIndex = this.animationFrames[this.animationOffsets[animation] + (frame << 1)] & 0x3FF;
        for (int i = 0; i < this.frameModuleCounts[frameIndex]; ++i) {
            final int entry = this.frameModuleOffsets[frameIndex] + i;
            int module = this.frameModules[entry] >> 18 & 0x3FF;
            int offsetX = this.frameModules[entry] >> 9 & 0x1FF;
            int offsetY = this.frameModules[entry] & 0x1FF;
            int transform = this.frameModules[entry] >> 28 & 0x7;
            // Sign-extends the 9-bit offset. 0x1F0 has bit 8 set, so it becomes -16.
            if ((offsetX & 0x100) != 0) {
                offsetX |= 0xFFFFFE00;
            }
            if ((offsetY & 0x100) != 0) {
                offsetY |= 0xFFFFFE00;
            }
            Sprite owner;
            // Module indices from 700 on refer to the shared sprite.
            if (module < 700) {
                owner = this;
            } else {
                owner = Game.anims[0];
                module -= 700;
            }
            final int imageIndex = owner.modules[module] >> 13 & 0x7;
            final int imageModule = owner.modules[module] & 0x1FFF;
            // Mirroring swaps transform 0 with 4 and 2 with 5, and turns 1 into 6 and 3 into 7.
            // Any other value is kept.
            if (flip) {
                if (transform == 0) {
                    transform = 4;
                } else if (transform == 4) {
                    transform = 0;
                } else if (transform == 2) {
                    transform = 5;
                } else if (transform == 5) {
                    transform = 2;
                } else if (transform == 1) {
                    transform = 6;
                } else if (transform == 3) {
                    transform = 7;
                }
                // After mirroring, the anchor moves to the opposite edge, so the offset is reduced
                // by the module width. For 6 and 7 the value comes from moduleHeight, which suggests they
                // are rotated so height becomes the width.
                if (transform != 6 && transform != 7) {
                    offsetX = -offsetX - owner.images[imageIndex].moduleWidth(imageModule);
                } else {
                    offsetX = -offsetX - owner.images[imageIndex].moduleHeight(imageModule);
                }
            }
            // Offsets are relative to x, y, and each module is anchored at its top-left corner.
            owner.images[imageIndex].drawModule(graphics, imageModule, x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT, transform);
        }
    }

    /**
     * Returns the frame's type 1 or type 2 rectangle as four shorts in a shared static buffer, or
     * null for any other type.
     */
    public final short[] getVectors(final int type, final int animation, final int frame) {
        final int frameIndex = this.animationFrames[this.animationOffsets[animation] + (frame << 1)] & 0x3FF;
        switch (type) {
            case 1: {
                // The byte is read unsigned and times four. Example: a stored index of 3 copies
                // rectsType1[12] through [15].
                final int offset = (this.frameRectIndices[frameIndex << 1] & 0xFF) << 2;
                System.arraycopy(this.rectsType1, offset, Sprite.rectBufferType1, 0, 4);
                return Sprite.rectBufferType1;
            }
            case 2: {
                final int offset = (this.frameRectIndices[(frameIndex << 1) + 1] & 0xFF) << 2;
                System.arraycopy(this.rectsType2, offset, Sprite.rectBufferType2, 0, 4);
                return Sprite.rectBufferType2;
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Reads every table in exactly the order below, and each count comes just before its table.
     * Any change to the order must match the data layout.
     */
    public static Sprite load(final DataInputStream dataInputStream) throws Exception {
        final Sprite sprite = new Sprite();
        // The image count is a single signed byte.
        sprite.imageCount = (short)dataInputStream.readByte();
        sprite.images = new ModuleImage[sprite.imageCount];
        for (int i = 0; i < sprite.imageCount; ++i) {
            sprite.images[i] = ModuleImage.load(dataInputStream);
        }
        sprite.moduleCount = dataInputStream.readShort();
        sprite.modules = new short[sprite.moduleCount];
        for (int i = 0; i < sprite.moduleCount; ++i) {
            sprite.modules[i] = dataInputStream.readShort();
        }
        sprite.frameCount = dataInputStream.readShort();
        sprite.frameRectIndices = new byte[sprite.frameCount << 1];
        dataInputStream.read(sprite.frameRectIndices);
        sprite.frameModuleCounts = new byte[sprite.frameCount];
        dataInputStream.read(sprite.frameModuleCounts);
        // One more offset than frames is read, so the last one marks the end of the final frame.
        sprite.frameModuleOffsets = new short[sprite.frameCount + 1];
        for (int i = 0; i < sprite.frameModuleOffsets.length; ++i) {
            sprite.frameModuleOffsets[i] = dataInputStream.readShort();
        }
        sprite.frameModuleTotal = dataInputStream.readShort();
        sprite.frameModules = new int[sprite.frameModuleTotal];
        for (int i = 0; i < sprite.frameModuleTotal; ++i) {
            sprite.frameModules[i] = dataInputStream.readInt();
        }
        sprite.animationCount = dataInputStream.readShort();
        sprite.animationParams = new byte[sprite.animationCount];
        dataInputStream.read(sprite.animationParams);
        sprite.spriteFrameCounts = new byte[sprite.animationCount];
        dataInputStream.read(sprite.spriteFrameCounts);
        sprite.animationOffsets = new short[sprite.animationCount + 1];
        for (int i = 0; i < sprite.animationOffsets.length; ++i) {
            sprite.animationOffsets[i] = dataInputStream.readShort();
        }
        sprite.animationFrameTotal = dataInputStream.readShort();
        // Each animation frame takes two shorts, so the array holds twice the total.
        sprite.animationFrames = new short[sprite.animationFrameTotal << 1];
        for (int i = 0; i < sprite.animationFrames.length; ++i) {
            sprite.animationFrames[i] = dataInputStream.readShort();
        }
        sprite.rectCountType1 = dataInputStream.readShort();
        sprite.rectCountType2 = dataInputStream.readShort();
        // Both rectangle counts come before either table, and each rectangle is four shorts.
        sprite.rectsType1 = new short[sprite.rectCountType1 << 2];
        sprite.rectsType2 = new short[sprite.rectCountType2 << 2];
        for (int i = 0; i < sprite.rectsType1.length; ++i) {
            sprite.rectsType1[i] = dataInputStream.readShort();
        }
        for (int i = 0; i < sprite.rectsType2.length; ++i) {
            sprite.rectsType2[i] = dataInputStream.readShort();
        }
        sprite.extraCount = dataInputStream.readShort();
        // Each extra record is five bytes.
        sprite.extraData = new byte[sprite.extraCount * 5];
        dataInputStream.read(sprite.extraData);
        return sprite;
    }

    /**
     * Releases each loaded image, then drops the tables and requests a collection. drawSprite and
     * getVectors can't be used afterwards because their tables are null.
     */
    public final void release() {
        if (this.images != null) {
            for (int i = 0; i < this.images.length; ++i) {
                if (this.images[i] != null) {
                    this.images[i].release();
                }
            }
        }
        this.images = null;
        this.modules = null;
        this.frameRectIndices = null;
        this.frameModuleCounts = null;
        this.frameModules = null;
        this.animationParams = null;
        this.spriteFrameCounts = null;
        this.animationFrames = null;
        this.rectsType1 = null;
        this.rectsType2 = null;
        this.extraData = null;
        System.gc();
    }
}
