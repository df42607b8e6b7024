// Stand-in for Capacitor's JSArray (the Capacitor runtime is not served here).
package com.getcapacitor;

import org.json.JSONArray;

public class JSArray extends JSONArray {}
