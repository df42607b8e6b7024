/*
 * Counts camera frames and detections and reports per-second rates to a callback once a second.
 * Two timers run on their own threads. One reports every 1000 ms. The other zeroes both counters
 * and restarts the clock every 2050 ms, so each rate covers at most about two seconds of counts.
 * Both timer tasks and the two count methods lock the monitor, so counts and start time always
 * change together. stop() cancels both timers, and nothing in the class starts them again.
 */
package com.syledex;

import com.syledex.interfaces.SyledexPerformanceCallback;

import java.lang.ref.SoftReference;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class PerformanceMonitor {

    private int detections;
    private int frames;
    private SyledexPerformanceCallback callback;
    private Timer reportTimer;
    private Timer resetTimer;
    private Date startTime;

    /**
     * The callback is read from the soft reference only here; if it was already cleared, counting
     * still works but nothing is reported.
     */
    public PerformanceMonitor(SoftReference<SyledexPerformanceCallback> performanceCallback) {
        callback = performanceCallback.get();
        startTime = new Date();
        detections = 0;
        frames = 0;
        startTimers();
    }


    private void startTimers() {
        reportTimer = new Timer();
        reportTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                synchronized (PerformanceMonitor.this) {
                    // For example, 30 frames counted 1.5 s after a reset give 20 frames per second.
                    // Right after a reset no time has passed, and nothing is reported.
                    float elapsed = elapsedSeconds();
                    // Dividing by an elapsed time of 0 gives Infinity or NaN, which is why the
                    // check below also requires elapsed > 0.
                    float detsSecond = (float) detections / elapsed;
                    float framesSecond = (float) frames / elapsed;
                    if (callback != null && elapsed > 0)
                        callback.performanceReceived(detsSecond, framesSecond);
                }
            }
        }, 0, 1000);

        resetTimer = new Timer();
        resetTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                synchronized (PerformanceMonitor.this) {
                    startTime = new Date();
                    detections = 0;
                    frames = 0;
                }
            }
        }, 0, 2050);
    }

    private float elapsedSeconds() {
        Date now = new Date();
        return (float) (now.getTime() - startTime.getTime()) / 1000.0f;
    }

    /**
     * This method is not synchronized. The count methods keep working after stop, but their totals
     * are no longer reported or reset.
     */
    public void stop() {
        if (reportTimer != null) {
            reportTimer.cancel();
            reportTimer.purge();
        }
        if (resetTimer != null) {
            resetTimer.cancel();
            resetTimer.purge();
        }
        reportTimer = null;
        resetTimer = null;
    }

    public synchronized void countFrame() {
        frames++;
    }

    public synchronized void countDetection() {
        detections++;
    }
}
