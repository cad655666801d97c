/*
 * Source of the responses offered for a cover-art assessment.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.response;

import com.talvolor.bliss.music.policy.Response;

import java.util.Collection;

public interface ResponseProvider
{
    Collection<Response> getResponses();
    
}
