/*
 * Stand-in for the billing server, not the real one: it serves the purchase SDK's five requests
 * (/v4/getkb.jsp, buy.jsp, getmz.jsp, getstatus.jsp, update.jsp) on loopback, in the formats its
 * tasks write and read. It answers unpaid: a new account's balance is 0, a purchase beyond the
 * balance fails, and a card recharge is refused. Only a test's own call to giveBalance gives an
 * account money.
 *
 * Run: java -cp target/classes stubs/billing/BillingServer.java [port]   (port 8090 by default)
 */
package billing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import unnamed.StringEncoder;

public final class BillingServer {

    private final HttpServer server;
    private final Map<String, String> passwords = new HashMap<String, String>();
    private final Map<String, Integer> balances = new HashMap<String, Integer>();
    private final Map<String, String> tickets = new HashMap<String, String>();
    private int orders;

    public BillingServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v4/getkb.jsp", new Handler() {
            void handle(DataInputStream in, DataOutputStream out) throws IOException {
                String user = in.readUTF();
                if (!login(user, in.readUTF())) {
                    out.writeInt(0);
                    return;
                }
                String ticket = "t" + tickets.size();
                tickets.put(ticket, user);
                out.writeInt(1);
                out.writeUTF(ticket);
                out.writeUTF(user);
                out.writeInt(balances.get(user));
            }
        });
        server.createContext("/v4/buy.jsp", new Handler() {
            void handle(DataInputStream in, DataOutputStream out) throws IOException {
                String user = tickets.get(in.readUTF());
                int price = in.readInt();
                if (user == null || balances.get(user) < price) {
                    out.writeInt(0);
                    return;
                }
                balances.put(user, balances.get(user) - price);
                out.writeInt(1);
                out.writeInt(balances.get(user));
            }
        });
        server.createContext("/v4/getmz.jsp", new Handler() {
            void handle(DataInputStream in, DataOutputStream out) throws IOException {
                if (!login(in.readUTF(), in.readUTF())) {
                    out.writeInt(0);
                    return;
                }
                // The card is taken for checking; getstatus.jsp gives the verdict.
                out.writeInt(1);
                out.writeUTF(in.readUTF());
                out.writeUTF(String.valueOf(in.readInt()));
            }
        });
        server.createContext("/v4/getstatus.jsp", new Handler() {
            void handle(DataInputStream in, DataOutputStream out) throws IOException {
                out.writeInt(0); // every card is refused
            }
        });
        server.createContext("/v4/update.jsp", new Handler() {
            void handle(DataInputStream in, DataOutputStream out) throws IOException {
                orders++;
                writeOrder(out, "order" + orders, System.currentTimeMillis() + 24 * 3600 * 1000L);
            }
        });
        server.start();
    }

    /** An order as update.jsp sends it: OrderInfo, then Credential, in their stream forms. */
    public static void writeOrder(DataOutputStream out, String orderId, long expires) throws IOException {
        for (String s : new String[] {"正版激活", "", "", orderId}) {
            out.writeUTF(StringEncoder.encode(s));
        }
        out.writeInt(2); // two SMS: the second one follows 20 s after the first
        out.writeUTF(StringEncoder.encode("yinyue"));
        out.writeLong(expires);
        out.writeUTF(StringEncoder.encode(""));
        out.writeInt(4);
        out.writeUTF(StringEncoder.encode(""));
        out.writeInt(0);
        out.writeUTF(StringEncoder.encode(""));
        out.writeUTF(StringEncoder.encode("YY"));
        out.writeUTF(StringEncoder.encode("10660000"));
    }

    /** A known user must give the password; a new one is registered with a balance of 0. */
    private boolean login(String user, String password) {
        if (!passwords.containsKey(user)) {
            passwords.put(user, password);
            balances.put(user, 0);
        }
        return passwords.get(user).equals(password);
    }

    /** For tests only: gives a registered account money. */
    public synchronized void giveBalance(String user, int amount) {
        balances.put(user, balances.get(user) + amount);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        new BillingServer(port);
        System.out.println("billing stand-in on 127.0.0.1:" + port);
    }

    private abstract class Handler implements HttpHandler {

        abstract void handle(DataInputStream in, DataOutputStream out) throws IOException;

        public void handle(HttpExchange exchange) throws IOException {
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            synchronized (BillingServer.this) {
                handle(new DataInputStream(exchange.getRequestBody()), new DataOutputStream(reply));
            }
            exchange.sendResponseHeaders(200, reply.size());
            OutputStream body = exchange.getResponseBody();
            reply.writeTo(body);
            body.close();
        }
    }
}
