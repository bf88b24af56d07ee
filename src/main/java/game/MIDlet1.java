/*
 * Entry point: the constructor stores itself in a static instance and sets the app code and
 * version strings, startApp shows the shared GameCanvas, and exit shuts down through that
 * instance.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MIDlet1 extends MIDlet {

    public static String appCode;
    public static String appVersion;


    static MIDlet1 instance;
    /**
     * Created when the class loads, before the constructor runs.
     */
    static GameCanvas menu = new GameCanvas();

    static String lastText;

    public MIDlet1() {
        instance = this;
        appCode = "110225125000";
        appVersion = "1000";
    }
    
    public void startApp() {
        Display.getDisplay(this).setCurrent(menu);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Calls destroyApp and then notifyDestroyed on the stored instance, so the constructor must
     * have run first.
     */
    public static void exit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
