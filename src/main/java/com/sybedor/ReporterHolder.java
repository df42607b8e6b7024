package com.sybedor;

public abstract class ReporterHolder implements ResponseMarker {
	public static ResponseMarker instance;

	public static ResponseMarker getInstance() {
		return instance;
	}

	/**
	 * getInstance returns null until init copies LogDelegate.INSTANCE.
	 */
	public static void init() {
		instance = LogDelegate.INSTANCE;
	}
}
