/*
 * Describes the "file-paths" policy, built from a filename-pattern string input and a hidden
 * boolean enabled input. The pattern is stored and shown without the ".<fileextension>" suffix.
 * The config updater adds the suffix back when the value is saved, and assessment re-adds it
 * before parsing. Assessment parses the full pattern through a shared cache and checks each
 * album's file names against it. Manual automation maps to no remediation and automatic automation
 * to executing all chosen responses. defaults() builds the description from the first default
 * pattern, manual and enabled.
 */
package com.talvolor.bliss.music.policy.fileorg;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.policy.ComplianceRemediationStrategy;
import com.talvolor.bliss.music.policy.ComplianceWrapperComplianceAssessor;
import com.talvolor.bliss.music.policy.PolicyDescription;
import com.talvolor.bliss.music.policy.PolicyDescriptor;
import com.talvolor.bliss.music.policy.PolicyInput;
import com.talvolor.bliss.music.policy.RemediatingResponseChooser;
import com.talvolor.bliss.music.policy.fileorg.pattern.FileOrgPattern;
import com.talvolor.bliss.music.policy.fileorg.pattern.PatternLexerException;
import com.talvolor.bliss.music.policy.fileorg.pattern.RegexBasedFileOrgPatternLexer;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.google.collections.Functions;
import com.talvolor.lang.Throwables;
import com.talvolor.util.Internationalisation;
import com.talvolor.util.function.MoreFunctions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import io.vavr.API;
import io.vavr.CheckedFunction3;
import io.vavr.collection.List;

import java.io.File;
import java.util.Collection;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.log4j.Logger;

public class PolicyDescriptions {

	/**
	 * Holds the policy descriptor, the two offered default patterns and the parsed-pattern cache
	 * used by every description built here.
	 */
	public static class FilePath {

		private static final Logger LOG = Logger.getLogger(FilePath.class);

		public static final PolicyDescriptor DESCRIPTOR = PolicyDescriptor.valueOf("file-paths");

		/**
		 * First argument is the pattern syntax offered as a default; second is the short
		 * description shown beside it.
		 */
		private static final PolicyInput.InputValue<String> IV_EMBED_DEFAULT_1 = PolicyInput.InputValue.withValueAndDescription("<album_artist>/<album_name>/<tracknumber>?|<tracknumber:auto>-|<track_name>", "artist/album/tracknum-trackname");
		private static final PolicyInput.InputValue<String> IV_EMBED_DEFAULT_2 = PolicyInput.InputValue.withValueAndDescription("<album_artist>-<album_name>/<tracknumber>?|<tracknumber:auto>-|<track_name>", "artist-album/tracknum-trackname");

		private static final String FILE_EXT = ".<fileextension>";

		/**
		 * Static, so a parsed pattern is shared by every description built in this class.
		 */
		private static final CachingPatternAccess patternCache = new CachingPatternAccess();

		public static PolicyDescription<FilenameCompliance> filePathPattern(String filenamePattern, boolean automatic, boolean enabled) {
			// Strips one trailing extension suffix, so "a/b.<fileextension>" becomes "a/b"; a
			// pattern without the suffix passes through unchanged.
			return FilePath.build(StringUtils.removeEnd(filenamePattern, FILE_EXT), automatic, enabled);
		}

		private static PolicyDescription<FilenameCompliance> build(String filenamePattern, boolean automatic, boolean enabled) {
			// Inputs are added pattern first, then enabled, which is the order of the lambda
			// parameters (iPattern, iEnabled) below. The pattern help text is each lexer
			// variable's syntax and description formatted and concatenated into a single message
			// parameter.
			return PolicyDescription.builder(DESCRIPTOR, FileOrgPolicy.CATEGORY)
					.addInput(PolicyInput.StringInput.builder("filenamePattern")
							.withConfigUpdater(PolicyInput.ConfigUpdaters.stringConfigUpdater("filenamePattern", s -> s + FILE_EXT))
							.currentValue(filenamePattern)
							.withDefaults(ImmutableList.of(IV_EMBED_DEFAULT_1, IV_EMBED_DEFAULT_2))
							.withHelpText(Internationalisation.getDefaultLocaleParameterisedString(PolicyDescriptionMsgs.MSGS, "filePatternHelp", new Object[] { 
									RegexBasedFileOrgPatternLexer.VARIABLES.stream()
									.map(v -> Internationalisation.getDefaultLocaleParameterisedString(PolicyDescriptionMsgs.MSGS, "filePatternVariableHelp", new Object[] { v.syntax, v.description }))
									.collect(Collectors.joining())
							}))
							.build())
					.addInput(
							PolicyInput.BooleanInput.builder("enabled", "enabled")
							.currentValue(enabled)
							.withValueDescriber(Functions.<java.lang.Boolean, java.lang.String>constant(""))
							.isHidden(true)
							.build())
					.executeWithAssessors((iPattern, iEnabled) -> {
						// With no current pattern value, the assessor list is empty; otherwise it
						// holds exactly one assessor.
						try {
							// catchSneakyThrow lets an InterruptedException thrown inside surface
							// as the checked type, so the catch below can handle it.
							return (java.util.List) Throwables.catchSneakyThrow(() -> {

								// The suffix is appended only when absent, so the cache key is
								// always the full pattern including the extension.
								return (ImmutableList) iPattern.currentValue()
										.map(pattern -> pattern.endsWith(FILE_EXT) ? pattern : pattern + FILE_EXT)
										.map(patternWithExt -> {
											try {
												// Lexer errors are wrapped in RuntimeException
												// because the mapping lambda cannot throw a checked
												// exception.
												return patternCache.get(patternWithExt);
											} catch (PatternLexerException e1) {
												throw new RuntimeException(e1);
											}
										})
										.map(API.unchecked(
												(FileOrgPattern parsedPattern) -> {

													// A fresh AlbumFilenamesLazyEvaluatorAssessor is
													// built from the parsed pattern on every album
													// assessment, and only its compliance collection is
													// returned.
													CheckedFunction3<Album, ActivityLog, Platform, Collection<FilenameCompliance>> comp = (album, activityLog, platform) -> {
														AlbumFilenamesLazyEvaluatorAssessor aflea = new AlbumFilenamesLazyEvaluatorAssessor(parsedPattern);

														return aflea.assess(album, activityLog, platform).getCompliance();
													};

													// The single assessor is named "file path". It calls
													// comp through unchecked so that checked exceptions
													// from assessment propagate without being declared.
													return ImmutableList.of(
															new ComplianceWrapperComplianceAssessor(
																	MoreFunctions.Function3.<Album, ActivityLog, Platform, Collection<FilenameCompliance>>named(
																			"file path",
																			(album, activityLog, platform) -> comp.unchecked().apply(album, activityLog, platform)
																			)));
												}))
										.orElseGet(ImmutableList::of);
							}, InterruptedException.class);
						} catch (InterruptedException e) {
							// The interrupt status is restored before rethrowing, so callers up
							// the stack can still detect the interruption.
							LOG.warn("Interrupted while assessing filenames. We should pass the IE up the stack instead.", e);
							Thread.currentThread().interrupt();
							throw new RuntimeException(e);
						}
					}, RemediatingResponseChooser.<FilenameCompliance>all())
					.allowAutomation(
							ImmutableMap.<PolicyDescription.Automation, ComplianceRemediationStrategy<FilenameCompliance>>of(
									PolicyDescription.Automation.MANUAL, ComplianceRemediationStrategy.<FilenameCompliance>noRemediation(),
									PolicyDescription.Automation.AUTOMATIC, ComplianceRemediationStrategy.<FilenameCompliance>executeResponses()), 
									automatic ? PolicyDescription.Automation.AUTOMATIC : PolicyDescription.Automation.MANUAL,
											PolicyInput.ConfigUpdaters.<PolicyDescription.Automation, String>updateSingleValue("changeFilePaths",
													v -> v.equals(PolicyDescription.Automation.AUTOMATIC) ? "AUTOMATICALLY" : "MANUALLY"))

					.withPolicyDescriptionStringsFromInputs((iPattern, iEnabled) -> {
						// The value description is HTML-escaped and passed as the only message
						// parameter; with no value, an empty parameter array is returned.
						String[] escapedParams = iPattern.describeValue()
								.map(StringEscapeUtils::escapeHtml4)
								.map(es -> new String[]{es})
								.orElse(new String[0]);
						return escapedParams;
					})
					.withComplianceStrings(PolicyDescription.CommonComplianceStrings.resourceBundleComplianceStrings(DESCRIPTOR,
							fc -> new String[] { 
									List.ofAll(fc.getParentFolders()).map(File::getName).mkString(", "), 
									filenamePattern 
							}))
					.build();
		}

		/**
		 * Uses the first default pattern with manual automation and the policy enabled.
		 */
		public static PolicyDescription defaults() {
			return FilePath.build(IV_EMBED_DEFAULT_1.getValue(), false, true);
		}

	} // end 'class: FilePath'

}
