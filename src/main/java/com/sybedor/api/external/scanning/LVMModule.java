package com.sybedor.api.external.scanning;

import java.util.List;

/**
 * The LVMModule represents information about a certain module in the vehicle.
 * A module can indicate a potential error state.
 */
@SuppressWarnings("WeakerAccess")
public class LVMModule {
    private final String acronym;
    private final String description;
    /**
     * Raw type, which getResults hands back through an unchecked conversion. The caller's list is
     * stored as is, so the caller and this module share it.
     */
    private final List results; // List<LVMTroubleCode> results
    private final String light;
    private final String moduleCategory;

    public LVMModule(String acronym, String description, String light, String moduleCategory, List<LVMTroubleCode> results) {
        this.acronym = acronym;
        this.description = description;
        this.results = results;
        this.light = light;
        this.moduleCategory = moduleCategory;
    }

    /**
     * Returns the category of the {@link LightCategory}-Enum.
     *
     * @return the category of the {@link LightCategory}-Enum.
     */
    public LightCategory getLightCategory() {
        // Parsed again on every call. A null or unrecognised light gives UNKNOWN, never null.
        return LightCategory.fromString(light);
    }

    public ModuleCategory getModuleCategory() {
        return ModuleCategory.fromString(moduleCategory);
    }

    /**
     * Returns a boolean that transmits whether the module
     * contains trouble codes or not.
     *
     * @return true if the module contains trouble codes.
     */
    public boolean hasResults() {
        // A null list and an empty list both count as no trouble codes.
        return results != null && !results.isEmpty();
    }

    public String getAcronym() {
        return acronym;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The raw light string. getLightCategory gives the parsed value.
     */
    @Deprecated
    public String getLight() {
        return this.light;
    }

    public List<LVMTroubleCode> getResults() {
        return results;
    }
}
