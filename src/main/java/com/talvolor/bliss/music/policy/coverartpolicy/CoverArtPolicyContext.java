/*
 * Policy context that also provides the cover-art album lookup and the response decorator used by
 * cover-art policies.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.music.policy.PolicyContext;
import com.talvolor.bliss.music.policy.coverartpolicy.response.ResponseDecorator;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtAlbumLookup;

public interface CoverArtPolicyContext extends PolicyContext {

    CoverArtAlbumLookup getLookup();

    ResponseDecorator getResponseDecorator();
}
