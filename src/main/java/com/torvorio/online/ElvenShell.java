/*
 * Capacitor plugin around one process-wide ElvenUpdater. prepareStart builds the updater on first
 * use from config(), picks the build to start and writes its www folder into the WebView
 * preferences that the bridge starts from. load records the newest plugin, so the updater's state
 * events go to the current page, and handleOnStart adds the page-load listener that marks the
 * running build as loaded. The page calls state, check, apply, commit and rollback, and apply and
 * rollback also repoint the bridge. DiskFs supplies the updater's file operations on the real
 * disk.
 */
package com.torvorio.online;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.webkit.WebView;

import androidx.core.content.pm.PackageInfoCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.CapConfig;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginConfig;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.WebViewListener;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Map;

/**
 * Joins ElvenUpdater to the app: makes it from the app's files, assets, network and settings,
 * points the bridge at its active build, and offers the page its state and its steps.
 */
@CapacitorPlugin(name = "ElvenShell")
public class ElvenShell extends Plugin {

    /** The process's one updater, made by the first prepareStart. */
    static ElvenUpdater updater;
    /** The plugin of the newest bridge; the updater's states go to its page. */
    private static volatile ElvenShell shown;

    /** Picks the build to start and stores its www folder as Capacitor's server base path. */
    static void prepareStart(BridgeActivity activity) {
        // The updater is made once per process and kept across activities, so every later start
        // reuses it and its single state listener; the tests set the field to null to get a new
        // one.
        if (updater == null) {
            updater = new ElvenUpdater(config(activity));
            updater.onState(st -> {
                ElvenShell p = shown;
                // shown is read once into a local, so a state event goes to the newest plugin at
                // the time it fires; with no plugin loaded yet, the event is dropped.
                if (p != null) p.notifyListeners("state", js(st));
            });
        }
        // startPick runs on every call, not only the first, so each activity start picks again;
        // ElvenUpdaterTest shows a third start on trial picking no build.
        String www = updater.startPick();
        // An empty path makes the bridge serve the bundled page.
        activity.getSharedPreferences(com.getcapacitor.plugin.WebView.WEBVIEW_PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(com.getcapacitor.plugin.WebView.CAP_SERVER_PATH, www == null ? "" : www)
                .apply();
    }

    /** The updater's settings as the app gives them. */
    static ElvenUpdater.Config config(Context context) {
        ElvenUpdater.Config c = new ElvenUpdater.Config();
        c.root = new File(context.getFilesDir(), "elven");
        c.fs = new DiskFs();
        // Assets are opened by path relative to the app's assets folder, on demand.
        c.opener = rel -> context.getAssets().open(rel);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A method reference, so whether the network is metered is asked at each use, not fixed
        // when the config is built.
        c.net = cm::isActiveNetworkMetered;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // When the lookup fails, appCode and appVersion keep the Config defaults.
            c.appCode = PackageInfoCompat.getLongVersionCode(pi);
            c.appVersion = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always there.
        }
        // String concatenation writes a null appVersion as the text "null".
        c.userAgent = "TorvorioOnline/" + c.appVersion + " (Android " + Build.VERSION.RELEASE + ")";
        try (InputStream in = context.getAssets().open("shell.json")) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            // Reads until read returns -1; a read of 0 bytes appends nothing and loops again.
            for (int n; (n = in.read(b)) >= 0; ) bos.write(b, 0, n);
            c.shellJson = new String(bos.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Left empty, the updater refuses updates for want of the app's files.
        }
        PluginConfig pc = CapConfig.loadDefault(context).getPluginConfiguration("ElvenShell");
        // Each default is the field's current value, so a missing key keeps ElvenUpdater.Config's
        // own default.
        c.updateUrl = pc.getString("updateUrl", c.updateUrl);
        c.allowLoopbackHttp = pc.getBoolean("allowLoopbackHttp", c.allowLoopbackHttp);
        return c;
    }

    /** Tells the updater, on each page load, which build is running. */
    private WebViewListener pages;

    @Override
    public void load() {
        // The last plugin loaded wins. The field is volatile because state events are read on the
        // elven-check thread while this write happens on the plugin's side.
        shown = this;
    }

    @Override
    protected void handleOnStart() {
        // Added here, since the bridge drops the listeners that plugins add while it is built.
        if (pages != null) return;
        pages = new WebViewListener() {
            @Override
            public void onPageLoaded(WebView view) {
                // idOfWww maps the bridge's current server path back to a build id, so the updater
                // learns which build the page actually loaded; after apply and a load,
                // ElvenShellTest sees phase idle and build b1.
                updater.markLoaded(updater.idOfWww(bridge.getServerBasePath()));
            }
        };
        bridge.addWebViewListener(pages);
    }

    @PluginMethod
    public void state(PluginCall call) {
        call.resolve(js(updater.state()));
    }

    @PluginMethod
    public void check(PluginCall call) {
        // Both flags default to false: with no options, a check respects a metered network and any
        // rules that force would bypass.
        boolean allowMetered = call.getBoolean("allowMetered", false);
        boolean force = call.getBoolean("force", false);
        // Off the plugin thread, since a check downloads.
        new Thread(() -> call.resolve(js(updater.check(allowMetered, force))), "elven-check").start();
    }

    @PluginMethod
    public void apply(PluginCall call) {
        // With no active build, the page gets an empty object and the bridge is left as it is.
        String www = updater.activeWww();
        JSObject ret = new JSObject();
        if (www != null) {
            // The phase becomes applying only for a build still pending; ElvenShellTest reads
            // applying right after apply and idle after the page load.
            if (updater.isPending()) updater.setPhase("applying");
            bridge.setServerBasePath(www);
            ret.put("www", www);
        }
        call.resolve(ret);
    }

    @PluginMethod
    public void commit(PluginCall call) {
        JSObject ret = new JSObject();
        // The result tells whether a build was committed; after a commit, the next start keeps the
        // build and onTrial is false.
        ret.put("committed", updater.commit());
        call.resolve(ret);
    }

    @PluginMethod
    public void rollback(PluginCall call) {
        // rollback returns null when there is nothing to roll back, or a pair: the failed build's
        // id and the www folder to return to.
        String[] r = updater.rollback(call.getString("why"));
        JSObject ret = new JSObject();
        if (r != null) {
            ret.put("failed", r[0]);
            ret.put("www", r[1]);
            // A null folder means no earlier build exists, so the bridge goes back to the bundled
            // assets under public, as ElvenShellTest expects.
            if (r[1] != null) bridge.setServerBasePath(r[1]);
            else bridge.setServerAssetPath("public");
        }
        call.resolve(ret);
    }

    private static JSObject js(Map<String, Object> m) {
        JSObject o = new JSObject();
        // Copies only the top-level entries; nested maps and lists are put in as they are.
        for (Map.Entry<String, Object> e : m.entrySet()) o.put(e.getKey(), e.getValue());
        return o;
    }

    /** The updater's file operations on this device's file system. */
    static class DiskFs implements ElvenUpdater.Fs {
        @Override
        public OutputStream out(File f, boolean append) throws IOException {
            return new FileOutputStream(f, append);
        }

        @Override
        public void sync(File f) throws IOException {
            try (FileChannel ch = FileChannel.open(f.toPath(), StandardOpenOption.WRITE)) {
                // force(true) flushes both the file's content and its metadata to the storage
                // device before returning.
                ch.force(true);
            }
        }

        @Override
        public void replace(File src, File dst) throws IOException {
            // ATOMIC_MOVE makes the swap all or nothing; Files.move throws instead of copying when
            // the file system cannot move atomically.
            Files.move(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }

        @Override
        public void link(File target, File linkHere) throws IOException {
            // Files.createLink takes the new link first and the existing file second, the reverse
            // of this method's parameters.
            Files.createLink(linkHere.toPath(), target.toPath());
        }

        @Override
        public void symlink(String target, File linkHere) throws IOException {
            Files.createSymbolicLink(linkHere.toPath(), Paths.get(target));
        }

        @Override
        public long usable(File where) {
            try {
                return Files.getFileStore(where.toPath()).getUsableSpace();
            } catch (IOException e) {
                // -1 stands for an amount of space that could not be read.
                return -1;
            }
        }
    }
}
