/*
 * Checks an album's cover art against size, data-size and image-format limits read from the policy
 * configuration, and builds the strategies that save, embed, remove or transcode that art.
 * updateConfiguration replaces the stored configuration. enforce then builds the constraint
 * assessors and a per-album function. That function combines file-save strategies and embedded-art
 * strategies into an AlbumStorageStrategy, which goes to the command. Almost every builder reads
 * the configuration field when it is called, so objects built earlier keep the values they were
 * built with. getContext, validateConfiguration and getAppliedComplianceAssessmentTypes expose the
 * lookup, check a candidate configuration and list the active assessments.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.client.MusicPolicyConfiguration;
import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentIdentification;
import com.talvolor.bliss.music.info.AlbumInfo;
import com.talvolor.bliss.music.info.AlbumQuery;
import com.talvolor.bliss.music.info.Property;
import com.talvolor.bliss.music.info.ReleaseDescription;
import com.talvolor.bliss.music.policy.DefaultMusicPolicy;
import com.talvolor.bliss.music.policy.EmptyMusicPolicyConfiguration;
import com.talvolor.bliss.music.policy.MusicPolicyName;
import com.talvolor.bliss.music.policy.PolicyCommand;
import com.talvolor.bliss.music.policy.PolicyContext;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.AlbumCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.EmbeddedButShouldntBeAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.GroupedDataSizeAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.GroupedMissingArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.GroupedTooLargeAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.GroupedTooSmallAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.IncorrectImageFormatCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.MissingArtCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.TooLargeCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.TooSmallCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.response.AssessmentBasedResponseDecorator;
import com.talvolor.bliss.music.policy.coverartpolicy.response.ResponseDecorator;
import com.talvolor.bliss.platform.lookup.LookupService;
import com.talvolor.bliss.platform.lookup.QueryModifier;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.platform.util.BlissHttpClientConfigurations;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtAlbumLookup;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtConstraints;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtSizeConstraints;
import com.talvolor.bliss.policy.coverart.lookup.common.AllowableFormatsCoverArtImageFormatConstraints;
import com.talvolor.bliss.policy.coverart.lookup.common.CoverArtConstraintsProperty;
import com.talvolor.bliss.policy.coverart.lookup.common.CoverArtDimension;
import com.talvolor.google.collections.StringFunctions;
import com.talvolor.lang.EnumFunctions;
import com.talvolor.util.ImageFormat;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.io.File;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Validates and updates the album art stored for a given album.
 *
 */
public class CoverArtPolicy extends DefaultMusicPolicy {
	
	/**
	 * Used only to warn when the four size settings fail to parse; after that warning no size
	 * limits are applied.
	 */
	private static final Logger LOG = Logger.getLogger(CoverArtPolicy.class);
	
	/**
	 * Value is a comma-separated list. An entry starting with "/" is saved as an absolute path;
	 * any other entry is a filename prefix saved next to the album's music. Empty entries are
	 * dropped.
	 */
	public final static String FILENAME_CONFIGURATION_KEY = "filenames";
	public final static String FILENAME_VIEWABLE_KEY = "filenameViewable";
	/**
	 * The value is compared case-sensitively. ADD, or no value at all, embeds art in tracks.
	 * REMOVE strips embedded art. Any other value, IGNORE included, adds no embedded strategy.
	 */
	public final static String EMBED_COVER_ART_CONFIGURATION_KEY = "embed";
	public final static String EMBED_IGNORE = "IGNORE";
	public final static String EMBED_REMOVE = "REMOVE";
	public final static String EMBED_ADD = "ADD";

    /**
     * Read with Boolean.parseBoolean, so only "true" in any letter case turns backups on. A
     * missing value means no backups.
     */
    public final static String CREATE_BACKUPS_CONFIGURATION_KEY = "createBackups";
	
	public static final CoverArtDimension DEFAULT_MIN_RESOLUTION_CONSTRAINTS = new CoverArtDimension(300, 300);
	public static final CoverArtDimension DEFAULT_MAX_RESOLUTION_CONSTRAINTS = new CoverArtDimension(900, 900);
	/**
	 * Zero here and Integer.MAX_VALUE below are the same values sizeIsDefault treats as "not
	 * configured" for the minimum and maximum sizes.
	 */
	public static final CoverArtDimension NOOP_MIN_RESOLUTION_CONSTRAINTS = new CoverArtDimension(0, 0);
	public static final CoverArtDimension NOOP_MAX_RESOLUTION_CONSTRAINTS = new CoverArtDimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	/**
	 * All four approx keys must be present before any size constraint is built. Each value is
	 * parsed as an int.
	 */
	public final static String APPROX_MIN_WIDTH_CONFIGURATION_KEY = "approxMinWidth";
	public final static String APPROX_MIN_HEIGHT_CONFIGURATION_KEY = "approxMinHeight";
	public final static String APPROX_MAX_WIDTH_CONFIGURATION_KEY = "approxMaxWidth";
	public final static String APPROX_MAX_HEIGHT_CONFIGURATION_KEY = "approxMaxHeight";

	/**
	 * When true, createResponseDecorator makes too-small art an automatic fix. The key below does
	 * the same for too-large art.
	 */
	public final static String UPGRADE_TOO_SMALL_AUTOMATICALLY_CONFIGURATION_KEY = "upgradeTooSmallAutomatically";
	public final static String SHRINK_TOO_LARGE_AUTOMATICALLY_CONFIGURATION_KEY = "shrinkTooLargeAutomatically";
	
	/**
	 * A configured value equal to Long.MAX_VALUE, which is the default string below, yields no
	 * data-size constraint at all.
	 */
	public final static String MAX_DATA_SIZE_BYTES_CONFIGURATION_KEY = "maxDataSizeBytes";
	public final static String MAX_DATA_SIZE_DEFAULT = "9223372036854775807";

	/**
	 * EXACTLY_ONE selects the exactly-one art count strategy. AT_LEAST_ONE, a missing value or any
	 * other value selects at-least-one.
	 */
	public final static String ART_COUNT_CONFIGURATION_KEY = "artCount";
	public final static String ART_COUNT_AT_LEAST_ONE = "AT_LEAST_ONE";
	public final static String ART_COUNT_EXACTLY_ONE = "EXACTLY_ONE";

	/**
	 * Names are upper-cased and matched against ImageFormat constant names. Unknown names are
	 * dropped silently. The default list applies only when the key is absent.
	 */
	public final static String ALLOWABLE_IMAGE_FORMATS_CONFIGURATION_KEY = "allowableImageFormats";
	public final static String ALLOWABLE_IMAGE_FORMATS_DEFAULT = "jpg,png,bmp,gif";

	/**
	 * The format that disallowed images are transcoded to. An unsupported name throws, but only
	 * once the format rule is enabled.
	 */
	public final static String TRANSCODE_TO_FORMAT_CONFIGURATION_KEY = "transcodeTo";
    public final static String TRANSCODE_TO_FORMAT_DEFAULT = "jpg";

	public final static MusicPolicyName NAME = MusicPolicyName.valueOf(CoverArtPolicy.class.getName());
	public static final com.talvolor.bliss.music.policy.PolicyDescriptionContext CATEGORY = com.talvolor.bliss.music.policy.PolicyDescriptionContext.newInstance(NAME, PolicyDescriptionMsgs.ruleTitle());

    /**
     * Starts as an empty configuration so the builders can run before updateConfiguration.
     * updateConfiguration replaces it, and most methods read it when they are called rather than
     * when objects are built.
     */
    private MusicPolicyConfiguration configuration = EmptyMusicPolicyConfiguration.forPolicy(NAME);

    /**
     * Turns the platform's lookup service into the CoverArtAlbumLookup handed out by getContext.
     */
    private final Function<LookupService<ReleaseDescription, ? extends AlbumInfo>, ? extends CoverArtAlbumLookup> coverArtAlbumLookupCreator;
	
	/**
	 * Don't save artwork as a file in the same folder as the music files
	 */
	public final static String DONT_SAVE_COLOCATED_FILE_CONFIGURATION_KEY = "dontSaveColocatedFile";
	public final static String OVERWRITE_EXISTING_CONFIGURATION_KEY="overwriteExisting";
	public final static String OVERWRITE_EXISTING_AUTOMATICALLY="AUTOMATICALLY";
	public final static String OVERWRITE_EXISTING_AUTOMATICALLY_WITH_BACKUP="AUTOMATICALLY_WITH_BACKUP";
	public final static String OVERWRITE_EXISTING_NEVER="NEVER";
	public final static String DEFAULT_DESTINATION_FILENAME_PREFIX = "cover";
	
	public CoverArtPolicy() {
		// By default each lookup service is wrapped in a new LookupServiceCoverArtAlbumLookup.
		this(LookupServiceCoverArtAlbumLookupCreator.INSTANCE);
	}

    /**
     * Constructs a new {@link CoverArtPolicy}.
     */
    public CoverArtPolicy(final Function<LookupService<ReleaseDescription, ? extends AlbumInfo>, ? extends CoverArtAlbumLookup> instance) {
        // Stored without a null check, so a null creator only fails when getLookup is called.
        this.coverArtAlbumLookupCreator = instance;
	}

    /**
     * Returns the default HTTP configuration for the given platform.
     *
     * @return The default HTTP configuration to be used with this cover art policy.
     */
    protected static HttpClientConfiguration defaultHttpConfig(final Platform platform) {
        return BlissHttpClientConfigurations.fromPlatform(platform);
    }

    /**
     * Returns a new command that enforces this policy on music library albums.
     *
     * @return A new {@link PolicyCommand} for processing of music library albums.
     */
    public PolicyCommand enforce() {
        // Every call builds new assessors and strategies from the configuration as it stands now.
        return doEnforcement();
    }

    /**
     * The constraint list and the separate size assessor are fixed here. The per-album function
     * built below still reads the configuration again on each use.
     */
    private PolicyCommand doEnforcement() {
        // Create the constraints needed for the rules we want to enforce
        final Iterable<CoverArtConstraintsAssessor<? extends CoverArtConstraints>> constraints = createCoverArtConstraints();
        // A second size assessor, built apart from the one inside the constraint list, because
        // AlbumStorageStrategy takes it separately.
        final CoverArtConstraintsAssessor<CoverArtSizeConstraints> sizeConstraints = createCoverArtSizeConstraints();
		
		// The command receives a per-album function rather than ready-made strategies. File and
		// embedded strategies are therefore built for each album when the function is applied.
		final Function<Album, CoverArtStorageStrategy<AlbumCoverArtAssessment>> storageStrategy = createStorageStrategy(constraints, sizeConstraints);

        return new AutomaticFixerCoverArtCommand(storageStrategy);
    }
	
	/**
	 * Returns the value of the <code>{@value #FILENAME_CONFIGURATION_KEY}</code> property
	 */
	private static List<String> getFilenamePrefixConfiguration(final MusicPolicyConfiguration configuration) {
		// A null property becomes "", giving an empty list. Entries are not trimmed, so "cover,
		// folder,,/x/a.jpg" gives ["cover", " folder", "/x/a.jpg"].
		return ImmutableList.copyOf(Splitter.on(",").omitEmptyStrings().split(Strings.nullToEmpty(configuration.getProperty(FILENAME_CONFIGURATION_KEY))));
	}
	
	/**
	 * Returns the value of the <code>{@value #CREATE_BACKUPS_CONFIGURATION_KEY}</code> property
	 */
	private static String getCreateBackupsConfiguration(final MusicPolicyConfiguration configuration) {
		// Raw value; null when the key is not set.
		return configuration.getProperty(CREATE_BACKUPS_CONFIGURATION_KEY);
	}

	
	/**
	 * Returns the value of the <code>{@value #SHRINK_TOO_LARGE_AUTOMATICALLY_CONFIGURATION_KEY}</code> property
	 */
	private static boolean getShrinkTooLargeArtworkAutomatically(final MusicPolicyConfiguration configuration) {
		// Boolean.parseBoolean returns false for null and for anything but "true" in any case. For
		// example, "yes" gives false.
		return Boolean.parseBoolean(configuration.getProperty(SHRINK_TOO_LARGE_AUTOMATICALLY_CONFIGURATION_KEY));
	}

	/**
	 * Returns the value of the <code>{@value #APPROX_MIN_WIDTH_CONFIGURATION_KEY}</code> property
	 */
	private static Optional<String> getMinWidthConfiguration(final MusicPolicyConfiguration configuration) {
		// Absent when the key is not set. The width and height getters below work the same way.
		return Optional.fromNullable(configuration.getProperty(APPROX_MIN_WIDTH_CONFIGURATION_KEY));
	}

	/**
	 * Returns the value of the <code>{@value #APPROX_MIN_HEIGHT_CONFIGURATION_KEY}</code> property
	 */
	private static Optional<String> getMinHeightConfiguration(final MusicPolicyConfiguration configuration) {
		return Optional.fromNullable(configuration.getProperty(APPROX_MIN_HEIGHT_CONFIGURATION_KEY));
	}

	/**
	 * Returns the value of the <code>{@value #APPROX_MAX_WIDTH_CONFIGURATION_KEY}</code> property
	 */
	private static Optional<String> getMaxWidthConfiguration(final MusicPolicyConfiguration configuration) {
		return Optional.fromNullable(configuration.getProperty(APPROX_MAX_WIDTH_CONFIGURATION_KEY));
	}
	
	/**
	 * Returns the value of the <code>{@value #APPROX_MAX_HEIGHT_CONFIGURATION_KEY}</code> property
	 */
	private static Optional<String> getMaxHeightConfiguration(final MusicPolicyConfiguration configuration) {
		return Optional.fromNullable(configuration.getProperty(APPROX_MAX_HEIGHT_CONFIGURATION_KEY));
	}
	
	/**
	 * Returns the value of the <code>{@value #UPGRADE_TOO_SMALL_AUTOMATICALLY_CONFIGURATION_KEY}</code> property
	 */
	private static boolean getUpgradeTooSmallArtworkAutomatically(final MusicPolicyConfiguration configuration) {
		return Boolean.parseBoolean(configuration.getProperty(UPGRADE_TOO_SMALL_AUTOMATICALLY_CONFIGURATION_KEY));
	}
	
	/**
	 * Returns the value of the <code>{@value #MAX_DATA_SIZE_BYTES_CONFIGURATION_KEY}</code> property
	 */
	private static String getMaxDataSizeConfiguration(final MusicPolicyConfiguration configuration) {
	    // Raw value, which may be null. It is later parsed with Long.parseLong, which throws
	    // NumberFormatException on text that is not numeric.
	    return configuration.getProperty(MAX_DATA_SIZE_BYTES_CONFIGURATION_KEY);
	}
	
	/**
	 * Returns the value of the <code>{@value #DONT_SAVE_COLOCATED_FILE_CONFIGURATION_KEY}</code> property
	 */
	private boolean dontSaveColocatedFile(final MusicPolicyConfiguration configuration) {
		// A missing value parses as false, so colocated files are saved unless this is set to
		// true.
		return Boolean.parseBoolean(getDontSaveColocatedFileConfiguration(configuration));
	}

    /**
	 * Returns the value of the <code>{@value #CREATE_BACKUPS_CONFIGURATION_KEY}</code> property
	 */
	private boolean createBackups(final MusicPolicyConfiguration configuration) {
		return Boolean.parseBoolean(getCreateBackupsConfiguration(configuration));
	}
	
	/**
	 * Returns the value of the <code>{@value #EMBED_COVER_ART_CONFIGURATION_KEY}</code> property
	 */
	private static String getEmbedConfiguration(final MusicPolicyConfiguration configuration) {
		// Raw value; callers treat null the same as EMBED_ADD.
		return configuration.getProperty(EMBED_COVER_ART_CONFIGURATION_KEY);
	}
	
	/**
	 * Returns the value of the <code>{@value #ART_COUNT_CONFIGURATION_KEY}</code> property
	 */
	private static String getArtCountConfiguration(final MusicPolicyConfiguration configuration) {
		return configuration.getProperty(ART_COUNT_CONFIGURATION_KEY);
	}
	
	/**
	 * Returns the value of the <code>{@value #DONT_SAVE_COLOCATED_FILE_CONFIGURATION_KEY}</code> property
	 */
	private static String getDontSaveColocatedFileConfiguration(final MusicPolicyConfiguration configuration) {
		return configuration.getProperty(DONT_SAVE_COLOCATED_FILE_CONFIGURATION_KEY);
	}
	
	/**
	 * Returns the value of the <code>{@value #ALLOWABLE_IMAGE_FORMATS_CONFIGURATION_KEY}</code> property
	 * or the default value if not present
	 */
	private static List<String> getAllowableImageFormatsConfiguration(final MusicPolicyConfiguration configuration) {
		final Optional<String> optAllowableImgFormat = Optional.fromNullable(configuration.getProperty(ALLOWABLE_IMAGE_FORMATS_CONFIGURATION_KEY));
		// The default is used only when the key is absent. A set value made only of commas yields
		// an empty list. For example, "png,,JPG" yields ["png", "JPG"].
		return ImmutableList.copyOf(Splitter.on(",").omitEmptyStrings().split(Strings.nullToEmpty(optAllowableImgFormat.or(ALLOWABLE_IMAGE_FORMATS_DEFAULT))));
	}

	/**
	 * Returns the value of the <code>{@value #TRANSCODE_TO_FORMAT_CONFIGURATION_KEY}</code> property or the default value of <code>{@value #TRANSCODE_TO_FORMAT_DEFAULT}</code> if not present
	 */
	private static String getTranscodeToImageFormatConfiguration(final MusicPolicyConfiguration configuration) {
		final Optional<String> optTranscodeTo = Optional.fromNullable(configuration.getProperty(TRANSCODE_TO_FORMAT_CONFIGURATION_KEY));
		// Optional.or with a non-null default means this returns the configured name or "jpg",
		// never null.
		return optTranscodeTo.or(TRANSCODE_TO_FORMAT_DEFAULT);
	}
	
	/**
	 * Assessors are passed in once, but each apply builds a fresh set of save strategies and a
	 * fresh response decorator from the current configuration.
	 */
	private Function<Album, CoverArtStorageStrategy<AlbumCoverArtAssessment>> createStorageStrategy(
			final Iterable<CoverArtConstraintsAssessor<? extends CoverArtConstraints>> constraints,
            final CoverArtConstraintsAssessor<CoverArtSizeConstraints> sizeConstraints) {

		return new Function<Album, CoverArtStorageStrategy<AlbumCoverArtAssessment>>() {
            public CoverArtStorageStrategy<AlbumCoverArtAssessment> apply(final Album album) {
                // A HashSet gives no ordering, so the array handed to AlbumStorageStrategy has no
                // fixed order between file and embedded strategies.
                final Set<CoverArtStorageStrategy> saveStrategies = new HashSet<CoverArtStorageStrategy>();

                saveStrategies.addAll(createFileSaveStrategy(album));
                saveStrategies.addAll(createEmbeddedSaveStrategy(album));

                // The response decorator is rebuilt for every album, so it reflects the shrink and
                // upgrade flags at the time of the call.
                return new AlbumStorageStrategy(constraints, sizeConstraints, createResponseDecorator(), saveStrategies.toArray(new CoverArtStorageStrategy[saveStrategies.size()]));
		    }
		};
	}

	/**
	 * Creates the response decorator for this configuration by dynamically determining if we want to shrink too large images automatically, upgrade too small images automatically, or none of those
	 */
	private ResponseDecorator createResponseDecorator() {
		// Trusts responses for missing art and fixes embedded art that shouldn't be automatically; too large/too small only when configured
		AssessmentBasedResponseDecorator responseDecorator =
				AssessmentBasedResponseDecorator.allManual()
            .trustResponse(MissingArtCoverArtAssessment.class)
            .automaticFrom(EmbeddedButShouldntBeAssessment.class);

		// The two flags are independent. With both set, too-large and too-small assessments are
		// both automatic in addition to the base rules above.
		if(getShrinkTooLargeArtworkAutomatically(this.configuration)) {
			responseDecorator = responseDecorator.automaticFrom(TooLargeCoverArtAssessment.class);
		} 
		if(getUpgradeTooSmallArtworkAutomatically(this.configuration)) {
			responseDecorator = responseDecorator.automaticFrom(TooSmallCoverArtAssessment.class);
		}
		
		return responseDecorator;
	}

    /**
     * Returns nothing when dontSaveColocatedFile is true. Otherwise it returns a
     * Collections2.transform view, which calls the function again on every iteration and so builds
     * new strategy objects each time it is read.
     */
    private Collection<? extends CoverArtStorageStrategy> createFileSaveStrategy(final Album album) {
        if(!dontSaveColocatedFile(this.configuration)) {
            final List<String> filenames = getFilenamePrefixConfiguration(this.configuration);
            return Collections2.transform(filenames, new Function<String, CoverArtStorageStrategy<AlbumCoverArtAssessment>>() {
                public CoverArtStorageStrategy<AlbumCoverArtAssessment> apply(String filename) {
                    // Only a leading "/" marks an absolute path. "/music/art/cover.jpg" becomes an
                    // absolute-file strategy, while "folder" becomes a prefix for a file beside
                    // the album's tracks.
                    if (filename.startsWith("/")) {
                         return new MusicLibraryAbsoluteFileSaveStrategy(
                                 Paths.get(filename),
                                 createCoverArtConstraints(),
                                 shouldCreateBackups(),
                                 createStorageStrategyInstallerWrapper()
                         );
                    }
                    else
                    {
                        return new PrefixedColocatedFileSaveStrategy(
                                album,
                                filename,
                                createCoverArtConstraints(),
                                shouldCreateBackups(),
                                createStorageStrategyInstallerWrapper()
                        );
                    }
                }
            });
        }
        else {
            // No file is written when colocated saving is switched off.
            return Collections.emptySet();
        }
    }

    // Built from the current configuration each time it is called
    protected Function<StorageStrategyInstaller, StorageStrategyInstaller> createStorageStrategyInstallerWrapper() {
        // Reads the configuration field at call time.
        return createStorageStrategyInstallerWrapper(configuration);
    }

    /**
     * Returns the identity function when the format rule is off, so installers pass through
     * unchanged. Otherwise it wraps them so disallowed formats are transcoded to the transcodeTo
     * format.
     */
    protected static Function<StorageStrategyInstaller, StorageStrategyInstaller> createStorageStrategyInstallerWrapper(MusicPolicyConfiguration config) {
        final ImmutableSet<ImageFormat> allowableFormats = allowableFormats(config);
        if(!isImageFormatRuleEnabled(allowableFormats)) {
            return Functions.identity();
        } else {
            final ImageFormat transcodeToFormat = getTranscodeToFormat(config);
            return TranscodingStorageStrategyInstaller.createFunction(allowableFormats, transcodeToFormat);
        }
    }

    /**
     * Called only when the format rule is enabled. An unsupported transcodeTo name therefore
     * throws IllegalArgumentException only then.
     */
    private static ImageFormat getTranscodeToFormat(MusicPolicyConfiguration config) {
        final String transcodeTo = getTranscodeToImageFormatConfiguration(config);
        if (transcodeTo == null) {
            throw new NullPointerException("transcodeTo cannot be null if allowableImageFormats has been set");
        }
        final Optional<ImageFormat> transcodeToFormat = com.talvolor.bliss.policy.coverart.lookup.common.CoverArtUtils.imageFormatForName(transcodeTo);
        if (!transcodeToFormat.isPresent()) {
            throw new IllegalArgumentException("Format " + transcodeTo + " is not supported");
        }
        return transcodeToFormat.get();
    }

    private static ImmutableSet<ImageFormat> allowableFormats(MusicPolicyConfiguration config) {
        // Each name is upper-cased, then looked up as an ImageFormat constant. presentInstances
        // drops names with no match, and ImmutableSet collapses repeats, so "png,PNG" yields at
        // most one format.
        final Iterable<String> allowableImageFormatsConfiguration = Iterables.transform(getAllowableImageFormatsConfiguration(config), StringFunctions.TO_UPPER_CASE);
        final ImmutableSet<ImageFormat> allowableFormats = ImmutableSet.copyOf(
                Optional.presentInstances(
                        Iterables.transform(
                                allowableImageFormatsConfiguration,
                                EnumFunctions.getIfPresent(ImageFormat.class))));
        return allowableFormats;
    }

    /**
     * Holds the two per-track factories used by createEmbeddedSaveStrategy.
     */
    private static class CommonCoverArtSaveStrategyFactories {

        /**
         * Keeps the configuration object it was given, so a later updateConfiguration does not
         * change the tracks this factory handles.
         */
        private static class AddArtFactory implements CoverArtSaveStrategyFactory{
            private final Iterable<CoverArtConstraintsAssessor<? extends CoverArtConstraints>> constraints;
            private final boolean shouldCreateBackups;
            private final MusicPolicyConfiguration config;

            public AddArtFactory(final Iterable<CoverArtConstraintsAssessor<? extends CoverArtConstraints>> constraints, final boolean shouldCreateBackups, final MusicPolicyConfiguration config) {
                this.constraints = constraints;
                this.shouldCreateBackups = shouldCreateBackups;
                this.config = config;
            }

            @Override
            public CoverArtStorageStrategy createSaveStrategy(Track track) {
                // The art count strategy and the transcoding wrapper are rebuilt for each track
                // from the stored configuration.
                return new EmbedArtCoverSaveStrategy(
                        track,
                        constraints,
                        createArtCountStrategy(config, track, shouldCreateBackups),
                        shouldCreateBackups,
                        createStorageStrategyInstallerWrapper(config));
            }
        }

        /**
         * Needs only the backups flag, because removing art applies no constraints.
         */
        private static class RemoveArtFactory implements CoverArtSaveStrategyFactory {
            private final boolean shouldCreateBackups;

            public RemoveArtFactory(final boolean shouldCreateBackups) {
                this.shouldCreateBackups= shouldCreateBackups;
            }

            @Override
            public CoverArtStorageStrategy createSaveStrategy(Track track) {
                return new RemoveEmbeddedArtCoverSaveStrategy(track, shouldCreateBackups);
            }
        }
    }
	
	/**
	 * Comparison is case-sensitive, so "add" falls into the last branch and embeds nothing. Only
	 * null or exactly "ADD" embeds, and only "REMOVE" strips.
	 */
	private Collection<? extends CoverArtStorageStrategy> createEmbeddedSaveStrategy(final Album album) {

		if(getEmbedConfiguration(this.configuration) == null || getEmbedConfiguration(this.configuration).equals(EMBED_ADD)) {

            // Builds its own constraint list, separate from the one built in doEnforcement, from
            // the configuration as it stands now.
            return Collections.<CoverArtStorageStrategy>singleton(new CompositeEmbeddedCoverArtStorageStrategy(
                    new CommonCoverArtSaveStrategyFactories.AddArtFactory(createCoverArtConstraints(), shouldCreateBackups(), this.configuration), album));
		
		} else if(getEmbedConfiguration(this.configuration).equals(EMBED_REMOVE)) {

            return Collections.<CoverArtStorageStrategy>singleton(new LazyCoverArtSaveStrategy(new CommonCoverArtSaveStrategyFactories.RemoveArtFactory(shouldCreateBackups()), album));
		
		} else {
			return Collections.emptySet();
		}
	}

    private static CoverArtStorageStrategy createArtCountStrategy( final MusicPolicyConfiguration configuration, final Track track, final boolean shouldCreateBackups) {
        // A missing value, AT_LEAST_ONE and any unrecognised value all end in the at-least-one
        // strategy. Only that strategy receives the backups flag.
        if(getArtCountConfiguration(configuration) == null || getArtCountConfiguration(configuration).equals(ART_COUNT_AT_LEAST_ONE)) {
            return new EnforceAtLeastOneEmbeddedArtCountStorageStrategy(track, shouldCreateBackups);
        } else if(getArtCountConfiguration(configuration).equals(ART_COUNT_EXACTLY_ONE)) {
            return new EnforceOneEmbeddedArtCountStorageStrategy(track);
        } else {
            // Default
            return new EnforceAtLeastOneEmbeddedArtCountStorageStrategy(track, shouldCreateBackups);
        }

    }

    /**
     * Determines whether backups should be created from configuration
     */
    private boolean shouldCreateBackups() {
        return createBackups(this.configuration);
    }

    /**
     * The list is always in this order: size, data size, format. Any entry can be a no-constraint
     * assessor when its settings are not active.
     */
    private Iterable<CoverArtConstraintsAssessor<? extends CoverArtConstraints>> createCoverArtConstraints() {
        return ImmutableList.of(
                createCoverArtSizeConstraints(),
                createCoverArtMaxDataSizeConstraints(),
                createCoverArtImageFormatConstraints());
    }

    /**
     * Create a {@link CoverArtConstraintsAssessor} for maximum data size from configuration.
     */
    private CoverArtConstraintsAssessor<CoverArtConstraints> createCoverArtMaxDataSizeConstraints() {
        // A value that is not numeric makes Long.parseLong throw NumberFormatException, which is
        // not caught here. validateConfiguration does not check this key.
        final String maxDataSize = getMaxDataSizeConfiguration(this.configuration);
        if(maxDataSize != null) {
            final long parseLong = Long.parseLong(maxDataSize);
            // Returns the shared GENERIC_CONSTRAINTS instance for "no limit".
            // getAppliedComplianceAssessmentTypes relies on that identity when it compares with
            // !=.
            return parseLong == Long.MAX_VALUE ? NoConstraintsCoverArtConstraintsAssessor.GENERIC_CONSTRAINTS : new CoverArtMaximumDataSizeConstraint(parseLong);
        }

        return NoConstraintsCoverArtConstraintsAssessor.GENERIC_CONSTRAINTS;
    }

    /**
     * Returns <code>true</code> when both {@value #APPROX_MIN_WIDTH_CONFIGURATION_KEY} and
     * {@value #APPROX_MIN_HEIGHT_CONFIGURATION_KEY} are configured and neither of them is <code>0</code>.
     */
    private boolean isMinimumSizeConfigured() {
        // Integer.parseInt errors propagate to the caller. For example, 300 by 0 returns false
        // because one side equals 0.
        final Optional<String> minWidth = getMinWidthConfiguration(this.configuration);
        Optional<String> minHeight = getMinHeightConfiguration(this.configuration);
        return (minWidth.isPresent() && minHeight.isPresent() && !sizeIsDefault(0, minWidth.get(), minHeight.get()));
    }
    
    /**
     * Same rule as the minimum check, but against Integer.MAX_VALUE. For example, a width of 900
     * with a height of 2147483647 returns false.
     */
    private boolean isMaximumSizeConfigured() {
        final Optional<String> maxWidth = getMaxWidthConfiguration(this.configuration);
        Optional<String> maxHeight = getMaxHeightConfiguration(this.configuration);
        return (maxWidth.isPresent() && maxHeight.isPresent() && !sizeIsDefault(Integer.MAX_VALUE, maxWidth.get(), maxHeight.get()));
    }
    
    /**
     * Returns <code>true</code> where either of the <code>sizes</code> are equal to <code>defaultSize</code>.
     */
    private boolean sizeIsDefault(int defaultSize, String... sizes) {
        // Stops at the first match. A value that is not an int, such as "3000000000", throws
        // NumberFormatException.
        for(String size : sizes) {
            if(Integer.parseInt(size) == defaultSize) {
                return true;
            }
        }
        return false;
    }

    //TODO Do these ever change, should this be calculated on start up?
	private CoverArtConstraintsAssessor<CoverArtSizeConstraints> createCoverArtSizeConstraints() {
		// All four values must be present, or no size constraint is built. For example, a minimum
		// of 300x300 with no maximum yields no constraint.
		final Optional<String> minWidth = getMinWidthConfiguration(this.configuration);
		final Optional<String> minHeight = getMinHeightConfiguration(this.configuration);
		final Optional<String> maxWidth = getMaxWidthConfiguration(this.configuration);
		final Optional<String> maxHeight = getMaxHeightConfiguration(this.configuration);
		
		try {
		    if(minWidth.isPresent() && minHeight.isPresent() && maxWidth.isPresent() && maxHeight.isPresent()) {
		        final int iMinWidth = Integer.parseInt(minWidth.get());
		        final int iMinHeight = Integer.parseInt(minHeight.get());
		        final int iMaxHeight = Integer.parseInt(maxHeight.get());
		        final int iMaxWidth = Integer.parseInt(maxWidth.get());
		        
		        //Only return a CoverArtSizeConstraint if any of the size limits are configured
		        if(isMinimumSizeConfigured() || isMaximumSizeConfigured()) {
	                return new ApproximateDimensionsCoverArtConstraintsAssessor(
	                        new CoverArtDimension(iMinWidth, iMinHeight),
	                        new CoverArtDimension(iMaxWidth, iMaxHeight),
	                        10);
		        }
		    }
		} catch (NumberFormatException e) {
		    // This catch covers the parses here and inside both configured checks. A bad value
		    // then drops every size limit instead of failing enforcement.
		    LOG.warn("Failed to parse cover art width and height constraints. Will not apply any constraints", e);
		}
		
		return NoConstraintsCoverArtConstraintsAssessor.SIZE_CONSTRAINTS;
	}

    private CoverArtConstraintsAssessor<? extends CoverArtConstraints> createCoverArtImageFormatConstraints() {
        // Uses the same parsing as the transcoding wrapper, so the two agree on whether the format
        // rule is on.
        final ImmutableSet<ImageFormat> allowableFormats = allowableFormats(configuration);

        if(!isImageFormatRuleEnabled(allowableFormats)) {
            return NoConstraintsCoverArtConstraintsAssessor.GENERIC_CONSTRAINTS;
        }
        final ImageFormat transcodeToFormat = getTranscodeToFormat(configuration);

        return new ImageFormatCoverArtConstraintsAssessor(new AllowableFormatsCoverArtImageFormatConstraints(allowableFormats), transcodeToFormat);
    }

    /**
     * The rule is enabled when some allowable formats are given and they don't cover every format
     * @param allowableFormats the formats that are allowed
     * @return <code>true</code> if this assessment is enabled and will be applied to the cover art for an album <code>false</code> otherwise
     */
    private static boolean isImageFormatRuleEnabled(ImmutableSet<ImageFormat> allowableFormats) {
        // An empty set turns the rule off. That happens when every configured name is unknown, or
        // the value holds only commas.
        return null != allowableFormats && !allowableFormats.isEmpty() && allowableFormats.size() != ImageFormat.values().length - 1;
    }

    /**
     * Replaces the stored configuration. The returned modifier builds its constraints property
     * each time modify runs, reading this field then rather than the argument passed here.
     */
    public QueryModifier updateConfiguration(final MusicPolicyConfiguration configuration) {
        this.configuration = configuration;
        
        return new QueryModifier() {
            public AlbumQuery modify(AlbumQuery query) {
                // Can throw NumberFormatException from the max data size parse, which is not
                // caught here.
                return query.include(new CoverArtConstraintsProperty(createCoverArtSizeConstraints().getConstraints(), createCoverArtMaxDataSizeConstraints().getConstraints()));
            }
        };
    }
    
    /**
     * Checks the configuration passed in, not the stored one. Nothing is stored by this method.
     */
    public void validateConfiguration(MusicPolicyConfiguration config) {
        List<String> filenamePrefixConfiguration = getFilenamePrefixConfiguration(config);
        // Empty entries are already dropped by the splitter. A whitespace-only entry, such as the
        // middle one in "cover, ,x", fails the trimmed-length test and reaches the else branch.
        for(String filename : filenamePrefixConfiguration) {
        	// Validate length
        	if(filename == null || filename.trim().length() >= 1 || filenamePrefixConfiguration == null) {

        		// Validate not containing reserved characters
		        if(!filename.startsWith("/") && filename.contains(File.separator)) {
		                throw new IllegalArgumentException("Filename prefix '" + filename + "' contains the file separator '" + File.separator + "', which is not allowed.");
		        }
		    } else {

                throw new IllegalArgumentException("Saved artwork filename must be at least one character. A good default is \"folder\".");
            }
        }

        // StringUtils.isNumeric accepts digits only, so "-1", "300.5" and " 300" are rejected.
        // "99999999999" passes here but later fails Integer.parseInt, which
        // createCoverArtSizeConstraints catches.
        throwIllegalArgIfNotNumber(APPROX_MIN_WIDTH_CONFIGURATION_KEY, getMinWidthConfiguration(config));
        throwIllegalArgIfNotNumber(APPROX_MIN_HEIGHT_CONFIGURATION_KEY, getMinHeightConfiguration(config));
        throwIllegalArgIfNotNumber(APPROX_MAX_WIDTH_CONFIGURATION_KEY, getMaxWidthConfiguration(config));
        throwIllegalArgIfNotNumber(APPROX_MAX_HEIGHT_CONFIGURATION_KEY, getMaxHeightConfiguration(config));

        // Checks the raw names only, so unknown format names pass here and are dropped later when
        // parsed.
        if(getAllowableImageFormatsConfiguration(config) == null || getAllowableImageFormatsConfiguration(config).isEmpty()) {
            throw new IllegalArgumentException("At least one permitted image format must be specified.");
        }
        if(getTranscodeToImageFormatConfiguration(config) == null) {
            throw new IllegalArgumentException("You must specify a image format to transcode prohibited formats to.");
        }
        //TODO Validate transcode format
    }

    /**
     * A missing value is allowed. Only a value that is present must be numeric.
     */
    private void throwIllegalArgIfNotNumber(String name, Optional<String> possNumber) {
        if(!possNumber.isPresent()) {
            return;
        }
        if(!StringUtils.isNumeric(possNumber.get())) {
            throw new IllegalArgumentException(name + " is not an integer, was '" + possNumber.get() + "'");
        }
    }

    public String getFriendlyName() {
        return "Cover art";
    }


    /**
     * Each getLookup call builds a new lookup from the platform's lookup service.
     * getResponseDecorator reads the configuration at call time.
     */
    public PolicyContext getContext(final Platform platform) {
        return new CoverArtPolicyContext() {

            @Override
            public CoverArtAlbumLookup getLookup() {
                return coverArtAlbumLookupCreator.apply(platform.getLookupService());
            }

            @Override
            public ResponseDecorator getResponseDecorator() {
                return createResponseDecorator();
            }
        };
    }

    /**
     * Missing art is always listed. The other assessments are listed only when their settings make
     * the matching constraint active.
     */
    public Iterable<ComplianceAssessmentIdentification> getAppliedComplianceAssessmentTypes() {
        ImmutableList.Builder<ComplianceAssessmentIdentification> builder = ImmutableList.builder();
        builder = builder.add(GroupedMissingArtAssessment.MISSING);

        boolean minConfigured;
        boolean maxConfigured;
        // Both checks share one try. If the minimum values fail to parse, the maximum is never
        // checked and both count as not configured.
        try {
            minConfigured = isMinimumSizeConfigured();
            maxConfigured = isMaximumSizeConfigured();
        } catch (NumberFormatException e) {
            minConfigured = false;
            maxConfigured = false;
        }

        if(minConfigured) {
            builder = builder.add(GroupedTooSmallAssessment.TOO_SMALL);
        }

        if(maxConfigured) {
            builder = builder.add(GroupedTooLargeAssessment.TOO_LARGE);
        }

        // An identity comparison against the shared "no limit" instance. A non-numeric max data
        // size throws here uncaught.
        if(createCoverArtMaxDataSizeConstraints() != NoConstraintsCoverArtConstraintsAssessor.GENERIC_CONSTRAINTS) {
            builder = builder.add(GroupedDataSizeAssessment.TOO_LARGE_KB);
        }

        if(isImageFormatRuleEnabled(allowableFormats(configuration))) {
            // The result is not reassigned. ImmutableList.Builder.add returns the same builder, so
            // this matches the lines above.
            builder.add(IncorrectImageFormatCoverArtAssessment.INCORRECT_IMAGE_FORMAT);
        }

        return builder.build();
    }

    /**
     * Stateless, so a single shared instance serves every policy built with the no-argument
     * constructor.
     */
    private static final class LookupServiceCoverArtAlbumLookupCreator implements Function<LookupService<ReleaseDescription, ? extends AlbumInfo>, CoverArtAlbumLookup>{

        private static final LookupServiceCoverArtAlbumLookupCreator INSTANCE = new LookupServiceCoverArtAlbumLookupCreator();

        @Override
        public CoverArtAlbumLookup apply(final LookupService<ReleaseDescription, ? extends AlbumInfo> input) {
            // Builds a new lookup on every call; nothing is cached.
            return new LookupServiceCoverArtAlbumLookup(input);
        }
    }


}
