package com.syledex;

/**
 * Simple pair of values
 *
 * @param <T1> pair first param
 * @param <T2> pair second param
 */
class TimestampedValue<T1, T2> {

    /**
     * Final fields, so a pair is never changed after construction.
     */
    public final T1 first;
    public final T2 second;


    public TimestampedValue(T1 first, T2 second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Both fields null; filterResults uses this as its not-found placeholder.
     */
    public TimestampedValue() {
        this.first = null;
        this.second = null;
    }
}
