// Stand-in: a field of the object store's client library (see README).
package com.portal.pcm.fields;

import com.portal.pcm.Field;

public class FldHostname extends Field<String>
{
	private static final FldHostname	inst = new FldHostname();

	public static FldHostname getInst()
	{
		return inst;
	}
}
