// Stand-in: a field of the object store's client library (see README).
package com.portal.pcm.fields;

import com.portal.pcm.Field;
import com.portal.pcm.Poid;

public class FldPoid extends Field<Poid>
{
	private static final FldPoid	inst = new FldPoid();

	public static FldPoid getInst()
	{
		return inst;
	}
}
