package com.torvorio.online;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the device's WebView provider, which Robolectric lacks: an installed WebView
 * package for Capacitor's version check, a ServiceWorkerController that keeps the client it is
 * given, and a WebView whose pages load in full. Used as Robolectric shadows:
 * {@code @Config(shadows = {DeviceWebView.class, DeviceWebView.Page.class})}.
 */
@Implements(ServiceWorkerController.class)
public class DeviceWebView {

    static final class Controller extends ServiceWorkerController {
        volatile ServiceWorkerClient client;

        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            // The real ServiceWorkerController returns a settings object, but this stub always
            // returns null.
            return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
            this.client = client;
        }
    }

    /** Robolectric's WebView with the progress of a page that has loaded. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        @Implementation
        protected int getProgress() {
            // This is always 100, whatever the page has loaded. A real WebView reports progress
            // from 0 to 100 as the page loads.
            return 100;
        }
    }

    static final Controller CONTROLLER = new Controller();

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return CONTROLLER;
    }

    /** Installs the WebView package; Robolectric forgets it after each test. */
    static void install() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = "137.0.7151.115";
        ShadowWebView.setCurrentWebViewPackage(info);
    }
}
