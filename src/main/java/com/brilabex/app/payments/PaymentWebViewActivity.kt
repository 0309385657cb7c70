package com.brilabex.app.payments

import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity

/**
 * In-app WebView for the Midtrans Snap page (QRIS / e-wallets). Plain fullscreen WebView —
 * no Chrome Custom Tab tint or URL bar.
 *
 * Finish, detected on navigation (shouldOverrideUrlLoading AND onPageStarted):
 *   - http(s) host that is NOT midtrans, path starting with finishPath  → close finished
 *   - backing out of the first page                                      → close not finished
 */
class PaymentWebViewActivity : AppCompatActivity() {

  private var web: WebView? = null
  private var finishPath: String = DEFAULT_FINISH_PATH

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    val startUrl = intent.getStringExtra(EXTRA_URL)
    // A missing, blank or non-https start URL closes at once and reports "not finished", so the
    // WebView never loads anything else first.
    if (startUrl.isNullOrBlank() || !URLUtil.isHttpsUrl(startUrl)) {
      close(finished = false)
      return
    }
    // Without the extra, finishPath falls back to DEFAULT_FINISH_PATH, and isFinish matches paths
    // by prefix against it.
    finishPath = intent.getStringExtra(EXTRA_FINISH_PATH) ?: DEFAULT_FINISH_PATH

    val webView = WebView(this).apply {
      layoutParams = ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT,
      )
      settings.javaScriptEnabled = true
      settings.domStorageEnabled = true
      settings.loadWithOverviewMode = true
      settings.useWideViewPort = true
      webViewClient = SnapClient()
      // Bridge a Snap QR "Save"'s blob: download back to a data: URL we can write to Downloads.
      addJavascriptInterface(BlobBridge(), BRIDGE_NAME)
      setDownloadListener { url, _, contentDisposition, mimeType, _ ->
        download(url, contentDisposition, mimeType)
      }
    }
    web = webView
    setContentView(webView)

    onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
      override fun handleOnBackPressed() {
        val w = web ?: run { close(finished = false); return }
        if (w.canGoBack()) w.goBack() else close(finished = false)
      }
    })

    // On recreation the saved WebView history is restored instead of reloading the start URL, so
    // back navigation still works.
    if (savedInstanceState == null) {
      webView.loadUrl(startUrl)
    } else {
      webView.restoreState(savedInstanceState)
    }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    // The WebView state is written into the same bundle that onCreate restores from.
    web?.saveState(outState)
  }

  override fun onDestroy() {
    // The WebView is stopped and destroyed before super.onDestroy().
    web?.apply { stopLoading(); destroy() }
    super.onDestroy()
  }

  private fun isFinish(uri: Uri): Boolean {
    val scheme = uri.scheme ?: return false
    // Non-http schemes never count as finish, so intent: and app schemes fall through to the
    // hand-off in route.
    if (scheme != "https" && scheme != "http") return false

    val host = uri.host ?: return false
    // The Snap pages themselves are never the finish state.
    if (host.contains("midtrans")) return false

    val path = uri.path ?: ""
    return path.startsWith(finishPath)
  }

  /**
   * Returning true stops the WebView from loading the URL itself, and false lets it load in place.
   */
  private fun route(uri: Uri): Boolean {
    // The finish check runs before the wallet check, so a finish URL on a wallet host closes the
    // screen instead of leaving the app.
    if (isFinish(uri)) {
      close(finished = true)
      return true
    }
    when (uri.scheme) {
      "http", "https" -> {
        // Only wallet universal-link hosts get handed to their app; everything else stays
        // in the WebView.
        return if (isWalletAppLink(uri)) {
          openExternal(Intent(Intent.ACTION_VIEW, uri))
          true
        } else {
          false
        }
      }
      "intent" -> {
        openIntentUri(uri.toString())
        return true
      }
      else -> {
        // Custom app scheme (e.g. shopeeid://): hand off to the right app.
        openExternal(Intent(Intent.ACTION_VIEW, uri))
        return true
      }
    }
  }

  /** Universal-link hosts that should open their wallet app instead of loading in-WebView. */
  private fun isWalletAppLink(uri: Uri): Boolean {
    val host = (uri.host ?: return false).lowercase()
    // The suffix check includes the dot, so "app.gojek.link" matches but "xgojek.link" does not.
    if (WALLET_APP_HOSTS.any { host == it || host.endsWith(".$it") }) return true
    // On Shopee hosts only the /universal-link path is treated as an app link.
    return host.endsWith("shopee.co.id") && (uri.path ?: "").startsWith("/universal-link")
  }

  /** Open an `intent:` URI, or fall back to its browser URL or the store page. */
  private fun openIntentUri(raw: String) {
    val parsed = try {
      Intent.parseUri(raw, Intent.URI_INTENT_SCHEME)
    } catch (error: Exception) {
      null
    } ?: return
    // With BROWSABLE, only activities that accept links from a browser can be resolved.
    parsed.addCategory(Intent.CATEGORY_BROWSABLE)
    // Drop any explicit component/selector so the intent resolves like a normal link.
    parsed.component = null
    parsed.selector = null
    try {
      startActivity(parsed)
    } catch (error: ActivityNotFoundException) {
      val fallback = parsed.getStringExtra("browser_fallback_url")
      // The fallback loads only if it is an http(s) URL, and it stays inside this WebView.
      if (fallback != null && URLUtil.isNetworkUrl(fallback)) {
        web?.loadUrl(fallback)
      } else {
        // Without a fallback, the store page for the intent's package opens. With no package
        // either, only a toast is shown.
        parsed.getPackage()?.let { openExternal(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$it"))) }
          ?: toast(MESSAGE_NO_APP)
      }
    }
  }

  private fun openExternal(intent: Intent) {
    intent.addCategory(Intent.CATEGORY_BROWSABLE)
    try {
      startActivity(intent)
    } catch (error: ActivityNotFoundException) {
      toast(MESSAGE_NO_APP)
    }
  }

  /** Save a download started by the page (e.g. a Snap QR) to the Downloads folder. */
  private fun download(url: String, contentDisposition: String?, mimeType: String?) {
    // Network URLs go through DownloadManager. The "saved" toast shows when the download is
    // queued, not when it completes.
    if (URLUtil.isNetworkUrl(url)) {
      val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
      val request = DownloadManager.Request(Uri.parse(url))
        .setMimeType(mimeType)
        .setTitle(fileName)
        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
      (getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
      toast(MESSAGE_SAVED)
      return
    }
    when {
      // A base64 data URL is decoded and written directly.
      url.startsWith("data:") -> saveDataUrl(url, mimeType)
      // A blob: URL can't be fetched natively — ask the page to read it as a base64 data URL
      // and post it back over the JS bridge.
      url.startsWith("blob:") -> web?.evaluateJavascript(blobSnippet(url), null)
      else -> toast(MESSAGE_SCREENSHOT)
    }
  }

  /** Decode a `data:image/...;base64,...` URL and write it to the public Downloads folder. */
  private fun saveDataUrl(url: String, mimeType: String?) {
    // MediaStore.Downloads and RELATIVE_PATH need Android Q or later, so older devices get the
    // screenshot hint.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) { toast(MESSAGE_SCREENSHOT); return }
    val comma = url.indexOf(',')
    // A missing comma, or one at index 0, means there is no header to read.
    val header = if (comma > 0) url.substring(0, comma) else return toast(MESSAGE_SCREENSHOT)
    if (!header.contains(";base64")) return toast(MESSAGE_SCREENSHOT)
    // For example, "data:image/png;base64,..." gives substring(5, first ';') = "image/png".
    val mime = mimeType ?: url.substring(5, url.indexOf(';')).ifBlank { "image/png" }
    val ext = when {
      mime.contains("png") -> "png"
      mime.contains("jpeg") -> "jpg"
      else -> "bin"
    }
    val values = ContentValues().apply {
      // The timestamp in the name keeps repeated saves from colliding.
      put(MediaStore.MediaColumns.DISPLAY_NAME, "brilabex-pembayaran-${System.currentTimeMillis()}.$ext")
      put(MediaStore.MediaColumns.MIME_TYPE, mime)
      put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
    }
    try {
      // Invalid base64 throws here and ends in the screenshot hint, as does a failed insert.
      val bytes = Base64.decode(url.substring(comma + 1), Base64.DEFAULT)
      val target = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
        ?: throw IllegalStateException("no target")
      contentResolver.openOutputStream(target)?.use { it.write(bytes) }
      toast(MESSAGE_SAVED)
    } catch (error: Exception) {
      toast(MESSAGE_SCREENSHOT)
    }
  }

  /** JS that reads a blob: URL via XHR and posts it back as a base64 data URL over the bridge. */
  private fun blobSnippet(blobUrl: String): String {
    // Backslashes and single quotes are removed so the URL cannot close the quoted JS string it is
    // placed in.
    val escaped = blobUrl.replace("\\", "").replace("'", "")
    return "(function(){var x=new XMLHttpRequest();x.open('GET','$escaped',true);" +
      "x.responseType='blob';x.onload=function(){if(this.status==200){var r=new FileReader();" +
      "r.readAsDataURL(this.response);r.onloadend=function(){$BRIDGE_NAME.save(r.result);};}" +
      "else{$BRIDGE_NAME.failed();}};x.onerror=function(){$BRIDGE_NAME.failed();};x.send();})();"
  }

  private inner class BlobBridge {
    @JavascriptInterface
    fun save(dataUrl: String?) {
      // JavaScript interface calls arrive off the main thread, so the toast and save are posted to
      // the UI thread.
      runOnUiThread {
        // The cap is 20,000,000 characters. At 4 base64 characters per 3 bytes, that is about 15
        // MB decoded.
        if (dataUrl != null && dataUrl.startsWith("data:") && dataUrl.length <= MAX_DATA_URL) {
          saveDataUrl(dataUrl, null)
        } else {
          toast(MESSAGE_SCREENSHOT)
        }
      }
    }

    @JavascriptInterface
    fun failed() { runOnUiThread { toast(MESSAGE_SCREENSHOT) } }
  }

  private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()

  private fun close(finished: Boolean) {
    // The result code is always RESULT_OK, and the outcome travels only in EXTRA_FINISHED.
    setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_FINISHED, finished))
    finish()
  }

  private inner class SnapClient : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
      route(request.url)

    // Also catches the finish URL when it is reached through redirects.
    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
      val uri = Uri.parse(url)
      if (isFinish(uri)) {
        // Loading stops so the finish page is not shown. This also catches redirects that never
        // reach shouldOverrideUrlLoading.
        view.stopLoading()
        close(finished = true)
      }
    }
  }

  companion object {
    const val EXTRA_URL = "url"
    const val EXTRA_FINISH_PATH = "finishPath"
    const val EXTRA_FINISHED = "finished"

    private const val DEFAULT_FINISH_PATH = "/billing/finish"
    private const val BRIDGE_NAME = "BrilabexDownload"
    private const val MAX_DATA_URL = 20_000_000
    private const val MESSAGE_SAVED = "Disimpan ke folder Unduhan."
    private const val MESSAGE_SCREENSHOT = "Simpan kode ini dengan tangkapan layar."
    private const val MESSAGE_NO_APP = "Aplikasi pembayaran tidak ditemukan di perangkat ini."

    // Universal-link hosts that must open their wallet app (GoPay, Airpay, DANA), not load in-WebView.
    private val WALLET_APP_HOSTS = listOf("gojek.link", "gopay.co.id", "wsa.wallet.airpay.co.id", "link.dana.id")
  }
}
