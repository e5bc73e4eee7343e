/*
 * Checks the weapons against what they hit: shots wear a soldier down until it dies, a crate
 * breaks and drops what it held, slots switch by key and by themselves when empty, rockets stop at
 * a wall, and one flame hits everything in its reach. A death restarts the level. Every test
 * starts from a fresh level 0 through Emu.ready and fires by holding key bit 16. Entity state is
 * read by offset into the slot data: field 22 is a soldier's remaining hits, and field 1 is a
 * weapon's ammo.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class CombatTest {
    @Before
    public void freshLevel() {
        Emu.ready();
    }

    /** Holds fire with the soldier kept at (240, 120), straight above the player, until test holds. */
    private static boolean fireAtSoldier(short soldier, java.util.function.BooleanSupplier until) {
        // The soldier and the player are placed again before each tick, the soldier 70 px straight
        // above, so neither can leave the line of fire. The 200-tick cap makes the helper return
        // false instead of looping forever.
        for (int i = 0; i < 200 && !until.getAsBoolean(); i++) {
            Emu.place(soldier, 240, 120);
            Emu.place(EntityManager.playerId, 240, 190);
            Emu.hold(16, 1);
        }
        return until.getAsBoolean();
    }

    @Test
    public void shotsHurtTheSoldierWhichDiesDropsItsWeaponAndStaysDead() {
        short soldier = Emu.all(8)[0];
        short player = EntityManager.playerId;
        Emu.place(player, 240, 194);
        // A single tick of key bit 4 turns the player to face up, towards the soldier, before any
        // shot.
        Emu.hold(4, 1);
        assertEquals(3, Emu.data(soldier)[Emu.at(soldier) + 22]);
        assertTrue(fireAtSoldier(soldier, () -> Emu.data(soldier)[Emu.at(soldier) + 22] < 3));
        // The first hit takes the count from 3 to 1, so weapon 0 does 2 per hit.
        assertEquals("weapon 0 takes 2", 1, Emu.data(soldier)[Emu.at(soldier) + 22]);
        assertTrue(fireAtSoldier(soldier, () -> Emu.all(8).length == 0));
        assertNotEquals("it drops its rifle as pickup 4", -1, Emu.object(4));
        // Bit 0 of saveData[19] records the kill. The reload in mode 1 keeps saveData, so the
        // soldier does not come back.
        assertEquals(1, GameLoop.saveData[19] & 1);
        Emu.load(0, 1);
        assertEquals(0, Emu.all(8).length);
    }

    @Test
    public void aCrateBreaksAndDropsWhatItHolds() {
        short crate = Emu.object(10);
        short player = EntityManager.playerId;
        // 60 px below the crate, and the following tick of key bit 4 faces it.
        Emu.place(player, Emu.x(crate), Emu.y(crate) + 60);
        Emu.hold(4, 1);
        for (int i = 0; i < 120 && Emu.object(10) != -1; i++) {
            Emu.hold(16, 1);
        }
        assertEquals(-1, Emu.object(10));
        // Object id 0 is a health pickup (EventTest), so the crate released it when it broke.
        assertNotEquals("the health it held", -1, Emu.object(0));
    }

    @Test
    public void weaponsSwitchWithSevenAndNineAndByThemselvesWhenEmpty() {
        Emu.take(6);
        assertNotEquals(-1, EntityManager.weaponSlots[3]);
        // Message 5 is the hint for the first pickup of weapon slot 3.
        assertEquals("the first heavy weapon shows its hint", 5, GameLoop.messageId);
        // This key value moves the current slot from 0 to 3. The other value, 8912896, toggles
        // between 0 and 3 each time it is pressed. The 20 ticks of waiting come between the
        // switches.
        Emu.hold(6291456, 1);
        assertEquals(3, EntityManager.currentSlot);
        Emu.tick(20);
        Emu.hold(8912896, 1);
        assertEquals(0, EntityManager.currentSlot);
        Emu.tick(20);
        Emu.hold(8912896, 1);
        assertEquals(3, EntityManager.currentSlot);
        Emu.tick(20);
        short w = EntityManager.weaponSlots[3];
        Emu.data(w)[Emu.at(w) + 1] = 0;
        Emu.data(w)[Emu.at(w) + 2] = 0;
        // With fields 1 and 2 both zero, slot 3 is empty, and within two ticks the game falls back
        // to slot 0.
        Emu.tick(2);
        assertEquals(0, EntityManager.currentSlot);
    }

    @Test
    public void aRocketIsStoppedByTheWall() {
        short player = EntityManager.playerId;
        Emu.take(6);
        Emu.hold(6291456, 1);
        Emu.tick(20);
        // Under the inner wall's west box (16, 312, 192 x 16), facing it.
        Emu.place(player, 100, 404);
        Emu.hold(4, 1);
        int seen = 0;
        int top = 999;
        for (int i = 0; i < 80; i++) {
            Emu.hold(16, 1);
            for (short shot : Emu.all(6)) {
                seen++;
                top = Math.min(top, Emu.y(shot));
            }
        }
        Emu.tick(10);
        assertTrue(seen > 0);
        // The smallest y any rocket reached over the 80 ticks never went above the wall's top edge
        // at 312.
        assertTrue("no rocket passes the wall: " + top, top >= 312);
        // Ten more ticks are enough for every rocket to be removed.
        assertEquals(0, Emu.all(6).length);
    }

    @Test
    public void oneFlameHitsEverythingInItsReach() {
        Emu.load(1, 1);
        Emu.take(7);
        Emu.hold(6291456, 1);
        assertEquals(4, EntityManager.currentSlot);
        Emu.tick(20);
        short flame = EntityManager.weaponSlots[4];
        short soldier = Emu.all(8)[0];
        short crate = Emu.object(10);
        // Ammo starts at 8, so the loop ends on the first flame. The soldier, crate and player are
        // re-placed each tick on one vertical line, with the crate between them.
        for (int i = 0; i < 60 && Emu.data(flame)[Emu.at(flame) + 1] == 8; i++) {
            Emu.place(soldier, 240, 250);
            Emu.place(crate, 240, 290);
            Emu.place(EntityManager.playerId, 240, 330);
            Emu.hold(16, 1);
        }
        Emu.tick(2);
        // Only one unit of ammo was spent, yet the crate and the soldier behind it are both gone.
        assertEquals("one flame", 7, Emu.data(flame)[Emu.at(flame) + 1]);
        assertEquals(-1, Emu.object(10));
        for (short h : Emu.all(8)) assertNotEquals("the soldier behind the crate too", soldier, h);
    }

    @Test
    public void deathRestartsTheLevelWithFullHealthAndTheFirstWeapon() {
        Emu.take(4);
        assertNotEquals(-1, EntityManager.weaponSlots[1]);
        EntityManager.playerHealth = 0;
        Emu.tick(2);
        // Health is forced to 0, and the death notice appears within two ticks.
        assertEquals("the death notice", 94, GameLoop.hudIconId);
        assertTrue(Emu.tickUntil(() -> EntityManager.playerHealth == 100, 200));
        assertEquals(-1, EntityManager.weaponSlots[1]);
        assertEquals(0, GameLoop.currentLevel);
        // 232 is the player's start x on level 0 (LevelTest), so the restart put it back at the
        // start.
        assertEquals(232, Emu.x(EntityManager.playerId));
    }
}
