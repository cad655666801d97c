package com.talvolor.bliss.music.policy.fileorg.pattern.token;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Track;

import java.io.IOException;
import java.util.List;

/**
 * One lexed piece of a file organisation pattern: evaluates to its part of a track's path.
 */
public interface Token {

	String evaluate(Album album, Track track) throws IOException, InvalidPropertyException;

	/**
	 * Returns a new token taking the given arguments, e.g. the "nn" of &lt;tracknumber:nn&gt;.
	 */
	Token parameterise(List<? extends Token> parameters);
}
