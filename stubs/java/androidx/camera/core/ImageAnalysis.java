// Part of the CameraX stand-in (see ProcessCameraProvider): the analysis use case.
package androidx.camera.core;

import android.util.Size;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import java.util.concurrent.Executor;

public final class ImageAnalysis {
  public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
  public static final int OUTPUT_IMAGE_FORMAT_YUV_420_888 = 1;

  public interface Analyzer {
    void analyze(ImageProxy image);
  }

  private final Size size;
  private volatile Executor executor;
  private volatile Analyzer analyzer;

  private ImageAnalysis(Size size) {
    this.size = size;
  }

  public void setAnalyzer(Executor executor, Analyzer analyzer) {
    this.executor = executor;
    this.analyzer = analyzer;
  }

  public Executor executor() {
    return executor;
  }

  public Analyzer analyzer() {
    return analyzer;
  }

  public int width() {
    return size.getWidth();
  }

  public int height() {
    return size.getHeight();
  }

  public static final class Builder {
    private Size size = new Size(640, 480);

    public Builder setResolutionSelector(ResolutionSelector selector) {
      size = selector.getResolutionStrategy().getBoundSize();
      return this;
    }

    /**
     * Ignored; in CameraX the strategy chooses between dropping and queuing frames.
     */
    public Builder setBackpressureStrategy(int strategy) {
      return this;
    }

    /**
     * Ignored; CameraX could also deliver RGBA frames.
     */
    public Builder setOutputImageFormat(int format) {
      return this;
    }

    public ImageAnalysis build() {
      return new ImageAnalysis(size);
    }
  }
}
