// Stand-in: part of a small working replacement of the object store's client library (see
// README). The elements of an array field, kept in index order.
package com.portal.pcm;

import java.util.Collections;
import java.util.Enumeration;
import java.util.TreeMap;

public class SparseArray
{
	final TreeMap<Integer, FList>	elements = new TreeMap<>();

	public int size()
	{
		return elements.size();
	}

	public Enumeration getValueEnumerator()
	{
		return Collections.enumeration(elements.values());
	}

	public Enumeration getKeyEnumerator()
	{
		return Collections.enumeration(elements.keySet());
	}

	public String toString()
	{
		return elements.toString();
	}
}
