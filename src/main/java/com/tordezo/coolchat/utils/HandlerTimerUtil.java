package com.tordezo.coolchat.utils;

import android.os.Handler;

public class HandlerTimerUtil {

    /**
     * Bound to the looper of the thread that constructs this object.
     */
    private Handler handler = new Handler();
    private Runnable runnable;
    private Runnable runnableWrapper = new Runnable() {
        public void run() {
            if (runnable != null) {
                runnable.run();
            }

            // Cleared after running, so stop() after the task has fired does nothing.
            runnable = null;
        }
    };

    /**
     * Only the latest runnable is kept, and it runs at its own deadline: an earlier post of the
     * wrapper is dropped.
     */
    public void postDelayed(Runnable runnable, long delayMillis) {
        this.runnable = runnable;
        handler.removeCallbacks(runnableWrapper);
        handler.postDelayed(runnableWrapper, delayMillis);
    }

    public void stop() {
        if (runnable != null) {
            handler.removeCallbacks(runnableWrapper);
            runnable = null;
        }
    }
}
