// Part of the Play Billing stand-in (see BillingClient): a purchase that a test's sheet made.
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {
  static final int PURCHASED = 1;
  static final int PENDING = 2;

  private final List<String> products;
  private final String purchaseToken;
  private final int purchaseState;
  private final AccountIdentifiers accountIdentifiers;

  Purchase(String productId, String purchaseToken, int purchaseState, String obfuscatedAccountId) {
    this.products = List.of(productId);
    this.purchaseToken = purchaseToken;
    this.purchaseState = purchaseState;
    this.accountIdentifiers = obfuscatedAccountId == null ? null : new AccountIdentifiers(obfuscatedAccountId);
  }

  public List<String> getProducts() {
    return products;
  }

  public String getPurchaseToken() {
    return purchaseToken;
  }

  public int getPurchaseState() {
    return purchaseState;
  }

  /**
   * Always false, as nothing here acknowledges; Play Billing reports true once a purchase is
   * acknowledged.
   */
  public boolean isAcknowledged() {
    return false;
  }

  public boolean isAutoRenewing() {
    return purchaseState == PURCHASED;
  }

  public AccountIdentifiers getAccountIdentifiers() {
    return accountIdentifiers;
  }
}
