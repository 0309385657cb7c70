// Part of the CameraX stand-in (see ProcessCameraProvider): keeps the torch state.
package androidx.camera.core;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public final class CameraControl {
  private volatile boolean torch;

  public ListenableFuture<Void> enableTorch(boolean torch) {
    this.torch = torch;
    return Futures.immediateFuture(null);
  }

  /**
   * Not in CameraX, which reports the torch state through CameraInfo instead.
   */
  public boolean isTorchOn() {
    return torch;
  }
}
