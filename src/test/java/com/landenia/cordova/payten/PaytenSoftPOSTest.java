/*
 * Tests the plugin that hands a payment to an installed bank app and relays that app's reply.
 * getInstalledBanks lists only banks whose package is present. pay checks its arguments, starts
 * the bank's activity for a result with a JSON request extra, and answers only when the activity
 * result arrives. Failures come back as ERROR with a numeric code, and no activity is started.
 */
package com.landenia.cordova.payten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.landenia.hr.mobile.RunningApp;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PaytenSoftPOSTest {

    private final RunningApp app = new RunningApp();

    @Test
    public void getInstalledBanksListsTheInstalledBankApps() throws Exception {
        app.exec("PaytenSoftPOS", "getInstalledBanks");
        assertEquals(0, app.lastJson().getJSONArray("result").length());

        // Installing the bare package, with no activity filter, is enough for the bank to be
        // listed.
        app.install("com.payten.nlb.slovenia", null);
        app.exec("PaytenSoftPOS", "getInstalledBanks");

        assertEquals(PluginResult.Status.OK.ordinal(), app.last().getStatus());
        assertEquals("[{\"id\":\"SI_NLB_SMART_POS\",\"label\":\"NLB Smart POS\"}]", app.lastJson().getJSONArray("result").toString());
    }

    @Test
    public void payStartsTheBankAppAndSendsBackItsReply() throws Exception {
        // The arguments are, in order: bank id, amount, pin, transaction type, transaction class,
        // an empty value and a merchant ID, as the request fields asserted below show.
        assertTrue(app.exec("PaytenSoftPOS", "pay", "SI_NLB_SMART_POS", "12.345", "4321", "POS", "purchase", "", "order-1"));

        ShadowActivity.IntentForResult started = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals("com.payten.nlb.slovenia", started.intent.getComponent().getPackageName());
        assertEquals("com.payten.nlb.slovenia.activities.SplashActivity", started.intent.getComponent().getClassName());
        JSONObject request = new JSONObject(started.intent.getStringExtra("REQUEST_JSON_STRING")).getJSONObject("request");
        assertEquals("4321", request.getString("pin"));
        // The amount 12.345 is sent as 1234, in hundredths.
        assertEquals(1234, request.getInt("amount"));
        assertEquals("com.landenia.hr.mobile", request.getString("packageName"));
        assertEquals("POS", request.getString("transactionType"));
        assertEquals("purchase", request.getString("transactionClass"));
        assertEquals("order-1", request.getString("merchantUniqueID"));
        // No reply is sent while the bank app is open; the callback waits for the activity result.
        assertTrue(app.results.isEmpty());
        // Listing the banks meanwhile leaves the payment's reply to pay.
        app.exec("PaytenSoftPOS", "getInstalledBanks");

        JSONObject status = new JSONObject().put("code", "00").put("message", "Approved").put("receiptData", "{\"total\":\"12.34\"}");
        JSONObject response = new JSONObject().put("response", new JSONObject().put("status", status).put("paymentIdentificator", "pay-1"));
        // receiveResult delivers the reply through the activity's result path, as if the bank app
        // had returned.
        shadowOf(app.activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_JSON_STRING", response.toString()));

        assertEquals(PluginResult.Status.OK.ordinal(), app.last().getStatus());
        JSONObject result = app.lastJson();
        assertEquals("00", result.getString("code"));
        assertEquals("Approved", result.getString("message"));
        // receiptData arrives as a JSON string but comes back parsed as an object.
        assertEquals("12.34", result.getJSONObject("receiptData").getString("total"));
        assertEquals("pay-1", result.getString("paymentIdentificator"));
    }

    @Test
    public void aReplyWithoutResponseIsAPaymentError() throws Exception {
        // Only the bank id, amount and pin are given, so the remaining arguments are optional.
        app.exec("PaytenSoftPOS", "pay", "SI_NKBM_SMART_POS", "5", "4321");
        ShadowActivity.IntentForResult started = shadowOf(app.activity).getNextStartedActivityForResult();

        // A cancelled result without a response extra maps to code 111, and the message carries
        // the result code 0, which is RESULT_CANCELED.
        shadowOf(app.activity).receiveResult(started.intent, Activity.RESULT_CANCELED, new Intent());

        assertEquals(PluginResult.Status.ERROR.ordinal(), app.last().getStatus());
        assertEquals(111, app.lastJson().getInt("code"));
        assertEquals("Payment error: 0", app.lastJson().getString("message"));
    }

    @Test
    public void payRejectsAnUnknownBankAMissingPinAndAVoidWithoutAuthorizationCode() throws Exception {
        app.exec("PaytenSoftPOS", "pay", "NO_SUCH_BANK", "5", "4321");
        assertEquals(117, app.lastJson().getInt("code"));

        app.exec("PaytenSoftPOS", "pay", "SI_NLB_SMART_POS", "5", "");
        assertEquals(112, app.lastJson().getInt("code"));

        // A void whose following argument is empty fails with code 116.
        app.exec("PaytenSoftPOS", "pay", "SI_NLB_SMART_POS", "5", "4321", "POS", "void", "");
        assertEquals(116, app.lastJson().getInt("code"));

        // With activity checking on, starting an activity that no installed app provides throws,
        // so the bank app that is not installed yields code 117, the same code as an unknown bank.
        shadowOf(app.activity.getApplication()).checkActivities(true);
        app.exec("PaytenSoftPOS", "pay", "SI_NLB_SMART_POS", "5", "4321");
        assertEquals(117, app.lastJson().getInt("code"));

        assertEquals(PluginResult.Status.ERROR.ordinal(), app.last().getStatus());
        // None of these calls reached the bank app.
        assertNull(shadowOf(app.activity).getNextStartedActivityForResult());
    }
}
