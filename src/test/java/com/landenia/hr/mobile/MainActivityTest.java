/*
 * Starts the real activity through RunningApp, then checks that each plugin feature name resolves
 * to its plugin class and that the web view loaded the launch URL.
 */
package com.landenia.hr.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.landenia.cordova.barcodescannerh10.BarcodeScannerH10;
import com.landenia.cordova.customuriintent.CustomURIIntent;
import com.landenia.cordova.nosleep.NoSleep;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithEveryPluginOfConfigXmlAndLoadsTheLaunchUrl() {
        RunningApp app = new RunningApp();

        assertTrue(app.plugin("NoSleep") instanceof NoSleep);
        assertTrue(app.plugin("BarcodeScannerH10") instanceof BarcodeScannerH10);
        assertTrue(app.plugin("CustomURIIntent") instanceof CustomURIIntent);
        // The three payment plugins share the simple class name SoftPOS, so the test tells them
        // apart by package.
        assertTrue(app.plugin("PaytenSoftPOS") instanceof com.landenia.cordova.payten.SoftPOS);
        assertTrue(app.plugin("SevenPaySoftPOS") instanceof com.landenia.cordova.sevenpay.SoftPOS);
        assertTrue(app.plugin("VivaWalletSoftPOS") instanceof com.landenia.cordova.vivawallet.SoftPOS);
        // The web view's shadow records the last URL loaded during setup, which shows the effect
        // of MainActivity's loadUrl call.
        assertEquals("https://localhost/index.html", shadowOf(app.view).getLastLoadedUrl());
    }
}
