/*
 * Bridges a Cordova web app to a SoftPOS bank app installed on Android. JavaScript calls execute
 * with an action name. getInstalledBanks answers at once with the known banks whose packages are
 * on the device. pay checks nine positional arguments, builds an ECR JSON request and launches the
 * bank app with it. The bank app's reply comes back later through onNewIntent, which completes the
 * callback that pay saved in m_Callback, so pay must run before any reply can be delivered, and a
 * later pay call replaces the callback of an earlier one.
 */
package com.landenia.cordova.sevenpay;

import android.content.Intent;
import android.content.pm.PackageManager;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SoftPOS extends CordovaPlugin 
{
	/**
	 * Constant names match the action strings passed from JavaScript, since execute resolves them
	 * with valueOf.
	 */
	public static enum Action {
		getInstalledBanks,
		pay,
	}

	/**
	 * Code 0 and the codes from 103 to 910 are the values read from the bank app's responseCode in
	 * onNewIntent, where 0 means success.
	 */
	private static final int PAYMENT_OK = 0;
	private static final int PAYMENT_ERROR_VOICE_AUTHORIZATION_REQUIRED = 103;
	private static final int PAYMENT_ERROR_GENERAL_REJECTION = 104;
	private static final int PAYMENT_ERROR_CARD_NOT_SUPPORTED = 105;
	private static final int PAYMENT_ERROR_TRANSACTION_NOT_SUPPORTED = 106;
	private static final int PAYMENT_ERROR_CARD_EXPIRED = 107;
	private static final int PAYMENT_ERROR_PIN_ENTRY_ATTEMPTS_EXCEEDED = 108;
	private static final int PAYMENT_ERROR_WRONG_PIN = 109;
	private static final int PAYMENT_ERROR_CARD_BLOCKED = 110;
	private static final int PAYMENT_ERROR_CARD_LOST = 111;
	private static final int PAYMENT_ERROR_CARD_STOLEN = 112;
	private static final int PAYMENT_ERROR_COMMUNICATION_ERROR = 902;
	private static final int PAYMENT_ERROR_INVALID_MESSAGE_FORMAT = 903;
	private static final int PAYMENT_ERROR_USER_ABORTED_TRANSACTION = 904;
	private static final int PAYMENT_ERROR_ID_TOKEN_VERIFICATION_FAILED = 905;
	private static final int PAYMENT_ERROR_SECURITY_CHECKS_FAILED = 906;
	private static final int PAYMENT_ERROR_NFC_DISABLED = 907;
	private static final int PAYMENT_ERROR_ID_TOKEN_VERIFICATION_ATTEMPTS_EXCEEDED = 908;
	private static final int PAYMENT_ERROR_INVALID_MERCHANT_DATA = 909;
	private static final int PAYMENT_ERROR_INVALID_HASH_VALUE = 910;

	/**
	 * Codes from 1001 up are produced by this plugin itself, for argument checks in pay and for an
	 * unreadable reply in onNewIntent.
	 */
	private static final int PAYMENT_ERROR = 1001;
	private static final int PARTNER_ID_NOT_SET = 1002;
	private static final int ID_TOKEN_NOT_SET = 1003;
	private static final int MERCHANT_TAX_ID_NOT_SET = 1004;
	private static final int CANT_PARSE_TRANSACTION_SEQUENCE_NUMBER = 1005;
	private static final int CANT_PARSE_AMOUNT = 1006;
	private static final int INVALID_CURRENCY_CODE = 1007;
	private static final int INVALID_TRANSACTION_TYPE = 1008;
	private static final int VOID_TRANSACTION_ID_NOT_SET = 1009;
	private static final int UNSUPPORTED_BANK = 1010;

	/**
	 * Maps each bank failure code to the message name returned to JavaScript. PAYMENT_OK is left
	 * out because onNewIntent reports it as OK on its own, and an unlisted code becomes ERROR.
	 */
	private static final Map<Integer, String> PAYMENT_ERROR_MESSAGE_DICT;
    	static {
        Map<Integer, String> errorMessages = new HashMap<Integer, String>();
        errorMessages.put(PAYMENT_ERROR_VOICE_AUTHORIZATION_REQUIRED, "VoiceAuthorizationRequired");
        errorMessages.put(PAYMENT_ERROR_GENERAL_REJECTION, "GeneralRejection");
        errorMessages.put(PAYMENT_ERROR_CARD_NOT_SUPPORTED, "CardNotSupported");
        errorMessages.put(PAYMENT_ERROR_TRANSACTION_NOT_SUPPORTED, "TransactionNotSupported");
        errorMessages.put(PAYMENT_ERROR_CARD_EXPIRED, "CardExpired");
        errorMessages.put(PAYMENT_ERROR_PIN_ENTRY_ATTEMPTS_EXCEEDED, "PinEntryAttemptsExceeded");
        errorMessages.put(PAYMENT_ERROR_WRONG_PIN, "WrongPin");
        errorMessages.put(PAYMENT_ERROR_CARD_BLOCKED, "CardBlocked");
        errorMessages.put(PAYMENT_ERROR_CARD_LOST, "CardLost");
        errorMessages.put(PAYMENT_ERROR_CARD_STOLEN, "CardStolen");
        errorMessages.put(PAYMENT_ERROR_COMMUNICATION_ERROR, "CommunicationError");
        errorMessages.put(PAYMENT_ERROR_INVALID_MESSAGE_FORMAT, "InvalidMessageFormat");
        errorMessages.put(PAYMENT_ERROR_USER_ABORTED_TRANSACTION, "UserAbortedTransaction");
        errorMessages.put(PAYMENT_ERROR_ID_TOKEN_VERIFICATION_FAILED, "IdTokenVerificationFailed");
        errorMessages.put(PAYMENT_ERROR_SECURITY_CHECKS_FAILED, "SecurityChecksFailed");
        errorMessages.put(PAYMENT_ERROR_NFC_DISABLED, "NfcDisabled");
        errorMessages.put(PAYMENT_ERROR_ID_TOKEN_VERIFICATION_ATTEMPTS_EXCEEDED, "IdTokenVerificationAttemptsExceeded");
        errorMessages.put(PAYMENT_ERROR_INVALID_MERCHANT_DATA, "InvalidMerchantData");
        errorMessages.put(PAYMENT_ERROR_INVALID_HASH_VALUE, "InvalidHashValue");
        PAYMENT_ERROR_MESSAGE_DICT = Collections.unmodifiableMap(errorMessages);
    }

	/**
	 * Each entry holds the id JavaScript uses to pick a bank, a display label, and the Android
	 * package name that getInstalledBanks looks up and pay launches.
	 */
	private static final List<Map<String, String>> ALL_BANK_DATA;
    	static {
        ALL_BANK_DATA = new ArrayList<Map<String, String>>();
	ALL_BANK_DATA.add(new HashMap<String, String>() {{
		put ("id", "HR_7PAY_DEMO_SOFT_POS");
		put ("label", "7Pay TapToMobile Demo");
		put ("packageName", "com.sevenpay.tnp_test"); 
		};});
	ALL_BANK_DATA.add(new HashMap<String, String>() {{
		put ("id", "HR_ERSTE_ECC_SOFT_POS");
		put ("label", "ECC SoftPOS");
		put ("packageName", "com.sevenpay.ecc.tnp"); 
		};});
    	}

	/**
	 * Formats the request timestamp with milliseconds after a comma; one static instance is shared
	 * by every pay call.
	 */
	private final static SimpleDateFormat TimestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");

    	/**
    	 * Set by each pay call and used by returnCordovaPluginResult, so both pay's early errors
    	 * and the later reply in onNewIntent go to the most recent pay caller.
    	 */
    	private CallbackContext m_Callback = null;

	public SoftPOS() {
	}

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
	}

	/**
	 * Action.valueOf throws IllegalArgumentException for a name that is not an enum constant, so
	 * only getInstalledBanks and pay reach a handler; the returned boolean tells Cordova whether
	 * the action was handled.
	 */
	@Override
	public boolean execute( String action, JSONArray data, CallbackContext callbackContext ) 
		throws JSONException {
		boolean result = false;

		switch (Action.valueOf(action)) 
		{
			case getInstalledBanks: {
				result = getInstalledBanks(data, callbackContext);
			} break;
			case pay: {
				result = pay(data, callbackContext);
			} break;
			default: {
			} break;
		}

		return result;
	}

	private boolean getInstalledBanks(JSONArray data, CallbackContext callbackContext ) 
	{
		// Builds {"result":[{id,label},...]} listing only banks whose package is present, in
		// ALL_BANK_DATA order; with none installed the array is empty.
		PackageManager pckManager = this.cordova.getActivity().getPackageManager();
		JSONObject returnObject = new JSONObject();
		JSONArray ret = new JSONArray();

		for(Map<String, String> bankData : ALL_BANK_DATA)
		{
			try {
				// throws NameNotFoundException if the bank app is not installed
		    	pckManager.getPackageInfo(bankData.get("packageName"), 0);
				JSONObject softPOSApp = new JSONObject();
				
			    	try 
				{
					softPOSApp.put("id", bankData.get("id"));
					softPOSApp.put("label", bankData.get("label"));
					ret.put(softPOSApp);
		    		} catch (JSONException e) 
				{
					// A failed put is only logged; that bank is left out and the loop goes on.
					System.out.println("7pay SoftPOS plugin JSONObject error: " + e.getMessage());
		    		}
			}
			catch (PackageManager.NameNotFoundException e) 
			{
				continue;
			}
		}

		try 
		{
			returnObject.put("result", ret);
		} catch (JSONException e) 
		{
		    	System.out.println("7pay SoftPOS plugin JSONObject error: " + e.getMessage());
		}

		// Sent to this call's own context, so that a pending payment keeps its own
		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, returnObject));

		// Success is reported even when the list is empty.
		return true;
	}

	/**
	 * Arguments are positional: 0 bank id, 1 partner ID, 2 ID token, 3 merchant tax ID, 4 sequence
	 * number, 5 amount, 6 currency, 7 transaction type, 8 void transaction ID. Each failed check
	 * sends its own code through m_Callback and returns false. On success the bank app is launched
	 * and true is returned, with the payment outcome arriving later in onNewIntent.
	 */
	private boolean pay(JSONArray data, CallbackContext callbackContext ) 
	{
		// Saved first so every error below, and the bank app's later reply, reach this call's
		// caller.
		this.m_Callback = callbackContext;
		String bankId = "";
		
		try
		{
			// A missing argument leaves bankId empty, which matches no entry and ends in
			// UNSUPPORTED_BANK.
			bankId = data.get(0).toString();
		}catch(Exception e){}

		String packageName = null;
		for(Map<String, String> bankData : ALL_BANK_DATA)
		{
			// The loop does not stop at a match; with unique ids at most one entry sets
			// packageName.
			if(bankData.get("id").equals(bankId))	
			{
				packageName = bankData.get("packageName");
			}
		}

		if(packageName == null)
		{
			JSONObject returnObject = this.createReturnObject(UNSUPPORTED_BANK, "Unsupported bank");
			this.returnCordovaPluginResult(PluginResult.Status.ERROR, returnObject, true);
			return false;
		}

		String partnerId = null;
	
		try
		{
			// JSONArray.get throws when the index is absent, leaving partnerId null for the check
			// below.
			partnerId = data.get(1).toString();
		}catch(Exception e){}

		if( partnerId == null || partnerId.isEmpty() )
		{
			JSONObject returnObject = this.createReturnObject(PARTNER_ID_NOT_SET, "Partner ID is not set");
			this.returnCordovaPluginResult(PluginResult.Status.ERROR, returnObject, true);
			return false;
		}
		
		String idToken = null;

		try
		{
			idToken = data.get(2).toString();
		}catch(Exception e){}

		if( idToken == null || idToken.isEmpty() )
		{
			JSONObject returnObject = this.createReturnObject(ID_TOKEN_NOT_SET, "ID token is not set");
			this.returnCordovaPluginResult(PluginResult.Status.ERROR, returnObject, true);
			return false;
		}

		String merchantTaxId = "";

		try
		{
			merchantTaxId = data.get(3).toString();
		}catch(Exception e){}

		if( merchantTaxId.isEmpty() )
		{
			JSONObject returnObject = this.createReturnObject(MERCHANT_TAX_ID_NOT_SET, "Merchant TAX ID is not set");
			this.returnCordovaPluginResult(PluginResult.Status.ERROR, returnObject, true);
			return false;
		}

		int sequenceNumber;

		try
		{
			// Accepts only an integer string; text such as "5.0" or a value outside int range
			// fails.
			sequenceNumber = Integer.parseInt(data.get(4).toString());
		}catch(Exception e)
		{
			JSONObject returnObject = this.createReturnObject(CANT_PARSE_TRANSACTION_SEQUENCE_NUMBER, "Can't parse transaction sequence number");
			this.returnCordovaPluginResult(PluginResult.Status.ERROR, returnObject, true);
			return false;
		}

		int amount;

		try
		{
			// Converts the amount to minor units: "12.345" is floored to 12.34 and shifted to
			// 1234, while "-1.005" floors to -1.01 and gives -101. intValueExact throws if the
			// result exceeds int range, which lands in CANT_PARSE_AMOUNT like any unparseable
			// text.
			BigDecimal decimalAmount = new BigDecimal(data.get(5).toString());
			decimalAmount = decimalAmount.setScale(2, RoundingMode.FLOOR);
			decimalAmount = decimalAmount.movePointRight(2);

			amount = decimalAmount.intValueExact();
		}catch(Exception e)
		{
			JSONObject returnObject = this.createReturnObject(CANT_PARSE_AMOUNT, "Can't parse amount");
			this.returnCordovaPluginResult(PluginResult.Status.ERROR, returnObject, true);
			return false;
		}

		int isoCurrencyCode;
		
		try
		{
			// Only the numeric code form is accepted, so a letter code such as "EUR" fails here.
			isoCurrencyCode = Integer.parseInt(data.get(6).toString());
		}catch(Exception e)
		{
			JSONObject returnObject = this.createReturnObject(INVALID_CURRENCY_CODE, "Invalid ISO 4217 currency code");
			this.returnCordovaPluginResult(PluginResult.Status.ERROR, returnObject, true);
			return false;
		}

		// The number must fit three digits: 978 passes, while 1000 or -1 is rejected.
		if( isoCurrencyCode < 0 || isoCurrencyCode >= 1000 )
		{
			JSONObject returnObject = this.createReturnObject(INVALID_CURRENCY_CODE, "Invalid ISO 4217 currency code");
			this.returnCordovaPluginResult(PluginResult.Status.ERROR, returnObject, true);
			return false;
		}

		// Defaults to 1 when argument 7 is absent or not an integer; only a parsed number other
		// than 1, 2 or 3 is rejected.
		int transactionType = 1;
		try
		{
			transactionType = Integer.parseInt(data.get(7).toString());
		}catch(Exception e)
		{
		}

		if( transactionType != 1 &&
			transactionType != 2 &&
			transactionType != 3 )
		{
			JSONObject returnObject = this.createReturnObject(INVALID_TRANSACTION_TYPE, "Invalid transaction type");
			this.returnCordovaPluginResult(PluginResult.Status.ERROR, returnObject, true);
			return false;
		}

		String voidTransactionId = "";

		try
		{
			voidTransactionId = data.get(8).toString();
		}catch(Exception e)
		{
		}

		// Types 2 and 3 need the ID of the transaction they refer to, which is sent as
		// additionalData.guid; for type 1 argument 8 is ignored.
		if( ( transactionType == 2 || transactionType == 3 ) && voidTransactionId.isEmpty() )
		{
			JSONObject returnObject = this.createReturnObject(VOID_TRANSACTION_ID_NOT_SET, "Void transaction ID code must be set for void transactions");
			this.returnCordovaPluginResult(PluginResult.Status.ERROR, returnObject, true);
			return false;
		}

		JSONObject ecrData = new JSONObject();
		JSONObject additionalData = new JSONObject();

		try 
		{
			ecrData.put("partnerID", partnerId);
			ecrData.put("merchantTaxID", merchantTaxId);
			// senderAppID is the host package name, a colon, then that same package name followed
			// by .MainActivity.
			ecrData.put("senderAppID", this.cordova.getActivity().getPackageName() +  ":" + this.cordova.getActivity().getPackageName() + ".MainActivity");
			// version and ecrID are fixed values, the same for every request.
			ecrData.put("version", "2.1");
			ecrData.put("ecrID", 1);
			ecrData.put("sequenceNumber", sequenceNumber);
			ecrData.put("transactionType", transactionType);
			ecrData.put("transactionAmount", amount);
			ecrData.put("amountCurrency", isoCurrencyCode);
			ecrData.put("timestamp", TimestampFormat.format(new Date()));
			ecrData.put("idToken", idToken);

			if(transactionType == 2 || transactionType == 3)
			{
				additionalData.put("guid", voidTransactionId);
				ecrData.put("additionalData", additionalData);
			}
	    	} catch (JSONException e) 
		{
			// A put failure is only logged; the launch still goes ahead with whatever fields were
			// set.
			System.out.println("7pay SoftPOS plugin JSONObject error: " + e.getMessage());
		}

		// Registers this plugin with Cordova for activity results before the bank app is started.
		this.cordova.setActivityResultCallback(this);

		final String intentPackageName = packageName;
		// Intent lookup and launch run on the UI thread, so pay returns true before the bank app
		// opens.
		this.cordova.getActivity().runOnUiThread(new Runnable() {
		    public void run() {
			Intent intent = SoftPOS.this.cordova.getActivity().getPackageManager().getLaunchIntentForPackage(intentPackageName);
			if(intent == null)
			{
				// The bank app is not installed on this device
				JSONObject returnObject = SoftPOS.this.createReturnObject(UNSUPPORTED_BANK, "Unsupported bank");
				SoftPOS.this.returnCordovaPluginResult(PluginResult.Status.ERROR, returnObject, true);
				return;
			}
			// The request travels as the softpos_ecr string extra, and onNewIntent reads the reply
			// back under the same key.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("activity_for_result", 1);
			intent.putExtra("softpos_ecr", ecrData.toString());
			SoftPOS.this.cordova.getActivity().startActivity(intent);
		    }
		});

		return true;
	} 

	/**
	 * Runs for each new intent delivered to the host activity but acts only on one with a
	 * non-empty softpos_ecr extra. responseCode from additionalData becomes code, with message OK
	 * for 0, the dictionary name for a known failure (109 gives WrongPin), or ERROR otherwise. A
	 * bank rejection is still sent with OK status, so callers must check code. Missing fields or
	 * bad JSON end in PAYMENT_ERROR carrying the exception message.
	 */
	@Override
    	public void onNewIntent(Intent data) 
	{
		String ecr = data.getStringExtra("softpos_ecr");

		if(ecr != null && !ecr.isEmpty())
		{
			try
			{
				JSONObject ret = new JSONObject();
				JSONObject ecrObj = new JSONObject(ecr);
				JSONObject additionalData = ecrObj.getJSONObject("additionalData");
				ret.put("code", additionalData.getInt("responseCode"));
				ret.put("message", (additionalData.getInt("responseCode") == SoftPOS.PAYMENT_OK) ? "OK" : PAYMENT_ERROR_MESSAGE_DICT.getOrDefault(additionalData.getInt("responseCode"), "ERROR"));
				ret.put("paymentIdentificator", additionalData.getString("guid"));
				ret.put("rawResult", ecrObj);

				// Passing false here makes this reply the final result for the pay call.
				this.returnCordovaPluginResult(PluginResult.Status.OK, ret, false);
			}catch(Exception e){
				JSONObject returnObject = this.createReturnObject(PAYMENT_ERROR, e.getMessage());
				this.returnCordovaPluginResult(PluginResult.Status.ERROR, returnObject, true);
			}
		}
	}

	/**
	 * Builds the {code, message} object used for every error result; if a put throws, it logs and
	 * returns null, which callers pass on unchanged.
	 */
	private JSONObject createReturnObject(int code, String message)
	{
		try {
			JSONObject returnObject = new JSONObject();
			returnObject.put("code", code);
			returnObject.put("message", message);
	    		return returnObject;
            	} catch (Exception e) {
	    		System.out.println("7pay SoftPOS plugin JSONObject error: " + e.getMessage());
			return null;
	   	}
	}

	/**
	 * Sends through m_Callback, not the current call's context, so pay must have run first. Only a
	 * false keepCallback calls setKeepCallback; true leaves the PluginResult default in place.
	 */
	private void returnCordovaPluginResult(PluginResult.Status status, JSONObject returnObject, boolean keepCallback) 
	{
		PluginResult pluginResult = new PluginResult(status, returnObject);
		if(!keepCallback) 
		{
			pluginResult.setKeepCallback(false);
		}
		m_Callback.sendPluginResult(pluginResult);
	}
}
