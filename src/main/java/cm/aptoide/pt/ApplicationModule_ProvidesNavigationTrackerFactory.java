/*
 * Gives Dagger a NavigationTracker taken straight from ApplicationModule, which needs no injected
 * inputs, and rejects a null result.
 */
package cm.aptoide.pt;

import cm.aptoide.pt.stub.analytics.implementation.navigation.NavigationTracker;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationModule_ProvidesNavigationTrackerFactory
    implements Factory<NavigationTracker> {
  private final ApplicationModule module;

  public ApplicationModule_ProvidesNavigationTrackerFactory(ApplicationModule module) {
    this.module = module;
  }

  @Override public NavigationTracker get() {
    // Delegates to the static helper on every call, so this factory keeps no tracker of its own;
    // any sharing must come from the module or a wrapper.
    return providesNavigationTracker(module);
  }

  public static ApplicationModule_ProvidesNavigationTrackerFactory create(
      ApplicationModule module) {
    return new ApplicationModule_ProvidesNavigationTrackerFactory(module);
  }

  public static NavigationTracker providesNavigationTracker(ApplicationModule instance) {
    // A null tracker from the module raises NullPointerException with the fixed message.
    return Preconditions.checkNotNull(
        instance.providesNavigationTracker(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
