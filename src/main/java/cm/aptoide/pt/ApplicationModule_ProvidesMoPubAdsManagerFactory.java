/*
 * Supplies a MoPubAdsManager by asking ApplicationModule to build one around a
 * WalletAdsOfferManager obtained from its Provider. The wallet offer manager is resolved inside
 * get, once per call. The module's result is null-checked before being returned.
 */
package cm.aptoide.pt;

import cm.aptoide.pt.ads.MoPubAdsManager;
import cm.aptoide.pt.ads.WalletAdsOfferManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ApplicationModule_ProvidesMoPubAdsManagerFactory
    implements Factory<MoPubAdsManager> {
  private final ApplicationModule module;

  /**
   * Kept as a provider rather than an instance, so whether repeated get calls share one
   * WalletAdsOfferManager depends on that provider's binding, not on this class.
   */
  private final Provider<WalletAdsOfferManager> walletAdsOfferManagerProvider;

  public ApplicationModule_ProvidesMoPubAdsManagerFactory(ApplicationModule module,
      Provider<WalletAdsOfferManager> walletAdsOfferManagerProvider) {
    this.module = module;
    this.walletAdsOfferManagerProvider = walletAdsOfferManagerProvider;
  }

  @Override public MoPubAdsManager get() {
    return providesMoPubAdsManager(module, walletAdsOfferManagerProvider.get());
  }

  public static ApplicationModule_ProvidesMoPubAdsManagerFactory create(ApplicationModule module,
      Provider<WalletAdsOfferManager> walletAdsOfferManagerProvider) {
    return new ApplicationModule_ProvidesMoPubAdsManagerFactory(module,
        walletAdsOfferManagerProvider);
  }

  public static MoPubAdsManager providesMoPubAdsManager(ApplicationModule instance,
      WalletAdsOfferManager walletAdsOfferManager) {
    // A null ads manager from the module raises NullPointerException with the fixed message
    // instead of being returned.
    return Preconditions.checkNotNull(
        instance.providesMoPubAdsManager(walletAdsOfferManager),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
