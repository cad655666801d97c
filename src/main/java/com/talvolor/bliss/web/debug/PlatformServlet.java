/*
 * Writes the client's state, busy flag, filesystem-event support and music libraries as text
 * lines. When the client has a platform, it adds the platform's version and the string form of its
 * main components. doGet passes dump to the inherited dumpText as a method reference taking a
 * writer and the client.
 */
package com.talvolor.bliss.web.debug;

import com.talvolor.bliss.client.Client;
import com.talvolor.bliss.platform.model.Platform;
import com.google.common.base.Joiner;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Dumps out the state of the client and the parts of its platform.
 */
public class PlatformServlet extends BlissClientHttpServlet {

  public PlatformServlet(ServletContext ctx) {
    super(ctx);
  }

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    dumpText(response, PlatformServlet::dump);
  }

  static void dump(PrintWriter writer, Client client) {
    writer.println("state: " + client.getState());
    writer.println("busy: " + client.isPlatformBusy());
    writer.println("supports filesystem events: " + client.supportsFilesystemEvents());
    // Each library is written with its toString; Guava's Joiner throws NullPointerException if the
    // collection holds a null.
    writer.println("music libraries: " + Joiner.on(", ").join(client.getMusicLibraries()));
    Platform platform = client.getContext();
    // getContext may return null, and then only the client lines above are written.
    if (platform != null) {
      writer.println("version: " + platform.getVersion().getAsString());
      writer.println("storage subsystem: " + platform.getStorageSubsystem());
      writer.println("tagged model: " + platform.getTaggedModel());
      writer.println("album mapper: " + platform.getAlbumMapper());
      writer.println("storage node mapper: " + platform.getStorageNodeMapper());
      writer.println("response broker: " + platform.getResponseBroker());
      writer.println("lookup service: " + platform.getLookupService());
    }
    writer.flush();
  }
}
