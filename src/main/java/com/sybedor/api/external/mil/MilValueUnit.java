package com.sybedor.api.external.mil;

import com.sybedor.MaintenanceUnit;

public enum MilValueUnit {
    /**
     * A time unit
     */
    minutes("minutes"),
    seconds("seconds"),
    /**
     * A distance unit
     */
    km("kilometers"),
    not_applicable("not applicable");


    public final String label;

    MilValueUnit(String label) {
        this.label = label;
    }

    // Maps by declaration position of the source unit: 0 = minutes, 1 = seconds, 2 = kilometers
    public static MilValueUnit fromUnit(MaintenanceUnit unit) {
        // Depends on MaintenanceUnit declaration order, so reordering that enum changes this
        // mapping without any error. Ordinals 3 and up all become not_applicable.
        int ordinal = unit.ordinal();
        if (ordinal != 0) {
            if (ordinal != 1) {
                if (ordinal != 2) {
                    return not_applicable;
                }
                return km;
            }
            return seconds;
        }
        return minutes;
    }
}
