// Stand-in: part of a small working replacement of the object store's client library (see
// README). It writes every message with its level to standard error.
package com.portal.pcm;

public class DefaultLog
{
	public static void log(int level, String msg)
	{
		System.err.println("[" + level + "] " + msg);
	}

	public static void log(Object source, int level, String msg)
	{
		log(level, msg);
	}
}
