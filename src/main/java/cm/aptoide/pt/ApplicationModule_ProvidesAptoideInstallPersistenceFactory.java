/*
 * Produces AptoideInstallPersistence for Dagger on top of an AptoideDatabase: get() asks the
 * database provider for its instance and passes it to the module, through a static helper that
 * refuses a null result. Because it depends on AptoideDatabase, obtaining persistence also
 * resolves whatever binding supplies the database.
 */
package cm.aptoide.pt;

import cm.aptoide.pt.database.room.AptoideDatabase;
import cm.aptoide.pt.install.AptoideInstallPersistence;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ApplicationModule_ProvidesAptoideInstallPersistenceFactory
    implements Factory<AptoideInstallPersistence> {
  private final ApplicationModule module;

  /**
   * Resolved inside get(), so the database is obtained only when persistence is requested from
   * this factory.
   */
  private final Provider<AptoideDatabase> databaseProvider;

  public ApplicationModule_ProvidesAptoideInstallPersistenceFactory(ApplicationModule module,
      Provider<AptoideDatabase> databaseProvider) {
    this.module = module;
    this.databaseProvider = databaseProvider;
  }

  @Override public AptoideInstallPersistence get() {
    return providesAptoideInstallPersistence(module, databaseProvider.get());
  }

  public static ApplicationModule_ProvidesAptoideInstallPersistenceFactory create(
      ApplicationModule module, Provider<AptoideDatabase> databaseProvider) {
    return new ApplicationModule_ProvidesAptoideInstallPersistenceFactory(module,
        databaseProvider);
  }

  public static AptoideInstallPersistence providesAptoideInstallPersistence(
      ApplicationModule instance, AptoideDatabase database) {
    return Preconditions.checkNotNull(instance.providesAptoideInstallPersistence(database),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
