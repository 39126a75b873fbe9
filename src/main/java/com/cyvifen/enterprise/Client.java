package com.cyvifen.enterprise;

import com.cyvifen.security.PasswordManager;
import com.cyvifen.util.CurrentSettings;
import com.cyvifen.util.LogFormatter;
import com.cyvifen.xml.VxmlReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SocketHandler;

import javax.net.ssl.SSLException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Sends enterprise messages to the gateway and handles debug and error logging.
 */
public class Client
{
	static KeyStore clientks = null;
	static KeyStore hostks = 	null;
	static PasswordManager passManager = 	null;
	
	static Logger debugLogger = 	null;
	static Logger errorLogger = 	null;
	static ClientDebugListener debugListener = new ClientDebugListener();
	
	//enterprise opbjects tht operate asynchronously will be stored in this list
    static List<ExecuteAsync> threads = Collections.synchronizedList(new ArrayList<ExecuteAsync>());
    
    static class ClientDebugListener
	{
    	// Creates a Transformer object and caches it in a static variable
    	static javax.xml.transform.Transformer transformer = null;
    	public ClientDebugListener() 
    	{
    		try 
    		{
				// The transformer sits in a static field shared by all instances, and each
				// construction replaces it.
				transformer = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
			} 
    		catch (Exception e) 
			{
    			debug(Level.SEVERE,e.getMessage());
			}
		}
		public void debug(Level level, String text)
		{
			getDebugLogger().log(level, text);
		}
	    public void read(Level level, String text)
	    {
	    	getDebugLogger().log(level, "<< " + text);
	    }
	    public void write(Level level, String text)
	    {
			// With debug off, nothing is parsed or logged.
			if (!CurrentSettings.isDebug())
				return;

			try
			{
				org.xml.sax.InputSource is = new org.xml.sax.InputSource(new java.io.StringReader(text));
				javax.xml.parsers.DocumentBuilder db = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder();
				Document doc = db.parse(is);
				java.io.StringWriter sw = new java.io.StringWriter();
				javax.xml.transform.stream.StreamResult sr = new javax.xml.transform.stream.StreamResult(sw);
				// The parsed request is masked through getLoggableVXMLDocument before it is
				// serialized to the log.
				javax.xml.transform.dom.DOMSource xml = new javax.xml.transform.dom.DOMSource(Client.getLoggableVXMLDocument(doc));
				synchronized (transformer)
				{
					transformer.transform(xml, sr);
				}
				String xmlText = sw.toString();
				sw.close();
				getDebugLogger().log(level, ">> " + xmlText);
			}
			catch (Exception e)
			{
				// the request could not be masked, so it is not logged
				getDebugLogger().log(level, ">> Request not logged, it could not be masked: " + e.getMessage());
			}
	    }
	}

    // Returns a copy of the document with sensitive card fields dotted out
    public static Document getLoggableVXMLDocument(Document doc) throws ResultException
	{
		// This is a deep clone, so masking leaves the caller's document unchanged.
		Document ret = (Document)doc.cloneNode(true);
		try
		{
			XPath xPath = XPathFactory.newInstance().newXPath();
			dotoutNode((NodeList)xPath.evaluate("//Track2", ret.getDocumentElement(), XPathConstants.NODESET), "Track2");
			dotoutNode((NodeList)xPath.evaluate("//CCNumber", ret.getDocumentElement(), XPathConstants.NODESET), "CCNumber");
			dotoutNode((NodeList)xPath.evaluate("//PAN", ret.getDocumentElement(), XPathConstants.NODESET), "PAN");
			dotoutNode((NodeList)xPath.evaluate("//PINBlock", ret.getDocumentElement(), XPathConstants.NODESET), "PINBlock");
			dotoutNode((NodeList)xPath.evaluate("//CardSecurityCode", ret.getDocumentElement(), XPathConstants.NODESET), "CardSecurityCode");
			dotoutNode((NodeList)xPath.evaluate("//CardAddress", ret.getDocumentElement(), XPathConstants.NODESET), "CardAddress");
			dotoutNode((NodeList)xPath.evaluate("//CardZIPCode", ret.getDocumentElement(), XPathConstants.NODESET), "CardZIPCode");
			return ret;
		}
		catch(XPathExpressionException xpe)
		{
			throw new ResultException("Unable to convert XML Document to String : ", xpe);
		}
	}
    
    private static void dotoutNode(NodeList nodes, String type)
	{
		if (nodes != null && nodes.getLength() > 0)
		{
			for (int i=0; i < nodes.getLength(); i++)
			{
				Node node = nodes.item(i);
				if (node.getNodeType() == Node.ATTRIBUTE_NODE && node.getNodeValue() != null)
				{
					node.setNodeValue(dotout(node.getNodeValue(), type));
				}
				else if (node.getNodeType() == Node.ELEMENT_NODE)
				{
					// Only direct text children are dotted. Text inside nested child elements is
					// left as is.
					NodeList nodeList = node.getChildNodes();
					for (int j=0; j < nodeList.getLength(); j++)
					{
						Node child = nodeList.item(j);
						if(child.getNodeType() == Node.TEXT_NODE && child.getNodeValue() != null)
						{
							child.setNodeValue(dotout(child.getNodeValue(), type));
						}
					}
				}
			}
		}
	}
    
    public static String dotout(String s, String element)
	{
		// Values are trimmed before masking, so the result never keeps surrounding whitespace.
		// Track2, PAN and CCNumber keep some digits visible. Every other field is fully dotted.
		if (element.equals("Track2"))
			return dotoutTrack2(s.trim());
		else if (element.equals("PAN") || element.equals("CCNumber"))
			return dotoutPan(s.trim(), 0);
		else
			return Client.dotoutText(s.trim());
	}
    
    /// <summary>
	/// Casts out the part of the Number String that should be hidden
	/// </summary>
	/// <param name="pan">String to Dotout.</param>
	/// <param name="offset">Start position of the number section.</param>
	/// <returns>String of user data.</returns>
	/// <remarks>Assumes a number is a PAN.</remarks>
	public static String dotoutPan(String pan, int offset)
	{
		int numIndex = offset;
		while (numIndex < pan.length() && "0123456789".indexOf(pan.charAt(numIndex)) >= 0)
			numIndex++;
    
		// With no digit at offset there is nothing to mask.
		if (numIndex == offset)
			return pan;
    
		// Digits followed by '=' or 'D' are split at that separator. The number keeps its first 4
		// and last 4 digits. After the separator, 7 digits stay visible and the rest of that digit
		// run is dotted. For example 4111111111111111=25121011234567 becomes
		// 4111........1111=2512101.......
		if (pan.substring(numIndex).startsWith("=") || pan.substring(numIndex).startsWith("D"))
			return dotoutNumber(pan.substring(0, numIndex), offset, 4, 4, true) +
				   dotoutNumber(pan.substring(numIndex), 1, 7, 0, false);
		else                
			return dotoutNumber(pan, offset, 4, 4, true);
	}

	/// <summary>
	/// Casts out the part of the Number String that should be hidden
	/// </summary>
	/// <param name="number">String to Dotout.</param>
	/// <param name="offset">Start position of the number section.</param>
	/// <param name="first">Length of the initial visible section.</param>
	/// <param name="last">Length of the final visible section.</param>
	/// <returns>String of user data.</returns>
    public static String dotoutNumber(String number, int offset, int first, int last, boolean nonZero)
	{
		int numIndex = offset;
		while (numIndex < number.length() && "0123456789".indexOf(number.charAt(numIndex)) >= 0)
			numIndex++;

		// Without digits at offset the input is returned unchanged.
		if (numIndex == offset)
			return number;

		String numberLetter = null;
		if (nonZero)
			numberLetter = "123456789";
		else
			numberLetter = "0123456789";

		// With nonZero, leading zeros are skipped before the visible part is counted. The number
		// comes back unchanged if no qualifying digit is found, or if the run from it has fewer
		// than first + last + 1 digits. With first 4 and last 4, the 16-digit 4111111111111111
		// becomes 4111........1111.
		int start_Number = indexOfAny(number.substring(0, numIndex), numberLetter.toCharArray(), offset);
		if(start_Number >= 0 && numIndex - start_Number >= first + last + 1)
		{
			// Only the digit run is dotted. Any characters after it are kept as they are.
			return  number.substring(0, start_Number + first) +
				replicate('.', (numIndex - start_Number - (first + last))) +
				number.substring(numIndex - last);                            
		}
		else
			return number; 
	}

    public static int indexOfAny(String s, char chars[], int fromIndex)
  	{
  		// Returns the lowest index at or after fromIndex of any of chars, or -1 when none occurs.
  		int ret = -1;
  		for (int i = 0; i < chars.length; i++)
  		{
  			int n = s.indexOf(chars[i], fromIndex);
  			if (n >= 0 && (n < ret || ret == -1))
  				ret = n;
  		}
  		return ret;
  	}
    
    /// <summary>
	/// Casts out the part of the Track2 String that should be hidden
	/// </summary>
	/// <param name="track2">String to Dotout.</param>
	/// <returns>String of user data.</returns>
	/// <remarks>Checks if a Track2 is in hex and cast out.</remarks>
	public static String dotoutTrack2(String track2)
	{
		// An all-hex value is fully dotted, and that includes one made only of digits. Otherwise
		// the first character is skipped and the rest is masked as a PAN from offset 1.
		if (isHex(track2))
			return dotoutText(track2);
		else
			return dotoutPan(track2, 1);
	}

	/// <summary>
	/// Check if a string contains only hex characters
	/// </summary>
	/// <param name="input">String to check.</param>
	/// <returns bool="">Is the parsed string only hex.</returns>
	public static boolean isHex(String input)
	{
		for (int i = 0; i < input.length(); i++)
		{
			char ch = input.charAt(i);
			// An empty string passes this check and is treated as hex.
			if ((ch < '0' || ch > '9') && (ch < 'A' || ch > 'F') && (ch < 'a' || ch > 'f'))
				return false;
		}
		return true;
	}
			
	/// <summary>
	/// Casts out a section of information.
	/// </summary>
	/// <param name="s">String to dotout.</param>
	/// <returns>String of user data.</returns>
	public static String dotoutText(String s)
	{
		if(s.length() == 0)
			return s;
		else
			return replicate('.', s.length());
	}

	public static String replicate(char ch, int repeat)
	{
		char[] chars = new char[repeat];
		for (int i = 0; i < repeat; i++)
			chars[i] = ch;
		return new String(chars);
	}
	
    
	/**
	 * Execute the enteprise message asynchronously
	 * @param enterprise
	 * @param vxml
	 * @param rea
	 */
	public static void executeAsync(Enterprise enterprise, String vxml, ResultExceptionAction rea)
	{	
		// The thread is listed before it starts and removes itself when done. As a daemon it does
		// not keep the JVM alive, so requests still running at exit are abandoned.
		ExecuteAsync xa = new ExecuteAsync(enterprise,vxml,rea);
		threads.add(xa);
		xa.setDaemon(true);
		xa.start();
	}

	/**
	 * Execute enterprise message synchronously
	 * @param conn
	 * @param vxml
	 * @return
	 * @throws ResultException
	 */
	public static VxmlReader execute(HttpURLConnection conn,String vxml, ResultExceptionAction rea) throws ResultException
  {
  	InputStream instream = null;
  	// Locking on the connection lets only one request use a given connection object at a time. The
  	// body is written and the writer closed before the response is read.
  	synchronized (conn)
  	{
  		// UnknownHostException, SocketException and SSLException all extend IOException, so their
  		// handlers must stay ahead of it. Host and socket failures return code 2. SSL and other
  		// I/O failures return 255.
  		try
  		{
  			conn.setRequestProperty("Content-type", "text/html");
  			        
  			OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
  			writer.write(vxml);
  			writer.flush();
  			writer.close();

				if (CurrentSettings.isDebug())
					debugListener.write(Level.INFO, vxml);
  			
  			instream = conn.getInputStream();
        // HttpURLConnection.getInputStream throws an IOException for 4xx and 5xx statuses, so
        // those reach the IOException handler with code 255. This branch only sees the other
        // non-200 codes.
        int responseCode = conn.getResponseCode();
        if (responseCode != 200)
        {
        	Client.getErrorLogger().severe("Invalid response from gateway. [" + conn.getResponseCode() + " : " + conn.getResponseMessage() + "]");
        	return new VxmlReader(255,"Invalid response from gateway. [" + conn.getResponseCode() + " : " + conn.getResponseMessage() + "]",rea);
        }
        
        ByteArrayOutputStream resultStream = new ByteArrayOutputStream();

        byte[] arr = new byte[1024];
        int read = 0;

        while ((read = instream.read(arr, 0, arr.length)) != -1)
        	resultStream.write(arr, 0, read);
        	
        if (CurrentSettings.isDebug())
        	debugListener.read(Level.INFO, new String(resultStream.toByteArray()));
        	
  			return new VxmlReader(resultStream.toByteArray(), rea);
  		}
  		catch (UnknownHostException uhe)
  		{
    		Client.getErrorLogger().severe("Unknown host [" + uhe.getMessage() + "]");
    		return new VxmlReader(2,"Unknown host [" + uhe.getMessage() + "]",rea);
    	}
  		catch (SocketException se)
  		{
    		Client.getErrorLogger().severe("Communication error. [" + se.toString() +"]");
    		return new VxmlReader(2,"Communication error. [" + se.toString() +"]",rea);
  		}
  		catch (SSLException sse)
  		{
    		Client.getErrorLogger().severe("Encryption error. [" + sse.toString() +"]");
    		return new VxmlReader(255,"Encryption error. [" + sse.toString() +"]",rea);
  		}
  		catch (IOException ioe)
  		{
    		Client.getErrorLogger().severe("Communication error. [" + ioe.toString() +"]");
    		return new VxmlReader(255,"Communication error. [" + ioe.toString() +"]",rea);
  		}
  	}
  }

	static Hashtable<String, URL> downloadPaths = new Hashtable<String, URL>();
	/**
	 * Creates, or retrieves from hash, and returns a valid download path
	 * @param gatewayName
	 * @return
	 * @throws ResultException
	 */
	public static synchronized URL createDownloadPathURL(String gatewayName)
	throws ResultException
	{
		//only add paths that dont already exist in the hashtable
		if (!downloadPaths.containsKey(gatewayName))
		{
			// Each gateway's URL is built once and cached, so later settings changes are not
			// picked up for a cached name. A failed build caches nothing, so the next call tries
			// again.
			String protocol = "http";
			if(CurrentSettings.isGatewayUseSecure(gatewayName))
				protocol = "https";
			String address = CurrentSettings.getGatewayAddress(gatewayName);
			int port = 0;
			String portStr = null;
			if(CurrentSettings.isGatewayUseSecure(gatewayName))
				portStr = CurrentSettings.getGatewayPortSecure(gatewayName);
			else
				portStr = CurrentSettings.getGatewayPortClear(gatewayName);
			// The port must be a decimal integer string. Otherwise Integer.parseInt throws an
			// unwrapped NumberFormatException, and it does so before the address is checked.
			port = Integer.parseInt(portStr);
			String file = CurrentSettings.getGatewayDownloadPath(gatewayName);
		      //throw and exception if the gateway to be built has no defined address
      if (address == null || address.length() == 0)
        throw new ResultException("Gateway '" + gatewayName + "' not found in clientConfig file",(Throwable)null);

			try
			{
				downloadPaths.put(gatewayName, new java.net.URL(protocol, address, port,file));
			}
			catch(java.net.MalformedURLException ex)
			{
        throw new ResultException(null,ex);
			}

		}

		//return the required gateway path
		return downloadPaths.get(gatewayName);
	}
    
	static Hashtable<String, URL> uploadPaths = new Hashtable<String, URL>();
	/**
	 * Creates, or retrieves from hash, and returns a valid upload path
	 * @param gatewayName
	 * @return
	 * @throws ResultException
	 */
	public static synchronized URL createUploadPathURL(String gatewayName)
	throws ResultException
	{
		// This URL is cached per gateway name in the same way as the download path.
		if (!uploadPaths.containsKey(gatewayName))
		{
			String protocol;
			if(CurrentSettings.isGatewayUseSecure(gatewayName))
				protocol = "https";
			else
				protocol = "http";

			String address = CurrentSettings.getGatewayAddress(gatewayName);
			int port = 0;
			String portStr;
			if(CurrentSettings.isGatewayUseSecure(gatewayName))
				portStr = CurrentSettings.getGatewayPortSecure(gatewayName);
			else
				portStr = CurrentSettings.getGatewayPortClear(gatewayName);
			port = Integer.parseInt(portStr);
			String file = CurrentSettings.getGatewayUploadPath(gatewayName);

            //throw and exception if the gateway to be built has no defined address
            if (address == null || address.length() == 0)
                throw new ResultException("Gateway '" + gatewayName + "' not found in clientConfig file",(Throwable)null);

            //generate the upload java.net.URL
            try
            {
    			uploadPaths.put(gatewayName, new java.net.URL(protocol, address, port, file));
            }
            catch(java.net.MalformedURLException ex)
            {
                throw new ResultException(null,ex);
            }

		}

		return uploadPaths.get(gatewayName);

	}

	/**
	 * Creates and returns a valid gateway java.net.URL for the gatewayName specified
	 * @param gatewayName gateway alias
	 * @return java.net.URL
	 * @throws ResultException
	 */
    public static synchronized URL createGatewayPathURL(String gatewayName)
	throws ResultException
	{
		// Unlike the download and upload paths, this URL is rebuilt from settings on every call.
		String protocol;
		if(CurrentSettings.isGatewayUseSecure(gatewayName))
			protocol = "https";
		else
			protocol = "http";

		String address = CurrentSettings.getGatewayAddress(gatewayName);
		int port = 0;
		String portStr;
		if(CurrentSettings.isGatewayUseSecure(gatewayName))
			portStr = CurrentSettings.getGatewayPortSecure(gatewayName);
		else
			portStr = CurrentSettings.getGatewayPortClear(gatewayName);
		port = Integer.parseInt(portStr);
		String file = CurrentSettings.getGatewayPath(gatewayName);

		//throw and exception if the gateway to be built has no defined address
		if (address == null || address.length() == 0)
			throw new ResultException("Gateway '" + gatewayName + "' not found in clientConfig file",(Throwable)null);

		try
		{
			return new URL(protocol, address, port, file);
		}
		catch(java.net.MalformedURLException ex)
		{
			throw new ResultException(null,ex);
		}

	}
    
    public static Logger getDebugLogger()
	{
		if (debugLogger == null)
		{
			LogFormatter formatter = new LogFormatter();
			try
			{
				debugLogger = Logger.getAnonymousLogger();
				// Parent handlers are off, so records go only to the handlers added here. With
				// debug off the logger has none and drops everything.
				debugLogger.setUseParentHandlers(false);
				
				if (CurrentSettings.isDebug())
				{
					if (CurrentSettings.isDebugConsole())
					{
						ConsoleHandler conHandler = new ConsoleHandler();
						conHandler.setFormatter(formatter);
						debugLogger.addHandler(conHandler);
					}
					FileHandler flHandler = null;
					String debugFile = CurrentSettings.getDebugFile();
					if (debugFile != null && debugFile.length() > 0)
					{
						try
						{
							(new File(debugFile)).getAbsoluteFile().getParentFile().mkdirs();
						}
						catch (Exception ex)
						{
						}
						// The file is opened in append mode. A failed mkdirs above surfaces here
						// as an IOException.
						flHandler = new FileHandler(debugFile, true);
						flHandler.setFormatter(formatter);
						debugLogger.addHandler(flHandler);
					}
					String socketAddress = CurrentSettings.getDebugSocketAddress();
					int socketPort = CurrentSettings.getDebugSocketPort();
					// Socket logging needs both a non-empty address and a port of 0 or more.
					if (socketAddress != null && socketAddress.length() > 0 && socketPort > -1)
					{
						try
						{
							SocketHandler sktHandler = new SocketHandler(socketAddress, socketPort);
							sktHandler.setFormatter(formatter);
							debugLogger.addHandler(sktHandler);
						}
						catch(IOException e)
						{
							// The outer handler below catches this ResultException. A socket
							// failure therefore only produces a warning, and the handlers already
							// added stay in place.
							throw new ResultException("Error debugging to socket '" + socketAddress + ":" + socketPort + "'. ",e);
						}
					}
				}
			}
			catch (Exception e)
			{
				// A console handler is added only when none was configured, so the warning still
				// reaches the console.
				if (!CurrentSettings.isDebugConsole())
				{
					ConsoleHandler conHandler = new ConsoleHandler();
					conHandler.setFormatter(formatter);
					debugLogger.addHandler(conHandler);
				}
				debugLogger.warning("Error initializing Debug Logger. " + e.getMessage());
			}
		}
		return debugLogger;
	}
    
    public static Logger getErrorLogger()
	{
		if (errorLogger == null)
		{
			try
			{
				errorLogger = Logger.getAnonymousLogger();
				errorLogger.setUseParentHandlers(false);
				// Output rotates across 5 files of up to 512000 bytes each and is appended to
				// existing files.
				FileHandler fileHandler = new FileHandler(CurrentSettings.getErrorFile(), 512000, 5, true);
				errorLogger.addHandler(fileHandler);
			}
			catch (Exception e)
			{
				// If the file handler cannot be created, errors go to the console instead.
				errorLogger.addHandler(new ConsoleHandler());
				errorLogger.severe("Error initializing Error Logger. " + e.getMessage());
			}
		}
		return errorLogger;		
	}
    
    public static boolean createFile(File file) throws IOException
    {
    	File folder = file.getCanonicalFile().getParentFile();
    	if (folder.mkdirs() || folder.isDirectory())
			return file.createNewFile();
    	else
    		return false;
    }
    
    //enterprise opbjects tht operate asynchronously will be a thread object
    static class ExecuteAsync extends Thread
    {
		//the enterprise object whose message is executed
        private Enterprise enterprise;
      
        //vxml string sent to the GW
        private String data;
        //resultExceptionAction object used for alternative exit actions requested by the integrator

        ResultExceptionAction resultExceptionAction;
        ResultException exception = null;

        /**
         * The result, or any exception, is passed back to the enterprise object
         * through its executed() methods.
         * 
         * @param ent the enterprise object sending the message
         * @param dataString the string of the message sent the payment gateway
         * @param rea
         * 				  implementation of the ResultExceptionAction interface which defines
         * 					results to be executed in the case of an exception
         */
        public ExecuteAsync(Enterprise ent, String dataString, ResultExceptionAction rea)
        {
        	enterprise = ent;
        	data = dataString;
            resultExceptionAction = rea;
        }

        public void run()
        {
            HttpURLConnection conn = null;
            // Every outcome reaches the enterprise through executed(): a reader, the
            // ResultException, or any other Throwable wrapped in one.
            try
            {
            	URL url = Client.createGatewayPathURL(enterprise.getGateway());
            	
				  conn = HttpHelper.createHttpURLConnection(url, enterprise.certificateID, enterprise.getTimeout(), enterprise.isKeepAlive());
				
              VxmlReader reader = Client.execute(conn, data,resultExceptionAction);
              enterprise.executed(reader);
            }
            catch(ResultException rex)
            {
              enterprise.executed(rex);
            }
            catch(Throwable t)
            {
              enterprise.executed(new ResultException(null,t));
            }
            finally
            {
                // The connection is closed and the thread leaves Client.threads whether or not the
                // request succeeded.
                if (conn != null)
                	conn.disconnect();
              
            	Client.threads.remove(this);
            }
        }
    }
}
