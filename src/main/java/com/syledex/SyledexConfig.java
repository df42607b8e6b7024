/*
 * Holds the scanner's per-instance settings and wraps process-wide decoder options in static
 * accessors. The constructor initialises the decoder with the license key, then sets defaults for
 * drawing, feedback and region of interest, and caps the global thread count. The region of
 * interest is kept in percentages of the preview: setRegionOfInterest validates and replaces it.
 * applyRegionOfInterest then maps it into the decoder's image space for a given transformation,
 * pushes it into decoderConfig and remembers what it applied so unchanged regions are skipped. The
 * static methods read and write global options, so every instance sees their effect.
 */
package com.syledex;

import android.content.Context;
import android.graphics.Color;

import com.syledex.enums.SyledexResolution;

public class SyledexConfig {
    /**
     * Comes from license initialisation and is the object that receives the mapped region in
     * applyRegionOfInterest.
     */
    private final Syledex.Config decoderConfig;

    private boolean beepOnSuccessEnabled;

    private boolean closeSessionOnResultEnabled;

    private int locationLineColor;

    private float locationLineWidth;

    private boolean imageResultEnabled;

    private boolean locationInImageResultEnabled;

    private boolean locationInPreviewEnabled;
    /**
     * Null until the first applyRegionOfInterest call, so that first call always reaches the
     * decoder. It holds the untransformed percentages, not the mapped ones.
     */
    Syledex.BKRect appliedRegion;

    private boolean pinchToZoomEnabled;

    private Syledex.BKRect regionOfInterest;

    private boolean regionOfInterestVisible;
    private int roiLineColor;

    private float roiLineWidth;

    private int roiOverlayBackgroundColor;
    private int thresholdBetweenDuplicatesScans;

    private boolean thumbnailOnResultEnabled;

    private boolean vibrateOnSuccessEnabled;

    private SyledexResolution syledexResolution;

    public SyledexConfig(Context context, String licenseKey, Syledex.LicenseCheckListener listener) {
        // The application context is passed rather than the caller's context, and ConfigInit runs
        // on the returned config before any option is set.
        decoderConfig = Syledex.InitializeWithLicenseKey(context.getApplicationContext(), licenseKey, listener);
        decoderConfig.ConfigInit();
        locationLineColor = Color.RED;
        locationLineWidth = 4;
        roiLineColor = Color.RED;
        roiLineWidth = 3;
        roiOverlayBackgroundColor = SyledexDefaults.OVERLAY_COLOR;
        closeSessionOnResultEnabled = true;
        imageResultEnabled = false;
        locationInImageResultEnabled = false;
        // Global option: on a one-core device this writes 1, and on anything with more cores it
        // writes 2. It affects every instance, not just this one.
        Syledex.SetGlobalOption(Syledex.Config.GlobalOption_SetMaximumThreads, Math.min(2, Runtime.getRuntime().availableProcessors()));
        // Percent units, so 0, 0, 100, 100 means the whole preview.
        regionOfInterest = new Syledex.BKRect(0, 0, 100, 100);
        locationInPreviewEnabled = true;
        pinchToZoomEnabled = false;
        regionOfInterestVisible = false;
        syledexResolution = SyledexDefaults.DEFAULT_RESOLUTION;
        beepOnSuccessEnabled = true;
        vibrateOnSuccessEnabled = true;
        thresholdBetweenDuplicatesScans = 5;
        thumbnailOnResultEnabled = true;
    }

    /**
     * This flag is static, so it is shared by every instance and by SyledexLog. It is false until
     * set.
     */
    public static boolean LogsEnabled;

    public static int GetMulticodeCachingDuration() {
        return Syledex.GetGlobalOption(Syledex.Config.GlobalOption_MulticodeCachingDuration);
    }

    public static int GetThreadsLimit() {
        return Syledex.GetGlobalOption(Syledex.Config.GlobalOption_SetMaximumThreads);
    }

    public static boolean IsMulticodeCachingEnabled() {
        // Only an exact value of 1 counts as enabled, which matches the 1/0 encoding written by
        // SetMulticodeCachingEnabled.
        return Syledex.GetGlobalOption(Syledex.Config.GlobalOption_MulticodeCachingEnabled) == 1;
    }


    public static void SetMulticodeCachingDuration(int timeInMilliseconds) {
        Syledex.SetGlobalOption(Syledex.Config.GlobalOption_MulticodeCachingDuration, timeInMilliseconds);
    }


    public static void SetMulticodeCachingEnabled(boolean enabled) {
        Syledex.SetGlobalOption(Syledex.Config.GlobalOption_MulticodeCachingEnabled, enabled ? 1 : 0);
    }

    public static void SetThreadsLimit(int threadsLimit) {
        // Only an upper bound is checked against the core count. For example, 8 on a 4-core device
        // throws before anything is written.
        if (threadsLimit > Runtime.getRuntime().availableProcessors()) {
            throw new IllegalArgumentException("threadsLimit exceed the number of available CPU cores");
        }

        Syledex.SetGlobalOption(Syledex.Config.GlobalOption_SetMaximumThreads, threadsLimit);
    }

    // Maps the region of interest into the decoder's image space; returns false if it is already applied
    boolean applyRegionOfInterest(boolean force, int imageTransformation, int fromWidth, int fromHeight, int toWidth, int toHeight) {
        // The skip check compares field values, not references. It works because
        // setRegionOfInterest always installs a new BKRect instead of mutating the one
        // appliedRegion points to. A change in image sizes or transformation alone is not
        // detected, so callers pass force to re-apply in that case.
        if (!force && appliedRegion != null && appliedRegion.left == regionOfInterest.left && appliedRegion.top == regionOfInterest.top && appliedRegion.width == regionOfInterest.width && appliedRegion.height == regionOfInterest.height) {
            return false;
        }

        float top     = regionOfInterest.top;
        float left    = regionOfInterest.left;
        float width   = regionOfInterest.width;
        float height  = regionOfInterest.height;

        float finalTop    = top;
        float finalLeft   = left;
        float finalWidth  = width;
        float finalHeight = height;

        switch (imageTransformation) {
            case 1:
            case 3:
                if (fromHeight != toHeight) { // offset is compensated by dimension difference
                    // Scales the height into the taller target and shifts it by half the
                    // difference. For example, with top 0, height 100, fromHeight 800 and toHeight
                    // 1000, the result is height 80 and top (0 + 100) / 1000 × 100 = 10, centring
                    // the source band.
                    finalHeight = (height / 100 * fromHeight) / toHeight * 100;
                    finalTop = (top / 100 * fromHeight + (toHeight - fromHeight) / 2f) / toHeight * 100;
                    finalWidth = width;
                } else if (fromWidth != toWidth) {
                    finalHeight = height;
                    finalWidth = (width / 100 * fromWidth) / toWidth * 100;
                    finalLeft = (left / 100 * fromWidth + (toWidth - fromWidth) / 2f) / toWidth * 100;
                } else {
                    finalHeight = height;
                    finalWidth = width;
                }


                // Transformation 3 mirrors both axes of the result. For example, top 20 with
                // height 30 becomes top 100 − 50 = 50.
                if (imageTransformation == 3) {
                    finalTop = 100 - (finalTop + finalHeight);
                    finalLeft = 100 - (finalLeft + finalWidth);
                }
                break;
            case 0:
            case 2:
                if (fromHeight != toHeight) { // offset is compensated by dimension difference
                    finalHeight = (height / 100 * fromHeight) / toHeight * 100;
                    finalTop = (top / 100 * fromHeight + (toHeight - fromHeight) / 2f) / toHeight * 100;
                    finalWidth = width;

                    // Transformations 0 and 2 turn the image a quarter turn, so width and height
                    // trade places before the origin is moved.
                    float swp = finalWidth;
                    finalWidth = finalHeight;
                    finalHeight = swp;

                    // swap X and Y
                    float fY = finalTop;
                    // New top is measured from the far edge of the old horizontal axis. For
                    // example, with equal sizes and a region of 20, 30, 50, 25, the swapped height
                    // is 50, so top = 100 − (20 + 50) = 30 and left = old top 30. The result is
                    // 30, 30, 25, 50.
                    finalTop = 100 - (finalLeft + finalHeight);
                    finalLeft = fY;
                } else if (fromWidth != toWidth) {
                    finalWidth = (width / 100 * fromWidth) / toWidth * 100;

                    float swp = finalWidth;
                    finalWidth = finalHeight;
                    finalHeight = swp;

                    // swap X and Y
                    float fY = finalTop;
                    // Here the old horizontal extent, scaled into the wider target and offset by
                    // half the width difference, is measured from the far edge to give the new
                    // top. finalLeft still takes the unscaled original top, because finalTop was
                    // not changed in this branch.
                    finalTop = (toWidth - ((toWidth - fromWidth) / 2f + (left + width) / 100 * fromWidth)) / toWidth * 100;
                    finalLeft = fY;
                } else {
                    float swp = finalWidth;
                    finalWidth = finalHeight;
                    finalHeight = swp;

                    // swap X and Y
                    float fY = finalTop;
                    finalTop = 100 - (finalLeft + finalHeight);
                    finalLeft = fY;
                }

                // Transformation 2 is the quarter-turn result mirrored on both axes, using the
                // same 100 − (start + size) rule as case 3.
                if (imageTransformation == 2) {
                    finalLeft = 100 - (finalLeft + finalWidth);
                    finalTop = 100 - (finalTop + finalHeight);
                }
                break;
            // Any other transformation value passes the stored percentages through unchanged.
            default:
                break;
        }

        decoderConfig.SetRegionOfInterest(finalLeft, finalTop, finalWidth, finalHeight);
        // Stores the caller-facing region, not the mapped values, so the next call compares like
        // with like.
        appliedRegion = regionOfInterest;

        return true;
    }

    public Syledex.BKRect getRegionOfInterest() {
        // Returns a copy, so callers cannot change the stored region behind the skip check in
        // applyRegionOfInterest.
        return new Syledex.BKRect(regionOfInterest.left, regionOfInterest.top, regionOfInterest.width, regionOfInterest.height);
    }
    /**
     * Sets the region of interest (ROI).
     * Pass values in percentages for full view width and height.
     * For example if you want to scan a barcode only on a rectangle region with top left point being at
     * 20% width and 30% height from the whole preview area and width and height of that rectangle are 50%
     * and 25% respectively pass the values 20, 30, 50, 25
     * @param left left X of the ROI
     * @param top top Y of the ROI
     * @param width width of the ROI
     * @param height height of the ROI
     */
    public void setRegionOfInterest(float left, float top, float width, float height)
    {
        // Rules enforced in order: the origin lies in 0–99, each size is above 0 and at most 100,
        // and the region stays inside the frame. For example, left 60 with width 50 gives 110 and
        // is rejected by the third check.
        if (left < 0 || left > 99 || top < 0 || top > 99) {
            throw new IllegalArgumentException("left and top must be between 0 and 99");
        }
        if (width > 100 || width <= 0 || height > 100 || height <= 0) {
            throw new IllegalArgumentException("width and height must be between 1 and 100");
        }
        if (left + width > 100 || top + height > 100) {
            throw new IllegalArgumentException("left + width and top + height must be <= 100");
        }

        // A fresh object is created each time, which keeps appliedRegion holding the previous
        // values until the region is applied again.
        this.regionOfInterest = new Syledex.BKRect(left,top,width,height);

    }

    public SyledexResolution getSyledexResolution() {
        return syledexResolution;
    }

    public Syledex.Config getDecoderConfig() {
        return decoderConfig;
    }

    public int getLocationLineColor() {
        return locationLineColor;
    }

    public float getLocationLineWidth() {
        return locationLineWidth;
    }

    public int getRoiLineColor() {
        return roiLineColor;
    }

    public float getRoiLineWidth() {
        return roiLineWidth;
    }

    public int getRoiOverlayBackgroundColor() {
        return roiOverlayBackgroundColor;
    }

    public int getThresholdBetweenDuplicatesScans() {
        return thresholdBetweenDuplicatesScans;
    }

    public boolean getThumbnailOnResulEnabled() {
        return thumbnailOnResultEnabled;
    }

    public boolean isBeepOnSuccessEnabled() {
        return beepOnSuccessEnabled;
    }

    public boolean isCloseSessionOnResultEnabled() {
        return closeSessionOnResultEnabled;
    }

    public boolean isImageResultEnabled() {
        return imageResultEnabled;
    }

    public boolean isLocationInImageResultEnabled() {
        return locationInImageResultEnabled;
    }

    public boolean isLocationInPreviewEnabled() {
        return locationInPreviewEnabled;
    }

    public boolean isPinchToZoomEnabled() {
        return pinchToZoomEnabled;
    }

    public boolean isRegionOfInterestVisible() {
        return regionOfInterestVisible;
    }

    public boolean isVibrateOnSuccessEnabled() {
        return vibrateOnSuccessEnabled;
    }

    public void setSyledexResolution(SyledexResolution syledexResolution) {
        this.syledexResolution = syledexResolution;
    }

    public void setBeepOnSuccessEnabled(boolean beepOnSuccessEnabled) {
        this.beepOnSuccessEnabled = beepOnSuccessEnabled;
    }

    public void setCloseSessionOnResultEnabled(boolean closeSessionOnResultEnabled) {
        this.closeSessionOnResultEnabled = closeSessionOnResultEnabled;
    }

    public void setImageResultEnabled(boolean imageResultEnabled) {
        this.imageResultEnabled = imageResultEnabled;
    }

    public void setLocationInImageResultEnabled(boolean locationInImageResultEnabled) {
        this.locationInImageResultEnabled = locationInImageResultEnabled;
    }

    public void setLocationInPreviewEnabled(boolean locationInPreviewEnabled) {
        this.locationInPreviewEnabled = locationInPreviewEnabled;
    }

    public void setLocationLineColor(int locationLineColor) {
        this.locationLineColor = locationLineColor;
    }

    public void setLocationLineWidth(float locationLineWidth) {
        this.locationLineWidth = locationLineWidth;
    }

    public void setPinchToZoomEnabled(boolean pinchToZoomEnabled) {
        this.pinchToZoomEnabled = pinchToZoomEnabled;
    }

    public void setRegionOfInterestVisible(boolean regionOfInterestVisible) {
        this.regionOfInterestVisible = regionOfInterestVisible;
    }

    public void setRoiLineColor(int roiLineColor) {
        this.roiLineColor = roiLineColor;
    }

    public void setRoiLineWidth(float roiLineWidth) {
        this.roiLineWidth = roiLineWidth;
    }

    public void setRoiOverlayBackgroundColor(int roiOverlayBackgroundColor) {
        this.roiOverlayBackgroundColor = roiOverlayBackgroundColor;
    }

    public void setThresholdBetweenDuplicatesScans(int thresholdBetweenDuplicatesScans) {
        this.thresholdBetweenDuplicatesScans = thresholdBetweenDuplicatesScans;
    }

    public void setThumbnailOnResultEnabled(boolean thumbnailOnResultEnabled) {
        this.thumbnailOnResultEnabled = thumbnailOnResultEnabled;
    }

    public void setVibrateOnSuccessEnabled(boolean vibrateOnSuccessEnabled) {
        this.vibrateOnSuccessEnabled = vibrateOnSuccessEnabled;
    }
}
