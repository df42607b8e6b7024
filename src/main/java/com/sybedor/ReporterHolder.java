package com.sybedor;

public abstract class ReporterHolder implements ErrorSink {
	public static ErrorSink instance;

	public static ErrorSink getInstance() {
		return instance;
	}

	/**
	 * getInstance returns null until init copies ErrorSinkImpl.instance.
	 */
	public static void init() {
		instance = ErrorSinkImpl.instance;
	}
}
