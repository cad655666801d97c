/*
 * Looks for JVM fatal error logs in the working directory and the temporary directory and serves
 * the most recently modified one as text. If neither directory holds one, it answers 404 with a
 * short message. The file goes out through LogsServlet.dump, so a header line with its path comes
 * first.
 */
package com.talvolor.bliss.web.debug;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the newest fatal error log (hs_err_pid*.log) that the JVM left in the working or the temporary
 * directory.
 */
public class FatalErrorLogServlet extends HttpServlet {

    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
        response.setContentType("text/plain");
        File newest = null;
        for (final String dir : new String[] {System.getProperty("user.dir"), System.getProperty("java.io.tmpdir")}) {
            // listFiles returns null when the directory is missing or unreadable, and the null
            // check below skips that directory.
            final File[] logs = new File(dir).listFiles(
                    (d, name) -> name.startsWith("hs_err_pid") && name.endsWith(".log"));
            if (logs != null) {
                for (final File log : logs) {
                    // Only a strictly newer log replaces the current one, so when two logs have
                    // equal modification times the one found first wins, and the working directory
                    // is searched before the temporary one.
                    if (newest == null || log.lastModified() > newest.lastModified()) {
                        newest = log;
                    }
                }
            }
        }
        if (newest == null) {
            response.setStatus(404);
            response.getWriter().write("No fatal error log found");
        } else {
            response.setStatus(200);
            LogsServlet.dump(newest, response.getOutputStream());
        }
        response.flushBuffer();
    }
}
