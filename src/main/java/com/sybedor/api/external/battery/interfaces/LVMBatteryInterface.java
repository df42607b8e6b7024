package com.sybedor.api.external.battery.interfaces;

import com.sybedor.api.external.LVMMake;
import com.sybedor.api.external.battery.infopassing.BatteryInfo;
import com.sybedor.api.external.communication.LVMInteractionListener;
import com.sybedor.api.external.communication.LVMRegistrationListener;

/**
 * batteryCapacity is passed separately from BatteryInfo.getCapacityInAh(), and nothing here ties
 * the two together. forceRegisterBattery takes no BatteryInfo, so it carries only the serial
 * number, make and capacity.
 */
public interface LVMBatteryInterface {

    /**
     * Registers the battery
     * @param serialNumber the serial number
     * @param make the make used for the registration
     * @param batteryCapacity the capacity rating of the battery
     * @param batteryInfo information about the battery
     * @param registrationListener the interface through which the client will receive info regarding the successfulness of the registration procedure
     * @param interactionListener the interface through which the client will be notified that an interaction from the user is required
     */
    void registerBattery(String serialNumber, LVMMake make, int batteryCapacity, BatteryInfo batteryInfo, LVMRegistrationListener registrationListener, LVMInteractionListener interactionListener);

    /**
     * Registers the battery while <b>ignoring specific warnings from the registration system</b>
     * @param serialNumber the serial number
     * @param make the make used for the registration
     * @param batteryCapacity the capacity rating of the battery
     * @param registrationListener the interface through which the client will receive info regarding the successfulness of the registration procedure
     * @param interactionListener the interface through which the client will be notified that an interaction from the user is required
     */
    void forceRegisterBattery(String serialNumber, LVMMake make, int batteryCapacity, LVMRegistrationListener registrationListener, LVMInteractionListener interactionListener);

}
