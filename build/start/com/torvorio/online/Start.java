/*
 * Runs the app once on the JVM against a local site and prints where it ended up. It serves
 * stubs/site on the port that the ElvenShell updateUrl setting names, starts MainActivity on
 * Wi-Fi, and then calls state, check and apply and signals a page load in the order the page
 * would. Each step depends on the state that the step before it left.
 */
package com.torvorio.online;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import com.getcapacitor.Bridge;
import com.getcapacitor.CapConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.URL;

/**
 * Starts the app here: the stand-in update site with its sample site (stubs/site) on the port of
 * the settings in src/test/assets, and MainActivity under Robolectric on Wi-Fi. No page script
 * runs under Robolectric, so this takes the bundled page's steps on load for it: state, check
 * when there is no game, apply when a build is ready, and the page load of the applied build.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceWebView.class, DeviceWebView.Page.class})
public class Start {

    @Test
    public void start() throws Exception {
        // Only the port of the configured updateUrl is used, so the server listens where an
        // updater built from the same settings will ask.
        URL url = new URL(CapConfig.loadDefault(RuntimeEnvironment.getApplication())
                .getPluginConfiguration("ElvenShell").getString("updateUrl"));
        try (SiteServer site = new SiteServer(new File("stubs/site"), url.getPort())) {
            DeviceWebView.install();
            Site.network(ConnectivityManager.TYPE_WIFI);
            Bridge bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
            // check runs only when state reports no game, so a run whose app folder already holds
            // a game goes straight to the phase test.
            if (!Site.call(bridge, "state").getBool("hasGame")) Site.call(bridge, "check");
            // apply runs only on phase ready; an outcome such as offline or uptodate leaves the
            // bridge on the path that prepareStart chose.
            if ("ready".equals(Site.call(bridge, "state").getString("phase"))) Site.call(bridge, "apply");
            Site.pageLoaded(bridge);

            System.out.println("WebView loaded:   " + shadowOf(bridge.getWebView()).getLastLoadedUrl());
            System.out.println("server base path: " + bridge.getServerBasePath());
            System.out.println("updater state:    " + MiniJson.write(ElvenShell.updater.state()));
        }
    }
}
