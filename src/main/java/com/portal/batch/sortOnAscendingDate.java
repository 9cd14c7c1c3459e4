/*
 * Orders files oldest first by last-modified time, for use wherever a list of files is sorted.
 */
package com.portal.batch;

import java.io.File;
import java.util.Comparator;

class sortOnAscendingDate implements Comparator<File> {
	public int compare(File a, File b) {
		int result=0;
		// Only the difference's sign is returned, since casting the long difference to int could
		// flip its sign.
		long diff = a.lastModified() - b.lastModified();
		if(diff < 0) result = -1;
		else if (diff > 0) result = 1;
		else {
			assert diff == 0;
			result=0;
		}
		return result;	
	}
}
