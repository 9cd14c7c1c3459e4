// Stand-in: part of a small working replacement of the object store's client library (see
// README). The base of the Fld* classes; T is the type of the field's value.
package com.portal.pcm;

public abstract class Field<T>
{
	public String toString()
	{
		return getClass().getSimpleName().substring(3);
	}
}
