/*
 * Turns BatchTimer ticks into timed batch events. Each tick checks the "event|time" alarms, passes
 * events due within the last click interval to BatchController.timedEventOccurred, then calls
 * BatchController.timerClicked. The timer and alarm list are static, so a new clicker replaces
 * them for all instances.
 */
package com.portal.batch;

import java.util.StringTokenizer;
import java.util.Vector;

class BatchTimeClicker implements BatchTimerListenerInterface
{
	private static final String __file__ = "BatchTimeClicker.java";

	private int			clicks=0;
	private static BatchTimer	timer;
	private static Vector		alarms;

	public BatchTimeClicker(int timeout)
	{
		timer=new BatchTimer(timeout);
		alarms=new Vector();

		timer.addTimerListener(this);
	}

	// BatchTimerListenerInterface methods.
	// ======================================================
	public void timeElapsed(BatchTimerEvent event)
	{
		clicks++;

		if (alarms.size() > 0)
		{
			// curSecs is seconds since midnight times 1000, and alarm times and the click interval
			// use that same scale: at 3600 seconds with an interval of 60000, start is 3540000,
			// and an alarm at 3560000 fires.
			int curSecs = BatchUtils.getSecsSinceMidnight()*1000;
			int start=curSecs-BatchController.getTimeClickInterval();

			if (start < 0)
				start=0;

			Vector v=new Vector();

			// Each alarm is "event|time" and must hold both tokens. Alarms are kept in the order
			// they were added, so the loop passes over each one later than now.
			for (int x=0; x<alarms.size(); x++)
			{
				String s=(String)alarms.elementAt(x);
				StringTokenizer stk=new StringTokenizer(s, "|");

				String evt=null;
				String time=null;

				if (stk.hasMoreTokens())
				{
					evt=(String)stk.nextElement();
					time=(String)stk.nextElement();
				}
	
				int secs=Integer.parseInt(time);

				if (secs > curSecs)
					continue;

				if (secs >= start && secs <= curSecs)
					v.addElement(evt);
			}
			

			if (v.size() > 0)
				BatchController.timedEventOccurred(v);
		}

		BatchController.timerClicked();
	}

	void setTimeInterval(int interval)
	{
		timer.setTimeInterval(interval);
	}

	void addAlarm(String s)
	{
		alarms.addElement(s);
	}

	void startClicking()
	{
		timer.startClicking();
	}
}
