/*
 * Groups the items to fill in for one exchange and, once they are set, hands control back to the
 * listener on a new thread.
 */
package com.sybedor.api.external.Infopassing;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Interaction {
	final InteractionListener listener;
	private final List<InteractionItem> items;
	public int explanationStringRef;
	public int titleStringRef;

	public Interaction(List<InteractionItem> items, InteractionListener listener) {
		this.items = items;
		this.listener = listener;
	}

	public Map<InteractionField, InteractionItem> getRequiredItems() {
		// The map is keyed by field, so when two items share a field, the later one in the list
		// replaces the earlier.
		Map<InteractionField, InteractionItem> result = new HashMap<InteractionField, InteractionItem>();
		for (InteractionItem item : items) {
			result.put(item.getField(), item);
		}
		return result;
	}

	public void updatesComplete() {
		// Notify the listener on a separate thread
		new Thread(new InteractionContinuation(this)).start();
	}
}
