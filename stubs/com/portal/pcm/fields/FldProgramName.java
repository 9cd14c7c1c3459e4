// Stand-in: a field of the object store's client library (see README).
package com.portal.pcm.fields;

import com.portal.pcm.Field;

public class FldProgramName extends Field<String>
{
	private static final FldProgramName	inst = new FldProgramName();

	public static FldProgramName getInst()
	{
		return inst;
	}
}
