/*
 * Provides the AptoideDatabase to Dagger by fetching a RoomMigrationProvider and handing it to the
 * module's providesAptoideDataBase method. The migration provider is resolved on each get() call,
 * and the static helper throws NullPointerException if the module returns no database.
 */
package cm.aptoide.pt;

import cm.aptoide.pt.database.room.AptoideDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ApplicationModule_ProvidesAptoideDataBaseFactory
    implements Factory<AptoideDatabase> {
  private final ApplicationModule module;

  /**
   * Supplies the migrations object the module receives when it builds the database; it is not read
   * until get().
   */
  private final Provider<RoomMigrationProvider> roomMigrationProvider;

  public ApplicationModule_ProvidesAptoideDataBaseFactory(ApplicationModule module,
      Provider<RoomMigrationProvider> roomMigrationProvider) {
    this.module = module;
    this.roomMigrationProvider = roomMigrationProvider;
  }

  @Override public AptoideDatabase get() {
    return providesAptoideDataBase(module, roomMigrationProvider.get());
  }

  public static ApplicationModule_ProvidesAptoideDataBaseFactory create(ApplicationModule module,
      Provider<RoomMigrationProvider> roomMigrationProvider) {
    return new ApplicationModule_ProvidesAptoideDataBaseFactory(module, roomMigrationProvider);
  }

  public static AptoideDatabase providesAptoideDataBase(ApplicationModule instance,
      RoomMigrationProvider roomMigrationProvider) {
    return Preconditions.checkNotNull(instance.providesAptoideDataBase(roomMigrationProvider),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
