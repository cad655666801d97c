/*
 * Keeps a per-fix balance in a Preferences node. The balance is stored encrypted under
 * availableFixCountEnc. Each installed code is appended under installed[i], with a running count
 * under "existing", so repeats can be rejected. Each balance read first moves a legacy plaintext
 * count to the encrypted key. Adding a code checks for duplicates, decrypts the code's fix count,
 * adds it to the balance and then records the code; notifyFixed subtracts a cost. Encryption
 * failures surface as IllegalStateException.
 */
package com.talvolor.bliss.licence;

import java.util.Arrays;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

public class PreferencesBasedPerFixLicenceStore implements PerFixLicenceStore {
    /**
     * Fallback for getByteArray only; getLicenceCount checks that the key exists before reading,
     * so this default is used only if the key disappears in between.
     */
    private static final byte[] DEFAULT_BYTE_ARRAY_FOR_LONG = new byte[16];
    private static final Logger LOG = Logger.getLogger(PreferencesBasedPerFixLicenceStore.class);
    /**
     * User node for this class's package path; the factory passes this same node to the swappable
     * store.
     */
    public static final Preferences ROOT_NODE = Preferences.userNodeForPackage(PreferencesBasedPerFixLicenceStore.class);
    public static final String KEY_AVAILABLE_FIX_COUNT = "availableFixCount";
    public static final String KEY_AVAILABLE_FIX_COUNT_ENC = "availableFixCountEnc";
    private static final String KEY_EXISTING = "existing";

    private final Preferences rootNode;
    private final LicenseStoreEncryption encryptor;

    public PreferencesBasedPerFixLicenceStore(LicenseStoreEncryption encryptor, Preferences rootNode) {
        this.rootNode = rootNode;
        this.encryptor = encryptor;
    }

    protected Preferences getRootNode() {
        return rootNode;
    }

    /**
     * Example: 0 gives "installed[0]".
     */
    static String keyExistingLicence(int next) {
        return "installed[" + next + "]";
    }

    /**
     * The duplicate check runs before any write. The code is recorded only after the new count is
     * stored, so if computeNewFixes or encryption throws, the code is not marked as installed.
     */
    public void addFixLicence(byte[] code) throws LicenceException {
        throwAlreadyExistsIfFound(code);

        long newFixes = encryptor.computeNewFixes(code);
        if (LOG.isDebugEnabled()) {
            LOG.debug("Adding " + newFixes + " fixes to licence");
        }
        // Example: a balance of 3 plus a code worth 10 stores 13; remainingFixes also runs the
        // legacy migration first.
        setLicenceCount(newFixes + remainingFixes());
        if (LOG.isDebugEnabled()) {
            LOG.debug("New available fixes: " + remainingFixes());
        }

        addLicenceToExisting(code);
    }

    private void setLicenceCount(long newCount) {
        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Setting fix count to " + newCount);
            }
            byte[] encrypted = encryptor.encrypt(newCount);
            rootNode.putByteArray(KEY_AVAILABLE_FIX_COUNT_ENC, encrypted);
        } catch (LicenceException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Appends at the current counter and then increments it: with existing=2 the code goes to
     * installed[2] and existing becomes 3.
     */
    private void addLicenceToExisting(byte[] create) {
        int next = rootNode.getInt(KEY_EXISTING, 0);
        rootNode.putByteArray(keyExistingLicence(next), create);
        rootNode.putInt(KEY_EXISTING, next + 1);
    }

    /**
     * Linear scan comparing full byte arrays; a missing entry reads as an empty array, which never
     * equals a non-empty code.
     */
    private void throwAlreadyExistsIfFound(byte[] create) throws LicenceAlreadyAddedException {
        int existing = rootNode.getInt(KEY_EXISTING, 0);
        for (int i = 0; i < existing; i++) {
            byte[] installed = rootNode.getByteArray(keyExistingLicence(i), new byte[0]);
            if (Arrays.equals(create, installed)) {
                throw new LicenceAlreadyAddedException();
            }
        }
    }

    private long remainingFixes() {
        return getLicenceCount();
    }

    /**
     * Returns 0 when no encrypted count exists yet or when the node's keys cannot be listed; a
     * stored value that fails to decrypt throws IllegalStateException.
     */
    private long getLicenceCount() {
        convertLegacyFixCountToEncrypted();
        try {
            if (!ArrayUtils.contains(rootNode.keys(), KEY_AVAILABLE_FIX_COUNT_ENC)) {
                return 0;
            }
        } catch (BackingStoreException e) {
            LOG.warn("Failed to check for existing fix count. Starting over with zero licences.", e);
            return 0;
        }
        try {
            return encryptor.decrypt(rootNode.getByteArray(KEY_AVAILABLE_FIX_COUNT_ENC, DEFAULT_BYTE_ARRAY_FOR_LONG));
        } catch (LicenceException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Acts only when the encrypted key is absent and the plaintext key is present. The plaintext
     * value is removed only after the encrypted copy is written.
     */
    private void convertLegacyFixCountToEncrypted() {
        try {
            if (ArrayUtils.contains(rootNode.keys(), KEY_AVAILABLE_FIX_COUNT_ENC)) {
                return;
            } else {
                if (ArrayUtils.contains(rootNode.keys(), KEY_AVAILABLE_FIX_COUNT)) {
                    long unEncrypted = rootNode.getLong(KEY_AVAILABLE_FIX_COUNT, 0);
                    setLicenceCount(unEncrypted);
                    rootNode.remove(KEY_AVAILABLE_FIX_COUNT);
                }
            }
        } catch (BackingStoreException e) {
            LOG.warn("Failed to check for legacy available fix count. Starting over with zero licences.", e);
        }
    }

    /**
     * A zero or negative balance both count as no fixes.
     */
    public boolean hasAvailableFixes() {
        if (remainingFixes() > 0) {
            return true;
        }
        return false;
    }

    /**
     * A cost of 0 skips the write. Nothing clamps the result, so a balance of 1 with cost 3 stores
     * -2.
     */
    public void notifyFixed(long cost) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Reducing fix count by " + cost);
        }
        if (cost != 0) {
            setLicenceCount(remainingFixes() - cost);
        }
    }

    public String remainingFixesAsString() {
        return "" + remainingFixes();
    }

    /**
     * Clears every key of the node, including the install history, so previously added codes are
     * accepted again afterwards.
     */
    public void uninstall() throws BackingStoreException {
        rootNode.clear();
    }
}
