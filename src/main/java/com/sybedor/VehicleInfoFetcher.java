/*
 * Checks a VIN when built, then answers three lookups through the listener held in callback, which
 * must be set before any fetch because every result path dereferences it. Year, make, model and
 * engine come synchronously from VinVehicleInfo. TSB and recall reports are downloaded by a
 * DownloadTask that gets this object as its DownloadListener. onDownloaded tells the two reports
 * apart only by the suffix of the download name.
 */
package com.sybedor;

import android.content.Context;

import com.sybedor.api.external.LVMResult;

import java.util.HashMap;

/**
 * Looks up one VIN: year, make, model and engine from the vins.json data, TSB and recall reports
 * from the vehicle report server as "<VIN>.tsb" and "<VIN>.recall" downloads.
 */
public final class VehicleInfoFetcher implements DownloadListener {
    /**
     * Two %s slots: the VIN first, then the report type, "tsb" or "recall".
     */
    public static final String REPORT_URL = "https://api.gammavendor.example/vehicle/report?vin=%s&type=%s";

    public final String vin;
    public final Context context;
    public VehicleInfoCallback callback;

    public VehicleInfoFetcher(String vin, Context context) {
        if (!VinDecoder.isValidVin(vin)) {
            throw new AppRuntimeException("Invalid VIN: " + vin);
        }
        this.vin = vin;
        this.context = context;
    }

    public final void fetchYearMakeModel() {
        HashMap<String, String> info = VinVehicleInfo.lookupVehicleInfo(context, vin);
        // An empty map covers a VIN that is too short, one missing from the data, and an
        // unreadable asset, and all three are reported as the same error.
        if (info.isEmpty()) {
            callback.listener.onError(LVMResult.Fail("No vehicle information for " + vin));
            return;
        }
        callback.listener.onYearMakeModelEngineInfoRequestComplete(LVMResult.Success("Vehicle information found"),
                info.get("Model Year"), info.get("Make"), info.get("Model"), info.get("Engine Type"));
    }

    public final void fetchTsbs() {
        fetchReport("tsb");
    }

    public final void fetchRecalls() {
        fetchReport("recall");
    }

    public final void fetchReport(String type) {
        // The download name is the VIN with the type as its suffix, e.g. "<VIN>.tsb", and
        // onDownloaded routes the result by that suffix.
        new DownloadTask(this).execute(new DownloadRequest(String.format(REPORT_URL, vin, type), vin + "." + type));
    }

    @Override
    public final void onDownloaded(String name, byte[] data) {
        // Any name not ending in .tsb is treated as a recall report.
        if (name.endsWith(".tsb")) {
            callback.listener.onTSBRequestComplete(LVMResult.Success("TSB report retrieved"), new String(data));
        } else {
            callback.listener.onRecallRequestComplete(LVMResult.Success("Recall report retrieved"), new String(data));
        }
    }

    @Override
    public final void onDownloadFailed(String status) {
        // The download's status text becomes the failure description, whichever report was
        // requested.
        callback.listener.onError(LVMResult.Fail(status));
    }

    @Override
    public final void onOpen() {
    }

    @Override
    public final void onClose() {
    }
}
