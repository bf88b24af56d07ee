/*
 * Sends a plain text SMS over the wireless messaging API, returning true on success and false if
 * opening, building or sending the message throws.
 */
package app.net;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender {

    public static boolean sendText(String number, String text) {
        String url = "sms://" + number;
        MessageConnection conn = null;
        try {
            conn = (MessageConnection) Connector.open(url);
            // 常规短信息
            TextMessage msg = (TextMessage) conn.newMessage("text");
            msg.setAddress(url);
            msg.setPayloadText(text);
            conn.send(msg);
            conn.close();
            System.out.println("send " + text + " to " + number);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Game.close(conn, null, null);
        }
        return false;
    }
}
