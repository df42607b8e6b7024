package com.sybedor.api.external.interfaces;

import com.sybedor.api.external.communication.LVMVehicleInfoListener;

/**
 * Year/make/model interface
 */
public interface LVMVehicleInfoInterface {

    /**
     * Retrieves the year, make, and vehicle information from the car
     *
     * @param vin vehicle VIN
     * @param listener response listener
     */
    void retrieveYearMakeModelEngineInformation(final String vin, final LVMVehicleInfoListener listener);

    /**
     * Retrieves technical service bulletin information
     *
     * @param vin vehicle VIN
     * @param listener response listener
     */
    void retrieveTSBInformation(final String vin, final LVMVehicleInfoListener listener);

    /**
     * Retrieves recall information
     *
     * @param vin vehicle VIN
     * @param listener response listener
     */
    void retrieveRecallInformation(final String vin, final LVMVehicleInfoListener listener);
}
