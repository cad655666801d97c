/*
 * Builds the description of the file-path organisation policy from three inputs tied to
 * configuration keys: a pattern text input, an automatic/manual toggle and a hidden enabled flag.
 * Patterns are shown without the file-extension suffix, which is appended again when the config is
 * updated. Both public methods go through build().
 */
package com.talvolor.bliss.music.policy.fileorg;

import com.talvolor.bliss.music.policy.PolicyDescription;
import com.talvolor.bliss.music.policy.PolicyInput;
import com.talvolor.google.collections.Functions;
import com.google.common.collect.ImmutableList;

import org.apache.commons.lang3.StringUtils;

class PolicyDescriptions
{
  static class FilePath {
    private static final PolicyInput.InputValue<String> IV_EMBED_DEFAULT_1 = PolicyInput.InputValue.withValueAndDescription("<album_artist>/<album_name>/<tracknumber>?|<tracknumber:auto>-|<track_name>", "artist/album/tracknum-trackname");
    private static final PolicyInput.InputValue<String> IV_EMBED_DEFAULT_2 = PolicyInput.InputValue.withValueAndDescription("<album_artist>-<album_name>/<tracknumber>?|<tracknumber:auto>-|<track_name>", "artist-album/tracknum-trackname");
    /**
     * Kept off the editable pattern: stripped before display and re-appended by the pattern
     * input's config updater.
     */
    private static final String FILE_EXT = ".<fileextension>";

    /**
     * Strips the suffix only if present, e.g. "<album_name>/<track_name>.<fileextension>" becomes
     * "<album_name>/<track_name>"; other patterns pass through unchanged.
     */
    public static PolicyDescription filePathPattern(String filenamePattern, boolean automatic, boolean enabled) {
      return build(StringUtils.removeEnd(filenamePattern, FILE_EXT), automatic, enabled);
    }

    private static PolicyDescription build(String filenamePattern, boolean automatic, boolean enabled) {
      return PolicyDescription.builder("file-paths", FileOrgPolicy.CATEGORY)
          .withTitle(PolicyDescriptionMsgs.filePatternTitle())
          .withSummary(PolicyDescriptionMsgs.filePatternSummary())
          .addInput(PolicyInput.StringInput.builder(FileOrgPolicy.FILENAME_PATTERN_CONFIGURATION_KEY)
              .withConfigUpdater(PolicyInput.ConfigUpdaters.stringConfigUpdater(FileOrgPolicy.FILENAME_PATTERN_CONFIGURATION_KEY, s -> s + FILE_EXT))
              .currentValue(filenamePattern)
              .withDefaults(ImmutableList.of(IV_EMBED_DEFAULT_1, IV_EMBED_DEFAULT_2))
              .withHelpText(PolicyDescriptionMsgs.filePatternHelp())
              .build())
          .addInput(PolicyInput.BooleanInput.builder(FileOrgPolicy.CHANGE_FILE_PATHS_CONFIGURATION_KEY, PolicyDescriptionMsgs.filePatternAuto())
              .currentValueEmptyIfFalse(automatic)
              .withConfigUpdater(PolicyInput.ConfigUpdaters.updateSingleValue(FileOrgPolicy.CHANGE_FILE_PATHS_CONFIGURATION_KEY, v -> v ? FileOrgPolicy.CHANGE_FILE_PATHS_AUTOMATIC : FileOrgPolicy.CHANGE_FILE_PATHS_MANUAL))
              .withValueDescriber(v -> PolicyDescriptionMsgs.filePatternAutoDesc(v))
              .build())
          .addInput(PolicyInput.BooleanInput.builder(FileOrgPolicy.OVERRIDE_ENABLE_CONFIGURATION_KEY, "enabled")
              .currentValue(enabled)
              .withValueDescriber(Functions.constant(""))
              .isHidden(true)
              .build())
          .withValueDescriber((patternInput,changeFilePathsInput,enabledInput)-> PolicyDescriptionMsgs.filePattern((String)((PolicyInput.StringInput.Impl)patternInput).describeValue().get(), (String)((PolicyInput.BooleanInput.Impl)changeFilePathsInput).describeValue().orElse("")))
          .build();
    }

    public static PolicyDescription defaults()
    {
      // Uses the first preset pattern, with manual path changes and enabled.
      return build((String)IV_EMBED_DEFAULT_1.getValue(), false, true);
    }
  }
}
