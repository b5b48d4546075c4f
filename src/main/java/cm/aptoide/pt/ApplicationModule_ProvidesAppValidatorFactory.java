/*
 * Builds an AppValidator for Dagger from the module and an AppValidationAnalytics instance. get()
 * pulls the analytics from its provider at call time, not at construction, then hands it to the
 * module through the static helper, which rejects a null validator.
 */
package cm.aptoide.pt;

import cm.aptoide.pt.download.AppValidationAnalytics;
import cm.aptoide.pt.download.AppValidator;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ApplicationModule_ProvidesAppValidatorFactory
    implements Factory<AppValidator> {
  private final ApplicationModule module;

  private final Provider<AppValidationAnalytics> appValidationAnalyticsProvider;

  public ApplicationModule_ProvidesAppValidatorFactory(ApplicationModule module,
      Provider<AppValidationAnalytics> appValidationAnalyticsProvider) {
    this.module = module;
    this.appValidationAnalyticsProvider = appValidationAnalyticsProvider;
  }

  @Override public AppValidator get() {
    return providesAppValidator(module, appValidationAnalyticsProvider.get());
  }

  /**
   * Only stores the module and provider; the analytics provider is not touched until get() runs,
   * so creating the factory does no work on that dependency.
   */
  public static ApplicationModule_ProvidesAppValidatorFactory create(ApplicationModule module,
      Provider<AppValidationAnalytics> appValidationAnalyticsProvider) {
    return new ApplicationModule_ProvidesAppValidatorFactory(module, appValidationAnalyticsProvider);
  }

  public static AppValidator providesAppValidator(ApplicationModule instance,
      AppValidationAnalytics appValidationAnalytics) {
    return Preconditions.checkNotNull(instance.providesAppValidator(appValidationAnalytics),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
