// Stand-in: a field of the object store's client library (see README).
package com.portal.pcm.fields;

import com.portal.pcm.Field;

public class FldTemplate extends Field<String>
{
	private static final FldTemplate	inst = new FldTemplate();

	public static FldTemplate getInst()
	{
		return inst;
	}
}
