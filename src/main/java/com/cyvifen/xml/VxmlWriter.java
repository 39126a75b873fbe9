package com.cyvifen.xml;

import com.cyvifen.enterprise.Client;
import com.cyvifen.enterprise.Enterprise;
import com.cyvifen.enterprise.ResultException;
import com.cyvifen.enterprise.ResultExceptionAction;
import com.cyvifen.util.CurrentSettings;
import com.cyvifen.util.Guid;
import com.cyvifen.util.GuidException;

import java.io.ByteArrayInputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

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

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * The class used to create Enterprise Execute messages to be sent to the server. <br>
 * After the message has been set up the method Execute or ExecuteAsync is called to send
 * the message to the server
 * 
 * 
 */
public class VxmlWriter  {
    public static final int THROW_EXCEPTION_ON_NO_EXECUTE = 0;

    public static final int THROW_EXCEPTION_ON_UNSUCCESSFULL = 1;

    public static final int THROW_EXCEPTION_ON_255 = 2;

    // state machine for XML sequencing
    protected final static int STATE_INITIALIZED = 0;

    protected final static int STATE_PREPARED = 1;

    /**
     * SETXML means a caller's document replaced the built one; edits and prepare then throw.
     */
    protected final static int STATE_SETXML = 2;

    /**
     * CLOSED is entered when the request is serialised for sending; the next prepare starts a new
     * document.
     */
    protected final static int STATE_CLOSED = 3;

    Document xmlDocument;

    Element vxml;

    /**
     * The element that openElement, setAttribute and setValue act on. openElement descends into
     * the new child and closeElement climbs back.
     */
    Element currentElement;

    Guid certificateID;

    int currentState;

    /**
     * Creates an new Guid and initializes the writer.
     * 
     */
    public VxmlWriter() {
        this(new Guid());
    }

    /**
     * Initializes the writer with the specified Guid string.
     * 
     * @param certificateId
     *            The Guid value as a string.
     * @exception com.cyvifen.util.GuidException
     */
    public VxmlWriter(String certificateId)
            throws GuidException {
        this(new Guid(certificateId));
    }

    /**
     * Initializes the writer with the specified Guid value.
     * 
     * @param certificateId
     *            The Guid value.
     */
    public VxmlWriter(Guid certificateId) {
        currentState = STATE_INITIALIZED;
        certificateID = certificateId;
        // Must follow the certificateID assignment, because init writes it onto the root.
        init(null);
    }

    /**
     * Sets up the V_XML root of the request. <br>
     * A null document starts a new one, otherwise the given document is used.
     * 
     */

    private void init(Document doc) {
        try {
            if (doc == null) {
                xmlDocument = DocumentBuilderFactory.newInstance()
                        .newDocumentBuilder().newDocument();
                vxml = xmlDocument.createElement("V_XML");
                xmlDocument.appendChild(vxml);
                // Needed when tryChangeStateTo re-inits from CLOSED; it then sets PREPARED after
                // init returns.
                currentState = STATE_INITIALIZED;
            } else {
                // The caller's document is used and modified in place. Its root is taken as the
                // V_XML element, which getVXMLDoc checks.
                xmlDocument = doc;
                vxml = xmlDocument.getDocumentElement();
            }
        } catch (ParserConfigurationException pce) {
            Client.getErrorLogger().severe(pce.getMessage());
            pce.printStackTrace();
        }

        String version = CurrentSettings.getVersion();

        // Written on both paths, overwriting any values a supplied document had.
        vxml.setAttribute("Direction", "Request");
        vxml.setAttribute("Version", version);
        vxml.setAttribute("CertificateID", certificateID.toString());
        vxml.setAttribute("ProductType", "Enterprise");
        vxml.setAttribute("ProductVersion", "cyviFenClient.JAVA v2.4.3");
        // Editing restarts at the root.
        currentElement = vxml;

    }

    /**
     * Opens a new element by the specified name and pointers to set to the
     * current element
     * 
     * @param name
     *            Name of the element
     */
    public void openElement(String name) throws ResultException {
        canModifyXML();
        
        Element newElement = xmlDocument.createElement(name);
        // Each openElement needs a matching closeElement to return to the parent.
        currentElement.appendChild(newElement);
        currentElement = newElement;
    }

    /**
     * Sets the current element to the parent of the current element
     * 
     */
    public void closeElement() throws ResultException {
        canModifyXML();
        
        Node parent = currentElement.getParentNode();
        if (parent instanceof Element) { // the root's parent is the document
            currentElement = (Element) parent;
        }
    }

    /**
     * Creates a new tag by the specified name and value
     * 
     * @param name
     *            Name of the tag.
     * @param value
     *            Guid value.
     */
    public void setTag(String name, Guid value) throws ResultException {
        setTag(name, value.toString());
    }

    /**
     * Creates a new tag by the specified name and value
     * 
     * @param name
     *            Name of the tag.
     * @param value
     *            value of the tag.
     */
    public void setTag(String name, String value) throws ResultException {
        // Opens, fills and closes, so the current element is unchanged afterwards.
        openElement(name);
        setValue(value);
        closeElement();
    }

    /**
     * Creates a new attribute by the specified name and value
     * 
     * @param name
     *            Name of the attribute.
     * @param value
     *            Guid value of the attribute.
     */
    public void setAttribute(String name, Guid value) throws ResultException {
        setAttribute(name, value.toString());
    }

    /**
     * Creates a new attribute by the specified name and value
     * 
     * @param name
     *            Name of the attribute.
     * @param value
     *            value of the attribute.
     */
    public void setAttribute(String name, String value) throws ResultException {
        canModifyXML();
        
        currentElement.setAttribute(name, value);
    }

    /**
     * Sets the value of the element to the passed in Guid
     * 
     * @param value
     *            Guid value.
     */
    public void setValue(Guid value) throws ResultException {
        setValue(value.toString());
    }

    /**
     * Sets the value of the element to the passed in String value
     * 
     * @param value
     *            String value.
     */
    public void setValue(String value) throws ResultException {
        canModifyXML();
        
        // Only direct text children are replaced; child elements stay.
        Node child = currentElement.getFirstChild();
        while (child != null) {
            // Saved before removal, since a removed node loses its sibling links.
            Node next = child.getNextSibling();
            if (child.getNodeType() == Node.TEXT_NODE)
                currentElement.removeChild(child);

            child = next;
        }
        Text tn = xmlDocument.createTextNode(value);
        currentElement.appendChild(tn);
    }

    private void prepareAction(String actionTag, Guid appId, String mode)
            throws ResultException {
        // The action element is left open, so later setAttribute and setTag calls land inside it.
        openElement(actionTag);
        setAttribute("ApplicationID", appId);
        setAttribute("Mode", mode.toString());
    }

    private void prepareAction(String actionTag, Guid appId, String mode,
            String category, String type) throws ResultException {
        prepareAction(actionTag, appId, mode);
        setAttribute("Category", category);
        setAttribute("Type", type);
    }

    /**
     * This method is used to prepare the Enterprise Object for what action it
     * is to perform. <br>
     * This method must be called before setting that action's attributes and
     * tags
     * 
     * @param command
     *            Can be one of the possible Enterprise Command constants
     * @param applicationId
     *            Guid of the application to be used for processing
     * @param mode
     *            Can be one of the possible Enterprise Mode constants
     */
    public void prepare(String actionID, String command, Guid applicationId,
            String mode) throws ResultException {
        
        // Throws before any element is added if an action is already prepared or setXML was
        // called. After an execute this starts a new document.
        tryChangeStateTo(STATE_PREPARED);
        
        // The legacy format names the element after actionID and expresses the command as Category
        // and Type, e.g. "Credit" becomes Category "Payment", Type "Credit".
        if (!CurrentSettings.isVXML2()) {

			if (command.equals("Authorisation")) {
				prepareAction(actionID, applicationId, mode,
						"Feasibility", "Debit");
			} else if (command.equals("Debit")) {
				prepareAction(actionID, applicationId, mode,
						"Payment", "Debit");
			} else if (command.equals("Credit")) {
				prepareAction(actionID, applicationId, mode,
						"Payment", "Credit");
			} else if (command.equals("AuthorisationReversal")) {
				prepareAction(actionID, applicationId, mode,
						"Feasibility", "Credit");
			} else if (command.equals("Enquiry")) {
				prepareAction(actionID, applicationId, mode,
						"Enquiry", "Transaction");
			} else if (command.equals("EnquiryPAN")) {
				prepareAction(actionID, applicationId, mode,
						"Enquiry", "PAN");
			} else if (command.equals("Reconcile")) {
				prepareAction(actionID, applicationId, mode,
						"Enquiry", "Reconcile");
			} else if (command.equals("Ping")) {
				// Ping names the element after the command, not actionID.
				prepareAction(command, applicationId, mode);
			} else if (command.equals("GatewayPing")){
				// No action element is opened; the attribute goes on the current element, normally
				// the root.
				setAttribute("GatewayPing", "Yes");
			} else {
				// Unmapped commands need an actionID to name the element.
				if(actionID == null || actionID.length() == 0)
					throw new ResultException("'Category' cannot be null", (Throwable) null);				
				prepareAction(actionID, applicationId, mode);
				setAttribute("Command", command);
			}
        } else {
			if (command.equalsIgnoreCase("GetDevicePINKey")) {
				// GetDevicePINKey, matched in any letter case, is sent with a newly generated
				// ApplicationID instead of the one given.
				applicationId = new Guid();
			}
			
			prepareAction(actionID, applicationId, mode);
			setAttribute("Command", command);
        }
    }

    public VxmlReader execute(HttpURLConnection connection)
            throws ResultException {
        // By default only a general error, code 255, throws.
        return execute(connection,
                ResultExceptionAction.RESULT_EXCEPTION_ON_GENERAL_ERROR);
    }

    public VxmlReader execute(HttpURLConnection connection,
            ResultExceptionAction raction) throws ResultException {
        
    	String vxml = getVXML();
        return Client.execute(connection, vxml, raction);
    }   
    
    private String getVXML() throws ResultException
    {
    	// Moving to CLOSED first makes an execute without a prepare throw before anything is sent.
    	tryChangeStateTo(STATE_CLOSED);
    	return getXML(xmlDocument);
    }

    public void executeAsync(Enterprise cyvifenInstance,
            ResultExceptionAction raction) throws ResultException {

    	String vxml = getVXML();
        Client.executeAsync(cyvifenInstance, vxml, raction);
        
    }

    protected void tryChangeStateTo(int newState) throws ResultException  
    {
    	// The state changes only after the checks pass, so a rejected transition leaves it as it
    	// was.
    	switch(newState) {        	
    	case VxmlWriter.STATE_PREPARED:
        	if(currentState == VxmlWriter.STATE_CLOSED)
        	{
        		// After an execute the writer starts over with a fresh document, keeping the same
        		// CertificateID.
        		init(null);
        	}else if(currentState == VxmlWriter.STATE_PREPARED)
        	{
        		throw new ResultException("Cannot prepare more than one action before an execute", (Throwable) null);
        	}
        	else if(currentState == VxmlWriter.STATE_SETXML)
        	{
        		throw new ResultException("Cannot modify the XML once setXML has been called", (Throwable) null);
        	}
        	break;
        case VxmlWriter.STATE_CLOSED:
        	// Closing is allowed from PREPARED, SETXML and CLOSED, so the same request can be sent
        	// again.
        	if(currentState == VxmlWriter.STATE_INITIALIZED)
        	{
        		throw new ResultException("An action must be prepared before an execute", (Throwable) null);
        	}
        	break;
        // SETXML is accepted from any state.
        default:
        }
    	currentState = newState;
    }
        
	public static Document getVXMLDoc(String xml)  throws ResultException        
	{
		Document ret = null;
		
		ByteArrayInputStream IN = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
		
		try
		{
			DocumentBuilder db = VxmlReader.newSecureFactory().newDocumentBuilder();
			ret = db.parse(IN);
			
			// check for root
			Element root = ret.getDocumentElement();
			// A document whose root is not V_XML is rejected, since init treats the root as the
			// V_XML element.
			if(root == null ||
			   root.getNodeName().equals("V_XML") == false)
			{
				throw new ResultException("Document root 'V_XML' not found.",(Throwable) null);
			}
			
		}
		catch(IOException e)
		{
			throw new ResultException("Error reading xml",e);
		}
		catch (ParserConfigurationException e)
		{
			throw new ResultException("XML Parser configuration error",e);
		}
		catch(SAXException e)
		{
			throw new ResultException("Error parsing xml",e);
		}	
		return ret;
	}
    
    public void setXML(Document doc) throws ResultException {
        // From here on prepare and all edits throw; setXML may be called again.
        tryChangeStateTo(STATE_SETXML);

        init(doc);
    }    

    private void canModifyXML() throws ResultException {
        // Only SETXML blocks edits. In CLOSED the document can still be edited until the next
        // prepare replaces it.
        if(currentState == STATE_SETXML) {
            throw new ResultException("Unable to modify XML once 'setXML()' has been called", (Throwable) null);
        }
    }
    
    
    public String getLoggableRequest() throws ResultException{
    	
    	// Serialises the document returned by Client.getLoggableVXMLDocument instead of
    	// xmlDocument, and leaves the state unchanged.
    	Document doc = Client.getLoggableVXMLDocument(xmlDocument);
    		
    	return getXML(doc);
    } 
    
    private static String getXML(Document doc) throws ResultException
    {
        try
        {
            Transformer vxmlTransformer = TransformerFactory.newInstance().newTransformer();
            vxmlTransformer.setOutputProperty(OutputKeys.INDENT, "yes");
            vxmlTransformer.setOutputProperty(OutputKeys.METHOD, "xml");
            // Output goes to a character writer, so UTF-8 only names the encoding in the
            // declaration.
            vxmlTransformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            
            // Starts at the root element, so nodes outside it, such as document-level comments,
            // are not written.
            DOMSource doc_xml = new DOMSource(doc.getDocumentElement());
            CharArrayWriter caw = new CharArrayWriter();
            StreamResult sr = new StreamResult(caw);
            vxmlTransformer.transform(doc_xml, sr);
            caw.flush();
            String xml = caw.toString();
            caw.close();
            return xml;

        }
        catch(TransformerConfigurationException TCE)
        {
              throw new ResultException("Unable to convert XML Document to String", TCE);
        }
        catch(TransformerException TE)
        {
              throw new ResultException("Unable to convert XML Document to String", TE);
        }
    }

}
