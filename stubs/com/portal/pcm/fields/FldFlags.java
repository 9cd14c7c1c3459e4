// Stand-in: a field of the object store's client library (see README).
package com.portal.pcm.fields;

import com.portal.pcm.Field;

public class FldFlags extends Field<Integer>
{
	private static final FldFlags	inst = new FldFlags();

	public static FldFlags getInst()
	{
		return inst;
	}
}
