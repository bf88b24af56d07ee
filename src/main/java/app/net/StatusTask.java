/*
 * Queries the recharge status on a worker thread. It uses the same server resolution and gateway
 * header steps as the other tasks, then POSTs the user name and password to the status endpoint. A
 * 200 reply with flag 1 yields state, money, total and a message for onStatusSuccess. Flag 0 is a
 * failure, and any other flag goes to onStatusUnknown. All failures, including a missing server, a
 * non-200 code and exceptions, are reported through onRechargeError.
 */
package app.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class StatusTask
  implements Runnable
{
  private final Game game;
  private final OrderStore session;
  private final OrderService listener;
  private final String userName;
  private final String password;

  StatusTask(Game game, OrderStore session, OrderService listener, String userName, String password)
  {
    this.game = game;
    this.session = session;
    this.listener = listener;
    this.userName = userName;
    this.password = password;
  }

  public final void run() {
    if (this.session.getServerIndex() == -1) {
      this.session.setServerIndex(Game.resolveServerIndex(this.game, this.session.getAccount().getServerKey()));
    }
    if (this.session.getServerIndex() == -1) {
      this.listener.onRechargeError("充值失败，联网失败");
      return;
    }
    if ((this.session.getServerIndex() != 0) && (Game.isServerSwitchEnabled()))
      Game.switchServer(this.game, this.session.getServerIndex());
    HttpConnection con = null;
    DataOutputStream out = null;
    DataInputStream in = null;
    try
    {
      con = (HttpConnection)Connector.open(new StringBuffer().append("http://").append(Game.getServerHosts(this.game)[this.session.getServerIndex()]).append("/v4/getstatus.jsp").toString());

      con.setRequestMethod("POST");

      // Gateway hosts forward the request to the first host
      if (this.session.getServerIndex() != 0) {
        con.setRequestProperty("X-Online-Host", Game.getServerHosts(this.game)[0]);
      }
      out = con.openDataOutputStream();
      out.writeUTF(this.userName);
      out.writeUTF(this.password);
      out.flush();

      // A non-200 code is put into the message; for example, 404 appends 404 to the failure text.
      int respCode = con.getResponseCode();
      if (respCode != 200) {
        this.listener.onRechargeError(new StringBuffer().append("充值失败，错误").append(respCode).toString());
        return;
      }

      in = con.openDataInputStream();

      // The leading int picks one of three outcomes. A value of 1 is followed by three ints and a
      // UTF message. A value of 0 is a plain failure. Any other value, such as 2, goes to
      // onStatusUnknown without reading further.
      int status = in.readInt();

      if (status == 1) {
        int state = in.readInt();
        int money = in.readInt();
        int total = in.readInt();
        String message = in.readUTF();

        this.listener.onStatusSuccess(state, money, total, message);
        return;
      }
      if (status == 0) {
        this.listener.onRechargeError("充值失败");
        return;
      }

      this.listener.onStatusUnknown();
    } catch (Exception e) {
      e.printStackTrace();
      this.listener.onRechargeError("充值失败，联网失败");
    } finally {
      Game.close(con, out, in);
    }
  }
}
