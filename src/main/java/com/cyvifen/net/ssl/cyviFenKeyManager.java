/*
 * Presents the key managers produced by a KeyManagerFactory as a single X509KeyManager. Each call
 * asks the factory for its current managers, keeps only those that are X509KeyManager instances
 * and queries them in array order. Alias listings merge every manager's answer into one array,
 * while alias choice, certificate chain and private key lookups return the first non-null answer,
 * or null if none gives one. The only state is the factory, set once in the constructor; a null
 * factory makes every listing empty and every lookup null.
 */
package com.cyvifen.net.ssl;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.X509KeyManager;

/**
 * This class is an X509KeyManager, which is used to manage client certificates. 
 * It acts as a container key manager, by maintaining references to 0, 1 or more managers and return the approriate response.
 */
public class cyviFenKeyManager implements X509KeyManager {
	/**
	 * Source of the delegate managers; it is queried again on each call rather than cached, and
	 * null here turns every method into an empty or null result.
	 */
	KeyManagerFactory kmf = null;

	/**
	 * Creates a new cyviFenKeyManager to be used.
	 * @param kmf The KeyManagerFactory.
	 */
    public cyviFenKeyManager(KeyManagerFactory kmf ) {
	    this.kmf = kmf;
    }

    /**
     * Merges the aliases of every X509KeyManager in two passes: the first sums the lengths of the
     * non-null alias arrays, the second copies them in manager order into an array of that size.
     * For example, managers giving 2, null and 3 aliases yield a five-element array, with the
     * first manager's aliases at 0 and 1 and the third's at 2 to 4.
     */
    public String[] getClientAliases(String keyType, Principal[] issuers) {

     String[] array = null;
     int arrLen=0;

	 if (kmf!=null){
		 KeyManager[] managers = kmf.getKeyManagers();
		 if (managers!=null){
			 for (int index=0 ; index<managers.length ; index++){
					if (managers[index] instanceof X509KeyManager){
						X509KeyManager keyManager = (X509KeyManager)managers[index];
						String[] subSet = keyManager.getClientAliases(keyType, issuers);
						if (subSet!=null){
							arrLen += subSet.length;
						}
					}
			 }
		 }
     }
     
     // Allocated even when no aliases were found, so callers get an empty array rather than null.
     array = new String[arrLen];

     int cntr = 0;
	 // The second pass repeats the same queries, with cntr as the next free slot.
	 if (kmf!=null){
		 KeyManager[] managers = kmf.getKeyManagers();
		 if (managers!=null){
			 for (int index=0 ; index<managers.length ; index++){
					if (managers[index] instanceof X509KeyManager){
						X509KeyManager keyManager = (X509KeyManager)managers[index];
						String[] subSet = keyManager.getClientAliases(keyType, issuers);
						if (subSet!=null){
							for (int index2=0 ; index2<subSet.length; index2++){
								array[cntr++] = subSet[index2];
							}
						}
					}
			 }
		 }
     }
     return array;
   }

   /**
    * Returns the first non-null alias in manager order; later managers are not asked once one
    * answers, so array order sets priority.
    */
   public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket){
	   String response = null;

   	   if (kmf!=null){
		 KeyManager[] managers = kmf.getKeyManagers();
		 if (managers!=null){
			 for (int index=0 ; index<managers.length ; index++){
					if (managers[index] instanceof X509KeyManager){
						X509KeyManager keyManager = (X509KeyManager)managers[index];
						response = keyManager.chooseClientAlias(keyType, issuers, socket);
						if (response!=null){
							return response;
						}
					}
			 }
		 }
	   }
	   return null;
   }

   /**
    * Same two-pass merge as getClientAliases, applied to server aliases.
    */
   public String[] getServerAliases(String keyType, Principal[] issuers){

	     String[] array = null;
	     int arrLen=0;

		 if (kmf!=null){
			 KeyManager[] managers = kmf.getKeyManagers();
			 if (managers!=null){
				 for (int index=0 ; index<managers.length ; index++){
						if (managers[index] instanceof X509KeyManager){
							X509KeyManager keyManager = (X509KeyManager)managers[index];
							String[] subSet = keyManager.getServerAliases(keyType, issuers);
							if (subSet!=null){
								arrLen += subSet.length;
							}
						}
				 }
			 }
	     }
	     
	     array = new String[arrLen];

	     int cntr = 0;
		 if (kmf!=null){
			 KeyManager[] managers = kmf.getKeyManagers();
			 if (managers!=null){
				 for (int index=0 ; index<managers.length ; index++){
						if (managers[index] instanceof X509KeyManager){
							X509KeyManager keyManager = (X509KeyManager)managers[index];
							String[] subSet = keyManager.getServerAliases(keyType, issuers);
							if (subSet!=null){
								for (int index2=0 ; index2<subSet.length; index2++){
									array[cntr++] = subSet[index2];
								}
							}
						}
				 }
			 }
	     }
	     return array;		
   }

   /**
    * The first non-null server alias wins, in manager order.
    */
   public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket){
	   String response = null;
	   if (kmf!=null){
		 KeyManager[] managers = kmf.getKeyManagers();
		 if (managers!=null){
			 for (int index=0 ; index<managers.length ; index++){
					if (managers[index] instanceof X509KeyManager){
						X509KeyManager keyManager = (X509KeyManager)managers[index];
						response = keyManager.chooseServerAlias(keyType, issuers, socket);
						if (response!=null){
							return response;
						}
					}
			 }
		 }
	   }
	   return null;
   }

   /**
    * Looks the alias up in each manager in turn and returns the first chain found, so an alias
    * held by two managers resolves to the earlier one.
    */
   public X509Certificate[] getCertificateChain(String alias){
	   X509Certificate[] response = null;	   
	   if (kmf!=null){
		 KeyManager[] managers = kmf.getKeyManagers();
		 if (managers!=null){
			 for (int index=0 ; index<managers.length ; index++){
					if (managers[index] instanceof X509KeyManager){
						X509KeyManager keyManager = (X509KeyManager)managers[index];
						response = keyManager.getCertificateChain(alias);
						if (response!=null){
							return response;
						}
					}
			 }
		 }
	   }
	   return null;
   }

   /**
    * Same first-match lookup for the private key; null when no manager knows the alias.
    */
   public PrivateKey getPrivateKey(String alias){
	   PrivateKey response = null;	   
	   if (kmf!=null){
		 KeyManager[] managers = kmf.getKeyManagers();
		 for (int index=0 ; index<managers.length ; index++){
				if (managers[index] instanceof X509KeyManager){
					X509KeyManager keyManager = (X509KeyManager)managers[index];
					response = keyManager.getPrivateKey(alias);
					if (response!=null){
						return response;
					}
				}
		 }
	   }
	   return null;
   }
}
