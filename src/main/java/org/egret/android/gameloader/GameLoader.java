/*
 * Fetches, decrypts and unpacks a game's code archive, and reports each stage to one
 * LoaderListener. download routes by URL: a zip URL goes straight to a file download, and anything
 * else is fetched as a config whose JSON names the zip. After the download, ZipDownloadCallback
 * calls unzip, which may decrypt the temp file and then hands it to an UnzipTask;
 * ZipExtractCallback then calls commitVersion and notifySuccess. tempFile, versionFile and
 * zipVersion are shared across these asynchronous callbacks, so a second load started before the
 * first finishes overwrites them.
 */
package org.egret.android.gameloader;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.egret.android.util.FileCipher;
import org.egret.android.util.FileUtil;
import org.egret.egretframeworknative.EgretCore;
import org.egret.egretframeworknative.egretjni.FileTool;
import org.egret.egretframeworknative.engine.EgretNativeUI;
import org.egret.egretframeworknative.engine.GameOptions;
import org.egret.runtime.executor.ThreadTaskScheduler;
import org.egret.runtime.net.FileDownloadTask;
import org.egret.runtime.net.HttpRequestTask;
import org.egret.runtime.zip.UnzipTask;
import org.json.JSONException;
import org.json.JSONObject;

public class GameLoader {

    /**
     * Also used by ZipDownloadCallback for its error log lines.
     */
    static String TAG = GameLoader.class.getName();

    private LoaderListener listener;

    /**
     * Holds the zip URL or asset path of the current load. After a full unzip it is written to
     * game_code_version and compared on later loads to skip work.
     */
    private String zipVersion;
    private File versionFile;
    private String zipRoot;
    /**
     * Package-private because the download and extract callbacks read and delete it. It is a
     * timestamp-named file in the zip root, and it is replaced by the decrypted copy when a
     * password is set.
     */
    File tempFile;

    /**
     * The last URL stored by setUrl, which reload reuses with zipRoot.
     */
    private String url;

    /**
     * Error codes used in this code: 0 means the config request failed, 1 means bad arguments or a
     * bad config, 10 means the zip download failed, and 20 means decryption or unzip failed.
     */
    void notifyError(int code) {
        if (null != listener) listener.onError(code);
    }

    void notifyUnzipProgress(long current, long total) {
        if (null != listener) listener.onUnzipProgress(current, total);
    }

    final void notifyDownloadProgress(String url, int current, int total) {
        if (null != listener) listener.onDownloadProgress(url, current, total);
    }

    /**
     * Stores a non-empty password under egret.runtime.password, where decryptDownloadedZip reads
     * it. A missing or empty password leaves any earlier value in place.
     */
    void applyPassword(JSONObject object) {
        if (object.has("password")) {
            String password = null;
            try {
                password = object.getString("password");
                if (password != null && !password.isEmpty()) {
                    GameOptions.getInstance().setOption("egret.runtime.password", password);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies each customParams entry into GameOptions and overwrites options with the same key. If
     * one entry throws, the loop stops, and the entries already copied stay applied.
     */
    void applyCustomParams(JSONObject object) {
        if (object.has("customParams")) {
            try {
                JSONObject customParams = object.getJSONObject("customParams");
                Iterator<?> it = customParams.keys();
                while (it.hasNext()) {
                    String key = it.next().toString();
                    String value = customParams.getString(key);
                    GameOptions.getInstance().setOption(key, value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * When a password option is set, it is passed through native encode, and FileCipher writes its
     * result to a new file. The original download is then deleted and tempFile is pointed at the
     * new file. On failure the partial output is deleted, error 20 is reported and the method
     * returns false. With no password it returns true and leaves tempFile as it was.
     */
    private boolean decryptDownloadedZip(String zipRoot) {
        String password = GameOptions.getInstance().getStringOption("egret.runtime.password");
        if (password != null && !password.isEmpty()) {
            password = JniShell.encode(password);
            // The "1" suffix keeps this name distinct from tempFile, which was also named from
            // currentTimeMillis and may hold the same millisecond value.
            File decryptedFile = new File(zipRoot, String.valueOf(System.currentTimeMillis()) + "1");
            try {
                new FileCipher(password).process(decryptedFile, tempFile);
            } catch (Exception e) {
                e.printStackTrace();
                decryptedFile.delete();
                notifyError(20);
                return false;
            }
            tempFile.delete();
            tempFile = decryptedFile;
        }
        return true;
    }

    /**
     * Registers code_url and update_url with native code; an absent update_url is passed as an
     * empty string. The native call is skipped when code_url is empty.
     */
    void applyGameUpdateUrl(JSONObject object) {
        try {
            String codeUrl = object.getString("code_url");
            String updateUrl = object.optString("update_url", null);
            if (codeUrl != null && !codeUrl.isEmpty()) {
                JniShell.setGameUpdateUrl(codeUrl, updateUrl == null ? "" : updateUrl);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends the hashed device id with "&" when the URL already has a query and "?" otherwise.
     * For example, c.json?a=1 becomes c.json?a=1&egretDeviceId=<id>. With no executor service
     * nothing runs and the listener gets no callback.
     */
    private void downloadConfig(String configURL, String zipRoot) {
        String deviceId = EgretNativeUI.getHashDeviceId();
        String getSign = configURL.contains("?") ? "&" : "?";
        String finalURL = configURL + getSign + "egretDeviceId=" + deviceId;
        Log.d(TAG, "download config file " + finalURL);
        ThreadTaskScheduler executor = (ThreadTaskScheduler) EgretCore.getService("executor");
        if (executor != null) {
            ConfigDownloadCallback callback = new ConfigDownloadCallback(this, zipRoot);
            HttpRequestTask task = new HttpRequestTask(finalURL, null, null, null, callback);
            executor.execute(task);
        }
    }

    private void downloadZip(String zipURL, String zipRoot) {
        Log.d(TAG, "download zip file :" + zipURL);
        // Sent before the version check, so the listener shows its loading view even when the
        // cached version lets the load succeed at once.
        notifyStart();
        // The zip URL itself is the version key, so a new build is fetched again only if it is
        // published under a different URL.
        this.zipVersion = zipURL;
        versionFile = new File(zipRoot, "game_code_version");
        if (isUpToDate()) notifySuccess();
        else {
            tempFile = new File(zipRoot, String.valueOf(System.currentTimeMillis()));
            ThreadTaskScheduler executor = (ThreadTaskScheduler) EgretCore.getService("executor");
            if (null != executor) {
                ZipDownloadCallback callback = new ZipDownloadCallback(this, zipRoot, zipURL);
                FileDownloadTask task = new FileDownloadTask(zipURL, tempFile.getAbsolutePath(), null, callback);
                executor.execute(task);
            }
        }
    }

    /**
     * Compares the trimmed text of game_code_version with the trimmed zipVersion. If either value
     * is null, the archive counts as stale.
     */
    private boolean isUpToDate() {
        String oldVersion = FileUtil.readText(versionFile);
        if (zipVersion != null && oldVersion != null) {
            return oldVersion.trim().equals(zipVersion.trim());
        }
        return false;
    }

    final void notifySuccess() {
        if (null != listener) listener.onSuccess();
    }

    /**
     * The archive is deleted first, and because && short-circuits, the version is written only if
     * that delete succeeded. A false result means ZipExtractCallback sends no onSuccess.
     */
    final boolean commitVersion() {
        boolean deleteDownloadedFile = tempFile.delete();
        return deleteDownloadedFile && FileUtil.writeText(versionFile, zipVersion);
    }

    private void notifyStart() {
        if (null != listener) listener.onStart();
    }

    /**
     * If the first argument does not start with "/", it is treated as an APK asset path. It is
     * checked against game_code_version in the directory given as the second argument and then
     * copied to a temp file there. The method returns true only when that asset is already
     * current, which tells unzip to stop. An absolute path passes through and leaves tempFile as
     * it was.
     */
    private boolean prepareAssetZip(String zipRoot, String zipFile) {
        if (!zipRoot.startsWith("/")) {
            this.zipVersion = zipRoot;
            versionFile = new File(zipFile, "game_code_version");
            if (isUpToDate()) {
                notifySuccess();
                return true;
            }
            tempFile = new File(zipFile, String.valueOf(System.currentTimeMillis()));
            // IO errors during the copy are caught and logged inside copyAssetToFile, so no error
            // code reaches the listener.
            copyAssetToFile(zipRoot, tempFile.getAbsolutePath());
        }
        return false;
    }

    private void notifyReady() {
        if (null != listener) listener.onReady();
    }

    /**
     * The finally block closes both streams even when opening the asset or the output file failed.
     */
    private static void copyAssetToFile(String assetURL, String path) {
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            AssetManager assetManager = FileTool.getAssetManager();
            is = assetManager.open(assetURL);
            fos = new FileOutputStream(new File(path));
            FileUtil.copy(is, fos);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            FileUtil.closeQuietly(is);
            FileUtil.closeQuietly(fos);
        }
    }

    /**
     * Only raises onReady; SplashController uses it to schedule removal of the loading view when
     * customLoading is off.
     */
    public void start() {
        notifyReady();
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setListener(LoaderListener listener) {
        this.listener = listener;
    }

    /**
     * Null or empty arguments report error 1. Routing examples: "game.zip" and "game.zip?v=2" go
     * to downloadZip, while "game.json" goes to downloadConfig.
     */
    public void download(String url, String zipRoot) {
        if (url == null || zipRoot == null || url.isEmpty() || zipRoot.isEmpty()) {
            Log.e(TAG, "url or zipRoot maybe null");
            notifyError(1);
            return;
        }
        if (url.endsWith(".zip") || url.contains(".zip?")) {
            downloadZip(url, zipRoot);
        } else {
            downloadConfig(url, zipRoot);
        }
    }

    /**
     * Uses the values stored by setUrl and setZipRoot; if they were never set, download reports
     * error 1.
     */
    public void reload() {
        download(url, zipRoot);
    }

    public void setZipRoot(String zipRoot) {
        this.zipRoot = zipRoot;
    }

    /**
     * The order matters. Asset preparation may set tempFile, decryption may replace it, and the
     * extract task then reads whichever tempFile is current.
     */
    public void unzip(String url, String zipRoot) {
        boolean finished = prepareAssetZip(url, zipRoot);
        if (finished) return;
        if (!decryptDownloadedZip(zipRoot)) return;

        ThreadTaskScheduler executor = (ThreadTaskScheduler) EgretCore.getService("executor");
        // With no executor service nothing is extracted and the listener gets no callback.
        if (null != executor) {
            ZipExtractCallback callback = new ZipExtractCallback(this);
            UnzipTask task = new UnzipTask(tempFile.getAbsolutePath(), zipRoot, callback);
            executor.execute(task);
        }
    }


}
