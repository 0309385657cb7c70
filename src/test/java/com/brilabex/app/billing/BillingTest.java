/*
 * Exercises the BrilabexBilling plugin through Host calls, with BillingClient's static switches
 * steering the store: setStoreReachable cuts the connection and endNextSheet picks how the next
 * purchase sheet ends. The tests cover readiness, product queries, argument checks, the
 * one-launch-at-a-time slot, purchase and restore, the alternative billing choice, and failures
 * without a connection.
 */
package com.brilabex.app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.brilabex.app.Host;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
  private static final String PLUGIN = "BrilabexBilling";
  /**
   * The offer token is the premium trial offer that queryProducts lists.
   */
  private static final String BUY =
      "{productId:'brilabex_premium',offerToken:'premium-monthly-trial',obfuscatedAccountId:'acct-1'}";
  private Host host;

  @Before
  public void start() throws Exception {
    host = new Host();
  }

  @After
  public void reachStoreAgain() {
    // The switch is static, so a test that cut the store would otherwise leave the next test
    // without one.
    BillingClient.setStoreReachable(true);
  }

  private JSONObject call(String method, String options) throws Exception {
    return host.answer(PLUGIN, method, options);
  }

  private void queryPremium() throws Exception {
    call("queryProducts", "{productIds:['brilabex_premium']}");
  }

  @Test
  public void concurrentIsReadyCallsBothGetReady() throws Exception {
    // Both are posted before one settle, so the second isReady arrives while the first may still
    // be waiting on the connection; each must still get its own answer.
    host.post("{callbackId:'a',pluginId:'BrilabexBilling',methodName:'isReady',options:{}}");
    host.post("{callbackId:'b',pluginId:'BrilabexBilling',methodName:'isReady',options:{}}");
    List<String> said = host.settle();
    assertEquals(2, said.size());
    for (String answer : said) assertEquals("{\"ready\":true}", new JSONObject(answer).get("data").toString());
  }

  @Test
  public void queryProductsAnswersCatalogProductsAndLeavesUnknownIdsOut() throws Exception {
    JSONArray products = call("queryProducts", "{productIds:['brilabex_premium','nope','brilabex_family']}")
        .getJSONArray("products");
    // Three ids asked for and two known: the unknown id is dropped and the known ones keep their
    // order.
    assertEquals(2, products.length());
    JSONObject premium = products.getJSONObject(0);
    assertEquals("Brilabex Premium", premium.getString("title"));
    // Offer 1 is the trial offer, and its first pricing phase is the free week.
    JSONObject trial = premium.getJSONArray("offers").getJSONObject(1);
    assertEquals("monthly", trial.getString("basePlanId"));
    assertEquals("first-week-free", trial.getString("offerId"));
    assertEquals("premium-monthly-trial", trial.getString("offerToken"));
    JSONObject free = trial.getJSONArray("pricingPhases").getJSONObject(0);
    assertEquals("Gratis/0/IDR/P1W", free.getString("formattedPrice") + "/" + free.getLong("priceAmountMicros")
        + "/" + free.getString("priceCurrencyCode") + "/" + free.getString("billingPeriod"));
    assertEquals("brilabex_family", products.getJSONObject(1).getString("productId"));
    // The family product's base offer has no offer id.
    assertTrue(products.getJSONObject(1).getJSONArray("offers").getJSONObject(0).isNull("offerId"));
    assertEquals("{\"products\":[]}", call("queryProducts", "{productIds:[]}").toString());
    // An empty list and a missing productIds both give an empty array, not an error.
    assertEquals("{\"products\":[]}", call("queryProducts", "{}").toString());
  }

  @Test
  public void launchPurchaseChecksItsArgumentsThenTheSheetAnswersUnpaid() throws Exception {
    // Argument checks come first: the bad offer token is rejected before any product is needed.
    assertEquals("INVALID_ARGUMENT", call("launchPurchase", "{productId:'brilabex_premium',offerToken:'x'}")
        .getString("code"));
    // A valid request still fails until queryProducts has loaded the product.
    assertEquals("PRODUCT_NOT_LOADED", call("launchPurchase", BUY).getString("code"));
    queryPremium();
    String launch = "{callbackId:'%s',pluginId:'BrilabexBilling',methodName:'launchPurchase',options:" + BUY + "}";
    // Two launches queue together. The second finds the slot held and gets BUSY at once, so its
    // error comes first; the first ends with the sheet, which closes as cancelled when no ending
    // was chosen.
    host.post(String.format(launch, "first"));
    host.post(String.format(launch, "second"));
    List<String> said = host.settle();
    assertEquals(2, said.size());
    assertEquals("BUSY", new JSONObject(said.get(0)).getJSONObject("error").getString("code"));
    assertEquals("{\"kind\":\"CANCELLED\"}", new JSONObject(said.get(1)).get("data").toString());
    // A third launch gets through, so the slot was freed once the sheet closed.
    assertEquals("{\"kind\":\"CANCELLED\"}", call("launchPurchase", BUY).toString());
  }

  @Test
  public void aPurchasedSheetResolvesWithItsTokenAndRestoreListsIt() throws Exception {
    assertEquals("{\"purchases\":[]}", call("restore", "{}").toString());
    queryPremium();
    // The next sheet ends in a purchase, which restore must then list with the same token.
    BillingClient.endNextSheet(BillingClient.Sheet.PURCHASED);
    JSONObject outcome = call("launchPurchase", BUY);
    assertEquals("PLAY_PURCHASED", outcome.getString("kind"));
    JSONObject purchase = call("restore", "{}").getJSONArray("purchases").getJSONObject(0);
    assertEquals(outcome.getString("purchaseToken"), purchase.getString("purchaseToken"));
    assertEquals("[\"brilabex_premium\"]", purchase.getJSONArray("productIds").toString());
    assertEquals("PURCHASED", purchase.getString("purchaseState"));
    assertEquals(false, purchase.getBoolean("acknowledged"));
    assertEquals(true, purchase.getBoolean("autoRenewing"));
    assertEquals("acct-1", purchase.getString("obfuscatedAccountId"));
  }

  @Test
  public void choosingAlternativeBillingNotifiesUserChoiceAndEndsTheLaunch() throws Exception {
    // Subscribing first makes the userChoice event return as its own line, ahead of the launch
    // answer.
    host.call(PLUGIN, "addListener", "{eventName:'userChoice'}");
    queryPremium();
    BillingClient.endNextSheet(BillingClient.Sheet.ALTERNATIVE);
    List<JSONObject> said = host.call(PLUGIN, "launchPurchase", BUY);
    JSONObject event = said.get(0).getJSONObject("data");
    assertEquals("[\"brilabex_premium\"]", event.getJSONArray("productIds").toString());
    JSONObject outcome = said.get(1).getJSONObject("data");
    assertEquals("ALTERNATIVE_CHOSEN", outcome.getString("kind"));
    assertEquals(event.getString("externalTransactionToken"), outcome.getString("externalTransactionToken"));
  }

  @Test
  public void withoutAConnectionCallsFailAndTheLaunchSlotIsFreed() throws Exception {
    // The product is loaded while the store is reachable, so the launches below fail on the
    // connection and not with PRODUCT_NOT_LOADED.
    queryPremium();
    BillingClient.setStoreReachable(false);
    assertEquals("BILLING_UNAVAILABLE", call("queryProducts", "{productIds:['brilabex_premium']}").getString("code"));
    assertEquals("BILLING_UNAVAILABLE", call("restore", "{}").getString("code"));
    assertEquals("{\"kind\":\"FAILED\"}", call("launchPurchase", BUY).toString());
    // Two FAILED launches in a row show that a failed launch frees the slot instead of leaving
    // later calls BUSY.
    assertEquals("{\"kind\":\"FAILED\"}", call("launchPurchase", BUY).toString());
    assertEquals("{\"ready\":false}", call("isReady", "{}").toString());
  }
}
