package com.sybedor;

/**
 * Marker interface declaring nothing; it only tags implementing types.
 */
public interface ResponseMarker {
}
