/*
 * Starts a vehicle scan on a connected sensor. performScan checks that the sensor is Idle and can
 * be marked busy, clears the lookup cache, stores the adapter and listeners, and hands the work to
 * a ScanRunnable on a new thread. runScan chooses the scan type from the VIN's make and the device
 * locale, builds a fresh VehicleScanner and ResultProcessor, and logs the scan start. It then
 * either runs the scan directly or, for BMW vehicles, first asks the user to confirm. setVin
 * overwrites the adapter's stored response, which is where every VIN lookup here reads from.
 */
package com.sybedor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.sybedor.api.external.Infopassing.Interaction;
import com.sybedor.api.external.Infopassing.InteractionField;
import com.sybedor.api.external.Infopassing.InteractionItem;
import com.sybedor.api.external.LVMResult;
import com.sybedor.api.external.LVMSensorState;
import com.sybedor.api.external.communication.LVMInteractionListener;
import com.sybedor.api.external.scanning.Infopassing.LVMScanType;
import com.sybedor.api.external.scanning.communication.LVMScanProgressListener;
import com.sybedor.api.external.scanning.interfaces.LVMScanInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class ScanController extends LvmApiBase implements LVMScanInterface {
    public LVMInteractionListener interactionListener;
    public ScanProgressRelay progressHandler;
    public VehicleScanner session;
    public ResultProcessor reporter;
    public VehicleInfoAdapter vehicleInfo;
    public LVMScanType scanType;
    public String scanTag = "";
    /**
     * This is true while the current vehicle gets only a CEL scan, and it is reset at the start of
     * each runScan.
     */
    public boolean celOnly = false;
    public Context context;
    public SensorConnection sensorConnection;
    /**
     * This is set to the same connection as sensorConnection; runScan reads its MAC address only
     * when it is not null.
     */
    public SensorConnection connectedSensor;

    public ScanController(SensorConnection sensorConnection, Context context) {
        this.context = context;
        this.sensorConnection = sensorConnection;
        this.connectedSensor = sensorConnection;
    }

    /**
     * Looks up the sensor's MAC address on the default Bluetooth adapter. It returns true for LE
     * or dual-mode devices, and false for classic devices or when the lookup returns null.
     */
    public final boolean isBluetoothLeDevice() {
        LvmApiBase.logMessage("getMacAddress called");
        String macAddress = this.connectedSensor.macAddress;
        BluetoothDevice remoteDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress);
        if (remoteDevice == null) {
            FileLogger.logError("BLE-Status Unknown: null", null);
            return false;
        }
        return remoteDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE || remoteDevice.getType() == BluetoothDevice.DEVICE_TYPE_DUAL;
    }

    public final void runScan(LVMScanType type) {
        // Decided again for each scan's vehicle. An unknown make forces a CEL-only scan in every region.
        this.celOnly = false;
        // The VIN is read from adapter.lastResponse, which is the field setVin writes.
        if (VinDecoder.getMake(this.adapter.lastResponse) == Manufacturer.UNKNOWN) {
            FileLogger.logDebug("Unknown/Unsupported vehicle - performing CEL only scan");
            this.celOnly = true;
        } else {
            Manufacturer make = VinDecoder.getMake(this.adapter.lastResponse);
            String country = Locale.getDefault().getCountry();
            int ordinal = make.ordinal();
            // Some makes are only fully supported in certain regions
            if (ordinal != 5) {
                if (ordinal != 13) {
                    if (ordinal != 7) {
                        if (ordinal == 8 && !country.equalsIgnoreCase("US") && !country.equalsIgnoreCase("CA") && !country.equalsIgnoreCase("MX") && !country.equalsIgnoreCase("PR") && !country.equalsIgnoreCase("GU") && !country.equalsIgnoreCase("VI") && !country.equalsIgnoreCase("MP") && !country.equalsIgnoreCase("AS")) {
                            FileLogger.logDebug("Unknown/Unsupported vehicle - performing CEL only scan");
                            this.celOnly = true;
                        }
                    } else if (!country.equalsIgnoreCase("US") && !country.equalsIgnoreCase("CA") && !country.equalsIgnoreCase("PR") && !country.equalsIgnoreCase("GU") && !country.equalsIgnoreCase("VI") && !country.equalsIgnoreCase("MP") && !country.equalsIgnoreCase("AS")) {
                        FileLogger.logDebug("Unknown/Unsupported vehicle - performing CEL only scan");
                        this.celOnly = true;
                    }
                } else if (!country.equalsIgnoreCase("US") && !country.equalsIgnoreCase("PR") && !country.equalsIgnoreCase("GU") && !country.equalsIgnoreCase("VI") && !country.equalsIgnoreCase("MP") && !country.equalsIgnoreCase("AS")) {
                    FileLogger.logDebug("Unknown/Unsupported vehicle - performing CEL only scan");
                    this.celOnly = true;
                }
            } else if (!country.equalsIgnoreCase("US") && !country.equalsIgnoreCase("CA") && !country.equalsIgnoreCase("MX") && !country.equalsIgnoreCase("PR") && !country.equalsIgnoreCase("GU") && !country.equalsIgnoreCase("VI") && !country.equalsIgnoreCase("MP") && !country.equalsIgnoreCase("AS")) {
                FileLogger.logDebug("Unknown/Unsupported vehicle - performing CEL only scan");
                this.celOnly = true;
            }
        }
        // While celOnly is true, the requested type is replaced by CEL.
        if (this.celOnly) {
            type = LVMScanType.CEL;
        }
        ObdAdapter obdAdapter = this.adapter;
        // vehicleInfo is created once and reused across scans. session and reporter are replaced
        // on each scan, and the static VehicleScanner.listener is overwritten every time.
        if (this.vehicleInfo == null) {
            this.vehicleInfo = new VehicleInfoAdapter(this);
        }
        this.session = new VehicleScanner(obdAdapter, this.vehicleInfo, this.context);
        this.reporter = new ResultProcessor();
        VehicleScanner.listener = new ScanResultReporter(this);
        // Any exception while reporting the scan start is logged and swallowed, so the scan still
        // goes ahead.
        try {
            // Formatting uses Locale.US so the decimal separator is always a dot; a version of 4.1
            // becomes 4.100000 under %f.
            String protocol = String.format(Locale.US, "%d", Integer.valueOf(this.adapter.protocolCode));
            String version = String.format(Locale.US, "%f", Double.valueOf(this.vehicleInfo.getRoundedValue()));
            String macAddress;
            if (this.connectedSensor != null) {
                LvmApiBase.logMessage("getMacAddress called");
                macAddress = this.connectedSensor.macAddress;
            } else {
                macAddress = "";
            }
            this.reporter.logScanStart(type.toString(), this.context, this.scanTag, protocol, version, macAddress, isBluetoothLeDevice());
        } catch (Exception e) {
            FileLogger.logError("Error reporting scan results", null);
            FileLogger.logError(e.getMessage(), null);
        }
        VehicleScanner scanner = this.session;
        int scanMode;
        // ALL maps to mode 4, CDL to mode 2, and every other type, including CEL, to mode 1.
        switch (type) {
            case ALL:
                scanMode = 4;
                break;
            case CDL:
                scanMode = 2;
                break;
            default:
                scanMode = 1;
                break;
        }
        scanner.scanMode = scanMode;
        // BMW scans wait for the user to confirm a prompt before starting
        if (VinDecoder.getMake(((ObdAdapter) VehicleScanner.connection).lastResponse).equals(Manufacturer.BMW)) {
            // The scanner is marked as waiting, and a single OK prompt with string refs 10000 and
            // 10001 is sent to the interaction listener. Its response adapter wraps a
            // PromptResponseHandler for the same reporter.
            scanner.awaitingUserConfirmation = true;
            ScanResultReporter resultReporter = (ScanResultReporter) VehicleScanner.listener;
            LVMInteractionListener listener = resultReporter.controller.interactionListener;
            if (listener != null) {
                PromptResponseHandler responseHandler = new PromptResponseHandler(resultReporter);
                ArrayList<InteractionItem> items = new ArrayList<>();
                items.add(InteractionItem.makePrompt(InteractionField.PROMPT, new String[]{"OK"}));
                InteractionResponseAdapter responseAdapter = new InteractionResponseAdapter(responseHandler);
                Interaction interaction = new Interaction(items, responseAdapter);
                interaction.titleStringRef = 10000;
                interaction.explanationStringRef = 10001;
                listener.onInteractionRequired(interaction);
            }
        } else {
            scanner.runScan();
        }
    }

    /**
     * Requires an adapter and an active Bluetooth link, and throws VehicleConfigException or
     * RetrievalException otherwise. The VIN is stored in lastResponse, which runScan and
     * VehicleInfoAdapter.getVin read.
     */
    public final void setVin(String vin) {
        if (this.adapter == null) {
            throw new VehicleConfigException();
        }
        if (!this.adapter.bluetooth.active) {
            throw new RetrievalException();
        }
        this.adapter.lastResponse = vin;
    }

    @Override
    public final void performScan(String scanTag, LVMScanType scanType, LVMInteractionListener interactionListener, LVMScanProgressListener progressListener) {
        // Both checks must pass: the state must be Idle and setSensorBusy must succeed. Either
        // failure reports InvalidSensorState and starts nothing.
        if (this.sensorConnection.sensorState != LVMSensorState.Idle) {
            progressListener.onError(LVMResult.InvalidSensorState());
            return;
        }
        if (!this.sensorConnection.setSensorBusy()) {
            progressListener.onError(LVMResult.InvalidSensorState());
            return;
        }
        // The shared lookup cache is replaced before each scan, so entries from an earlier scan
        // are not seen by this one.
        LookupTables.cache = new HashMap();
        // The adapter is taken from the connection here, and runScan and setVin both depend on it
        // being set.
        this.adapter = this.sensorConnection.adapter;
        this.interactionListener = interactionListener;
        this.progressHandler = new ScanProgressRelay(this, progressListener);
        this.scanTag = scanTag;
        this.scanType = scanType;
        // Every field above is assigned before Thread.start, so the scan thread is guaranteed to
        // see those values.
        new Thread(new ScanRunnable(this, scanType)).start();
    }
}
