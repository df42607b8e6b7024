package com.sybedor;

import com.google.common.base.Predicate;

/**
 * Matches the modules equal to the given one.
 */
public final class SameCodeFilter implements Predicate<EnhancedData> {
    public final EnhancedData module;

    public SameCodeFilter(EnhancedData module) {
        this.module = module;
    }

    @Override
    public boolean apply(EnhancedData other) {
        return module.equals(other);
    }
}
