/*
 * Checks BillingMapping's plain translations: a response code plus the purchases into an outcome,
 * a launch failure code into an outcome, and a purchase state number into its name.
 */
package com.brilabex.app.billing;

import static org.junit.Assert.assertEquals;

import java.util.List;
import org.junit.Test;

public class BillingMappingTest {
  private static final BillingMapping MAP = BillingMapping.INSTANCE;

  private static List<PurchaseSnapshot> purchases(int state) {
    // The first purchase is for another product, and the second covers "a" and "p" with the given
    // state, so only the second can match "p".
    return List.of(new PurchaseSnapshot(List.of("other"), "t0", 1), new PurchaseSnapshot(List.of("a", "p"), "t1", state));
  }

  @Test
  public void purchaseOutcomeClassifiesTheMatchingPurchaseByState() {
    assertEquals(new BillingOutcome.PlayPurchased("t1"), MAP.purchaseOutcome(0, "p", purchases(1)));
    assertEquals(new BillingOutcome.Pending("t1"), MAP.purchaseOutcome(0, "p", purchases(2)));
    assertEquals(BillingOutcome.Failed.INSTANCE, MAP.purchaseOutcome(0, "p", purchases(0)));
    // An unmatched product, a null product and an empty purchase list each give Failed.
    assertEquals(BillingOutcome.Failed.INSTANCE, MAP.purchaseOutcome(0, "q", purchases(1)));
    assertEquals(BillingOutcome.Failed.INSTANCE, MAP.purchaseOutcome(0, null, purchases(1)));
    assertEquals(BillingOutcome.Failed.INSTANCE, MAP.purchaseOutcome(0, "p", List.of()));
  }

  @Test
  public void nonOkCodesAreCancelledOnlyForUserCanceled() {
    assertEquals(BillingOutcome.Cancelled.INSTANCE, MAP.purchaseOutcome(1, "p", purchases(1)));
    // Only code 1 counts as cancelled; code 7 is a failure even though the purchase exists.
    assertEquals(BillingOutcome.Failed.INSTANCE, MAP.purchaseOutcome(7, "p", purchases(1)));
    assertEquals(BillingOutcome.Cancelled.INSTANCE, MAP.launchFailure(1));
    assertEquals(BillingOutcome.Failed.INSTANCE, MAP.launchFailure(2));
  }

  @Test
  public void purchaseStatesHaveTheirNames() {
    assertEquals("PURCHASED", MAP.purchaseStateName(1));
    assertEquals("PENDING", MAP.purchaseStateName(2));
    assertEquals("UNSPECIFIED", MAP.purchaseStateName(0));
  }
}
