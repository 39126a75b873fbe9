/*
 * Builds a VXML request, sends it to a payment gateway over HTTP and exposes the parsed response.
 * A VxmlWriter holds the request while it is being built, and a VxmlReader holds the response once
 * it arrives; ensureState checks which of the two exists before each operation is allowed. Callers
 * set a gateway and certificate ID (or fall back to defaults from CurrentSettings), prepare an
 * element, add tags and attributes, then call execute or executeAsync and read the results. In the
 * asynchronous path, VxmlWriter.executeAsync receives this object, the executed callbacks publish
 * either a reader or an exception, and fetch polls until one of them appears.
 */
package com.cyvifen.enterprise;

import com.cyvifen.util.CurrentSettings;
import com.cyvifen.util.Guid;
import com.cyvifen.util.GuidException;
import com.cyvifen.xml.VxmlReader;
import com.cyvifen.xml.VxmlWriter;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Vector;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

public class Enterprise {

    /**
     * The path is built from the running JVM's java.home, under lib/cyvifen/security.
     */
    final static File DEFAULT_KEYSTORE_FILE = new File(System.getProperty("java.home") +File.separator+"lib"+File.separator+"cyvifen"+File.separator+ "security" + File.separator + "cyviFen.keys");

    final static char[] DEFAULT_KEYSTORE_PASSWORD = "cyviFen".toCharArray();

    /**
     * The path is built from java.home and points at the JVM's own cacerts store.
     */
    final static File DEFAULT_CACERTS_FILE = new File(System.getProperty("java.home") +File.separator+"lib"+File.separator+ "security" + File.separator + "cacerts");

    /**
     * State codes passed to ensureState; any other value passes its check without effect.
     */
    static final int ENTERPRISESTATE_CERTIFICATESET_CONSTRUCTXML = 2;

    static final int ENTERPRISESTATE_EXECUTED = 4;

    static final int ENTERPRISESTATE_CONSTRUCTXML = 5;

    /**
     * Passed on to HttpHelper when execute opens the connection.
     */
    boolean keepAlive = true;
    /**
     * fetch treats this as seconds when it waits for an asynchronous result; zero or less makes
     * that wait unbounded.
     */
    int timeout = CurrentSettings.getTimeout();

    /**
     * Non-null only while a request is being built; execute and executeAsync clear it after
     * sending.
     */
    VxmlWriter vxmlWriter = null;
    /**
     * Volatile because the executed callbacks write the reader that fetch and mustWait poll for.
     */
    volatile VxmlReader vxmlReader = null;
    String gateway = null;
    /**
     * Set once fetch has handed out the current result; isEOF reports it and a second fetch is
     * refused.
     */
    boolean fetchCalled = false;
    Guid certificateID = null;
    ResultExceptionAction resultExceptionAction = ResultExceptionAction.RESULT_EXCEPTION_ON_GENERAL_ERROR;
    /**
     * Holds an asynchronous failure until fetch rethrows it once.
     */
    volatile ResultException asyncException = null;
    Vector<EnterpriseListener> enterpriseListeners = new Vector<EnterpriseListener>();

    /**
     * Gateway and certificate stay unset here and are resolved from the defaults when a later call
     * needs them.
     */
    public Enterprise() {

    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public Enterprise(String gatewayName, String id) throws ResultException {
        this(gatewayName, id, ResultExceptionAction.RESULT_EXCEPTION_ON_GENERAL_ERROR);
    }

    /**
     * The gateway must be resolved first, because setCertificateID looks up the certificate GUID
     * by the gateway it holds.
     */
    public Enterprise(String gatewayName, String id, ResultExceptionAction resultExceptionAction) throws ResultException {
        setGateway(gatewayName);
        setCertificateID(id);
        setResultExceptionAction(resultExceptionAction);
    }

    public Enterprise(ResultExceptionAction resultExceptionAction) throws ResultException {
        this(null, null, resultExceptionAction);
    }

    /**
     * Registers a listener that is notified when an execution completes.
     *
     * @param ei An enterprise listener
     */
    public void addEnterpriseEventHandler(EnterpriseListener ei) {
        enterpriseListeners.add(ei);
    }

    public String getVersion() {
        return CurrentSettings.getVersion();
    }

    /**
     * Starts a new request with the known certificate and drops any previous result. If no
     * certificate has been resolved, the writer stays null and the next builder call tries the
     * default certificate.
     */
    public void reset() {
        if (certificateID != null) {
            vxmlWriter = new VxmlWriter(certificateID);
        }
        else{
            vxmlWriter = null;
        }

        fetchCalled = false;
        asyncException = null;
        vxmlReader = null;
    }

    /**
     * Each transaction method checks that a certificate-backed writer exists, parses appID as a
     * Guid and prepares the element. The merchant reference is written after prepare so that it
     * lands on the new element. A malformed appID is logged and rethrown wrapped in a
     * ResultException.
     */
    public void authorisation(String appID, String reqID, String MerchantReference) throws ResultException {
        ensureState(ENTERPRISESTATE_CERTIFICATESET_CONSTRUCTXML);
        try {
            Guid id = new Guid(appID);
            vxmlWriter.prepare("Transaction", "Authorisation", id, reqID);
            setMerchantReference( MerchantReference);
        } catch (GuidException ex) {
            Client.getErrorLogger().warning("ApplicationID Error [" + ex.getMessage() + "]");
            throw new ResultException("ApplicationID Error", ex);
        }
    }

    public void authorisationReversal(String appID, String reqID, String MerchantReference) throws ResultException {
        ensureState(ENTERPRISESTATE_CERTIFICATESET_CONSTRUCTXML);
        try {
            Guid id = new Guid(appID);
            vxmlWriter.prepare("Transaction", "AuthorisationReversal", id, reqID);
            setMerchantReference( MerchantReference);
        } catch (GuidException ex) {
            Client.getErrorLogger().warning("ApplicationID Error [" + ex.getMessage() + "]");
            throw new ResultException("ApplicationID Error", ex);
        }
    }

    public void debit(String appID, String reqID, String MerchantReference) throws ResultException {
        ensureState(ENTERPRISESTATE_CERTIFICATESET_CONSTRUCTXML);
        try {
            Guid id = new Guid(appID);
            vxmlWriter.prepare("Transaction", "Debit", id, reqID);
            setMerchantReference( MerchantReference);
        } catch (GuidException ex) {
            Client.getErrorLogger().warning("ApplicationID Error [" + ex.getMessage() + "]");
            throw new ResultException("ApplicationID Error", ex);
        }
    }

    public void credit(String appID, String reqID, String MerchantReference) throws ResultException {
        ensureState(ENTERPRISESTATE_CERTIFICATESET_CONSTRUCTXML);
        try {
            Guid id = new Guid(appID);
            vxmlWriter.prepare("Transaction", "Credit", id, reqID);
            setMerchantReference(MerchantReference);
        } catch (GuidException ex) {
            Client.getErrorLogger().warning("ApplicationID Error [" + ex.getMessage() + "]");
            throw new ResultException("ApplicationID Error", ex);
        }
    }

    /**
     * Sets the merchant reference: as a tag for VXML2, otherwise as an attribute.
     */
    private void setMerchantReference(String MerchantReference) throws ResultException {
    if(CurrentSettings.isVXML2())
        vxmlWriter.setTag("MerchantReference", MerchantReference);
    else
        vxmlWriter.setAttribute("MerchantReference", MerchantReference);
    }

    /**
     * VXML2 uses a separate Enquiry element with action PAN; older formats treat it as a
     * Transaction action.
     */
    public void enquiryPAN(String appID, String reqID) throws ResultException {
        ensureState(ENTERPRISESTATE_CERTIFICATESET_CONSTRUCTXML);
        try {
            Guid id = new Guid(appID);

            if (CurrentSettings.isVXML2()) {
                vxmlWriter.prepare("Enquiry", "PAN", id, reqID);
            } else {
                vxmlWriter.prepare("Transaction", "EnquiryPAN", id, reqID);
            }

        } catch (GuidException ex)
               {
            Client.getErrorLogger().warning("ApplicationID Error [" + ex.getMessage() + "]");
            throw new ResultException("ApplicationID Error", ex);
        }
    }

    public void ping(String appID, String reqID) throws ResultException {
        ensureState(ENTERPRISESTATE_CERTIFICATESET_CONSTRUCTXML);
        try {
            Guid id = new Guid(appID);
            vxmlWriter.prepare("System", "Ping", id, reqID);
        } catch (GuidException ex) {
            Client.getErrorLogger().warning("ApplicationID Error [" + ex.getMessage() + "]");
            throw new ResultException("ApplicationID Error", ex);
        }
    }

    /**
     * A Security element may be built without a certificate, so ensureState creates a bare writer
     * for it. Every other element needs the certificate. Transaction/EnquiryPAN is always mapped
     * to Enquiry/PAN here, whichever VXML format is in use.
     */
    public void prepare(String element, String action, String appID, String reqID) throws ResultException {
        ensureState("Security".equals(element) ? ENTERPRISESTATE_CONSTRUCTXML : ENTERPRISESTATE_CERTIFICATESET_CONSTRUCTXML);
        try {
            if (element.equals("Transaction") && action.equals("EnquiryPAN"))
                    {
                element = "Enquiry";
                action = "PAN";
            }
            vxmlWriter.prepare(element, action, new Guid(appID), reqID);

        } catch (GuidException ex) {
            Client.getErrorLogger().warning("ApplicationID Error [" + ex.getMessage() + "]");
            throw new ResultException("ApplicationID Error", ex);
        }
    }

    /**
     * Returns the track2 session key for the current gateway.
     * @param keyType the mode the key is for, Test or Live
     * @return the track2 session key
     */
    public String getTrack2SessionKey(String keyType) throws ResultException{
      return  CurrentSettings.getTrack2SessionKey(this.gateway, keyType);

    }

    /**
     * Before any execution, this returns the code of the ResultException that ensureState raises
     * instead of throwing it.
     */
    public int getResultCode() {
        try {
            ensureState(ENTERPRISESTATE_EXECUTED);
            return vxmlReader.getResultCode();
        } catch (ResultException e) {
            return e.getCode();
        }
    }

    public String getResultSource() {
        if (vxmlReader == null)
            return null;
        else
            return vxmlReader.getResultSource();
    }

    public boolean isResultPrevious() {
        if (vxmlReader == null)
            return false;
        else
            return vxmlReader.isResultPrevious();
    }

    public String getResultDescription() {
        if (vxmlReader == null)
            return null;
        else
            return vxmlReader.getResultDescription();
    }

    /**
     * The default is resolved lazily: a null gateway asks CurrentSettings for its default on every
     * call until one is found.
     */
    public String getGateway() {
        if (gateway == null) {
            setGateway(null);
        }
        return gateway;
    }

    public void setGateway(String g) {
        // Don't check gateway now. This will be the done in execute()
        String gateway = CurrentSettings.getGateway( g);
        if (gateway != null) {
            this.gateway = gateway;
        }

    }

    private void checkGateway() throws ResultException {
        if (getGateway() == null) {
            String m = "Gateway not set and no default gateway specified.";
            Client.getErrorLogger().severe(m);
            throw new ResultException(m, (Throwable)null);
        }
    }

    /**
     * Tries the default certificate once, and fails only if that also leaves no writer.
     */
    private void checkCertificateID() throws ResultException {
        if (vxmlWriter == null) {
            setCertificateID(null);
            if (vxmlWriter == null) {
                String m = "CertificateID not set and no default certificate ID specified.";
                Client.getErrorLogger().severe(m);
                throw new ResultException(m, (Throwable)null);
            }
        }
    }

    /**
     * The GUID is resolved against the current gateway, so the result can depend on the order of
     * setGateway and setCertificateID. A null GUID is not an error; the check is deferred to
     * ensureState or execute.
     */
    public void setCertificateID(String id) throws ResultException {
        Guid guid = CurrentSettings.getCertificateGuid(gateway, id);
        if (guid == null)
        {
            // Wait until execute being called
            return;
        }

        // With no writer, for example after execute has cleared it, any installed certificate may
        // be chosen and a fresh writer is created. Repeating the same GUID while a writer exists
        // does nothing.
        if (vxmlWriter == null) {
            if (HttpHelper.isCertificate(guid)) {
                certificateID = guid;
                vxmlWriter = new VxmlWriter(guid);
            } else {
                String m = guid + " certificate not installed.";
                Client.getErrorLogger().severe(m);
                throw new ResultException(m, (Throwable)null);
            }
        } else if (!(guid.equals(certificateID))) {
            // Already been set.
            if ((id != null) && (id.trim().length() != 0)) {
                // It is not being blanked.
                String m = (certificateID == null) ? "The CertificateID cannot be set - Reset required"
                        : "The CertificateID can only be set once, and cannot be changed thereafter";
                Client.getErrorLogger().severe(m);
                throw new ResultException(m, (Throwable)null);
            }
        }
    }
    public void openElement(String name) throws ResultException {
        ensureState(ENTERPRISESTATE_CERTIFICATESET_CONSTRUCTXML);
        vxmlWriter.openElement(name);
    }

    /**
     * Under VXML2, MerchantReference is moved into a tag. A non-blank Currency is refused, and a
     * blank Currency is dropped without being written.
     */
    public void setAttribute(String aname, String value) throws ResultException {
        ensureState(ENTERPRISESTATE_CERTIFICATESET_CONSTRUCTXML);

        if (aname.equals("MerchantReference") && CurrentSettings.isVXML2()) {
            vxmlWriter.setTag(aname, value);
        } else if (aname.equals("Currency") && CurrentSettings.isVXML2()) {
            if ((value != null) && (value.trim().length() != 0)) {
                final String msg = "Currency is a tag, not an attribute. Currency is no longer a child of Amount.";
                Client.getErrorLogger().severe(msg);
                throw new ResultException(msg, (Throwable)null);
            }
        } else {
            vxmlWriter.setAttribute(aname, value);
        }
    }

    public void setValue(String value) throws ResultException {
        ensureState(ENTERPRISESTATE_CERTIFICATESET_CONSTRUCTXML);
        vxmlWriter.setValue(value);
    }

    public void setTag(String tname, String value) throws ResultException {
        ensureState(ENTERPRISESTATE_CERTIFICATESET_CONSTRUCTXML);

        // VXML2 spells this tag with upper-case ZIP, so the older spelling is translated.
        if (tname.equals("CardZipCode") && CurrentSettings.isVXML2())
            tname = "CardZIPCode";

        vxmlWriter.setTag(tname, value);
    }

    public void closeElement() throws ResultException {
        ensureState(ENTERPRISESTATE_CERTIFICATESET_CONSTRUCTXML);
        vxmlWriter.closeElement();
    }

    /**
     * The gateway and certificate are checked before anything is sent, so a missing default fails
     * without opening a connection.
     */
    public ResultStatus execute() throws ResultException {

        checkGateway();
        checkCertificateID();
        HttpURLConnection connection = null;

        try {
            // Allow for the case where execute is called twice in a row (with no XML in between)
            vxmlReader = null;
            asyncException = null;
            fetchCalled = false;

            connection = HttpHelper.createHttpURLConnection(Client.createGatewayPathURL(gateway), certificateID,timeout, this.keepAlive);

            // Any ResultException clears the reader so that result getters do not report a stale
            // response.
            vxmlReader = vxmlWriter.execute(connection, resultExceptionAction);
        } catch (ResultException e) {
            Client.getErrorLogger().severe(e.getMessage());
            vxmlReader = null;
            throw e;
        }
        finally {
            // The connection is always closed, and the writer is always dropped, even when sending
            // fails, so each request must be built again from scratch.
            if (connection != null) {
                connection.disconnect();
            }
            vxmlWriter = null;
        }
        // The response is already present, so fetch returns at once; fetchCalled is then reset so
        // the caller can still call fetch once itself.
        ResultStatus ret = fetch();
        fetchCalled = false;
        return ret;
    }

    public void executeAsync() throws ResultException {

        checkGateway();
        checkCertificateID();

        try {
            // Allow for the case where execute is called twice in a row (with no XML in between)
            vxmlReader = null;
            asyncException = null;
            fetchCalled = false;
            // The writer is cleared only once the hand-off succeeds. The result arrives later
            // through one of the executed callbacks.
            vxmlWriter.executeAsync(this, resultExceptionAction);
            vxmlWriter = null;
        } catch (ResultException e) {
            Client.getErrorLogger().severe(e.getMessage());
            throw e;
        }
    }

    /**
     * Returns the status of the current response only once. A second call before a new execution
     * throws.
     */
    public ResultStatus fetch() throws ResultException {

        if (fetchCalled) {
            final String m = "A fetch() was called after the end-of-file was reached";
            Client.getErrorLogger().severe(m);
            throw new ResultException(m, (Throwable)null);
        }
        fetchCalled = true;

        long waited = 0;
        try {
            // Wait until the reader or an asynchronous error has been delivered
            while ((vxmlReader == null) & (asyncException == null)) {
                if (this.timeout > 0 && waited >= this.timeout * 1000L)
                    throw new ResultException("Timeout waiting for response", (Throwable)null);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ioe) {
                    throw new ResultException("Timeout waiting for response", ioe);
                }
                waited += 500;
            }
        } catch (ResultException e) {
            Client.getErrorLogger().severe(e.getMessage());
            throw e;
        }
        // An asynchronous failure is rethrown once and then cleared.
        if (asyncException != null) {
            ResultException ret = asyncException;
            asyncException = null;
            throw ret;
        }
        ensureState(ENTERPRISESTATE_EXECUTED);
        return vxmlReader.getResultStatus();
    }

    /**
     * VXML2 MerchantReference and Currency are stored as tags, so they are read as tags; Currency
     * is read as a tag in every format. The reader must exist, as this method does not check
     * state.
     */
    public String getAttribute(String Name) {
        if (CurrentSettings.isVXML2() && (Name.equals("MerchantReference")))
            return vxmlReader.getTag(Name);
        if (Name.equals("Currency"))
            return vxmlReader.getTag(Name);
        return vxmlReader.getAttribute(Name);
    }

    /**
     * RequestID, Mode and ApplicationID are attributes of the response element, so they are read
     * as attributes even when asked for as tags.
     */
    public String getTag(String Name) {
        if (Name.equals("RequestID") || Name.equals("Mode")
                || Name.equals("ApplicationID"))
            return vxmlReader.getAttribute(Name);
        return vxmlReader.getTag(Name);
    }

    public boolean isEOF() throws ResultException {
        ensureState(ENTERPRISESTATE_EXECUTED);
        return fetchCalled;
    }

    /**
     * True under the same condition that keeps fetch polling.
     */
    public boolean mustWait() {
        return ((vxmlReader == null) & (asyncException == null));
    }

    public void disconnect() {
        // Method not implemented
    }

    /**
     * Each failed check is logged as a warning where it occurs and again as severe in the catch
     * block before being rethrown.
     */
    private void ensureState(int level) throws ResultException {
        try {
            switch (level) {
                case ENTERPRISESTATE_CERTIFICATESET_CONSTRUCTXML:
                    if (vxmlWriter == null) {
                        // May create the writer from the default certificate as a side effect.
                        setCertificateID(null); // Check for the default
                        if (vxmlWriter == null) {
                            Client.getErrorLogger().warning("setCertificateID() must be called before this method is allowed");
                            throw new ResultException("setCertificateID() must be called before this method is allowed", (Throwable)null);
                        }
                    }
                    break;
                case ENTERPRISESTATE_EXECUTED:
                    if (vxmlReader == null) {
                        Client.getErrorLogger().warning("execute() or executeAsync() must be called before this method is allowed");
                        throw new ResultException("execute() or executeAsync() must be called before this method is allowed", (Throwable)null);
                    }
                    break;
                case ENTERPRISESTATE_CONSTRUCTXML:
                    if (vxmlWriter == null) {
                        // Creates a writer with no certificate, for requests that do not need one.
                        vxmlWriter = new VxmlWriter();
                    }
                    break;
            }
        } catch (ResultException e) {
            Client.getErrorLogger().severe(e.getMessage());
            throw e;
        }
    }

    /**
     * Throws after execute or executeAsync, because sending clears the writer.
     */
    public String getLoggableRequest() throws ResultException {
        if (vxmlWriter == null) {
            throw new ResultException("Writer not initialized", (Throwable)null);
        }
        return vxmlWriter.getLoggableRequest();
    }

    public String getLoggableResponse() throws TransformerConfigurationException, TransformerException {
        try {
            return vxmlReader.getXML();
        } catch (TransformerConfigurationException e) {
            Client.getErrorLogger().severe(e.getMessage());
            throw e;
        } catch (TransformerException e) {
            Client.getErrorLogger().severe(e.getMessage());
            throw e;
        }
    }

    public String getXml() throws TransformerConfigurationException, TransformerException {
        return getLoggableResponse();
    }

    /**
     * Only available when CurrentSettings allows it. The certificate comes from the CertificateID
     * attribute of the document's root element. If that lookup yields nothing, ensureState creates
     * a bare writer so that the document can still be loaded.
     */
    public void setXml(String value) throws ResultException {
        if (CurrentSettings.allowSetXml()) {
            Document doc = VxmlWriter.getVXMLDoc(value);
            setCertificateID(
                    doc.getDocumentElement().getAttribute("CertificateID"));
            ensureState(ENTERPRISESTATE_CONSTRUCTXML);

            vxmlWriter.setXML(doc);
        } else {
            final String m = "Method not implemented";
            Client.getErrorLogger().severe(m);
            throw new ResultException(m, (Throwable)null);
        }
    }

    public ResultExceptionAction getResultExceptionAction() {
        return resultExceptionAction;
    }

    public void setResultExceptionAction(ResultExceptionAction resultExceptionAction) {
        this.resultExceptionAction = resultExceptionAction;
    }

    /**
     * Sets the result for an operation and notifies the listeners.
     * Used when the process is being run asynchronously.
     * @param vxmlr the reader holding the response
     */
    void executed(VxmlReader vxmlr) {
        // A non-zero result is logged, but it still becomes the current result.
        if (vxmlr.getResultCode() != 0) {
            Client.getErrorLogger().severe(vxmlr.getResultSource() + " : " + vxmlr.getResultDescription());
        }
        // The reader is published before the listeners run, so their result getters see this
        // response.
        vxmlReader = vxmlr;
        for (EnterpriseListener ei : enterpriseListeners) {
            ei.executeCompleted(this);
        }
    }

    /**
     * Records an asynchronous failure and notifies the listeners.
     */
    void executed(ResultException resultException) {
        Client.getErrorLogger().severe(resultException.getMessage());
        // Set before the reader so that fetch, which stops polling when either one is set, always
        // rethrows the failure.
        asyncException = resultException;
        try {
            // A reader holding the exception's source, code and description lets the result
            // getters report the failure. If building it fails, the stored exception still ends
            // fetch's wait.
            vxmlReader = new VxmlReader(resultException.getSource(),
                    resultException.getCode(),
                    resultException.getDescription(),
                    ResultExceptionAction.RESULT_EXCEPTION_THROWING_OFF);
        } catch (ResultException e)
                {
            // Not a catastrophe.
            // Shouldn't happen
        }
        for (EnterpriseListener ei : enterpriseListeners) {
            ei.executeCompleted(this);
        }
    }

    public ResultStatus getResultStatus() throws ResultException {
        ensureState(ENTERPRISESTATE_EXECUTED);
        return vxmlReader.getResultStatus();
    }

    /**
     * The numeric result code as a decimal string.
     */
    public String getResultNumber() throws ResultException {
        ensureState(ENTERPRISESTATE_EXECUTED);
        return String.valueOf(vxmlReader.getResultCode());
    }

       /**
        * @return the keepAlive
        */
       public boolean isKeepAlive() {
           return keepAlive;
       }

       /**
        * @param keepAlive the keepAlive to set
        */
       public void setKeepAlive(boolean keepAlive) {
           this.keepAlive = keepAlive;
       }
}
