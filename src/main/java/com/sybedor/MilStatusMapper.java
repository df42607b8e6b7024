/*
 * Converts a PID reading into the external MIL value shape, copying availability, validity, value
 * and unit.
 */
package com.sybedor;

import com.sybedor.api.external.mil.LVMMilStatusReport;

public abstract class MilStatusMapper {
    public static LVMMilStatusReport.LVMMilValue toMilValue(PidResult pidResult) {
        if (pidResult != null) {
            return new LVMMilStatusReport.LVMMilValue(pidResult.available, pidResult.valid, pidResult.value, pidResult.unit);
        }
        // A missing reading becomes unavailable, invalid, zero and not applicable.
        return new LVMMilStatusReport.LVMMilValue(false, false, 0, MaintenanceUnit.not_applicable);
    }
}
