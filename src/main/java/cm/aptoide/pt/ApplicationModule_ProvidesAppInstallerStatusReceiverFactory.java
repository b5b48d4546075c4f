/*
 * Exposes the module's AppInstallerStatusReceiver to Dagger as a Factory; get() forwards to a
 * static helper that invokes the module and fails fast on null.
 */
package cm.aptoide.pt;

import cm.aptoide.pt.install.AppInstallerStatusReceiver;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationModule_ProvidesAppInstallerStatusReceiverFactory
    implements Factory<AppInstallerStatusReceiver> {
  private final ApplicationModule module;

  public ApplicationModule_ProvidesAppInstallerStatusReceiverFactory(ApplicationModule module) {
    this.module = module;
  }

  @Override public AppInstallerStatusReceiver get() {
    return providesAppInstallerStatusReceiver(module);
  }

  public static ApplicationModule_ProvidesAppInstallerStatusReceiverFactory create(
      ApplicationModule module) {
    return new ApplicationModule_ProvidesAppInstallerStatusReceiverFactory(module);
  }

  /**
   * Static so a caller holding only the module can obtain the receiver without building a factory;
   * a null from the module raises NullPointerException here.
   */
  public static AppInstallerStatusReceiver providesAppInstallerStatusReceiver(
      ApplicationModule instance) {
    return Preconditions.checkNotNull(instance.providesAppInstallerStatusReceiver(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
