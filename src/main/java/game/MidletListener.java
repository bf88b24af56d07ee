/*
 * A ChoiceList whose methods do nothing, with activate always returning false; the static sdk
 * field gets the shared service from ServiceFactory when this class initializes.
 */
package game;

import app.net.ChoiceList;
import app.net.ServiceFactory;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class MidletListener implements ChoiceList {

    //全局收费接口
    static ChoiceList sdk = ServiceFactory.getInstance();

    public MidletListener() {
    }

    public void query(MIDlet midlet) {
    }

    public boolean activate(MIDlet midlet, Displayable nextDisplay, int activateCode, String actiName, int type) {
        return false;
    }

    public void cancel(MIDlet midlet) {
    }

    public void showMenu(MIDlet midlet) {
    }
}
