/*
 * Supplies an OemidProvider by calling ApplicationModule.providesOemidProvider with no arguments
 * on every get call, holding no instance itself.
 */
package cm.aptoide.pt;

import cm.aptoide.pt.download.OemidProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationModule_ProvidesOemidProviderFactory
    implements Factory<OemidProvider> {
  private final ApplicationModule module;

  public ApplicationModule_ProvidesOemidProviderFactory(ApplicationModule module) {
    this.module = module;
  }

  @Override public OemidProvider get() {
    return providesOemidProvider(module);
  }

  public static ApplicationModule_ProvidesOemidProviderFactory create(ApplicationModule module) {
    return new ApplicationModule_ProvidesOemidProviderFactory(module);
  }

  public static OemidProvider providesOemidProvider(ApplicationModule instance) {
    // Turns a null from the module into a NullPointerException carrying the fixed message, so
    // injection sites never see null.
    return Preconditions.checkNotNull(
        instance.providesOemidProvider(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
