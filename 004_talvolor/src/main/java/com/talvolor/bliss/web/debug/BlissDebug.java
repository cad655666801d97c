/*
 * Runs an embedded Jetty server on the injected debug port, serving plain-text and download
 * endpoints that expose the running client. start builds one root servlet context and stores the
 * client, shutdowner and updater as context attributes; the servlets keep that context and read
 * the attributes back through BlissClientHttpServlet getters when a request arrives. Each endpoint
 * is mapped to a fixed path before the server starts. stop may be called whether or not start ran.
 */
package com.talvolor.bliss.web.debug;

import com.talvolor.bliss.client.Client;
import com.talvolor.bliss.main.Shutdowner;
import com.talvolor.bliss.platform.Ports;
import com.talvolor.bliss.platform.model.Updater;
import com.google.inject.Inject;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Wraps an embedded Jetty server used to provide web console-based access to various features of bliss; all of which tend to be of interest only during development or
 * when investigating program defects.
 */
public class BlissDebug {

  private static final Logger LOG = Logger.getLogger(BlissDebug.class);

  private int port;

  private final Updater updater;

  /**
   * Null until start runs, which is why stop checks it before stopping.
   */
  private Server server;

  @Inject
  public BlissDebug(@Ports.DebugPort int port, Updater updater) {
    this.port = port;
    this.updater = updater;
  }

  public void start(Client client, Shutdowner shutdowner) throws Exception {
    // A new server listening on the injected port is created on every call to start.
    this.server = new Server(port);

    //servlet context setup
    ServletContextHandler root = new ServletContextHandler(ServletContextHandler.SESSIONS);
    root.setContextPath("/");
    ContextHandler.Context servletContext = root.getServletContext();
    // Keys come from BlissClientHttpServlet, so both sides use the same names; servlets look these
    // values up per request, not at construction.
    servletContext.setAttribute(BlissClientHttpServlet.CTX_CLIENT, client);
    servletContext.setAttribute(BlissClientHttpServlet.CTX_SHUTDOWNER, shutdowner);
    servletContext.setAttribute(BlissClientHttpServlet.CTX_UPDATER, updater);
    root.addServlet(new ServletHolder(new AboutServlet(servletContext)), "/about");
    root.addServlet(new ServletHolder(new ActivePoliciesServlet(servletContext)), "/activePolicies");
    root.addServlet(new ServletHolder(new RescanServlet(servletContext)), "/rescan");
    root.addServlet(new ServletHolder(new ClientServlet(servletContext)), "/client");
    root.addServlet(new ServletHolder(new DebugArchiveServlet(servletContext)), "/debug");
    // Servlets built without the context do not read the client, shutdowner or updater.
    root.addServlet(new ServletHolder(new HeapDumpServlet()), "/heapdump");
    root.addServlet(new ServletHolder(new JavaLoggingServlet()), "/javalogging");
    root.addServlet(new ServletHolder(new LogsServlet()), "/logs");
    root.addServlet(new ServletHolder(new MemoryDumpServlet()), "/memorydump");
    root.addServlet(new ServletHolder(new MusicModelDumpTextServlet(servletContext)), "/musicmodel");
    root.addServlet(new ServletHolder(new PlatformServlet(servletContext)), "/platform");
    root.addServlet(new ServletHolder(new ProgMonitorServlet(servletContext)), "/progmonitor");
    root.addServlet(new ServletHolder(new SettingsServlet(servletContext)), "/settings");
    root.addServlet(new ServletHolder(new TagIndexDumpTextServlet(servletContext)), "/tagindex");
    root.addServlet(new ServletHolder(new ThreadDumpServlet()), "/threaddump");
    // The handler has to be in place before start, or the server would have nothing to route
    // requests to.
    server.setHandler(root);

    //start serving requests
    server.start();
  }

  public void stop() {
    try {
      if (null != server) server.stop();
    } catch (Throwable e) {
      LOG.error("Failed to shutdown bliss debug app: " + e.getMessage(), e);
    }
  }

}
