/*
 * Splash canvas that shows a rating screen, asks whether to turn sound on, plays an intro
 * animation and then hands control to another thread. showNotify starts a thread running run,
 * which steps through four phases guarded by static flags: the rating screen for 2000 ms, a 200 ms
 * poll until handleKey answers, the frame table animation, and a sprite for 2500 ms. paint picks
 * its screen from the same flags, so run clears a flag and repaints to move on. When run ends,
 * even through an exception, it drops its images and player and starts the thread given to the
 * constructor.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/*
 *  启动画面：显示评级、询问是否开启声音并播放片头动画
 */
public final class GameConfig extends Canvas implements Runnable {

    // 成员变量
    private int width;
    private int height;
    /**
     * When true, the meaning of the two soft keys and the placement of their labels are exchanged;
     * the constructor always sets it false.
     */
    private boolean swapped;
    /**
     * Number of filled stars drawn by drawStars; the constructor fixes it at 5, so all five are
     * filled.
     */
    private int starCount;
    private String logoPath;
    
    // 图片数组
    private Image[] starImages;      // logo 图, star0.png, star1.png, star2.png
    private Image[] askImages;       // ask0.png, ask1.png, ask2.png, ask3.png
    private Image[] aniImages;       // ani0.png - ani8.png
    private Image[] spriteImages;    // sp.png
    // 音频播放器
    private Player player;
    /**
     * Thread started when the splash ends; GameCanvas passes its unstarted game thread here.
     */
    private Thread nextThread;
    private volatile Thread animThread;
    private long lastFrameMillis = 0;
    // 游戏状态控制
    public static boolean soundOn = false;
    /**
     * Phase flags are static, so they belong to the class rather than to one instance. run clears
     * them in the order showingLogo, waitingInput, animating, showingSprite.
     */
    private static boolean animating = true;
    private static boolean showingLogo = true;
    private static boolean waitingInput = true;
    private static boolean showingSprite = true;
    /**
     * Base step time in ms; run also tops each step up to at least this long since the previous
     * step ended.
     */
    private static int frameMillis = 40;
    private static int spriteMillis = 2500;
    private static int frameIndex = 0;
    
    // 坐标数组
    private int[] xPositions = {35, 88, 140};
    private int[] offsets = {16,  14, 5,  1, -3, -2, 2};
    private int[] codes = {18, 15, -2, 0};
    /**
     * Each row holds a state at index 2i and a vertical offset or code at 2i+1 for characters 0 to
     * 2, plus the delay in ms at index 6. State -1 hides the character, 5 picks a picture by its
     * code, and any other state draws aniImages[state + 1]. The rows read offsets and codes, so
     * those fields must stay declared above this one.
     */
    private int[][] frames = {
        // 每帧: {角色0状态, 角色0偏移, 角色1状态, 角色1偏移, 角色2状态, 角色2偏移, 延时}
        {2, offsets[6],0, offsets[6], 1, offsets[6], 500},  // 初始状态
        {2, offsets[2], 0, offsets[2], 1, offsets[2], frameMillis},
        {2, offsets[1], 0, offsets[1], 1, offsets[1], frameMillis},
        {2, offsets[0], 0, offsets[0], 1, offsets[0], frameMillis, 2},

        {-1, codes[0], -1, codes[0], -1, codes[0], frameMillis},
        {-1, codes[0], 5, codes[0], -1, codes[0], frameMillis},
        {-1, codes[0], 5, codes[1], -1, codes[0], frameMillis},
        {-1, codes[0], 5, codes[2], -1, codes[0], frameMillis},
        {-1, codes[0], 5, codes[3], -1, codes[0], frameMillis},
        {-1, codes[0], 5, codes[0], -1, codes[0], frameMillis},
        {-1, codes[0], 5, codes[1], 5, codes[0], frameMillis, 1},

        {-1, codes[0], 5, codes[2], 5, codes[1], frameMillis},
        {5, codes[0], 5, codes[3], 5, codes[2], frameMillis},
        {5, codes[1], 5, codes[0], 5, codes[3], frameMillis},
        {5, codes[2], 5, codes[1], 5, codes[0], frameMillis},
        {5, codes[3], 5, codes[2], 5, codes[1], frameMillis},

        {5, codes[0], 5, codes[3], 5, codes[2], frameMillis},
        {5, codes[1], 5, codes[0], 5, codes[3], frameMillis},

        {5, codes[2], 2, offsets[0], 5, codes[0], frameMillis},
        {5, codes[3], 2, offsets[1], 5, codes[1], frameMillis},
        {5, codes[0], 2, offsets[2], 5, codes[2], frameMillis},
        {5, codes[1], 2, offsets[3], 5, codes[3], frameMillis},
        {5, codes[2], 2, offsets[4], 5, codes[0], frameMillis},
        {5, codes[3], 2, offsets[5], 5, codes[1], frameMillis},
        
        {3, offsets[0],2, offsets[6], 5, codes[2], frameMillis},
        {3, offsets[1],2, offsets[6], 5, codes[3], frameMillis},
        {3, offsets[2],2, offsets[6], 5, codes[0], frameMillis},
        {3, offsets[3],2, offsets[6], 5, codes[1], frameMillis},
        {3, offsets[4],2, offsets[6], 5, codes[2], frameMillis},
        {3, offsets[5],2, offsets[6], 5, codes[3], frameMillis},
        
        {4, offsets[0],2, offsets[6], 3, offsets[6], frameMillis},
        {4, offsets[1],2, offsets[6], 3, offsets[6], frameMillis},
        {4, offsets[2],2, offsets[6], 3, offsets[6], frameMillis},
        {4, offsets[6],2, offsets[6], 3, offsets[6], 2500},
    };
    
    // 软键映射标志
    private boolean leftSoftMapped;
    
    // 构造函数（交换标志与星级固定为 false 与 5）
    public GameConfig(Thread nextThread, int width, int height, boolean swapped, String logoPath, int starCount) {
        setFullScreenMode(true);
        
        // 初始化基本成员变量
        this.nextThread = nextThread;
        this.swapped = false;
        this.width = width;
        this.height = height;
        this.logoPath = logoPath;
        this.starCount = 5;
        try {
            // leftSoftMapped becomes true when the device reports the left soft key as DOWN.
            // getGameAction may throw for an unknown code, and the flag then stays false.
            int leftCode = getGameAction(-6);
            if (leftCode == Canvas.DOWN) {
                // 左软键被映射为下方向键
                this.leftSoftMapped = true;
            }
        } catch (Exception e) {
            // 忽略异常
            
        }
        loadImages();
        
        try {
            // The music is prepared here but started only in run at the first animation frame. If
            // creation fails, the error is printed and player stays null, which run checks.
            player = Manager.createPlayer(getClass().getResourceAsStream("/logo/sound1.mid"), "audio/midi");
            player.realize();
            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            if (vc != null) vc.setLevel(60);
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    
    // 1024 表示左软键，1025 表示右软键
    public final void keyPressed(int keyCode) {
        // Maps device-specific soft-key codes onto 1024 for left and 1025 for right. When
        // leftSoftMapped is true, -6 is passed through unchanged and handleKey ignores it.
        int mappedKey = keyCode;
        if (keyCode == -6) {
            mappedKey = this.leftSoftMapped ? -6 : 1024;
        } else if (keyCode == -21 || keyCode == 21) {
            mappedKey = 1024;
        } else if (keyCode == 22 || keyCode == -22 || keyCode == -7) {
            mappedKey = 1025;
        }
        handleKey(mappedKey);
    }
    
    private void handleKey(int keyCode) {
        // Only the ask phase reacts. With swapped false, 1024 turns sound on and also sets
        // GameLoop.menuOpen, and 1025 turns it off; either one ends the wait so run moves on to
        // the animation, and other codes are ignored.
        if (waitingInput) {
            if ((swapped && keyCode == 1025) || (!swapped && keyCode == 1024)) {
                soundOn = true;
                animating = true;
                waitingInput = false;
                GameLoop.menuOpen = true;
            } else if ((!swapped && keyCode == 1025) || (swapped && keyCode == 1024)) {
                soundOn = false;
                animating = true;
                waitingInput = false;
            }
        }
    }
    
    public final void paint(Graphics g) {
        // The branches follow run's phase order, so the first flag still set picks the screen.
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        
        if (showingLogo) {
            g.setColor(0x000000); 
            g.fillRect(0, 0, width, height);
            drawStars(g);
            
        } else if (waitingInput) {
            g.setColor(0x000000); 
            g.fillRect(0, 0, width, height);
            drawStars(g);
            
            // 绘制软键和中间图标
            if (swapped) {
                g.drawImage(askImages[3], 2, height-2, Graphics.BOTTOM | Graphics.LEFT);
                g.drawImage(askImages[2], width-2, height-2, Graphics.BOTTOM | Graphics.RIGHT);
            } else {
                g.drawImage(askImages[2], 2, height-2, Graphics.BOTTOM | Graphics.LEFT);
                g.drawImage(askImages[3], width-2, height-2, Graphics.BOTTOM | Graphics.RIGHT);
            }
            
            // 底部虚线 - 使用 askImages[1]
            for (int x = 0; x < width; x += 4) {
                // Tiles askImages[1] every 4 pixels across the width, 33 pixels above the bottom.
                g.drawImage(askImages[1], x, height-33, Graphics.LEFT | Graphics.TOP);
            }
            
            g.drawImage(askImages[0], width >> 1, height-46, Graphics.BOTTOM | Graphics.HCENTER);
            
        } else if (animating) {
            g.setColor(0x000000); 
            g.fillRect(0, 0, width, height);
            
            // 设置剪裁区域
            g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
            
            // 背景
            g.setColor(0x000000);
            g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
            
            // 背景 - aniImages[0]
            int aniX = (width - aniImages[0].getWidth()) >> 1;
            // The first animation image is centred, and its top-left corner aniX, aniY is the
            // origin for every character position.
            int aniY = (height - aniImages[0].getHeight()) >> 1;
            g.drawImage(aniImages[0], aniX, aniY, Graphics.LEFT | Graphics.TOP);
            
            // 角色
            for (int i = 0; i < 3; i++) {
                // i << 1 picks the state column of character i, and (i << 1) + 1 its offset or
                // code. For example, the first row gives character 0 state 2 and offset 2, so
                // aniImages[3] is centred at x 35 and y 102 from the origin.
                if (frames[frameIndex][i << 1] != -1) {
                    int x2 = xPositions[i];
                    
                    // States 3 and 4 draw at the first and third character's x, so a character can
                    // appear in another's slot.
                    if (frames[frameIndex][i << 1] == 3) {
                        x2 = xPositions[0];
                    } else if (frames[frameIndex][i << 1] == 4) {
                        x2 = xPositions[2];
                    }
                    
                    if (frames[frameIndex][i << 1] == 5) {
                        // codes[0] draws aniImages[7] at 73 below the origin and codes[2] draws
                        // aniImages[8] at 72, both one pixel left for characters 1 and 2. codes[1]
                        // draws aniImages[6] centred at 100, and codes[3] draws nothing.
                        int[] codeAdjustments = {0, -1, -1};
                        
                        if (frames[frameIndex][(i << 1) + 1] == codes[0]) {
                            g.drawImage(aniImages[7], x2 + codeAdjustments[i] + aniX, aniY + 73, Graphics.HCENTER | Graphics.TOP);
                        } else if (frames[frameIndex][(i << 1) + 1] == codes[1]) {
                            g.drawImage(aniImages[frames[frameIndex][i << 1] + 1], x2 + aniX, aniY + 100, Graphics.HCENTER | Graphics.VCENTER);
                        }else if (frames[frameIndex][(i << 1) + 1] == codes[2]) {
                            g.drawImage(aniImages[8], x2 + codeAdjustments[i] + aniX, aniY + 72, Graphics.HCENTER | Graphics.TOP);
                        }
                    } else {
                        // 居中锚点，Y坐标直接使用帧数据
                        g.drawImage(aniImages[frames[frameIndex][i << 1] + 1], x2 + aniX, 
                                        frames[frameIndex][(i << 1) + 1] + 100 + aniY, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
            }
        } else if (showingSprite) {
            g.drawImage(spriteImages[0], width >> 1, height >> 1, Graphics.VCENTER | Graphics.HCENTER);
        } else {
            // Reached once every phase flag is false; this branch uses no image, so it still works
            // after releaseResources has dropped them.
            g.setColor(0xFFFFFF); 
            g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        }
    }
    
    // 绘制星星
    private void drawStars(Graphics g) {
        // Draws the logo centred at a quarter of the height and a label 75 pixels left of centre,
        // then five stars 20 pixels apart starting 30 pixels left of centre, the first starCount
        // of them filled.
        g.drawImage(starImages[0], width >> 1, (height >> 2), Graphics.VCENTER | Graphics.HCENTER);
        g.drawImage(starImages[1], (width >> 1) - 75, (height >> 1), Graphics.LEFT | Graphics.VCENTER);
        
        // 星星评分 - 根据starCount显示对应数量的实心星星
        Image starImg = null;
        for (int i = 0; i < 5; i++) {
            // 如果当前星星索引小于评分星数，显示实心星
            if (i < starCount) {
                starImg = starImages[2]; // 实心星
            } else {
                starImg = starImages[3]; // 其他星
            }
            g.drawImage(starImg, (width >> 1) - 30 + i * 20, (height >> 1), Graphics.LEFT | Graphics.VCENTER);
        }
    }
    
    public final void run() {
    	try {
            // 1. 显示星级界面2000毫秒，然后切换到下一阶段
    		if (showingLogo) {
                repaint();
                serviceRepaints();
                Thread.sleep(2000);
                showingLogo = false;
            }
            
            // 2. 等待用户输入
            while (waitingInput) {
                repaint();
                serviceRepaints();
                Thread.sleep(200);
            }
            
            // 3.动画序列
            while (animating) {
                // Music starts only at the first animation frame and only when sound was chosen; a
                // player failure is ignored so the animation goes on.
                if (frameIndex == 0) {
                    try {
                        if (soundOn && player != null) player.start();
                    } catch (Exception e) { 
                        
                    }
                }

                repaint();
                serviceRepaints();
                // Sleeps for the row's own delay, for example 500 ms for the first row and 2500 ms
                // for the last.
                Thread.sleep(frames[frameIndex][6]);
                frameIndex++;
                
                // lastFrameMillis is 0 before the first step, so the top-up is skipped then; later
                // steps sleep until at least 40 ms have passed since the previous step ended.
                if (lastFrameMillis != 0) {
                    long frameCost = System.currentTimeMillis() - lastFrameMillis;
                    if (frameCost < frameMillis) {
                        Thread.sleep(frameMillis - frameCost);
                    }
                }

                lastFrameMillis = System.currentTimeMillis();

                if (frameIndex >= frames.length) {
                    animating = false;
                }
            }
            
            // 4. 显示结束精灵2500毫秒
            if (showingSprite) {
                repaint();
                serviceRepaints();
                Thread.sleep(spriteMillis);
                showingSprite = false;
            }
            
        } catch (Exception e) {  
        } finally {
            // The finally block runs even after an exception, so the next thread is started even
            // if a phase fails; a thread can be started only once, so run must not complete twice.
            stopAnimThread();
            releaseResources();
            nextThread.start();
        }
    }
    
    // 初始化图片加载方法
    private void loadImages() {
        // Images load in order, and one failure skips the rest and leaves later entries null; only
        // a message is printed.
        try {
            // 加载星星图片
            starImages = new Image[4];
            starImages[0] = Image.createImage(logoPath);
            for (int i = 0; i < 3; i++) {
                starImages[i + 1] = Image.createImage("/logo/star" + i + ".png");
            }
            
            // 加载标签图片
            askImages = new Image[4];
            for (int i = 0; i < 4; i++) {
                askImages[i] = Image.createImage("/logo/ask" + i + ".png");
            }
            
            // 加载动画图片
            aniImages = new Image[9];
            spriteImages = new Image[1];
            for (int i = 0; i < 9; i++) {
                aniImages[i] = Image.createImage("/logo/ani" + i + ".png");
            }
            
            spriteImages[0] = Image.createImage("/sp.png");
        } catch (Exception e) {
            System.out.println("there is a error when init");
        }
    }

    // 停止动画线程
    private synchronized void stopAnimThread() {
        if (animThread != null) {
            animThread = null;
        }
    }
    
    // 释放资源
    private void releaseResources() {
        // 1. 释放图片数组
        spriteImages = null;
        // Nulls every image, table and the player so they can be collected before the game starts;
        // after this, paint may only take the branch that uses no images.
        starImages = null;
        askImages = null;
        aniImages = null;
        
        // 2. 释放坐标与帧数据
        xPositions = null;
        offsets = null;
        codes = null;
        frames = null;
        
        // 释放音频播放器
        if (player != null) {
            player.close();
            player = null;
        }
        
        // 3. 尝试系统垃圾回收
        try {
            // Requests a collection and sleeps 40 ms to give it time before the next thread
            // starts.
            System.gc();
            Thread.sleep(40);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    // 显示时启动动画线程
    public final void showNotify() {
        // Starts the splash thread on the first show; animThread stays set until run ends, so
        // showing again meanwhile does not start a second thread.
        if (animThread == null) {
            animThread = new Thread(this);
            animThread.start();
        }
    }

    public final void pointerPressed(int x, int y) {
		// Touch targets are fixed pixel areas below y 290: x under 70 acts as the left soft key
		// and x over 170 as the right, passed straight to handleKey.
		if (y > 290) {
			if (x < 70) {
				// 左侧区域有效
				handleKey(1024);
                
			} else if (x > 170) {
				// 右侧区域有效
				handleKey(1025);
			}
		}
	}
}
