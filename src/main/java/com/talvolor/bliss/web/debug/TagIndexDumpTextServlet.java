/*
 * Writes the client's tag index as text through the index's own dump method, then flushes the
 * writer; doGet passes dump to the inherited dumpText as a method reference.
 */
package com.talvolor.bliss.web.debug;

import com.talvolor.bliss.client.Client;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Dumps out text showing a representation of the current contents of the tag index.
 */
public class TagIndexDumpTextServlet extends BlissClientHttpServlet {

  public TagIndexDumpTextServlet(ServletContext ctx) {
    super(ctx);
  }

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    dumpText(response, TagIndexDumpTextServlet::dump);
  }

  /**
   * Any IOException from the tag index's dump is passed on to the caller.
   */
  static void dump(PrintWriter writer, Client client) throws IOException {
    client.getTagIndex().dump(writer);
    writer.flush();
  }
}
