/*
 * Wraps a V_XML response as a DOM document and reads its Result element. The constructors either
 * parse received bytes or build a response in memory, then normally pass the caller's
 * ResultExceptionAction to checkForException. That method reads the code, status, source and
 * description back through getXpathValue and may throw a ResultException. All getters query the
 * single document field by XPath and return an empty string for missing nodes, so callers get
 * defaults instead of errors. getXML turns the current document back into indented text.
 */
package com.cyvifen.xml;

import com.cyvifen.enterprise.Client;
import com.cyvifen.enterprise.ResultException;
import com.cyvifen.enterprise.ResultExceptionAction;
import com.cyvifen.enterprise.ResultStatus;
import com.cyvifen.util.CurrentSettings;

import java.io.ByteArrayInputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class VxmlReader 
{
	/**
	 * Holds the parsed or built response; it stays null when an empty byte array is given, and
	 * then every getter falls back to its default.
	 */
	Document xmlDocument;
	
	public VxmlReader(String XML, ResultExceptionAction RExAction) throws ResultException
	{
		// Null or empty text yields a built response with Status "0" and no Code or Number
		// attribute, so getResultCode reports 0 and only the status can trigger an exception.
		if(XML==null || ((XML!=null) && (XML.length()==0)) )
		{
			try
			{
				xmlDocument=DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
				Element root = xmlDocument.createElement("V_XML");
				xmlDocument.appendChild(root);
				root.setAttribute("Version", CurrentSettings.getVersion());
				root.setAttribute("Direction", "Response");
				Element result = xmlDocument.createElement("Result");
				result.setAttribute("Status","0");
				root.appendChild(result);
				checkForException(RExAction);				
			}
			catch (ParserConfigurationException e)
			{
				Client.getErrorLogger().severe("ParserConfigurationException: "+e.getMessage());
			}
		}
		else
		{
			try
			{
				// Non-empty text is parsed as UTF-8 bytes; a parse failure becomes a
				// ResultException that keeps the SAXException as its cause.
				init(XML.getBytes(StandardCharsets.UTF_8),RExAction);
			}catch (SAXException se)
			{
				throw new ResultException("Corrupt message recieved from the server",se);
			}			
		}		
	}
	
	public VxmlReader(int resultCode, String message, ResultExceptionAction RExAction) throws ResultException
	{
	    // Results built here are attributed to the source "cyviFen.Client".
	    this("cyviFen.Client", resultCode, message, RExAction);
	}

	/**
	 * Builds a failure response locally: Status is "-1", and the given source, message and code
	 * are stored as attributes, so checkForException sees them just as if they had been received.
	 * For example, resultCode 255 with RESULT_EXCEPTION_ON_GENERAL_ERROR throws at once.
	 */
	public VxmlReader(String ResultSource, int resultCode, String message, ResultExceptionAction RExAction) throws ResultException
	{	    
		try
		{	    
		 	xmlDocument=DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		 	Element root = xmlDocument.createElement("V_XML");
		 	xmlDocument.appendChild(root);
		 	Element result = xmlDocument.createElement("Result");
		 	root.appendChild(result);
			result.setAttribute("Status","-1");
			result.setAttribute("Source", ResultSource);
			result.setAttribute("Description", message);			
			result.setAttribute("Code", String.valueOf(resultCode));			
		} catch (ParserConfigurationException e)
		{
			Client.getErrorLogger().severe("ParserConfigurationException: "+e.getMessage());
		}		
		// Runs outside the try, so it executes even when no builder could be created; the getters
		// then see only defaults.
		checkForException(RExAction);
	}	
	
	public VxmlReader(byte[] XML, ResultExceptionAction RExAction) throws ResultException
	{
		try
		{
			init(XML,RExAction);
			
		} catch (SAXException e)
		{
			throw new ResultException("Corrupt message recieved from the server",e);
		}
	}
	
	/**
	 * Creates a parser factory that refuses DOCTYPE declarations, so external
	 * entities in received XML are never resolved.
	 */
	static DocumentBuilderFactory newSecureFactory()
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try
		{
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e)
		{
			// parser without this feature: at least leave entity references unexpanded
			dbf.setExpandEntityReferences(false);
		}
		return dbf;
	}
	
	private void init(byte[] XML, ResultExceptionAction RExAction) throws SAXException, ResultException
	{		
		// An empty array returns before parsing and before checkForException, leaving the document
		// null, so no exception is raised whatever the action.
		if (XML.length==0)
			return;
		
		ByteArrayInputStream IN = new ByteArrayInputStream(XML);
		
		try
		{
			DocumentBuilder db = newSecureFactory().newDocumentBuilder();
			xmlDocument = db.parse(IN);						
		}
		catch(IOException e)
		{
			Client.getErrorLogger().severe("IOException: "+e.getMessage());
		}
		catch (ParserConfigurationException e)
		{
			Client.getErrorLogger().severe("ParserConfigurationException: "+e.getMessage());
		}		
		// I/O and configuration errors are only logged; if no document was parsed, the checks see
		// code 0 and status SUCCESSFUL and do not throw.
		checkForException(RExAction);
	}
	
	private void checkForException(ResultExceptionAction RExAction) throws ResultException
	{
		// Code 255 is logged under every action before the throw decision; the action then selects
		// at most one of the two throw branches.
		if (getResultCode() == 255)
		{
			Client.getErrorLogger().severe(getResultSource()+" : "+getResultDescription());
		}		
		if (	RExAction == ResultExceptionAction.RESULT_EXCEPTION_ON_UNSUCCESSFUL && 
				getResultStatus() == ResultStatus.UNSUCCESSFUL )
		{
			throw new ResultException(	getResultCode(), getResultSource(),getResultDescription(),isResultPrevious());
		} else
		if (	RExAction == ResultExceptionAction.RESULT_EXCEPTION_ON_GENERAL_ERROR &&
				getResultCode() == 255 )
		{			
			throw new ResultException(	getResultCode(), getResultSource(), getResultDescription(),isResultPrevious());
		}
	}
	
	/**
	 * Prefers a decimal Code attribute and otherwise derives a value from a hex Number attribute.
	 * A missing Number gives 0, and a Number with one of the two recognised prefixes gives its
	 * last two hex digits. Anything else gives 255. For example, Number "0x80049012" takes "12"
	 * and returns 18, while a non-numeric Code throws inside the try and also yields 255.
	 */
	public int getResultCode() 
	{	    
		try
		{
			String code = getXpathValue("//Result/@Code");		    		    
		    if(code.trim().length() > 0) {
		        return Integer.parseInt(code);
		    }
	    
		    code = getXpathValue("//Result/@Number");
		    if(code.trim().length() == 0) {
		        return 0;
		    }
	    
		    if((code.startsWith("0x800490"))||(code.startsWith("0x000490")))
		    {
		    	int lenght = code.length();
		    	code = code.substring(lenght - 2, lenght);
		        int result = Integer.parseInt(code, 16);
		        if (result <= 255)
		            return result;
		        else
		            return 255;
		    }
		    else 
		    {
		        return 255;
		    }		    
		}catch(Exception e)
		{
			Client.getErrorLogger().log(Level.SEVERE, "Error parsing ResultNumber. "+e.getMessage());
			return 255;
		}
	}
	
	public boolean isResultPrevious()
	{
		// Boolean.valueOf is true only for "true" in any case, so a missing attribute reads as
		// false.
		return Boolean.valueOf(getXpathValue("//Result/@Previous"));		
	}
	
	public String getResultSource()
	{
		return getXpathValue("//Result/@Source");		
	}
	
	public String getResultDescription()
	{
		return getXpathValue("//Result/@Description");		
	}
	
	public ResultStatus getResultStatus()
	{
		try
		{
			return ResultStatus.getResultStatus(Integer.parseInt(getXpathValue("//Result/@Status")));
		}catch(NumberFormatException e)
		{
			// A missing or non-numeric Status fails to parse and is treated as SUCCESSFUL.
			return ResultStatus.SUCCESSFUL;
		}
	}
	
	public String getAttribute(String attrName)
	{
		// The pattern matches an attribute of that name anywhere in the document; with a NODE
		// result, the first match in document order is returned.
		return getXpathValue("//@"+attrName);		
	}
		
	public String getTag(String tagName)
	{
		return getXpathValue("//"+tagName);		
	}	
	
	/**
	 * Evaluates the expression from the root element and returns an attribute's value, or the
	 * first direct text child of an element, ignoring nested text. No match, another node type, a
	 * missing document or any evaluation error gives an empty string, never null.
	 */
	private String getXpathValue(String xpath)
	{    
	    try	
	    {
			XPath xpi = XPathFactory.newInstance().newXPath();
			Node nd = (Node)xpi.evaluate(	xpath, 
										 	xmlDocument.getDocumentElement(),
										 	XPathConstants.NODE);

	    	String result = null;    	
	    	switch (nd.getNodeType())
	    	{
	    		case Node.ATTRIBUTE_NODE:
	    			result = nd.getNodeValue();
	    			break;
	    		case Node.ELEMENT_NODE:
	    			for(Node child = nd.getFirstChild(); child != null; child = child.getNextSibling())
	    			{
		    			if(child.getNodeType() == Node.TEXT_NODE) {
		    				result = child.getNodeValue();
		    				break;
		    			}
	    			}
	    			break;
	    		default:
		    	    return "";
	    	}
	    	
	    	if(result == null)
	    		result = "";
	    	
	    	return result;
	    	}catch(Exception e) {
	    	    return "";
	    }	    	
	}
	
	/**
	 * Writes out the whole document with indentation and a UTF-8 encoding declaration; transformer
	 * errors propagate to the caller.
	 */
	public String getXML() throws TransformerConfigurationException, TransformerException
	{
		String xml;
		
		Transformer xt=TransformerFactory.newInstance().newTransformer();
		xt.setOutputProperty("indent", "yes");       
		xt.setOutputProperty(OutputKeys.METHOD,"xml");
		xt.setOutputProperty(OutputKeys.ENCODING,"utf-8");
		DOMSource doc=new DOMSource(xmlDocument);
		
		CharArrayWriter WO = new CharArrayWriter();
		StreamResult SR = new StreamResult(WO);
				
		xt.transform(doc, SR);
		
		WO.flush();
		xml = WO.toString();
		WO.close();
		
		return xml;
	}
}
