// Stand-in: a field of the object store's client library (see README).
package com.portal.pcm.fields;

import com.portal.pcm.Field;

public class FldStatus extends Field<Integer>
{
	private static final FldStatus	inst = new FldStatus();

	public static FldStatus getInst()
	{
		return inst;
	}
}
