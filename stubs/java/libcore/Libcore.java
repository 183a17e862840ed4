/*
 * Stand-in for libcore.Libcore, the static helpers of the native core's gomobile binding (not served by
 * any registry). Only the content-URI string helpers that SubscriptionFetch calls are here; they are pure
 * string functions on content:// URIs and keep every part percent-encoded unless a helper decodes it.
 *
 * A documents-provider URI looks like content://<authority>/tree/<tree id>/document/<document id>, for
 * example content://com.android.externalstorage.documents/tree/primary%3ADownload/document/primary%3ADownload%2Fsub.txt:
 * parseContentUri splits the authority, path and query off, contentSegments splits the path, contentTreeId
 * picks the tree id of a folder grant, decodeContentSegment turns "primary%3ADownload" into "primary:Download",
 * and safeContentSegment tells whether a decoded id can be compared as a path (no "." or ".." steps).
 */
package libcore;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Libcore {
    private Libcore() {
    }

    /**
     * A content:// URI split into its still-encoded parts.
     */
    public static final class ContentUri {
        /** The provider's authority, e.g. "com.android.externalstorage.documents". */
        public final String authority;
        /** The raw path with its leading '/', e.g. "/tree/primary%3ADownload"; "" when the URI has none. */
        public final String path;
        /** The raw query without its '?', or null when the URI has none. */
        public final String query;

        ContentUri(String authority, String path, String query) {
            this.authority = authority;
            this.path = path;
            this.query = query;
        }
    }

    /**
     * Splits a content:// address (scheme compared without case) into authority, path and query.
     * Null when the address is not a well-formed URI, is not content://, has no authority, or carries a
     * fragment (a document URI never does).
     */
    public static ContentUri parseContentUri(String address) {
        if (address == null) return null;
        URI uri;
        try {
            uri = new URI(address);
        } catch (URISyntaxException e) {
            return null;
        }
        if (!"content".equalsIgnoreCase(uri.getScheme()) || uri.getRawFragment() != null) return null;
        String authority = uri.getRawAuthority();
        if (authority == null || authority.isEmpty()) return null;
        String path = uri.getRawPath();
        return new ContentUri(authority, path == null ? "" : path, uri.getRawQuery());
    }

    /**
     * The still-encoded segments of a path: "/tree/a%2Fb/document/c" gives [tree, a%2Fb, document, c].
     * Null when the path is empty, does not start with '/', or has an empty segment ("//", a trailing '/').
     */
    public static List<String> contentSegments(String path) {
        if (path == null || path.length() < 2 || path.charAt(0) != '/') return null;
        String[] segments = path.substring(1).split("/", -1);
        for (String segment : segments) {
            if (segment.isEmpty()) return null;
        }
        return Collections.unmodifiableList(Arrays.asList(segments));
    }

    /**
     * The still-encoded tree id of a folder (tree) URI's path: "/tree/primary%3ADownload" gives
     * "primary%3ADownload". Null for any other path, including a document under a tree
     * ("/tree/x/document/y") and a single document ("/document/y").
     */
    public static String contentTreeId(String path) {
        List<String> segments = contentSegments(path);
        if (segments == null || segments.size() != 2 || !segments.get(0).equals("tree")) return null;
        return segments.get(1);
    }

    /**
     * Percent-decodes one segment as UTF-8 ('+' stays '+', as in a URI path): "primary%3ADownload%2Fa"
     * gives "primary:Download/a". Null when a '%' is not followed by two hex digits or the bytes are not
     * valid UTF-8.
     */
    public static String decodeContentSegment(String segment) {
        if (segment == null) return null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(segment.length());
        int i = 0;
        while (i < segment.length()) {
            // Plain characters up to the next '%' are copied as their UTF-8 bytes.
            int percent = segment.indexOf('%', i);
            int end = percent < 0 ? segment.length() : percent;
            byte[] run = segment.substring(i, end).getBytes(StandardCharsets.UTF_8);
            bytes.write(run, 0, run.length);
            if (percent < 0) break;
            if (percent + 2 >= segment.length()) return null;
            int high = hexDigit(segment.charAt(percent + 1));
            int low = hexDigit(segment.charAt(percent + 2));
            if (high < 0 || low < 0) return null;
            bytes.write(high << 4 | low);
            i = percent + 3;
        }
        try {
            return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes.toByteArray()))
                .toString();
        } catch (CharacterCodingException e) {
            return null;
        }
    }

    /** The value of an ASCII hex digit, or -1 (Character.digit alone would also take non-ASCII digits). */
    private static int hexDigit(char c) {
        return c < 0x80 ? Character.digit(c, 16) : -1;
    }

    /**
     * Whether a decoded document id can be compared as a path under a granted tree: it is not empty, holds
     * no control character (NUL included), and none of its '/'-separated steps is "." or "..". For example
     * "primary:Download/sub.txt" is safe, "primary:Download/../Android/data" is not.
     */
    public static boolean safeContentSegment(String decoded) {
        if (decoded == null || decoded.isEmpty()) return false;
        for (int i = 0; i < decoded.length(); i++) {
            if (Character.isISOControl(decoded.charAt(i))) return false;
        }
        for (String step : decoded.split("/", -1)) {
            if (step.equals(".") || step.equals("..")) return false;
        }
        return true;
    }
}
