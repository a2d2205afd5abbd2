/*
 * Runs one HTTP exchange on the calling thread and reports it. execute picks the method, opens the
 * connection through open, writes any body, checks the status with isSuccess, and reads the whole
 * answer into memory before handing it to the listener. Each run ends in onSuccess or onError, and
 * the finally block disconnects the connection whether or not the exchange worked. onMessage and
 * onProgress are never called here.
 */
package org.egret.runtime.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.egret.android.util.FileUtil;
import org.egret.runtime.executor.Task;

/**
 * One HTTP request. A 2xx answer gives onSuccess(body); any other answer or an I/O failure gives
 * onError.
 */
public class HttpRequestTask implements Task {

    private final String url;
    private final String method;
    private final Map<String, String> headers;
    private final byte[] body;
    private final NetListener listener;

    /**
     * method, headers and body may be null: GET, or POST when there is a body.
     */
    public HttpRequestTask(String url, String method, Map<String, String> headers, byte[] body, NetListener listener) {
        this.url = url;
        this.method = method;
        this.headers = headers;
        this.body = body;
        this.listener = listener;
    }

    /**
     * Opens the connection with the given headers. The caller disconnects it.
     */
    static HttpURLConnection open(String url, String method, Map<String, String> headers) throws IOException {
        // An unparseable url makes new URL throw MalformedURLException, which is an IOException,
        // so execute reports it through onError.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // A null method leaves HttpURLConnection's own default, which is GET.
        if (method != null) {
            connection.setRequestMethod(method);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // setRequestProperty replaces any earlier value for the same key, so each header
                // name is sent once.
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return connection;
    }

    static boolean isSuccess(int status) {
        // The range is half-open: 200 through 299 pass, while 304 or 404 count as failures.
        return status >= 200 && status < 300;
    }

    @Override
    public void execute() {
        HttpURLConnection connection = null;
        try {
            // An explicit method wins; otherwise a body means POST and no body means GET. For
            // example, a null method with a 3-byte body sends POST.
            connection = open(url, method != null ? method : body != null ? "POST" : "GET", headers);
            if (body != null) {
                // This must come before getOutputStream, which refuses to open otherwise.
                connection.setDoOutput(true);
                OutputStream os = connection.getOutputStream();
                os.write(body);
                // The body is finished before getResponseCode asks for the answer.
                os.close();
            }
            int status = connection.getResponseCode();
            if (!isSuccess(status)) {
                // For a non-2xx status the body is never read. The message looks like "HTTP 404 "
                // followed by the url.
                listener.onError("HTTP " + status + " " + url);
                return;
            }
            InputStream is = connection.getInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try {
                // The stream is closed even when copying fails, and that IOException then reaches
                // the outer catch.
                FileUtil.copy(is, data);
            } finally {
                FileUtil.closeQuietly(is);
            }
            listener.onSuccess(data.toByteArray());
        } catch (IOException e) {
            // toString gives the exception's class name followed by its message.
            listener.onError(e.toString());
        } finally {
            // connection is null only when open itself threw.
            if (connection != null) connection.disconnect();
        }
    }
}
