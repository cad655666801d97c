/*
 * Writes a heap dump through the HotSpot diagnostic MXBean, reached as a proxy from the platform
 * MBean server. Failures are logged rather than thrown, so callers get no signal that a dump was
 * skipped.
 */
package com.talvolor.util;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;

import org.apache.log4j.Logger;

public class MemoryUtils {
	
	private static final Logger LOG = Logger.getLogger(MemoryUtils.class);	
	
	public static void dumpHeap(File file) {
		LOG.info("Dumping heap to "+file.getAbsolutePath());
		try {
			HotSpotDiagnosticMXBean hotspotMbean = getHotspotMbean();
			if(null != hotspotMbean) {
				// Passing false dumps all objects, unreachable ones included, not only live ones.
				hotspotMbean.dumpHeap(file.getAbsolutePath(), false);
			} else {
				LOG.info("Can't do heap dump; couldn't find HotSpot MBean");
			}
		} catch (IOException e) {
			// IOExceptions from creating the proxy or writing the dump both end here, for example
			// when the target file already exists.
			LOG.info("Can't do heap dump; couldn't find HotSpot MBean", e);
		} 
	}	
	
	private static HotSpotDiagnosticMXBean getHotspotMbean() throws IOException {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		HotSpotDiagnosticMXBean bean = ManagementFactory.newPlatformMXBeanProxy(server, "com.sun.management:type=HotSpotDiagnostic", HotSpotDiagnosticMXBean.class);
		return bean;
	}

}
