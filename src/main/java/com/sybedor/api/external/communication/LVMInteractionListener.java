package com.sybedor.api.external.communication;

import com.sybedor.api.external.Infopassing.Interaction;

/**
 * An interface for notifying the user of required interactions on their behalf
 */
public interface LVMInteractionListener {
    /**
     * Called whenever the user must intervene at some level in the foreground interaction
     * @param interaction the required interaction
     */
    void onInteractionRequired(final Interaction interaction);
}
