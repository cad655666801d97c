/*
 * Supplies the localised text for tag-sync policies: titles, summaries, help, placeholders and
 * descriptions, each looked up by key in one shared resource bundle. Most methods return a bundle
 * string unchanged. The rest fill the string's placeholders through parameterised, sometimes after
 * building a list of genres or tags. Some summaries reuse help text. The case-rule description is
 * the only place that builds one sentence per group and joins the results.
 */
package com.talvolor.bliss.music.policy.tagsync;

import com.talvolor.bliss.music.policy.tagsync.TagPolicyConfiguration.CapitalisationRule;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.util.Internationalisation;
import com.talvolor.util.Tuple;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.LinkedListMultimap;

import java.util.Collection;
import java.util.List;
import java.util.Map.Entry;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import static com.talvolor.util.Internationalisation.parameterised;
import static com.talvolor.util.StringUtils.joinTransformed;
import static com.talvolor.util.StringUtils.joinWithLast;
import static com.google.common.collect.ImmutableList.copyOf;

public class PolicyDescriptionMsgs {

    /**
     * Loaded once when the class initialises and read by every method. A key absent from the
     * bundle makes ResourceBundle.getString throw MissingResourceException rather than return
     * null.
     */
    private static final ResourceBundle MSGS = Internationalisation.getBundle("MessagesBundle");

    public static String trackNumberPaddingTitle() {
        return MSGS.getString("trackNumberPaddingTitle");
    }

    /**
     * Returns the help text, so editing the help key also changes this summary.
     */
    public static String trackNumberPaddingSummary() {
        return trackNumberPaddingHelp();
    }

    /**
     * The arguments fill the message's placeholders in the order given: format description first,
     * then the auto text.
     */
    public static String trackNumberPaddingDesc(String paddingFormatDesc, String auto) {
        return parameterised(MSGS, "trackNumberPaddingDesc", paddingFormatDesc, auto);
    }

    public static String trackNumberPaddingAlbumSizeDependentDesc() {
        return MSGS.getString("trackNumberPaddingAlbumSizeDependentDesc");
    }

    public static String trackNumberPaddingExpectedSizeDesc(int expectedSize) {
        return parameterised(MSGS, "trackNumberPaddingExpectedSizeDesc", expectedSize);
    }

    public static String trackNumberPaddingAuto() {
        return MSGS.getString("trackNumberPaddingAuto");
    }

    public static String trackNumberPaddingAutoDesc() {
        return MSGS.getString("trackNumberPaddingAutoDesc");
    }

    public static String trackNumberPaddingHelp() {
        return MSGS.getString("trackNumberPaddingHelp");
    }

    public static String allowGenresTitle() {
        return MSGS.getString("allowGenresTitle");
    }

    public static String allowGenresSummary() {
        return allowGenresHelp();
    }

    /**
     * The genres are joined with "," and with "or" before the last one, as joinWithLast forms
     * them. ImmutableList.copyOf throws on a null array or a null element, so every genre must be
     * non-null.
     */
    public static String allowGenresDesc(String[] allowableGenres) {
        return parameterised(MSGS, "allowGenresDesc", joinWithLast(copyOf(allowableGenres).stream(), ",", "or"));
    }

    public static String allowGenresHelp() {
        return MSGS.getString("allowGenresHelp");
    }

    public static String allowGenresPlaceholder() {
        return MSGS.getString("allowGenresPlaceholder");
    }

    public static String caseRuleTitle() {
        return MSGS.getString("caseRuleTitle");
    }

    public static String caseRuleSummary() {
        return MSGS.getString("caseRuleSummary");
    }

    /**
     * LinkedListMultimap.asMap groups the tags under each rule, and the rules keep the order in
     * which they were first inserted. Each rule gives one sentence. An empty multimap still yields
     * ".", because joining always adds the suffix.
     */
    public static String caseRuleDesc(LinkedListMultimap<CapitalisationRule, Tag> m) {
        Set<Entry<CapitalisationRule, Collection<Tag>>> entries = m.asMap().entrySet();
        return entries.stream()
                .map(e -> {
                    // Tag names are collected once, so the same list gives both the tag count and
                    // the joined text.
                    List<String> tagStrings = e.getValue().stream()
                            .map(Tag::name)
                            .collect(Collectors.toList());
                    // Each name is wrapped in code tags before joining. For example, tags named
                    // artist and album become <code>artist</code> and <code>album</code> within
                    // the returned pair.
                    Tuple<String, Optional<String>> joinTransformed = joinTransformed(ImmutableList.copyOf(tagStrings), s -> "<code>" + s + "</code>");
                    // Arguments in order: the rule's friendly name, the tag count, the pair's
                    // first part, and its optional second part. An absent second part becomes an
                    // empty string.
                    return parameterised(MSGS, "caseRuleDesc", e.getKey().friendlyName(), tagStrings.size(), joinTransformed.a, joinTransformed.b.or(""));
                })
                .collect(Collectors.joining(". ", "", "."));
    }

    public static String caseRuleHelp() {
        return MSGS.getString("caseRuleHelp");
    }

    public static String requiredTitle() {
        // Goes through parameterised with no arguments instead of getString, so the text passes
        // through that formatting path like the other two required-tag strings.
        return parameterised(MSGS, "requiredTitle");
    }

    public static String requiredSummary() {
        return parameterised(MSGS, "requiredSummary");
    }

    public static String requiredHelp() {
        return parameterised(MSGS, "requiredHelp");
    }

    /**
     * Takes a java.util.Optional, unlike the Guava Optional used for case rules. An empty value
     * fills the second placeholder with "".
     */
    public static String requiredDesc(String tags, java.util.Optional<String> auto) {
        return parameterised(MSGS, "requiredDesc", tags, auto.orElse(""));
    }

    public static String requiredAutoDesc() {
        return MSGS.getString("requiredAutoDesc");
    }

    public static String requiredAuto() {
        return MSGS.getString("requiredAuto");
    }

    public static String canonicalTitle() {
        return MSGS.getString("canonicalTitle");
    }

    public static String canonicalSummary() {
        return MSGS.getString("canonicalSummary");
    }

    /**
     * The tags and the sync-options text fill the first and second placeholders.
     */
    public static String canonicalDesc(String tags, String syncOptions) {
        return parameterised(MSGS, "canonicalDesc", tags, syncOptions);
    }

    public static String canonicalHelp() {
        return MSGS.getString("canonicalHelp");
    }

    public static String canonicalStrictCaps() {
        return MSGS.getString("canonicalStrictCaps");
    }

    public static String canonicalStrictCapsDesc() {
        return MSGS.getString("canonicalStrictCapsDesc");
    }

    public static String canonicalStrictPunc() {
        return MSGS.getString("canonicalStrictPunc");
    }

    public static String canonicalStrictPuncDesc() {
        return MSGS.getString("canonicalStrictPuncDesc");
    }

    public static String canonicalSyncOptions() {
        return MSGS.getString("canonicalSyncOptions");
    }

    public static String ruleTitle() {
        return MSGS.getString("ruleTitle");
    }

    public static String canonicalArtistTitle() {
        return MSGS.getString("canonicalArtistTitle");
    }

    public static String canonicalArtistSummary() {
        return MSGS.getString("canonicalArtistSummary");
    }

    public static String canonicalArtistDesc() {
        return MSGS.getString("canonicalArtistDesc");
    }

    public static String canonicalArtistHelp() {
        return MSGS.getString("canonicalArtistHelp");
    }

    public static String trackArtistConsolidationTitle() {
        return MSGS.getString("trackArtistConsolidationTitle");
    }

    public static String trackArtistConsolidationSummary() {
        return MSGS.getString("trackArtistConsolidationSummary");
    }

    public static String trackArtistConsolidationMoveFeaturing() {
        return MSGS.getString("trackArtistConsolidationMoveFeaturing");
    }

    public static String trackArtistConsolidationMoveFeaturingHelp() {
        return MSGS.getString("trackArtistConsolidationMoveFeaturingHelp");
    }

    public static String trackArtistConsolidationMoveFeaturingDesc() {
        return MSGS.getString("trackArtistConsolidationMoveFeaturingDesc");
    }

    /**
     * The featuring description is put into the consolidation message as its only argument.
     */
    public static String trackArtistConsolidationDesc(String moveFeaturingDesc) {
        return parameterised(MSGS, "trackArtistConsolidationDesc", moveFeaturingDesc);
    }

    public static String trackArtistConsolidationHelp() {
        return MSGS.getString("trackArtistConsolidationHelp");
    }

    public static String regexRuleTitle(String friendlyName) {
        return parameterised(MSGS, "regexRuleTitle", friendlyName);
    }

    public static String regexRuleSummary(String ruleComment) {
        return parameterised(MSGS, "regexRuleSummary", ruleComment);
    }

    /**
     * Tags are joined with a bare "," and no space, so ["ARTIST","TITLE"] becomes "ARTIST,TITLE".
     * The friendly name is lower-cased with the default locale's rules.
     */
    public static String regexRuleDesc(List<String> tag, String friendlyName) {
        return parameterised(MSGS, "regexRuleDesc", Joiner.on(",").join(tag), friendlyName.toLowerCase());
    }

}
