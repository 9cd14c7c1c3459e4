// Stand-in: part of a small working replacement of the object store's client library (see
// README). It holds the store itself, in this JVM's memory, shared by every context; a process
// outside the JVM cannot reach it.
package com.portal.pcm;

import com.portal.pcm.fields.FldArgs;
import com.portal.pcm.fields.FldCreatedT;
import com.portal.pcm.fields.FldPoid;
import com.portal.pcm.fields.FldResults;
import com.portal.pcm.fields.FldTemplate;

import java.util.Date;
import java.util.TreeMap;
import java.util.Vector;

public class PortalContext
{
	private static final long			DB = 1;
	/** The stored objects by id, so in creation order. */
	private static final TreeMap<Long, FList>	store = new TreeMap<>();
	private static long				lastId = 0;

	private Poid			user;
	/** The ids created since transactionOpen, or null outside a transaction. */
	private Vector<Long>		created;

	/** Logs in: the session's user is a new object of the store. */
	public void connect() throws EBufException
	{
		FList login = new FList();

		login.set(FldPoid.getInst(), new Poid(DB, -1, "/user"));
		user = opcode(1, 0, login).get(FldPoid.getInst());
	}

	public long getCurrentDB()
	{
		return DB;
	}

	public Poid getUserID()
	{
		return user;
	}

	public void transactionOpen(int flags) throws EBufException
	{
		created = new Vector<>();
	}

	public void transactionCommit() throws EBufException
	{
		created = null;
	}

	/** Removes what the transaction created. */
	public void transactionAbort() throws EBufException
	{
		synchronized (store)
		{
			if (created != null)
				store.keySet().removeAll(created);
		}
		created = null;
	}

	/** 1 creates, 4 reads fields, 5 writes fields, 7 searches. */
	public FList opcode(int opcode, int flags, FList in) throws EBufException
	{
		FList out = new FList();

		synchronized (store)
		{
			if (opcode == 1)
			{
				Poid type = in.get(FldPoid.getInst());
				Poid poid = new Poid(type.db, ++lastId, type.type);
				FList obj = in.copy();

				obj.set(FldPoid.getInst(), poid);
				obj.set(FldCreatedT.getInst(), new Date());
				store.put(poid.id, obj);
				if (created != null)
					created.add(poid.id);
				out.set(FldPoid.getInst(), poid);
			}
			else if (opcode == 4)
				out = object(in).pick(in);
			else if (opcode == 5)
			{
				FList obj = object(in);

				for (Field<?> f : in.fields.keySet())
					if (f != FldPoid.getInst())
						obj.fields.put(f, in.fields.get(f));
				out.set(FldPoid.getInst(), in.get(FldPoid.getInst()));
			}
			else if (opcode == 7)
			{
				Search search = new Search(in.get(FldTemplate.getInst()), in.get(FldArgs.getInst()));
				Vector<FList> found = search.run(store.values());
				FList names = in.get(FldResults.getInst()).elements.get(0);

				// Flag 16 asks for the count alone, given as the index of one element.
				if ((flags & 16) != 0)
					out.setElement(FldResults.getInst(), found.size(), null);
				else
					for (int i = 0; i < found.size(); i++)
					{
						FList result = names == null ? new FList() : found.get(i).pick(names);

						result.set(FldPoid.getInst(), found.get(i).get(FldPoid.getInst()));
						out.setElement(FldResults.getInst(), i, result);
					}
			}
			else
				throw new EBufException(0, 4, 0, 0, 0, 0, "PortalContext.java");
		}
		return out;
	}

	/** The stored object that in's POID names; errno 3 when there is none. */
	private static FList object(FList in) throws EBufException
	{
		FList obj = store.get(in.get(FldPoid.getInst()).id);

		if (obj == null)
			throw new EBufException(0, 3, 0, 0, 0, 0, "PortalContext.java");
		return obj;
	}
}
