/*
 * Listens on a local socket for a one-line shutdown command. The constructor binds the socket to
 * the loopback address and starts the thread at once; if binding fails, only an error is logged
 * and the thread never runs. Each connection is read for its first line: the shutdown command
 * stops the main application and exits the JVM, and anything else is logged and ignored. Calling
 * shutdown clears the wait flag and closes the server socket, which ends the accept loop.
 */
package com.talvolor.bliss.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

/**
 * Monitors for shutdown socket.
 */
public class ShutdownMonitor extends Thread {
	private static final Logger LOG = Logger.getLogger(ShutdownMonitor.class);
	public static final String CMD_SHUTDOWN = "shutdown";
	private ServerSocket socket;
	private final Main main;
	/**
	 * Volatile because shutdown sets it from another thread while run reads it on every loop.
	 */
	private volatile boolean shouldWait = true;

	public ShutdownMonitor(int shutdownPort, Main main) {
		this.main = main;
		// Daemon, so this thread alone does not keep the JVM alive.
		setDaemon(true);
		setName(getClass().getSimpleName());
		try {
			// A backlog of one on the loopback address means only local processes can connect.
			socket = new ServerSocket(shutdownPort, 1, InetAddress.getByName("127.0.0.1"));
			start();
		} catch (UnknownHostException e) {
			LOG.error("Failed to start shutdown monitor because didn't know the host \"127.0.0.1\"", e);
		} catch (IOException e) {
			LOG.error("Failed to start shutdown monitor because couldn't open the server socket", e);
		}
	}

	@Override
	public void run() {
		while (shouldWait) {
			Socket commSocket = null;
			try {
				commSocket = socket.accept();
				BufferedReader reader = new BufferedReader(new InputStreamReader(commSocket.getInputStream()));
				String line;
				try {
					// Only the first line is read; a client that closes without sending gets null
					// and counts as an unrecognised command.
					line = reader.readLine();
					if (CMD_SHUTDOWN.equals(line)) {
						String msg = "Shutting down bliss";
						LOG.info(msg);
						System.out.println(msg);
						main.shutdown();
						// Exits only after main.shutdown returns, so application cleanup finishes
						// before the JVM stops.
						System.exit(0);
					} else {
						String msg = "Unrecognised command: " + line;
						LOG.info(msg);
						System.out.println(msg);
					}

				} finally {
					reader.close();
				}
			} catch (IOException e) {
				// Closing the server socket from shutdown makes accept throw, so an exception
				// while shouldWait is false is expected and logged at info.
				if (shouldWait) 
					LOG.warn("Exception when opening connection", e);
				else 
					LOG.info("Exception when opening connection, but shouldWait is false so probably intentional", e);
				
			} finally {
				if (commSocket != null && !commSocket.isClosed())
					try {
						commSocket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				commSocket = null;
			}
		}
	}

	public void shutdown() {
		shouldWait = false;
		// The socket is null when the constructor failed to bind it, and then there is nothing to
		// close.
		if (socket == null)
			return;
		try {
			socket.close();
		} catch (IOException e) {
			LOG.warn("Failed to close the shutdown monitor server socket");
		}
	}
}
