// Stand-in: a field of the object store's client library (see README).
package com.portal.pcm.fields;

import com.portal.pcm.Field;

public class FldBatchHandlerCmdline extends Field<String>
{
	private static final FldBatchHandlerCmdline	inst = new FldBatchHandlerCmdline();

	public static FldBatchHandlerCmdline getInst()
	{
		return inst;
	}
}
