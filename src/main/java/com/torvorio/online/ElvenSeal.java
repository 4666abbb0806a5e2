package com.torvorio.online;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayInputStream;
import java.util.Collections;

/**
 * Answers requests for closed paths (as decided by SealRules) with an empty
 * 404, both for pages and for service workers, and removes Capacitor's
 * cookie and HTTP JavaScript interfaces from the WebView.
 */
public final class ElvenSeal {

    private ElvenSeal() {}

    static boolean closedRequest(WebResourceRequest request) {
        // A null request or URL is never closed and falls through to normal handling, so only a
        // path that SealRules closes gets the 404.
        return request != null
                && request.getUrl() != null
                && SealRules.closed(request.getUrl().getPath());
    }

    static WebResourceResponse closedAnswer() {
        // A new stream is built on every call because a response body can be read only once and
        // cannot be shared between requests.
        return new WebResourceResponse(
                "text/plain", "utf-8", 404, "Not Found",
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    /** Page client that refuses closed paths before the bridge serves them. */
    static final class Pages extends BridgeWebViewClient {

        Pages(Bridge bridge) {
            super(bridge);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // This check runs before super, so a closed path never reaches the bridge's own
            // serving.
            if (closedRequest(request)) {
                return closedAnswer();
            }
            return super.shouldInterceptRequest(view, request);
        }
    }

    /** Registered under the name of Capacitor's WebView plugin, to install the page client. */
    @CapacitorPlugin(name = "WebView")
    public static class ServerPath extends Plugin {

        @Override
        public void load() {
            Bridge bridge = getBridge();
            // Pages extends the bridge client, so open paths keep exactly the bridge's handling.
            bridge.setWebViewClient(new Pages(bridge));
            /*
             * Service worker requests go through their own client: closed
             * paths get the same empty 404, the rest goes to the local server.
             */
            if (bridge.getConfig().isResolveServiceWorkerRequests()) {
                // The client is only set when the config resolves service worker requests;
                // otherwise nothing is installed here. Posted, because the bridge installs its own
                // client after loading the plugins; this one must come after it.
                bridge.getWebView().post(() -> ServiceWorkerController.getInstance().setServiceWorkerClient(new ServiceWorkerClient() {
                    @Override
                    public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
                        if (closedRequest(request)) {
                            return closedAnswer();
                        }
                        return bridge.getLocalServer().shouldInterceptRequest(request);
                    }
                }));
            }
        }
    }

    /** Removes the native cookie interface from the WebView. */
    @CapacitorPlugin(name = "CapacitorCookies")
    public static class Cookies extends Plugin {
        @Override
        public void load() {
            // The name must match the registered interface exactly, or nothing is removed.
            getBridge().getWebView().removeJavascriptInterface("CapacitorCookiesAndroidInterface");
        }
    }

    /** Removes the native HTTP interface from the WebView. */
    @CapacitorPlugin(name = "CapacitorHttp")
    public static class Http extends Plugin {
        @Override
        public void load() {
            getBridge().getWebView().removeJavascriptInterface("CapacitorHttpAndroidInterface");
        }
    }
}
