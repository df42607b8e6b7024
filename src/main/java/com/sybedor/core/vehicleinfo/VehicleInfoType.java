package com.sybedor.core.vehicleinfo;

/**
 * Specifies the catagory of vehicle info
 */
public enum VehicleInfoType {CONFIG, RECALL, SERVICE, YMME}
