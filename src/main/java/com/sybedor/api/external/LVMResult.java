package com.sybedor.api.external;

/**
 * A holder object for a LVM operation response. This holder contains the status of the results and description of the results. 
 * 	These objects are returned to the responsible Listener methods.
 */
public class LVMResult {

	/*****************************************************************************
	 * The ID of the string message describing this result.
	 *****************************************************************************/
	private final int resultId;

	/*****************************************************************************
	 * The status of the request made to the sensor.
	 *****************************************************************************/
	private final LVMStatus status;
	
	// The description of a error if one occurs.
	private final String description;
	
	
	
	/**
	 * Internal constructor
	 * @param status
	 * @param resultId
	 * @param description
	 */
	public LVMResult(LVMStatus status, int resultId, String description) {
		// All fields are final, so a result never changes after it is built.
		this.resultId = resultId;
		this.status = status;
		this.description = description;
	}

	/**
	 * The result ID is always LVMStrings.FAIL, and the reason becomes the description.
	 */
	public static LVMResult Fail(String reason){
		return new LVMResult(LVMStatus.FAIL, LVMStrings.FAIL, reason);
	}
	
	/**
	 * A failure with the fixed description "Invalid Sensor State".
	 */
	public static LVMResult InvalidSensorState() {
		return Fail("Invalid Sensor State");

	}

	/**
	 * The result ID is always LVMStrings.SUCCESS, and the reason becomes the description.
	 */
	public static LVMResult Success(String reason) {
		return new LVMResult(LVMStatus.SUCCESS, LVMStrings.SUCCESS, reason);
	}

	/**
	 * Returns a string description of the LVMResult. This consists of the
	 * status, resultID, and description
	 * 
	 * @return a string representation of thie LVMResult.
	 */
	@Override
	public String toString() {
		// status.name() throws NullPointerException if status is null, and a null description
		// prints as null. For example, Fail("x") gives LVMResult{status=FAIL, lvmStringId=123457,
		// description='x'}.
		return "LVMResult{" + "status=" + status.name() + ", lvmStringId=" + resultId
				+ ", description='" + description + '\'' + '}';
	}

	/**
	 * Gets the description of the LVMResult returned by the interface.
	 * 
	 * @return the description of the failure or success of the request made to
	 *         the interface.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Gets the resultID of the LVMResult returned by the interface.
	 * 
	 * 
	 * @return the ID of the string message describing the result.
	 */
	public int getResultId() {
		return resultId;
	}

	/**
	 * Gets the status of the LVMResult returned by the interface.
	 * 
	 * 
	 * @return the status of the request made to the interface.
	 */
	public LVMStatus getStatus() {
		return status;
	}

}
