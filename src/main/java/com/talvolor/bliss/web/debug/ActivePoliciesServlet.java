/*
 * Writes the names of the client's enabled policy configurations as text, one per line. The
 * instance dump takes the client from the servlet context; the static dump takes it as an argument
 * so the debug archive can reuse it.
 */
package com.talvolor.bliss.web.debug;

import com.talvolor.bliss.client.Client;
import com.talvolor.bliss.client.MusicPolicyConfigurationFunctions;
import com.talvolor.bliss.client.MusicPolicyConfigurationPredicates;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Dumps out text with a list of active policies, just by name.
 */
public class ActivePoliciesServlet extends BlissClientHttpServlet {

  public ActivePoliciesServlet(ServletContext ctx) {
    super(ctx);
  }

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    PrintWriter writer = response.getWriter();
    dump(writer);
  }

  void dump(PrintWriter writer) {
    Client client = getClient();
    dump(writer, client);
  }

  static void dump(PrintWriter writer, Client client) {
    // Filters configurations with the enabled predicate bound to this client, maps each to its
    // name, and joins with newlines without a trailing one, so enabled policies A and B give
    // "A\nB".
    writer.write(Joiner.on("\n").join(
            Iterables.transform(
                    Iterables.filter(client.getPolicyConfigurations(), MusicPolicyConfigurationPredicates.isEnabled(client)),
                    MusicPolicyConfigurationFunctions.NAME)));
    // Flush only, since the archive passes a writer over its shared ZIP stream.
    writer.flush();
  }
}
