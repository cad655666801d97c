/*
 * A configuration change, offered as a response, that appends one genre to the tag sync policy's
 * comma-separated allowable genres property. It then turns the outcome of that update into a
 * successful or failed execution for the user.
 */
package com.talvolor.bliss.music.policy.tagsync.allowablegenres;

import com.talvolor.bliss.client.MusicPolicyConfiguration;
import com.talvolor.bliss.client.PolicyConfigurationProgress;
import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.policy.ConfigurationChangeResponse;
import com.talvolor.bliss.music.policy.FailedResponseExecution;
import com.talvolor.bliss.music.policy.MusicPolicyName;
import com.talvolor.bliss.music.policy.SuccessfulResponseExecution;
import com.talvolor.bliss.music.policy.tagsync.TagSyncPolicy;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

/**
 * Adds a genre to the allowable genres of the tag sync rules.
 */
public class AllowGenreResponse extends ConfigurationChangeResponse implements Serializable {

    /**
     * The property key inside the tag sync policy's configuration.
     */
    static final String ALLOWABLE_GENRES_KEY = "allowableGenres";

    private final String genre;

    public AllowGenreResponse(final String genre) {
        this.genre = genre;
    }

    @Override
    public String getTitle() {
        return "Allow " + genre;
    }

    @Override
    public String getDescription() {
        return "Add " + genre + " to the allowable genres";
    }

    @Override
    protected MusicPolicyName policyName() {
        return TagSyncPolicy.NAME;
    }

    @Override
    protected MusicPolicyConfiguration updateConfiguration(final MusicPolicyConfiguration configuration) {
        // A null or empty current value becomes just the genre. Otherwise a comma and the genre
        // are appended, e.g. "Rock" plus "Jazz" gives "Rock,Jazz". Existing entries are not
        // checked, so allowing the same genre twice lists it twice.
        final String current = configuration.getProperty(ALLOWABLE_GENRES_KEY);
        return configuration.updateProperty(ALLOWABLE_GENRES_KEY, StringUtils.isEmpty(current) ? genre : current + "," + genre);
    }

    @Override
    protected Execution execution(final PolicyConfigurationProgress progress) {
        // On success the change costs nothing (costing(0)). A failed configuration update gives a
        // failure message instead.
        return progress.wasSuccessful()
                ? SuccessfulResponseExecution.costing(0).message("Allowed genre " + genre)
                : FailedResponseExecution.message("Couldn't allow genre " + genre);
    }
}
