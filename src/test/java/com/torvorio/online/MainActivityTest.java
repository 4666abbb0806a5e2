/*
 * Robolectric tests of MainActivity at xxhdpi with the DeviceWebView shadows. They cover the
 * bridge and ElvenSeal's replacement plugins, the edge-to-edge immersive window, Back asking the
 * page first and then an exit dialog, the screen kept on while resumed, insets sent to the page in
 * CSS pixels, and the sealing of the file and content routes and of the native interfaces. Each
 * test starts from a new activity with the static updater cleared.
 */
package com.torvorio.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.CapacitorWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceWebView.class, DeviceWebView.Page.class}, qualifiers = "xxhdpi")
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void start() {
        // Without clearing the static updater, a previous test's updater would decide which build
        // this activity starts on.
        ElvenShell.updater = null;
        DeviceWebView.install();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
    }

    @Test
    public void startsTheBridgeEdgeToEdgeAndImmersive() {
        Bridge bridge = activity.getBridge();
        assertTrue(webView instanceof CapacitorWebView);
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        assertTrue(bridge.getPlugin("ElvenShell").getInstance() instanceof ElvenShell);
        // Capacitor's own Http, Cookies and WebView plugins are replaced by ElvenSeal classes
        // registered under the same names.
        assertTrue(bridge.getPlugin("CapacitorHttp").getInstance() instanceof ElvenSeal.Http);
        assertTrue(bridge.getPlugin("CapacitorCookies").getInstance() instanceof ElvenSeal.Cookies);
        assertTrue(bridge.getPlugin("WebView").getInstance() instanceof ElvenSeal.ServerPath);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        WindowInsetsController bars = activity.getWindow().getInsetsController();
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());
        // Neither the status bars nor the navigation bars are among the requested visible types,
        // so both are hidden.
        assertEquals(0, bars.getRequestedVisibleTypes() & (WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars()));
    }

    /** Presses Back and returns the reply callback of the script it sent. */
    private void back(String reply) {
        // Back goes through the dispatcher, and the activity must answer it by sending BACK_JS to
        // the page; a non-null reply is then fed to the script's callback, while null leaves the
        // page silent.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(MainActivity.BACK_JS, shadowOf(webView).getLastEvaluatedJavascript());
        if (reply != null) shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(reply);
    }

    @Test
    public void backGoesToThePageFirstThenAsksOnce() {
        // A reply of true means the page handled Back itself, so no dialog opens.
        back("true");
        assertNull(ShadowDialog.getLatestDialog());

        back("false");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.exit_question),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(activity.getString(R.string.exit_yes), dialog.getButton(Dialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(activity.getString(R.string.exit_no), dialog.getButton(Dialog.BUTTON_NEGATIVE).getText().toString());

        // A second Back while the dialog shows opens no second one.
        back("null");
        assertSame(dialog, ShadowDialog.getLatestDialog());

        dialog.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs the dismissal that the click posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        back("null");
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        // After the dismissal, Back opens a new dialog; its positive button finishes the activity.
        assertTrue(again != dialog && again.isShowing());
        again.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWithoutAReplyAsksAfterTheWait() {
        back(null);
        back(null);
        // With no reply, the second press falls inside the wait and is ignored.
        assertNull("a press inside the wait is ignored", ShadowDialog.getLatestDialog());
        // Advances the clock 100 ms beyond BACK_WAIT_MS; after that, a Back press shows the
        // dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.BACK_WAIT_MS + 100));
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void keepsTheScreenOnWhileResumed() {
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        controller.pause();
        // The keep-screen-on flag is set while resumed and cleared on pause.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void sendsInsetsInCssPixelsAndPadsForTheKeyboard() {
        View decor = activity.getWindow().getDecorView();
        // Insets are in device pixels; xxhdpi has a density of 3, so the cutout (30, 96, 0, 12) is
        // sent as (10, 32, 0, 4) CSS pixels and the 900-pixel keyboard as 300, while the decor
        // view is padded by the full 900 device pixels.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(30, 96, 0, 12))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 900))
                .setVisible(WindowInsetsCompat.Type.ime(), true)
                .build();
        ViewCompat.dispatchApplyWindowInsets(decor, insets);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(900, decor.getPaddingBottom());
        assertEquals(MainActivity.insetsScript(10, 32, 0, 4, 300), shadowOf(webView).getLastEvaluatedJavascript());
    }

    private static WebResourceRequest get(String url) {
        // A minimal GET request with no headers, enough for the request interceptors under test.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void sealsTheFileRoutesAndTheNativeInterfaces() throws Exception {
        assertTrue(shadowOf(webView).getWebViewClient() instanceof ElvenSeal.Pages);
        WebResourceResponse closed = shadowOf(webView).getWebViewClient()
                .shouldInterceptRequest(webView, get("https://localhost/_capacitor_file_/data/user/0/x"));
        // A request on the file route gets a 404 with an empty body.
        assertEquals(404, closed.getStatusCode());
        assertEquals(-1, closed.getData().read());
        WebResourceResponse open = shadowOf(webView).getWebViewClient()
                .shouldInterceptRequest(webView, get("https://localhost/index.html"));
        // An ordinary page request passes through with 200.
        assertEquals(200, open.getStatusCode());

        assertNotNull("service worker client", DeviceWebView.CONTROLLER.client);
        // Requests through the service worker client are sealed the same way as the WebView's own
        // requests.
        assertEquals(404, DeviceWebView.CONTROLLER.client
                .shouldInterceptRequest(get("https://localhost/_capacitor_content_/x")).getStatusCode());
        assertEquals(200, DeviceWebView.CONTROLLER.client
                .shouldInterceptRequest(get("https://localhost/index.html")).getStatusCode());

        // The cookie and HTTP native interfaces are never added to the WebView.
        assertNull(shadowOf(webView).getJavascriptInterface("CapacitorCookiesAndroidInterface"));
        assertNull(shadowOf(webView).getJavascriptInterface("CapacitorHttpAndroidInterface"));
    }
}
