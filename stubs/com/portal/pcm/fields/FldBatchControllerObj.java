// Stand-in: a field of the object store's client library (see README).
package com.portal.pcm.fields;

import com.portal.pcm.Field;
import com.portal.pcm.Poid;

public class FldBatchControllerObj extends Field<Poid>
{
	private static final FldBatchControllerObj	inst = new FldBatchControllerObj();

	public static FldBatchControllerObj getInst()
	{
		return inst;
	}
}
