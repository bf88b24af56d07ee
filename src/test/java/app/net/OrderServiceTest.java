/*
 * Drives the SDK inside an emulator running the game. A proxy around the emulator's http connector
 * counts the connections left open, a local BillingServer answers on port 8090, and a second
 * HttpServer answers 500 and records the X-Online-Host header it got. Purchase tests run activate
 * on the caller pool because it blocks, wait for the list, drive commands through the emulator and
 * check the Future. Later tests call Game, the tasks, OrderStore and RecordMatcher directly. All
 * tests share one display and one RMS, so each purchase first waits for the game canvas to be
 * back.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorDelegate;

import com.sun.net.httpserver.HttpServer;

import billing.BillingServer;
import emulator.Emulator;
import unnamed.StringDecoder;
import unnamed.StringEncoder;

/**
 * The SDK's jobs through ServiceFactory.getInstance(), as the game calls it, against the stand-in;
 * then the rules they rest on.
 */
public class OrderServiceTest {

    static BillingServer billing;
    static HttpServer broken; // answers every request with 500 and keeps the X-Online-Host it got
    static String onlineHost;
    static Emulator game;
    /**
     * The game's screen once it reaches the starting state; activate passes it as nextDisplay and
     * waits for it to come back.
     */
    static Displayable canvas;
    static final ExecutorService caller = Executors.newCachedThreadPool();
    static final AtomicInteger openConnections = new AtomicInteger(); // http, opened and not closed
    static ConnectorDelegate counting;

    /**
     * Unwraps reflection so that the proxies throw the real exception of the wrapped call.
     */
    static Object invoke(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @BeforeClass
    public static void startGame() throws Exception {
        // Each HttpConnection the wrapped connector opens counts up and its close counts down, so
        // a test can wait for zero open connections.
        ConnectorDelegate host = ImplFactory.getCGFImplementation("http://");
        counting = (ConnectorDelegate) Proxy.newProxyInstance(ConnectorDelegate.class.getClassLoader(),
                new Class<?>[] {ConnectorDelegate.class}, (delegate, open, where) -> {
                    Object con = invoke(host, open, where);
                    if (!(con instanceof HttpConnection)) {
                        return con;
                    }
                    openConnections.incrementAndGet();
                    return Proxy.newProxyInstance(HttpConnection.class.getClassLoader(), new Class<?>[] {HttpConnection.class},
                            (proxy, method, args) -> {
                                if (method.getName().equals("close")) {
                                    openConnections.decrementAndGet();
                                }
                                return invoke(con, method, args);
                            });
                });
        ImplFactory.registerGCF("http", counting);
        billing = new BillingServer(8090);
        // Port 0 lets the system pick a free port, which brokenHost reads back.
        broken = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        broken.createContext("/", exchange -> {
            onlineHost = exchange.getRequestHeaders().getFirst("X-Online-Host");
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        broken.start();
        game = new Emulator(null).start();
        game.waitState(17);
        canvas = game.current();
    }

    @AfterClass
    public static void stopGame() throws Exception {
        ImplFactory.unregistedGCF("http", counting);
        game.stop();
        billing.stop();
        broken.stop(0);
    }

    /**
     * Waiting for the canvas first keeps a test from finding the previous purchase's list; the
     * returned Future gives activate's result.
     */
    static Future<Boolean> activate(ChoiceList sdk, int code, String name) throws Exception {
        game.waitFor(() -> game.current() == canvas); // the last purchase's screens are gone
        Future<Boolean> paid = caller.submit(() -> sdk.activate(game.midlet, canvas, code, name, 0));
        game.waitFor(() -> game.current() instanceof List && name.equals(game.current().getTitle()));
        return paid;
    }

    /**
     * Selects the entry and fires SELECT_COMMAND the way an implicit list does, then waits for the
     * form that the way shows.
     */
    static void choose(int option) throws Exception {
        ((List) game.current()).setSelectedIndex(option, true);
        game.display().commandAction(List.SELECT_COMMAND, game.current());
        game.waitFor(() -> game.current() instanceof Form);
    }

    /**
     * Fields are filled by their position in the form: for login that is user then password, and
     * for recharge user, password, card and amount.
     */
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

    /**
     * Waits up to 10 seconds; a purchase still pending then fails the test with a
     * TimeoutException.
     */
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
        // 返回 on the list goes through cancel, so activate returns false.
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
    public void smsOrderIsPaidOnceAllItsMessagesAreSent() throws Exception {
        // Stored before the new service reads the store in open; each notifyResult call is made
        // here as the sending thread would make it, and after the first the purchase is still
        // pending.
        OrderStore stored = new OrderStore();
        stored.load(order("sms", Long.MAX_VALUE)); // asks for two SMS
        stored.save();
        OrderService service = new OrderService();
        Future<Boolean> paid = activate(service, 98, "正版激活");
        service.notifyResult(true);
        Thread.sleep(300);
        assertFalse(paid.isDone());
        service.notifyResult(true);
        assertTrue(ended(paid));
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
        game.waitFor(() -> "查询".equals(game.current().getTitle()));
        assertTrue(((StringItem) ((Form) game.current()).get(0)).getText().startsWith("已激活："));
        game.command("返回");
        game.waitFor(() -> game.current() == canvas);
    }

    /** An order the way update.jsp sends it, with its expiry time. */
    static DataInputStream order(String id, long expires) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        BillingServer.writeOrder(new DataOutputStream(bytes), id, expires);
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

    /** Runs a task for a purchase pending on a service of its own and gives the message shown. */
    static String failure(Function<OrderService, Runnable> task) throws Exception {
        OrderService service = new OrderService();
        Future<Boolean> paid = activate(service, 99, "正版激活");
        task.apply(service).run();
        String text = message();
        service.cancel(null);
        assertFalse(ended(paid));
        return text;
    }

    static String brokenHost() {
        return "127.0.0.1:" + broken.getAddress().getPort();
    }

    @Test
    public void hostChoiceFollowsTheSetting() {
        assertEquals(-1, Game.resolveServerIndex(new Game(null), 0));
        assertEquals(-1, Game.resolveServerIndex(new Game(""), 1));
        Game one = new Game("127.0.0.1:1");
        assertFalse(Game.isServerSwitchEnabled());
        assertEquals(0, Game.resolveServerIndex(one, 1));
        Game two = new Game(" 127.0.0.1:1 , ,127.0.0.1:2");
        assertEquals("127.0.0.1:2", Game.getServerHosts(two)[1]);
        assertTrue(Game.isServerSwitchEnabled());
        assertEquals(1, Game.resolveServerIndex(two, 1));
        assertEquals(0, Game.resolveServerIndex(two, 7));
        Game.switchServer(two, 1);
        assertEquals(1, Game.resolveServerIndex(two, 0));
    }

    @Test
    public void gatewayGetsTheBillingHostHeader() throws Exception {
        Game gateway = new Game("127.0.0.1:8090," + brokenHost());
        assertEquals("登录失败，错误500", failure(s -> new LoginTask(gateway, new OrderStore(), s, "u", "p")));
        assertEquals("127.0.0.1:8090", onlineHost);
    }

    @Test
    public void tasksWithNoHostReportNetworkFailure() throws Exception {
        Game none = new Game("");
        assertEquals("登录失败，联网失败", failure(s -> new LoginTask(none, new OrderStore(), s, "u", "p")));
        assertEquals("购买失败，联网失败", failure(s -> new BuyTask(none, new OrderStore(), s, "t", 4)));
        assertEquals("充值失败，联网失败", failure(s -> new RechargeTask(none, new OrderStore(), s, "u", "p", "1", 50)));
        assertEquals("充值失败，联网失败", failure(s -> new StatusTask(none, new OrderStore(), s, "u", "p")));
        OrderStore empty = new OrderStore();
        OrderInfo before = empty.getOrder();
        new UpdateTask(none, empty, "yinyue", "4").run();
        assertSame(before, empty.getOrder());
    }

    @Test
    public void tasksReportTheHttpErrorCode() throws Exception {
        Game bad = new Game(brokenHost());
        assertEquals("购买失败，错误500", failure(s -> new BuyTask(bad, new OrderStore(), s, "t", 4)));
        assertEquals("充值失败，错误500", failure(s -> new RechargeTask(bad, new OrderStore(), s, "u", "p", "1", 50)));
        assertEquals("充值失败，错误500", failure(s -> new StatusTask(bad, new OrderStore(), s, "u", "p")));
        OrderStore store = new OrderStore();
        OrderInfo before = store.getOrder();
        new UpdateTask(bad, store, "yinyue", "4").run();
        assertSame(before, store.getOrder());
        new UpdateTask2(bad, store, new OrderService(), "u", "p").run();
        game.waitFor(() -> openConnections.get() == 0); // each task closed its connection
    }

    @Test
    public void tasksReportARefusal() throws Exception {
        Game server = new Game("127.0.0.1:8090");
        assertEquals("登录失败", failure(s -> () -> {
            new LoginTask(server, new OrderStore(), s, "taken", "right").run(); // registers the name
            new LoginTask(server, new OrderStore(), s, "taken", "wrong").run();
        }));
        assertEquals("购买失败", failure(s -> new BuyTask(server, new OrderStore(), s, "no ticket", 4)));
        assertEquals("充值失败", failure(s -> new RechargeTask(server, new OrderStore(), s, "taken", "wrong", "1", 50)));
        game.waitFor(() -> openConnections.get() == 0);
    }

    @Test
    public void storedRecordsRoundTrip() throws Exception {
        assertEquals("正版 K币", StringDecoder.decode(StringEncoder.encode("正版 K币")));
        assertNotEquals("abc", StringEncoder.encode("abc"));
        OrderStore store = new OrderStore();
        store.load(order("r1", Long.MAX_VALUE));
        store.setAccount(new Account("用户", "密码"));
        store.save();
        OrderStore back = new OrderStore();
        assertEquals("r1", back.getOrder().getOrderId());
        assertEquals(4, back.getOrder().getPrice());
        assertEquals("正版激活", back.getOrder().getName());
        assertEquals("YY", back.getCredential().getAccount());
        assertEquals("10660000", back.getCredential().getDestination());
        assertEquals("用户", back.getAccount().getUserName());
        assertEquals("密码", back.getAccount().getPassword());
        assertEquals(1, back.getAccount().getServerKey());
    }

    @Test
    public void paidCodesAreFoundByTheirFirstInt() throws Exception {
        OrderStore store = new OrderStore();
        assertFalse(store.isPaid(31));
        store.setPaid(31);
        store.setPaid(31);
        assertTrue(store.isPaid(31));
        assertFalse(store.isPaid(32));
        assertTrue(new OrderStore().getPaidCodes().matches("(.* )?31( .*)?"));
        assertEquals(1, new OrderStore().getPaidCodes().split("31", -1).length - 1);
        assertTrue(new RecordMatcher(store, 31).matches(new byte[] {0, 0, 0, 31, 9}));
        assertFalse(new RecordMatcher(store, 31).matches(new byte[] {0, 0, 1, 31}));
    }

    @Test
    public void progressCountsSecondsUntilTheResult() throws Exception {
        OrderService service = new OrderService();
        StringItem time = new StringItem(null, "");
        Thread progress = new Thread(new ProgressTask(service, time, service, new StringItem(null, ""),
                new StringItem(null, ""), new StringItem(null, "")));
        progress.start();
        Thread.sleep(1300);
        assertEquals("1秒", time.getText());
        service.cancel(null);
        progress.join(1000);
        assertFalse(progress.isAlive());
    }
}
