/*
 * Builds an InstallAppSizeValidator through ApplicationModule, feeding it a FilePathProvider taken
 * from an injected Provider. get resolves that dependency first and passes it to the static
 * helper. The helper calls the module and refuses a null result.
 */
package cm.aptoide.pt;

import cm.aptoide.pt.install.FilePathProvider;
import cm.aptoide.pt.install.InstallAppSizeValidator;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ApplicationModule_ProvidesInstallAppSizeValidatorFactory
    implements Factory<InstallAppSizeValidator> {
  private final ApplicationModule module;

  /**
   * Queried once per get call, so each validator receives whatever FilePathProvider this provider
   * yields at that moment.
   */
  private final Provider<FilePathProvider> filePathProvider;

  public ApplicationModule_ProvidesInstallAppSizeValidatorFactory(
      ApplicationModule module, Provider<FilePathProvider> filePathProvider) {
    this.module = module;
    this.filePathProvider = filePathProvider;
  }

  @Override public InstallAppSizeValidator get() {
    return providesInstallAppSizeValidator(module, filePathProvider.get());
  }

  public static ApplicationModule_ProvidesInstallAppSizeValidatorFactory create(
      ApplicationModule module, Provider<FilePathProvider> filePathProvider) {
    return new ApplicationModule_ProvidesInstallAppSizeValidatorFactory(module, filePathProvider);
  }

  public static InstallAppSizeValidator providesInstallAppSizeValidator(
      ApplicationModule instance, FilePathProvider filePathProvider) {
    // Throws NullPointerException with the fixed message when the module method returns null; the
    // filePathProvider argument itself is passed on unchecked.
    return Preconditions.checkNotNull(
        instance.providesInstallAppSizeValidator(filePathProvider),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
