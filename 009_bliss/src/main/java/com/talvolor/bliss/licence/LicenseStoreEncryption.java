/*
 * Contract for turning licence codes into fix counts and types, and for encrypting stored long
 * values.
 */
package com.talvolor.bliss.licence;

public interface LicenseStoreEncryption {
    long computeNewFixes(byte[] code) throws LicenceException;

    int computeLicenceType(byte[] code) throws LicenceException;

    long decrypt(byte[] encrypted) throws LicenceException;

    byte[] encrypt(long unEncrypted) throws LicenceException;
}
