/*
 * Placeholder store that reports no fixes, ignores adds and use, and returns null as its remaining
 * text.
 */
package com.talvolor.bliss.licence;

class NullPerFixLicenceStore implements PerFixLicenceStore {

    public void addFixLicence(byte[] code) throws LicenceException {
    }

    public boolean hasAvailableFixes() {
        return false;
    }

    public void notifyFixed(long cost) {
    }

    public String remainingFixesAsString() {
        return null;
    }
}
