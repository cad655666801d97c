/*
 * Runs one-time migrations of stored settings at startup, in the fixed order given by onStartup.
 * Three steps rewrite one policy's configuration through the provider and store it back. They do
 * this even when nothing changed, and they log a failed store instead of throwing. The popup step
 * instead sets a platform property from the older UI config file, and it only does so when that
 * property is unset.
 */
package com.talvolor.bliss.main;

import com.talvolor.bliss.client.MusicPolicyConfiguration;
import com.talvolor.bliss.client.PlatformConfig;
import com.talvolor.bliss.music.policy.MusicPolicyConfigurationProvider;
import com.talvolor.bliss.music.policy.config.ConfigFileLocator;
import com.talvolor.bliss.music.policy.coverartpolicy.CoverArtPolicy;
import com.talvolor.bliss.music.policy.fileorg.FileOrgPolicy;
import com.talvolor.bliss.music.policy.tagsync.TagSyncPolicy;
import com.google.common.base.Optional;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ConfigurationUpdater {

  private static final Logger LOG = Logger.getLogger(ConfigurationUpdater.class);

  public static void onStartup(MusicPolicyConfigurationProvider musicPolicyConfigurationProvider) {
    convertOldDefaultPatternsToCustom(musicPolicyConfigurationProvider);
    convertWhitespaceTrimmingRuleOption(musicPolicyConfigurationProvider);
    ifExistingUserSetPopup();
    convertCoverArtFilenameToFilenames(musicPolicyConfigurationProvider);
  }

  /**
   * Moves a legacy single "filename" value to "filenames" and drops the old key. For example,
   * filename=cover.jpg becomes filenames=cover.jpg.
   */
  private static void convertCoverArtFilenameToFilenames(MusicPolicyConfigurationProvider musicPolicyConfigurationProvider) {
    MusicPolicyConfiguration coverArtConfig = musicPolicyConfigurationProvider.lookup(CoverArtPolicy.NAME);
    String legacyFilenameKey = "filename";
    String legacyFilenameProp = coverArtConfig.getProperty(legacyFilenameKey);
    if (null != legacyFilenameProp) {
      // Both changes are chained through the returned configuration, and that chained result is
      // what gets stored.
      coverArtConfig = coverArtConfig.updateProperty("filenames", legacyFilenameProp);
      coverArtConfig = coverArtConfig.removeProperty(legacyFilenameKey);
    }
    try {
      musicPolicyConfigurationProvider.store(CoverArtPolicy.NAME, coverArtConfig);
    } catch (IOException e) {
      LOG.error("Failed to update configuration. Behaviour may be unpredictable", e);
    }
  }

  /**
   * Runs only when user-session.popup-auto is unset. If the UI config has firstTime exactly
   * "false", the setting becomes false. If firstTime is missing or has any other value, it becomes
   * true. If the file cannot be read, nothing is set.
   */
  private static void ifExistingUserSetPopup() {
    Optional<String> currentAutoPopupSetting = PlatformConfig.getProperty("user-session.popup-auto");
    if (currentAutoPopupSetting.isPresent()) {
      return;
    }
    File uiConfigFile = new ConfigFileLocator().findConfigurationFile("ui");
    Properties uiProps = new Properties();
    // Try-with-resources closes the reader on both success and failure.
    try (FileReader uiConfigReader = new FileReader(uiConfigFile)) {
      uiProps.load(uiConfigReader);
      String firstTime = uiProps.getProperty("firstTime");
      if (firstTime != null && firstTime.equals("false")) {
        PlatformConfig.setProperty("user-session.popup-auto", "false");
      } else {
        PlatformConfig.setProperty("user-session.popup-auto", "true");
      }
    } catch (FileNotFoundException e) {
      LOG.warn("Couldn't load UI props, so won't set auto popup setting", e);
    } catch (IOException e) {
      LOG.warn("Couldn't load UI props, so won't set auto popup setting", e);
    }
  }

  /**
   * Renames the trim rule value WHITESPACE to TRIMMED_OF_WHITESPACE for every key ending in
   * ".trim". For example, artist.trim=WHITESPACE becomes artist.trim=TRIMMED_OF_WHITESPACE.
   */
  private static void convertWhitespaceTrimmingRuleOption(MusicPolicyConfigurationProvider musicPolicyConfigurationProvider) {
    MusicPolicyConfiguration config = musicPolicyConfigurationProvider.lookup(TagSyncPolicy.NAME);
    Properties properties = config.getProperties();

    for (Map.Entry<Object, Object> propertyEntry : properties.entrySet()) {
      // The comparison is an exact, case-sensitive match on the stored value, so a value such as
      // "whitespace" is left alone.
      if (propertyEntry.getKey().toString().endsWith(".trim") && propertyEntry.getValue().equals("WHITESPACE")) {
        // Each update is applied to the latest configuration, so several matching keys all carry
        // over into what gets stored.
        config = config.updateProperty(propertyEntry.getKey().toString(), "TRIMMED_OF_WHITESPACE");
      }
    }
    try {
      musicPolicyConfigurationProvider.store(TagSyncPolicy.NAME, config);
    } catch (IOException e) {
      LOG.error("Failed to update configuration. Behaviour may be unpredictable", e);
    }
  }

  /**
   * A missing isCustom counts as false, because Boolean.parseBoolean(null) is false. A non-custom
   * config is marked custom only when its pattern equals one of the two exact patterns checked
   * below. Any other pattern, or a missing one, is stored unchanged.
   */
  private static void convertOldDefaultPatternsToCustom(MusicPolicyConfigurationProvider musicPolicyConfigurationProvider) {
    MusicPolicyConfiguration fileOrgConfig = musicPolicyConfigurationProvider.lookup(FileOrgPolicy.NAME);
    if (!Boolean.parseBoolean(fileOrgConfig.getProperty("isCustom"))) {
      if (null != fileOrgConfig.getProperty("filenamePattern") &&
        (fileOrgConfig.getProperty("filenamePattern").equals("<album_artist>/<album_name>/<tracknumber>-<track_name>.<fileextension>")
          ||
          fileOrgConfig.getProperty("filenamePattern").equals("<album_artist>-<album_name>/<tracknumber>-<track_name>.<fileextension>"))
        ) {
        fileOrgConfig = fileOrgConfig.updateProperty("isCustom", Boolean.TRUE.toString());
      }
    }
    try {
      musicPolicyConfigurationProvider.store(FileOrgPolicy.NAME, fileOrgConfig);
    } catch (IOException e) {
      LOG.error("Failed to update configuration. Behaviour may be unpredictable", e);
    }
  }
}
