/*
 * Exposes a Capacitor plugin named PhotoCapture that opens a camera activity and returns the
 * captured photos to JavaScript. takePhoto starts ATPhotoCaptureActivity with a capture mode and a
 * maximum count. The result comes back through sendTakePhotoResult, which reads each returned file
 * path, encodes it as a base64 JPEG data URL and resolves the call with them in a base64 array.
 * Cancellation and empty results become rejections, using the result codes that
 * CameraCaptureActivity defines.
 */
package com.ralderix.photocapture;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.ralderix.photocapture.camera.ATPhotoCaptureActivity;
import com.ralderix.photocapture.camera.CameraCaptureActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

@CapacitorPlugin(
  name = "PhotoCapture",
  permissions = {
    @Permission(strings = { Manifest.permission.CAMERA }, alias = PhotoCapturePlugin.CAMERA)
  }
)
public class PhotoCapturePlugin extends Plugin {

  // Permission alias constants
  static final String CAMERA = "camera";

    // When the camera permission is declared in the manifest, Capacitor's standard request flow
    // runs; otherwise the call only reports the current permission state through checkPermissions
    // instead of asking.
    @Override
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        // Check if the camera permission is declared in the AndroidManifest
        boolean isCameraPermissionDeclared = isPermissionDeclared(CAMERA);

        if (isCameraPermissionDeclared) {
            super.requestPermissions(call);
        } else {
            checkPermissions(call);
        }
    }

    @PluginMethod
    public void takePhoto(PluginCall call) {
        Intent intent = new Intent(getContext(), ATPhotoCaptureActivity.class);

        // Mode defaults to multiple capture and the maximum to 50 photos when the JavaScript
        // caller omits them.
        intent.putExtra(CameraCaptureActivity.EXTRA_CAPTURE_MODE, call.getInt("mode", CameraCaptureActivity.CAPTURE_MODE_MULTIPLE));
        intent.putExtra(CameraCaptureActivity.EXTRA_MAX_PHOTO_SELECTION_COUNT, call.getInt("max", 50));
        // Capacitor finds the callback by this string, so renaming sendTakePhotoResult breaks
        // result delivery.
        startActivityForResult(call, intent, "sendTakePhotoResult");
    }

    @ActivityCallback
    private void sendTakePhotoResult(PluginCall call, ActivityResult result) {

        int resultCode = result.getResultCode();
        switch(resultCode) {
            case Activity.RESULT_OK:
                Intent data = result.getData();
                if (result.getData() != null) {
                    ArrayList<String> images = data.getStringArrayListExtra(ATPhotoCaptureActivity.SELECTED_IMAGE_LIST);
                    if (images != null) {
                        JSObject ret = new JSObject();
                        JSArray pictures = new JSArray();
                        for (String s : images) {
                            try (FileInputStream in = new FileInputStream(new File(s))) {
                                pictures.put("data:image/jpeg;base64," + Base64.encodeToString(read(in), Base64.DEFAULT));
                            } catch (IOException e) {
                                pictures.put("file://" + s);
                            }
                        }
                        ret.put("base64", pictures);
                        call.resolve(ret);

                        Log.d("PhotoCapturePlugin", "Images captured: " + images);
                    } else {
                        call.reject("Images Data is empty");
                    }
                } else {
                    call.reject("Images Data is empty");
                }
                break;
            case CameraCaptureActivity.RESULT_CODE_BACK_PRESS:
                call.reject("User Cancelled Operation");
                break;
            case CameraCaptureActivity.RESULT_CODE_EMPTY_DATA:
                call.reject("Images Data is empty");
                break;
            default:
                break;
        }
    }


    // Copies the stream in 16 KB chunks until read returns -1, then returns every byte read; an
    // empty file yields an empty array.
    private byte[] read(FileInputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] data = new byte[16384]; // 16k

        int count;
        while ((count = in.read(data, 0, data.length)) != -1) {
            bos.write(data, 0, count);
        }

        return bos.toByteArray();
    }

}
