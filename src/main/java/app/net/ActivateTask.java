/*
 * Runs off the UI thread to pass the typed code, parsed as an integer, plus the listener's MIDlet
 * and form, to the shared service's activate call.
 */
package app.net;

final class ActivateTask implements Runnable {

    private final MenuListener listener;

    ActivateTask(MenuListener listener) {
        this.listener = listener;
    }

    public final void run() {
        try {
            ChoiceList service = ServiceFactory.getInstance();
            // A blank or non-numeric code makes parseInt throw; the catch below only prints the
            // trace, so nothing is activated.
            service.activate(MenuListener.getMidlet(listener), MenuListener.getForm(listener), Integer.parseInt(MenuListener.getCodeField(listener).getString()), "关卡激活", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
