/*
 * Store that grants nothing: adding a licence and spending fixes are ignored, no fix is ever
 * available, the dates are absent and the type reports PER_FIX.
 */
package com.talvolor.bliss.licence;

import com.google.common.base.Optional;

import java.util.Calendar;

/**
 * Avoid having to do null-checks when a concrete {@link PerFixLicenceStore} is unknown
 */
class NullPerFixLicenceStore implements PerFixLicenceStore {
    @Override public void addFixLicence(LicenceContent code) throws LicenceException {}
    @Override public boolean hasAvailableFixes() { return false; }
    @Override public void notifyFixed(long cost) {}
    /**
     * Returns null rather than a count, so callers that show the remaining fixes must cope with
     * null.
     */
    @Override public String remainingFixesAsString() { return null; }
    @Override public LicenceType getLicenceType() { return LicenceType.PER_FIX; }
    @Override public Optional<Calendar> getIssueDate() { return Optional.absent(); }
    @Override public Optional<Calendar> getVersionExpiryDate() { return Optional.absent(); }
}
