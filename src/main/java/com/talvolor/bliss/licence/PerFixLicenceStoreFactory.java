/*
 * Creates a SwappableTypePerFixLicenceStore backed by a new AesDecryptor and the
 * PreferencesLicenceStorage root node.
 */
package com.talvolor.bliss.licence;

import com.talvolor.bliss.platform.model.Version;

public class PerFixLicenceStoreFactory {

    public static PerFixLicenceStore newLicenceStore(Version version) {
        return new SwappableTypePerFixLicenceStore(new AesDecryptor(), PreferencesLicenceStorage.ROOT_NODE);
    }
}
