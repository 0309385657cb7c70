// Part of the Play Billing stand-in (see BillingClient): a product read from the catalog file.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProductDetails {
  private final String productId;
  private final String title;
  private final List<SubscriptionOfferDetails> offers = new ArrayList<>();

  ProductDetails(JSONObject json) throws JSONException {
    productId = json.getString("productId");
    title = json.getString("title");
    JSONArray offerArray = json.getJSONArray("offers");
    for (int i = 0; i < offerArray.length(); i++) {
      offers.add(new SubscriptionOfferDetails(offerArray.getJSONObject(i)));
    }
  }

  public String getProductId() {
    return productId;
  }

  public String getTitle() {
    return title;
  }

  /**
   * Lists offers for any product and is never null; Play Billing returns null here for products
   * that are not subscriptions.
   */
  public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
    return offers;
  }

  /**
   * Not in Play Billing: launchBillingFlow uses it to find the offer that a token names, with null
   * for an unknown token.
   */
  SubscriptionOfferDetails offer(String offerToken) {
    for (SubscriptionOfferDetails offer : offers) {
      if (offer.offerToken.equals(offerToken)) return offer;
    }
    return null;
  }

  public static final class SubscriptionOfferDetails {
    private final String basePlanId;
    private final String offerId;
    private final String offerToken;
    private final PricingPhases pricingPhases;

    SubscriptionOfferDetails(JSONObject json) throws JSONException {
      basePlanId = json.getString("basePlanId");
      offerId = json.optString("offerId", null);
      offerToken = json.getString("offerToken");
      pricingPhases = new PricingPhases(json.getJSONArray("pricingPhases"));
    }

    public String getBasePlanId() {
      return basePlanId;
    }

    public String getOfferId() {
      return offerId;
    }

    public String getOfferToken() {
      return offerToken;
    }

    public PricingPhases getPricingPhases() {
      return pricingPhases;
    }
  }

  public static final class PricingPhases {
    private final List<PricingPhase> phases = new ArrayList<>();

    PricingPhases(JSONArray json) throws JSONException {
      for (int i = 0; i < json.length(); i++) {
        phases.add(new PricingPhase(json.getJSONObject(i)));
      }
    }

    public List<PricingPhase> getPricingPhaseList() {
      return phases;
    }
  }

  public static final class PricingPhase {
    private final String formattedPrice;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;
    private final String billingPeriod;

    PricingPhase(JSONObject json) throws JSONException {
      formattedPrice = json.getString("formattedPrice");
      priceAmountMicros = json.getLong("priceAmountMicros");
      priceCurrencyCode = json.getString("priceCurrencyCode");
      billingPeriod = json.getString("billingPeriod");
    }

    public String getFormattedPrice() {
      return formattedPrice;
    }

    public long getPriceAmountMicros() {
      return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
      return priceCurrencyCode;
    }

    public String getBillingPeriod() {
      return billingPeriod;
    }
  }
}
