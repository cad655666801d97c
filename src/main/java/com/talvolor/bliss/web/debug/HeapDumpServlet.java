/*
 * Writes a heap dump of this JVM to a timestamped .hprof file and reports its path and size, or
 * answers 500 when no file appeared. The directory comes from a system property and falls back to
 * the platform's working temporary directory.
 */
package com.talvolor.bliss.web.debug;

import com.talvolor.bliss.platform.model.PlatformUtils;
import com.talvolor.util.MemoryUtils;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Writes a heap dump into the heap dump directory (as the periodic heap dumps are) and tells where.
 */
public class HeapDumpServlet extends HttpServlet {

  private static final String SYSTEM_PROPERTY_HEAPDUMP_DIR = "bliss.periodicHeapDumpDirectory";

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    File dir = new File(System.getProperty(SYSTEM_PROPERTY_HEAPDUMP_DIR, PlatformUtils.WORKING_TMP_DIRECTORY));
    // The millisecond timestamp in bliss.heapdump.<millis>.hprof keeps file names distinct across
    // requests made at different times.
    File file = new File(dir, "bliss.heapdump." + System.currentTimeMillis() + ".hprof");
    MemoryUtils.dumpHeap(file);
    response.setContentType("text/plain");
    // Success is judged only by whether the file exists afterwards, not by anything dumpHeap
    // reports.
    if (file.isFile()) {
      response.setStatus(200);
      response.getWriter().write("Heap dumped to " + file.getAbsolutePath() + " (" + file.length() + " bytes)");
    } else {
      response.setStatus(500);
      response.getWriter().write("Couldn't dump the heap to " + file.getAbsolutePath());
    }
    response.flushBuffer();
  }
}
