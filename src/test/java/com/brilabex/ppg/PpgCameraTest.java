/*
 * Tests the PpgCamera plugin through Host: permission checks and requests, start's checks for
 * permission and a camera, the torch and keep-screen-on flag while it runs, the cancelling of a
 * start by a newer start or a pause, and the colour events computed from YUV frames fed through
 * the camera provider.
 */
package com.brilabex.ppg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.provider.Settings;
import android.view.WindowManager;
import androidx.camera.lifecycle.ProcessCameraProvider;
import com.brilabex.app.Host;
import java.nio.ByteBuffer;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PpgCameraTest {
  private static final String PLUGIN = "PpgCamera";
  private static final String START = "{callbackId:'%s',pluginId:'PpgCamera',methodName:'start',options:{}}";
  private Host host;
  private ProcessCameraProvider camera;

  @Before
  public void start() throws Exception {
    host = new Host();
    camera = ProcessCameraProvider.getInstance(host.app).get();
  }

  private JSONObject call(String method) throws Exception {
    return host.answer(PLUGIN, method, "{}");
  }

  private boolean screenKeptOn() {
    // Reads back the keep-screen-on flag from the activity window's attributes.
    return (host.main.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
  }

  private List<JSONObject> frame(ByteBuffer[] planes, int rowStride, int chromaPixelStride) throws Exception {
    camera.showFrame(planes, new int[] {rowStride, rowStride, rowStride}, new int[] {1, chromaPixelStride, chromaPixelStride});
    List<JSONObject> events = new java.util.ArrayList<>();
    // Every line is taken as an answer or event and its data kept, so this suits only steps that
    // produce no activity or toast lines.
    for (String said : host.settle()) events.add(new JSONObject(said).getJSONObject("data"));
    return events;
  }

  private void startListening() throws Exception {
    shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
    host.call(PLUGIN, "addListener", "{eventName:'frame'}");
    // The permission is granted directly and the frame listener added before start, so later
    // frames produce events.
    host.call(PLUGIN, "start", "{}");
  }

  @Test
  public void permissionsAreAskedOnlyWhenNotGranted() throws Exception {
    // A permission never asked for reads as prompt.
    assertEquals("{\"camera\":\"prompt\"}", call("checkPermissions").toString());
    host.post("{callbackId:'ask',pluginId:'PpgCamera',methodName:'requestPermissions',options:{}}");
    // The request shows up as the started permission activity, and the answer waits until grant.
    assertTrue(host.settle().get(0).contains("REQUEST_PERMISSIONS"));
    assertEquals("{\"camera\":\"granted\"}", new JSONObject(host.step("grant").get(0)).get("data").toString());
    // Once granted, a new request is answered at once with a single answer and no new prompt.
    List<JSONObject> answers = host.call(PLUGIN, "requestPermissions", "{}");
    assertEquals(1, answers.size());
    assertEquals("{\"camera\":\"granted\"}", answers.get(0).get("data").toString());
  }

  @Test
  public void startNeedsThePermissionAndACameraThenLightsTheTorchAndKeepsTheScreenOn() throws Exception {
    host.call(PLUGIN, "requestPermissions", "{}");
    assertEquals("{\"camera\":\"denied\"}", new JSONObject(host.step("deny").get(0)).get("data").toString());
    assertEquals("PERMISSION_DENIED", call("start").getString("code"));
    shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
    // With the permission but no camera feature, start fails with NO_CAMERA.
    host.step("no-camera");
    assertEquals("NO_CAMERA", call("start").getString("code"));
    shadowOf(host.app.getPackageManager()).setSystemFeature("android.hardware.camera.any", true);
    // A single answer, the success, and then the camera is bound with its torch on.
    assertEquals(1, host.call(PLUGIN, "start", "{}").size());
    assertTrue(camera.boundCamera().getCameraControl().isTorchOn());
    assertTrue(screenKeptOn());
  }

  @Test
  public void aStartSupersededByAnotherStartOrAPauseIsCancelled() throws Exception {
    shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
    host.post(String.format(START, "first"));
    host.post(String.format(START, "second"));
    List<String> said = host.settle();
    // The second start supersedes the first, which is answered CANCELLED before the second
    // succeeds.
    assertTrue(said.get(0), said.get(0).contains("\"callbackId\":\"first\"") && said.get(0).contains("\"code\":\"CANCELLED\""));
    assertTrue(said.get(1), said.get(1).contains("\"callbackId\":\"second\",\"pluginId\":\"PpgCamera\",\"methodName\":\"start\",\"success\":true"));
    host.post(String.format(START, "third"));
    // Only the plugin thread runs, so the third start is under way but unfinished when the
    // activity pauses. The pause cancels it, unbinds the camera and clears the screen flag.
    shadowOf(host.pluginLooper).idle();
    host.main.pause();
    assertTrue(host.settle().toString().contains("\"code\":\"CANCELLED\""));
    assertEquals(null, camera.boundCamera());
    assertFalse(screenKeptOn());
  }

  @Test
  public void framesGiveTheMeanColourOfTheCentreUntilStop() throws Exception {
    startListening();
    List<String> said = host.step("frame 120 128 170");
    // The first line is the frame-shown line that step adds, so the event is the second line.
    JSONObject event = new JSONObject(said.get(1)).getJSONObject("data");
    // Y 120, U 128, V 170: r = 120 + 1.402 × 42 = 178.884, g = 120 − 0.344 × 0 − 0.714 × 42 =
    // 90.012, b = 120 + 1.772 × 0 = 120.
    assertEquals(178.884, event.getDouble("r"), 1e-9);
    assertEquals(90.012, event.getDouble("g"), 1e-9);
    assertEquals(120, event.getDouble("b"), 1e-9);
    assertTrue(event.has("tMs"));
    assertTrue(host.call(PLUGIN, "stop", "{}").get(0).getBoolean("success"));
    assertFalse(screenKeptOn());
    // After stop, nothing takes frames, so showFrame returns false.
    assertFalse(host.showFrame(120, 128, 170));
  }

  @Test
  public void pausingTheActivityReleasesTheCamera() throws Exception {
    shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
    host.call(PLUGIN, "start", "{}");
    host.main.pause();
    // Pausing unbinds the camera just as stop does.
    assertFalse(host.showFrame(120, 128, 170));
    assertFalse(screenKeptOn());
  }

  @Test
  public void theCentreIsReadThroughRowAndPixelStridesAndClamped() throws Exception {
    startListening();
    // 320x240 with rows padded to 400 bytes; chroma interleaved (pixel stride 2). Only the central
    // half holds the colour, so the border must not count.
    int row = 400;
    byte[] y = new byte[row * 240];
    byte[] u = new byte[row * 120];
    byte[] v = new byte[row * 120];
    for (int py = 60; py < 180; py++) {
      for (int px = 80; px < 240; px++) {
        y[py * row + px] = (byte) 100;
        // Chroma is half resolution in both directions and interleaved, so pixel (px, py) reads
        // chroma at row py/2 and byte (px/2)*2.
        u[(py / 2) * row + (px / 2) * 2] = (byte) 0;
        v[(py / 2) * row + (px / 2) * 2] = (byte) 255;
      }
    }
    JSONObject colour = frame(new ByteBuffer[] {ByteBuffer.wrap(y), ByteBuffer.wrap(u), ByteBuffer.wrap(v)}, row, 2).get(0);
    // Y 100, U 0, V 255: r = 100 + 1.402 × 127 ≈ 278 is clamped to 255, b = 100 − 1.772 × 128 ≈
    // −127 is clamped to 0, and g = 100 + 44.032 − 90.678 = 53.354 stays in range.
    assertEquals(255, colour.getDouble("r"), 1e-9);
    assertEquals(100 + 0.344 * 128 - 0.714 * 127, colour.getDouble("g"), 1e-9);
    assertEquals(0, colour.getDouble("b"), 1e-9);
    // A frame with only the Y plane gives no event.
    assertTrue(frame(new ByteBuffer[] {ByteBuffer.wrap(y)}, row, 2).isEmpty());
  }

  @Test
  public void openSettingsShowsTheAppDetails() throws Exception {
    List<String> said = host.step("{callbackId:'s',pluginId:'PpgCamera',methodName:'openSettings',options:{}}");
    // substring(10) drops the "activity: " prefix so the started intent can be parsed; the call's
    // answer follows as the second line.
    Intent settings = Intent.parseUri(said.get(0).substring(10), 0);
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    assertEquals("package:com.brilabex.app", settings.getData().toString());
    assertTrue(said.get(1).contains("\"success\":true"));
  }
}
