/*
 * Recursive-descent JSON reader and a matching writer. parse makes one instance over the text.
 * value() looks at the next non-blank character and hands off to object, array, string, number or
 * a literal, and each of these leaves the cursor i just past what it read. obj, str and num read
 * parsed values loosely, giving null or a default when the type does not match. write turns maps,
 * lists and scalars back into text, and because objects are LinkedHashMaps, parse followed by
 * write keeps the keys in file order.
 */
package com.torvorio.online;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A small JSON reader and writer: objects are LinkedHashMaps in file order, arrays Lists,
 * numbers Doubles, JSON null {@link #NULL}.
 */
final class MiniJson {

    /** JSON null, so that a null value can be told from a missing key. */
    static final Object NULL = new Object() {
        // Printing the marker, or concatenating it into a string, gives the text null.
        @Override public String toString() { return "null"; }
    };

    /** Malformed JSON text. */
    static final class ParseError extends IllegalArgumentException {
        ParseError(String m, int at) {
            // The message carries the cursor position, for example "expected ':' at 7".
            super(m + " at " + at);
        }
    }

    private final String s;
    /**
     * Cursor into s; every reader method starts at its first character and ends just after its
     * last.
     */
    private int i;

    private MiniJson(String s) {
        this.s = s;
    }

    /** Parses the whole text; anything but white space after the value is an error. */
    static Object parse(String text) {
        // A null text fails at position 0 instead of with a NullPointerException.
        if (text == null) throw new ParseError("no text", 0);
        MiniJson p = new MiniJson(text);
        Object v = p.value();
        p.space();
        if (p.i < text.length()) throw new ParseError("trailing text", p.i);
        return v;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object v) {
        // Any non-map, NULL included, gives null, so a caller tests once instead of casting.
        return v instanceof Map ? (Map<String, Object>) v : null;
    }

    static String str(Object v) {
        return v instanceof String ? (String) v : null;
    }

    static long num(Object v, long otherwise) {
        // Truncates toward zero: 2.9 gives 2 and -2.9 gives -2; NaN gives 0, and values beyond
        // long's range clamp to Long.MAX_VALUE or Long.MIN_VALUE.
        return v instanceof Double ? ((Double) v).longValue() : otherwise;
    }

    /** A Double with a whole, finite value. */
    static boolean isInt(Object v) {
        if (!(v instanceof Double)) return false;
        double d = (Double) v;
        // 3.0 passes and 3.5 fails; NaN fails because NaN never equals itself, and infinity needs
        // its own test because rint leaves it unchanged.
        return !Double.isInfinite(d) && d == Math.rint(d);
    }

    static String quote(String v) {
        StringBuilder sb = new StringBuilder(v.length() + 2).append('"');
        for (int k = 0; k < v.length(); k++) {
            char c = v.charAt(k);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    /** JSON text of maps, lists, strings, numbers, booleans and NULL. */
    static String write(Object v) {
        StringBuilder sb = new StringBuilder();
        write(v, sb);
        return sb.toString();
    }

    private static void write(Object v, StringBuilder sb) {
        if (v instanceof String) {
            sb.append(quote((String) v));
        } else if (v instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                // Keys go through String.valueOf, so a non-string key is written as its text, and
                // a null key is written as "null".
                sb.append(quote(String.valueOf(e.getKey()))).append(':');
                write(e.getValue(), sb);
            }
            sb.append('}');
        } else if (v instanceof List) {
            sb.append('[');
            boolean first = true;
            for (Object o : (List<?>) v) {
                if (!first) sb.append(',');
                first = false;
                write(o, sb);
            }
            sb.append(']');
        } else if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) throw new IllegalArgumentException("not a JSON number: " + d);
            // Whole numbers are written without a fraction; (long) d == d fails past the range of long.
            sb.append((long) d == d ? Long.toString((long) d) : Double.toString(d));
        } else if (v instanceof Boolean) {
            sb.append(v.toString());
        } else if (v == NULL || v == null) {
            // Java null and NULL are both written as null, so the difference between them is lost
            // on the way out.
            sb.append("null");
        } else {
            throw new IllegalArgumentException("not a JSON value: " + v.getClass().getName());
        }
    }

    // ====================================================== reader

    private void space() {
        while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++;
    }

    private Object value() {
        space();
        // Empty or blank text, or text that ends where a value should start, ends here.
        if (i >= s.length()) throw new ParseError("unexpected end", i);
        char c = s.charAt(i);
        if (c == '{') return object();
        if (c == '[') return array();
        if (c == '"') return string();
        if (c == '-' || (c >= '0' && c <= '9')) return number();
        // The literals need no separator after them; the caller judges what follows, so "truex" at
        // the top level fails as trailing text.
        if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
        if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
        if (s.startsWith("null", i)) { i += 4; return NULL; }
        throw new ParseError("unexpected character", i);
    }

    private Map<String, Object> object() {
        LinkedHashMap<String, Object> m = new LinkedHashMap<>();
        i++;
        space();
        // An empty object returns early; otherwise a key must follow each comma, so {"a":1,} fails
        // with expected a key.
        if (i < s.length() && s.charAt(i) == '}') { i++; return m; }
        while (true) {
            space();
            if (i >= s.length() || s.charAt(i) != '"') throw new ParseError("expected a key", i);
            String k = string();
            space();
            expect(':');
            // For a duplicate key the last value wins, and the key keeps the position of its first
            // appearance.
            m.put(k, value());
            space();
            if (i < s.length() && s.charAt(i) == ',') { i++; continue; }
            expect('}');
            return m;
        }
    }

    private List<Object> array() {
        List<Object> l = new ArrayList<>();
        i++;
        space();
        // After a comma a value must follow, so [1,] fails with unexpected character at the
        // bracket.
        if (i < s.length() && s.charAt(i) == ']') { i++; return l; }
        while (true) {
            l.add(value());
            space();
            if (i < s.length() && s.charAt(i) == ',') { i++; continue; }
            expect(']');
            return l;
        }
    }

    private void expect(char c) {
        if (i >= s.length() || s.charAt(i) != c) throw new ParseError("expected '" + c + "'", i);
        i++;
    }

    private String string() {
        StringBuilder sb = new StringBuilder();
        i++;
        while (true) {
            if (i >= s.length()) throw new ParseError("unterminated string", i);
            char c = s.charAt(i++);
            if (c == '"') return sb.toString();
            // i has already moved past the character, so i - 1 points at the bad one.
            if (c < 0x20) throw new ParseError("control character in a string", i - 1);
            if (c != '\\') { sb.append(c); continue; }
            if (i >= s.length()) throw new ParseError("unterminated string", i);
            char e = s.charAt(i++);
            switch (e) {
                // An escaped slash is accepted on reading, although quote never writes one.
                case '"': case '\\': case '/': sb.append(e); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'u':
                    if (i + 4 > s.length()) throw new ParseError("short \\u escape", i);
                    try {
                        sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    } catch (NumberFormatException x) {
                        throw new ParseError("bad \\u escape", i);
                    }
                    i += 4;
                    break;
                default: throw new ParseError("bad escape", i - 1);
            }
        }
    }

    private Double number() {
        int start = i;
        if (s.charAt(i) == '-') i++;
        // A leading 0 ends the integer part, so "012" reads as 0 and leaves the 1 for the caller,
        // which then fails.
        if (i < s.length() && s.charAt(i) == '0') i++;
        else if (!digits()) throw new ParseError("bad number", start);
        if (i < s.length() && s.charAt(i) == '.') {
            i++;
            // A dot needs at least one digit after it: "1." fails as a bad fraction.
            if (!digits()) throw new ParseError("bad fraction", start);
        }
        if (i < s.length() && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
            i++;
            if (i < s.length() && (s.charAt(i) == '+' || s.charAt(i) == '-')) i++;
            if (!digits()) throw new ParseError("bad exponent", start);
        }
        // Only text that matched the grammar reaches parseDouble; an exponent too large, such as
        // 1e400, gives Infinity.
        return Double.parseDouble(s.substring(start, i));
    }

    /** Skips digits; true when there was at least one. */
    private boolean digits() {
        int start = i;
        while (i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '9') i++;
        return i > start;
    }
}
