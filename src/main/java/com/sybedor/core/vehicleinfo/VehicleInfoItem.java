/*
 * Stores vehicle information as a three-level map from VehicleInfoType to category to label to
 * value, shared through a lazily created instance that setInstance can replace. addItem and
 * addItems create a type's section on demand and merge into existing categories. Adding RECALL or
 * SERVICE data stamps the static RecallsLastModified or TSBLastModified times. getItem returns
 * "N/A" for anything missing, while getSection returns null.
 */
package com.sybedor.core.vehicleinfo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Vehicle Information Item
 */
public class VehicleInfoItem implements Serializable {


    public final String ID = "id";
    public static final String NOT_AVAILABLE = "N/A";
    /**
     * Static, so an add on any instance updates it; holds milliseconds since the epoch and stays 0
     * until the first RECALL add.
     */
    public static long RecallsLastModified = 0;
    public static long TSBLastModified = 0;
    private static VehicleInfoItem instance = null;
    /**
     * The top-level HashMap keeps no order, while the LinkedHashMaps created here keep categories
     * and labels in insertion order.
     */
    Map<VehicleInfoType, Map<String, Map<String, String>>> items;

    public VehicleInfoItem() {
        items = new HashMap<>();
        clear();
    }

    /**
     * Only RECALL and SERVICE stamp a time; CONFIG and YMME leave both timestamps unchanged.
     */
    private void setNewLastModifiedTime(VehicleInfoType type) {
        if (type == VehicleInfoType.RECALL) {
            RecallsLastModified = System.currentTimeMillis();
        } else if (type == VehicleInfoType.SERVICE) {
            TSBLastModified = System.currentTimeMillis();
        }
    }

    private void startNewItemSection(VehicleInfoType type) {
        if (items.get(type) == null) {
            items.put(type, new LinkedHashMap<>());
        }
    }

    /**
     * Adding a label that already exists in the category overwrites its value, and the
     * LinkedHashMap keeps the label's first position.
     */
    public void addItem(VehicleInfoType type, String category, String label, String value) {
        setNewLastModifiedTime(type);
        startNewItemSection(type);

        if (items.get(type).containsKey(category)) {
            items.get(type).get(category).put(label, value);
        } else {
            Map<String, String> dataMap = new LinkedHashMap<>();
            dataMap.put(label, value);
            items.get(type).put(category, dataMap);
        }
    }

    public void addItems(VehicleInfoType type, String category, Map<String, String> dataMap) {
        setNewLastModifiedTime(type);
        startNewItemSection(type);

        if (items.containsKey(type)) {
            if (items.get(type).containsKey(category)) {
                items.get(type).get(category).putAll(dataMap);
            } else {
                // Stores the caller's map itself, so later changes to dataMap show up here and
                // later addItem calls for this category write into the caller's map.
                items.get(type).put(category, dataMap);
            }


        }
    }

    public void clear() {

        items.clear();
    }

    /**
     * Returns "N/A" when the type, category or label is missing and also when the stored value is
     * null, so these cases look the same to callers.
     */
    public String getItem(VehicleInfoType type, String category, String label) {

        if (items != null && items.get(type) != null && items.get(type).containsKey(category)) {
            final String value = items.get(type).get(category).get(label);
            if (value != null) {
                return value;
            }
        }

        return VehicleInfoItem.NOT_AVAILABLE;
    }

    /**
     * Returns the live inner map, so caller edits change this store; null when the type was never
     * added or set.
     */
    public Map<String, Map<String, String>> getSection(VehicleInfoType type) {
        if (items.containsKey(type)) {
            return items.get(type);
        }

        return null;
    }

    /**
     * Replaces the whole section without stamping a last-modified time; after a null section,
     * getSection returns null and the next add creates a fresh map.
     */
    public void setSection(VehicleInfoType type, Map<String, Map<String, String>> section) {
        items.put(type, section);
    }

    /**
     * Creates the shared instance on the first call, and again after setInstance(null).
     */
    public static VehicleInfoItem getInstance() {
        if (instance == null) {
            instance = new VehicleInfoItem();
        }
        return instance;
    }

    public static void setInstance(VehicleInfoItem instance) {
        VehicleInfoItem.instance = instance;
    }
}
