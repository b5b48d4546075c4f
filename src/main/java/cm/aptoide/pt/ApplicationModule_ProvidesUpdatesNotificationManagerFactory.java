/*
 * Supplies an UpdatesNotificationManager to the Dagger graph by calling
 * ApplicationModule.providesUpdatesNotificationManager, which takes no dependencies; get() just
 * forwards the module held since construction to the static helper.
 */
package cm.aptoide.pt;

import cm.aptoide.pt.notification.UpdatesNotificationManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationModule_ProvidesUpdatesNotificationManagerFactory
		implements Factory<UpdatesNotificationManager> {
  private final ApplicationModule module;

  public ApplicationModule_ProvidesUpdatesNotificationManagerFactory(ApplicationModule module) {
	this.module = module;
  }

  @Override public UpdatesNotificationManager get() {
	return providesUpdatesNotificationManager(module);
  }

  public static ApplicationModule_ProvidesUpdatesNotificationManagerFactory create(
		  ApplicationModule module) {
	return new ApplicationModule_ProvidesUpdatesNotificationManagerFactory(module);
  }

  public static UpdatesNotificationManager providesUpdatesNotificationManager(
		  ApplicationModule instance) {
	// A null from the module method becomes a NullPointerException here instead of being returned.
	return Preconditions.checkNotNull(instance.providesUpdatesNotificationManager(),
			"Cannot return null from a non-@Nullable @Provides method");
  }
}
