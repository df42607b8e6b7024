/*
 * Resolves a trouble-code description. A non-empty override for the code wins; otherwise it falls
 * back to the default description from ObdUtils.
 */
package com.sybedor;

import java.util.HashMap;

/**
 * Description lookup with overrides, falling back to the default DTC description.
 */
public final class StringOverrides {

    public final HashMap overrides;
    public final HashMap overridesByKey;
    public final HashMap cache;

    public StringOverrides() {
        this.overrides = new HashMap();
        this.overridesByKey = new HashMap();
        this.cache = new HashMap();
    }

    public final String resolveOverride(String code) {
        if (overrides.containsKey(code)) {
            String override = (String) overrides.get(code);
            // An empty override counts as absent, so a code mapped to an empty string still gets
            // the default description.
            if (!override.isEmpty()) {
                return override;
            }
        }

        return ObdUtils.getDtcDescription(code);
    }
}
