package com.mivorio.dev385961.app363563;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action at a steady pace on the main thread until stopped, e.g. to blink a label.
 */
final class Blinker {
    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private boolean running;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                action.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    Blinker(Runnable action) {
        this.action = action;
    }

    void start() {
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
