/*
 * A Task that GETs a URL through HttpRequestTask.open and writes the body to a file, creating its
 * folders. A failing status reports onError and leaves the file alone. A full copy reports
 * onSuccess(null) after the file is closed, and any IOException reports onError. The connection
 * and streams are closed in every case.
 */
package org.egret.runtime.net;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;

import org.egret.android.util.FileUtil;
import org.egret.runtime.executor.Task;

/**
 * Streams a URL's body into a file, reporting onProgress(bytes so far, content length) as it goes.
 */
public class FileDownloadTask implements Task {

    private final String url;
    private final String path;
    private final Map<String, String> headers;
    private final NetListener listener;

    /**
     * headers may be null.
     */
    public FileDownloadTask(String url, String path, Map<String, String> headers, NetListener listener) {
        this.url = url;
        this.path = path;
        this.headers = headers;
        this.listener = listener;
    }

    @Override
    public void execute() {
        HttpURLConnection connection = null;
        InputStream is = null;
        OutputStream os = null;
        try {
            connection = HttpRequestTask.open(url, "GET", headers);
            int status = connection.getResponseCode();
            if (!HttpRequestTask.isSuccess(status)) {
                listener.onError("HTTP " + status + " " + url);
                return;
            }
            // -1 when the server gives no length, so the listener can get -1 as the total.
            int total = connection.getContentLength();
            File file = new File(path);
            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();
            is = connection.getInputStream();
            // An existing file at path is overwritten from the start.
            os = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int current = 0;
            int read;
            while ((read = is.read(buffer)) != -1) {
                os.write(buffer, 0, read);
                current += read;
                // Called after every read with the running total: reads of 8192, 8192 and 3616
                // bytes report 8192, 16384 and 20000.
                listener.onProgress(current, total);
            }
            // Closed before onSuccess, so the file is complete when the listener hears of it; a
            // close failure goes to onError instead.
            os.close();
            listener.onSuccess(null);
        } catch (IOException e) {
            listener.onError(e.toString());
        } finally {
            FileUtil.closeQuietly(is);
            FileUtil.closeQuietly(os);
            if (connection != null) connection.disconnect();
        }
    }
}
