/*
 * Holds fixed lookup tables of three-character codes, one list per vehicle maker, built once when
 * the class is first initialized. The strings have the shape of the manufacturer prefix that opens
 * a VIN, so the first three characters of a VIN can be tested against each list with contains. The
 * class has no methods and no other state, so any matching and the order in which lists are tried
 * happen outside it.
 */
package com.sybedor;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Abstract with only static members, so it cannot be instantiated directly and is used through the
 * class name.
 */
public abstract class VehicleCodeTables {
    /**
     * The fields are raw ArrayLists holding Strings, so readers must cast elements or compare with
     * equals. Final fixes only the reference; the list contents stay modifiable.
     */
    public static final ArrayList bmwWmiCodes;
    public static final ArrayList chryslerWmiCodes;
    public static final ArrayList fordWmiCodes;
    public static final ArrayList gmWmiCodes;
    public static final ArrayList hondaWmiCodes;
    public static final ArrayList hyundaiKiaWmiCodes;
    public static final ArrayList nissanWmiCodes;
    public static final ArrayList toyotaWmiCodes;
    public static final ArrayList mazdaWmiCodes;
    public static final ArrayList mercedesWmiCodes;
    public static final ArrayList mitsubishiWmiCodes;
    public static final ArrayList subaruWmiCodes;
    public static final ArrayList volkswagenWmiCodes;

    static {
        // Each table wraps Arrays.asList in a new ArrayList, so it is a growable list of its own
        // rather than a fixed-size view of the array. The codes are upper-case letters and digits,
        // so a lower-case VIN prefix must be upper-cased before contains can match it.
        bmwWmiCodes = new ArrayList(Arrays.asList("WBX", "WBS", "WBA", "5UX", "5UM", "4US", "WB1", "WB3", "WBY", "5YM", "WAP", "WMW", "WMZ", "SCA", "SLA", "3MW"));
        // Codes come in runs that share two leading characters and step down through the third,
        // such as 3CA, 3C8 down to 3C2. The order within the list has no effect on contains.
        chryslerWmiCodes = new ArrayList(Arrays.asList("ZAR", "ZAS", "ZC2", "JJ3", "JC7", "JC6", "JC5", "JC4", "4C3", "3CA", "3C8", "3C7", "3C6", "3C5", "3C4", "3C3", "3C2", "3A8", "3A7", "3A6", "3A5", "3A4", "3A3", "3A2", "2CA", "2C8", "2C7", "2C6", "2C5", "2C4", "2C3", "2C2", "2A8", "2A7", "2A6", "2A5", "2A4", "2A3", "2A2", "1CA", "1C8", "1C7", "1C6", "1C5", "1C4", "1C3", "1C2", "1A8", "1A7", "1A6", "1A5", "1A4", "1A3", "1A2", "JB7", "JB6", "JB5", "JB4", "JB3", "4B3", "3DA", "3D8", "3D7", "3D6", "3D5", "3D4", "3D3", "3D2", "3BA", "3B8", "3B7", "3B6", "3B5", "3B4", "3B3", "3B2", "2DA", "2D8", "2D7", "2D6", "2D5", "2D4", "2D3", "2D2", "2BA", "2B8", "2B7", "2B6", "2B5", "2B4", "2B3", "2B2", "1DA", "1D8", "1D7", "1D6", "1D5", "1D4", "1D3", "1D2", "1BA", "1B8", "1B7", "1B6", "1B5", "1B4", "1B3", "1B2", "JE3", "4E3", "2XM", "1E3", "2E3", "3E3", "MN3", "ZFF", "ZFA", "3E4", "ZAC", "ZFB", "JJ7", "JJ6", "JJ5", "JJ4", "3JA", "3J8", "3J7", "3J6", "3J5", "3J4", "3J3", "3J2", "2JA", "2J8", "2J7", "2J6", "2J5", "2J4", "2J3", "2J2", "2BC", "1JT", "1JD", "1JC", "1JA", "1J8", "1J7", "1J6", "1J5", "1J4", "1J3", "1J2", "2BD", "ZAM", "ZN6", "JP7", "JP6", "JP5", "JP4", "JP3", "4P3", "3P7", "3P6", "3P5", "3P4", "3P3", "2P7", "2P6", "2P5", "2P4", "2P3", "1P7", "1P6", "1P5", "1P4", "1P3", "MP3", "JC1"));
        // Runs such as NLT down to NL0 repeat the same third characters across several leading
        // characters, so a lookup must compare all three characters, not a prefix.
        fordWmiCodes = new ArrayList(Arrays.asList("WF1", "NFC", "NFB", "NF0", "KNJ", "JC2", "9BF", "5FT", "5FM", "5FE", "5FD", "5FC", "5FB", "5F1", "5F0", "4FT", "4FM", "4FE", "4FD", "4FC", "4FB", "4F1", "4F0", "3ZV", "3ZD", "3ZA", "3Z7", "3FV", "3FT", "3FR", "3FM", "3FJ", "3FE", "3FD", "3FC", "3FB", "3FA", "3F7", "3F1", "3F0", "2ZV", "2ZD", "2ZA", "2Z7", "2FV", "2FT", "2FM", "2FJ", "2FE", "2FD", "2FC", "2FB", "2FA", "2F7", "2F1", "2F0", "1ZV", "1ZD", "1ZA", "1FT", "1FM", "1FJ", "1FE", "1FD", "1FC", "1FB", "1FA", "1F7", "1F6", "1F1", "1F0", "3FN", "MAJ", "4N4", "YYC", "NLT", "NLN", "NLM", "NLJ", "NLD", "NLC", "NLB", "NL0", "5LT", "5LN", "5LM", "5LJ", "5LD", "5LC", "5LB", "5L1", "5L0", "4LT", "4LN", "4LM", "4LJ", "4LD", "4LC", "4LB", "4L1", "4L0", "3LT", "3LN", "3LM", "3LJ", "3LD", "3LC", "3LB", "3L1", "3L0", "2LT", "2LN", "2LM", "2LJ", "2LD", "2LC", "2LB", "2L1", "2L0", "1LT", "1LN", "1LM", "1LJ", "1LD", "1LC", "1LB", "1L1", "1L0", "NMC", "NMB", "NM2", "NM0", "6MP", "5MR", "5MC", "5MB", "5M4", "5M2", "5M0", "4MR", "4MC", "4MB", "4M4", "4M2", "4M0", "3MR", "3MH", "3ME", "3MC", "3MB", "3MA", "3M4", "3M2", "3M0", "2ZW", "2ZH", "2ZE", "2MW", "2MR", "2MH", "2ME", "2MC", "2MB", "2M4", "2M2", "2M0", "1ZW", "1ZH", "1ZE", "1MW", "1MR", "1MH", "1ME", "1MC", "1MB", "1M4", "1M2", "1M0", "WF0"));
        // The run from KL8 to 54D appears twice in a row, so contains is unaffected but size and
        // iteration see each of those codes twice.
        gmWmiCodes = new ArrayList(Arrays.asList("WG4", "W04", "5GL", "5CL", "4GL", "3GL", "3G4", "3CL", "2GL", "2G4", "2CL", "204", "1GL", "1G4", "1CL", "104", "LRB", "KL4", "WG6", "W06", "LSG", "LS6", "LG6", "5GY", "5GE", "5CY", "5CE", "3GY", "3GG", "3CY", "3CE", "2GY", "2GE", "2CY", "2CE", "1S6", "1GY", "1GE", "1G6", "1CY", "1CE", "106", "2G6", "LRE", "KL8", "KL1", "KG1", "J8Z", "J8B", "6L1", "6G1", "5GC", "5GB", "5CN", "5CC", "5CB", "4KB", "3Y1", "3GN", "3GC", "3GB", "3G1", "3CN", "3CC", "3CB", "3C1", "2GN", "2GC", "2GB", "2G8", "2CC", "2CB", "1GN", "1GC", "1GB", "1CN", "1CC", "1CB", "6G3", "54D", "KL8", "KL1", "KG1", "J8Z", "J8B", "6L1", "6G1", "5GC", "5GB", "5CN", "5CC", "5CB", "4KB", "3Y1", "3GN", "3GC", "3GB", "3G1", "3CN", "3CC", "3CB", "3C1", "2GN", "2GC", "2GB", "2G8", "2CC", "2CB", "1GN", "1GC", "1GB", "1CN", "1CC", "1CB", "6G3", "54D", "5GA", "5CA", "3GA", "2GA", "1GA", "3GE", "JG1", "J81", "4Y1", "4G1", "4C1", "2Y1", "2G1", "2CN", "2C1", "1Y1", "1G1", "1C1", "KL7", "4G3", "5GN", "1G8", "KLA", "4G5", "JY1", "JGC", "J8D", "5GJ", "5GD", "5CJ", "5CD", "4KD", "4GD", "3GJ", "3GD", "3CJ", "3CD", "2GJ", "2GD", "2G0", "2CJ", "2CD", "2C0", "1GJ", "1GD", "1CJ", "1CD", "JGT", "1HT", "7GZ", "1HA", "1GH", "5GK", "5CK", "3GK", "3CK", "2GK", "1GK", "1CK", "2G5", "1G5", "2CK", "5GT", "5CT", "3GT", "3CT", "2GT", "2CT", "1GT", "1CT", "ADM", "5HN", "5GR", "5CR", "3GR", "3CR", "2GR", "2CR", "1GR", "1CR", "137", "LM5", "LES", "JR2", "JAL", "JAC", "JAB", "JAA", "J87", "4S2", "4S1", "4NU", "4KL", "4GT", "1GG", "JAM", "5GH", "5CH", "3GH", "3CH", "2GH", "2G3", "2CH", "1G3", "1CH", "3G3", "4NS", "1G0", "W0L", "W0V", "KY2", "KL2", "KG2", "JG7", "6Y2", "6L2", "6G2", "5Y2", "5L2", "5GM", "5G7", "5G2", "5CM", "5C7", "4G2", "3Y2", "3L2", "3GM", "3G7", "3G2", "3CM", "2Y2", "2L2", "2GM", "2G7", "2G2", "2CM", "1Y2", "1L2", "1GM", "1G7", "1G2", "1CM", "2CG", "JG2", "5G5", "3G5", "YS3", "JF4", "5S3", "3G0", "YK1", "WG8", "W08", "5GZ", "5CZ", "3GZ", "3GS", "2GZ", "2CZ", "1GZ", "1CZ", "108", "4NT"));
        hondaWmiCodes = new ArrayList(Arrays.asList("JH4", "JAE", "5J8", "5FR", "2HN", "2HH", "19U", "19V", "5KC", "SHS", "SHH", "JHM", "JHL", "5KB", "5J6", "5FP", "5FN", "4S6", "3HM", "3HG", "3CZ", "2HK", "2HJ", "2HG", "1HG", "19X", "1HF", "3H1", "JH2", "MLH", "RLH", "VTM", "ZDC", "5FS", "JH3", "5J0", "5J7", "YC1", "2HU", "VTD", "LAL", "7FA", "LUC", "JHG"));
        // KND appears twice; as with the duplicated runs elsewhere, only size and iteration
        // notice.
        hyundaiKiaWmiCodes = new ArrayList(Arrays.asList("KMH", "KMF", "KM8", "5NP", "5NM", "2HM", "3H3", "KND", "5XY", "3KP", "KXY", "KXD", "KNY", "KND", "KNA", "5XD", "5NY", "5ND", "5XX", "KMT", "KMU"));
        nissanWmiCodes = new ArrayList(Arrays.asList("JNX", "JNT", "JNR", "JNK", "5NX", "5NT", "5NR", "5NK", "5N8", "5N3", "SJN", "JNA", "JN6", "JN4", "4N2", "4N1", "3N1", "1N6", "1N4", "5BZ", "3N6", "JN8", "JN3", "JN1", "5N1", "3N8", "SJK", "3PC", "KNM", "VF1", "3N4"));
        toyotaWmiCodes = new ArrayList(Arrays.asList("JTJ", "JTH", "JT8", "JT6", "2T2", "58A", "JTL", "JTK", "JTM", "JTE", "JTD", "JT5", "JT4", "JT3", "JT2", "5TF", "5TE", "5TD", "5TB", "4TA", "4T4", "4T3", "4T1", "3TM", "2T3", "2T1", "1NX", "3MY", "VNK", "5YF", "NMT", "JTN", "3TY", "WZ1"));
        mazdaWmiCodes = new ArrayList(Arrays.asList("JM3", "JM2", "JM1", "5F2", "4F4", "4F2", "1YV", "3MD", "3MZ", "3MV"));
        // The run from WDD to WD8 is listed twice before the W1 codes; a contains check gives the
        // same result either way.
        mercedesWmiCodes = new ArrayList(Arrays.asList("WDD", "WDC", "WDB", "WBD", "4JG", "55S", "9DB", "8BN", "8BR", "8BT", "8BU", "WCD", "WD0", "WD1", "WD5", "WD4", "WD3", "WD2", "WDZ", "WDY", "WDX", "WDW", "WDR", "WDP", "WDA", "WD8", "WDD", "WDC", "WDB", "WBD", "4JG", "55S", "9DB", "8BN", "8BR", "8BT", "8BU", "WCD", "WD0", "WD1", "WD5", "WD4", "WD3", "WD2", "WDZ", "WDY", "WDX", "WDW", "WDR", "WDP", "WDA", "WD8", "WME", "W1K", "W1N", "W1W", "W1X", "W1Y", "W1Z"));
        mitsubishiWmiCodes = new ArrayList(Arrays.asList("KPH", "JW7", "JW6", "JL6", "JA7", "JA4", "JA3", "6MM", "4A4", "4A3", "1Z8", "1Z7", "1Z6", "1Z5", "1Z4", "1Z3", "1Z2", "4UZ", "JL7", "JLS", "TYB", "ML3"));
        // The shortest table, holding five codes.
        subaruWmiCodes = new ArrayList(Arrays.asList("JF3", "JF2", "JF1", "4S4", "4S3"));
        volkswagenWmiCodes = new ArrayList(Arrays.asList("WUA", "WAU", "WA1", "TRU", "SCB", "ZHW", "ZA9", "ZPB", "VSS", "WVW", "WVG", "WV3", "WV2", "9DW", "9BW", "3VW", "2V8", "2V4", "1VW", "1V1", "1V2", "WV1", "3VV", "SJA"));
    }
}
