/*
 * Fixed progress result that always reports success with the same message; commit methods create a
 * new instance each time.
 */
package com.talvolor.bliss.client;

import com.talvolor.bliss.client.PolicyConfigurationProgress;

class SuccessfulPolicyConfigurationProgress implements PolicyConfigurationProgress {

    @Override
    public String getMessage() {
        return "Rule changes were made successfully";
    }

    @Override
    public boolean wasSuccessful() {
        return true;
    }

}
