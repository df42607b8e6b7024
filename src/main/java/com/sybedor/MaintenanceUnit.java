/*
 * Units for maintenance values, each carrying a readable label.
 */
package com.sybedor;

public enum MaintenanceUnit {
    minutes("minutes"),
    seconds("seconds"),
    km("kilometers"),
    not_applicable("not applicable");

    public final String label;

    MaintenanceUnit(String label) {
        this.label = label;
    }
}
