/*
 * Checks that PlayProducts.isPack accepts the three credit pack ids exactly and case-sensitively,
 * rejects null, and that billingUrl gives the app host's Play billing endpoint.
 */
package online.ralvitec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayProductsTest {

  @Test
  public void packsAndBillingUrl() {
    assertTrue(PlayProducts.isPack("credits_boost"));
    assertTrue(PlayProducts.isPack("credits_pro"));
    assertTrue(PlayProducts.isPack("credits_business"));
    assertFalse(PlayProducts.isPack("Credits_Pro"));
    assertFalse(PlayProducts.isPack(null));
    assertEquals("https://app.webapp.example/api/billing/play", PlayProducts.billingUrl());
  }
}
