/*
 * Holds the three credit-pack product IDs and builds the billing endpoint under the Play origin.
 */
package online.ralvitec.app;

/** Google Play product IDs for credit packs. */
public final class PlayProducts {
  private PlayProducts() {}

  public static final String BOOST = "credits_boost";
  public static final String PRO = "credits_pro";
  public static final String BUSINESS = "credits_business";

  /**
   * Matching is exact and case-sensitive, so null, an empty string or a differently cased ID
   * returns false.
   */
  public static boolean isPack(String productId) {
    return BOOST.equals(productId) || PRO.equals(productId) || BUSINESS.equals(productId);
  }

  public static String billingUrl() {
    return WaslUrls.PLAY_ORIGIN + "/api/billing/play";
  }
}
