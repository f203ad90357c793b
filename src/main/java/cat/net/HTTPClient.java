/*
 * Fetches one URL with a GET and reads the whole body into memory. Calls must go in this order:
 * setRequest, then connect, then the status getters or getContent, then close. conn is the state
 * that connect creates and every getter reads, so calling a getter before connect throws a
 * NullPointerException.
 */
package cat.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** A GET over HttpURLConnection, so the JVM's proxy settings (http.proxyHost, http.proxyPort) apply. */
public class HTTPClient {

    private String url;
    private HttpURLConnection conn;

    public void setRequest(String url){
        this.url = url;
    }

    public void connect() throws IOException {
        conn = (HttpURLConnection) new URL(url).openConnection();
        // Opening the connection fails with a SocketTimeoutException after 10 000 ms.
        conn.setConnectTimeout(10000);
        conn.setRequestMethod("GET");
        conn.connect();
    }

    public int getResponseCode() throws IOException {
        return conn.getResponseCode();
    }

    public String getResponseMessage() throws IOException {
        return conn.getResponseMessage();
    }

    public byte[] getContent() throws IOException {
        // For a status of 400 or more, HttpURLConnection throws an IOException here instead of
        // returning the body, so read getResponseCode first.
        InputStream in = conn.getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
        finally {
            // The finally block closes the stream on both the normal and the exception path.
            in.close();
        }
    }

    /**
     * Does nothing if connect never ran.
     */
    public void close(){
        if (conn != null) {
            conn.disconnect();
        }
    }
}
