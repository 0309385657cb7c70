// Part of the Play Billing stand-in (see BillingClient): the buyer chose alternative billing.
package com.android.billingclient.api;

import java.util.List;

/**
 * Carries a token and exactly one product, built from one id.
 */
public final class UserChoiceDetails {
  private final String externalTransactionToken;
  private final List<Product> products;

  UserChoiceDetails(String externalTransactionToken, String productId) {
    this.externalTransactionToken = externalTransactionToken;
    this.products = List.of(new Product(productId));
  }

  public String getExternalTransactionToken() {
    return externalTransactionToken;
  }

  public List<Product> getProducts() {
    return products;
  }

  public static final class Product {
    private final String id;

    Product(String id) {
      this.id = id;
    }

    public String getId() {
      return id;
    }
  }
}
