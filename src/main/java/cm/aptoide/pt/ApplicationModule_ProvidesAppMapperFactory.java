/*
 * Wraps the module's no-argument AppMapper provides method as a Dagger Factory; each get() reaches
 * the module through the static helper, which throws NullPointerException on a null result.
 */
package cm.aptoide.pt;

import cm.aptoide.pt.home.apps.AppMapper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationModule_ProvidesAppMapperFactory implements Factory<AppMapper> {
  private final ApplicationModule module;

  /**
   * The module is kept for later get() calls; nothing is resolved at construction.
   */
  public ApplicationModule_ProvidesAppMapperFactory(ApplicationModule module) {
    this.module = module;
  }

  @Override public AppMapper get() {
    return providesAppMapper(module);
  }

  public static ApplicationModule_ProvidesAppMapperFactory create(ApplicationModule module) {
    return new ApplicationModule_ProvidesAppMapperFactory(module);
  }

  public static AppMapper providesAppMapper(ApplicationModule instance) {
    return Preconditions.checkNotNull(instance.providesAppMapper(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
