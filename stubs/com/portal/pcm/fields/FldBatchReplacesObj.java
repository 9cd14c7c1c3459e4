// Stand-in: a field of the object store's client library (see README).
package com.portal.pcm.fields;

import com.portal.pcm.Field;
import com.portal.pcm.Poid;

public class FldBatchReplacesObj extends Field<Poid>
{
	private static final FldBatchReplacesObj	inst = new FldBatchReplacesObj();

	public static FldBatchReplacesObj getInst()
	{
		return inst;
	}
}
