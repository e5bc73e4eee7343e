/*
 * Checks what the level's objects do to the player and the HUD. Pickups raise health, armour and
 * weapons and set the HUD icon. A door opens as the player nears and closes again behind. A switch
 * and a block pushed onto a plate each unlock the locked door. A message cut at its line limit
 * goes on after its newline. Each test starts from a fresh level 0 through Emu.ready. The HUD is
 * checked by drawing one frame and looking for pure red pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;

public class EventTest {
    @Before
    public void freshLevel() {
        Emu.ready();
    }

    private static void take(int id) {
        Emu.take(id);
        assertEquals("taken once", -1, Emu.object(id));
    }

    /** Whether the HUD draws red digits in the box x, y, 20 x 12. */
    private static boolean redDigits(int x, int y) {
        Image screen = Image.createImage(240, 320);
        GameLoop.renderFrame(screen.getGraphics());
        int[] rgb = new int[20 * 12];
        screen.getRGB(rgb, 0, 20, x, y, 20, 12);
        for (int c : rgb) if ((c & 0xFFFFFF) == 0xFF0000) return true;
        return false;
    }

    private static short lockedDoor() {
        ShortArrayList statics = GameLoop.entityLists[1];
        for (int i = 0; i < statics.size; i++) {
            short h = statics.data[i];
            // A door is an entity of type 11 on the static list, and field 9 equal to 1 means it
            // is locked. The method returns -1 if no such door exists.
            if (EntityManager.getSlotType(h) == 11 && Emu.data(h)[Emu.at(h) + 9] == 1) return h;
        }
        return -1;
    }

    @Test
    public void pickupsRaiseHealthArmourAndWeaponsAndShowOnTheHud() {
        // After 80 ticks the HUD digits have faded, so redDigits can show that the pickup brings
        // them back.
        Emu.tick(80);
        assertTrue("the HUD hides after a while", !redDigits(22, 2));
        EntityManager.playerHealth = 30;
        take(1);
        assertEquals(80, EntityManager.playerHealth);
        assertEquals("health +50", 90, GameLoop.hudIconId);
        assertTrue(redDigits(22, 2));
        take(0);
        // 80 + 50 would be 130, and the health is capped at 100.
        assertEquals("never past 100", 100, EntityManager.playerHealth);
        take(2);
        assertEquals(100, EntityManager.armour);
        assertEquals(92, GameLoop.hudIconId);
        take(4);
        short rifle = EntityManager.weaponSlots[1];
        assertNotEquals(-1, rifle);
        assertEquals(40, Emu.data(rifle)[Emu.at(rifle) + 1]);
        assertEquals(85, GameLoop.hudIconId);
        Emu.load(0, 1);
        // The mode 1 reload keeps saveData, so a pickup taken before is not placed again.
        assertEquals("link 0 pickups stay taken", -1, Emu.object(0));
    }

    @Test
    public void aDoorOpensAsThePlayerNearsAndClosesBehind() {
        short door = GameLoop.entityLists[1].data[0];
        // Walks the static list until it finds the first type-11 entity, which is the door.
        for (int i = 0; EntityManager.getSlotType(door) != 11; i++) door = GameLoop.entityLists[1].data[i];
        // Field 10 of a door holds the handle of its collision box.
        short box = Emu.data(door)[Emu.at(door) + 10];
        Emu.place(EntityManager.playerId, 259, 350);
        Emu.tick(20);
        assertEquals(0, Emu.data(door)[Emu.at(door) + 11]);
        // While the door is open (field 11 at 0), the box carries tile 50 in field 3.
        assertEquals("tile 50 lets the player through", 50, Emu.data(box)[Emu.at(box) + 3]);
        Emu.place(EntityManager.playerId, 400, 560);
        Emu.tick(30);
        assertEquals(64, Emu.data(door)[Emu.at(door) + 11]);
        // Far from the door, field 11 returns to 64 and the box's field 2 to 545.
        assertEquals(545, Emu.data(box)[Emu.at(box) + 2]);
    }

    @Test
    public void theSwitchUnlocksTheLockedDoorAndShowsAMessage() {
        short locked = lockedDoor();
        GameLoop.messageId = -1;
        Emu.place(EntityManager.playerId, Emu.x(locked) + 20, Emu.y(locked));
        Emu.tick(2);
        // Standing beside the locked door shows notice 95 but does not open it.
        assertEquals("the locked notice", 95, GameLoop.hudIconId);
        assertEquals(1, Emu.data(locked)[Emu.at(locked) + 9]);
        short sw = Emu.all(9)[0];
        Emu.place(EntityManager.playerId, Emu.x(sw), Emu.y(sw));
        Emu.tick(1);
        assertEquals(0, Emu.data(locked)[Emu.at(locked) + 9]);
        // Stepping onto the first type-9 entity (the switch) clears the lock flag and shows
        // message 26, the first of the level-event texts.
        assertEquals(26, GameLoop.messageId);
    }

    @Test
    public void aMessageCutAtItsLineLimitGoesOnAfterTheNewline() {
        String was = HudRenderer.texts[26];
        HudRenderer.texts[26] = "One\nTwo";
        try {
            Graphics g = Image.createImage(240, 320).getGraphics();
            // The first call cuts after "One" and returns 4, the index just past the newline.
            int next = HudRenderer.drawWrappedText(g, 120, 0, 1, 26, 0, true);
            assertEquals("the next page starts after the newline", 4, next);
            // The second call starts at 4, draws "Two" and returns 0, meaning the text is done.
            assertEquals("and ends the text", 0, HudRenderer.drawWrappedText(g, 120, 0, 1, 26, next, true));
        } finally {
            // The shared text table is restored even if an assertion fails, so later tests see the
            // real message.
            HudRenderer.texts[26] = was;
        }
    }

    @Test
    public void aBlockPushedOntoThePlatePressesIt() {
        short block = Emu.object(9);
        short plate = Emu.all(9)[1];
        short locked = lockedDoor();
        int x = Emu.x(block);
        // The player starts 20 px west of the block and holds key bit 2 (right) until the door
        // unlocks, for at most 200 ticks.
        Emu.place(EntityManager.playerId, x - 20, Emu.y(block));
        GameLoop.messageId = -1;
        for (int i = 0; i < 200 && Emu.data(locked)[Emu.at(locked) + 9] == 1; i++) Emu.hold(2, 1);
        assertTrue("shoved after a charge", Emu.x(block) > x);
        // The block's right edge (x + 16) has passed the plate's x, so the two overlap.
        assertTrue(Emu.x(block) + 16 > Emu.x(plate));
        assertEquals("its event unlocks the door", 0, Emu.data(locked)[Emu.at(locked) + 9]);
        assertEquals(26, GameLoop.messageId);
    }
}
