/*
 * GATEWAY STAND-IN, not the real card-payment gateway. It is a small working replacement written
 * from what the client's code sends and reads (VxmlWriter, VxmlSecurityWriter, VxmlReader,
 * Enterprise, ClientConfigImpl, CurrentSettings.getTrack2SessionKey), so that the library and the
 * console utility can be run and tested on one machine. It answers V_XML requests over HTTPS and
 * plain HTTP, issues client certificates with its own CA from the PKCS#10 requests it receives,
 * checks the TLS client certificate on a GatewayPing and checks the fields of a transaction.
 *
 * Start: java -cp "target/test-classes:target/classes:target/lib/*" GatewayStub HTTPSPORT HTTPPORT [CAFILE]
 * The CA and the certificates it issued are kept in CAFILE (gateway-stub-ca.p12 by default), made
 * on first start, so a restarted stand-in is the same gateway.
 */

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.YearMonth;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

public class GatewayStub
{
	static final String SOURCE = "Gateway";
	static final char[] STORE_PASSWORD = "stand-in".toCharArray();
	static final String CA_ALIAS = "ca";

	final File storeFile;
	final KeyStore store;
	final PrivateKey caKey;
	final X509Certificate caCert;
	final SecureRandom random = new SecureRandom();
	final Set<String> generatedIDs = Collections.synchronizedSet(new HashSet<String>());
	HttpsServer httpsServer;
	HttpServer httpServer;

	public static void main(String[] args) throws Exception
	{
		if (args.length < 2)
		{
			System.err.println("usage: GatewayStub HTTPSPORT HTTPPORT [CAFILE]");
			System.exit(2);
		}
		GatewayStub stub = new GatewayStub(new File(args.length > 2 ? args[2] : "gateway-stub-ca.p12"));
		stub.start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
		System.out.println("Gateway stand-in: HTTPS on port " + stub.getHttpsPort() + ", HTTP on port " + stub.getHttpPort());
	}

	/**
	 * Loads the CA from the file, or makes a new one and saves it there.
	 */
	public GatewayStub(File storeFile) throws Exception
	{
		Security.addProvider(new BouncyCastleProvider());
		this.storeFile = storeFile;
		store = KeyStore.getInstance("PKCS12");
		if (storeFile.exists())
		{
			InputStream in = new FileInputStream(storeFile);
			store.load(in, STORE_PASSWORD);
			in.close();
		}
		else
		{
			store.load(null, null);
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
			kpg.initialize(2048, random);
			KeyPair kp = kpg.generateKeyPair();
			X500Principal name = new X500Principal("CN=cyviFen Gateway Stand-in CA,O=Stand-in");
			X509V3CertificateGenerator gen = newGenerator(name, kp.getPublic(), 3650);
			gen.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(true));
			gen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment | KeyUsage.keyCertSign));
			gen.addExtension(X509Extensions.SubjectAlternativeName, false, new GeneralNames(new GeneralName[] {
				new GeneralName(GeneralName.dNSName, "localhost"), new GeneralName(GeneralName.iPAddress, "127.0.0.1") }));
			X509Certificate cert = gen.generate(kp.getPrivate(), "BC");
			store.setKeyEntry(CA_ALIAS, kp.getPrivate(), STORE_PASSWORD, new Certificate[] { cert });
			save();
		}
		caKey = (PrivateKey)store.getKey(CA_ALIAS, STORE_PASSWORD);
		caCert = (X509Certificate)store.getCertificate(CA_ALIAS);
	}

	X509V3CertificateGenerator newGenerator(X500Principal subject, java.security.PublicKey key, int days)
	{
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		gen.setSerialNumber(new BigInteger(63, random));
		gen.setIssuerDN(caCert == null ? subject : caCert.getSubjectX500Principal());
		gen.setSubjectDN(subject);
		gen.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
		gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L * days));
		gen.setPublicKey(key);
		gen.setSignatureAlgorithm("SHA256WithRSAEncryption");
		return gen;
	}

	synchronized void save() throws Exception
	{
		OutputStream out = new FileOutputStream(storeFile);
		store.store(out, STORE_PASSWORD);
		out.close();
	}

	/**
	 * Serves HTTPS (client certificate asked for, not required) and plain HTTP on loopback. Port 0
	 * takes a free port.
	 */
	public void start(int httpsPort, int httpPort) throws Exception
	{
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, STORE_PASSWORD);
		// Any client certificate is let through the handshake; GatewayPing judges it and says why.
		TrustManager acceptAll = new X509TrustManager()
		{
			public void checkClientTrusted(X509Certificate[] chain, String authType) {}
			public void checkServerTrusted(X509Certificate[] chain, String authType) {}
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[] { caCert }; }
		};
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), new TrustManager[] { acceptAll }, random);

		InetAddress loopback = InetAddress.getLoopbackAddress();
		httpsServer = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
		httpsServer.setHttpsConfigurator(new HttpsConfigurator(ssl)
		{
			public void configure(HttpsParameters params)
			{
				SSLParameters sp = getSSLContext().getDefaultSSLParameters();
				sp.setWantClientAuth(true);
				params.setSSLParameters(sp);
			}
		});
		httpServer = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
		for (HttpServer server : new HttpServer[] { httpsServer, httpServer })
		{
			server.createContext("/", this::handle);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
	}

	public int getHttpsPort()
	{
		return httpsServer.getAddress().getPort();
	}

	public int getHttpPort()
	{
		return httpServer.getAddress().getPort();
	}

	public void stop()
	{
		httpsServer.stop(0);
		httpServer.stop(0);
	}

	void handle(HttpExchange exchange) throws java.io.IOException
	{
		try
		{
			if (!"POST".equals(exchange.getRequestMethod()))
			{
				exchange.sendResponseHeaders(405, -1);
				return;
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = exchange.getRequestBody();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1;)
				body.write(buf, 0, n);

			X509Certificate[] peer = null;
			if (exchange instanceof HttpsExchange)
			{
				try
				{
					Certificate[] certs = ((HttpsExchange)exchange).getSSLSession().getPeerCertificates();
					peer = new X509Certificate[certs.length];
					System.arraycopy(certs, 0, peer, 0, certs.length);
				}
				catch (javax.net.ssl.SSLPeerUnverifiedException e)
				{
					// no client certificate
				}
			}
			byte[] answer = answer(body.toByteArray(), peer).getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
		}
		finally
		{
			exchange.close();
		}
	}

	/**
	 * The answer to one V_XML request; peer is the TLS client's chain, or null.
	 */
	String answer(byte[] request, X509Certificate[] peer)
	{
		Document doc;
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			doc = dbf.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(request));
		}
		catch (Exception e)
		{
			return write(response("2.0", null, "Request", -1, 255, "Malformed request: " + e.getMessage()));
		}
		Element root = doc.getDocumentElement();
		String version = root.getAttribute("Version");
		Element action = firstElement(root);
		String command = command(root, action);
		Response r = response(version, action, action == null ? "System" : action.getTagName(), 0, 0, "Success");
		try
		{
			if (!"V_XML".equals(root.getTagName()) || !"Request".equals(root.getAttribute("Direction")))
				r.fail(255, "Not a V_XML request");
			else if (command.equals("Ping"))
				;
			else if (command.equals("GatewayPing"))
				gatewayPing(root.getAttribute("CertificateID"), peer, r);
			else if (command.equals("GenerateCertificateID"))
				generateCertificateID(action, r);
			else if (command.equals("SubmitRequest"))
				submitRequest(action, r);
			else if (command.equals("GetCertificate"))
				getCertificate(action, r, !"1.0".equals(version));
			else if (command.equals("RenewCertificateID"))
				renewCertificateID(action, r);
			else if (command.equals("GetTrack2SessionKey"))
			{
				r.tag("Track2SessionKey", randomHex(16));
				r.tag("MACTrack2SessionKey", randomHex(16));
			}
			else if (command.equals("Debit") || command.equals("Credit") || command.equals("Authorisation")
					|| command.equals("AuthorisationReversal") || command.equals("EnquiryPAN"))
				transaction(action, r, !"1.0".equals(version));
			else
				r.fail(255, "Unknown command '" + command + "'");
		}
		catch (Exception e)
		{
			r.fail(255, "Error processing " + command + ": " + e);
		}
		return write(r);
	}

	/**
	 * VXML 2 names the command in a Command attribute; VXML 1.0 gives Category and Type, a Ping
	 * element, or a GatewayPing attribute on the root.
	 */
	static String command(Element root, Element action)
	{
		if (action == null)
			return "Yes".equalsIgnoreCase(root.getAttribute("GatewayPing")) ? "GatewayPing" : "";
		String command = action.getAttribute("Command");
		String category = action.getAttribute("Category");
		String type = action.getAttribute("Type");
		if (command.length() == 0 && category.length() != 0)
			command = category + "/" + type;
		else if (command.length() == 0)
			command = action.getTagName();
		if (command.equals("PAN") && action.getTagName().equals("Enquiry") || command.equals("Enquiry/PAN"))
			return "EnquiryPAN";
		if (command.equals("Payment/Debit"))
			return "Debit";
		if (command.equals("Payment/Credit"))
			return "Credit";
		if (command.equals("Feasibility/Debit"))
			return "Authorisation";
		if (command.equals("Feasibility/Credit"))
			return "AuthorisationReversal";
		return command;
	}

	void gatewayPing(String certificateID, X509Certificate[] peer, Response r)
	{
		if (peer == null || peer.length == 0)
		{
			r.fail(9, "No client certificate was presented");
			return;
		}
		try
		{
			peer[0].verify(caCert.getPublicKey());
			peer[0].checkValidity();
		}
		catch (Exception e)
		{
			r.fail(9, "The client certificate was not issued by this gateway");
			return;
		}
		String cn = commonName(X500Name.getInstance(peer[0].getSubjectX500Principal().getEncoded()));
		if (!normalise(cn).equals(normalise(certificateID)))
			r.fail(9, "The client certificate " + cn + " does not belong to CertificateID " + certificateID);
	}

	void generateCertificateID(Element action, Response r)
	{
		if (!action.getAttribute("BillingDetailsID").matches("-?\\d+"))
		{
			r.fail(3, "BillingDetailsID must be a number");
			return;
		}
		String id = "{" + UUID.randomUUID().toString().toUpperCase() + "}";
		generatedIDs.add(id);
		r.action.setAttribute("CertificateID", id);
	}

	void renewCertificateID(Element action, Response r) throws Exception
	{
		String id = normalise(action.getAttribute("CertificateID"));
		if (!generatedIDs.contains(id) && !store.containsAlias(id))
			r.fail(10, "Unknown CertificateID " + action.getAttribute("CertificateID"));
		else if (!action.getAttribute("BillingDetailsID").matches("-?\\d+"))
			r.fail(3, "BillingDetailsID must be a number");
		else
			r.action.setAttribute("CertificateID", id);
	}

	void submitRequest(Element action, Response r) throws Exception
	{
		String id = normalise(action.getAttribute("CertificateID"));
		Element csrTag = firstElement(action);
		PKCS10CertificationRequest csr;
		try
		{
			csr = new PKCS10CertificationRequest(pemBody(csrTag == null ? "" : csrTag.getTextContent()));
			if (!csr.verify())
			{
				r.fail(11, "The certificate request's signature does not verify");
				return;
			}
		}
		catch (Exception e)
		{
			r.fail(11, "The CSR is not a PKCS#10 certificate request: " + e.getMessage());
			return;
		}
		X500Name subject = X500Name.getInstance(csr.getCertificationRequestInfo().getSubject());
		if (!normalise(commonName(subject)).equals(id))
		{
			r.fail(11, "The request's CN " + commonName(subject) + " is not the CertificateID " + id);
			return;
		}
		X509V3CertificateGenerator gen = newGenerator(new X500Principal(subject.getEncoded()), csr.getPublicKey(), 365);
		gen.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(false));
		X509Certificate cert = gen.generate(caKey, "BC");
		synchronized (this)
		{
			store.setCertificateEntry(id, cert);
			save();
		}
		r.action.setAttribute("CertificateID", id);
	}

	void getCertificate(Element action, Response r, boolean vxml2) throws Exception
	{
		String id = normalise(action.getAttribute("CertificateID"));
		Certificate cert = id.length() == 0 ? null : store.getCertificate(id);
		if (cert == null || id.equals(CA_ALIAS))
		{
			r.fail(10, "No certificate has been issued for CertificateID " + action.getAttribute("CertificateID"));
			return;
		}
		r.action.setAttribute("CertificateID", id);
		r.tag(vxml2 ? "Certificate" : "CERTIFICATE", "-----BEGIN CERTIFICATE-----\n"
			+ Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(cert.getEncoded())
			+ "\n-----END CERTIFICATE-----\n");
	}

	void transaction(Element action, Response r, boolean vxml2)
	{
		String amount = tagText(action, "Amount");
		String card = tagText(action, "CCNumber");
		if (card.length() == 0)
			card = tagText(action, "PAN");
		String expiry = tagText(action, "ExpiryDate");
		String currency = tagText(action, "Currency");

		if (!isGuid(action.getAttribute("ApplicationID")))
			r.fail(4, "ApplicationID '" + action.getAttribute("ApplicationID") + "' is not a GUID");
		else if (!isPositive(amount))
			r.fail(5, "Amount '" + amount + "' is not a positive number");
		else if (!luhn(card))
			r.fail(6, "Card number fails the Luhn check");
		else if (!expiry.matches("(0[1-9]|1[0-2])\\d{4}"))
			r.fail(7, "ExpiryDate '" + expiry + "' is not MMYYYY");
		else if (YearMonth.of(Integer.parseInt(expiry.substring(2)), Integer.parseInt(expiry.substring(0, 2))).isBefore(YearMonth.now()))
			r.fail(7, "Card expired " + expiry);
		else if (currency.length() == 0)
			r.fail(8, "Currency missing");
		else
		{
			Date now = new Date();
			r.tag("Amount", amount);
			r.tag("Currency", currency);
			r.tag("AuthorisationCode", String.format("%06d", random.nextInt(1000000)));
			r.tag("AcquirerDate", new SimpleDateFormat("yyyyMMdd").format(now));
			r.tag("AcquirerTime", new SimpleDateFormat("HHmmss").format(now));
			r.tag("AcquirerReference", new SimpleDateFormat("yyMMdd").format(now) + ":" + String.format("%08d", random.nextInt(100000000)));
			r.tag("ReconReference", randomHex(6));
			r.tag("Terminal", "Stub" + String.format("%04d", random.nextInt(10000)));
			r.tag("TransactionIndex", "{" + UUID.randomUUID().toString().toUpperCase() + "}");
			String reference = vxml2 ? tagText(action, "MerchantReference") : action.getAttribute("MerchantReference");
			if (vxml2)
				r.tag("MerchantReference", reference);
			else
				r.action.setAttribute("MerchantReference", reference);
		}
	}

	static boolean isPositive(String amount)
	{
		try
		{
			return new BigDecimal(amount).signum() > 0;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}

	static boolean luhn(String number)
	{
		if (!number.matches("\\d{12,19}"))
			return false;
		int sum = 0;
		for (int i = 0; i < number.length(); i++)
		{
			int d = number.charAt(number.length() - 1 - i) - '0';
			if (i % 2 == 1)
				d = d * 2 > 9 ? d * 2 - 9 : d * 2;
			sum += d;
		}
		return sum % 10 == 0;
	}

	static boolean isGuid(String s)
	{
		return normalise(s).matches("\\{[0-9A-F]{8}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{12}\\}");
	}

	/** Upper case in braces, the form the client writes a GUID in. */
	static String normalise(String guid)
	{
		String g = guid.trim().toUpperCase();
		if (g.length() == 0)
			return g;
		return (g.startsWith("{") ? "" : "{") + g + (g.endsWith("}") ? "" : "}");
	}

	static String commonName(X500Name name)
	{
		RDN[] cn = name.getRDNs(BCStyle.CN);
		return cn.length == 0 ? "" : IETFUtils.valueToString(cn[0].getFirst().getValue());
	}

	static byte[] pemBody(String pem)
	{
		StringBuilder sb = new StringBuilder();
		for (String line : pem.split("\\r?\\n"))
			if (!line.startsWith("-----"))
				sb.append(line.trim());
		return Base64.getDecoder().decode(sb.toString());
	}

	String randomHex(int bytes)
	{
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		return String.format("%0" + (bytes * 2) + "X", new BigInteger(1, b));
	}

	static Element firstElement(Node parent)
	{
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE)
				return (Element)n;
		return null;
	}

	static String tagText(Element parent, String name)
	{
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name))
				return n.getTextContent().trim();
		return "";
	}

	/**
	 * The answer being built: the action element with its Result child.
	 */
	static class Response
	{
		Document doc;
		Element action;
		Element result;

		void fail(int code, String description)
		{
			result.setAttribute("Status", "-1");
			result.setAttribute("Code", String.valueOf(code));
			result.setAttribute("Description", description);
		}

		void tag(String name, String value)
		{
			action.appendChild(doc.createElement(name)).setTextContent(value);
		}
	}

	Response response(String version, Element request, String name, int status, int code, String description)
	{
		Response r = new Response();
		try
		{
			r.doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
		Element root = r.doc.createElement("V_XML");
		r.doc.appendChild(root);
		root.setAttribute("Version", version.length() == 0 ? "2.0" : version);
		root.setAttribute("Direction", "Response");
		r.action = r.doc.createElement(name);
		root.appendChild(r.action);
		for (String a : new String[] { "Command", "Category", "Type", "ApplicationID", "Mode" })
			if (request != null && request.hasAttribute(a))
				r.action.setAttribute(a, request.getAttribute(a));
		r.action.setAttribute("RequestID", "{" + UUID.randomUUID().toString().toUpperCase() + "}");
		r.result = r.doc.createElement("Result");
		r.action.appendChild(r.result);
		r.result.setAttribute("Status", String.valueOf(status));
		r.result.setAttribute("Code", String.valueOf(code));
		r.result.setAttribute("Source", SOURCE);
		r.result.setAttribute("Description", description);
		return r;
	}

	static String write(Response r)
	{
		try
		{
			StringWriter sw = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(r.doc), new StreamResult(sw));
			return sw.toString();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
}
