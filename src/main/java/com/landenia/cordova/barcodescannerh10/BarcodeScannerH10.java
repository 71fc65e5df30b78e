/*
 * Relays barcode scans from a device scanner to JavaScript. startScannerListener registers a
 * BroadcastReceiver for the "android.scanner.scan" intent, and each broadcast sends its "result"
 * extra back through that call's callback, which is kept open. stopScannerListener and onDestroy
 * unregister it, so scannerReceiver holds at most one live receiver.
 */
package com.landenia.cordova.barcodescannerh10;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class BarcodeScannerH10 extends CordovaPlugin {
    /**
     * Null when no listener is registered; start, stop and onDestroy all test it before
     * unregistering, since unregistering a receiver that is not registered throws.
     */
    private BroadcastReceiver scannerReceiver;

    public enum Action {
        startScannerListener,
        stopScannerListener,
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // valueOf throws IllegalArgumentException for any name not in Action, so an unknown action
        // never reaches the switch or returns false.
        Action actionEnum = Action.valueOf(action);
        boolean result = false;

        switch (actionEnum) {
            case startScannerListener:
                result = startScannerListener(args, callbackContext);
                break;
            case stopScannerListener:
                result = stopScannerListener(args, callbackContext);
                break;
        }

        return result;
    }

    private boolean startScannerListener(JSONArray args, CallbackContext callbackContext) {
        // A second start replaces the listener that is already registered
        if (scannerReceiver != null) {
            cordova.getActivity().unregisterReceiver(scannerReceiver);
        }
        IntentFilter filter = new IntentFilter("android.scanner.scan");
        // The receiver captures this call's callbackContext, so after a restart only the newest
        // caller gets scans.
        scannerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String scanResult = intent.getStringExtra("result");
                if (scanResult != null) {
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, scanResult);
                    // Keeping the callback lets the same JavaScript callback receive every later
                    // scan, not just the first.
                    pluginResult.setKeepCallback(true);
                    callbackContext.sendPluginResult(pluginResult);
                } else {
                    // A broadcast without a "result" string extra is reported as an error, but the
                    // callback stays open for the next scan.
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, "No data received");
                    pluginResult.setKeepCallback(true);
                    callbackContext.sendPluginResult(pluginResult);
                }
            }
        };
        // The scan broadcast comes from the device's scanner service, so the receiver must be exported
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            cordova.getActivity().registerReceiver(scannerReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            // Below Android 14 the two-argument form is used, with no export flag.
            cordova.getActivity().registerReceiver(scannerReceiver, filter);
        }
        return true;
    }

    private boolean stopScannerListener(JSONArray args, CallbackContext callbackContext) {
        if (scannerReceiver != null) {
            cordova.getActivity().unregisterReceiver(scannerReceiver);
            scannerReceiver = null;
            // Only the stop call gets success here, and only when a listener was registered; the
            // start callback is not closed.
            callbackContext.success();
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // Unregistering here keeps the receiver from outliving the activity.
        if (scannerReceiver != null) {
            cordova.getActivity().unregisterReceiver(scannerReceiver);
            scannerReceiver = null;
        }
    }
}
