/*
 * Checks every album's track paths against a configurable filename pattern and produces a command
 * that either fixes definite mismatches automatically or only records them. updateConfiguration
 * stores the configuration, which enforce, isCustom and the pattern lookup read later, so it must
 * be called before them. enforce lexes the pattern through a shared cache; a missing or unlexable
 * pattern gives a mark command holding an error part instead of an assessor. Otherwise an assessor
 * evaluates each album's filenames against the lexed pattern and wraps the parts in a
 * FilenameCompliance record.
 */
package com.talvolor.bliss.music.policy.fileorg;

import com.talvolor.bliss.client.MusicPolicyConfiguration;
import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentIdentification;
import com.talvolor.bliss.music.conceptual.model.ModelUtils;
import com.talvolor.bliss.music.policy.AssessmentRecord;
import com.talvolor.bliss.music.policy.AssessmentRecords;
import com.talvolor.bliss.music.policy.Assessor;
import com.talvolor.bliss.music.policy.DefaultMusicPolicy;
import com.talvolor.bliss.music.policy.MarkPolicyCommand;
import com.talvolor.bliss.music.policy.MusicPolicyName;
import com.talvolor.bliss.music.policy.NullPolicyContext;
import com.talvolor.bliss.music.policy.PolicyCommand;
import com.talvolor.bliss.music.policy.PolicyContext;
import com.talvolor.bliss.music.policy.ToleranceAutomaticFixerPolicyCommand;
import com.talvolor.bliss.music.policy.fileorg.pattern.FileOrgPattern;
import com.talvolor.bliss.music.policy.fileorg.pattern.PatternLexerException;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.bliss.platform.lookup.IdentityQueryModifier$;
import com.talvolor.bliss.platform.lookup.QueryModifier;
import com.talvolor.bliss.platform.model.Platform;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Policy enforcing a file name pattern on the file paths of albums.
 */
public class FileOrgPolicy extends DefaultMusicPolicy<PolicyContext> {

	private static final Logger LOG = Logger.getLogger(FileOrgPolicy.class); 
	public static final MusicPolicyName NAME = MusicPolicyName.valueOf(FileOrgPolicy.class.getName());
	
	public static final String VISIBLE = "visible";
	/**
	 * Whether user has indicated that a filename pattern should be applied.
	 */
	public static final String FILENAME_PATTERN_IS_CUSTOM = "isCustom";
	/**
	 * The user's specification of the file name pattern to enforce.
	 */
	public static final String FILENAME_PATTERN_CONFIGURATION_KEY = "filenamePattern";
	/**
	 * Configuration telling this policy whether to change filename paths.
	 */
	public static final String CHANGE_FILE_PATHS_CONFIGURATION_KEY = "changeFilePaths";
	public static final String SHOW_CHANGE_FILE_PATHS_OPTION_CONFIGURATION_KEY = "showChangeFilePathsOption";
	
	public static final String CHANGE_FILE_PATHS_AUTOMATIC = "AUTOMATICALLY";
	public static final String CHANGE_FILE_PATHS_MANUAL = "MANUALLY";
		
	public static final String DEFAULT_PATTERN =
			"<album_artist>/<album_name>/<tracknumber>?|<tracknumber:auto>-|<track_name>.<fileextension>";
	
	/**
	 * Both validateConfiguration and getCommand obtain lexed patterns through this one instance.
	 */
	private final CachingPatternAccess patternCache = new CachingPatternAccess();
		
	/**
	 * Null until updateConfiguration runs; every method that reads configuration depends on that
	 * call having happened.
	 */
	private MusicPolicyConfiguration configuration;

	public PolicyCommand enforce() {
		return getCommand();
	}
	
	/**
	 * A null pattern and a lexing failure both end in a mark command carrying an error part, so
	 * enforcement reports the problem instead of assessing files.
	 */
	private PolicyCommand getCommand() {
		String filenamePattern = getFilenamePattern();
		if(null == filenamePattern) {
			return patternFailureCommand("No pattern specified");
		}
		
		try {
			FileOrgPattern fileOrgPattern = patternCache.get(filenamePattern);
			// The supplier is unwrapped immediately, so the command is built on every enforce call
			// using the configuration current at that moment.
			return getPolicyCommand(new AlbumFilenamesLazyEvaluatorAssessor(fileOrgPattern))
					.get();
		} catch(PatternLexerException e) {
			String msg = "Failed to lex file org pattern, will return a no-op command for enforcement";
			LOG.warn(msg, e);
			return patternFailureCommand(e);
		}
	}

	/**
	 * This overload and the next build the same mark command, differing only in whether the error
	 * text comes from the exception or is given directly.
	 */
	private PolicyCommand patternFailureCommand(PatternLexerException e) {
		return new MarkPolicyCommand(
				new PatternFailedFilenameCompliance(
						new FileOrgErrorComplianceAssessmentPart(e.getMessage())
		));
	}
	private PolicyCommand patternFailureCommand(String msg) {
		return new MarkPolicyCommand(
				new PatternFailedFilenameCompliance(
						new FileOrgErrorComplianceAssessmentPart(msg)
		));
	}

	/**
	 * Built per enforce call around one lexed pattern and used to assess albums one at a time.
	 */
	private static class AlbumFilenamesLazyEvaluatorAssessor implements Assessor<FilenameCompliance> {
		private final FileOrgPattern fileOrgPattern;
		public AlbumFilenamesLazyEvaluatorAssessor(FileOrgPattern fileOrgPattern) {
			this.fileOrgPattern = fileOrgPattern;
		}

		public AssessmentRecord<FilenameCompliance> assess(Album album,
				ActivityLog activityDao, Platform platform) {
			activityDao.log(ActivityLog.Level.DEBUG, "Assessing file locations for " + ModelUtils.getAlbumByArtistString(album));
			activityDao.flush();
			// The evaluator gets the platform's storage node factory, from which path nodes for
			// the expected file locations can be built.
			FilenamesEvaluator eval = new AlbumFilenamesLazyEvaluator(album, fileOrgPattern, platform.getStorageSubsystem().getStorageNodeFactory());
	        List<? extends FilenameAssessedComplianceAssessmentPart> filenameParts = eval.assess();
	        FilenameCompliance filenameCompliance = new FilenameCompliance(album, filenameParts);
	        activityDao.log(ActivityLog.Level.DEBUG, "File paths are " + filenameCompliance.getState().toString().toLowerCase());
			// The record is concluded whatever the compliance state, compliant or not.
			return AssessmentRecords.concluded(filenameCompliance);
		}
		@Override
		public String toString() {
			return getClass().getSimpleName();
		}
	}

	private String getFilenamePattern() {
		return getFilenamePattern(configuration);
	}

	private static String getFilenamePattern(MusicPolicyConfiguration configuration) {
		return configuration.getProperty(FILENAME_PATTERN_CONFIGURATION_KEY);
	}

	private Supplier<? extends PolicyCommand> getPolicyCommand(AlbumFilenamesLazyEvaluatorAssessor albumFilenamesLazyEvaluatorAssessor) {
		// Only the exact value "AUTOMATICALLY" selects onlyDefinites; a missing key, "MANUALLY" or
		// any other text selects noTolerance.
		String property = configuration.getProperty(CHANGE_FILE_PATHS_CONFIGURATION_KEY);
		return 
				null != property && 
				property.equals(CHANGE_FILE_PATHS_AUTOMATIC) ? 
						Suppliers.ofInstance(
								ToleranceAutomaticFixerPolicyCommand.onlyDefinites(albumFilenamesLazyEvaluatorAssessor)
						) : 
						Suppliers.ofInstance(
								ToleranceAutomaticFixerPolicyCommand.noTolerance(albumFilenamesLazyEvaluatorAssessor)
						);
	}

	public boolean isCustom() {
		// Boolean.parseBoolean is true only for "true" in any case, so a missing or misspelt value
		// reads as false.
		return Boolean.parseBoolean(configuration.getProperty(FILENAME_PATTERN_IS_CUSTOM));
	}

	public QueryModifier updateConfiguration(MusicPolicyConfiguration configuration) {
		// Only the stored configuration changes; the identity modifier leaves album queries as
		// they are.
		this.configuration = configuration;
		return IdentityQueryModifier$.MODULE$;
	}

	public void validateConfiguration(MusicPolicyConfiguration config) {
		try {
			// Checks a candidate configuration without storing it; the pattern is lexed here only
			// to surface PatternLexerException.
			patternCache.get(getFilenamePattern(config));
		} catch(PatternLexerException e) {
			// For example a lexer message "x" gives "File pattern was invalid: x", and a null
			// message gives just "File pattern was invalid".
			String msg = "File pattern was invalid" + (e.getMessage() != null ? ": " + e.getMessage() : "");
			LOG.warn(msg, e);
			throw new IllegalArgumentException(msg, e);
		}
	}

	public String getFriendlyName() {
		return "File organisation";
	}

	public PolicyContext getContext(Platform platform) {
		return NullPolicyContext.INSTANCE;
	}

	public Iterable<ComplianceAssessmentIdentification> getAppliedComplianceAssessmentTypes() {
		// Enforcement produces parts of a single compliance type, the one identified by
		// DefaultFilenameComplianceAssessmentPart.CAP_ID.
		return ImmutableList.<ComplianceAssessmentIdentification>of(DefaultFilenameComplianceAssessmentPart.CAP_ID);
	}
}
