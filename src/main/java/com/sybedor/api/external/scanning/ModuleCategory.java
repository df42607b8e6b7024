/*
 * Maps a module category text, as returned by LVMModule.getModuleCategory, to a fixed set of
 * categories, each carrying its display text. fromString compares the input against each
 * constant's text in declaration order, ignoring case, and returns the first match. Unmatched
 * input falls back to UNKNOWN. toString returns the display text rather than the constant name, so
 * printing and parsing round-trip.
 */
package com.sybedor.api.external.scanning;

public enum ModuleCategory {
    /**
     * Slash and spaces are part of the text, so "4wd/awd" matches while "FOURWD_AWD" or "4WD AWD"
     * gives UNKNOWN.
     */
    FOURWD_AWD("4WD/AWD"),
    ABS_AND_BRAKES("ABS AND BRAKES"),
    AIRBAGS_AND_RESTRAINTS("AIRBAGS AND RESTRAINTS"),
    BATTERY_AND_POWER("BATTERY AND POWER"),
    DOORS_AND_WINDOWS("DOORS AND WINDOWS"),
    DRIVE_INFORMATION_AND_CONTROL("DRIVE INFORMATION AND CONTROL"),
    DRIVER_ASSIST_AND_ACTIVE_SAFETY("DRIVER ASSIST AND ACTIVE SAFETY"),
    ENGINE("ENGINE"),
    ENTERTAINMENT_AND_NAVIGATION("ENTERTAINMENT AND NAVIGATION"),
    HEAT_AND_AIR_CONDITIONING("HEAT AND AIR CONDITIONING"),
    HYBRID_AND_EV("HYBRID AND EV"),
    LIGHTS("LIGHTS"),
    NETWORK("NETWORK"),
    PREMIUM_VEHICLE_OPTIONS("PREMIUM VEHICLE OPTIONS"),
    SEATS_AND_MIRRORS("SEATS AND MIRRORS"),
    SECURITY_AND_KEYLESS_ENTRY("SECURITY AND KEYLESS ENTRY"),
    TIRE_PRESSURE("TIRE PRESSURE"),
    TRAILER_AND_AUXILIARY_EQUIPMENT("TRAILER AND AUXILIARY EQUIPMENT"),
    TRANSMISSION_AND_DRIVETRAIN("TRANSMISSION AND DRIVETRAIN"),
    VEHICLE_CONTROL_AND_SUSPENSION("VEHICLE CONTROL AND SUSPENSION"),
    UNKNOWN("UNKNOWN");

    private final String description;

    ModuleCategory(String description) {
        this.description = description;
    }

    /**
     * Null input yields UNKNOWN because equalsIgnoreCase(null) is false; for example, "hybrid and
     * ev" gives HYBRID_AND_EV, and the literal "unknown" also gives UNKNOWN.
     */
    public static ModuleCategory fromString(String type) {
        for (ModuleCategory moduleCategory : ModuleCategory.values()) {
            if (moduleCategory.getDescription().equalsIgnoreCase(type)) {
                return moduleCategory;
            }
        }

        return UNKNOWN;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return this.description;
    }
}
