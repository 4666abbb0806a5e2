package com.torvorio.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The rules the updater rests on: MiniJson, ManifestRules and IndexRewrite. */
public class RulesTest {

    @Test
    public void miniJsonReadsAndWritesBackWhatItRead() {
        String text = "{\"z\":1,\"a\":[true,null,-2.5e1,\"t\\u00e9\\n\\\"\\\\\\/\"],\"m\":{}}";
        Map<String, Object> m = MiniJson.obj(MiniJson.parse(text));
        assertEquals(Arrays.asList("z", "a", "m"), Arrays.asList(m.keySet().toArray()));
        assertEquals(1.0, m.get("z"));
        List<?> a = (List<?>) m.get("a");
        assertSame(MiniJson.NULL, a.get(1));
        assertEquals(-25.0, a.get(2));
        assertEquals("t\u00e9\n\"\\/", a.get(3));
        String written = MiniJson.write(m);
        assertTrue(written, written.startsWith("{\"z\":1,"));
        assertEquals(m, MiniJson.parse(written));
        assertEquals("\"a\\u0001\\t\"", MiniJson.quote("a\u0001\t"));
        assertEquals(1e20, MiniJson.parse(MiniJson.write(1e20)));
    }

    @Test
    public void miniJsonRefusesMalformedText() {
        for (String bad : new String[]{"", "{} x", "{\"a\":1 \"b\":2}", "[1,]", "\"open", "01", "-", "1.", "{a:1}",
                "\"tab\there\"", "\"\\x\"", "tru", "[1]]"}) {
            assertThrows(bad, MiniJson.ParseError.class, () -> MiniJson.parse(bad));
        }
    }

    @Test
    public void miniJsonAccessorsTellTypesApart() {
        assertTrue(MiniJson.isInt(3.0));
        assertFalse(MiniJson.isInt(3.5));
        assertFalse(MiniJson.isInt(Double.POSITIVE_INFINITY));
        assertFalse(MiniJson.isInt("3"));
        assertEquals(7, MiniJson.num("3", 7));
        assertEquals(3, MiniJson.num(3.0, 7));
        assertEquals(null, MiniJson.obj(MiniJson.parse("[]")));
        assertEquals(null, MiniJson.str(1.0));
    }

    @Test
    public void pathRulesRefuseUnsafePaths() {
        String[][] cases = {
                {"", "empty"}, {"/a.js", "absolute"}, {"a/", "directory"}, {"a//b", "empty segment"},
                {"a/../b", "dot segment"}, {".env", "dot file"}, {"a\\b", "backslash"}, {"c:x", "colon (drive letter or stream)"},
                {"img/NUL.txt", "reserved device name"}, {"a b", "character outside the allowed set"},
                {"a.", "trailing dot or space"}, {"a\u0085b", "control character"}, {"a/b/c/d/e/f/g/h/i/j/k/l/m", "too deep"},
                {"img/a-b_(1)@2x.png", ""},
        };
        for (String[] c : cases) assertEquals(c[0], c[1], ManifestRules.pathProblem(c[0]));
        assertEquals("empty", ManifestRules.pathProblem(5.0));
        assertEquals("%C3%A9%20x/a.js", ManifestRules.urlPath("\u00e9 x/a.js"));
    }

    @Test
    public void isoDatesAreRangeChecked() {
        assertTrue(ManifestRules.isoDate("2024-05-06T24:00:00Z"));
        assertTrue(ManifestRules.isoDate("2024-05-06T07:08:09.123+02:00"));
        assertFalse(ManifestRules.isoDate("2024-13-01"));
        assertFalse(ManifestRules.isoDate("2024-05-32"));
        assertFalse(ManifestRules.isoDate("2024-05-06T24:30"));
        assertFalse(ManifestRules.isoDate("2024-05-06T10:00:60"));
    }

    private static final String SHA = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    private static ManifestRules.Result validate(String files, String more) {
        return ManifestRules.validate(MiniJson.parse(
                "{\"v\":1,\"build\":\"b1\",\"shell\":{\"min\":\"1.2.3\"}" + more + ",\"files\":{" + files + "}}"));
    }

    private static String file(String path, String size) {
        return "\"" + path + "\":{\"sha256\":\"" + SHA + "\",\"size\":" + size + "}";
    }

    @Test
    public void validateChecksTheWholeManifest() {
        ManifestRules.Result ok = validate(file("index.html", "10") + "," + file("js/a.js", "5"),
                ",\"mode\":\"login\",\"builtAt\":\"2024-01-02T03:04:05Z\",\"hash\":\"abcdef12\"");
        assertTrue(ok.problems.toString(), ok.ok);
        assertEquals(15, ok.total);
        assertEquals(2, ok.count);

        assertEquals(Arrays.asList("two paths differ only by case: INDEX.html"),
                validate(file("index.html", "1") + "," + file("INDEX.html", "1"), "").problems);
        assertEquals(Arrays.asList("a path is both a file and a folder: js"),
                validate(file("index.html", "1") + "," + file("js", "1") + "," + file("js/a.js", "1"), "").problems);
        assertEquals(Arrays.asList("no index.html"), validate(file("a.js", "1"), "").problems);
        assertEquals(Arrays.asList("size of index.html"), validate(file("index.html", "-1"), "").problems);
        assertEquals(Arrays.asList("size of index.html"), validate(file("index.html", "1.5"), "").problems);
        assertEquals(Arrays.asList("mode"), validate(file("index.html", "1"), ",\"mode\":null").problems);
        assertEquals(Arrays.asList("builtAt"), validate(file("index.html", "1"), ",\"builtAt\":\"yesterday\"").problems);
        assertEquals(Arrays.asList("shell.min"), validate(file("index.html", "1"), ",\"shell\":{\"min\":\"1.2.3-beta\"}").problems);
        assertEquals(Arrays.asList("path \".git/x\": dot file"),
                validate(file("index.html", "1") + "," + file(".git/x", "1"), "").problems);
        assertEquals(Arrays.asList("not an object"), ManifestRules.validate(MiniJson.parse("[]")).problems);
        assertEquals(Arrays.asList("v is not 1", "files is not an object"),
                ManifestRules.validate(MiniJson.parse("{\"v\":2,\"build\":\"b\",\"shell\":{\"min\":\"1.0.0\"}}")).problems);
    }

    private static final String CDN = "https://cdn.jsdelivr.net/npm/three@0.170.0/";

    @Test
    public void indexRewritePointsThreeAtTheAppAndAddsThePolicy() {
        String html = "<head><meta charset=\"utf-8\"><script src=\"" + CDN + "build/three.module.js\"></script>"
                + "<script src=\"" + CDN + "examples/jsm/controls/OrbitControls.js\"></script>";
        assertEquals("<head><meta charset=\"utf-8\">\n<meta http-equiv=\"Content-Security-Policy\" content=\"default-src 'self'\">"
                        + "<script src=\"./vendor/three/build/three.module.js\"></script>"
                        + "<script src=\"./vendor/three/examples/jsm/controls/OrbitControls.js\"></script>",
                IndexRewrite.appIndex(html, "0.170.0", "default-src 'self'"));
        assertSame(html, IndexRewrite.rewriteIndex(html, ""));

        assertThrows(IllegalArgumentException.class, () -> IndexRewrite.appIndex(html, "0.171.0", "x"));
        assertThrows(IllegalArgumentException.class,
                () -> IndexRewrite.appIndex(html + "<script src=\"https://cdn.jsdelivr.net/npm/lil-gui\">", "0.170.0", "x"));
        assertThrows(IllegalArgumentException.class,
                () -> IndexRewrite.appIndex(html.replace("utf-8", "UTF-8"), "0.170.0", "x"));
    }

    @Test
    public void androidReadyNeedsTheFlagAfterTheGuard() {
        assertTrue(IndexRewrite.androidReady("// guarda de carregamento\nif (ELVEN_ANDROID) start();"));
        assertFalse(IndexRewrite.androidReady("ELVEN_ANDROID // guarda de carregamento"));
        assertFalse(IndexRewrite.androidReady("ELVEN_ANDROID // Guarda de carregamento ELVEN_ANDROID"));
        assertFalse(IndexRewrite.androidReady(null));
    }
}
