/*
 * Posts an action and data string to the update endpoint on one of the game's hosts and, on HTTP
 * 200, loads the reply into the order store and saves it. The server index is resolved from the
 * account's server key on first use and cached in the store; -1 means no server was found and the
 * task gives up. Connection and streams go to Game.close in finally whatever the outcome.
 */
package app.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class UpdateTask implements Runnable {

    private final Game game;
    private final OrderStore store;
    private final String action;
    private final String data;

    UpdateTask(Game game, OrderStore store, String action, String data) {
        this.game = game;
        this.store = store;
        this.action = action;
        this.data = data;
    }

    public final void run() {
        // Resolve only when nothing is cached; later runs reuse the stored index.
        if (store.getServerIndex() == -1) {
            int index = Game.resolveServerIndex(game, store.getAccount().getServerKey());
            store.setServerIndex(index);
        }
        if (store.getServerIndex() == -1) {
            return;
        }
        // Index 0 is the first host; a nonzero index switches server only when switching is
        // enabled.
        if (store.getServerIndex() != 0 && Game.isServerSwitchEnabled()) {
            Game.switchServer(game, store.getServerIndex());
        }
        HttpConnection conn = null;
        DataOutputStream dos = null;
        DataInputStream dis = null;
        try {
            String url
                    = "http://"
                    + Game.getServerHosts(game)[store.getServerIndex()]
                    + "/v4/update.jsp";
            conn
                    = (HttpConnection) Connector.open(url);
            conn.setRequestMethod("POST");
            // A nonzero index adds an X-Online-Host header naming host 0 while the URL targets the
            // chosen host.
            if (store.getServerIndex() != 0) {
                conn.setRequestProperty("X-Online-Host",
                        Game.getServerHosts(game)[0]);
            }
            dos = conn.openDataOutputStream();
            // Body is two writeUTF strings, action then data, each with a two-byte length prefix.
            dos.writeUTF(action);
            dos.writeUTF(data);
            dos.flush();
            int code = conn.getResponseCode();
            // Any other status leaves the store untouched; exceptions are only printed.
            if (code == 200) {
                dis = conn.openDataInputStream();
                store.load(dis);
                store.save();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Game.close(conn, dos, dis);
        }
    }
}
