// Stand-in: a plain replacement of the loader that REL mode hands each dropped file to, an
// outside program that no registry serves (see README). It loads nothing: it files a readable,
// non-empty file in the archive directory and an empty one in the reject directory.
package com.portal.rel;

import java.io.File;

public class Rel
{
	public Rel()
	{
	}

	/**
	 * args: optionally "-timesten" and a node, then the file, "-class", the archive, process and
	 * reject directories. A bare file name lies in the process directory. 0 means success.
	 */
	public Integer relInit(String[] args)
	{
		int i = args[0].equals("-timesten") ? 2 : 0;
		File file = new File(args[i]);

		System.out.println("Rel " + String.join(" ", args));
		if (file.getParent() == null)
			file = new File(args[i + 3], args[i]);
		if (!file.isFile() || !file.canRead())
			return 1;

		boolean empty = file.length() == 0;

		if (!file.renameTo(new File(empty ? args[i + 4] : args[i + 2], file.getName())))
			return 1;
		return empty ? 2 : 0;
	}
}
