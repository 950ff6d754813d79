/*
 * Wraps a new MZNGMonitoringProvider together with the given MZNGInputContext by passing both to
 * the inherited CachingMonitoringProvider constructor.
 */
package com.zallador.cmp.mzngprovider;

import com.zallador.cmp.mzngprovider.context.MZNGInputContext;
import com.zallador.cmp.provider.CachingMonitoringProvider;

public class MZNGCachingMonitoringProvider extends CachingMonitoringProvider {

    /**
     * Declaring constructor for MZNGCachingMonitoringProvider.
     *
     * @param context the mzngInputContext
     */
    public MZNGCachingMonitoringProvider(MZNGInputContext context) {
        // Each wrapper gets its own provider instance.
        super(new MZNGMonitoringProvider(), context);
    }
}
