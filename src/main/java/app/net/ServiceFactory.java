/*
 * Creates a single OrderService on the first call and returns that same instance, typed as
 * ChoiceList, on every later call.
 */
package app.net;

public class ServiceFactory {

    private static OrderService instance;

    public static ChoiceList getInstance() {
        if (instance == null) {
            instance = new OrderService();
        }
        return instance;
    }
}
