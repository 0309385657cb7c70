/*
 * Drives MainActivity under Robolectric from the outside. The constructor starts the activity and
 * finds the bridge's plugin thread. step and post feed in web-layer messages or host actions, and
 * settle runs both loopers until they are idle and gathers everything the app did into a list of
 * lines. RecordingWebView records evaluated scripts in one static list and page loads per WebView.
 * settle turns the scripts into answer lines and, through followPayment, replays the payment
 * screen's page loads and hands its result back. Every line passes through the out buffer, which
 * settle empties, so each step returns only what happened since the previous one.
 */
package com.brilabex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.view.ViewGroup;
import androidx.camera.lifecycle.ProcessCameraProvider;
import com.brilabex.app.payments.PaymentWebViewActivity;
import com.getcapacitor.Bridge;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadow.api.Shadow;

/**
 * Plays Android's and the web layer's part around MainActivity under Robolectric: starts it as
 * Android does, posts bridge messages through the real androidBridge interface, performs host
 * steps, and reports every answer and event that the bridge sends back, the toasts and the
 * activities that the app starts. SessionRunner and the tests drive it.
 */
public final class Host {
  /** Records every script that the app evaluates in a WebView; the bridge answers this way. */
  @Implements(WebView.class)
  public static class RecordingWebView extends ShadowWebView {
    /**
     * Static, so one list collects scripts from every WebView, the bridge's and the payment
     * screen's; settle holds its lock while draining it.
     */
    static final List<String> scripts = Collections.synchronizedList(new ArrayList<>());
    /**
     * URLs given to loadUrl on this WebView, oldest first; followPayment drains them to replay
     * each page start.
     */
    final List<String> loads = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
      loads.add(url);
      super.loadUrl(url);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      scripts.add(script);
      super.evaluateJavascript(script, callback);
    }
  }

  /**
   * Prefix of the script that carries an answer or event; settle strips it and the closing
   * parenthesis to leave the JSON.
   */
  private static final String ANSWER = "window.Capacitor.fromNative(";

  public final Application app = RuntimeEnvironment.getApplication();
  public final ActivityController<MainActivity> main;
  /** The files written to the device's MediaStore Downloads rows, in order. */
  public final List<ByteArrayOutputStream> downloads = new ArrayList<>();
  /**
   * Looper of the bridge's own handler thread, where plugin calls run; idle must pump it as well
   * as the main looper.
   */
  public final Looper pluginLooper;
  private final List<String> out = new ArrayList<>();
  /**
   * Open payment screen, or null; set by openPayment and cleared when followPayment sees the
   * screen finish.
   */
  private ActivityController<PaymentWebViewActivity> payment;
  /**
   * Kept so the screen's result can be handed back with the intent that started it.
   */
  private Intent paymentIntent;
  /**
   * Toasts already reported, so that settle reports only newer ones.
   */
  private int toasts;
  /**
   * Last callbackId used by call; ids count up from "1", and answer looks for the latest one.
   */
  private int callbacks;

  public Host() throws ReflectiveOperationException {
    // The list is static, so scripts left by an earlier Host would otherwise appear in this one's
    // first settle.
    RecordingWebView.scripts.clear();
    // Gives the device a camera, so PpgCamera's start can find one; the no-camera step turns it
    // off again.
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
    PackageInfo webViewProvider = new PackageInfo();
    webViewProvider.packageName = "com.google.android.webview";
    webViewProvider.versionName = "120.0.6099.230";
    ShadowWebView.setCurrentWebViewPackage(webViewProvider);
    // Every Downloads row the app inserts, numbered 1 to 20, gets a stream, so up to 20 saves land
    // in downloads in the order they are opened.
    for (int row = 1; row <= 20; row++) {
      shadowOf(app.getContentResolver()).registerOutputStreamSupplier(
          Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/" + row), this::newDownload);
    }
    main = Robolectric.buildActivity(MainActivity.class).setup();
    // The plugin thread is a private Bridge field and is read by reflection; without its looper,
    // queued plugin calls would never run.
    Field thread = Bridge.class.getDeclaredField("handlerThread");
    thread.setAccessible(true);
    pluginLooper = ((HandlerThread) thread.get(main.get().getBridge())).getLooper();
    // Runs startup work and throws its output away, so the first step starts clean.
    settle();
  }

  /**
   * Runs one session line: a bridge message as the web layer posts it, or a host step. Returns what
   * the app answered or did meanwhile.
   */
  public List<String> step(String line) throws Exception {
    String[] word = line.trim().split("\\s+", 2);
    String arg = word.length > 1 ? word[1] : "";
    switch (word[0]) {
      case "grant":
      case "deny":
        answerPermissions(word[0].equals("grant"));
        break;
      case "no-camera":
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false);
        break;
      case "frame":
        // The Y, U and V values that fill the frame's planes; fewer than three numbers throws.
        int[] yuv = Arrays.stream(arg.split("\\s+")).mapToInt(Integer::parseInt).toArray();
        out.add("frame shown: " + showFrame(yuv[0], yuv[1], yuv[2]));
        break;
      case "navigate":
        navigate(arg);
        break;
      case "redirect":
        // Starts the page without shouldOverrideUrlLoading, the way a server redirect reaches the
        // client.
        paymentWeb().getWebViewClient().onPageStarted(paymentWeb(), arg, null);
        break;
      case "back":
        // Back either moves back in history or closes the screen. Comparing the original URL
        // before and after tells which, and only a history move is reported and started as a page.
        String before = paymentWeb().getOriginalUrl();
        payment.get().getOnBackPressedDispatcher().onBackPressed();
        String after = paymentWeb().getOriginalUrl();
        if (!payment.get().isFinishing() && !after.equals(before)) {
          out.add("page: " + after);
          paymentWeb().getWebViewClient().onPageStarted(paymentWeb(), after, null);
        }
        break;
      case "download":
        // A URL and an optional MIME type; the listener gets an empty user agent, no content
        // disposition and length 0.
        String[] download = arg.split("\\s+");
        shadowOf(paymentWeb()).getDownloadListener()
            .onDownloadStart(download[0], "", null, download.length > 1 ? download[1] : null, 0);
        break;
      case "blob-save":
      case "blob-failed":
        Object bridge = shadowOf(paymentWeb()).getJavascriptInterface("BrilabexDownload");
        Method method = word[0].equals("blob-save")
            ? bridge.getClass().getMethod("save", String.class)
            : bridge.getClass().getMethod("failed");
        // Lets the method be invoked even when the interface's class is not public.
        method.setAccessible(true);
        method.invoke(bridge, word[0].equals("blob-save") ? new Object[] {arg} : new Object[0]);
        break;
      default:
        // Anything else must be a JSON bridge message; an unknown word throws instead of being
        // posted.
        if (!line.trim().startsWith("{")) throw new IllegalArgumentException("Unknown step: " + line);
        post(line.trim());
    }
    return settle();
  }

  /** Posts a bridge message through androidBridge as the web layer does, without waiting. */
  public void post(String message) throws ReflectiveOperationException {
    Object androidBridge = shadowOf(main.get().getBridge().getWebView()).getJavascriptInterface("androidBridge");
    // Runs nothing; tests post several messages before a single settle to see how the app handles
    // concurrent calls.
    androidBridge.getClass().getMethod("postMessage", String.class).invoke(androidBridge, message);
  }

  /** Posts one call as the web layer does and returns everything said meanwhile, answers parsed. */
  public List<JSONObject> call(String pluginId, String methodName, String options) throws Exception {
    // Options go through JSONObject, which also accepts the single-quoted, unquoted-key form that
    // the tests write.
    String message = new JSONObject().put("callbackId", String.valueOf(++callbacks)).put("pluginId", pluginId)
        .put("methodName", methodName).put("options", new JSONObject(options)).toString();
    List<JSONObject> answers = new ArrayList<>();
    for (String said : step(message)) {
      // Answers and events are the JSON lines; activity, toast and js lines are dropped.
      if (said.startsWith("{")) answers.add(new JSONObject(said));
    }
    return answers;
  }

  /** The data of the answer to the latest call, or its error when it failed. */
  public JSONObject answer(String pluginId, String methodName, String options) throws Exception {
    for (JSONObject answer : call(pluginId, methodName, options)) {
      // Listener events carry their addListener call's id, so matching the latest id picks out
      // this call's own answer.
      if (answer.getString("callbackId").equals(String.valueOf(callbacks))) {
        return answer.getBoolean("success") ? answer.optJSONObject("data") : answer.getJSONObject("error");
      }
    }
    // No answer yet, as for a call that is still waiting.
    return null;
  }

  /** Runs the plugin thread and the main thread until both are idle; returns what happened. */
  public List<String> settle() {
    idle();
    Intent started;
    // Each started activity is reported by its intent URI; the payment screen is also really
    // launched and idled, so its startup work runs.
    while ((started = shadowOf(app).getNextStartedActivity()) != null) {
      out.add("activity: " + started.toUri(0));
      if (started.getComponent() != null
          && started.getComponent().getClassName().equals(PaymentWebViewActivity.class.getName())) {
        openPayment(started);
        idle();
      }
    }
    synchronized (RecordingWebView.scripts) {
      for (String script : RecordingWebView.scripts) {
        // For example, window.Capacitor.fromNative({...}) becomes {...}; any other script is kept
        // whole after "js: ".
        out.add(script.startsWith(ANSWER) ? script.substring(ANSWER.length(), script.length() - 1) : "js: " + script);
      }
      RecordingWebView.scripts.clear();
    }
    // Only the latest toast's text is reported, even when several toasts were shown since the
    // previous settle.
    if (ShadowToast.shownToastCount() > toasts) {
      toasts = ShadowToast.shownToastCount();
      out.add("toast: " + ShadowToast.getTextOfLatestToast());
    }
    if (payment != null) followPayment();
    // Copies out before clearing it, because nested settles from followPayment reuse the same
    // buffer.
    List<String> said = new ArrayList<>(out);
    out.clear();
    return said;
  }

  private void idle() {
    // Plugin work posts to the main thread and back, so the loopers take turns until both are
    // idle; the 50-round cap keeps a task that keeps reposting from hanging the test.
    for (int round = 0; round < 50; round++) {
      shadowOf(pluginLooper).idle();
      ShadowLooper.idleMainLooper();
      if (shadowOf(pluginLooper).isIdle() && shadowOf(Looper.getMainLooper()).isIdle()) break;
    }
  }

  /** The camera shows one 1024 by 1024 frame whose planes each hold one value. */
  public boolean showFrame(int y, int u, int v) throws Exception {
    ProcessCameraProvider camera = ProcessCameraProvider.getInstance(app).get();
    // Row stride 1024 for every plane; pixel stride 1 for Y and 2 for chroma. The result is false
    // when nothing takes the frame, as after stop or pause.
    return camera.showFrame(new ByteBuffer[] {plane(y), plane(u), plane(v)},
        new int[] {1024, 1024, 1024}, new int[] {1, 2, 2});
  }

  private static ByteBuffer plane(int value) {
    byte[] bytes = new byte[1024 * 1024];
    // The cast keeps the low 8 bits, so 170 is stored as -86.
    Arrays.fill(bytes, (byte) value);
    return ByteBuffer.wrap(bytes);
  }

  private OutputStream newDownload() {
    ByteArrayOutputStream file = new ByteArrayOutputStream();
    downloads.add(file);
    return file;
  }

  private void answerPermissions(boolean grant) {
    MainActivity activity = main.get();
    // Answers the latest permission request; with none made, request is null and this throws.
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    int[] results = new int[request.requestedPermissions.length];
    Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    // Updates the app's permission state as well, so later permission checks agree with the result
    // the activity receives.
    if (grant) shadowOf(app).grantPermissions(request.requestedPermissions);
    else shadowOf(app).denyPermissions(request.requestedPermissions);
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
  }

  public WebView paymentWeb() {
    return (WebView) ((ViewGroup) payment.get().findViewById(android.R.id.content)).getChildAt(0);
  }

  private void openPayment(Intent intent) {
    // Pauses MainActivity as Android does when another screen comes on top; followPayment resumes
    // it.
    main.pause();
    paymentIntent = intent;
    payment = Robolectric.buildActivity(PaymentWebViewActivity.class, intent).setup();
  }

  /**
   * Each page that the payment WebView was told to load starts loading, as the page would; a closed
   * screen hands its result to MainActivity.
   */
  private void followPayment() {
    PaymentWebViewActivity activity = payment.get();
    if (!activity.isFinishing()) {
      WebView web = paymentWeb();
      RecordingWebView shadow = Shadow.extract(web);
      // A page start may finish the screen, for example on the finish URL, and then the remaining
      // loads are left.
      while (!shadow.loads.isEmpty() && !activity.isFinishing()) {
        String url = shadow.loads.remove(0);
        // Gives back and getOriginalUrl the page that the screen is on.
        shadow.pushEntryToHistory(url);
        out.add("page: " + url);
        web.getWebViewClient().onPageStarted(web, url, null);
      }
      if (!activity.isFinishing()) return;
    }
    ShadowActivity closed = shadowOf(activity);
    // Tears the screen down before its result reaches MainActivity, as a finished activity does.
    payment.pause().stop().destroy();
    payment = null;
    shadowOf(main.get()).receiveResult(paymentIntent, closed.getResultCode(), closed.getResultIntent());
    main.resume();
    // The result may answer the open call. The inner settle takes every line gathered so far and
    // addAll restores them, with the new ones after.
    out.addAll(settle());
  }

  private void navigate(String url) {
    WebView web = paymentWeb();
    Uri uri = Uri.parse(url);
    // A request that answers only getUrl; every other method returns null.
    WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] {WebResourceRequest.class},
        (proxy, m, args) -> m.getName().equals("getUrl") ? uri : null);
    // A URL the client does not take loads in place, which queues it for followPayment to report.
    if (!web.getWebViewClient().shouldOverrideUrlLoading(web, request)) web.loadUrl(url);
  }
}
