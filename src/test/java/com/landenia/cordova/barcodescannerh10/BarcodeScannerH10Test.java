/*
 * Drives the scanner plugin through its exec actions and feeds it broadcasts shaped like those the
 * device's scanner service sends. RunningApp collects every result sent back, so the tests check
 * each result's count, status, JSON-quoted message and keep-callback flag.
 */
package com.landenia.cordova.barcodescannerh10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.landenia.hr.mobile.RunningApp;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerH10Test {

    private final RunningApp app = new RunningApp();

    /** What the device's scanner service sends. */
    private void scan(String result) {
        Intent intent = new Intent("android.scanner.scan");
        if (result != null) {
            intent.putExtra("result", result);
        }
        app.activity.sendBroadcast(intent);
        // sendBroadcast only queues delivery; idling the main looper runs the receiver before the
        // assertions read the results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachScanComesBackOnceWhileListeningAndNoneAfterStop() throws Exception {
        app.exec("BarcodeScannerH10", "startScannerListener");
        // Starting a second time still gives one result per scan, as the count of two results
        // below shows.
        app.exec("BarcodeScannerH10", "startScannerListener");
        scan("4006381333931");
        scan("9780201379624");

        assertEquals(2, app.results.size());
        assertEquals("\"4006381333931\"", app.results.get(0).getMessage());
        assertEquals("\"9780201379624\"", app.last().getMessage());
        assertEquals(PluginResult.Status.OK.ordinal(), app.last().getStatus());
        // keepCallback stays true, so later scans can reuse the same callback.
        assertTrue(app.last().getKeepCallback());

        app.exec("BarcodeScannerH10", "stopScannerListener");
        assertEquals(PluginResult.Status.OK.ordinal(), app.last().getStatus());
        int sent = app.results.size();
        // After stop, a further scan adds no result.
        scan("123");
        assertEquals(sent, app.results.size());
    }

    @Test
    public void aScanWithoutResultIsAnError() throws Exception {
        app.exec("BarcodeScannerH10", "startScannerListener");
        // A broadcast without the result extra yields an error that still keeps the callback open.
        scan(null);

        assertEquals(PluginResult.Status.ERROR.ordinal(), app.last().getStatus());
        assertEquals("\"No data received\"", app.last().getMessage());
        assertTrue(app.last().getKeepCallback());
    }
}
