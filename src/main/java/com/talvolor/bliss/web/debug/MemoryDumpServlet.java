/*
 * Serves a fresh heap dump as a download. provideHeapDumpFiles dumps the heap into a new directory
 * under the platform's working temporary directory and passes the files it finds there to a
 * callback. It deletes that directory whether the callback returns or throws. doGet's callback
 * streams the first file with its name and length, so the response must be fully written inside
 * the callback.
 */
package com.talvolor.bliss.web.debug;

import com.talvolor.bliss.platform.model.PlatformUtils;
import com.talvolor.util.MemoryUtils;
import com.talvolor.util.ParameterisedRunnable;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;

/**
 * Serves a heap dump of this instance of bliss, taken on request.
 */
public class MemoryDumpServlet extends HttpServlet {

  @Override
  protected void doGet(HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
    provideHeapDumpFiles(new ParameterisedRunnable<Iterable<File>>() {
      public void run(Iterable<File> files) {
        try {
          // An empty list means dumpHeap left no file, so the client gets a 500 error instead of
          // an empty download.
          if (!files.iterator().hasNext()) {
            response.sendError(500, "Couldn't take a heap dump");
            return;
          }
          File file = files.iterator().next();
          response.setContentType("application/octet-stream");
          response.setHeader("Content-Disposition", "attachment; filename=" + file.getName());
          // The length is read from the file before copying; the file stays in place until
          // provideHeapDumpFiles deletes the directory after this callback returns.
          response.setContentLengthLong(file.length());
          response.setStatus(200);
          FileUtils.copyFile(file, response.getOutputStream());
          response.flushBuffer();
        } catch (IOException e) {
          // run cannot throw checked exceptions, so I/O failures are wrapped here; the finally
          // block in provideHeapDumpFiles still deletes the directory.
          throw new RuntimeException(e);
        }
      }
    });
  }

  /**
   * Takes a heap dump into a new temporary directory, hands the dump files to the runnable and deletes them
   * afterwards.
   */
  void provideHeapDumpFiles(ParameterisedRunnable<Iterable<File>> runnable) throws IOException {
    // Each request gets a new directory, which keeps dumps from concurrent requests apart and lets
    // the whole directory be deleted in one step.
    File dir = Files.createTempDirectory(new File(PlatformUtils.WORKING_TMP_DIRECTORY).toPath(), "bliss.memorydump.").toFile();
    try {
      MemoryUtils.dumpHeap(new File(dir, "bliss.heapdump." + System.currentTimeMillis() + ".hprof"));
      List<File> files = new ArrayList<File>();
      // Every file the dump wrote is passed on, not only the one named above; a null listing gives
      // an empty list.
      File[] dumped = dir.listFiles();
      if (dumped != null) {
        for (File file : dumped) {
          files.add(file);
        }
      }
      runnable.run(files);
    } finally {
      FileUtils.deleteQuietly(dir);
    }
  }
}
