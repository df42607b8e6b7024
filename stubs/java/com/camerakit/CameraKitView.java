// Stand-in for CameraKit's CameraKitView (the camera library is not served here, and the camera is
// a device): a plain camera view with the members the capture screen calls. Its picture is the
// image file that the system property camera.image names (the start's settings), handed back as
// JPEG bytes: a JPEG file as it is, EXIF orientation included; any other image re-encoded.
// Opening it asks for the CAMERA permission first, as the real view does.
package com.camerakit;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class CameraKitView extends FrameLayout {

    public interface PermissionsListener {
        void onPermissionsSuccess();

        void onPermissionsFailure();
    }

    public interface ImageCallback {
        void onImage(CameraKitView view, byte[] jpeg);
    }

    private static final int PERMISSION_REQUEST_CODE = 2847;

    private PermissionsListener permissionsListener;
    private boolean permissionRequested;
    private boolean open;
    private int facing;
    private int flash;

    public CameraKitView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPermissionsListener(PermissionsListener permissionsListener) {
        this.permissionsListener = permissionsListener;
    }

    /** Opens the camera once CAMERA is granted; asks for it once, and reports a refusal. */
    public void onStart() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            open = true;
            if (permissionsListener != null) {
                permissionsListener.onPermissionsSuccess();
            }
        } else if (!permissionRequested && getContext() instanceof Activity) {
            permissionRequested = true;
            ActivityCompat.requestPermissions((Activity) getContext(), new String[] {Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE);
        } else if (permissionsListener != null) {
            permissionsListener.onPermissionsFailure();
        }
    }

    public void onResume() {}

    public void onPause() {}

    public void onStop() {
        open = false;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            onStart();
        }
    }

    /** Takes a picture and hands its JPEG bytes to the callback on the UI thread. */
    public void captureImage(ImageCallback callback) {
        if (!open) {
            throw new IllegalStateException("The camera is not open (no CAMERA permission)");
        }
        String name = System.getProperty("camera.image");
        if (name == null) {
            throw new IllegalStateException("No camera picture: set camera.image to an image file");
        }
        byte[] picture;
        try {
            picture = Files.readAllBytes(new File(name).toPath());
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read camera.image " + name, e);
        }
        if (picture.length < 2 || (picture[0] & 0xff) != 0xff || (picture[1] & 0xff) != 0xd8) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(picture, 0, picture.length);
            if (bitmap == null) {
                throw new IllegalStateException("camera.image " + name + " is not an image");
            }
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            picture = jpeg.toByteArray();
        }
        byte[] jpeg = picture;
        post(() -> callback.onImage(this, jpeg));
    }

    public void toggleFacing() {
        facing = facing == 0 ? 1 : 0;
    }

    /** 0 for the back camera, 1 for the front one. */
    public int getFacing() {
        return facing;
    }

    /** 0 off, 1 on. */
    public int getFlash() {
        return flash;
    }

    public void setFlash(int flash) {
        this.flash = flash;
    }
}
