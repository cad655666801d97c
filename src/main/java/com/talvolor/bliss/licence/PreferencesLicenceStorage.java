/*
 * Implements LicenceStorage on a java.util.prefs node. Numbers are encrypted through
 * LicenseStoreEncryption and stored as byte arrays, raw bytes are stored as given, and each write
 * is flushed straight away. Reads decrypt the stored bytes or, when the key is missing, an
 * encrypted form of the default, so defaults go down the same decrypt path as stored values. In
 * set and get, encryption failures surface as IllegalStateException, while backing-store failures
 * are logged and swallowed.
 */
package com.talvolor.bliss.licence;

import java.util.Arrays;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.log4j.Logger;

public class PreferencesLicenceStorage implements LicenceStorage {
    /**
     * User preferences node for this package, shared by every caller of the constant.
     */
    public static final Preferences ROOT_NODE = Preferences.userNodeForPackage(FinitePerFixLicenceStore.class);
    private static final Logger LOG = Logger.getLogger(PreferencesLicenceStorage.class);

    private static final byte[] DEFAULT_BYTE_ARRAY_FOR_LONG = new byte[16];

    private final Preferences rootNode;
    private final LicenseStoreEncryption encryptor;

    PreferencesLicenceStorage(LicenseStoreEncryption encryptor, Preferences rootNode) {
        this.encryptor = encryptor;
        this.rootNode = rootNode;
    }

    protected Preferences getRootNode() {
        return rootNode;
    }

    /**
     * Takes any long, not only timestamps; FinitePerFixLicenceStore also writes its balance
     * through here.
     */
    @Override
    public void set(String key, long timestamp) {
        try {
            byte[] encrypted = encryptor.encrypt(timestamp);
            rootNode.putByteArray(key, encrypted);
            // Flushing after each write persists the value without waiting for a later flush.
            flush();
        } catch (LicenceException e) {
            throw new IllegalStateException(e);
        }

    }

    /**
     * A failed flush is only logged, so the caller carries on without an exception.
     */
    private void flush()  {
        try {
            rootNode.flush();
        } catch (BackingStoreException e) {
            LOG.error("Failed to flush changes to licence to preferences store", e);
        }
    }

    @Override public void setUnEnc(String key, byte[] bytes) {
        rootNode.putByteArray(key, bytes);
        flush();
    }

    @Override public void set(String key, int i) {
        try {
            byte[] encrypted = encryptor.encrypt(i);
            rootNode.putByteArray(key, encrypted);
            flush();
        } catch (LicenceException e) {
            throw new IllegalStateException(e);
        }

    }



    @Override public int getInt(String key, int defalt) {
        try {
            // The default is encrypted so that a missing key decrypts back to it; the long is then
            // narrowed to int.
            return (int) encryptor.decryptLong(getBytesUnEnc(key, encryptor.encrypt(defalt)));
        } catch (LicenceException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override public byte[] getBytesUnEnc(String key, byte[] defalt) {
        return rootNode.getByteArray(key, defalt);
    }

    @Override
    public String[] keys() {
        // On failure an empty array is returned, which callers read as no keys present, e.g. a
        // balance of zero in FinitePerFixLicenceStore.
        try {
            return rootNode.keys();
        } catch (BackingStoreException e) {
            LOG.warn("Failed to check for existing fix count. Starting over with zero licences.", e);
            return new String[0];
        }
    }

    @Override
    public long getLong(String key, long defalt) {
        try {
            return encryptor.decryptLong(getBytesUnEnc(key, encryptor.encrypt(defalt)));
        } catch (LicenceException e) {
            throw new IllegalStateException(e);
        }
    }
    @Override
    public void clear() {
        try {
            rootNode.clear();
        } catch (BackingStoreException e) {
            // A failure is only logged with the node path, not thrown.
            LOG.warn("Failed to clear preferences node: "+rootNode.absolutePath());
        }
    }

    @Override public boolean equals(String key, byte[] compare) {
        try {
            byte[] value = getBytesUnEnc(key, new byte[0]);
            // Matches if the stored bytes equal the given ones directly or after decryption; a
            // missing key reads as an empty array, and a decryption failure gives false.
            return Arrays.equals(compare, value) || Arrays.equals(compare, encryptor.decryptBytes(value));
        } catch (LicenceException e) {
            return false;
        }
    }

}
