/*
 * AWT event posted by BatchTimer on each tick, with the timer as source.
 */
package com.portal.batch;

import java.awt.AWTEvent;

class BatchTimerEvent extends AWTEvent
{
	private static final String __file__ = "BatchTimerEvent.java";

	public static final int TIMER_EVENT = 10420;

	public BatchTimerEvent(BatchTimer source)
	{
		super(source, TIMER_EVENT);
	}
}
