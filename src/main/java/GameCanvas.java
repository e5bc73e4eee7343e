/*
 * Full-screen game canvas that turns key events into static bit masks and runs the game loop on
 * its own thread. startGame first shows a GameConfig splash holding the unstarted thread, which
 * the splash starts when it finishes. run then makes GameLoop.canvas current and repeats update,
 * repaint and a timed wait to keep frames about 40 ms apart. Pausing, from hideNotify or the
 * MIDlet's pauseApp, makes run poll every 300 ms until a new key press resumes play. The key masks
 * are written by the event callbacks and read through isKeyDown and isKeyJustPressed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * 游戏主Canvas，负责渲染、键盘事件处理与主线程循环
 */
public final class GameCanvas extends Canvas implements Runnable {
    private volatile Thread gameThread = null;
    /**
     * Bit mask of keys currently held, built by setKeyState; the direction bits are 1, 2, 4 and 8.
     */
    static int keyState;
    /**
     * Non-zero only on the pause poll where keyState changed; isKeyJustPressed tests this mask.
     */
    static int keyJustPressed;
    static int keyPrevious;
    public static final int FRAME_INTERVAL = 40;
    public static long lastFrameTime;
    private StringBuffer buffer = new StringBuffer(16);
    private int hideCount;
    public static boolean paused = false;
    /**
     * Set to 20 on resume; any positive value makes the next frame sleep an extra 400 ms, after
     * which it is cleared.
     */
    private static int extraDelay = 0;

    /**
     * Canvas构造函数，初始化全屏与按键状态
     */
    GameCanvas() {
        this.hideCount = 0;
        setFullScreenMode(true);
        keyPrevious = keyJustPressed = keyState = 0;
        
        // 初始化HUD文本
        HudRenderer.setTexts(GameTexts.texts);
    }

    /**
     * 游戏渲染入口，在Canvas上绘制当前帧
     */
    protected final void paint(Graphics g) {
        if (paused) {
            // 用黑色填充整个画布
            g.setColor(0x000000); // 黑色
            g.fillRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
            g.setColor(0xFFFFFF); // 白色
            g.drawString("按任意键继续", GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
            return;
        }

        g.setFont(HudRenderer.getFont());
        GameLoop.renderFrame(g);

        if (GameLoop.showMap) {
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(0xFFFFFF);
            buffer.delete(0, buffer.length());
            // One buffer is reused instead of building a new string each frame; the right-edge
            // text is the digit 0.
            buffer.append(0);
            GameLoop.drawText(g, getWidth() - 18, getHeight() >> 1, buffer);
        }
    }

    /**
     * 判断某个键是否按下
     */
    public static boolean isKeyDown(int keyCode) {
        if ((keyState & keyCode) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 判断某个键是否处于hold状态
     */
    public static boolean isKeyJustPressed(int keyCode) {
        if ((keyJustPressed & keyCode) != 0) {
            return true;
        }
        return false;
    }

    /**
     * 根据按键码更新内部按键状态
     */
    private void setKeyState(int keyCode, boolean pressed) {
        // Builds a mask from the digit or soft-key code plus the bit of its game action, then
        // merges it into keyState. Some digit masks already hold a direction bit: 16388 includes
        // 4, the UP bit, and 65537 includes 1, the LEFT bit.
        int keyMask = 0;

        // 特殊处理键码 -10，直接返回，不进行任何处理
        if (keyCode == -10) {
            return;
        }

        // 处理数字键
        if (keyCode == Canvas.KEY_NUM1) {
            keyMask = 8192; // BUTON_NUM1
        } else if (keyCode == Canvas.KEY_NUM2) {
            keyMask = 16388; // BUTON_NUM2
        } else if (keyCode == Canvas.KEY_NUM3) {
            keyMask = 32768; // BUTON_NUM3
        } else if (keyCode == Canvas.KEY_NUM4) {
            keyMask = 65537; // BUTON_NUM4
        } else if (keyCode == Canvas.KEY_NUM5) {
            keyMask = 131088; // BUTON_NUM5
        } else if (keyCode == Canvas.KEY_NUM6) {
            keyMask = 262146; // BUTON_NUM6
        } else if (keyCode == Canvas.KEY_NUM7) {
            keyMask = 8912896; // BUTON_NUM7
        } else if (keyCode == Canvas.KEY_NUM8) {
            keyMask = 1048584; // BUTON_NUM8
        } else if (keyCode == Canvas.KEY_NUM9) {
            keyMask = 6291456; // BUTON_NUM9
        } else if (keyCode == Canvas.KEY_NUM0) {
            keyMask = 4096; // BUTON_NUM0
        } else if (keyCode == Canvas.KEY_STAR) {
            keyMask = 8388608; // BUTON_STAR
        } else if (keyCode == Canvas.KEY_POUND) {
            keyMask = 4194304; // BUTON_POUND
        } else if (keyCode == -6) { // KEY_SOFT_1 - 左软键
            keyMask = 512; // BUTON_SOFT_1
        } else if (keyCode == -7) { // KEY_SOFT_2 - 右软键
            keyMask = 1024; // BUTON_SOFT_2
        }

        // 尝试获取游戏动作码，如果失败使用原始键码
        int gameAction;
        // getGameAction can throw for codes it does not know, so the raw code is the fallback;
        // soft keys skip the lookup and keep their raw code.
        try {
            // 对于软键，直接使用键码，不尝试获取游戏动作码
            if (keyCode == -6 || keyCode == -7) {
                gameAction = keyCode;
            } else {
                gameAction = getGameAction(keyCode);
            }
        } catch (Exception e) {
            gameAction = keyCode;
        }

        if (gameAction == Canvas.UP) {
            keyMask |= 4; // BUTON_UP
        } else if (gameAction == Canvas.DOWN) {
            keyMask |= 8; // BUTON_DOWN
        } else if (gameAction == Canvas.LEFT) {
            keyMask |= 1; // BUTON_LEFT
        } else if (gameAction == Canvas.RIGHT) {
            keyMask |= 2; // BUTON_RIGHT
        } else if (gameAction == Canvas.FIRE) {
            keyMask |= 0x10; // BUTON_FIRE
        } else if (gameAction == Canvas.KEY_STAR) { // * 键
            // This branch and the next compare against key codes rather than game actions, so they
            // match when gameAction holds the raw code.
            keyMask |= 0x800000;
        } else if (gameAction == Canvas.KEY_POUND) { // # 键
            keyMask |= 0x400000;
        }

        // A press first drops the previous direction. When the new mask carries a direction bit,
        // every non-direction bit is then cleared too, so pressing 2 leaves keyState at exactly 4.
        if (pressed) {
            // 按下方向相关的键时只保留方向位
            keyState &= ~15;
            keyState |= keyMask;
            if (((keyMask & 15) != 0)) {
                keyState &= 15;
            }
        } else {
            // Release clears only this key's bits, so releasing a digit whose mask holds a
            // direction bit also clears that direction.
            keyState &= ~keyMask;
        }

    }

    /**
     * 键按下回调
     */
    protected final void keyPressed(int keyCode) {
        
        setKeyState(keyCode, true);
    }
    protected final void keyReleased(int keyCode) {
        
        setKeyState(keyCode, false);
    }

    /**
     * 当Canvas隐藏时暂停游戏逻辑
     */
    protected final void hideNotify() {
        paused = true;
        ++hideCount;
        // Clearing all three masks keeps a key held while hidden from staying set, or from
        // counting as a new press on resume.
        keyPrevious = keyJustPressed = keyState = 0;
        GameLoop.pauseGame();
    }

    /**
     * 当Canvas显示时不做处理
     */
    protected final void showNotify() {}

    /**
     * 创建游戏主线程并显示启动画面
     */
    final synchronized void startGame() {
        // The thread is created but not started; GameConfig.run starts it once the splash
        // finishes, so this canvas's run begins only after the splash.
        keyPrevious = keyJustPressed = keyState = 0;
        gameThread = new Thread(this);
        GameConfig logo = new GameConfig(gameThread, GameLoop.screenWidth, GameLoop.screenHeight, false, "/logo.png", 5);
        Display.getDisplay(FearItself2.instance).setCurrent(logo);
    }

    /**
     * 主循环，处理暂停、输入与帧刷新
     */
    public final void run() {       
        long currentTime;

        Display.getDisplay(FearItself2.instance).setCurrent(GameLoop.canvas);

        // 获取当前线程对象
        Thread currentThread = Thread.currentThread();
        
        try {
            // The loop continues only while this thread is still the one stored in gameThread, so
            // a later startGame that replaces it ends this loop.
            while (currentThread == gameThread) {
                long startTime = currentTime = System.currentTimeMillis();
                lastFrameTime = currentTime;

                while (paused) {
                    repaint();
                    serviceRepaints();
                    // keyJustPressed is non-zero only on the poll where keyState changed, so it
                    // detects a new press at the 300 ms poll rate.
                    if (keyState != keyPrevious) {
                        keyPrevious = keyJustPressed = keyState;
                    } else {
                        keyJustPressed = 0;
                    }
                    // A mask of -1 tests every bit, so play resumes on any poll where keyState
                    // changed to a non-zero value.
                    if (isKeyJustPressed(-1)) {
                        keyPrevious = keyJustPressed = keyState = 0;
                        // Clearing the masks keeps the resume key from also acting as game input
                        // on the first frame.
                        extraDelay = 20;
                        GameLoop.logAudioState();
                        paused = false;
                    } else {
                        Thread.sleep(300L);
                    }
                }

                GameLoop.updateFrame();
                repaint();
                serviceRepaints();
                // The time is taken before the extra 400 ms sleep, so that sleep is not counted
                // against the frame budget.
                currentTime = System.currentTimeMillis();
                if (extraDelay > 0) {
                    extraDelay = 0;
                    Thread.sleep(400L);
                }
                // Elapsed is clamped to 0..40 ms, and a backwards clock counts as 0. The thread
                // then waits for the rest of the frame: a 15 ms frame waits 25 ms, while a frame
                // of 40 ms or more only yields.
                long elapsed = currentTime - startTime;
                if (elapsed < 0L) {
                    elapsed = 0L;
                } else if (elapsed > FRAME_INTERVAL) {
                    elapsed = FRAME_INTERVAL;
                }
                if (elapsed < FRAME_INTERVAL) {
                    // Waiting on this object requires holding its monitor; the timed wait ends
                    // after the remaining milliseconds.
                    synchronized (this) {
                        wait(FRAME_INTERVAL - elapsed);
                    }
                } else {
                    Thread.yield();
                }
            }
        } catch (Exception e) {
            // 打印异常，线程随之结束
            e.printStackTrace();
        }
    }
}
