/*
 * Tests TimerHelper's one-shot timers against Robolectric's paused main looper, which runs posted
 * work only when a test moves its clock forward. One test shows that a timer fires exactly at its
 * delay and only once; the other shows that cancelling one timer leaves a second timer on the same
 * handler pending.
 */
package com.fenvevo.merchant.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimerHelperTest {

    private final TimerHelper timerHelper = new TimerHelper();

    private static void runMainLooperFor(long millis) {
        // idleFor advances the looper's fake clock and runs every task due by then, so timing is
        // exact and independent of wall-clock time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void aTimerRunsOnceAfterItsDelay() {
        AtomicInteger runs = new AtomicInteger();
        TimerHelper.Timer timer = timerHelper.install(100, runs::incrementAndGet);

        // 99 ms leaves the 100 ms timer pending; one more millisecond reaches its due time.
        runMainLooperFor(99);
        assertEquals(0, runs.get());
        runMainLooperFor(1);
        assertEquals(1, runs.get());

        // Cancelling after the timer has run changes nothing, and the timer does not repeat over
        // the next 500 ms.
        timer.cancel();
        runMainLooperFor(500);
        assertEquals(1, runs.get());
    }

    @Test
    public void cancellingOneTimerLeavesTheOthersOnItsHandler() {
        Handler handler = new Handler(Looper.getMainLooper());
        AtomicInteger firstRuns = new AtomicInteger();
        AtomicInteger secondRuns = new AtomicInteger();
        TimerHelper.Timer first = timerHelper.install(100, handler, firstRuns::incrementAndGet);
        timerHelper.install(200, handler, secondRuns::incrementAndGet);

        first.cancel();
        runMainLooperFor(300);

        assertEquals(0, firstRuns.get());
        assertEquals(1, secondRuns.get());
    }
}
