/*
 * Dispatches two form commands: activate starts an ActivateTask thread and query starts a
 * QueryTask thread, so that work stays off the UI event thread. Both tasks read the MIDlet, form
 * and code field back through the static getters below. Any other command is ignored.
 */
package app.net;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

final class MenuListener implements CommandListener {

    private final Command activateCommand;
    private final Command queryCommand;
    private final MIDlet midlet;
    private final Form form;
    private final TextField codeField;

    /**
     * The service argument is accepted but never stored.
     */
    MenuListener(OrderService service, Command activateCommand, MIDlet midlet,
            Form form, TextField codeField, Command queryCommand) {
        this.activateCommand = activateCommand;
        this.midlet = midlet;
        this.form = form;
        this.codeField = codeField;
        this.queryCommand = queryCommand;
    }

    /**
     * Commands are compared by identity, so only the exact instances given to the constructor
     * start a task.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == activateCommand) {
            new Thread(new ActivateTask(this)).start();
        } else {
            if (c != queryCommand) {
                return;
            }
            new Thread(new QueryTask(this)).start();
        }
    }

    static MIDlet getMidlet(MenuListener listener) {
        return listener.midlet;
    }

    static Form getForm(MenuListener listener) {
        return listener.form;
    }

    static TextField getCodeField(MenuListener listener) {
        return listener.codeField;
    }
}
