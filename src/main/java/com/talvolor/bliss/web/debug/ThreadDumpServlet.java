/*
 * Writes a text thread dump from the platform ThreadMXBean. For each thread it prints a header
 * with name, id and state, any lock the thread waits on and that lock's owner, then the thread's
 * stack frames. It ends with the threads the bean reports as deadlocked.
 */
package com.talvolor.bliss.web.debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Dumps out the state and stack of every thread, and the deadlocked ones.
 */
public class ThreadDumpServlet extends HttpServlet {

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    response.setContentType("text/plain");
    response.setStatus(200);
    dump(response.getWriter());
    response.flushBuffer();
  }

  void dump(PrintWriter writer) {
    ThreadMXBean bean = ManagementFactory.getThreadMXBean();
    // The two true flags ask for locked monitor and synchronizer data; the standard API throws
    // UnsupportedOperationException when the JVM cannot supply them.
    for (ThreadInfo info : bean.dumpAllThreads(true, true)) {
      // Example header: "main" id=1 RUNNABLE. The "on" and "owned by" parts appear only when the
      // thread info names a lock or a lock owner.
      writer.print("\"" + info.getThreadName() + "\" id=" + info.getThreadId() + " " + info.getThreadState());
      if (info.getLockName() != null) {
        writer.print(" on " + info.getLockName());
      }
      if (info.getLockOwnerName() != null) {
        writer.print(" owned by \"" + info.getLockOwnerName() + "\" id=" + info.getLockOwnerId());
      }
      writer.println();
      for (StackTraceElement element : info.getStackTrace()) {
        writer.println("\tat " + element);
      }
      writer.println();
    }
    // findDeadlockedThreads returns null, not an empty array, when no thread is deadlocked; it
    // covers both monitors and ownable synchronizers.
    long[] deadlocked = bean.findDeadlockedThreads();
    if (deadlocked != null) {
      writer.println("Deadlocked threads:");
      for (ThreadInfo info : bean.getThreadInfo(deadlocked)) {
        writer.println("\t\"" + info.getThreadName() + "\" id=" + info.getThreadId());
      }
    }
    writer.flush();
  }
}
