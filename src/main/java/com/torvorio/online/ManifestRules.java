/*
 * Checks a manifest already parsed into maps, doubles and strings by MiniJson, and reports every
 * problem it finds in one Result instead of stopping at the first. validate checks the top-level
 * fields first, then each file entry: pathProblem for the key, then the hash, the size, case-only
 * duplicates and paths that are both a file and a folder, and finally index.html and the total
 * size. isoDate serves builtAt. urlPath is independent of validation and only percent-encodes a
 * path. All members are static and keep no state between calls.
 */
package com.torvorio.online;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * hosted/manifest.json: structural checks of the parsed manifest. Per file
 * there is a path, a hash and a size; paths, formats and sizes are checked
 * against the limits below. Nothing here touches a file.
 */
final class ManifestRules {

    /**
     * The caps: 6,000 files, 1 GiB in total, 100 MiB per file, 2 MiB
     * manifest, 200 characters per path, 12 segments deep, 100 per segment.
     * Sizes are the declared "size" values.
     */
    static final int MAX_FILES = 6000;
    static final long MAX_TOTAL_BYTES = 1073741824L;
    static final long MAX_FILE_BYTES = 104857600L;
    static final int MAX_MANIFEST_BYTES = 2 * 1024 * 1024;
    static final int MAX_PATH = 200;
    static final int MAX_SEGMENTS = 12;
    static final int MAX_SEGMENT = 100;

    /**
     * Matches a whole segment, with or without an extension and in any case, so "Aux.json" and
     * "com1" match while "console" does not.
     */
    static final Pattern RESERVED = Pattern.compile("(con|prn|aux|nul|conin\\$|conout\\$|clock\\$|com[0-9\u00b9\u00b2\u00b3]|lpt[0-9\u00b9\u00b2\u00b3])(\\..*)?", Pattern.CASE_INSENSITIVE);
    /**
     * A segment must start with a letter or digit and may not contain spaces, so "a b" fails here.
     */
    static final Pattern SEGMENT = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._()+@=,-]*");
    /**
     * A tilde followed by a digit anywhere in a segment, as in "PROGRA~1", counts as a short name.
     */
    static final Pattern SHORT_NAME = Pattern.compile(".*~[0-9].*", Pattern.DOTALL);
    static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");
    static final Pattern HEX8 = Pattern.compile("[0-9a-f]{8}");
    static final Pattern HASH = Pattern.compile("[0-9a-f]{8,64}");
    /**
     * Exactly three dot-separated numbers, such as "1.2.3", with nothing after them.
     */
    static final Pattern SEMVER = Pattern.compile("\\d{1,4}\\.\\d{1,5}\\.\\d{1,5}");
    static final Pattern BUILD_ID = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]{0,63}");

    /**
     * An ISO 8601 date with optional time; fractional seconds of 1 to 9
     * digits and an optional zone are accepted.
     */
    static final Pattern ISO_DATE = Pattern.compile(
            "[+-]?(\\d{4}|\\d{6})(-(\\d{2})(-(\\d{2}))?)?"
            + "(T(\\d{2}):(\\d{2})(:(\\d{2})(\\.\\d{1,9})?)?(Z|[+-]\\d{2}:\\d{2})?)?");

    private ManifestRules() {}

    /**
     * A null string counts as no match, so a missing field fails every pattern check made through
     * here.
     */
    static boolean matches(Pattern p, String s) {
        return s != null && p.matcher(s).matches();
    }

    /**
     * Returns the reason why a manifest file key is rejected, or "" if it is
     * safe to use it as a path relative to the workspace root.
     */
    static String pathProblem(Object key) {
        // Keys that are not strings get the same "empty" reason.
        if (!(key instanceof String)) return "empty";
        String s = (String) key;
        if (s.isEmpty()) return "empty";
        if (s.length() > MAX_PATH) return "too long";
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Rejects the C0 controls, DEL and the C1 range 0x80 to 0x9f.
            if (c < 0x20 || (c >= 0x7f && c <= 0x9f)) return "control character";
        }
        if (s.indexOf('\\') >= 0) return "backslash";
        if (s.indexOf(':') >= 0) return "colon (drive letter or stream)";
        if (s.charAt(0) == '/') return "absolute";
        if (s.endsWith("/")) return "directory";
        // The limit -1 keeps empty pieces, so "a//b" splits into "a", "" and "b" and fails as an
        // empty segment.
        String[] segs = s.split("/", -1);
        if (segs.length > MAX_SEGMENTS) return "too deep";
        for (String g : segs) {
            if (g.isEmpty()) return "empty segment";
            if (g.equals(".") || g.equals("..")) return "dot segment";
            if (g.length() > MAX_SEGMENT) return "segment too long";
            // The dot and trailing checks come before the SEGMENT pattern, which would also reject
            // these names; their order only picks the more specific reason.
            if (g.charAt(0) == '.') return "dot file";
            char tail = g.charAt(g.length() - 1);
            if (tail == '.' || tail == ' ') return "trailing dot or space";
            if (!matches(SEGMENT, g)) return "character outside the allowed set";
            if (matches(RESERVED, g)) return "reserved device name";
            if (matches(SHORT_NAME, g)) return "short (8.3) name";
        }
        return "";
    }

    /**
     * The path as it goes in a URL: every UTF-8 byte outside ASCII letters,
     * digits and -_.!~*'()/ becomes %XX in upper-case hex; '/' stays as the
     * segment separator.
     */
    static String urlPath(String path) {
        StringBuilder sb = new StringBuilder();
        for (byte b : path.getBytes(StandardCharsets.UTF_8)) {
            // The mask turns the signed byte into 0 to 255, so a byte 0xC3 is printed as C3 and
            // not as a negative number.
            int c = b & 0xff;
            boolean keep = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
                    || (c >= '0' && c <= '9') || "-_.!~*'()/".indexOf(c) >= 0;
            // For example "a b/é.js" becomes "a%20b/%C3%A9.js": the space and both UTF-8 bytes of
            // é are encoded, and the slash is kept.
            if (keep) sb.append((char) c);
            else sb.append('%').append(String.format(Locale.ROOT, "%02X", c));
        }
        return sb.toString();
    }

    /** ISO 8601 check, with range checks on month, day and time of day. */
    static boolean isoDate(String value) {
        if (value == null || value.isEmpty()) return false;
        Matcher m = ISO_DATE.matcher(value);
        if (!m.matches()) return false;
        // The ISO_DATE groups used here are 3 for the month, 5 for the day, 7 and 8 for the hour
        // and minute, and 10 for the seconds. A group is null when its part is absent.
        if (m.group(3) != null) {
            int month = Integer.parseInt(m.group(3));
            if (month < 1 || month > 12) return false;
        }
        if (m.group(5) != null) {
            int day = Integer.parseInt(m.group(5));
            if (day < 1 || day > 31) return false;
        }
        if (m.group(7) != null) {
            int hour = Integer.parseInt(m.group(7));
            int minute = Integer.parseInt(m.group(8));
            int second = m.group(10) == null ? 0 : Integer.parseInt(m.group(10));
            // Hour 24 is accepted only as the end of day, so "T24:00" passes and "T24:01" fails.
            if (hour > 24 || minute > 59 || second > 59 || (hour == 24 && (minute != 0 || second != 0))) return false;
        }
        return true;
    }

    /**
     * ok is true exactly when problems is empty. total adds only the sizes that passed their
     * check. count counts the entries whose path and entry object passed, even if their hash or
     * size failed.
     */
    static final class Result {
        final boolean ok;
        final List<String> problems;
        final long total;
        final int count;

        Result(boolean ok, List<String> problems, long total, int count) {
            this.ok = ok;
            this.problems = problems;
            this.total = total;
            this.count = count;
        }
    }

    /** The manifest's structural verification. */
    static Result validate(Object value) {
        List<String> problems = new ArrayList<>();
        Map<String, Object> m = MiniJson.obj(value);
        if (m == null) {
            problems.add("not an object");
            return new Result(false, problems, 0, 0);
        }
        Object v = m.get("v");
        /* JSON numbers are read as Double, so "v" must be exactly 1.0 */
        if (!(v instanceof Double) || ((Double) v).doubleValue() != 1.0) bad(problems, "v is not 1");
        if (!matches(BUILD_ID, MiniJson.str(m.get("build")))) bad(problems, "build id");
        Object hash = m.get("hash");
        // The hash is optional: an absent key or a JSON null skips the check.
        if (hash != null && hash != MiniJson.NULL && !matches(HASH, MiniJson.str(hash))) bad(problems, "hash");
        for (String k : new String[]{"simHash", "wh"}) {
            Object w = m.get(k);
            if (w != null && w != MiniJson.NULL && !matches(HEX8, MiniJson.str(w))) bad(problems, k);
        }
        Object mode = m.get("mode");
        // mode has no JSON-null exemption, so a null mode is reported like any other value outside
        // "login" and "guest".
        if (mode != null && !"login".equals(mode) && !"guest".equals(mode)) bad(problems, "mode");
        Object builtAt = m.get("builtAt");
        if (builtAt != null && builtAt != MiniJson.NULL) {
            // The length cap of 40 runs before the regex, so long strings never reach isoDate.
            if (!(builtAt instanceof String) || ((String) builtAt).length() > 40 || !isoDate((String) builtAt)) {
                bad(problems, "builtAt");
            }
        }
        Map<String, Object> shell = MiniJson.obj(m.get("shell"));
        if (shell == null || !matches(SEMVER, MiniJson.str(shell.get("min")))) bad(problems, "shell.min");

        Map<String, Object> files = MiniJson.obj(m.get("files"));
        if (files == null) {
            bad(problems, "files is not an object");
            return new Result(false, problems, 0, 0);
        }
        if (files.isEmpty()) bad(problems, "no files");
        if (files.size() > MAX_FILES) {
            bad(problems, "too many files");
            // Over the cap, the entries are not examined at all, and count reports the declared
            // number of files.
            return new Result(false, problems, 0, files.size());
        }
        long total = 0;
        int count = 0;
        Map<String, String> seen = new HashMap<>();
        List<String> ordered = new ArrayList<>();
        for (Map.Entry<String, Object> e : files.entrySet()) {
            String path = e.getKey();
            String why = pathProblem(path);
            if (!why.isEmpty()) {
                bad(problems, "path " + MiniJson.quote(cut(path, 60)) + ": " + why);
                continue;
            }
            Map<String, Object> entry = MiniJson.obj(e.getValue());
            if (entry == null) {
                bad(problems, "entry of " + path);
                continue;
            }
            if (!matches(SHA256, MiniJson.str(entry.get("sha256")))) bad(problems, "sha256 of " + path);
            Object size = entry.get("size");
            // A size that is not a whole number, is negative or is over 100 MiB is reported and
            // left out of the total.
            if (!MiniJson.isInt(size) || ((Double) size) < 0 || ((Double) size) > MAX_FILE_BYTES) {
                bad(problems, "size of " + path);
            } else {
                total += ((Double) size).longValue();
            }
            count++;
            // Comparing lowercased paths catches "A.js" next to "a.js". Only the first of them
            // goes to ordered, and seen keeps the lowercase form mapped to the last original path.
            String low = path.toLowerCase(Locale.ROOT);
            if (seen.containsKey(low)) bad(problems, "two paths differ only by case: " + path);
            else ordered.add(low);
            seen.put(low, path);
        }
        // Each prefix before a '/' is looked up among the file paths. With "img" and "img/a.png",
        // the prefix "img" is found, and the break reports each path at most once.
        for (String low : ordered) {
            int i = low.indexOf('/');
            while (i > 0) {
                if (seen.containsKey(low.substring(0, i))) {
                    bad(problems, "a path is both a file and a folder: " + low.substring(0, i));
                    break;
                }
                i = low.indexOf('/', i + 1);
            }
        }
        // The key must be exactly "index.html" at the root, in lower case.
        if (!files.containsKey("index.html")) bad(problems, "no index.html");
        if (total > MAX_TOTAL_BYTES) bad(problems, "total size over the cap");
        return new Result(problems.isEmpty(), problems, total, count);
    }

    /** Records a problem, keeping at most 100. */
    private static void bad(List<String> problems, String what) {
        // Problems after the hundredth are dropped, but ok stays false because the list is not
        // empty.
        if (problems.size() < 100) problems.add(what);
    }

    /** Truncates s to at most max characters. */
    static String cut(String s, int max) {
        return s.length() <= max ? s : s.substring(0, max);
    }
}
