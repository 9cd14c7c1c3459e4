/*
 * Callback that BatchTimer invokes on the dispatch thread for each tick.
 */
package com.portal.batch;

import java.util.EventListener;

interface BatchTimerListenerInterface extends EventListener
{
	void timeElapsed(BatchTimerEvent evt);
}
