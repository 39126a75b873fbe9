/*
 * Loads, caches, migrates and writes the client's XML configuration, kept in a folder under the
 * running Java runtime's lib directory, and exposes typed getters and setters over it. Settings
 * accessors read through getDocument, which keeps one parsed DOM in a static field and re-reads
 * the file whenever it is missing or its modification time differs from the one recorded at the
 * last load. When no config file exists, readConfigFile builds one from an older-format file,
 * upgraded by updateXml, or from built-in defaults, and saves it. Lookups go through getNode and
 * getXPath, which fall back to caller defaults. Setters edit the shared DOM through setNodeValue
 * and rewrite the whole file with saveConfigFile; every method that loads the document is static
 * synchronized, or delegates to one that is.
 */
package com.cyvifen.util;

import com.cyvifen.enterprise.Client;
import com.cyvifen.enterprise.Enterprise;
import com.cyvifen.enterprise.ResultException;
import com.cyvifen.enterprise.ResultExceptionAction;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Timestamp;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@SuppressWarnings("static-method")
public class CurrentSettings
{
	/**
	 * Root folder for the config file, logs and key material, placed under the running JRE's lib
	 * directory; getDocument creates it and its subfolders on each load or reload.
	 */
	private static final File CYVIFEN_PATH = new File(System.getProperty("java.home") + File.separator + "lib" + File.separator + "cyvifen");
	private static final File CONFIG_FILE = new File(CYVIFEN_PATH, "cyviFenClient.config");
	private static final File LOG_PATH = new File(CYVIFEN_PATH, "logs");
	private static final File SECURITY_PATH = new File(CYVIFEN_PATH, "security");
	private static final String LS = System.getProperty("line.separator");
	public static final File DEFAULT_CACERTS_FILE = new File(System.getProperty("java.home") + File.separator + "lib" + File.separator + "security" + File.separator + "cacerts");
	private static final File DEFAULT_ERROR_FILE = new File(LOG_PATH, "cyviFenClientErrors.txt");
	public static final File DEFAULT_KEYRING_FILE = new File(SECURITY_PATH, "keyring");
	private static final File DEFAULT_KEYSTORE_FILE = new File(SECURITY_PATH, "cyviFen.keys");
	private static final String DEFAULT_KEYSTORE_PASSWORD = "cyviFen";
	private static final String DEFAULT_CACERTS_PASSWORD = "changeit";
	/**
	 * Template parsed only when neither the current nor the older config file exists. ERRORFILE
	 * and KEYSTOREFILE hold bare file names, so getErrorFile and getKeyStore_File resolve them
	 * into LOG_PATH and SECURITY_PATH. DEFAULTGATEWAY starts empty, so getGateway(null) yields
	 * null until setGateway stores a name.
	 */
	private static final String DEFAULT_CONFIG_FILE_CONTENTS = new StringBuilder()
		.append("<XML>").append(LS)
		.append("\t<GATEWAYS>").append(LS)
		.append("\t\t<DEFAULTS>").append(LS)
		.append("\t\t\t<VERSION>2.0</VERSION>").append(LS)
		.append("\t\t\t<TIMEOUT>60</TIMEOUT>").append(LS)
		.append("\t\t\t<FILETRANSFERTIMEOUT>120</FILETRANSFERTIMEOUT>").append(LS)
		.append("\t\t\t<ERRORFILE>").append(DEFAULT_ERROR_FILE.getName()).append("</ERRORFILE>").append(LS)
		.append("\t\t\t<KEYSTOREFILE>").append(DEFAULT_KEYSTORE_FILE.getName()).append("</KEYSTOREFILE>").append(LS)
		.append("\t\t\t<KEYSTOREPASSWORD>").append(DEFAULT_KEYSTORE_PASSWORD).append("</KEYSTOREPASSWORD>").append(LS)
		.append("\t\t\t<CACERTSPASSWORD>").append(DEFAULT_CACERTS_PASSWORD).append("</CACERTSPASSWORD>").append(LS)
		.append("\t\t\t<DEFAULTGATEWAY></DEFAULTGATEWAY>").append(LS)
		.append("\t\t</DEFAULTS>").append(LS)
		
		.append("\t\t<GATEWAY Name='nedbank'>").append(LS)
		.append("\t\t\t<ADDRESS>gateway-za.example</ADDRESS>").append(LS)
		.append("\t\t\t<PATH>/cyviFenGateway/Gateway.aspx</PATH>").append(LS)
		.append("\t\t\t<DEFAULTCERTIFICATEID></DEFAULTCERTIFICATEID>").append(LS)
		.append("\t\t</GATEWAY>").append(LS)
		
		.append("\t\t<GATEWAY Name='host'>").append(LS)
		.append("\t\t\t<ADDRESS>gateway-host.example</ADDRESS>").append(LS)
		.append("\t\t\t<PATH>/cyviFenGateway/Gateway.aspx</PATH>").append(LS)
		.append("\t\t\t<DEFAULTCERTIFICATEID></DEFAULTCERTIFICATEID>").append(LS)
		.append("\t\t</GATEWAY>").append(LS)
		
		.append("\t\t<GATEWAY Name='cbz'>").append(LS)
		.append("\t\t\t<ADDRESS>gateway-host.example</ADDRESS>").append(LS)
		.append("\t\t\t<PATH>/cyviFenGateway/Gateway.aspx</PATH>").append(LS)
		.append("\t\t\t<DEFAULTCERTIFICATEID></DEFAULTCERTIFICATEID>").append(LS)
		.append("\t\t</GATEWAY>").append(LS)
		
		.append("\t\t<GATEWAY Name='im'>").append(LS)
		.append("\t\t\t<ADDRESS>gateway-host.example</ADDRESS>").append(LS)
		.append("\t\t\t<PATH>/cyviFenGateway/Gateway.aspx</PATH>").append(LS)
		.append("\t\t\t<DEFAULTCERTIFICATEID></DEFAULTCERTIFICATEID>").append(LS)
		.append("\t\t</GATEWAY>").append(LS)
		
		.append("\t\t<GATEWAY Name='dashen'>").append(LS)
		.append("\t\t\t<ADDRESS>gateway-host.example</ADDRESS>").append(LS)
		.append("\t\t\t<PATH>/cyviFenGateway/Gateway.aspx</PATH>").append(LS)
		.append("\t\t\t<DEFAULTCERTIFICATEID></DEFAULTCERTIFICATEID>").append(LS)
		.append("\t\t</GATEWAY>").append(LS)
		
		.append("\t\t<GATEWAY Name='ctlnigeria'>").append(LS)
		.append("\t\t\t<ADDRESS>gateway-ng.example</ADDRESS>").append(LS)
		.append("\t\t\t<PATH>/cyviFenGateway/Gateway.aspx</PATH>").append(LS)
		.append("\t\t\t<DEFAULTCERTIFICATEID></DEFAULTCERTIFICATEID>").append(LS)
		.append("\t\t</GATEWAY>").append(LS)
		
		.append("\t\t<GATEWAY Name='chams'>").append(LS)
		.append("\t\t\t<ADDRESS>gateway-c2.example</ADDRESS>").append(LS)
		.append("\t\t\t<PATH>/cyviFenGateway/Gateway.aspx</PATH>").append(LS)
		.append("\t\t\t<DEFAULTCERTIFICATEID></DEFAULTCERTIFICATEID>").append(LS)
		.append("\t\t</GATEWAY>").append(LS)
		
		.append("\t\t<GATEWAY Name='iveriqa'>").append(LS)
		.append("\t\t\t<ADDRESS>gateway-qa.example</ADDRESS>").append(LS)
		.append("\t\t\t<PATH>/cyviFenGateway/Gateway.aspx</PATH>").append(LS)
		.append("\t\t\t<DEFAULTCERTIFICATEID></DEFAULTCERTIFICATEID>").append(LS)
		.append("\t\t</GATEWAY>").append(LS)
		
		.append("\t</GATEWAYS>").append(LS)
		.append("</XML>")
		.toString();
	/**
	 * Parsed configuration shared by all accessors; getDocument replaces it wholesale, and the
	 * setters edit it in place before saving it.
	 */
	private static Document xmlDocument = null;
	/**
	 * Modification time of CONFIG_FILE as of the last read or first save; isConfigFileChanged
	 * compares against it to decide on a reload.
	 */
	private static long configFileLastModified = 0L;

	/**
	 * Returns the cached DOM, reloading when nothing is cached or the file changed on disk. Every
	 * caller holds the class lock, since this reads and replaces the shared static fields.
	 */
	private static Document getDocument()
		throws ResultException
	{
		if (xmlDocument == null || isConfigFileChanged())
		{
			// Folders are created before reading so that a freshly built config can be saved into
			// an existing directory; the mkdir results are not checked.
			CYVIFEN_PATH.mkdirs();
			// A single-level mkdir is enough because CYVIFEN_PATH was just created.
			SECURITY_PATH.mkdir();
			LOG_PATH.mkdirs();
			xmlDocument = readConfigFile();
		}
		return xmlDocument;
	}

	private static boolean isConfigFileChanged()
	{
		// A missing file counts as changed, so each call reloads and readConfigFile writes a new
		// file. Saves made by the setters also move the timestamp, so the next access re-parses
		// what was just written.
		return CONFIG_FILE == null || !CONFIG_FILE.exists() || CONFIG_FILE.lastModified() != configFileLastModified;
	}

	/**
	 * Parses CONFIG_FILE when it exists; otherwise it migrates the older-format file or parses the
	 * built-in template, then writes the result as CONFIG_FILE. Parse, I/O and parser-setup
	 * failures come back as ResultException with no message, and the cached document stays as it
	 * was because getDocument assigns only on return.
	 */
	private static Document readConfigFile()
		throws ResultException
	{
		Document doc = null;
		BufferedReader reader = null;

		try
		{
			if (CONFIG_FILE.exists())
			{
				// Decoded with the platform default charset; skipBOM drops any leading characters
				// before the first '<' so the parser starts at markup.
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(CONFIG_FILE)));
				skipBOM(reader);
				InputSource is = new InputSource(reader);
				doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);

				// Closed and cleared on the success path so the finally block only closes a reader
				// left open by an exception.
				reader.close();
				reader = null;
			}
			else
			{
				// Older config file name; its contents are upgraded by updateXml and the file is
				// removed once parsed.
				File oldConfigFile = new File(CYVIFEN_PATH, "clientconfig");
				
				if (oldConfigFile.exists())
				{
					reader = new BufferedReader(new InputStreamReader(new FileInputStream(oldConfigFile)));
					InputSource is = new InputSource(reader);
					doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);

					updateXml(doc, doc.getDocumentElement());

					reader.close();
					reader = null;

					// Deleted before the new file is written below; the delete result is ignored.
					oldConfigFile.delete();
				}
				else
				{
					InputSource is = new InputSource(new StringReader(DEFAULT_CONFIG_FILE_CONTENTS));
					doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
				}

				// Both the migrated and the template documents are written out, so later loads
				// take the first branch.
				saveConfigFile(doc);
			}
			
			// Recorded after any save so the newly written file does not count as changed on the
			// next access.
			configFileLastModified = CONFIG_FILE.lastModified();
		}
		catch (SAXException se)
		{
			throw new ResultException(null, se);
		}
		catch (IOException e)
		{
			throw new ResultException(null, e);
		}
		catch (ParserConfigurationException e)
		{
			throw new ResultException(null, e);
		}
		catch (FactoryConfigurationError e)
		{
			throw new ResultException(null, e);
		}
		finally
		{
			try
			{
				if (reader != null)
				{
					reader.close();
				}
			}
			catch (Exception e)
			{
				//
			}
		}
		
		return doc;
	}
	
	/**
	 * Scans at most four characters for '<' and skips the ones before it; if none is found,
	 * nothing is skipped. Example: a stream starting with one byte-order-mark character and then
	 * '<' finds '<' at index 1, resets, and reads one character away. Only the low byte of each
	 * character is compared, and a reader without mark support is left alone, though the
	 * BufferedReader passed in supports it.
	 */
	private static void skipBOM(Reader r)
		throws IOException
	{
		final int maxCount = 4;
		int rv;
		int pos = 0;
		char expectedCh = '<';

		if (!r.markSupported())
		{
			return;
		}

		// Marks the start so the probe reads can be undone by reset.
		r.mark(maxCount);
		for (int i = 0; i < maxCount; i++)
		{
			if ((rv = r.read()) == -1)
				break;
			if ((char)(rv & 0xFF) == expectedCh)
			{
				pos = i;
				break;
			}
		}
		r.reset();

		for (int i = 0; i < pos; i++)
		{
			r.read();
		}
	}

	/**
	 * Recursive walk that upgrades an older-format document in place: it ensures DEFAULTS has a
	 * DEFAULTGATEWAY, forces every VERSION element to 2.0 and every PATH element to the current
	 * gateway path, and renames the legacy gateway Name attribute.
	 */
	private static void updateXml(Document doc, Node node)
	{
		if (node.getNodeType() == Node.ELEMENT_NODE)
		{
			if (node.getNodeName().equals("DEFAULTS"))
			{
				Node child = node.getFirstChild();
				// Scans all direct children so an existing DEFAULTGATEWAY, even an empty one, is
				// kept untouched.
				boolean noDefaultGateway = true;
				while (child != null)
				{
					if (child.getNodeName().equals("DEFAULTGATEWAY"))
					{
						noDefaultGateway = false;
					}
					child = child.getNextSibling();
				}
				
				if (noDefaultGateway)
				{
					Element e = doc.createElement("DEFAULTGATEWAY");
					e.appendChild(doc.createTextNode(""));
					node.appendChild(e);
				}
			}
			else if (node.getNodeName().equals("VERSION"))
			{
				setNodeValue(node, "2.0");
			}
			else if (node.getNodeName().equals("GATEWAY"))
			{
				Node name = node.getAttributes().getNamedItem("Name");
				if (name != null && name.getNodeValue().equals("nedcor"))
				{
					name.setNodeValue("nedbank");
				}
			}
			else if (node.getNodeName().equals("PATH"))
			{
				setNodeValue(node, "/cyviFenGateway/Gateway.aspx");
			}
			
			// Children are visited after the node's own update, so a DEFAULTGATEWAY appended just
			// above is also walked.
			for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling())
			{
				updateXml(doc, n);
			}
		}
	}

	/**
	 * Serializes the whole DOM over CONFIG_FILE, replacing its previous contents, with indentation
	 * turned on. Any failure, including a write error, becomes a ResultException.
	 * configFileLastModified is not updated here, so the next getDocument call reloads the saved
	 * file.
	 */
	private static void saveConfigFile(Document doc)
		throws ResultException
	{
		try
		{
			FileWriter fw = new FileWriter(CONFIG_FILE, false);
			Transformer t = TransformerFactory.newInstance().newTransformer();

			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.setOutputProperty(OutputKeys.METHOD, "xml");
			t.transform(new DOMSource(doc), new StreamResult(fw));
			
			fw.flush();
			fw.close();
		}
		catch (Exception e)
		{
			throw new ResultException("Error saving config file", e);
		}
	}

	/**
	 * Returns the trimmed text of the first node matching xpath, or defaultValue when nothing
	 * matches or the node has no text child. Example: <PATH></PATH> parses with no text child, so
	 * getGatewayPath returns its built-in default. A null doc causes a NullPointerException in
	 * getNode, which is logged and answered with the default.
	 */
	private static String getXPath(Document doc, String xpath, String defaultValue)
		throws ResultException
	{
		try
		{
			Node node = getNode(doc, xpath);
			if (node == null)
				return defaultValue;
			
			String v = getNodeText(node);
			if (v == null)
				return defaultValue;
			else
				return v.trim();
		}
		catch (ResultException re)
		{
			throw re;
		}
		catch (NullPointerException e)
		{
			Client.getErrorLogger().severe("Config file not found. " + e.getMessage());
			return defaultValue;
		}
	}
	
	/**
	 * Evaluates xpath against the root element with a new XPath object per call and returns the
	 * first match in document order, or null. Callers build expressions by placing gateway names
	 * inside single quotes, so a name containing an apostrophe gives an invalid expression,
	 * reported as ResultException with no message.
	 */
	private static Node getNode(Document doc, String xpath)
		throws ResultException
	{
		try
		{
			return (Node)XPathFactory.newInstance().newXPath().evaluate(xpath, doc.getDocumentElement(), XPathConstants.NODE);
		}
		catch (XPathExpressionException e)
		{
			throw new ResultException(null, e);
		}
	}
	
	public static String getConfigFilePath()
	{
		return CONFIG_FILE.getAbsolutePath();
	}
	
	/**
	 * Returns the Name attribute of each GATEWAY under GATEWAYS that has one, in document order,
	 * or an empty array when there are none. Any failure, including a load error, is wrapped with
	 * a fixed message.
	 */
	public static synchronized String[] getAvailibleGateways()
		throws ResultException
	{
		Vector<String> gatewayNames = new Vector<String>();

		try
		{
			NodeList gateways = (NodeList)XPathFactory.newInstance()
				.newXPath()
				.evaluate("//GATEWAYS/GATEWAY[@Name]", getDocument().getDocumentElement(), XPathConstants.NODESET);

			for (int i = 0; i < gateways.getLength(); i++)
			{
				gatewayNames.add(getNodeText(gateways.item(i).getAttributes().getNamedItem("Name")));
			}
		}
		catch (Exception e)
		{
			throw new ResultException("Error retrieving gateway list from the config file", e);
		}

		return gatewayNames.toArray(new String[] {});
	}
	
	/**
	 * True for any VERSION other than exactly 1.0; since getVersion falls back to 2.0 on a missing
	 * element or an error, those cases also give true.
	 */
	public static boolean isVXML2()
	{
		return !getVersion().equals("1.0");
	}

	/**
	 * Proxy host and port default to null and rethrow load errors after logging, while username
	 * and password below default to empty strings and swallow those errors.
	 */
	public static synchronized String getProxyHost()
		throws ResultException
	{
		try
		{
			return getXPath(getDocument(), "//DEFAULTS/PROXY_HOST", null);
		}
		catch (ResultException e)
		{
			Client.getErrorLogger().warning("Config file error: Unable to retrieve DEFAULTS/PROXY_HOST value.");
			throw e;
		}
	}

	public static synchronized String getProxyPort()
		throws ResultException
	{
		try
		{
			return getXPath(getDocument(), "//DEFAULTS/PROXY_PORT", null);
		}
		catch (ResultException e)
		{
			Client.getErrorLogger().warning("Config file error: Unable to retrieve DEFAULTS/PROXY_PORT value.");
			throw e;
		}
	}

	public static synchronized String getProxyUsername()
	{
		try
		{
			return getXPath(getDocument(), "//DEFAULTS/PROXY_USERNAME", "");
		}
		catch (ResultException e)
		{
			Client.getErrorLogger().warning("Config file error: Unable to retrieve DEFAULTS/PROXY_USERNAME value.");
			return "";
		}
	}

	public static synchronized String getProxyPassword()
	{
		try
		{
			return getXPath(getDocument(), "//DEFAULTS/PROXY_PASSWORD", "");
		}
		catch (ResultException e)
		{
			Client.getErrorLogger().warning("Config file error: Unable to retrieve DEFAULTS/PROXY_PASSWORD value.");
			return "";
		}
	}

	/**
	 * Resolves against the cached document, loading it if needed; the private overload does the
	 * work.
	 */
	public static String getGateway(String gateway)
	{
		return getGateway(null, gateway);
	}
	
	/**
	 * An explicit non-blank name wins, trimmed, without reading the document; otherwise
	 * DEFAULTGATEWAY is read from doc, or from the loaded document when doc is null, and a blank
	 * value yields null. Load or XPath errors are logged and answered with null. Example: " host "
	 * returns "host".
	 */
	private static synchronized String getGateway(Document doc, String gateway)
	{
		try
		{
			String g;
			if (gateway != null && gateway.trim().length() != 0)
			{
				g = gateway.trim();
			}
			else
			{
				if (doc == null)
				{
					doc = getDocument();
				}

				g = getXPath(doc, "//DEFAULTS/DEFAULTGATEWAY", "").trim();
				if (g.length() == 0)
				{
					return null;
				}
			}

			if (g.equals("nedcor"))
			{
				// Map the legacy gateway name to its current one.
				g = "nedbank";
			}
			
			return g;
		}
		catch (ResultException e)
		{
			Client.getErrorLogger().severe("Error retrieving default gateway. " + e.getMessage());
		}

		return null;
	}

	/**
	 * Stores a new default gateway and saves, but only when the normalized name exists as a
	 * GATEWAY element and differs from the current default. Blank input is ignored, and an unknown
	 * gateway or a save failure is logged, not thrown. Example: with the template's empty
	 * DEFAULTGATEWAY, setGateway("host") finds that gateway, sees the current default as null,
	 * writes "host" and rewrites the file.
	 */
	public static synchronized void setGateway(String gateway)
	{
		try
		{
			if (gateway == null || gateway.trim().length() == 0)
				return;

			Document doc = getDocument();
			gateway = getGateway(doc, gateway);
			
			if (getNode(doc, "//GATEWAY[@Name='" + gateway + "']") == null)
				throw new ResultException("GATEWAY \"" + gateway + "\" not found", (Throwable)null);

			// getGateway with null reads the stored default from the same doc; an unset default is
			// null, which never equals the name, so the write happens.
			if (!gateway.equals(getGateway(doc, null)))
			{
				Node gw = getNode(doc, "//DEFAULTS/DEFAULTGATEWAY");

				// Creates the element under DEFAULTS when an older file lacks it.
				if (gw == null)
				{
					gw = getNode(doc, "//DEFAULTS");
					gw = gw.appendChild(doc.createElement("DEFAULTGATEWAY"));
				}

				setNodeValue(gw, gateway);
				saveConfigFile(doc);
			}
		}
		catch (ResultException e)
		{
			Client.getErrorLogger().severe("Error setting default gateway. " + e.getMessage());
		}
	}
	
	/**
	 * String form of getCertificateGuid; an empty string when no certificate ID is found or it is
	 * a null Guid.
	 */
	public static String getCertificateID(String gateway, String certificateID)
	{
		Guid cid = getCertificateGuid(gateway, certificateID);
		return (cid == null ? "" : cid.toString());
	}
	
	/**
	 * An explicit non-blank certificateID is parsed as given and gateway is not consulted. A blank
	 * one is replaced by the gateway's DEFAULTCERTIFICATEID, where gateway falls back to the
	 * default gateway. A Guid reporting isNull, an unresolvable gateway or any exception,
	 * including one from the Guid constructor, gives null; only the exception is logged.
	 */
	public static synchronized Guid getCertificateGuid(String gateway, String certificateID)
	{
		try
		{
			if (certificateID == null || certificateID.trim().length() == 0)
			{
				Document doc = getDocument();
				gateway = getGateway(doc, gateway);
				
				if (gateway == null)
					return null;
				
				certificateID = getXPath(doc, "//GATEWAY[@Name='" + gateway + "']/DEFAULTCERTIFICATEID", "");
			}
			
			Guid guid = new Guid(certificateID);
			return (guid.isNull() ? null : guid);
		}
		catch (Exception e)
		{
			Client.getErrorLogger().severe("Error retrieving default certificate ID for gateway \"" + gateway + "\". " + e.getMessage());
		}
		
		return null;
	}

	/**
	 * Normalizes certificateID through Guid and returns quietly when that yields an empty string
	 * or no gateway can be resolved. It writes DEFAULTCERTIFICATEID, creating it under the gateway
	 * if absent, and saves only when the value differs from the stored one. Failures, including an
	 * unknown gateway, are logged rather than thrown.
	 */
	public static synchronized void setCertificateID(String gateway, String certificateID)
	{
		try
		{
			certificateID = new Guid(certificateID).toString();
			
			if (certificateID.length() == 0)
				return;

			Document doc = getDocument();
			gateway = getGateway(doc, gateway);
			
			if (gateway == null)
				return;

			// The comparison reads through getCertificateID, which re-enters the class lock and
			// normally sees the same cached document.
			if (!certificateID.equals(getCertificateID(gateway, null)))
			{
				Node gw = getNode(doc, "//GATEWAY[@Name='" + gateway + "']/DEFAULTCERTIFICATEID");

				if (gw == null)
				{
					gw = getNode(doc, "//GATEWAY[@Name='" + gateway + "']");
					
					if (gw == null)
						throw new ResultException("GATEWAY \"" + gateway + "\" not found", (Throwable)null);
					
					gw = gw.appendChild(doc.createElement("DEFAULTCERTIFICATEID"));
				}

				setNodeValue(gw, certificateID);
				saveConfigFile(doc);
			}
		}
		catch (Exception e)
		{
			Client.getErrorLogger().severe("Error setting default certificate ID for gateway \"" + gateway + "\". " + e.getMessage());
		}
	}

	/**
	 * Returns today's stored session key for gateway and type, or null. The data sits in an
	 * element named by type in upper case plus TRACK2SESSIONDATA, so type "abc" reads
	 * ABCTRACK2SESSIONDATA/KEY and /DATE. A key counts only when DATE equals the current local
	 * date as yyyymmdd, so a key stored on an earlier day is ignored.
	 */
	private static synchronized String getConfigTrack2SessionKey(String gateway, String type)
	{
		try
		{
			Document doc = getDocument();
			gateway = getGateway(doc, gateway);
			
			if (gateway == null)
				return null;

			type = type.toUpperCase();
			String key = getXPath(doc, "//GATEWAY[@Name='" + gateway + "']/" + type + "TRACK2SESSIONDATA/KEY", "").trim();

			if (key.length() == 0)
				return null;

			String date = getXPath(doc, "//GATEWAY[@Name='" + gateway + "']/" + type + "TRACK2SESSIONDATA/DATE", "").trim();
			// Timestamp.toString gives yyyy-mm-dd hh:mm:ss.f...; the substrings keep characters
			// 0-3, 5-6 and 8-9, dropping the dashes to form yyyymmdd.
			String now = new Timestamp(System.currentTimeMillis()).toString();

			if (date.equals(now.substring(0, 4) + now.substring(5, 7) + now.substring(8, 10)))
				return key;
		}
		catch (Exception e)
		{
			Client.getErrorLogger().severe("Error retrieving " + type.toLowerCase() + " track2 session data for gateway \"" + gateway + "\". " + e.getMessage());
		}

		return null;
	}

	/**
	 * Writes key and today's yyyymmdd date under the gateway's session-data element, creating that
	 * element, KEY and DATE as needed, then saves. gateway is used as given, so the caller passes
	 * an already resolved name; an unknown gateway is logged, not thrown.
	 */
	private static synchronized void setConfigTrack2SessionKey(String gateway, String type, String key)
	{
		try
		{
			type = type.toUpperCase();
			Document doc = getDocument();

			Node gw = getNode(doc, "//GATEWAY[@Name='" + gateway + "']/" + type + "TRACK2SESSIONDATA");
			if (gw == null)
			{
				gw = getNode(doc, "//GATEWAY[@Name='" + gateway + "']");
				if (gw == null)
					throw new ResultException("GATEWAY \"" + gateway + "\" not found", (Throwable)null);
				
				gw = gw.appendChild(doc.createElement(type + "TRACK2SESSIONDATA"));
			}

			// Looked up after any container creation above; XPath runs over the live DOM, so a
			// just-appended container is found but has no KEY yet.
			Node kn = getNode(doc, "//GATEWAY[@Name='" + gateway + "']/" + type + "TRACK2SESSIONDATA/KEY");
			if (kn == null)
				kn = gw.appendChild(doc.createElement("KEY"));

			setNodeValue(kn, key);

			Node dn = getNode(doc, "//GATEWAY[@Name='" + gateway + "']/" + type + "TRACK2SESSIONDATA/DATE");
			if (dn == null)
				dn = gw.appendChild(doc.createElement("DATE"));

			String now = new Timestamp(System.currentTimeMillis()).toString();
			setNodeValue(dn, now.substring(0, 4) + now.substring(5, 7) + now.substring(8, 10));

			saveConfigFile(doc);
		}
		catch (Exception e)
		{
			Client.getErrorLogger().severe("Error setting " + type.toLowerCase() + " track2 session data for gateway \"" + gateway + "\". " + e.getMessage());
		}
	}

	/**
	 * Resolves the gateway, returns today's stored key if there is one, and otherwise requests one
	 * through Enterprise and stores it. A missing gateway is both logged and thrown. The stored
	 * and returned value joins the Track2SessionKey and MACTrack2SessionKey tags with a colon.
	 */
	public static String getTrack2SessionKey(String gateway, String keyType)
		throws ResultException
	{
		if ((gateway = getGateway(gateway)) == null)
		{
			Client.getErrorLogger().severe("Gateway not set and no default gateway specified.");
			throw new ResultException("Gateway not set and no default gateway specified.", (Throwable)null);
		}

		String key = getConfigTrack2SessionKey(gateway, keyType);
		if (key != null)
			return key;

		// The calls run in order: configure the client, prepare the Security/GetTrack2SessionKey
		// request with keyType, close the element, then execute before reading response tags.
		Enterprise client = new Enterprise();
		client.setResultExceptionAction(ResultExceptionAction.RESULT_EXCEPTION_ON_UNSUCCESSFUL);
		client.setGateway(gateway);
		client.prepare("Security", "GetTrack2SessionKey", null, keyType);
		client.closeElement();
		client.execute();

		String trackKey = client.getTag("Track2SessionKey") + ":" + client.getTag("MACTrack2SessionKey");
		// Stored with today's date, so later calls on the same day skip the gateway request.
		setConfigTrack2SessionKey(gateway, keyType, trackKey);
		
		return trackKey;
	}
	
	/**
	 * Unlike the other gateway getters, a missing or empty ADDRESS is an error rather than a
	 * default.
	 */
	public static synchronized String getGatewayAddress(String gateway)
		throws ResultException
	{
		String address = getXPath(getDocument(), "//GATEWAYS/GATEWAY[@Name='" + gateway + "']/ADDRESS", "");
		if (address == null || address.length() == 0)
			throw new ResultException("Could not find gateway '" + gateway + "' in the config file.", (Throwable)null);
		
		return address;
	}
	
	public static synchronized String getGatewayPath(String gateway)
		throws ResultException
	{
		return getXPath(getDocument(), "//GATEWAYS/GATEWAY[@Name='" + gateway + "']/PATH", "/cyviFenGateway/Gateway.aspx");
	}

	public static synchronized String getGatewayDownloadPath(String gateway)
		throws ResultException
	{
		return getXPath(getDocument(), "//GATEWAYS/GATEWAY[@Name='" + gateway + "']/DOWNLOADPATH", "/cyviFenLoader/Download.aspx");
	}

	public static synchronized String getGatewayUploadPath(String gateway)
		throws ResultException
	{
		return getXPath(getDocument(), "//GATEWAYS/GATEWAY[@Name='" + gateway + "']/UPLOADPATH", "/cyviFenLoader/Upload.aspx");
	}
	
	/**
	 * SECURE defaults to on, and a value getBoolean does not recognise also counts as secure.
	 */
	public static synchronized boolean isGatewayUseSecure(String gateway)
		throws ResultException
	{
		String secure = getXPath(getDocument(), "//GATEWAYS/GATEWAY[@Name='" + gateway + "']/SECURE", "on");
		
		return getBoolean(secure, true);
	}
	
	/**
	 * Ports are returned as strings; an absent element gives 80 for clear and 443 for secure.
	 */
	public static synchronized String getGatewayPortClear(String gateway)
		throws ResultException
	{
		return getXPath(getDocument(), "//GATEWAY[@Name='" + gateway + "']/PORT/CLEAR", "80");
	}
	
	public static synchronized String getGatewayPortSecure(String gateway)
		throws ResultException
	{
		return getXPath(getDocument(), "//GATEWAY[@Name='" + gateway + "']/PORT/SECURE", "443");
	}
	
	/**
	 * DEBUG/STATUS gates every other debug getter below, and load errors count as off.
	 */
	public static synchronized boolean isDebug()
	{
		try
		{
			return getBoolean(getXPath(getDocument(), "//DEBUG/STATUS", "off"), false);
		}
		catch (ResultException e)
		{
			return false;
		}
	}

	public static synchronized boolean isDebugConsole()
	{
		try
		{
			if (!isDebug())
				return false;
			
			return getBoolean(getXPath(getDocument(), "//DEBUG/CONSOLE", "off"), false);
		}
		catch (ResultException e)
		{
			return false;
		}
	}

	public static synchronized String getDebugSocketAddress()
	{
		try
		{
			if (!isDebug())
				return "";
			
			return getXPath(getDocument(), "//DEBUG/ADDRESS", "");
		}
		catch (ResultException e)
		{
			return "";
		}
	}

	public static synchronized int getDebugSocketPort()
	{
		try
		{
			if (!isDebug())
				return -1;
			
			// A non-numeric PORT throws NumberFormatException, which is caught below, logged and
			// answered with -1.
			return Integer.parseInt(getXPath(getDocument(), "//DEBUG/PORT", "-1"));
		}
		catch (Exception e)
		{
			Client.getErrorLogger().warning("Config file error: Unable to retrieve DEBUG/PORT value.");
			return -1;
		}
	}

	/**
	 * Bare names go into LOG_PATH; a path with a parent directory keeps that directory. "%g" is
	 * the generation placeholder of java.util.logging file patterns. ERRORFILE
	 * "cyviFenClientErrors.txt" gives <LOG_PATH>/cyviFenClientErrors%g.txt, and "errors" becomes
	 * "errors%g".
	 */
	public static synchronized String getErrorFile()
	{
		String error = "";
		
		try
		{
			error = getXPath(getDocument(), "//DEFAULTS/ERRORFILE", "");
		}
		catch (ResultException e)
		{
			//
		}

		// A missing, blank or unreadable ERRORFILE falls back to the default file's absolute path,
		// whose parent is LOG_PATH.
		if (error == null || error.trim().length() == 0)
		{
			error = DEFAULT_ERROR_FILE.getAbsolutePath();
		}
		
		File file = new File(error);
		File folder = file.getParentFile();
		
		if (folder == null)
		{
			folder = LOG_PATH;
		}
		
		String fileName = file.getName();
		// lastIndexOf keeps inner dots in the base name: a.b.txt becomes a.b%g.txt, and .log
		// becomes %g.log.
		int pos = fileName.lastIndexOf('.');
		if (pos < 0)
		{
			pos = fileName.length();
		}
		// Insert the log rotation generation before the extension
		fileName = fileName.substring(0, pos) + "%g" + fileName.substring(pos);
		
		file = new File(folder, fileName);

		return file.getAbsolutePath();
	}

	/**
	 * Prefers CACERTSPASSWORD, falls back to the underscore spelling, then to the built-in
	 * default; load errors also give the default.
	 */
	public static synchronized String getCACerts_Password()
	{
		try
		{
			String retval = getXPath(getDocument(), "//DEFAULTS/CACERTSPASSWORD", null);
			
			if (retval != null)
				return retval;
			
			return getXPath(getDocument(), "//DEFAULTS/CACERTS_PASSWORD", DEFAULT_CACERTS_PASSWORD);
		}
		catch (ResultException e)
		{
			return DEFAULT_CACERTS_PASSWORD;
		}
	}

	/**
	 * Same lookup order as getCACerts_Password, over KEYSTOREPASSWORD and then KEYSTORE_PASSWORD.
	 */
	public static synchronized String getKeyStore_Password()
	{
		try
		{
			String retval = getXPath(getDocument(), "//DEFAULTS/KEYSTOREPASSWORD", null);

			if (retval != null)
				return retval;

			return getXPath(getDocument(), "//DEFAULTS/KEYSTORE_PASSWORD", DEFAULT_KEYSTORE_PASSWORD);
		}
		catch (ResultException e)
		{
			return DEFAULT_KEYSTORE_PASSWORD;
		}
	}

	/**
	 * Reads KEYSTOREFILE, then KEYSTORE_FILE. A bare name resolves into SECURITY_PATH, a path with
	 * a parent is used as given, and nothing usable gives DEFAULT_KEYSTORE_FILE. Example:
	 * "my.keys" becomes <SECURITY_PATH>/my.keys, while "certs/my.keys" stays relative to the
	 * working directory.
	 */
	public static synchronized File getKeyStore_File()
	{
		String keystore = "";
		
		try
		{
			keystore = getXPath(getDocument(), "//DEFAULTS/KEYSTOREFILE", null);
	
			if (keystore == null || keystore.length() == 0)
				keystore = getXPath(getDocument(), "//DEFAULTS/KEYSTORE_FILE", null);
		}
		catch (ResultException e)
		{
			//
		}
		
		if (keystore == null || keystore.length() == 0)
		{
			return DEFAULT_KEYSTORE_FILE;
		}
		else
		{
			File f = new File(keystore);
			
			if (f.getParent() != null)
			{
				return f;
			}
			else
			{
				return new File(DEFAULT_KEYSTORE_FILE.getParent(), keystore);
			}
		}
	}

	public static synchronized String getDebugFile()
	{
		try
		{
			if (!isDebug())
				return "";
			
			return getXPath(getDocument(), "//DEBUG/FILE", "");
		}
		catch (ResultException e)
		{
			return "";
		}
	}

	/**
	 * A missing or non-numeric TIMEOUT gives 60, since the broad catch also takes the parse error.
	 */
	public static synchronized int getTimeout()
	{
		try
		{
			return Integer.parseInt(getXPath(getDocument(), "//DEFAULTS/TIMEOUT", "60"));
		}
		catch (Exception e)
		{
			return 60;
		}
	}

	public static synchronized int getFileTransferTimeout()
	{
		try
		{
			return Integer.parseInt(getXPath(getDocument(), "//DEFAULTS/FILETRANSFERTIMEOUT", "120"));
		}
		catch (Exception e)
		{
			return 120;
		}
	}

	public static synchronized String getVersion()
	{
		try
		{
			return getXPath(getDocument(), "//DEFAULTS/VERSION", "2.0");
		}
		catch (Exception e)
		{
			return "2.0";
		}
	}

	/**
	 * Both flags default to false, including on load errors and unrecognised values.
	 */
	public static synchronized boolean allowSetXml()
	{
		try
		{
			return getBoolean(getXPath(getDocument(), "//DEFAULTS/ALLOWSETXML", "false"), false);
		}
		catch (ResultException e)
		{
			return false;
		}
	}

	public static synchronized boolean disableHostnameVerifier()
	{
		try
		{
			return getBoolean(getXPath(getDocument(), "//DEFAULTS/DISABLE_HOSTNAME_VERIFIER", "false"), false);
		}
		catch (ResultException e)
		{
			return false;
		}
	}

	/**
	 * Maps on/true/yes to true and off/false/no to false, ignoring case; null, blank or any other
	 * word returns d. The value is not trimmed here, but getXPath already trims, so " On " in the
	 * file arrives as "On" and counts as true.
	 */
	private static boolean getBoolean(String v, boolean d)
	{
		if (v == null || v.trim().length() == 0)
			return d;
		else if (v.equalsIgnoreCase("on") || v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes"))
			return true;
		else if (v.equalsIgnoreCase("off") || v.equalsIgnoreCase("false") || v.equalsIgnoreCase("no"))
			return false;
		else
			return d;
	}

	/**
	 * An element's text is its first text child only: <A>x<!--c-->y</A> gives x, and CDATA or
	 * element children are skipped. Attribute and text nodes return their own value; other node
	 * types, and an element with no text child, give null.
	 */
	private static String getNodeText(Node node)
	{
		if (node == null)
		{
			return null;
		}
		else if (node.getNodeType() == Node.ELEMENT_NODE)
		{
			node = node.getFirstChild();
			while (node != null)
			{
				if (node.getNodeType() == Node.TEXT_NODE)
				{
					return node.getNodeValue();
				}
				node = node.getNextSibling();
			}
		}
		else if (node.getNodeType() == Node.ATTRIBUTE_NODE || node.getNodeType() == Node.TEXT_NODE)
		{
			return node.getNodeValue();
		}
		
		return null;
	}
	
	/**
	 * Sets the text of an element, attribute or text node; null and other node types are ignored.
	 * An element with no children gains a new text node, otherwise its first text child is
	 * overwritten, and an element whose children are all non-text is left unchanged.
	 */
	public static void setNodeValue(Node node, String value)
	{
		if (node == null)
		{
			return;
		}
		else if (node.getNodeType() == Node.ELEMENT_NODE)
		{
			Node child = node.getFirstChild();
			if (child == null)
			{
				node.appendChild(node.getOwnerDocument().createTextNode(value));
			}
			else
			{
				while (child != null)
				{
					if (child.getNodeType() == Node.TEXT_NODE)
					{
						child.setNodeValue(value);
						// Clearing child ends the loop so only the first text child changes.
						child = null;
					}
					else
					{
						child = child.getNextSibling();
					}
				}
			}
		}
		else if (node.getNodeType() == Node.ATTRIBUTE_NODE || node.getNodeType() == Node.TEXT_NODE)
		{
			node.setNodeValue(value);
		}
	}
}
