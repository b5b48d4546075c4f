/*
 * Assembles an AppsManager for Dagger from thirteen dependencies, ranging from update, install and
 * download managers to analytics objects, secure SharedPreferences and split handling. The
 * constructor and create() only store one Provider per dependency; get() resolves all thirteen at
 * call time, in the order the module method declares its parameters, and passes them to the static
 * helper. That helper calls the module's providesAppsManager and throws NullPointerException if it
 * returns null, so the graph never hands out a null AppsManager.
 */
package cm.aptoide.pt;

import android.content.SharedPreferences;

import cm.aptoide.pt.aab.DynamicSplitsManager;
import cm.aptoide.pt.ads.MoPubAdsManager;
import cm.aptoide.pt.app.aptoideinstall.AptoideInstallManager;
import cm.aptoide.pt.download.DownloadFactory;
import cm.aptoide.pt.download.SplitAnalyticsMapper;
import cm.aptoide.pt.home.apps.AppMapper;
import cm.aptoide.pt.home.apps.AppsManager;
import cm.aptoide.pt.home.apps.UpdatesManager;
import cm.aptoide.pt.install.InstallManager;
import cm.aptoide.pt.notification.UpdatesNotificationManager;
import cm.aptoide.pt.stub.download.DownloadAnalytics;
import cm.aptoide.pt.stub.install.InstallAnalytics;
import cm.aptoide.pt.stub.updates.UpdatesAnalytics;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ApplicationModule_ProvidesAppsManagerFactory implements Factory<AppsManager> {
  /**
   * Target of every providesAppsManager call; apart from it the factory holds only the thirteen
   * providers below.
   */
  private final ApplicationModule module;

  /**
   * Like every Provider field here, resolved inside get(), never in the constructor.
   */
  private final Provider<UpdatesManager> updatesManagerProvider;

  private final Provider<InstallManager> installManagerProvider;

  private final Provider<AppMapper> appMapperProvider;

  private final Provider<DownloadAnalytics> downloadAnalyticsProvider;

  private final Provider<InstallAnalytics> installAnalyticsProvider;

  private final Provider<UpdatesAnalytics> updatesAnalyticsProvider;

  private final Provider<DownloadFactory> downloadFactoryProvider;

  private final Provider<MoPubAdsManager> moPubAdsManagerProvider;

  private final Provider<AptoideInstallManager> aptoideInstallManagerProvider;

  private final Provider<UpdatesNotificationManager> updatesNotificationManagerProvider;

  /**
   * Plain SharedPreferences type; the factory passes whatever this provider returns straight
   * through as the module's secureSharedPreferences argument, with no check of its own.
   */
  private final Provider<SharedPreferences> secureSharedPreferencesProvider;

  private final Provider<DynamicSplitsManager> dynamicSplitsManagerProvider;

  private final Provider<SplitAnalyticsMapper> splitAnalyticsMapperProvider;

  /**
   * Stores the providers without calling them, so building the factory triggers no construction of
   * the dependencies; when editing, keep the argument order matching create() and the field list.
   */
  public ApplicationModule_ProvidesAppsManagerFactory(ApplicationModule module,
      Provider<UpdatesManager> updatesManagerProvider,
      Provider<InstallManager> installManagerProvider, Provider<AppMapper> appMapperProvider,
      Provider<DownloadAnalytics> downloadAnalyticsProvider,
      Provider<InstallAnalytics> installAnalyticsProvider,
      Provider<UpdatesAnalytics> updatesAnalyticsProvider,
      Provider<DownloadFactory> downloadFactoryProvider,
      Provider<MoPubAdsManager> moPubAdsManagerProvider,
      Provider<AptoideInstallManager> aptoideInstallManagerProvider,
      Provider<UpdatesNotificationManager> updatesNotificationManagerProvider,
      Provider<SharedPreferences> secureSharedPreferencesProvider,
      Provider<DynamicSplitsManager> dynamicSplitsManagerProvider,
      Provider<SplitAnalyticsMapper> splitAnalyticsMapperProvider) {
    this.module = module;
    this.updatesManagerProvider = updatesManagerProvider;
    this.installManagerProvider = installManagerProvider;
    this.appMapperProvider = appMapperProvider;
    this.downloadAnalyticsProvider = downloadAnalyticsProvider;
    this.installAnalyticsProvider = installAnalyticsProvider;
    this.updatesAnalyticsProvider = updatesAnalyticsProvider;
    this.downloadFactoryProvider = downloadFactoryProvider;
    this.moPubAdsManagerProvider = moPubAdsManagerProvider;
    this.aptoideInstallManagerProvider = aptoideInstallManagerProvider;
    this.updatesNotificationManagerProvider = updatesNotificationManagerProvider;
    this.secureSharedPreferencesProvider = secureSharedPreferencesProvider;
    this.dynamicSplitsManagerProvider = dynamicSplitsManagerProvider;
    this.splitAnalyticsMapperProvider = splitAnalyticsMapperProvider;
  }

  /**
   * Each call to get() calls every provider's get() once, from left to right; if any provider
   * throws, the module method is not reached. Whether the AppsManager and its dependencies are
   * shared across calls depends on the providers' and module's bindings, not on this class.
   */
  @Override public AppsManager get() {
    return providesAppsManager(module, updatesManagerProvider.get(), installManagerProvider.get(),
        appMapperProvider.get(), downloadAnalyticsProvider.get(), installAnalyticsProvider.get(),
        updatesAnalyticsProvider.get(), downloadFactoryProvider.get(),
        moPubAdsManagerProvider.get(), aptoideInstallManagerProvider.get(),
        updatesNotificationManagerProvider.get(), secureSharedPreferencesProvider.get(),
        dynamicSplitsManagerProvider.get(), splitAnalyticsMapperProvider.get());
  }

  /**
   * Static entry point used to wire the factory; it is equivalent to the constructor and does no
   * checking of the providers it receives.
   */
  public static ApplicationModule_ProvidesAppsManagerFactory create(ApplicationModule module,
      Provider<UpdatesManager> updatesManagerProvider,
      Provider<InstallManager> installManagerProvider, Provider<AppMapper> appMapperProvider,
      Provider<DownloadAnalytics> downloadAnalyticsProvider,
      Provider<InstallAnalytics> installAnalyticsProvider,
      Provider<UpdatesAnalytics> updatesAnalyticsProvider,
      Provider<DownloadFactory> downloadFactoryProvider,
      Provider<MoPubAdsManager> moPubAdsManagerProvider,
      Provider<AptoideInstallManager> aptoideInstallManagerProvider,
      Provider<UpdatesNotificationManager> updatesNotificationManagerProvider,
      Provider<SharedPreferences> secureSharedPreferencesProvider,
      Provider<DynamicSplitsManager> dynamicSplitsManagerProvider,
      Provider<SplitAnalyticsMapper> splitAnalyticsMapperProvider) {
    return new ApplicationModule_ProvidesAppsManagerFactory(module, updatesManagerProvider,
        installManagerProvider, appMapperProvider, downloadAnalyticsProvider,
        installAnalyticsProvider, updatesAnalyticsProvider, downloadFactoryProvider,
        moPubAdsManagerProvider, aptoideInstallManagerProvider,
        updatesNotificationManagerProvider, secureSharedPreferencesProvider,
        dynamicSplitsManagerProvider, splitAnalyticsMapperProvider);
  }

  /**
   * Lets a caller that already holds resolved dependencies build an AppsManager directly; the
   * arguments go to the module unchanged and in the same order, and a null result raises
   * NullPointerException with the given message.
   */
  public static AppsManager providesAppsManager(ApplicationModule instance,
      UpdatesManager updatesManager, InstallManager installManager, AppMapper appMapper,
      DownloadAnalytics downloadAnalytics, InstallAnalytics installAnalytics,
      UpdatesAnalytics updatesAnalytics, DownloadFactory downloadFactory,
      MoPubAdsManager moPubAdsManager, AptoideInstallManager aptoideInstallManager,
      UpdatesNotificationManager updatesNotificationManager,
      SharedPreferences secureSharedPreferences, DynamicSplitsManager dynamicSplitsManager,
      SplitAnalyticsMapper splitAnalyticsMapper) {
    return Preconditions.checkNotNull(
        instance.providesAppsManager(updatesManager, installManager, appMapper, downloadAnalytics,
            installAnalytics, updatesAnalytics, downloadFactory, moPubAdsManager,
            aptoideInstallManager, updatesNotificationManager, secureSharedPreferences,
            dynamicSplitsManager, splitAnalyticsMapper),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
