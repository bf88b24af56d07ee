/*
 * Drives a waiting screen while a payment result is pending: it polls about every 50 ms, updates a
 * seconds counter and reveals three status lines at fixed points, stopping once poll returns
 * anything but -1.
 */
package app.net;

import javax.microedition.lcdui.StringItem;

final class ProgressTask implements Runnable {

    private final StringItem timeLabel;
    private final StringItem processingLabel;
    private final StringItem submitLabel;
    private final StringItem waitLabel;
    private final OrderService payResult;

    ProgressTask(OrderService owner,
            StringItem timeLabel, OrderService payResult,
            StringItem processingLabel,
            StringItem submitLabel, StringItem waitLabel) {
        this.timeLabel = timeLabel;
        this.payResult = payResult;
        this.processingLabel = processingLabel;
        this.submitLabel = submitLabel;
        this.waitLabel = waitLabel;
    }

    public final void run() {
        int time = 0;
        int second = 0;

        timeLabel.setText(second + "秒");
        // -1 means still pending; any other code ends the loop straight away.
        int code = OrderService.poll(payResult);
        while (code == -1) {
            // At 50 ms per tick, ticks 200, 400 and 600 fall at roughly 10, 20 and 30 seconds.
            if (time == 200) {
                processingLabel.setText("正在处理订单...");
            } else if (time == 400) {
                submitLabel.setText("正在提交订单...");
            } else if (time == 600) {
                waitLabel.setText("等候充值完成...");
            }
            time += 1;
            // Twenty ticks make one second: the label changes to 1秒 at tick 20 and to 2秒 at tick
            // 40.
            if (time / 20 != second) {
                second = time / 20;
                timeLabel.setText(second + "秒");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException x) {
                x.printStackTrace();
            }
            code = OrderService.poll(payResult);
        }
    }
}
