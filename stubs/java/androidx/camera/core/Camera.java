// Part of the CameraX stand-in (see ProcessCameraProvider): the bound back camera.
package androidx.camera.core;

public final class Camera {
  private final CameraControl control = new CameraControl();

  public CameraControl getCameraControl() {
    return control;
  }
}
