/*
 * A callback interface that receives one text message per call.
 */
package com.sybedor;

public interface MessageListener {
    void onMessage(String message);
}
