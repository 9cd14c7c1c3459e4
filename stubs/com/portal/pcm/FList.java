// Stand-in: part of a small working replacement of the object store's client library (see
// README). An FList maps fields to values: a Poid, String, Integer, Date, a substruct FList or,
// for an array field, a SparseArray. A field set to null names a field to read or to return.
package com.portal.pcm;

import java.util.LinkedHashMap;
import java.util.Map;

public class FList
{
	final LinkedHashMap<Field<?>, Object>	fields = new LinkedHashMap<>();

	public <T> void set(Field<T> field, T value)
	{
		fields.put(field, value);
	}

	public <T> void setField(Field<T> field, T value)
	{
		fields.put(field, value);
	}

	public void setElement(Field<SparseArray> field, int index, FList element)
	{
		SparseArray array = getField(field);

		if (array == null)
			set(field, array = new SparseArray());
		array.elements.put(index, element);
	}

	/** Errno 3 when the field is absent. */
	public <T> T get(Field<T> field) throws EBufException
	{
		if (!fields.containsKey(field))
			throw new EBufException(0, 3, 0, 0, 0, 0, "FList.java");
		return getField(field);
	}

	@SuppressWarnings("unchecked")
	public <T> T getField(Field<T> field)
	{
		return (T) fields.get(field);
	}

	public boolean hasField(Field<?> field)
	{
		return fields.containsKey(field);
	}

	/** A copy whose substructs are copies too. */
	FList copy()
	{
		FList c = new FList();

		for (Map.Entry<Field<?>, Object> e : fields.entrySet())
			c.fields.put(e.getKey(), e.getValue() instanceof FList ? ((FList) e.getValue()).copy() : e.getValue());
		return c;
	}

	/** The fields of this FList that names holds, and inside substructs the fields that they name. */
	FList pick(FList names)
	{
		FList out = new FList();

		for (Field<?> f : names.fields.keySet())
		{
			Object value = fields.get(f);
			Object named = names.fields.get(f);

			if (!fields.containsKey(f))
				continue;
			if (value instanceof FList)
				value = named instanceof FList ? ((FList) value).pick((FList) named) : ((FList) value).copy();
			out.fields.put(f, value);
		}
		return out;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		for (Map.Entry<Field<?>, Object> e : fields.entrySet())
			sb.append(e.getKey()).append(" = ").append(e.getValue()).append(" ");
		return "{ " + sb + "}";
	}
}
