/*
 * Holds one report of five vehicle readings plus a MIL on/off flag, each reading wrapped in an
 * LVMMilValue that pairs an int with a unit and with supported and success flags. All fields are
 * public and final and are set once by the constructor, so a report cannot change after it is
 * built. LVMMilValue takes its unit either directly as a MilValueUnit or as a MaintenanceUnit
 * converted through MilValueUnit.fromUnit. The nested LVMTestSystem enum is not used by any field
 * of the report.
 */
package com.sybedor.api.external.mil;

import com.sybedor.MaintenanceUnit;

/**
 * A {@link LVMMilStatusReport} informs the user about the emission test systems of the connected
 * vehicle.
 */
public class LVMMilStatusReport {

    public final LVMMilValue runTimeSinceEngineStart;
    public final LVMMilValue distanceTraveledSiceMilCleared;
    public final LVMMilValue distanceTraveledWithMilOn;
    public final LVMMilValue timeRunWithMilOn;
    public final LVMMilValue timeSinceTroubleCodesCleared;
    public final boolean milIsOn;

    public LVMMilStatusReport(LVMMilValue runTimeSinceEngineStart,
                              LVMMilValue distanceTraveledSiceMilCleared,
                              LVMMilValue distanceTraveledWithMilOn,
                              LVMMilValue timeRunWithMilOn,
                              LVMMilValue timeSinceTroubleCodesCleared,
                              boolean milIsOn) {
        this.runTimeSinceEngineStart = runTimeSinceEngineStart;
        this.distanceTraveledSiceMilCleared = distanceTraveledSiceMilCleared;
        this.distanceTraveledWithMilOn = distanceTraveledWithMilOn;
        this.timeRunWithMilOn = timeRunWithMilOn;
        this.timeSinceTroubleCodesCleared = timeSinceTroubleCodesCleared;
        this.milIsOn = milIsOn;
    }

    @Override
    public String toString() {
        // Labels are shorter than the field names: distanceTraveledSiceMilCleared prints as
        // distanceMilOff and timeSinceTroubleCodesCleared as timeMilOff, and the flag prints as
        // capitalised True or False rather than Java's lowercase default.
        return "LVMMilStatusReport{" +

                "runTimeSinceEngineStart=" + runTimeSinceEngineStart +
                ", distanceMilOff=" + distanceTraveledSiceMilCleared +
                ", distanceMilOn=" + distanceTraveledWithMilOn +
                ", timeMilOn=" + timeRunWithMilOn +
                ", timeMilOff=" + timeSinceTroubleCodesCleared +
                ", milIsOn=" + (milIsOn ? "True" : "False") +
                '}';
    }

    public static class LVMMilValue {
        /**
         * Determines, if a attribute is supported by the vehicle
         */
        public final boolean supported;

        /**
         * Stored separately from supported; toString prints supported and value but never this
         * flag.
         */
        public final boolean success;
        /**
         * The value of the attribute
         */
        public final int value;
        /**
         * The unit of the attribute
         */
        public final MilValueUnit unit;

        public LVMMilValue(boolean supported, boolean success, int value, MilValueUnit unit) {
            this.supported = supported;
            this.success = success;
            this.value = value;
            this.unit = unit;
        }

        @Override
        public String toString() {
            // Reads unit.label, so a value built with a null MilValueUnit throws
            // NullPointerException when printed.
            return "Value{" +
                    "supported=" + supported +
                    ", value=" + value +
                    ", unit=" + unit.label +
                    '}';
        }

        /**
         * Converts by the MaintenanceUnit's declaration position through MilValueUnit.fromUnit;
         * for example, a unit declared third maps to km, and one declared fourth or later maps to
         * not_applicable. A null unit throws NullPointerException from unit.ordinal().
         */
        public LVMMilValue(boolean supported, boolean success, int value, MaintenanceUnit unit) {
            this.supported = supported;
            this.success = success;
            this.value = value;
            this.unit = MilValueUnit.fromUnit(unit);
        }
    }

    public enum LVMTestSystem {
        SparkIgnition, CompressionIgnition, Unknown;

        /**
         * Returns the constant name, for example SparkIgnition, which is the same text
         * Enum.toString would give.
         */
        @Override
        public String toString() {
            return name();
        }
    }
}
