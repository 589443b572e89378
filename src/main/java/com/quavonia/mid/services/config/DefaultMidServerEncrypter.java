package com.quavonia.mid.services.config;

import com.glide.util.AESCodec;
import com.draritra.automation_common.mid.config.IMidServerEncrypter;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class DefaultMidServerEncrypter implements IMidServerEncrypter{
	
    private byte[] fKeyPairsMidId;
	private SecretKey fKey;
	
	public DefaultMidServerEncrypter()
	{
	}
	
	@Override
	public void intialize(Properties properties) throws Exception
	{
		
		fKeyPairsMidId = properties.getProperty("keypairs.mid_id").getBytes();
		fKey = getKey();
	}
	
	@Override
	public byte[] encrypt(byte[] unencryptedData) throws NoSuchAlgorithmException {
	    if (unencryptedData == null || unencryptedData.length == 0) return unencryptedData;
	    AESCodec codec = new AESCodec();
	    codec.setKey(hashKey(fKey));
	    return codec.encrypt(unencryptedData);
	}

	@Override
	public byte[] decrypt(byte[] encryptedData) throws Exception
	{
        try
        {
            // Try to decrypt with the hashed key
            return decrypt(encryptedData, true);
        }
        catch (Exception e)
        {
            // Fall back to the unhashed key for values encrypted without key hashing
            return decrypt(encryptedData, false);
        }
    }

    /**
     * Given the encrypted data, attempts to decrypt that data.
     * @param encryptedData encrypted data to decrypt
     * @param keyHashingEnabled true if the key should be hashed before decrypting
     * @return decrypted data
     */
    private byte[] decrypt(byte[] encryptedData, boolean keyHashingEnabled) throws NoSuchAlgorithmException{
		if (encryptedData == null || encryptedData.length == 0)
			return encryptedData;
		
		AESCodec codec = new AESCodec();
		SecretKey key = keyHashingEnabled ? hashKey(fKey) : fKey;
		codec.setKey(key);
		return codec.decrypt(encryptedData);
	}

	/**
	 * Derives the fixed 128 bit AES key from the product of several primes.
	 */
	private static SecretKey getKey() 
    {
    	BigInteger mod = new BigInteger("2").pow(128);
    	BigInteger p1 = new BigInteger("32416189459");
    	BigInteger p2 = new BigInteger("982445627");
    	BigInteger p3 = new BigInteger("982450849");
    	BigInteger p4 = new BigInteger("32416189063");
    	BigInteger p5 = new BigInteger("963334877");
    	
    	BigInteger k = p1.multiply(p2).multiply(p3).multiply(p4).multiply(p5).mod(mod);
    	byte[] b = k.toByteArray();
    	byte[] b1 = new byte[16];
    	for(int i = 0; i < Math.min(16, b.length);i++)
    		b1[i] = b[i];
		return new SecretKeySpec(b1, "AES");
	}
	
	private SecretKey hashKey(SecretKey key) throws NoSuchAlgorithmException {
		byte[] b = new byte[16];

		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(key.getEncoded());
		b = md5.digest(fKeyPairsMidId);
		return new SecretKeySpec(b, "AES");
}	
}
