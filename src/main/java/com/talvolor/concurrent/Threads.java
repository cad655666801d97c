/*
 * Produces diagnostic text about live threads through the platform ThreadMXBean. One method writes
 * only deadlocked threads, the lock each waits on, and then the stacks of owners that are
 * themselves deadlocked; another writes a full dump of every thread followed by the ids of any
 * deadlocked ones. A third reads the current stack to name a calling class. Each call takes a
 * fresh snapshot, and no state is kept between calls.
 */
package com.talvolor.concurrent;

import com.talvolor.lang.management.ThreadInfos;
import com.talvolor.util.LangUtils;
import com.google.common.collect.Lists;
import com.google.common.primitives.Longs;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class Threads {

	/**
	 * Writes the stacks of deadlocked threads only, followed by the stacks of the lock owner threads among them.
	 * For full thread details see ThreadInfos.toStringFull().
	 * @param stackTraceWriter the writer to append the stacks to
	 */
	public static void writeDeadlockedThreadStacks(StringWriter stackTraceWriter) {
		ThreadMXBean bean = ManagementFactory.getThreadMXBean();
		// findDeadlockedThreads returns null rather than an empty array when no deadlock exists,
		// so the whole report is skipped then.
		long[] threadIds = bean.findDeadlockedThreads();
		if (threadIds != null) {
		  // The 15 caps each captured stack at its top fifteen frames.
		  ThreadInfo[] deadlockedThreads = bean.getThreadInfo(threadIds, 15);
		  List<Long> lockOwnerThreads = Lists.newArrayListWithExpectedSize(deadlockedThreads.length);
		  for (ThreadInfo info : deadlockedThreads) {
		    stackTraceWriter.append(info.getThreadName() + " waiting on " + info.getLockName() 
		    		+ " (owned by " + info.getLockOwnerName() +  ")\n");
		    // Only owners inside the deadlocked set are queued; for example, if thread 7 waits on
		    // a lock held by deadlocked thread 9, then 9 is added once for each thread waiting on
		    // it.
		    if (ArrayUtils.contains(threadIds, info.getLockOwnerId())) {
		    	lockOwnerThreads.add(info.getLockOwnerId());
		    }
		    StackTraceElement[] stack = info.getStackTrace();
		    LangUtils.writeStackTrace(stack, stackTraceWriter);
		  }
		  if (!lockOwnerThreads.isEmpty()) {
			stackTraceWriter.append("Will output additional lock owner thread stacks\n");
			// The owner stacks are read again here, so they may differ from the ones written
			// above.
			for (ThreadInfo info: bean.getThreadInfo(Longs.toArray(lockOwnerThreads), 15)) {
				 StackTraceElement[] stack = info.getStackTrace();
				LangUtils.writeStackTrace(stack, stackTraceWriter);
			}
		  }
		}	
	}
	
	public static void writeAllThreadStacks(final Appendable writer) throws IOException {
		ThreadMXBean bean = ManagementFactory.getThreadMXBean();
		// The two true flags ask for locked monitors and locked synchronizers in each ThreadInfo.
		for (ThreadInfo info : bean.dumpAllThreads(true, true)) {
		  writer.append(ThreadInfos.toStringFull(info));
		}
		final long[] deadlocked = bean.findDeadlockedThreads();
		if (null != deadlocked) {
			writer.append("\nThe following threads are deadlocked:\n");
			for (long l : deadlocked) {
				writer.append("\t" + l +"\n");
			}
		}
	}
	
	public static String getCallerClassName(final int offset) { 
		final StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace(); 
		// skip the frames of getStackTrace and this method
		int index=2;
		// An offset of 0 names the direct caller and 1 names the caller's caller; an offset past
		// the stack depth throws ArrayIndexOutOfBoundsException.
		return stackTraceElements[index+offset].getClassName();
  }
}
