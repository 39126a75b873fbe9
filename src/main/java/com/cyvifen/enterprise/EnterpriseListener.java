package com.cyvifen.enterprise;

/**
 * Implemented by a merchant's program that calls Enterprise.executeAsync(). Registered with
 * Enterprise.addEnterpriseEventHandler(), it is told when the request has completed, after the
 * result or the failure has been stored, so it can fetch() at once.
 */
public interface EnterpriseListener
{
	public void executeCompleted(Enterprise enterprise);
}
