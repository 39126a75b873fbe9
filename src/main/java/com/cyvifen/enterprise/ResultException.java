/*
 * Exception that carries a numeric result code, a source label and a description, with the message
 * built as [code] description. Constructors that take no code use 255 and the source
 * cyviFen.Client. Those that take a Throwable fold its text into the description through addText
 * rather than setting it as the cause.
 */
package com.cyvifen.enterprise;

import com.cyvifen.util.CurrentSettings;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ResultException extends Exception
{
	private static final long serialVersionUID = 1L;
	
	private int code;
	private String source;
	private String description;
	private boolean previousResult=false;

	public static final String LS=System.getProperty("line.separator");
	
	public ResultException(int code, String description)
	{
		this(code,"cyviFen.Client", description, false);
	}
	
	public ResultException(String description)
	{
		this("cyviFen.Client", description);
	}
	public ResultException(String description, Throwable e)
	{
		this(addText(description, e));
	}
	public ResultException(Throwable e)
	{
		this(null, e);
	}
	public ResultException(String source, String description)
	{
		this(255,source, description, false);
	}
	
	public ResultException(int code, String source, String description, boolean previousResult)
	{
		// For example, code 255 with the description Communication error gives the message [255]
		// Communication error.
		super("["+code+"] "+description);
		
		this.code=code;
		this.source=source;
		this.description=description;
		this.previousResult=previousResult;
	}

	public String getSource()
	{
		return source;
	}
	
	public int getCode()
	{
		return code;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public String getNumber()
	{
		// Codes outside 1 to 255 give an error text, and 255 has its own fixed string. Other codes
		// append their hex form to the digits 524361, so code 10 gives 524361a.
		if (code<=0 || code>255)
			return "Invalid Exception Result Code:"+code;

		if (code==255)
			return "0x80046000";
			
		return 524361+Integer.toHexString(code);
	}
	
	public boolean isPreviousResult()
	{
		return previousResult;
	}
	
	public static String getText(Throwable throwable)
	{
		// A ResultException gives only its description; any other throwable gives its full stack
		// trace, or its toString if printing fails.
		if (throwable instanceof ResultException)
			return ((ResultException)throwable).description;

		try
		{
			StringWriter sw=new StringWriter();
			PrintWriter pw=new PrintWriter(sw);
			throwable.printStackTrace(pw);
			pw.close();
			return sw.toString();
		}
		catch(Exception e ){}

		return throwable.toString();
	}
	
	public static String addText(String description, Throwable throwable)
	{
		return addText(description, throwable, CurrentSettings.isDebug());
	}
	
	public static String addText(String description, Throwable throwable, boolean debug)
	{
		// A null throwable returns the description unchanged, which may itself be null.
		if (throwable==null)
			return description;

		// With debug on, the whole stack trace is used; otherwise the message is used, or toString
		// when the message is null or empty. For example, Communication error with an IOException
		// whose message is timed out gives Communication error +> timed out without debug. A null
		// or empty description leaves only the throwable text.
		String msg=debug?getText(throwable):(throwable.getMessage()==null||throwable.getMessage().length()==0)?throwable.toString():throwable.getMessage();
		
		if (description!=null && description.length()!=0)
			msg=description+" +> "+msg;
		return msg;
	}
}
