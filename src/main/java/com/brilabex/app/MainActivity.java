/*
 * Runs the Capacitor bridge activity after registering the billing and payment web-view plugins,
 * which must happen before super.onCreate builds the bridge.
 */
package com.brilabex.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.brilabex.app.billing.BrilabexBillingPlugin;
import com.brilabex.app.payments.PaymentWebViewPlugin;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(BrilabexBillingPlugin.class);
    registerPlugin(PaymentWebViewPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
