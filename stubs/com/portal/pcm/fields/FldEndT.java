// Stand-in: a field of the object store's client library (see README).
package com.portal.pcm.fields;

import com.portal.pcm.Field;
import java.util.Date;

public class FldEndT extends Field<Date>
{
	private static final FldEndT	inst = new FldEndT();

	public static FldEndT getInst()
	{
		return inst;
	}
}
