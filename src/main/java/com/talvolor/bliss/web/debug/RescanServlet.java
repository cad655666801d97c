/*
 * Starts a client rescan chosen from two query parameters and answers with a one-line plain-text
 * message naming the kind of rescan.
 */
package com.talvolor.bliss.web.debug;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Causes the client to rescan, optionally clearing first or without re-assessing existing albums.
 */
public class RescanServlet extends BlissClientHttpServlet {

  public RescanServlet(ServletContext ctx) {
    super(ctx);
  }

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    String clear = request.getParameter("clear");
    String reassess = request.getParameter("reassess");
    // clear=true wins over reassess, so clear=true&reassess=false still clears and rescans.
    if (clear != null && clear.equals("true")) {
      getClient().clearAndRescan();
      response.getWriter().write("Clear and rescan started");
    } else if (reassess != null && reassess.equals("false")) {
      getClient().rescan(false);
      response.getWriter().write("Rescan started; existing albums will not be re-assessed");
    } else {
      getClient().rescan(true);
      response.getWriter().write("Rescan started; existing albums will be re-assessed");
    }
    // No flushBuffer is called, so the container commits the response after doGet returns.
    response.setContentType("text/plain");
    response.setStatus(200);
  }
}
