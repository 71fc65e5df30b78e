/*
 * Lets JavaScript keep the screen on or let it sleep by setting or clearing FLAG_KEEP_SCREEN_ON on
 * the Cordova activity's window. execute maps the action name to one of two methods, and each
 * posts the change to the UI thread and reports OK from there once the flag has changed.
 */
package com.landenia.cordova.nosleep;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class NoSleep extends CordovaPlugin {

    public enum Action {
        preventSleep,
        allowSleep,
    }
    
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // valueOf throws IllegalArgumentException for a name not in Action, so execute never
        // returns false for an unknown action.
        Action actionEnum = Action.valueOf(action);
        boolean result = false;

        switch (actionEnum) {
            case preventSleep:
                result = preventSleep(args, callbackContext);
                break;
            case allowSleep:
                result = allowSleep(args, callbackContext);
                break;
        }

        return result;
    }

    private boolean preventSleep(JSONArray args, CallbackContext callbackContext) {
        try {
            // Window flags are changed on the UI thread; this call only queues the Runnable, so
            // execute returns true before the flag is set and the OK result arrives later.
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // addFlags ORs the bit in, so calling preventSleep twice leaves the same
                    // state.
                    cordova.getActivity().getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
                }
            });
        } catch (Exception e) {
            // Only failures while posting the Runnable land here; an exception inside run()
            // happens later on the UI thread and is not caught by this block.
            callbackContext.error(e.getMessage());
        }
        return true;
    }

    private boolean allowSleep(JSONArray args, CallbackContext callbackContext) {
        try {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // clearFlags removes only this bit and leaves other window flags as they are;
                    // clearing it when it is not set changes nothing.
                    cordova.getActivity().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
                }
            });
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
        }
        return true;
    }

}
