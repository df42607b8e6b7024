/*
 * Reacts to the sensor link coming up or going down. On connect it retries a handshake up to five
 * times, then copies the firmware version and protocol code into the shared ObdAdapter; if the
 * handshake never succeeds it probes up to three times for recovery mode instead. Either way it
 * stores the resulting sensor state, reports the connection status to the sensor's listener and
 * may offer a firmware upgrade. On disconnect it marks the sensor Disconnected and notifies the
 * same listener.
 */
package com.sybedor;

import com.sybedor.api.external.LVMSensorState;
import com.sybedor.api.external.LVMStatus;
import com.sybedor.api.external.communication.SensorConnectionStatus;
import com.sybedor.api.external.interfaces.LVMConnectionListener;

public final class ConnectionHandler implements LVMConnectionListener {
    public final SensorConnection sensor;

    public ConnectionHandler(SensorConnection sensorConnection) {
        this.sensor = sensorConnection;
    }

    @Override
    public final void onConnect() {
        LvmApiBase.logMessage("Starting initialization");
        // These defaults describe success. The recovery branch replaces both values, while the
        // plain failure branch replaces only the status, so a failed sensor is still reported as
        // Idle.
        SensorConnectionStatus connectionStatus = SensorConnectionStatus.InitializationSuccessful;
        LVMSensorState sensorState = LVMSensorState.Idle;
        ObdAdapter obdAdapter = this.sensor.adapter;
        SensorVersionQuery sensorVersionQuery = new SensorVersionQuery(obdAdapter);
        boolean initialized = false;
        // There are at most five handshake rounds, with a two-second pause after each failed one,
        // so a sensor that never answers costs about ten seconds before the recovery probe starts.
        for (int attempt = 0; attempt < 5; attempt++) {
            FileLogger.logDebug("Attempting initialization");
            LvmMessage lvmMessage = sensorVersionQuery.link.sendCommand(AdapterCommands.useAtPrefix ? "ATD" : "LMD");
            // A round counts only if the command reply has status 1 and contains OK, and both
            // queries return 1. Because && stops at the first false value, a failed version query
            // skips the protocol query.
            initialized = lvmMessage.status == 1 && lvmMessage.response.contains("OK") && sensorVersionQuery.queryVersion() == 1 && sensorVersionQuery.queryProtocol() == 1;
            if (initialized) {
                break;
            }
            FileLogger.logDebug("Initialization incomplete, retry in 2s");
            ObdUtils.sleepMillis(2000);
        }
        if (initialized) {
            // A version below zero is treated as unknown and queried once more. The result of that
            // query is not checked, so the version may still be negative afterwards.
            if (sensorVersionQuery.firmwareVersion < 0.0f) {
                FileLogger.logDebug("Version unknown, requesting from sensor");
                sensorVersionQuery.queryVersion();
                FileLogger.logDebug("Retrieved version: " + sensorVersionQuery.firmwareVersion);
            } else {
                FileLogger.logDebug("Version known, returning cached version " + sensorVersionQuery.firmwareVersion);
            }
            obdAdapter.sensorVersion = sensorVersionQuery.firmwareVersion;
            FileLogger.logDebug("sensorOsapiVersion " + obdAdapter.sensorVersion);
            float version = obdAdapter.sensorVersion;
            // Only a positive version is saved to preferences, so an unknown or zero version never
            // replaces the last good value.
            if (version > 0.0f) {
                AppPreferences appPreferences = AppPreferences.instance;
                appPreferences.setMostRecentSensorVersion(version);
            }
            if (sensorVersionQuery.vehicleProtocol < 0) {
                sensorVersionQuery.queryProtocol();
            }
            obdAdapter.protocolCode = sensorVersionQuery.vehicleProtocol;
            ProtocolState protocolState = obdAdapter.protocolState;
            int protocolCode = obdAdapter.protocolCode;
            // Codes 1 and 2 map to state 2 and codes above 5 map to 6. Every other code, such as
            // 0, 3, 4, 5 or a negative one, maps to 7.
            if (protocolCode == 1) {
                protocolState.value = 2;
            } else if (protocolCode == 2) {
                protocolState.value = 2;
            } else if (protocolCode > 5) {
                protocolState.value = 6;
            } else {
                protocolState.value = 7;
            }
            // Two adapter settings are sent once the protocol is known; whether they answer OK is
            // ignored.
            obdAdapter.isOkResponse(AdapterCommands.getEchoOffCommand());
            obdAdapter.isOkResponse(AdapterCommands.useAtPrefix ? "ATRP0" : "LMRP0");
            FileLogger.logDebug("Sensor version: " + obdAdapter.sensorVersion);
            FileLogger.logDebug("Protocol: " + obdAdapter.protocolCode);
            FileLogger.logDebug("VIN " + obdAdapter.lastResponse);
            FileLogger.logDebug(ObdProtocolNames.protocolName(obdAdapter.protocolCode));
            // A successful handshake clears the upgrade-started flag that the recovery branch sets
            // to true.
            AppPreferences.instance.setUpgradeStarted(Boolean.FALSE);
        } else {
            FileLogger.logDebug("Initialization has failed");
            // These fixed probe bytes are written raw over Bluetooth, and any reply containing U
            // is taken to mean the sensor is in recovery mode.
            byte[] probeBytes = {20, 82, 101, 99, 111, 118, 101, 114, 121, 32, 77, 111, 100, 101, 63};
            int attempt = 0;
            // The sensor is probed up to three times. After the third miss the listener gets an
            // ERROR with code 1 and the status becomes InitializationFailed.
            while (true) {
                if (attempt < 3) {
                    if (obdAdapter.bluetooth.write(probeBytes).response.contains("U")) {
                        AppPreferences.instance.setUpgradeStarted(Boolean.TRUE);
                        sensorState = LVMSensorState.RecoveryMode;
                        connectionStatus = SensorConnectionStatus.InRecoveryMode;
                        break;
                    }
                    attempt++;
                } else {
                    this.sensor.sensorListener.onError(LVMStatus.ERROR, 1);
                    connectionStatus = SensorConnectionStatus.InitializationFailed;
                    break;
                }
            }
        }
        // In every branch the state is stored before the connect callback fires.
        this.sensor.setSensorState(sensorState);
        this.sensor.sensorListener.onSensorHasConnected(connectionStatus);
        // The version is rounded to two decimals, so 4.0499 becomes 4.05. An upgrade is offered
        // only when 0 < rounded < server version, where the server version defaults to 4.1 if none
        // is stored. For example, 4.05 triggers the offer, while 4.1 or a version of 0 or below
        // does not.
        float rounded = (float) (Math.round(this.sensor.adapter.sensorVersion * 100.0d) / 100.0d);
        float serverFirmware = AppPreferences.instance.preferences.getFloat("MOST_RECENT_SERVER_FW", 4.1f);
        if (rounded <= 0.0f || rounded >= serverFirmware) {
            return;
        }
        this.sensor.sensorListener.onUpgradeAvailable(rounded, serverFirmware);
    }

    @Override
    public final void onDisconnect() {
        SensorConnection sensorConnection = this.sensor;
        LvmApiBase.logMessage("On Disconnect called -- Sensor is disconnected");
        // The state is set to Disconnected before the listener is told.
        sensorConnection.setSensorState(LVMSensorState.Disconnected);
        sensorConnection.sensorListener.onSensorHasDisconnected();
    }
}
