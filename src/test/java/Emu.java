import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.microemu.app.Headless;

/** Test support: the real MIDlet in MicroEmulator's headless mode (240x320), once per JVM. */
final class Emu {
    private static boolean started;

    private Emu() {}

    /**
     * Starts FearItself2 on the first call, or again after notifyDestroyed (a new instance; statics
     * stay), and waits until it shows a screen. Headless.main returns once startApp has run.
     */
    static synchronized void start() {
        // The flag alone does not decide this, since it stays true after notifyDestroyed while no
        // screen is current.
        if (!started || current() == null) {
            started = true;
            Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "FearItself2"});
        }
        if (!waitFor(() -> current() != null, 10000)) throw new AssertionError("MIDlet did not start");
    }

    /** The Displayable now current on the MIDlet's Display; null before start and after notifyDestroyed. */
    static Displayable current() {
        try {
            return Display.getDisplay(FearItself2.instance).getCurrent();
        } catch (RuntimeException destroyedOrNotStarted) {
            return null;
        }
    }

    static void keyPressed(int keyCode) { call("keyPressed", keyCode); }

    static void keyReleased(int keyCode) { call("keyReleased", keyCode); }

    /** Press then release. */
    static void key(int keyCode) {
        keyPressed(keyCode);
        keyReleased(keyCode);
    }

    /** Pointer press then release at (x, y) on the current Canvas. */
    static void tap(int x, int y) {
        call("pointerPressed", x, y);
        call("pointerReleased", x, y);
    }

    /** Polls condition every 10 ms until it holds (true) or timeoutMs passes (false). */
    static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is tested before the clock, so a timeout of 0 still checks it once.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return true;
    }

    /**
     * Ends the game's loop thread (GameCanvas.run) so a test can call GameLoop.updateFrame itself.
     * A loop held in the pause screen only ends when interrupted (it prints that exception).
     */
    static void stopLoop() {
        try {
            Thread t = (Thread) gameThread().get(GameLoop.canvas);
            // The field is cleared before the loop is woken, so the woken loop finds no thread of
            // its own.
            gameThread().set(GameLoop.canvas, null);
            if (t == null) return;
            synchronized (GameLoop.canvas) {
                GameLoop.canvas.notifyAll();
            }
            // Half a second for a normal end; a loop held in the pause screen only leaves on the
            // interrupt.
            t.join(500);
            if (t.isAlive()) t.interrupt();
            t.join(5000);
            // A loop still running would race with the test's own updateFrame calls.
            if (t.isAlive()) throw new AssertionError("game loop did not stop");
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Starts a new loop thread on GameLoop.canvas. Its run() sets the canvas current again, and
     * MicroEmulator answers that with showNotify then hideNotify, which pauses the game: this waits
     * for that and clears GameCanvas.paused, so the loop runs on.
     */
    static void startLoop() {
        Thread t = new Thread(GameLoop.canvas);
        // As a daemon, a loop left running never keeps the JVM alive.
        t.setDaemon(true);
        try {
            gameThread().set(GameLoop.canvas, t);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Cleared first so the wait below sees the pause caused by this restart, not an older one.
        GameCanvas.paused = false;
        t.start();
        if (!waitFor(() -> GameCanvas.paused, 5000)) throw new AssertionError("no hideNotify after restart");
        GameCanvas.paused = false;
    }

    private static Field gameThread() throws NoSuchFieldException {
        Field f = GameCanvas.class.getDeclaredField("gameThread");
        // gameThread is private to GameCanvas.
        f.setAccessible(true);
        return f;
    }

    /** Calls a Canvas event method (protected in Canvas) on the current Displayable. */
    private static void call(String name, int... args) {
        Displayable d = current();
        if (!(d instanceof Canvas)) throw new AssertionError("current screen is not a Canvas: " + d);
        try {
            Class<?>[] types = new Class<?>[args.length];
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                types[i] = int.class;
                values[i] = args[i];
            }
            // The method is looked up on Canvas, where it is declared, and invoke still dispatches
            // to the game's override.
            Method m = Canvas.class.getDeclaredMethod(name, types);
            m.setAccessible(true);
            m.invoke(d, values);
        } catch (InvocationTargetException e) {
            // Runtime failures from the game are rethrown as they are, so tests see the real
            // exception.
            if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
            throw new AssertionError(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // ---- stepping the game by hand ----

    private static Graphics frame;

    /** The MIDlet past its splash (sound on), the loop thread stopped, the menu closed, level 0 anew. */
    static void ready() {
        start();
        if (!(current() instanceof GameCanvas)) {
            key(-6);
            if (!waitFor(() -> GameLoop.currentLevel == 0 && GameCanvas.lastFrameTime > 0, 20000)) {
                throw new AssertionError("the splash did not lead to the game");
            }
        }
        // The loop thread has to be gone before ticks are stepped by hand.
        if (gameThreadAlive()) stopLoop();
        GameCanvas.paused = false;
        // The menu is closed so that held keys move the player instead of the menu.
        GameLoop.menuOpen = false;
        fresh();
    }

    /** Walks the player onto pickup id (a type-7 object) and runs the tick that takes it. */
    static void take(int id) {
        short item = object(id);
        place(EntityManager.playerId, x(item), y(item));
        tick(1);
    }

    /** Level 0 as on a first visit: nothing taken or killed before. */
    static void fresh() {
        // Clearing saveData forgets taken pickups and killed enemies, which would otherwise stay
        // gone after a reload.
        java.util.Arrays.fill(GameLoop.saveData, (byte) 0);
        load(0, 1);
    }

    /** Asks for a level load as updateState does (1 restart, -1 keep weapons) and runs one tick. */
    static void load(int level, int mode) {
        GameLoop.pendingLevel = level;
        GameLoop.pendingLoad = mode;
        GameLoop.pendingPosArg = -1;
        // Keys are released so that no held key acts during the load tick.
        GameCanvas.keyState = 0;
        tick(1);
    }

    /** n ticks as the loop runs them: update, then draw (animations and doors move while drawn). */
    static void tick(int n) {
        // One off-screen 240x320 image is reused for every tick's drawing.
        if (frame == null) frame = Image.createImage(240, 320).getGraphics();
        for (int i = 0; i < n; i++) {
            GameLoop.updateFrame();
            GameLoop.renderFrame(frame);
        }
    }

    /** Ticks until condition holds (true) or max ticks have run (false). */
    static boolean tickUntil(BooleanSupplier condition, int max) {
        for (int i = 0; i < max && !condition.getAsBoolean(); i++) tick(1);
        return condition.getAsBoolean();
    }

    /** Holds the key bits of GameCanvas (4 up, 8 down, 1 left, 2 right, 16 fire) for n ticks. */
    static void hold(int keys, int n) {
        GameCanvas.keyState = keys;
        tick(n);
        GameCanvas.keyState = 0;
    }

    /** One key press as a tick sees it, then a tick with the key up, so the next press is new. */
    static void press(int keys) {
        hold(keys, 1);
        tick(1);
    }

    static short[] data(short h) { return EntityManager.getSlotData(h); }

    static int at(short h) { return EntityManager.getSlotIndex(h); }

    static int x(short h) { return data(h)[at(h)]; }

    static int y(short h) { return data(h)[at(h) + 1]; }

    static void place(short h, int x, int y) {
        data(h)[at(h)] = (short) x;
        data(h)[at(h) + 1] = (short) y;
    }

    /** The live handles of one entity type on the collision list, in list order. */
    static short[] all(int type) {
        // List 4 is the collision list. Entries of -1 are free and are skipped.
        ShortArrayList list = GameLoop.entityLists[4];
        short[] found = new short[list.size];
        int n = 0;
        for (int i = 0; i < list.size; i++) {
            short h = list.data[i];
            if (h != -1 && EntityManager.getSlotType(h) == type) found[n++] = h;
        }
        // The result is trimmed to the count found.
        return java.util.Arrays.copyOf(found, n);
    }

    /** A type-7 object by its type id (the high byte of field 24), or -1. */
    static short object(int id) {
        for (short h : all(7)) if ((data(h)[at(h) + 24] >> 8 & 0xFF) == id) return h;
        return -1;
    }

    private static boolean gameThreadAlive() {
        try {
            Thread t = (Thread) gameThread().get(GameLoop.canvas);
            return t != null && t.isAlive();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
