/*
 * Runs one purchase request, meant to run on its own thread. It resolves the server index and
 * caches it in the shared session, POSTs the goods id and amount to the buy endpoint, and reports
 * back to the listener. A non-200 reply, a result flag other than 1, or any exception each end in
 * onBuyError; only flag 1 reaches onBuySuccess, with the balance left. Connection and streams are
 * passed to Game.close whatever the outcome.
 */
package app.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class BuyTask
  implements Runnable
{
  private final Game game;
  private final OrderStore session;
  private final OrderService listener;
  private final String goodsId;
  private final int amount;

  BuyTask(Game game, OrderStore session, OrderService listener, String goodsId, int amount)
  {
    this.game = game;
    this.session = session;
    this.listener = listener;
    this.goodsId = goodsId;
    this.amount = amount;
  }

  public final void run() {
    // An index of -1 in the session marks an unresolved server; it is resolved from the account's
    // server key and stored, so later tasks sharing the session reuse it.
    if (this.session.getServerIndex() == -1) {
      this.session.setServerIndex(Game.resolveServerIndex(this.game, this.session.getAccount().getServerKey()));
    }
    // Resolution itself can return -1, in which case no connection is attempted and the
    // network-failure message is reported.
    if (this.session.getServerIndex() == -1) {
      this.listener.onBuyError("购买失败，联网失败");
      return;
    }
    if ((this.session.getServerIndex() != 0) && (Game.isServerSwitchEnabled()))
      Game.switchServer(this.game, this.session.getServerIndex());
    HttpConnection con = null;
    DataOutputStream out = null;
    DataInputStream in = null;
    try
    {
      con = (HttpConnection)Connector.open(new StringBuffer().append("http://").append(Game.getServerHosts(this.game)[this.session.getServerIndex()]).append("/v4/buy.jsp").toString());

      // Gateway hosts forward the request to the first host
      if (this.session.getServerIndex() != 0) {
        con.setRequestProperty("X-Online-Host", Game.getServerHosts(this.game)[0]);
      }
      con.setRequestMethod("POST");

      out = con.openDataOutputStream();
      out.writeUTF(this.goodsId);
      out.writeInt(this.amount);
      out.flush();

      int respCode = con.getResponseCode();
      if (respCode != 200) {
        this.listener.onBuyError(new StringBuffer().append("购买失败，错误").append(respCode).toString());
        return;
      }

      in = con.openDataInputStream();

      if (in.readInt() == 1) {
        int remainingMoney = in.readInt();

        this.listener.onBuySuccess(remainingMoney);
        return;
      }

      this.listener.onBuyError("购买失败");
    } catch (Exception e) {
      e.printStackTrace();
      this.listener.onBuyError("购买失败，联网失败");
    } finally {
      Game.close(con, out, in);
    }
  }
}
