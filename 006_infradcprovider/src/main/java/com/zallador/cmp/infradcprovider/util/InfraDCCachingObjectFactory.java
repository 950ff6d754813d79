/*
 * Singleton cache that maps an input context to the response body fetched from its URL. The base
 * class calls update on a miss or when the stored entry is older than its age limit.
 */
package com.zallador.cmp.infradcprovider.util;

import com.zallador.cmp.infradcprovider.context.InfraDCInputContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InfraDCCachingObjectFactory extends AbstractCachingObjectFactory<InfraDCInputContext,String>{

    private static final InfraDCCachingObjectFactory instance = new InfraDCCachingObjectFactory();

    private static final Logger LOG = LogManager.getLogger(InfraDCCachingObjectFactory.class);


    /**
     * @return the instance
     */
    public static InfraDCCachingObjectFactory getInstance() {
        return instance;
    }


    @Override
    protected String update(InfraDCInputContext context) throws Exception
    {
        InfraDCHttpResponse response = new InfraDCHttpRequest(context).request();
        if(response == null) {
            // A null here is stored like any other value, so later gets return null until the
            // entry goes stale.
            return null;
        }
        String ret = response.getResponseString();
        LOG.trace("xml response string is : "+response.toString());
        return ret;
    }
}
