package com.talvolor.bliss.licence;

/**
 * Thrown when a licence that is already installed is added again.
 */
public class LicenceAlreadyAddedException extends LicenceException {

    public LicenceAlreadyAddedException() {
        super("This licence has already been added");
    }
}
