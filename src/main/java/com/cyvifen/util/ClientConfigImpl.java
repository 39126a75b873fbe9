/*
 * Runs a text-menu utility that sets up a client for a gateway. It requests, renews, retrieves and
 * lists client certificates, fetches the gateway's root CA, and tests the setup with pings, a
 * one-unit debit transaction and a Track2 session key request. Its console is a pair of piped
 * streams held in static fields: another component writes the user's input into getInputStream and
 * reads everything printed from getOutputStream. run calls checkConfigFile first, which creates
 * the PasswordManager and fixes the starting gateway, and then either loops over the menu or
 * performs the single option named on the command line. The chosen gateway, certificate ID,
 * application ID and mode stay in instance fields between menu options and are offered again as
 * defaults.
 */
package com.cyvifen.util;

import com.cyvifen.enterprise.Client;
import com.cyvifen.enterprise.Enterprise;
import com.cyvifen.enterprise.HttpHelper;
import com.cyvifen.enterprise.ResultException;
import com.cyvifen.enterprise.ResultExceptionAction;
import com.cyvifen.enterprise.ResultStatus;
import com.cyvifen.security.KeyStoreManager;
import com.cyvifen.security.PasswordManager;
import com.cyvifen.xml.VxmlReader;
import com.cyvifen.xml.VxmlSecurityWriter;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.logging.Logger;

public class ClientConfigImpl 
{
	// Version information
	public static final String VERSION = "2.4.3";

	/**
	 * Console streams are static and shared by every instance; each constructor call replaces
	 * them, so creating a second instance redirects the console that the first one's display and
	 * getInput use.
	 */
	static PrintWriter			out;
	static DataInputStream		in;
	static BufferedReader		reader;
	/**
	 * poIn is the write end whose bytes are read back through in and reader; piOut is the read end
	 * fed by out.
	 */
	static PipedOutputStream	poIn;
	static PipedInputStream		piOut;

	/**
	 * Prints lineFeeds line breaks and then flushes. With 0 it only flushes, which pushes a prompt
	 * written by print through the pipe so the reader of getOutputStream sees it before input is
	 * awaited.
	 */
	public static void display(int lineFeeds)
	{
		for (int i = 0; i < lineFeeds; ++i) {
			ClientConfigImpl.out.println();
		}
		ClientConfigImpl.out.flush();
	}

	//##----------------------------------------------------------
	public static void display(int lineFeeds, String message)
	{
		// The message carries no line break of its own; the breaks and the flush come from
		// display(int).
		ClientConfigImpl.out.print(message);
		ClientConfigImpl.display(lineFeeds);
	}

	//##----------------------------------------------------------
	private void displayError(ResultException ex)
	{
		// Reports the three parts a ResultException carries, one per line after a blank line;
		// callers return to the menu afterwards rather than exiting.
		ClientConfigImpl.display(1);
		ClientConfigImpl.display(1, "An error occurred : ");
		ClientConfigImpl.display(1, " Error Description : " + ex.getDescription());
		ClientConfigImpl.display(1, "        Error Code : " + ex.getCode());
		ClientConfigImpl.display(1, "      Error Source : " + ex.getSource());
	}

	//##----------------------------------------------------------
	private void displayError(String message)
	{
		// Adds an abnormal-termination line after the message; run and getInput follow it with
		// System.exit, while retrieveIssuedCertificate returns to the menu after it.
		ClientConfigImpl.display(1);
		ClientConfigImpl.display(1, "An error occurred : " + message);
		ClientConfigImpl.display(1, "Abnormal program termination.");
	}

	/**
	 * Supplies key-store passwords and stays null until checkConfigFile creates it, so
	 * requestCertificate and retrieveIssuedCertificate depend on that call having run first.
	 */
	PasswordManager	pm					= null;
	/**
	 * Current selections, null meaning nothing chosen yet; a change of gateway clears the other
	 * three, a change of certificate clears application and mode, and a change of application
	 * clears mode.
	 */
	String			s_Gateway			= null;
	String			s_CertificateID		= null;
	String			s_ApplicationID		= null;
	String			s_Mode				= null;
	Logger			logger				= null;

	//##----------------------------------------------------------
	public ClientConfigImpl()
	{
		// Each PipedOutputStream must be connected to its PipedInputStream before use, so display
		// and getInput work as soon as the object exists. A write to a pipe blocks once its buffer
		// is full until the other end reads, so the consumer of getOutputStream has to read on a
		// thread other than the one running this utility.
		try {
			// Connect the piped streams that serve as this utility's console
			// (see getInputStream and getOutputStream).
			ClientConfigImpl.piOut = new PipedInputStream();
			PipedOutputStream stream = new PipedOutputStream(ClientConfigImpl.piOut);
			ClientConfigImpl.out = new PrintWriter(stream, false);
			ClientConfigImpl.poIn = new PipedOutputStream();
			// Input path: bytes written to poIn, which getInputStream exposes, come out here and
			// are read one line at a time through reader.
			ClientConfigImpl.in = new DataInputStream(new PipedInputStream(ClientConfigImpl.poIn));
			ClientConfigImpl.reader = new BufferedReader(new InputStreamReader(ClientConfigImpl.in));
		}
		catch (Exception e) {

		}
	}

	//##----------------------------------------------------------
	// Prompts until a non-empty gateway is entered; resets the dependent
	// selections when the gateway changes
	private String getGateway()
	{
		// Passing null asks CurrentSettings for the configured default; the prompt prefers the
		// gateway chosen last over that default.
		String defaultGateway = CurrentSettings.getGateway(null);
		String enteredGateway = "";
		String prompt = (s_Gateway == null ? defaultGateway : s_Gateway);

		// getInput already returns the offered default on an empty reply, so this loop only
		// repeats when the result is blank after trimming, for instance whitespace typed over an
		// empty default; the repeat then offers the configured default.
		while ((enteredGateway = getInput("Gateway", prompt).trim()).length() == 0)
			prompt = defaultGateway;

		// The entered text is passed back through CurrentSettings.getGateway, and the value it
		// returns is what gets stored and compared.
		enteredGateway = CurrentSettings.getGateway(enteredGateway);
		if (!enteredGateway.equals(s_Gateway)) {
			s_CertificateID = null;
			s_ApplicationID = null;
			s_Mode = null;
		}
		s_Gateway = enteredGateway;

		return enteredGateway;
	}

	//##----------------------------------------------------------
	// Returns null if user didn't enter anything
	private String getCertificateID()
	{
		// The prompt shows the remembered ID if there is one, else the gateway's default ID.
		String defaultCertificateID = CurrentSettings.getCertificateID(s_Gateway, null);
		String certificateID;
		String prompt = (s_CertificateID == null ? defaultCertificateID : s_CertificateID);

		// defaultCertificateID becomes the fallback offered after an invalid entry, and it is
		// cleared when it would only repeat the first prompt. Example: with remembered X and
		// default D, the prompt shows [X]; a bad entry re-prompts with [D]; a second bad entry
		// re-prompts with no default, where an empty reply ends with null.
		if ((s_CertificateID == null) || (defaultCertificateID.equals(s_CertificateID)))
			defaultCertificateID = "";

		// Type 3 is the GUID check. An empty string never passes it, so an empty reply reaches the
		// null return instead of the error message.
		while (!validateInput(certificateID = getInput("CertificateID", prompt), 3)) {
			if (certificateID.length() == 0) {
				return null;
			}
			else {
				ClientConfigImpl.display(2, "  \"" + certificateID + "\" is not a valid Certificate ID. Please re-enter it.");
				prompt = defaultCertificateID;
				defaultCertificateID = "";
			}
		}

		try {
			certificateID = (new Guid(certificateID)).toString(); // normalise case and add the trimmings ( {} etc.. )
		}
		catch (GuidException gex) {
		} // validateInput does check though ..

		// The comparison is made after normalisation, so entering the same GUID again in another
		// case or without braces keeps the application ID and mode.
		if (!certificateID.equals(s_CertificateID)) {
			s_ApplicationID = null;
			s_Mode = null;
		}

		return (s_CertificateID = certificateID);
	}

	//##----------------------------------------------------------
	private void setCertificateID(String certificateID, boolean replace)
	{
		// With replace false, used after requesting a certificate, this only fills an empty
		// default. With replace true, used after retrieval or validation, it also asks before
		// overwriting a different default. Either way the ID becomes the current selection. It
		// expects CurrentSettings to return a non-null default, since length() is called on it.
		String gateway = s_Gateway;
		String defaultCertificateID = CurrentSettings.getCertificateID(s_Gateway, null);

		if (defaultCertificateID.length() == 0) // No default CertificateID yet; use this one
		{
			CurrentSettings.setCertificateID(gateway, certificateID);
			ClientConfigImpl.display(1);
			ClientConfigImpl.display(1, "Default CertificateID set to " + certificateID);
		}
		else if (replace) // See if certificateID needs to replace defaultCertificateID
		{
			if (!defaultCertificateID.equals(certificateID)) {
				ClientConfigImpl.display(1);
				// A maximum length of 1 allows a single character. Anything other than Y or y
				// keeps the old default, and an empty reply takes the offered N.
				String response = getInput("Replace default CertificateID " + defaultCertificateID + "? (Y/N)", "N", 1);

				if (response.equalsIgnoreCase("Y")) {
					CurrentSettings.setCertificateID(gateway, certificateID);
					ClientConfigImpl.display(1, "Default CertificateID changed to " + certificateID);
				}
			}
		}

		s_CertificateID = certificateID;
		return;
	}

	//##----------------------------------------------------------
	private String getApplicationID()
	{
		// Starts from the remembered application ID, or no default. After an invalid entry the
		// default is cleared, so an empty reply at the next prompt returns null and cancels the
		// caller.
		String applicationID = (s_ApplicationID == null ? "" : s_ApplicationID);

		while (!validateInput(applicationID = getInput("ApplicationID", applicationID), 3)) {
			if (applicationID.length() == 0) {
				return null;
			}
			else {
				ClientConfigImpl.display(2, "  \"" + applicationID + "\" is not a valid Application ID. Please re-enter it.");
				applicationID = "";
			}
		}

		try {
			applicationID = (new Guid(applicationID)).toString(); // normalise case and add the trimmings ( {} etc.. )
		}
		catch (GuidException gex) {
		} // validateInput does check though ..

		// Only an application ID that differs after normalisation clears the mode.
		if (!applicationID.equals(s_ApplicationID))
			s_Mode = null;
		return (s_ApplicationID = applicationID);
	}

	//##----------------------------------------------------------
	private String getMode()
	{
		// Repeats until the reply matches Live or Test in any case and stores the canonical
		// spelling, so 'live' becomes 'Live'. An invalid reply clears s_Mode, so the next prompt
		// offers Test again.
		do {
			s_Mode = getInput("Mode", (s_Mode == null ? "Test" : s_Mode));
			if (s_Mode.equalsIgnoreCase("Live"))
				s_Mode = "Live";
			else if (s_Mode.equalsIgnoreCase("Test"))
				s_Mode = "Test";
			else {
				ClientConfigImpl.display(1, "Invalid input. Please type 'Live' or 'Test'");
				s_Mode = null;
			}
		} while (s_Mode == null);

		return s_Mode;
	}

	//##----------------------------------------------------------
	private void applicationIdPingGateway()
	{
		ClientConfigImpl.display(1);
		ClientConfigImpl.display(2, "ApplicationID Ping cyviFen Gateway");

		// Each prompt step reads and updates the shared selections, so later steps see the earlier
		// answers. A null certificate or application ID means the user cancelled, and nothing is
		// sent.
		String gateway = getGateway();

		// CertificateID required
		String certificateID = getCertificateID();
		if (certificateID == null) {
			return;
		}

		// ApplicationID required
		String applicationID = getApplicationID();
		if (applicationID == null) {
			return;
		}

		String mode = getMode();

		ClientConfigImpl.display(1);
		ClientConfigImpl.display(1, "Performing Gateway Ping. Please wait . . .");

		Enterprise enterprise = new Enterprise();
		try {
			// The code relies on this action to turn an unsuccessful result into the
			// ResultException caught below, which leaves the lines after execute to report only
			// success.
			enterprise.setResultExceptionAction(ResultExceptionAction.RESULT_EXCEPTION_ON_UNSUCCESSFUL);
			enterprise.setGateway(gateway);
			enterprise.setCertificateID(certificateID);
			enterprise.ping(applicationID, mode);
			enterprise.execute();

			ClientConfigImpl.display(1);
			ClientConfigImpl.display(1, "The Gateway Ping was successful:");
			ClientConfigImpl.display(1, "          Request ID : " + enterprise.getAttribute("RequestID"));
		}
		catch (ResultException rex) {
			ClientConfigImpl.display(1);
			ClientConfigImpl.display(1, "The Gateway Ping was unsuccesful:");
			ClientConfigImpl.display(1, "         Code : " + rex.getCode());
			ClientConfigImpl.display(1, "       Source : " + rex.getSource());
			ClientConfigImpl.display(2, "  Description : " + rex.getDescription());
		}
	}

	//##----------------------------------------------------------
	private void getTrack2SessionKey()
	{
		ClientConfigImpl.display(1);
		ClientConfigImpl.display(2, "Get Track2 Session Key");

		// Only gateway and mode are needed: no certificate or application ID is asked for, and
		// CurrentSettings.getTrack2SessionKey performs the request.
		String gateway = getGateway();

		String mode = getMode();

		ClientConfigImpl.display(1);
		ClientConfigImpl.display(1, "Please wait . . .");
		try {
			String gatewayKey = CurrentSettings.getTrack2SessionKey(gateway, mode);

			ClientConfigImpl.display(1);
			ClientConfigImpl.display(1, "Track2 Session Key obtained succesfully:");
			ClientConfigImpl.display(1, "                " + gatewayKey);
		}
		catch (ResultException rex) {
			ClientConfigImpl.display(1);
			ClientConfigImpl.display(1, "Track2 Session Key could not be obtained:");
			ClientConfigImpl.display(1, "         Code : " + rex.getCode());
			ClientConfigImpl.display(1, "       Source : " + rex.getSource());
			ClientConfigImpl.display(2, "  Description : " + rex.getDescription());
		}
	}

	
	//##----------------------------------------------------------
	public void checkConfigFile(String gateway, boolean interactiveMode) throws ResultException
	{
		try {
			// Failing to open or create the keyring ends the process, since later certificate
			// steps need pm.
			pm = new PasswordManager();
		}
		catch (Exception ex) {
			ClientConfigImpl.display(1, "Unable to read/create cyviFen keyring file.");
			System.exit(-1);
		}

		// Null asks for the configured default gateway, and a non-null name comes from the command
		// line. A null result means neither is usable: interactive runs ask for one and store it
		// through CurrentSettings.setGateway, while batch runs exit.
		String configuredGateway = CurrentSettings.getGateway(gateway);
		if (configuredGateway == null) {
			if (interactiveMode) {
				configuredGateway = promptForDefaultGateway();
				CurrentSettings.setGateway(configuredGateway);
			}
			else {
				ClientConfigImpl.display(1, "No default gateway set and none specified");
				System.exit(-1);
			}
		}
		// Seeds the gateway that getGateway offers first and that command-line option A uses.
		s_Gateway = configuredGateway;
	}

	//##----------------------------------------------------------
	// type should be "Test" or "Trial"
	// mode should be 'Live' or 'Test'
	// trial should be "True" or "False"
	private void doTransaction(String type, String mode, String trial)
	{
		ClientConfigImpl.display(1);
		ClientConfigImpl.display(2, "Perform 1c " + mode + " Transaction");

		// The reference combines the type with the current time so repeated runs differ. The
		// amount is fixed at one unit, the '1c' of the menu.
		String merchantReference = "cyviFen " + type + " Transaction " + (new Date()).toString();
		String amount = "1";

		String gateway = getGateway();

		// CertificateID required
		String certificateID = getCertificateID();
		if (certificateID == null) {
			return;
		}

		// ApplicationID required
		String applicationID = getApplicationID();
		if (applicationID == null) {
			return;
		}

		// CreditCardNumber required
		String ccNumber = getInput("Credit Card Number", "4242424242424242");

		// ExpiryDate required
		String expiryDate = getInput("Expiry Date (MMYYYY)", "052009");

		// Currency Required

		String currency = getInput("Currency (eg. ZAR)", "");

		ClientConfigImpl.display(1);
		ClientConfigImpl.display(1, "Performing " + type + " Transaction. Please wait . . .");

		Enterprise enterprise = new Enterprise();
		try {
			enterprise.setGateway(gateway);
			enterprise.setCertificateID(certificateID);
			// prepare starts the Transaction/Debit request for the application and mode. The Trial
			// attribute and the tags that follow belong to it, and closeElement ends it before
			// execute sends it. Trial is "False" for menu option 7 and "True" for option 8.
			enterprise.prepare("Transaction", "Debit", applicationID, mode);
			enterprise.setAttribute("Trial", trial);
			enterprise.setTag("MerchantReference", merchantReference);
			enterprise.setTag("Amount", amount);
			enterprise.setTag("CCNumber", ccNumber);
			enterprise.setTag("ExpiryDate", expiryDate);
			// Currency is upper-cased, so 'zar' is sent as 'ZAR'. An empty reply sends an empty
			// tag.
			enterprise.setTag("Currency", currency.toUpperCase());
			enterprise.closeElement();
			// No exception action is set on this Enterprise, so the returned status is checked
			// here. A ResultException raised by any of the calls above is still reported by the
			// catch.
			ResultStatus result = enterprise.execute();

			if (result != ResultStatus.SUCCESSFUL) {
				ClientConfigImpl.display(1);
				ClientConfigImpl.display(1, "An error occurred while executing the transaction :");
				ClientConfigImpl.display(1, "  Return value : " + result.getValue());

				ClientConfigImpl.display(1, "          Code : " + enterprise.getResultCode());
				ClientConfigImpl.display(1, "        Source : " + enterprise.getResultSource());
				ClientConfigImpl.display(2, "   Description : " + enterprise.getResultDescription());
			}
			else if (result != ResultStatus.SUCCESSFUL) {
				ClientConfigImpl.display(1);
				ClientConfigImpl.display(1, "The transaction was not successful :");
				ClientConfigImpl.display(1, "  Return value : " + result.getValue());

				ClientConfigImpl.display(1, "          Code : " + enterprise.getResultCode());
				ClientConfigImpl.display(1, "        Source : " + enterprise.getResultSource());
				ClientConfigImpl.display(2, "   Description : " + enterprise.getResultDescription());
			}
			else {
				ClientConfigImpl.display(1);
				ClientConfigImpl.display(1, "The transaction was processed successfully :");
				ClientConfigImpl.display(1, "          Request ID : " + enterprise.getAttribute("RequestID"));
				ClientConfigImpl.display(1, "      Application ID : " + enterprise.getAttribute("ApplicationID"));
				ClientConfigImpl.display(1, "                Mode : " + enterprise.getAttribute("Mode"));
				ClientConfigImpl.display(1, "       Acquirer Date : " + enterprise.getTag("AcquirerDate"));
				ClientConfigImpl.display(1, "  Acquirer Reference : " + enterprise.getTag("AcquirerReference"));
				ClientConfigImpl.display(1, "       Acquirer Time : " + enterprise.getTag("AcquirerTime"));
				ClientConfigImpl.display(1, "              Amount : " + enterprise.getTag("Amount"));
				ClientConfigImpl.display(1, "  Authorisation Code : " + enterprise.getTag("AuthorisationCode"));
				ClientConfigImpl.display(1, "     Recon Reference : " + enterprise.getTag("ReconReference"));
				ClientConfigImpl.display(1, "            Terminal : " + enterprise.getTag("Terminal"));
				ClientConfigImpl.display(1, "   Transaction Index : " + enterprise.getTag("TransactionIndex"));
			}
		}
		catch (ResultException rex) {
			ClientConfigImpl.display(1);
			ClientConfigImpl.display(1, "An exception occurred while processing the transaction :");
			ClientConfigImpl.display(1, "         Code : " + rex.getCode());
			ClientConfigImpl.display(1, "       Source : " + rex.getSource());
			ClientConfigImpl.display(2, "  Description : " + rex.getDescription());
			return;
		}
	}

	//##----------------------------------------------------------
	private String getInput(String name)
	{
		// A null default makes getInput keep asking until something non-empty is typed.
		return getInput(name, null, -1);
	}

	//##----------------------------------------------------------
	private String getInput(String name, String defaultValue)
	{
		return getInput(name, defaultValue, -1);
	}

	//##----------------------------------------------------------
	public String getInput(String name, String defaultValue, int maxLength)
	{
		// Shows 'name [default] : ' without a line break, reads one line, and re-prompts when the
		// line exceeds a positive maxLength or is empty with a null default. Example:
		// getInput("Mode", "Test") shows 'Mode [Test] : ' and an empty reply yields "Test". With
		// an empty-string default no brackets are shown and an empty reply yields "".
		String value = "";

		try {
			BufferedReader br = ClientConfigImpl.reader;

			boolean error = true;
			while (error) {
				error = false;
				ClientConfigImpl.display(0, name + ((defaultValue == null || defaultValue.equals("")) ? "" : (" [" + defaultValue + "]")) + " : ");

				value = br.readLine();
				// A null line means the input pipe was closed; this is treated as fatal and the
				// process exits.
				if (value == null)
					throw new IOException("End of input");
				// A maxLength of 0 or less disables the limit. The length is checked on the raw
				// line, before any trimming by callers.
				if (maxLength > 0 && maxLength < value.length()) {
					ClientConfigImpl.display(2, "  The entered value is too long. The maximum number of characters allowed is " + String.valueOf(maxLength) + ".");
					error = true;
				}
				else if (value.equals("") && defaultValue == null) {
					error = true;
				}
			}

			if (value.equals("")) {
				value = defaultValue;
			}

		}
		catch (IOException ex) {
			displayError("Could not read input.");
			System.exit(-1);
		}
		return value;
	}

	//##----------------------------------------------------------
	public OutputStream getInputStream()
	{
		// Named from the utility's side: callers write the user's keystrokes into this stream, and
		// each newline-terminated line is one answer to getInput.
		return ClientConfigImpl.poIn;
	}

	//##----------------------------------------------------------
	public InputStream getOutputStream()
	{
		// Everything printed by display comes out here, and the stream reaches its end after run
		// closes out.
		return ClientConfigImpl.piOut;
	}

	//##----------------------------------------------------------
	public String getX500Value(String DN, String key)
	{
		// Splits on commas, then splits each part on '=' and compares the trimmed name without
		// regard to case; the value is returned as it follows '='. Example: 'CN=abc, O=Org' with
		// key 'o' gives 'Org'. A missing key gives an empty string.
		String[] tokens = DN.split("[,]"); // commas embedded in values are not handled
		for (int i = 0; i < tokens.length; i++) {
			String segment[] = tokens[i].split("[=]");
			if (segment[0].trim().equalsIgnoreCase(key)) {
				return segment[1];
			}
		}
		return "";
	}

	//##----------------------------------------------------------
	// Shows the Gateway's address and port and how connectivity
	// to it can be tested
	private void networkPingGateway()
	{
		ClientConfigImpl.display(1);
		ClientConfigImpl.display(2, "Network Ping cyviFen Gateway");

		String gateway = getGateway();
		try {

			// The secure flag picks both the URL scheme and which configured port is shown, for
			// example https with the secure port.
			String protocolPrefix = CurrentSettings.isGatewayUseSecure(gateway) ? "https" : "http";
			String host = CurrentSettings.getGatewayAddress(gateway);
			int port = Integer.parseInt(CurrentSettings.isGatewayUseSecure(gateway) ? CurrentSettings.getGatewayPortSecure(gateway) : CurrentSettings.getGatewayPortClear(gateway));

			ClientConfigImpl.display(1);
			ClientConfigImpl.display(1, "URL: " + host);
			ClientConfigImpl.display(1, "Port: " + port);
			ClientConfigImpl.display(1);
			ClientConfigImpl.display(1, "Some cyviFen Gateways disallow network pings (ICMP packets).");
			ClientConfigImpl.display(1, "Therefore a network ping should not be used to test");
			ClientConfigImpl.display(1, "network connectivity to the cyviFen Gateway.");
			ClientConfigImpl.display(1);
			ClientConfigImpl.display(1, "Network connectivity can be tested by any of the following methods:");
			ClientConfigImpl.display(1, "a) Open a browser and navigate to: '" + protocolPrefix + "://" + host + ":" + port + "'");
			ClientConfigImpl.display(1, "b) Use telnet to connect to the above URL and port");
			// Options c) and d) name menu entries 5 and 6 in run, so these numbers must match the
			// menu if it changes.
			ClientConfigImpl.display(1, "c) Select option 5 'Validate certificate'");
			ClientConfigImpl.display(2, "d) Select option 6 'ApplicationID Ping cyviFen Gateway'");
		}
		catch (ResultException rex) {
			ClientConfigImpl.display(1);
			ClientConfigImpl.display(1, "The Gateway Ping was unsuccesful:");
			ClientConfigImpl.display(1, "         Code : " + rex.getCode());
			ClientConfigImpl.display(1, "       Source : " + rex.getSource());
			ClientConfigImpl.display(2, "  Description : " + rex.getDescription());
		}
	}

	//##----------------------------------------------------------
	private String promptForDefaultGateway() throws ResultException
	{ 
		while (true) {
			ClientConfigImpl.display(1, "Please enter your default Gateway:");
			// The list is read again on each pass, and the reply must equal one name exactly, case
			// included. getInput with no default refuses an empty reply.
			String[] availibleGateways = CurrentSettings.getAvailibleGateways();
			for (int i = 0; i < availibleGateways.length; i++) {
				ClientConfigImpl.display(1, "\t" + availibleGateways[i]);
			}
			String value = getInput("Gateway");
			for (int i = 0; i < availibleGateways.length; i++) {
				if (value.equals(availibleGateways[i])) return value;
			}
			ClientConfigImpl.display(1, "Invalid entry!");
			ClientConfigImpl.display(1, "");
			}
	}

	//##----------------------------------------------------------
	private void renewCertificate()
	{
		// Shares the prompting and submission flow with a new request; true selects the renewal
		// branch.
		requestOrRenewCertificate(true);
	}

	//##----------------------------------------------------------
	private void renewCertificate(String gateway, String userGroup, String certificateID) throws ResultException
	{
		// Sends a renewal request for the existing ID and user group. The connection is closed
		// whether or not execute throws, and a failure propagates to requestOrRenewCertificate.
		VxmlSecurityWriter writer = new VxmlSecurityWriter();
		writer.renewCertificate(certificateID, userGroup);
		HttpURLConnection conn = HttpHelper.createHttpURLConnection(Client.createGatewayPathURL(gateway), null, CurrentSettings.getTimeout(), false);
		try {
			writer.execute(conn, ResultExceptionAction.RESULT_EXCEPTION_ON_UNSUCCESSFUL);
		}
		finally {
			if (conn != null)
				conn.disconnect();
		}
		ClientConfigImpl.display(1, "Certificate ID " + certificateID + " renewal sent.");
	}

	//##----------------------------------------------------------
	private void renewRootCA(String gateway) throws ResultException
	{
		HttpURLConnection conn = null;
		// A null gateway comes from menu option A and is asked for; the command-line and
		// certificate-request paths pass one in.
		if (gateway == null) {
			ClientConfigImpl.display(1);
			ClientConfigImpl.display(2, "Renew Root certificate");
			gateway = getGateway();
		}
		try {
			// trust the issuer the gateway presents and keep it in the trust store; other connections trust only that store
			HttpHelper.TRUST_ISSUER = true;
			conn = HttpHelper.createHttpURLConnection(Client.createGatewayPathURL(gateway), null, CurrentSettings.getTimeout(), false);
			// Only a connection is opened and no request is written, so success here means the
			// gateway could be reached with the issuer-trust setting on.
			conn.connect();
			ClientConfigImpl.display(1, gateway + " CA Retrieved successfully");

		}
		catch (Exception ex) {
			// Any failure, network errors included, is rethrown as a ResultException for the
			// caller to report.
			throw new ResultException("Error Renewing " + gateway + "Root CA", ex);
		}
		finally {
			// Resetting in finally keeps the issuer-trust setting limited to this one connection,
			// even when connect throws.
			HttpHelper.TRUST_ISSUER = false;
			if (conn != null)
				conn.disconnect();
		}
	}

	//##----------------------------------------------------------
	private void requestCertificate(String gateway, String newCertificateID, String OU, String O, String L, String ST, String C, String emailAddress) throws ResultException
	{
		String pkcs10;
		ClientConfigImpl.display(1);
		ClientConfigImpl.display(1, "Generating keys for new certificate . . .");
		try {
			KeyStoreManager ksm = new KeyStoreManager();
			// The password is looked up by this class's name plus a method tag and the certificate
			// ID. The same password protects the new key entry and is used to build its signing
			// request.
			char[] pw = pm.getPassword(this.getClass().getName() + "@requestCertificate", newCertificateID);
			// Creates the key pair and certificate with the new ID as alias and the subject
			// details the user entered; the PKCS#10 request is then built from that entry.
			ksm.createCertificate(newCertificateID, pw, newCertificateID, emailAddress, OU, O, L, ST, C);
			pkcs10 = ksm.getPKCS10(newCertificateID, pw);
		}
		catch (Exception ex) {
			// Key or store failures become a ResultException, so requestOrRenewCertificate reports
			// them and stops before anything is sent.
			throw new ResultException("Unable to create certificate request", ex);
		}
		ClientConfigImpl.display(1, "Keys generated.");
		ClientConfigImpl.display(1);
		ClientConfigImpl.display(1, "Submitting certificate signing request . . .");

		VxmlSecurityWriter writer = new VxmlSecurityWriter();
		writer.submitRequest(newCertificateID, pkcs10);
		HttpURLConnection conn = HttpHelper.createHttpURLConnection(Client.createGatewayPathURL(gateway), null,CurrentSettings.getTimeout(), false);
		try {
			writer.execute(conn, ResultExceptionAction.RESULT_EXCEPTION_ON_GENERAL_ERROR);
		}
		finally {
			if (conn != null)
				conn.disconnect();
		}
		ClientConfigImpl.display(1, "Certificate signing request submitted.");
	}

	//##----------------------------------------------------------
	private String requestCertificateID(String gateway, String userGroup) throws ResultException
	{
		VxmlSecurityWriter writer = new VxmlSecurityWriter();
		writer.generateCertificateID(userGroup);
		HttpURLConnection conn = HttpHelper.createHttpURLConnection(Client.createGatewayPathURL(gateway), null, CurrentSettings.getTimeout(), false);
		try {
			// A non-zero result code counts as failure even when execute returns normally.
			VxmlReader reader = writer.execute(conn, ResultExceptionAction.RESULT_EXCEPTION_ON_UNSUCCESSFUL);
			if (reader.getResultCode() != 0)
				throw new ResultException(reader.getResultDescription(), (Throwable) null);

			// The gateway's ID is upper-cased, and an empty one is rejected, so the caller never
			// reaches key generation with an empty alias.
			String newCertificateID = reader.getAttribute("CertificateID").toUpperCase();
			if (newCertificateID.length() == 0) {
				throw new ResultException("Could not parse the Certificate ID", (Throwable) null);
			}
			ClientConfigImpl.display(1, "Certificate ID " + newCertificateID + " received.");

			return newCertificateID;
		}
		finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	//##----------------------------------------------------------
	private void requestNewCertificate()
	{
		requestOrRenewCertificate(false);
	}

	//##----------------------------------------------------------
	private void requestOrRenewCertificate(boolean renew)
	{
		// Answers from one pass become the defaults of the next, so after answering N at
		// verification the user can press enter to keep each value.
		String response, userGroup = "", emailAddress = "", OU = "", O = "", L = "", ST = "", C = "", newCertificateID = null;
		String existingCertificateID = null, gateway = null;
		boolean redo = true;

		ClientConfigImpl.display(1);
		if (renew)
			ClientConfigImpl.display(2, "Renew existing Certificate");
		else
			ClientConfigImpl.display(2, "Request New Certificate");
		try {
			while (redo) {
				gateway = getGateway();
				// Type 2 requires a value that parses as an int, such as '12'. The rejected text
				// stays as the offered default, so it must be typed over.
				while (!validateInput(userGroup = getInput("User Group", userGroup), 2)) {
					ClientConfigImpl.display(2, "  \"" + userGroup + "\" is not a valid User Group. Please re-enter it.");
				}
				if (renew) {
					// Renewal needs an existing ID that is already present in the client key
					// store; a blank reply cancels the whole action.
					existingCertificateID = getCertificateID();
					if (existingCertificateID == null) {
						return;
					}
					try {
						// the existing certificate is expected under its Guid in the key store
						existingCertificateID = (new Guid(existingCertificateID)).toString(); // normalise case and add the trimmings ( {} etc.. )
						if (new KeyStoreManager().getCertificate(existingCertificateID) == null) {
							throw new ResultException("Cannot find existing Client Certificate: " + existingCertificateID, (Throwable) null);
						}
					}
					catch (ResultException rex) {
						throw rex;
					}
					catch (Exception ex) {
						throw new ResultException("Cannot find existing Client Certificate: " + existingCertificateID, (Throwable) null);
					}
				}
				ClientConfigImpl.display(1);
				ClientConfigImpl.display(2, "Certificate information");
				// Type 1 only checks for an '@' with a '.' somewhere after it. A rejected address
				// is cleared, so the next prompt has no default.
				while (!validateInput(emailAddress = getInput(" Email Address (eg. person@xyz.com)", emailAddress, 128), 1)) {
					ClientConfigImpl.display(2, "  \"" + emailAddress + "\" is not a valid Email Address. Please re-enter it.");
					emailAddress = "";
				}
				// Limits are 128 characters for email, locality and province, 64 for unit and
				// organisation, and 2 for the country code, which is then upper-cased.
				OU = getInput("   Organizational Unit (eg. Retail)", OU, 64);
				O = getInput("     Organization (eg. XYZ Company)", O, 64);
				L = getInput("City or Locality (eg. Johannesburg)", L, 128);
				ST = getInput("    Province or State (eg. Gauteng)", ST, 128);
				C = getInput("              Country Code (eg. ZA)", C, 2);
				C = C.toUpperCase();

				ClientConfigImpl.display(1);
				ClientConfigImpl.display(2, "Verify information");
				ClientConfigImpl.display(1, "            Gateway : " + gateway);
				ClientConfigImpl.display(1, "         User Group : " + userGroup);
				ClientConfigImpl.display(1);
				ClientConfigImpl.display(1, "      Email Address : " + emailAddress);
				ClientConfigImpl.display(1, "Organisational Unit : " + OU);
				ClientConfigImpl.display(1, "       Organisation : " + O);
				ClientConfigImpl.display(1, "   City or Locality : " + L);
				ClientConfigImpl.display(1, "  Province or State : " + ST);
				ClientConfigImpl.display(1, "       Country Code : " + C);
				ClientConfigImpl.display(1);
				response = getInput("Is this information correct? (Y/N)", "Y", 1);

				// Only Y or y ends the loop; the offered default Y makes an empty reply accept.
				redo = !(response.equalsIgnoreCase("Y"));
			}

			// get the RootCA either way
			renewRootCA(gateway);

			// setup Certificate here
			if (renew) {
				ClientConfigImpl.display(1);
				ClientConfigImpl.display(1, "Resetting existing Certificate ID . . .");
				// Renewal keeps the existing ID, so the key pair generated next is created under
				// the same alias.
				newCertificateID = existingCertificateID;
				renewCertificate(gateway, userGroup, newCertificateID);

			}
			else { // request new
				ClientConfigImpl.display(1);
				ClientConfigImpl.display(1, "Requesting a new Certificate ID . . .");
				// A new request gets its ID from the gateway, already upper-cased.
				newCertificateID = requestCertificateID(gateway, userGroup);
			}

			// whether this be request or resetting the certificate... it still needs to be done

			requestCertificate(gateway, newCertificateID, OU, O, L, ST, C, emailAddress);

			// successful so set default certificateID for gateway
			setCertificateID(newCertificateID, false);

			return;
		}
		catch (ResultException rex) {
			// A ResultException from any step, from the key store check to the signing request,
			// skips the remaining steps and returns to the menu.
			displayError(rex);
			return;
		}
	}

	//##----------------------------------------------------------
	private void retrieveIssuedCertificate()
	{
		ClientConfigImpl.display(1);
		ClientConfigImpl.display(2, "Retrieved Issued Certificate");

		String gateway = getGateway();

		String certificateID = getCertificateID();
		if (certificateID == null) {
			return;
		}

		ClientConfigImpl.display(1);
		ClientConfigImpl.display(1, "Retrieving certificate . . .");

		HttpURLConnection conn = null;
		try {

			VxmlSecurityWriter writer = new VxmlSecurityWriter();
			writer.getCertificate(certificateID);
			conn = HttpHelper.createHttpURLConnection(Client.createGatewayPathURL(gateway), null, CurrentSettings.getTimeout(),false);
			VxmlReader reader = writer.execute(conn, ResultExceptionAction.RESULT_EXCEPTION_ON_GENERAL_ERROR);

			String certificate = "";
			// The certificate tag is named 'Certificate' under VXML2 and 'CERTIFICATE' otherwise.
			if (CurrentSettings.isVXML2()) {
				certificate = reader.getTag("Certificate");
			}
			else {
				certificate = reader.getTag("CERTIFICATE");
			}

			KeyStoreManager ksm = new KeyStoreManager();
			char[] pw = pm.getPassword(this.getClass().getName() + "@retrieveIssuedCertificate", certificateID);
			// The reply is imported under the upper-cased ID, the same form requestCertificateID
			// gives new IDs.
			ksm.importCertificateReply(certificateID.toUpperCase(), pw, certificate);
			ClientConfigImpl.display(1, "Certificate retrieved.");

			// successful so set default certificateID for gateway
			setCertificateID(certificateID, true);
			return;
		}
		catch (CertificateException e) {
			// CertificateException is caught before the general handler, so a malformed
			// certificate gets its own message.
			displayError("Corrupt certificate recieved. " + e.getMessage());
			return;
		}
		catch (ResultException rex) {
			displayError(rex);
			return;
		}
		catch (Exception ex) {
			ClientConfigImpl.display(1, "Error importing certificate");
			ClientConfigImpl.display(1, ex.getMessage());
			return;
		}
		finally {
			// The connection is closed on every exit path, including the returns in the catch
			// blocks.
			if (conn != null)
				conn.disconnect();
		}
	}

	//##----------------------------------------------------------
	public void run(String[] args)
	{
		try {
			ClientConfigImpl.display(1);
			ClientConfigImpl.display(1, "cyviFen Client Configuration Utility v" + VERSION);
			ClientConfigImpl.display(1, "Copyright (c) cyviFen Payment Technologies 2009");
			ClientConfigImpl.display(1);
			ClientConfigImpl.display(1, "Initialising...");
			ClientConfigImpl.display(1);

			// PROCESS THE COMMAND-LINE ARGS IF PASSED
			// ELSE DISPLAY A MENU

			if (args.length == 0) {
				// No arguments passed so show menu
				// Load default config info.
				this.checkConfigFile(null, true);
				// lastChoice is the default offered at the next prompt. After options 1 to 7 it
				// moves to the following entry, 0 moves to 3 as 2 does, and 8, 9, A and B are
				// offered again; an unrecognised choice keeps the previous default. Example:
				// choose 2, finish it, and pressing enter at the next prompt runs 3.
				String lastChoice = "";
				String currentChoice = "";
				while (!currentChoice.equals("X")) {
					if (currentChoice.equals(""))
						lastChoice = "1";
					else if (currentChoice.equals("1"))
						lastChoice = "2";
					else if (currentChoice.equals("2") || currentChoice.equals("0"))
						lastChoice = "3";
					else if (currentChoice.equals("3"))
						lastChoice = "4";
					else if (currentChoice.equals("4"))
						lastChoice = "5";
					else if (currentChoice.equals("5"))
						lastChoice = "6";
					else if (currentChoice.equals("6"))
						lastChoice = "7";
					else if (currentChoice.equals("7"))
						lastChoice = "8";
					else if ("1234567890AB".indexOf(currentChoice) >= 0)
						lastChoice = currentChoice;
					ClientConfigImpl.display(1);
					ClientConfigImpl.display(1, "Menu");
					ClientConfigImpl.display(1, "----");
					ClientConfigImpl.display(1, "1. Network Ping cyviFen Gateway");
					ClientConfigImpl.display(1, "2. Request new certificate");
					ClientConfigImpl.display(1, "3. Retrieve issued certificate");
					ClientConfigImpl.display(1, "4. Available CertificateIDs");
					ClientConfigImpl.display(1, "5. Validate Certificate");
					ClientConfigImpl.display(1, "6. ApplicationID Ping cyviFen Gateway");
					ClientConfigImpl.display(1, "7. Perform 1c Test Transaction");
					ClientConfigImpl.display(1, "8. Perform 1c Live Transaction");
					ClientConfigImpl.display(1, "9. Show Config file location");
					ClientConfigImpl.display(1, "0. Renew certificate");
					ClientConfigImpl.display(1, "A. Renew Root certificate");
					ClientConfigImpl.display(1, "B. Get Track2 Session Key");
					ClientConfigImpl.display(2, "X. Exit");
					currentChoice = getInput("Choice", lastChoice);
					// Upper-casing lets 'a', 'b' and 'x' select A, B and exit.
					currentChoice = currentChoice.toUpperCase();
					if (currentChoice.equals("1")) {
						networkPingGateway();
					}
					else if (currentChoice.equals("2")) {
						requestNewCertificate();
					}
					else if (currentChoice.equals("3")) {
						retrieveIssuedCertificate();
					}
					else if (currentChoice.equals("4")) {
						showiVeriCertificates();
					}
					else if (currentChoice.equals("5")) {
						validateCertificate();
					}
					else if (currentChoice.equals("6")) {
						applicationIdPingGateway();
					}
					else if (currentChoice.equals("7")) {
						doTransaction("Test", "Test", "False");
					}
					else if (currentChoice.equals("8")) {
						doTransaction("Trial", "Live", "True");
					}
					else if (currentChoice.equals("9")) {
						showConfigFileLocation();
					}
					else if (currentChoice.equals("0")) {
						renewCertificate();
					}
					else if (currentChoice.equals("A")) {
						// A ResultException from this option leaves the loop and reaches the outer
						// catch, which exits the process.
						renewRootCA(null);
					}
					else if (currentChoice.equals("B")) {
						getTrack2SessionKey();						
					}
					else if (currentChoice.equals("X")) {
						ClientConfigImpl.display(1, "Exit.");
					}
					else {
						ClientConfigImpl.display(1, "Invalid option!");
					}
				}
			}
			else {
				// Arguments were passed to us...
				// the first selects the option (A renews the root CA certificate),
				// an optional second one names the gateway
				this.checkConfigFile(args.length == 1 ? null : args[1], false);
				// passed the option
				switch (args[0].toUpperCase().charAt(0)) {
				// Only the first character of the first argument counts, and only A has an action;
				// any other option ends after the configuration check.
				case 'A':
					// s_Gateway was set by checkConfigFile from the second argument or the
					// configured default.
					renewRootCA(s_Gateway);
					break;
				}
			}
		}
		catch (ResultException ex) {
			// Covers configuration, option A and menu failures. The process exits with -1 before
			// the output stream is closed.
			displayError(ex.getMessage());
			System.exit(-1);
		}
		ClientConfigImpl.out.close(); // the end of the output, so that its reader ends once it has copied it all
	}

	//##----------------------------------------------------------
	private void showConfigFileLocation()
	{
		ClientConfigImpl.display(1);
		ClientConfigImpl.display(1, "The configuration file location is: . . .");
		ClientConfigImpl.display(1, CurrentSettings.getConfigFilePath());
	}

	//##----------------------------------------------------------
	private void showiVeriCertificates()
	{
		boolean foundFirstIssuedCert = false;
		boolean foundFirstPendingCert = false;
		ClientConfigImpl.display(1);
		ClientConfigImpl.display(1, "The availible certificateIDs are:...");
		try {
			KeyStoreManager ksm = new KeyStoreManager();

			// Lists every alias in the client key store on its own line. Entries whose issuer and
			// subject DNs are equal show as Pending; the rest show as Issued.
			KeyStore ks = ksm.getClientKeyStore();
			if (ks.size() == 0) {
				ClientConfigImpl.display(1, "No certificates were found");
			}
			else {
				String s_FCertificateID = null;
				Enumeration<String> e = ks.aliases();
				while (e.hasMoreElements()) {
					String responseCertificateID = e.nextElement();
					X509Certificate certX509 = (X509Certificate) ksm.getCertificate(responseCertificateID);
					if (certX509.getIssuerDN().equals(certX509.getSubjectDN())) {
						// A Pending (self-signed) certificate
						ClientConfigImpl.display(0, responseCertificateID.toUpperCase() + " : Pending");
					
						// remember the first Pending certificate whose issuer CN is a valid guid
						if ((s_FCertificateID == null || s_FCertificateID.length() == 0) && !foundFirstIssuedCert && !foundFirstPendingCert)
							{
							String guid = getX500Value(certX509.getIssuerDN().toString(), "CN");
							if (Guid.isGuid(guid)) {
								s_FCertificateID = guid.toUpperCase();
								foundFirstPendingCert = true;
							}
						}
					}
					else { // An issued certificate
						ClientConfigImpl.display(0, responseCertificateID.toUpperCase() + " : Issued");
						
						// show the issuing authority taken from the certificate itself
						String authority = null;
						// For issued entries, the CN of the issuer DN, as parsed by getX500Value,
						// is appended to the line.
						if ((authority = certX509.getIssuerDN().toString()) != null && authority.length() > 0)
							ClientConfigImpl.display(0, " : " + getX500Value(authority, "CN"));

						// remember the first Issued certificate whose alias is a valid guid
						if ((s_FCertificateID == null || s_FCertificateID.length() == 0) && !foundFirstIssuedCert)
							if (Guid.isGuid(responseCertificateID)) {
								s_FCertificateID = responseCertificateID.toUpperCase();
								foundFirstIssuedCert = true;
							}						
					}
					ClientConfigImpl.display(1);
				}
			}
		}
		catch (Exception e) {
			// Errors go both to the error logger and to the console, and the listing stops at the
			// failing entry.
			Client.getErrorLogger().severe("Error retriving Certificate IDs. " + e.getMessage());
			ClientConfigImpl.display(1, "Error retriving Certificate IDs");
			ClientConfigImpl.display(1, e.getMessage());
		}
		ClientConfigImpl.display(1);
	}

	//##----------------------------------------------------------
	private void validateCertificate()
	{
		ClientConfigImpl.display(1);
		ClientConfigImpl.display(2, "Validate Certificate");

		String gateway = getGateway();

		// CertificateID required
		String certificateID = getCertificateID();
		if (certificateID == null) {
			return;
		}

		ClientConfigImpl.display(1);
		ClientConfigImpl.display(1, "Validating certificate with Gateway. Please wait . . .");

		Enterprise enterprise = new Enterprise();
		try {
			enterprise.setResultExceptionAction(ResultExceptionAction.RESULT_EXCEPTION_ON_UNSUCCESSFUL);
			enterprise.setGateway(gateway);
			enterprise.setCertificateID(certificateID);
			// A System/GatewayPing request in Live mode, with an empty application ID and the
			// chosen certificate ID, serves as the check; only whether it succeeds matters.
			enterprise.prepare("System", "GatewayPing", "", "Live");
			enterprise.execute();

			ClientConfigImpl.display(1, "The Certificate was validated succesfully.");
			// The request ID is shown only when the gateway returned a non-empty one.
			if ((enterprise.getAttribute("RequestID")) != null && !"".equals(enterprise.getAttribute("RequestID"))) {
				ClientConfigImpl.display(1, "          Request ID : " + enterprise.getAttribute("RequestID"));
			}

			// successful so set default certificateID for gateway
			setCertificateID(certificateID, true);
		}
		catch (ResultException rex) {
			ClientConfigImpl.display(1);
			ClientConfigImpl.display(1, "The Certificate was not validated with the Gateway:");
			ClientConfigImpl.display(1, "         Code : " + rex.getCode());
			ClientConfigImpl.display(1, "       Source : " + rex.getSource());
			ClientConfigImpl.display(2, "  Description : " + rex.getDescription());
		}
	}

	//##----------------------------------------------------------
	private boolean validateInput(String input, int type)
	{
		// Any type code other than 1, 2 or 3 returns false; input must be non-null.
		boolean result = false;

		if (type == 1) { // Email Address
			int off = input.indexOf("@");
			if (off >= 0 && input.indexOf(".", off) != -1)
				result = true;
		}
		else if (type == 2) { // Integer
			try {
				// '12' and '-3' pass; '', '1.5' and values outside the int range fail.
				Integer.parseInt(input);
				result = true;
			}
			catch (NumberFormatException nfex) {
			}
		}
		else if (type == 3) { // GUID
			// Braces are added only where missing, so bare and braced GUIDs are checked in the
			// same 38-character form.
			String guid = input.toLowerCase();

			// Canonicalize
			if (!guid.startsWith("{"))
				guid = "{" + guid;
			if (!guid.endsWith("}"))
				guid = guid + "}";

			if (guid.startsWith("{") && guid.endsWith("}") && (guid.length() == 38)) {
				result = true;

				char ch;
				// Inner characters must be hex digits or '-'; upper-case input was already lowered
				// above.
				for (int j = 1; j < (guid.length() - 1) && result; ++j) {
					ch = guid.charAt(j);
					if (((ch < '0') || (ch > '9')) && ((ch < 'a') || (ch > 'f')) && (ch != '-'))
						result = false;
				}

				if (result) {
					// Dashes must sit at indexes 9, 14, 19 and 24 of the braced form, the
					// 8-4-4-4-12 grouping, so '{12345678-1234-1234-1234-123456789abc}' passes.
					if ((guid.charAt(9) != '-') || (guid.charAt(14) != '-') || (guid.charAt(19) != '-') || (guid.charAt(24) != '-')) {
						result = false;
					}
				}
			}
		}

		return result;
	}

}
