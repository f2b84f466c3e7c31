/*
 * Parses a small XML-like text format by string searching rather than a full parser. fromXML picks
 * a reader by the root tag and sets pos1 just past it; each get method finds its closing tag from
 * pos1, takes the text between, and moves pos1 past the closing tag. The cursor fields are
 * instance state, so one reader parses one document at a time.
 */
package com.melnenix.ltpa.registry;

import com.ibm.websphere.security.Result;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class XXReader
{
	String xml = "";
	int pos1 = 0;
	int pos2 = 0;

	public XXReader()
	{
	}

	public void alias(String s, Class c)
	{
	}
	
	public Object fromXML(InputStream is) throws IOException
	{
		// The buffer starts at 8192 bytes and doubles whenever fewer than 1024 free bytes remain;
		// e.g. after 7500 bytes only 692 are free, so it grows to 16384. Unused trailing bytes
		// decode as NUL characters, which the trim() in fromXML() strips.
		byte[] b = new byte[8192];
		int len = 1024, read = -1, off = 0;
		while ((read = is.read(b, off, len)) != -1)
		{
			off += read;
			if (b.length - off < len) b = Arrays.copyOf(b, b.length * 2);
		}
		xml = new String(b, "UTF-8");
		return fromXML();
	}
	
	public Boolean getBoolean() throws IOException
	{
		pos2 = xml.indexOf("</boolean>", pos1);
		if (pos2 == -1) throw new IOException("Missing </boolean>");
		Boolean ret = Boolean.valueOf(xml.substring(pos1, pos2).trim());
		pos1 = pos2 + 10; return ret;
	}
	
	public String getString() throws IOException
	{
		pos2 = xml.indexOf("</string>", pos1);
		if (pos2 == -1) throw new IOException("Missing </string>");
		String ret = unescape(xml.substring(pos1, pos2).trim());
		pos1 = pos2 + 9; return ret;
	}
	
	public List<String> getList() throws IOException
	{
		List<String> ret = new ArrayList<String>();
		int end = xml.indexOf("</list>", pos1);
		if (end == -1) throw new IOException("Missing </list>");
		// pos1 += 8 skips "<string>" and getString leaves pos1 after "</string>", so the loop
		// walks the strings in order; pos1 is then set past "</list>", which is 7 characters.
		while ((pos1 = xml.indexOf("<string>", pos1)) != -1)
		{
			pos1 += 8; ret.add(getString());
		}
		pos1 = end + 7; return ret;
	}
	
	public Result getResult() throws IOException
	{
		Result ret = new Result();
		pos1 = xml.indexOf("<list>");
		if (pos1 != -1) 
		{
			pos1 += 6; ret.setList(getList());
		}
		pos1 = xml.indexOf("<more>");
		if (pos1 != -1)
		{
			pos1 += 6;
			pos2 = xml.indexOf("</more>", pos1);
			if (pos2 == -1) throw new IOException("Missing </more>");
			if (Boolean.valueOf(xml.substring(pos1, pos2).trim())) ret.setHasMore();
			pos1 = pos2 + 7;
		}
		return ret;
	}

	/**
	 * The Error is returned as a value, not thrown; without "</error>" the text runs to the end.
	 */
	public Error getError()
	{
		pos2 = xml.indexOf("</error>");
		if (pos2 == -1) pos2 = xml.length();
		return new Error(unescape(xml.substring(pos1, pos2).trim()));
	}
	
	public Object fromXML(String input) throws IOException
	{
		xml = input; return fromXML();
	}
	
	public Object fromXML() throws IOException
	{
		if (xml == null) return null;
		xml = xml.trim();
		if (xml.startsWith("<result>"))
		{
			pos1 = 8; return getResult();
		}
		if (xml.startsWith("<list>"))
		{
			pos1 = 6; return getList();
		}
		if (xml.startsWith("<string>"))
		{
			pos1 = 8; return getString();
		}
		if (xml.startsWith("<boolean>"))
		{
			pos1 = 9; return getBoolean();
		}
		if (xml.startsWith("<error>"))
		{
			pos1 = 7; return getError();
		}
		return null;
	}
	
	public static String unescape(String s) 
	{
		// &amp; is replaced last so that "&amp;lt;" becomes "&lt;" and not "<".
		s = s.replaceAll("&lt;", "<");
		s = s.replaceAll("&gt;", ">");
		s = s.replaceAll("&quot;", "\"");
		s = s.replaceAll("&#039;", "'");
		s = s.replaceAll("&amp;", "&");
		return s;
	}
}
