/*
 * Launches the app as a Capacitor bridge activity without added behavior.
 */
package com.ralderix.hercules3;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
