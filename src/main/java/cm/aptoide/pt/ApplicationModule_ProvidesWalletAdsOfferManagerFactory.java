/*
 * Supplies a WalletAdsOfferManager to the Dagger graph through
 * ApplicationModule.providesWalletAdsOfferManager, which needs no inputs.
 */
package cm.aptoide.pt;

import cm.aptoide.pt.ads.WalletAdsOfferManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationModule_ProvidesWalletAdsOfferManagerFactory
		implements Factory<WalletAdsOfferManager> {
  private final ApplicationModule module;

  public ApplicationModule_ProvidesWalletAdsOfferManagerFactory(ApplicationModule module) {
	this.module = module;
  }

  @Override public WalletAdsOfferManager get() {
	return providesWalletAdsOfferManager(module);
  }

  /**
   * Equivalent to calling the constructor; both only capture the module for later get() calls.
   */
  public static ApplicationModule_ProvidesWalletAdsOfferManagerFactory create(
		  ApplicationModule module) {
	return new ApplicationModule_ProvidesWalletAdsOfferManagerFactory(module);
  }

  public static WalletAdsOfferManager providesWalletAdsOfferManager(ApplicationModule instance) {
	// Null from the module is refused with a NullPointerException.
	return Preconditions.checkNotNull(instance.providesWalletAdsOfferManager(),
			"Cannot return null from a non-@Nullable @Provides method");
  }
}
