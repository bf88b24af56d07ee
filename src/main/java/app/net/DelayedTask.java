/*
 * Waits twenty seconds, then asks the owner's game object to submit an order with the SMS number
 * and text taken from the service and the order key taken from the owner.
 */
package app.net;

final class DelayedTask implements Runnable {

    private final OrderService owner;
    private final OrderService service;

    DelayedTask(OrderService owner, OrderService service) {
        this.owner = owner;
        this.service = service;
    }

    public final void run() {
        try {
            // An interrupted sleep only prints the trace, and the order is still submitted
            // straight away.
            Thread.sleep(20000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        OrderService.getGame(owner).submitOrder(
                OrderService.getSmsNumber(service),
                OrderService.getSmsText(service),
                service,
                OrderService.getOrderKey(owner));
    }
}
