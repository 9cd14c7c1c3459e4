package com.portal.batch;

import java.util.regex.Pattern;

/**
 * A file-name wildcard pattern: '*' matches any run of characters, '?' one character, and every
 * other character itself. The whole name must match.
 */
class BatchRegexp
{
	private static final String __file__ = "BatchRegexp.java";

	private String	pattern;
	private boolean	ignoreCase = false;

	BatchRegexp(String pattern)
	{
		this.pattern = new String(pattern);
	}

	void setIgnoreCase(boolean ignoreCase)
	{
		this.ignoreCase = ignoreCase;
	}

	boolean matches(String s)
	{
		StringBuffer re = new StringBuffer();

		for (int i = 0; i < pattern.length(); i++)
		{
			char c = pattern.charAt(i);

			if (c == '*')
				re.append(".*");
			else if (c == '?')
				re.append('.');
			else
				re.append(Pattern.quote(String.valueOf(c)));
		}

		int flags = Pattern.DOTALL;

		if (ignoreCase)
			flags |= Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
		return Pattern.compile(re.toString(), flags).matcher(s).matches();
	}
}
