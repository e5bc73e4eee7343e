/*
 * MIDlet entry point that forwards lifecycle events to GameLoop and GameCanvas, and keeps the
 * running instance in a static field so other classes can reach its Display.
 */
import javax.microedition.midlet.MIDlet;

public class FearItself2 extends MIDlet {
    static FearItself2 instance = null;

    private static String portalUrl = "http://portal.example/go/game";

    /**
     * 构造函数，设置实例并初始化游戏
     */
    public FearItself2() {
        instance = this;
        GameLoop.startAudioThread();
    }

    /**
     * 销毁应用
     */
    protected void destroyApp(boolean arg0) {
        GameLoop.resetAudioState();
    }

    /**
     * 彻底关闭应用，如需要则打开平台链接
     */
    final void shutdown() {
        // When confirmMode is set, opens the portal link before exiting; a failed platform request
        // is ignored so shutdown still completes.
        if (GameLoop.confirmMode) {
            System.out.println("need connection");
            try {
                platformRequest(portalUrl);
            } catch (Exception e) {
            }
        }
        destroyApp(false);
        notifyDestroyed();
    }

    /**
     * 启动应用时初始化游戏会话
     */
    protected void startApp() {
        GameLoop.initGameSession();
    }

    /**
     * 暂停应用，设置暂停标志并暂停游戏循环
     */
    protected void pauseApp() {
        GameCanvas.paused = true;
        GameLoop.pauseGame();
    }
}
