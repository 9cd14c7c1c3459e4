/*
 * Starts a BatchController in the mode named by the first argument, defaulting to BATCH when none
 * is given.
 */
package com.portal.batch;

public class BatchControllerMain
{
	private static final String	__file__	= "BatchControllerMain.java";
	private static final String	default_mode	= "BATCH";

	public static void main(String args[])
	{
		if (args.length < 1)
			new BatchController(default_mode);
		else
			new BatchController(args[0]);
	}
}
