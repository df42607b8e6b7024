package com.sybedor;

public final class UpgradeFlags {
    public boolean enabled;
    public boolean ready;

    public UpgradeFlags() {
        this.enabled = false;
        this.ready = false;
    }
}
