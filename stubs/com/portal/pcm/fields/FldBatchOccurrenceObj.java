// Stand-in: a field of the object store's client library (see README).
package com.portal.pcm.fields;

import com.portal.pcm.Field;
import com.portal.pcm.Poid;

public class FldBatchOccurrenceObj extends Field<Poid>
{
	private static final FldBatchOccurrenceObj	inst = new FldBatchOccurrenceObj();

	public static FldBatchOccurrenceObj getInst()
	{
		return inst;
	}
}
