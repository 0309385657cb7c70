// Part of the Play Billing stand-in (see BillingClient).
package com.android.billingclient.api;

public interface UserChoiceBillingListener {
  void userSelectedAlternativeBilling(UserChoiceDetails details);
}
