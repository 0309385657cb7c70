// Stand-in for CameraX and the phone's back camera, which delivers no frames on this host. It binds
// one analysis to the back camera, keeps the torch state, and hands each frame that its caller shows
// it to the bound analyzer on the analyzer's executor.
package androidx.camera.lifecycle;

import android.content.Context;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.lifecycle.LifecycleOwner;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public final class ProcessCameraProvider {
  private static ProcessCameraProvider instance;

  private final Context application;
  private ImageAnalysis analysis;
  private Camera camera;

  private ProcessCameraProvider(Context application) {
    this.application = application;
  }

  /** One provider for each application, as CameraX keeps one for the process. */
  public static synchronized ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
    Context application = context.getApplicationContext();
    if (instance == null || instance.application != application) {
      instance = new ProcessCameraProvider(application);
    }
    return Futures.immediateFuture(instance);
  }

  /**
   * Ignores the owner and selector and replaces any earlier binding with a new Camera; CameraX
   * ties the use case to the owner's lifecycle.
   */
  public synchronized Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, ImageAnalysis analysis) {
    this.analysis = analysis;
    this.camera = new Camera();
    return camera;
  }

  public synchronized void unbindAll() {
    analysis = null;
    camera = null;
  }

  /** The bound back camera, or null when nothing is bound. */
  public synchronized Camera boundCamera() {
    return camera;
  }

  /**
   * The back camera shows one frame: YUV_420_888 planes with their strides, at the size the analysis
   * asked for. Returns once the analyzer is done, or false when no analyzer is bound.
   */
  public boolean showFrame(ByteBuffer[] planes, int[] rowStrides, int[] pixelStrides)
      throws InterruptedException {
    ImageAnalysis bound;
    synchronized (this) {
      bound = analysis;
    }
    if (bound == null || bound.analyzer() == null) return false;
    ImageProxy.PlaneProxy[] proxies = new ImageProxy.PlaneProxy[planes.length];
    for (int i = 0; i < planes.length; i++) {
      proxies[i] = new ImageProxy.PlaneProxy(planes[i], rowStrides[i], pixelStrides[i]);
    }
    ImageProxy image = new ImageProxy(bound.width(), bound.height(), proxies);
    FutureTask<Void> task = new FutureTask<>(() -> bound.analyzer().analyze(image), null);
    bound.executor().execute(task);
    try {
      // Waits for the analyzer, so a caller's frames never overlap; an exception thrown in analyze
      // comes back here as IllegalStateException.
      task.get();
    } catch (ExecutionException e) {
      throw new IllegalStateException("The analyzer failed", e.getCause());
    }
    return true;
  }
}
