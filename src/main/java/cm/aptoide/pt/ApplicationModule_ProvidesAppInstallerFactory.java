/*
 * Supplies an AppInstaller to Dagger by asking the injected provider for an
 * AppInstallerStatusReceiver and passing it to the module's provides method. The receiver is
 * fetched on each get() call, and the static helper checks the module's result for null before
 * returning it.
 */
package cm.aptoide.pt;

import cm.aptoide.pt.install.AppInstallerStatusReceiver;
import cm.aptoide.pt.packageinstaller.AppInstaller;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ApplicationModule_ProvidesAppInstallerFactory implements Factory<AppInstaller> {
  private final ApplicationModule module;

  /**
   * Queried once per get(); whether that yields a shared or a fresh receiver depends on how this
   * provider is bound.
   */
  private final Provider<AppInstallerStatusReceiver> appInstallerStatusReceiverProvider;

  public ApplicationModule_ProvidesAppInstallerFactory(ApplicationModule module,
      Provider<AppInstallerStatusReceiver> appInstallerStatusReceiverProvider) {
    this.module = module;
    this.appInstallerStatusReceiverProvider = appInstallerStatusReceiverProvider;
  }

  @Override public AppInstaller get() {
    return providesAppInstaller(module, appInstallerStatusReceiverProvider.get());
  }

  public static ApplicationModule_ProvidesAppInstallerFactory create(ApplicationModule module,
      Provider<AppInstallerStatusReceiver> appInstallerStatusReceiverProvider) {
    return new ApplicationModule_ProvidesAppInstallerFactory(module,
        appInstallerStatusReceiverProvider);
  }

  public static AppInstaller providesAppInstaller(ApplicationModule instance,
      AppInstallerStatusReceiver appInstallerStatusReceiver) {
    return Preconditions.checkNotNull(
        instance.providesAppInstaller(appInstallerStatusReceiver),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
