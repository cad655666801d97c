/*
 * Checks that a failure made from a message alone carries an empty exception option.
 */
package com.talvolor.bliss.music.policy;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class FailedResponseExecutionTest {

	@Test
	public void aFailureFromAMessageAloneHasNoException() {
		assertFalse(FailedResponseExecution.message("Couldn't write the tag").getException().populated());
	}
}
