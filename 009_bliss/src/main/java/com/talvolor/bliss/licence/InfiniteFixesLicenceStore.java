/*
 * Licence store with unlimited fixes. It always reports fixes as available and ignores
 * consumption. It shows the infinity sign as the remaining count, and adding a code only logs a
 * message.
 */
package com.talvolor.bliss.licence;

import org.apache.log4j.Logger;

public class InfiniteFixesLicenceStore implements PerFixLicenceStore {

    /**
     * The Unicode infinity sign, returned as the remaining-fix text.
     */
    public static final String INFINITE_SYMBOL = "\u221e";
    private static final Logger LOG = Logger.getLogger(InfiniteFixesLicenceStore.class);

    public boolean hasAvailableFixes() {
        return true;
    }

    public void notifyFixed(long cost) {
    }

    public String remainingFixesAsString() {
        return INFINITE_SYMBOL;
    }

    public void addFixLicence(byte[] code) {
        LOG.info("installed new licence code to " + this.getClass().getSimpleName() + ": no-op");
    }
}
