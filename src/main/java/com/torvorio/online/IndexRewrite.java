package com.torvorio.online;

/**
 * The transformation that turns a hosted index.html into the one the
 * wrapper serves: CDN three.js URLs become local vendor paths and a
 * Content-Security-Policy meta tag follows the charset tag.
 */
final class IndexRewrite {

    /** Marker the index carries for the Android wrapper. */
    static final String ANDROID_FLAG = "ELVEN_ANDROID";

    static final String CHARSET = "<meta charset=\"utf-8\">";

    /**
     * Matched literally and case-sensitively, and androidReady requires the flag to appear after
     * it.
     */
    static final String GUARD = "guarda de carregamento";

    private IndexRewrite() {}

    /**
     * True when the index carries a loading guard and the Android marker
     * appears after it.
     */
    static boolean androidReady(String html) {
        int guard = html == null ? -1 : html.indexOf(GUARD);
        if (guard < 0) {
            return false;
        }
        // The search starts past the guard, so a flag found only before the guard does not count.
        // For example, a guard at index 10 (22 characters long) means the search starts at 32.
        return html.indexOf(ANDROID_FLAG, guard + GUARD.length()) >= 0;
    }

    /**
     * Points the three.js CDN URLs of the given version at the local
     * vendor tree. Without a version the index is returned unchanged.
     */
    static String rewriteIndex(String html, String threeVersion) {
        if (threeVersion == null || threeVersion.isEmpty()) {
            return html;
        }
        // Only URLs naming exactly this version are rewritten. Other versions stay as they are and
        // are then rejected by appIndex.
        String cdn = "https://cdn.jsdelivr.net/npm/three@" + threeVersion + "/";
        return html
                .replace(cdn + "build/three.module.js", "./vendor/three/build/three.module.js")
                .replace(cdn + "examples/jsm/", "./vendor/three/examples/jsm/");
    }

    /** A Content-Security-Policy meta tag carrying the given policy. */
    static String cspMeta(String policy) {
        // The policy goes in unescaped, so it must not contain a double quote.
        return "<meta http-equiv=\"Content-Security-Policy\" content=\"" + policy + "\">";
    }

    /**
     * The index the wrapper serves: rewritten through rewriteIndex, with
     * the policy inserted right after the charset tag.
     *
     * Throws when the rewrite changed nothing or left a CDN reference, and
     * when the charset tag is missing.
     */
    static String appIndex(String html, String threeVersion, String policy) {
        String rewritten = rewriteIndex(html, threeVersion);
        // The equals test catches an index that names no URL of this version. The contains test
        // catches any CDN URL that the two replacements left behind.
        if (rewritten.equals(html) || rewritten.contains("cdn.jsdelivr.net")) {
            throw new IllegalArgumentException(
                    "index.html does not name three@" + threeVersion + " on the CDN the way rewriteIndex expects");
        }
        int at = rewritten.indexOf(CHARSET);
        if (at < 0) {
            throw new IllegalArgumentException("index.html has no " + CHARSET);
        }
        // The policy is inserted on a new line right after the first charset tag only.
        int end = at + CHARSET.length();
        return rewritten.substring(0, end) + "\n" + cspMeta(policy) + rewritten.substring(end);
    }
}
