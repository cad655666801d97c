/*
 * Holds a fix allowance and the fixes spent, in memory only, so nothing outlives the instance. A
 * fix is available while the allowance exceeds the fixes spent. There are no dates.
 */
package com.talvolor.bliss.licence;

import com.google.common.base.Optional;

import java.util.Calendar;

public class InitialisedInMemoryLicenceStore implements PerFixLicenceStore {

    private long availableFixes;
    /**
     * Total cost reported through notifyFixed; it is never reset, not even when a new licence
     * replaces the allowance.
     */
    private long actualFixes;

    public InitialisedInMemoryLicenceStore(long initialFixes) {
        this.availableFixes = initialFixes;
    }

    @Override
    public boolean hasAvailableFixes() {
        // Example: an allowance of 5 with 5 spent gives false, and with 4 spent gives true.
        return availableFixes > actualFixes;
    }

    @Override
    public void notifyFixed(long cost) {
        this.actualFixes += cost;
    }

    @Override
    public String remainingFixesAsString() {
        return "" + (availableFixes - actualFixes);
    }

    @Override
    public void addFixLicence(LicenceContent code) throws LicenceException {
        // Builds a per-fix licence of 100 fixes only to compare its fix count and type; its random
        // seed plays no part.
        LicenceContent defaultLicence = LicenceContent.ofType(LicenceContent.PER_FIX).withFixes(100);
        if (code.getFixes() == defaultLicence.getFixes()
                && code.getType() == defaultLicence.getType()) {
            // A per-fix licence of 100 fixes counts as already added. Any other licence replaces
            // the allowance rather than adding to it, e.g. an allowance of 5 and a licence of 20
            // leaves 20.
            throw new LicenceAlreadyAddedException();
        } else {
            this.availableFixes = code.getFixes();
        }
    }

    @Override
    public LicenceType getLicenceType() {
        return LicenceType.PER_FIX; // close enough!
    }

    @Override
    public Optional<Calendar> getIssueDate() {
        return Optional.absent();
    }
    @Override
    public Optional<Calendar> getVersionExpiryDate() {
        return Optional.absent();
    }

}
