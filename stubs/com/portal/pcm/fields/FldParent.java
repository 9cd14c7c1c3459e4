// Stand-in: a field of the object store's client library (see README).
package com.portal.pcm.fields;

import com.portal.pcm.Field;
import com.portal.pcm.Poid;

public class FldParent extends Field<Poid>
{
	private static final FldParent	inst = new FldParent();

	public static FldParent getInst()
	{
		return inst;
	}
}
