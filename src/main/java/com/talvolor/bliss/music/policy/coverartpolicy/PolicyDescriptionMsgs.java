/*
 * Produces the localised text for the cover-art policy settings: titles, summaries, descriptions,
 * labels and help for size limits, data size, image format, embedding, art count, file saving,
 * missing art and backups. Each method reads its text from the one MessagesBundle loaded at class
 * initialisation. Most return the stored string as is, while the description methods fill
 * placeholders through Internationalisation.parameterised. Three description methods share a
 * helper that pads their arguments to exactly two, and the missing-art methods build their
 * argument text before formatting.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.util.Internationalisation;
import com.talvolor.util.Optionals;
import com.talvolor.util.StringUtils;
import com.talvolor.util.Tuple;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

import java.awt.geom.Dimension2D;
import java.util.Arrays;
import java.util.Optional;
import java.util.ResourceBundle;

import org.apache.commons.io.FileUtils;

class PolicyDescriptionMsgs {

    /**
     * Loaded once when the class initialises and shared by every method; a key absent from the
     * bundle makes the direct getString calls throw MissingResourceException.
     */
    private static final ResourceBundle MSGS = Internationalisation.getBundle("MessagesBundle");

    /**
     * Width and height go in as doubles from Dimension2D, so the bundle's pattern decides how they
     * are printed.
     */
    public static String dimensions(Dimension2D dim) {
        return Internationalisation.parameterised(MSGS, "dimensions", dim.getWidth(), dim.getHeight());
    }

    public static String minSizeTitle() {
        return MSGS.getString("minSizeTitle");
    }

    public static String minSizeSummary() {
        return MSGS.getString("minSizeSummary");
    }

    /**
     * Takes zero to two values; any not given become empty strings through the shared padding
     * helper.
     */
    public static String minSizeDesc(String... params) {
        return parameterisedResolutionDescription("minSizeDesc", params);
    }

    public static String minSizeAuto() {
        return MSGS.getString("minSizeAuto");
    }

    public static String minSizeAutoDesc() {
        return MSGS.getString("minSizeAutoDesc");
    }

    public static String minSizeHelp() {
        return MSGS.getString("minSizeHelp");
    }

    public static String minSizeAutoHelp() {
        return MSGS.getString("minSizeAutoHelp");
    }

    public static String maxSizeTitle() {
        return MSGS.getString("maxSizeTitle");
    }

    public static String maxSizeSummary() {
        return MSGS.getString("maxSizeSummary");
    }

    public static String maxSizeDesc(String... params) {
        return parameterisedResolutionDescription("maxSizeDesc", params);
    }

    public static String maxSizeAutoDesc() {
        return MSGS.getString("maxSizeAutoDesc");
    }

    public static String maxSizeHelp() {
        return MSGS.getString("maxSizeHelp");
    }

    public static String maxSizeAuto() {
        return MSGS.getString("maxSizeAuto");
    }

    public static String maxSizeAutoHelp() {
        return MSGS.getString("maxSizeAutoHelp");
    }

    /**
     * Makes sure the pattern always gets exactly two arguments, whatever the caller passed. For
     * example, params ["640x640"] becomes ["640x640", ""].
     */
    private static String parameterisedResolutionDescription(String key, String... params) {
        String[] fullParams = new String[2];
        Arrays.fill(fullParams, "");
        // Copies the caller's values over the empty defaults; with more than two params the copy
        // overruns the array and System.arraycopy throws IndexOutOfBoundsException.
        System.arraycopy(params, 0, fullParams, 0, params.length);

        // The cast passes the array as the varargs array itself rather than as a single element.
        return Internationalisation.parameterised(MSGS, key, (Object[]) fullParams);
    }

    /**
     * byteCountToDisplaySize rounds down to whole units, so 1572864 bytes shows as "1 MB" rather
     * than "1.5 MB".
     */
    public static String maxDataSizeDesc(long maxBytes) {
        return Internationalisation.parameterised(MSGS, "maxDataSizeDesc",
        		FileUtils.byteCountToDisplaySize(maxBytes));
    }

    public static String maxDataSizeTitle() {
        return MSGS.getString("maxDataSizeTitle");
    }

    public static String maxDataSizeSummary() {
        return MSGS.getString("maxDataSizeSummary");
    }

    public static String maxDataSizeHelp() {
        return MSGS.getString("maxDataSizeHelp");
    }

    public static String imgFormatDesc(String allowableFormats, String targetFormat) {
        return Internationalisation.parameterised(MSGS, "imgFormatDesc",
                allowableFormats,
                targetFormat);
    }

    public static String imgFormatPermittedHelp() {
        return MSGS.getString("imgFormatPermittedHelp");
    }

    public static String imgFormatTitle() {
        return MSGS.getString("imgFormatTitle");
    }

    public static String imgFormatSummary() {
        return MSGS.getString("imgFormatSummary");
    }

    public static String imgFormatPermittedLabel() {
        return MSGS.getString("imgFormatPermittedLabel");
    }

    public static String imgFormatConvertToLabel() {
        return MSGS.getString("imgFormatConvertToLabel");
    }

    public static String embedTitle() {
        return MSGS.getString("embedTitle");
    }

    public static String embedSummary() {
        return MSGS.getString("embedSummary");
    }

    /**
     * Uses the same two-slot padding as the size descriptions, so it also accepts at most two
     * values.
     */
    public static String embedDesc(String... params) {
        return parameterisedResolutionDescription("embedDesc", params);
    }

    public static String artCountDesc() {
        return MSGS.getString("artCountDesc");
    }

    public static String artCount() {
        return MSGS.getString("artCount");
    }

    public static String artCountHelp() {
        return MSGS.getString("artCountHelp");
    }

    public static String fileSaveTitle() {
        return MSGS.getString("fileSaveTitle");
    }

    public static String fileSaveSummary() {
        return MSGS.getString("fileSaveSummary");
    }

    public static String missingArtTitle() {
        return MSGS.getString("missingArtTitle");
    }

    public static String missingArtSummary() {
        return MSGS.getString("missingArtSummary");
    }

    /**
     * The three optional parts go into one argument: the list Optionals.flattenedList builds from
     * them is joined with ". ". If that list holds "A" and "B", the argument is "A. B".
     */
    public static String missingArtDesc(Optional<String> file, Optional<String> embed, Optional<String> artCount) {
        return Internationalisation.parameterised(MSGS, "missingArtDesc", Joiner.on(". ").join(
                Optionals.flattenedList(file, embed, artCount)));
    }

    public static String missingArtFileDesc(String... filenamePrefixes) {
        // With no prefixes, a separate message key is used instead of formatting a description
        // around an empty list.
        if (filenamePrefixes.length == 0) {
            return MSGS.getString("missingArtFileDontDesc");
        }
        // Each prefix is wrapped in code tags before StringUtils.joinTransformed combines them
        // into a two-part tuple.
        Tuple<String, com.google.common.base.Optional<String>> joinTransformed =
                StringUtils.joinTransformed(ImmutableList.copyOf(filenamePrefixes), s -> "<code>" + s + "</code>");
        // The count is passed first, then the tuple's first part, then its second part, or an
        // empty string when that Guava Optional is absent.
        return Internationalisation.parameterised(MSGS, "missingArtFileDesc",
                filenamePrefixes.length,
                joinTransformed.a,
                joinTransformed.b.or(""));
    }
    public static String missingArtFilePlaceholder() {
        return MSGS.getString("missingArtFilePlaceholder");
    }

    public static String missingArtFileLabel() {
        return MSGS.getString("missingArtFileLabel");
    }

    public static String missingArtFileHelp() {
        return MSGS.getString("missingArtFileHelp");
    }

    public static String missingArtEmbedLabel() {
        return MSGS.getString("missingArtEmbedLabel");
    }

    public static String missingArtEmbedAdd() {
        return MSGS.getString("missingArtEmbedAdd");
    }

    public static String missingArtEmbedHelp() {
        return MSGS.getString("missingArtEmbedHelp");
    }

    public static String missingArtEmbedRemove() {
        return MSGS.getString("missingArtEmbedRemove");
    }

    public static String missingArtEmbedIgnore() {
        return MSGS.getString("missingArtEmbedIgnore");
    }

    public static String takeBackupsDesc() {
        return MSGS.getString("takeBackupsDesc");
    }

    public static String takeBackupsSummary() {
        return MSGS.getString("takeBackupsSummary");
    }

    public static String takeBackupsTitle() {
        return MSGS.getString("takeBackupsTitle");
    }

    public static String takeBackupsHelp() {
        return MSGS.getString("takeBackupsHelp");
    }

    public static String ruleTitle() {
        return MSGS.getString("ruleTitle");
    }

}
