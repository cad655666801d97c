/*
 * Derives every working file as a named entry in a directory
 * WORKING_DATA_DIRECTORY/<version>/<id>. Each accessor rebuilds the path, and each rebuild creates
 * the directory.
 */
package com.talvolor.bliss.platform2;

import com.talvolor.bliss.platform.WorkingFiles;
import com.talvolor.bliss.platform.model.PlatformUtils;
import com.talvolor.bliss.platform.model.Version;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ImmutableWorkingFiles implements WorkingFiles {

	private static final Logger LOG = Logger.getLogger(ImmutableWorkingFiles.class);

	private final Version version;
	private final String id;

	public ImmutableWorkingFiles(final Version version, final String id) {
		this.version = version;
		this.id = id;
	}

	@Override
	public File tagIndexFile() {
		return decidePath("tagindex");
	}

	@Override
	public File activityStreamFile() {
		return decidePath("activityStream");
	}

	private File createContextParentPath() {
		final String idPath = getIdPath();
		// Spaces in the version string are replaced by underscores; for example, "1.0 beta"
		// becomes "1.0_beta".
		final String versionPart = StringUtils.replace(version.getAsString(), " ", "_");
		final File tagIndexDir = new File(PlatformUtils.WORKING_DATA_DIRECTORY, versionPart + "/" + idPath);
		// Only the parent directory is created, on every call. The result of mkdirs is ignored,
		// and the returned file itself is never created.
		tagIndexDir.mkdirs();
		return tagIndexDir;
	}

	private String getIdPath() {
		// A null id falls back to the directory name "unknown-id".
		if (id == null) {
			return "unknown-id";
		} else {
			return id;
		}
	}

	/**
	 * An IOException from scheduling the deletion is logged as a warning and not rethrown.
	 */
	static void forceDeleteOnExitLogException(final File file) {
		try {
			FileUtils.forceDeleteOnExit(file);
		} catch (final IOException e) {
			LOG.warn("Failed to force delete on exit for " + file);
		}
	}

	@Override
	public File musicModelFile() {
		return decidePath("musicmodel");
	}

	private File decidePath(final String name) {
		final File contextPath = createContextParentPath();
		final File dbFile = new File(contextPath, name);
		return dbFile;
	}

	@Override
	public File untaggedSuggestionsFile() {
		return decidePath("untaggedSuggestions");
	}

	@Override
	public File fileInfoFile() {
		return decidePath("fileInfo");
	}

	@Override
	public File untaggedSuggestionsOnlineFile() {
		return decidePath("untaggedSuggestionsOnlineUuid");
	}

}
