/*
 * Robolectric tests for the game loader. Each test serves files from an in-process HTTP server on
 * a free loopback port. It drives downloads, unzips and game starts through JniShell, then checks
 * what lands in a temporary folder, what the loading view recorded and which lines were printed.
 * files maps a request path to its bytes, and requests logs every URI asked for, so a test can
 * change the answers between steps and can prove that nothing was fetched. download waits on the
 * count of success lines rather than their presence, so each of several downloads in one test
 * waits for its own report.
 */
package org.egret.android.gameloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.egret.Host;
import org.egret.android.util.FileUtil;
import org.egret.bridge.externalinterface.ExternalInterface;
import org.egret.egretframeworknative.EgretCore;
import org.egret.egretframeworknative.engine.GameOptions;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameLoaderTest {

    /**
     * Every finished download prints this line once.
     */
    private static final String SUCCESS = "nativeOnDownloadGameZipSuccess()";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The server's handler threads read this map while the test thread writes it.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            // getPath drops the query, so a request for "/config?v=1&..." is served from the
            // "/config" entry.
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // A length of -1 sends no body at all, which is used for the 404 case.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The base URL is built from the bound address, so URLs reach the port the system picked.
        base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Builds a zip in memory from pairs of name and text. Closing the stream in try-with-resources
     * writes the zip's directory before the bytes are taken.
     */
    private static byte[] zip(String... namesAndTexts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    private File download(Host host, String url, String folder) throws Exception {
        File root = new File(temp.getRoot(), folder);
        // Success lines are counted before the call, so a line from an earlier download cannot end
        // this wait.
        int before = Collections.frequency(Host.out, "[libegret stand-in] " + SUCCESS);
        JniShell.download(url, root.getPath());
        Host.await("download", () -> Collections.frequency(Host.out, "[libegret stand-in] " + SUCCESS) > before);
        return root;
    }

    private static String[] list(File root) {
        String[] names = root.list();
        // The order of File.list is unspecified, so it is sorted for the comparison. The result is
        // null when root is not a folder.
        if (names != null) Arrays.sort(names);
        return names;
    }

    @Test
    public void downloadUnzipsTheGameAndSkipsItWhenUpToDate() throws Exception {
        Host host = new Host(Collections.<String, Object>emptyMap());
        files.put("/game.zip", zip("main.js", "run();", "res/a.txt", "A"));
        String url = base + "/game.zip";
        File root = download(host, url, "game");
        assertEquals("run();", FileUtil.readText(new File(root, "main.js")));
        // game_code_version records the URL the code came from.
        assertEquals(url, FileUtil.readText(new File(root, "game_code_version")));
        assertArrayEquals(new String[]{"game_code_version", "main.js", "res"}, list(root));
        assertTrue(host.calls.containsAll(Arrays.asList("progress 80.0", "progress 100.0", "success")));
        // The loading view is still attached after success; removing it is left to startGame.
        assertSame(host.view, host.loadingView.getParent());

        requests.clear();
        host.calls.clear();
        // Same URL, same folder: the server sees no request and the view gets only success.
        download(host, url, "game");
        assertEquals(Arrays.asList("success"), host.calls);
        assertTrue(requests.isEmpty());
    }

    @Test
    public void passwordFromTheHostOrTheConfigDeciphersTheZip() throws Exception {
        Host host = new Host(Collections.<String, Object>emptyMap());
        byte[] secret = zip("main.js", "run();");
        for (int i = 0; i < secret.length; i++) {
            // Each byte is XORed with the key's characters in turn: even bytes with 'p', odd bytes
            // with 'w'.
            secret[i] ^= "pw".charAt(i % 2);
        }
        files.put("/secret.zip", secret);

        host.engine.game_engine_set_secret_key("pw");
        assertEquals("run();", FileUtil.readText(new File(download(host, base + "/secret.zip", "a"), "main.js")));

        // Resetting GameOptions drops the key the host set, so the password now has to come from
        // the config.
        GameOptions.getInstance().init();
        files.put("/config", ("{\"code_url\":\"" + base + "/secret.zip\",\"update_url\":\"" + base + "/update\","
                + "\"password\":\"pw\",\"customParams\":{\"level\":\"3\"}}").getBytes(StandardCharsets.UTF_8));
        // This URL answers with a JSON config, whose code_url, password and customParams drive the
        // fetch, the deciphering and the options.
        assertEquals("run();", FileUtil.readText(new File(download(host, base + "/config?v=1", "b"), "main.js")));
        // The second-to-last request is the config and the last is the zip. The config URL already
        // has a query, so egretDeviceId is joined with '&'.
        assertTrue(requests.toString(), requests.get(requests.size() - 2).startsWith("/config?v=1&egretDeviceId="));
        assertEquals("3", GameOptions.getInstance().getOption("level"));
        Host.awaitLine("setGameUpdateUrl(" + base + "/secret.zip, " + base + "/update)");
    }

    @Test
    public void unzipsAGameBundledInTheAssets() throws Exception {
        Host host = new Host(Collections.<String, Object>emptyMap());
        File root = temp.newFolder("assets");
        // The archive named here comes from the test assets, not from the server.
        JniShell.unzip("game.zip", root.getPath());
        Host.await("unzip", () -> host.calls.contains("success"));
        assertEquals("startGame();\n", FileUtil.readText(new File(root, "main.js")));
        // For an asset, the version file records the asset's name.
        assertEquals("game.zip", FileUtil.readText(new File(root, "game_code_version")));
    }

    @Test
    public void errorsReachTheLoadingViewAndTheEngineAndRetryDownloadsAgain() throws Exception {
        Host host = new Host(Collections.<String, Object>emptyMap());
        GameLoader loader = (GameLoader) EgretCore.getService("game_loader");
        final LoaderListener splash = ReflectionHelpers.getField(loader, "listener");
        final List<Integer> codes = Collections.synchronizedList(new ArrayList<Integer>());
        // The proxy forwards every call to the original listener, so the loading view still gets
        // its calls, while the error codes are also recorded.
        loader.setListener((LoaderListener) Proxy.newProxyInstance(LoaderListener.class.getClassLoader(),
                new Class[]{LoaderListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onError")) codes.add((Integer) args[0]);
                    return method.invoke(splash, args);
                }));
        File root = new File(temp.getRoot(), "game");

        // The empty URL fails with code 1 and the missing file fails with code 10, as the
        // assertion below shows.
        JniShell.download("", root.getPath());
        JniShell.download(base + "/game.zip", root.getPath());
        Host.await("404", () -> codes.size() == 2);
        files.put("/game.zip", "not a zip".getBytes(StandardCharsets.UTF_8));
        // The retry repeats the last download into the same folder. Bytes that are not a zip fail
        // with code 20.
        host.engine.game_engine_retry_download();
        Host.await("bad zip", () -> codes.size() == 3);
        Host.await("engine told", () -> Collections.frequency(Host.out,
                "[libegret stand-in] nativeOnDownloadGameZipFailed()") == 3);
        assertEquals(Arrays.asList(1, 10, 20), codes);
        assertEquals(3, Collections.frequency(host.calls, "error"));
        // Failed attempts leave the folder empty.
        assertEquals(0, root.list().length);

        files.put("/game.zip", zip("main.js", "run();"));
        // The retry succeeds once the server holds a real zip.
        host.engine.game_engine_retry_download();
        Host.await("retry", () -> host.calls.contains("success"));
        assertTrue(new File(root, "main.js").isFile());
    }

    @Test
    public void startGameRemovesTheLoadingViewAfterTheDelay() throws Exception {
        // The delay is given here as an Integer, meaning 300 ms.
        Host host = new Host(Collections.<String, Object>singletonMap("egret.runtime.loadingdelay", 300));
        files.put("/game.zip", zip("main.js", "run();"));
        download(host, base + "/game.zip", "game");
        assertSame(host.view, host.loadingView.getParent());

        long start = System.nanoTime();
        JniShell.startGame();
        Host.await("removed", () -> host.loadingView.getParent() == null);
        // At least 300 ms, that is 300_000_000 ns, passed before the view came off.
        assertTrue(System.nanoTime() - start >= 300_000_000L);

        // A delay given as text, as a config's customParams give it.
        GameOptions.getInstance().setOption("egret.runtime.loadingdelay", "300");
        // The files are already up to date, yet the download still puts the loading view back.
        download(host, base + "/game.zip", "game");
        assertSame(host.view, host.loadingView.getParent());
        start = System.nanoTime();
        JniShell.startGame();
        Host.await("removed", () -> host.loadingView.getParent() == null);
        assertTrue(System.nanoTime() - start >= 300_000_000L);
    }

    @Test
    public void customLoadingKeepsTheViewUntilTheGameHasLoaded() throws Exception {
        // With customLoading on, the view stays until the game reports that its own loading is
        // complete.
        Host host = new Host(Collections.<String, Object>singletonMap("customLoading", true));
        files.put("/game.zip", zip("main.js", "run();"));
        download(host, base + "/game.zip", "game");
        JniShell.startGame();
        // The pause gives startGame's work time to finish before the game reports its progress.
        Thread.sleep(100);
        ExternalInterface.onGameMessage("customLoadingFlag", "{\"current\":1,\"total\":2}");
        Host.await("progress", () -> host.calls.contains("progress 75.0"));
        assertSame(host.view, host.loadingView.getParent());
        assertFalse(host.calls.contains("success"));
        // The last two calls are 50.0 from startGame and then 75.0 for game progress 1 of 2.
        assertEquals(Arrays.asList("progress 50.0", "progress 75.0"), host.calls.subList(host.calls.size() - 2, host.calls.size()));

        // Progress 2 of 2 ends custom loading: the view is removed and success is recorded.
        ExternalInterface.onGameMessage("customLoadingFlag", "{\"current\":2,\"total\":2}");
        Host.await("removed", () -> host.loadingView.getParent() == null);
        assertTrue(host.calls.contains("success"));
    }
}
