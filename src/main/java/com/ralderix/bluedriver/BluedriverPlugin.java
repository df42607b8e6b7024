/*
 * Exposes a Bluetooth OBD sensor to a Capacitor web layer: each plugin method maps a JavaScript
 * call onto a request to the single gateway proxy that load creates, and answers through the
 * call's resolve or reject. connectTo turns a paired device name into a MAC address and connects.
 * The reading methods (VIN, odometer, scan, firmware) then go through the same gateway. Methods
 * declared with RETURN_CALLBACK keep their call alive and resolve it several times with one
 * shared, mutated JSObject, so JavaScript receives a stream of status snapshots. Dialogs the
 * sensor requests are shown on the UI thread and can block a scan until the user presses Continue.
 */
package com.ralderix.bluedriver;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.sybedor.api.external.Infopassing.Interaction;
import com.sybedor.api.external.LVMGateway;
import com.sybedor.api.external.LVMResult;
import com.sybedor.api.external.LVMSensorState;
import com.sybedor.api.external.LVMStatus;
import com.sybedor.api.external.communication.LVMInteractionListener;
import com.sybedor.api.external.communication.LVMLogRequestListener;
import com.sybedor.api.external.communication.LVMSensorListener;
import com.sybedor.api.external.communication.LVMVersionCheckListener;
import com.sybedor.api.external.communication.SensorConnectionStatus;
import com.sybedor.api.external.communication.SensorException;
import com.sybedor.api.external.firmware.FirmwareException;
import com.sybedor.api.external.firmware.LVMFirmwareDownloadListener;
import com.sybedor.api.external.firmware.LVMFirmwareStatus;
import com.sybedor.api.external.firmware.LVMFirmwareUpdateListener;
import com.sybedor.api.external.interfaces.LVMMilStatusListener;
import com.sybedor.api.external.interfaces.LVMOdometerRequestListener;
import com.sybedor.api.external.interfaces.LVMVinRetrievalListener;
import com.sybedor.api.external.mil.LVMMilStatusReport;
import com.sybedor.api.external.scanning.Infopassing.LVMScanType;
import com.sybedor.api.external.scanning.LVMModule;
import com.sybedor.api.external.scanning.LVMTroubleCode;
import com.sybedor.api.external.scanning.communication.LVMScanProgressListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

@CapacitorPlugin(
    name = "Bluedriver",
    permissions = { @Permission(alias = BluedriverPlugin.BLUETOOTH, strings = { Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT }) }
)
public class BluedriverPlugin extends Plugin {
    // Created once in load and shared by every plugin method; all sensor traffic goes through it.
    private LVMGatewayProxy gateway;

    // Lower-case name prefix that a bonded device must start with to count as a sensor; see
    // hasBDSensorName.
    private static final String BLUEDRIVER = "bluedriv";
    private Runnable bluetoothPermissionCallback;
    // Permission alias named in the @CapacitorPlugin annotation and checked in requestPermissions.
    static final String BLUETOOTH = "bluetooth";
    private static final String TAG = "BLUEDRIVER";

    // While true, getFirmware reports 0 instead of the sensor's version; onFirmwareUpgradeFinished
    // clears it for every finishing status.
    private boolean forceFirmwareUpdate = false;

    @Override
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        // Only prompts through the base class when the bluetooth alias is declared; otherwise it
        // just reports the current permission state instead of requesting.
        if (isPermissionDeclared(BLUETOOTH)) {
            super.requestPermissions(call);
        } else {
            checkPermissions(call);
        }
    }

    @Override
    public void load() {
        super.load();
        Log.d(TAG, "Initializing");
        // Guards against building a second gateway if load runs again. The application context is
        // passed so the gateway does not hold onto an activity.
        if(gateway == null) {
            final LVMGateway nativeGateway = new LVMGateway(getContext().getApplicationContext());
            gateway = new LVMGatewayProxy(nativeGateway);
        }
    }

    @PluginMethod
    public void initialize(PluginCall call) {
        call.resolve();
    }

    @PluginMethod
    public void shareLogs(PluginCall call) {
        // Read before the async request so the callback can put the device name into the email
        // body.
        final String device = call.getString("device");

        gateway.requestZippedLogs(new LVMLogRequestListener() {
            @Override
            public void onLogAvailable(final File zipped) {
                // Converts the zip file into a content URI under the given provider authority, so
                // the receiving mail app can read it without file-system access.
                Uri contentUri = BluedriverFileProvider.getUriForFile(getContext(), "com.ralderix.hercules3.bluedriver.provider", zipped);

                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@company.example" });
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Bluedriver Logs");
                sendIntent.putExtra(Intent.EXTRA_TEXT, "The device "+ device +" is experiencing issues connecting");
                sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri);

                // A chooser lets the user pick the sending app. The call resolves as soon as the
                // chooser starts, not when the email is sent.
                getActivity().startActivity(Intent.createChooser(sendIntent, "Send BLUEDRIVER log email"));
                call.resolve();
            }
        });
    }

    @PluginMethod
    public void getLogs(PluginCall call) {
        gateway.requestZippedLogs(new LVMLogRequestListener() {
            @Override
            public void onLogAvailable(final File zipped) {
                try {
                    // Reads the zip through a file: URL connection and copies it into memory in
                    // 1024-byte chunks until read returns -1.
                    URLConnection c = zipped.toURI().toURL().openConnection();
                    InputStream in = c.getInputStream();
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                    int nRead;
                    byte[] data = new byte[1024];
                    try {
                        while ((nRead = in.read(data, 0, data.length)) != -1) {
                            buffer.write(data, 0, nRead);
                        }
                    } finally {
                        // Closes the stream even when a read throws; that exception then reaches
                        // the outer catch and rejects the call.
                        in.close();
                    }

                    buffer.flush();
                    byte[] byteArray = buffer.toByteArray();

                    // Flag 0 is Base64.DEFAULT, which wraps the output with line breaks. The
                    // result is a data URL labelled application/tar, whatever the archive's real
                    // format.
                    String stringFile = "data:application/tar;base64," + Base64.encodeToString(byteArray, 0);
                    JSObject res = new JSObject();
                    res.put("base64", stringFile);
                    call.resolve(res);
                } catch (Exception e) {
                    Log.d("Error", e.toString());
                    call.reject(e.toString());
                }
            }
        });
    }

    @PluginMethod
    public void getDevices(PluginCall call) {
        JSObject result = new JSObject();
        JSArray array = new JSArray();

        result.put("devices", array);

        // Only bonded devices whose names carry the sensor prefix are listed, and the JS side gets
        // names, not addresses.
        List<BluetoothDevice> devices = getDevices();

        for (BluetoothDevice device : devices) {
            array.put(device.getName());
        }
        Log.d(TAG, "Connected devices: " + array);

        call.resolve(result);
    }

    @PluginMethod
    public void getVin(PluginCall call) {
        gateway.requestVin(new LVMVinRetrievalListener() {
            @Override
            public void receivedVin(LVMResult lvmResult, String vin) {
                // Rejection depends only on the VIN being blank after trimming; lvmResult is not
                // checked, so a non-empty VIN resolves whatever the result status.
                if (vin.trim().isEmpty()) {
                    call.reject("Failed reading VIN from the vehicle");
                } else {
                    JSObject response = new JSObject();
                    response.put("vin", vin);
                    call.resolve(response);
                }
            }
        });
    }

    // The VIN comes from the caller and is passed to the gateway after the listener.
    @PluginMethod
    public void getOdometer(PluginCall call) {
        String vin = call.getString("vin");

        gateway.requestOdometer(new LVMOdometerRequestListener() {
            @Override
            public void receivedOdometerResult(LVMResult result, double odometerValue) {
                // Only a FAIL status rejects; every other status resolves with the reported value.
                if (result.getStatus().equals(LVMStatus.FAIL)) {
                    call.reject("Failed reading odometer from the vehicle");
                } else {
                    JSObject response = new JSObject();
                    response.put("odometer", odometerValue);
                    call.resolve(response);
                }
            }
        }, vin);
    }

    @PluginMethod
    public void getFirmware(PluginCall call) {
        float firmwareVersion = 0;

        // we only report back zero when forcing an update
        if (!forceFirmwareUpdate) {
            firmwareVersion = gateway.getSensorFwVersion();
        }

        Log.d(TAG, "Current firmware is " + firmwareVersion);

        JSObject response = new JSObject();
        response.put("firmware", firmwareVersion);
        call.resolve(response);
    }

    @PluginMethod
    public void getLatestServerFirmware(PluginCall call) {
        gateway.requestLatestServerFirmwareVersion(new LVMVersionCheckListener() {
            @Override
            public void onVersionCheckComplete(final float firmwareVersion) {
                Log.d(TAG, "Latest server firmware is " + firmwareVersion);

                JSObject response = new JSObject();
                response.put("version", firmwareVersion);
                call.resolve(response);
            }
        });
    }

    @PluginMethod(returnType = PluginMethod.RETURN_CALLBACK)
    public void downloadFirmware(final PluginCall call) {
        // Reads the version argument but ignores it; the download is not tied to a requested
        // version.
        call.getString("version");
        final JSObject response = new JSObject();

        // Pending is overwritten before the first resolve, so JavaScript never receives it.
        response.put("status", "pending");

        gateway.downloadSensorFirmware(new LVMFirmwareDownloadListener() {
            @Override
            public void onFirmwareDownloadStarted() {
                Log.d(TAG, "Firmware download started");
                response.put("status", "started");
                // Keep-alive is set on the first event so the later completed resolve also reaches
                // JavaScript.
                call.setKeepAlive(true);
                call.resolve(response);
            }

            @Override
            public void onFirmwareDownloadCompleted(LVMFirmwareStatus lvmFirmwareStatus, int resultId) {
                // Any status other than DOWNLOAD_COMPLETE rejects with the status name, for
                // example a failed download rejects with that enum's toString.
                if (lvmFirmwareStatus.equals(LVMFirmwareStatus.DOWNLOAD_COMPLETE)) {
                    Log.d(TAG, "Firmware download completed");
                    response.put("status", "completed");
                    call.resolve(response);
                } else {
                    Log.d(TAG, "Firmware download failed: " + lvmFirmwareStatus);

                    call.reject(lvmFirmwareStatus.toString());
                }
            }
        });
    }

    @PluginMethod(returnType = PluginMethod.RETURN_CALLBACK)
    public void updateFirmware(final PluginCall call) {
        final JSObject response = new JSObject();

        response.put("status", "pending");
        response.put("progress", 0.0);

        // startFirmwareUpdate can throw FirmwareException synchronously, before any listener
        // event; that path rejects at once.
        try {
            gateway.startFirmwareUpdate(new LVMFirmwareUpdateListener() {
                @Override
                public void onFirmwareUpgradeStarted() {
                    Log.d(TAG, "Update firmware started");
                    response.put("status", "started");
                    call.setKeepAlive(true);
                    call.resolve(response);
                }

                @Override
                public void onFirmwareUpgradeFinished(LVMFirmwareStatus status, int resultId) {
                    // Runs for any finishing status. A failure rejects with the status; a success
                    // reports "completed-but-disconnected" with progress 1.0.
                    forceFirmwareUpdate = false;

                    Log.d(TAG, "Update firmware completed: " + status);
                    if (status != LVMFirmwareStatus.UPGRADE_SUCCESS) {
                        call.reject(status.toString());
                        return;
                    }
                    // On success the sensor is expected to drop its link, so JavaScript is told to
                    // reconnect rather than treat the status as connected.
                    response.put("status", "completed-but-disconnected");
                    response.put("progress", 1.0);
                    call.resolve(response);
                }

                @Override
                public void onFirmwareProgressUpdated(float firmwareProgress) {
                    Log.d(TAG, "Update firmware progress: " + firmwareProgress);
                    // Each progress event resolves again with the sensor's raw progress value,
                    // unscaled, unlike scan progress.
                    response.put("status", "progress");
                    response.put("progress", firmwareProgress);
                    call.resolve(response);
                }
            });
        } catch(FirmwareException e) {
            Log.d(TAG, "Update firmware failed with error " + e);
            call.reject(e.getLocalizedMessage());
        }
    }

    @PluginMethod
    public void connectTo(PluginCall call) {
        final String deviceName = call.getString("device");
        // Returns null when no bonded sensor has exactly this name, which leads to the
        // bluedriverDeviceNotFound rejection.
        final String deviceMac = getDeviceMac(deviceName);

        if (deviceMac != null) {
            // Clears the local log before each connection attempt so a later shareLogs or getLogs
            // covers this session.
            deleteLogFiles();

            // disconnect from previous devices
            try {
                // Any earlier link is closed first; a failure here is logged and the connect still
                // goes ahead.
                gateway.disconnect();
            } catch (SensorException e) {
                // Ignore errors
                Log.d(TAG, "Failed to disconnect", e);
            }

            gateway.connect(deviceMac, new LVMSensorListener() {
                @Override
                public void onSensorStateChange(LVMSensorState lvmSensorState) {
                }

                @Override
                public void onUpgradeAvailable(float oldVersion, float newVersion) {
                    // Shows a non-blocking notice with no action attached; the connection carries
                    // on either way.
                    alert("Upgrade Available", "Looks like there is an update available for your OBD Device.");
                }

                @Override
                public void onSensorHasConnected(SensorConnectionStatus sensorConnectionStatus) {
                    // Sensors whose firmware reports below 4.0 are rejected with a fixed code even
                    // when the link came up.
                    if (is9Pin()) {
                        call.reject("bluedriver9Pin");
                        return;
                    }

                    // A connection status outside the three mapped values resolves with a null
                    // status.
                    String status = null;
                    if(sensorConnectionStatus == SensorConnectionStatus.InitializationSuccessful) {
                        status = "connected";
                    } else if(sensorConnectionStatus == SensorConnectionStatus.InitializationFailed) {
                        status = "initializationFailed";
                    } else if(sensorConnectionStatus == SensorConnectionStatus.InRecoveryMode) {
                        status = "recoveryMode";
                    }
                    JSObject result = new JSObject();
                    result.put("status", status);
                    call.resolve(result);
                }

                // This resolve only reaches JavaScript if the call has not already been settled,
                // since connectTo does not set keep-alive.
                @Override
                public void onSensorHasDisconnected() {
                    JSObject result = new JSObject();
                    result.put("status", "disconnected");
                    call.resolve(result);
                }

                @Override
                public void onError(LVMStatus lvmStatus, int errorMessageId) {
                    call.reject("Failed to connect: " + lvmStatus);
                }
            });
        } else {
            call.reject("bluedriverDeviceNotFound");
        }
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        try {
            gateway.disconnect();
            call.resolve();
        } catch (SensorException e) {
            call.reject(e.getLocalizedMessage());
        }
    }


    @PluginMethod(returnType = PluginMethod.RETURN_CALLBACK)
    public void scan(final PluginCall call) {
        String vin = call.getString("vin");
        String deviceName = call.getString("device");
        String scanType = call.getString("type");

        // The type string must name an LVMScanType constant once upper-cased, for example "full"
        // becomes FULL. An unknown name makes valueOf throw IllegalArgumentException before the
        // scan starts.
        final LVMScanType type = getScanType(scanType);

        // errors and status are put into response by reference, so codes and MIL fields added
        // later show up in every later resolve of the same object.
        final JSArray errors = new JSArray();
        final JSObject status = new JSObject();
        final JSObject response = new JSObject();

        response.put("module_id", deviceName);
        response.put("percentage", 0);
        response.put("state", "progress");
        response.put("errors", errors);
        response.put("vin", vin);
        response.put("type", scanType);
        // Location is always sent as -1/-1.
        response.put("latitude", -1);
        response.put("longitude", -1);
        response.put("status", status);  // at the end of the scan we will read additional mil status info and access it via this json object

        final LVMInteractionListener interactionListener = new LVMInteractionListener() {
            @Override
            public void onInteractionRequired(final Interaction interaction) {
                Log.d(TAG, "Interaction Required: " + interaction);
                // The scan waits until updatesComplete is called, which happens only when the user
                // presses Continue on the dialog below.
                final Runnable onContinue = new Runnable() {
                    @Override
                    public void run() {
                        interaction.updatesComplete();
                    }
                };
                alert("Interaction Required", "The manufacturer recommends that the vehicle ignition be switched off and then back on again to read codes from some systems. Please do so now before continuing.", onContinue);
            }
        };

        final LVMScanProgressListener scanProgressListener = new LVMScanProgressListener() {
            @Override
            public void onProgressUpdate(final float progress) {
                Log.d(TAG, String.format(Locale.US,"Scan progress: %.0f", (progress)) + "%");
                // Rescales the sensor's 0–100 progress to a fraction; for example 45 becomes 0.45,
                // while the log line prints "45%".
                float percentage = progress/100;

                response.put("percentage", Double.valueOf(percentage));

                // Keep-alive lets later progress and the final MIL result resolve this same call.
                call.setKeepAlive(true);
                call.resolve(response);
            }

            @Override
            public void onScanComplete(LVMResult lvmResult, final List<LVMModule> results) {
                Log.d(TAG, "Completed with results: " + results);

                // Flattens every module's trouble codes into one list, tagging each with its
                // module's light as the system and a level from getLevel.
                for (LVMModule module: results) {
                    for (LVMTroubleCode troubleCode: module.getResults()) {
                        JSObject error = new JSObject();

                        error.put("dtc_code", troubleCode.getCode());
                        error.put("description", troubleCode.getDescription());
                        error.put("level", getLevel(troubleCode.getStatus()));
                        error.put("system", module.getLight());

                        errors.put(error);
                    }
                }

                // now get mil status
                gateway.requestMilStatus(new LVMMilStatusListener() {
                    @Override
                    public void onMilStatusAvailable(LVMResult lvmResult, final LVMMilStatusReport milReport) {
                        if (lvmResult.getStatus() == LVMStatus.SUCCESS) {
                            Log.d(TAG, "Mil successful: " + milReport);
                            response.put("mil", milReport.milIsOn);
                            // Each MIL figure is copied only when its own success flag is set, so
                            // status can hold any subset of these five keys.
                            if (milReport.distanceTraveledWithMilOn.success) {
                                status.put("distance_mil_on", milReport.distanceTraveledWithMilOn.value);
                            }
                            if (milReport.distanceTraveledSiceMilCleared.success) {
                                status.put("distance_mil_off", milReport.distanceTraveledSiceMilCleared.value);
                            }
                            if (milReport.timeRunWithMilOn.success) {
                                status.put("time_mil_on", milReport.timeRunWithMilOn.value);
                            }
                            if (milReport.timeSinceTroubleCodesCleared.success) {
                                status.put("time_mil_off", milReport.timeSinceTroubleCodesCleared.value);
                            }
                            if (milReport.runTimeSinceEngineStart.success) {
                                status.put("run_time_since_engine_start", milReport.runTimeSinceEngineStart.value);
                            }
                            // Final completion is reported as percentage 1, the same fraction
                            // scale as progress updates.
                            response.put("percentage", 1);
                            response.put("state", "complete");
                        } else {
                            // On MIL failure the codes are still sent, but state stays "progress"
                            // and an error description is added.
                            response.put("error", lvmResult.getDescription());
                        }
                        call.setKeepAlive(true);
                        call.resolve(response);
                    }
                });
            }

            @Override
            public void onError(final LVMResult error)
            {
                call.reject(error.getDescription());
            }
        };

        // The scan runs asynchronously; this method returns at once and all results arrive through
        // the listeners.
        gateway.performScan(vin, type, interactionListener, scanProgressListener);
    }

    // Treats firmware below 4.0 as the 9-pin variant, but a version of exactly 0 is excluded. For
    // example, 3.5 gives true, while 0 or 4.2 gives false.
    public boolean is9Pin() {
        float sensorFwVersion = gateway.getSensorFwVersion();
        return sensorFwVersion < 4.0f && sensorFwVersion != 0.0;
    }

    private String getLevel(String status) {
        // A null or blank status maps to "Not Applicable"; otherwise the sensor's text is passed
        // through unchanged.
        if (status == null || status.trim().isEmpty()) {
            return "Not Applicable";
        }
        return status;
    }

    private LVMScanType getScanType(String scanType) {
        // A null scanType throws NullPointerException at toUpperCase.
        return LVMScanType.valueOf(scanType.toUpperCase());
    }

    private String getDeviceMac(String deviceName) {
        List<BluetoothDevice> devices = getDevices();

        // Returns the first bonded sensor whose name matches exactly, case-sensitively, unlike the
        // prefix test in hasBDSensorName.
        for (BluetoothDevice device : devices) {
            if (device.getName().equals(deviceName)) {
                return device.getAddress();
            }
        }

        return null;
    }

    private List<BluetoothDevice> getDevices() {
        List<BluetoothDevice> devices = new ArrayList<>();

        // Only already-bonded devices are considered; no discovery scan is started, so the sensor
        // must be paired in system settings first.
        Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();

        for (BluetoothDevice device : pairedDevices) {
            // Devices with no name are skipped before the prefix test, which would otherwise call
            // trim on null.
            if (device != null && device.getName() != null && hasBDSensorName(device.getName())) {
                devices.add(device);
            }
        }

        return devices;
    }

    // Public entry for a dialog whose Continue button does nothing beyond closing it.
    public void alert(final String title, final String message) {
        alert(title, message, null);
    }

    private void alert(final String title, final String message, final Runnable callback)
    {
        Runnable showDialog = new Runnable() {
            @Override
            public void run() {
                // Building and showing the dialog is wrapped in a Runnable because dialogs must be
                // created on the UI thread, while sensor callbacks may arrive elsewhere.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(title);
                builder.setMessage(message);

                // A non-cancelable dialog can only close through Continue, so a pending callback
                // such as updatesComplete cannot be skipped by pressing back.
                builder.setCancelable(false);
                builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (callback != null) {
                            callback.run();
                        }
                    }
                });
                builder.create().show();
            }
        };

        getActivity().runOnUiThread(showDialog);
    }

    public static boolean hasBDSensorName(String deviceName) {
        // Trims and lower-cases with a fixed locale before the prefix test. For example, "
        // BlueDriver 123" becomes "bluedriver 123", which starts with the prefix, so it returns
        // true.
        return deviceName.trim().toLowerCase(Locale.US).startsWith(BLUEDRIVER);
    }

    private void deleteLogFiles() {
        // The file is looked up in the app's private files directory; if it is absent, nothing
        // happens.
        final File logFile = getContext().getFileStreamPath("lemur.bdlog");
        if(logFile != null && logFile.exists()) {
            logFile.delete();
        }
    }
}
