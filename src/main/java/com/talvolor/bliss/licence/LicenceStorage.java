/*
 * Key-value contract for licence data. PreferencesLicenceStorage encrypts values on set and
 * decrypts them on get, while the UnEnc methods pass bytes through raw.
 */
package com.talvolor.bliss.licence;

/**
 * Based on {@link java.util.prefs.Preferences}
 */
interface LicenceStorage {
    void set(String key, long value);
    void set(String key, int value);
    void setUnEnc(String key, byte[] value);
    int getInt(String key, int defalt);
    byte[] getBytesUnEnc(String key, byte[] defalt);
    long getLong(String key, long defalt);
    String[] keys();
    void clear();
    boolean equals(String key, byte[] compare);
}
