// Stand-in: a field of the object store's client library (see README).
package com.portal.pcm.fields;

import com.portal.pcm.Field;
import com.portal.pcm.FList;

public class FldBatchOccurrenceInfo extends Field<FList>
{
	private static final FldBatchOccurrenceInfo	inst = new FldBatchOccurrenceInfo();

	public static FldBatchOccurrenceInfo getInst()
	{
		return inst;
	}
}
