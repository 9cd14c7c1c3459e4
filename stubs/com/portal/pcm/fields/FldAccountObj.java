// Stand-in: a field of the object store's client library (see README).
package com.portal.pcm.fields;

import com.portal.pcm.Field;
import com.portal.pcm.Poid;

public class FldAccountObj extends Field<Poid>
{
	private static final FldAccountObj	inst = new FldAccountObj();

	public static FldAccountObj getInst()
	{
		return inst;
	}
}
