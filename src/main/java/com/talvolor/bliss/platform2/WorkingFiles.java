/*
 * Names the files behind the tag index, music model, activity stream and untagged suggestions.
 */
package com.talvolor.bliss.platform2;

import java.io.File;

public interface WorkingFiles {

	File tagIndexFile();
	File musicModelFile();
	File activityStreamFile();
	File untaggedSuggestionsFile();
}
