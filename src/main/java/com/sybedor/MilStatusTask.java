/*
 * Runnable that marks the requester's sensor busy, reads monitor and readiness data through a
 * MonitorSupportDetector built on the sensor's adapter, and passes an LVMMilStatusReport to the
 * listener. If the sensor cannot be made busy, the listener gets InvalidSensorState and a null
 * report. Otherwise the sensor is set idle again before the listener gets Success with the report,
 * or Fail with a null report when a ScanDataException is thrown.
 */
package com.sybedor;

import com.sybedor.api.external.LVMResult;
import com.sybedor.api.external.interfaces.LVMMilStatusListener;
import com.sybedor.api.external.mil.LVMMilStatusReport;

public final class MilStatusTask implements Runnable {
    public final MilStatusRequester requester;
    public final LVMMilStatusListener listener;

    public MilStatusTask(MilStatusRequester requester, LVMMilStatusListener listener) {
        this.requester = requester;
        this.listener = listener;
    }

    @Override
    public final void run() {
        // A false result means the sensor could not be claimed, so nothing is read and the sensor
        // is not set idle afterwards.
        boolean busy = ((SensorConnection) this.requester.sensor).setSensorBusy();
        LVMMilStatusReport report = null;
        if (!busy) {
            this.listener.onMilStatusAvailable(LVMResult.InvalidSensorState(), null);
            return;
        }
        MonitorSupportDetector detector = new MonitorSupportDetector(((SensorConnection) this.requester.sensor).adapter);
        LVMResult lvmResult = LVMResult.Success("MIL Status returned successfully.");
        try {
            MilStatusData milStatusData = detector.detectSupportedMonitors();
            ReadinessFlags upgradeFlags = milStatusData.readinessFlags;
            // A missing readinessFlags object gives false for the last report argument instead of
            // a NullPointerException.
            boolean upgradeEnabled = upgradeFlags != null ? upgradeFlags.milOn : false;
            report = new LVMMilStatusReport(MilStatusMapper.toMilValue(milStatusData.firstMonitor), MilStatusMapper.toMilValue(milStatusData.secondMonitor), MilStatusMapper.toMilValue(milStatusData.thirdMonitor), MilStatusMapper.toMilValue(milStatusData.fourthMonitor), MilStatusMapper.toMilValue(milStatusData.fifthMonitor), upgradeEnabled);
        } catch (ScanDataException e) {
            lvmResult = LVMResult.Fail("MIL Status returned with error.: " + e.getMessage());
        }
        ((SensorConnection) this.requester.sensor).setSensorIdle();
        this.listener.onMilStatusAvailable(lvmResult, report);
    }
}
