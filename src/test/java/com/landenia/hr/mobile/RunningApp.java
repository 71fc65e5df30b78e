package com.landenia.hr.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The app as the device starts it, with its plugins called as Cordova's bridge calls them. What a
 * call sends back to the web part is kept in {@link #results}.
 */
public class RunningApp {

    /**
     * setup() takes the activity through create, start and resume, so the web view and its plugins
     * exist before any test step.
     */
    public final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    public final MainActivity activity = controller.get();
    /** CordovaActivity gives its web view the id 100. */
    public final SystemWebView view = activity.findViewById(100);
    public final CordovaWebView webView = view.getCordovaWebView();
    public final List<PluginResult> results = new ArrayList<>();

    public CordovaPlugin plugin(String feature) {
        return webView.getPluginManager().getPlugin(feature);
    }

    /**
     * Returns what execute returns, which is true when the plugin knows the action. The arguments
     * become the JSON array that the bridge would pass.
     */
    public boolean exec(String feature, String action, Object... args) throws JSONException {
        return plugin(feature).execute(action, new JSONArray(Arrays.asList(args)), new CallbackContext("callback", webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                // A finished call reaches the web part no more.
                if (!isFinished()) {
                    results.add(result);
                }
                super.sendPluginResult(result);
            }
        });
    }

    public PluginResult last() {
        // Throws when nothing has been sent back yet.
        return results.get(results.size() - 1);
    }

    public JSONObject lastJson() throws JSONException {
        // This works only for results whose message is a JSON object, since plain strings come
        // back quoted.
        return new JSONObject(last().getMessage());
    }

    /** Another app on the device: its package, and an activity of it that the filter reaches. */
    public void install(String packageName, IntentFilter filter) {
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // A package on its own resolves no activity, and only a filter adds one.
        packageManager.installPackage(info);
        if (filter != null) {
            // The activity is named after the package, and the name exists only in the package
            // manager.
            ComponentName component = new ComponentName(packageName, packageName + ".Main");
            // The activity has to be registered before a filter can be added to it.
            packageManager.addActivityIfNotPresent(component);
            packageManager.addIntentFilterForActivity(component, filter);
        }
    }
}
