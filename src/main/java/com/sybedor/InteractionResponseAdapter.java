package com.sybedor;

import com.sybedor.api.external.Infopassing.InteractionListener;

/**
 * Passes the end of an interaction (Interaction.updatesComplete) on to the waiting handler.
 */
public final class InteractionResponseAdapter implements InteractionListener {
    public final PromptResponseHandler handler;

    public InteractionResponseAdapter(PromptResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void continueInteraction() {
        handler.run();
    }
}
