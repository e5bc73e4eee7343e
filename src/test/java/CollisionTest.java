/*
 * Moves the player through level 0 and level 1 by stepping the game by hand with Emu, and checks
 * where it ends up against walls, a solid object, a moving platform and the exits between the two
 * levels. Each test starts from Emu.ready, which stops the loop thread, clears the save data and
 * loads level 0 anew, so no test depends on positions or pickups left by another. Movement is held
 * key bit 4 (up) for a number of ticks, and positions are read back from the entity's slot data.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class CollisionTest {
    @Before
    public void freshLevel() {
        Emu.ready();
    }

    @Test
    public void aWallStopsThePlayerAndACornerIsSlidPast() {
        short player = EntityManager.playerId;
        // Below the inner wall's west box (16, 312, 192 x 16).
        Emu.place(player, 100, 340);
        Emu.hold(4, 20);
        // The player stops flush under the box: 312 + 16 = 328, and x does not drift from 100.
        assertEquals(328, Emu.y(player));
        assertEquals(100, Emu.x(player));
        // Three pixels under the end of the east box (272, 312, 192 x 16), beside the open door:
        // slid west past it.
        Emu.place(player, 259, 350);
        Emu.hold(4, 20);
        assertTrue(Emu.y(player) < 312);
        // From x 259 the player is pushed back 3 px to 256, clear of the box at 272, while y
        // passes 312, so it went on through the doorway.
        assertEquals(256, Emu.x(player));
        // The same against a solid object: three pixels of the crate (80, 380) are grazed.
        Emu.place(player, 93, 404);
        Emu.hold(4, 10);
        assertTrue(Emu.y(player) < 380);
        // Pushed 3 px east, from 93 to 96, and the upward move goes on past the crate's top at
        // 380.
        assertEquals(96, Emu.x(player));
    }

    @Test
    public void thePlatformCarriesThePlayer() {
        short player = EntityManager.playerId;
        short platform = Emu.all(10)[0];
        Emu.tick(3);
        // Placed 8 px inside the platform so that it stands on it.
        Emu.place(player, Emu.x(platform) + 8, Emu.y(platform) + 8);
        int px = Emu.x(player);
        int fx = Emu.x(platform);
        Emu.tick(10);
        assertTrue(Emu.x(platform) > fx);
        // With no key held, the player moved exactly as far as the platform did over the 10 ticks.
        assertEquals(Emu.x(platform) - fx, Emu.x(player) - px);
    }

    @Test
    public void exitToLevelOneKeepsWeaponsAndLevelOnesExitStartsAgain() {
        short player = EntityManager.playerId;
        Emu.take(4);
        short weapon = EntityManager.weaponSlots[1];
        assertNotEquals(-1, weapon);
        // Field 1 of the rifle is 40 after pickup (EventTest); 17 marks it so the test can see it
        // survive the level change.
        Emu.data(weapon)[Emu.at(weapon) + 1] = 17;
        Emu.place(player, 440, 24);
        Emu.tick(2);
        // The notice shows two ticks after the player steps onto the exit at (440, 24), before the
        // load happens.
        assertEquals("the exit notice", 98, GameLoop.hudIconId);
        assertTrue(Emu.tickUntil(() -> GameLoop.currentLevel == 1, 200));
        assertEquals(-1, GameLoop.hudIconId);
        weapon = EntityManager.weaponSlots[1];
        assertEquals(17, Emu.data(weapon)[Emu.at(weapon) + 1]);
        assertEquals(50, EntityManager.playerHealth);

        // (24, 24) is level 1's exit back to level 0, which restarts the game: the rifle is gone
        // and health is full again.
        Emu.place(EntityManager.playerId, 24, 24);
        assertTrue(Emu.tickUntil(() -> GameLoop.currentLevel == 0, 200));
        assertEquals(-1, EntityManager.weaponSlots[1]);
        assertEquals(100, EntityManager.playerHealth);
    }
}
