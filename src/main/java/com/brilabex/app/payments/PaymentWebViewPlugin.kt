/*
 * Starts PaymentWebViewActivity from a Capacitor call and resolves that call with whether the page
 * reached its finish path. open checks the URL and launches the activity for a result, and
 * Capacitor then routes that result to onClosed by its name.
 */
package com.brilabex.app.payments

import android.content.Intent
import androidx.activity.result.ActivityResult
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "BrilabexPaymentWebView")
class PaymentWebViewPlugin : Plugin() {
  @PluginMethod
  fun open(call: PluginCall) {
    val url = call.getString("url")
    if (url.isNullOrBlank() || !url.startsWith("https://")) {
      call.reject("INVALID_URL")
      return
    }
    val intent = Intent(context, PaymentWebViewActivity::class.java)
      .putExtra(PaymentWebViewActivity.EXTRA_URL, url)
      .putExtra(PaymentWebViewActivity.EXTRA_FINISH_PATH, call.getString("finishPath") ?: "/billing/finish")
    // The string must match the onClosed method name.
    startActivityForResult(call, intent, "onClosed")
  }

  @ActivityCallback
  private fun onClosed(call: PluginCall?, result: ActivityResult) {
    val saved = call ?: return
    // A missing result intent or extra counts as not finished.
    val finished = result.data?.getBooleanExtra(PaymentWebViewActivity.EXTRA_FINISHED, false) ?: false
    saved.resolve(JSObject().put("finished", finished))
  }
}
