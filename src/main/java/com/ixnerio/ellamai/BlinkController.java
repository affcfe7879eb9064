/*
 * Self-rescheduling Runnable on the main looper. pause() posts the first run after 500 ms, each
 * run calls the tick and posts itself again, and reset() clears the flag and removes any pending
 * post.
 */
package com.ixnerio.ellamai;

import android.os.Handler;
import android.os.Looper;

/**
 * Ticks a Runnable every half second while playback is paused, so the screen can blink its time
 * view. pause() starts the ticks and reset() stops them.
 */
public class BlinkController implements Runnable {
    private static final long INTERVAL_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    public void pause() {
        // The running check keeps repeated pause() calls from stacking extra callbacks that would
        // make it tick faster.
        if (!running) {
            running = true;
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    }

    public void reset() {
        running = false;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        if (running) {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    }
}
