// Stand-in: a field of the object store's client library (see README).
package com.portal.pcm.fields;

import com.portal.pcm.Field;

public class FldDescr extends Field<String>
{
	private static final FldDescr	inst = new FldDescr();

	public static FldDescr getInst()
	{
		return inst;
	}
}
