package com.talvolor.bliss.platform;

import java.io.File;
import java.io.IOException;

import org.junit.rules.ExternalResource;

import stubs.onemusicapi.server.OneMusicApiServer;

/**
 * Test rule: the replacement OneMusicAPI server on a free port, serving stubs/onemusicapi, with the
 * program's endpoint setting pointed at it while the test runs.
 */
public class LocalOneMusicApi extends ExternalResource {

    private OneMusicApiServer server;

    @Override
    protected void before() throws IOException {
        server = new OneMusicApiServer(0, new File("stubs/onemusicapi"));
        server.start();
        System.setProperty("bliss.onemusicapi.endpoint", url());
    }

    @Override
    protected void after() {
        System.clearProperty("bliss.onemusicapi.endpoint");
        server.stop();
    }

    /** The server's address, such as http://127.0.0.1:4711 */
    public String url() {
        return "http://127.0.0.1:" + server.getPort();
    }
}
