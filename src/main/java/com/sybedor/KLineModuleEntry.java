package com.sybedor;

/**
 * One module of a chassis in mercedes/kline_modules.json.
 */
public final class KLineModuleEntry {
    public String acronym;
    public String description;
    public String light;
    public String category;
}
