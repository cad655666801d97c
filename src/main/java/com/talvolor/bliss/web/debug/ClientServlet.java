/*
 * Accepts one action, setMusicLibraries, which replaces the client's music libraries with the
 * locations in libraryLocations and echoes them back as plain text. A missing parameter or any
 * other action gives 400; a model initialisation failure gives 500 with the stack trace as the
 * body.
 */
package com.talvolor.bliss.web.debug;

import com.talvolor.bliss.music.conceptual.model.MusicModelInitialisationException;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ClientServlet extends BlissClientHttpServlet {

  public ClientServlet(ServletContext ctx) {
    super(ctx);
  }

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    response.setContentType("text/plain");
    String action = request.getParameter("action");
    // Checked first so the next branch can assume libraryLocations is present.
    if ("setMusicLibraries".equals(action) && request.getParameter("libraryLocations") == null) {
      response.getWriter().write("Missing parameter: libraryLocations");
      // The status set after writing still applies because nothing is committed until flushBuffer.
      response.setStatus(400);
    } else if ("setMusicLibraries".equals(action)) {
      try {
        // Splits on the platform path separator, ":" on Unix and ";" on Windows; empty pieces are
        // kept, so "a::b" gives "a", "", "b".
        Iterable<String> split = Splitter.on(File.pathSeparator).split(request.getParameter("libraryLocations"));
        getClient().setMusicLibraries(split);
        response.getWriter().write("Set music libraries to:\n\t" + Joiner.on("\n\t").join(split));
        response.setStatus(200);
      } catch (MusicModelInitialisationException e) {
        e.printStackTrace(response.getWriter());
        response.setStatus(500);
      }
    } else {
      // A request with no action prints "Unknown action: null".
      response.getWriter().write("Unknown action: " + action);
      response.setStatus(400);
    }
    response.flushBuffer();
  }
}
