/*
 * Builds certificate requests on top of the generic request writer. Each public method first moves
 * the writer to the prepared state, so a second command before execute throws. It then opens a
 * Security element, or SECURITY when the VXML2 setting is off, sets Command and its identifiers,
 * and closes back to the root.
 */
package com.cyvifen.xml;

import com.cyvifen.enterprise.ResultException;
import com.cyvifen.util.CurrentSettings;
import com.cyvifen.util.Guid;

public class VxmlSecurityWriter extends VxmlWriter {
	
	public VxmlSecurityWriter()
	{
		// Passes a newly constructed Guid, which the base writer stores as the request's
		// CertificateID attribute.
		super(new Guid());
	}
	
	public void generateCertificateID(String billingDetailsID) throws ResultException
	{
		tryChangeStateTo(VxmlWriter.STATE_PREPARED);
		if (CurrentSettings.isVXML2())
		{
			openElement("Security");
		} else
		{
			openElement("SECURITY");
		}
		setAttribute("Command", "GenerateCertificateID");
		setAttribute("BillingDetailsID", billingDetailsID);
		setAttribute("Secure", "yes");
		closeElement();
	}
	
	public void renewCertificate(String cID, String billingDetailsID) throws ResultException
	{
		tryChangeStateTo(VxmlWriter.STATE_PREPARED);
		if (CurrentSettings.isVXML2())
		{
			openElement("Security");
		} else
		{
			openElement("SECURITY");			
		}
		setAttribute("Command", "RenewCertificateID");
		setAttribute("BillingDetailsID", billingDetailsID);
		setAttribute("CertificateID", cID);
		setAttribute("Secure", "yes");
		closeElement();
	}
	
	public void submitRequest(String cID, String CSR) throws ResultException
	{
		tryChangeStateTo(VxmlWriter.STATE_PREPARED);
		if (CurrentSettings.isVXML2())
		{
			openElement("Security");
		} else
		{
			openElement("SECURITY");			
		}
		setAttribute("Command", "SubmitRequest");
		setAttribute("CertificateID", cID);
		// The CSR is carried as a child element's text, not an attribute; setTag returns to the
		// Security element, so the following closeElement climbs to the root.
		setTag("CSR", CSR);
		closeElement();
	}
	
	public void getCertificate(String CID) throws ResultException
	{
		tryChangeStateTo(VxmlWriter.STATE_PREPARED);
		if (CurrentSettings.isVXML2())
		{
			openElement("Security");
		} else
		{
			openElement("SECURITY");			
		}
		setAttribute("Command", "GetCertificate");
		setAttribute("CertificateID", CID);
		closeElement();
	}
}
