// Stand-in: a field of the object store's client library (see README).
package com.portal.pcm.fields;

import com.portal.pcm.Field;
import java.util.Date;

public class FldStartT extends Field<Date>
{
	private static final FldStartT	inst = new FldStartT();

	public static FldStartT getInst()
	{
		return inst;
	}
}
