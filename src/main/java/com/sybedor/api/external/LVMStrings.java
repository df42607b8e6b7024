/*
 * Integer codes that name result messages. LVMResult keeps one as its resultId, and its factories
 * use FAIL or SUCCESS. LVMStringMessage turns some of the codes into text by exact comparison, so
 * each value must stay unique.
 */
package com.sybedor.api.external;

/***
 * String resource identifiers for use in the LVMAPI.
 */
public final class LVMStrings {

	//A generic fail response message
	public static final int FAIL = 123457;


	public static final int SUCCESS = 123458;

	/**
	 * Firmware codes sit in the 110001 to 110008 range, declared out of numeric order.
	 */
	public static final int FIRMWARE_UP_TO_DATE = 110003;

	public static final int FIRMWARE_ERROR_NEED_UPDATE = 110008;

	/**
	 * The download codes 120002 and 120003 differ from FIRMWARE_DOWNLOAD_COMPLETE and
	 * FIRMWARE_DOWNLOAD_FAILED (110005 and 110004), so a check must use the matching constant.
	 */
	public static final int DOWNLOAD_COMPLETE = 120002;

	public static final int DOWNLOAD_FAILED = 120003;

	public static final int FIRMWARE_DOWNLOAD_ACTIVE = 110001;

	public static final int FIRMWARE_UPDATE_COMPLETE = 110007;

	public static final int FIRMWARE_RESPONSE_TIMEOUT = 110006;

	public static final int FIRMWARE_DOWNLOAD_FAILED = 110004;

	public static final int FIRMWARE_DOWNLOAD_COMPLETE = 110005;

	public static final int FIRMWARE_NOT_DOWNLOADED = 110002;

	/**
	 * Scan and clear results use 4000 to 4005, and BaaS requests use 4101 and 4102. CLEAR_FAILED
	 * is the only one of these with no text in LVMStringMessage.
	 */
	public static final int SCAN_SUCCESSFUL = 4000;

	public static final int SCAN_FAILED = 4001;

	public static final int CEL_ONLY = 4002;
	
	public static final int INVALID_VIN = 4003;
	
	public static final int CLEAR_FAILED = 4005;

	public static final int CLEAR_SUCCESSFUL = 4004;
	
	public static final int BAAS_REQUEST_SUCCESSFUL = 4101;

	public static final int BAAS_REQUEST_FAILED = 4102;

	//Generic error message
	public static final int GENERIC_ERROR = 123456;
	
	// 9000- 9999 are for general connection state errors

	
	public static final int CONNECTION_FAILED_STRING = 9000;

	public static final int INIT_FAILED = 1;
	
	public static final int FEATURE_NOT_SUPPORTED = 505;

	public static final int BLUETOOTH_NOT_AVAILABLE = 9001;

	public static final int BLUETOOTH_NOT_CONNECTED = 9002;
	
	public static final int BLUETOOTH_ALREADY_CONNECTED = 9003;
	
	/**
	 * MALFORMED_MAC_ADDRESS and the KEYFLICK pair are mixed in with the connection codes but fall
	 * outside the 9000 to 9999 range. BLUETOOTH_IN_RECOVERY takes the top of that range.
	 */
	public static final int MALFORMED_MAC_ADDRESS = 2000;
	
	public static final int KEYFLICK_REQUIRED_TITLE = 10000;
	
	public static final int KEYFLICK_REQUIRED_EXPLANATION = 10001;
	
	public static final int BLUETOOTH_IN_RECOVERY = 9999;
	
	public static final int BATTERY_RPM_INVALID = 3000;
	
	public static final int BATTERY_UNSUPPORTED = 3001;
	
	public static final int BATTERY_RESET_FAILED = 3002;
	
	public static final int BATTERY_INVALID_INPUTS = 3003;

}
