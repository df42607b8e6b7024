package com.sybedor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Future returned by calls to the asynchronous style API.  This future is used to poll for the presence of a result.
 */
public final class SingleResultFuture implements Future, MessageListener {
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
	 */
	public SingleResultFuture(){
		this.latch = new CountDownLatch(1);
	}

    /**
     * Stores the message from the OBD adapter as the result.
     *
     * @param message message from the OBD adapter.
     */
    @Override
    public final void onMessage(String message) {
        // response is set before the count down, so a waiting get sees it. Later messages
        // overwrite it after the latch is already zero.
        this.response = message;
        this.latch.countDown();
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
		// The latch starts at 1, so this always reaches zero and any blocked get is released.
		latch.countDown();
		cancelled = true;
		return true;
	}

	/**
	 * Get the future result.  This method will block until a result is ready.
	 * @return String of the response
	 * @throws InterruptedException ...
	 */
	@Override
	public final Object get() throws InterruptedException {
		latch.await();
		return response;
	}

	/**
	 * Represents whether or not the future is finished or not.
	 * @return True if the adapter has already sent a response, False otherwise.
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
		// On timeout, no exception is thrown. The current response is returned, which is "" if no
		// message arrived.
		latch.await(timeout, unit);
		return response;
	}

	/**
	 * Whether or not the future is cancelled
	 * @return True if the future has been cancelled, False otherwise
	 */
	@Override
	public final boolean isCancelled() {
		return cancelled;
	}
}
