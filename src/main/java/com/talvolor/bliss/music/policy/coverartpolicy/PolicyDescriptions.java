/*
 * Builds the descriptions of the cover-art policies: missing art, minimum and maximum resolution,
 * maximum data size, backups and allowed image formats. Each public factory starts a
 * PolicyDescription builder under the shared CATEGORY with a policy name, title and summary. It
 * then adds typed inputs whose current values come from the caller or from the
 * MusicPolicyConfiguration, and, where several inputs exist, supplies a describer that merges
 * their described values into one message. Inputs carry their own string parsers, delete
 * operations that reset them to a neutral value, and config updaters where the stored keys differ
 * from the input name. The nested classes share only immutable option constants and no mutable
 * state.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.client.MusicPolicyConfiguration;
import com.talvolor.bliss.music.policy.PolicyDescription;
import com.talvolor.bliss.music.policy.PolicyDescription.NoInputBuilder;
import com.talvolor.bliss.music.policy.PolicyInput;
import com.talvolor.bliss.music.policy.PolicyInput.BooleanInput;
import com.talvolor.bliss.music.policy.PolicyInput.Input;
import com.talvolor.bliss.music.policy.PolicyInput.Input.ConfigUpdater;
import com.talvolor.bliss.music.policy.PolicyInput.InputValue;
import com.talvolor.bliss.music.policy.PolicyInput.ListInput;
import com.talvolor.bliss.music.policy.PolicyInput.MultiChoiceInput;
import com.talvolor.bliss.music.policy.PolicyInput.MultiStringInput;
import com.talvolor.bliss.music.policy.PolicyInput.ValueDescribers;
import com.talvolor.bliss.policy.coverart.lookup.common.CoverArtDimension;
import com.talvolor.util.ImageFormat;
import com.talvolor.util.StringUtils;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import java.awt.geom.Dimension2D;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import static com.talvolor.bliss.music.policy.PolicyInput.ConfigUpdaters.updateSingleValue;
import static com.talvolor.bliss.music.policy.PolicyInput.DeleteOps.updateToValue;
import static com.talvolor.bliss.music.policy.PolicyInput.ValueDescribers.defaultValueDescriber;
import static com.talvolor.bliss.music.policy.coverartpolicy.CoverArtPolicy.CATEGORY;
import static com.talvolor.bliss.music.policy.coverartpolicy.CoverArtPolicyConfigurationParser.getShrinkTooLargeArtworkAutomatically;
import static com.talvolor.bliss.music.policy.coverartpolicy.CoverArtPolicyConfigurationParser.getUpgradeTooSmallArtworkAutomatically;
import static com.talvolor.bliss.music.policy.coverartpolicy.PolicyDescriptionMsgs.*;

class PolicyDescriptions {

    /**
     * Both public factories go through builder(), so they share the "missing" name, title and
     * summary and differ only in whether a filenames input comes first.
     */
    static class Missing {
        /**
         * The "IGNORE" value here must stay the same string used by the delete op and the describe
         * filter in embedList.
         */
        private static final InputValue<String> IV_EMBED_ADD = InputValue.withValueAndDescription("ADD", "Embed art where possible");
        private static final InputValue<String> IV_EMBED_REMOVE = InputValue.withValueAndDescription("REMOVE", "Remove all embedded art");
        private static final InputValue<String> IV_EMBED_IGNORE = InputValue.withValueAndDescription("IGNORE", "Ignore embedded art");

        /**
         * Inputs are added in the order filenames, embed, artCount, and the three-argument
         * describer receives them in that same order, so reordering addInput calls means
         * reordering the lambda parameters. The filenames describer turns the current iterable of
         * names into a String array for the message.
         */
        public static PolicyDescription missingFileAndEmbed(
                List<String> currentFilenames,
                String embed,
                boolean artCountSingle) {
            return builder()
                    .addInput(MultiStringInput.builder("filenames").currentValue(currentFilenames)
                            .withLabel(missingArtFileLabel())
                            .withHelpText(missingArtFileHelp())
                            .withValueDescriber(v -> missingArtFileDesc(Iterables.toArray(v, String.class)))
                            .withPlaceholder(missingArtFilePlaceholder())
                            .showAllOptions(false)
                            .build())
                    .addInput(embedList(embed))
                    .addInput(artCount(artCountSingle))
                    .withValueDescriber((iFile, iEmbed, iArtCount) ->
                            missingArtDesc(iFile.describeValue(), iEmbed.describeValue(), iArtCount.describeValue()))
                    .build();
        }

        /**
         * Returns a builder with no inputs yet; each caller adds its own inputs and a describer
         * whose arity matches how many it added.
         */
        private static NoInputBuilder builder() {
            return PolicyDescription.builder("missing", CATEGORY)
                    .withTitle(missingArtTitle())
                    .withSummary(missingArtSummary());
        }

        /**
         * Same policy without the filenames input; Optional.empty() is passed in the file position
         * so the message is built with no filename part.
         */
        public static PolicyDescription missingEmbed(String embed, boolean artCountSingle) {
            return builder()
                    .addInput(embedList(embed))
                    .addInput(artCount(artCountSingle))
                    .withValueDescriber((iEmbed, iArtCount) ->
                            missingArtDesc(Optional.empty(), iEmbed.describeValue(), iArtCount.describeValue()))
                    .build();
        }

        /**
         * Deleting this input resets it to "IGNORE" rather than clearing it. The
         * value-for-describe filter drops "IGNORE" before describing, so an IGNORE setting
         * contributes no embed clause while ADD and REMOVE map to their messages.
         */
        static ListInput.Impl<String> embedList(String embeddedValue) {
            return ListInput.<String>builder("embed")
                    .values(ImmutableList.of(IV_EMBED_ADD, IV_EMBED_REMOVE, IV_EMBED_IGNORE))
                    .currentValue(embeddedValue)
                    .withLabel(missingArtEmbedLabel())
                    .withDeleteOp(updateToValue("IGNORE"))
                    .withValueForDescribe(v -> v.filter(s -> !s.equals("IGNORE")))
                    .withHelpText(missingArtEmbedHelp())
                    .withValueDescriber(ValueDescribers.valueDescriber(ImmutableMap.of(
                            "ADD", missingArtEmbedAdd(),
                            "REMOVE", missingArtEmbedRemove(),
                            "IGNORE", missingArtEmbedIgnore())))
                    .build();
        }

        /**
         * True is written under key "artCount" as "EXACTLY_ONE" and false as "AT_LEAST_ONE";
         * currentValueEmptyIfFalse means a false current value is held as no value rather than as
         * false.
         */
        static BooleanInput.Impl artCount(boolean artCount) {
            return BooleanInput.builder("artCount", artCountDesc())
                    .currentValueEmptyIfFalse(artCount)
                    .withConfigUpdater(updateSingleValue("artCount",
                            v -> v ? "EXACTLY_ONE" : "AT_LEAST_ONE"))
                    .withValueDescriber(v -> PolicyDescriptionMsgs.artCount())
                    .withHelpText(artCountHelp())
                    .build();
        }
    }

    /**
     * Minimum and maximum resolution policies are built symmetrically from the same list builder,
     * parser and updater, differing in keys, reset values and the auto-resize flag.
     */
    static class Resolution {
        /**
         * The default string-array describer passes the described values of both inputs to
         * minSizeDesc in input order: the size first, then the auto-upgrade flag.
         */
        public static PolicyDescription minSize(Dimension2D min, MusicPolicyConfiguration configuration) {
            return PolicyDescription.builder("min-size", CATEGORY)
                    .withTitle(minSizeTitle())
                    .withSummary(minSizeSummary())

                    .addInput(minSizeList(min))
                    .addInput(enlargeAutoBoolean(configuration))

                    .withValueDescriber(PolicyDescription.ValueDescribers.defaultStringArray(PolicyDescriptionMsgs::minSizeDesc))
                    .build();

        }

        /**
         * Mirror of minSize: the size list plus the shrink flag read from the configuration,
         * described through maxSizeDesc.
         */
        public static PolicyDescription maxSize(Dimension2D max, MusicPolicyConfiguration configuration) {
            return PolicyDescription.builder("max-size", CATEGORY)
                    .withTitle(maxSizeTitle())
                    .withSummary(maxSizeSummary())

                    .addInput(maxSizeList(max))
                    .addInput(shrinkAutoBoolean(configuration))

                    .withValueDescriber(PolicyDescription.ValueDescribers.defaultStringArray(PolicyDescriptionMsgs::maxSizeDesc))
                    .build();

        }

        /**
         * The current value comes from the parsed configuration, and a false setting is held as no
         * value.
         */
        private static BooleanInput.Impl shrinkAutoBoolean(MusicPolicyConfiguration configuration) {
            return BooleanInput.builder("shrinkTooLargeAutomatically", maxSizeAuto())
                    .currentValueEmptyIfFalse(getShrinkTooLargeArtworkAutomatically(configuration))
                    .withValueDescriber(v -> maxSizeAutoDesc())
                    .withHelpText(maxSizeAutoHelp())
                    .build();
        }

        /**
         * Deleting the maximum resets both sides to Integer.MAX_VALUE, so no real image exceeds
         * it; updates are written to approxMaxWidth and approxMaxHeight instead of the input name.
         */
        private static ListInput.Impl<Dimension2D> maxSizeList(Dimension2D max) {
            return newListBuilder("max-size", max)
                    .withConfigUpdater(updater("approxMaxWidth", "approxMaxHeight"))
                    .withHelpText(maxSizeHelp())
                    .withDeleteOp(updateToValue(new CoverArtDimension(Integer.MAX_VALUE, Integer.MAX_VALUE)))
                    .build();
        }


        /**
         * Counterpart of shrinkAutoBoolean for too-small art, read through
         * getUpgradeTooSmallArtworkAutomatically.
         */
        private static BooleanInput.Impl enlargeAutoBoolean(MusicPolicyConfiguration configuration) {
            return BooleanInput.builder("upgradeTooSmallAutomatically", minSizeAuto())
                    .currentValueEmptyIfFalse(getUpgradeTooSmallArtworkAutomatically(configuration))
                    .withValueDescriber(v -> minSizeAutoDesc())
                    .withHelpText(minSizeAutoHelp())
                    .build();
        }


        /**
         * Deleting the minimum resets it to 0x0, which every image meets.
         */
        private static ListInput.Impl<Dimension2D> minSizeList(Dimension2D min) {
            return newListBuilder("min-size", min)
                    .withConfigUpdater(updater("approxMinWidth", "approxMinHeight"))
                    .withHelpText(minSizeHelp())
                    .withDeleteOp(updateToValue(new CoverArtDimension(0, 0)))
                    .build();
        }

        /**
         * The first argument is used as the input name. Stored strings are parsed by splitting on
         * "x" and trimming, e.g. "500 x 500" gives "500" and "500" and so CoverArtDimension(500,
         * 500).
         */
        private static ListInput.Builder<Dimension2D> newListBuilder(String string, Dimension2D dim) {
            return ListInput.<Dimension2D>builder(string,
                    s -> {
                        // Values are stored as "WIDTHxHEIGHT"
                        final Iterator<String> iterator = Splitter.on("x").trimResults().split(s).iterator();
                        // Only the first two parts are read. A string with no "x" fails on the
                        // second next() with NoSuchElementException, and a non-numeric part throws
                        // NumberFormatException.
                        return new CoverArtDimension(Integer.parseInt(iterator.next()), Integer.parseInt(iterator.next()));
                    })
                    .values(resolutionSizes)
                    .currentValue(dim)
                    .withValueDescriber(PolicyDescriptionMsgs::dimensions);
        }

        /**
         * Returns a function from the optional chosen dimension to a configuration transform.
         * Empty leaves the configuration unchanged; a present value writes width and height as
         * whole numbers through "%.0f", e.g. a width of 299.6 is stored as "300".
         */
        static final ConfigUpdater<Dimension2D> updater(String widthKey, String heightKey) {
            return optDims -> mpc -> optDims.map(v ->
                    mpc.updateProperty(widthKey, String.format("%.0f", v.getWidth()))
                            .updateProperty(heightKey, String.format("%.0f", v.getHeight()))).orElse(mpc);
        }

        /**
         * Preset choices offered by both size lists; the text labels are fixed strings and are not
         * computed from the dimensions, so changing the default constraints does not change them.
         */
        static final ImmutableList<InputValue<Dimension2D>> resolutionSizes = ImmutableList.of(
                InputValue.withValueAndDescription(new CoverArtDimension(150, 150), "Small (150x150)"),
                InputValue.withValueAndDescription(CoverArtPolicy.DEFAULT_MIN_RESOLUTION_CONSTRAINTS, "Medium (300x300)"),
                InputValue.withValueAndDescription(new CoverArtDimension(500, 500), "Large (500x500)"),
                InputValue.withValueAndDescription(CoverArtPolicy.DEFAULT_MAX_RESOLUTION_CONSTRAINTS, "Very large (900x900)")
        );

    }

    static class DataSize {
        /**
         * 1024 * 1024 = 1,048,576 bytes, which is also the last DATA_SIZES entry, so the default
         * is always one of the offered choices.
         */
        static final long DEFAULT_MAXIMUM = 1024L * 1024L;

        /**
         * Uses DEFAULT_MAXIMUM as the current value; the configuration is passed along but not
         * read here.
         */
        public static PolicyDescription maxDataSize(MusicPolicyConfiguration configuration) {
            return maxDataSize(DEFAULT_MAXIMUM, configuration);
        }

        /**
         * The single input reuses the policy name and parses stored strings as longs. Deleting it
         * resets to Long.MAX_VALUE so no size limit applies, and with one input no policy-level
         * describer is set.
         */
        public static PolicyDescription maxDataSize(long bytes, MusicPolicyConfiguration configuration) {
            return PolicyDescription.builder("maxDataSizeBytes", CATEGORY)
                    .withTitle(maxDataSizeTitle())
                    .withSummary(maxDataSizeSummary())

                    .addInput(ListInput.builder("maxDataSizeBytes", Input.fromStringLong())
                            .values(DATA_SIZES)
                            .currentValue(bytes)
                            .withDeleteOp(updateToValue(Long.MAX_VALUE))
                            .withValueDescriber(v -> maxDataSizeDesc(v))
                            .withHelpText(maxDataSizeHelp())
                            .build())

                    .build();

        }

        /**
         * Values are in bytes, e.g. 64L * 1024L = 65,536 for "64 KB" and 320L * 1024L = 327,680
         * for "320 KB".
         */
        static final ImmutableList<InputValue<Long>> DATA_SIZES = ImmutableList.of(
                InputValue.withValueAndDescription(64L * 1024L, "64 KB"),
                InputValue.withValueAndDescription(128L * 1024L, "128 KB"),
                InputValue.withValueAndDescription(256L * 1024L, "256 KB"),
                InputValue.withValueAndDescription(320L * 1024L, "320 KB"),
                InputValue.withValueAndDescription(512L * 1024L, "512 KB"),
                InputValue.withValueAndDescription(DEFAULT_MAXIMUM, "1 MB")
        );
    }

    static class Backups {

        /**
         * The only input is hidden and its current value is always true, so the policy is
         * presented with backups on and no visible control to change it.
         */
        public static PolicyDescription takeBackups() {
            return PolicyDescription.builder("createBackups", CATEGORY)
                    .withTitle(takeBackupsTitle())
                    .withSummary(takeBackupsSummary())
                    .withHelp(takeBackupsHelp())
                    .addInput(BooleanInput.builder("createBackups", takeBackupsDesc())
                            .currentValueEmptyIfFalse(true)
                            .withValueDescriber(v -> takeBackupsDesc())
                            .isHidden(true)
                            .build())
                    .build();
        }
    }

    static class Formats {
        /**
         * Four formats in the order JPG, PNG, BMP, GIF, each labelled with its enum name, e.g.
         * ImageFormat.PNG becomes "PNG".
         */
        static final List<InputValue<ImageFormat>> FORMATS = ImmutableList.of(ImageFormat.JPG, ImageFormat.PNG, ImageFormat.BMP, ImageFormat.GIF).stream()
                .map(f -> InputValue.withValueAndDescription(f, f.name()))
                .collect(Collectors.toList());

        /**
         * Three inputs in order formats, target, enabled; the describer takes them in that order
         * but ignores the hidden enabled flag. It calls get() on both described values, so the
         * format set and target must each describe to a value. Deleting the format list resets it
         * to all four formats, and the current set is copied into a list in its own iteration
         * order.
         */
        public static PolicyDescription allowed(Set<ImageFormat> allowed, ImageFormat target, boolean enabled) {
            return PolicyDescription.builder("img-formats", CATEGORY)
                    .withTitle(imgFormatTitle())
                    .withSummary(imgFormatSummary())

                    .addInput(MultiChoiceInput.builder("allowableImageFormats", fromStringImageFormatList())
                            .values(FORMATS)
                            .withLabel(imgFormatPermittedLabel())
                            .withValueDescriber(ivSet -> StringUtils.joinWithLast(ivSet.stream().map(Enum::name), ", ", " or "))
                            .currentValue(ImmutableList.copyOf(allowed))
                            .withHelpText(imgFormatPermittedHelp())
                            .withDeleteOp(updateToValue(FORMATS.stream().map(InputValue::getValue).collect(Collectors.toList())))
                            .build())

                    .addInput(ListInput.builder("transcodeTo", fromStringImageFormat())
                            .withLabel(imgFormatConvertToLabel())
                            .withValueDescriber(defaultValueDescriber())
                            .values(FORMATS)
                            .currentValue(target)
                            .build())

                    .addInput(BooleanInput.builder("allowableImageFormatsEnabled", "")
                            .currentValue(enabled)
                            .isHidden(true)
                            .build())

                    .withValueDescriber((iFormats, iTarget, iEnabled) -> imgFormatDesc(iFormats.describeValue().get(), iTarget.describeValue().get()))
                    .build();

        }

        /**
         * Enum.valueOf needs the exact constant name, e.g. "PNG"; "png" or an unknown name throws
         * IllegalArgumentException.
         */
        private static Function<String, ImageFormat> fromStringImageFormat() {
            return ImageFormat::valueOf;
        }

        /**
         * Empty parts are skipped, so "JPG,,PNG" gives [JPG, PNG] and "" gives an empty list.
         * Parts are not trimmed, so "JPG, PNG" fails on " PNG".
         */
        private static Function<String, List<ImageFormat>> fromStringImageFormatList() {
            return s -> Splitter.on(",").omitEmptyStrings().splitToList(s).stream()
                    .map(fromStringImageFormat())
                    .collect(Collectors.toList());
        }
    }

}
