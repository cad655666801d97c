/*
 * Writes whether the client's progress monitor is busy, then one line per entry of its
 * remaining-work map as description and count. doGet passes dump to the inherited dumpText as a
 * method reference.
 */
package com.talvolor.bliss.web.debug;

import com.talvolor.bliss.client.Client;
import com.talvolor.bliss.platform.model.ProgressMonitor;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Dumps out the client's progress monitor: whether it is busy and the remaining work per description.
 */
public class ProgMonitorServlet extends BlissClientHttpServlet {

  public ProgMonitorServlet(ServletContext ctx) {
    super(ctx);
  }

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    dumpText(response, ProgMonitorServlet::dump);
  }

  static void dump(PrintWriter writer, Client client) {
    ProgressMonitor progressMonitor = client.getProgressMonitor();
    writer.println("busy: " + progressMonitor.isBusy());
    // The lines follow the iteration order of the map that getRemainingWork returns, so their
    // order depends on that map's type.
    for (Map.Entry<String, Integer> entry : progressMonitor.getRemainingWork().entrySet()) {
      writer.println(entry.getKey() + ": " + entry.getValue());
    }
    writer.flush();
  }
}
