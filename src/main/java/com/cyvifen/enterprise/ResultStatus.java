/*
 * Final class with three instances for the values -1, 0 and 1, each under an upper-case name and a
 * mixed-case name that share one object. getResultStatus maps an int back to its instance, and
 * ToString gives the mixed-case name.
 */
package com.cyvifen.enterprise;

public final class ResultStatus 
{
	private static final int unsuccessful			=-1;
	private static final int successful 			= 0;
	private static final int successfulWithWarning	= 1;
	private int value;
	
	private ResultStatus(int value)
	{
		this.value = value;
	}
	
	public int getValue()
	{
		return value;
	}
	
	public static ResultStatus getResultStatus(int enumId)
	{
		switch(enumId)
		{
			case unsuccessful :
				return Unsuccessful;
			case successful :
				return Successful;
			case successfulWithWarning :
				return SuccessfulWithWarning;
			// Unlike ResultExceptionAction, any id other than -1, 0 or 1 returns null, so callers
			// have to check for null before use.
			default :
				return null;
		}
	}
	
	public String ToString()
	{
		switch(value)
		{
			case unsuccessful :
				return "Unsuccessful";
			case successful :
				return "Successful";
			case successfulWithWarning :
				return "SuccessfulWithWarning";
			default :
				return "";
		}
	}
	
	public static final ResultStatus UNSUCCESSFUL			= new ResultStatus(unsuccessful);
	public static final ResultStatus Unsuccessful = UNSUCCESSFUL;

	public static final ResultStatus SUCCESSFUL				= new ResultStatus(successful);
	public static final ResultStatus Successful = SUCCESSFUL;

	public static final ResultStatus SUCCESSFUL_WITH_WARNING= new ResultStatus(successfulWithWarning);
	public static final ResultStatus SuccessfulWithWarning =	SUCCESSFUL_WITH_WARNING;
}
