/*
 * Writes the current settings as text by handing the client's configuration provider and the
 * writer to MusicPolicyConfigurationProvider.dumpCurrentSettings, which decides the format. doGet
 * passes dump to the inherited dumpText.
 */
package com.talvolor.bliss.web.debug;

import com.talvolor.bliss.client.Client;
import com.talvolor.bliss.music.policy.MusicPolicyConfigurationProvider;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Dumps out the current bliss settings.
 */
public class SettingsServlet extends BlissClientHttpServlet {

  public SettingsServlet(ServletContext ctx) {
    super(ctx);
  }

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    dumpText(response, SettingsServlet::dump);
  }

  static void dump(PrintWriter writer, Client client) {
    MusicPolicyConfigurationProvider.dumpCurrentSettings(client.getConfigurationProvider(), writer);
    // The flush pushes out anything dumpCurrentSettings left buffered in the writer.
    writer.flush();
  }
}
