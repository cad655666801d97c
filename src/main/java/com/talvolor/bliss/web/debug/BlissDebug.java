/*
 * Runs an embedded Jetty server on the injected debug port and serves a fixed set of diagnostic
 * servlets from one root context. start builds the context, puts the client, shutdowner, updater
 * and licence store into it as named attributes, and maps each servlet to its path. A shared
 * filter answers requests to selected paths with 403 unless they come from a loopback address.
 * stop stops the server if start created one, and logs any failure instead of throwing it.
 */
package com.talvolor.bliss.web.debug;

import com.talvolor.bliss.client.Client;
import com.talvolor.bliss.licence.PerFixLicenceStore;
import com.talvolor.bliss.main.Shutdowner;
import com.talvolor.bliss.platform.Ports;
import com.talvolor.bliss.platform.model.Updater;
import com.google.inject.Inject;

import java.io.IOException;
import java.net.InetAddress;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class BlissDebug {
    private static final Logger LOG = Logger.getLogger(BlissDebug.class);

    /**
     * Bound through the DebugPort annotation and used only when start builds the Server.
     */
    private int port;
    /**
     * Stays null until start runs, which is why stop checks for null first.
     */
    private Server server;
    private final Updater updater;

    @Inject
    public BlissDebug(final @Ports.DebugPort int port, final Updater updater) {
        super();
        this.port = port;
        this.updater = updater;
    }

    /**
     * Each call builds a new Server and a new context, and it returns once Jetty has started. Any
     * start failure, such as the port already being in use, propagates to the caller.
     */
    public void start(final Client client, final Shutdowner shutdowner, final PerFixLicenceStore licenceStore)
            throws Exception {
        this.server = new Server(port);
        // SESSIONS turns on HTTP session support for every servlet in this context.
        final ServletContextHandler root = new ServletContextHandler(ServletContextHandler.SESSIONS);
        root.setContextPath("/");
        final ContextHandler.Context servletContext = root.getServletContext();

        // Puts the client into the servlet context so that servlets can access the client.
        servletContext.setAttribute("ctxClient", client);
        // Servlets built with servletContext below can read these objects back by these attribute
        // names.
        servletContext.setAttribute("ctxShutdowner", shutdowner);
        servletContext.setAttribute("ctxUpdater", updater);
        servletContext.setAttribute("ctxLicenceStore", licenceStore);

        // Servlets that take servletContext read the attributes set above, while those built with
        // no argument rely on nothing from this context.
        root.addServlet(new ServletHolder(new AboutServlet(servletContext)), "/about");
        root.addServlet(new ServletHolder(new ActivePoliciesServlet(servletContext)), "/activePolicies");
        root.addServlet(new ServletHolder(new RescanServlet(servletContext)), "/rescan");
        root.addServlet(new ServletHolder(new ClientServlet(servletContext)), "/client");
        root.addServlet(new ServletHolder(new ClearLicenceServlet(servletContext)), "/licence/clear");
        root.addServlet(new ServletHolder(new DebugArchiveServlet(servletContext)), "/debug");
        root.addServlet(new ServletHolder(new ExitServlet()), "/exit");
        root.addServlet(new ServletHolder(new FatalErrorLogServlet()), "/fatalErrorLog");
        root.addServlet(new ServletHolder(new HeapDumpServlet()), "/heapdump");
        root.addServlet(new ServletHolder(new JavaLoggingServlet()), "/javalogging");
        root.addServlet(new ServletHolder(new LinkedReleasesDumpTextServlet(servletContext)), "/linkedReleases");
        root.addServlet(new ServletHolder(new LogsServlet()), "/logs");
        root.addServlet(new ServletHolder(new MemoryDumpServlet()), "/memorydump");
        root.addServlet(new ServletHolder(new MusicModelDumpTextServlet(servletContext)), "/musicmodel");
        root.addServlet(new ServletHolder(new PlatformServlet(servletContext)), "/platform");
        root.addServlet(new ServletHolder(new PolicyServlet(servletContext)), "/policy/sync");
        root.addServlet(new ServletHolder(new ProgMonitorServlet(servletContext)), "/progmonitor");
        root.addServlet(new ServletHolder(new SettingsServlet(servletContext)), "/settings");
        root.addServlet(new ServletHolder(new SystemLogServlet()), "/sysLog");
        root.addServlet(new ServletHolder(new TagIndexDumpTextServlet(servletContext)), "/tagindex");
        root.addServlet(new ServletHolder(new ThreadDumpServlet()), "/threaddump");

        // The server listens on all interfaces, since the help page links to the debug archive on
        // the host the UI was reached at. Exit, the heap dumps, licence clear and logs answer only
        // requests from this machine.
        final FilterHolder localOnly = new FilterHolder(new LocalRequestsOnlyFilter());
        // One FilterHolder, and so one filter instance, serves all five mappings.
        // DispatcherType.REQUEST limits it to requests arriving from clients, not to internal
        // forwards or includes.
        for (final String path : new String[] {"/exit", "/heapdump", "/memorydump", "/licence/clear", "/logs"}) {
            root.addFilter(localOnly, path, EnumSet.of(DispatcherType.REQUEST));
        }

        // The handler is set before start, so every mapping is in place when the first request is
        // served.
        this.server.setHandler(root);
        this.server.start();
    }

    /**
     * Begins the shutdown process.
     */
    public void stop() {
        // Catching Throwable means stop never throws to its caller, even when Jetty fails while
        // stopping.
        try {
            if (null != this.server) {
                this.server.stop();
            }
        } catch (final Throwable e) {
            LOG.error("Failed to shutdown bliss debug app: " + e.getMessage(), e);
        }
    }

    /**
     * Gates the mapped paths by the caller's address and has no per-request state.
     */
    private static class LocalRequestsOnlyFilter implements Filter {

        /**
         * There is no configuration to read, so init and destroy do nothing.
         */
        @Override
        public void init(final FilterConfig filterConfig) {
        }

        @Override
        public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
                throws IOException, ServletException {
            if (InetAddress.getByName(request.getRemoteAddr()).isLoopbackAddress()) {
                chain.doFilter(request, response);
            } else {
                ((HttpServletResponse) response).sendError(HttpServletResponse.SC_FORBIDDEN);
            }
        }

        @Override
        public void destroy() {
        }
    }

}
