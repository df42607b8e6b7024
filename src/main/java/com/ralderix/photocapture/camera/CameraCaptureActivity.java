/*
 * Runs a camera screen that captures or imports photos, keeps them in a horizontal thumbnail strip
 * and returns their file paths to the caller as an activity result. Launch extras choose single or
 * multiple mode and a maximum count; in single mode the first captured or picked photo ends the
 * activity at once, otherwise photos collect until Done is tapped. Captured bytes are written to a
 * file, their EXIF orientation is adjusted for the device angle and the file is re-encoded as
 * JPEG. Imported images are re-encoded on a fixed thread pool and their results are handed back to
 * the UI thread. Results are RESULT_OK with a path list under SELECTED_IMAGE_LIST, or one of the
 * two custom codes.
 */
package com.ralderix.photocapture.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.camerakit.CameraKitView;
import com.nguyenhoanglam.imagepicker.model.Image;
import com.ralderix.photocapture.R;
import com.ralderix.photocapture.utils.ImageUtils;
import com.ralderix.photocapture.utils.ItemOffsetDecoration;
import com.ralderix.photocapture.utils.LinearLayoutManagerWithSmoothScroller;
import com.ralderix.photocapture.widgets.CaptureImageButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CameraCaptureActivity extends AppCompatActivity implements ItemOnClick, OrientationManager.OrientationListener {

    private static final String TAG = "CameraCaptureActivity";

    /**
     * The plugin reads these custom result codes: back press maps to a cancellation rejection, and
     * empty data maps to an "Images Data is empty" rejection.
     */
    public static final int RESULT_CODE_BACK_PRESS = 9002;
    public static final int RESULT_CODE_EMPTY_DATA = 9003;

    public static String SELECTED_IMAGE_LIST = "selectedImageList";

    protected int maxPhotosSelectionCount = 50;
    protected boolean isSingleCaptureMode = false;
    private CameraKitView cameraKitView;
    private RecyclerView rvSelectedPictures;
    private ImagesRecyclerViewAdapter imagesAdapter = null;
    /**
     * Static initializers run before instance fields, so the thread count is fixed once per
     * process before any pool is created.
     */
    private static int EXECUTOR_THREAD_COUNT = discoverThreadCount();
    /**
     * Shared by all image-import jobs of this activity and shut down in onDestroy.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(EXECUTOR_THREAD_COUNT);
    public static String EXTRA_MAX_PHOTO_SELECTION_COUNT = "maxPhotosSelectionCount";
    public static String EXTRA_CAPTURE_MODE = "captureMode";
    public static int CAPTURE_MODE_SINGLE = 1;
    public static int CAPTURE_MODE_MULTIPLE = 2;

    /**
     * True while imported images are still being re-encoded; the Done button ignores taps until
     * the last import job reports back.
     */
    private boolean isImporting = false;
    private OrientationManager orientationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_capture);

        rvSelectedPictures = findViewById(R.id.rvSelectedPictures1);

        cameraKitView = findViewById(R.id.cameraKitView);
        cameraKitView.setPermissionsListener(new CameraKitView.PermissionsListener() {
            @Override
            public void onPermissionsSuccess() {

            }

            @Override
            public void onPermissionsFailure() {
                 // Shows the settings dialog when the camera view reports that the camera
                 // permission was refused.
                 showPermissionDialog();
            }
        });

        // Get the multiple param

        fetchExtras();


        // setting up adapter for rv
        setUpImageList(new ArrayList<>());

        // Enable the orientation manager.
        orientationManager = new OrientationManager(this, SensorManager.SENSOR_DELAY_NORMAL, this);
        // The manager is created with this activity as listener, and handleRotatedImage later
        // reads its device angle to correct EXIF orientation.
        orientationManager.enable();

        // If single select mode, no need to show done option
        if (isSingleCaptureMode) {
            findViewById(R.id.tvDone).setVisibility(View.GONE);
        }

        CaptureImageButton captureImageButton = findViewById(R.id.btnCaptureImage);
        captureImageButton.setCaptureButtonListener(new CaptureImageButton.CaptureButtonListener() {
            @Override
            public void onCaptureButtonClicked() {
                // The captured JPEG bytes arrive in this callback and are written, rotated and
                // stored by handleRotatedImage.
                cameraKitView.captureImage(new CameraKitView.ImageCallback() {
                    @Override
                    public void onImage(CameraKitView cameraKitView, final byte[] capturedImage) {
                        handleRotatedImage(capturedImage);
                    }
                });
            }
        });

        findViewById(R.id.front_back_camera_switcher).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraKitView cameraKitView = findViewById(R.id.cameraKitView);
                cameraKitView.toggleFacing();
            }
        });

        findViewById(R.id.tvDone).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Taps during an import are dropped so the result cannot miss images that are
                // still being processed.
                if (isImporting) {
                    return;
                }

                ArrayList<String> photos = new ArrayList<>();
                if (imagesAdapter != null && imagesAdapter.getImageList() != null && imagesAdapter.getImageList().size() > 0) {
                    for (ImageData imgData: imagesAdapter.getImageList()) {
                        photos.add(imgData.getFilePath());
                    }
                }

                // With no photos in the strip, the result becomes RESULT_CODE_EMPTY_DATA rather
                // than an empty list.
                onCaptureCompleteSelected(photos);
            }
        });

        findViewById(R.id.ivImagePicker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickImage();
            }
        });

        findViewById(R.id.ivFlash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flash mode 1 is on, 0 is off
                if (cameraKitView.getFlash() == 1) {
                    ((ImageView)findViewById(R.id.ivFlash)).setImageDrawable(ContextCompat.getDrawable(CameraCaptureActivity.this, R.drawable.ic_flash_on_white_24dp));
                    cameraKitView.setFlash(0);
                } else {
                    ((ImageView)findViewById(R.id.ivFlash)).setImageDrawable(ContextCompat.getDrawable(CameraCaptureActivity.this, R.drawable.ic_flash_off_white_24dp));
                    cameraKitView.setFlash(1);
                }
            }
        });
    }

    protected void pickImage() {

    }

    public void onOrientationChange(OrientationManager.ScreenOrientation screenOrientation) { }

    private void showPermissionDialog() {

        // The positive button opens this app's system settings page and leaves the activity
        // running; the negative button exits as a back press, which the plugin reports as a
        // cancellation.
        new AlertDialog.Builder(this).setTitle("Cannot Access Camera").setMessage("It looks like your privacy settings are preventing us from accessing your camera to take pictures of your vehicle. You can fix this by doing the following:\n\n1. Close this app.\n\n2. Open the Settings app.\n\n" +
                "3. Scroll to select the Apps Option and select this app in the list.\n\n" +
                "4. Click on Permissions, Turn the Camera permission on.\n\n" +
                "5. Open this app and try again.")
                .setPositiveButton("OK", (dialog, which) -> {
                    dialog.dismiss();
                    // Open this app's settings page
                    Intent myIntent = new Intent();
                    myIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    myIntent.setData(uri);
                    startActivity(myIntent);
                })

                .setNegativeButton(android.R.string.no, (dialog, which) -> {
                    dialog.dismiss();
                    onBackPressed();
                })
                .show();
    }

    /**
     * Writes the capture to a new file, adds the device angle to the file's stored EXIF angle,
     * rewrites the EXIF tag when the sum differs, then decodes and re-encodes the file as JPEG at
     * quality 85. For example, a stored angle of 90 and a device angle of 270 give (270 + 90) %
     * 360 = 0, so the tag is rewritten to the value for 0 degrees. Errors are only logged, and the
     * photo is then neither shown nor returned.
     */
    private void handleRotatedImage(final byte[] capturedImage) {
        try {
            // Facing 1 is the front camera
            int exifOrientation = orientationManager.getExifOrientation(cameraKitView.getFacing() == 1);
            File photo =  ImageUtils.createFile(this);

            FileOutputStream fos= new FileOutputStream(photo);
            fos.write(capturedImage);
            fos.close();
            Uri imageUri = Uri.fromFile(photo);
            int originalRotation = Rotation.exifOrientationToDegrees(Rotation.getExifOrientation(imageUri, this));
            int rotation = Rotation.exifOrientationToDegrees(exifOrientation);
            int newExifRotation = (rotation + originalRotation) % 360;

            Log.i(TAG, "Old exif angle in degrees: " + originalRotation);
            Log.i(TAG, "device angle in degrees: " + rotation);
            Log.i(TAG, "new orientation in degrees: " + newExifRotation);

            if (newExifRotation != originalRotation) {
                //change here the exif picture orientation angle
                int newOrientation = Rotation.degreesToExifOrientation(newExifRotation);
                Rotation.setExifOrientation(imageUri, newOrientation);
            }

            Bitmap image = ImageUtils.decodeImage(photo.getAbsolutePath());

            // The original file is deleted and its path is reused for the re-encoded bitmap, so
            // the path returned is the one created above.
            photo.delete();
            FileOutputStream outputStream = new FileOutputStream(photo);
            int compression = 85;
            image.compress(Bitmap.CompressFormat.JPEG, compression, outputStream);
            outputStream.close();

            if (photo != null) {
                // Single mode returns immediately with this one path; multiple mode appends a
                // thumbnail and keeps the camera open.
                if (isSingleCaptureMode) {
                    ArrayList<String> files = new ArrayList<>();
                    files.add(photo.getAbsolutePath());
                    onCaptureCompleteSelected(files);
                } else {
                    displayImage(photo.getAbsolutePath());
                }
            }
        } catch (FileNotFoundException e) {
            Log.d(TAG, "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.d(TAG, "Error accessing file: " + e.getMessage());
        }
    }

    /**
     * Delivers the paths under SELECTED_IMAGE_LIST with RESULT_OK; a null or empty list yields
     * RESULT_CODE_EMPTY_DATA instead. Either way the activity finishes.
     */
    private void onCaptureCompleteSelected(ArrayList<String> files) {
        Intent data = new Intent();

        if (files != null && files.size() > 0) {
            data.putStringArrayListExtra(SELECTED_IMAGE_LIST, files);
            setResult(Activity.RESULT_OK, data);
        } else {
            setResult(CameraCaptureActivity.RESULT_CODE_EMPTY_DATA);
        }

        finish();
    }

    private void fetchExtras() {
        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle args = getIntent().getExtras();
            // Any mode value other than CAPTURE_MODE_SINGLE counts as multiple, and single mode
            // forces the maximum to 1 whatever was passed. Without extras, the field defaults of
            // multiple mode and 50 stay.
            isSingleCaptureMode = args.getInt(EXTRA_CAPTURE_MODE, CAPTURE_MODE_MULTIPLE) == CAPTURE_MODE_SINGLE;
            maxPhotosSelectionCount = args.getInt(EXTRA_MAX_PHOTO_SELECTION_COUNT, maxPhotosSelectionCount);

            if (isSingleCaptureMode) {
                maxPhotosSelectionCount = 1;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        cameraKitView.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        cameraKitView.onResume();
    }

    @Override
    protected void onPause() {
        // The camera view is paused and stopped before the superclass call, and started and
        // resumed after it, mirroring the activity lifecycle.
        cameraKitView.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        cameraKitView.onStop();
        super.onStop();
    }


    public interface ImageProcessorCallback {
        void invoke(List<ImageData> newImages);
    }

    /**
     * Starts one job per image on the pool and returns at once. Each job's callback runs on the UI
     * thread, appends to the shared imported list and adds thumbnails. The callback that brings
     * the count to the total, for example the third of three, clears isImporting and restores the
     * Done button.
     */
    public synchronized void processImages(List<Image> images) {

        isImporting = true;
        findViewById(R.id.tvDone).setAlpha(0.4f);

        final List<ImageData> imported = new ArrayList<>();

        Context context = getApplicationContext();

        for (Image image : images) {

            ImageProcessorCallback callback = new ImageProcessorCallback() {

                @Override
                public void invoke(List<ImageData> newImages) {
                    // The job hands its result over to the UI thread, so this runs there.
                    imported.addAll(newImages);

                    Log.d(TAG, imported.size() + " of " + images.size() + " images have been processed: " + newImages);

                    if (imported.size() == images.size()) {
                        isImporting = false;
                        findViewById(R.id.tvDone).setAlpha(1);
                    }

                    displayImages(newImages);


                }
            };

            // Wrapping each image in its own job lets as many images as the pool has threads be
            // re-encoded in parallel, with thumbnails appearing as each one finishes.
            ImageProcessor job = new ImageProcessor(Arrays.asList(image), context, callback);

            executorService.submit(job);
        }
    }

    /**
     * Returns 5 threads on Android 8.0 (API 26) and later, and 3 on earlier versions.
     */
    public static int discoverThreadCount() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return 5;
        }
        return 3;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown lets jobs that were already submitted run but accepts no new ones.
        executorService.shutdown();
        executorService = null;
    }

    private void displayImage(String path) {
        if (path != null) {
            List<ImageData> images = Arrays.asList(new ImageData(path));
            displayImages(images);
        }
    }

    private void displayImage(ImageData image) {
        List<ImageData> images = Arrays.asList(image);
        displayImages(images);
    }

    private void displayImages(List<ImageData> images) {
        if (imagesAdapter != null) {
            imagesAdapter.getImageList().addAll(images);
            // New items are appended at the end, so the inserted range starts at the old size:
            // with 2 items and 1 added, the range is position 2, count 1.
            imagesAdapter.notifyItemRangeInserted(imagesAdapter.getImageList().size() - images.size(), images.size());

            // The scroll is posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (rvSelectedPictures.getLayoutManager() != null) {
                        rvSelectedPictures.getLayoutManager().smoothScrollToPosition(rvSelectedPictures, new RecyclerView.State(), imagesAdapter.getImageList().size());
                    }
                }
            });

        }
    }

    /**
     * Builds the horizontal thumbnail strip and its adapter around the given list, with this
     * activity as click handler; displayImages and onItemClicked later change the list the adapter
     * returns.
     */
    private void setUpImageList(List<ImageData> images) {
        rvSelectedPictures.setHasFixedSize(true);
        rvSelectedPictures.addItemDecoration(new ItemOffsetDecoration((int) getResources().getDimension(R.dimen._8dp), 0,  0, 0));
        rvSelectedPictures.setLayoutManager(new LinearLayoutManagerWithSmoothScroller(this, LinearLayoutManager.HORIZONTAL,false));
        imagesAdapter = new ImagesRecyclerViewAdapter(images, CameraCaptureActivity.this);
        rvSelectedPictures.setAdapter(imagesAdapter);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are forwarded so the camera view can act on the permission request it made,
        // which may end in the settings dialog.
        cameraKitView.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Background job that resolves each picked image to a file path, re-encodes it and posts the
     * resulting ImageData list to the UI thread through the callback.
     */
    public class ImageProcessor implements Callable {

        Context context;
        ImageProcessorCallback callback;
        List<Image> images;

        public ImageProcessor(List<Image> images, Context context, ImageProcessorCallback callback) {
            this.images = images;
            this.context = context;
            this.callback = callback;
        }

        @Override
        public Object call() {

            List<ImageData> processed = new ArrayList<>();
            for (Image image : images) {
                String path = RealPathUtil.getRealPath(this.context, image.getUri());
                ImageData imageData = processImage(path, this.context, true);

                processed.add(imageData);

            }

            if (callback != null) {
                runOnUiThread(() -> callback.invoke(processed));
            }
            return null;
        }

        /**
         * Decodes the image and writes it to a new file as JPEG at quality 40 when downscale is
         * set, and 100 otherwise. If anything throws, the image falls back to its original path so
         * it still appears in the strip.
         */
        public ImageData processImage(String path, Context context, boolean downscale) {
            ImageData imageData;
            try {
                Bitmap bitmap = ImageUtils.decodeImage(path);
                File file = ImageUtils.createFile(context);
                FileOutputStream out = new FileOutputStream(file);
                int compression = 100;
                if (downscale) {
                    compression = 40;
                }
                bitmap.compress(Bitmap.CompressFormat.JPEG, compression, out);
                out.close();
                imageData = new ImageData(file.getAbsolutePath());
            } catch (Exception exc) {
                Log.d(TAG, "Could not downscale image", exc);
                imageData = new ImageData(path);
            }

            return imageData;
        }
    }

    @Override
    public void onItemClicked(int viewId, String filePath) {

        // Only the delete action is handled. The first entry with a matching path is removed and
        // its position notified, so duplicate paths are removed one per tap.
        if (viewId == R.id.nav_image_delete) {
            if (imagesAdapter != null) {
                // Remove the item from the data set in the adapter
                List<ImageData> images = imagesAdapter.getImageList();

                for (int i = 0; i < images.size(); ++i) {
                    ImageData imgData = images.get(i);

                    if (imgData.getFilePath().equals(filePath)) {
                        images.remove(i);
                        imagesAdapter.notifyItemRemoved(i);
                        break;
                    }
                }
            }
        }

    }

    /**
     * Single mode returns the first image's original path directly without re-encoding, or an
     * empty result when nothing was picked. Multiple mode imports the images in the background and
     * keeps the activity open; a null list is ignored.
     */
    protected void sendImages (List<Image> selectedImageList) {
        if (isSingleCaptureMode) {
            ArrayList<String> images = new ArrayList<>();

            if (selectedImageList != null && selectedImageList.size() > 0) {
                String filePathOrg = RealPathUtil.getRealPath(getApplicationContext() ,selectedImageList.get(0).getUri());

                images.add(filePathOrg);
            }

            onCaptureCompleteSelected(images);
        } else {
            if (selectedImageList != null) {
                processImages(selectedImageList);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The plugin maps this code to a "User Cancelled Operation" rejection.
        Intent data = new Intent();
        setResult(RESULT_CODE_BACK_PRESS, data);
        finish();
    }
}
