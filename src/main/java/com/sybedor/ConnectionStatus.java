/*
 * Defines integer codes for connection outcomes, 1 to 8, and turns each back into its constant's
 * name as a string; only NOT_KWP and NOT_SUPPORTED are visible outside the package.
 */
package com.sybedor;

public abstract class ConnectionStatus {
	static final int CONNECTION_FAILED = 1;
	static final int CONNECTION_SUCCESS = 2;
	static final int CHANNEL_NEGOTIATION_FAILED = 3;
	static final int CHANNEL_SETUP_FAILED = 4;
	static final int CONNECTION_SETUP_FAILED = 5;
	static final int RETRY = 6;
	public static final int NOT_KWP = 7;
	public static final int NOT_SUPPORTED = 8;

	public static String statusName(int status) {
		switch (status) {
			case CONNECTION_FAILED:
				return ("CONNECTION_FAILED");
			case CONNECTION_SUCCESS:
				return ("CONNECTION_SUCCESS");
			case CHANNEL_NEGOTIATION_FAILED:
				return ("CHANNEL_NEGOTIATION_FAILED");
			case CHANNEL_SETUP_FAILED:
				return ("CHANNEL_SETUP_FAILED");
			case CONNECTION_SETUP_FAILED:
				return ("CONNECTION_SETUP_FAILED");
			case RETRY:
				return ("RETRY");
			case NOT_KWP:
				return ("NOT_KWP");
			case NOT_SUPPORTED:
				return ("NOT_SUPPORTED");
			default:
				// Any code outside 1 to 8 ends here, and throw null raises a NullPointerException
				// instead of returning a name.
				throw null;
		}
	}
}
