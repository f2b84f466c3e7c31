/*
 * Writes Strings, Booleans, string lists and Results in the tag format that XXReader parses,
 * escaping string content with escape.
 */
package com.melnenix.ltpa.registry;

import com.ibm.websphere.security.Result;

import java.text.StringCharacterIterator;
import java.util.List;

public class XXWriter 
{
	public XXWriter()
	{
	}
	
	/**
	 * Does nothing with its arguments.
	 */
	public void alias(String s, Class c)
	{
	}
	
	public String toXML(String s)
	{
		return new StringBuffer("<string>").append(escape(s)).append("</string>").toString();
	}
	
	public String toXML(Boolean b)
	{
		// The Boolean is appended as text, so null writes "null", which Boolean.valueOf in
		// XXReader reads back as false.
		return new StringBuffer("<boolean>").append(b).append("</boolean>").toString();
	}
	
	public String toXML(List<String> l)
	{
		StringBuffer ret = new StringBuffer("<list>");
		for (String e: l) ret.append(toXML(e));
		ret.append("</list>");
		return ret.toString();
	}
	
	/**
	 * For a Result listing "a" with no more entries this gives
	 * "<result><list><string>a</string></list><more>false</more></result>".
	 */
	public String toXML(Result r)
	{
		StringBuffer ret = new StringBuffer("<result>");
		ret.append(toXML(r.getList()));
		ret.append("<more>").append(r.hasMore()).append("</more>");
		ret.append("</result>");
		return ret.toString();
	}
	
	/**
	 * Escapes the five characters XXReader.unescape reverses. For example, "a<b" becomes "a&lt;b".
	 */
	public static String escape(String s) 
	{
	    StringBuilder sb = new StringBuilder();
	    StringCharacterIterator iterator = new StringCharacterIterator(s);
	    char c = iterator.current();
	    while (c != StringCharacterIterator.DONE ) 
	    {
	       	if (c == '<') sb.append("&lt;");
	       	else if (c == '>') sb.append("&gt;");
	       	else if (c == '\"') sb.append("&quot;");
	       	else if (c == '\'') sb.append("&#039;");
	       	else if (c == '&') sb.append("&amp;");
	       	else sb.append(c);
	       	c = iterator.next();
	    }
  		return sb.toString();
	}
}
