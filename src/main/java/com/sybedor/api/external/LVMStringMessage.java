/*
 * Turns an LVMStrings result code into a short English message.
 */
package com.sybedor.api.external;

public class LVMStringMessage {

	/**
	 * Compares the code with eight constants in turn, so 4002 gives "CEL Only Scan Possible". Any
	 * other code, including FAIL, SUCCESS and CLEAR_FAILED, returns an empty string.
	 */
	public static String getDescriptiveMessage(int lvmResult) {
		if (lvmResult == LVMStrings.SCAN_SUCCESSFUL) {
			return "Scan successful";
		} else if (lvmResult == LVMStrings.CLEAR_SUCCESSFUL) {
			return "Clear successful";
		} else if (lvmResult == LVMStrings.SCAN_FAILED) {
			return "Scan failed";
		} else if (lvmResult == LVMStrings.CEL_ONLY) {
			return "CEL Only Scan Possible";
		} else if (lvmResult == LVMStrings.INVALID_VIN) {
			return "Invalid VIN Provided";
		} else if (lvmResult == LVMStrings.BLUETOOTH_NOT_CONNECTED) {
			return "Sensor Not Connected";
		} else if (lvmResult == LVMStrings.BAAS_REQUEST_SUCCESSFUL) {
			return "Request successful";
		} else if (lvmResult == LVMStrings.BAAS_REQUEST_FAILED) {
			return "Request failed";
		} else {
			return "";
		}
	}
	
}
