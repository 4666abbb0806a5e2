/*
 * Robolectric tests of ElvenUpdater by itself, made with ElvenShell.config but pointed over
 * loopback HTTP at a SiteServer on a port the system picks. Each updater() call runs startPick as
 * a new app start would, so trial starts, commits and the failed list persist between calls. The
 * tests cover every outcome of check (ready, uptodate, trial-pending, metered, installer, refused,
 * known-bad, offline, nospace, busy), plus resuming a partial download and recovering from a
 * damaged build.
 */
package com.torvorio.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The updater as ElvenShell makes it, against the stand-in site on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ElvenUpdaterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File dir;
    private SiteServer site;
    /** The free space the file system reports; negative: the real one. */
    private long free = -1;

    @Before
    public void setUp() throws Exception {
        Site.network(ConnectivityManager.TYPE_WIFI);
        dir = tmp.newFolder("site");
        Site.write(dir, "b1", Site.INDEX, "");
        // Port 0 lets the system choose a free port, which site.port() reads back.
        site = new SiteServer(dir, 0);
    }

    @After
    public void tearDown() {
        site.close();
    }

    /** A new updater on the app's folder, as a new start of the app makes it. */
    private ElvenUpdater updater() {
        ElvenUpdater.Config c = ElvenShell.config(RuntimeEnvironment.getApplication());
        // The configured URL's port is not this server's, so the URL and the permission for plain
        // loopback HTTP are set here.
        c.updateUrl = "http://127.0.0.1:" + site.port() + "/update/manifest.json";
        c.allowLoopbackHttp = true;
        // The subclass replaces only the reported free space; every other file operation stays
        // real.
        if (free >= 0) c.fs = new ElvenShell.DiskFs() {
            @Override
            public long usable(File where) {
                return free;
            }
        };
        ElvenUpdater u = new ElvenUpdater(c);
        u.startPick();
        return u;
    }

    private static String kind(Map<String, Object> result) {
        return String.valueOf(result.get("kind"));
    }

    @Test
    public void aThirdStartOnTrialRollsBack() {
        assertEquals("ready", kind(updater().check(false, false)));
        // Each updater() is another start with b1 still on trial, since nothing committed it; two
        // such starts still get b1's folder.
        assertNotNull(updater().activeWww());
        assertNotNull(updater().activeWww());
        ElvenUpdater third = updater();
        // On the third start on trial, b1 is dropped and recorded under failed in the pointer.
        assertNull(third.activeWww());
        assertTrue(((Map<?, ?>) third.pointer().get("failed")).containsKey("b1"));
    }

    @Test
    public void checksThatFindNothingNew() throws Exception {
        ElvenUpdater u = updater();
        assertEquals("ready", kind(u.check(false, false)));
        // Checking again with the same build on the site finds nothing new.
        assertEquals("uptodate", kind(u.check(false, false)));
        Site.write(dir, "b2", Site.INDEX, "");
        // b2 appears while b1 is still on trial, so it waits; after the commit, the same check
        // downloads b2.
        assertEquals("trial-pending", kind(u.check(false, false)));
        u.commit();
        assertEquals("ready", kind(u.check(false, false)));
    }

    @Test
    public void aMeteredNetworkWaitsForConsent() {
        Site.network(ConnectivityManager.TYPE_MOBILE);
        ElvenUpdater u = updater();
        // The mobile network counts as metered, so a check without consent stops, and the same
        // check with allowMetered true proceeds.
        assertEquals("metered", kind(u.check(false, false)));
        assertEquals("ready", kind(u.check(true, false)));
    }

    @Test
    public void aSiteForANewerAppAsksForTheInstaller() throws Exception {
        // The site asks for an app version code of at least 99, above this app's, so the check
        // asks for the installer and the state flags it.
        Site.write(dir, "b1", Site.INDEX, ",\"android\":{\"minCode\":99}");
        ElvenUpdater u = updater();
        assertEquals("installer", kind(u.check(false, false)));
        assertEquals(true, u.state().get("installer"));
    }

    @Test
    public void refusesWhatTheRulesReject() throws Exception {
        ElvenUpdater u = updater();
        // A build id that climbs out of its folder is refused.
        Site.write(dir, "../b1", Site.INDEX, "");
        assertEquals("refused", kind(u.check(false, false)));

        Site.write(dir, "b1", Site.INDEX.replace("ELVEN_ANDROID", "ELVEN_WEB"), "");
        Map<String, Object> old = u.check(false, false);
        assertEquals("refused", kind(old));
        // This refusal is flagged gameOld, and the next check refuses again instead of reporting
        // known-bad.
        assertEquals(true, old.get("gameOld"));
        assertEquals("a game that predates the app is tried again", "refused", kind(u.check(false, false)));

        Site.write(dir, "b2", Site.INDEX.replace("three@0.170.0", "three@0.150.0"), "");
        Map<String, Object> cdn = u.check(false, false);
        assertEquals("refused", kind(cdn));
        // A refusal without gameOld is remembered: the next check of the same build is known-bad,
        // and no build becomes active.
        assertEquals(false, cdn.get("gameOld"));
        assertEquals("known-bad", kind(u.check(false, false)));
        assertNull(u.activeWww());

        // More refusals than the pointer keeps: a new start still knows the newest.
        for (int i = 3; i <= new ElvenUpdater.Config().failedKeep + 2; i++) {
            Site.write(dir, "b" + i, Site.INDEX.replace("three@0.170.0", "three@0.150.0"), "");
            assertEquals("refused", kind(u.check(false, false)));
        }
        // b3 through b(failedKeep + 2) add failedKeep refusals after b2's; a new updater on the
        // same folder must still know the newest one as bad.
        assertEquals("known-bad", kind(updater().check(false, false)));
    }

    @Test
    public void aSiteThatIsDownIsOffline() {
        ElvenUpdater u = updater();
        site.close();
        // Closing the server before the check makes the site unreachable.
        assertEquals("offline", kind(u.check(false, false)));
    }

    @Test
    public void tooLittleRoomIsNoSpace() {
        free = 1000;
        // Reporting 1000 usable bytes is too little for the build, so the check stops before
        // downloading.
        assertEquals("nospace", kind(updater().check(false, false)));
    }

    @Test
    public void aSecondCheckMeanwhileIsBusy() {
        ElvenUpdater u = updater();
        List<String> second = new ArrayList<>();
        u.onState(st -> {
            // From inside the first check's checking event, the listener starts a second check;
            // the isEmpty test lets it run only once, and it must answer busy while the first
            // check completes as ready.
            if ("checking".equals(st.get("phase")) && second.isEmpty()) second.add(kind(u.check(false, false)));
        });
        assertEquals("ready", kind(u.check(false, false)));
        assertEquals("[busy]", second.toString());
    }

    @Test
    public void resumesAPartlyDownloadedFile() throws Exception {
        ElvenUpdater u = updater();
        File game = new File(dir, "game.js");
        // Keeps the first half of game.js, for example 500 of 1000 bytes, as the partial file in
        // the store.
        byte[] half = Arrays.copyOf(Files.readAllBytes(game.toPath()), (int) game.length() / 2);
        u.storeDir().mkdirs();
        // The partial file is named by the SHA-256 of the complete file plus .part.
        Files.write(new File(u.storeDir(), ElvenUpdater.sha256(game) + ".part").toPath(), half);
        assertEquals("ready", kind(u.check(false, false)));
        // The download resumed with a single Range request starting at the kept length, for
        // example bytes=500-, and the assembled file matches the site's.
        assertEquals("[bytes=" + half.length + "-]", site.ranges.toString());
        assertEquals(Site.read(game), Site.read(new File(u.activeWww(), "game.js")));
    }

    @Test
    public void aDamagedBuildFallsBackAndAppFilesComeBack() throws Exception {
        ElvenUpdater u = updater();
        assertEquals("ready", kind(u.check(false, false)));
        u.commit();
        Site.write(dir, "b2", Site.INDEX, "");
        assertEquals("ready", kind(u.check(false, false)));
        // b1 is committed and b2 is applied; deleting a file from b2's folder damages it.
        Files.delete(new File(u.activeWww(), "game.js").toPath());

        // b1 as an app with other app files left it: not in the store, not recorded in build.json.
        File three = new File(u.storeDir(), "ce1fa418de16a19495a9f72495580e3015d7745c296d3ce0485897f902ddedfb");
        Files.delete(three.toPath());
        File meta = new File(u.buildsDir(), "b1/" + ElvenUpdater.BUILD_FILE);
        Map<String, Object> m = MiniJson.obj(MiniJson.parse(Site.read(meta)));
        m.remove("extras");
        Site.put(meta, MiniJson.write(m));

        ElvenUpdater restarted = updater();
        // The restart falls back to the committed b1, marks b2 as failed, puts the store file back
        // and records extras in b1's build.json again.
        assertEquals("b1", restarted.activeId());
        assertTrue(((Map<?, ?>) restarted.pointer().get("failed")).containsKey("b2"));
        assertTrue(three.isFile());
        assertTrue(Site.read(meta).contains("\"extras\""));
    }
}
