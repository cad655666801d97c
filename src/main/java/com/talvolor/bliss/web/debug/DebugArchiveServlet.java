package com.talvolor.bliss.web.debug;

import com.talvolor.util.ParameterisedRunnable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * HTTP servlet that compiles debugging information (both run-time dumps and historical information collected along the way) into a ZIP file.
 * <p/>
 * The ZIP file consists, broadly, of the following:
 * <ul>
 * <li>The current version of bliss that the user is running</li>
 * <li>All of the information we currently collect as general bliss logs</li>
 * <li>All of the information we currently collect as java.util.logging logs</li>
 * <li>A representation of all of the currently-known bliss settings</li>
 * <li>A list of the enabled policies associated with the client</li>
 * <li>A list of the active progress monitors currently associated with the client</li>
 * <li>A dump of the current thread states</li>
 * <li>A representation of the music model</li>
 * <li>A representation of the tag index</li>
 * <li>Memory dump files</li>
 * </ul>
 */
public class DebugArchiveServlet extends BlissClientHttpServlet {

  private static final Logger LOG = Logger.getLogger(DebugArchiveServlet.class);

  public DebugArchiveServlet(ServletContext ctx) {
    super(ctx);
  }

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    response.setContentType("application/octet-stream");
    response.setHeader("Content-Disposition", "attachment; filename=bliss.debug." + new SimpleDateFormat("HH-mm-ss_yyyy-M-d").format(new Date()) + ".zip");
    final ZipOutputStream zipOutputStream = new ZipOutputStream(response.getOutputStream());

    addEntry(zipOutputStream, "about", new DebugArchiveRunnable() {
      public void run() throws IOException {
        AboutServlet.dump(new PrintWriter(zipOutputStream), getUpdater());
      }
    });

    addEntry(zipOutputStream, "logs", new DebugArchiveRunnable() {
      public void run() throws IOException {
        new LogsServlet().dump(zipOutputStream);
      }
    });

    addEntry(zipOutputStream, "javaLogging-logs", new DebugArchiveRunnable() {
      public void run() throws IOException {
        new JavaLoggingServlet().dump(zipOutputStream);
      }
    });

    addEntry(zipOutputStream, "settings", new DebugArchiveRunnable() {
      public void run() throws IOException {
        SettingsServlet.dump(new PrintWriter(zipOutputStream), getClient());
      }
    });

    addEntry(zipOutputStream, "activePolicies", new DebugArchiveRunnable() {
      public void run() throws IOException {
        ActivePoliciesServlet.dump(new PrintWriter(zipOutputStream), getClient());
      }
    });

    addEntry(zipOutputStream, "progMonitor", new DebugArchiveRunnable() {
      public void run() throws IOException {
        ProgMonitorServlet.dump(new PrintWriter(zipOutputStream), getClient());
      }
    });

    addEntry(zipOutputStream, "threadDump", new DebugArchiveRunnable() {
      public void run() throws IOException {
        new ThreadDumpServlet().dump(new PrintWriter(zipOutputStream));
      }
    });

    addEntry(zipOutputStream, "musicModel", new DebugArchiveRunnable() {
      public void run() throws IOException {
        MusicModelDumpTextServlet.dump(new PrintWriter(zipOutputStream), getClient());
      }
    });

    addEntry(zipOutputStream, "tagIndex", new DebugArchiveRunnable() {
      public void run() throws IOException {
        TagIndexDumpTextServlet.dump(new PrintWriter(zipOutputStream), getClient());
      }
    });

    try {
      new MemoryDumpServlet().provideHeapDumpFiles(new ParameterisedRunnable<Iterable<File>>() {
        public void run(Iterable<File> files) {
          try {
            for (File file : files) {
              zipOutputStream.putNextEntry(new ZipEntry("memoryDump-" + file.getName()));
              FileInputStream inputStream = FileUtils.openInputStream(file);
              try {
                IOUtils.copy(inputStream, zipOutputStream);
                zipOutputStream.flush();
              } finally {
                inputStream.close();
              }
            }
            zipOutputStream.close();
          } catch (IOException e) {
            throw new RuntimeException(e);
          }
        }
      });
    } catch (IOException e) {
      PrintWriter printWriter = new PrintWriter(zipOutputStream);
      printWriter.println("Exception when putting entry: " + e.getMessage());
      e.printStackTrace(printWriter);
      printWriter.flush();
      try {
        zipOutputStream.flush();
      } catch (IOException ee) {
        LOG.error("Failed to flush error to memoryDump in debug archive");
      }
    }
    zipOutputStream.flush();
    zipOutputStream.close();
    response.setStatus(200);
  }

  private void addEntry(ZipOutputStream zipOutputStream, String entryName, DebugArchiveRunnable runnable) {
    try {
      zipOutputStream.putNextEntry(new ZipEntry(entryName));
      runnable.run();
      zipOutputStream.flush();
    } catch (Throwable e) {
      PrintWriter printWriter = new PrintWriter(zipOutputStream);
      LOG.error("Exception when putting entry", e);
      printWriter.println("Exception when putting entry: " + e.getMessage());
      e.printStackTrace(printWriter);
      printWriter.flush();
      try {
        zipOutputStream.flush();
      } catch (IOException ee) {
        LOG.error("Failed to flush error to '" + entryName + "' in debug archive", ee);
      }
    }
  }

  private interface DebugArchiveRunnable {
    void run() throws IOException;
  }
}
