package com.sybedor.api.external.communication;

import com.sybedor.api.external.LVMResult;

/**
 * One listener type serves all three LVMVehicleInfoInterface requests. onError takes only a
 * status, so a listener shared across requests cannot tell which request failed. Each completion
 * callback also carries a status, which should be checked before using the returned strings.
 */
public interface LVMVehicleInfoListener {

    /**
     * Called when the year, make, model, and engine information have been successfully retrieved
     * @param status result of the request
     * @param year year of vehicle
     * @param make make of vehicle
     * @param model model of vehicle
     * @param engine engine code of vehicle
     */
    void onYearMakeModelEngineInfoRequestComplete(LVMResult status, String year, String make, String model, String engine);

    /**
     * Called when the TSB information has been successfully retrieved
     * @param status result of the request
     * @param tsbInfo vehicle TSB information
     */
    void onTSBRequestComplete(LVMResult status, String tsbInfo);

    /**
     * Called when the recall information has been successfully retrieved
     * @param status result of the request
     * @param recallInfo vehicle recall information
     */
    void onRecallRequestComplete(LVMResult status, String recallInfo);

    /**
     * Called when error occurs anywhere in the year/make/model retrieval process
     * @param status error code
     */
    void onError(LVMResult status);
}
