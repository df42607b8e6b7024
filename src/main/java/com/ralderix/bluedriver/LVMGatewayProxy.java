/*
 * Adapts one LVMGateway to eight capability interfaces by forwarding each call to the gateway only
 * when the gateway also implements the matching interface. Each public method first runs a private
 * support check. That check gets the gateway through an instanceof-guarded getter, logs an error
 * under the "LVM" tag if the cast is impossible, and returns the result. When the capability is
 * supported, the call and its callbacks go straight through; otherwise void methods do nothing and
 * value methods return a fixed default. The gateway reference is the only state and is assigned
 * once, in the constructor.
 */
package com.ralderix.bluedriver;

import android.util.Log;

import com.sybedor.api.external.LVMGateway;
import com.sybedor.api.external.LVMSensorState;
import com.sybedor.api.external.communication.LVMInteractionListener;
import com.sybedor.api.external.communication.LVMLogRequestListener;
import com.sybedor.api.external.communication.LVMSensorListener;
import com.sybedor.api.external.communication.LVMVehicleInfoListener;
import com.sybedor.api.external.communication.LVMVersionCheckListener;
import com.sybedor.api.external.communication.SensorException;
import com.sybedor.api.external.firmware.FirmwareException;
import com.sybedor.api.external.firmware.LVMFirmwareDownloadListener;
import com.sybedor.api.external.firmware.LVMFirmwareUpdateListener;
import com.sybedor.api.external.interfaces.LVMBaaSInterface;
import com.sybedor.api.external.interfaces.LVMBaaSResponseListener;
import com.sybedor.api.external.interfaces.LVMFirmwareInterface;
import com.sybedor.api.external.interfaces.LVMMilInterface;
import com.sybedor.api.external.interfaces.LVMMilStatusListener;
import com.sybedor.api.external.interfaces.LVMOdometerRequestInterface;
import com.sybedor.api.external.interfaces.LVMOdometerRequestListener;
import com.sybedor.api.external.interfaces.LVMSensorInterface;
import com.sybedor.api.external.interfaces.LVMVehicleInfoInterface;
import com.sybedor.api.external.interfaces.LVMVinRetrievalInterface;
import com.sybedor.api.external.interfaces.LVMVinRetrievalListener;
import com.sybedor.api.external.scanning.Infopassing.LVMScanType;
import com.sybedor.api.external.scanning.communication.LVMScanProgressListener;
import com.sybedor.api.external.scanning.interfaces.LVMScanInterface;

/**
 * Implementing all eight interfaces lets callers use the proxy wherever any one capability is
 * expected, even if the wrapped gateway supplies only some of them; only scanning can be probed
 * quietly, via isScanningSupported, while other missing capabilities show up only as log lines and
 * default results.
 */
public class LVMGatewayProxy
        implements
        LVMSensorInterface,
        LVMFirmwareInterface,
        LVMScanInterface,
        LVMVehicleInfoInterface,
        LVMMilInterface,
        LVMOdometerRequestInterface,
        LVMBaaSInterface,
        LVMVinRetrievalInterface {

    /**
     * Log tag shared by every capability check below.
     */
    private final String LVM = "LVM";
    /**
     * Consulted afresh on every call rather than cached per interface; a null gateway makes every
     * instanceof test false, so every method falls back to its default without throwing.
     */
    private LVMGateway gateway;

    /**
     * Stores the gateway without any null or capability check, so an unsupported capability
     * surfaces only later, one call at a time.
     */
    public LVMGatewayProxy(LVMGateway lGateway) {
        gateway = lGateway;
        performTLS1_2Check();
    }

    /**
     * Returns the gateway viewed as a scanner, or null when it does not implement
     * LVMScanInterface; the seven getters after it follow the same pattern for their own
     * interfaces.
     */
    private LVMScanInterface getScanProxy() {
        if (gateway instanceof LVMScanInterface)
            return (LVMScanInterface) gateway;
        return null;
    }

    private LVMFirmwareInterface getFirmwareProxy() {
        if (gateway instanceof LVMFirmwareInterface)
            return (LVMFirmwareInterface) gateway;
        return null;
    }

    private LVMSensorInterface getSensorProxy() {
        if (gateway instanceof LVMSensorInterface)
            return (LVMSensorInterface) gateway;
        return null;
    }

    private LVMVehicleInfoInterface getVehicleInfoProxy() {
        if (gateway instanceof LVMVehicleInfoInterface)
            return (LVMVehicleInfoInterface) gateway;
        return null;
    }

    private LVMMilInterface getMILStatusProxy() {
        if (gateway instanceof LVMMilInterface)
            return (LVMMilInterface) gateway;
        return null;
    }

    private LVMOdometerRequestInterface getOdometerProxy() {
        if (gateway instanceof LVMOdometerRequestInterface)
            return (LVMOdometerRequestInterface) gateway;
        return null;
    }

    private LVMVinRetrievalInterface getVinProxy() {
        if (gateway instanceof LVMVinRetrievalInterface)
            return (LVMVinRetrievalInterface) gateway;
        return null;
    }

    private LVMBaaSInterface getBaaSProxy() {
        if (gateway instanceof LVMBaaSInterface)
            return (LVMBaaSInterface) gateway;
        return null;
    }

    // No-op.
    private void performTLS1_2Check() {
    }

    /**
     * Unlike gatewaySupportsScanningListener, this logs nothing, so callers can poll it before
     * performScan without adding error lines.
     */
    public boolean isScanningSupported() {
        return getScanProxy() != null;
    }

    /**
     * Each of these eight checks calls its getter twice, once to decide whether to log and once
     * for the result; because gateway is only assigned in the constructor, both calls agree. For
     * example, if the gateway lacks LVMMilInterface, requestMilStatus logs one error and returns
     * without ever invoking its listener.
     */
    private boolean gatewaySupportsScanningListener() {
        if (getScanProxy() == null) {
            Log.e(LVM, "Gateway does not implement LVMScanningListener");
        }
        return getScanProxy() != null;
    }

    private boolean gatewaySupportsSensorListener() {
        if (getSensorProxy() == null) {
            Log.e(LVM, "Gateway does not implement LVMSensorListener");
        }
        return getSensorProxy() != null;
    }

    private boolean gatewaySupportsFirmwareListener() {
        if (getFirmwareProxy() == null) {
            Log.e(LVM, "Gateway does not implement LVMFirmwareListener");
        }
        return getFirmwareProxy() != null;
    }

    private boolean gatewaySupportsVehicleInfoListener() {
        if (getVehicleInfoProxy() == null) {
            Log.e(LVM, "Gateway does not implement LVMVehicleInfoListener");
        }
        return getVehicleInfoProxy() != null;
    }

    private boolean gatewayMILStatusListener() {
        if (getMILStatusProxy() == null) {
            Log.e(LVM, "Gateway does not implement LVMMilStatusListener");
        }
        return getMILStatusProxy() != null;
    }

    private boolean gatewayVinListener() {
        if (getVinProxy() == null) {
            Log.e(LVM, "Gateway does not implement LVMVinRetrievalListener");
        }
        return getVinProxy() != null;
    }

    private boolean gatewayOdometerListener() {
        if (getOdometerProxy() == null) {
            Log.e(LVM, "Gateway does not implement LVMOdometerRequestListener");
        }
        return getOdometerProxy() != null;
    }

    private boolean gatewaySupportsBaaSListener() {
        if (getBaaSProxy() == null) {
            Log.e(LVM, "Gateway does not implement LVMBaaSResponseListener");
        }
        return getBaaSProxy() != null;
    }

    /**
     * Both connection calls forward unchanged; without sensor support, connect never calls back
     * its listener and disconnect throws no SensorException.
     */
    @Override
    public void connect(String macAddress, LVMSensorListener callback) {
        if (gatewaySupportsSensorListener())
            getSensorProxy().connect(macAddress, callback);
    }

    @Override
    public void disconnect() throws SensorException {
        if (gatewaySupportsSensorListener())
            getSensorProxy().disconnect();
    }

    /**
     * Throws on every call without consulting the gateway, so callers cannot set sensor state
     * through the proxy.
     */
    @Override
    public void setSensorState(LVMSensorState state) {
        throw new RuntimeException("This method should not be visible here");
    }

    /**
     * Without sensor support this reports Idle, so callers cannot tell a missing capability from
     * an idle sensor by this value alone.
     */
    @Override
    public LVMSensorState getSensorState() {
        if (gatewaySupportsSensorListener()) {
            return getSensorProxy().getSensorState();
        }
        return LVMSensorState.Idle;
    }

    /**
     * The numeric sensor getters fall back to zero and the string getters to null when the gateway
     * lacks LVMSensorInterface, so a 0 or null result may mean the capability is missing rather
     * than a real version or address.
     */
    @Override
    public double getLibraryVersion() {
        if (gatewaySupportsSensorListener()) {
            return getSensorProxy().getLibraryVersion();
        }
        return 0d;
    }

    @Override
    public String getCurrentLibraryVersion() {
        if (gatewaySupportsSensorListener()) {
            return getSensorProxy().getCurrentLibraryVersion();
        }
        return null;
    }

    @Override
    public String getMacAddress() {
        if (gatewaySupportsSensorListener()) {
            return getSensorProxy().getMacAddress();
        }
        return null;
    }

    @Override
    public float getSensorFwVersion() {
        if (gatewaySupportsSensorListener()) {
            return getSensorProxy().getSensorFwVersion();
        }
        return 0f;
    }

    /**
     * The listener is handed to the gateway untouched; without sensor support it is dropped and
     * never called.
     */
    @Override
    public void requestZippedLogs(LVMLogRequestListener lvmDeviceLogListener) {
        if (gatewaySupportsSensorListener()) {
            getSensorProxy().requestZippedLogs(lvmDeviceLogListener);
        }
    }

    @Override
    public float getLastConnectedFwVersion() {
        if (gatewaySupportsSensorListener()) {
            return getSensorProxy().getLastConnectedFwVersion();
        }
        return 0f;
    }


    /**
     * Both download overloads forward to the matching gateway overload, so whether appPath is
     * supplied stays the caller's choice.
     */
    @Override
    public void downloadSensorFirmware(LVMFirmwareDownloadListener listener, String appPath) {
        if (gatewaySupportsFirmwareListener())
            getFirmwareProxy().downloadSensorFirmware(listener, appPath);
    }

    @Override
    public void downloadSensorFirmware(LVMFirmwareDownloadListener listener) {
        if (gatewaySupportsFirmwareListener())
            getFirmwareProxy().downloadSensorFirmware(listener);
    }

    /**
     * FirmwareException can only come from the gateway; when firmware support is absent the call
     * returns normally, so the lack of an exception does not show that an update started.
     */
    @Override
    public void startFirmwareUpdate(LVMFirmwareUpdateListener listener) throws FirmwareException {
        if (gatewaySupportsFirmwareListener())
            getFirmwareProxy().startFirmwareUpdate(listener);
    }

    /**
     * The firmware getters fall back to neutral values, 0 for the server version and false from
     * isFirmwareUpdateRecommended, so no update is suggested when the capability is missing.
     */
    @Override
    public float getMostRecentServerVersion() {
        if (gatewaySupportsFirmwareListener()) {
            return getFirmwareProxy().getMostRecentServerVersion();
        }
        return 0f;
    }

    @Override
    public void requestLatestServerFirmwareVersion(LVMVersionCheckListener listener) {
        if (gatewaySupportsFirmwareListener())
            getFirmwareProxy().requestLatestServerFirmwareVersion(listener);
    }

    @Override
    public boolean isFirmwareUpdateRecommended() {
        if (gatewaySupportsFirmwareListener())
            return getFirmwareProxy().isFirmwareUpdateRecommended();
        return false;
    }

    /**
     * All four arguments pass through unchanged; the proxy does not check the VIN or the scan type
     * itself.
     */
    @Override
    public void performScan(String vin, LVMScanType scanType, LVMInteractionListener interaction, LVMScanProgressListener callback) {
        if (gatewaySupportsScanningListener())
            getScanProxy().performScan(vin, scanType, interaction, callback);
    }

    /**
     * The three vehicle-information lookups share one support check and one listener type, and
     * each forwards the VIN as given.
     */
    @Override
    public void retrieveRecallInformation(String vin, LVMVehicleInfoListener callback) {
        if (gatewaySupportsVehicleInfoListener())
            getVehicleInfoProxy().retrieveRecallInformation(vin, callback);
    }

    @Override
    public void retrieveTSBInformation(String vin, LVMVehicleInfoListener callback) {
        if (gatewaySupportsVehicleInfoListener())
            getVehicleInfoProxy().retrieveTSBInformation(vin, callback);
    }

    @Override
    public void retrieveYearMakeModelEngineInformation(String vin, LVMVehicleInfoListener callback) {
        if (gatewaySupportsVehicleInfoListener())
            getVehicleInfoProxy().retrieveYearMakeModelEngineInformation(vin, callback);
    }

    @Override
    public void requestMilStatus(LVMMilStatusListener listener) {
        if (gatewayMILStatusListener())
            getMILStatusProxy().requestMilStatus(listener);
    }

    /**
     * The gateway method takes the listener first and then the VIN, the reverse of the
     * vehicle-information methods, and the proxy keeps that order.
     */
    @Override
    public void requestOdometer(LVMOdometerRequestListener listener, String vin) {
        if (gatewayOdometerListener())
            getOdometerProxy().requestOdometer(listener, vin);
    }

    @Override
    public void requestVin(LVMVinRetrievalListener lvmVinRetrievalListener) {
        if (gatewayVinListener())
            getVinProxy().requestVin(lvmVinRetrievalListener);
    }

    /**
     * The VIN and the DTC array reference are passed on as given; without BaaS support nothing is
     * sent and the listener is never invoked.
     */
    @Override
    public void performRepairInfoRequest(LVMBaaSResponseListener lvmBaaSResponseListener, String vin, String[] dtcs) {
        if (gatewaySupportsBaaSListener())
            getBaaSProxy().performRepairInfoRequest(lvmBaaSResponseListener, vin, dtcs);
    }
}
