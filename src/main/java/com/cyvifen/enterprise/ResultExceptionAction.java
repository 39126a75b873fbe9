/*
 * Fixed set of three instances standing for the values 0, 1 and 2, each reachable under an
 * upper-case name and a mixed-case name that refer to the same object, so identity comparison
 * works. getResultExceptionAction maps an int back to an instance, and ToString gives the
 * instance's mixed-case name.
 */
package com.cyvifen.enterprise;

public class ResultExceptionAction
{
	private static final int resultExceptionThrowingOff=0;
	private static final int resultExceptionOnGeneralError=1;
	private static final int resultExceptionOnUnsuccessful=2;
	private int value;
	
	private ResultExceptionAction(int value)
	{
		this.value = value;
	}
	
	public int getValue()
	{
		return value;
	}
	
	public static ResultExceptionAction getResultExceptionAction(int enumId)
	{
		switch(enumId)
		{
			case resultExceptionThrowingOff :
				return ResultExceptionThrowingOff;
			case resultExceptionOnGeneralError :
				return ResultExceptionOnGeneralError;
			case resultExceptionOnUnsuccessful :
				return ResultExceptionOnUnsuccessful;
			// Any unknown id, negative or above 2, falls back to the unsuccessful setting instead
			// of failing.
			default :
				return ResultExceptionOnUnsuccessful;
		}
	}
	
	/**
	 * ToString is a separate method, not an override of toString, so string concatenation still
	 * shows the default Object text.
	 */
	public String ToString()
	{
		switch(value)
		{
			case  resultExceptionThrowingOff :
				return "ResultExceptionThrowingOff";
			case  resultExceptionOnGeneralError :
				return "ResultExceptionOnGeneralError";
			case  resultExceptionOnUnsuccessful :
				return "ResultExceptionOnUnsuccessful";
			default :
				return "";
		}
	}

	public static final ResultExceptionAction RESULT_EXCEPTION_THROWING_OFF	= new ResultExceptionAction(resultExceptionThrowingOff);
	public static final ResultExceptionAction ResultExceptionThrowingOff = RESULT_EXCEPTION_THROWING_OFF;
	
	public static final ResultExceptionAction RESULT_EXCEPTION_ON_GENERAL_ERROR	= new ResultExceptionAction(resultExceptionOnGeneralError);
	public static final ResultExceptionAction ResultExceptionOnGeneralError = RESULT_EXCEPTION_ON_GENERAL_ERROR;

	public static final ResultExceptionAction RESULT_EXCEPTION_ON_UNSUCCESSFUL = new ResultExceptionAction(resultExceptionOnUnsuccessful);
	public static final ResultExceptionAction ResultExceptionOnUnsuccessful = RESULT_EXCEPTION_ON_UNSUCCESSFUL;
}
