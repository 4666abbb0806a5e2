/*
 * Sets up the shared fixtures for the tests. write lays out a site folder whose
 * update/manifest.json lists index.html and game.js with their SHA-256 digests and sizes. network
 * gives Robolectric's device an active connection. call runs an ElvenShell method through the
 * bridge and blocks until the plugin resolves. pageLoaded stands in for the load event a real
 * WebView would send.
 */
package com.torvorio.online;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** What the tests and the start share: a site for SiteServer, the device's network, ElvenShell's calls, page loads. */
final class Site {

    /** An index the app accepts: charset tag, loading guard with the Android branch, three.js on the CDN. */
    static final String INDEX = "<!DOCTYPE html>\n<meta charset=\"utf-8\">\n"
            + "<script>/* guarda de carregamento */ var host = 'ELVEN_ANDROID';</script>\n"
            + "<script type=\"module\" src=\"https://cdn.jsdelivr.net/npm/three@0.170.0/build/three.module.js\"></script>\n";

    private Site() {}

    /** {@code more} is put into the manifest as it is, e.g. {@code ,"android":{"minCode":9}}. */
    static void write(File dir, String build, String index, String more) throws IOException {
        put(new File(dir, "index.html"), index);
        // The line depends on the build, so game.js gets a new digest each build; for build "b1"
        // the 26-character line repeated 200 times gives a 5200-byte file.
        put(new File(dir, "game.js"), ("export const build = '" + build + "';\n").repeat(200));
        // The manifest is written last because entry hashes and measures the files already on
        // disk. Writing it first would record missing or stale files. more goes in just before
        // "files", so it must begin with a comma.
        put(new File(dir, "update/manifest.json"), "{\"v\":1,\"build\":\"" + build + "\",\"shell\":{\"min\":\"1.0.0\"}" + more
                + ",\"files\":{" + entry(dir, "index.html") + "," + entry(dir, "game.js") + "}}");
    }

    private static String entry(File dir, String path) throws IOException {
        File f = new File(dir, path);
        // This yields, for example, "game.js":{"sha256":"<64 hex>","size":5200}, with the path
        // escaped by MiniJson.quote.
        return MiniJson.quote(path) + ":{\"sha256\":\"" + ElvenUpdater.sha256(f) + "\",\"size\":" + f.length() + "}";
    }

    /** Connects Robolectric's device to a network of the type given, e.g. ConnectivityManager.TYPE_WIFI. */
    static void network(int type) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Calls a method of ElvenShell as the page does and waits for its answer. */
    static JSObject call(Bridge bridge, String method, JSObject options) throws Exception {
        CompletableFuture<JSObject> answer = new CompletableFuture<>();
        // Only resolve is overridden, so only a resolved call completes the future. A call that
        // ends any other way leaves get to time out.
        bridge.getPlugin("ElvenShell").invoke(method, new PluginCall(null, "ElvenShell", "1", method, options) {
            @Override
            public void resolve(JSObject data) {
                answer.complete(data);
            }
        });
        // This waits at most 30 seconds, then throws TimeoutException instead of hanging the test.
        return answer.get(30, TimeUnit.SECONDS);
    }

    static JSObject call(Bridge bridge, String method) throws Exception {
        return call(bridge, method, new JSObject());
    }

    /** The device's WebView calls its client when the page has loaded; Robolectric's does not. */
    static void pageLoaded(Bridge bridge) {
        // Running the main looper's queued tasks first lets the bridge finish the work it has
        // posted before the page is reported as loaded.
        shadowOf(Looper.getMainLooper()).idle();
        bridge.getWebViewClient().onPageFinished(bridge.getWebView(), "https://localhost/");
    }

    static void put(File f, String text) throws IOException {
        // mkdirs creates folders such as update/ for the manifest. Its result is ignored, so a
        // folder that already exists is fine.
        f.getParentFile().mkdirs();
        // Files.write with no options replaces any existing file, so writing a new build over an
        // old one leaves no old bytes.
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
