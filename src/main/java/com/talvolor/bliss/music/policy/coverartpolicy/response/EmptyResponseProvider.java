/*
 * Provider with nothing to offer: getResponses returns an empty immutable list on every call.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.response;

import com.talvolor.bliss.music.policy.Response;

import java.util.Collection;
import java.util.Collections;

public class EmptyResponseProvider implements ResponseProvider
{
    @Override
    public Collection<Response> getResponses()
    {
        return Collections.emptyList();
    }

}
