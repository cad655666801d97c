/*
 * Reads the heap-dump settings from JVM system properties on every call. When a property is unset
 * or unusable, it returns a built-in default and logs the reason.
 */
package com.talvolor.bliss.main;

import com.talvolor.bliss.platform.model.PlatformUtils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

class BlissSystemProperties {

  private static final Logger LOG = Logger.getLogger(BlissSystemProperties.class);

  private static final String SYSTEM_PROPERTY_PERIODIC_HEAPDUMP_THRESHOLD = "bliss.periodicHeapDumpThreshold";
  private static final String SYSTEM_PROPERTY_PERIODIC_HEAPDUMP_PERIOD = "bliss.periodicHeapDumpPeriod";
  private static final String SYSTEM_PROPERTY_PERIODIC_HEAPDUMP_DIR = "bliss.periodicHeapDumpDirectory";
  private static final String SYSTEM_PROPERTY_ONE_HEAPDUMP_PER_RUN = "bliss.oneHeapdumpPerRun";

  public static double getPeriodicHeapDumpThreshold() {
    double defaultThreshold = 1.10d;
    // The default is turned into text and parsed back, so an unset property yields 1.1. A value
    // such as "abc" logs a warning and also yields 1.1.
    String threshold = System.getProperty(SYSTEM_PROPERTY_PERIODIC_HEAPDUMP_THRESHOLD, "" + defaultThreshold);
    try {
      return Double.parseDouble(threshold);
    } catch (NumberFormatException e) {
      LOG.warn("Couldn't parse '" + threshold + "' for " + SYSTEM_PROPERTY_PERIODIC_HEAPDUMP_THRESHOLD + " , will return "
        + defaultThreshold, e);
      return defaultThreshold;
    }
  }

  public static long getPeriodicHeapDumpPeriod() {
    // Follows the same pattern as the threshold: an unset or unparsable value yields 1800.
    long defaultPeriod = 1800;
    String period = System.getProperty(SYSTEM_PROPERTY_PERIODIC_HEAPDUMP_PERIOD, "" + defaultPeriod);
    try {
      return Long.parseLong(period);
    } catch (NumberFormatException e) {
      LOG.warn("Couldn't parse '" + period + "' for " + SYSTEM_PROPERTY_PERIODIC_HEAPDUMP_PERIOD + " , will return "
        + defaultPeriod, e);
      return defaultPeriod;
    }
  }

  public static boolean oneHeapDumpPerRun() {
    boolean defaultAnswer = true;
    String prop = System.getProperty(SYSTEM_PROPERTY_ONE_HEAPDUMP_PER_RUN, Boolean.toString(defaultAnswer));
    // Boolean.parseBoolean gives true only for "true", ignoring case. An unset property gives
    // true, but a set value such as "yes" gives false.
    return Boolean.parseBoolean(prop);
  }

  /**
   * A missing chosen directory is created first. The default directory is returned if the path is
   * not a directory, cannot be written, or cannot be created. The default itself is neither
   * created nor checked.
   */
  public static File getPeriodicHeapDumpDirectory() {
    File defaultDir = new File(PlatformUtils.WORKING_TMP_DIRECTORY);
    String chosenDir = System.getProperty(SYSTEM_PROPERTY_PERIODIC_HEAPDUMP_DIR, "" + defaultDir.getAbsolutePath());
    try {
      File file = new File(chosenDir);
      if (!file.exists()) {
        // FileUtils.forceMkdir throws IOException when creation fails or a plain file is in the
        // way. The catch below handles that case.
        FileUtils.forceMkdir(file);
      }
      if (!file.isDirectory()) {
        LOG.info("Directory at '" + chosenDir + ", is not a directory, will use " + defaultDir.getAbsolutePath());
        return defaultDir;
      }
      if (!file.canWrite()) {
        LOG.info("Directory at '" + chosenDir + ", is not writeable, will use " + defaultDir.getAbsolutePath());
        return defaultDir;
      }
      return file;
    } catch (IOException e) {
      LOG.info("Couldn't create directory for heap dumps at '" + chosenDir + " , will use " + defaultDir.getAbsolutePath(), e);
      return defaultDir;
    }
  }

}
