package com.portal.batch;

/**
 * Common contract for sensors that are polled for a count of events.
 */
interface BatchSensorInterface
{
	/**
	 * @return The number of events that have occurred.
	 */
	int eventsOccurred();
}
