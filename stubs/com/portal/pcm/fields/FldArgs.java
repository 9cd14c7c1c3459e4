// Stand-in: a field of the object store's client library (see README).
package com.portal.pcm.fields;

import com.portal.pcm.Field;
import com.portal.pcm.SparseArray;

public class FldArgs extends Field<SparseArray>
{
	private static final FldArgs	inst = new FldArgs();

	public static FldArgs getInst()
	{
		return inst;
	}
}
