package app.net;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The purchase SDK as the game calls it.
 */
public interface ChoiceList {

    void query(MIDlet midlet);

    boolean activate(MIDlet midlet, Displayable nextDisplay, int activateCode, String actiName, int type);

    void cancel(MIDlet midlet);

    void showMenu(MIDlet midlet);
}
