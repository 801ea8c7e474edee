package com.garvino.mentorp;

import com.garvino.cordova.hybridnav.HybridNav;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The app started as Android starts it, and the parts of it that Cordova built. */
public class AppHost {
    public final ActivityController<MainActivity> controller = start();
    /** The WebView that CordovaActivity gives the id 100. */
    public final SystemWebView webView = controller.get().findViewById(100);
    public final HybridNav hybridNav =
            (HybridNav) webView.getCordovaWebView().getPluginManager().getPlugin("HybridNav");

    /** A new app process starts with HybridNav's static lists unset. */
    private static ActivityController<MainActivity> start() {
        HybridNav.defaultChrHosts = null;
        HybridNav.defaultWhitelistHosts = null;
        HybridNav.defaultWhitelistPatterns = null;
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Calls an action as the bridge does; returns its answer and the message sent back, if any. */
    public Call call(String action, Object... args) throws Exception {
        Call call = new Call();
        call.accepted = hybridNav.execute(action, new JSONArray(args), call);
        return call;
    }

    public class Call extends CallbackContext {
        public boolean accepted;
        private final LinkedBlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();

        Call() {
            super("test", webView.getCordovaWebView());
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        /** Waits for the answer, which may come from Cordova's thread pool. */
        public PluginResult result() throws InterruptedException {
            return results.poll(10, TimeUnit.SECONDS);
        }

        public JSONObject message() throws Exception {
            return new JSONObject(result().getMessage());
        }
    }
}
