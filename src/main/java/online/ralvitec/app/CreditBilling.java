/*
 * Declares a credit purchase lifecycle of start, buy and end, and a listener for messages and
 * granted credits.
 */
package online.ralvitec.app;

/** Billing surface for RalviTec credits. */
public interface CreditBilling {

  void start();

  void buy(String productId);

  void end();

  interface Listener {
    void onMessage(String message);

    void onGranted(boolean ok, int added, int balance);
  }
}
