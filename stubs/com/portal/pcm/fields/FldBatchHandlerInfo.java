// Stand-in: a field of the object store's client library (see README).
package com.portal.pcm.fields;

import com.portal.pcm.Field;
import com.portal.pcm.FList;

public class FldBatchHandlerInfo extends Field<FList>
{
	private static final FldBatchHandlerInfo	inst = new FldBatchHandlerInfo();

	public static FldBatchHandlerInfo getInst()
	{
		return inst;
	}
}
