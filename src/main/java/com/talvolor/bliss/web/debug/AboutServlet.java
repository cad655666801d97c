/*
 * Writes a plain-text report: the updater's current version, then system properties as sorted
 * key=value lines, then VM arguments and environment entries one per line. The instance dump takes
 * the updater from the servlet context, while the static dump takes it as an argument so the debug
 * archive can write the same text into a ZIP entry.
 */
package com.talvolor.bliss.web.debug;

import com.talvolor.bliss.platform.model.Updater;
import com.talvolor.util.SystemUtils;
import com.google.common.base.Joiner;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Dumps out some information about this instance of Bliss - its version, "system properties", VM args etc.
 */
public class AboutServlet extends BlissClientHttpServlet {

  public AboutServlet(ServletContext ctx) {
    super(ctx);
  }

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    response.setContentType("text/plain");
    response.setStatus(200);
    dump(response.getWriter());
    response.flushBuffer();
  }

  void dump(PrintWriter writer) throws IOException {
    dump(writer, getUpdater());
  }

  protected static void dump(Writer writer, Updater updater) throws IOException {
    writer.write("bliss version: " + updater.currentVersion().getAsString() + "\n");
    for (Map.Entry<Object, Object> entry : SystemUtils.getSortedSystemPropertiesEntries()) {
      writer.write(entry.getKey() + "=" + entry.getValue() + "\n");
    }
    // Joining an empty list yields an empty string, so no VM arguments leaves a single blank line.
    writer.write(Joiner.on("\n").join(SystemUtils.getSortedVmArgs()) + "\n");
    writer.write(Joiner.on("\n").join(SystemUtils.getEnvironmentVariableEntries()) + "\n");
    // Flushed but not closed: the debug archive wraps its shared ZIP stream in this writer, and
    // closing it would end the whole archive.
    writer.flush();
  }
}
