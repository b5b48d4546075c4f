/*
 * Supplies an UpdatesManager to the Dagger object graph by delegating to
 * ApplicationModule.providesUpdatesManager. Each get() call first asks its provider for an
 * UpdateRepository, then hands it, together with the module captured at construction, to the
 * static helper.
 */
package cm.aptoide.pt;

import cm.aptoide.pt.home.apps.UpdatesManager;
import cm.aptoide.pt.updates.UpdateRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ApplicationModule_ProvidesUpdatesManagerFactory
		implements Factory<UpdatesManager> {
  private final ApplicationModule module;

  private final Provider<UpdateRepository> updateRepositoryProvider;

  public ApplicationModule_ProvidesUpdatesManagerFactory(ApplicationModule module,
                                                         Provider<UpdateRepository> updateRepositoryProvider) {
	this.module = module;
	this.updateRepositoryProvider = updateRepositoryProvider;
  }

  @Override public UpdatesManager get() {
	return providesUpdatesManager(module, updateRepositoryProvider.get());
  }

  public static ApplicationModule_ProvidesUpdatesManagerFactory create(ApplicationModule module,
                                                                       Provider<UpdateRepository> updateRepositoryProvider) {
	return new ApplicationModule_ProvidesUpdatesManagerFactory(module, updateRepositoryProvider);
  }

  public static UpdatesManager providesUpdatesManager(ApplicationModule instance,
                                                      UpdateRepository updateRepository) {
	// Preconditions.checkNotNull throws a NullPointerException with this message if the module
	// method returns null, so callers of get() never receive null.
	return Preconditions.checkNotNull(instance.providesUpdatesManager(updateRepository),
			"Cannot return null from a non-@Nullable @Provides method");
  }
}
