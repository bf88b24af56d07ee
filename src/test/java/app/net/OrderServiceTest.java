package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import billing.BillingServer;
import emulator.Emulator;
import unnamed.StringEncoder;

/** The SDK's jobs through ServiceFactory.getInstance(), as the game calls it, against the stand-in. */
public class OrderServiceTest {

    static BillingServer billing;
    static Emulator game;
    static Displayable canvas;
    static final ExecutorService caller = Executors.newCachedThreadPool();

    @BeforeClass
    public static void startGame() throws Exception {
        billing = new BillingServer(8090);
        game = new Emulator(null).start();
        game.waitState(17);
        canvas = game.current();
    }

    @AfterClass
    public static void stopGame() throws Exception {
        game.stop();
        billing.stop();
    }

    static Future<Boolean> activate(ChoiceList sdk, int code, String name) throws Exception {
        game.waitFor(() -> game.current() == canvas); // the last purchase's screens are gone
        Future<Boolean> paid = caller.submit(() -> sdk.activate(game.midlet, canvas, code, name, 0));
        game.waitFor(() -> game.current() instanceof List && name.equals(game.current().getTitle()));
        return paid;
    }

    static void choose(int option) throws Exception {
        ((List) game.current()).setSelectedIndex(option, true);
        game.display().commandAction(List.SELECT_COMMAND, game.current());
        game.waitFor(() -> game.current() instanceof Form);
    }

    static void fill(String... values) {
        for (int i = 0; i < values.length; i++) {
            ((TextField) ((Form) game.current()).get(i)).setString(values[i]);
        }
    }

    /** Waits for the SDK's message screen and gives its text. */
    static String message() throws Exception {
        game.waitFor(() -> "提示".equals(game.current().getTitle()));
        return ((StringItem) ((Form) game.current()).get(0)).getText();
    }

    static boolean ended(Future<Boolean> paid) throws Exception {
        return paid.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void activationOffersThreePurchasesAndBackIsUnpaid() throws Exception {
        Future<Boolean> paid = activate(ServiceFactory.getInstance(), 4, "正版激活");
        List purchase = (List) game.current();
        for (int i = 0; i < 3; i++) {
            assertEquals(PurchaseOptions.purchaseNames[i], purchase.getString(i));
        }
        game.command("返回");
        assertFalse(ended(paid));
        game.waitFor(() -> game.current() == canvas);
    }

    @Test
    public void smsPurchaseFailsHereAndCanBeChosenAgain() throws Exception {
        Future<Boolean> paid = activate(ServiceFactory.getInstance(), 4, "正版激活");
        choose(0);
        assertEquals("短信发送失败", message());
        game.command("重试");
        game.waitFor(() -> game.current() instanceof List);
        game.command("返回");
        assertFalse(ended(paid));
    }

    @Test
    public void kCoinPurchaseFailsUnpaidAndSucceedsWithBalance() throws Exception {
        ChoiceList sdk = ServiceFactory.getInstance();
        Future<Boolean> paid = activate(sdk, 5, "正版激活");
        choose(1);
        fill("s3", "pw");
        game.command("确定");
        game.waitFor(() -> ((Form) game.current()).size() == 1);
        assertTrue(((StringItem) ((Form) game.current()).get(0)).getText().contains("余额：0K币"));
        game.command("购买");
        assertEquals("购买失败", message());
        game.command("重试");
        billing.giveBalance("s3", 4);
        game.waitFor(() -> "用游戏K币购买".equals(game.current().getTitle()));
        game.command("购买");
        assertTrue(ended(paid));
        game.waitFor(() -> game.current() == canvas);
        assertTrue(sdk.activate(game.midlet, canvas, 5, "正版激活", 0));
    }

    @Test
    public void cardPurchaseIsRefused() throws Exception {
        Future<Boolean> paid = activate(ServiceFactory.getInstance(), 4, "正版激活");
        choose(2);
        fill("s4", "pw", "12345678", "50");
        game.command("确定");
        assertEquals("充值失败", message());
        game.command("返回");
        game.waitFor(() -> game.current() instanceof List);
        game.command("返回");
        assertFalse(ended(paid));
    }

    @Test
    public void menuActivatesATypedCodeAndQueryReturnsToTheGame() throws Exception {
        ChoiceList sdk = ServiceFactory.getInstance();
        sdk.showMenu(game.midlet);
        game.waitFor(() -> "功能菜单".equals(game.current().getTitle()));
        Form menu = (Form) game.current();
        fill("7");
        game.command("激活");
        game.waitFor(() -> "关卡激活".equals(game.current().getTitle()));
        assertEquals(3, ((List) game.current()).size());
        game.command("返回");
        game.waitFor(() -> game.current() == menu);
        game.command("查询");
        game.waitFor(() -> game.current() instanceof Alert);
        assertTrue(((Alert) game.current()).getString().startsWith("已激活："));
        game.waitFor(() -> game.current() == canvas);
    }

    /** An order the way update.jsp sends it, with its expiry time. */
    static DataInputStream order(String id, long expires) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (String s : new String[] {"正版激活", "", "", id}) {
            out.writeUTF(StringEncoder.encode(s));
        }
        out.writeInt(1);
        out.writeUTF(StringEncoder.encode("yinyue"));
        out.writeLong(expires);
        out.writeUTF(StringEncoder.encode(""));
        out.writeInt(4);
        out.writeUTF(StringEncoder.encode(""));
        out.writeInt(0);
        out.writeUTF(StringEncoder.encode(""));
        out.writeUTF(StringEncoder.encode("YY"));
        out.writeUTF(StringEncoder.encode("10660000"));
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    public void orderDataIsStoredReadBackAndRefreshedWhenExpired() throws Exception {
        OrderStore stored = new OrderStore();
        stored.load(order("old", 0L));
        stored.save();

        OrderService sdk = new OrderService(); // as a new start of the MIDlet has it
        Future<Boolean> paid = activate(sdk, 4, "正版激活");
        game.command("返回");
        ended(paid);
        OrderInfo fresh = new OrderStore().getOrder();
        assertNotEquals("old", fresh.getOrderId());
        assertFalse(fresh.isExpired());

        paid = activate(new OrderService(), 4, "正版激活");
        game.command("返回");
        ended(paid);
        assertEquals(fresh.getOrderId(), new OrderStore().getOrder().getOrderId());
    }
}
