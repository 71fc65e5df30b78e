/*
 * Tests the plugin that sends a payment to an installed bank app as a JSON extra in a launch
 * intent, then reads the reply from a later new intent on the running activity. pay starts the
 * app's launcher activity, so installDemoApp registers one. The callback stays open until reply
 * hands back the same JSON with the bank's response data added.
 */
package com.landenia.cordova.sevenpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;

import com.landenia.hr.mobile.RunningApp;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SevenPaySoftPOSTest {

    private final RunningApp app = new RunningApp();

    /** The 7Pay demo app, with the launcher activity that pay starts. */
    private void installDemoApp() {
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // pay is expected to start this MAIN/LAUNCHER activity of the package.
        app.install("com.sevenpay.tnp_test", launcher);
    }

    /** Pays through the demo app; returns the request that reached it. */
    private JSONObject pay(Object... args) throws Exception {
        installDemoApp();
        assertTrue(app.exec("SevenPaySoftPOS", "pay", args));
        Intent started = shadowOf(app.activity).getNextStartedActivity();
        assertEquals("com.sevenpay.tnp_test", started.getComponent().getPackageName());
        // softpos_ecr carries the whole request as a JSON string, which reply later sends back.
        return new JSONObject(started.getStringExtra("softpos_ecr"));
    }

    /** The bank app's reply, as it comes back to the running activity. */
    private void reply(JSONObject ecr, int responseCode, String guid) throws Exception {
        // The bank's answer is the request itself, with additionalData holding a response code and
        // a transaction guid.
        ecr.put("additionalData", new JSONObject().put("responseCode", responseCode).put("guid", guid));
        // newIntent drives onNewIntent on the live activity, the path a returning app takes while
        // this activity is already running.
        app.controller.newIntent(new Intent().putExtra("softpos_ecr", ecr.toString()));
    }

    @Test
    public void getInstalledBanksListsTheInstalledBankApps() throws Exception {
        app.exec("SevenPaySoftPOS", "getInstalledBanks");
        assertEquals(0, app.lastJson().getJSONArray("result").length());

        app.install("com.sevenpay.ecc.tnp", null);
        app.exec("SevenPaySoftPOS", "getInstalledBanks");

        assertEquals(PluginResult.Status.OK.ordinal(), app.last().getStatus());
        assertEquals("[{\"id\":\"HR_ERSTE_ECC_SOFT_POS\",\"label\":\"ECC SoftPOS\"}]", app.lastJson().getJSONArray("result").toString());
    }

    @Test
    public void payStartsTheBankAppAndSendsBackItsReply() throws Exception {
        // The arguments are: bank id, partner ID, token, merchant tax ID, sequence number, amount
        // and currency, as the fields asserted below show.
        JSONObject ecr = pay("HR_7PAY_DEMO_SOFT_POS", "partner-1", "token-1", "HR12345678901", "7", "10.509", "978");

        assertEquals("partner-1", ecr.getString("partnerID"));
        assertEquals("HR12345678901", ecr.getString("merchantTaxID"));
        assertEquals("com.landenia.hr.mobile:com.landenia.hr.mobile.MainActivity", ecr.getString("senderAppID"));
        assertEquals(7, ecr.getInt("sequenceNumber"));
        // Without a transaction type argument, the request uses type 1.
        assertEquals(1, ecr.getInt("transactionType"));
        // 10.509 is sent as 1050: the amount is in hundredths, and the remainder is dropped rather
        // than rounded up to 1051.
        assertEquals(1050, ecr.getInt("transactionAmount"));
        assertEquals(978, ecr.getInt("amountCurrency"));
        assertEquals("token-1", ecr.getString("idToken"));
        // A plain sale sends no additionalData.
        assertFalse(ecr.has("additionalData"));
        assertTrue(app.results.isEmpty());
        // Listing the banks meanwhile leaves the payment's reply to pay.
        app.exec("SevenPaySoftPOS", "getInstalledBanks");

        reply(ecr, 0, "guid-1");

        assertEquals(PluginResult.Status.OK.ordinal(), app.last().getStatus());
        JSONObject result = app.lastJson();
        assertEquals(0, result.getInt("code"));
        // Response code 0 maps to code 0 with the message OK, and the full reply is kept under
        // rawResult.
        assertEquals("OK", result.getString("message"));
        assertEquals("guid-1", result.getString("paymentIdentificator"));
        assertEquals("partner-1", result.getJSONObject("rawResult").getString("partnerID"));
    }

    @Test
    public void aVoidSendsItsTransactionIdAndARejectionComesBackByName() throws Exception {
        // Transaction type 2 with a trailing guid puts that guid into the request's
        // additionalData.
        JSONObject ecr = pay("HR_7PAY_DEMO_SOFT_POS", "partner-1", "token-1", "HR12345678901", "8", "10.50", "978", "2", "guid-1");
        assertEquals("guid-1", ecr.getJSONObject("additionalData").getString("guid"));

        reply(ecr, 109, "guid-2");

        assertEquals(109, app.lastJson().getInt("code"));
        // Response code 109 comes back as the code, with its name as the message.
        assertEquals("WrongPin", app.lastJson().getString("message"));
    }

    @Test
    public void payRejectsBadArguments() throws Exception {
        app.exec("SevenPaySoftPOS", "pay", "NO_SUCH_BANK");
        // An unknown bank fails with code 1010.
        assertEquals(1010, app.lastJson().getInt("code"));

        app.exec("SevenPaySoftPOS", "pay", "HR_7PAY_DEMO_SOFT_POS", "");
        // An empty partner ID fails with code 1002.
        assertEquals(1002, app.lastJson().getInt("code"));

        app.exec("SevenPaySoftPOS", "pay", "HR_7PAY_DEMO_SOFT_POS", "partner-1", "token-1", "HR12345678901", "7", "10.50", "1000");
        // Currency 1000 is rejected with code 1007, while 978 passes.
        assertEquals(1007, app.lastJson().getInt("code"));

        app.exec("SevenPaySoftPOS", "pay", "HR_7PAY_DEMO_SOFT_POS", "partner-1", "token-1", "HR12345678901", "7", "10.50", "978", "3");
        // Transaction type 3 is rejected with code 1009.
        assertEquals(1009, app.lastJson().getInt("code"));

        app.exec("SevenPaySoftPOS", "pay", "HR_7PAY_DEMO_SOFT_POS", "partner-1", "token-1", "HR12345678901", "7", "10.50", "978");
        // Valid arguments fail with code 1010 because the app is not installed in this test, the
        // same code as an unknown bank.
        assertEquals(1010, app.lastJson().getInt("code"));

        assertEquals(PluginResult.Status.ERROR.ordinal(), app.last().getStatus());
        assertNull(shadowOf(app.activity).getNextStartedActivity());
    }
}
