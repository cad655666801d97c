package com.talvolor.bliss.update.getdown;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * A collection of utility methods for updating.
 */
public class UpdateUtils {
	private static final Logger LOG = Logger.getLogger(UpdateUtils.class);

	/**
	 * Attempts to restart bliss.
	 */
	public static void restart() {
		String launcher = launcher();
		if (launcher != null) {
			if (launcher.endsWith(".app")) {
				try {
					// -n starts a new instance even while this one still runs; -a opens the bundle
					// as an application.
					startProcess("open", "-na", launcher);
				} catch (IOException e) { 
					LOG.error("Failed to restart app: " + launcher, e);
				}
			} else if (launcher.endsWith(".bat")) {
				try {
					// A batch file is not run directly as a process, so cmd.exe /C runs it and
					// then exits.
					startProcess("cmd.exe", "/C", launcher);
				} catch (IOException e) {
					LOG.error("Failed to restart batch file: " + launcher, e);
				}
			} else {
				try {
					startProcess(launcher);
				} catch (IOException e) { 
					LOG.error("Failed to restart launcher: " + launcher, e);
				}
			}
		} else {
			LOG.error("Cannot restart bliss because no launcher was specified");
		}
	}

	/**
	 * @return The launcher specified by the bliss.launcher system property.
	 */
	private static String launcher() {
		String launcher = System.getProperty("bliss.launcher");
		return launcher;
	}

	/**
	 * Runs the given program with the specified arguments.
	 * @param cmds The program and additional arguments.
	 * @throws IOException on failure to start the process.
	 */
	private static void startProcess(String... cmds) throws IOException {
		ProcessBuilder pb = new ProcessBuilder(cmds).inheritIO();
		// Not waited for; the new process runs alongside this one.
		pb.start();
	}
}
