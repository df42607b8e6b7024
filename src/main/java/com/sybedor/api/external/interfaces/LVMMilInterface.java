package com.sybedor.api.external.interfaces;

/**
 * Used to expose functions related to requests on OBD-II trouble indicator status/information (aka the "MIL" or Malfunction Indication Lamp)
 */
public interface LVMMilInterface {
    /**
     * Requests the MIL-related information
     * @param listener the callback to return the report to
     */
    void requestMilStatus(LVMMilStatusListener listener);
}
