/*
 * Each lookup builds a new VehicleInfoFetcher for the VIN, attaches a VehicleInfoCallback wrapping
 * the listener, and starts one fetch: recalls, year, make, model and engine, or TSBs. An
 * AppRuntimeException thrown while building or starting the fetch reaches the listener as a failed
 * LVMResult with its message. Other exceptions propagate to the caller. No fetcher is kept between
 * calls.
 */
package com.sybedor;

import android.content.Context;

import com.sybedor.api.external.LVMResult;
import com.sybedor.api.external.communication.LVMVehicleInfoListener;
import com.sybedor.api.external.interfaces.LVMVehicleInfoInterface;

/** Manages calls to fetch vehicle information. */
public final class VehicleInfoService extends LvmApiBase implements LVMVehicleInfoInterface {

    /**
     * Passed to every fetcher this service creates.
     */
    public final Context context;

    public VehicleInfoService(Context context) {
        this.context = context;
    }

    @Override
    public final void retrieveRecallInformation(String vin, LVMVehicleInfoListener listener) {
        try {
            VehicleInfoFetcher fetcher = new VehicleInfoFetcher(vin, context);
            fetcher.callback = new VehicleInfoCallback(listener);
            fetcher.fetchRecalls();
        } catch (AppRuntimeException e) {
            // The failure goes through the same listener that results would reach.
            listener.onError(LVMResult.Fail(e.getMessage()));
        }
    }

    @Override
    public final void retrieveYearMakeModelEngineInformation(String vin, LVMVehicleInfoListener listener) {
        try {
            VehicleInfoFetcher fetcher = new VehicleInfoFetcher(vin, context);
            fetcher.callback = new VehicleInfoCallback(listener);
            fetcher.fetchYearMakeModel();
        } catch (AppRuntimeException e) {
            listener.onError(LVMResult.Fail(e.getMessage()));
        }
    }

    @Override
    public final void retrieveTSBInformation(String vin, LVMVehicleInfoListener listener) {
        try {
            VehicleInfoFetcher fetcher = new VehicleInfoFetcher(vin, context);
            fetcher.callback = new VehicleInfoCallback(listener);
            fetcher.fetchTsbs();
        } catch (AppRuntimeException e) {
            listener.onError(LVMResult.Fail(e.getMessage()));
        }
    }
}
