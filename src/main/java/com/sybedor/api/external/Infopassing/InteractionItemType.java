/*
 * Kinds of item, set by which InteractionItem factory method builds it.
 */
package com.sybedor.api.external.Infopassing;

public enum InteractionItemType {
	STRING, INT, FLOAT, LIST, EXTERNAL_PROMPT_REQUIRED
}
