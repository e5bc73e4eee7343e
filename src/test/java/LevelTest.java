/*
 * Checks the layout of level 0 and the player's movement with the view following it. Emu.ready
 * runs once for the class, and each test reloads level 0 with Emu.fresh.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

public class LevelTest {
    @BeforeClass
    public static void game() {
        Emu.ready();
    }

    @Test
    public void levelZeroHoldsEveryObjectTypeAndDrawsThePlayer() {
        Emu.fresh();
        short player = EntityManager.playerId;
        assertEquals(4, EntityManager.getSlotType(player));
        assertEquals(232, Emu.x(player));
        // (232, 560) is where level 0 puts the player.
        assertEquals(560, Emu.y(player));
        for (int type : new int[] {2, 7, 8, 9, 10}) {
            // The collision list (entityLists[4]) holds at least one entity of each of these
            // types.
            assertTrue("type " + type, Emu.all(type).length > 0);
        }
        boolean[] drawn = new boolean[12];
        // Lists 0 to 2 are the ones scanned for drawn types, and each type seen on them is marked.
        for (int list = 0; list < 3; list++) {
            ShortArrayList l = GameLoop.entityLists[list];
            for (int i = 0; i < l.size; i++) {
                if (l.data[i] != -1) drawn[EntityManager.getSlotType(l.data[i])] = true;
            }
        }
        for (int type : new int[] {1, 3, 5, 7, 8, 9, 10, 11}) {
            assertTrue("drawn type " + type, drawn[type]);
        }
        Image screen = Image.createImage(240, 320);
        int[] here = new int[1];
        int[] later = new int[1];
        // The pixel at the player's centre (+8), turned into screen coordinates by subtracting the
        // view offset.
        int sx = Emu.x(player) - GameLoop.viewX + 8;
        int sy = Emu.y(player) - GameLoop.viewY + 8;
        GameLoop.renderFrame(screen.getGraphics());
        screen.getRGB(here, 0, 1, sx, sy, 1, 1);
        Emu.place(player, Emu.x(player) - 40, Emu.y(player));
        GameLoop.renderFrame(screen.getGraphics());
        screen.getRGB(later, 0, 1, sx, sy, 1, 1);
        // After the player moves 40 px west, the same screen pixel changes colour, so the player
        // had been drawn there.
        assertNotEquals("the player is drawn where the level puts it", here[0], later[0]);
    }

    @Test
    public void arrowKeysMoveThePlayerAndTheViewFollows() {
        Emu.fresh();
        short player = EntityManager.playerId;
        int viewY = GameLoop.viewY;
        Emu.hold(4, 3);
        int y = Emu.y(player);
        // After three ticks of warm-up, a single further tick shows the steady step of 4 px.
        Emu.hold(4, 1);
        assertEquals("4 px a tick", y - 4, Emu.y(player));
        Emu.hold(4, 30);
        assertTrue(GameLoop.viewY < viewY);
        // The view's y is the player's centre (y + 8), 30 px ahead, minus half the 320 px screen
        // (160), within 4 px.
        assertEquals("the view centres 30 px ahead", Emu.y(player) + 8 - 30 - 160, GameLoop.viewY, 4);
        Emu.hold(2, 60);
        // 480 - 240 is the largest view x when a 480 px wide level is shown on a 240 px screen.
        assertTrue("the view never leaves the level", GameLoop.viewX <= 480 - 240);
        assertTrue(Emu.x(player) > 300);
    }
}
