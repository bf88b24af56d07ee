package app.net;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connection;

/**
 * The SDK's link to the MIDlet: the billing hosts and SMS. The hosts come from the MIDlet
 * attribute Billing-Hosts, a comma-separated list of host:port. Host 0 is the billing server;
 * any further host is a gateway that forwards to it.
 */
final class Game {

    static final String HOSTS_ATTRIBUTE = "Billing-Hosts";

    /**
     * Static, so each new Game overwrites it: it follows the last host setting parsed, not this
     * instance's.
     */
    private static boolean serverSwitch;

    private final String[] hosts;

    private int switchedServer = -1;

    Game(String hostsSetting) {
        Vector list = new Vector();
        String rest = hostsSetting == null ? "" : hostsSetting;
        while (rest.length() > 0) {
            int comma = rest.indexOf(',');
            String host = (comma == -1 ? rest : rest.substring(0, comma)).trim();
            if (host.length() > 0) {
                list.addElement(host);
            }
            rest = comma == -1 ? "" : rest.substring(comma + 1);
        }
        hosts = new String[list.size()];
        list.copyInto(hosts);
        serverSwitch = hosts.length > 1;
    }

    static String[] getServerHosts(Game game) {
        return game.hosts;
    }

    /**
     * The host index for a key: -1 when there is no host; the host a task switched to, once one
     * has; else the key where it names a host, and the billing server 0 where it does not.
     */
    static int resolveServerIndex(Game game, int key) {
        if (game.hosts.length == 0) {
            return -1;
        }
        if (game.switchedServer != -1) {
            return game.switchedServer;
        }
        // A key past the list falls back to the billing server, e.g. key 7 with two hosts gives 0.
        return key >= 0 && key < game.hosts.length ? key : 0;
    }

    /** Switching to a gateway makes sense only where there is one. */
    static boolean isServerSwitchEnabled() {
        return serverSwitch;
    }

    /** Later requests of this game go through the gateway at index. */
    static void switchServer(Game game, int index) {
        game.switchedServer = index;
    }

    /** Closes what a request opened, its streams and then its connection; null where none was. */
    static void close(Connection con, OutputStream out, InputStream in) {
        try {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            if (con != null) {
                con.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Sends the order's SMS, its text followed by the order key, and reports to the service. */
    void submitOrder(String number, String text, OrderService service, String orderKey) {
        // The SMS is sent on a thread of its own so that commandAction, which calls this, returns
        // at once.
        new Thread(new SendSmsTask(this, number, text + orderKey, service)).start();
    }
}
