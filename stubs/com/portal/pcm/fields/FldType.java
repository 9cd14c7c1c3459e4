// Stand-in: a field of the object store's client library (see README).
package com.portal.pcm.fields;

import com.portal.pcm.Field;

public class FldType extends Field<Integer>
{
	private static final FldType	inst = new FldType();

	public static FldType getInst()
	{
		return inst;
	}
}
