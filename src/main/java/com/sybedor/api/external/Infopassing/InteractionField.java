package com.sybedor.api.external.Infopassing;

/**
 * Identifies a field that the user will be prompted to enter data for.
 */
public enum InteractionField {
	/**
	 * With only one constant, getRequiredItems keeps at most one item.
	 */
	PROMPT
}
