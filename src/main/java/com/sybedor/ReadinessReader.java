package com.sybedor;

/**
 * PID reader and parser of readiness status messages
 */
public final class ReadinessReader extends SimpleValuePid {

    /**
     * State flags for the readiness statuses
     */
    public final ReadinessFlags flags = new ReadinessFlags();

    /**
     * Construct a new ReadinessReader
     *
     * @param link adapter link through which to talk to the vehicle
     */
    public ReadinessReader(DeviceConnection link) {
        super(link, 4, 1, MaintenanceUnit.not_applicable);
    }

    @Override
    public final PidResult request() {
        PidResult result = super.request();
        if (!result.valid) return result;

        // Only a 4-byte value is inspected. Any other length is returned unchanged.
        if (this.values.length != 4) return result;

        int byteA = this.values[0];
        int byteB = this.values[1];

        // Bit 7 of byte A sets milOn and bit 3 of byte B sets ready. Flags are only ever set,
        // never cleared, so they stay true across later requests.
        if ((byteA & 1 << 7) != 0) {
            this.flags.milOn = true;
        }
        if ((byteB & 1 << 3) != 0) {
            this.flags.ready = true;
        }
        return result;
    }
}
