package com.zallador.cmp.umprovider100;

import com.zallador.cmp.provider.CachingMonitoringProvider;
import com.zallador.cmp.umprovider100.context.UMInputContext;

/**
 * UMCachingMonitoringProvider extends
 * com.zallador.cmp.provider.CachingMonitoringProvider class.
 *
 */

public class UMCachingMonitoringProvider extends CachingMonitoringProvider {
	/**
	 * UMCachingMonitoringProvider constructor.
	 *
	 * @param umInputContext. UM Input context for the construction of the
	 *        CachingMonitoringProvider object.
	 */
	public UMCachingMonitoringProvider(final UMInputContext umInputContext) {
		// Each instance wraps its own new UMMonitoringProvider together with the given input
		// context.
		super(new UMMonitoringProvider(), umInputContext);
	}
}
