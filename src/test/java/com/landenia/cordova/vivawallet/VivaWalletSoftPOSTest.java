/*
 * Tests the plugin that opens a payment app through a URI and relays the answer that app sends
 * back to a callback URI. pay builds a sale URI and refund builds a cancel URI, both naming this
 * app's callback. The callback stays open until reply feeds a matching VIEW intent into the
 * running activity, and that intent's query parameters become the result.
 */
package com.landenia.cordova.vivawallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.landenia.hr.mobile.RunningApp;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VivaWalletSoftPOSTest {

    private final RunningApp app = new RunningApp();

    /** The URI that the plugin opens in the Viva Wallet app. */
    private String startedUri() {
        Intent started = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        return started.getDataString();
    }

    /** The Viva Wallet app's reply, as it comes back to the running activity. */
    private void reply(String query) {
        // The scheme and host match the callback parameter of the request URI; the reply arrives
        // through onNewIntent.
        app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.landenia.hr.mobile://viva_softpos_result?" + query)));
    }

    @Test
    public void getInstalledBanksListsTheInstalledBankApps() throws Exception {
        app.exec("VivaWalletSoftPOS", "getInstalledBanks");
        assertEquals(0, app.lastJson().getJSONArray("result").length());

        app.install("com.vivawallet.spoc.payapp.demo", null);
        app.exec("VivaWalletSoftPOS", "getInstalledBanks");

        assertEquals(PluginResult.Status.OK.ordinal(), app.last().getStatus());
        assertEquals("[{\"id\":\"VIVA_WALLET_SOFT_POS_DEMO\",\"label\":\"viva.com Terminal Demo\"}]", app.lastJson().getJSONArray("result").toString());
    }

    @Test
    public void payOpensTheSaleAndSendsBackItsReply() throws Exception {
        // The arguments are: bank id, client transaction id, amount, and two booleans that become
        // show_receipt and show_transaction_result.
        assertTrue(app.exec("VivaWalletSoftPOS", "pay", "VIVA_WALLET_SOFT_POS", "tx-1", "10.509", true, false));
        // 10.509 is sent as 1050 hundredths, with the remainder dropped; paymentMethod is fixed at
        // CardPresent.
        assertEquals("vivapayclient://pay/v1?appId=com.landenia.hr.mobile&action=sale&clientTransactionId=tx-1&amount=1050"
                + "&show_receipt=true&show_transaction_result=false&paymentMethod=CardPresent"
                + "&callback=com.landenia.hr.mobile://viva_softpos_result", startedUri());
        assertTrue(app.results.isEmpty());
        // Listing the banks meanwhile leaves the payment's reply to pay.
        app.exec("VivaWalletSoftPOS", "getInstalledBanks");

        reply("status=success&transactionId=viva-9&message=Approved");

        assertEquals(PluginResult.Status.OK.ordinal(), app.last().getStatus());
        JSONObject result = app.lastJson();
        assertEquals(0, result.getInt("code"));
        assertEquals("Approved", result.getString("message"));
        // transactionId becomes paymentIdentificator, and the query parameters are kept under
        // rawResult.
        assertEquals("viva-9", result.getString("paymentIdentificator"));
        assertEquals("success", result.getJSONObject("rawResult").getString("status"));
    }

    @Test
    public void refundOpensTheCancelWithItsFlagsAndSendsBackItsReply() throws Exception {
        // The refund arguments are: bank id, amount, reference number, an empty value that is left
        // out of the URI, short order code, and the two flags.
        assertTrue(app.exec("VivaWalletSoftPOS", "refund", "VIVA_WALLET_SOFT_POS", "10.5", "ref1", "", "short1", true, false));
        // Unlike the sale URI, the cancel URI has no clientTransactionId and no paymentMethod, and
        // 10.5 is sent as 1050.
        assertEquals("vivapayclient://pay/v1?appId=com.landenia.hr.mobile&action=cancel&amount=1050&referenceNumber=ref1"
                + "&shortOrderCode=short1&show_receipt=true&show_transaction_result=false"
                + "&callback=com.landenia.hr.mobile://viva_softpos_result", startedUri());

        reply("status=fail&transactionId=&message=Declined");

        // A fail status still arrives with status OK, carrying code 1001 and the app's own
        // message.
        assertEquals(PluginResult.Status.OK.ordinal(), app.last().getStatus());
        assertEquals(1001, app.lastJson().getInt("code"));
        assertEquals("Declined", app.lastJson().getString("message"));
    }

    @Test
    public void payAndRefundRejectBadArguments() throws Exception {
        app.exec("VivaWalletSoftPOS", "pay", "NO_SUCH_BANK", "tx-1", "1");
        // An unknown bank fails with code 1010.
        assertEquals(1010, app.lastJson().getInt("code"));

        app.exec("VivaWalletSoftPOS", "pay", "VIVA_WALLET_SOFT_POS", "", "1");
        // An empty client transaction id fails with code 1002.
        assertEquals(1002, app.lastJson().getInt("code"));

        app.exec("VivaWalletSoftPOS", "refund", "VIVA_WALLET_SOFT_POS", "1");
        // A refund given only a bank id and an amount fails with code 1003.
        assertEquals(1003, app.lastJson().getInt("code"));

        // With activity checking on, no installed app resolves the VIEW URI, so starting it fails
        // and is reported as 1010, the same code as an unknown bank.
        shadowOf(app.activity.getApplication()).checkActivities(true);
        app.exec("VivaWalletSoftPOS", "pay", "VIVA_WALLET_SOFT_POS", "tx-1", "1");
        assertEquals(1010, app.lastJson().getInt("code"));

        assertEquals(PluginResult.Status.ERROR.ordinal(), app.last().getStatus());
        assertNull(shadowOf(app.activity).getNextStartedActivity());
    }
}
