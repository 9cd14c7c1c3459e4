/*
 * Checks BatchConfig as it reads the Infranet.properties it finds by that name. Lookups are
 * expected to trim names, and absent or unparsable values read as null or UNDEFINED. The getters'
 * throwing forms are expected to report distinct error numbers for a missing key, a bad number and
 * a missing file.
 */
package com.portal.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.portal.pcm.EBufException;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BatchConfigTest
{
	private BatchConfig config;

	/**
	 * A fresh BatchConfig before every test, so a test cannot see another test's changes.
	 */
	@BeforeEach
	void read() throws Exception
	{
		config = new BatchConfig("Infranet.properties");
	}

	@Test
	void namesAndValuesAreTrimmed()
	{
		// The padded event name " evt " must find the same handler list as "evt".
		assertEquals(List.of("h1", "h2"), config.getHandlersForEvent(" evt "));
		assertEquals("echo h1", config.getCmdLine(" h1 "));
		// A blank name is expected to give an empty command line, not null.
		assertEquals("", config.getCmdLine(" "));
		// h2 is a listed handler with no command line of its own, so the lookup yields null.
		assertNull(config.getCmdLine("h2"));
		// An unparsable number and an absent key both read as UNDEFINED when the getter is not
		// asked to throw.
		assertEquals(BatchConfig.UNDEFINED, config.getIntValue("bad.number"));
		assertEquals(BatchConfig.UNDEFINED, config.getIntValue("missing"));
	}

	@Test
	void missingKeysBadNumbersAndAMissingFileGiveTheirErrorNumbers()
	{
		// With the flag true the getters throw instead of returning a default: error 3 for an
		// absent key, 4 for a value that is not a number, 41 when the properties file is not
		// there.
		assertEquals(3, assertThrows(EBufException.class, () -> config.getValue("missing", true)).getError());
		assertEquals(3, assertThrows(EBufException.class, () -> config.getIntValue("missing", true)).getError());
		assertEquals(4, assertThrows(EBufException.class, () -> config.getIntValue("bad.number", true)).getError());
		assertEquals(4, assertThrows(EBufException.class, () -> config.getLongValue("bad.number", true)).getError());
		assertEquals(41, assertThrows(EBufException.class, () -> new BatchConfig("Missing.properties")).getError());
	}
}
