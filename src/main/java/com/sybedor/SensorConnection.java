/*
 * Public sensor API over a BleConnection. connect and disconnect drive the Bluetooth link and
 * sensorState. Firmware calls check that state and hand the work to FirmwareManager,
 * FirmwareVersionChecker and background threads. Version getters read AppPreferences or the
 * ObdAdapter built on each connect that passes the state check. sensorState changes through
 * setSensorState, which tells sensorListener of real changes, or through setSensorBusy and
 * setSensorIdle, which swap Idle and Busy silently. A firmware update needs downloadSensorFirmware
 * to have run first, and a state of Idle or RecoveryMode.
 */
package com.sybedor;

import com.sybedor.api.external.LVMSensorState;
import com.sybedor.api.external.LVMStatus;
import com.sybedor.api.external.communication.LVMLogRequestListener;
import com.sybedor.api.external.communication.LVMSensorListener;
import com.sybedor.api.external.communication.LVMVersionCheckListener;
import com.sybedor.api.external.firmware.FirmwareException;
import com.sybedor.api.external.firmware.LVMFirmwareDownloadListener;
import com.sybedor.api.external.firmware.LVMFirmwareStatus;
import com.sybedor.api.external.firmware.LVMFirmwareUpdateListener;
import com.sybedor.api.external.interfaces.LVMFirmwareInterface;
import com.sybedor.api.external.interfaces.LVMSensorInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SensorConnection extends LvmApiBase implements LVMSensorInterface, LVMFirmwareInterface, SensorInterfaceMarker {

    /**
     * Built once and handed to the connection as its connectionListener on every connect.
     */
    public final ConnectionHandler bluetoothCallback;
    public LVMSensorListener sensorListener;
    public LVMSensorState sensorState;

    public FirmwareManager firmwareDownload;
    public String macAddress = "";
    /** The modules with codes that the last scan of each VIN reported, for a clear. */
    public final Map<String, List<EnhancedData>> scannedModules = new HashMap<>();

    /**
     * Starting in Disconnected lets the first connect pass the state check.
     */
    public SensorConnection(BleConnection bluetooth) {
        bluetoothCallback = createCallback();
        connection = bluetooth;
        sensorState = LVMSensorState.Disconnected;
    }

    public final ConnectionHandler createCallback() {
        return new ConnectionHandler(this);
    }

    /**
     * Only Idle becomes Busy; any other state is left alone and false is returned. The field is
     * written directly, so sensorListener is not told.
     */
    public final boolean setSensorBusy() {
        if (sensorState==LVMSensorState.Idle) {
            FileLogger.logDebug("Sensor Set To Busy");
            sensorState = LVMSensorState.Busy;
            return true;
        } else {
            FileLogger.logDebug("COULD NOT SET SENSOR BUSY");
            return false;
        }
    }

    /**
     * Only Busy returns to Idle, under the same silent rules as setSensorBusy.
     */
    public final boolean setSensorIdle() {
        if (sensorState==LVMSensorState.Busy) {
            FileLogger.logDebug("Sensor Set To Idle");
            sensorState = LVMSensorState.Idle;
            return true;
        } else {
            FileLogger.logDebug("COULD NOT SET SENSOR IDLE");
            return false;
        }
    }

    /**
     * Only Connecting and Idle are refused with 9003; other states, such as Busy or Disconnected,
     * pass.
     */
    @Override
    public final void connect(String macAddress, LVMSensorListener listener) {
        logMessage("Connect called");
        if ((sensorState == LVMSensorState.Connecting) || (sensorState == LVMSensorState.Idle)) {
            listener.onError(LVMStatus.ERROR, 9003);
            logMessage("Aborting, invalid sensor state, bluetooth already connected");
            return;
        }
        // Set only once the call is accepted, so a rejected call keeps the connected sensor's
        // adapter and listener.
        this.adapter = new ObdAdapter(this.connection);
        sensorListener = listener;
        // Only the length is checked, not the content. A wrong length reports 2000 after the
        // adapter and listener were already replaced, and sensorState stays as it was.
        if (macAddress.length() != 17) {
            listener.onError(LVMStatus.ERROR, 2000);
            logMessage("Aborting, invalid mac length " + macAddress + " length: " + macAddress.length());
            return;
        }
        // Setting Connecting before the link starts makes a second connect during this attempt get
        // 9003.
        this.setSensorState(LVMSensorState.Connecting);
        this.macAddress = macAddress;
        logMessage("Setup bluetooth called");
        this.connection.deviceAddress = macAddress;
        this.connection.sensorListener = sensorListener;
        this.connection.connectionListener = bluetoothCallback;
        // connect() starts from the fields set just above, so they must be written first.
        this.connection.connect();
    }

    @Override
    public final void disconnect() {
        logMessage("Disconnect called");
        // linkState takes the connection-state codes written by setState (2 connecting, 3
        // connected). A disconnect is acted on only in those two states.
        if ((this.connection.linkState == 3) || (this.connection.linkState == 2)) {
            // The state goes to Disconnected, telling the listener, before any socket closes.
            // disconnectRequested is set under the manager's lock, the lock the reader thread
            // takes when its read fails, so that thread skips its own cleanup. disconnectAndReset
            // then closes both sockets and sets state 1.
            this.setSensorState(LVMSensorState.Disconnected);
            BluetoothConnectionManager manager = (BluetoothConnectionManager) this.connection.link.manager;
            // With no manager, only the sensor state changes.
            if (manager != null) {
                synchronized (manager) {
                    manager.disconnectRequested = true;
                    manager.disconnectAndReset();
                }
            }
        } else {
            // Outside states 2 and 3 nothing is closed, and the listener, if set, gets 9002.
            if (sensorListener != null) {
                sensorListener.onError(LVMStatus.ERROR, 9002);
            }
            logMessage("Bluetooth not connected, cannot disconnect");
        }
    }

    @Override
    public final LVMSensorState getSensorState() {
        return sensorState;
    }

    @Override
    public final void setSensorState(LVMSensorState newState) {
        logMessage("Setting sensor state to: " + newState.name());
        // The listener hears only real changes, and hears them before the field is written, so
        // getSensorState inside the callback still returns the old state.
        if (sensorListener != null && newState != sensorState) {
            logMessage("Notifying listener of state change: " + newState.name());
            sensorListener.onSensorStateChange(newState);
        }
        sensorState = newState;
    }

    @Override
    public final String getCurrentLibraryVersion() {
        return "1.14.161.2";
    }

    @Override
    public final double getLibraryVersion() {
        logMessage("getLibraryVersion called");
        String[] splitStr = this.getCurrentLibraryVersion().split("\\.");
        return Double.parseDouble(splitStr[0] + splitStr[1] + "." + splitStr[2]);
    }

    @Override
    public final String getMacAddress() {
        logMessage("getMacAddress called");
        return this.macAddress;
    }

    @Override
    public final float getMostRecentServerVersion() {
        logMessage("getMostRecentServerVersion called");
        // 4.1 is returned when the preference was never stored.
        return AppPreferences.instance.preferences.getFloat("MOST_RECENT_SERVER_FW", 4.1f);
    }

    @Override
    public final float getLastConnectedFwVersion() {
        logMessage("getLastConnectedFwVersion called");
        return AppPreferences.instance.preferences.getFloat("MOST_RECENT_SENSOR_VERSION", 0.0f);
    }

    @Override
    public final float getSensorFwVersion() {
        logMessage("getSensorFwVersion called");
        if (this.adapter == null) {
            logMessage("LVMVehicle not set, were not connected, returning 0");
            return 0.0f;
        } else {
            // Rounded to two decimals, e.g. 4.127 becomes 4.13.
            float val =  (float) (Math.round(this.adapter.sensorVersion * 100.0) / 100.0);
            logMessage("Sensor version is : " + val);
            return val;
        }
    }

    @Override
    public final boolean isFirmwareUpdateRecommended() {
        // Needs an adapter and a state other than Disconnected. It is then true if protocolCode is
        // 6 to 9, or the version in hundredths lies in 411 to 489 (4.5 gives 450, inside; 5.0
        // gives 500, outside), or UPGRADE_STARTED is stored true.
        ObdAdapter adapter = this.adapter;
        boolean response = false;
        if (adapter != null) {
            int protocol = adapter.protocolCode;
            boolean protocolSupported = protocol >= 6 && protocol <= 9;
            int sensorVersionInt = (int) (Math.round(adapter.sensorVersion * 100.0) / 100.0 * 100.0);
            boolean inRecovery = sensorVersionInt >= 411 && sensorVersionInt <= 489;
            boolean connected = (this.sensorState != LVMSensorState.Disconnected);
            Boolean upgradeStarted = AppPreferences.instance.preferences.getBoolean("UPGRADE_STARTED", false);
            FileLogger.logDebug(String.format("isFirmwareUpdateRecommended protocol: %d, sensorVersion: %d, protocolSupported : %s connected: %s inRecovery: %s", protocol, sensorVersionInt, String.valueOf(protocolSupported), String.valueOf(protocol), String.valueOf(upgradeStarted)));
            if (connected) {
                if (protocolSupported || inRecovery || upgradeStarted) {
                    response = true;
                }
            }
        } else {
            FileLogger.logDebug("isFirmwareUpdateRecommended - Vehicle null, not connected");
        }
        return response;
    }

    @Override
    public final void requestLatestServerFirmwareVersion(LVMVersionCheckListener listener) {
        logMessage("Server firmware requested");
        FirmwareVersionChecker checker = new FirmwareVersionChecker(new VersionCheckListenerAdapter(this, listener));
        checker.startCheck();
    }

    /**
     * Returns at once; the export runs on a new thread.
     */
    @Override
    public final void requestZippedLogs(LVMLogRequestListener listener) {
        logMessage("requestZippedLogs called");
        new Thread(new LogExporter(listener)).start();
    }

    /**
     * Only Idle or RecoveryMode may start an update. Otherwise sensorListener gets 9002 and a
     * FirmwareException is thrown. With no earlier downloadSensorFirmware call, the update
     * listener gets DOWNLOAD_FAILED 110002 before the throw. Otherwise the state becomes
     * Upgrading, telling the listener, and FirmwareUpdateTask runs on its own thread.
     */
    @Override
    public final void startFirmwareUpdate(LVMFirmwareUpdateListener listener) {
        logMessage("Start firmware date called");
        if ((this.sensorState != LVMSensorState.Idle) && (this.sensorState!= LVMSensorState.RecoveryMode)) {
            logMessage("State: " + LinkStateNames.getStateName(connection.linkState));
            if (this.sensorListener != null) {
                this.sensorListener.onError(LVMStatus.ERROR, 9002);
            }
            FirmwareException exception = new FirmwareException("BLUETOOTH NOT CONNECTED");
            logMessage("Exception" + exception.getLocalizedMessage());
            throw sneakyThrow(exception);
        } else if (firmwareDownload == null) {
            if (listener != null) {
                listener.onFirmwareUpgradeFinished(LVMFirmwareStatus.DOWNLOAD_FAILED, 110002);
            }
            FirmwareException exception = new FirmwareException("FIRMWARE NOT DOWNLOADED");
            logMessage("Exception" + exception.getLocalizedMessage());
            throw sneakyThrow(exception);
        } else {
            this.setSensorState(LVMSensorState.Upgrading);
            new Thread(new FirmwareUpdateTask(this, listener)).start();
        }
    }

    /**
     * Download the current firmware.
     */
    @Override
    public final void downloadSensorFirmware(LVMFirmwareDownloadListener listener) {
        logMessage("downloadSensorFirmware called");
        // The one-argument form always asks for the firmware id "recent".
        this.downloadSensorFirmware(listener, "recent");
    }

    @Override
    public final void downloadSensorFirmware(LVMFirmwareDownloadListener listener, String firmwareId) {
        logMessage(String.format("Download sensor firmware started with ID: %s", firmwareId));
        // Refused with 110001 while the current download is active. Otherwise a fresh
        // FirmwareManager replaces any old one, seeded with the stored sensor version (0 when
        // unset). onFirmwareDownloadStarted fires before the server check begins.
        if ((this.firmwareDownload != null) && (this.firmwareDownload.downloadActive)) {
            logMessage("Aborting firmware download, download already active");
            listener.onFirmwareDownloadCompleted(LVMFirmwareStatus.DOWNLOAD_FAILED, 110001);
        } else {
            this.firmwareDownload = new FirmwareManager();
            this.firmwareDownload.firmwareVersion = AppPreferences.instance.preferences.getFloat("MOST_RECENT_SENSOR_VERSION", 0.0f);
            listener.onFirmwareDownloadStarted();
            FirmwareVersionChecker checker = new FirmwareVersionChecker(new FirmwareDownloadStarter(this.firmwareDownload, listener, firmwareId));
            checker.startCheck();
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call and the cast is unchecked, so the
        // original exception propagates unchanged. Nothing is ever returned; callers write throw
        // sneakyThrow(...) so the compiler sees that path end.
        throw (T) thrown;
    }
}
