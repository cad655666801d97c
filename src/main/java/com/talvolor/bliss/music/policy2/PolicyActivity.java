package com.talvolor.bliss.music.policy2;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.music.policy.PolicyActivityResponder;

import java.util.Calendar;

/**
 * An instance of this class is used to communicate progress on a specific
 * {@link PolicyCommand}, including descriptive text, the success or failure of
 * the command, and user feedback.
 * 
 * 
 */
public interface PolicyActivity {
	/**
	 * Implementations may return null here and from the other getters; NullPolicyActivity returns
	 * null from every getter except getResponder.
	 */
	Album getContext();

	String getId();

	String getSummary();

	String getDetail();

	CoverArtLocation getCoverArtLocation();

	/**
	 * In PolicyActivityImpl this is when the instance was derived, not necessarily when the
	 * command finished.
	 */
	Calendar getCompletionDate();

	PolicyActivityStatus getStatus();

	PolicyActivityResponder getResponder();
}
