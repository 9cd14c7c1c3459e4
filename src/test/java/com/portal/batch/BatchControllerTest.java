/*
 * Exercises two static steps of BatchController on real files in a temporary directory.
 * loadFilesMap scans an event's file location for names that match its pattern and have already
 * been taken. It queues them under the event name in fileHandlerMap, oldest first.
 * moveFileToProcessing moves one named file between directories and reports whether it could.
 */
package com.portal.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BatchControllerTest
{
	@Test
	void loadFilesMapQueuesOnlyTakenFilesOfThePatternOldestFirst(@TempDir Path dir) throws Exception
	{
		// The test configuration lists no events, so the controller reads it and returns.
		new BatchController("BATCH");
		// getConfig is static, so the keys set here reach the loadFilesMap calls that follow.
		BatchController.getConfig().setKeyValue("rel.file.location", dir + "/missing");
		BatchController.getConfig().setKeyValue("rel.file.pattern", "*.cdr");
		// A location that does not exist yields false rather than an exception.
		assertFalse(BatchController.loadFilesMap("rel"));
		BatchController.getConfig().setKeyValue("rel.file.location", dir.toString());
		// An existing but empty directory also yields false.
		assertFalse(BatchController.loadFilesMap("rel"));

		// With the pattern *.cdr, only the two .cdr.done names are expected in the queue. raw.cdr
		// has not been taken yet, and other.txt.done does not match the pattern.
		for (String name : new String[] {"new.cdr.done", "old.cdr.done", "raw.cdr", "other.txt.done"})
			Files.writeString(dir.resolve(name), name);
		// Set last-modified times, 1000000 ms before 2000000 ms, so old.cdr.done must come first
		// whatever order the directory lists them in.
		dir.resolve("old.cdr.done").toFile().setLastModified(1000000L);
		dir.resolve("new.cdr.done").toFile().setLastModified(2000000L);
		assertTrue(BatchController.loadFilesMap("rel"));
		assertEquals(List.of("old.cdr.done", "new.cdr.done"), BatchController.fileHandlerMap.get("rel"));
	}

	@Test
	void moveFileToProcessingMovesTheFileAndFailsWithoutOne(@TempDir Path dir) throws Exception
	{
		Files.createDirectory(dir.resolve("drop"));
		Files.writeString(dir.resolve("drop/a.cdr.done"), "a");
		// The file leaves drop and arrives in dir with its content unchanged.
		assertTrue(BatchController.moveFileToProcessing("a.cdr.done", dir + "/drop", dir.toString()));
		assertFalse(Files.exists(dir.resolve("drop/a.cdr.done")));
		assertEquals("a", Files.readString(dir.resolve("a.cdr.done")));
		// Moving a file that is not in the source directory gives false.
		assertFalse(BatchController.moveFileToProcessing("b.cdr.done", dir + "/drop", dir.toString()));
	}
}
