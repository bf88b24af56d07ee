/*
 * Runs the shared service's query call for the listener's MIDlet on its own thread, away from the
 * UI thread.
 */
package app.net;

final class QueryTask implements Runnable {

    private final MenuListener listener;

    QueryTask(MenuListener listener) {
        this.listener = listener;
    }

    public final void run() {
        // 查询
        ChoiceList service = ServiceFactory.getInstance();
        service.query(MenuListener.getMidlet(listener));
    }
}
