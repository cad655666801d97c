/*
 * A music policy that checks whether each album's tracks sit at the paths a configured filename
 * pattern produces, and builds the command that enforces this. updateConfiguration stores the
 * configuration that enforce, isCustom and the pattern lookups read. Until it is called, those
 * calls hit a null configuration. enforce lexes the pattern through the cache, wraps it in an
 * assessor, and chooses an automatic or no-tolerance fixer from the changeFilePaths setting. A
 * missing or unlexable pattern yields a command that only marks an error compliance.
 */
package com.talvolor.bliss.music.policy.fileorg;

import com.talvolor.bliss.client.MusicPolicyConfiguration;
import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentIdentification;
import com.talvolor.bliss.music.conceptual.model.ModelUtils;
import com.talvolor.bliss.music.policy.Assessor;
import com.talvolor.bliss.music.policy.DefaultMusicPolicy;
import com.talvolor.bliss.music.policy.MarkPolicyCommand;
import com.talvolor.bliss.music.policy.MusicPolicyName;
import com.talvolor.bliss.music.policy.PolicyCommand;
import com.talvolor.bliss.music.policy.ToleranceAutomaticFixerPolicyCommand;
import com.talvolor.bliss.music.policy.fileorg.pattern.FileOrgPattern;
import com.talvolor.bliss.music.policy.fileorg.pattern.PatternLexerException;
import com.talvolor.bliss.platform.activity.model.Activities;
import com.talvolor.bliss.platform.activity.model.Activity;
import com.talvolor.bliss.platform.storage.file.util.StorageNodeFactory;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.apache.log4j.Logger;

public class FileOrgPolicy extends DefaultMusicPolicy<FileOrgPolicyContext>
{
    /**
     * Per album, it titles the activity and evaluates every track path against the pattern. It
     * wraps the parts in a FilenameCompliance and completes the activity with that compliance's
     * state, which is also shown in lower case in the message.
     */
    private static class AlbumFilenamesLazyEvaluatorAssessor implements Assessor<FilenameCompliance>
    {
        private final FileOrgPattern fileOrgPattern;
        private final StorageNodeFactory snFactory;

        public AlbumFilenamesLazyEvaluatorAssessor(final FileOrgPattern fileOrgPattern, final StorageNodeFactory snFactory)
        {
            this.snFactory = snFactory;
            this.fileOrgPattern = fileOrgPattern;
        }

        @Override
        public FilenameCompliance assess(final Album album, final Activity activity)
        {
            activity.setTitle(new StringBuilder("Assessing file locations for ").append(ModelUtils.getAlbumByArtistString(album))
                    .toString());

            // The title is committed before evaluation starts, so it is recorded even while the
            // assessment is still running.
            activity.commit();

            FilenamesEvaluator eval = new AlbumFilenamesLazyEvaluator(album, fileOrgPattern, snFactory);

            List<? extends FilenameAssessedComplianceAssessmentPart> filenameParts = eval.assess();

            FilenameCompliance filenameCompliance = new FilenameCompliance(album, filenameParts);

            Activities.completed(activity,
                    new StringBuilder("File paths are ").append(filenameCompliance.getState().toString().toLowerCase()).toString(),
                    filenameCompliance.getState());

            // A second commit stores the completed state and message set just above.
            activity.commit();

            return filenameCompliance;
        }

        @Override
        public String toString()
        {
            return this.getClass().getSimpleName();
        }
    }

    private static final Logger LOG = Logger.getLogger(FileOrgPolicy.class);

    public static final MusicPolicyName NAME = MusicPolicyName.valueOf(FileOrgPolicy.class.getName());

    public static final String VISIBLE = "visible";

    public static final String FILENAME_PATTERN_IS_CUSTOM = "isCustom";
    public static final String FILENAME_PATTERN_CONFIGURATION_KEY = "filenamePattern";
    public static final String CHANGE_FILE_PATHS_CONFIGURATION_KEY = "changeFilePaths";
    public static final String SHOW_CHANGE_FILE_PATHS_OPTION_CONFIGURATION_KEY = "showChangeFilePathsOption";
    public static final String CHANGE_FILE_PATHS_AUTOMATIC = "AUTOMATICALLY";
    public static final String CHANGE_FILE_PATHS_MANUAL = "MANUALLY";

    /**
     * Pattern text in the syntax that FileOrgPattern lexes; this class passes pattern text through
     * unchanged.
     */
    public static final String DEFAULT_PATTERN = "<album_artist>/<album_name>/<tracknumber>?|<tracknumber:auto>-|<track_name>.<fileextension>";

    /**
     * The same cache instance serves both validateConfiguration and enforcement.
     */
    private final CachingPatternAccess patternCache = new CachingPatternAccess();

    /**
     * Stays null until updateConfiguration is called, and is replaced wholesale on each update.
     */
    private MusicPolicyConfiguration configuration;

    @Override
    public PolicyCommand enforce()
    {
        return getCommand();
    }

    private PolicyCommand getCommand()
    {
        String filenamePattern = getFilenamePattern();

        // A missing pattern gives a marking command with the text "No pattern specified" instead
        // of an exception.
        if (filenamePattern == null)
        {
            return patternFailureCommand("No pattern specified");
        }

        try
        {
            FileOrgPattern fileOrgPattern = this.patternCache.get(filenamePattern);

            // The command is built eagerly and wrapped in a Supplier, and get() immediately hands
            // back that same instance.
            return getPolicyCommand(new AlbumFilenamesLazyEvaluatorAssessor(fileOrgPattern, getStorageNodeFactory())).get();
        }
        catch (PatternLexerException e)
        {
            String msg = "Failed to lex file org pattern, will return a no-op command for enforcement";
            LOG.warn(msg, e);

            // Lexing failures are logged and turned into a marking command that carries the
            // exception message, so enforce itself never throws for a bad pattern.
            return patternFailureCommand(e);
        }
    }

    private PolicyCommand patternFailureCommand(final PatternLexerException e)
    {
        return new MarkPolicyCommand(new PatternFailedFilenameCompliance(new FileOrgErrorComplianceAssessmentPart(
                e.getMessage())));
    }

    private PolicyCommand patternFailureCommand(final String msg)
    {
        return new MarkPolicyCommand(new PatternFailedFilenameCompliance(new FileOrgErrorComplianceAssessmentPart(msg)));
    }

    private String getFilenamePattern()
    {
        return getFilenamePattern(configuration);
    }

    private static String getFilenamePattern(final MusicPolicyConfiguration configuration)
    {
        return configuration.getProperty(FILENAME_PATTERN_CONFIGURATION_KEY);
    }

    private Supplier<? extends PolicyCommand> getPolicyCommand(
            AlbumFilenamesLazyEvaluatorAssessor albumFilenamesLazyEvaluatorAssessor)
    {
        final String property = configuration.getProperty(CHANGE_FILE_PATHS_CONFIGURATION_KEY);

        // Only the exact, case-sensitive value "AUTOMATICALLY" picks onlyDefinites. A null value,
        // "MANUALLY", "automatically" or any other text falls to noTolerance.
        if (property != null && property.equals(CHANGE_FILE_PATHS_AUTOMATIC))
        {
            return Suppliers.ofInstance(ToleranceAutomaticFixerPolicyCommand.onlyDefinites(getPlatform(),
                    albumFilenamesLazyEvaluatorAssessor));
        }
        else
        {
            return Suppliers.ofInstance(ToleranceAutomaticFixerPolicyCommand.noTolerance(getPlatform(),
                    albumFilenamesLazyEvaluatorAssessor));
        }
    }

    public boolean isCustom()
    {
        // Boolean.parseBoolean gives false for a missing property and for anything other than
        // "true" ignoring case.
        return Boolean.parseBoolean(configuration.getProperty(FILENAME_PATTERN_IS_CUSTOM));
    }

    @Override
    public void updateConfiguration(final MusicPolicyConfiguration configuration)
    {
        this.configuration = configuration;
    }

    /**
     * Checks the passed config, not the stored one, and stores nothing. For example, a lexer
     * message "bad token" becomes "File pattern was invalid: bad token", and a null message leaves
     * just "File pattern was invalid". The error is rethrown as IllegalArgumentException.
     */
    public void validateConfiguration(MusicPolicyConfiguration config)
    {
        try
        {
            this.patternCache.get(getFilenamePattern(config));
        }
        catch (PatternLexerException e)
        {
            String msg = new StringBuilder("File pattern was invalid")
                    .append(e.getMessage() != null ? new StringBuilder(": ").append(e.getMessage()).toString() : "")
                    .toString();

            LOG.warn(msg, e);

            throw new IllegalArgumentException(msg, e);
        }
    }

    public String getFriendlyName()
    {
        return "File organisation";
    }

    @Override
    public FileOrgPolicyContext getContext()
    {
        // Each call returns a new, empty anonymous context.
        return new FileOrgPolicyContext()
        {
        };
    }

    @Override
    public Iterable<ComplianceAssessmentIdentification> getAppliedComplianceAssessmentTypes()
    {
        // Reports the file path assessment id as the only compliance type this policy applies.
        return ImmutableList.of(DefaultFilenameComplianceAssessmentPart.CAP_ID);
    }
}
