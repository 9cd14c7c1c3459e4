/*
 * Checks how BatchDBOperator records batch events in the object store, then reads the results back
 * with read opcodes of its own. PortalContext keeps its store in a static map that every context
 * shares. So the test's own context sees each object that BatchDBOperator creates. Handler poids
 * are compared through toString, because Poid does not override equals.
 */
package com.portal.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.portal.pcm.FList;
import com.portal.pcm.Poid;
import com.portal.pcm.PortalContext;
import com.portal.pcm.fields.FldBatchHandlerInfo;
import com.portal.pcm.fields.FldBatchOccurrenceObj;
import com.portal.pcm.fields.FldBatchReplacesObj;
import com.portal.pcm.fields.FldDescr;
import com.portal.pcm.fields.FldEndT;
import com.portal.pcm.fields.FldParent;
import com.portal.pcm.fields.FldPoid;
import com.portal.pcm.fields.FldStatus;

import java.util.Date;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class BatchDBOperatorTest
{
	private final PortalContext store = new PortalContext();
	/**
	 * JUnit builds a new instance for each test, so each test gets its own controller object.
	 */
	private final Poid controller = BatchDBOperator.createControllerObject();

	/** The handler's DESCR, STATUS and occurrence and replaces links, as stored. */
	private FList readHandler(Poid handler) throws Exception
	{
		FList in = new FList();
		FList info = new FList();

		// A field set to null names a field to read. Inside the substruct, only these two links
		// are asked for.
		info.setField(FldBatchOccurrenceObj.getInst(), null);
		info.setField(FldBatchReplacesObj.getInst(), null);
		in.set(FldPoid.getInst(), handler);
		in.setField(FldDescr.getInst(), null);
		in.setField(FldStatus.getInst(), null);
		in.set(FldBatchHandlerInfo.getInst(), info);
		// Opcode 4 returns only the named fields the object has, so a get on one it lacks throws
		// error 3.
		return store.opcode(4, 0, in);
	}

	@Test
	void anOccurrenceIsRecordedWithAHandlerObjectPerConfiguredHandler() throws Exception
	{
		// One handler poid is expected for each handler configured for "evt", in configured order:
		// h1, then h2.
		Poid[] handlers = BatchDBOperator.createOccurrenceObject(controller, "evt");

		assertEquals(2, handlers.length);
		FList h2 = readHandler(handlers[1]);
		assertEquals("h2", h2.get(FldDescr.getInst()));
		// A newly created handler starts with status -1.
		assertEquals(-1, h2.get(FldStatus.getInst()));
		assertEquals("echo h1", BatchDBOperator.getHandlerCmdline(handlers[0]));

		FList occurrence = new FList();
		// Follow h2's occurrence link to the occurrence object and read its DESCR, which holds the
		// event name.
		occurrence.set(FldPoid.getInst(), h2.get(FldBatchHandlerInfo.getInst()).get(FldBatchOccurrenceObj.getInst()));
		occurrence.setField(FldDescr.getInst(), null);
		assertEquals("evt", store.opcode(4, 0, occurrence).get(FldDescr.getInst()));
		// HandlerHash maps a handler name to a Vector of handler FLists, and the one created last
		// must be h2's new handler.
		assertEquals(handlers[1].toString(),
			((FList) ((Vector) BatchDBOperator.HandlerHash.get("h2")).lastElement()).get(FldPoid.getInst()).toString());
	}

	@Test
	void runnableHandlersAreTheUnstartedAndTheFailedToStartOldestFirst() throws Exception
	{
		// Each call makes a new occurrence; [0] is the first configured handler of "runnable", so
		// the three are created in this order.
		Poid started = BatchDBOperator.createOccurrenceObject(controller, "runnable")[0];
		Poid unstarted = BatchDBOperator.createOccurrenceObject(controller, "runnable")[0];
		Poid failed = BatchDBOperator.createOccurrenceObject(controller, "runnable")[0];

		BatchDBOperator.setHandlerStatus(started, BatchController.STARTED);
		BatchDBOperator.setHandlerStatus(failed, BatchController.FAILED_TO_START);
		FList[] runnable = BatchDBOperator.getRunnableHandlerObjects("runnable");

		// The STARTED handler is left out. The unstarted and the failed-to-start ones come back in
		// creation order.
		assertEquals(2, runnable.length);
		assertEquals(unstarted.toString(), runnable[0].get(FldPoid.getInst()).toString());
		assertEquals(failed.toString(), runnable[1].get(FldPoid.getInst()).toString());
		// An event with no occurrences yields an empty array, not null.
		assertEquals(0, BatchDBOperator.getRunnableHandlerObjects("empty").length);
	}

	@Test
	void runningHandlersAreTheStartingAndTheStartedOnes() throws Exception
	{
		Poid starting = BatchDBOperator.createOccurrenceObject(controller, "count")[0];
		Poid started = BatchDBOperator.createOccurrenceObject(controller, "count")[0];

		// The third occurrence's handler is left unstarted, so it is not counted.
		BatchDBOperator.createOccurrenceObject(controller, "count");
		BatchDBOperator.setHandlerStatus(starting, BatchController.STARTING);
		BatchDBOperator.setHandlerStatus(started, BatchController.STARTED);
		// The count is taken by handler name, here c1, and only STARTING and STARTED handlers
		// count: 2 of the 3.
		assertEquals(2, BatchDBOperator.countRunningHandlers("c1"));
	}

	@Test
	void aHandlerStillStartingAfterTheWaitIsReplaced() throws Exception
	{
		Poid dead = BatchDBOperator.createOccurrenceObject(controller, "failed")[0];

		BatchDBOperator.setHandlerStatus(dead, BatchController.STARTING);
		// Gives the handler left in STARTING time to outlast the start wait before the check.
		Thread.sleep(100);
		FList[] replacements = BatchDBOperator.updateFailedToStartHandlers("failed");

		assertEquals(1, replacements.length);
		// The replacement's PARENT points back to the handler it replaces.
		assertEquals(dead.toString(), replacements[0].get(FldParent.getInst()).toString());
		// The old handler is marked FAILED_TO_START, so it is only replaced once.
		assertEquals(BatchController.FAILED_TO_START, readHandler(dead).get(FldStatus.getInst()));
		FList replacement = readHandler(replacements[0].get(FldPoid.getInst()));
		// The replacement takes the same handler name, starts at status -1 and links to the dead
		// handler through its replaces field.
		assertEquals("f1", replacement.get(FldDescr.getInst()));
		assertEquals(-1, replacement.get(FldStatus.getInst()));
		assertEquals(dead.toString(),
			replacement.get(FldBatchHandlerInfo.getInst()).get(FldBatchReplacesObj.getInst()).toString());
	}

	@Test
	void startingEndsTheControllersOfEarlierSessions() throws Exception
	{
		FList in = new FList();

		in.set(FldPoid.getInst(), controller);
		// Reads back only END_T of this test's controller. That controller was created before
		// endEarlierSessions ran, so it counts as an earlier session.
		in.setField(FldEndT.getInst(), null);
		assertTrue(BatchDBOperator.endEarlierSessions());
		assertNotEquals(new Date(0), store.opcode(4, 0, in).getField(FldEndT.getInst()));
	}
}
