package com.talvolor.util;

import java.io.PrintWriter;
import java.io.Writer;

public class LangUtils {

	/**
	 * Writes the stack one frame a line, as a thrown exception's trace shows it.
	 */
	public static void writeStackTrace(StackTraceElement[] stack, Writer writer) {
		PrintWriter printWriter = new PrintWriter(writer);
		for (StackTraceElement element : stack) {
			printWriter.append("\tat ").append(String.valueOf(element)).append('\n');
		}
		printWriter.flush();
	}

	/**
	 * The eight bytes of the value, most significant first.
	 */
	public static byte[] longToBytes(long value) {
		byte[] bytes = new byte[Long.BYTES];
		for (int i = bytes.length - 1; i >= 0; i--) {
			bytes[i] = (byte) value;
			value >>>= 8;
		}
		return bytes;
	}

	/**
	 * The value of eight bytes written by {@link #longToBytes(long)}.
	 */
	public static long bytesToLong(byte[] bytes) {
		if (bytes.length != Long.BYTES) {
			throw new IllegalArgumentException("Expected " + Long.BYTES + " bytes but got " + bytes.length);
		}
		long value = 0;
		for (byte b : bytes) {
			value = (value << 8) | (b & 0xFF);
		}
		return value;
	}

	public static String appendIfDoesntEndWith(String string, String suffix) {
		return string.endsWith(suffix) ? string : string + suffix;
	}
}
