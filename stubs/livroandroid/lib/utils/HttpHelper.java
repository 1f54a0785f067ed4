/*
 * Stand-in for the HTTP helper of the "livroandroid" library, which no registry serves:
 * only the members that the app calls. It POSTs a form with java.net.HttpURLConnection.
 */
package livroandroid.lib.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpHelper {

    private String charsetToEncode = "UTF-8";
    private String contentType = "application/x-www-form-urlencoded";

    public void setCharsetToEncode(String charsetToEncode) {
        this.charsetToEncode = charsetToEncode;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /** Posts the params as a form and returns the response body decoded with charset. */
    public String doPost(String url, Map<String, String> params, String charset) throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            String value = param.getValue() == null ? "" : param.getValue();
            body.append(URLEncoder.encode(param.getKey(), charsetToEncode)).append('=')
                    .append(URLEncoder.encode(value, charsetToEncode));
        }
        byte[] bytes = body.toString().getBytes(charsetToEncode);

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            conn.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(bytes);
            }
            int status = conn.getResponseCode();
            if (status < 200 || status > 299) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    answer.write(buffer, 0, n);
                }
                return new String(answer.toByteArray(), charset);
            }
        } finally {
            conn.disconnect();
        }
    }
}
