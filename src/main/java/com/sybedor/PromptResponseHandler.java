package com.sybedor;

/**
 * Runs the scan that waited for the user's answer to the pre-scan prompt.
 */
public final class PromptResponseHandler implements Runnable {
    public final ScanResultReporter reporter;

    public PromptResponseHandler(ScanResultReporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public final void run() {
        VehicleScanner scanner = reporter.controller.session;
        scanner.awaitingUserConfirmation = false;
        scanner.runScan();
    }
}
