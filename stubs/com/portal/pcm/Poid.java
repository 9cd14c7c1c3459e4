// Stand-in: part of a small working replacement of the object store's client library (see
// README). A Poid names one stored object by database, type and id.
package com.portal.pcm;

public class Poid
{
	final long	db;
	final long	id;
	final String	type;

	public Poid(long db, long id, String type)
	{
		this.db = db;
		this.id = id;
		this.type = type;
	}

	public long getId()
	{
		return id;
	}

	public String toString()
	{
		return db + " " + type + " " + id;
	}
}
