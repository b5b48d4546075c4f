/*
 * Assembles an InstalledPackagesManager from seven dependencies plus the ApplicationModule that
 * combines them. The constructor and create only store the module and the seven providers. All
 * resolution happens in get, which pulls one instance from each provider and hands them to the
 * static helper. That helper forwards them by position to the module method and rejects a null
 * return. Adding or removing a dependency therefore means changing the constructor, create, get
 * and the helper together, keeping the same order in each.
 */
package cm.aptoide.pt;

import android.content.SharedPreferences;

import cm.aptoide.pt.app.aptoideinstall.AptoideInstallManager;
import cm.aptoide.pt.install.InstallManager;
import cm.aptoide.pt.root.RootAvailabilityManager;
import cm.aptoide.pt.stub.InstalledPackagesManager;
import cm.aptoide.pt.stub.install.InstallAnalytics;
import cm.aptoide.pt.updates.UpdateRepository;
import cm.aptoide.pt.utils.FileUtils;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ApplicationModule_ProvidesInstalledPackagesManagerFactory
    implements Factory<InstalledPackagesManager> {
  private final ApplicationModule module;

  private final Provider<SharedPreferences> sharedPreferencesProvider;

  private final Provider<InstallManager> installManagerProvider;

  private final Provider<RootAvailabilityManager> rootAvailabilityManagerProvider;

  private final Provider<AptoideInstallManager> aptoideInstallManagerProvider;

  private final Provider<InstallAnalytics> installAnalyticsProvider;

  private final Provider<UpdateRepository> updateRepositoryProvider;

  private final Provider<FileUtils> fileUtilsProvider;

  /**
   * Only stores the references; no provider is called until get, so building this factory has no
   * side effects on the dependencies.
   */
  public ApplicationModule_ProvidesInstalledPackagesManagerFactory(ApplicationModule module,
      Provider<SharedPreferences> sharedPreferencesProvider,
      Provider<InstallManager> installManagerProvider,
      Provider<RootAvailabilityManager> rootAvailabilityManagerProvider,
      Provider<AptoideInstallManager> aptoideInstallManagerProvider,
      Provider<InstallAnalytics> installAnalyticsProvider,
      Provider<UpdateRepository> updateRepositoryProvider,
      Provider<FileUtils> fileUtilsProvider) {
    this.module = module;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
    this.installManagerProvider = installManagerProvider;
    this.rootAvailabilityManagerProvider = rootAvailabilityManagerProvider;
    this.aptoideInstallManagerProvider = aptoideInstallManagerProvider;
    this.installAnalyticsProvider = installAnalyticsProvider;
    this.updateRepositoryProvider = updateRepositoryProvider;
    this.fileUtilsProvider = fileUtilsProvider;
  }

  /**
   * Java evaluates these arguments left to right, so the providers are called in declaration
   * order, from shared preferences to file utilities, each exactly once per call. If any provider
   * throws, the module method is never reached.
   */
  @Override public InstalledPackagesManager get() {
    return providesInstalledPackagesManager(module, sharedPreferencesProvider.get(),
        installManagerProvider.get(), rootAvailabilityManagerProvider.get(),
        aptoideInstallManagerProvider.get(), installAnalyticsProvider.get(),
        updateRepositoryProvider.get(), fileUtilsProvider.get());
  }

  /**
   * Static entry point equivalent to the constructor, taking the same eight arguments in the same
   * order.
   */
  public static ApplicationModule_ProvidesInstalledPackagesManagerFactory create(
      ApplicationModule module, Provider<SharedPreferences> sharedPreferencesProvider,
      Provider<InstallManager> installManagerProvider,
      Provider<RootAvailabilityManager> rootAvailabilityManagerProvider,
      Provider<AptoideInstallManager> aptoideInstallManagerProvider,
      Provider<InstallAnalytics> installAnalyticsProvider,
      Provider<UpdateRepository> updateRepositoryProvider,
      Provider<FileUtils> fileUtilsProvider) {
    return new ApplicationModule_ProvidesInstalledPackagesManagerFactory(module,
        sharedPreferencesProvider, installManagerProvider, rootAvailabilityManagerProvider,
        aptoideInstallManagerProvider, installAnalyticsProvider, updateRepositoryProvider,
        fileUtilsProvider);
  }

  /**
   * Usable without a factory instance when all seven dependencies are already resolved. It adds
   * only the null check on top of the module call, and none of the seven arguments is checked for
   * null.
   */
  public static InstalledPackagesManager providesInstalledPackagesManager(ApplicationModule instance,
      SharedPreferences sharedPreferences, InstallManager installManager,
      RootAvailabilityManager rootAvailabilityManager,
      AptoideInstallManager aptoideInstallManager, InstallAnalytics installAnalytics,
      UpdateRepository updateRepository, FileUtils fileUtils) {
    // A null from the module becomes a NullPointerException with the fixed message rather than a
    // null manager reaching callers.
    return Preconditions.checkNotNull(
        instance.providesInstalledPackagesManager(sharedPreferences, installManager,
            rootAvailabilityManager, aptoideInstallManager, installAnalytics, updateRepository,
            fileUtils),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
