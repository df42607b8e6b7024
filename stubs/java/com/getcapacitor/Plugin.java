// Stand-in for Capacitor's Plugin base class (the Capacitor runtime is not served here): the
// activity and context, permissions per alias, and activity results handed to @ActivityCallback methods.
package com.getcapacitor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Plugin {

    private AppCompatActivity activity;
    final Map<String, ActivityResultLauncher<Intent>> activityLaunchers = new HashMap<>();
    final Map<String, PluginCall> savedCalls = new HashMap<>();
    ActivityResultLauncher<String[]> permissionLauncher;
    PluginCall permissionCall;
    private final Set<String> requestedAliases = new HashSet<>();

    void setActivity(AppCompatActivity activity) {
        this.activity = activity;
    }

    public void load() {}

    public AppCompatActivity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }

    private Permission[] permissions() {
        return getClass().getAnnotation(CapacitorPlugin.class).permissions();
    }

    public boolean isPermissionDeclared(String alias) {
        try {
            String[] requested = activity.getPackageManager()
                .getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            List<String> declared = requested == null ? new ArrayList<>() : Arrays.asList(requested);
            for (Permission permission : permissions()) {
                if (permission.alias().equals(alias)) {
                    return declared.containsAll(Arrays.asList(permission.strings()));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // not installed: nothing is declared
        }
        return false;
    }

    @PluginMethod
    public void checkPermissions(PluginCall call) {
        JSObject result = new JSObject();
        for (Permission permission : permissions()) {
            result.put(permission.alias(), permissionState(permission));
        }
        call.resolve(result);
    }

    private String permissionState(Permission permission) {
        boolean rationale = false;
        for (String name : permission.strings()) {
            if (ContextCompat.checkSelfPermission(activity, name) != PackageManager.PERMISSION_GRANTED) {
                rationale |= activity.shouldShowRequestPermissionRationale(name);
                if (rationale) {
                    return "prompt-with-rationale";
                }
                return requestedAliases.contains(permission.alias()) ? "denied" : "prompt";
            }
        }
        return "granted";
    }

    @PluginMethod
    public void requestPermissions(PluginCall call) {
        List<String> names = new ArrayList<>();
        // Asks for every alias, with no manifest check. Capacitor's requestPermissions asks only
        // for the aliases in the call's permissions option when one is given. It also rejects
        // aliases that the manifest does not declare.
        for (Permission permission : permissions()) {
            requestedAliases.add(permission.alias());
            names.addAll(Arrays.asList(permission.strings()));
        }
        permissionCall = call;
        permissionLauncher.launch(names.toArray(new String[0]));
    }

    public void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        ActivityResultLauncher<Intent> launcher = activityLaunchers.get(callbackName);
        if (launcher == null) {
            call.reject("No @ActivityCallback method named " + callbackName);
            return;
        }
        savedCalls.put(callbackName, call);
        launcher.launch(intent);
    }
}
