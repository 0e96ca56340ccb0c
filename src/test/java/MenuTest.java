/*
 * Checks the opening and the main menu through Phone: the opening's length and picture, the menu's
 * wrapping cursor, and the About, Help and Exit entries. toMainMenu waits for state 3, the main
 * menu.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = new Phone();
    }

    @After
    public void stop() throws Exception {
        phone.close();
    }

    private void toMainMenu() throws Exception {
        assertTrue(phone.waitForState(60, 3));
    }

    @Test
    public void openingTurnsIntoMainMenuAfterAboutThirtyFrames() throws Exception {
        assertEquals(0, phone.getInt("Game", "state"));
        phone.frames(5);
        assertEquals(0x781414, phone.pixel(88, 60)); // the opening picture
        long start = System.currentTimeMillis();
        toMainMenu();
        // Frames are counted from wall time at Phone's 80 ms a frame, so the bounds are loose
        // around the expected thirty.
        long frames = (System.currentTimeMillis() - start) / Phone.FRAME_MS;
        assertTrue("frames " + frames, frames > 15 && frames < 40);
        phone.frames(2);
        assertEquals(0x1e3c6e, phone.pixel(88, 60)); // the main menu picture
    }

    @Test
    public void upAndDownCycleTheFiveEntriesSkippingContinueWithoutASave() throws Exception {
        toMainMenu();
        assertTrue((Boolean) phone.get("Game", "noSave"));
        // Without a save, index 1 (Continue) is skipped: down from 0 goes 2, 3, 4, wraps to 0,
        // then 2 again, and up walks the same ring backward.
        int[] downs = {2, 3, 4, 0, 2};
        for (int expected : downs) {
            phone.press(Phone.DOWN);
            assertEquals(expected, phone.getInt("Game", "menuIndex"));
        }
        int[] ups = {0, 4, 3, 2, 0};
        for (int expected : ups) {
            phone.press(Phone.UP);
            assertEquals(expected, phone.getInt("Game", "menuIndex"));
        }
    }

    @Test
    public void aboutShowsTheCreditsAndTheRightSoftKeyReturns() throws Exception {
        toMainMenu();
        // Two downs from 0 land on index 3, skipping 1, and fire there opens About in state 2.
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(2, phone.getInt("Game", "state"));
        phone.frames(2);
        assertEquals(0x282828, phone.pixel(2, 2)); // the background behind the credits
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, phone.getInt("Game", "state"));
    }

    @Test
    public void helpTurnsItsThreePagesWithWrapAroundAndReturns() throws Exception {
        toMainMenu();
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(9, phone.getInt("Game", "state"));
        assertEquals(0, phone.getInt("Game", "menuIndex"));
        // Help pages wrap, so up from page 0 goes to 2. '8' and down step forward and '2' and up
        // step back, because the char codes are Canvas's number key codes.
        phone.press(Phone.UP);
        assertEquals(2, phone.getInt("Game", "menuIndex"));
        phone.press('8');
        assertEquals(0, phone.getInt("Game", "menuIndex"));
        phone.press('8');
        phone.press(Phone.DOWN);
        assertEquals(2, phone.getInt("Game", "menuIndex"));
        phone.press('2');
        assertEquals(1, phone.getInt("Game", "menuIndex"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, phone.getInt("Game", "state"));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        toMainMenu();
        phone.press(Phone.UP);
        assertEquals(4, phone.getInt("Game", "menuIndex"));
        phone.press(Phone.LEFT_SOFT);
        // The MIDlet has ended once the bridge no longer reports this phone's MIDlet as current.
        assertTrue(phone.waitFor(10, () -> MIDletBridge.getCurrentMIDlet() != phone.midlet));
    }
}
