package com.sybedor;

/**
 * The make families a scan tells apart (VinDecoder.getMake, LVMMake.toManufacturer). toString()
 * names the make's block in troublecodes.xml.
 */
public enum Manufacturer {
    BMW,
    CHRYSLER,
    FORD,
    GM,
    HONDA,
    HYUNDAI,
    MAZDA,
    MERCEDES,
    MITSUBISHI,
    NISSAN,
    SUBARU,
    TOYOTA,
    VOLKSWAGEN,
    OTHER,
    UNKNOWN,
}
