/*
 * Runnable that calls the interaction's listener; Interaction.updatesComplete starts it on its own
 * thread.
 */
package com.sybedor.api.external.Infopassing;

public final class InteractionContinuation implements Runnable {

	public final Interaction interaction;

	public InteractionContinuation(Interaction interaction) {
		this.interaction = interaction;
	}

	@Override
	public final void run() {
		this.interaction.listener.continueInteraction();
	}
}
