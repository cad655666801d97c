/*
 * Exposes the bundle's version qualifier, cut to at most eight characters, as a Version, and
 * orders two versions by reading those strings as decimal numbers.
 */
package com.talvolor.bliss.bundle;

import com.talvolor.bliss.platform.model.Version;

import java.math.BigInteger;

import org.apache.commons.lang.StringUtils;
import org.osgi.framework.Bundle;

public class BundleVersion implements Version {
	
	private final Bundle bundle;
	
	BundleVersion(Bundle bundle) {
		this.bundle = bundle;
	}

	@Override
	public String getAsString() {
		final String ret = bundle.getVersion().getQualifier();
		// A qualifier such as 123456789012 becomes 12345678; shorter ones, including an empty one,
		// are returned whole.
		return ret.length() >= 8 ? ret.substring(0, 8) : ret;
	}

	/**
	 * Returns false rather than throwing when either string is empty or not all digits, so an
	 * unparsable version is never earlier or later than another.
	 */
	public boolean earlierThan(Version version) {
		final String thisVersionStr = getAsString();
		// StringUtils.isNumeric treats an empty string as numeric
		if(thisVersionStr.isEmpty() || !StringUtils.isNumeric(thisVersionStr)) return false;
		final BigInteger thisVersion = new BigInteger(thisVersionStr);
		// The other version's string must be a plain decimal number to be compared.
		final String thatVersionStr = version.getAsString();
		if(thatVersionStr.isEmpty() || !StringUtils.isNumeric(thatVersionStr)) return false;
		final BigInteger thatVersion = new BigInteger(thatVersionStr);
		if(thisVersion.compareTo(thatVersion) < 0) return true;
		else return false;
	}

}
