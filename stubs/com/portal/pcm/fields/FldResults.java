// Stand-in: a field of the object store's client library (see README).
package com.portal.pcm.fields;

import com.portal.pcm.Field;
import com.portal.pcm.SparseArray;

public class FldResults extends Field<SparseArray>
{
	private static final FldResults	inst = new FldResults();

	public static FldResults getInst()
	{
		return inst;
	}
}
