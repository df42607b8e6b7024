/*
 * Outcome categories held by LVMResult, whose factories set FAIL or SUCCESS.
 */
package com.sybedor.api.external;

public enum LVMStatus {
	SUCCESS, FAIL, TIMEOUT, ERROR, UNSUPPORTED, CEL_ONLY
}
