// Stand-in for Capacitor's PluginCall (the Capacitor runtime is not served here): the options of one
// call from the web layer, and its way back. A promise settles once; a callback resolves many times.
package com.getcapacitor;

public class PluginCall {

    /** Where the bridge hears of each resolve and reject. */
    public interface Listener {
        void onResult(PluginCall call, boolean success, JSObject data, String error);
    }

    private final String pluginName;
    private final String methodName;
    private final String returnType;
    private final JSObject data;
    private final Listener listener;
    private boolean settled;
    private boolean keepAlive;

    public PluginCall(String pluginName, String methodName, String returnType, JSObject data, Listener listener) {
        this.pluginName = pluginName;
        this.methodName = methodName;
        this.returnType = returnType;
        this.data = data;
        this.listener = listener;
    }

    public String getPluginName() {
        return pluginName;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getString(String name) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : null;
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object value = data.opt(name);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public void setKeepAlive(Boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    public synchronized boolean isSettled() {
        return settled;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        if (claim(!PluginMethod.RETURN_CALLBACK.equals(returnType))) {
            listener.onResult(this, true, result, null);
        }
    }

    public void reject(String message) {
        if (claim(true)) {
            listener.onResult(this, false, null, message);
        }
    }

    private synchronized boolean claim(boolean settles) {
        if (settled) {
            return false;
        }
        settled = settles;
        return true;
    }
}
