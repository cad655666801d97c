package com.talvolor.bliss.licence;

import com.google.common.base.Optional;

import java.util.Calendar;

/**
 * The (mutable) store of the licenses.
 */
public interface PerFixLicenceStore {
    boolean hasAvailableFixes();

    /**
     * Finite stores subtract cost from the remaining fixes, and the unlimited store ignores it.
     */
    void notifyFixed(long cost);

    String remainingFixesAsString();

    void addFixLicence(LicenceContent code) throws LicenceException;

    /**
     * Installs a licence code as the user enters it (the encrypted licence bytes). Only a store that
     * can decrypt codes installs them.
     */
    default void addFixLicence(byte[] code) throws LicenceException {
        throw new LicenceException("This licence store can't install licence codes");
    }

    /**
     * Only FinitePerFixLicenceStore reports TRIAL.
     */
    enum LicenceType {
        TRIAL,
        PER_FIX,
        INFINITE
    }

    LicenceType getLicenceType();

    Optional<Calendar> getIssueDate();

    Optional<Calendar> getVersionExpiryDate();
}
