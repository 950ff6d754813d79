package com.zallador.cmp.provider.util;

/**
 * A standard set of Result status to use with general modeled {@link Result} handling.
 *
 */
public enum ResultStatus{UNDEFINED, OK, WARNING, ERROR, FATAL}
