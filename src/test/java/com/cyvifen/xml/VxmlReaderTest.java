/*
 * Feeds VxmlReader hand-written V_XML responses and checks three things: how it derives the result
 * code and status, how it reads values, and how its ResultExceptionAction decides which results
 * throw. read wraps a Result fragment in a Transaction response that also carries a RequestID and
 * an Amount tag. code reads with throwing off so failing results can be inspected.
 */
package com.cyvifen.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyvifen.enterprise.ResultException;
import com.cyvifen.enterprise.ResultExceptionAction;
import com.cyvifen.enterprise.ResultStatus;

import org.junit.Test;

public class VxmlReaderTest
{
	static VxmlReader read(String result, ResultExceptionAction action) throws ResultException
	{
		return new VxmlReader("<V_XML Direction='Response'><Transaction RequestID='{R}' Mode='Test'>" + result
			+ "<Amount>100</Amount></Transaction></V_XML>", action);
	}

	static int code(String result) throws ResultException
	{
		return read(result, ResultExceptionAction.RESULT_EXCEPTION_THROWING_OFF).getResultCode();
	}

	@Test
	public void resultCodeComesFromCodeThenNumber() throws Exception
	{
		// The Code attribute takes precedence over Number.
		assertEquals(5, code("<Result Status='-1' Code='5' Number='0x80049001'/>"));
		// Without Code, these Numbers yield their low byte, 0x2A being 42 and 0x0A being 10.
		// 0x80046000 yields 255 instead.
		assertEquals(42, code("<Result Status='-1' Number='0x8004902A'/>"));
		assertEquals(10, code("<Result Status='-1' Number='0x0004900A'/>"));
		assertEquals(255, code("<Result Status='-1' Number='0x80046000'/>"));
		assertEquals(0, code("<Result Status='0'/>"));
	}

	@Test
	public void statusAndValuesAreRead() throws Exception
	{
		// Status 1 means success with a warning, which ON_UNSUCCESSFUL does not treat as a
		// failure.
		VxmlReader r = read("<Result Status='1' Code='0' Source='Gateway' Description='Warned'/>", ResultExceptionAction.RESULT_EXCEPTION_ON_UNSUCCESSFUL);
		assertSame(ResultStatus.SUCCESSFUL_WITH_WARNING, r.getResultStatus());
		assertEquals("Gateway", r.getResultSource());
		assertEquals("Warned", r.getResultDescription());
		// Non-ASCII text in Description is kept intact.
		assertEquals("Carte refus\u00e9e", read("<Result Status='-1' Code='5' Description='Carte refus\u00e9e'/>",
			ResultExceptionAction.RESULT_EXCEPTION_THROWING_OFF).getResultDescription());
		// Attributes come from the action element and tags from its children.
		assertEquals("{R}", r.getAttribute("RequestID"));
		assertEquals("100", r.getTag("Amount"));
		// A Result without Status, and even an empty answer, count as successful without throwing.
		assertSame(ResultStatus.SUCCESSFUL, read("<Result/>", ResultExceptionAction.RESULT_EXCEPTION_ON_UNSUCCESSFUL).getResultStatus());
		assertSame(ResultStatus.SUCCESSFUL, new VxmlReader("", ResultExceptionAction.RESULT_EXCEPTION_ON_UNSUCCESSFUL).getResultStatus());
	}

	@Test
	public void actionDecidesWhichResultsThrow() throws Exception
	{
		String unsuccessful = "<Result Status='-1' Code='6' Description='Bad card'/>";
		String general = "<Result Status='-1' Code='255' Description='Down'/>";
		// Code 6 is an unsuccessful result but not a general error, so ON_GENERAL_ERROR lets it
		// pass.
		assertEquals(6, read(unsuccessful, ResultExceptionAction.RESULT_EXCEPTION_ON_GENERAL_ERROR).getResultCode());
		assertEquals(255, read(general, ResultExceptionAction.RESULT_EXCEPTION_THROWING_OFF).getResultCode());
		try
		{
			read(unsuccessful, ResultExceptionAction.RESULT_EXCEPTION_ON_UNSUCCESSFUL);
			fail("unsuccessful must throw");
		}
		catch (ResultException e)
		{
			assertEquals(6, e.getCode());
			assertEquals("Bad card", e.getDescription());
		}
		try
		{
			read(general, ResultExceptionAction.RESULT_EXCEPTION_ON_GENERAL_ERROR);
			fail("a general error must throw");
		}
		catch (ResultException e)
		{
			assertEquals(255, e.getCode());
		}
		try
		{
			// Malformed XML throws even with throwing off. The action only governs results that
			// were parsed.
			new VxmlReader("<V_XML><Result", ResultExceptionAction.RESULT_EXCEPTION_THROWING_OFF);
			fail("a corrupt answer must throw");
		}
		catch (ResultException e)
		{
			assertTrue(e.getDescription().startsWith("Corrupt message"));
		}
	}
}
