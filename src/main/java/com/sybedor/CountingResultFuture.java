package com.sybedor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Future returned by calls to the asynchronous style API.  This future is used to poll for the presence of a result.
 */
public final class CountingResultFuture implements Future, MessageListener {
	/**
	 * Latch used to determine when we are finished.
	 */
	public final CountDownLatch latch;
	/**
	 * String result.  This is the result of the call that this future represents.
	 */
	public volatile String response = "";
	/**
	 * Flag for whether or not the future has been cancelled
	 */
	public volatile boolean cancelled = false;

	/**
	 * Constructs a new raw result.
	 * 
	 * @param numberOfResponses Number of responses we are expecting.
	 * @param latchInit Number added to the initial latch count.
	 * 
	 */
	public CountingResultFuture(int numberOfResponses, int latchInit){
		// The latch needs numberOfResponses + latchInit counts. For example, (2, 1) needs three.
		this.latch = new CountDownLatch(numberOfResponses + latchInit);
	}

    /**
     * Appends a message and counts down once for each "K" and "C" it contains.
     *
     * @param message message from the OBD adapter.
     */
    @Override
    public final void onMessage(String message) {
        // Messages are concatenated, not replaced.
        response += message;
        int expectedCountdowns = 0;
        int kBytes = 0;
        // Each uppercase "K" and each uppercase "C" counts down once. For example, "OK\rC" counts
        // twice. Counts past zero have no effect.
        while (kBytes != -1) {
            kBytes = message.indexOf("K", kBytes);
            if (kBytes != -1) {
                expectedCountdowns++;
                kBytes++;
            }
        }
        int cBytes = 0;
        while (cBytes != -1) {
            cBytes = message.indexOf("C", cBytes);
            if (cBytes != -1) {
                expectedCountdowns++;
                cBytes++;
            }
        }

        for (int i = 0; i < expectedCountdowns; i++) {
            latch.countDown();
        }
    }

	/**
	 * Cancels the future
	 * @return True if future cancelled, False otherwise 
	 */
	@Override
	public final boolean cancel(boolean mayInterruptIfRunning) {
		if (isDone()) {
			return false;
		}
		// Counts down only once. With more than one count left, the future stays not done and
		// cancel returns true. With exactly one left, cancel returns false even though cancelled
		// is set.
		latch.countDown();
		cancelled = true;
		return !isDone();
	}

	/**
	 * Get the future result.  This method will block until a result is ready.
	 * @return String of the response
	 * @throws InterruptedException ...
	 */
	@Override
	public final Object get() throws InterruptedException {
		// Still blocks after cancel if counts remain.
		latch.await();
		return response;
	}

	/**
	 * Represents whether the latch has counted down to zero.
	 * @return True if the latch has reached zero, False otherwise.
	 */
	@Override
	public final boolean isDone() {
		return (latch.getCount() == 0);
	}

	/**
	 * Get the future result. This method will block until the timeout expires or the result is ready.
	 * @return String of the response
	 * @throws InterruptedException ...
	 */
	@Override
	public final Object get(long timeout, TimeUnit unit) throws InterruptedException {
        LogUtil.logException("get called", null);
        // On timeout, no exception is thrown. Whatever has accumulated so far is returned,
        // possibly a partial or empty string.
        latch.await(timeout, unit);
        LogUtil.logException("countdown latch passed", null);
		return response;
	}

	/**
	 * Whether or not the future is canceled
	 * @return True if the future has been cancelled, False otherwise
	 */
	@Override
	public final boolean isCancelled() {
		return cancelled;
	}
}
