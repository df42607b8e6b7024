package com.sybedor;

import java.util.HashMap;
import java.util.List;

/**
 * The Ford/Mazda MS-CAN VIN mappings (ms_vin_mappings.json), parsed once per process.
 */
public abstract class SharedLookupCache {
    public static HashMap cacheMap;
    public static List<String> cacheList;
}
