/*
 * Plays chapters through Phone and checks the player against Player's rules: the movement keys,
 * attacks and the gauge, being hurt or held, the launcher, the camera, dying with its continue or
 * game over, the time limit, checkpoints, exits and the scene move. The helpers read the player's
 * fields by reflection and turn x and y from 8-bit fixed point into pixels. Each test starts its
 * chapter through startChapter, which leaves the game in play, state 6.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PlayerTest {
    private Phone phone;
    private Object player;

    @Before
    public void start() throws Exception {
        phone = new Phone();
    }

    @After
    public void stop() throws Exception {
        phone.close();
    }

    private void chapter(int chapter) throws Exception {
        phone.startChapter(chapter);
        player = phone.player();
    }

    private int x() throws Exception {
        return Phone.intOf(player, "x") >> 8;
    }

    private int y() throws Exception {
        return Phone.intOf(player, "y") >> 8;
    }

    private int sub() throws Exception {
        return Phone.intOf(player, "subState");
    }

    private int hp() throws Exception {
        return Phone.intOf(player, "hp");
    }

    /** Attacks until the check holds. */
    private boolean attackUntil(int times, Phone.Check check) throws Exception {
        // Each round presses fire and then waits eight frames, which covers the attack animation;
        // its frames 2 and 5 are the ones that strike.
        for (int i = 0; i < times && !check.ok(); i++) {
            phone.press(Phone.FIRE);
            phone.frames(8);
        }
        return check.ok();
    }

    /** Walks from a place with a key until the game is in a state. */
    private void walkUntil(int x, int y, int key, int state) throws Exception {
        phone.teleport(x, y);
        walk(key, 40, state);
    }

    /** Holds a key until the game is in a state, within the given frames. */
    private void walk(int key, int frames, int state) throws Exception {
        // The key is held only until the state changes, so a walk that ends in a dialog (14) or a
        // chapter change (5) stops there.
        phone.down(key);
        assertTrue(phone.waitForState(frames, state));
        phone.up(key);
    }

    @Test
    public void theKeysWalkJumpCrouchAndAttack() throws Exception {
        chapter(0);
        phone.down(Phone.RIGHT);
        phone.frames(5);
        assertEquals(2, Phone.intOf(player, "state"));
        phone.up(Phone.RIGHT);
        assertTrue(x() > 50);
        // Up sets bit 4 and starts a jump (sub-state 20). With JUMP -10 and GRAVITY 1 the player
        // rises 9 and then 8 pixels, so after the press's two frames y is about 191, under 200.
        phone.press(Phone.UP);
        assertEquals(20, sub());
        assertTrue(y() < 200);
        assertTrue(phone.waitFor(30, () -> sub() == 0 && y() == 208));
        int before = x();
        // Key 1 jumps leftward at SPEED, 3 pixels a frame, and a jump keeps that speed unless
        // steered, so about nineteen frames in the air carry it more than 20 pixels.
        phone.press('1');
        assertTrue(phone.waitFor(30, () -> sub() == 0));
        assertTrue(x() < before - 20); // 1 jumps to the left
        // Down sets bit 8, which the keys & 10 test in control turns into crouching (sub-state 16)
        // on the ground.
        phone.down(Phone.DOWN);
        phone.frames(2);
        assertEquals(16, sub());
        phone.up(Phone.DOWN);
        // Fire with neither down nor key 8 held picks the standing attack 65 rather than the
        // crouch attack 36.
        phone.press(Phone.FIRE);
        assertEquals(65, Phone.intOf(player, "state"));
    }

    @Test
    public void anAttackBeatsAnEnemyAndFillsTheGauge() throws Exception {
        chapter(0);
        phone.teleport(390, 208);
        // Type 5 is the patrol, which must appear near x 390 before the attacks start. A landed
        // strike sets World.hudGainPlaying, and the gauge is expected to read 1 after the kill.
        assertTrue(phone.waitFor(20, () -> phone.actor(5) != null));
        assertTrue(attackUntil(20, () -> phone.actor(5) == null));
        assertTrue(phone.waitFor(20, () -> phone.getInt("Player", "gauge") == 1));
    }

    @Test
    public void walkingReachesAJarThatAnAttackBreaksAndGoesOn() throws Exception {
        chapter(0);
        phone.teleport(390, 208);
        assertTrue(attackUntil(20, () -> phone.actor(5) == null)); // the patrol
        phone.down(Phone.RIGHT);
        assertTrue(phone.waitFor(60, () -> x() > 480));
        phone.up(Phone.RIGHT);
        // Type 30 is the jar; only after it breaks does the walk right get past x 560.
        assertTrue(attackUntil(20, () -> phone.actor(30) == null));
        phone.down(Phone.RIGHT);
        assertTrue(phone.waitFor(40, () -> x() > 560));
        phone.up(Phone.RIGHT);
    }

    @Test
    public void aHitHurtsThenThePlayerBlinksUnharmedForAWhile() throws Exception {
        chapter(0);
        phone.teleport(380, 208);
        // Player.hit subtracts the damage (10 here), locks the player and sets blinks to 20. While
        // locked, hit refuses every blow, so hp stays at 90 until the lock ends.
        assertTrue(phone.waitFor(60, () -> hp() < 100));
        assertEquals(90, hp());
        assertEquals(true, Phone.of(player, "locked"));
        assertTrue(phone.getInt("Player", "blinks") > 0);
        assertTrue(phone.waitFor(40, () -> !(Boolean) Phone.of(player, "locked")));
        assertEquals(90, hp()); // the patrol went on attacking meanwhile
    }

    @Test
    public void aGrabberHoldsThePlayerUntilTheKeysFreeThem() throws Exception {
        chapter(1);
        phone.teleport(330, 208);
        // Sub-state 31 is being held, with animation 57; the grabber's own state while holding is
        // 23.
        assertTrue(phone.waitFor(80, () -> sub() == 31));
        assertEquals(57, Phone.intOf(player, "state"));
        Object grabber = Phone.of(player, "holder");
        assertEquals(23, Phone.intOf(grabber, "state"));
        int held = x();
        // held() counts presses of left, right or fire. The fourth breaks free into sub-state 34,
        // calls the holder's hit with 0 damage and leaps back at twice SPEED, 6 pixels a frame,
        // which carries the player more than 30 pixels.
        for (int i = 0; i < 4; i++) phone.press(Phone.FIRE);
        assertEquals(34, sub());
        assertNull(Phone.of(player, "holder"));
        assertNotEquals(23, Phone.intOf(grabber, "state"));
        assertTrue(phone.waitFor(30, () -> sub() == 0));
        assertTrue(Math.abs(x() - held) > 30);
    }

    @Test
    public void aLauncherChargesWhileFireIsHeldThenFires() throws Exception {
        chapter(2);
        phone.teleport(2985, 192);
        // Fire at a launcher starts charging (sub-state 19, animation 38). The charge grows 2 a
        // frame up to chargeMax 40, so it is full after 20 frames.
        phone.down(Phone.FIRE);
        phone.frames(4);
        assertEquals(38, Phone.intOf(player, "state"));
        assertTrue(phone.waitFor(30, () -> Phone.intOf(player, "charge") == 40));
        assertTrue(phone.waitFor(20, () -> phone.actor(31) != null));
        phone.up(Phone.FIRE);
        // An actor of type 31 is expected while fire is still held. After fire is released, the
        // tower of type 33 must be gone.
        assertTrue(phone.waitFor(40, () -> phone.actor(33) == null)); // the tower it aimed at
    }

    @Test
    public void theCameraFollowsThePlayerUnlessAnAreaFixesAnAxis() throws Exception {
        chapter(2);
        phone.down(Phone.RIGHT);
        phone.frames(10);
        phone.up(Phone.RIGHT);
        // With cameraBits at 0, aimCamera puts targetX at exactly the player's x, with no offset.
        assertEquals(x(), phone.getInt("World", "targetX"));
        phone.teleport(3040, 192);
        // The jump changes y, so targetY staying at 170 shows that an area has set the fixed-y bit
        // while x still follows the player.
        phone.press(Phone.UP);
        assertEquals(170, phone.getInt("World", "targetY")); // fixed by the area around Zhuge's deck
        assertEquals(x(), phone.getInt("World", "targetX"));
    }

    @Test
    public void dyingOffersToContinueAndYesResumesAtTheSavePoint() throws Exception {
        chapter(0);
        phone.teleport(1195, 208);
        phone.hold(Phone.RIGHT, 3);
        // Word 8 of the player's record in checkpointActorData holds the saved x; walking a few
        // pixels right from 1195 through a checkpoint saves 1200.
        int at = ((short[]) phone.get("World", "actorOffsets"))[Phone.intOf(player, "dataIndex")] + 8;
        assertTrue(phone.waitFor(10, () -> ((short[]) phone.get("World", "checkpointActorData"))[at] == 1200));
        // With 10 hp the player dies near x 1100. State 13 is the continue question that control
        // picks when Game.lost is false, and yes (left soft) resumes from the saved record.
        Phone.setOf(player, "hp", (short) 10);
        phone.teleport(1100, 208);
        assertTrue(phone.waitFor(100, () -> sub() == 12));
        assertTrue(phone.waitForState(60, 13));
        phone.press(Phone.LEFT_SOFT);
        assertEquals(6, phone.getInt("Game", "state"));
        assertEquals(1200, x());
        assertEquals(100, hp()); // as it was at the save point
    }

    @Test
    public void losingZhugeEndsTheGame() throws Exception {
        chapter(2);
        walkUntil(2890, 192, Phone.RIGHT, 14);
        phone.talk();
        assertEquals(true, phone.get("Player", "finalFight"));
        // Type 36 is Zhuge. With his hp cut to 10 the test expects the player to die with
        // Game.lost set, so control picks state 11, game over, which then returns to the menu.
        Phone.setOf(phone.actor(36), "hp", (short) 10);
        assertTrue(phone.waitFor(200, () -> sub() == 12));
        assertEquals(true, phone.get("Game", "lost"));
        assertTrue(phone.waitForState(60, 11));
        assertTrue(phone.waitForState(40, 3));
    }

    @Test
    public void theTimeLimitEndsATryAndNoGoesBackToTheMenu() throws Exception {
        chapter(3);
        walkUntil(530, 928, Phone.RIGHT, 14);
        phone.talk();
        assertTrue(phone.getLong("Actor", "timeLimitStart") > 0);
        // Moving the start back by 299.5 s leaves 500 ms of TIME_LIMIT's 300 s, about six frames,
        // before update calls die; right soft answers no to the continue question.
        phone.set("Actor", "timeLimitStart", System.currentTimeMillis() - 299500L);
        assertTrue(phone.waitFor(40, () -> sub() == 12));
        assertTrue(phone.waitForState(60, 13));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, phone.getInt("Game", "state"));
    }

    @Test
    public void aCheckpointPagesItsDialogAndShowsItsHint() throws Exception {
        chapter(0);
        walk(Phone.RIGHT, 40, 14);
        // The dialog runs from page 0 to dialogLast 3, so it takes more than four fire presses
        // before play resumes.
        assertEquals(0, phone.getInt("Game", "dialogIndex"));
        assertEquals(3, phone.getInt("Game", "dialogLast"));
        int pages = 0;
        while (phone.getInt("Game", "state") == 14 && pages++ < 40) phone.press(Phone.FIRE);
        assertTrue(pages > 4);
        assertEquals(6, phone.getInt("Game", "state"));
        assertEquals(2, phone.getInt("Game", "hintIndex"));
        phone.frames(1);
        java.awt.image.BufferedImage screen = phone.screen();
        int white = 0;
        // The hint counts as shown when enough white pixels appear in the box where its text is
        // drawn.
        for (int x = 40; x < 136; x++)
            for (int y = 50; y < 84; y++)
                if ((screen.getRGB(x, y) & 0xffffff) == 0xffffff) white++;
        assertTrue(white > 20); // the hint's text
    }

    @Test
    public void theExitLeadsToTheNextChapterWithoutTheLastOnesGoalAndSaves() throws Exception {
        chapter(1);
        // goalMet and two upgrades are set by hand. The exit's chapter change (state 5) must save
        // progress 2, and loading the new chapter clears goalMet because the game is not at the
        // continue question.
        phone.set("Player", "goalMet", true);
        phone.set("Player", "upgrades", 2); // two upgrades picked up
        walkUntil(2470, 208, Phone.RIGHT, 5);
        assertEquals(2, phone.getInt("Game", "chapter"));
        assertTrue(phone.waitForState(80, 17));
        assertEquals(2, phone.getInt("Game", "progress"));
        phone.press(Phone.LEFT_SOFT);
        assertEquals(false, phone.get("Player", "goalMet"));
        // Zeroing progress and upgrades and then calling syncRecord(false) shows that the saved
        // record still holds 2 and 2.
        phone.set("Game", "paused", true);
        phone.set("Game", "progress", 0);
        phone.set("Player", "upgrades", 0);
        assertEquals(true, phone.call("Game", "syncRecord", false));
        assertEquals(2, phone.getInt("Game", "progress"));
        assertEquals(2, phone.getInt("Player", "upgrades"));
    }

    @Test
    public void aGeneralBeatenInSlowModeStillOpensTheExitAfterTheWalkOn() throws Exception {
        chapter(0);
        phone.teleport(1672, 208);
        assertTrue(phone.waitFor(20, () -> phone.actor(34) != null));
        Object general = phone.actor(34);
        Phone.setOf(general, "hp", (short) 10);
        // A gauge of 6 equals gaugeMax, so slow mode is on during the fight. The general (type
        // 34), beaten into sub-state 10, must still let the walk right change to chapter 1.
        phone.set("Player", "gauge", 6);
        assertTrue(attackUntil(20, () -> Phone.intOf(general, "subState") == 10));
        assertEquals(true, phone.get("World", "slowMode"));
        walk(Phone.RIGHT, 140, 5);
        assertEquals(1, phone.getInt("Game", "chapter"));
    }

    /** Talks at the last fight's checkpoint, then attacks until the boss is gone. */
    private void beatTheLastFight() throws Exception {
        // Walking left from x 560 reaches the last fight's checkpoint. Its talk sets finalFight
        // before the boss, type 35, is fought from x 400.
        walkUntil(560, 288, Phone.LEFT, 14);
        phone.talk();
        assertTrue(phone.waitFor(40, () -> (Boolean) phone.get("Player", "finalFight")));
        phone.teleport(400, 288);
        phone.press(Phone.LEFT);
        assertTrue(attackUntil(40, () -> phone.actor(35) == null));
    }

    @Test
    public void beatingTheLastFightOpensTheWayToTheEnding() throws Exception {
        chapter(6);
        beatTheLastFight();
        walkUntil(80, 288, Phone.LEFT, 16);
        phone.press(Phone.LEFT_SOFT);
        assertEquals(3, phone.getInt("Game", "state"));
        assertEquals(6, phone.getInt("Game", "progress"));
    }

    /** Sets the actor index (attribute 0x400f) that the first actor of a type in the chapter's data names. */
    private void link(int type, int actorId) throws Exception {
        short[] data = (short[]) phone.get("World", "actorData");
        short[] offsets = (short[]) phone.get("World", "actorOffsets");
        int a = 0;
        while (data[offsets[a]] != type) a++;
        // Word 15 of a record holds the actor index it names, and -1 names none, so the callers
        // check that the timer and the last fight cope without one.
        data[offsets[a] + 15] = (short) actorId;
    }

    @Test
    public void theTimerAndTheLastFightGoOnWithoutTheActorTheyName() throws Exception {
        chapter(2);
        // With the named actor removed there is no talk to wait for, so finalFight stays false.
        // The left soft, up and fire presses then go back to the main menu for chapter 6.
        link(36, -1);
        walkUntil(2890, 192, Phone.RIGHT, 14);
        phone.talk();
        phone.frames(3);
        assertEquals(false, phone.get("Player", "finalFight")); // no talk to wait for, so no timer
        phone.press(Phone.LEFT_SOFT);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        chapter(6);
        link(35, -1); // no exit to open
        beatTheLastFight();
    }

    @Test
    public void chapterTwosMoveFadesHidesThePlayerThenShowsThemAgain() throws Exception {
        chapter(2);
        walkUntil(3220, 64, Phone.RIGHT, 14);
        int sky = phone.pixel(100, 40) & 0xff;
        // Dialog pages are turned until Game.pendingTransition is set, and then the sky's blue
        // component is sampled for as long as it stays set.
        for (int pages = 0; !(Boolean) phone.get("Game", "pendingTransition") && pages < 20; pages++) {
            phone.down(Phone.FIRE);
            phone.up(Phone.FIRE);
            phone.waitFor(2, () -> (Boolean) phone.get("Game", "pendingTransition"));
        }
        java.util.TreeSet<Integer> shades = new java.util.TreeSet<>();
        while ((Boolean) phone.get("Game", "pendingTransition")) {
            int blue = phone.pixel(100, 40) & 0xff;
            if (blue > 0 && blue < sky) shades.add(blue); // neither the sky nor black
            Thread.sleep(10);
        }
        assertTrue(shades.toString(), shades.size() >= 3); // darkens step by step
        // The move puts the player at the left edge of the new place with feet at 288, hidden with
        // flag bit 8 clear. When transitionTimer counts down to 0, update sets flags 0x80000008
        // and the player shows again.
        assertTrue(x() < 16 && y() == 288);
        assertEquals(0, Phone.intOf(player, "flags") & 8); // hidden
        assertTrue(phone.waitFor(40, () -> (Phone.intOf(player, "flags") & 8) != 0));
        assertEquals(0, phone.getInt("Game", "transitionTimer"));
    }

    @Test
    public void aFullGaugeSlowsTheWorldForAWhile() throws Exception {
        chapter(0);
        // From gauge 5, one kill reaches gaugeMax 6 and starts slow mode. After SLOW_FRAMES, 100
        // frames, updateGauge empties the gauge and ends slow mode, which falls inside the 130
        // frames waited.
        phone.set("Player", "gauge", 5);
        phone.teleport(390, 208);
        assertTrue(attackUntil(20, () -> phone.actor(5) == null));
        assertTrue(phone.waitFor(20, () -> (Boolean) phone.get("World", "slowMode")));
        assertEquals(true, phone.get("Player", "slowHud"));
        assertTrue(phone.waitFor(130, () -> !(Boolean) phone.get("World", "slowMode")));
        assertEquals(0, phone.getInt("Player", "gauge"));
    }
}
