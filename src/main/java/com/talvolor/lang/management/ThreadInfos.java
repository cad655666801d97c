/*
 * Formats a thread's ThreadInfo as text for thread dumps: a header, each stack frame with the
 * locks held or awaited there, then the synchronizers it owns.
 */
package com.talvolor.lang.management;

import java.lang.management.LockInfo;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;

public class ThreadInfos {

	/**
	 * The thread as ThreadInfo.toString gives it, but with every frame of its stack rather than
	 * the first eight.
	 */
	public static String toStringFull(ThreadInfo info) {
		// Header line: quoted name, id and state, for example "main" Id=1 RUNNABLE.
		StringBuilder sb = new StringBuilder("\"" + info.getThreadName() + "\" Id=" + info.getThreadId() + " "
				+ info.getThreadState());
		if (info.getLockName() != null) {
			sb.append(" on ").append(info.getLockName());
		}
		if (info.getLockOwnerName() != null) {
			sb.append(" owned by \"").append(info.getLockOwnerName()).append("\" Id=").append(info.getLockOwnerId());
		}
		if (info.isSuspended()) {
			sb.append(" (suspended)");
		}
		if (info.isInNative()) {
			sb.append(" (in native)");
		}
		sb.append('\n');
		StackTraceElement[] stack = info.getStackTrace();
		for (int i = 0; i < stack.length; i++) {
			sb.append("\tat ").append(stack[i]).append('\n');
			// The awaited lock is printed only under the top frame, since that is where the thread
			// is blocked or waiting.
			if (i == 0 && info.getLockInfo() != null) {
				switch (info.getThreadState()) {
				case BLOCKED:
					sb.append("\t-  blocked on ").append(info.getLockInfo()).append('\n');
					break;
				case WAITING:
				case TIMED_WAITING:
					sb.append("\t-  waiting on ").append(info.getLockInfo()).append('\n');
					break;
				default:
				}
			}
			// A monitor is listed under the frame whose depth equals its locked stack depth, so
			// frame 2 gets the monitors locked at depth 2.
			for (MonitorInfo monitor : info.getLockedMonitors()) {
				if (monitor.getLockedStackDepth() == i) {
					sb.append("\t-  locked ").append(monitor).append('\n');
				}
			}
		}
		LockInfo[] synchronizers = info.getLockedSynchronizers();
		if (synchronizers.length > 0) {
			sb.append("\n\tNumber of locked synchronizers = ").append(synchronizers.length).append('\n');
			for (LockInfo lock : synchronizers) {
				sb.append("\t- ").append(lock).append('\n');
			}
		}
		// The trailing blank line separates this thread from the next when several are joined.
		sb.append('\n');
		return sb.toString();
	}
}
