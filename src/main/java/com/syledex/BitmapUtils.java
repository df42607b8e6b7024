package com.syledex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Region;
import android.graphics.YuvImage;
import android.os.Handler;
import android.os.Looper;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.Surface;

import com.syledex.interfaces.SyledexResultCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Bitmap helpers for scan results; camera frames are expected as NV21 data.
 */
class BitmapUtils {

    private static final String TAG = "d";

    /**
     * One entry per result, in the same order.
     */
    static Syledex.BKLocation[] extractLocations(Syledex.Result[] results) {
        Syledex.BKLocation[] locations = new Syledex.BKLocation[results.length];
        for (int i = 0; i < results.length; i++) {
            locations[i] = results[i].location;
        }
        return locations;
    }

    /**
     * Convert passed syledex image to bitmap
     *
     * @param bkImage Syledex image
     * @return result bitmap
     */
    static Bitmap toBitmap(Syledex.BKImage bkImage) {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            // NV21 needs width*height*3/2 bytes, e.g. 1280x720 needs 1,382,400.
            YuvImage yuvImage = new YuvImage(bkImage.pixels, ImageFormat.NV21, bkImage.width, bkImage.height, null);
            // JPEG at quality 75 is lossy, so the bitmap is not pixel-exact to the frame.
            yuvImage.compressToJpeg(new android.graphics.Rect(0, 0, bkImage.width, bkImage.height), 75, baos);
            byte[] imageBytes = baos.toByteArray();
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inMutable = true;
            Bitmap bmp = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, opt);
            // The copy is mutable; null when the JPEG cannot be decoded.
            return bmp != null ? bmp.copy(bmp.getConfig(), true) : null;
        } catch (IOException | IllegalArgumentException e) {
            SyledexLog.d(TAG, "Result image is not created: " + e.getMessage());
            return null;
        }
    }

    /**
     * Create bitmap from preview data
     *
     * @param bkImage        preview image
     * @param screenRotation screen rotation value
     * @param cropWidth      crop width
     * @param cropHeight     crop height
     * @param width          preview width
     * @param height         preview height
     * @param locations      barcode locations
     * @param color          location color
     * @param strokeWidth    location width
     * @return back previewed image
     */
    static Bitmap createResultImage(Syledex.BKImage bkImage, int screenRotation, int cropWidth, int cropHeight, int width, int height, Syledex.BKLocation[] locations, int color, float strokeWidth) {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            YuvImage yuvImage = new YuvImage(bkImage.pixels, ImageFormat.NV21, bkImage.width, bkImage.height, null);
            yuvImage.compressToJpeg(new android.graphics.Rect(0, 0, bkImage.width, bkImage.height), 75, baos);
            byte[] imageBytes = baos.toByteArray();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true;
            Bitmap bmp = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
            if (bmp != null) {
                if (locations != null) {
                    // Locations are drawn before rotation, so their points must be in unrotated
                    // camera frame pixels.
                    drawLocations(bmp, locations, color, strokeWidth);
                }
                // rotate image to device rotation
                switch (screenRotation) {
                    // The frame is rotated 90 degrees from the screen: ROTATION_0 uses 90,
                    // ROTATION_90 uses 0, ROTATION_180 uses 270, ROTATION_270 uses 180.
                    case (Surface.ROTATION_90):
                        return rotateAndCrop(bmp, 0, cropWidth, cropHeight, width, height);
                    case (Surface.ROTATION_180):
                        return rotateAndCrop(bmp, 270, cropWidth, cropHeight, width, height);
                    case (Surface.ROTATION_270):
                        return rotateAndCrop(bmp, 180, cropWidth, cropHeight, width, height);
                    default:
                        return rotateAndCrop(bmp, 90, cropWidth, cropHeight, width, height);
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            SyledexLog.d(TAG, "Result image is not created: " + e.getMessage());
        }
        return null;
    }

    /**
     * Create annotated bitmap
     *
     * @return back previewed image
     */
    static Bitmap annotateBitmap(Syledex.Result[] results, Bitmap bitmap, boolean showingLocations, int color, float strokeWidth) {
        Bitmap toReturn;
        try {
            // Drawing happens on a mutable copy, so the passed bitmap is left unchanged.
            Bitmap resultBitmap = bitmap.copy(bitmap.getConfig(), true);
            Syledex.BKLocation[] locations = null;
            if (showingLocations) {
                locations = extractLocations(results);
                drawLocations(resultBitmap, locations, color, strokeWidth);
            }
            toReturn = resultBitmap;
        } catch (IllegalStateException | IllegalArgumentException e) {
            SyledexLog.d(TAG, "Result image is not created: " + e.getMessage());
            toReturn = null;
        }
        return toReturn;
    }

    /**
     * Draw barcode locations on given bitmap
     *
     * @param previewImageBitmap bitmap
     * @param locations          barcode locations
     * @param color              stroke color
     * @param strokeWidth        stroke width
     */
    static void drawLocations(Bitmap previewImageBitmap, Syledex.BKLocation[] locations, int color, float strokeWidth) {
        try {
            // A null bitmap, null locations or an empty array draws nothing.
            if (previewImageBitmap != null && locations != null && locations.length > 0) {
                Canvas canvas = new Canvas(previewImageBitmap);
                // One path collects every location, so all outlines share one paint and one draw
                // call.
                Path path = new Path();
                for (Syledex.BKLocation location : locations) {
                    for (int i = 0; i < location.points.length; i++) {
                        // The first point also gets a lineTo to itself; close() joins the last
                        // point back to the first.
                        if (i == 0) {
                            path.moveTo(location.points[i].x, location.points[i].y);
                        }
                        path.lineTo(location.points[i].x, location.points[i].y);
                    }
                    path.close();
                }
                Paint p = new Paint();
                p.setStyle(Paint.Style.STROKE);
                p.setColor(color);
                p.setStrokeWidth(strokeWidth);
                canvas.drawPath(path, p);
            }
        } catch (IllegalStateException | IllegalArgumentException e) {
            SyledexLog.d(TAG, "Drawing results locations failed: " + e.getMessage());
        }
    }

    /**
     * Rotate and crop camera preview image.
     *
     * @param previewImageBitmap preview image bitmap
     * @param rotateAngle        rotation angle
     * @param cropWidth          crop width
     * @param cropHeight         crop height
     * @param width              preview image width
     * @param height             preview image height
     * @return rotated/cropped bitmap
     */
    private static Bitmap rotateAndCrop(Bitmap previewImageBitmap, float rotateAngle, int cropWidth, int cropHeight, int width, int height) {
        // Keeps a centered crop. For example, a 1280 wide bitmap, view width 1000 and crop width
        // 800 give ratio 1.28, offset 128 and crop width 1024.
        Bitmap returnImage = previewImageBitmap;
        int cropX = 0;
        int croppedWidth = previewImageBitmap.getWidth();
        int cropY = 0;
        int croppedHeight = previewImageBitmap.getHeight();

        if (rotateAngle == 0 || rotateAngle == 180) {
            // Crop camera feed width and height
            if (cropWidth != width) {
                float widthRatio = (float) previewImageBitmap.getWidth() / (float) width;
                float defaultChange = ((float) width - cropWidth) / 2;
                cropX = (int) Math.floor(defaultChange * widthRatio);
                croppedWidth = (int) Math.floor(cropWidth * widthRatio);
            }
            if (cropHeight != height) {
                float heightRatio = (float) previewImageBitmap.getHeight() / (float) height;
                float defaultChange = ((float) height - cropHeight) / 2;
                cropY = (int) Math.floor(defaultChange * heightRatio);
                croppedHeight = (int) Math.floor(cropHeight * heightRatio);
            }
        } else {
            // Crop camera feed width and height (bitmap axes are swapped)
            if (cropWidth != width) {
                float heightRatio = (float) previewImageBitmap.getHeight() / (float) width;
                float defaultChange = ((float) width - cropWidth) / 2;
                cropY = (int) Math.floor(defaultChange * heightRatio);
                croppedHeight = (int) Math.floor(cropWidth * heightRatio);
            }
            if (cropHeight != height) {
                float widthRatio = (float) previewImageBitmap.getWidth() / (float) height;
                float defaultChange = ((float) height - cropHeight) / 2;
                cropX = (int) Math.floor(defaultChange * widthRatio);
                croppedWidth = (int) Math.floor(cropHeight * widthRatio);
            }
        }

        try {
            // createBitmap crops first and then applies the rotation matrix.
            if (rotateAngle != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotateAngle);
                returnImage = Bitmap.createBitmap(returnImage, cropX, cropY, croppedWidth, croppedHeight, matrix, true);
            } else {
                returnImage = Bitmap.createBitmap(returnImage, cropX, cropY, croppedWidth, croppedHeight);
            }
            if (returnImage != null) {
                // createBitmap may return the source itself when nothing changes, so the source is
                // recycled only when a new bitmap was made.
                if (returnImage != previewImageBitmap) {
                    previewImageBitmap.recycle();
                }
            } else {
                returnImage = previewImageBitmap;
            }
        } catch (IllegalArgumentException e) {
            // On failure the uncropped, unrotated input is returned and not recycled.
            SyledexLog.d(TAG, "Bitmap rotation failed: " + e.getMessage());
        }
        return returnImage;
    }

    /**
     * Total rotation per screen rotation matches createResultImage: none for 90, 270 for 180, 180
     * for 270, and 90 otherwise.
     */
    static private Bitmap rotateBitmap(Bitmap image, int screenRotation) {

        Matrix matrix = new Matrix();

        switch (screenRotation) {
            case (Surface.ROTATION_90):
                break;
            case (Surface.ROTATION_180):
                matrix.postRotate(90);
                matrix.postRotate(180);
                break;
            case (Surface.ROTATION_270):
                matrix.postRotate(180);
                break;
            default:
                matrix.postRotate(90);
        }

        return Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true); // rotating bitmap
    }

    /**
     * Notify barcode result and bitmap
     *
     * @param resultCallback SyledexResultCallback object to be notified
     * @param results        result container
     * @param barcodeImages  Barcode images
     * @param resultImage    Result image
     */
    static void notifyScanningFinished(final SyledexResultCallback resultCallback, final Syledex.Result[] results, final Bitmap[] barcodeImages, final Bitmap resultImage) {
        // Posted to the main looper, so the callback always runs on the UI thread whatever thread
        // calls this.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (resultCallback != null) {
                    resultCallback.scanningFinished(results, barcodeImages, resultImage);
                }
            }
        });
    }

    /**
     * Remove repetitive barcode results
     *
     * @param scannedResults      result values container
     * @param scanResult          scan result
     * @param duplicateDelayValue delay value in seconds for detecting duplicate barcodes
     * @return filtered barcode results
     */
    static Syledex.Result[] filterResults(ArrayList<TimestampedValue<Date, String>> scannedResults, Syledex.Result[] scanResult, int duplicateDelayValue) {
        // Appends every reported barcode to scannedResults and never removes entries. Matching is
        // by textualData.
        ArrayList<Syledex.Result> results = new ArrayList<>();

        for (Syledex.Result result : scanResult) {
            Boolean contains = false;
            TimestampedValue<Date, String> barcodeInfo = new TimestampedValue<>();
            // No break, so the last match wins; that is the most recently added entry.
            for (TimestampedValue<Date, String> validResult : scannedResults) {
                if (validResult.second.equals(result.textualData)) {
                    contains = true;
                    barcodeInfo = validResult;
                }
            }

            // barcode not scanned before
            if (!contains) {
                results.add(result);
                scannedResults.add(new TimestampedValue<>(new Date(), result.textualData));
            } else { // same result exists
                if (barcodeInfo.second != null) {
                    Date lastDetectionDate = barcodeInfo.first;
                    Date currentDetectionDate = new Date();
                    // The elapsed time is in milliseconds. With a delay of 3, a repeat
                    // is reported only after more than 3000 ms.
                    long elapsedMs = currentDetectionDate.getTime() - lastDetectionDate.getTime();
                    // if passed time is more than predefined limit then add result to valid
                    if (elapsedMs > (duplicateDelayValue * 1000) && duplicateDelayValue > 0) {
                        results.add(result);
                        scannedResults.add(new TimestampedValue<>(new Date(), result.textualData));
                    }
                }
            }
        }
        return results.toArray(new Syledex.Result[0]);
    }

    /**
     * Returns the polygon's bounding box plus padding. The area outside the polygon is blurred and
     * the area inside is sharp; the result is rotated like rotateBitmap.
     */
    public static Bitmap cropAndBlurRegion(
            Bitmap source,
            Syledex.BKPoint[] polygon,
            float paddingPercent,
            float blurRadiusPercent,
            int screenRotation,
            Context context) {
        // Find bounding box of the polygon
        float minX = polygon[0].x, minY = polygon[0].y, maxX = polygon[0].x, maxY = polygon[0].y;
        // polygon must have at least one point; coordinates are in source bitmap pixels.
        for (int i = 1; i < polygon.length; i++) {
            float x = polygon[i].x;
            float y = polygon[i].y;
            if (x < minX) minX = x;
            if (x > maxX) maxX = x;
            if (y < minY) minY = y;
            if (y > maxY) maxY = y;
        }

        // Calculate padding as a percentage of polygon size
        float width = maxX - minX;
        float height = maxY - minY;
        float avgDim = (width + height) / 2.0f;
        // For example, a 100x60 box with 10 percent gives avgDim 80 and padding 8, so the bitmap
        // is 116x76.
        float padding = (paddingPercent / 100.0f) * avgDim;

        // Apply padding
        minX -= padding;
        minY -= padding;
        maxX += padding;
        maxY += padding;

        // Calculate new dimensions with padding
        width = maxX - minX;
        height = maxY - minY;

        // Create a new bitmap with the padded size
        Bitmap croppedBitmap = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);

        // Build the polygon path in canvas coordinates
        Path polygonPath = new Path();
        // Points are shifted so the padded box's top-left becomes canvas 0,0.
        polygonPath.moveTo(polygon[0].x - minX + 0, polygon[0].y - minY + 0);
        for (int i = 1; i < polygon.length; i++) {
            polygonPath.lineTo(polygon[i].x - minX + 0, polygon[i].y - minY + 0);
        }
        polygonPath.close();

        // Create a path for the entire canvas
        Path canvasPath = new Path();
        canvasPath.moveTo(0, 0);
        canvasPath.lineTo(width, 0);
        canvasPath.lineTo(width, height);
        canvasPath.lineTo(0, height);
        canvasPath.close();

        // Create a canvas and clear it to transparent
        Canvas canvas = new Canvas(croppedBitmap);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // Clip drawing to the entire canvas
        canvas.clipPath(canvasPath, Region.Op.INTERSECT);

        // Draw the source bitmap onto the canvas
        canvas.drawBitmap(source, -minX + 0, -minY + 0, null);

        // Apply blur using RenderScript
        RenderScript rs = RenderScript.create(context);
        // The whole padded crop is blurred first. The polygon clip later redraws sharp source
        // pixels, so only the area around the barcode stays blurred.
        Allocation input = Allocation.createFromBitmap(rs, croppedBitmap);
        Allocation output = Allocation.createTyped(rs, input.getType());
        ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));

        // Calculate blur radius
        float radius = ((width + height) / 2) * (blurRadiusPercent / 100.0f);
        // ScriptIntrinsicBlur accepts more than 0 and at most 25, so larger values are capped. For
        // example, 116x76 at 50 percent gives 48, which is set to 25. A radius of 0 leaves the crop
        // unblurred.
        if (radius <= 0) {
            radius = 0;
        } else if (radius > 25.0f) {
            radius = 25.0f;
            blur.setRadius(radius);
        } else {
            blur.setRadius(radius);
        }

        if (radius > 0) {
            // Set input and output allocations
            blur.setInput(input);
            // The blur writes to a separate allocation; copyTo then overwrites the crop's pixels
            // with the blurred ones.
            blur.forEach(output);

            // Get the blurred bitmap
            output.copyTo(croppedBitmap);
        }

        // Destroy RenderScript context
        rs.destroy();

        // Restrict drawing to the polygon area
        canvas.clipPath(polygonPath, Region.Op.INTERSECT);

        // Draw the unblurred source bitmap inside the polygon
        canvas.drawBitmap(source, -minX + 0, -minY + 0, null);
        // Rotation comes last, so the blur and the polygon clip use unrotated source coordinates.
        croppedBitmap = rotateBitmap(croppedBitmap, screenRotation);

        return croppedBitmap;
    }

}
