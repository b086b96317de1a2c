package stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One request to the server stand-in: query parameters and JSON body keys by lower-case name, and
 * the file parts of a multipart/form-data body.
 */
final class Req {
    final Map<String, Object> p = new HashMap<>();
    /** {name, filename, size} of each non-empty file part. */
    final JSONArray files = new JSONArray();

    Req(HttpExchange ex) throws Exception {
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8").toLowerCase(),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            readFiles(body, type.replaceFirst("(?i).*boundary=\"?([^\";]+)\"?.*", "$1"));
        } else {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) {
                JSONObject json = new JSONObject(text);
                for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                    String key = it.next();
                    p.put(key.toLowerCase(), json.get(key));
                }
            }
        }
    }

    private void readFiles(byte[] body, String boundary) throws Exception {
        // ISO-8859-1 maps each byte to one char, so part sizes stay byte counts.
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            String headers = part.substring(0, head), file = attribute(headers, "filename");
            int size = part.length() - head - 4 - (part.endsWith("\r\n") ? 2 : 0);
            if (file != null && size > 0) {
                files.put(new JSONObject().put("name", attribute(headers, "name")).put("filename", file).put("size", size));
            }
        }
    }

    private static String attribute(String headers, String key) {
        Matcher m = Pattern.compile("(?i)[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    /** The trimmed text of a parameter; "" when absent or JSON null. */
    String s(String name) {
        Object v = p.get(name);
        return v == null || v == JSONObject.NULL ? "" : v.toString().trim();
    }
}
