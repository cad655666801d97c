package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.model.Album;
import com.talvolor.util.Option;
import com.google.common.base.Function;

/**
 * {@link PolicyCommand} that operates on a {@link String}.
 *
 */
public interface TextualPolicyCommand extends PolicyCommand {

	/**
	 * Builds a string function bound to the given album. Each result comes back as an Option.
	 */
	Function<? super String, Option<String>> asFunction(Album album);
}
