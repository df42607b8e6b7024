/*
 * Gathers the sensor, firmware, scan, MIL, vehicle info, odometer, BaaS, VIN retrieval and
 * clearing contracts into one type, which LVMGateway implements with sensor calls from
 * LVMAbstractGateway.
 */
package com.sybedor.api.external;

import com.sybedor.api.external.clearing.interfaces.LVMClearInterface;
import com.sybedor.api.external.interfaces.LVMBaaSInterface;
import com.sybedor.api.external.interfaces.LVMFirmwareInterface;
import com.sybedor.api.external.interfaces.LVMMilInterface;
import com.sybedor.api.external.interfaces.LVMOdometerRequestInterface;
import com.sybedor.api.external.interfaces.LVMSensorInterface;
import com.sybedor.api.external.interfaces.LVMVehicleInfoInterface;
import com.sybedor.api.external.interfaces.LVMVinRetrievalInterface;
import com.sybedor.api.external.scanning.interfaces.LVMScanInterface;

/**
 * Declares no members of its own, so every method comes from the nine extended interfaces.
 */
public interface ILVMGateway extends LVMSensorInterface, LVMFirmwareInterface, LVMScanInterface, LVMMilInterface,
		LVMVehicleInfoInterface, LVMOdometerRequestInterface, LVMBaaSInterface, LVMVinRetrievalInterface, LVMClearInterface {

}
