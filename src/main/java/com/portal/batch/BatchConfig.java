package com.portal.batch;

import com.portal.pcm.DefaultLog;
import com.portal.pcm.EBufException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;

/**
 * Holds a properties file loaded from the system class path. The event lists are parsed on first
 * request and then cached.
 */
class BatchConfig
{
	private static final String __file__ = "BatchConfig.java";

	private Properties 	configProps	= null;
	private Vector		timedEvents	= null;
	private Vector		externalEvents	= null;

	/**
	 * Sentinel that the numeric getters return when a key is absent, or when an optional value
	 * does not parse.
	 */
	static final int UNDEFINED=Integer.MIN_VALUE;
	
	/**
	 * Read the configuration file, and initialize the local settings.
	 */
	BatchConfig(String filename) throws EBufException
	{
		try
		{
			InputStream is = null;

			is = ClassLoader.getSystemResourceAsStream(filename);

			// A resource that is not on the class path is reported as error 41 below.
			if (is != null)
			{	
				configProps = new Properties();

				try
				{
					configProps.load(is);
				}
				finally
				{
					is.close();
				}
			}
			else
				throw new FileNotFoundException("not found on the class path");
		}
		catch (FileNotFoundException ex)
		{
			DefaultLog.log(2, filename+": "+ex.getMessage());
			throw BatchUtils.createEBE(41, __file__);
		}
		catch (IOException ex)
		{
			DefaultLog.log(2, filename+": "+ex.getMessage());
			throw BatchUtils.createEBE(41, __file__);
		}
	}

		
	/**
	 * Return the list of external events that the sensors should check for.
	 */
	Vector getExternalEvents()
	{
		String s;

		// The list is cached only once the key is found. While the key is absent, every call
		// repeats the lookup and returns null.
		if (externalEvents == null)
		{
			if ((s=getValue("batch.random.events")) !=null)
				externalEvents=BatchUtils.vectorize(s);
		}

		return externalEvents;
	}

	/**
	 * Return the list of timed events..
	 */
	Vector getTimedEvents()
	{
		String s;

		if (timedEvents == null)
		{
			if ((s=getValue("batch.timed.events")) !=null)
				timedEvents=BatchUtils.vectorize(s);
		}

		return timedEvents;
	}

	boolean isExternalEventType(String evtname)
	{
		Vector v=getExternalEvents();

		if (v != null)
		{
			if (v.contains(evtname))
				return true;
		}

		return false;
	}


	/**
	 * Get a collection of handlers configured for the specified event.
	 */
	Vector getHandlersForEvent(String evtname)
	{
		// The event name is trimmed before the key is built, so " foo " reads the key
		// "foo.handlers".
		return BatchUtils.vectorize(getValue(evtname.trim()+".handlers"));
	}

	/**
	 * Return the command line to be executed for the specified handler.
	 */
	String getCmdLine(String key)
	{
		String value;

		key=key.trim();
		value="";
		// A blank key gives an empty string. A missing start string gives null.
		if (key.length() > 0)
		{
			value=getValue(key+".start.string");
		}

		return value;
	}

	/**
	 * Values are trimmed. With req true, a missing key is error 3 rather than a null result.
	 */
	String getValue(String key, boolean req) throws EBufException
	{
		String s=configProps.getProperty(key);

		if (req == true && s==null)
		{
			DefaultLog.log(2, "Required key '"+key+"' is missing.");
			throw BatchUtils.createEBE(3, __file__);
		}

		if (s!=null)
			s=s.trim();

		return s;
	}
		
	/**
	 * Get value specified for the specified key.
	 *
	 */
	String getValue(String key)
	{
		String s;

		try
		{
			// With req false this call never throws, so the catch only satisfies the checked
			// signature.
			s=getValue(key, false);
		}
		catch (EBufException ex)
		{
			s=null;
		}

		return s;
	}

	/**
	 * Return integer value associated with the given key.
	 */
	int getIntValue(String key, boolean required)
		throws EBufException
	{
		int retval;

		try
		{
			String s;

			s=getValue(key);
			// Error 3 means a required key is missing. Error 4 means the value is not a number.
			if (required == true && s == null)
			{
				DefaultLog.log(2, "Required key '"+key+"' is missing.");
				throw BatchUtils.createEBE(3, __file__);
			}
	
			if (s !=null)
				retval=Integer.parseInt(s.trim());
			else
				retval=BatchConfig.UNDEFINED;
		}
		catch(NumberFormatException ex)
		{
			DefaultLog.log(2, "Value configured for '"+key+"' is not a number.");
			throw BatchUtils.createEBE(4, __file__);
		}

		return retval;
	}

	/**
	 * Get a numerical value for the given key. The key is configured to be optional.
	 */
	int getIntValue(String key)
	{
		int ival;

		try
		{
			// Missing and malformed values both become UNDEFINED here, so callers cannot tell them
			// apart.
			ival=getIntValue(key, false);
		}
		catch(EBufException ex)
		{
			ival=BatchConfig.UNDEFINED;
		}

		return ival;
	}


	/**
	 * returns long value associated with the given key.
	 */
	long getLongValue(String key, boolean required)
		throws EBufException
	{
		long retval;

		try
		{
			String s;

			s=getValue(key);
			if (required == true && s == null)
			{
				DefaultLog.log(2, "Required key '"+key+"' is missing.");
				throw BatchUtils.createEBE(3, __file__);
			}
	
			// An absent key yields UNDEFINED widened to long, which is -2147483648, not
			// Long.MIN_VALUE.
			if (s !=null)
				retval=Long.parseLong(s.trim());
			else
				retval=BatchConfig.UNDEFINED;
		}
		catch(NumberFormatException ex)
		{
			DefaultLog.log(2, "Value configured for '"+key+"' is not a number.");
			throw BatchUtils.createEBE(4, __file__);
		}

		return retval;
	}

	/**
	 * Get a numerical value for the given key. The key is configured to be optional.
	 */
	long getLongValue(String key)
	{
		long ival;

		try
		{
			ival=getLongValue(key, false);
		}
		catch(EBufException ex)
		{
			ival=BatchConfig.UNDEFINED;
		}

		return ival;
	}
	/**
	 * Changes the in-memory value only. The file is not rewritten.
	 */
	void setKeyValue(String key, String value)
	{
		configProps.setProperty(key,value);
	}
}
