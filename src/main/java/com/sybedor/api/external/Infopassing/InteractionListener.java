/*
 * Callback run on a new thread when an Interaction's updates are complete.
 */
package com.sybedor.api.external.Infopassing;

public interface InteractionListener {
	void continueInteraction();
}
