/*
 * Supplies a PreferencesPersister to the Dagger graph. On each get() it obtains a
 * SharedPreferences instance from the injected provider and passes it, with the module captured at
 * construction, to the static helper, which calls
 * ApplicationModule.providesUserPreferencesPersister and rejects a null result.
 */
package cm.aptoide.pt;

import android.content.SharedPreferences;

import cm.aptoide.pt.appview.PreferencesPersister;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ApplicationModule_ProvidesUserPreferencesPersisterFactory
		implements Factory<PreferencesPersister> {
  private final ApplicationModule module;

  /**
   * Resolved on every get() call rather than at construction, so building this factory never
   * touches the SharedPreferences source.
   */
  private final Provider<SharedPreferences> sharedPreferencesProvider;

  public ApplicationModule_ProvidesUserPreferencesPersisterFactory(ApplicationModule module,
                                                                   Provider<SharedPreferences> sharedPreferencesProvider) {
	this.module = module;
	this.sharedPreferencesProvider = sharedPreferencesProvider;
  }

  @Override public PreferencesPersister get() {
	return providesUserPreferencesPersister(module, sharedPreferencesProvider.get());
  }

  public static ApplicationModule_ProvidesUserPreferencesPersisterFactory create(
		  ApplicationModule module, Provider<SharedPreferences> sharedPreferencesProvider) {
	return new ApplicationModule_ProvidesUserPreferencesPersisterFactory(module, sharedPreferencesProvider);
  }

  public static PreferencesPersister providesUserPreferencesPersister(ApplicationModule instance,
                                                                      SharedPreferences sharedPreferences) {
	return Preconditions.checkNotNull(instance.providesUserPreferencesPersister(sharedPreferences),
			"Cannot return null from a non-@Nullable @Provides method");
  }
}
