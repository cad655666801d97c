/*
 * Contract for reading fields from an encrypted licence key and for encrypting and decrypting
 * longs and raw bytes; AesDecryptor implements it.
 */
package com.talvolor.bliss.licence;

import com.google.common.base.Optional;

public interface LicenseStoreEncryption {

    public long computeNewFixes(byte[] licenceKey) throws LicenceException;

    public int computeLicenceType(byte[] licenceKey) throws LicenceException;

    Optional<Long> computeTimestamp(byte[] licence) throws LicenceException;

    public long decryptLong(byte[] bytePref) throws LicenceException;

    public byte[] decryptBytes(byte[] encrypted) throws LicenceException;

    /**
     * Paired with decryptLong, which must reverse this exactly.
     */
    public byte[] encrypt(long toEncrypt) throws LicenceException;
}
