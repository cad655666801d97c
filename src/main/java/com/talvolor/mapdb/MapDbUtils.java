/*
 * Helpers for MapDB store files. They find and delete every sibling file whose name starts with
 * the store file's name. They also open a DB that closes on JVM shutdown and uses memory-mapped
 * files, except on Windows with Java 9 or later.
 */
package com.talvolor.mapdb;

import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.lang3.JavaVersion;
import org.apache.commons.lang3.SystemUtils;
import org.mapdb.DB;
import org.mapdb.DBMaker;

public class MapDbUtils {

	public static Iterable<File> getActualDbFiles(File file) {
		// Any file in the same folder whose name begins with this name matches, including the
		// store file itself.
		return ImmutableList.copyOf(file.getParentFile().listFiles((java.io.FileFilter) FileFilterUtils.prefixFileFilter(file.getName())));
	}

	public static void deleteMapDbFiles(File file) throws IOException {
		for (File dbFile : getActualDbFiles(file)) {
			// forceDelete throws on the first file it cannot remove, so the remaining files are
			// left in place.
			FileUtils.forceDelete(dbFile);
		}
	}

	public static DB makeDb(DBMaker dbMaker, ClassLoader cl) {

		// MapDB 1.0 takes no class loader: it loads stored classes through the thread context class
		// loader, so cl goes unused.
		DBMaker tempDbMaker = dbMaker.closeOnJvmShutdown();

		return enableMmapIfNotWindowsJava9(tempDbMaker).make();
	}

	private static DBMaker enableMmapIfNotWindowsJava9(DBMaker dbMaker) {
		// On Windows with Java 9 or later, the maker is returned unchanged, without mmap.
		if (SystemUtils.IS_OS_WINDOWS && SystemUtils.isJavaVersionAtLeast(
				JavaVersion.JAVA_9)) {
			return dbMaker;
		}
		return dbMaker.mmapFileEnable();

	}

}
