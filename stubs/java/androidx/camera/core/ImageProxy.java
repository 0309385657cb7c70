// Part of the CameraX stand-in (see ProcessCameraProvider): one frame shown to the camera.
package androidx.camera.core;

import java.nio.ByteBuffer;

public final class ImageProxy implements AutoCloseable {
  private final int width;
  private final int height;
  private final PlaneProxy[] planes;

  public ImageProxy(int width, int height, PlaneProxy[] planes) {
    this.width = width;
    this.height = height;
    this.planes = planes;
  }

  public PlaneProxy[] getPlanes() {
    return planes;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  /**
   * Does nothing here; in CameraX, closing gives the frame's buffer back, and frames left open
   * stall further analysis.
   */
  @Override
  public void close() {}

  public static final class PlaneProxy {
    private final ByteBuffer buffer;
    private final int rowStride;
    private final int pixelStride;

    public PlaneProxy(ByteBuffer buffer, int rowStride, int pixelStride) {
      this.buffer = buffer;
      this.rowStride = rowStride;
      this.pixelStride = pixelStride;
    }

    public ByteBuffer getBuffer() {
      return buffer;
    }

    public int getRowStride() {
      return rowStride;
    }

    public int getPixelStride() {
      return pixelStride;
    }
  }
}
