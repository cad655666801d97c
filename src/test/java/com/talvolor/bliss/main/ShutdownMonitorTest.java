package com.talvolor.bliss.main;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

/**
 * The monitor of a second start, whose shutdown port the first one holds.
 */
public class ShutdownMonitorTest {

    @Test
    public void shutdownWhenThePortWasTakenDoesNothing() throws Exception {
        try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            new ShutdownMonitor(taken.getLocalPort(), null).shutdown();
        }
    }
}
