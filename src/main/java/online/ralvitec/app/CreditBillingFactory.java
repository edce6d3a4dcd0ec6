/*
 * Builds a CreditBilling whose start and end do nothing, and whose buy ignores the product ID and
 * only sends the full_buy_on_web string to the listener.
 */
package online.ralvitec.app;

import android.app.Activity;

/** Returns a stub that points purchases to the web. */
public final class CreditBillingFactory {

  private CreditBillingFactory() {}

  public static CreditBilling create(Activity activity, CreditBilling.Listener listener) {
    return new CreditBilling() {
      @Override
      public void start() {}

      @Override
      public void buy(String productId) {
        listener.onMessage(activity.getString(R.string.full_buy_on_web));
      }

      @Override
      public void end() {}
    };
  }
}
