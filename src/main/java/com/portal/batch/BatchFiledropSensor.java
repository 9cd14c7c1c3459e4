/*
 * Watches one directory for dropped files that match a pattern and reports them as an external
 * event. Counting is handed to BatchUtils.extEventsOccurred, which receives the directory, a
 * filename filter built from the same pattern, the pattern itself and the rename extension. The
 * event name and optional file type are kept for callers.
 */
package com.portal.batch;

import java.util.Vector;

class BatchFiledropSensor implements BatchSensorInterface
{
	private static final String __file__ = "BatchFiledropSensor.java";

	private BatchFilenameFilter	filter;
	private String			rename_extension;
	private String			evtname;
	private String			dirname;
	private String			pattern;
	private Vector			lastSeenFiles;
	private String			evtFileType;

	/**
	 * Each string argument is copied with new String, so none may be null; the event file type
	 * stays null with this constructor.
	 */
	BatchFiledropSensor(String evtname, String dirname, String pattern, String rename_extn )
	{
		this.evtname	= new String(evtname);
		this.dirname	= new String(dirname);
		this.pattern	= new String(pattern);

		this.filter	= new BatchFilenameFilter(pattern);
		this.lastSeenFiles = new Vector();
		this.rename_extension	= new String(rename_extn);
		this.evtFileType = null;
	}

	BatchFiledropSensor(String evtname, 
				String dirname, 
				String pattern, 
				String rename_extn, 
				String evtFileType)
	{
		this.evtname	= new String(evtname);
		this.dirname	= new String(dirname);
		this.pattern	= new String(pattern);

		this.filter	= new BatchFilenameFilter(pattern);
		this.lastSeenFiles = new Vector();
		this.rename_extension	= new String(rename_extn);
		this.evtFileType = evtFileType;
	}

	public int eventsOccurred()
	{
		return BatchUtils.extEventsOccurred(dirname, filter, pattern, rename_extension);
	}

	String getEventName()
	{
		return this.evtname;
	}
	
	String getEventFileType()
	{
		return this.evtFileType;
	}
}
