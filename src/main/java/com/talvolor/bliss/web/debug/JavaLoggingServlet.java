/*
 * Serves as text every file that matches the java.util.logging FileHandler pattern configured in
 * the LogManager, with a header line naming each one. dump splits the pattern into a directory and
 * a regular expression for file names, then copies each matching regular file in the order the
 * directory is listed.
 */
package com.talvolor.bliss.web.debug;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.LogManager;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;

/**
 * Dumps out the java.util.logging logs: the files that the configured FileHandler pattern names.
 */
public class JavaLoggingServlet extends HttpServlet {

  private static final String PATTERN_PROPERTY = "java.util.logging.FileHandler.pattern";

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    response.setContentType("text/plain");
    response.setStatus(200);
    dump(response.getOutputStream());
    response.flushBuffer();
  }

  void dump(OutputStream out) throws IOException {
    String pattern = LogManager.getLogManager().getProperty(PATTERN_PROPERTY);
    if (pattern == null) {
      out.write(("No " + PATTERN_PROPERTY + " configured\n").getBytes(StandardCharsets.UTF_8));
    } else {
      // %h = user home, %t = temp dir, %g and %u = generation and unique numbers, %% = %
      String path = pattern.replace("%h", System.getProperty("user.home")).replace("%t", System.getProperty("java.io.tmpdir"));
      // Only %h and %t are expanded in the path; the other escapes stay in the file name and are
      // handled by the regular expression.
      File file = new File(path);
      File dir = file.getAbsoluteFile().getParentFile();
      // The name is quoted literally, and each %g or %u breaks out of the quote to match one or
      // more digits. For example, java%g.log becomes \Qjava\E\d+\Q.log\E, which matches java0.log
      // and java12.log. %% becomes a literal percent sign.
      Pattern name = Pattern.compile(Pattern.quote(file.getName()).replace("%g", "\\E\\d+\\Q").replace("%u", "\\E\\d+\\Q").replace("%%", "%"));
      // getParentFile is null only for a root path, and listFiles is null for a missing directory;
      // in either case nothing is written apart from the final flush.
      File[] files = dir == null ? null : dir.listFiles();
      if (files != null) {
        for (File log : files) {
          Matcher matcher = name.matcher(log.getName());
          // matches requires the whole name to fit the pattern, so a lock file such as
          // java0.log.lck is not served.
          if (log.isFile() && matcher.matches()) {
            out.write(("==> " + log.getAbsolutePath() + " <==\n").getBytes(StandardCharsets.UTF_8));
            FileUtils.copyFile(log, out);
          }
        }
      }
    }
    out.flush();
  }
}
