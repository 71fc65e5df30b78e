package com.landenia.cordova.vivawallet;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
     * Constant names must match the action strings sent from JavaScript exactly, since execute
     * looks them up with valueOf.
     */
    public enum Action {
        getInstalledBanks,
        pay,
        refund,
    }

    /**
     * Set only by pay and refund, and used by returnCordovaPluginResult for every send. Validation
     * errors and the answers handled in onNewIntent therefore go to whichever of those two calls
     * ran last.
     */
    private CallbackContext m_Callback = null;

    //Error codes
    private static final int PAYMENT_OK = 0;
    /**
     * Sent when the returned status is anything other than success, or when building the result in
     * onNewIntent throws.
     */
    private static final int PAYMENT_ERROR = 1001;
    private static final int TRANSACTION_ID_NOT_SET = 1002;
    private static final int REFERENCE_NUMBER_NOT_SET = 1003;
    private static final int ORDER_CODE_NOT_SET = 1004;
    private static final int SHORT_ORDER_CODE_NOT_SET = 1005;
    private static final int CANT_PARSE_AMOUNT = 1006;
    private static final int INVALID_CURRENCY_CODE = 1007;
    private static final int INVALID_TRANSACTION_TYPE = 1008;
    private static final int UNSUPPORTED_BANK = 1010;

    /**
     * Known payment apps, each a map with id (matched against the first argument of pay and
     * refund), label (passed back to the caller) and packageName (probed by getInstalledBanks).
     * The static block below fills it once.
     */
    private static final List<Map<String, String>> ALL_BANK_DATA = new ArrayList<>();
    private static final SimpleDateFormat TimestampFormat;

    static {
        ALL_BANK_DATA.add(new HashMap<String, String>() {{
            put("id", "VIVA_WALLET_SOFT_POS");
            put("label", "viva.com Terminal");
            put("packageName", "com.vivawallet.spoc.payapp");
        }});
        ALL_BANK_DATA.add(new HashMap<String, String>() {{
            put("id", "VIVA_WALLET_SOFT_POS_DEMO");
            put("label", "viva.com Terminal Demo");
            put("packageName", "com.vivawallet.spoc.payapp.demo");
        }});
        TimestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean ret = false;

        // valueOf needs an exact constant name; a name that is not in Action throws
        // IllegalArgumentException instead of reaching a case.
        switch (Action.valueOf(action)) {
            case getInstalledBanks:
                ret = getInstalledBanks(args, callbackContext);
                break;
            case pay:
                ret = pay(args, callbackContext);
                break;
            case refund:
                ret = refund(args, callbackContext);
                break;
        }

        return ret;
    }

    /**
     * Probes each known package with getPackageInfo; a NameNotFoundException means the app is not
     * installed, and its entry is skipped. For example, with only the demo app installed the
     * result is {"result":[{"id":"VIVA_WALLET_SOFT_POS_DEMO","label":"viva.com Terminal Demo"}]},
     * and with neither app installed the array is empty. args is not read.
     */
    private boolean getInstalledBanks(JSONArray args, CallbackContext callbackContext) {
        PackageManager packageManager = cordova.getActivity().getPackageManager();
        JSONObject returnObject = new JSONObject();
        JSONArray bankList = new JSONArray();

        for (Map<String, String> bankData : ALL_BANK_DATA) {
            try {
                packageManager.getPackageInfo(bankData.get("packageName"), 0);
                JSONObject resultData = new JSONObject();
                try {
                    resultData.put("id", bankData.get("id"));
                    resultData.put("label", bankData.get("label"));

                    bankList.put(resultData);
                } catch (JSONException e) {
                    System.out.println("VivaWallet SoftPOS plugin JSONObject error: " + e.getMessage());
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Do nothing, package not found
            }
        }

        try {
            returnObject.put("result", bankList);
        } catch (JSONException e) {
            System.out.println("VivaWallet SoftPOS plugin JSONObject error: " + e.getMessage());
        }

        // Sent to this call's own context, so that a pending payment keeps its own
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, returnObject));

        return true;
    }

    /**
     * Random UUID with a prefix; pay uses it only when no second argument can be read.
     */
    private String generateUniqueTransactionId() {
        return "viva_" + UUID.randomUUID().toString();
    }

    /**
     * Arguments by position: bank id, client transaction id, amount in major units, show receipt
     * (default false) and show transaction result (default true). Returns true once the intent is
     * queued; the payment outcome arrives later through onNewIntent.
     */
    private boolean pay(JSONArray args, CallbackContext callbackContext) {
        m_Callback = callbackContext;

        boolean showReceipt = false;
        boolean showTransactionResult = true;

        // Stays empty when the first argument is missing. An empty id matches no entry, so that
        // case ends in UNSUPPORTED_BANK at the package lookup below.
        String bankId = "";
        try {
            bankId = args.getString(0);
        } catch (Exception e) {
            // Do nothing, bank ID not set
        }
        if (bankId == null) {
            JSONObject returnObject = createReturnObject(UNSUPPORTED_BANK, "Unsupported bank");
            returnCordovaPluginResult(PluginResult.Status.ERROR, returnObject, true);

            return false;
        }

        String packageName = null;
        // Ids in ALL_BANK_DATA are distinct, so at most one entry sets packageName.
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

        String transactionId;
        try {
            transactionId = args.getString(1);
        } catch (Exception e) {
            // Only a missing or unreadable second argument falls back to a generated id; an empty
            // string that is present is rejected just below.
            transactionId = generateUniqueTransactionId();
        }

        if (transactionId == null || transactionId.isEmpty()) {
            JSONObject returnObject = createReturnObject(TRANSACTION_ID_NOT_SET, "Transaction ID is not set");
            returnCordovaPluginResult(PluginResult.Status.ERROR, returnObject, true);

            return false;
        }

        int amount;
        try {
            // Converts to minor units, cutting off anything below two decimals. For example,
            // "12.345" becomes 12.34 and then 1234, and "-1.005" floors to -1.01 and then -101.
            // More minor units than Integer.MAX_VALUE make intValueExact throw, and non-numeric
            // text fails BigDecimal parsing; both are reported as CANT_PARSE_AMOUNT.
            amount = (new BigDecimal(args.get(2).toString()))
                    .setScale(2, RoundingMode.FLOOR)
                    .movePointRight(2)
                    .intValueExact();
        } catch (Exception e) {
            JSONObject returnObject = createReturnObject(CANT_PARSE_AMOUNT, "Can't parse amount");
            returnCordovaPluginResult(PluginResult.Status.ERROR, returnObject, true);

            return false;
        }

        try {
            showReceipt = args.getBoolean(3);
        } catch (Exception e) {
            // Do nothing, show receipt not set
        }

        try {
            showTransactionResult = args.getBoolean(4);
        } catch (Exception e) {
            // Do nothing, show transaction result not set
        }

      String uriStr = "vivapayclient://pay/v1?appId=" + cordova.getActivity().getPackageName();
      uriStr += "&action=sale";
      uriStr += "&clientTransactionId=" + transactionId;
      uriStr += "&amount=" + amount;
      uriStr += "&show_receipt=" + showReceipt;
      uriStr += "&show_transaction_result=" + showTransactionResult;
      uriStr += "&paymentMethod=CardPresent";
      uriStr += "&callback=" + cordova.getActivity().getPackageName() + "://viva_softpos_result";

      System.out.println("VivaWallet SoftPOS sending an intent to SoftPOS...");
      // Registers this plugin with Cordova for activity results before the payment app is started.
      cordova.setActivityResultCallback(this);
      // packageName and uriStr are reassigned above, so the anonymous Runnable can only capture
      // these final copies.
      final String intentPackageName = packageName;
      final String intentUri = uriStr;
      cordova.getActivity().runOnUiThread(new Runnable()
      {
            public void run()
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(intentUri));
                // setFlags replaces any flags already set, so NEW_TASK has to come before addFlags
                // adds exclude-from-recents.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                // intentPackageName appears only in this log; Android finds the target activity by
                // the intent's vivapayclient URI, not by package.
                System.out.println("VivaWallet SoftPOS sending an intent to SoftPOS (" + intentPackageName + ") with data: " + intentUri);
                try {
                    cordova.getActivity().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No Viva Wallet app is installed on this device
                    returnCordovaPluginResult(PluginResult.Status.ERROR, createReturnObject(UNSUPPORTED_BANK, "Unsupported bank"), true);
                }
            }
        });

        return true;
    }

    /**
     * Arguments by position: bank id, amount, reference number (required), order code and short
     * order code (optional, each added only when non-empty), show receipt and show transaction
     * result. Builds an action=cancel request with no client transaction id and otherwise follows
     * the same steps as pay.
     */
    private boolean refund(JSONArray args, CallbackContext callbackContext) {
        m_Callback = callbackContext;

        boolean showReceipt = false;
        boolean showTransactionResult = true;

        String bankId = "";
        try {
            bankId = args.getString(0);
        } catch (Exception e) {
            // Do nothing, bank ID not set
        }
        if (bankId == null) {
            JSONObject returnObject = createReturnObject(UNSUPPORTED_BANK, "Unsupported bank");
            returnCordovaPluginResult(PluginResult.Status.ERROR, returnObject, true);

            return false;
        }

        String packageName = null;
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

        int amount;
        try {
            amount = (new BigDecimal(args.get(1).toString()))
                    .setScale(2, RoundingMode.FLOOR)
                    .movePointRight(2)
                    .intValueExact();
        } catch (Exception e) {
            JSONObject returnObject = createReturnObject(CANT_PARSE_AMOUNT, "Can't parse amount");
            returnCordovaPluginResult(PluginResult.Status.ERROR, returnObject, true);

            return false;
        }

        String referenceNumber = null;
        try {
            referenceNumber = args.getString(2);
        } catch (Exception e) {
            // Do nothing, reference number not set
        }

        // Unlike pay's transaction id, a missing reference number gets no generated value and
        // stops the refund.
        if (referenceNumber == null || referenceNumber.isEmpty()) {
            JSONObject returnObject = createReturnObject(REFERENCE_NUMBER_NOT_SET, "Reference number is not set");
            returnCordovaPluginResult(PluginResult.Status.ERROR, returnObject, true);

            return false;
        }

        String orderCode = null;
        try {
            orderCode = args.getString(3);
        } catch (Exception e) {
            // Do nothing, order code not set
        }

        String shortOrderCode = null;
        try {
            shortOrderCode = args.getString(4);
        } catch (Exception e) {
            // Do nothing, short order code not set
        }

        try {
            showReceipt = args.getBoolean(5);
        } catch (Exception e) {
            // Do nothing, show receipt not set
        }

        try {
            showTransactionResult = args.getBoolean(6);
        } catch (Exception e) {
            // Do nothing, show transaction result not set
        }

        // Same scheme and callback as pay, so the answer is handled by the same path in
        // onNewIntent.
        String uriStr = "vivapayclient://pay/v1?appId=" + cordova.getActivity().getPackageName();
        uriStr += "&action=cancel";
        uriStr += "&amount=" + amount;
        uriStr += "&referenceNumber=" + referenceNumber;

        if (orderCode != null && !orderCode.isEmpty()) {
            uriStr += "&orderCode=" + orderCode;
        }

        if (shortOrderCode != null && !shortOrderCode.isEmpty()) {
            uriStr += "&shortOrderCode=" + shortOrderCode;
        }

        uriStr += "&show_receipt=" + showReceipt;
        uriStr += "&show_transaction_result=" + showTransactionResult;
        uriStr += "&callback=" + cordova.getActivity().getPackageName() + "://viva_softpos_result";

        System.out.println("VivaWallet SoftPOS sending an intent to SoftPOS...");
        cordova.setActivityResultCallback(this);
        final String intentPackageName = packageName;
        final String intentUri = uriStr;
        // As in pay, startActivity runs on the UI thread. A missing handler for the URI is
        // reported through m_Callback as UNSUPPORTED_BANK.
        cordova.getActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(intentUri));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                System.out.println("VivaWallet SoftPOS sending an intent to SoftPOS (" + intentPackageName + ") with data: " + intentUri);
                try {
                    cordova.getActivity().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No Viva Wallet app is installed on this device
                    returnCordovaPluginResult(PluginResult.Status.ERROR, createReturnObject(UNSUPPORTED_BANK, "Unsupported bank"), true);
                }
            }
        });

        return true;
    }

    /**
     * Receives the payment app's redirect. Intents whose scheme is not this app's package name, or
     * whose host is not viva_softpos_result, return early, so other deep links are left alone.
     */
    @Override
    public void onNewIntent(Intent intent) {
        Uri uri = intent.getData();

        System.out.println("VivaWallet SoftPOS received intent");

        if (uri == null || !Objects.equals(intent.getScheme(), cordova.getActivity().getPackageName()) || !Objects.equals(uri.getHost(), "viva_softpos_result")) {
            return;
        }

        System.out.println("VivaWallet SoftPOS received intent - it appears to be from SoftPOS: " + uri.toString());
        try {
            JSONObject returnObject = new JSONObject();
            JSONObject rawResult = new JSONObject();

            String transactionId = uri.getQueryParameter("transactionId");
            // Any status other than the exact text success, a missing one included, gives
            // PAYMENT_ERROR.
            boolean success = Objects.equals(uri.getQueryParameter("status"), "success");

            returnObject.put("code", success ? PAYMENT_OK : PAYMENT_ERROR);
            returnObject.put("message", uri.getQueryParameter("message"));
            // paymentIdentificator is JSON null when transactionId is absent, empty or the literal
            // text null.
            returnObject.put("paymentIdentificator", (transactionId == null || transactionId.isEmpty() || Objects.equals(transactionId, "null") ? null : transactionId));

            // rawResult copies every query parameter by name; for a repeated name,
            // getQueryParameter keeps only the first value.
            for (String key : uri.getQueryParameterNames()) {
                rawResult.put(key, uri.getQueryParameter(key));
            }

            returnObject.put("rawResult", rawResult);

            System.out.println("VivaWallet SoftPOS received intent - passing it to the user...");
            returnCordovaPluginResult(PluginResult.Status.OK, returnObject, false);
        } catch (Exception e) {
            // Any exception while building the result is reported with its message under
            // PAYMENT_ERROR.
            JSONObject returnObject = createReturnObject(PAYMENT_ERROR, e.getMessage());
            returnCordovaPluginResult(PluginResult.Status.ERROR, returnObject, true);
        }
    }

    /**
     * Builds {code, message} for error results; returns null only if a put throws.
     */
    private JSONObject createReturnObject(int code, String message) {
        try {
            JSONObject returnObject = new JSONObject();
            returnObject.put("code", code);
            returnObject.put("message", message);

            return returnObject;
        } catch (Exception e) {
            System.out.println("VivaWallet SoftPOS plugin JSONObject error: " + e.getMessage());
        }

        return null;
    }

    /**
     * Sends through m_Callback, not through the context of the current execute call, so it depends
     * on a pay or refund having set that field first.
     */
    private void returnCordovaPluginResult(PluginResult.Status status, JSONObject returnObject, boolean finish) {
        PluginResult result = new PluginResult(status, returnObject);

        if (!finish) {
            result.setKeepCallback(false);
        }

        m_Callback.sendPluginResult(result);
    }

}
