// Stand-in for the kmgAndroid helper library: background threads and main-thread posting.
package com.kmgAndroid;

import android.os.Handler;
import android.os.Looper;

public class kmgThread {
    // A fresh thread per call: callers run Looper.prepare() inside, so threads can't be reused.
    public static void RunOnAsyncThread(Runnable r) {
        Thread t = new Thread(r, "kmgThread-async");
        t.setDaemon(true);
        t.start();
    }

    // Always posts, even when already on the main thread.
    public static void RunOnMainThread(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static Repeater RunRepeat(long intervalMs, Runnable r) {
        Repeater rp = new Repeater(intervalMs, r);
        rp.handler.postDelayed(rp.tick, intervalMs);
        return rp;
    }

    public static class Repeater {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private volatile boolean stopped;
        private final Runnable tick;

        private Repeater(final long intervalMs, final Runnable r) {
            tick = new Runnable() {
                @Override
                public void run() {
                    if (stopped) {
                        return;
                    }
                    RunOnAsyncThread(r);
                    handler.postDelayed(this, intervalMs);
                }
            };
        }

        public void Stop() {
            stopped = true;
            handler.removeCallbacks(tick);
        }
    }
}
