// Part of the CameraX stand-in (see androidx.camera.lifecycle.ProcessCameraProvider).
package androidx.camera.core.resolutionselector;

/**
 * Holds only a resolution strategy, set through its builder.
 */
public final class ResolutionSelector {
  private final ResolutionStrategy strategy;

  private ResolutionSelector(ResolutionStrategy strategy) {
    this.strategy = strategy;
  }

  public ResolutionStrategy getResolutionStrategy() {
    return strategy;
  }

  public static final class Builder {
    private ResolutionStrategy strategy;

    public Builder setResolutionStrategy(ResolutionStrategy strategy) {
      this.strategy = strategy;
      return this;
    }

    public ResolutionSelector build() {
      return new ResolutionSelector(strategy);
    }
  }
}
