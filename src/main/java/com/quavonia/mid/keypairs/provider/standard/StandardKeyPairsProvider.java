/*
 * Generates, stores and retrieves RSA key pairs for a MID server, kept in a password-protected
 * Java keystore file and mirrored in an in-memory cache keyed by handle. The keystore password is
 * never stored. It is recomputed on each use from seed text built in the constructor, so load,
 * create, delete and flush all depend on that seed staying the same. getPublicKey is the main
 * entry point: it checks the cache, then the keystore (loaded lazily through getKeyStore), and
 * creates, certifies and writes a new pair when the handle is absent. decrypt reads only the
 * cache, so a handle must pass through getPublicKey before it can be used for decryption. A flag
 * guarded by a lock reports while the keystore file is being opened.
 */
package com.quavonia.mid.keypairs.provider.standard;

import com.glide.util.Base64;
import com.glide.util.RSADecrypter;
import com.glide.util.StringUtil;
import com.draritra.automation_common.integration.exceptions.AutomationIOException;
import com.draritra.automation_common.integration.exceptions.ComponentFileNotFoundException;
import com.draritra.automation_common.integration.exceptions.MIDServerValidationException;
import com.draritra.automation_common.integration.keypairs.IKeyPairsProvider;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * <p>
 * This class provides asymmetric cryptography key pair generation and management for MIDServers.
 * The keys are generated using the Bouncy Castle cryptography library. They can be retrieved and
 * deleted as needed.
 * </p>
 */
public class StandardKeyPairsProvider implements IKeyPairsProvider {
 
    /**
     * Default RSA modulus length in bits, used when keypairs.keysize is absent; it is passed as
     * text through getParam and parsed back in createKeyPair.
     */
    private static final int DEFAULT_KEYSIZE = 2048;
    private static final String BOUNCY_CASTLE_PROVIDER = "BC";
    
    
    /**
     * Used only as part of the keystore password seed; editing this text changes the derived
     * password, after which an existing keystore file can no longer be loaded.
     */
    private static final String CONTACT_INFO =
        "Alex Example\n"+
        "Example Plaza\n"+
        "100 Example Street\n"+
        "Example City, EX  00000\n"+
        "(555) 010-0000\n";

    /**
     * Fixed charset for turning the seed text into digest input, so the derived password does not
     * depend on the platform default encoding.
     */
    private static final Charset fUTF8 = Charset.forName("UTF-8");

    private static final String ALGORITHM = "RSA";

    /**
     * Signature algorithm for the content signer that signs each generated certificate in
     * makeCertificate.
     */
    private static final String SIGNING_ALGORITHM = "SHA1withRSA";

    /**
     * JCA provider name used for key generation, certificate signing and certificate conversion;
     * if no provider is registered under this name, KeyPairGenerator.getInstance throws
     * NoSuchProviderException, which createKeyPair wraps in AutomationIOException.
     */
    private static final String PROVIDER_NAME = "BC";

    private static final Logger fLogger = LoggerFactory.getLogger(StandardKeyPairsProvider.class);

    /**
     * Distinguished name for mid keypair. CN is hardcoded, starts with "snc-mid-" followed by mid server name,
     * if present, and MID ID, e.g. "snc-mid-atlanta-CEUEpHGfax2."
     */
    private String fDistinguishedName;

    /**
     * Appears in both the distinguished name and the password seed, so a keystore written under
     * one MID ID cannot be opened under another.
     */
    private final String fMidID;
    
    /**
     * True while loadKeyStore is loading and while flushKeyStore opens its output stream; it is
     * written and read only under fLock, so isLoadingKeyStore sees a current value from other
     * threads.
     */
    private boolean fLoadingKeyStore = false;
    
    private Object fLock = new Object();
    
    /**
     * Time span for which certificates generated for the MID server private key will be valid.
     * This is set at 5 years.
     */
    private static final long CERTIFICATE_LIFESPAN = 5 * 365 * 24 * 60 * 60 * 1000L;

    // Seed text from which the keystore password is derived
    private StringBuffer fDnmpS = new StringBuffer(KEYPAIRS_KEYSTORE_PATH_DEFAULT);

    /**
     * Configuration parameters passed to the constructor.
     */
    private Hashtable<String, String> fParams;

    /**
     * <p>
     * This is the keystore used to hold the MID server keys.
     * </p>
     */
    private KeyStore fKs = null;

    /**
     * This is a cache of previously generated keypairs for quick access.
     */
    private Map<String, KeyPair> fCache;

    /**
     * <p>
     * Basic constructor. The provider context is initialized from the hash table.
     * </p>
     * <p>
     * The following parameters are supported:
     * </p>
     * <table>
     * <tr>
     * <th>Key</th>
     * <th>Description</th>
     * <th>Default</th>
     * </tr>
     * <tr>
     * <td>keypairs.keystore.path</td>
     * <td>The local file path for the location of the keystore.</td>
     * <td>KEYPAIRS_KEYSTORE_PATH_DEFAULT</td>
     * </tr>
     * <tr>
     * <td>name</td>
     * <td>The mid server name portion of the distinguished name. If not specified, the
     * name will not be included in the DN.</td>
     * <td>&nbsp;</td>
     * </tr>
     * <tr>
     * <td>keypairs.mid_id</td>
     * <td>The mid server ID portion of the distinguished name. The DN always includes the
     * mid ID.</td>
     * <td>&nbsp;</td>
     * </tr>
     * <tr>
     * <td>keypairs.keysize</td>
     * <td>Bit length of keys generated.</td>
     * <td>2048</td>
     * </tr>
     * </table>
     * 
     * @param params hash table of configuration parameters
     */
    public StandardKeyPairsProvider(Hashtable<String, String> params) {

        // Filled by getPublicKey and createKeyPair, emptied per handle by deleteKeyPair, and the
        // only source decrypt reads.
        fCache = Collections.synchronizedMap(new HashMap<String, KeyPair>());
        
        // The caller's table is kept by reference, so getParam sees any later changes made to it.
        fParams = params;
        fMidID = params.get("keypairs.mid_id");
        // Appends the literal parameter key, not its configured value, so the seed, and therefore
        // the password, stays the same whatever keystore path is configured.
        fDnmpS.append("keypairs.keystore.path");

        //
        // Generate the distinguished name from the
        // MID server name, if any, and the MID ID
        //
        String nameString = params.get("name");
        // Example: name "east" and MID ID "abc" give "cn=snc-mid-east-abc,dc=service-now,dc=com";
        // with no name the result is "cn=snc-mid-abc,dc=service-now,dc=com". A missing MID ID is
        // concatenated as the text "null". createKeyPair uses this one string as both subject and
        // issuer.
        fDistinguishedName = "cn=snc-mid-"
            +(StringUtil.nil(nameString) ? "" : nameString +"-") // MID server name is optional
            +fMidID
            +",dc=service-now,dc=com";
        
        //
        // Finish the seed text for the keystore password
        //
        fDnmpS.append(CONTACT_INFO).append(fMidID);
        // Appends the text "false" as the last piece of the seed; the seed must not change after
        // construction, because every password derivation reads it.
        fDnmpS.append(false);
    }
    
    /**
     * Replaces fKs with a new keystore of the platform default type and fills it from the
     * configured file, or leaves it empty when no file exists yet. On a security or I/O failure,
     * fKs is left as the new, unloaded instance and AutomationIOException is thrown; getKeyStore
     * then resets it to null so its next call retries.
     */
    public void loadKeyStore() throws AutomationIOException {

        // Runs first, so a missing parent directory is created before the file is read here and
        // written later by flushKeyStore.
        validateKeyStoreDirectory();
        
        //
        // Setup an empty keystore
        //
        try {
            
            fKs = KeyStore.getInstance(KeyStore.getDefaultType());
            
        } catch (KeyStoreException e) {
            throw new AutomationIOException("Unable to get keystore instance, caused by: "+e.getMessage(),e);
        }
        
        //
        // Acquire the key to open the keystore and
        // try to load the keystore from the file
        // system.
        //
        FileInputStream fis = null;
        String keystorePath = getParam("keypairs.keystore.path",KEYPAIRS_KEYSTORE_PATH_DEFAULT);
        char dnmp[] = null;

        try {

            // Password derivation takes the UTF-8 bytes of the seed, computes their 16-byte MD5
            // digest and Base64-encodes it into 24 characters. createKeyPair, getPublicKey and
            // deleteKeyPair repeat this exact expression, and all of them must agree or stored
            // keys cannot be read back.
            dnmp = Base64.encode(MessageDigest.getInstance("MD5").digest(fDnmpS.toString().getBytes(fUTF8))).toCharArray();
            setLoadingKeyStore(true);
            
            try {
                fis = new FileInputStream(keystorePath);
            } catch (FileNotFoundException e) {
                // FileNotFoundException also arises when the file exists but cannot be opened, so
                // existence decides between failing and starting empty.
                File f = new File(keystorePath);
                if (f.exists()) {
                    fLogger.error("Can not read file: %s", keystorePath);
                    // IllegalStateException is not one of the types caught below, so it leaves
                    // loadKeyStore, and getKeyStore too, without becoming an
                    // AutomationIOException.
                    fKs = null;
                    throw new IllegalStateException("Filesystem permissions are incorrect");
                } else {
                    fLogger.debug("Keystore file, " + keystorePath + ", not found. Creating new keystore file.");
                    fis = null;
                }
                
            }
            // A null stream makes KeyStore.load initialize an empty keystore; with a real file, a
            // password that differs from the one used to store it makes load throw IOException.
            fKs.load(fis,dnmp);

        } catch (GeneralSecurityException e) {
            throw new AutomationIOException("Unexpected security exception loading KeyStore, caused by: "+e.getMessage(),e);
        } catch (IOException e) {
            throw new AutomationIOException("Unexpected IOException loading KeyStore, caused by: "+e.getMessage(),e);
        } finally {
            // Cleared in finally so the flag cannot stay set after a failed load.
            setLoadingKeyStore(false);
            
            // Don't keep the password hanging around in memory
            if (dnmp != null) {
                Arrays.fill(dnmp, '*');
            }

            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ignore) {
                }
            }
        }

    }

    /**
     * Only the directory part of the path is checked; a path without a separator is taken as
     * relative to the working directory and returns unchecked. mkdir creates one level only, so a
     * missing grandparent makes it fail and throw. An existing directory is accepted without a
     * writability check.
     */
    public void validateKeyStoreDirectory() throws ComponentFileNotFoundException {
        String keyStorePath = getParam("keypairs.keystore.path",KEYPAIRS_KEYSTORE_PATH_DEFAULT);
        
        //Make sure the keystore directory exists and is writable
        int filenameOffset = keyStorePath.lastIndexOf(File.separator);
        if (filenameOffset < 0) {
            return;
        }
        String keyStoreDirName = keyStorePath.substring(0,filenameOffset);
        File keyStoreDir = new File(keyStoreDirName);
        if (!keyStoreDir.exists()) {
            if (!keyStoreDir.mkdir() || !keyStoreDir.canWrite()) {
                throw new ComponentFileNotFoundException("Unable to acquire write access to the keystore directory, "+keyStoreDirName);
            }
        }
        
    }

    /**
     * Loads the keystore on first use. A load failure is logged and reported as null rather than
     * thrown, so callers must test for null; because fKs is reset, each later call tries the load
     * again.
     */
    private KeyStore getKeyStore() {
        if (fKs == null) {
            try {
                loadKeyStore();
            } catch (AutomationIOException e) {
                fLogger.error("Unable to load keystore: " + e.getMessage());
                fKs = null;
            }
        }
        return fKs;
    }
    
    private void setLoadingKeyStore(boolean isLoading) {
        synchronized (fLock) {
            this.fLoadingKeyStore = isLoading;
        }
    }

    /**
     * Lets other threads ask whether the keystore file is being read or opened for writing; it
     * pairs with setLoadingKeyStore through the shared lock.
     */
    @Override
    public boolean isLoadingKeyStore() {
        synchronized (fLock) {
            return this.fLoadingKeyStore;
        }
    }
    
    /**
     * <p>
     * Write the current in-memory image of the keystore to disk, overwriting any previous
     * disk image for the file if it exists.
     * </p>
     * 
     * @param password
     *            The password used to protect the key store or null if none.
     * @throws KeyStoreException
     *             if an unanticipated exception occurs
     * @throws NoSuchAlgorithmException
     *             occurs if keystore algorithm not found
     * @throws CertificateException
     *             occurs if certificate cannot be written
     * @throws IOException
     *             for file i/o errors
     */
     private void flushKeyStore(char password[]) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        
        // Truncates and rewrites the whole file from the in-memory fKs, so every change must
        // already be applied to fKs before this is called.
        FileOutputStream fos = null;
        String keystorePath = getParam("keypairs.keystore.path",KEYPAIRS_KEYSTORE_PATH_DEFAULT);
        try {
            try {
                // The loading flag covers only opening the stream and is cleared before store
                // runs.
                setLoadingKeyStore(true);
                fos = new FileOutputStream(keystorePath);
            } catch (FileNotFoundException  e) {
                fLogger.debug("Unable to open Keystore file, " + keystorePath + ", for writing: " + e.getMessage());
                
                // Rethrown after logging so callers see the failure: createKeyPair wraps it and
                // deleteKeyPair returns false.
                throw e;
            } finally {
                setLoadingKeyStore(false);
            }

            // Must be given the derived password so that loadKeyStore, which derives the same one,
            // can reopen the file.
            fKs.store(fos, password);

        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignore) {
                }
            }
        }
        
    }

    /**
     * <p>
     * Create a new keypair for the MID on this host and records it in the keystore. 
     * </p>
     * <p>
     * When an array to hold the secret key is passed to the security routines, that array is
     * filled with asterisks to prevent the retention of the key in memory.
     * </p>
     * 
     * @param keyPairHandle
     *            The unique handle of the key pair to reference it in the keystore.
     * @return the public key portion of the newly-generated key pair
     * @throws AutomationIOException
     *             if an unrecoverable I/O exception occurs
     */
    private PublicKey createKeyPair(String keyPairHandle) throws AutomationIOException {
        // Create a new key pair for the MID if we don't find one.
        char dnmp[] = null;
        KeyPair keyPair;

        try {
            //
            // Create a new key generator and generate a keypair we can
            // use for securing this MID.
            //
            KeyPairGenerator gen = KeyPairGenerator.getInstance(ALGORITHM,PROVIDER_NAME);;
            // keypairs.keysize must be a decimal integer; a non-numeric value throws
            // NumberFormatException, which the catch below turns into AutomationIOException before
            // any entry is written.
            int keySize = Integer.parseInt(getParam("keypairs.keysize",Integer.toString(DEFAULT_KEYSIZE)));
            gen.initialize(keySize);
            keyPair = gen.generateKeyPair();
            
            //
            // Create a root KeyPair that we'll use for our MID-signed certificate
            //
            KeyPair parentKeyPair = gen.generateKeyPair();

            // A chain of one certificate for the new public key, signed with the private key of a
            // second generated pair that is never stored; subject and issuer DN are the same
            // string.
            Certificate[] certChain = {makeCertificate(keyPair,fDistinguishedName,parentKeyPair,fDistinguishedName)};
            // Pairs the private key with its certificate chain, the form KeyStore needs for a
            // private key entry; getPublicKey later recovers the public key from this certificate.
            KeyStore.Entry entry = new KeyStore.PrivateKeyEntry(keyPair.getPrivate(),certChain);

            // Derive the keystore password from the seed text
            dnmp = Base64.encode(MessageDigest.getInstance("MD5").digest(fDnmpS.toString().getBytes(fUTF8))).toCharArray();

            //
            // Save off a newly generated private key
            //
            getKeyStore().setEntry(keyPairHandle, entry, new KeyStore.PasswordProtection(dnmp));
            // Now Write The KeyStore to the file system so it can load next time
            flushKeyStore(dnmp);
        } catch (Exception e) {
            // Any failure, including a null keystore from getKeyStore, leaves the cache untouched,
            // because caching happens only after this block succeeds.
            throw new AutomationIOException(e);
        } finally {
            
            // Don't keep the password hanging around in memory
            if (dnmp != null) {
                Arrays.fill(dnmp, '*');
            }
        }
        
        // Store for future reference
        fCache.put(keyPairHandle, keyPair);
        
        // Only the public half is returned; the private key stays in the cache and the keystore
        // for decrypt.
        return keyPair.getPublic();
    }
   
    
    /**
     * Synchronized on the instance, as deleteKeyPair is, so cache and keystore changes from these
     * two methods do not interleave. Lookup order is cache, then keystore alias, then creation of
     * a new pair, so the first call for an unknown handle writes the keystore file.
     */
    @Override
    public synchronized PublicKey getPublicKey(String keyPairHandle) throws AutomationIOException {

        KeyPair keyPair = fCache.get(keyPairHandle);
        if (keyPair != null) {
            fLogger.debug("Getting key pair from cache with handle: " + keyPairHandle);
            return keyPair.getPublic();
        }
        
        char dnmp[] = null;

        KeyStore ks = getKeyStore();
        
        // If ks is null there was an error loading the key store. 
        // Two exceptions can be thrown: 
        // 1. Unusual filesystem permissions
        // 2. Keystore password not matching what case was expecting which probably means the config.xml 
        // was manually edited without coordinating with the user key pair keystore. 
        if ( ks == null ) {
            fLogger.error("Keystore and config.xml files out of sync. 1) Delete keystore/agent_keystore.jks or restore config.xml to its previous state," + 
                          " 2) ensure MID server has write permissions to config.xml and to keystore directory, 3) restart MID server.");
            throw new MIDServerValidationException("Unable to load keystore");
        }
        
        PublicKey pubKey;

        try {
            //
            // Read the stored key pair out of the key store by name
            //
            if (ks.containsAlias(keyPairHandle)) {
                fLogger.debug("Getting key pair from key store with handle: " + keyPairHandle);
                
                dnmp = Base64.encode(MessageDigest.getInstance("MD5").digest(fDnmpS.toString().getBytes(fUTF8))).toCharArray();

                // Returns null when the alias holds no key entry; the instanceof test below
                // rejects that case along with non-private keys.
                Key k = ks.getKey(keyPairHandle, dnmp);
                
                if (!(k instanceof PrivateKey)) {
                    throw new MIDServerValidationException("Retrieved key is not a PrivateKey");
                }

                Certificate cert = ks.getCertificate(keyPairHandle);
                // The public key comes from the stored certificate, not the key entry, so
                // createKeyPair must store a certificate whose subject key is the pair's public
                // key.
                pubKey = cert.getPublicKey();
                
                keyPair = new KeyPair(pubKey, (PrivateKey)k);
                fCache.put(keyPairHandle, keyPair);

                
            } else {
                // A missing alias is treated as first use: a new pair is created, stored, flushed
                // and cached under this handle.
                pubKey = createKeyPair(keyPairHandle);
                fLogger.debug("Generating new key pair for handle: " + keyPairHandle);
            }

        } catch (KeyStoreException e) {

            throw new MIDServerValidationException("Unexpected exception reading KeyStore, caused by: "+e.getMessage(),e);        

        } catch (UnrecoverableKeyException e) {

            // getKey throws this when the entry cannot be recovered with the derived password, for
            // example if the seed changed after the entry was stored.
            throw new MIDServerValidationException("KeyPair not found, caused by:  "+e.getMessage(),e);

        } catch (NoSuchAlgorithmException e) {

            throw new MIDServerValidationException("Unsupported algorithm, caused by: "+e.getMessage(),e);

        } catch (RuntimeException e) {

            // Other runtime failures while reading the entry, such as a null certificate, are
            // reported as validation errors in the same way.
            throw new MIDServerValidationException("Unexpected exception reading KeyStore, caused by: "+e.getMessage(),e);

        } finally {

            // Don't keep the password hanging around in memory
            if (dnmp != null) {
                Arrays.fill(dnmp, '*');
            }
            
        }
        
        return pubKey;

    }

    /**
     * Removes the handle from the cache first, then from the keystore, and then rewrites the file.
     * Any failure, including a null keystore, yields false without restoring the cache entry.
     */
    @Override
    public synchronized boolean deleteKeyPair(String keyPairHandle) {
        boolean success = true;
        char password[] = null;
        fCache.remove(keyPairHandle);
        KeyStore ks = getKeyStore();
        try {

            // Delete the key with the given alias
            ks.deleteEntry(keyPairHandle);

            // Flush the file store to disk
            password = Base64.encode(MessageDigest.getInstance("MD5").digest(fDnmpS.toString().getBytes(fUTF8))).toCharArray();
            // Writes the file so the deletion survives the next loadKeyStore; until this succeeds,
            // the entry is gone only from memory.
            flushKeyStore(password);

        } catch (Exception e) {
            success =false;
        } finally {

            // Don't keep the password hanging around in memory
            if (password != null) {
                Arrays.fill(password, 'x');
            }

        }
        
        return success;
    }

    /**
     * Reads only the cache, so it throws AutomationIOException for any handle not yet fetched
     * through getPublicKey in this process, even when the keystore holds it.
     */
    @Override
    public byte[] decrypt(String keyPairHandle, byte[] ciphertext) throws AutomationIOException {

    	KeyPair k = fCache.get(keyPairHandle);
        byte[] plaintext = null;        
        if (k == null) {
        	throw new AutomationIOException("No key pair found for "+keyPairHandle);
        }
        if (! (k.getPrivate() instanceof RSAPrivateKey)) {
            throw new AutomationIOException("Retrieved key is not an RSAPrivateKey");
        }
        
        RSAPrivateKey pk = (RSAPrivateKey)k.getPrivate();
        try {
            // Decryption is delegated to RSADecrypter with the cached private key, and its
            // GeneralSecurityException is wrapped so callers see one exception type.
            plaintext = RSADecrypter.decryptBytes(ciphertext, pk);
        } catch (GeneralSecurityException e) {
            throw new AutomationIOException(e);
        }
        return plaintext;
    }
    
    /**
     * <p>
     * Create a certificate containing a public key and signed by an issuer's private key.
     * </p>
     * 
     * @param subjectKeyPair
     *            the public/private key pair we're describing
     * @param subjectDN
     *            the distinguished name of the subject (public key holder)
     * @param issuerKeyPair
     *            the public/private key pair we're signing with
     * @param issuerDN
     *            the distinguished name of the issuer (private key holder)
     * @return the certificate containing the public key for the subject and signed with the issuer's
     *         private key
     * @throws GeneralSecurityException
     *             an unrecoverable certificate exception occurs
     * @throws IOException
     *             an unanticipated I/O error occurs accessing the name
     * @throws OperatorCreationException
     *             the BouncyCastle certificate builder threw an exception
     */
    private X509Certificate makeCertificate(KeyPair subjectKeyPair, String subjectDN, KeyPair issuerKeyPair, String issuerDN)
        throws GeneralSecurityException, IOException, OperatorCreationException
    {
        PublicKey subjectPublicKey = subjectKeyPair.getPublic();
        PrivateKey issuerPrivateKey = issuerKeyPair.getPrivate();

        X500Name issuerName = new X500Name(issuerDN);
        // The serial number is the current time in milliseconds, so two certificates made in the
        // same millisecond get the same serial.
        BigInteger serial = BigInteger.valueOf(System.currentTimeMillis());
        Date notBefore = new Date(System.currentTimeMillis());
        // CERTIFICATE_LIFESPAN is 5 x 365 = 1825 days, or 157,680,000,000 ms, with leap days not
        // counted. The int product 157,680,000 fits in an int before the final multiply by 1000L
        // widens it.
        Date notAfter = new Date(System.currentTimeMillis() + CERTIFICATE_LIFESPAN);
        X500Name subjectName = new X500Name(subjectDN);

        // Generate the certificate with Bouncy Castle
        X509v3CertificateBuilder v3CertGen;

        // Issuer and subject names are both parsed by X500Name; a DN it cannot parse makes it
        // throw, and createKeyPair wraps that exception.
        v3CertGen = new JcaX509v3CertificateBuilder(issuerName, serial, notBefore, notAfter, subjectName, subjectPublicKey);

        // Signed with the issuer's private key, so the signature verifies against the issuer's
        // public key, not the subject's.
        ContentSigner contentSigner = new JcaContentSignerBuilder(SIGNING_ALGORITHM).setProvider(PROVIDER_NAME).build(issuerPrivateKey);

        // Converts the BouncyCastle certificate holder into a standard X509Certificate that
        // KeyStore can store in a private key entry.
        return new JcaX509CertificateConverter().setProvider(PROVIDER_NAME).getCertificate(v3CertGen.build(contentSigner));
    }
    
    /**
     * Falls back to the default whenever StringUtil.nil reports the stored value as nil; callers
     * parse the returned text themselves, as createKeyPair does for keysize.
     */
    private String getParam(String param, String defaultValue) {
        String value = fParams.get(param);
        if (StringUtil.nil(value)) {
            value = defaultValue;
        }
        return value;
    }

}
