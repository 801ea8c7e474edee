/*
 * Cordova plugin that decides, for each URL the WebView is about to load, whether it loads inside
 * the app or is handed to the JavaScript `IAB.open` call. It makes that choice from built-in host
 * and path lists merged with three static lists that the `execute` actions fill from JavaScript.
 * Because those lists are static, they are shared by every plugin instance and persist until
 * replaced. The plugin also tracks foreground state through lifecycle callbacks and toggles an
 * "IAB" suffix on the AppendUserAgent preference. On the Cordova thread pool, it picks a
 * non-clashing path in the public Downloads folder and registers finished files with the system
 * DownloadManager.
 */
package com.garvino.cordova.hybridnav;

import android.app.DownloadManager;
import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.view.WindowManager.LayoutParams;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HybridNav extends CordovaPlugin {
    private static final String LOG_TAG = "HybridNav";

    /**
     * Extra in-app hosts; null until setDefaultHostChr runs. While null, the host check in
     * onOverrideUrlLoading is skipped entirely, so only path patterns can send a URL out of the
     * app.
     */
    public static ArrayList<String> defaultChrHosts;
    /**
     * Hosts merged into the built-in host list; they take effect only once defaultChrHosts is
     * non-null.
     */
    public static ArrayList<String> defaultWhitelistHosts;
    /**
     * URL substrings merged into the built-in pattern list; any match sends the URL to the in-app
     * browser.
     */
    public static ArrayList<String> defaultWhitelistPatterns;

    /**
     * Starts false, so isAppActive reports false until the first onResume.
     */
    private boolean appActive = false;
    /**
     * Captured once at initialization; the two user-agent actions always build from this value, so
     * repeated calls never stack suffixes.
     */
    private String defaultUserAgentAppendString;
    private static final String APPEND_USER_AGENT_KEY = "AppendUserAgent";


    @Override
    public void pluginInitialize() {
        super.pluginInitialize();
        // Null when the preference is absent, in which case resetUserAgentAppendString writes null
        // back.
        defaultUserAgentAppendString = webView.getPreferences().getString(APPEND_USER_AGENT_KEY, null);

        // Allow screenshots of the app window.
        cordova.getActivity().getWindow().clearFlags(LayoutParams.FLAG_SECURE);
    }

    @Override
    public boolean execute(String action, JSONArray jsonArg, CallbackContext callbackContext)
            throws JSONException {
        // Handled actions return true and unknown ones false, which Cordova reports as an invalid
        // action. Only getDownloadPath and isAppActive ever answer through callbackContext.
        if (action.equals("setDefaultHostChr")) {
            this.setDefaultHostChr(jsonArg);
            return true;
        } else if (action.equals("resetDefaultHostChr")) {
            this.resetDefaultHostChr();
            return true;
        } else if (action.equals("setChrDefaultWhitelistHosts")) {
            this.setChrDefaultWhitelistHosts(jsonArg);
            return true;
        } else if (action.equals("setChrDefaultWhitelistPatterns")) {
            this.setChrDefaultWhitelistPatterns(jsonArg);
            return true;
        } else if (action.equals("getDownloadPath")) {
            // Argument 0 is read on the calling thread, so a bad argument throws from execute
            // before any task is queued.
            final String fileName = jsonArg.getString(0);
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    getDownloadPath(fileName, callbackContext);
                }
            });
            return true;
        } else if (action.equals("addFilesInDownloadApp")) {
            final String filePath = jsonArg.getString(0);
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    addFilesInDownloadApp(filePath);
                }
            });
            return true;
        } else if (action.equals("isAppActive")) {
            this.isAppActive(callbackContext);
            return true;
        } else if (action.equals("setIABUserAgentAppendString")) {
            this.setIABUserAgentAppendString();
            return true;
        } else if (action.equals("resetUserAgentAppendString")) {
            this.resetUserAgentAppendString();
            return true;
        }
        return false;
    }

    @Override
    public Object onMessage (String id, Object data) {
        // Flushing after every finished page writes cookies to persistent storage instead of
        // leaving them only in memory.
        if (id.equals("onPageFinished")) {
            webView.getCookieManager().flush();
        }
        return null;
    }

    /**
     * Replaces the whole list with argument 0, which must be a JSON array. If argument 0 is not an
     * array, the previous list is kept and only a log line is written.
     */
    private void setDefaultHostChr(JSONArray jsonArg) {
        try {
            JSONArray hostChr = jsonArg.getJSONArray(0);
            defaultChrHosts = new ArrayList<String>();
            for (int i = 0; i < hostChr.length(); ++i) {
                defaultChrHosts.add(hostChr.getString(i));
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Unable to extract json array from args");
        }
    }


    /**
     * Clears the list in place and leaves it non-null, so afterwards the host check still runs,
     * but against the built-in and whitelist hosts only.
     */
    private void resetDefaultHostChr() {
        if (defaultChrHosts != null) {
            defaultChrHosts.clear();
        }
    }
    
    /**
     * A stored append string "Foo" becomes "FooIAB", and an absent one becomes "IAB".
     */
    private void setIABUserAgentAppendString() {
        webView.getPreferences().set(APPEND_USER_AGENT_KEY,
                (defaultUserAgentAppendString == null ? "" : defaultUserAgentAppendString) + "IAB");
    }
    
    private void resetUserAgentAppendString() {
        webView.getPreferences().set(APPEND_USER_AGENT_KEY, defaultUserAgentAppendString);
    }

    private void setChrDefaultWhitelistHosts(JSONArray jsonArg) {
        try {
            JSONArray whitelistHosts = jsonArg.getJSONArray(0);
            defaultWhitelistHosts = new ArrayList<String>();
            for (int i = 0; i < whitelistHosts.length(); ++i) {
                defaultWhitelistHosts.add(whitelistHosts.getString(i));
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Unable to extract json array from args");
        }
    }

    private void setChrDefaultWhitelistPatterns(JSONArray jsonArg) {
        try {
            JSONArray whitelistPatterns = jsonArg.getJSONArray(0);
            defaultWhitelistPatterns = new ArrayList<String>();
            for (int i = 0; i < whitelistPatterns.length(); ++i) {
                defaultWhitelistPatterns.add(whitelistPatterns.getString(i));
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Unable to extract json array from args");
        }
    }

    /**
     * Replies with {"fileDownloadPath": path}; nothing is created on disk.
     */
    private void getDownloadPath(String fileName, CallbackContext callbackContext) {
        try {
            JSONObject obj = new JSONObject();
            // The lookahead allows only the last dot to split, so "report.v2.pdf" gives
            // "report.v2" and "pdf", while "README" stays one part.
            String[] nameParts = fileName.split("\\.(?=[^\\.]+$)");
            String baseName = nameParts[0];
            // File names without an extension get no trailing dot.
            String extName = nameParts.length > 1 ? "." + nameParts[1] : "";
            String baseDir = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    .getAbsolutePath();
            String filePath = baseDir + "/" + fileName;
            boolean exists = (new File(filePath)).exists();
            int count = 1;
            // Suffixes are probed from 1 upward: if "a.pdf" and "a-1.pdf" both exist, the result
            // is "a-2.pdf".
            while(exists) {
                filePath = baseDir + "/" + baseName + "-"+ Integer.toString(count) + extName;
                exists = (new File(filePath)).exists();
                count++;
            }

            obj.put("fileDownloadPath", filePath);
            callbackContext.success(obj);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Json error getDownloadPath");

        }
    }
    
    private void addFilesInDownloadApp(String filePath) {
        File file = new File(filePath);
        // This is null for unknown extensions, which DownloadManager refuses: those are registered
        // as generic binary data.
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        if (mimeType == null) {
            mimeType = "application/octet-stream";
        }
        DownloadManager manager = (DownloadManager)
            cordova.getActivity().getSystemService(
                    Context.DOWNLOAD_SERVICE);
        // The file is registered as visible to the media scanner and with a completion
        // notification, using its current on-disk length.
        manager.addCompletedDownload(file.getName(), "Provider",
                true, mimeType, filePath, file.length(),
                true);
    }

    /**
     * Replies with {"isAppActive": boolean} from the flag maintained by the lifecycle callbacks
     * below.
     */
    private void isAppActive (CallbackContext callbackContext) {
        try {
            Log.d("HybridNav plugin", "Application Active  = " + this.appActive);
            JSONObject obj = new JSONObject();
            obj.put("isAppActive", this.appActive);
            callbackContext.success(obj);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "json error isAppActive");
        }
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        // Backgrounding, like onDestroy, marks the app inactive; only onResume sets it true.
        this.appActive = false;
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        this.appActive = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.appActive = false;
    }

    /**
     * Returning true cancels the WebView's own load after handing the URL to the in-app browser;
     * returning false lets the WebView load it.
     */
    @Override
    public boolean onOverrideUrlLoading(String url) {
        try {
            // Throws MalformedURLException for strings java.net.URL cannot parse; those fall
            // through to return false and load normally.
            URL parsedUrl = new URL(url);

            // Escape the url so it stays inside the JavaScript string literal. The WebView
            // percent-decodes a javascript: URL before running it, so "%" is encoded as well.
            String script = String.format("IAB.open('%s', '_blank', '%s');",
                url.replace("\\", "\\\\").replace("'", "\\'").replace("%", "%25"),
                "location=yes,hardwareback=no");

            String host = parsedUrl.getHost();

            ArrayList<String> iframeAllowedProtocol = new ArrayList<String>(Arrays.asList("http", "https", "ftp"));

            // Decision flag: 1 keeps the page in the app and 0 sends it to the in-app browser.
            int loadInsideIframe = 1;

            ArrayList<String> chrWhitelistedSites = new ArrayList<String>(Arrays.asList(
                "mentor.localhost.com", "mentor.provider.example",
                "mentorgov.provider.example", "mentor.partner.example",
                "mentorgov.partner.example", "mentorstandby.partner.example",
                "secure.localhost.com", "secure.provider.example",
                "securementorgov.provider.example", "secure.partner.example",
                "securestaginggc.partner.example", "s7.addthis.com",
                "securementorva.provider.example", "securetraining.partner.example",
                "securestandby.partner.example", "securescanner.provider.example",
                "securereleasestaging2.partner.example", "securereleasestaging1.partner.example",
                "secureproductioneu.provider.example", "secureperformance.partner.example",
                "secureopstesting.partner.example", "securementornch.provider.example",
                "securementorge.provider.example", "securedemo.provider.example",
                "secureacademywomen.provider.example"));

            // Merging through a HashSet drops duplicates; order is lost, but the list is only used
            // with contains.
            if (HybridNav.defaultWhitelistHosts != null) {
                Set<String> mergedHosts = new HashSet<String>();
                mergedHosts.addAll(chrWhitelistedSites);
                mergedHosts.addAll(HybridNav.defaultWhitelistHosts);
                chrWhitelistedSites.clear();
                chrWhitelistedSites.addAll(mergedHosts);
            }

            ArrayList<String> chrWhitelistedPatterns = new ArrayList<String>(Arrays.asList("/ck_pictures/", "/ck_attachments/"));

            if (HybridNav.defaultWhitelistPatterns != null) {
                Set<String> mergedPatterns = new HashSet<String>();
                mergedPatterns.addAll(chrWhitelistedPatterns);
                mergedPatterns.addAll(HybridNav.defaultWhitelistPatterns);
                chrWhitelistedPatterns.clear();
                chrWhitelistedPatterns.addAll(mergedPatterns);
            }

            for (String pattern : chrWhitelistedPatterns) {
                if ((url.toLowerCase()).contains(pattern.toLowerCase())){
                    loadInsideIframe = 0;
                    break;
                }
            }

            // Once a pattern has matched, the host check is skipped. The host test is exact, so a
            // subdomain of a listed host does not count as listed.
            if (loadInsideIframe == 1 && HybridNav.defaultChrHosts != null) {

                chrWhitelistedSites.addAll(HybridNav.defaultChrHosts);

                // Only http, https and ftp URLs on unlisted hosts leave the app; other protocols
                // stay in the WebView.
                if ((iframeAllowedProtocol.contains(parsedUrl.getProtocol())) && !chrWhitelistedSites.contains(host)) {
                    loadInsideIframe = 0;
                }
            }

            if (loadInsideIframe == 0) {
                // Runs the escaped IAB.open script inside the current page.
                webView.loadUrl("javascript:" + script);

                return true;
            } else {
                // Show a spinner while the page loads inside the app.
                webView.getPluginManager().exec("SpinnerPlugin", "showSpinner", "", new JSONArray().toString());
            }
        } catch (MalformedURLException e) {
            Log.e(LOG_TAG, "Unable to convert string into url");
        }

        // Reached both after the spinner is shown and after a parse failure, so the WebView
        // continues its own load.
        return false;
    }
}
