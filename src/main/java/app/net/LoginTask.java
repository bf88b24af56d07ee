/*
 * Performs a login on a worker thread: it resolves the server index if the session has none, then
 * POSTs the user name and password to the login endpoint. A 200 reply whose leading int is 1
 * carries a ticket, a name and a money balance for onLoginSuccess. Any other flag, any non-200
 * code or any exception becomes an onLoginError message. The connection and both streams are
 * passed to Game.close in every case.
 */
package app.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class LoginTask
  implements Runnable
{
  private final Game game;
  private final OrderStore session;
  private final OrderService listener;
  private final String userName;
  private final String password;

  LoginTask(Game game, OrderStore session, OrderService listener, String userName, String password)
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
      this.listener.onLoginError("登录失败，联网失败");
      return;
    }
    if ((this.session.getServerIndex() != 0) && (Game.isServerSwitchEnabled()))
      Game.switchServer(this.game, this.session.getServerIndex());
    HttpConnection con = null;
    DataOutputStream out = null;
    DataInputStream in = null;
    try
    {
      con = (HttpConnection)Connector.open(new StringBuffer().append("http://").append(Game.getServerHosts(this.game)[this.session.getServerIndex()]).append("/v4/getkb.jsp").toString());

      con.setRequestMethod("POST");

      // Gateway hosts forward the request to the first host
      if (this.session.getServerIndex() != 0) {
        con.setRequestProperty("X-Online-Host", Game.getServerHosts(this.game)[0]);
      }
      out = con.openDataOutputStream();
      out.writeUTF(this.userName);
      out.writeUTF(this.password);
      out.flush();

      int respCode = con.getResponseCode();
      // The status code is appended to the failure text; a 500 reply, for example, gives the
      // login-failed text followed by 500.
      if (respCode != 200) {
        this.listener.onLoginError(new StringBuffer().append("登录失败，错误").append(respCode).toString());
        return;
      }

      in = con.openDataInputStream();

      // After the flag, the reply holds a ticket string, a name string and an int balance, read in
      // that order; onLoginSuccess takes the money before the name.
      if (in.readInt() == 1) {
        String ticket = in.readUTF();
        String name = in.readUTF();
        int money = in.readInt();

        this.listener.onLoginSuccess(ticket, money, name);
        return;
      }

      this.listener.onLoginError("登录失败");
    } catch (Exception e) {
      e.printStackTrace();
      this.listener.onLoginError("登录失败，联网失败");
    } finally {
      Game.close(con, out, in);
    }
  }
}
