/*
 * Streams the average colour of the central region of the back camera's frames to JavaScript.
 * start binds a small YUV analysis use case with the torch on and the screen kept awake, and
 * onFrame converts each frame's mean to RGB and emits a frame event. startGeneration is shared by
 * start, stop and the lifecycle hooks, and shutdown bumps it, so a start whose provider arrives
 * later backs out. shutdownCamera releases provider and executor together.
 */
package com.brilabex.ppg;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Size;
import android.view.WindowManager;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.common.util.concurrent.ListenableFuture;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(
    name = "PpgCamera",
    permissions = @Permission(alias = "camera", strings = { Manifest.permission.CAMERA })
)
public class PpgCameraPlugin extends Plugin {

  private ProcessCameraProvider provider;
  private ExecutorService executor;
  private long startedAt;
  private int startGeneration;

  @PluginMethod
  public void start(PluginCall call) {
    if (getPermissionState("camera") != PermissionState.GRANTED) {
      call.reject("Camera permission denied", "PERMISSION_DENIED");
      return;
    }

    if (!getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
      call.reject("No camera", "NO_CAMERA");
      return;
    }

    // Claim a generation; the provider arrives later on the main thread, and any stop, pause or
    // newer start in between changes startGeneration.
    final int generation = ++startGeneration;
    final ListenableFuture<ProcessCameraProvider> providerFuture =
      ProcessCameraProvider.getInstance(getContext());

    providerFuture.addListener(() -> {
      if (generation != startGeneration) {
        call.reject("Camera start cancelled", "CANCELLED");
        return;
      }

      try {
        // Release any camera and executor left over from an earlier start before binding again.
        shutdownCamera();
        if (generation != startGeneration) {
          return;
        }

        provider = providerFuture.get();
        provider.unbindAll();
        // A fresh executor for each start, since shutdownCamera shuts the old one down.
        executor = Executors.newSingleThreadExecutor();

        // Resolution
        ResolutionSelector selector = new ResolutionSelector.Builder()
          .setResolutionStrategy(new ResolutionStrategy(
            new Size(320, 240),
            ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER
          ))
          .build();

        // KEEP_ONLY_LATEST drops frames that arrive while onFrame is busy; YUV_420_888 supplies
        // the three planes onFrame reads.
        ImageAnalysis analysis = new ImageAnalysis.Builder()
          .setResolutionSelector(selector)
          .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
          .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
          .build();

        startedAt = SystemClock.elapsedRealtime();
        analysis.setAnalyzer(executor, this::onFrame);

        Camera camera = provider.bindToLifecycle(
          getActivity(), CameraSelector.DEFAULT_BACK_CAMERA, analysis
        );

        // If the generation moved on during binding, release the camera just bound rather than
        // leave it running.
        if (generation != startGeneration) {
          shutdownCamera();
          call.reject("Camera start cancelled", "CANCELLED");
          return;
        }

        // Torch & keep awake
        camera.getCameraControl().enableTorch(true);
        getActivity().getWindow().addFlags(
          WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );

        call.resolve();

      } catch (Exception e) {
        shutdownCamera();
        clearKeepScreenOn();
        call.reject("Camera could not start", "CAMERA_FAILED");
      }
    }, ContextCompat.getMainExecutor(getContext()));
  }

  @PluginMethod
  public void openSettings(PluginCall call) {
    try {
      // Opens this app's system details screen, where a denied camera permission can be granted.
      Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      intent.setData(Uri.fromParts("package", getContext().getPackageName(), null));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(intent);
      call.resolve();
    } catch (Exception e) {
      call.reject("Settings unavailable", e);
    }
  }

  @PluginMethod
  public void stop(PluginCall call) {
    // CameraX unbinding must run on the main thread, so teardown is posted there.
    getBridge().executeOnMainThread(() -> {
      shutdown();
      call.resolve();
    });
  }

  // Pausing or destroying the host releases the camera and cancels any start still waiting for the
  // provider.
  @Override
  protected void handleOnPause() {
    shutdown();
  }

  @Override
  protected void handleOnDestroy() {
    shutdown();
  }

  @Override
  @PluginMethod
  public void requestPermissions(PluginCall call) {
    // If permission is already granted, just report the state; otherwise prompt and report from
    // permissionsCallback.
    if (getPermissionState("camera") == PermissionState.GRANTED) {
      checkPermissions(call);
    } else {
      requestPermissionForAlias("camera", call, "permissionsCallback");
    }
  }

  @PermissionCallback
  private void permissionsCallback(PluginCall call) {
    checkPermissions(call);
  }

  private void shutdown() {
    // Bump first so a pending start listener sees a stale generation and rejects.
    startGeneration++;
    shutdownCamera();
    clearKeepScreenOn();
  }

  // Idempotent: each field is nulled after release, so repeat calls do nothing.
  private void shutdownCamera() {
    if (provider != null) {
      provider.unbindAll();
      provider = null;
    }
    if (executor != null) {
      executor.shutdown();
      executor = null;
    }
  }

  private void clearKeepScreenOn() {
    if (getActivity() != null) {
      getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
  }

  private void onFrame(ImageProxy image) {
    try {
      ImageProxy.PlaneProxy[] p = image.getPlanes();
      if (p.length < 3) return;

      // default ROI: central 50%
      int w = image.getWidth(), h = image.getHeight();
      // Central half in each axis: for 320x240, x spans 80..239 and y spans 60..179.
      int x0 = w / 4, x1 = w * 3 / 4, y0 = h / 4, y1 = h * 3 / 4;

      ByteBuffer yP = p[0].getBuffer();
      ByteBuffer uP = p[1].getBuffer();
      ByteBuffer vP = p[2].getBuffer();

      int yR = p[0].getRowStride();
      int uR = p[1].getRowStride(), uS = p[1].getPixelStride();
      int vR = p[2].getRowStride(), vS = p[2].getPixelStride();

      // Stepping by 4 over that 160x120 region gives 40x30 = 1200 samples.
      long count = 0;
      double sumY = 0, sumU = 0, sumV = 0;

      // simple subsample (every 4px) to keep cost low
      for (int y = y0; y < y1; y += 4) {
        for (int x = x0; x < x1; x += 4) {
          // The Y plane's pixel stride is 1 in YUV_420_888, and chroma is halved in both axes, so
          // (x,y) maps to chroma (x/2,y/2) through each plane's own strides.
          int yi = y * yR + x;
          int ui = (y / 2) * uR + (x / 2) * uS;
          int vi = (y / 2) * vR + (x / 2) * vS;
          sumY += (yP.get(yi) & 0xFF);
          sumU += (uP.get(ui) & 0xFF);
          sumV += (vP.get(vi) & 0xFF);
          count++;
        }
      }
      // Guards the division for frames too small to hold a sample.
      if (count == 0) return;

      // Example: mean Y=100, U=128, V=160 converts to r=144.9, g=77.2, b=100.
      double Y = sumY / count;
      // Chroma is stored offset by 128, so it is centred first.
      double U = sumU / count - 128.0;
      double V = sumV / count - 128.0;

      // back to RGB (BT.601-ish)
      double r = clamp(Y + 1.402 * V);
      double g = clamp(Y - 0.344 * U - 0.714 * V);
      double b = clamp(Y + 1.772 * U);

      JSObject out = new JSObject();
      // Milliseconds on the monotonic clock since start, so timestamps restart for each session.
      out.put("tMs", SystemClock.elapsedRealtime() - startedAt);
      out.put("r", r);
      out.put("g", g);
      out.put("b", b);
      notifyListeners("frame", out);
    } finally {
      // CameraX delivers no further frames until each image is closed; finally also covers the
      // early returns.
      image.close();
    }
  }

  private static double clamp(double v) {
    return Math.min(255.0, Math.max(0.0, v));
  }
}
