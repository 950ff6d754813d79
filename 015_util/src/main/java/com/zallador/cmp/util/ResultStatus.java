package com.zallador.cmp.util;

/**
 * Status on Result.
 * 
 * UNDEFINED: State not set 
 * OK: Everything OK
 * WARNING: Everything 'ok', but something to be worried about.
 * ERROR: Not everything 'ok'
 * FATAL: Unable to perform procedure. 
 *
 */
public enum ResultStatus {
	/**
	 * Listed from unset, through OK, to the most severe.
	 */
	UNDEFINED, OK, WARNING, ERROR, FATAL
}
