/*
 * Checks that the keep-awake plugin sets the window's keep-screen-on flag and then clears it,
 * replying OK both times.
 */
package com.landenia.cordova.nosleep;

import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static org.junit.Assert.assertEquals;

import com.landenia.hr.mobile.RunningApp;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoSleepTest {

    @Test
    public void preventSleepKeepsTheScreenOnAndAllowSleepLetsItGo() throws Exception {
        RunningApp app = new RunningApp();

        app.exec("NoSleep", "preventSleep");
        // Masking with the flag isolates that bit from the window's other flags.
        assertEquals(FLAG_KEEP_SCREEN_ON, app.activity.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON);
        assertEquals(PluginResult.Status.OK.ordinal(), app.last().getStatus());

        app.exec("NoSleep", "allowSleep");
        assertEquals(0, app.activity.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON);
        // Exactly two results: one for each call, with nothing extra sent.
        assertEquals(2, app.results.size());
        assertEquals(PluginResult.Status.OK.ordinal(), app.last().getStatus());
    }
}
