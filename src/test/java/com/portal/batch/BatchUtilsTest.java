/*
 * Checks the helpers of BatchUtils. It covers file-name wildcard matching, polling a directory for
 * new event files, reading clock times, and testing whether now falls in a high-load window. Times
 * are counted in seconds since midnight.
 */
package com.portal.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.portal.pcm.EBufException;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BatchUtilsTest
{
	@Test
	void wildcardPatternsMatchWholeNamesIgnoringCase()
	{
		// Matching ignores case, and the pattern must cover the whole name, so a trailing ".done"
		// defeats "*.dat".
		assertTrue(BatchUtils.matchesPattern("A.DAT", "*.dat"));
		assertFalse(BatchUtils.matchesPattern("a.dat.done", "*.dat"));
		assertTrue(BatchUtils.matchesPattern("abc", "a?c"));
		// '?' stands for exactly one character, so "abbc" with two b's fails.
		assertFalse(BatchUtils.matchesPattern("abbc", "a?c"));
		// '+' is an ordinary character here, not a repetition, so "aab.dat" does not match.
		assertTrue(BatchUtils.matchesPattern("a+b.dat", "a+b.dat"));
		assertFalse(BatchUtils.matchesPattern("aab.dat", "a+b.dat"));
		// The test expects a blank pattern to match "x", and "*" not to match a blank name.
		assertTrue(BatchUtils.matchesPattern("x", " "));
		assertFalse(BatchUtils.matchesPattern(" ", "*"));
	}

	@Test
	void firstPollCountsRenamedFilesTooLaterPollsOnlyNewOnes(@TempDir Path dir) throws Exception
	{
		String d = dir.toString();
		// One filter serves all three polls.
		BatchFilenameFilter filter = new BatchFilenameFilter("*.dat");

		Files.writeString(dir.resolve("x.dat"), "x");
		Files.writeString(dir.resolve("y.dat.done"), "y");
		// The first poll counts both the new x.dat and the already renamed y.dat.done, which makes
		// 2, and it renames x.dat with .done.
		assertEquals(2, BatchUtils.extEventsOccurred(d, filter, "*.dat", ".done"));
		assertTrue(Files.exists(dir.resolve("x.dat.done")));
		assertFalse(Files.exists(dir.resolve("x.dat")));

		Files.writeString(dir.resolve("z.dat"), "z");
		// The next poll counts only z.dat, which is new, and a third poll with nothing new counts
		// 0.
		assertEquals(1, BatchUtils.extEventsOccurred(d, filter, "*.dat", ".done"));
		assertTrue(Files.exists(dir.resolve("z.dat.done")));
		assertEquals(0, BatchUtils.extEventsOccurred(d, filter, "*.dat", ".done"));
	}

	@Test
	void timesAreReadAsHhmmssHhmmOrHh() throws Exception
	{
		// HHMMSS: 1 h + 1 min + 1 s is 3600 + 60 + 1 = 3661.
		assertEquals(3661, BatchUtils.extractTime("010101"));
		assertEquals(3660, BatchUtils.extractTime("0101"));
		// Surrounding blanks are trimmed, and two digits are read as hours only.
		assertEquals(3600, BatchUtils.extractTime(" 01 "));
		// An hour of 25 is out of range and gives error 4.
		assertEquals(4, assertThrows(EBufException.class, () -> BatchUtils.extractTime("250000")).getError());
	}

	@Test
	void highLoadTimeIsInsideTheWindowAndOffWhenBeginIsEnd()
	{
		int now = BatchUtils.getSecsSinceMidnight();

		// Skip when now ± 100 would cross midnight.
		assumeTrue(now > 100 && now < 86000);
		assertTrue(BatchUtils.inHighLoadTime(now - 100, now + 100));
		// A window that starts after now does not contain it.
		assertFalse(BatchUtils.inHighLoadTime(now + 50, now + 100));
		// A window whose begin equals its end is never high load.
		assertFalse(BatchUtils.inHighLoadTime(now - 100, now - 100));
	}
}
