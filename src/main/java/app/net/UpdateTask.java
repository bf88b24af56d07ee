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
        if (store.getHostIndex() == -1) {
            int index = Game.chooseHost(game, store.getOrder().getStatus());
            store.setHostIndex(index);
        }
        if (store.getHostIndex() == -1) {
            return;
        }
        if (store.getHostIndex() != 0 && Game.isOnline()) {
            Game.switchHost(game, store.getHostIndex());
        }
        try {
            String url
                    = "http://"
                    + Game.getHosts(game)[store.getHostIndex()]
                    + "/v4/update.jsp";
            HttpConnection conn
                    = (HttpConnection) Connector.open(url);
            conn.setRequestMethod("POST");
            if (store.getHostIndex() != 0) {
                conn.setRequestProperty("X-Online-Host",
                        Game.getHosts(game)[0]);
            }
            DataOutputStream dos = conn.openDataOutputStream();
            dos.writeUTF(action);
            dos.writeUTF(data);
            dos.flush();
            int code = conn.getResponseCode();
            if (code == 200) {
                DataInputStream dis = conn.openDataInputStream();
                store.load(dis);
                store.save();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
