/*
 * Serves the first path in a fixed list of operating system logs that is a readable regular file,
 * with a header line naming it, and answers 404 when none qualifies.
 */
package com.talvolor.bliss.web.debug;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the operating system's log: system.log on OS X, syslog or messages elsewhere.
 */
public class SystemLogServlet extends HttpServlet {

    /**
     * The paths are tried in this order, so on a machine that has both syslog and messages, only
     * syslog is served.
     */
    private static final String[] SYSTEM_LOGS = {"/var/log/system.log", "/var/log/syslog", "/var/log/messages"};

    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
        response.setContentType("text/plain");
        for (final String path : SYSTEM_LOGS) {
            final File log = new File(path);
            // canRead is also checked because these logs may be unreadable to this process, and a
            // failed copy would come after the status and header had already been sent.
            if (log.isFile() && log.canRead()) {
                response.setStatus(200);
                LogsServlet.dump(log, response.getOutputStream());
                response.flushBuffer();
                return;
            }
        }
        response.setStatus(404);
        response.getWriter().write("No readable system log");
        response.flushBuffer();
    }
}
