/*
 * Schedules a runnable once after a delay on a Handler and returns a Timer that can cancel it; the
 * Timer serves as the posted message's token and forgets its handler and runnable once it has run
 * or been cancelled.
 */
package com.fenvevo.merchant.util;

import android.os.Handler;
import android.os.SystemClock;

import java.util.UUID;

import javax.inject.Inject;

public class TimerHelper {

    @Inject
    public TimerHelper() {
    }

    public Timer install(long delayMillis, Runnable runnable) {
        // The no-argument Handler uses the calling thread's Looper, so call this from a thread
        // that has one.
        return install(delayMillis, new Handler(), runnable);
    }

    public Timer install(long delayMillis, Handler handler, final Runnable runnable) {

        final UUID id = UUID.randomUUID();
        // The delay is measured on the uptime clock, which pauses during deep sleep.
        final Timer timer = new Timer(id, handler, runnable);

        // The timer is the token of what it posts, so that cancel removes only this.
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                timer.execute();
            }
        }, timer, SystemClock.uptimeMillis() + delayMillis);

        return timer;
    }

    public static class Timer {

        private UUID mId;
        private Handler mHandler;
        private Runnable mRunnable;

        private Timer(UUID id, Handler handler, Runnable runnable) {
            mId = id;
            mHandler = handler;
            mRunnable = runnable;
        }

        private void execute() {
            if (mRunnable != null) {
                mRunnable.run();
            }
            // Clearing after the run makes a later cancel a no-op.
            clear();
        }

        public void cancel() {
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(this);
            }
            clear();
        }

        private void clear() {
            mHandler = null;
            mRunnable = null;
        }
    }

}
