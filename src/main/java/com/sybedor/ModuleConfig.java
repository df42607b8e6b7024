package com.sybedor;

/**
 * A make's module-list assets: protocols[i] is the bus whose modules files[i] lists.
 */
public abstract class ModuleConfig {
    public ObdProtocolType[] protocols = new ObdProtocolType[0];
    public String[] files = new String[0];
}
