/*
 * Supplies a SplitAnalyticsMapper to the Dagger graph by calling
 * ApplicationModule.splitAnalyticsMapper with no inputs and refusing a null result.
 */
package cm.aptoide.pt;

import cm.aptoide.pt.download.SplitAnalyticsMapper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationModule_SplitAnalyticsMapperFactory
		implements Factory<SplitAnalyticsMapper> {
  private final ApplicationModule module;

  public ApplicationModule_SplitAnalyticsMapperFactory(ApplicationModule module) {
	this.module = module;
  }

  @Override public SplitAnalyticsMapper get() {
	return splitAnalyticsMapper(module);
  }

  public static ApplicationModule_SplitAnalyticsMapperFactory create(ApplicationModule module) {
	return new ApplicationModule_SplitAnalyticsMapperFactory(module);
  }

  /**
   * Being static, this can be called with any module instance without constructing a factory;
   * get() simply forwards its stored module here.
   */
  public static SplitAnalyticsMapper splitAnalyticsMapper(ApplicationModule instance) {
	return Preconditions.checkNotNull(instance.splitAnalyticsMapper(),
			"Cannot return null from a non-@Nullable @Provides method");
  }
}
