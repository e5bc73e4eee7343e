/*
 * Runs first in the suite and launches the MIDlet. It checks that the splash (a GameConfig screen)
 * stays up, that a tap in its lower left band turns sound on and leads to level 0 on a 240x320
 * screen, and that pauseApp halts the frames until a key is pressed after startApp.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SplashTest {
    @Test
    public void splashLeadsToTheGameAndPauseWaitsForAKey() {
        Emu.start();
        assertTrue(Emu.current() instanceof GameConfig);
        // The splash is still current after 1.5 s.
        Emu.waitFor(() -> false, 1500);
        assertTrue("the logo shows for 2 s", Emu.current() instanceof GameConfig);
        // Tapping (20, 310) lands in the left band, which sets soundOn and also opens the menu.
        Emu.tap(20, 310);
        assertTrue("the left band turns sound on", GameConfig.soundOn);
        assertTrue(GameLoop.menuOpen);
        assertTrue(Emu.waitFor(() -> Emu.current() instanceof GameCanvas && GameCanvas.lastFrameTime > 0, 20000));
        assertTrue(Emu.waitFor(() -> GameLoop.currentLevel == 0, 2000));
        assertEquals(240, GameLoop.screenWidth);
        assertEquals(320, GameLoop.screenHeight);

        FearItself2.instance.pauseApp();
        assertTrue(GameCanvas.paused);
        Emu.waitFor(() -> false, 400);
        long frame = GameCanvas.lastFrameTime;
        Emu.waitFor(() -> false, 400);
        // lastFrameTime does not change across 400 ms while paused.
        assertEquals("no frame runs while paused", frame, GameCanvas.lastFrameTime);
        FearItself2.instance.startApp();
        assertTrue(Emu.current() instanceof GameCanvas);
        Emu.waitFor(() -> false, 300);
        // startApp brings the canvas back but leaves the game paused.
        assertTrue(GameCanvas.paused);
        // The pause loop polls every 300 ms, so the key is held until it is seen.
        Emu.keyPressed(javax.microedition.lcdui.Canvas.KEY_NUM5);
        assertTrue(Emu.waitFor(() -> !GameCanvas.paused, 2000));
        Emu.keyReleased(javax.microedition.lcdui.Canvas.KEY_NUM5);
        // Once the key is seen, the frames run again and lastFrameTime moves on.
        assertTrue(Emu.waitFor(() -> GameCanvas.lastFrameTime != frame, 2000));
        assertFalse(GameCanvas.paused);
    }
}
