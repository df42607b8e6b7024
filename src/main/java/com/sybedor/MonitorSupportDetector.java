package com.sybedor;

/**
 * Reads the MIL status (PID 01) and the monitor values the vehicle supports: run time since engine
 * start (1F), distance since codes cleared (31), distance with MIL on (21), time with MIL on (4D)
 * and time since codes cleared (4E). Support comes from the PID bitmaps 00, 20 and 40; a value the
 * vehicle does not support is returned unavailable.
 */
public final class MonitorSupportDetector {
    public final ObdAdapter adapter;

    public MonitorSupportDetector(ObdAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * @throws ScanDataException when the MIL status cannot be read
     */
    public final MilStatusData detectSupportedMonitors() {
        ReadinessReader readiness = new ReadinessReader(adapter);
        if (!readiness.request().valid) {
            throw new ScanDataException("MIL status could not be read");
        }
        MilStatusData data = new MilStatusData();
        data.readinessFlags = readiness.flags;
        data.firstMonitor = read(new EngineRunTimePid(adapter));
        data.secondMonitor = read(new SimpleValuePid(adapter, 2, 0x31, MaintenanceUnit.km) { });
        data.thirdMonitor = read(new SimpleValuePid(adapter, 2, 0x21, MaintenanceUnit.km) { });
        data.fourthMonitor = read(new SimpleValuePid(adapter, 2, 0x4D, MaintenanceUnit.minutes) { });
        data.fifthMonitor = read(new SimpleValuePid(adapter, 2, 0x4E, MaintenanceUnit.minutes) { });
        return data;
    }

    private PidResult read(SimpleValuePid pid) {
        return isSupported(pid.pid) ? pid.request() : pid.getStoredResult();
    }

    /** Asks the bitmap PID of the range holding pid (00 for 01-20, 20 for 21-40, ...). */
    final boolean isSupported(int pid) {
        int base = (pid - 1) / 0x20 * 0x20;
        LvmMessage reply = adapter.sendCommand(String.format("01%02X", base));
        if (reply.status != 1 || ObdUtils.containsNoData(reply.response)) {
            return false;
        }
        try {
            return PidSupportParser.parseSupportedPids(reply.response)[pid - base - 1];
        } catch (ScanDataException | NumberFormatException e) {
            FileLogger.logDebug("PID support " + String.format("%02X", base) + ": " + e.getMessage());
            return false;
        }
    }
}
