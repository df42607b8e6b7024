/*
 * Validator that imposes no limits: any full or partial entry passes, and lengths from zero to
 * Integer.MAX_VALUE are allowed.
 */
package com.sybedor.api.external.Infopassing;

public final class AcceptAllValidator implements InteractionItem.Validator {

	public final boolean isEntryComplete(String value) {
		return true;
	}

	public final boolean isPartialEntryValid(String valueSoFar) {
		return true;
	}

	public final int getMinLength() {
		return 0;
	}

	public final int getMaxLength() {
		return Integer.MAX_VALUE;
	}

}
