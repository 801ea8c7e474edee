/*
 * Tests HybridNav's bridge actions on a freshly started app. Each action goes through
 * AppHost.call, which returns whether the action was accepted. Its message() waits for the JSON
 * object sent back, which may come from another thread. Some results are only checked by polling,
 * such as registrations with the download manager. Others are read from state the action changed,
 * such as WebView preferences or HybridNav's static lists.
 */
package com.garvino.cordova.hybridnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.os.Environment;

import com.garvino.mentorp.AppHost;

import java.io.File;
import java.nio.file.Files;

import org.apache.cordova.CordovaPreferences;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

/** The page's actions, called on the HybridNav that Cordova loaded, as the bridge calls them. */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest {
    /**
     * JUnit builds a new test instance for every test method, so each test gets its own activity,
     * with the static lists cleared by AppHost.
     */
    private final AppHost app = new AppHost();

    /**
     * message() waits up to 10 seconds for the answer and throws if none arrives.
     */
    private String downloadPath(String fileName) throws Exception {
        return app.call("getDownloadPath", fileName).message().getString("fileDownloadPath");
    }

    @Test
    public void getDownloadPathAnswersAFreeNameInDownloads() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // While Downloads holds no file of that name, the name comes back unchanged.
        assertEquals(downloads + "/report.v2.pdf", downloadPath("report.v2.pdf"));

        new File(downloads, "report.v2.pdf").createNewFile();
        new File(downloads, "report.v2-1.pdf").createNewFile();
        new File(downloads, "notes").createNewFile();
        // A counter goes before the last dot only and counts up from 1 until a name is free:
        // report.v2.pdf and report.v2-1.pdf are taken, so report.v2-2.pdf.
        assertEquals(downloads + "/report.v2-2.pdf", downloadPath("report.v2.pdf"));
        // With no dot, the counter goes at the end of the name.
        assertEquals(downloads + "/notes-1", downloadPath("notes"));

        // A missing file name argument throws from the call itself instead of being answered with
        // an error.
        assertThrows(JSONException.class, () -> app.call("getDownloadPath"));
    }

    @Test
    public void addFilesInDownloadAppRegistersTheFile() throws Exception {
        File file = new File(app.controller.get().getFilesDir(), "report.pdf");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        // The shadow records each completed-download registration instead of using a real download
        // manager.
        ShadowDownloadManager downloads = shadowOf((DownloadManager)
                app.controller.get().getSystemService(Context.DOWNLOAD_SERVICE));

        // The action answers at once and registers later, so the test polls before checking.
        assertTrue(app.call("addFilesInDownloadApp", file.getPath()).accepted);
        awaitCompletedDownloads(downloads, 1);
        // Title is the file name, the MIME type comes from the extension, and the size is the
        // file's 3 bytes.
        assertEquals(new ShadowDownloadManager.CompletedDownload("report.pdf", "Provider", true,
                "application/pdf", file.getPath(), 3, true), downloads.getCompletedDownload(0));

        File unknownType = new File(app.controller.get().getFilesDir(), "scan.heic");
        Files.write(unknownType.toPath(), new byte[] {1});
        // An extension with no known MIME type falls back to application/octet-stream.
        app.call("addFilesInDownloadApp", unknownType.getPath());
        awaitCompletedDownloads(downloads, 2);
        assertEquals(new ShadowDownloadManager.CompletedDownload("scan.heic", "Provider", true,
                "application/octet-stream", unknownType.getPath(), 1, true),
                downloads.getCompletedDownload(1));
    }

    /**
     * Checks every 10 ms for up to 10 seconds and returns quietly on timeout, so the next
     * getCompletedDownload call fails instead.
     */
    private static void awaitCompletedDownloads(ShadowDownloadManager downloads, int count) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (downloads.getCompletedDownloadsCount() < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
    }

    @Test
    public void isAppActiveFollowsTheActivityLifecycle() throws Exception {
        // After a pause the flag is off, after a resume it is on, and after destroy it stays off.
        app.controller.pause();
        assertFalse(app.call("isAppActive").message().getBoolean("isAppActive"));
        app.controller.resume();
        assertTrue(app.call("isAppActive").message().getBoolean("isAppActive"));
        app.controller.destroy();
        assertFalse(app.call("isAppActive").message().getBoolean("isAppActive"));
    }

    @Test
    public void userAgentAppendStringSwitchesToIabAndBack() throws Exception {
        CordovaPreferences preferences = app.webView.getCordovaWebView().getPreferences();
        // IAB mode appends IAB right after the usual suffix, and the reset writes the suffix back
        // without it.
        app.call("setIABUserAgentAppendString");
        assertEquals("MentorApp/4.1.0IAB", preferences.getString("AppendUserAgent", null));
        app.call("resetUserAgentAppendString");
        assertEquals("MentorApp/4.1.0", preferences.getString("AppendUserAgent", null));
    }

    @Test
    public void listSettersIgnoreAnArgumentThatIsNotAnArray() throws Exception {
        // Each setter still accepts a plain string but stores nothing, so the lists stay null as
        // AppHost left them.
        assertTrue(app.call("setDefaultHostChr", "chr.example").accepted);
        assertTrue(app.call("setChrDefaultWhitelistHosts", "listed.example").accepted);
        assertTrue(app.call("setChrDefaultWhitelistPatterns", "/docs/").accepted);
        assertNull(HybridNav.defaultChrHosts);
        assertNull(HybridNav.defaultWhitelistHosts);
        assertNull(HybridNav.defaultWhitelistPatterns);
    }

    @Test
    public void unknownActionAnswersFalse() throws Exception {
        // An action name HybridNav does not handle is refused by returning false.
        assertFalse(app.call("closeApp").accepted);
    }
}
