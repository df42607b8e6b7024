// Stand-in for Capacitor's BridgeActivity (the Capacitor runtime is not served here): creates the
// plugins that assets/capacitor.plugins.json lists, and delivers calls from the web layer to them.
package com.getcapacitor;

import android.os.Bundle;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class BridgeActivity extends AppCompatActivity {

    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Unlike Capacitor's BridgeActivity, onCreate builds no WebView or bridge here: it only
        // creates and loads the listed plugins, and calls arrive through call() instead of from a
        // web page.
        super.onCreate(savedInstanceState);
        try (InputStream in = getAssets().open("capacitor.plugins.json")) {
            JSONArray list = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < list.length(); i++) {
                Class<?> type = Class.forName(list.getJSONObject(i).getString("classpath"));
                Plugin plugin = (Plugin) type.getConstructor().newInstance();
                register(plugin);
                plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load the plugins of capacitor.plugins.json", e);
        }
        for (Plugin plugin : plugins.values()) {
            plugin.load();
        }
    }

    private void register(Plugin plugin) {
        plugin.setActivity(this);
        plugin.permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
            granted -> plugin.checkPermissions(plugin.permissionCall));
        for (Class<?> c = plugin.getClass(); c != Plugin.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.isAnnotationPresent(ActivityCallback.class)) {
                    method.setAccessible(true);
                    plugin.activityLaunchers.put(method.getName(), registerForActivityResult(
                        new ActivityResultContracts.StartActivityForResult(),
                        result -> invoke(plugin, method, plugin.savedCalls.remove(method.getName()), result)));
                }
            }
        }
    }

    /** The names of the loaded plugins, in the order of the asset. */
    public Iterable<String> getPluginNames() {
        return plugins.keySet();
    }

    /** Delivers one call from the web layer: plugin name, method name and options. */
    public PluginCall call(String pluginName, String methodName, JSObject options, PluginCall.Listener listener) {
        Plugin plugin = plugins.get(pluginName);
        Method method = null;
        if (plugin != null) {
            for (Method m : plugin.getClass().getMethods()) {
                if (m.getName().equals(methodName) && m.isAnnotationPresent(PluginMethod.class)) {
                    method = m;
                }
            }
        }
        String returnType = method == null ? PluginMethod.RETURN_PROMISE : method.getAnnotation(PluginMethod.class).returnType();
        PluginCall call = new PluginCall(pluginName, methodName, returnType, options, listener);
        if (method == null) {
            call.reject("\"" + pluginName + "." + methodName + "()\" is not implemented on android");
        } else {
            // The plugin method runs at once on the caller's thread, whereas Capacitor queues each
            // web call onto its own plugin thread.
            invoke(plugin, method, call);
        }
        return call;
    }

    private static void invoke(Plugin plugin, Method method, PluginCall call, Object... more) {
        Object[] args = new Object[more.length + 1];
        args[0] = call;
        System.arraycopy(more, 0, args, 1, more.length);
        try {
            method.invoke(plugin, args);
        } catch (InvocationTargetException e) {
            call.reject(String.valueOf(e.getCause()));
        } catch (IllegalAccessException e) {
            call.reject(e.toString());
        }
    }
}
