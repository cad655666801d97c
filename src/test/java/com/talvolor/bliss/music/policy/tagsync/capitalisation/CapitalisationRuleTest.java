/*
 * Runs each capitalisation rule's function on one string and compares the values it yields with
 * the expected text. The helper copies the function's result into an ImmutableList so that
 * assertEquals compares contents.
 */
package com.talvolor.bliss.music.policy.tagsync.capitalisation;

import static org.junit.Assert.assertEquals;

import com.talvolor.bliss.music.policy.TextualPolicyCommand.FunctionExecutionContext;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.google.common.collect.ImmutableList;

import org.junit.Test;

public class CapitalisationRuleTest {

	/**
	 * The context carries only the value; its second argument is null.
	 */
	private static Object apply(final CapitalisationRule rule, final String value) {
		return ImmutableList.copyOf(rule.asFunction().apply(new FunctionExecutionContext<String>(value, null)));
	}

	@Test
	public void titleCaseCapitalisesEachWordAndKeepsAcronyms() {
		// Each word gains a leading capital, BBC stays in capitals, and SESSIONS becomes Sessions.
		assertEquals(ImmutableList.of("The BBC Sessions (Live At Wembley)"),
				apply(new TitleCaseCapitalisationRule(CommonTags.ALBUM_NAME), "the BBC SESSIONS (live at wembley)"));
	}

	@Test
	public void titleCaseKeepsTheInnerCapitalAfterAFamilyNamePrefix() {
		assertEquals(ImmutableList.of("Paul McCartney"),
				apply(new TitleCaseCapitalisationRule(CommonTags.ARTIST), "Paul McCartney"));
	}

	@Test
	public void titleCaseLowersAWordThatOnlyEndsInANumeral() {
		// BOX, all in capitals, becomes Box, unlike BBC in the first test.
		assertEquals(ImmutableList.of("Jack In The Box"),
				apply(new TitleCaseCapitalisationRule(CommonTags.TRACK_NAME), "jack in the BOX"));
	}

	@Test
	public void titleCaseExceptClosedClassLowercasesLaInTheMiddle() {
		// Only La changes: it is lowered between Nuit and Belle.
		assertEquals(ImmutableList.of("Une Nuit la Belle"),
				apply(new TitleCaseExceptClosedClassCapitalisationRule(CommonTags.TRACK_NAME), "Une Nuit La Belle"));
	}

	@Test
	public void sentenceCaseCapitalisesOnlyTheFirstWord() {
		// Only the first word keeps its capital, and Brick, In, The and Wall are lowered.
		assertEquals(ImmutableList.of("Another brick in the wall"),
				apply(new SentenceCaseCapitalisationRule(CommonTags.TRACK_NAME), "another Brick In The Wall"));
	}

	@Test
	public void sentenceCaseLowersAWordThatOnlyEndsInAnAcronym() {
		// DEEP is lowered to deep under sentence case.
		assertEquals(ImmutableList.of("Into the deep"),
				apply(new SentenceCaseCapitalisationRule(CommonTags.TRACK_NAME), "Into the DEEP"));
	}
}
