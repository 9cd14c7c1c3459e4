// Stand-in: part of a small working replacement of the object store's client library (see
// README). Only the error number and the file that raised it are kept.
package com.portal.pcm;

public class EBufException extends Exception
{
	private final int	errno;
	private final String	file;

	public EBufException(int origin, int errno, int arg3, int arg4, int arg5, int arg6, String file)
	{
		super("error " + errno + " in " + file);
		this.errno = errno;
		this.file = file;
	}

	public int getError()
	{
		return errno;
	}

	public String getErrorString()
	{
		return getMessage();
	}

	public String toString()
	{
		return "EBufException: " + getMessage();
	}
}
