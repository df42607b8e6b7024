package com.sybedor;

/**
 * One bit of a module's bit-mapped trouble-code table (ModuleXmlParser's address/bit entries).
 */
public final class BitInfo {
    public final String code;
    public final String description;
    public final String defaultDescription;
    public String status = "";

    public BitInfo(String code, String description, String defaultDescription) {
        this.code = code;
        this.description = description;
        this.defaultDescription = defaultDescription;
    }
}
