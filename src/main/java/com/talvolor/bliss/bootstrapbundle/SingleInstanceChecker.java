package com.talvolor.bliss.bootstrapbundle;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * One bliss per machine. The first instance holds a loopback server socket on a fixed port; a later
 * instance finds the port taken, connects to it so the running instance hears of it, and is refused.
 */
class SingleInstanceChecker {

    static final int PORT = 3222;

    private static ServerSocket socket;
    private static volatile SingleInstanceListener listener;

    /**
     * @return true when this instance holds the check, false when another instance already holds it
     */
    static synchronized boolean registerInstance() {
        if (socket != null) {
            return true;
        }
        try {
            socket = new ServerSocket(PORT, 10, InetAddress.getLoopbackAddress());
        }catch (IOException e) {
            try (Socket running = new Socket(InetAddress.getLoopbackAddress(), PORT)) {
                // connecting is the notice
            }catch (IOException e1) {
                System.err.println("Could not tell the running instance of bliss: " + e1.getMessage());
            }
            return false;
        }
        Thread acceptor = new Thread(SingleInstanceChecker::acceptNewInstances, SingleInstanceChecker.class.getSimpleName());
        acceptor.setDaemon(true);
        acceptor.start();
        return true;
    }

    static void setApplicationInstanceListener(SingleInstanceListener instanceListener) {
        listener = instanceListener;
    }

    private static void acceptNewInstances() {
        while (true) {
            try (Socket newInstance = socket.accept()) {
                SingleInstanceListener current = listener;
                if (current != null) {
                    current.newInstanceCreated();
                }
            }catch (IOException e) {
                System.err.println("Stopped listening for new instances of bliss: " + e.getMessage());
                return;
            }
        }
    }
}
