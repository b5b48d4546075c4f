/*
 * Hands Dagger a ForegroundManager built by the held ApplicationModule, which needs no other
 * inputs. Nothing is cached here, so every get call reaches the module method again.
 */
package cm.aptoide.pt;

import cm.aptoide.pt.install.ForegroundManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationModule_ProvidesForegroundManagerFactory
    implements Factory<ForegroundManager> {
  private final ApplicationModule module;

  public ApplicationModule_ProvidesForegroundManagerFactory(ApplicationModule module) {
    this.module = module;
  }

  @Override public ForegroundManager get() {
    return providesForegroundManager(module);
  }

  public static ApplicationModule_ProvidesForegroundManagerFactory create(
      ApplicationModule module) {
    return new ApplicationModule_ProvidesForegroundManagerFactory(module);
  }

  public static ForegroundManager providesForegroundManager(ApplicationModule instance) {
    // A null from the module becomes a NullPointerException with the fixed message, so callers
    // never receive null.
    return Preconditions.checkNotNull(
        instance.providesForegroundManager(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
