/*
 * Turns a repair lookup result into a call on the client listener held by the forwarder. On
 * success, it parses the message as the internal report body, converts it to the public report
 * type and reports status 4101. On failure, it logs the message and reports error 4102 without a
 * report. The stored target must be a RepairResponseForwarder, because both branches cast it to
 * one.
 */
package com.sybedor;

import com.google.gson.Gson;
import com.sybedor.api.external.LVMResult;
import com.sybedor.api.external.LVMStatus;
import com.sybedor.api.external.LVMStringMessage;
import com.sybedor.api.external.baas.reportbody.LVMBaaSReport;
import com.sybedor.api.external.interfaces.LVMBaaSResponseListener;
import com.sybedor.core.baas.reportbody.BaaSReportResponse;

/**
 * Passes the repair lookup result in a {@link ResultHolder} to the client listener
 */
public final class RepairLookupHandler implements ResponseHandler {

    /**
     * {@link RepairResponseTarget} that sends {@link ResultHolder} data to the client application
     */
    public final RepairResponseTarget target;

    public RepairLookupHandler(RepairResponseForwarder target) {
        this.target = target;
    }

    public final void handleResult(ResultHolder result) {

        if (result.success) {
            LogUtil.logInfo("Repair Lookup Success");

            // result.message must be JSON for BaaSReportResponse. Malformed JSON makes Gson throw,
            // and the listener is then never called.
            BaaSReportResponse reportBody = new Gson().fromJson(result.message, BaaSReportResponse.class);
            RepairResponseForwarder forwarder = (RepairResponseForwarder) target;
            // Convert the internal report body into the public report type
            String json = new Gson().toJson(reportBody);
            LVMBaaSReport report = new Gson().fromJson(json, LVMBaaSReport.class);
            LVMBaaSResponseListener listener = forwarder.listener;
            listener.requestComplete(new LVMResult(LVMStatus.SUCCESS, 4101, LVMStringMessage.getDescriptiveMessage(4101)),
                    report);

        } else {
            LogUtil.logError("Lookup Failed");
            RepairResponseForwarder forwarder = (RepairResponseForwarder) target;
            // The failure message is only logged. The listener receives just the fixed 4102
            // result.
            LogUtil.logInfo(result.message);
            LVMBaaSResponseListener listener = forwarder.listener;
            listener.onError(new LVMResult(LVMStatus.ERROR, 4102, LVMStringMessage.getDescriptiveMessage(4102)));
        }
    }


}
