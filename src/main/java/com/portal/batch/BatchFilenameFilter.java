/*
 * Accepts only regular files whose names match the configured pattern, as decided by
 * BatchUtils.matchesPattern.
 */
package com.portal.batch;

import com.portal.pcm.DefaultLog;

import java.io.File;
import java.io.FilenameFilter;

class BatchFilenameFilter implements FilenameFilter
{
	private static final String __file__ = "BatchFilenameFilter.java";

	private String	pattern;

	BatchFilenameFilter(String pattern)
	{
		this.pattern = new String(pattern);
	}

	public boolean accept(File dir, String name)
	{
		if (dir == null)
		{
			DefaultLog.log(4, "Got a null dirname argument.");
			return false;
		}

		if (name == null)
		{
			DefaultLog.log(4, "Got a null filename argument.");
			return false;
		}

		File file=new File(dir, name);

		// A null directory or name, an entry that is not a file, or a SecurityException from the
		// file check all reject the entry and are logged rather than thrown.
		try
		{
			if(file.isFile() == false)
			{
				DefaultLog.log(8, name+" is not a file.");
				return false;
			}

			return BatchUtils.matchesPattern(name, pattern);
		}
		catch(SecurityException ex)
		{
			DefaultLog.log(8, ex.getMessage());
			return false;
		}
	}
}
