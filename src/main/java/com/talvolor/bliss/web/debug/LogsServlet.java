package com.talvolor.bliss.web.debug;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;

/**
 * Dumps out the bliss logs: the files of every log4j file appender of the root logger.
 */
public class LogsServlet extends HttpServlet {

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    response.setContentType("text/plain");
    response.setStatus(200);
    dump(response.getOutputStream());
    response.flushBuffer();
  }

  void dump(OutputStream out) throws IOException {
    Enumeration<?> appenders = Logger.getRootLogger().getAllAppenders();
    while (appenders.hasMoreElements()) {
      Appender appender = (Appender) appenders.nextElement();
      if (appender instanceof FileAppender && ((FileAppender) appender).getFile() != null) {
        dump(new File(((FileAppender) appender).getFile()), out);
      }
    }
    out.flush();
  }

  /**
   * Writes a header line with the file's path, then the file if there is one.
   */
  static void dump(File file, OutputStream out) throws IOException {
    out.write(("==> " + file.getAbsolutePath() + " <==\n").getBytes(StandardCharsets.UTF_8));
    if (file.isFile()) {
      FileUtils.copyFile(file, out);
    }
  }
}
