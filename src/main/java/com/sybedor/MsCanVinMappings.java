package com.sybedor;

import java.util.HashMap;
import java.util.List;

/**
 * The Ford/Mazda MS-CAN VIN mappings (ms_vin_mappings.json), parsed once per process.
 */
public abstract class MsCanVinMappings {
    /** By model-year character (VIN position 10): the model ids (positions 5-7) scanned on MS-CAN. */
    public static HashMap modelIdsByYear;
    /** The model-year characters scanned on MS-CAN whatever the model. */
    public static List<String> msCanYears;
}
