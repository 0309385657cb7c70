// Stand-in for Play Billing (library and Play Store), which binds only to the Play Store app that no
// host here has. It connects, answers product queries from stubs/resources/billing-catalog.json,
// and its purchase sheet answers unpaid unless a test's own call chooses the next ending.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {
  public static final class BillingResponseCode {
    public static final int SERVICE_UNAVAILABLE = 2;
    public static final int USER_CANCELED = 1;
    public static final int OK = 0;
    public static final int DEVELOPER_ERROR = 5;
    private BillingResponseCode() {}
  }

  public static final class ProductType {
    public static final String SUBS = "subs";
    private ProductType() {}
  }

  /** How the next purchase sheet ends; only tests change it. */
  public enum Sheet { UNPAID, PURCHASED, PENDING, ALTERNATIVE }

  private static Sheet nextSheet = Sheet.UNPAID;
  private static volatile boolean storeReachable = true;

  /** For tests only: the next sheet ends this way, then sheets answer unpaid again. */
  public static void endNextSheet(Sheet sheet) {
    nextSheet = sheet;
  }

  /** For tests only: whether the store can be reached; when not, clients lose their connection. */
  public static void setStoreReachable(boolean reachable) {
    // Losing reach only makes isReady false; listeners never get onBillingServiceDisconnected,
    // which Play Billing calls when its service drops.
    storeReachable = reachable;
  }

  private final Handler main = new Handler(Looper.getMainLooper());
  private final PurchasesUpdatedListener purchasesListener;
  private final UserChoiceBillingListener userChoiceListener;
  /**
   * Purchases live only in this client, so a new client queries none; Play keeps them with the
   * store account across clients and restarts.
   */
  private final List<Purchase> owned = Collections.synchronizedList(new ArrayList<>());
  private volatile boolean ready;

  private BillingClient(Builder builder) {
    purchasesListener = builder.purchasesListener;
    userChoiceListener = builder.userChoiceListener;
  }

  /**
   * The context is ignored.
   */
  public static Builder newBuilder(Context context) {
    return new Builder();
  }

  public boolean isReady() {
    return ready && storeReachable;
  }

  public void startConnection(BillingClientStateListener listener) {
    main.post(() -> {
      ready = storeReachable;
      listener.onBillingSetupFinished(
          new BillingResult(isReady() ? BillingResponseCode.OK : BillingResponseCode.SERVICE_UNAVAILABLE));
    });
  }

  public void endConnection() {
    ready = false;
  }

  public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
    List<ProductDetails> found = new ArrayList<>();
    for (QueryProductDetailsParams.Product product : params.products) {
      ProductDetails details = catalogProduct(product.productId, product.productType);
      if (details != null) found.add(details);
    }
    main.post(() -> listener.onProductDetailsResponse(
        result(), new QueryProductDetailsResult(found)));
  }

  public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
    if (!isReady()) return new BillingResult(BillingResponseCode.SERVICE_UNAVAILABLE);
    BillingFlowParams.ProductDetailsParams item = params.products.get(0);
    ProductDetails.SubscriptionOfferDetails offer = item.details.offer(item.offerToken);
    if (offer == null) return new BillingResult(BillingResponseCode.DEVELOPER_ERROR);
    Sheet sheet = nextSheet;
    nextSheet = Sheet.UNPAID;
    String productId = item.details.getProductId();
    main.post(() -> {
      if (sheet == Sheet.UNPAID) {
        purchasesListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
      } else if (sheet == Sheet.ALTERNATIVE) {
        userChoiceListener.userSelectedAlternativeBilling(
            new UserChoiceDetails(UUID.randomUUID().toString(), productId));
      } else {
        Purchase purchase = new Purchase(productId, UUID.randomUUID().toString(),
            sheet == Sheet.PURCHASED ? Purchase.PURCHASED : Purchase.PENDING, params.obfuscatedAccountId);
        owned.add(purchase);
        purchasesListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), List.of(purchase));
      }
    });
    return new BillingResult(BillingResponseCode.OK);
  }

  public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
    List<Purchase> purchases = new ArrayList<>(owned);
    main.post(() -> listener.onQueryPurchasesResponse(result(), purchases));
  }

  private BillingResult result() {
    return new BillingResult(isReady() ? BillingResponseCode.OK : BillingResponseCode.SERVICE_UNAVAILABLE);
  }

  private ProductDetails catalogProduct(String productId, String productType) {
    try (InputStream in = BillingClient.class.getResourceAsStream("/billing-catalog.json");
        Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name())) {
      JSONArray catalog = new JSONArray(scanner.useDelimiter("\\A").next());
      for (int i = 0; i < catalog.length(); i++) {
        JSONObject product = catalog.getJSONObject(i);
        if (product.getString("productId").equals(productId) && product.getString("type").equals(productType)) {
          return new ProductDetails(product);
        }
      }
      return null;
    } catch (java.io.IOException | JSONException e) {
      throw new IllegalStateException("billing-catalog.json is unreadable", e);
    }
  }

  public static final class Builder {
    private PurchasesUpdatedListener purchasesListener;
    private UserChoiceBillingListener userChoiceListener;

    private Builder() {}

    public Builder setListener(PurchasesUpdatedListener listener) {
      purchasesListener = listener;
      return this;
    }

    public Builder enablePendingPurchases(PendingPurchasesParams params) {
      return this;
    }

    public Builder enableUserChoiceBilling(UserChoiceBillingListener listener) {
      userChoiceListener = listener;
      return this;
    }

    /**
     * Ignored; with it, Play Billing reconnects on its own when a call finds the service
     * disconnected.
     */
    public Builder enableAutoServiceReconnection() {
      return this;
    }

    /**
     * Builds without checks; Play Billing's build throws when no purchases listener was set or
     * pending purchases were not enabled.
     */
    public BillingClient build() {
      return new BillingClient(this);
    }
  }
}
