/*
 * Drives whole chapters through Phone: a new game from the main menu through its scenes into play,
 * every one of the seven chapters' map, actor data and sprites, and the map's collision queries
 * called by reflection. Each test gets a fresh Phone in start and ends its game loop in stop.
 * Phone.startChapter needs the main menu (state 3) first, so the chapter loop goes back there
 * before each next round.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ChapterTest {
    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = new Phone();
    }

    @After
    public void stop() throws Exception {
        phone.close();
    }

    @Test
    public void newGameRunsTheCartThenTheStoryThenShowsTheChapterWithItsHud() throws Exception {
        // State 3 is the main menu that Phone.startChapter also waits for. Fire on its first entry
        // starts a new game in state 5, which reaches state 17 before the left soft key moves on
        // to play in state 6.
        assertTrue(phone.waitForState(60, 3));
        phone.press(Phone.FIRE);
        assertEquals(5, phone.getInt("Game", "state"));
        assertTrue(phone.waitForState(80, 17));
        assertTrue(phone.getInt("Game", "cartX") >= 166);
        // scrollY is lower after five more frames, so the story text scrolls upward by itself.
        int scroll = phone.getInt("Game", "scrollY");
        phone.frames(5);
        assertTrue(phone.getInt("Game", "scrollY") < scroll);
        phone.press(Phone.LEFT_SOFT);
        assertEquals(6, phone.getInt("Game", "state"));
        phone.frames(3);
        assertEquals(0xdc1e1e, phone.pixel(40, 9)); // the health bar
        assertEquals(0xc9a227, phone.pixel(6, 6)); // the upgrade icon
        assertEquals(0x7a6a4f, phone.pixel(100, 200)); // the ground
        assertEquals(0x2a9d8f, phone.pixel(40, 150)); // the player
    }

    @Test
    public void everyChapterLoadsItsMapActorsAndSprites() throws Exception {
        for (int chapter = 0; chapter < 7; chapter++) {
            phone.startChapter(chapter);
            int width = phone.getInt("TileMap", "width"), height = phone.getInt("TileMap", "height");
            assertEquals(phone.getInt("TileMap", "columns") * phone.getInt("TileMap", "rows"), ((byte[]) phone.get("TileMap", "collision")).length);
            // Each map must be bigger than the 176 by 208 view. For example, a map 600 by 300
            // pixels spans (599 >> 8) + 1 = 3 by (299 >> 8) + 1 = 2 cells of 256, which uses six
            // of the 64 bits.
            assertTrue(width > 176 && height > 208);
            // World.cellMask gives each 256 px cell of the map one of 64 bits
            assertTrue(((width - 1 >> 8) + 1) * ((height - 1 >> 8) + 1) <= 64);
            short[] data = (short[]) phone.get("World", "actorData");
            short[] offsets = (short[]) phone.get("World", "actorOffsets");
            // Records are found through actorOffsets, and each starts with its type; the first
            // record has type 0.
            assertEquals(0, data[offsets[0]]);
            // Bit i of the chapter's mask says whether sprite i is loaded. The anims array must
            // agree with it, and so must every actor's sprite index (word 6, negative for none).
            long mask = ((long[]) phone.get("Game", "chapterMasks"))[chapter];
            Object[] anims = (Object[]) phone.get("Game", "anims");
            for (int i = 0; i < anims.length; i++) {
                boolean loaded = anims[i] != null && Phone.of(anims[i], "spriteFrameCounts") != null;
                assertEquals("chapter " + chapter + " sprite " + i, (mask & 1L << i) != 0, loaded);
            }
            for (int a = 0; a < phone.getInt("World", "actorCount"); a++) {
                int sprite = data[offsets[a] + 6];
                assertTrue(sprite < 0 || (mask & 1L << sprite) != 0);
            }
            int cameraX = phone.getInt("World", "cameraX"), cameraY = phone.getInt("World", "cameraY");
            assertTrue(cameraX >= 0 && cameraX + 176 < width && cameraY >= 0 && cameraY + 208 < height);
            // The left soft key, up and fire lead back to the main menu, which the next round's
            // startChapter needs.
            phone.press(Phone.LEFT_SOFT);
            phone.press(Phone.UP);
            phone.press(Phone.FIRE);
            assertTrue(phone.waitForState(5, 3));
        }
    }

    @Test
    public void theMapAnswersTheCollisionQueries() throws Exception {
        phone.startChapter(0);
        phone.set("Game", "paused", true);
        phone.frames(2);
        // Phone.call is meant for a paused game. onFloor and clipDy are static results that the
        // call just made leaves in Actor.
        assertEquals(10, phone.call("TileMap", "collisionAt", -1, 0)); // outside the map is solid
        assertEquals(10, phone.call("TileMap", "collisionAt", 0, 13)); // the ground
        assertEquals(0, phone.call("TileMap", "collisionAt", 0, 5));
        assertEquals(9, phone.call("TileMap", "collisionAt", 45, 10)); // a platform
        assertEquals(true, phone.call("World", "isPathClear", 10, 100, 300, 100));
        assertEquals(false, phone.call("World", "isPathClear", 10, 100, 10, 240));

        // A rectangle whose bottom row is 207 lies just over the ground, so its scan reports a
        // floor; one ending at 181 is in the air.
        phone.call("Actor", "scanTiles", new short[] {32, 176, 48, 207}, 1);
        assertEquals(true, phone.get("Actor", "onFloor")); // standing on the ground
        phone.call("Actor", "scanTiles", new short[] {32, 150, 48, 181}, 1);
        assertEquals(false, phone.get("Actor", "onFloor"));

        Object player = phone.player();
        phone.set("World", "currentActor", player);
        // A rectangle reaching row 212 overlaps the ground by five rows, so clipDy lifts it five
        // pixels, in the same 8-bit fixed point as positions.
        phone.call("Actor", "resolveRect", null, new short[] {32, 180, 48, 212}, true);
        assertEquals(-5 << 8, phone.getInt("Actor", "clipDy")); // pushed out of the ground
        Phone.setOf(player, "velY", 256);
        // A platform stops only an actor moving down. With velY at one pixel a frame downward the
        // rectangle is lifted; with velY upward it is left where it is.
        phone.call("Actor", "resolveRect", null, new short[] {712, 136, 728, 164}, true);
        assertEquals(-5 << 8, phone.getInt("Actor", "clipDy")); // lands on the platform from above
        Phone.setOf(player, "velY", -256);
        phone.call("Actor", "resolveRect", null, new short[] {712, 136, 728, 164}, true);
        assertEquals(0, phone.getInt("Actor", "clipDy")); // and passes it going up

        // a map 2 cells wide and 4 high: a rectangle in its last row takes that row's bits
        phone.set("TileMap", "width", 512);
        phone.set("TileMap", "height", 1024);
        // Cells are numbered row by row, two to a row. x 100 to 300 covers columns 0 and 1, and y
        // 800 to 1000 is row 3, giving bits 6 and 7, which is 3L << 6.
        assertEquals(3L << 6, phone.call("World", "cellMask", new short[] {100, 800, 300, 1000}));
    }
}
