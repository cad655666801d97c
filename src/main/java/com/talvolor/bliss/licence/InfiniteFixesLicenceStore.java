/*
 * Grants unlimited fixes for as long as the stored expiry allows. Availability and dates come from
 * a TimeboxedStrategy over the given storage, and installing a licence only updates those dates.
 * Spending fixes has no effect, and the remaining count is always the infinity sign.
 */
package com.talvolor.bliss.licence;

import com.google.common.base.Optional;

import java.util.Calendar;

import org.apache.log4j.Logger;

public class InfiniteFixesLicenceStore implements PerFixLicenceStore {

    public static final String INFINITE_SYMBOL = "\u221E";
    public static final String KEY_TIMESTAMP = "timestamp";
    private static final Logger LOG = Logger.getLogger(InfiniteFixesLicenceStore.class);

    private final TimeboxedStrategy timeboxStrategy;

    /**
     * Should only ever be called by {@link SwappableTypePerFixLicenceStore}.
     */
    InfiniteFixesLicenceStore(LicenceStorage storage) {
        timeboxStrategy = new TimeboxedStrategy(storage);
    }

    @Override
    public boolean hasAvailableFixes() {
        // With no stored expiry this is true, because TimeboxedStrategy then compares against the
        // current time.
        return timeboxStrategy.withinTimePeriod();
    }

    /**
     * Nothing is counted, so the cost is ignored.
     */
    @Override public void notifyFixed(long cost) {}

    @Override public String remainingFixesAsString() {
        return INFINITE_SYMBOL;
    }

    @Override public void addFixLicence(LicenceContent code) throws LicenceException {
        timeboxStrategy.addFixLicence(code);
    }

    @Override public LicenceType getLicenceType() {
        return LicenceType.INFINITE;
    }

    @Override public Optional<Calendar> getIssueDate() {
        return timeboxStrategy.getIssueDate();
    }
    @Override public Optional<Calendar> getVersionExpiryDate() {
        return timeboxStrategy.getExpiryDate();
    }
}
