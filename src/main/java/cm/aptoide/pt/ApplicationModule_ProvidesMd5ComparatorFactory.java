/*
 * Creates an Md5Comparator from a cache path string supplied by an injected Provider, going
 * through ApplicationModule.providesMd5Comparator and null-checking the result.
 */
package cm.aptoide.pt;

import cm.aptoide.pt.download.Md5Comparator;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ApplicationModule_ProvidesMd5ComparatorFactory
    implements Factory<Md5Comparator> {
  private final ApplicationModule module;

  /**
   * Typed only as String, so which path arrives depends on how this provider is bound elsewhere.
   * It is resolved once per get call.
   */
  private final Provider<String> cachePathProvider;

  public ApplicationModule_ProvidesMd5ComparatorFactory(ApplicationModule module,
      Provider<String> cachePathProvider) {
    this.module = module;
    this.cachePathProvider = cachePathProvider;
  }

  @Override public Md5Comparator get() {
    return providesMd5Comparator(module, cachePathProvider.get());
  }

  public static ApplicationModule_ProvidesMd5ComparatorFactory create(ApplicationModule module,
      Provider<String> cachePathProvider) {
    return new ApplicationModule_ProvidesMd5ComparatorFactory(module, cachePathProvider);
  }

  public static Md5Comparator providesMd5Comparator(ApplicationModule instance,
      String cachePath) {
    // Only the returned comparator is null-checked; the cache path is forwarded as is, even if it
    // is null or empty.
    return Preconditions.checkNotNull(
        instance.providesMd5Comparator(cachePath), "Cannot return null from a non-@Nullable @Provides method");
  }
}
