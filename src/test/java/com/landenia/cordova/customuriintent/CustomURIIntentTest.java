/*
 * Tests the URI plugin's two actions: checking whether some installed app can open a URI, and
 * starting that app. Both run against Robolectric's fake package manager. installHandler registers
 * another app whose activity accepts VIEW intents for one scheme, so any other scheme has no
 * handler. Replies are JSON objects, holding a result flag on success or a numeric code and
 * message on error.
 */
package com.landenia.cordova.customuriintent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;

import com.landenia.hr.mobile.RunningApp;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomURIIntentTest {

    private final RunningApp app = new RunningApp();

    /** An app on the device that opens otherapp:// links. */
    private void installHandler() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Implicit activity intents carry CATEGORY_DEFAULT, so the filter needs this category to
        // match them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("otherapp");
        app.install("com.example.otherapp", filter);
    }

    @Test
    public void checkUriHandlerTellsWhetherAnAppHandlesTheUri() throws Exception {
        installHandler();

        assertTrue(app.exec("CustomURIIntent", "checkUriHandler", "otherapp://open?id=7"));
        assertEquals(PluginResult.Status.OK.ordinal(), app.last().getStatus());
        assertTrue(app.lastJson().getBoolean("result"));

        // An unknown scheme still succeeds with OK; only the result flag is false.
        app.exec("CustomURIIntent", "checkUriHandler", "nothing://open");
        assertEquals(PluginResult.Status.OK.ordinal(), app.last().getStatus());
        assertFalse(app.lastJson().getBoolean("result"));
    }

    @Test
    public void openUriStartsTheHandler() throws Exception {
        installHandler();

        assertTrue(app.exec("CustomURIIntent", "openUri", "otherapp://open?id=7"));

        // Robolectric records started activities instead of launching them, so the test reads the
        // started intent back.
        Intent started = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("otherapp://open?id=7", started.getDataString());
        assertEquals(PluginResult.Status.OK.ordinal(), app.last().getStatus());
        assertEquals(0, app.lastJson().getInt("code"));
    }

    @Test
    public void aMissingUriOrOneWithoutHandlerIsAnError() throws Exception {
        // Calling with no argument at all gives code 1 and the message Missing URI; an empty
        // string is treated the same way, as the next call shows.
        app.exec("CustomURIIntent", "checkUriHandler");
        assertEquals(PluginResult.Status.ERROR.ordinal(), app.last().getStatus());
        assertEquals(1, app.lastJson().getInt("code"));
        assertEquals("Missing URI", app.lastJson().getString("message"));

        app.exec("CustomURIIntent", "openUri", "");
        assertEquals(PluginResult.Status.ERROR.ordinal(), app.last().getStatus());
        assertEquals(1, app.lastJson().getInt("code"));

        // A URI that no app handles fails with code 3 and starts nothing.
        app.exec("CustomURIIntent", "openUri", "nothing://open");
        assertEquals(PluginResult.Status.ERROR.ordinal(), app.last().getStatus());
        assertEquals(3, app.lastJson().getInt("code"));
        assertNull(shadowOf(app.activity).getNextStartedActivity());
    }
}
