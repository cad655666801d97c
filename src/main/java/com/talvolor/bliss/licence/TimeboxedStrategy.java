/*
 * Keeps a licence's issue and expiry dates as millisecond timestamps through storage.set, and
 * decides whether the current time still falls within the licence period. Each date only moves
 * forward: a new value is stored only when it is later than the current one. An expiry either
 * comes straight from the licence or, for a licence carrying a duration, is that duration added to
 * the later of now and the current expiry.
 */
package com.talvolor.bliss.licence;

import com.talvolor.util.Calendars;
import com.google.common.base.Optional;

import java.util.Calendar;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;

class TimeboxedStrategy {
    private static final Logger LOG = Logger.getLogger(TimeboxedStrategy.class);
    public static final String KEY_ISSUE_DATE = "issued";
    public static final String KEY_EXPIRES_DATE = "expires";

    /**
     * Static, so the out-of-period warning is logged once per class load across all instances.
     */
    private static boolean withinTimePeriodReported = false;

    private final LicenceStorage storage;

    public TimeboxedStrategy(LicenceStorage storage) {
        this.storage = storage;
    }

    public void addFixLicence(LicenceContent licenceContent) throws LicenceException {
        setIssueDate(licenceContent.getIssued());

        // A fixed expiry takes precedence, and the duration is used only when no fixed expiry is
        // given.
        if (licenceContent.getExpires().isPresent()) {
            setExpiryDate(licenceContent.getExpires());
        } else if (!licenceContent.getExpires().isPresent() && licenceContent.shouldCalculateExpiryOnInstall().isPresent()) {
            Optional<Calendar> optCurrentExpires = getExpiryDate();
            if (optCurrentExpires.isPresent()) {
                Calendar currentExpires = optCurrentExpires.get();
                // Example: a 30-day duration with a current expiry 10 days ahead gives an expiry
                // 40 days ahead; if the current expiry has passed, the new one is 30 days from
                // now.
                if (currentExpires.before(Calendars.now())) {
                    setExpiry(System.currentTimeMillis(), licenceContent);
                } else {
                    setExpiry(currentExpires.getTimeInMillis(), licenceContent);
                }
            } else {
                setExpiry(System.currentTimeMillis(), licenceContent);
            }
        }
        LOG.info("Added licence: "+getExpiryDate());
    }

    private void setExpiry(long baseline, LicenceContent licenceContent) {
        // Only called when shouldCalculateExpiryOnInstall is present, so get() cannot fail here.
        Long duration = licenceContent.shouldCalculateExpiryOnInstall().get();
        long expires = baseline + duration;
        setExpiryDate(Optional.of(expires));
    }

    private void setIssueDate(Optional<Long> issued) {
        setDateField(KEY_ISSUE_DATE, issued, getIssueDate());
    }

    private void setDateField(String key, Optional<Long> date, Optional<Calendar> currTimestamp) {
        if (date.isPresent()) {
            Long newTimestamp = date.get();
            // An absent current date counts as epoch 0, so any positive timestamp is stored, while
            // equal or earlier values are ignored, e.g. an expiry of 1000 over a stored 2000
            // leaves 2000.
            if (newTimestamp > currTimestamp.or(Calendars.forMillis(0)).getTimeInMillis()) {
                storage.set(key, newTimestamp);
            }
        }
    }

    private void setExpiryDate(Optional<Long> expires) {
        setDateField(KEY_EXPIRES_DATE, expires, getExpiryDate());
    }

    protected boolean withinTimePeriod() {
        // Subtracting a minute gives a grace period: the licence counts as within its period until
        // one minute after the expiry.
        Calendar now = Calendar.getInstance();
        now.add(Calendar.MINUTE, -1);
        Optional<Calendar> expiry = getExpiryDate();
        // With no expiry stored, the fresh current time is always after now minus one minute, so
        // the period never ends.
        boolean after = expiry.or(Calendar.getInstance()).after(now);
        if (!after && !withinTimePeriodReported) {
            LOG.warn("!withinTimePeriod  now: "+now+", expiry: "+expiry);
            withinTimePeriodReported = true;
        }

        return after;
    }

    public Optional<Calendar> getIssueDate() {
        return getDateField(KEY_ISSUE_DATE);
    }
    private Optional<Calendar> getDateField(String key) {
        // Checking the key list first means getLong, with its current-time default, is only
        // reached when the key exists.
        if (!ArrayUtils.contains(storage.keys(), key)) {
            return Optional.absent();
        }
        long timestamp = storage.getLong(key, System.currentTimeMillis());

        return Optional.of(Calendars.forMillis(timestamp));
    }
    public Optional<Calendar> getExpiryDate() {
        return getDateField(KEY_EXPIRES_DATE);
    }

}
