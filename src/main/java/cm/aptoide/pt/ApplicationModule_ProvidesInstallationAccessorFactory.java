/*
 * Produces the Room-backed installation persistence by passing an AptoideDatabase from its
 * Provider into ApplicationModule.providesInstallationAccessor. The database is looked up only
 * when get runs, not when the factory is constructed. A null result from the module is turned into
 * a NullPointerException.
 */
package cm.aptoide.pt;

import cm.aptoide.pt.database.RoomInstallationPersistence;
import cm.aptoide.pt.database.room.AptoideDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ApplicationModule_ProvidesInstallationAccessorFactory
    implements Factory<RoomInstallationPersistence> {
  private final ApplicationModule module;

  /**
   * Stored unresolved, so constructing the factory or calling create does not trigger resolution
   * of the database.
   */
  private final Provider<AptoideDatabase> databaseProvider;

  public ApplicationModule_ProvidesInstallationAccessorFactory(
      ApplicationModule module, Provider<AptoideDatabase> databaseProvider) {
    this.module = module;
    this.databaseProvider = databaseProvider;
  }

  @Override public RoomInstallationPersistence get() {
    return providesInstallationAccessor(module, databaseProvider.get());
  }

  public static ApplicationModule_ProvidesInstallationAccessorFactory create(
      ApplicationModule module, Provider<AptoideDatabase> databaseProvider) {
    return new ApplicationModule_ProvidesInstallationAccessorFactory(module, databaseProvider);
  }

  public static RoomInstallationPersistence providesInstallationAccessor(
      ApplicationModule instance, AptoideDatabase database) {
    // Only the module's return value is null-checked here, not the database argument.
    return Preconditions.checkNotNull(
        instance.providesInstallationAccessor(database), "Cannot return null from a non-@Nullable @Provides method");
  }
}
