// Part of the Play Billing stand-in (see BillingClient).
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {
  final List<ProductDetailsParams> products;
  final String obfuscatedAccountId;

  private BillingFlowParams(List<ProductDetailsParams> products, String obfuscatedAccountId) {
    this.products = products;
    this.obfuscatedAccountId = obfuscatedAccountId;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public static final class Builder {
    private List<ProductDetailsParams> products = List.of();
    private String obfuscatedAccountId;

    public Builder setProductDetailsParamsList(List<ProductDetailsParams> products) {
      this.products = products;
      return this;
    }

    public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
      this.obfuscatedAccountId = obfuscatedAccountId;
      return this;
    }

    /**
     * No checks; Play Billing's build throws for an empty product list.
     */
    public BillingFlowParams build() {
      return new BillingFlowParams(products, obfuscatedAccountId);
    }
  }

  public static final class ProductDetailsParams {
    final ProductDetails details;
    final String offerToken;

    private ProductDetailsParams(ProductDetails details, String offerToken) {
      this.details = details;
      this.offerToken = offerToken;
    }

    public static Builder newBuilder() {
      return new Builder();
    }

    public static final class Builder {
      private ProductDetails details;
      private String offerToken;

      public Builder setProductDetails(ProductDetails details) {
        this.details = details;
        return this;
      }

      public Builder setOfferToken(String offerToken) {
        this.offerToken = offerToken;
        return this;
      }

      /**
       * No checks; Play Billing requires the details, and an offer token for subscriptions.
       */
      public ProductDetailsParams build() {
        return new ProductDetailsParams(details, offerToken);
      }
    }
  }
}
