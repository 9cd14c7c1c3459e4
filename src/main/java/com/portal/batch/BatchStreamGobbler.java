/*
 * Reads one output stream of a child process line by line until end of stream and writes each line
 * to DefaultLog, stdout lines at level 8 and stderr lines at level 2.
 */
package com.portal.batch;

import com.portal.pcm.DefaultLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class BatchStreamGobbler extends Thread
{
    InputStream is;
    int type;

    BatchStreamGobbler(InputStream is, int type) throws RuntimeException
    {
		// Only STDOUT and STDERR are accepted; STDIN or any other value is rejected with a
		// RuntimeException, so run never sees an unknown type.
		if ((type != BatchHandlerHandler.STDOUT) && 
			(type != BatchHandlerHandler.STDERR))
			throw new RuntimeException(" Wrong type parameter: Unable to open specified stream.");
        this.is = is;
        this.type = type;
    }
    
    public void run()
    {
        try
        {
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            String line=null;
            while ( (line = br.readLine()) != null)
            {
				if (type == BatchHandlerHandler.STDOUT)
                	DefaultLog.log(this,8, line);
				else if (type == BatchHandlerHandler.STDERR)
                	DefaultLog.log(this,2, line);
			}
			br.close();
        } 
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }
    }
}
