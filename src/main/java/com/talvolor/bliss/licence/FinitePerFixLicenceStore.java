/*
 * Keeps a running per-fix balance and a list of every installed licence in a LicenceStorage, and
 * hands issue and expiry dates to a TimeboxedStrategy built on the same storage. Adding a licence
 * first serialises it and rejects it if identical bytes were stored before. It then raises the
 * balance, updates the dates, and only then appends the bytes to the indexed list. Fixes are spent
 * by lowering the balance, and a fix is available only while the balance is positive and the
 * expiry has not passed.
 */
package com.talvolor.bliss.licence;

import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Calendar;
import java.util.prefs.BackingStoreException;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;

/**
 * The (mutable) store of the licenses.
 */
public class FinitePerFixLicenceStore implements PerFixLicenceStore {

    /**
     * Key of the balance; getLicenceCount treats its absence as zero.
     */
    public static final String KEY_AVAILABLE_FIX_COUNT_ENC = "availableFixCountEnc";
    public static final String KEY_AVAILABLE_FIX_COUNT = "availableFixCount";
    /**
     * Key holding how many licence byte arrays are stored, which is also the next free index for
     * keyExistingLicence.
     */
    private static final String KEY_EXISTING = "existing";

    /**
     * Builds the per-index key, e.g. index 2 gives "installed[2]".
     */
    static String keyExistingLicence(int index) {
        return "installed[" + index + "]";
    }

    private static final Logger LOG = Logger.getLogger(FinitePerFixLicenceStore.class);
    private final LicenceStorage storage;
    private final TimeboxedStrategy timeboxStrategy;

    public FinitePerFixLicenceStore(LicenceStorage storage) {
        this.storage = storage;
        timeboxStrategy = new TimeboxedStrategy(storage);
    }

    @Override
    public void addFixLicence(LicenceContent code) throws LicenceException {
        byte[] bytes;
        try {
            bytes = code.toBytes();
        } catch (IOException e) {
            throw new LicenceException("Failed to convert licence to bytes, cannot add licence.", e);
        }
        // The duplicate check runs before anything is written, so a re-entered licence changes
        // neither the balance nor the dates.
        throwAlreadyExistsIfFound(bytes);

        long newFixes = code.getFixes();
        if (LOG.isDebugEnabled()) {
            LOG.debug("Adding " + newFixes + " fixes to licence");
        }

        // Example: a balance of 10 plus a licence for 100 fixes stores 110.
        setLicenceCount(newFixes + remainingFixes());
        if (LOG.isDebugEnabled()) {
            LOG.debug("New available fixes: " + remainingFixes());
        }

        timeboxStrategy.addFixLicence(code);

        // Appended last, so a failure in the steps above leaves the licence out of the list and
        // the duplicate check will not block it.
        addLicenceToExisting(bytes);
    }

    private void setLicenceCount(long newCount) {
        storage.set(KEY_AVAILABLE_FIX_COUNT_ENC, newCount);
    }

    private void addLicenceToExisting(byte[] bytes) {
        // Reads the count, writes the bytes unencrypted at that index, then stores count+1; e.g.
        // with 2 stored the new one goes to installed[2] and the count becomes 3.
        int next = storage.getInt(KEY_EXISTING, 0);
        storage.setUnEnc(keyExistingLicence(next), bytes);
        storage.set(KEY_EXISTING, next + 1);
    }

    private void throwAlreadyExistsIfFound(byte[] bytes) throws LicenceAlreadyAddedException {
        int existing = storage.getInt(KEY_EXISTING, 0);
        // Checks each stored entry in index order with the storage's own byte comparison; the
        // first match throws.
        for (int i = 0; i < existing; i++) {
            if (storage.equals(keyExistingLicence(i), bytes)) {
                throw new LicenceAlreadyAddedException();
            }
        }
    }

    private long remainingFixes() {
        return getLicenceCount();
    }

    private long getLicenceCount() {
        // Checks the key list first, so an absent balance reads as zero without going through
        // getLong.
        if (!ArrayUtils.contains(storage.keys(), KEY_AVAILABLE_FIX_COUNT_ENC)) {
            return 0;
        }

        return storage.getLong(KEY_AVAILABLE_FIX_COUNT_ENC, 0);
    }

    @Override
    public boolean hasAvailableFixes() {
        boolean remainingFixes = remainingFixes() > 0;
        // Both conditions must hold: a positive balance past its expiry gives false, and so does
        // an unexpired licence with a zero balance.
        return remainingFixes && timeboxStrategy.withinTimePeriod();
    }

    @Override
    public void notifyFixed(long cost) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Reducing fix count by "+cost);
        }
        // A zero cost skips the write; any other cost is subtracted as is, so the balance can go
        // below zero, e.g. 1 minus a cost of 3 stores -2.
        if (cost != 0) {
            setLicenceCount(remainingFixes() - cost);
        }
    }

    @Override
    public String remainingFixesAsString() {
        return "" + remainingFixes();
    }


    /**
     * Clears every key in the storage, including the balance, the licence list and the dates.
     */
    public void uninstall() throws BackingStoreException {
        storage.clear();
    }

    @Override
    public LicenceType getLicenceType() {
        int next = storage.getInt(KEY_EXISTING, 0);
        // One or no installed licence reports TRIAL; two or more report PER_FIX.
        return next <= 1 ? LicenceType.TRIAL : LicenceType.PER_FIX;
    }

    @Override
    public Optional<Calendar> getIssueDate() {
        return timeboxStrategy.getIssueDate();
    }
    @Override
    public Optional<Calendar> getVersionExpiryDate() {
        return timeboxStrategy.getExpiryDate();
    }



}
