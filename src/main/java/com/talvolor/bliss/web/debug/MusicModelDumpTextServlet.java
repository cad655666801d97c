/*
 * Writes the client's music model as text through the model's own dump method. The static dump
 * takes the client as an argument so the debug archive can write the same text into a ZIP entry.
 */
package com.talvolor.bliss.web.debug;

import com.talvolor.bliss.client.Client;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Dumps out text showing a representation of the current contents of the music model.
 */
public class MusicModelDumpTextServlet extends BlissClientHttpServlet {

  public MusicModelDumpTextServlet(ServletContext ctx) {
    super(ctx);
  }

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    dump(response.getWriter());
    response.setContentType("text/plain");
    response.setStatus(200);
    response.flushBuffer();
  }

  void dump(Writer writer) throws IOException {
    Client client = getClient();
    dump(writer, client);
  }

  protected static void dump(Writer writer, Client client) throws IOException {
    client.getMusicModel().dump(writer);
    // Flush only, so a writer over the archive's shared ZIP stream stays open.
    writer.flush();
  }
}
