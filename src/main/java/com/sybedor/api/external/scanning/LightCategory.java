/*
 * Maps a light text, as returned by LVMModule.getLightCategory, to a fixed set of warning-light
 * categories, each carrying its display text. fromString scans values() in declaration order and
 * returns the first constant whose text matches ignoring case, falling back to UNKNOWN. toString
 * returns that same text, so a category prints as the string it parses from.
 */
package com.sybedor.api.external.scanning;

public enum LightCategory {
    ENGINE("ENGINE"),
    /**
     * The text differs from the constant name, so fromString needs "4X4" and does not accept
     * "FOUR_BY_FOUR".
     */
    FOUR_BY_FOUR("4X4"),
    ABS("ABS"),
    ADAPTIVE_CRUISE("ADAPTIVE CRUISE"),
    AIRBAG("AIRBAG"),
    BLIND_SPOT_MONITOR("BLIND SPOT MONITOR"),
    COLLISION_AVOIDANCE("COLLISION AVOIDANCE"),
    ELECTRICAL("ELECTRICAL"),
    LANE_KEEP_ASSIST("LANE KEEP ASSIST"),
    MAINTENANCE("MAINTENANCE"),
    POWER_STEERING("POWER STEERING"),
    REAR_PARKING_AID("REAR PARKING AID"),
    SECURITY_THEFT_SYSTEM("SECURITY THEFT SYSTEM"),
    SUSPENSION("SUSPENSION"),
    TIRE_PRESSURE("TIRE PRESSURE"),
    TRACTION_CONTROL("TRACTION CONTROL"),
    TRANSMISSION("TRANSMISSION"),
    UNKNOWN("UNKNOWN");

    private final String description;

    LightCategory(String description) {
        this.description = description;
    }

    /**
     * Null never matches, because equalsIgnoreCase returns false for null, so null yields UNKNOWN;
     * for example, "abs" gives ABS and "brakes" gives UNKNOWN.
     */
    public static LightCategory fromString(String type) {
        for (LightCategory lightCategory : LightCategory.values()) {
            if (lightCategory.getDescription().equalsIgnoreCase(type)) {
                return lightCategory;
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
