/*
 * Runs the controller end to end as a separate JVM, in a temporary working directory that holds a
 * generated Infranet.properties. Each test writes its configuration, launches the controller, and
 * waits for the signs of the job in the log or in the file system. The child's output all goes to
 * one log file in the working directory. Tests poll that file until the expected text shows up or
 * about 30 seconds pass.
 */
package com.portal.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job as a user runs it: the controller in a child JVM, started in a working directory. */
class BatchJobTest
{
	/**
	 * A new directory for each test. It serves as both the child's working directory and the head
	 * of its class path.
	 */
	@TempDir
	Path dir;

	private Process controller;

	/**
	 * Kill the child after each test, so it cannot keep running and holding its lock port into the
	 * next test.
	 */
	@AfterEach
	void stop()
	{
		if (controller != null)
			controller.destroyForcibly();
	}

	/**
	 * Writes Infranet.properties with a free lock port, the common keys and the job's keys. The
	 * handler waits are left to their defaults.
	 */
	private void configure(String keys) throws Exception
	{
		int port;

		// Port 0 lets the system pick a free port. The socket is closed again so the child can
		// bind that port.
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		Files.writeString(dir.resolve("Infranet.properties"), "batch.lock.socket.addr=" + port
			+ "\ninfranet.log.level=1\nbatch.check.interval=1\nbatch.file.rename.extension=.done\n"
			+ "batch.start.highload.time=08\nbatch.end.highload.time=18\n" + keys);
	}

	/** Starts BatchControllerMain in dir, with dir before the built classes on the class path. */
	private Process launch(String log, String... args) throws Exception
	{
		// The directory or jar holding the built classes, so the child loads the same code as the
		// test.
		String classes = new File(BatchControllerMain.class.getProtectionDomain().getCodeSource()
			.getLocation().toURI()).getPath();
		// The child runs on the same Java installation as the test.
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
			dir + File.pathSeparator + classes, "com.portal.batch.BatchControllerMain"));

		cmd.addAll(List.of(args));
		// Standard error is merged into the log file, so messages written there land in the same
		// file as the handlers' echo output.
		return new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
			.redirectOutput(dir.resolve(log).toFile()).start();
	}

	private String log(String name)
	{
		try
		{
			return Files.readString(dir.resolve(name));
		}
		catch (Exception ex)
		{
			// A log not yet written reads as empty, so a poll just tries again.
			return "";
		}
	}

	private static void await(BooleanSupplier done) throws InterruptedException
	{
		// Up to 300 polls 100 ms apart, about 30 seconds. The final assertion fails the test if
		// the condition never held.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(done.getAsBoolean());
	}

	private void drop(String... files) throws Exception
	{
		// Each file's content is its own path.
		for (String file : files)
			Files.writeString(dir.resolve(file), file);
	}

	@Test
	void droppedFilesAreRenamedAndRunTheirHandlerWithAPoid() throws Exception
	{
		Files.createDirectory(dir.resolve("drop"));
		// Event evt watches drop for *.dat files and runs handler h, whose command echoes "ran".
		configure("batch.random.events=evt\nevt.file.location=drop\nevt.file.pattern=*.dat\n"
			+ "evt.handlers=h\nh.start.string=echo ran\n");
		controller = launch("log");
		// Wait until the controller logs its controller object, so the files are dropped while it
		// is watching.
		await(() -> log("log").contains("Controller object"));
		drop("drop/a.dat", "drop/b.dat");
		// Each handler run logs "ran -p " followed by its poid, so two runs split the log into 3
		// parts.
		await(() -> log("log").split("ran -p ").length == 3);
		assertTrue(Files.exists(dir.resolve("drop/a.dat.done")) && Files.exists(dir.resolve("drop/b.dat.done")));

		// A second controller in the same directory finds the lock port taken. It is expected to
		// log "Unable to bind" and exit with status 1.
		Process second = launch("log2");
		assertTrue(second.waitFor(30, TimeUnit.SECONDS));
		assertEquals(1, second.exitValue());
		assertTrue(log("log2").contains("Unable to bind"));
		// The pause allows further checks, at a check interval of 1, before the log is searched
		// for " -d ".
		Thread.sleep(3000);
		assertFalse(log("log").contains(" -d "), "a handler starting within the default wait is replaced");
	}

	@Test
	void relModeHandsDroppedFilesToTheLoader() throws Exception
	{
		for (String d : new String[] {"drop", "archive", "reject"})
			Files.createDirectory(dir.resolve(d));
		// A directory of the same name in the working directory stops c's move there, for now.
		Files.createDirectory(dir.resolve("c.cdr.done"));
		// Started with REL, the controller takes *.cdr files from drop, with archive and reject as
		// its directories.
		configure("batch.random.events=evt\nevt.file.location=drop\nevt.file.pattern=*.cdr\nevt.file.type=plain\n"
			+ "batch.rel.archiveDir=archive\nbatch.rel.rejectDir=reject\n");
		controller = launch("log", "REL");
		await(() -> log("log").contains("Controller object"));
		drop("drop/a.cdr", "drop/b.cdr", "drop/c.cdr");
		// a and b end up archived under their .done names, while c's move fails with
		// FileNotFoundException.
		await(() -> Files.exists(dir.resolve("archive/a.cdr.done")) && Files.exists(dir.resolve("archive/b.cdr.done"))
			&& log("log").contains("FileNotFoundException"));
		// Once the blocking directory is gone, c must still reach the archive, so a failed move is
		// tried again.
		Files.delete(dir.resolve("c.cdr.done"));
		await(() -> Files.exists(dir.resolve("archive/c.cdr.done")));
	}

	@Test
	void aTimedEventFiresThoughAnEventListedBeforeItIsLater() throws Exception
	{
		int now = BatchUtils.getSecsSinceMidnight();

		// Skip late in the day. At now below 85000, now + 600 is at most 85600, which stays inside
		// the day's 86400 seconds, so the HHMMSS built by timed is valid.
		assumeTrue(now < 85000);
		for (String d : new String[] {"late", "early"})
			Files.createDirectory(dir.resolve(d));
		// Both directories already hold a file to be found when their events fire.
		drop("late/t.dat", "early/t.dat");
		// late is listed first but set 600 s ahead, while early fires 4 s from now.
		configure("batch.timed.events=late early\n" + timed("late", now + 600) + timed("early", now + 4));
		controller = launch("log");
		// The early handler runs, its file is taken, and by then the late handler must not have
		// run.
		await(() -> log("log").contains("early -p "));
		assertTrue(Files.exists(dir.resolve("early/t.dat.done")));
		assertFalse(log("log").contains("late -p "));
	}

	/** The keys of a timed event at secs since midnight, with a handler that echoes its name. */
	private static String timed(String event, int secs)
	{
		// Seconds are split into HHMMSS, so 3661 gives "010101". The %1$s reuses the event name,
		// so event early gets handler earlyHandler, which runs "echo early".
		return String.format("%s.at=%02d%02d%02d\n%1$s.file.location=%1$s\n%1$s.file.pattern=*.dat\n"
			+ "%1$s.handlers=%1$sHandler\n%1$sHandler.start.string=echo %1$s\n", event, secs / 3600, secs / 60 % 60, secs % 60);
	}
}
