/*
 * Which kind of broker connection a ping targets.
 */
package com.zallador.cmp.brokerprovider.context;

public enum PingContext {
    BROKERSERVER, BROKERCLIENT, BROKERMONITOR;
}
