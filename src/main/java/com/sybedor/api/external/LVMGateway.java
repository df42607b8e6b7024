package com.sybedor.api.external;

import android.content.Context;

import com.sybedor.AssetChecker;
import com.sybedor.BleConnection;
import com.sybedor.MilStatusRequester;
import com.sybedor.ModuleClearHandler;
import com.sybedor.OdometerRequestHandler;
import com.sybedor.ReporterHolder;
import com.sybedor.RepairInfoInterface;
import com.sybedor.ScanController;
import com.sybedor.VehicleInfoService;
import com.sybedor.VinRetriever;
import com.sybedor.api.external.clearing.interfaces.LVMClearProgressListener;
import com.sybedor.api.external.communication.LVMInteractionListener;
import com.sybedor.api.external.communication.LVMVehicleInfoListener;
import com.sybedor.api.external.interfaces.LVMBaaSResponseListener;
import com.sybedor.api.external.interfaces.LVMMilStatusListener;
import com.sybedor.api.external.interfaces.LVMOdometerRequestListener;
import com.sybedor.api.external.interfaces.LVMVinRetrievalListener;
import com.sybedor.api.external.scanning.Infopassing.LVMScanType;
import com.sybedor.api.external.scanning.LVMModule;
import com.sybedor.api.external.scanning.communication.LVMScanProgressListener;

/**
 * The full gateway. Sensor, firmware and log calls come from the base class. Every other call goes
 * to one helper per feature, and each helper is created once in the constructor.
 */
public class LVMGateway extends LVMAbstractGateway implements ILVMGateway {

	private final ScanController scanner;
	private final ModuleClearHandler moduleClearer;
	private final MilStatusRequester milStatusRequester;
	private final VehicleInfoService vehicleInfoRetriever;
	private final OdometerRequestHandler odometerRequester;
	private final RepairInfoInterface repairInfoRequester;
	private final VinRetriever vinRequester;

	/**
	 * Creates a new object to interact with the sensor.
	 *
	 * @param context
	 */
	public LVMGateway(Context context) {
		// super must run first because it creates sensorDelegate, which the helpers below are
		// built on. This BleConnection is created here and belongs to this gateway alone.
		super(new BleConnection(), context);
		// Assets are checked before any helper exists, so the context-taking helpers are built
		// only after this call returns.
		AssetChecker.verifyAssets(context);
		ReporterHolder.init();
		// All sensor-based helpers share this one sensorDelegate, so they see the same connection
		// and sensor state.
		scanner = new ScanController(sensorDelegate, context);
		moduleClearer = new ModuleClearHandler(sensorDelegate, context);
		milStatusRequester = new MilStatusRequester(sensorDelegate);
		// This is the only helper built from the context alone, with no sensor connection.
		vehicleInfoRetriever = new VehicleInfoService(context);
		odometerRequester = new OdometerRequestHandler(sensorDelegate);
		repairInfoRequester = new RepairInfoInterface(sensorDelegate);
		vinRequester = new VinRetriever(sensorDelegate);
	}

	/**
	 * Perform a clear-pcm operation on the vehicle.
	 *
	 * @param module
	 * @param vin
	 * @param listener
	 */
	@Override
	public void performModuleClear(LVMModule module, String vin, LVMClearProgressListener listener) {
		moduleClearer.performModuleClear(module, vin, listener);
	}

	/**
	 * This will initiate a scan of the vehicle.
	 *
	 * @param vin
	 * @param scanType
	 * @param interactionListener
	 * @param progressListener    - listener object to notify the caller of the success or failure of the
	 *                            scan or connection to the sensor
	 */
	@Override
	public void performScan(String vin, LVMScanType scanType, LVMInteractionListener interactionListener, LVMScanProgressListener progressListener) {
		scanner.performScan(vin, scanType, interactionListener, progressListener);
	}

	@Override
	public void requestMilStatus(final LVMMilStatusListener listener) {
		milStatusRequester.requestMilStatus(listener);
	}

	@Override
	public void retrieveRecallInformation(String vin, LVMVehicleInfoListener listener) {
		// The vin is passed on as a string without being parsed here.
		vehicleInfoRetriever.retrieveRecallInformation(vin, listener);
	}

	@Override
	public void retrieveTSBInformation(String vin, LVMVehicleInfoListener listener) {
		vehicleInfoRetriever.retrieveTSBInformation(vin, listener);
	}

	@Override
	public void retrieveYearMakeModelEngineInformation(String vin, LVMVehicleInfoListener listener) {
		vehicleInfoRetriever.retrieveYearMakeModelEngineInformation(vin, listener);
	}

	@Override
	public boolean isFirmwareUpdateRecommended() {
		// Not forwarded by the base class, so it is answered here directly from the delegate.
		return sensorDelegate.isFirmwareUpdateRecommended();
	}

	@Override
	public void requestOdometer(LVMOdometerRequestListener listener, String vin) {
		// The vin passes through unchanged. The handler decides which values it
		// accepts.
		odometerRequester.requestOdometer(listener, vin);

	}

	@Override
	public void performRepairInfoRequest(LVMBaaSResponseListener baasCallback, String vin, String[] dtcs) {
		repairInfoRequester.performRepairInfoRequest(baasCallback, vin, dtcs);
	}

	/**
	 * Polls the sensor to retrieve the current VIN.
	 *
	 * @param listener
	 */
	@Override
	public void requestVin(LVMVinRetrievalListener listener) {
		vinRequester.requestVin(listener);
	}
}
