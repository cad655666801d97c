package com.talvolor.bliss.web.debug;

import com.talvolor.bliss.client.Client;
import com.talvolor.bliss.main.Shutdowner;
import com.talvolor.bliss.platform.model.Updater;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;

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
}
