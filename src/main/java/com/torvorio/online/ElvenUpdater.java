/*
 * Keeps a locally served copy of a web build in step with a manifest on an update site. check
 * fetches and validates the manifest, and decide plans which sha256-named blobs are missing.
 * downloadAll fetches them into the store, assemble places them into a new build folder, and the
 * pointer file then names that build current and on trial. commit ends the trial, while rollback
 * and startPick can undo it, and prune deletes the builds and blobs the pointer no longer names.
 * The pointer and active build are guarded by lock and the published state by its own monitor; the
 * busy flag lets one check or vacuum run at a time. init or startPick loads the pointer and active
 * build from disk, and until then both are empty.
 */
package com.torvorio.online;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Updates the game's web files from the update site.
 *
 * disk :
 *   root/
 *      store/          blobs by sha256, downloads in progress as <sha256>.part
 *      builds/<id>/    an assembled build : build.json + www/...
 *      current.json    pointer : { current, previous, trial, trialStarts, held, failed }
 *
 * A new build starts on trial; {@link #commit()} keeps it, {@link #rollback(String)} goes back
 * to the previous one and marks it failed.
 */
public final class ElvenUpdater {

    // ====================================================== host interfaces

    /** File operations supplied by the host. */
    public interface Fs {
        /** opens a file for writing, appending if asked. */
        OutputStream out(File f, boolean append) throws IOException;
        /** flushes the file to the device. */
        void sync(File f) throws IOException;
        /** moves src over dst. */
        void replace(File src, File dst) throws IOException;
        /** makes a hard link. */
        void link(File target, File linkHere) throws IOException;
        /** makes a symlink with a relative target. */
        void symlink(String target, File linkHere) throws IOException;
        /** free bytes on the filesystem holding {@code where}; negative when unknown. */
        long usable(File where);

    }

    /** Opens a file packaged with the app by its relative path. */
    public interface Opener {
        /**
         * Returns a stream over the packaged asset; ensureExtras closes it after the copy, whether
         * the copy succeeds or fails.
         */
        InputStream open(String rel) throws IOException;
    }

    /**
     * Consulted by decide before downloading; when cfg.net is null the connection counts as not
     * metered.
     */
    public interface Net {
        /** true on a metered connection. */
        boolean metered();
    }

    /** Receives a copy of the state on each change. */
    public interface Listener {
        /**
         * Receives a fresh snapshot map per notification, on the thread that changed the state,
         * after the state monitor is released; a RuntimeException thrown here is swallowed so the
         * remaining listeners still run.
         */
        void onState(Map<String, Object> st);
    }

    /**
     * Plain settings read by the constructor and by each check; only the update url and shell.json
     * are validated, the other fields are used as given.
     */
    public static final class Config {
        public File root;
        public Fs fs;
        public Opener opener;
        public Net net;

        /** The manifest url; files are fetched only from the same host. */
        public String updateUrl = "https://game-host.example/update/manifest.json";

        /**
         * Compared with the manifest's android.minCode: a larger minCode sends the check to the
         * installer phase instead of downloading.
         */
        public long appCode = 0;
        public String appVersion = "0";
        /**
         * Sent as the User-Agent header on every GET that open makes.
         */
        public String userAgent = "";
        /**
         * Passed to IndexRewrite.appIndex both when the index is gated after download and when it
         * is rewritten during assembly.
         */
        public String csp = "default-src 'none'; script-src 'self' 'unsafe-inline' 'wasm-unsafe-eval'; style-src 'self' 'unsafe-inline'; img-src 'self' data: blob:; media-src 'self' data: blob:; font-src 'self' data:; connect-src 'self' data: blob: wss://game-host.example wss://www.game-host.example https://*.supabase.co; worker-src 'self' blob:; object-src 'none'; base-uri 'none'; form-action 'none'";
        public boolean allowLoopbackHttp = false;   // allows plain http to a loopback host.

        /**
         * Upper bound on download threads; downloadAll starts at least one thread and no more than
         * the number of items left after the index.
         */
        public int concurrency = 4;
        /**
         * Read timeout for the manifest request; idleMs is the read timeout for each blob and
         * connectMs the connect timeout for both.
         */
        public int manifestMs = 15_000;
        public int idleMs = 30_000;
        public int connectMs = 15_000;
        /**
         * open makes up to maxRedirects + 1 requests, so with 3 it follows three redirects and
         * refuses a fourth.
         */
        public int maxRedirects = 3;
        /**
         * 16 MiB: on a metered network with a game already active, a download of at most this many
         * bytes proceeds without allowMetered.
         */
        public long smallMetered = 16L << 20;
        /**
         * decide needs ceil(toFetch * spaceFactor) + copyBytes + spaceSlack free bytes; 10 MiB to
         * fetch with no copies needs 13 MiB + 8 MiB = 21 MiB.
         */
        public double spaceFactor = 1.3;
        /**
         * 8 MiB; also the least needBytes reported when the space error comes from probing or
         * planning rather than from the size check.
         */
        public long spaceSlack = 8L << 20;
        /**
         * Cap on the failed map of the pointer; the oldest entries, first in insertion order, are
         * removed beyond it.
         */
        public int failedKeep = 20;

        /** The shell.json that lists the app's own files. */
        public String shellJson = "";
    }

    // ====================================================== paths / constants

    static final String POINTER_FILE = "current.json";
    /**
     * assemble writes it last inside the assembly folder, and loadBuild treats a folder without a
     * readable one as unusable.
     */
    static final String BUILD_FILE = "build.json";
    /**
     * prune leaves folders with this prefix alone only while busy is set, so an assembly in
     * progress is not deleted underneath a check.
     */
    static final String ASM_PREFIX = ".asm-";  // a build being assembled

    /** Build files are hard links into the store. */
    static final String PLACE_HARD = "hard";
    /** Build files are symlinks into the store. */
    static final String PLACE_SYMLINK = "symlink";
    /** Build files are copies. */
    static final String PLACE_COPY = "copy";

    // ====================================================== state

    private final Config cfg;
    /**
     * All four derive from cfg.root once; the layout cannot change after construction.
     */
    private final File root, store, builds, pointerFile;
    /**
     * Blob urls are resolved against the root path of this url, not against the folder holding the
     * manifest.
     */
    private final URL updateUrl;
    /**
     * urlProblem refuses any url with a different authority, which covers redirect targets and
     * every blob url.
     */
    private final String baseAuthority;   // host[:port] of the update url

    /** The app's own files from shell.json, by path. */
    private final LinkedHashMap<String, Extra> extras = new LinkedHashMap<>();
    /**
     * three.js version from shell.json in d.d.d form, empty when shell.json is unusable; loadBuild
     * refuses a build whose build.json records a different value.
     */
    private String three = "";
    /**
     * Empty when shell.json is usable; otherwise the reason, which makes ensureExtras throw and
     * decide fail before planning.
     */
    private String extrasProblem = "";

    /**
     * Copy-on-write so onState can add a listener while setState iterates over the list.
     */
    private final List<Listener> subs = new CopyOnWriteArrayList<>();
    /**
     * Held by check for its whole run and by vacuumUnlessBusy; prune reads it to spare folders
     * being assembled.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * A file whose length or modification time changes gets a new key and is hashed again; entries
     * are never removed.
     */
    private final Set<String> verified = Collections.synchronizedSet(new HashSet<>()); // sha:size:mtime

    /**
     * Guards ptr, active, running and startCounted; setState takes it only briefly and never while
     * holding the st monitor.
     */
    private final Object lock = new Object();
    /**
     * An empty pointer until init reads current.json.
     */
    private Pointer ptr = new Pointer();
    private Build active = null;          // build of the current pointer.
    /**
     * isPending compares it with active to tell whether a newer build waits for a reload.
     */
    private String running = "";          // build the page actually loaded.
    /**
     * Volatile because lastCheckAt may read it from a thread other than the one running check.
     */
    private volatile long lastCheck = 0;

    /**
     * Guarded by its own monitor; values are strings, doubles or booleans, so listeners see
     * JSON-like data.
     */
    private final LinkedHashMap<String, Object> st = new LinkedHashMap<>();
    /**
     * Time of the last notification, used for the 200ms throttle of progress updates.
     */
    private long lastEmit = 0;
    /**
     * Set once startPick has counted a trial start in this process, or after check installs a
     * build, so a build installed while running is not counted as a start.
     */
    private boolean startCounted = false;

    /**
     * Null until placeMode succeeds; a failed probe leaves it null, so the next call probes again.
     */
    private volatile String place = null; // cached result of placeMode

    /** Throws for an unusable update url; a broken shell.json only sets extrasProblem,
     * which refuses updates later. */
    public ElvenUpdater(Config cfg) {
        this.cfg = cfg;
        this.root = cfg.root;
        this.store = new File(root, "store");
        this.builds = new File(root, "builds");
        this.pointerFile = new File(root, POINTER_FILE);

        // The url is parsed and baseAuthority set before urlProblem runs, so the update url meets
        // the same host test as every later url and always passes it.
        URL u;
        // Any parse failure becomes IllegalArgumentException, without the cause.
        try { u = new URL(cfg.updateUrl); } catch (Exception e) { throw new IllegalArgumentException("update url"); }
        this.updateUrl = u;
        this.baseAuthority = authority(u);
        // The https rule applies to the update url too; plain http passes only for a loopback host
        // with allowLoopbackHttp set.
        String p = urlProblem(cfg.updateUrl);
        if (!p.isEmpty()) throw new IllegalArgumentException("update url refused: " + p);

        // Never throws; a bad shell.json only empties extras and sets extrasProblem.
        readExtras(cfg.shellJson);

        // every key of the state starts with a default value.
        for (String k : new String[]{"phase", "build", "target", "error", "kind", "current", "place"})
            st.put(k, "");
        // The phase overrides the empty default put by the loop above.
        st.put("phase", "idle");
        // Numbers are stored as doubles throughout, matching what kv produces for Integer and Long
        // values.
        for (String k : new String[]{"n", "m", "bytes", "total", "deadline", "needBytes", "freeBytes", "at"})
            st.put(k, 0.0);
        for (String k : new String[]{"required", "force", "installer", "hasGame", "metered", "failedStart", "gameOld"})
            st.put(k, false);
        // The app's own code and version are part of every snapshot.
        st.put("code", (double) cfg.appCode);
        st.put("version", cfg.appVersion);
    }

    // ====================================================== shell.json

    private void readExtras(String shellJson) {
        // Each validation failure throws and lands in the catch below, which empties extras, so no
        // partial set of app files survives.
        try {
            Map<String, Object> root = MiniJson.obj(MiniJson.parse(shellJson));
            if (root == null) throw new IllegalArgumentException("not an object");
            String t = MiniJson.str(root.get("three"));
            // Three dot-separated numbers: "0.160.0" passes, "r160" or "0.160" is refused.
            if (t == null || !t.matches("\\d+\\.\\d+\\.\\d+")) throw new IllegalArgumentException("three version");
            this.three = t;
            Map<String, Object> files = MiniJson.obj(root.get("files"));
            if (files == null || files.isEmpty()) throw new IllegalArgumentException("no files");
            for (Map.Entry<String, Object> e : files.entrySet()) {
                Map<String, Object> ent = MiniJson.obj(e.getValue());
                String pp = ManifestRules.pathProblem(e.getKey());
                // index.html may not be an app file because it comes from the site and is
                // rewritten during assembly.
                if (!pp.isEmpty() || e.getKey().equals("index.html"))
                    throw new IllegalArgumentException("path " + e.getKey() + ": " + (pp.isEmpty() ? "index.html" : pp));
                String asset = ent == null ? null : MiniJson.str(ent.get("asset"));
                String sha = ent == null ? null : MiniJson.str(ent.get("sha256"));
                // A missing or non-numeric size reads as -1 and is refused by the size < 0 test.
                long size = ent == null ? -1 : MiniJson.num(ent.get("size"), -1);
                if (asset == null || ManifestRules.pathProblem(asset).length() > 0
                        || !ManifestRules.matches(ManifestRules.SHA256, sha) || size < 0)
                    throw new IllegalArgumentException("entry " + e.getKey());
                extras.put(e.getKey(), new Extra(e.getKey(), asset, sha, size));
            }
            // The vendored three.js module must be one of the listed files, or the whole
            // shell.json is refused.
            if (!extras.containsKey("vendor/three/build/three.module.js"))
                throw new IllegalArgumentException("no vendored three.js");
        } catch (Exception e) {
            // Cleared so decide and ensureExtras see no app files at all rather than a partial
            // list.
            extras.clear();
            extrasProblem = "the files of the app are unusable (" + e.getMessage() + ")";
        }
    }

    /** The three.js version declared by shell.json. */
    String threeVersion() { return three; }

    /** Puts every app file into the store, checked against its sha256. */
    private void ensureExtras() throws IOException {
        // One unusable shell.json blocks every update, since each build needs every app file.
        if (!extrasProblem.isEmpty()) throw new RefusedError(extrasProblem);
        mkdirs(store);
        for (Extra e : extras.values()) {
            File blob = blob(e.sha256);
            // A blob already present with the right size is skipped; verifiedOk hashes it only
            // when the sha:size:mtime key is new.
            if (blob.isFile() && blob.length() == e.size && verifiedOk(blob, e.sha256, false)) continue;
            // copy it out of the app's packaged files.
            File part = new File(store, e.sha256 + ".app");
            InputStream in = null;
            OutputStream fo = null;
            try {
                in = cfg.opener.open(e.asset);
                fo = cfg.fs.out(part, false);
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) >= 0; ) fo.write(buf, 0, n);
                // Closed before the checks below so part.length() counts every byte written.
                fo.close(); fo = null;
            } catch (IOException ioe) {
                // A full device becomes NoSpaceError; any other read or write failure becomes an
                // UpdateError naming the app file.
                throw spaceOr(ioe, new UpdateError("the app file " + e.path + " could not be copied: " + ioe.getMessage()));
            } finally {
                closeQuietly(in);
                closeQuietly(fo);
            }
            // Length and hash are checked before the rename, so a store file named by a sha256
            // holds exactly those bytes.
            if (part.length() != e.size || !sha256(part).equals(e.sha256)) {
                delete(part);
                throw new RefusedError("the app file " + e.path + " differs from shell.json");
            }
            // Synced before the rename so the bytes reach the device before the file takes its
            // final name.
            syncOrSpace(part);
            cfg.fs.replace(part, blob);
            // Recorded so later checks of this unchanged blob skip hashing.
            verified.add(verifyKey(blob, e.sha256));
        }
    }

    // ====================================================== state

    public void onState(Listener l) { subs.add(l); }

    /**
     * Returns a copy with the version key, so callers cannot change st through it.
     */
    public Map<String, Object> state() {
        synchronized (st) {
            LinkedHashMap<String, Object> out = new LinkedHashMap<>();
            out.put("v", 1.0);
            out.putAll(st);
            return out;
        }
    }

    /** Merges the patch and notifies the listeners; a throttled patch without a phase
     * is emitted at most every 200ms. */
    private void setState(Map<String, Object> patch, boolean throttled) {
        Build activeCached;
        // active is read under lock before the st monitor is taken, so the two locks are never
        // held together.
        synchronized (lock) { activeCached = active; }
        Map<String, Object> snap;
        synchronized (st) {
            st.putAll(patch);
            long now = System.currentTimeMillis();
            // A throttled patch is still merged into st; it simply rides along with the next
            // notification. Byte counts every 50ms thus yield about one event per 200ms, while any
            // patch with a phase is sent at once.
            if (throttled && (now - lastEmit) < 200 && !patch.containsKey("phase")) return;
            lastEmit = now;
            st.put("at", (double) now);
            // hasGame and current are recomputed from active on each notification, so they are
            // never stale in a snapshot.
            st.put("hasGame", activeCached != null);
            st.put("current", activeCached == null ? "" : activeCached.id);
            snap = new LinkedHashMap<>();
            snap.put("v", 1.0);
            snap.putAll(st);
        }
        // Listeners run outside the st monitor, so one that calls state() does not block on it.
        for (Listener l : subs) {
            try { l.onState(snap); } catch (RuntimeException ignore) { }
        }
    }

    /**
     * Reads arguments as key, value pairs; a trailing key without a value is dropped. Integer and
     * Long values become doubles, so kv("n", 3) stores 3.0.
     */
    private static Map<String, Object> kv(Object... kv) {
        LinkedHashMap<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof Integer) v = (double) (Integer) v;
            else if (v instanceof Long) v = (double) (Long) v;
            m.put((String) kv[i], v);
        }
        return m;
    }

    /**
     * The varargs form is never throttled, so each call notifies the listeners.
     */
    private void setState(Object... kv) { setState(kv(kv), false); }

    // ====================================================== allowed urls

    private static String authority(URL u) {
        String h = u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.ROOT);
        int p = u.getPort();
        // getPort is -1 when no port is written, and an explicit default port is treated the same.
        if (p == u.getDefaultPort()) p = -1;
        return h + (p > 0 ? ":" + p : "");
    }

    /** Empty if the url may be fetched, otherwise the reason. */
    String urlProblem(String url) {
        URL u;
        try { u = new URL(url); } catch (Exception e) { return "not a url"; }
        // A url carrying user info is refused, whatever the host.
        if (u.getUserInfo() != null) return "credentials in the url";
        String h = u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.ROOT);
        // plain http only to a loopback host, and only when allowed.
        boolean lb = h.equals("127.0.0.1") || h.equals("localhost") || h.equals("[::1]");
        if (!"https".equals(u.getProtocol())
                && !(cfg.allowLoopbackHttp && "http".equals(u.getProtocol()) && lb))
            return "not https";
        // Compared with the update url's authority, so a redirect to another host or port is
        // refused.
        if (baseAuthority != null && !authority(u).equals(baseAuthority)) return "other host";
        return "";
    }

    // ====================================================== GET

    /** Opens a GET, following redirects only to allowed urls. The caller reads the body
     * and disconnects. */
    private HttpURLConnection open(String url, String range, int readTimeout) throws IOException {
        // Redirects are followed by hand so each target is checked by urlProblem before it is
        // requested.
        String cur = url;
        // hop runs from 0 to maxRedirects inclusive: with 3, requests one to four may redirect and
        // a redirect on the fourth ends the loop.
        for (int hop = 0; hop <= cfg.maxRedirects; hop++) {
            String why = urlProblem(cur);
            if (!why.isEmpty()) throw new RefusedError("url refused (" + why + "): " + ManifestRules.cut(cur, 80));
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(cur).openConnection();
                // Turned off so the library never follows a redirect that urlProblem has not seen.
                c.setInstanceFollowRedirects(false);
                c.setUseCaches(false);
                c.setConnectTimeout(cfg.connectMs);
                c.setReadTimeout(readTimeout);
                c.setRequestProperty("User-Agent", cfg.userAgent);
                // Asks for unencoded bodies so Content-Length can be compared with manifest sizes.
                c.setRequestProperty("Accept-Encoding", "identity");
                c.setRequestProperty("Cache-Control", "no-cache");
                // Set only by fetchBlob when resuming a partial download.
                if (range != null) c.setRequestProperty("Range", range);
                // Sends the request; any 3xx status is handled as a redirect, even one without a
                // body.
                int code = c.getResponseCode();
                if (code >= 300 && code < 400) {
                    String loc = c.getHeaderField("Location");
                    c.disconnect();
                    if (loc == null) throw new RefusedError("redirect without a target");
                    // A relative Location is resolved against the url that answered.
                    cur = new URL(new URL(cur), loc).toString();
                    continue;
                }
                // The caller owns the connection and must disconnect it.
                return c;
            } catch (UpdateError e) {
                throw e;
            } catch (SocketTimeoutException e) {
                if (c != null) c.disconnect();
                throw new NetError("timeout");
            } catch (IOException e) {
                if (c != null) c.disconnect();
                throw new NetError(ManifestRules.cut(String.valueOf(e.getMessage()), 140));
            }
        }
        // Reached only after the last permitted hop also answered with a redirect.
        throw new RefusedError("too many redirects");
    }

    // ====================================================== manifest

    Map<String, Object> fetchManifest() throws IOException {
        HttpURLConnection c = open(updateUrl.toString(), null, cfg.manifestMs);
        try {
            int code = c.getResponseCode();
            // A missing manifest counts as offline, not refused, in check.
            if (code == 404) throw new NetError("no manifest (404)");
            if (code != 200) throw new NetError("manifest http " + code);
            // The declared length is checked first, then the count again while reading, since the
            // length may be absent (-1) or wrong.
            if (c.getContentLengthLong() > ManifestRules.MAX_MANIFEST_BYTES)
                throw new RefusedError("manifest too big");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            InputStream is = c.getInputStream();
            byte[] b = new byte[65536];
            for (int n; (n = is.read(b)) >= 0; ) {
                bos.write(b, 0, n);
                // Stops as soon as the size passes the limit, so an oversized body costs at most
                // one buffer beyond it.
                if (bos.size() > ManifestRules.MAX_MANIFEST_BYTES) throw new RefusedError("manifest too big");
            }
            Object root;
            // Invalid UTF-8 is replaced by the decoder rather than refused; only a JSON parse
            // error refuses here.
            try { root = MiniJson.parse(new String(bos.toByteArray(), StandardCharsets.UTF_8)); }
            catch (MiniJson.ParseError e) { throw new RefusedError("manifest is not json"); }
            ManifestRules.Result r = ManifestRules.validate(root);
            // At most the first three problems are joined into the message.
            if (!r.ok) throw new RefusedError("manifest refused: " + join(r.problems, 3));

            Map<String, Object> m = MiniJson.obj(root);
            Object mode = m.get("mode");
            // mode may be absent or "login"; any other value, even a non-string, is refused.
            if (mode != null && !"login".equals(mode))
                throw new RefusedError("manifest refused: mode " + mode);
            // android.minCode is absent or a whole number in range.
            Object am = m.get("android");
            if (am != null) {
                Map<String, Object> a = MiniJson.obj(am);
                Object mc = a == null ? null : a.get("minCode");
                // minCode must be a whole number from 0 to 2,100,000,000; the comparisons are
                // written as negations so NaN fails. An android value that is not an object is
                // refused too.
                if (a == null || mc != null && (!MiniJson.isInt(mc) || !(((Double) mc) >= 0) || !(((Double) mc) <= 2_100_000_000)))
                    throw new RefusedError("manifest refused: android.minCode");
            }
            return m;
        } catch (SocketTimeoutException e) {
            throw new NetError("timeout");
        } catch (UpdateError e) {
            throw e;
        } catch (IOException e) {
            throw new NetError(ManifestRules.cut(String.valueOf(e.getMessage()), 140));
        } finally {
            // Runs on every path, including the refusals thrown above.
            c.disconnect();
        }
    }

    /**
     * 0 when android or minCode is absent, which never exceeds a non-negative appCode.
     */
    static long minCode(Map<String, Object> manifest) {
        Map<String, Object> a = MiniJson.obj(manifest.get("android"));
        return a == null ? 0 : MiniJson.num(a.get("minCode"), 0);
    }

    // ====================================================== builds

    /** Build ids are folder names, so they must also be safe paths. */
    static boolean idOk(String id) {
        // Ids must match the build-id pattern and also pass the path rules, since each names a
        // folder under builds.
        return id != null && ManifestRules.matches(ManifestRules.BUILD_ID, id) && ManifestRules.pathProblem(id).isEmpty();
    }

    private Pointer readPointer() {
        Map<String, Object> m = readJsonObj(pointerFile);
        Pointer p = new Pointer();
        // A missing, unparsable or other-version file is not trusted at all; the pointer is
        // rebuilt from the build folders.
        if (m == null || MiniJson.num(m.get("v"), 0) != 1) return recoverPointer();
        String c = MiniJson.str(m.get("current"));
        // Each field is validated on its own, so one bad value clears only that field.
        p.current = idOk(c) ? c : null;
        String pr = MiniJson.str(m.get("previous"));
        // A previous equal to current is dropped so the two never name the same build.
        p.previous = idOk(pr) && !pr.equals(p.current) ? pr : null;
        // trial needs a current build; a trial flag with no current is cleared.
        p.trial = Boolean.TRUE.equals(m.get("trial")) && p.current != null;
        // Clamped to 0..99: -5 reads as 0 and 250 as 99.
        p.trialStarts = (int) Math.max(0, Math.min(99, MiniJson.num(m.get("trialStarts"), 0)));
        String held = MiniJson.str(m.get("held"));
        // held must differ from current and previous so keptIds names each folder for one reason.
        p.held = (idOk(held) && !held.equals(p.current) && !held.equals(p.previous)) ? held : null;
        Map<String, Object> f = MiniJson.obj(m.get("failed"));
        if (f != null) for (Map.Entry<String, Object> e : f.entrySet()) {
            // why is cut to 80 characters.
            Map<String, Object> v = MiniJson.obj(e.getValue());
            // Entries with a bad id or a non-object value are skipped; a missing at reads as 0.
            if (idOk(e.getKey()) && v != null)
                p.failed.put(e.getKey(), kv("at", (double) MiniJson.num(v.get("at"), 0),
                        "why", ManifestRules.cut(String.valueOf(MiniJson.str(v.get("why"))), 80)));
        }
        // At most failedKeep entries are kept, the newest: the last ones in file order.
        while (p.failed.size() > cfg.failedKeep) p.failed.remove(p.failed.keySet().iterator().next());
        // The result is not saved here; init saves only when it changes the pointer.
        return p;
    }

    /** Rebuilds the pointer from the builds on disk: the newest valid build is current,
     * the next newest is previous. */
    private Pointer recoverPointer() {
        // Invoked by readPointer whenever current.json is unusable.
        Pointer p = new Pointer();
        File[] fs = builds.listFiles();
        String cur = null, prev = null;
        String curAt = "", prevAt = "";
        // Folders that fail idOk or loadBuild are ignored, so a half-assembled or damaged build is
        // never chosen.
        if (fs != null) for (File d : fs) {
            if (!idOk(d.getName())) continue;
            Build b = loadBuild(d.getName());
            if (b.bad != null) continue;
            // assembledAt comes from iso, fixed-width UTC, so comparing the strings orders builds
            // by time.
            String at = String.valueOf(MiniJson.str(b.meta.get("assembledAt")));
            // Tracks the two newest: visiting A, C, B (oldest to newest A, B, C) gives cur A, then
            // cur C with prev A, then prev B.
            if (cur == null || at.compareTo(curAt) > 0) { prev = cur; prevAt = curAt; cur = b.id; curAt = at; }
            else if (prev == null || at.compareTo(prevAt) > 0) { prev = b.id; prevAt = at; }
        }
        p.current = cur;
        p.previous = prev;
        // A single surviving build is not put on trial; held and failed start empty.
        p.trial = cur != null && prev != null; // with two builds, the newest is on trial.
        return p;
    }

    private void savePointer() throws IOException {
        // writeAtomic leaves either the old or the new file, never a partial one.
        writeAtomic(pointerFile, MiniJson.write(ptr.toJson()).getBytes(StandardCharsets.UTF_8));
    }

    /** Saves the pointer, ignoring failures. */
    private void savePointerQuietly() { try { savePointer(); } catch (IOException ignore) { } }

    /** Loads and checks a build folder: build.json, its manifest, the size of each file,
     * and that the app files are present. */
    Build loadBuild(String id) {
        // Problems are returned in bad instead of thrown, so callers test bad and fall back.
        if (!idOk(id)) return new Build(id, null, null, null, "bad id");
        File dir = new File(builds, id);
        Map<String, Object> meta = readJsonObj(new File(dir, BUILD_FILE));
        if (meta == null) return new Build(id, null, null, null, "build.json missing");
        Object mobj = meta.get("manifest");
        ManifestRules.Result r = ManifestRules.validate(mobj);
        // Only the first manifest problem is kept as the reason.
        if (!r.ok) return new Build(id, null, null, null, "manifest: " + (r.problems.isEmpty() ? "invalid" : r.problems.get(0)));
        Map<String, Object> man = MiniJson.obj(mobj);
        // The manifest's build must equal the folder name, so a moved or renamed folder is
        // refused.
        if (!id.equals(man.get("build"))) return new Build(id, null, null, null, "build id differs from its folder");
        if (!three.equals(meta.get("three")))
            return new Build(id, null, null, null, "three.js " + meta.get("three") + " of the build, the app carries " + three);
        Map<String, Object> idx = MiniJson.obj(meta.get("index"));
        // The index on disk is the rewritten one, so its size comes from build.json rather than
        // from the manifest; a missing record gives -1, which no file length matches.
        long indexSize = idx == null ? -1 : MiniJson.num(idx.get("size"), -1);
        File www = new File(dir, "www");
        Map<String, Object> files = MiniJson.obj(man.get("files"));
        for (Map.Entry<String, Object> e : files.entrySet()) {
            // App files follow shell.json rather than the manifest, so only their presence is
            // checked below.
            if (extras.containsKey(e.getKey())) continue; // app files are checked below.
            // Only existence and length are checked here, not hashes.
            long want = e.getKey().equals("index.html") ? indexSize : MiniJson.num(MiniJson.obj(e.getValue()).get("size"), -1);
            File f = disk(www, e.getKey());
            if (!f.isFile() || f.length() != want)
                return new Build(id, null, null, null, "file missing or damaged: " + e.getKey());
        }
        // Each app file of the current shell.json must exist in www, so a build assembled under an
        // older shell.json lacking one is unusable.
        for (Extra e : extras.values()) if (!disk(www, e.path).isFile())
            return new Build(id, null, null, null, "app file missing: " + e.path);
        // bad is null, the only shape callers treat as usable.
        return new Build(id, dir, man, meta, null);
    }

    // ====================================================== start

    /** Reads the pointer from disk and picks the active build, falling back to the previous
     * one when the current is unusable. Returns its www folder or null. */
    public String init() {
        // temporary pointer files left by an interrupted write.
        List<File> orphans = listOrEmpty(root);
        // These are writeAtomic temporaries of current.json left by an interrupted save.
        for (File f : orphans) if (f.getName().startsWith(POINTER_FILE + ".tmp-")) delete(f);

        Build b = null;
        synchronized (lock) {
            ptr = readPointer();
            if (ptr.current != null) {
                // A current build that fails loadBuild is recorded as failed, and the previous
                // one, if usable, takes over with the trial cleared.
                b = loadBuild(ptr.current);
                if (b.bad != null) {
                    ptr.failed.put(ptr.current, kv("at", (double) System.currentTimeMillis(),
                            "why", ManifestRules.cut("unusable: " + b.bad, 80)));
                    Build p = ptr.previous == null ? null : loadBuild(ptr.previous);
                    // With no usable previous build, current becomes null and no game is served.
                    ptr.current = (p != null && p.bad == null) ? p.id : null;
                    ptr.previous = null;
                    ptr.trial = false;
                    ptr.trialStarts = 0;
                    b = (p != null && p.bad == null) ? p : null;
                    // A failed save leaves the old file, and the next init repeats this fallback.
                    savePointerQuietly();
                }
            }
            // active follows the pointer even when it is null.
            active = b;
        }
        // puts back app files that are missing or differ from shell.json.
        if (b != null) {
            // Errors are ignored so a build with unplaceable app files is still served as it is.
            try { relinkExtras(b); } catch (IOException e) { }
        }
        // Drops folders the pointer no longer names but leaves the store alone.
        prune(false);
        // Emits the state so listeners see hasGame and current for the picked build.
        setState("build", "");
        return activeWww();
    }

    /** Like {@link #init()}, but counts a start of a build on trial once per process and rolls
     * back when it has had too many starts. */
    public String startPick() {
        String www = init();
        boolean first = false;
        synchronized (lock) {
            // Only the first call in a process counts, and only for a build already on trial when
            // it was loaded.
            if (!startCounted && ptr.trial && active != null) { startCounted = true; first = true; }
        }
        // Counts persist in the pointer across processes: the third start of the same trial build
        // exceeds 2 and rolls back.
        if (first && noteTrialStart() > 2) {
            rollback("the page did not come up in two starts");
            // The www folder of the previous build, or null when rollback left none.
            www = activeWww();
        }
        return www;
    }

    /** Counts and saves a start of the build on trial; returns the count, or 0 when not on trial. */
    public int noteTrialStart() {
        synchronized (lock) {
            // Not on trial returns 0, which never triggers a rollback in startPick.
            if (!ptr.trial) return 0;
            ptr.trialStarts++;
            savePointerQuietly();
            return ptr.trialStarts;
        }
    }

    // ====================================================== app files

    private void relinkExtras(Build b) throws IOException {
        // nothing to do when the build already records the app files of shell.json.
        Map<String, Object> me = MiniJson.obj(b.meta.get("extras"));
        // Both maps must have the same size and each path the same sha256 for the build to count
        // as current.
        boolean sets = me != null && me.size() == extras.size();
        if (sets) for (Extra e : extras.values()) if (!e.sha256.equals(me.get(e.path))) { sets = false; break; }
        if (sets) return;
        // Makes sure every app blob is in the store before placing.
        ensureExtras();
        String mode = placeMode();
        LinkedHashMap<String, Object> rec = new LinkedHashMap<>();
        for (Extra e : extras.values()) {
            File dst = disk(b.www, e.path);
            // Placed beside the target and then moved over it, so the old app file stays until its
            // replacement exists.
            File tmp = new File(dst.getPath() + ".new"); // sibling of the target
            mkdirs(dst.getParentFile());
            // A leftover .new from an interrupted run is removed so placement starts from nothing.
            delete(tmp);
            put(mode, blob(e.sha256), tmp, e.path, e.sha256);
            cfg.fs.replace(tmp, dst);
            rec.put(e.path, e.sha256);
        }
        // Recording the map makes the next init skip this work for the same shell.json.
        b.meta.put("extras", rec);
        writeAtomic(new File(b.dir, BUILD_FILE), MiniJson.write(b.meta).getBytes(StandardCharsets.UTF_8));
    }

    // ====================================================== store / prune

    /** The builds named by the pointer: current, previous and held. */
    private Set<String> keptIds() {
        // Read under lock and returned as a copy, so prune and buildSources work on a fixed set.
        Set<String> keep = new HashSet<>();
        synchronized (lock) {
            if (ptr.current != null) keep.add(ptr.current);
            if (ptr.previous != null) keep.add(ptr.previous);
            if (ptr.held != null) keep.add(ptr.held);
        }
        return keep;
    }

    /** How the files of a build were placed; hard links when unknown. */
    static String placeOf(Build b) {
        Object p = b == null || b.meta == null ? null : b.meta.get("place");
        // Builds without a place value, or with an unknown one, are treated as hard links, which
        // makes prune keep all their blobs.
        return PLACE_COPY.equals(p) || PLACE_SYMLINK.equals(p) ? (String) p : PLACE_HARD;
    }

    /** Removes the builds not in {@link #keptIds()} and, if {@code vacuum}, the store files
     * no kept build or app file needs. */
    private void prune(boolean vacuum) {
        Set<String> keep = keptIds();
        // Read once: if a check holds busy, a .asm- folder may belong to it and is left alone.
        boolean waiting = busy.get(); // an assembly may be in progress.
        File[] bs = builds.listFiles();
        if (bs != null) for (File d : bs) {
            if (keep.contains(d.getName())) continue;
            if (waiting && d.getName().startsWith(ASM_PREFIX)) continue;
            // Every other folder not named by the pointer is removed recursively.
            rmrf(d);
        }
        // Without vacuum the store is untouched, so blobs outlive their builds until the next
        // vacuum.
        if (!vacuum) return;
        Set<String> live = new HashSet<>();
        // App blobs always stay live since each assembly links or copies them.
        for (Extra e : extras.values()) live.add(e.sha256);
        for (String id : keep) {
            Build b = loadBuild(id);
            // An unusable kept build protects none of its blobs.
            if (b.bad != null) continue;
            // a build of copies needs only its index from the store.
            boolean copy = PLACE_COPY.equals(placeOf(b));
            Map<String, Object> files = MiniJson.obj(b.manifest.get("files"));
            for (Map.Entry<String, Object> fe : files.entrySet())
                if (!copy || fe.getKey().equals("index.html"))
                    live.add(String.valueOf(MiniJson.obj(fe.getValue()).get("sha256")));
        }
        File[] blobs = store.listFiles();
        if (blobs != null) for (File f : blobs)
            if (!live.contains(f.getName())) delete(f);
    }

    /** Vacuums the store unless a check runs, which prunes on its own; busy is held meanwhile, so
     * no check starts mid-vacuum. */
    private void vacuumUnlessBusy() {
        // Skipped when busy is already set; the running check vacuums at its end after a
        // successful install.
        if (busy.compareAndSet(false, true)) try { prune(true); } finally { busy.set(false); }
    }

    /** Forgets the previous build when no build is on trial. */
    private void dropPrevious() {
        synchronized (lock) {
            // Leaves the pointer alone during a trial, because rollback needs previous.
            if (ptr.trial || ptr.previous == null) return;
            ptr.previous = null;
            savePointerQuietly();
        }
        // The dropped build's folder goes at once; its blobs wait for a vacuum.
        prune(false);
    }

    /** Files of the kept builds by sha256, to copy from instead of downloading. */
    private Map<String, List<File>> buildSources() {
        // Keyed by sha256 so planOf and assemble can copy a file from any kept build holding the
        // same bytes.
        Map<String, List<File>> m = new LinkedHashMap<>();
        for (String id : keptIds()) {
            Build b = loadBuild(id);
            if (b.bad != null) continue;
            Map<String, Object> files = MiniJson.obj(b.manifest.get("files"));
            for (Map.Entry<String, Object> fe : files.entrySet()) {
                // index.html is skipped because its www copy is rewritten and no longer has the
                // manifest's hash; app files come from the store.
                if (fe.getKey().equals("index.html") || extras.containsKey(fe.getKey())) continue;
                String sha = String.valueOf(MiniJson.obj(fe.getValue()).get("sha256"));
                List<File> l = m.get(sha);
                if (l == null) m.put(sha, l = new ArrayList<>());
                l.add(disk(b.www, fe.getKey()));
            }
        }
        return m;
    }

    /** A checked local file with the given sha256: the blob or a file of a kept build.
     * null if it must be downloaded. */
    private File sourceOf(String sha, long size, boolean force, Map<String, List<File>> sources) {
        File blob = blob(sha);
        // The store blob is preferred; build files are tried in the order they were listed.
        if (blob.isFile() && blob.length() == size && verifiedOk(blob, sha, force)) return blob;
        if (sources != null) {
            List<File> l = sources.get(sha);
            if (l != null) for (File s : l) {
                // Each candidate must match size and hash, so a damaged copy in a kept build is
                // passed over.
                if (s.isFile() && s.length() == size && verifiedOk(s, sha, force)) return s;
            }
        }
        return null;
    }

    // ====================================================== plan

    Plan planOf(Map<String, Object> manifest, boolean force) throws IOException {
        // Build files count as sources only in copy mode, where their blobs may already have been
        // vacuumed.
        Map<String, List<File>> sources = PLACE_COPY.equals(placeMode()) ? buildSources() : null;
        Plan p = new Plan();
        Set<String> dup = new HashSet<>(); // shas already found locally.
        // In copy mode every placed file, app files included, needs its own bytes; two 5 MiB files
        // add 10 MiB to copyBytes.
        if (sources != null) for (Extra e : extras.values()) p.copyBytes += e.size;
        Map<String, Object> files = MiniJson.obj(manifest.get("files"));
        for (Map.Entry<String, Object> fe : files.entrySet()) {
            // App files come from shell.json, so a manifest entry at an app path adds nothing to
            // the plan.
            if (extras.containsKey(fe.getKey())) continue; // app files are never downloaded.
            Map<String, Object> f = MiniJson.obj(fe.getValue());
            long size = MiniJson.num(f.get("size"), -1);
            // Counted per path before the duplicate test, since each path gets its own copy.
            if (sources != null) p.copyBytes += size;
            String sha = MiniJson.str(f.get("sha256"));
            // A sha listed under two paths is planned once; the first path names its download url.
            if (p.need.containsKey(sha) || dup.contains(sha)) continue;
            // force makes sourceOf hash the candidate again even when its key is cached.
            if (sourceOf(sha, size, force, sources) != null) {
                dup.add(sha);
                p.reuse++;
                continue;
            }
            // a blob that failed its check is removed; a .part of it is resumed.
            File blob = blob(sha);
            // A blob that failed its check is deleted so the download writes it anew.
            if (blob.exists()) delete(blob);
            p.need.put(sha, new Item(sha, size, fe.getKey()));
            p.bytes += size;
            File part = new File(store, sha + ".part");
            // A .part no larger than the file counts as already fetched: size 1000 with 400 on
            // disk gives partial 400 and leaves 600 to fetch.
            if (part.isFile() && part.length() <= size) p.partial += part.length();
        }
        return p;
    }

    // ====================================================== verification

    private static String verifyKey(File f, String sha) {
        // Length and modification time stand in for the contents, so a rewritten file gets a new
        // key.
        return sha + ":" + f.length() + ":" + f.lastModified();
    }

    /** True if the file has the sha256; a file unchanged since a check is not hashed again
     * unless {@code force}. */
    private boolean verifiedOk(File f, String sha, boolean force) {
        String key = verifyKey(f, sha);
        // force skips the cache and always hashes.
        if (!force && verified.contains(key)) return true;
        try {
            if (sha256(f).equals(sha)) {
                verified.add(key);
                return true;
            }
        } catch (IOException ignore) {
        }
        return false;
    }

    // ====================================================== placement

    /** Finds once how store files can be placed into builds on this filesystem:
     * hard links, else symlinks, else copies. */
    String placeMode() throws IOException {
        // Cached after the first success so the probe runs once per instance.
        String p = place;
        if (p != null) return p;
        // Probed under root, on the same filesystem as store and builds, so the result holds for
        // them.
        File dir = new File(root, ".probe");
        // A probe folder left by an interrupted run is removed first.
        rmrf(dir);
        byte[] mark = "placeprobe".getBytes(StandardCharsets.UTF_8);
        String mode;
        try {
            mkdirs(dir);
            File a = new File(dir, "a");
            OutputStream os = cfg.fs.out(a, false);
            try { os.write(mark); } finally { os.close(); }
            try {
                File h = new File(dir, "h");
                cfg.fs.link(a, h);
                // A link that exists but does not read back the marker is treated as unusable.
                mode = Arrays.equals(readAll(h), mark) ? PLACE_HARD : PLACE_COPY;
            } catch (IOException e) {
                // A full device is passed on rather than read as a lack of link support.
                if (isNoSpace(e)) throw e;
                mode = PLACE_COPY;
            }
            if (PLACE_COPY.equals(mode)) {
                try {
                    File s = new File(dir, "s");
                    // The relative target "a" resolves inside the probe folder, as linkTarget's
                    // targets resolve from a build folder.
                    cfg.fs.symlink("a", s);
                    if (Arrays.equals(readAll(s), mark)) mode = PLACE_SYMLINK;
                } catch (IOException e) {
                    if (isNoSpace(e)) throw e;
                }
            }
        } catch (IOException e) {
            // Any other failure here means the store folder cannot be written at all.
            throw spaceOr(e, new UpdateError("the store folder cannot be written: " + e.getMessage()));
        } finally {
            // Removed on every path, including the failures.
            rmrf(dir);
        }
        place = mode;
        return mode;
    }

    /** Places {@code src} at {@code dst} in the given mode. */
    private void put(String mode, File src, File dst, String path, String sha) throws IOException {
        try {
            // Symlinks get a relative target so the tree stays valid if root moves; copies read
            // from src directly.
            if (PLACE_HARD.equals(mode)) cfg.fs.link(src, dst);
            else if (PLACE_SYMLINK.equals(mode)) cfg.fs.symlink(linkTarget(path, sha), dst);
            else copyFile(src, dst);
        } catch (IOException e) {
            // Keeps the original exception unless the device is full.
            throw spaceOr(e, e);
        }
    }

    /** Relative symlink target from builds/<id>/www/<path> to store/<sha>. */
    static String linkTarget(String path, String sha) {
        // Example: "js/app.js" has one slash, so depth 4 gives "../../../../store/<sha>", climbing
        // js, www, <id> and builds up to root.
        int depth = 3; // www, <id> and builds
        for (int i = 0; i < path.length(); i++) if (path.charAt(i) == '/') depth++;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < depth; i++) sb.append("../");
        return sb.append("store/").append(sha).toString();
    }

    private void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = null;
        try {
            // The output stream is opened after the input, so a missing source throws before dst
            // is created.
            out = cfg.fs.out(dst, false);
            byte[] b = new byte[65536];
            for (int n; (n = in.read(b)) >= 0; ) out.write(b, 0, n);
            out.close();
            out = null;
        } finally {
            closeQuietly(out);
            closeQuietly(in);
        }
        // Synced after closing so the copy is on the device before the build is moved into place.
        cfg.fs.sync(dst);
    }

    private void syncOrSpace(File f) throws IOException {
        // Only a full device is turned into NoSpaceError; other sync failures pass unchanged.
        try { cfg.fs.sync(f); } catch (IOException e) { throw spaceOr(e, e); }
    }

    // ====================================================== download

    private void fetchBlob(Item item, AtomicLong bytes, AtomicBoolean abort) throws IOException {
        mkdirs(store);
        File blob = blob(item.sha);
        File part = new File(store, item.sha + ".part");
        // A blob already verified needs no request, which matters when several paths share it.
        if (blob.isFile() && blob.length() == item.size && verifiedOk(blob, item.sha, false)) return;
        // A .part left by an earlier attempt is resumed from its length.
        long resume = part.isFile() ? part.length() : 0;
        // A .part longer than the file cannot be a prefix of it and is discarded.
        if (resume > item.size) {
            delete(part);
            resume = 0;
        }
        // When the .part already holds every byte, the request is skipped and the file goes
        // straight to the checks below.
        if (resume < item.size) {
            // Paths are resolved against the site root after urlPath turns them into url form.
            URL u = new URL(new URL(updateUrl, "/"), ManifestRules.urlPath(item.path));
            // With 400 bytes on disk the Range header is "bytes=400-".
            HttpURLConnection c = open(u.toString(), resume > 0 ? "bytes=" + resume + "-" : null, cfg.idleMs);
            try {
                int code = c.getResponseCode();
                // A 206 is accepted only when Content-Range starts at the resume offset, e.g.
                // "bytes 400-"; otherwise the .part is dropped and the error retried later.
                if (resume > 0 && code == 206) {
                    String cr = c.getHeaderField("Content-Range");
                    if (cr == null || !cr.startsWith("bytes " + resume + "-")) {
                        delete(part);
                        throw new NetError("bad content-range");
                    }
                } else if (code == 200) {
                    if (resume > 0) {
                        // the whole file comes again; the partial bytes no longer count.
                        setState(kv("bytes", (double) bytes.addAndGet(-resume)), true);
                    }
                    // With resume 0 the .part is opened without append, so a 200 restarts it from
                    // the first byte.
                    resume = 0;
                } else throw new NetError("http " + code + " for " + item.path);
                String ce = c.getHeaderField("Content-Encoding");
                // Content-Length is trusted only for unencoded bodies: resuming at 400 of 1000
                // must announce 600.
                long clen = (ce == null || ce.isEmpty() || "identity".equalsIgnoreCase(ce)) ? c.getContentLengthLong() : -1;
                if (clen >= 0 && clen != item.size - resume) {
                    delete(part);
                    throw new MismatchError("size of " + item.path + ": the site says " + clen + ", the manifest says " + (item.size - resume));
                }
                InputStream is = c.getInputStream();
                OutputStream fo = cfg.fs.out(part, resume > 0);
                try {
                    byte[] b = new byte[65536];
                    long got = 0;
                    for (int n; (n = is.read(b)) >= 0; ) {
                        // Checked before each write, so a failure in another worker stops this one
                        // at its next chunk.
                        if (abort.get()) throw new NetError("aborted");
                        // never write past the size in the manifest.
                        if (resume + got + n > item.size) {
                            fo.close();
                            delete(part);
                            throw new MismatchError("more bytes than the manifest says for " + item.path);
                        }
                        try {
                            fo.write(b, 0, n);
                        } catch (IOException e) {
                            // Write failures here are local, so only a full device is reported as
                            // such.
                            throw spaceOr(e, new NetError("write failed: " + e.getMessage()));
                        }
                        got += n;
                        // Progress is shared by all workers and sent throttled.
                        setState(kv("bytes", (double) bytes.addAndGet(n)), true);
                    }
                    fo.close();
                    fo = null;
                } finally {
                    closeQuietly(fo);
                }
            } catch (SocketTimeoutException e) {
                throw new NetError("timeout");
            } catch (UpdateError e) {
                throw e;
            } catch (IOException e) {
                throw spaceOr(e, new NetError(ManifestRules.cut(String.valueOf(e.getMessage()), 120)));
            } finally {
                // Disconnected on every path, including the mismatch errors thrown above.
                c.disconnect();
            }
        }
        // A zero-byte file needs no request, so an empty .part is created for the checks below.
        if (item.size == 0 && !part.exists()) cfg.fs.out(part, false).close();
        long got = part.isFile() ? part.length() : -1;
        // A short file keeps its .part, so the next attempt resumes it.
        if (got != item.size) throw new NetError("short file " + item.path + " (" + got + " of " + item.size + ")");
        // A hash mismatch drops the .part entirely, since resuming would keep the wrong bytes.
        if (!sha256(part).equals(item.sha)) {
            delete(part);
            throw new MismatchError("sha256 of " + item.path + " differs from the manifest");
        }
        // Synced and then renamed, so the store only ever holds complete, checked blobs under sha
        // names.
        syncOrSpace(part);
        cfg.fs.replace(part, blob);
        verified.add(verifyKey(blob, item.sha));
    }

    /** Checked after the index is downloaded and before the other files. */
    interface Gate {
        /**
         * Throwing from check stops downloadAll before any worker thread starts.
         */
        void check() throws IOException;
    }

    /** Downloads the planned blobs: the index first, then the gate, then the rest on
     * several threads. The first failure stops the others and is thrown. */
    private void downloadAll(Plan plan, String indexHash, Gate gate) throws IOException {
        // Progress starts at the bytes already held in .part files, so a resumed download does not
        // restart from zero.
        setState(kv("phase", "downloading", "n", 0.0, "m", (double) plan.need.size(),
                "bytes", (double) plan.partial, "total", (double) plan.bytes), false);
        List<Item> items = new ArrayList<>(plan.need.values());
        AtomicLong bytes = new AtomicLong(plan.partial);
        AtomicBoolean abort = new AtomicBoolean(false);
        AtomicInteger next = new AtomicInteger(0), n = new AtomicInteger(0);
        // Arrays let the worker lambdas share the first failure; access is synchronized on the
        // array.
        IOException[] first = new IOException[1];

        // null when the index blob is already local and so absent from need.
        Item idx = indexHash == null ? null : plan.need.get(indexHash);
        if (idx != null) {
            items.remove(idx);
            // Fetched on the calling thread; its failure propagates directly before any worker
            // starts.
            fetchBlob(idx, bytes, abort);
            setState(kv("n", (double) n.incrementAndGet()), true);
        }
        // The gate checks the index before the bulk download, so a refused site costs only the
        // index bytes.
        if (gate != null) gate.check();

        // Concurrency 4 with 2 items gives 2 threads; with no items one thread starts and exits at
        // once.
        int workers = Math.max(1, Math.min(cfg.concurrency, items.size()));
        List<Thread> ts = new ArrayList<>();
        for (int w = 0; w < workers; w++) {
            Thread t = new Thread(() -> {
                while (!abort.get()) {
                    // The shared counter hands each item to exactly one worker.
                    int i = next.getAndIncrement();
                    if (i >= items.size()) break;
                    try {
                        fetchBlob(items.get(i), bytes, abort);
                        setState(kv("n", (double) n.incrementAndGet()), true);
                    } catch (IOException e) {
                        // Only the first failure is kept; later ones are dropped.
                        synchronized (first) {
                            if (first[0] == null) first[0] = e;
                        }
                        abort.set(true);
                    } catch (RuntimeException e) {
                        synchronized (first) {
                            if (first[0] == null) first[0] = new UpdateError("download: " + e);
                        }
                        abort.set(true);
                    }
                }
            }, "elven-dl-" + w);
            t.start();
            ts.add(t);
        }
        // Every worker is joined even after a failure, so none is still writing when this method
        // returns or throws.
        for (Thread t : ts)
            try {
                t.join();
            } catch (InterruptedException e) {
                // An interrupted wait aborts the workers and restores the interrupt flag.
                abort.set(true);
                Thread.currentThread().interrupt();
            }
        if (first[0] != null) throw first[0];
        // An unthrottled update with the final count and bytes.
        setState(kv("n", (double) n.get(), "bytes", (double) bytes.get()), false);
    }

    // ====================================================== assembly

    private File assemble(Map<String, Object> manifest) throws IOException {
        // The same probed mode is recorded in build.json so prune and commit know how files were
        // placed.
        String mode = placeMode();
        Map<String, List<File>> sources = PLACE_COPY.equals(mode) ? buildSources() : null;
        mkdirs(builds);
        String id = MiniJson.str(manifest.get("build"));
        // assembled under a prefixed name, then moved into place.
        File assembly = new File(builds, ASM_PREFIX + id);
        // A leftover assembly of the same id is cleared first.
        rmrf(assembly);
        File www = new File(assembly, "www");
        mkdirs(www);
        LinkedHashMap<String, Object> idx = new LinkedHashMap<>();
        Map<String, Object> files = MiniJson.obj(manifest.get("files"));
        for (Map.Entry<String, Object> fe : files.entrySet()) {
            if (extras.containsKey(fe.getKey())) continue;
            Map<String, Object> f = MiniJson.obj(fe.getValue());
            String sha = MiniJson.str(f.get("sha256"));
            long size = MiniJson.num(f.get("size"), -1);
            File dst = disk(www, fe.getKey());
            File src = blob(sha);
            mkdirs(dst.getParentFile());
            if (fe.getKey().equals("index.html")) {
                // the index is rewritten for the app; the original stays in the store.
                String original = new String(readAll(src), StandardCharsets.UTF_8);
                String injected;
                try {
                    // The rewrite uses the three.js version and csp; an index it cannot rewrite
                    // refuses the build.
                    injected = IndexRewrite.appIndex(original, three, cfg.csp);
                } catch (IllegalArgumentException e) {
                    throw new RefusedError("index: " + e.getMessage());
                }
                byte[] b = injected.getBytes(StandardCharsets.UTF_8);
                // Written as a real file in every mode, because it differs from the blob.
                writeAtomic(dst, b);
                // Hash and size of the rewritten bytes, so loadBuild can check the index on disk.
                idx.put("sha256", hex(MessageDigestHolder.sha(b)));
                idx.put("size", (double) b.length);
            } else {
                // In link modes src stays the store blob; in copy mode a checked file of a kept
                // build may serve instead.
                if (sources != null) src = sourceOf(sha, size, false, sources);
                if (src == null) throw new MismatchError("no bytes for " + fe.getKey() + " in the store or a kept build");
                put(mode, src, dst, fe.getKey(), sha);
                // Each placed file is checked by length, which catches a truncated copy.
                if (dst.length() != size) throw new MismatchError("size after placing " + fe.getKey());
            }
        }
        LinkedHashMap<String, Object> extrasRec = new LinkedHashMap<>();
        for (Extra e : extras.values()) {
            File dst = disk(www, e.path);
            mkdirs(dst.getParentFile());
            // App files are placed from their store blobs, which ensureExtras provided before the
            // download.
            put(mode, blob(e.sha256), dst, e.path, e.sha256);
            if (dst.length() != e.size) throw new MismatchError("size after placing " + e.path);
            extrasRec.put(e.path, e.sha256);
        }
        LinkedHashMap<String, Object> meta = new LinkedHashMap<>();
        meta.put("v", 1.0);
        meta.put("build", id);
        meta.put("manifest", manifest);
        meta.put("index", idx);
        meta.put("three", three);
        meta.put("extras", extrasRec);
        meta.put("place", mode);
        // recoverPointer orders builds by this timestamp.
        meta.put("assembledAt", iso(System.currentTimeMillis()));
        meta.put("appCode", (double) cfg.appCode);
        // build.json goes in before the move, so a folder under its final name is complete.
        writeAtomic(new File(assembly, BUILD_FILE), MiniJson.write(meta).getBytes(StandardCharsets.UTF_8));
        File dst = new File(builds, id);
        // A build with the same id is replaced, not merged.
        rmrf(dst);
        cfg.fs.replace(assembly, dst);
        return dst;
    }

    // ====================================================== check

    /**
     * Fetches the manifest and, if it names a new build, downloads and assembles it and puts
     * it on trial. Returns {@code busy} while another check runs.
     * @param allowMetered  download on a metered network even beyond {@link Config#smallMetered}.
     * @param force         retry a build that failed before and hash every reused file again.
     */
    public Map<String, Object> check(boolean allowMetered, boolean force) {
        // Concurrent calls get kind busy at once instead of waiting.
        if (!busy.compareAndSet(false, true)) return kv("kind", "busy");
        try {
            lastCheck = System.currentTimeMillis();
            // A build waiting for a reload keeps showing ready while the new check runs.
            setState("phase", isPending() ? "ready" : "checking", "error", "",
                    "kind", "", "metered", false, "gameOld", false);

            Map<String, Object> manifest;
            try {
                manifest = fetchManifest();
            } catch (IOException e) {
                // A refused manifest and an unreachable site are reported as different kinds.
                String kind = e instanceof RefusedError ? "refused" : "offline";
                setState("phase", pendingPhase(), "error", ManifestRules.cut(String.valueOf(e.getMessage()), 100), "kind", kind);
                return kv("kind", kind, "why", String.valueOf(e.getMessage()));
            }

            // decide returns retry after a mismatch; the manifest is fetched once more and a
            // second retry fails the check.
            for (int attempt = 1; ; attempt++) {
                Map<String, Object> dec = decide(manifest, allowMetered, force);
                if (!"retry".equals(dec.get("kind"))) {
                    setState("kind", dec.get("kind"));
                    return dec;
                }
                // one more try with a fresh manifest.
                if (attempt >= 2) return failAll(String.valueOf(dec.get("why")));
                try {
                    manifest = fetchManifest();
                } catch (IOException e) {
                    return failAll("manifest again: " + e.getMessage());
                }
            }
        } finally {
            busy.set(false);
            if ("checking".equals(state().get("phase"))) setState("phase", "idle");
        }
    }

    private Map<String, Object> failAll(String why) {
        // The message in the state is shortened to 100 characters; the returned why is complete.
        setState("phase", "failed", "error", ManifestRules.cut(why, 100), "kind", "failed");
        return kv("kind", "failed", "why", why);
    }

    private String pendingPhase() {
        return isPending() ? "ready" : "idle";
    }

    /** True when a build on trial is active but not the one running. */
    public boolean isPending() {
        synchronized (lock) {
            // Pending means a trial build is active but the page has not reported loading it
            // through markLoaded.
            return active != null && ptr.trial && !active.id.equals(running);
        }
    }

    private Map<String, Object> decide(Map<String, Object> manifest, boolean allowMetered, boolean force) {
        String id = MiniJson.str(manifest.get("build"));
        Build activeCached;
        Pointer ptrCached;
        // active and ptr are read together under lock; later steps use these references.
        synchronized (lock) {
            activeCached = active;
            ptrCached = ptr;
        }

        long minCode = minCode(manifest);
        // The app is too old for this manifest, so nothing is downloaded.
        if (minCode > cfg.appCode) {
            // the app itself must be updated first.
            setState("phase", "installer", "installer", true, "target", id);
            return kv("kind", "installer", "min", (double) minCode);
        }
        // Cleared on each pass that gets past the installer test.
        setState("installer", false);

        // required when simHash or wh differ from the active build.
        boolean required = activeCached != null
                && manifest.get("simHash") instanceof String && manifest.get("wh") instanceof String
                && activeCached.manifest.get("simHash") instanceof String && activeCached.manifest.get("wh") instanceof String
                && (!manifest.get("simHash").equals(activeCached.manifest.get("simHash"))
                || !manifest.get("wh").equals(activeCached.manifest.get("wh")));

        // The same build is up to date; required is false here and is also false whenever there is
        // no active build or one of the four values is not a string.
        if (activeCached != null && id.equals(activeCached.id)) {
            setState("phase", pendingPhase(), "target", ptrCached.trial ? activeCached.id : "", "required", false);
            return kv("kind", "uptodate", "id", activeCached.id);
        }
        boolean known;
        synchronized (lock) {
            // A build that failed before is skipped unless force, which also removes its failed
            // entry and saves the pointer.
            known = ptrCached.failed.containsKey(id) && !force;
            if (force && ptrCached.failed.remove(id) != null) savePointerQuietly();
        }
        if (known) {
            setState("phase", pendingPhase(), "required", false, "failedStart", true);
            return kv("kind", "known-bad", "id", id);
        }
        setState("failedStart", false);
        // A new build waits until commit or rollback ends the current trial.
        if (ptrCached.trial) {
            setState("phase", pendingPhase());
            return kv("kind", "trial-pending", "id", ptrCached.current);
        }
        // Checked after the cheap exits, so an unusable shell.json still lets up-to-date and
        // known-bad results through.
        if (!extrasProblem.isEmpty()) return failAll(extrasProblem);

        setState("phase", "checking", "target", id, "required", required);
        Plan plan;
        String mode;
        try {
            mode = placeMode();
            // with copies, the previous build is given up to save space.
            if (PLACE_COPY.equals(mode)) dropPrevious();
            plan = planOf(manifest, force);
        } catch (IOException e) {
            // A full device hit while probing or planning: needBytes is at least spaceSlack or one
            // byte more than free, so 5 MiB free reports 8 MiB needed.
            if (e instanceof NoSpaceError) {
                long avail = cfg.fs.usable(root);
                setState("phase", "nospace", "needBytes", (double) Math.max(cfg.spaceSlack, 1 + avail),
                        "freeBytes", (double) avail, "error", "no space");
                return kv("kind", "nospace", "why", e.getMessage(), "needBytes", (double) Math.max(cfg.spaceSlack, 1 + avail),
                        "freeBytes", (double) avail);
            }
            setState("phase", "failed", "error", ManifestRules.cut(String.valueOf(e.getMessage()), 100),
                    "required", required);
            return kv("kind", "failed", "why", String.valueOf(e.getMessage()));
        }
        // Bytes left to fetch after counting partial downloads; never negative.
        long toFetch = Math.max(0, plan.bytes - plan.partial);
        setState("target", id, "required", required, "n", 0.0,
                "m", (double) plan.need.size(), "bytes", (double) plan.partial,
                "total", (double) plan.bytes, "place", mode);

        // A plan needing no download still reserves copyBytes plus spaceSlack.
        long need = (toFetch == 0 ? 0 : (long) Math.ceil(toFetch * cfg.spaceFactor)) + plan.copyBytes + cfg.spaceSlack;
        long free = cfg.fs.usable(root);
        // A negative free value means unknown and skips the space test.
        if (free >= 0 && free < need) {
            setState("phase", "nospace", "needBytes", (double) need, "freeBytes", (double) free, "error", "no space");
            return kv("kind", "nospace", "needBytes", (double) need, "freeBytes", (double) free);
        }

        boolean metered = cfg.net != null && cfg.net.metered();
        // On a metered network a download stops unless allowed, when no game is active or it
        // exceeds smallMetered; nothing to fetch never stops.
        if (toFetch > 0 && metered && !allowMetered && (activeCached == null || toFetch > cfg.smallMetered)) {
            setState("phase", "metered", "metered", true);
            return kv("kind", "metered", "bytes", (double) toFetch, "total", (double) plan.bytes);
        }

        // The manifest has passed validation, so index.html is assumed to be listed with a sha256.
        String indexSha = MiniJson.str(MiniJson.obj(MiniJson.obj(manifest.get("files"))
                .get("index.html")).get("sha256"));
        try {
            // ensureExtras runs first so assembly finds every app blob; the loop after it deletes
            // .part files whose sha (the name minus its five-character suffix) this plan does not
            // need.
            ensureExtras();
            // .part files of blobs this plan does not need.
            for (File f : listOrEmpty(store))
                if (f.getName().endsWith(".part") && !plan.need.containsKey(f.getName().substring(0, f.getName().length() - 5)))
                    delete(f);
            // The gate runs after the index blob is in the store and before any other file.
            downloadAll(plan, indexSha, () -> gateIndex(indexSha));
        } catch (MismatchError e) {
            return kv("kind", "retry", "why", e.getMessage());
        } catch (NoSpaceError e) {
            setState("phase", "nospace", "needBytes", (double) need, "freeBytes", (double) cfg.fs.usable(root), "error", "no space");
            return kv("kind", "nospace", "why", e.getMessage(), "needBytes", (double) need, "freeBytes", (double) cfg.fs.usable(root));
        } catch (IndexError e) {
            // IndexError must be caught before the general IOException; only a non-gameOld refusal
            // is recorded as failed, so a game that predates the app is tried again on the next
            // check.
            synchronized (lock) {
                if (!e.gameOld) {
                    ptr.failed.put(id, kv("at", (double) System.currentTimeMillis(),
                            "why", ManifestRules.cut(String.valueOf(e.getMessage()), 80)));
                    savePointerQuietly();
                }
            }
            setState("phase", "failed", "error", ManifestRules.cut(String.valueOf(e.getMessage()), 100),
                    "required", required, "gameOld", e.gameOld);
            return kv("kind", "refused", "why", String.valueOf(e.getMessage()), "gameOld", e.gameOld);
        } catch (IOException e) {
            // A refusal reports kind refused; any other failure reports kind failed.
            String kind = e instanceof RefusedError ? "refused" : "failed";
            setState("phase", "failed", "error", ManifestRules.cut(String.valueOf(e.getMessage()), 100), "required", required);
            return kv("kind", kind, "why", String.valueOf(e.getMessage()));
        }

        Build built;
        try {
            assemble(manifest);
            built = loadBuild(id);
            // An assembled build that loadBuild rejects is treated as a mismatch and retried.
            if (built.bad != null) throw new MismatchError("the assembled build is not usable: " + built.bad);
        } catch (IOException e) {
            // The partial assembly folder is removed on every failure.
            rmrf(new File(builds, ASM_PREFIX + id));
            if (e instanceof MismatchError) {
                // Only blobs this plan downloaded are deleted; reused ones are kept.
                for (Item it : plan.need.values()) delete(blob(it.sha)); // downloaded again on the retry.
                return kv("kind", "retry", "why", e.getMessage());
            }
            // A refused index at assembly marks the build failed, so later checks skip it unless
            // force.
            if (e instanceof RefusedError) {
                synchronized (lock) {
                    ptr.failed.put(id, kv("at", (double) System.currentTimeMillis(), "why",
                            ManifestRules.cut(String.valueOf(e.getMessage()), 80)));
                    savePointerQuietly();
                }
                setState("phase", pendingPhase(), "error", ManifestRules.cut(String.valueOf(e.getMessage()), 100));
                return kv("kind", "refused", "why", e.getMessage());
            }
            if (e instanceof NoSpaceError) {
                setState("phase", "nospace", "needBytes", (double) need, "freeBytes", (double) cfg.fs.usable(root), "error", "no space");
                return kv("kind", "nospace", "why", e.getMessage());
            }
            setState("phase", "failed", "error", ManifestRules.cut(String.valueOf(e.getMessage()), 100));
            return kv("kind", "failed", "why", String.valueOf(e.getMessage()));
        }

        // the new build becomes current on trial; the old pointer is kept if saving fails.
        try {
            synchronized (lock) {
                // A fresh pointer carries over the failed map and clears held.
                Pointer np = new Pointer();
                np.current = id;
                np.previous = activeCached == null ? null : activeCached.id;
                np.trial = true;
                np.trialStarts = 0;
                np.failed = ptr.failed;
                np.held = null;
                Pointer old = ptr;
                // The new pointer is installed only if it saves; on failure the old one is
                // restored before rethrowing.
                ptr = np;
                try {
                    savePointer();
                } catch (IOException e) {
                    ptr = old;
                    throw e;
                }
                // active changes only after the pointer is saved.
                active = built;
                // This process installed the build, so startPick will not count a start of it.
                startCounted = true;
            }
        } catch (IOException e) {
            setState("phase", "failed", "error", "pointer: " + ManifestRules.cut(String.valueOf(e.getMessage()), 80));

            // The same mapping as spaceOr decides between kinds nospace and failed.
            return kv("kind", spaceOr(e, e) instanceof NoSpaceError ? "nospace" : "failed", "why", "pointer: " + e.getMessage());
        }
        // Vacuums while busy is still held, so no other check starts mid-prune.
        prune(true);
        setState("phase", "ready", "target", id, "required", required);
        return kv("kind", "ready", "id", id, "forced", required, "files", (double) plan.need.size(),
                "bytes", (double) plan.bytes, "reused", (double) plan.reuse);
    }

    /** Refuses an index that cannot be rewritten for the app, or a game without an Android branch. */
    private void gateIndex(String indexSha) throws IOException {
        // A missing index blob is treated as a mismatch and retried.
        File b = blob(indexSha);
        if (!b.isFile()) throw new MismatchError("index.html is not in the store");
        String html = new String(readAll(b), StandardCharsets.UTF_8);
        try {
            // The rewritten text is discarded; only whether the rewrite succeeds matters here.
            IndexRewrite.appIndex(html, three, cfg.csp);
        } catch (IllegalArgumentException e) {
            // gameOld false: the index itself is unusable, and decide records the build as failed.
            throw new IndexError("index: " + e.getMessage(), false);
        }
        // gameOld true: the site's game is too old for the app, which decide does not record as
        // failed.
        if (!IndexRewrite.androidReady(html))
            throw new IndexError("index: the game of the site predates the Android app (no ELVEN_ANDROID branch in its load guard)", true);
    }

    // ====================================================== pointer: loaded / commit / rollback

    /** Records the build the page loaded; a pending update that is now running ends its phase. */
    public void markLoaded(String id) {
        boolean runsActive;
        synchronized (lock) {
            // A null id is stored as empty, which matches no build.
            running = id == null ? "" : id;
            runsActive = active != null && active.id.equals(running);
        }
        String ph = String.valueOf(state().get("phase"));
        // ready or applying ends only when the loaded build is the active one.
        if ((ph.equals("ready") || ph.equals("applying")) && runsActive)
            setState("phase", "idle", "build", running);
        else
            setState("build", running);
    }

    /** Ends the trial and keeps the current build. False when not on trial. */
    public boolean commit() {
        synchronized (lock) {
            // Not on trial returns false with nothing changed.
            if (!ptr.trial) return false;
            ptr.trial = false;
            ptr.trialStarts = 0;
            // A build of copies drops its previous build, which would otherwise keep a full second
            // copy of the files.
            if (PLACE_COPY.equals(placeOf(active))) ptr.previous = null;
            savePointerQuietly();
        }
        // Vacuums after the pointer is saved so the store follows the committed state.
        vacuumUnlessBusy();
        setState("phase", "idle", "target", "", "required", false, "force", false,
                "deadline", 0.0, "failedStart", false);
        return true;
    }

    /** Marks the build on trial failed and goes back to the previous one. Returns the failed id
     * and the new www folder, or null when not on trial. */
    public String[] rollback(String why) {
        String bad;
        synchronized (lock) {
            // Not on trial, or without a current build, returns null and changes nothing.
            if (!ptr.trial || ptr.current == null) return null;
            bad = ptr.current;
            // The failed map is trimmed to failedKeep, oldest first, as readPointer does.
            ptr.failed.put(bad, kv("at", (double) System.currentTimeMillis(),
                    "why", ManifestRules.cut(String.valueOf(why), 80)));
            while (ptr.failed.size() > cfg.failedKeep) ptr.failed.remove(ptr.failed.keySet().iterator().next());
            // The previous build becomes current and is no longer on trial.
            ptr.current = ptr.previous;
            ptr.previous = null;
            ptr.trial = false;
            ptr.trialStarts = 0;
            // A previous build that fails loadBuild is dropped too, leaving no build.
            Build b = ptr.current == null ? null : loadBuild(ptr.current);
            if (b != null && b.bad != null) {
                ptr.current = null;
                b = null;
            }
            // with no build left, the failed one is kept on disk.
            ptr.held = ptr.current == null ? bad : null;
            active = b;
            // The page still shows the failed build, so running is cleared.
            running = "";
            savePointerQuietly();
        }
        // Vacuums unless a check runs, removing blobs only the failed build needed.
        vacuumUnlessBusy();
        setState("phase", "failed", "error", "rolled back from " + bad, "target", "",
                "required", false, "failedStart", true);
        // The second element is null when no build is left.
        return new String[]{bad, activeWww()};
    }

    // ====================================================== accessors

    /** The www folder of the active build, or null. */
    public String activeWww() {
        synchronized (lock) {
            // The path reflects the build that the pointer names, not necessarily the one the page
            // loaded.
            return active == null ? null : active.www.getPath();
        }
    }

    public String activeId() {
        synchronized (lock) {
            return active == null ? null : active.id;
        }
    }

    /** The build id of a www folder under builds/, or null. */
    public String idOfWww(String www) {
        // Example: builds/abc/www under this root gives "abc"; a www folder elsewhere gives null.
        if (www == null) return null;
        File f = new File(www);
        File d = f.getParentFile();
        // Compared as absolute paths so relative and absolute forms of the same folder match.
        if ("www".equals(f.getName()) && d != null && d.getParentFile() != null
                && d.getParentFile().getAbsolutePath().equals(builds.getAbsolutePath())
                && idOk(d.getName())) return d.getName();
        return null;
    }

    public boolean onTrial() {
        synchronized (lock) {
            return ptr.trial;
        }
    }

    public Map<String, Object> pointer() {
        synchronized (lock) {
            // Returns a fresh map built by toJson, whose failed entry is the pointer's own map.
            return ptr.toJson();
        }
    }

    public boolean busy() {
        return busy.get();
    }

    public long lastCheckAt() {
        return lastCheck;
    }

    public void setPhase(String phase) {
        // Not throttled, so listeners see the phase at once.
        setState("phase", phase);
    }

    public void setForce(boolean on, long deadline) {
        setState("force", on, "deadline", (double) deadline);
    }

    public String extrasProblem() {
        return extrasProblem;
    }

    public File storeDir() {
        return store;
    }

    public File buildsDir() {
        return builds;
    }

    private File blob(String sha) {
        // Blobs are named by their sha256 directly in the store folder.
        return new File(store, sha);
    }

    static File disk(File root, String path) {
        // Manifest paths use '/', converted to the platform separator.
        return new File(root, path.replace('/', File.separatorChar));
    }

    private static List<File> listOrEmpty(File d) {
        // listFiles gives null for a missing folder; callers get an empty list instead.
        File[] fs = d.listFiles();
        ArrayList<File> out = new ArrayList<>();
        if (fs != null) Collections.addAll(out, fs);
        return out;
    }

    /** A full device, told by the error type or its message. */
    static boolean isNoSpace(IOException e) {
        // Besides NoSpaceError, the message is searched for ENOSPC or "No space left", as reported
        // by the platform.
        String m = String.valueOf(e.getMessage());
        return e instanceof NoSpaceError || m.contains("ENOSPC") || m.contains("No space left");
    }

    private static IOException spaceOr(IOException e, IOException otherwise) {
        // The replacement carries a fixed message; otherwise the given exception is returned
        // unchanged.
        return isNoSpace(e) ? new NoSpaceError("no space left on the device") : otherwise;
    }

    private void writeAtomic(File dst, byte[] bytes) throws IOException {
        mkdirs(dst.getParentFile());
        // A nanoTime suffix keeps concurrent temporaries apart; init deletes the pointer's
        // leftovers.
        File tmp = new File(dst.getPath() + ".tmp-" + Long.toHexString(System.nanoTime()));
        OutputStream fo = null;
        try {
            fo = cfg.fs.out(tmp, false);
            fo.write(bytes);
            fo.close();
            fo = null;
            // Synced before the rename so the file taking dst's name is complete on the device.
            cfg.fs.sync(tmp);
            cfg.fs.replace(tmp, dst);
        } catch (IOException e) {
            closeQuietly(fo);
            // A failed write leaves dst untouched and removes the temporary.
            delete(tmp);
            throw spaceOr(e, e);
        }
    }

    private static Map<String, Object> readJsonObj(File f) {
        try {
            // Any failure, a missing file or invalid JSON, returns null, which callers treat as
            // absent.
            return MiniJson.obj(MiniJson.parse(new String(readAll(f), StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return null;
        }
    }

    static byte[] readAll(File f) throws IOException {
        InputStream is = new FileInputStream(f);
        try {
            // The initial capacity follows the file length, at least 16 and at most 64 MiB.
            ByteArrayOutputStream bos = new ByteArrayOutputStream((int) Math.max(16, Math.min(f.length(), 64 << 20)));
            byte[] b = new byte[65536];
            for (int n; (n = is.read(b)) >= 0; ) bos.write(b, 0, n);
            return bos.toByteArray();
        } finally {
            is.close();
        }
    }

    static String sha256(File f) throws IOException {
        // A new digest per call, so concurrent workers never share one.
        MessageDigest md = MessageDigestHolder.get();
        InputStream is = new FileInputStream(f);
        try {
            // Read in 1 MiB chunks so large blobs are hashed without loading them whole.
            byte[] b = new byte[1 << 20];
            for (int n; (n = is.read(b)) >= 0; ) md.update(b, 0, n);
        } finally {
            is.close();
        }
        return hex(md.digest());
    }

    static String hex(byte[] d) {
        StringBuilder sb = new StringBuilder(d.length * 2);
        for (byte b : d)
            sb.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        return sb.toString();
    }

    static String iso(long t) {
        // A new formatter per call, so none is shared between threads; fixed-width UTC output
        // sorts by time as text.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(t));
    }

    private static String join(List<String> l, int max) {
        StringBuilder sb = new StringBuilder();
        // At most max items, joined with "; ".
        for (int i = 0; i < l.size() && i < max; i++) {
            if (i > 0) sb.append("; ");
            sb.append(l.get(i));
        }
        return sb.toString();
    }

    static void mkdirs(File d) throws IOException {
        if (d == null || d.isDirectory()) return;
        // A folder that another thread made in the meantime is accepted.
        if (!d.mkdirs() && !d.isDirectory()) throw new IOException("cannot make the folder " + d.getName());
    }

    static void delete(File f) {
        // Failure to delete is ignored; a later prune or plan deals with leftovers.
        if (f != null && f.exists()) //noinspection ResultOfMethodCallIgnored
            f.delete();
    }

    static void rmrf(File f) {
        if (f == null || !f.exists()) return;
        // Children are removed first, since a folder must be empty to delete it.
        File[] kids = f.isDirectory() ? f.listFiles() : null;
        if (kids != null) for (File k : kids) rmrf(k);
        delete(f);
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ignore) {
        }
    }

    // ====================================================== data

    static final class NetError extends UpdateError {
        /**
         * Network problems; check reports them as offline when fetching the manifest and as failed
         * during a download.
         */
        NetError(String m) {
            super(m);
        }
    }

    /**
     * Bytes that disagree with the manifest; check answers with one more try on a fresh manifest.
     */
    static final class MismatchError extends UpdateError {
        MismatchError(String m) {
            super(m);
        }
    }

    /**
     * Not final so IndexError can extend it; a refusal is not retried.
     */
    static class RefusedError extends UpdateError {
        RefusedError(String m) {
            super(m);
        }
    }

    static final class MessageDigestHolder {
        /**
         * A new SHA-256 digest each call; its absence is an IllegalStateException.
         */
        static MessageDigest get() {
            try {
                return MessageDigest.getInstance("SHA-256");
            } catch (Exception e) {
                throw new IllegalStateException("no SHA-256");
            }
        }

        static byte[] sha(byte[] b) {
            return get().digest(b);
        }
    }

    /**
     * One blob to download: its sha256, expected size, and the first manifest path naming it, used
     * for the url.
     */
    static final class Item {
        final String sha, path;
        final long size;

        Item(String sha, long size, String path) {
            this.sha = sha;
            this.size = size;
            this.path = path;
        }
    }

    /**
     * One app file: its path in www, its packaged asset path, and the expected sha256 and size.
     */
    static final class Extra {
        final String path, asset, sha256;
        final long size;

        Extra(String path, String asset, String sha256, long size) {
            this.path = path;
            this.asset = asset;
            this.sha256 = sha256;
            this.size = size;
        }
    }

    static final class Plan {
        /**
         * need is keyed by sha256 in manifest order; bytes counts planned downloads, partial the
         * bytes already in .part files, copyBytes the bytes copy mode will write, and reuse the
         * shas found locally.
         */
        final LinkedHashMap<String, Item> need = new LinkedHashMap<>();
        long bytes = 0, partial = 0, copyBytes = 0;
        int reuse = 0;
    }

    static final class Pointer {
        String current, previous, held;
        boolean trial;
        int trialStarts;
        LinkedHashMap<String, Object> failed = new LinkedHashMap<>();

        /**
         * Null fields are written as JSON null so every key is present when readPointer reads the
         * file back.
         */
        Map<String, Object> toJson() {
            LinkedHashMap<String, Object> m = new LinkedHashMap<>();
            m.put("v", 1.0);
            m.put("current", current == null ? MiniJson.NULL : current);
            m.put("previous", previous == null ? MiniJson.NULL : previous);
            m.put("trial", trial);
            m.put("trialStarts", (double) trialStarts);
            m.put("failed", failed);
            m.put("held", held == null ? MiniJson.NULL : held);
            return m;
        }
    }

    /**
     * A loaded build: dir, www, manifest and meta are null whenever bad is set.
     */
    static final class Build {
        final String id;
        final File dir, www;
        final Map<String, Object> manifest, meta;
        final String bad; // non-null: why the build is unusable.

        Build(String id, File dir, Map<String, Object> manifest, Map<String, Object> meta, String bad) {
            this.id = id;
            this.dir = dir;
            this.www = dir == null ? null : new File(dir, "www");
            this.manifest = manifest;
            this.meta = meta;
            this.bad = bad;
        }
    }

    /**
     * A full device; check reports kind nospace with the needed and free bytes.
     */
    static final class NoSpaceError extends UpdateError {
        NoSpaceError(String m) {
            super(m);
        }
    }

    /** The site's index cannot be used; {@code gameOld} means its game predates the app. */
    static final class IndexError extends RefusedError {
        /**
         * True when the site's game predates the app; decide then does not mark the build failed.
         */
        final boolean gameOld;

        IndexError(String m, boolean gameOld) {
            super(m);
            this.gameOld = gameOld;
        }
    }

    /**
     * An IOException, so it passes through IOException signatures; catch blocks must list it
     * before IOException to keep its type.
     */
    static class UpdateError extends IOException {
        UpdateError(String m) {
            super(m);
        }
    }
}
