package com.sybedor;

/**
 * The protocol group the adapter is set to, as the protocol-select commands and the connect
 * handshake record it.
 */
public final class ProtocolState {
    public int value;
}
