/*
 * Drives the payment screen through Host: open posts the BrilabexPaymentWebView open call, and the
 * navigate, redirect, back, download and blob steps play the page's part. The tests check URL
 * validation on open, which URLs close the screen and with what finished value, which links leave
 * for other apps, the fallbacks when no app is installed, and how downloads are saved or replaced
 * by a screenshot toast.
 */
package com.brilabex.app.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import com.brilabex.app.Host;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
  private static final String START = "https://app.midtrans.com/snap/v4/redirection/abc";
  private static final String SAVED = "toast: Disimpan ke folder Unduhan.";
  private static final String SCREENSHOT = "toast: Simpan kode ini dengan tangkapan layar.";
  /**
   * Part of the open call's answer when the screen closed on its finish URL.
   */
  private static final String FINISHED = "\"data\":{\"finished\":true}";
  private Host host;

  @Before
  public void start() throws Exception {
    host = new Host();
  }

  private String open(String options) throws Exception {
    // Joins the step's lines with newlines, so tests can search or compare all the output as one
    // string.
    return String.join("\n", host.step(
        "{callbackId:'open',pluginId:'BrilabexPaymentWebView',methodName:'open',options:" + options + "}"));
  }

  private String step(String line) throws Exception {
    return String.join("\n", host.step(line));
  }

  @Test
  public void openRejectsABadUrlAndOtherwiseShowsThePage() throws Exception {
    // A missing URL and a plain http URL are both refused before any screen starts.
    assertTrue(open("{}").contains("\"message\":\"INVALID_URL\""));
    assertTrue(open("{url:'http://pay.example/x'}").contains("\"message\":\"INVALID_URL\""));
    String opened = open("{url:'" + START + "'}");
    assertTrue(opened, opened.contains("component=com.brilabex.app/.payments.PaymentWebViewActivity"));
    // The default finish path travels as a string extra, URL-encoded in the intent URI.
    assertTrue(opened, opened.contains("S.finishPath=%2Fbilling%2Ffinish"));
    // The page line comes last, after the activity line, because followPayment replays the first
    // load.
    assertTrue(opened, opened.endsWith("page: " + START));
  }

  @Test
  public void theFinishUrlOrBackOnTheFirstPageClosesTheScreen() throws Exception {
    open("{url:'" + START + "'}");
    assertEquals("page: https://shop.example/qris", step("navigate https://shop.example/qris"));
    // The first back returns through history to START; the second has no history left and closes
    // the screen unfinished.
    assertEquals("page: " + START, step("back"));
    assertTrue(step("back").contains("\"data\":{\"finished\":false}"));
    open("{url:'" + START + "'}");
    assertTrue(step("navigate https://brilabex.com/billing/finish?order=1").contains(FINISHED));
    open("{url:'" + START + "'}");
    // A redirect reaches only onPageStarted, and a path below the finish path also closes the
    // screen.
    assertTrue(step("redirect https://brilabex.com/billing/finish/ok").contains(FINISHED));
  }

  @Test
  public void finishNeedsANonMidtransHostAndTheGivenPath() throws Exception {
    open("{url:'" + START + "',finishPath:'/done'}");
    // With finishPath /done, that path on START's payment domain stays a page and the default path
    // no longer matches; on another host, /done closes the screen even over http and with a query.
    assertEquals("page: https://api.midtrans.com/done", step("navigate https://api.midtrans.com/done"));
    assertEquals("page: https://brilabex.com/billing/finish", step("navigate https://brilabex.com/billing/finish"));
    assertTrue(step("navigate http://brilabex.com/done?x=1").contains(FINISHED));
  }

  @Test
  public void walletLinksAndAppSchemesGoToTheirAppsOtherPagesLoadInPlace() throws Exception {
    open("{url:'" + START + "'}");
    for (String link : new String[] {"https://gojek.link/gopay/pay", "https://app.gopay.co.id/x",
        "https://link.dana.id/pay", "https://wsa.wallet.airpay.co.id/p", "https://shopee.co.id/universal-link/pay",
        "shopeeid://pay?x=1"}) {
      // substring(10) drops "activity: " (10 characters), leaving the started intent's URI, whose
      // data must be the link itself.
      assertEquals(link, Intent.parseUri(step("navigate " + link).substring(10), 0).getData().toString());
    }
    // A look-alike host and a non-universal path on a wallet domain load as pages instead.
    for (String page : new String[] {"https://xgojek.link/pay", "https://shopee.co.id/cart"}) {
      assertEquals("page: " + page, step("navigate " + page));
    }
    // An intent: URL becomes a real intent, with data built from its scheme and its package set.
    Intent started = Intent.parseUri(step("navigate intent://pay#Intent;scheme=dana;package=id.dana;end").substring(10), 0);
    assertEquals("dana://pay id.dana", started.getData() + " " + started.getPackage());
  }

  @Test
  public void anIntentWithoutItsAppFallsBackToItsUrlThenTheStoreThenAToast() throws Exception {
    // With activity checks on, an intent that nothing resolves cannot start, so the screen must
    // fall back; only a store activity for market: links is installed.
    shadowOf(host.app).checkActivities(true);
    ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Store");
    IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
    market.addDataScheme("market");
    market.addCategory(Intent.CATEGORY_BROWSABLE);
    market.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(store);
    shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(store, market);
    open("{url:'" + START + "'}");
    // An https browser_fallback_url loads in place.
    assertEquals("page: https://pay.example/web", step("navigate intent://pay#Intent;scheme=dana;package=id.dana;"
        + "S.browser_fallback_url=https%3A%2F%2Fpay.example%2Fweb;end"));
    // An ftp fallback is not used, so the package is looked up in the store instead.
    assertEquals("activity: market://details?id=id.dana#Intent;category=android.intent.category.BROWSABLE;end",
        step("navigate intent://pay#Intent;scheme=dana;package=id.dana;S.browser_fallback_url=ftp%3A%2F%2Fx;end"));
    // With no package and no fallback, only a toast is left.
    assertEquals("toast: Aplikasi pembayaran tidak ditemukan di perangkat ini.",
        step("navigate intent://pay#Intent;scheme=dana;end"));
  }

  @Test
  public void downloadsAreSavedToDownloadsOrAskForAScreenshot() throws Exception {
    open("{url:'" + START + "'}");
    // An https download goes to DownloadManager, named after the URL's last path segment.
    assertEquals(SAVED, step("download https://pay.example/qr.png image/png"));
    DownloadManager.Request queued = shadowOf((DownloadManager) host.app.getSystemService("download")).getRequest(0);
    assertEquals("https://pay.example/qr.png", shadowOf(queued).getUri().toString());
    assertTrue(shadowOf(queued).getDestination().toString().endsWith("/Download/qr.png"));

    // A data URL is decoded and written through a Downloads row: 12 base64 characters with one
    // padding character make 8 bytes.
    assertEquals(SAVED, step("download data:image/png;base64,iVBORw0KGgo="));
    assertEquals(8, host.downloads.get(0).size());
    ShadowContentResolver.InsertStatement row = shadowOf(host.app.getContentResolver()).getInsertStatements().get(0);
    assertEquals("image/png", row.getContentValues().getAsString("mime_type"));
    assertTrue(row.getContentValues().getAsString("_display_name").matches("brilabex-pembayaran-\\d+\\.png"));
    assertEquals("Download", row.getContentValues().getAsString("relative_path"));

    // A blob URL is fetched by script put into the page, and the quote is stripped from the URL
    // before it goes into that script.
    assertTrue(step("download blob:https://app.midtrans.com/1'2").contains("x.open('GET','blob:https://app.midtrans.com/12'"));
    // The page returns the blob as a data URL; 4 base64 characters make 3 bytes, in the second
    // stream.
    assertEquals(SAVED, step("blob-save data:image/jpeg;base64,/9j/"));
    assertEquals(3, host.downloads.get(1).size());
    assertEquals(SCREENSHOT, step("blob-failed"));
    assertEquals(SCREENSHOT, step("download about:blank"));
  }

  @Test
  public void aDataUrlIsSavedOnlyWhenItIsBase64WithAHeaderAndNotTooLong() throws Exception {
    open("{url:'" + START + "'}");
    // No base64 marker, no comma after it, 20,000,000 characters, or not a data URL at all: each
    // one asks for a screenshot.
    for (String bad : new String[] {"download data:image/png,abc", "download data:image/png;base64",
        "blob-save data:image/png;base64," + "A".repeat(20_000_000), "blob-save https://pay.example/x"}) {
      assertEquals(SCREENSHOT, step(bad));
    }
    // No stream was ever opened, so nothing was written.
    assertEquals(0, host.downloads.size());
  }
}
