/*
 * Starts BlissDebug on a free port before each test, stops it after, and drives its endpoints over
 * HttpURLConnection, checking bodies, status codes and the entries of the debug zip. The client is
 * a dynamic proxy. getContext and getWorkingFiles answer fixed values; rescan, clearAndRescan and
 * setMusicLibraries are only recorded in clientCalls; every other method goes to NullClient. A
 * latch given as the shutdown callback shows whether /exit ran it.
 */
package com.talvolor.bliss.web.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talvolor.bliss.client.Client;
import com.talvolor.bliss.client.NullClient;
import com.talvolor.bliss.platform.NullPlatform;
import com.talvolor.bliss.platform.WorkingFiles;
import com.talvolor.bliss.platform2.NullUpdater;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mapdb.DB;
import org.mapdb.DBMaker;

/**
 * The debug server as the program starts it, on a free port, over a client that records what the servlets ask
 * of it.
 */
public class BlissDebugTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One string per recorded call, in call order, such as "rescan [true]".
     */
    private final List<String> clientCalls = new ArrayList<>();
    /**
     * Counted down by the shutdown callback; a count of 1 means shutdown has not run.
     */
    private final CountDownLatch shutdown = new CountDownLatch(1);
    private File linkedReleases;
    private BlissDebug blissDebug;
    private int port;

    @Before
    public void setUp() throws Exception {
        // The file is not created here, so /linkedReleases finds nothing until a test writes a
        // MapDB file there.
        linkedReleases = new File(tmp.getRoot(), "explicitLinkedReleases");
        // Binding port 0 yields a free port number; the socket is closed again so BlissDebug can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        blissDebug = new BlissDebug(port, NullUpdater.INSTANCE);
        blissDebug.start(client(), shutdown::countDown, null);
    }

    @After
    public void tearDown() {
        blissDebug.stop();
    }

    @Test
    public void dumpsAnswerAsText() throws IOException {
        assertTrue(get("/about", 200).startsWith("bliss version: development\n"));
        assertTrue(get("/about", 200).contains("java.version=" + System.getProperty("java.version")));
        String threads = get("/threaddump", 200);
        // The dump must include the test's own thread name in quotes. It must also include a
        // BlissDebugTest.get( frame, because get is on this thread's stack while the request is
        // served.
        assertTrue(threads, threads.contains("\"" + Thread.currentThread().getName() + "\""));
        assertTrue(threads.contains(BlissDebugTest.class.getName() + ".get("));
    }

    @Test
    public void actionsReachTheClient() throws IOException {
        get("/rescan", 200);
        get("/rescan?reassess=false", 200);
        get("/rescan?clear=true", 200);
        get("/client?action=setMusicLibraries&libraryLocations=/music/a" + File.pathSeparator + "/music/b", 200);
        get("/client?action=forget", 400);
        // /rescan with no parameter records true, and reassess=false records false. clear=true
        // calls clearAndRescan with no arguments, so args is null. The two locations come through
        // as one list, split on the path separator. action=forget gets a 400 and records nothing.
        assertEquals(ImmutableList.of("rescan [true]", "rescan [false]", "clearAndRescan null",
                "setMusicLibraries [[/music/a, /music/b]]"), clientCalls);
    }

    @Test
    public void settingLibrariesWithoutLocationsIsABadRequest() throws IOException {
        get("/client?action=setMusicLibraries", 400);
        // The 400 for missing locations must come before any client call.
        assertEquals(ImmutableList.of(), clientCalls);
    }

    @Test
    public void exitShutsTheProgramDown() throws Exception {
        assertEquals("Exiting", get("/exit", 200));
        // Waits up to 5 seconds, since the callback may run after the response is sent.
        assertTrue(shutdown.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void fromAnotherAddressTheDumpsAnswerButExitIsRefused() throws IOException {
        // Keeps the last non-loopback IPv4 address found. With none, Assume skips the test rather
        // than failing it.
        Inet4Address address = null;
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress candidate : Collections.list(networkInterface.getInetAddresses())) {
                if (candidate instanceof Inet4Address && !candidate.isLoopbackAddress()) {
                    address = (Inet4Address) candidate;
                }
            }
        }
        Assume.assumeNotNull(address);
        String base = "http://" + address.getHostAddress() + ":" + port;
        // Requests from a non-loopback address get 200 for /about but 403 for /exit, and the
        // shutdown callback must not run.
        assertEquals(200, ((HttpURLConnection) new URL(base + "/about").openConnection()).getResponseCode());
        assertEquals(403, ((HttpURLConnection) new URL(base + "/exit").openConnection()).getResponseCode());
        assertEquals(1, shutdown.getCount());
    }

    @Test
    public void fatalErrorLogIsAnsweredWhole() throws IOException {
        // The file name has the hs_err_pid prefix and .log suffix. The expected answer is a "==>
        // path <==" line naming this file, followed by its whole content.
        File log = File.createTempFile("hs_err_pid", ".log");
        log.deleteOnExit();
        Files.write(log.toPath(), "# A fatal error has been detected\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("==> " + log.getAbsolutePath() + " <==\n# A fatal error has been detected\n", get("/fatalErrorLog", 200));
    }

    @Test
    public void linkedReleasesAreDumpedFromTheWorkingFiles() throws IOException {
        assertTrue(get("/linkedReleases", 200).startsWith("No linked releases at "));
        // Writes key "artist|album" in the map "explicitLr". The commit and close put the data on
        // disk before the next request reads it.
        DB db = DBMaker.newFileDB(linkedReleases).make();
        db.createHashMap("explicitLr").make().put("artist|album", new ArrayList<>(ImmutableList.of(new URL("http://releases.invalid/1"))));
        db.commit();
        db.close();
        // Each entry is answered as "key -> list" on its own line.
        assertEquals("artist|album -> [http://releases.invalid/1]\n", get("/linkedReleases", 200));
    }

    @Test
    public void debugArchiveZipsTheDumps() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/debug").openConnection();
        assertEquals(200, connection.getResponseCode());
        List<String> entries = new ArrayList<>();
        String about = null;
        try (ZipInputStream zip = new ZipInputStream(connection.getInputStream())) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                // Each entry's content is read fully before getNextEntry moves on.
                byte[] content = readAll(zip);
                // Memory-dump entry names carry a variable suffix, so only the prefix is recorded;
                // the content must not be empty.
                if (entry.getName().startsWith("memoryDump-")) {
                    entries.add("memoryDump-");
                    assertTrue(content.length > 0);
                    continue;
                }
                entries.add(entry.getName());
                String text = new String(content, StandardCharsets.UTF_8);
                // No entry may contain this text; the entry's name and text form the failure
                // message.
                assertTrue(entry.getName() + ": " + text, !text.contains("Exception when putting entry"));
                if (entry.getName().equals("about")) {
                    about = text;
                }
            }
        }
        // The entries must match exactly, in this order.
        assertEquals(ImmutableList.of("about", "logs", "javaLogging-logs", "settings", "activePolicies", "progMonitor",
                "threadDump", "musicModel", "tagIndex", "memoryDump-"), entries);
        assertTrue(about.startsWith("bliss version: development\n"));
    }

    private String get(String path, int status) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        int code = connection.getResponseCode();
        // Below 400 the body comes from getInputStream; from 400 up, getInputStream throws, so the
        // error stream is read instead. A null error stream gives an empty body.
        try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            String body = in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
            // The path and body go into the failure message, so a wrong status shows what the
            // server answered.
            assertEquals(path + ": " + body, status, code);
            return body;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * The null client, with a platform, working files in the temporary folder, and a record of the calls that
     * change it.
     */
    private Client client() {
        // The WorkingFiles proxy answers only explicitLinkedReleasesFile. Any other method throws
        // UnsupportedOperationException with that method's name, so an unexpected use by a servlet
        // shows up.
        WorkingFiles workingFiles = (WorkingFiles) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WorkingFiles.class}, (proxy, method, args) -> {
                    if (method.getName().equals("explicitLinkedReleasesFile")) {
                        return linkedReleases;
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
        return (Client) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Client.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getContext":
                            return NullPlatform.INSTANCE;
                        case "getWorkingFiles":
                            return workingFiles;
                        case "rescan":
                        case "clearAndRescan":
                        case "setMusicLibraries":
                            // A proxy passes null args for a method with no parameters, which
                            // gives "clearAndRescan null". An Iterable first argument is copied
                            // into a list, so two locations give "[[/music/a, /music/b]]";
                            // anything else gives, for example, "[true]".
                            clientCalls.add(method.getName() + " " + (args == null ? null
                                    : args[0] instanceof Iterable ? "[" + Lists.newArrayList((Iterable<?>) args[0]) + "]"
                                    : "[" + args[0] + "]"));
                            return null;
                        default:
                            try {
                                // Any other method goes to NullClient. InvocationTargetException
                                // is unwrapped, so the caller sees NullClient's own exception.
                                return method.invoke(NullClient.INSTANCE, args);
                            } catch (InvocationTargetException e) {
                                throw e.getCause();
                            }
                    }
                });
    }
}
