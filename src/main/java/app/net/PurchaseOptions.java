/*
 * Lists the three purchase-method labels shown as menu choices.
 */
package app.net;

public interface PurchaseOptions extends ChoiceList
{
  public static final String[] purchaseNames = { "发送短信购买", "用游戏K币购买", "用神州行卡购买" };
}
