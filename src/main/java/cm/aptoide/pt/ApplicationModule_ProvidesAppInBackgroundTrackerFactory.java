/*
 * Adapts one ApplicationModule method to Dagger's Factory interface so the dependency graph can
 * obtain an AppInBackgroundTracker; get() delegates to the static helper, which calls the module
 * and rejects a null result.
 */
package cm.aptoide.pt;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationModule_ProvidesAppInBackgroundTrackerFactory
    implements Factory<AppInBackgroundTracker> {
  private final ApplicationModule module;

  public ApplicationModule_ProvidesAppInBackgroundTrackerFactory(ApplicationModule module) {
    this.module = module;
  }

  @Override public AppInBackgroundTracker get() {
    return providesAppInBackgroundTracker(module);
  }

  public static ApplicationModule_ProvidesAppInBackgroundTrackerFactory create(
      ApplicationModule module) {
    return new ApplicationModule_ProvidesAppInBackgroundTrackerFactory(module);
  }

  /**
   * Throws NullPointerException with the given message if the module returns null, so callers
   * never receive a null tracker.
   */
  public static AppInBackgroundTracker providesAppInBackgroundTracker(ApplicationModule instance) {
    return Preconditions.checkNotNull(instance.providesAppInBackgroundTracker(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
