/*
 * Wakes every interval milliseconds on its own thread and posts a BatchTimerEvent to the AWT
 * system event queue. The event dispatch thread then delivers the event to processEvent, which
 * calls each registered listener in the order they were added. startClicking must run first, since
 * it fetches the queue the thread posts to.
 */
package com.portal.batch;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.util.Vector;

class BatchTimer extends Component implements Runnable
{
	private static final String __file__ = "BatchTimer.java";

	private int		interval;
	private Vector		listeners;
	private static EventQueue	evtq;
	private Thread		timerThread;

	BatchTimer(int interval)
	{
		this.interval=interval;
		listeners=new Vector();
		timerThread=new Thread(this);
	}

	void setPriority(int n)
	{
		timerThread.setPriority(n);
	}

	void startClicking()
	{
		Toolkit tk = Toolkit.getDefaultToolkit();
		evtq=tk.getSystemEventQueue();
		timerThread.start();

		enableEvents(0);
	}
	 
	void setTimeInterval(int interval)
	{
		this.interval = interval;
	}

	void addTimerListener(BatchTimerListenerInterface btli)
	{
		listeners.addElement(btli);
	}

	// Runnable methods.
	public void run()
	{
		boolean repeat=true;

		while (repeat)
		{
			try
			{
				// interval is reread on each pass, so setTimeInterval takes effect from the next
				// sleep; an interrupt only cuts the sleep short, and the loop never ends.
				Thread.sleep(interval);
			}
			catch (InterruptedException ex)
			{
				//ignore.
			}

			BatchTimerEvent evt=new BatchTimerEvent(this);
			evtq.postEvent(evt);
		}
	}

	//Overrides
	public void processEvent(AWTEvent evt)
	{
		if (evt instanceof BatchTimerEvent)
		{
			for(int x=0; x<listeners.size(); x++)
			{
				BatchTimerListenerInterface btli=(BatchTimerListenerInterface)listeners.elementAt(x);
				btli.timeElapsed((BatchTimerEvent)evt);
			}
		}
		else
         		super.processEvent(evt);
	}
}
