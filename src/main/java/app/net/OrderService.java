/*
 * Runs one purchase at a time for the game. activate builds the Game, the OrderStore and the forms
 * on first use, refreshes the order when none is stored or it has expired, shows the list of
 * purchase ways, then waits on this object until paid or cancel sets finished. commandAction
 * routes each screen's commands: the SMS way sends through Game, and the other ways start tasks on
 * threads of their own. The outcome methods below turn each result into the next screen, into fail
 * (a message screen with a retry target) or into paid. payState is the shared progress flag that
 * other code reads through poll.
 */
package app.net;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The purchase service that ServiceFactory hands to the game. activate shows the purchase screen
 * and blocks its caller until the purchase ends: paid through the billing server, or cancelled.
 */
public final class OrderService implements PurchaseOptions, CommandListener {

    /**
     * Null until open runs; open uses it as the sign that the fields below are built, which is why
     * every public entry calls open first.
     */
    private Game game;
    private OrderStore store;
    private Display display;
    private Displayable previous;

    // -1 while a step of the purchase is pending, 0 when it failed, 1 when paid
    private volatile int payState = -1;
    /**
     * Starts true so that show ignores screens while no activate is waiting; activate sets it
     * false, and paid or cancel set it back and wake the caller.
     */
    private boolean finished = true;

    private String smsNumber;
    private String smsText;
    private String orderKey;
    /**
     * SMS of the current order confirmed so far; notifyResult compares it with the order's count.
     */
    private int smsSent;
    /**
     * Login ticket kept from onLoginSuccess, which the buy form's task sends.
     */
    private String ticket;
    /**
     * query sets this true before its refresh, and onUpdateError clears it so the text gains a
     * failure line.
     */
    private boolean updated;

    private List choices;
    private Form loginForm;
    private Form buyForm;
    private Form rechargeForm;
    private Form messageForm;
    private Form queryForm;
    /**
     * Where the 重试 command of the message form leads; each fail sets it.
     */
    private Displayable retryScreen;
    private TextField userField;
    private TextField passwordField;
    private TextField cardUserField;
    private TextField cardPasswordField;
    private TextField cardField;
    private TextField amountField;
    private StringItem messageItem;
    private final Command backCommand = new Command("返回", Command.BACK, 1);
    private final Command okCommand = new Command("确定", Command.OK, 1);
    private final Command buyCommand = new Command("购买", Command.OK, 1);
    private final Command retryCommand = new Command("重试", Command.OK, 1);

    /**
     * The login and recharge forms take okCommand, the buy form buyCommand and the message form
     * retryCommand; form adds backCommand and this listener to each.
     */
    private void open(MIDlet midlet) {
        if (game != null) {
            return;
        }
        game = new Game(midlet.getAppProperty(Game.HOSTS_ATTRIBUTE));
        store = new OrderStore();
        display = Display.getDisplay(midlet);
        userField = new TextField("用户名", "", 20, TextField.ANY);
        passwordField = new TextField("密码", "", 20, TextField.PASSWORD);
        loginForm = form("用游戏K币购买", okCommand);
        loginForm.append(userField);
        loginForm.append(passwordField);
        cardUserField = new TextField("用户名", "", 20, TextField.ANY);
        cardPasswordField = new TextField("密码", "", 20, TextField.PASSWORD);
        cardField = new TextField("卡号", "", 20, TextField.NUMERIC);
        amountField = new TextField("面额", "", 4, TextField.NUMERIC);
        rechargeForm = form("用神州行卡购买", okCommand);
        rechargeForm.append(cardUserField);
        rechargeForm.append(cardPasswordField);
        rechargeForm.append(cardField);
        rechargeForm.append(amountField);
        buyForm = form("用游戏K币购买", buyCommand);
        messageItem = new StringItem(null, "");
        messageForm = form("提示", retryCommand);
        messageForm.append(messageItem);
    }

    private Form form(String title, Command command) {
        Form form = new Form(title);
        form.addCommand(command);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        return form;
    }

    /**
     * Waits on this object until paid or cancel sets finished, so the commands that end it must
     * arrive on another thread, such as the display's event thread.
     */
    public boolean activate(MIDlet midlet, Displayable nextDisplay, int activateCode, String actiName, int type) {
        open(midlet);
        // A code recorded by setPaid returns true with no screen; once code 5 is bought, a later
        // activate for 5 returns at once.
        if (store.isPaid(activateCode)) {
            return true;
        }
        // The update runs on the caller's thread; when it gets nothing, the stored order is kept,
        // and a null order makes every way but 返回 fail.
        if (store.getOrder() == null || store.getOrder().isExpired()) {
            new UpdateTask(game, store, midlet.getAppProperty("MIDlet-Name"), String.valueOf(activateCode)).run();
        }
        // The list index chooses the way in commandAction: 0 is SMS, 1 the login form and any
        // other index the recharge form.
        choices = new List(actiName, List.IMPLICIT, purchaseNames, null);
        choices.addCommand(backCommand);
        choices.setCommandListener(this);
        // Both flags are reset under the lock before the list is shown, so a command on the list
        // cannot end the purchase before this thread waits.
        synchronized (this) {
            payState = -1;
            finished = false;
            display.setCurrent(choices);
            // The loop rechecks finished after each wake; an interrupt is printed and the wait
            // goes on.
            while (!finished) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // The game's screen comes back before the result is read; only payState 1 records the code
        // as paid.
        display.setCurrent(nextDisplay);
        if (payState == 1) {
            store.setPaid(activateCode);
        }
        return payState == 1;
    }

    /**
     * Ends a waiting activate as unpaid; the MIDlet is not used, so commandAction and the tests
     * pass null.
     */
    public synchronized void cancel(MIDlet midlet) {
        payState = 0;
        finished = true;
        notifyAll();
    }

    public void showMenu(MIDlet midlet) {
        open(midlet);
        // Remembers the screen under the menu, so that 返回 on a later query returns there.
        previous = display.getCurrent();
        Form form = new Form("功能菜单");
        TextField codeField = new TextField("关卡激活码", "", 8, TextField.NUMERIC);
        form.append(codeField);
        Command activateCommand = new Command("激活", Command.OK, 1);
        Command queryCommand = new Command("查询", Command.SCREEN, 2);
        form.addCommand(activateCommand);
        form.addCommand(queryCommand);
        form.setCommandListener(new MenuListener(this, activateCommand, midlet, form, codeField, queryCommand));
        display.setCurrent(form);
    }

    /** Shows the stored state, refreshed from the server where an account is stored; 返回 goes back. */
    public void query(MIDlet midlet) {
        // Any refresh runs on the calling thread before the text is built; with paid codes 4 and 5
        // and no account the text begins 已激活：4 5 and shows 无 for the account.
        open(midlet);
        Account account = store.getAccount();
        updated = true;
        if (account.getUserName() != null) {
            new UpdateTask2(game, store, this, account.getUserName(), account.getPassword()).run();
        }
        String paid = store.getPaidCodes();
        String text = "已激活：" + (paid.length() == 0 ? "无" : paid)
                + "\n账户：" + (account.getUserName() == null ? "无" : account.getUserName())
                + (updated ? "" : "\n更新失败");
        // Set only when no earlier call has set it, so query's 返回 keeps going back to the first
        // remembered screen.
        if (previous == null) {
            previous = display.getCurrent();
        }
        queryForm = new Form("查询");
        queryForm.append(text);
        queryForm.addCommand(backCommand);
        queryForm.setCommandListener(this);
        display.setCurrent(queryForm);
    }

    /**
     * The query form and the list are tested first because their back commands mean something
     * else: on any other form 返回 shows the list, 重试 shows retryScreen, and the form's OK command
     * starts its task.
     */
    public void commandAction(Command c, Displayable d) {
        if (d == queryForm) {
            display.setCurrent(previous);
        } else if (d == choices) {
            if (c == backCommand) {
                cancel(null);
            } else if (store.getOrder() == null) {
                fail("联网失败，没有订单信息", choices);
            } else if (choices.getSelectedIndex() == 0) {
                sendSms();
            } else {
                show(choices.getSelectedIndex() == 1 ? loginForm : rechargeForm);
            }
        } else if (c == backCommand) {
            show(choices);
        } else if (c == retryCommand) {
            show(retryScreen);
        } else if (d == loginForm) {
            start(new LoginTask(game, store, this, userField.getString(), passwordField.getString()));
        } else if (d == buyForm) {
            start(new BuyTask(game, store, this, ticket, store.getOrder().getPrice()));
        } else if (d == rechargeForm) {
            // An empty amount makes parseInt throw, and the message screen then retries to the
            // recharge form; a typed 50 is sent as 50.
            try {
                start(new RechargeTask(game, store, this, cardUserField.getString(), cardPasswordField.getString(),
                        cardField.getString(), Integer.parseInt(amountField.getString())));
            } catch (NumberFormatException e) {
                fail("请输入面额", rechargeForm);
            }
        }
    }

    /**
     * Puts payState back to pending before the new thread runs, so poll does not report a previous
     * step's failure.
     */
    private void start(Runnable task) {
        payState = -1;
        new Thread(task).start();
    }

    /**
     * Synchronized with finished so that a task reporting after activate has returned cannot cover
     * the game's screen again.
     */
    private synchronized void show(Displayable screen) {
        if (!finished) {
            display.setCurrent(screen);
        }
    }

    /**
     * Only marks the step failed: the purchase keeps waiting, so the user can retry or go back to
     * the list.
     */
    private void fail(String text, Displayable retry) {
        payState = 0;
        retryScreen = retry;
        messageItem.setText(text);
        show(messageForm);
    }

    private synchronized void paid() {
        payState = 1;
        finished = true;
        notifyAll();
    }

    /**
     * The SMS goes to the credential's destination with the credential's account text followed by
     * the order id; Game sends it on its own thread, and the result comes back through
     * notifyResult while ProgressTask updates the items.
     */
    private void sendSms() {
        smsNumber = store.getCredential().getDestination();
        smsText = store.getCredential().getAccount();
        orderKey = store.getOrder().getOrderId();
        smsSent = 0;
        Form progress = new Form("发送短信购买");
        StringItem time = new StringItem("已用时间：", "");
        StringItem processing = new StringItem(null, "正在发送短信...");
        StringItem submit = new StringItem(null, "");
        StringItem wait = new StringItem(null, "");
        progress.append(time);
        progress.append(processing);
        progress.append(submit);
        progress.append(wait);
        show(progress);
        start(new ProgressTask(this, time, this, processing, submit, wait));
        game.submitOrder(smsNumber, smsText, this, orderKey);
    }

    /** An SMS of the order was sent or not; the order is paid once all of its SMS are sent. */
    void notifyResult(boolean sent) {
        // With an order count of 2, the first sent SMS makes smsSent 1, so another SMS is delayed;
        // the second makes it 2 and the order is paid.
        if (!sent) {
            fail("短信发送失败", choices);
        } else if (++smsSent < store.getOrder().getCount()) {
            new Thread(new DelayedTask(this, this)).start();
        } else {
            paid();
        }
    }

    /**
     * The account saved is whatever the login form holds, which after onStatusSuccess is the card
     * account.
     */
    void onLoginSuccess(String loginTicket, int money, String name) {
        ticket = loginTicket;
        store.setAccount(new Account(userField.getString(), passwordField.getString()));
        store.save();
        buyForm.deleteAll();
        buyForm.append("账户：" + name + "\n余额：" + money + "K币\n价格：" + store.getOrder().getPrice() + "K币");
        show(buyForm);
    }

    void onLoginError(String text) {
        fail(text, loginForm);
    }

    void onBuySuccess(int remainingMoney) {
        paid();
    }

    void onBuyError(String text) {
        fail(text, buyForm);
    }

    /**
     * Card and amount are not used here; the recharge is followed by a status check for the same
     * card account.
     */
    void onRechargeSuccess(String card, String amount) {
        start(new StatusTask(game, store, this, cardUserField.getString(), cardPasswordField.getString()));
    }

    /** The card's money reached the account: log in with it to buy. */
    void onStatusSuccess(int state, int money, int total, String message) {
        userField.setString(cardUserField.getString());
        passwordField.setString(cardPasswordField.getString());
        start(new LoginTask(game, store, this, userField.getString(), passwordField.getString()));
    }

    void onStatusUnknown() {
        fail("充值处理中，请稍后重试", rechargeForm);
    }

    void onRechargeError(String text) {
        fail(text, rechargeForm);
    }

    /**
     * The reply holds the order data in the form load reads, and it is persisted at once.
     */
    void onUpdateSuccess(DataInputStream in) throws IOException {
        store.load(in);
        store.save();
    }

    void onUpdateError() {
        updated = false;
    }

    static int poll(OrderService service) {
        return service.payState;
    }

    static Game getGame(OrderService service) {
        return service.game;
    }

    static String getSmsNumber(OrderService service) {
        return service.smsNumber;
    }

    static String getSmsText(OrderService service) {
        return service.smsText;
    }

    static String getOrderKey(OrderService service) {
        return service.orderKey;
    }
}
