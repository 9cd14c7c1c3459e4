package com.portal.batch;

import com.portal.pcm.DefaultLog;
import com.portal.pcm.EBufException;
import com.portal.pcm.FList;
import com.portal.pcm.Poid;
import com.portal.pcm.fields.FldPoid;
import com.portal.pcm.fields.FldResults;

import java.io.File;
import java.net.InetAddress;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
*
* This is a collection of useful utility methods.  They are not logically
* delimited (or named).  Do not construct an object of this type.
*
*/
class BatchUtils {
  private static final String __file__ = "BatchUtils.java";

  static final String NL    = System.getProperty("line.separator","\n");
  static final String SPACE = " ";
  static final String COLON = ":";

  static boolean	runningOnWindows;

 /**
  * create a vect from a String
  */
  static Vector vectorize(String text) {
    Vector result = new Vector();
    // This splits on commas, spaces and line-separator characters. Runs of separators produce no
    // empty entries.
    String separator = ", " + NL;
    StringTokenizer st = new StringTokenizer(text, separator);
    while (st.hasMoreTokens()) {
      result.addElement(((String)st.nextElement()).trim());
    }
    return result;
  }

  static boolean matchesPattern(String s, String re) {
    if (s == null || re == null || s.trim().length() == 0) {
      return false;
    }
    // A blank pattern falls back to "*". A blank or null subject never matches.
    if (re.trim().length() == 0) {
     re = "*";
    }
    try {
      BatchRegexp p = new BatchRegexp(re);
      p.setIgnoreCase(true);
      return p.matches(s);
    } catch (Exception ex) {
      return false;
    }
  }

  /**
  * grab the hostname
  */
  static String getHostname() {
    try {
      InetAddress addr = InetAddress.getLocalHost();
      return addr.getHostName();
    } catch (Exception e) {
      DefaultLog.log(8, "Could not get the hostname.");
      return null;
    }
  }

 /**
  * Split out components of a generic time string
  *     generate seconds in the day
  * Possible Formats:
  *     HHMMSS  =  010101  = 1:01:01 am
  *     HHMM    =    0101  = 1:01:00 am
  *     HH      =      01  = 1:00:00 am
  */
  static int extractTime(String s) throws EBufException {
    String         stime = null;
    int            hh = 0, mm = 0, ss  = 0;

    String target = new String(s);
    stime = s.trim();

    // The string is padded with zeros on the right, so "0101" becomes "010100" and gives 3660
    // seconds. Only the first six characters are read.
    while( stime.length() < 6 )
    {
      stime = stime + "0";
    }

    byte[] buf = stime.getBytes();

    // A pair that is not a number throws NumberFormatException, not EBufException.
    hh = Integer.parseInt(new String(new byte[]{buf[0],buf[1]}));
    mm = Integer.parseInt(new String(new byte[]{buf[2],buf[3]}));
    ss = Integer.parseInt(new String(new byte[]{buf[4],buf[5]}));

    // 24 is allowed only as 240000. Minutes and seconds may reach 60.
    if ( hh < 0 || mm < 0 || ss < 0 ||
         hh > 24 || mm > 60 || ss > 60 ||
         (hh == 24 && (mm > 0 || ss > 0)) ||
         (hh == 23 && mm == 60 && ss > 0) )
    {
      DefaultLog.log(2, target + ": Invalid HHMMSS specification.");
      throw createEBE(4, __file__);
    }

    // For example, 013000 gives (1*60+30)*60 = 5400.
    return ((hh * 60 + mm) * 60 + ss);
  }

  static boolean inHighLoadTime(int begin, int end)
  {
    int secs;

    if( begin == end )
    {
      return( false ); // Special case for disabling the feature
    }

    secs = getSecsSinceMidnight();

    if (begin < end)
    {
      // Both boundary seconds fall outside the window.
      if ((secs > begin) && (secs < end))
      {

        return true;
      }
      else
      {

        return false;
      }
    }
    else
    {
      // When begin is greater than end, the window wraps past midnight and includes both boundary
      // seconds. With begin 79200 and end 21600, 23:00 (82800) is inside the window.
      if ((secs > end) && (secs < begin))
      {

        return false;
      }
      else
      {

        return true;
      }
    }
  }

  static int getSecsSinceMidnight()
  {
    Calendar now = Calendar.getInstance();
    int hour = now.get(Calendar.HOUR_OF_DAY);
    int minutes = now.get(Calendar.MINUTE);
    int seconds = now.get(Calendar.SECOND);

    return ((hour * 60 + minutes) * 60 + seconds);
  }

  /**
  * Retrieve the Portal POID object from an opcode's return flist.
  * Returns null if any problems are encountered.
  */
  static Poid getPoidFromResultFlist(FList resultFlist) {
    FList flLevel;
    Poid poid = null;

    try {
      if (!resultFlist.hasField(FldResults.getInst())) {
        DefaultLog.log(8, "getPoidFromResultFlist: Invalid parameter\n" + resultFlist.toString());
      } else {
        // Only the first results element is used.
        Enumeration riter = resultFlist.get(FldResults.getInst()).getValueEnumerator();

        if (riter.hasMoreElements())
          flLevel =  (FList)riter.nextElement();
        else flLevel = null;

        // If there is no results element, flLevel is null, and the catch returns null.
        poid = flLevel.getField(FldPoid.getInst());

        if (poid == null) {
          DefaultLog.log(8, "getPoidFromResultFlist: POID field not found.");
        }
      }
    } catch (Exception e) {
      return null;
    }

    return poid;
  }

  static boolean isUnderWindows() {
    String os = System.getProperty("os.name");

    // A missing os.name is treated as Windows.
    if ( os == null || os.trim().toLowerCase().indexOf("windows") != -1 ) {
      return true;
    } else {
      return false;
    }
  }

  static EBufException createEBE(int errno, String file)
  {
    return new EBufException(8, errno, 0, 0, 0, 0, file);
  }
   
   
   static Vector dirPolled = new Vector();
   static boolean firstTime = true;
   static int extEventsOccurred(String dir, BatchFilenameFilter filter, String exclusionPat, String fileSuffix)
   {
   	Vector visited = new Vector();
   	Vector result  = new Vector();
   	int numFiles = 0;
   	File dirHandle = new File(dir);
   	
		// dirPolled remembers each directory passed in during this process. Only the first call
		// for a directory sets firstTime.
		if (dirPolled.contains(dir))
   	{
   		firstTime = false;
   	}
   	else
   	{
   		dirPolled.addElement(dir);
   		firstTime = true;
   	}   	
   	
   	String[] newFiles = dirHandle.list(filter);
			
		if (firstTime)
		{
	  	// Files matching the exclusion pattern plus the suffix are the ones renamed in an earlier
	  	// run. On the first poll they are counted together with the new files.
	  	BatchFilenameFilter exclusionFilter = new BatchFilenameFilter(exclusionPat+fileSuffix);
	  	String[] existingButProcessed = dirHandle.list(exclusionFilter);

			// 
			// Some of the files that are in the list existingButProcessed might actually be identified as
			// new files !
			// Get a HashSet of existingButProcessed.
			// Add newFiles into this HashSet
			// Voila -- we are done
			// 
			
			HashSet eventSet = new HashSet();
			
			// Read in all the new files
			
			if (newFiles != null)
			{
				// Both listings go into one set, so a name returned by both filters is counted
				// once.
				for (int i=0; i<newFiles.length; i++)
				{
					eventSet.add(newFiles[i]);
				}
			}
			
			// Read all the existing (and obviously processed) files ...
			// (since all files are in the same directory)
			
			if (existingButProcessed != null)
			{
				for (int i=0; i<existingButProcessed.length; i++)
				{
					eventSet.add(existingButProcessed[i]);
				}
			}			
			
			Iterator eventIterator = eventSet.iterator();
			
			String[] eventArray = new String[eventSet.size()];
			
			int index = 0;
			
			while (eventIterator.hasNext())
			{
				eventArray[index] = (String) eventIterator.next();
				index ++;
			}			
			newFiles = eventArray;
		}			
			
		if (newFiles != null)
		{
		  int fileIndex = 0;
		
		  while (fileIndex < newFiles.length)
		  {
		    // The first poll of a directory also counts files that already end in the suffix,
		    // without renaming them. Later polls count only names that lack the suffix.
		    boolean fileIsProcessed = newFiles[fileIndex].endsWith(fileSuffix);
		    if (firstTime == true || !fileIsProcessed)
		    {
		    	if (visited.contains(newFiles[fileIndex]))
		    	{
		    		fileIndex ++;
		    		continue;
		    	}
		    	
		    	if (fileIsProcessed == false)
		    	{
		    	  // rename the new file
		    	  
		    	  File oldFile = new File(dir+"/"+newFiles[fileIndex]);
		    	  // Appending the suffix marks the file as handled, so the suffix check skips it
		    	  // on later polls.
		    	  File newFile = new File(oldFile+fileSuffix);
		    	  
		    	  DefaultLog.log(8, "Renaming: "+oldFile+" to: "+newFile);
		    	  
		    	  if(oldFile.renameTo(newFile) == false)
		    	  {
		    	  	DefaultLog.log(2, "Failed to rename the file");
		    	  }
		    	}
		
		    	// This counts the file even when the rename failed.
		    	numFiles += 1;
      	}
			
      	fileIndex += 1;
		  }
		}
		
		// Build up the Vector result
		
		if (newFiles == null)
		  newFiles = new String[0];
		  
		int index = 0;
		
		while (index < newFiles.length)
		{
			result.addElement(newFiles[index]);
			index ++;
		}
	
		firstTime = false;
		
		return numFiles;
  	}
}
