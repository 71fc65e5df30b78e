/*
 * A Cordova plugin that lets JavaScript ask whether any installed activity can view a URI string,
 * and open that URI with a view intent. execute maps the action name to openUri or
 * checkUriHandler. Both read and check the first argument, then call doesUriHandlerExist to query
 * the package manager. Each action stores its context in m_Callback before replying, and every
 * reply goes through returnCordovaPluginResult. Error replies carry a numeric code and a message,
 * while a successful check carries a boolean "result".
 */
package com.landenia.cordova.customuriintent;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomURIIntent extends CordovaPlugin {

    /**
     * Values for the "code" field of reply objects; only openUri's success reply uses URI_OK.
     */
    private static final int URI_OK = 0;
    private static final int URI_MISSING = 1;
    private static final int URI_INVALID = 2;
    private static final int URI_HANDLER_NOT_DEFINED = 3;
    /**
     * The context of the action now running; returnCordovaPluginResult reads it, so an action must
     * set it before its first reply.
     */
    private CallbackContext m_Callback = null;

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
        // Enum valueOf throws IllegalArgumentException for a name that is not an Action constant,
        // so such names never reach the default branch.
        switch (CustomURIIntent.Action.valueOf(action)) {
            case openUri: {
                retVal = openUri(args, callbackContext);
                break;
            }
            case checkUriHandler: {
                retVal = checkUriHandler(args, callbackContext);
                break;
            }
            default: {
                retVal = false;
            }
        }
        return retVal;
    }

    //--------------------------------------------------------------------------
    // LOCAL METHODS
    //--------------------------------------------------------------------------

    private boolean doesUriHandlerExist(String uri) {
        boolean uriHandlerExists = false;
        // A null or empty string gives false without querying the package manager.
        if (uri != null && !uri.isEmpty()) {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
            // MATCH_DEFAULT_ONLY keeps only activities that accept the default category, which are
            // the ones an implicit startActivity can resolve.
            List activities = cordova.getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            System.out.println("Custom URI intent checking activities: " + activities.toString());
            if (activities.size() > 0) {
                uriHandlerExists = true;
            }
        }
        return uriHandlerExists;
    }

    private boolean checkUriHandler(JSONArray args, CallbackContext callbackContext) {
        m_Callback = callbackContext;
        final String uri;
        // check uri string existance
        try {
            // A missing first argument throws here and is reported as URI_MISSING.
            uri = args.getString(0);
        } catch (Exception e) {
            JSONObject retJsonObject = createReturnObject(URI_MISSING, "Missing URI");
            returnCordovaPluginResult(PluginResult.Status.ERROR, retJsonObject, true);
            return false;
        }
        if (uri == null || uri.isEmpty()) {
            JSONObject retJsonObject = createReturnObject(URI_MISSING, "Missing URI");
            returnCordovaPluginResult(PluginResult.Status.ERROR, retJsonObject, true);
            return false;
        }
        // check uri validity
        try {
            // The parsed value is discarded; only an exception matters, and it maps to
            // URI_INVALID.
            Uri.parse(uri);
        } catch (Exception e) {
            JSONObject retJsonObject = createReturnObject(URI_INVALID, "Invalid URI");
            returnCordovaPluginResult(PluginResult.Status.ERROR, retJsonObject, true);
            return false;
        }
        JSONObject retJsonObject = new JSONObject();
		try {
		    // "result" is false when no handler exists, yet the reply still has OK status, so
		    // callers must read the flag rather than the status.
		    retJsonObject.put("result", doesUriHandlerExist(uri));
		}
		catch (JSONException e) {
		    System.out.println("JSONObject error: " + e.getMessage());
		}
        returnCordovaPluginResult(PluginResult.Status.OK, retJsonObject, false);
        return true;
    }

    private boolean openUri(JSONArray args, CallbackContext callbackContext) {
        m_Callback = callbackContext;
        final String finalUriString;
        // check uri string
        try {
            finalUriString = args.getString(0);
        } catch (Exception e) {
            JSONObject retJsonObject = createReturnObject(URI_MISSING, "Missing URI");
            returnCordovaPluginResult(PluginResult.Status.ERROR, retJsonObject, true);
            return false;
        }
        if (finalUriString == null || finalUriString.isEmpty()) {
            JSONObject retJsonObject = createReturnObject(URI_MISSING, "Missing URI");
            returnCordovaPluginResult(PluginResult.Status.ERROR, retJsonObject, true);
            return false;
        }
        // check uri validity
        try {
            Uri.parse(finalUriString);
        } catch (Exception e) {
            JSONObject retJsonObject = createReturnObject(URI_INVALID, "Invalid URI");
            returnCordovaPluginResult(PluginResult.Status.ERROR, retJsonObject, true);
            return false;
        }
        // check uri handler existance
        if (!doesUriHandlerExist(finalUriString)) {
            JSONObject retJsonObject = createReturnObject(URI_HANDLER_NOT_DEFINED, "No URI handler defined for this URI");
            returnCordovaPluginResult(PluginResult.Status.ERROR, retJsonObject, true);
            return false;
        }
        // send intent
        cordova.setActivityResultCallback(this);
        // The intent is built and started on the UI thread, from the same string that was
        // validated above.
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(finalUriString));
				System.out.println("Custom URI intent sending an intent to: " + finalUriString);
				try {
					cordova.getActivity().startActivity(intent);
				}
				catch (ActivityNotFoundException e) {
					// URI activity was not found:
					System.out.println("Custom URI intent: No activity was found for this URI: " + finalUriString);
				}
			}
		});
        // This reply is sent right after the runnable is posted and before it runs, so it means
        // the intent was queued. An ActivityNotFoundException inside the runnable is only logged.
        JSONObject retJsonObject = createReturnObject(URI_OK, "URI handler invoked");
        returnCordovaPluginResult(PluginResult.Status.OK, retJsonObject, false);
        return true;
    }

    /**
     * Returns null if either put fails, so the reply then carries no data object.
     */
    private JSONObject createReturnObject(int code, String message) {
        JSONObject retJsonObject = null;
        try {
            retJsonObject = new JSONObject();
            retJsonObject.put("code", code);
            retJsonObject.put("message", message);
        } catch (Exception e) {
            System.out.println("Custom URI intent plugin JSONObject error: " + e.getMessage());
            retJsonObject = null;
        }
        return retJsonObject;
    }

    /**
     * Sends through m_Callback and not through a passed context, so it replies to whichever action
     * last set the field.
     */
    private void returnCordovaPluginResult(PluginResult.Status status, JSONObject data, boolean notKeepCallback) {
        PluginResult pluginResult = new PluginResult(status, data);
        if (!notKeepCallback) {
            pluginResult.setKeepCallback(false);
        }
        m_Callback.sendPluginResult(pluginResult);
    }

    /**
     * The constant names must match the action strings sent from JavaScript exactly, because
     * execute uses valueOf.
     */
    public enum Action {
        openUri, checkUriHandler
    }
}
