/*
 * Presents the trust managers of a TrustManagerFactory as a single X509TrustManager and reports
 * rejected certificate chains to registered listeners. Client and server checks try each
 * X509TrustManager in array order and return as soon as one accepts the chain. When a manager
 * rejects the chain, an instance with no listeners rethrows that exception at once; otherwise
 * every listener is told and the next manager is tried. The listener set is shared between the
 * registration methods and the checks, and every access to it is synchronized on the set itself.
 * Accepted issuers are merged from all managers.
 */
package com.cyvifen.net.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Iterator;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * This class is an X509TrustManager, which is used to manage server certificates trust store. 
 * It acts as a container trust manager, by maintaining references to 0, 1 or more managers and return the approriate response.
 */
public class cyviFenTrustManager implements X509TrustManager {
	/**
	 * Supplies the delegate trust managers, fetched again on every check.
	 */
	TrustManagerFactory tmf = null;
	/**
	 * Listeners told about rejected chains; because this is a HashSet, adding the same listener
	 * twice keeps one entry, and notification order is unspecified.
	 */
	HashSet<cyviFenTrustManagerListener> trustManagerListeners = new HashSet<cyviFenTrustManagerListener>();

	/**
	 * Creates a new cyviFenTrustManager to be used.
	 * @param tmf The TrustManagerFactory.
	 */
	public cyviFenTrustManager(TrustManagerFactory tmf){
		this.tmf = tmf;
	}

	/**
	 * Adds an cyviFenTrustManagerListener to the list of listeners on this cyviFenTrustManager
	 * @param trustManagerListener The cyviFenTrustManagerListener to add to the list of listeners.
	 */
	public void addCyvifenTrustManagerListener(cyviFenTrustManagerListener trustManagerListener){
		// Locks the set so registration cannot change it while a check is iterating over it.
		synchronized(this.trustManagerListeners){
			this.trustManagerListeners.add(trustManagerListener);
		}
	}
	
	/**
	 * Removes an cyviFenTrustManagerListener from the list of listeners on this cyviFenTrustManager
	 * @param trustManagerListener The cyviFenTrustManagerListener to remove from the list of listeners.
	 */
	public void removeCyvifenTrustManagerListener(cyviFenTrustManagerListener trustManagerListener){
		synchronized(this.trustManagerListeners){
			this.trustManagerListeners.remove(trustManagerListener);
		}
	}
	
	/**
	 * Clears the list of trust manager listeners.
	 */
	public void clearCyvifenTrustManagerListeners(){
		synchronized(this.trustManagerListeners){
			this.trustManagerListeners.clear();
		}
	}

    /**
     * Passes if any X509TrustManager accepts the chain; a null chain is rejected with
     * IllegalArgumentException before any manager is consulted.
     */
    public void checkClientTrusted(X509Certificate[] chain,
                                    String authType) throws CertificateException{
    		
        	if (chain==null){
            	throw new IllegalArgumentException("null certificate chain");
        	}

	    	if (this.tmf!=null){
		 			TrustManager[] managers = this.tmf.getTrustManagers();
					if (managers!=null){
						for (int index=0 ; index<managers.length ; index++){
					    	if (managers[index] instanceof X509TrustManager){
					    		X509TrustManager trustManager = (X509TrustManager)managers[index];
					    		
					    		try{
					    				trustManager.checkClientTrusted(chain, authType);
					    				// The first accepting manager ends the search, so later
					    				// managers are not consulted.
					    				return;
					    		}catch(CertificateException certEx){
					    				synchronized(this.trustManagerListeners){
				    						// With no listeners the rejection propagates
				    						// immediately and later managers are never tried; with
				    						// listeners, each is notified and the loop continues
				    						// with the next manager.
				    						if (this.trustManagerListeners.size() > 0){										
												Iterator<cyviFenTrustManagerListener> it = this.trustManagerListeners.iterator();
												cyviFenTrustManagerListener listener = null;
												while (it.hasNext()){
													listener = it.next();
													// A listener may rethrow the exception, which leaves
													// this method and skips the remaining listeners and
													// managers.
													listener.clientTrustExceptionEvent(chain, certEx);													
												}
											}else{
												throw certEx;
											}
				    					}
					    		}					    		
					    	}
						}
					}
			}
    }

    /**
     * Mirrors checkClientTrusted for server chains, notifying listeners through
     * serverTrustExceptionEvent.
     */
    public void checkServerTrusted(X509Certificate[] chain,
            String authType) throws CertificateException {

		if (chain==null){
			throw new IllegalArgumentException("null certificate chain");
		}
	
		if (this.tmf != null){
		 			TrustManager[] managers = this.tmf.getTrustManagers();
					if (managers!=null){
						for (int index=0 ; index<managers.length ; index++){
					    	if (managers[index] instanceof X509TrustManager){
					    		X509TrustManager trustManager = (X509TrustManager)managers[index];
					    		
					    		try{
					    				trustManager.checkServerTrusted(chain, authType);
					    				return;
					    		}catch(CertificateException certEx){
			    					synchronized(this.trustManagerListeners){
		    							if (this.trustManagerListeners.size() > 0){
											Iterator<cyviFenTrustManagerListener> it = this.trustManagerListeners.iterator();
											cyviFenTrustManagerListener listener = null;
											while (it.hasNext()){
												listener = it.next();
												listener.serverTrustExceptionEvent(chain, certEx);
											}												
		    							}else{
		    								// Rethrown only when no listener is registered at the
		    								// moment of failure.
		    								throw certEx;
		    							}
									}									
					    		}					    		
					    	}
						}
					}
		}
    }

    /**
     * Merges every manager's accepted issuers in two passes, sizing the array first and then
     * filling it in manager order with index2 as the next free slot. Managers with 4 and 0 issuers
     * give a four-element array, and a null factory gives an empty one.
     */
    public X509Certificate[] getAcceptedIssuers(){
		int arrLen = 0;
		int index2 = 0;
		X509Certificate[] array = null;
		
    	if (this.tmf != null){
		 			TrustManager[] managers = this.tmf.getTrustManagers();
					for (int index=0 ; index<managers.length ; index++){
				    	if (managers[index] instanceof X509TrustManager){
				    		X509TrustManager trustManager = (X509TrustManager)managers[index];
				    		if (trustManager.getAcceptedIssuers() != null){
				    			arrLen+=trustManager.getAcceptedIssuers().length;
				    		}
				    	}
					}
    	}

		array = new X509Certificate[arrLen];
    	
    	if (this.tmf != null){
		 			TrustManager[] managers = this.tmf.getTrustManagers();
					for (int index=0 ; index<managers.length ; index++){
				    	if (managers[index] instanceof X509TrustManager){
				    		X509TrustManager trustManager = (X509TrustManager)managers[index];
				    		X509Certificate[] subSet = trustManager.getAcceptedIssuers();
				    		if (subSet != null){
				    			for (int index3=0 ; index3<subSet.length ; index3++){
				    				array[index2++] = subSet[index3];
				    			}				    			
				    		}
				    	}
					}
		}
        return array;
    }
}
