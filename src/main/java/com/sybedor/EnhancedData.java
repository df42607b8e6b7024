/*
 * Describes one diagnostic module found in a scan: its identity, addressing ids, protocol, and the
 * codes, statuses and descriptions read from it. It travels between components either by Java
 * serialization or by an Android Parcel. Instances are built field by field or copied from
 * another, and a few setters switch an entry to fixed engine or emissions values. The mode a
 * caller passes in is stored as an index into a mode table, and getStandardMode maps it back.
 */
package com.sybedor;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * One diagnostic module entry. equals uses acronym, description, request and response ids and
 * protocol, hashCode acronym and description; module, source, mode and the value lists never take
 * part.
 */
public final class EnhancedData implements Serializable, Parcelable, ParcelableSource {
    /**
     * Raw map supplied through the constructor or setExtraData; it may be null and is held by
     * reference, not copied.
     */
    public HashMap extraData;
    public String acronym = "";
    public String description = "";
    public String requestId = "";
    public String responseId = "";
    public String module = "";
    /**
     * Holds the literal unset until a constructor or setSourceEngine replaces it.
     */
    public String source = "unset";
    /**
     * These lists start empty and are written to a Parcel as string lists in the order codes,
     * statuses, descriptions.
     */
    public List<String> codes = new ArrayList<>();
    public List<String> statuses = new ArrayList<>();
    public List<String> descriptions = new ArrayList<>();
    public final HashMap dataMap = new HashMap<>();
    /**
     * The main constructor sets this to 2; writeToParcel turns 0 into the text Standard and any
     * other value into a mode name.
     */
    public int standardId;
    /**
     * May be null; equals then ignores the protocol and writeToParcel writes UNKNOWN instead of an
     * enum name.
     */
    public ObdProtocolType protocol;
    public boolean commonModule;
    /**
     * Index form of the standard mode, produced by ByteSequenceUtils.decrement and read back
     * through getStandardMode.
     */
    public int modeIndex;
    /** How the scan read this module's codes (ObdAdapter.codeRoute), for a clear of the module. */
    public List<String> route;

    public EnhancedData() {
    }

    public EnhancedData(String acronym, String module, String source, String description, String requestId, String responseId, ObdProtocolType protocol, boolean commonModule, HashMap extraData, int standardMode) {
        this();
        this.acronym = acronym;
        this.module = module;
        this.source = source;
        this.description = description;
        this.requestId = requestId;
        this.responseId = responseId;
        this.protocol = protocol;
        this.commonModule = commonModule;
        // Every entry built here starts with standardId 2, whatever standardMode says; the copy
        // constructor overwrites it afterwards.
        this.standardId = 2;
        setExtraData(extraData);
        this.modeIndex = ByteSequenceUtils.decrement(standardMode);
    }

    public EnhancedData(EnhancedData enhancedData) {
        // The source's mode is read with getStandardMode and re-encoded by the main constructor,
        // rather than modeIndex being copied directly.
        this(enhancedData.getAcronym(), enhancedData.getModule(), enhancedData.getSource(), enhancedData.getDescription(), enhancedData.getRequestId(), enhancedData.getResponseId(), enhancedData.getProtocol(), enhancedData.isCommonModule(), enhancedData.getExtraData(), enhancedData.getStandardMode());
        // The three lists are taken by reference, so adding a code to either object shows in the
        // other; extraData is shared the same way.
        this.codes = enhancedData.getCodes();
        this.statuses = enhancedData.getStatuses();
        this.descriptions = enhancedData.getDescriptions();
        this.standardId = enhancedData.getStandardId();
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof EnhancedData)) {
            return false;
        }
        EnhancedData other = (EnhancedData) obj;
        // When the argument's acronym is OBD2, only acronym and description count, so two OBD2
        // Emissions entries with different request ids are equal.
        if (other.acronym.equals("OBD2")) {
            return this.acronym.equals(other.acronym) && this.description.equals(other.description);
        }
        boolean sameIds = this.acronym.equals(other.acronym) && this.description.equals(other.description)
                && this.requestId.equals(other.requestId) && this.responseId.equals(other.responseId);
        // The protocol is only compared when both sides have one.
        if (other.protocol != null && this.protocol != null) {
            return sameIds && this.protocol.equals(other.protocol);
        }
        return sameIds;
    }

    @Override
    public final int hashCode() {
        // Only what every branch of equals compares, so equal entries hash alike.
        return Arrays.hashCode(new Object[]{this.acronym, this.description});
    }

    public final ObdProtocolType getProtocol() {
        return this.protocol;
    }

    public final String getSource() {
        return this.source;
    }

    public final List getCodes() {
        return this.codes;
    }

    public final void setSourceEngine() {
        this.source = "ENGINE";
    }

    public final String getDescription() {
        return this.description;
    }

    public final List getDescriptions() {
        return this.descriptions;
    }

    public final void setDescriptionEmissions() {
        this.description = "Emissions";
    }

    public final HashMap getExtraData() {
        return this.extraData;
    }

    public final String getModule() {
        return this.module;
    }

    public final void setModuleEngine() {
        this.module = "ENGINE";
    }

    public final String getRequestId() {
        return this.requestId;
    }

    public final int getStandardId() {
        return this.standardId;
    }

    public final String getResponseId() {
        return this.responseId;
    }

    public final List getStatuses() {
        return this.statuses;
    }

    public final boolean isCommonModule() {
        return this.commonModule;
    }

    public final void setAcronymObd() {
        this.acronym = "OBD";
    }

    public final String getAcronym() {
        return this.acronym;
    }

    public final void setExtraData(HashMap map) {
        this.extraData = map;
    }

    public final void setStandardIdDefault() {
        this.standardId = 2;
    }

    public final int getStandardMode() {
        int[] modes = ByteSequenceUtils.copyPrefix(4);
        // An index at or past the end of the mode table gives mode 1.
        int index = this.modeIndex;
        return index < modes.length ? modes[index] : 1;
    }

    @Override
    public final String toString() {
        return String.format(Locale.US, "EnhancedData: [accronym: %s, ", this.acronym) + String.format(Locale.US, "description: %s, ", this.description) + String.format(Locale.US, "requestId: %s,  ", this.requestId) + String.format(Locale.US, "responseId: %s, ", this.responseId) + String.format(Locale.US, "accronym: %s, ", this.acronym) + String.format(Locale.US, "accronym: %s]", this.acronym);
    }

    @Override // android.os.Parcelable
    public final int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int flags) {
        // Fields are written in a fixed order that any reader of this parcel must follow; route,
        // dataMap and modeIndex are not written, and standardId goes out only as a derived name.
        parcel.writeString(this.acronym);
        parcel.writeString(this.module);
        parcel.writeString(this.source);
        parcel.writeString(this.description);
        parcel.writeString(this.requestId);
        parcel.writeString(this.responseId);
        parcel.writeStringList(this.codes);
        parcel.writeStringList(this.statuses);
        parcel.writeStringList(this.descriptions);
        parcel.writeInt(this.commonModule ? 1 : 0);
        ObdProtocolType protocol = this.protocol;
        parcel.writeString(protocol == null ? "UNKNOWN" : protocol.name());
        int standard = this.standardId;
        // With the main constructor's standardId of 2 this writes VehicleModeNames.getModeName(2);
        // only 0 gives the literal Standard.
        parcel.writeString(standard == 0 ? "Standard" : VehicleModeNames.getModeName(standard));
        parcel.writeMap(this.extraData);
    }
}
