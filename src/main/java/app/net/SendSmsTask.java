/*
 * Sends one SMS on a background thread and reports to the service's notifyResult whether sending
 * succeeded; the game argument is not stored.
 */
package app.net;

final class SendSmsTask implements Runnable {

    private final String number;
    private final String text;
    private final OrderService service;

    SendSmsTask(Game game, String number,
            String text, OrderService service) {
        this.number = number;
        this.text = text;
        this.service = service;
    }

    public final void run() {
        boolean result = SmsSender.sendText(number, text);
        service.notifyResult(result);
    }
}
