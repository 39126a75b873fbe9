/*
 * Builds requests with VxmlWriter under a VERSION 2.0 or 1.0 settings file and parses
 * getLoggableRequest back into a DOM. The tests check the root attributes, the action element and
 * its nesting, and the errors raised when calls come in the wrong order. Under 2.0 the command
 * goes in a Command attribute. Under 1.0 it becomes Category and Type, an element name or a root
 * attribute.
 */
package com.cyvifen.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyvifen.TestGateway;
import com.cyvifen.enterprise.ResultException;
import com.cyvifen.util.Guid;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.w3c.dom.Element;

public class VxmlWriterTest
{
	static final Guid CERTIFICATE = guid("{2BB98C0F-5AD4-4B8D-A041-9F425D2E3403}");
	static final Guid APPLICATION = guid("1e0b7e7c-7c6b-4c64-9b8c-2c2e8f0a1b2c");

	/**
	 * Static field initialisers cannot throw checked exceptions, so any Guid failure is rethrown
	 * as IllegalArgumentException.
	 */
	static Guid guid(String s)
	{
		try
		{
			return new Guid(s);
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException(e);
		}
	}

	@ClassRule
	public static ExternalResource settings = TestGateway.keptSettings();

	static Element root(VxmlWriter w) throws Exception
	{
		// getLoggableRequest returns text, so it is encoded as UTF-8 to give the parser bytes.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new ByteArrayInputStream(w.getLoggableRequest().getBytes("UTF-8"))).getDocumentElement();
	}

	static Element action(Element root)
	{
		// The * wildcard lists descendants in document order, so item 0 is the root's first child
		// element, the prepared action.
		return (Element)root.getElementsByTagName("*").item(0);
	}

	@Test
	public void vxml2RequestNamesTheCommand() throws Exception
	{
		TestGateway.writeSettings("<VERSION>2.0</VERSION>", "");
		VxmlWriter w = new VxmlWriter(CERTIFICATE);
		w.prepare("Transaction", "Debit", APPLICATION, "Test");
		w.setTag("Amount", "100");
		// openElement nests Card inside the Transaction, and each closeElement steps back one
		// level.
		w.openElement("Card");
		w.setAttribute("Type", "Visa");
		w.closeElement();
		w.closeElement();
		w.closeElement(); // one too many stays at the root
		// After the surplus closeElement, Extra lands directly under the root, as the last assert
		// checks.
		w.setTag("Extra", "1");
		Element root = root(w);
		assertEquals("Request", root.getAttribute("Direction"));
		assertEquals("2.0", root.getAttribute("Version"));
		assertEquals(CERTIFICATE.toString(), root.getAttribute("CertificateID"));
		Element transaction = action(root);
		assertEquals("Transaction", transaction.getTagName());
		assertEquals("Debit", transaction.getAttribute("Command"));
		// The lower-case ApplicationID given to prepare comes out upper-case in braces.
		assertEquals("{1E0B7E7C-7C6B-4C64-9B8C-2C2E8F0A1B2C}", transaction.getAttribute("ApplicationID"));
		assertEquals("Test", transaction.getAttribute("Mode"));
		assertEquals("100", transaction.getElementsByTagName("Amount").item(0).getTextContent());
		assertEquals("Visa", ((Element)transaction.getElementsByTagName("Card").item(0)).getAttribute("Type"));
		assertEquals(root, root.getElementsByTagName("Extra").item(0).getParentNode());
	}

	@Test
	public void vxml10RequestUsesCategoryAndType() throws Exception
	{
		TestGateway.writeSettings("<VERSION>1.0</VERSION>", "");
		VxmlWriter w = new VxmlWriter(CERTIFICATE);
		// Under 1.0, AuthorisationReversal becomes Category Feasibility with Type Credit and no
		// Command attribute.
		w.prepare("Transaction", "AuthorisationReversal", APPLICATION, "Test");
		Element transaction = action(root(w));
		assertEquals("Feasibility", transaction.getAttribute("Category"));
		assertEquals("Credit", transaction.getAttribute("Type"));
		assertFalse(transaction.hasAttribute("Command"));

		w = new VxmlWriter(CERTIFICATE);
		w.prepare("System", "Ping", APPLICATION, "Test");
		// Under 1.0, a System Ping becomes an element named Ping.
		assertEquals("Ping", action(root(w)).getTagName());

		w = new VxmlWriter(CERTIFICATE);
		w.prepare("System", "GatewayPing", APPLICATION, "Live");
		// Under 1.0, GatewayPing is marked by GatewayPing=Yes on the root element.
		assertEquals("Yes", root(w).getAttribute("GatewayPing"));

		try
		{
			// An empty element name combined with a command that has no 1.0 mapping is rejected.
			new VxmlWriter(CERTIFICATE).prepare("", "Reverse", APPLICATION, "Test");
			fail("an unmapped command needs an element name");
		}
		catch (ResultException e)
		{
			assertEquals("'Category' cannot be null", e.getDescription());
		}
	}

	@Test
	public void stateErrors() throws Exception
	{
		VxmlWriter w = new VxmlWriter(CERTIFICATE);
		try
		{
			// execute is refused until prepare has run, and a second prepare before an execute is
			// refused too.
			w.execute(null);
			fail("execute before prepare");
		}
		catch (ResultException e)
		{
			assertEquals("An action must be prepared before an execute", e.getDescription());
		}
		w.prepare("System", "Ping", APPLICATION, "Test");
		try
		{
			w.prepare("System", "Ping", APPLICATION, "Test");
			fail("a second prepare");
		}
		catch (ResultException e)
		{
			assertEquals("Cannot prepare more than one action before an execute", e.getDescription());
		}
		w.setXML(VxmlWriter.getVXMLDoc("<V_XML><System Command='Ping'/></V_XML>"));
		try
		{
			// Once setXML has replaced the request, edits such as setTag are refused.
			w.setTag("Amount", "1");
			fail("an edit after setXML");
		}
		catch (ResultException e)
		{
			assertTrue(e.getDescription().contains("setXML"));
		}
		try
		{
			// getVXMLDoc requires V_XML as the root element.
			VxmlWriter.getVXMLDoc("<XML/>");
			fail("a document without V_XML");
		}
		catch (ResultException e)
		{
			assertEquals("Document root 'V_XML' not found.", e.getDescription());
		}
	}
}
