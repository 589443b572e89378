/*
 * Stores and reads configuration values that may be encrypted, where a secured value is the text
 * "encrypted:" followed by Base64 of the encrypter's output on the value's UTF-8 bytes. intialize
 * must run before the other calls, except isParameterValueSecured, because they use the stored
 * properties and encrypter. secureParameterValue builds such strings, and unsecuredParameterValue
 * reverses this for a named property.
 */
package com.quavonia.mid.services.config;

import com.draritra.automation_common.mid.config.IMidServerEncrypter;
import com.draritra.automation_common.mid.config.ISecuredConfigProvider;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DefaultSecuredConfigProvider implements ISecuredConfigProvider{
	
	 private static final String ENCRYPTED_PREFIX  = "encrypted:";
	 /**
	  * DOTALL lets the captured payload span line breaks, which stored Base64 text may contain.
	  */
	 private static final Pattern fEncryptedPattern  = Pattern.compile("^" + ENCRYPTED_PREFIX + "(.*)$", Pattern.DOTALL);
	 private static final Charset ENCODING = StandardCharsets.UTF_8;
		
	private Properties fProperties;
	private IMidServerEncrypter fEncrypter;
	
	public DefaultSecuredConfigProvider()
	{
	}
	
	@Override
	public void intialize(Properties properties, IMidServerEncrypter encrypter) throws Exception
	{
		fProperties = properties;
		fEncrypter = encrypter;
	}
	
	@Override
	public boolean isParameterValueSecured(String paramValue) {
		return fEncryptedPattern.matcher(paramValue).matches();
	}

    @Override
	public String secureParameterValue(String unsecuredParameterValue) throws Exception {
		byte[] decryptedData = unsecuredParameterValue.getBytes(ENCODING);
		// Empty input skips the encrypter, so an empty string becomes just "encrypted:" with
		// nothing after it.
		byte[] encryptedData = decryptedData.length == 0 ? decryptedData : fEncrypter.encrypt(decryptedData);	
		return ENCRYPTED_PREFIX + Base64.getEncoder().encodeToString(encryptedData);
	}
	
	@Override
	public String unsecuredParameterValue(String parameterName) throws Exception {	    

		String value = fProperties.getProperty(parameterName);
				
		if(value == null)
			return null;
		
		Matcher m = fEncryptedPattern.matcher(value);
		// Values without the prefix are returned as stored.
		if(!m.matches()) {
			return value;
		}
			
		// remove line breaks, which the Base64 decoder does not accept
		String encryptedText = m.group(1).replaceAll("\r","").replaceAll("\n","");	
		byte[] encryptedData = Base64.getDecoder().decode(encryptedText);	
		byte[] decryptedData = fEncrypter.decrypt(encryptedData);
		return new String(decryptedData, ENCODING);
	}

}
