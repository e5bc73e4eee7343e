/*
 * Drives the pause menu with key bits: 512 and 1024 open it, 4 and 8 move the cursor and 16
 * selects. The menu checks sound on and off against the sound the fire key makes. The exit paths
 * end the MIDlet. Tests run in name order, so the menu test ("menu...") runs before the exit test
 * ("shutdown..."), and the exit test runs while the MIDlet is still alive.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import javax.microedition.media.Player;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menu first, then the exits, which end the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void game() {
        Emu.ready();
    }

    @Test
    public void menuResumesTurnsSoundOffAndOnAndSoundsFollowIt() {
        Emu.press(512);
        assertTrue(GameLoop.menuOpen);
        Emu.press(8);
        Emu.press(16);
        // Down one item then select turns the sound item off.
        assertFalse(GameConfig.soundOn);
        GameLoop.resetAudioState();
        // The audio state is reset and its thread started here, so the sound check below has an
        // audio thread to play through.
        GameLoop.startAudioThread();
        Emu.press(4);
        Emu.press(16);
        assertFalse("resume", GameLoop.menuOpen);
        Emu.hold(16, 40);
        Emu.waitFor(() -> false, 300);
        // Forty ticks of fire followed by 300 ms of real time still leave player 5 unset while
        // sound is off.
        assertNull("no sound while off", GameLoop.players[5]);
        Emu.press(1024);
        assertTrue("a soft key opens the menu", GameLoop.menuOpen);
        Emu.press(8);
        Emu.press(16);
        assertTrue(GameConfig.soundOn);
        // The same soft key (1024) that opens the menu also closes it.
        Emu.press(1024);
        assertFalse(GameLoop.menuOpen);
        Emu.hold(16, 40);
        assertTrue("the shot's sound plays", Emu.waitFor(() -> GameLoop.players[5] != null, 3000));
        Player first = GameLoop.players[5];
        first.close();
        Emu.hold(16, 40);
        // After the test closes player 5, the next shot must build a fresh player that is not in
        // the CLOSED state.
        assertTrue("a closed player is made anew", Emu.waitFor(() -> GameLoop.players[5] != first
                && GameLoop.players[5].getState() != Player.CLOSED, 3000));
    }

    /**
     * Opens the menu, moves up to the exit item and selects it. The function then presses down
     * `answer` times to pick an answer (0 for Yes, 1 for No) and selects again. It returns what
     * the game printed to System.out meanwhile.
     */
    private static String exitAnswering(int answer) {
        PrintStream out = System.out;
        ByteArrayOutputStream said = new ByteArrayOutputStream();
        System.setOut(new PrintStream(said, true));
        try {
            Emu.press(512);
            Emu.press(4);
            Emu.press(16);
            for (int i = 0; i < answer; i++) Emu.press(8);
            Emu.press(16);
        } finally {
            System.setOut(out);
        }
        return said.toString();
    }

    @Test
    public void shutdownAsksForThePortalAndEndsTheMidletEitherWay() {
        assertNotNull(Emu.current());
        // Answering Yes prints "need connection", leaves confirmMode set and ends the MIDlet.
        assertTrue(exitAnswering(0).contains("need connection"));
        assertTrue(GameLoop.confirmMode);
        assertNull("ended", Emu.current());
        // Emu.start launches a new instance, so the second answer can be tried.
        Emu.start();
        // Answering No prints nothing of the kind and clears confirmMode, yet the MIDlet still
        // ends.
        assertFalse(exitAnswering(1).contains("need connection"));
        assertFalse(GameLoop.confirmMode);
        assertNull(Emu.current());
    }
}
