/*
 * Entry point of the application. The first startApp gets the Display and constructs GameManager;
 * later calls put GameManager's canvas back on screen. pauseApp passes the pause on to the
 * canvas's hideNotify.
 */
package J2ME;

import javax.microedition.lcdui.Display;

import javay.microedition.lcdui.MIDhack;

import unnamed.GameManager;

/**
 * 游戏入口类
 */
public class MyMIDlet extends MIDhack {

    public Display m_display;

    protected void startApp() {
        try {
            //首次启动
            if (m_display == null) {
                m_display = Display.getDisplay(this); //显示控制类
                new GameManager(this); //游戏管理类，逻辑入口 构造函数
            }
            else { //重新显示游戏画布
                m_display.setCurrent(GameManager.instance.canvas);
            }
        }
        catch (Exception e) {
            // If startup throws, the application destroys itself and exits.
            destroyApp(false);
            notifyDestroyed();
        }
    }

    protected void pauseApp() {
        if (GameManager.instance.canvas != null) {
            //通知游戏画布暂停
            GameManager.instance.canvas.hideNotify();
        }
    }

    protected void destroyApp(boolean unconditional) {
    }
}
