package com.sybedor;

/**
 * The MIL flag and the five monitor values, in the order LVMMilStatusReport takes them: run time
 * since engine start, distance since codes cleared, distance with MIL on, time with MIL on, time
 * since codes cleared.
 */
public final class MilStatusData {
    public ReadinessFlags readinessFlags;
    public PidResult firstMonitor;
    public PidResult secondMonitor;
    public PidResult thirdMonitor;
    public PidResult fourthMonitor;
    public PidResult fifthMonitor;
}
