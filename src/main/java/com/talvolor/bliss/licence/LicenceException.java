/*
 * Checked exception that wraps crypto, IO and parsing failures met while reading or writing
 * licences.
 */
package com.talvolor.bliss.licence;

public class LicenceException extends Exception {

    public LicenceException(Exception e) {
        super(e);
    }

    public LicenceException(String s) {
        super(s);
    }

    public LicenceException(String s, Exception e) {
        super(s, e);
    }
}
