/*
 * Robolectric tests that run MainActivity against a local SiteServer holding build b1 and call
 * ElvenShell's methods through the bridge. A first start serves the bundled page. Check, apply and
 * a page load leave phase idle on b1. A commit carries the build to the next start, and a rollback
 * returns the bridge to public and remembers b1 as bad. setUp clears the static updater, so each
 * test builds its updater anew from the app's config.
 */
package com.torvorio.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;

import com.getcapacitor.Bridge;
import com.getcapacitor.CapConfig;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The updater's jobs as the app runs them: MainActivity, ElvenShell's methods, the stand-in site. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceWebView.class, DeviceWebView.Page.class})
public class ElvenShellTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private SiteServer site;

    @Before
    public void setUp() throws Exception {
        // The updater is static, so without this reset one test's builds and state would carry
        // into the next.
        ElvenShell.updater = null;
        DeviceWebView.install();
        Site.network(ConnectivityManager.TYPE_WIFI);
        File dir = tmp.newFolder("site");
        // Publishes build b1 in the temporary site folder before the server starts.
        Site.write(dir, "b1", Site.INDEX, "");
        // The port of the settings that the test assets give the app.
        String url = CapConfig.loadDefault(RuntimeEnvironment.getApplication())
                .getPluginConfiguration("ElvenShell").getString("updateUrl");
        // The port must match the app's config, because MainActivity builds its updater from that
        // config, not from a test value.
        site = new SiteServer(dir, new URL(url).getPort());
    }

    @After
    public void tearDown() {
        // Closing frees the fixed port for the next test's server.
        site.close();
    }

    private static Bridge start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
    }

    /** The phases of the state events that reach the page. */
    private static List<String> listen(Bridge bridge) throws Exception {
        // Events come from the elven-check thread while the test thread reads the list, so the
        // list must be safe for concurrent use.
        List<String> phases = new CopyOnWriteArrayList<>();
        JSObject options = new JSObject().put("eventName", "state");
        // The listener is added by invoking the plugin's addListener with a call whose resolve is
        // overridden; each state event the plugin sends is delivered to this resolve.
        bridge.getPlugin("ElvenShell").invoke("addListener", new PluginCall(null, "ElvenShell", "2", "addListener", options) {
            @Override
            public void resolve(JSObject data) {
                phases.add(data.getString("phase"));
            }
        });
        return phases;
    }

    /** Checks, applies and loads the new build; returns its www folder. */
    private static String install(Bridge bridge) throws Exception {
        assertEquals("ready", Site.call(bridge, "check").getString("kind"));
        String www = Site.call(bridge, "apply").getString("www");
        // apply must already have moved the bridge to the folder it returned.
        assertEquals(www, bridge.getServerBasePath());
        Site.pageLoaded(bridge);
        return www;
    }

    @Test
    public void firstStartGetsTheGameFromTheSite() throws Exception {
        Bridge bridge = start();
        // With no game yet, the bridge starts on the bundled public assets.
        assertEquals("public", bridge.getServerBasePath());
        List<String> phases = listen(bridge);

        assertEquals("ready", Site.call(bridge, "check").getString("kind"));
        assertTrue(phases.toString(), phases.contains("downloading") && phases.contains("ready"));
        String www = Site.call(bridge, "apply").getString("www");
        // Builds are unpacked under buildsDir in a folder named by build id, with the page in its
        // www subfolder.
        assertEquals(new File(ElvenShell.updater.buildsDir(), "b1/www").getPath(), www);
        assertEquals(www, bridge.getServerBasePath());
        // The phase stays applying until the page of the new build loads.
        assertEquals("applying", Site.call(bridge, "state").getString("phase"));
        String index = Site.read(new File(www, "index.html"));
        // The build's index.html must keep its charset and security meta tags, and must load
        // three.js from the build's own vendor folder, which must exist.
        assertTrue(index.contains("<meta charset=\"utf-8\">\n<meta http-equiv=\"Content-Security-Policy\""));
        assertTrue(index.contains("src=\"./vendor/three/build/three.module.js\""));
        assertTrue(new File(www, "vendor/three/build/three.module.js").isFile());
        assertTrue(new File(www, "game.js").isFile());

        Site.pageLoaded(bridge);
        JSObject state = Site.call(bridge, "state");
        assertEquals("idle", state.getString("phase"));
        assertEquals("b1", state.getString("build"));
        // The last event the page saw is idle, so it was told that the load finished.
        assertEquals("idle", phases.get(phases.size() - 1));
    }

    @Test
    public void commitKeepsTheBuildForLaterStarts() throws Exception {
        Bridge bridge = start();
        String www = install(bridge);
        assertTrue(Site.call(bridge, "commit").getBoolean("committed"));
        // Committing takes the build off trial.
        assertFalse(ElvenShell.updater.onTrial());
        // A new activity runs prepareStart again on the same updater and starts on the committed
        // build.
        assertEquals(www, start().getServerBasePath());
    }

    @Test
    public void rollbackGoesBackAndRemembersTheBuild() throws Exception {
        Bridge bridge = start();
        install(bridge);
        JSObject back = Site.call(bridge, "rollback", new JSObject().put("why", "the game crashed"));
        assertEquals("b1", back.getString("failed"));
        // There is no earlier build to return to, so www is null and the bridge falls back to
        // public.
        assertNull(back.getString("www"));
        assertEquals("public", bridge.getServerBasePath());
        // The rolled-back build is remembered: checking the same site again reports known-bad
        // instead of downloading it.
        assertEquals("known-bad", Site.call(bridge, "check").getString("kind"));
    }
}
