/*
 * Wraps a bundle so its version qualifier serves as a Version, truncated to eight characters, and
 * compares such values as whole numbers.
 */
package com.talvolor.osgi;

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
        String qualifier = bundle.getVersion().getQualifier();
        // A qualifier of 123456789 yields 12345678; shorter ones, including empty, come back
        // unchanged.
        if (qualifier.length() >= 8)
            return qualifier.substring(0, 8);
        else
            return qualifier;
    }

    public boolean earlierThan(Version version) {
        String asString = getAsString();

        // Empty or non-numeric strings on either side make the result false rather than throwing.
        if (asString.isEmpty() || !StringUtils.isNumeric(asString))
            return false;

        String other = version.getAsString();
        if (other.isEmpty() || !StringUtils.isNumeric(other))
            return false;

        if (new BigInteger(asString).compareTo(new BigInteger(other)) < 0)
            return true;
        else
            return false;
    }
}
