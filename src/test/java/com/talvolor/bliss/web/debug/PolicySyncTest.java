package com.talvolor.bliss.web.debug;

import static org.junit.Assert.assertEquals;

import com.talvolor.bliss.client.Client;
import com.talvolor.bliss.client.NullClient;
import com.talvolor.bliss.platform.LocalOneMusicApi;
import com.talvolor.bliss.platform.model.StubPlatform;
import com.talvolor.bliss.platform2.NullUpdater;
import com.google.common.collect.ImmutableList;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * The debug server's policy sync over posted storage nodes, with albums looked up in the replacement OneMusicAPI
 * server.
 */
public class PolicySyncTest {

    @Rule
    public LocalOneMusicApi server = new LocalOneMusicApi();

    private BlissDebug blissDebug;
    private int port;

    @Before
    public void setUp() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        blissDebug = new BlissDebug(port, NullUpdater.INSTANCE);
        blissDebug.start(client(), () -> {}, null);
    }

    @After
    public void tearDown() {
        blissDebug.stop();
    }

    @Test
    public void postedNodesComeBackWithSyncedAndFoundTags() throws IOException {
        String nodes = "["
                + node("The Aurora Ensemble/Northern Lights/01.flac", "first glow", "1") + ","
                + node("The Aurora Ensemble/Northern Lights/02.flac", "Magnetic Field", "2") + "]";

        List<Map<String, Object>> fixed = new Gson().fromJson(post("/policy/sync?sync=TRACK_NAME&find-missing=YEAR", nodes),
                new TypeToken<List<Map<String, Object>>>() {
                }.getType());

        assertEquals(ImmutableList.of("The Aurora Ensemble/Northern Lights/01.flac", "The Aurora Ensemble/Northern Lights/02.flac"),
                fixed.stream().map(sn -> sn.get("id")).collect(Collectors.toList()));
        assertEquals(ImmutableList.of("First Glow|2011", "Magnetic Field|2011"), fixed.stream()
                .map(sn -> (Map<?, ?>) sn.get("properties"))
                .map(properties -> properties.get("TRACK_NAME") + "|" + properties.get("YEAR"))
                .collect(Collectors.toList()));
    }

    private static String node(String id, String title, String number) {
        return "{\"id\":\"" + id + "\",\"duration\":\"180\",\"properties\":{\"ARTIST\":\"The Aurora Ensemble\","
                + "\"ALBUM_NAME\":\"Northern Lights\",\"TRACK_NAME\":\"" + title + "\",\"TRACK_NUMBER\":\"" + number + "\"}}";
    }

    private String post(String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        int code = connection.getResponseCode();
        try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                response.write(buffer, 0, n);
            }
            String text = new String(response.toByteArray(), StandardCharsets.UTF_8);
            assertEquals(path + ": " + text, 200, code);
            return text;
        }
    }

    /**
     * The null client, whose platform has no lookup service, so the servlet looks albums up with its own.
     */
    private Client client() {
        return (Client) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Client.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getContext")) {
                        return StubPlatform.INSTANCE.withLookupService(null);
                    }
                    try {
                        return method.invoke(NullClient.INSTANCE, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }
}
