/*
 * Contract for reading a disc number and a maximum disc number from a string, each returned as an
 * Option.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.util.Option;

public interface DiscNumberArtitactParser {

	public Option<Integer> getDiskNumber(String value);

	public Option<Integer> getMaxDiskNumber(String value);

	

}
