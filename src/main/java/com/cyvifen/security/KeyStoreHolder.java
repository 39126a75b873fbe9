package com.cyvifen.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

/**
 * This class holds a java.security.KeyStore and reads / writes the keystore at the given fileName.
 * It will also perform reads if the lastModified is on the file has changed.
 */
public class KeyStoreHolder {
	File file = null;
	transient char[] password = null;
	String type = null;
	long lastModified = 0L;
	KeyStore keystore = null;

	/**
	 * Creates an instance of the key store wrapper.
	 * @param file The file name for the key store.
	 * @param password The key store password.
	 * @param type The key store type.
	 * @throws KeyStoreException If the keystore cannot be loaded.
	 * @throws FileNotFoundException If the keystore cannot be found.
	 * @throws CertificateException If the there's a certificate problem. 
	 * @throws NoSuchAlgorithmException If an algorithm cannot be found.
	 * @throws IOException If there's an IO problem.
	 */
	public KeyStoreHolder(File file, char[] password, String type) throws KeyStoreException, FileNotFoundException, CertificateException, NoSuchAlgorithmException, IOException{
		this.file = file;		
		this.password = password;
		this.type = type;
		if (file.exists()){
			read();
		}else{
			createNewKeyStore();
		}
	}
	
	/**
	 * Gets the key store file.
	 */
	public File getFile(){
		return this.file;
	}
	
	/**
	 * Gets the last modified parameter for this file.
	 */
	public long getLastModified(){
		return this.lastModified;
	}
	
	/**
	 * Gets the key store password.
	 */
	public char[] getPassword(){
		return this.password;
	}
	
	/**
	 * Gets the key store type.
	 */
	public String getType(){
		return this.type;
	}
	
	private synchronized void createNewKeyStore() throws KeyStoreException, FileNotFoundException, IOException, CertificateException, NoSuchAlgorithmException{
		if (!this.file.exists()){
			this.file.getCanonicalFile().getParentFile().mkdirs();
			this.keystore = KeyStore.getInstance(this.type);
			this.keystore.load(null, null); //initialises an empty key store
			save();
		}else{
			read();
		}
	}
	
	private synchronized void read() throws KeyStoreException, FileNotFoundException, CertificateException, NoSuchAlgorithmException, IOException{
		if (this.keystore == null){
			this.keystore = KeyStore.getInstance(this.type != null ? this.type : KeyStore.getDefaultType());
		}
		
		FileInputStream fis = new FileInputStream(this.file);
		this.keystore.load(fis, this.password);
		fis.close();
		
		this.lastModified = this.file.lastModified();
	}
	
	/**
	 * Gets the key store encapsulated in this helper object.
	 * @return The key store.
	 * @throws KeyStoreException If the keystore cannot be found.
	 * @throws FileNotFoundException If the keystore cannot be found.
	 * @throws CertificateException If the there's a certificate problem.
	 * @throws NoSuchAlgorithmException If an algorithm cannot be found.
	 * @throws IOException If there's an IO problem.
	 */
	public synchronized KeyStore getKeyStore() throws KeyStoreException, FileNotFoundException, CertificateException, NoSuchAlgorithmException, IOException{
		if (this.keystore == null || this.lastModified != this.file.lastModified()){
			read();
		}
		
		return this.keystore;
	}
	
	/**
	 * Saves the keystore.
	 * @throws FileNotFoundException If the keystore cannot be found.
	 * @throws CertificateException If the there's a certificate problem.
	 * @throws KeyStoreException If the keystore cannot be loaded.
	 * @throws NoSuchAlgorithmException If an algorithm cannot be found.
	 * @throws IOException If there's an IO problem.
	 */
	public synchronized void save() throws FileNotFoundException, CertificateException, KeyStoreException, NoSuchAlgorithmException, IOException{
		if (!this.file.exists()){
			this.file.createNewFile();
		}

		if (this.keystore == null){			
			getKeyStore();
		}

        FileOutputStream fos = new FileOutputStream(file);
        this.keystore.store(fos, this.password);
        fos.close();
        
        this.lastModified = this.file.lastModified();
	}
}
