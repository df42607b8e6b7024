/*
 * Exposes a camera-based VIN scan to JavaScript through Capacitor. scan launches the scanner
 * activity with the caller's engine and API settings. The activity result becomes either a
 * resolved promise carrying the VIN or a rejection. Camera permission is declared under the alias
 * that requestPermissions checks.
 */
package com.ralderix.vinscanner;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.ralderix.vinscanner.v2.VinScannerActivity;

@CapacitorPlugin(
        name = "VINScanner",
        permissions = {
                @Permission(strings = { Manifest.permission.CAMERA }, alias = VINScannerPlugin.CAMERA)
        }
)
public class VINScannerPlugin extends Plugin {
    static final String CAMERA = "camera";

    @Override
    @PluginMethod(returnType = PluginMethod.RETURN_PROMISE)
    public void requestPermissions(PluginCall call) {
        // When the camera alias is declared, the standard request flow runs; otherwise the call is
        // answered with the current permission states instead of prompting.
        if (isPermissionDeclared(CAMERA)) {
            super.requestPermissions(call);
        }    else {
            checkPermissions(call);
        }
    }

    @PluginMethod
    public void scan(PluginCall call) {
        Context context = getContext();
        Intent intent = new Intent(context, VinScannerActivity.class);
        intent.putExtra("engine", call.getString("engine"));
        intent.putExtra("siriusApiUrl", call.getString("siriusApiUrl"));
        intent.putExtra("siriusApiToken", call.getString("siriusApiToken"));
        intent.putExtra("siriusApiUsername", call.getString("siriusApiUsername"));

        // The string names the @ActivityCallback method below, so renaming sendScanResult requires
        // updating this string too.
        startActivityForResult(call, intent, "sendScanResult");
    }

    @ActivityCallback
    private void sendScanResult(PluginCall call, ActivityResult activityResult) {
        int resultCode = activityResult.getResultCode();
        // Any result code other than the two handled ones falls to the default branch, which
        // neither resolves nor rejects the call.
        switch (resultCode) {
            // result code set by the scanner activity when the user cancels
            case VinScannerActivity.RESULT_CANCELLED:
                call.reject("User Cancelled Operation");
                break;
            case Activity.RESULT_OK:
                // Both the data Intent and its scannedBarCode extra must be present; an OK result
                // without either is rejected.
                if (activityResult.getData() != null && activityResult.getData().getStringExtra("scannedBarCode") != null) {
                    String vin = activityResult.getData().getStringExtra("scannedBarCode");
                    JSObject ret = new JSObject();
                    ret.put("vin", vin);
                    call.resolve(ret);
                    if (Constants.DEBUG) {
                        Log.d("VINScannerPlugin", "Barcode read:  " + vin);
                    }
                } else {
                    call.reject("Cannot Find BarCode");
                }
                break;

            default: break;

        }
    }
}
