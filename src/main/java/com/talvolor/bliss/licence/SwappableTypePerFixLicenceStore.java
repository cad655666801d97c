/*
 * Picks and holds the concrete licence store for the licence type recorded in a preferences node,
 * and forwards each PerFixLicenceStore call to it. At construction the type is moved from a
 * plaintext key to an encrypted one if needed, then read back and used to build the wrapped store.
 * Before that the wrapped store is a NullPerFixLicenceStore. Adding a licence switches the wrapped
 * store to that licence's type, hands the licence on and then flushes the node. Installing from
 * bytes decrypts them first and then takes the same path.
 */
package com.talvolor.bliss.licence;

import com.google.common.base.Optional;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.Calendar;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;

/**
 * Allows for transferring {@link #addFixLicence(LicenceContent) licences} form one licence type to another
 */
public class SwappableTypePerFixLicenceStore implements PerFixLicenceStore {
    private static final Logger LOG = Logger.getLogger(SwappableTypePerFixLicenceStore.class);
    /**
     * Plaintext type key; convertFromPlaintextToEnc copies its value to the encrypted key and then
     * removes it.
     */
    public static final String KEY_LICENCE_TYPE_PLAINTEXT = "licenceType";
    static final String KEY_LICENCE_TYPE_ENC = "licenceTypeEnc";
    /**
     * Bytes that getEncInt decrypts when the encrypted type key is missing.
     */
    private static final byte[] DEFAULT_BYTE_ARRAY_FOR_INT = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1};
    private final LicenseStoreEncryption decryptor;
    private final Preferences node;
    /**
     * Replaced during construction and whenever a licence is added; each method forwards to
     * whichever store is held at that moment.
     */
    private PerFixLicenceStore wrapped = new NullPerFixLicenceStore();

    @Inject
    public SwappableTypePerFixLicenceStore(LicenseStoreEncryption decryptor, Preferences node) {
        this.decryptor = decryptor;
        this.node = node;
        initFromPreferences();
    }

    private void initFromPreferences() {
        try {
            // Runs first so that the encrypted key exists before getEncInt reads it.
            convertFromPlaintextToEnc();
            int type = getEncInt();
            // A RENEWAL type leaves the wrapped store unchanged, which at this point is still the
            // null store. An unknown type throws IllegalStateException, which the catch below
            // handles.
            changeWrappedToType(type);
        } catch (IllegalStateException e) {
            // Without a working decryptor no licence can be read or installed: the store reports
            // the fixes it holds in plain terms (none) and grants nothing.
            LOG.error("Couldn't read the licence type", e);
            wrapped = new FinitePerFixLicenceStore(new PreferencesLicenceStorage(decryptor, node));
        }
    }

    private int getPlaintextInt() {
        // Defaults to PER_FIX when the plaintext key is absent.
        return node.getInt(KEY_LICENCE_TYPE_PLAINTEXT, LicenceContent.PER_FIX);
    }

    private int getEncInt() {
        try {
            return (int) decryptor.decryptLong(node.getByteArray(KEY_LICENCE_TYPE_ENC, DEFAULT_BYTE_ARRAY_FOR_INT));
        } catch (LicenceException e) {
            throw new IllegalStateException(e);
        }
    }

    private void convertFromPlaintextToEnc() {
        try {
            // An existing encrypted key wins, and any plaintext key is left untouched.
            if (contains(KEY_LICENCE_TYPE_ENC)) {
                return;
            }
            if (contains(KEY_LICENCE_TYPE_PLAINTEXT)) {
                int type = getPlaintextInt();
                setType(type);
                // Removed only after the encrypted copy is written, so if setType throws, the
                // plaintext value is kept.
                node.remove(KEY_LICENCE_TYPE_PLAINTEXT);
            } else {
                // With neither key present, a new node starts as PER_FIX.
                setType(LicenceContent.PER_FIX);
            }
        } catch (BackingStoreException e) {
            LOG.warn("Couldn't lookup values of licence preferences", e);
        }
    }

    /**
     * Writes to the node without flushing; the flush in addFixLicence, or the storage's own
     * flushes on the same node, persist it.
     */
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
     * Each call builds a fresh wrapped store over the same node, so state lives in the preferences
     * and not in the store objects. Example: a PER_FIX node that receives an INFINITE licence is
     * rewrapped as InfiniteFixesLicenceStore and its type key becomes INFINITE, while the per-fix
     * balance stays in the node.
     */
    private void changeWrappedToType(int type) {
        switch (type) {
        case LicenceContent.PER_FIX:
            wrapped = new FinitePerFixLicenceStore(new PreferencesLicenceStorage(decryptor, node));
            setType(type);
        break;
        case LicenceContent.INFINITE:
            wrapped = new InfiniteFixesLicenceStore(new PreferencesLicenceStorage(decryptor, node));
            setType(type);
        break;
        case LicenceContent.RENEWAL:
            // RENEWAL keeps the current wrapped store and type, so the licence is added to
            // whichever store is already in use.
            break;
        default:
            throw new IllegalStateException("Invalid licence type: " + type);
        }
    }

    @Override
    public synchronized void addFixLicence(LicenceContent code) throws LicenceException {
        int type = code.getType();
        // Switching first means the licence is applied to the store for its own type.
        changeWrappedToType(type);
        LOG.info("Added licence: "+type);
        wrapped.addFixLicence(code);
        try {
            // Persists the type key together with anything the wrapped store wrote; a flush
            // failure becomes a LicenceException.
            node.flush();
        } catch (BackingStoreException e) {
            throw new LicenceException("Failed to store licence information");
        }
    }

    /**
     * The code is decrypted to its licence content, then added as above.
     */
    @Override
    public void addFixLicence(byte[] code) throws LicenceException {
        try {
            // The decrypted bytes must follow the layout of LicenceContent.toBytes, and an
            // unreadable layout becomes a LicenceException. Locking comes from the synchronized
            // overload it calls.
            addFixLicence(LicenceContent.fromBytes(decryptor.decryptBytes(code)));
        } catch (IOException e) {
            throw new LicenceException("Failed to read licence code", e);
        }
    }

    @Override
    public LicenceType getLicenceType() {
        return wrapped.getLicenceType();
    }

    @Override
    public boolean hasAvailableFixes() {
        return wrapped.hasAvailableFixes();
    }

    @Override
    public synchronized void notifyFixed(long cost) {
        wrapped.notifyFixed(cost);
    }

    @Override
    public String remainingFixesAsString() {
        return wrapped.remainingFixesAsString();
    }

    @Override
    public Optional<Calendar> getIssueDate() {
        return wrapped.getIssueDate();
    }
    @Override
    public Optional<Calendar> getVersionExpiryDate() {
        return wrapped.getVersionExpiryDate();
    }

}
