/*
 * Selects per-fix or infinite licence behaviour from a licence type persisted in encrypted form in
 * a preferences node, and delegates every store call to the matching wrapped store. Construction
 * first moves a plaintext type to the encrypted key, defaulting to per-fix when neither exists,
 * then decrypts the type and builds the delegate. Adding a licence decrypts the code's type,
 * rebuilds the delegate, logs an analytics event and passes the code on. Both delegate kinds use
 * the same node, so a per-fix balance persists across type switches.
 */
package com.talvolor.bliss.licence;

import com.talvolor.bliss.platform.model.Version;
import com.talvolor.bliss.platform2.Analytics;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

public class SwappableTypePerFixLicenceStore implements PerFixLicenceStore {

    private static final Logger LOG = Logger.getLogger(SwappableTypePerFixLicenceStore.class);
    public static final String KEY_LICENCE_TYPE_PLAINTEXT = "licenceType";
    static final String KEY_LICENCE_TYPE_ENC = "licenceTypeEnc";
    private final LicenseStoreEncryption decryptor;
    private final Preferences node;
    /**
     * Replaced during construction by initFromPreferences; it stays a NullPerFixLicenceStore only
     * until then.
     */
    private PerFixLicenceStore wrapped = new NullPerFixLicenceStore();
    private final Version version;
    /**
     * Fallback ciphertext passed to getByteArray when no encrypted type is stored; it is decrypted
     * like any stored value.
     */
    private static final byte[] DEFAULT_BYTE_ARRAY_FOR_INT;

    static {
        DEFAULT_BYTE_ARRAY_FOR_INT = new byte[16];
        DEFAULT_BYTE_ARRAY_FOR_INT[15] = LicenceContent.PER_FIX;
    }

    public SwappableTypePerFixLicenceStore(LicenseStoreEncryption decryptor, Preferences node, Version version) {
        this.decryptor = decryptor;
        this.node = node;
        this.version = version;
        initFromPreferences();
    }

    /**
     * Migration must run first because it writes the encrypted key whenever the node's keys can be
     * listed, so getEncInt normally reads a stored value.
     */
    private void initFromPreferences() {
        convertFromPlaintextToEnc();
        int type = getEncInt();
        changeWrappedToType(type);
    }

    private int getPlaintextInt() {
        return node.getInt(KEY_LICENCE_TYPE_PLAINTEXT, LicenceContent.PER_FIX);
    }

    /**
     * The long result is narrowed to int; stored values come from setType and changeWrappedToType,
     * which encrypt ints.
     */
    private int getEncInt() {
        try {
            return (int) decryptor.decrypt(node.getByteArray(KEY_LICENCE_TYPE_ENC, DEFAULT_BYTE_ARRAY_FOR_INT));
        } catch (LicenceException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Three cases: the encrypted type exists, so nothing changes; a plaintext type exists, so it
     * is encrypted and the plaintext removed; neither exists, so PER_FIX is written. A listing
     * failure is only logged.
     */
    private void convertFromPlaintextToEnc() {
        try {
            if (contains(KEY_LICENCE_TYPE_ENC)) {
                return;
            } else {
                if (contains(KEY_LICENCE_TYPE_PLAINTEXT)) {
                    int type = getPlaintextInt();
                    setType(type);
                    node.remove(KEY_LICENCE_TYPE_PLAINTEXT);
                } else {
                    setType(LicenceContent.PER_FIX);
                }
            }
        } catch (BackingStoreException e) {
            LOG.warn("Couldn't lookup values of licence preferences", e);
        }
    }

    private void setType(int type) {
        try {
            byte[] encrypted = decryptor.encrypt(type);
            node.putByteArray(KEY_LICENCE_TYPE_ENC, encrypted);
        } catch (LicenceException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean contains(String key) throws BackingStoreException {
        return ArrayUtils.contains(node.keys(), key);
    }

    /**
     * An unknown type throws before anything is written. Otherwise a fresh delegate is built and
     * the type is rewritten even when unchanged. The per-fix delegate keeps its count in the node,
     * not in memory, so rebuilding it loses nothing.
     */
    private void changeWrappedToType(int type) {
        switch (type) {
            case LicenceContent.PER_FIX:
                wrapped = new PreferencesBasedPerFixLicenceStore(decryptor, node);
                break;
            case LicenceContent.INFINITE:
                wrapped = new InfiniteFixesLicenceStore();
                break;
            default:
                throw new IllegalStateException("Invalid licence type: " + type);
        }
        try {
            node.putByteArray(KEY_LICENCE_TYPE_ENC, decryptor.encrypt(type));
        } catch (LicenceException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Synchronized together with notifyFixed so a delegate switch cannot interleave with
     * consumption. The type switch and analytics log happen before the delegate sees the code, so
     * they also occur for a code the delegate then rejects as a duplicate. The infinite delegate
     * does not record the code.
     */
    public synchronized void addFixLicence(byte[] code) throws LicenceException {
        int type = decryptor.computeLicenceType(code);
        changeWrappedToType(type);
        Analytics.log(version, "add-licence-" + type);
        wrapped.addFixLicence(code);
    }

    /**
     * Not synchronized; it reads whichever delegate the field currently holds.
     */
    public boolean hasAvailableFixes() {
        return wrapped.hasAvailableFixes();
    }

    public synchronized void notifyFixed(long cost) {
        wrapped.notifyFixed(cost);
    }

    public String remainingFixesAsString() {
        return wrapped.remainingFixesAsString();
    }
}
