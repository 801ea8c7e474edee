/*
 * Checks how HybridNav's WebView client routes navigations. Each check first loads a marker URL
 * and then hands the target to shouldOverrideUrlLoading. A link routed to the in-app browser is
 * cancelled and replaced by a javascript: call to IAB.open. A kept link is not cancelled, leaves
 * the marker as the last load, and shows the spinner until page-finished is reported. Host and
 * pattern lists change between checks through the bridge actions the page itself calls.
 */
package com.garvino.cordova.hybridnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.garvino.mentorp.AppHost;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Navigations given to the WebView client that Cordova installed, as the WebView gives them. */
@RunWith(RobolectricTestRunner.class)
public class RoutingTest {
    /** Marks what the WebView was last asked to load, so that a later load shows. */
    private static final String NOTHING = "about:nothing-loaded";

    private final AppHost app = new AppHost();
    /**
     * Taken from the WebView's shadow, this is the client Cordova installed.
     */
    private final WebViewClient client = shadowOf(app.webView).getWebViewClient();

    /**
     * Returns true when the client cancels the navigation.
     */
    private boolean navigate(String url) {
        app.webView.loadUrl(NOTHING);
        return client.shouldOverrideUrlLoading(app.webView, url);
    }

    /**
     * All values go in as one JSON array argument; with no values it is an empty array.
     */
    private void set(String action, String... values) throws Exception {
        app.call(action, new JSONArray(values));
    }

    /**
     * The spinner is added as a direct child of the activity's content view.
     */
    private boolean spinnerShowing() {
        ViewGroup content = app.controller.get().findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof ProgressBar && child.getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    /** Compares the script as the WebView runs it: a javascript: URL is percent-decoded first. */
    private void assertInAppBrowser(String url, String quoted) {
        assertTrue(navigate(url));
        // The URL sits inside a single-quoted script argument.
        assertEquals("javascript:IAB.open('" + quoted + "', '_blank', 'location=yes,hardwareback=no');",
                Uri.decode(shadowOf(app.webView).getLastLoadedUrl()));
    }

    private void assertInAppBrowser(String url) {
        assertInAppBrowser(url, url);
    }

    /** Not cancelled, so the WebView loads it, with the spinner up until the page has finished. */
    private void assertStaysInWebView(String url) {
        assertFalse(navigate(url));
        assertEquals(NOTHING, shadowOf(app.webView).getLastLoadedUrl());
        assertTrue(spinnerShowing());
        // No real load happens, so page start and finish are reported by hand; the finish hides
        // the spinner.
        client.onPageStarted(app.webView, url, null);
        client.onPageFinished(app.webView, url);
        assertFalse(spinnerShowing());
    }

    @Test
    public void routesPatternsAndForeignHostsToInAppBrowserAndKeepsTheRest() throws Exception {
        // An attachments path matches a built-in pattern; the apostrophe becomes \' and the
        // backslash \\.
        assertInAppBrowser("https://secure.provider.example/ck_attachments/it's\\1.pdf",
                "https://secure.provider.example/ck_attachments/it\\'s\\\\1.pdf");
        // The script must encode each % as %25, so decoding gives back %27 and %20 as written;
        // they are never treated as quotes.
        assertInAppBrowser("https://secure.provider.example/ck_attachments/O%27Brien%20CV.pdf");
        // While no default hosts are set, a link matching no pattern stays in the WebView.
        assertStaysInWebView("https://other.example/page");

        set("setDefaultHostChr", "chr.example");
        // Once default hosts are set, a host outside them goes to the in-app browser.
        assertInAppBrowser("https://other.example/page");
        assertStaysInWebView("https://chr.example/page");
    }

    @Test
    public void setPatternsAndHostsJoinTheBuiltInOnes() throws Exception {
        set("setChrDefaultWhitelistPatterns", "/Shared_Docs/");
        // Pattern matching ignores case, so /Shared_Docs/ matches shared_docs.
        assertInAppBrowser("https://secure.provider.example/shared_docs/a.pdf");
        // Added patterns join the built-in ones rather than replacing them.
        assertInAppBrowser("https://secure.provider.example/ck_pictures/a.png");

        set("setDefaultHostChr");
        set("setChrDefaultWhitelistHosts", "listed.example");
        // An empty default host list still turns host checking on; whitelisted and built-in hosts
        // stay, and others leave.
        assertStaysInWebView("https://listed.example/page");
        assertStaysInWebView("https://secure.provider.example/page");
        assertInAppBrowser("https://other.example/page");
    }

    @Test
    public void resetDefaultHostChrLeavesOnlyTheBuiltInHosts() throws Exception {
        set("setDefaultHostChr", "chr.example");
        set("resetDefaultHostChr");
        // The reset drops the set host, but the host check stays on with the built-in hosts.
        assertInAppBrowser("https://chr.example/page");
        assertStaysInWebView("https://mentor.provider.example/page");
    }

    @Test
    public void otherProtocolsStayAndUnparsableUrlsAreLeftAlone() throws Exception {
        set("setDefaultHostChr");
        // Only http-like links are routed, so a file URL stays.
        assertStaysInWebView("file:///sdcard/page.html");

        // Neither a load nor the spinner follows, whatever the returned answer.
        navigate("market://details?id=x");
        assertEquals(NOTHING, shadowOf(app.webView).getLastLoadedUrl());
        assertFalse(spinnerShowing());
    }
}
