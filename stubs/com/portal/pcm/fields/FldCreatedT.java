// Stand-in: a field of the object store's client library (see README).
package com.portal.pcm.fields;

import com.portal.pcm.Field;
import java.util.Date;

public class FldCreatedT extends Field<Date>
{
	private static final FldCreatedT	inst = new FldCreatedT();

	public static FldCreatedT getInst()
	{
		return inst;
	}
}
