/*
 * Singleton placeholder response with no content: empty strings, null image URLs and zero
 * probability.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.SuccessfulResponseExecution;
import com.talvolor.bliss.platform.activity.model.Activity;
import com.talvolor.bliss.platform.model.Platform;

import java.net.URL;

public class NullUserResponse implements Response {

    public static final Response INSTANCE = new NullUserResponse();

    private NullUserResponse() {}

    @Override
    public String getDescription() { return ""; }

    @Override
    public URL getImageLocation() { return null; }

    @Override
    public URL getThumbnailLocation() { return null; }

    @Override
    public String getTitle() { return ""; }

    @Override
    public double getProbability() {
        return 0;
    }

    @Override
    public Execution execute(Activity activity, Platform platform) {
        // canExecute reports false, but if execute is called anyway it reports success at zero
        // cost instead of failing.
        return SuccessfulResponseExecution.costing(0);
    }

    @Override
    public String getDescriptor() {
        return "";
    }

    @Override
    public boolean canExecute() {
        return false;
    }
}
