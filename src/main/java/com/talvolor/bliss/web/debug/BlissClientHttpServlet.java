package com.talvolor.bliss.web.debug;

import com.talvolor.bliss.client.Client;
import com.talvolor.bliss.main.Shutdowner;
import com.talvolor.bliss.platform.model.Updater;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

/**
 * Base class for servlets that will be plugged into bliss' internal debug web app.
 */
public abstract class BlissClientHttpServlet extends HttpServlet {

  static final String CTX_CLIENT = "ctxClient";
  static final String CTX_SHUTDOWNER = "ctxShutdowner";
  static final String CTX_UPDATER = "ctxUpdater";

  private final ServletContext ctx;

  protected BlissClientHttpServlet(ServletContext ctx) {
    this.ctx = ctx;
  }

  protected Client getClient() {
    return (Client) this.ctx.getAttribute(CTX_CLIENT);
  }

  protected Updater getUpdater() {
    return (Updater) this.ctx.getAttribute(CTX_UPDATER);
  }

  protected Shutdowner getShutdowner() {
    return (Shutdowner) this.ctx.getAttribute(CTX_SHUTDOWNER);
  }

  /**
   * Answers with the plain text that the dump writes of the client.
   */
  protected void dumpText(HttpServletResponse response, ClientDump dump) throws IOException {
    response.setContentType("text/plain");
    response.setStatus(200);
    dump.dump(response.getWriter(), getClient());
    response.flushBuffer();
  }

  /** A dump of the client, as the debug archive also writes it. */
  interface ClientDump {
    void dump(PrintWriter writer, Client client) throws IOException;
  }
}
