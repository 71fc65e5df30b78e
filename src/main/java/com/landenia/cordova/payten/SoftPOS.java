/*
 * A Cordova plugin that lists which of a fixed set of point-of-sale apps are installed and starts
 * a card payment in one of them. ALL_BANK_DATA is built once in the static block, and each entry
 * links a bank id to a label and an Android package. getInstalledBanks filters that list through
 * PackageManager. pay finds the package for a bank id, checks the remaining arguments and builds a
 * JSON request, then starts that app's activity for a result. The payment reply arrives later in
 * onActivityResult, which turns the returned JSON into a plugin result sent through the callback
 * field that pay stored.
 */
package com.landenia.cordova.payten;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SoftPOS extends CordovaPlugin {

    /**
     * Given to startActivityForResult and checked in onActivityResult, so results for any other
     * request code are ignored.
     */
    private static final int REQUEST_CODE_PAYMENT = 1;
    /**
     * Values for the "code" field of reply objects built by createReturnObject.
     */
    private static final int PAYMENT_OK = 0;
    private static final int PAYMENT_ERROR = 111;
    private static final int PIN_NOT_SET = 112;
    private static final int CANT_PARSE_AMOUNT = 113;
    private static final int INVALID_TRANSACTION_TYPE = 114;
    private static final int INVALID_TRANSACTION_CLASS = 115;
    private static final int VOID_TRANSACTION_CLASS_AUTH_CODE_NOT_SET = 116;
    private static final int UNSUPPORTED_BANK = 117;
    /**
     * Each entry holds the keys "id", "label" and "packageName". The static block fills it, and
     * both actions only read it.
     */
    private static final List<Map<String, String>> ALL_BANK_DATA = new ArrayList();
    /**
     * The context of the latest pay call. Every reply that returnCordovaPluginResult sends,
     * including the later payment reply, goes to it.
     */
    private CallbackContext callback = null;



    static {
        // Double-brace initialization: each entry is an anonymous HashMap subclass that fills
        // itself in its instance initializer.
        ALL_BANK_DATA.add(new HashMap<String, String>() {{
            put("id", "SI_NKBM_SMART_POS");
            put("label", "OTP Smart POS");
            put("packageName", "com.payten.nkbm");
        }});
        ALL_BANK_DATA.add(new HashMap<String, String>() {{
            put("id", "SI_NLB_SMART_POS");
            put("label", "NLB Smart POS");
            put("packageName", "com.payten.nlb.slovenia");
        }});
        ALL_BANK_DATA.add(new HashMap<String, String>() {{
            put("id", "RS_INTESA_SOFT_POS");
            put("label", "Banca Intesa Soft POS");
            put("packageName", "com.payten.supercase");
        }});        
    }


    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

    }

    /**
     * Executes the request.
     *
     * @param action The action to execute.
     * @param args The exec() arguments.
     * @param callbackContext The callback context used when calling backContext.sendPluginResult.
     * @return Whether the action was valid.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean retVal = false;
        // Enum valueOf throws IllegalArgumentException for an unknown action name instead of
        // reaching the default branch.
        switch (SoftPOS.Action.valueOf(action)) {
            case getInstalledBanks: {
                retVal = getInstalledBanks(args, callbackContext);
                break;
            }
            case pay: {
                retVal = pay(args, callbackContext);
                break;
            }
            default: {
                retVal = false;
                break;
            }
        }
        return retVal;
    }

    //--------------------------------------------------------------------------
    // LOCAL METHODS
    //--------------------------------------------------------------------------

    private boolean getInstalledBanks(JSONArray args, CallbackContext callbackContext) {
        PackageManager packageManager = cordova.getActivity().getPackageManager();
        JSONObject data = new JSONObject();
        JSONArray result = new JSONArray();
        // Entries are checked in list order, so the returned array follows the order of
        // ALL_BANK_DATA.
        for (Map<String, String> bankData : ALL_BANK_DATA) {
            try {
                // throws if the bank app is not installed
                packageManager.getPackageInfo(bankData.get("packageName"), 0 );
                // An entry is added only when the package lookup succeeded; the catch below skips
                // apps that are not installed.
                JSONObject bankDataJsonObject = new JSONObject();
                try {
                    bankDataJsonObject.put("id", bankData.get("id"));
                    bankDataJsonObject.put("label", bankData.get("label"));
                    result.put(bankDataJsonObject);
                }
                catch (JSONException e) {
                    System.out.println("JSONObject error: " + e.getMessage());
                }
            } catch (PackageManager.NameNotFoundException e) {

            }
        }
        try {
            data.put("result", result);
        }
        catch (JSONException e) {
            System.out.println("JSONObject error: " + e.getMessage());
        }
        // This is always an OK result; "result" is an empty array when no listed bank app is
        // installed. It goes to this call's own context, so that a pending payment keeps its own.
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, data));
        return true;
    }

    private String generateUniqueTransactionId() {
        return UUID.randomUUID().toString();
    }

    private boolean pay(JSONArray args, CallbackContext callbackContext) {
        // Stored first, so each error reply below reaches this call.
        callback = callbackContext;

        String bankId = "";

        try {
            // A missing id leaves an empty string, which matches no entry and ends as
            // UNSUPPORTED_BANK.
            bankId = args.get(0).toString();
        } catch (Exception e) { }
        String packageName = null;
        // There is no break, so if two entries shared an id, the last match would win.
        for (Map<String, String> bankData : ALL_BANK_DATA) {
            if (bankData.get("id").equals(bankId)) {
                packageName = bankData.get("packageName");
            }
        }
        if (packageName == null) {
            JSONObject returnObject = createReturnObject(UNSUPPORTED_BANK, "Unsupported bank");
            returnCordovaPluginResult(PluginResult.Status.ERROR, returnObject, true);
            return false;
        }
        final String finalPackageName = packageName;

        String pin = "";
        int amount;

        try {
            // The amount is turned into minor units, rounding toward negative infinity. For
            // example "12.349" becomes 12.34 after setScale, then 1234 after movePointRight. A
            // value that is not a number, or one above the int range after scaling (such as
            // 21474836.48), throws and gives CANT_PARSE_AMOUNT.
            amount = new BigDecimal(args.get(1).toString()).setScale(2, RoundingMode.FLOOR).movePointRight(2).intValueExact();
        }
        catch (Exception e) {
            JSONObject returnObject = createReturnObject(CANT_PARSE_AMOUNT, "Can't parse amount");
            returnCordovaPluginResult(PluginResult.Status.ERROR, returnObject, true);
            return false;
        }

        try {
            // A missing argument leaves the empty default, which is rejected just below as
            // PIN_NOT_SET.
            pin = args.get(2).toString();
        } catch (Exception e) { }
        if (pin.isEmpty()) {
            JSONObject returnObject = createReturnObject(PIN_NOT_SET, "PIN is not set");
            returnCordovaPluginResult(PluginResult.Status.ERROR, returnObject, true);
            return false;
        }

        String transactionType = "POS";

        try {
            // Only a missing argument keeps the "POS" default; any value present must be exactly
            // "POS" or "IPS".
            transactionType = args.get(3).toString();
        } catch (Exception e) { }
        if (!(transactionType.equals("POS") || transactionType.equals("IPS"))) {
            JSONObject returnObject = createReturnObject(INVALID_TRANSACTION_TYPE, "Invalid transaction type");
            returnCordovaPluginResult(PluginResult.Status.ERROR, returnObject, true);
            return false;
        }

        String transactionClass = "purchase";

        try {
            // A missing argument keeps "purchase"; otherwise the value must be "purchase" or
            // "void".
            transactionClass = args.get(4).toString();
        } catch (Exception e) { }
        if (!(transactionClass.equals("purchase") || transactionClass.equals("void"))) {
            JSONObject returnObject = createReturnObject(INVALID_TRANSACTION_CLASS, "Invalid transaction class");
            returnCordovaPluginResult(PluginResult.Status.ERROR, returnObject, true);
            return false;
        }

        String authorizationCode = "";

        try {
            authorizationCode = args.get(5).toString();
        } catch (Exception e) { }
        // An authorization code is required only for "void"; for "purchase" it is sent as given,
        // even empty.
        if (transactionClass.equals("void") && authorizationCode.isEmpty()) {
            JSONObject returnObject = createReturnObject(VOID_TRANSACTION_CLASS_AUTH_CODE_NOT_SET, "Void transaction class authentication code must be set for void transactions");
            returnCordovaPluginResult(PluginResult.Status.ERROR, returnObject, true);
            return false;
        }

        String merchantUniqueId = "";
        // An empty id present in the arguments is replaced by a random UUID. A missing argument
        // makes get throw and leaves the id as "".
        try {
            merchantUniqueId = args.get(6).toString();
            if (merchantUniqueId.isEmpty()) {
                merchantUniqueId = generateUniqueTransactionId();
            }
        } catch (Exception e) {
            merchantUniqueId = "";
        }

        final JSONObject requestObj = new JSONObject();
        JSONObject requestDataObj = new JSONObject();
        try {
            requestDataObj.put("pin", pin);
            requestDataObj.put("amount", amount);
            // The caller's own package name is sent here, not the bank app's package.
            requestDataObj.put("packageName", cordova.getActivity().getPackageName());
            requestDataObj.put("transactionType", transactionType);
            requestDataObj.put("transactionClass", transactionClass);
            requestDataObj.put("authorizationCode", authorizationCode);
            requestDataObj.put("merchantUniqueID", merchantUniqueId != null ? merchantUniqueId : "");
            requestObj.put("request", requestDataObj);
        } catch (JSONException e) {
            System.out.println("JSONObject error: " + e.getMessage());
        }
        // Makes Cordova route the next activity result to this plugin's onActivityResult.
        cordova.setActivityResultCallback(this);
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Intent intent = new Intent();
                // An explicit component: the bank package plus ".activities.SplashActivity", so no
                // intent resolution takes place.
                intent.setClassName(finalPackageName, finalPackageName + ".activities.SplashActivity");
                // The whole request travels as one JSON string extra.
                intent.putExtra("REQUEST_JSON_STRING", requestObj.toString());
                try {
                    cordova.getActivity().startActivityForResult(intent, REQUEST_CODE_PAYMENT);
                }
                catch (ActivityNotFoundException e) {
                    // The bank app is not installed on this device.
                    returnCordovaPluginResult(PluginResult.Status.ERROR, createReturnObject(UNSUPPORTED_BANK, "Unsupported bank"), true);
                }
            }
        });
        // No result is sent here. The reply comes from onActivityResult through the callback
        // field, so another pay call made before the payment returns replaces the context that
        // receives it.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_PAYMENT) {
            try {
                JSONObject returnDataJsonObject = new JSONObject();
                String responseString = null;
                if (data != null) {
                    responseString = data.getStringExtra("RESPONSE_JSON_STRING");
                }
                if (responseString != null && !responseString.isEmpty()) {
                    // Expects
                    // {"response":{"status":{"code","message",...},"paymentIdentificator":...}}. A
                    // missing required key throws and is reported by the catch below as
                    // PAYMENT_ERROR with the exception message.
                    JSONObject responseObject = new JSONObject(responseString).getJSONObject("response");
                    JSONObject status = responseObject.getJSONObject("status");
                        returnDataJsonObject.put("code", status.getString("code"));
                        returnDataJsonObject.put("message", status.getString("message"));
                    try {
                        // receiptData is itself a JSON string nested inside the status. If it is
                        // absent or cannot be parsed, it is left out of the reply.
                        returnDataJsonObject.put("receiptData", new JSONObject(status.getString("receiptData")));
                    }
                    catch (Exception ignore) { }
                    returnDataJsonObject.put("paymentIdentificator", responseObject.getString("paymentIdentificator"));
                    // Here "code" holds the string returned by the payment app, not one of the
                    // integer codes above.
                    returnCordovaPluginResult(PluginResult.Status.OK, returnDataJsonObject, false);
                }
                else {
                    // Reached when no response string came back, for example when data is null.
                    // The message carries the raw resultCode, such as "Payment error: 0" for
                    // RESULT_CANCELED.
                    JSONObject jsonObject = createReturnObject(PAYMENT_ERROR, "Payment error: " + resultCode);
                    returnCordovaPluginResult(PluginResult.Status.ERROR, jsonObject, false);
                }
            }
            catch (Exception e) {
                JSONObject jsonObject = createReturnObject(PAYMENT_ERROR, e.getMessage());
                returnCordovaPluginResult(PluginResult.Status.ERROR, jsonObject, true);
            }
        }
    }

    /**
     * Returns null if either put fails, so that error reply then carries no data object.
     */
    private JSONObject createReturnObject(int code, String message) {
        JSONObject returnDataJsonObject = null;
        try {
            returnDataJsonObject = new JSONObject();
            returnDataJsonObject.put("code", code);
            returnDataJsonObject.put("message", message);
        }
        catch (Exception e) {
            System.out.println("JSONObject error: " + e.getMessage());
            returnDataJsonObject = null;
        }
        return returnDataJsonObject;
    }

    /**
     * Uses the callback field, so pay must have stored a context before this runs.
     */
    private void returnCordovaPluginResult(PluginResult.Status status, JSONObject data, boolean notKeepCallback) {
        PluginResult pluginResult = new PluginResult(status, data);
        if (!notKeepCallback) {
            pluginResult.setKeepCallback(false);
        }
        callback.sendPluginResult(pluginResult);
    }

    /**
     * The constant names must match the action strings sent from JavaScript exactly, because
     * execute uses valueOf.
     */
    public enum Action {
        getInstalledBanks, pay
    }
}
