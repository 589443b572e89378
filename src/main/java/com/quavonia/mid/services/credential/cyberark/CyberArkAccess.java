package com.quavonia.mid.services.credential.cyberark;

import com.glide.util.IPAddressUtil;
import com.glide.util.StringUtil;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import javapasswordsdk.CyberArkGetPassword;
import javapasswordsdk.PSDKPassword;
import javapasswordsdk.PSDKPasswordRequest;
import javapasswordsdk.PasswordQueryFormat;
import javapasswordsdk.exceptions.PSDKException;

/**
 * This class wraps around the CyberArk SDK to make using it easier.
 * <p>
 * In addition to just returning CyberArk credentials, it also provides an overlay 
 * that will try and correlate between credentials as defined in the system and what 
 * IP address or what safe the credential is in.
 * <p>
 * This class also provides a means to translate SNMP Community strings from its particular attribute
 * value.
 *
 */
@CyberArkGetPassword 
public class CyberArkAccess {
	
	/**
	 * The map file is reloaded (if it hasn't already been reloaded in the 
	 * past READ_TIME_LIMIT milliseconds) every time a CyberArkAccess object is created,
	 * so that it is not read every time it is needed.
	 */
	private static long lastRead = 0;
	private static final int READ_TIME_LIMIT = 60 * 1000;

	/** The minimum timeout to set on the CyberArk SDK */
	protected static final String MIN_TIMEOUT = "5";
	/** The name of the file that maps between credential names as defined in ServiceNow and how the
	 * corresponding values are stored in CyberArk */
	private static final String CRED_MAP_PROP_FILE = "CredMap.properties";
	/** The prefix that attributes defined in CyberArk have */
    private static final String CYBER_ARK_PROP_PREFIX="PassProps.";
    /**
     * The property name for the attribute the mapping file needs to add
     * the CyberArk PassProps. prefix to in order to obtain the attribute that the SNMP
     * community string can be found in.
     */
    private static final String SNMPv2_COMMUNITY_PROP_NAME = "SNMPv2.Community";
    /** The attribute defined in CyberArk that specifies what the domain name is for a given Windows credential */
    private static final String WINDOWS_DOMAIN_PROP_NAME = CYBER_ARK_PROP_PREFIX + "LogonDomain";
		
	/**
	 * This is the default string used between the Safe Name and the Credential Name if
	 * a different one is not defined
	 */
	private static final String DEF_SAFE_CREDID_SPLIT = ":";
	/** This is the property name used to define what the Safe to Credential name separator is */
	private static final String SAFE_CREDID_SPLIT_PROP_NAME = "safe.cred.split.string";

	/**
	 * This map stores the mapping from the credential names as stored in the properties
	 * file and how they actually exist in CyberArk */
	private static final Map<String,String> fCredMapping = new HashMap<String,String>();
		
	/** For SSH credentials, the password and key entries have different policy IDs, those
	 * policy IDs always start with UNIX and this regular expression request that the
	 * policy ID start with the substring 'Unix' */
	private static final String SPECIFIER_SSH = "^Unix";
	/** This regular expression specifies that the policy ID must start with 'VMWare' */
	private static final String SPECIFIER_VMWARE = "^VMWare";
	/** This regular expression specifies that the policy ID start with 'Win' */
	private static final String SPECIFIER_WINDOWS = "^Win";
	
	/** The policy ID for SSH username / password credentials */
	private static final String POLICY_ID_SSH_PASSWORD = "UnixSSH";
	/** The policy ID for SSH username / key credentials */
	private static final String POLICY_ID_SSH_PKEY = "UnixSSHKeys";
	
	private static final Logger fLogger = LoggerFactory.getLogger(CyberArkAccess.class);
	
	/** The CyberArk SDK request object */
	private final PSDKPasswordRequest fRequest;
	/** The SDK object that actually returns the credentials */
	private final CyberArkPasswordAccess fAccess;
	
	/**
	 * Instantiate a new CyberArkAccess object using the default request and password access
	 * objects
	 * 
	 * @throws PSDKException If there is an error creating the CyberArk SDK objects
	 */
	public CyberArkAccess() throws PSDKException {
		this(new PSDKPasswordRequest(), new CyberArkPasswordAccess());
	}
	 
    /** 
	 * Instantiate a new CyberArkAcccess object using the specified objects
	 * 
	 * @param passRequest Object to use for creating requests
	 * @param passAccess Object to use for retrieving passwords from CyberArk
	 */
    public CyberArkAccess(PSDKPasswordRequest passRequest, CyberArkPasswordAccess passAccess) {
    	fRequest = passRequest;
    	fAccess = passAccess;
    	loadMapping();
    }
    
    /**
     * Get a credential from CyberArk.
     * <p>
     * This code will try and map credential names as defined in ServiceNow with what 
     * policies, IP address, or safes the corresponding credential may be found in in
     * CyberArk.
     * <p>
     * This code also handles scenarios where the CyberArk credential name does not match 
     * the ServiceNow name.  While this is possible and should in theory  work, the 
     * recommended approach is to use the same names as much as possible.
     * <p>
     * This method will translate the SNMP community string out of the appropriate attribute
     * and provide it encapsulated as a 'password' even thought it is actually an SNMP 
     * community string.
     * @param appId ID of the AppId created in CyberArk for the MID Server
     * @param safeFolder Name of the folder within the Safe where the credential(s) reside
     * @param safeName Name of the CyberArk safe where the credentials reside (used if there is no
     * safe specified inside the credential name)
     * @param safeTimeout Number of seconds to wait for the request to be fulfilled (by contacting
     * a CyberArk machine)
     * @param credId Name of the credential to look up.  This might be the credential
     * name as found as defined in ServiceNow or it might be the name as defined in CyberArk.
     * In the latter case it is in the format SafeName:CredentialName where the separator used 
     * (in this case : ) is taken from the properties file.
     * @param credType The ServiceNow type of credential being looked up
     * @param ip The IP address to try and fetch the credential against if it can't be fetched
     * from its name OR if it is an MID Server credential which is simply polymorphic.
     * @param useTypeSpecifier If True and no policy ID is provided, the lookup by IP address
     * uses a policy ID regular expression based on the credential type (like '^Unix' for example).
     * @param checkSSHType If True and if the credential type is for SSH, the returned credential is checked
     * to make sure that it is of the correct type (username / password or username / key)
     * @return A Map of the username, and either the password or private key based on what
     * is returned for the appropriate credential discovered in CyberArk
     * @throws PSDKException If no credential can be found of the specified name OR if there is no
     * credential matching  'ip' OR if 'checkSSHType' is True but the appropriat CredType cannot 
     * be found
     */
	public Map<String,String> getCred(String appId, String safeFolder, String safeName, 
									  int safeTimeout,String credId, String credType,
									  String ip,Boolean useTypeSpecifier, Boolean checkSSHType) 
									  throws PSDKException {
		fLogger.debug("********** In getCred **********");
    	fLogger.debug("Running with appID " + appId + ", SafeFolder: " + safeFolder + 
    						", safeName: " + safeName + ", credId: " + credId + 
    						", credType: " + credType + ", IP: '" + ip + "'");
    	fLogger.debug("useTypeSpecifier: " + useTypeSpecifier + ", checkSSHType: " + checkSSHType);

    	fLogger.debug("Checking map...");
		String policyId = "";
    	// Handle the logistics of what the credid passed in is
    	if( credId != null ) {
    		// Look up the credential in the mapping file if we need to
    		synchronized(fCredMapping) {
    			String splitStr = fCredMapping.get(SAFE_CREDID_SPLIT_PROP_NAME);
    			// This may be a credential with the name of the Safe, a colon then the name
    			// of the credential, not just a bare credential name
        		String[] parts = credId.split(Pattern.quote(splitStr), -1);
        		switch(parts.length) {
        			case 3:
        				// If  there is a policy specified, all we should have left is the
        				// credential name
        				policyId = parts[2];
        			case 2:
        				credId = parts[1];
        				// If there is no safeName specified, just keep the one we have
        				if( StringUtil.notNil(parts[0]) ) {
        					safeName = parts[0];
        				}
        				fLogger.debug("Split credId to safe: " + safeName + ", credId: " + credId + 
        										(StringUtil.nil(policyId) ? "" : ", policyID: " + policyId));
        				break;
    				// Just a credential name, nothing to split
        			case 1:
        				credId = parts[0];
        				break;
        				// The implication here is that the admin put the divider in here twice
        				// which is garbage
        			default:
        	    		throw new PSDKException("Invalid Credential ID: The split string '" + splitStr + 
        	    						"' more than twice in the Credential ID '" + credId + "'", 0, 0);
        		}
    		}
    	}

    	if(StringUtil.nil(safeName)) {
    		throw new PSDKException("The safe name must not be null or empty.  Either enter the name of " +
    				"the safe in the MID config.xml file or specify the Credential ID in the " +
    				"format SAFENAME:CREDID in the discovery credential form", 0, 0);
	    }

    	// load up the SDK object
    	fRequest.setAppID(appId);
    	fRequest.setConnectionTimeout( (safeTimeout > 0) ? safeTimeout + "" : MIN_TIMEOUT);
    	// Assuming we have a good name, that is the best way to look it up
    	fRequest.setQueryFormat(PasswordQueryFormat.EXACT);

		PSDKPassword pass = null;
		String lastFailure = "";
    	// The user provided credential ID may not be the best name so we will hold off on 
    	// loading the query properties until we try looking up some other options if we need to
		if( StringUtil.notNil(credId) ) {
			try {
		    	String query = formatObjQuery(credId, safeName, safeFolder, policyId);
		    	fLogger.debug("Trying lookup with CredID of " + credId + " with query: " + query);
	            fRequest.setQuery(query);
            	pass = fAccess.getPassword(fRequest);
            	fLogger.debug("CyberArk credential retrieved via credential ID");
	        } catch(PSDKException ex) {
            	lastFailure = ex.getMessage();
            } 
    	}
    	
    	fLogger.debug("Checking for success...");
    	if( pass == null ) {
    		fLogger.debug("Looking up credential by IP, checking that IP is valid...");
        	// If we didn't find it by name, try looking it up by IP address
	        if(StringUtil.notNil(ip)) {
	        	try {
	        		boolean useRegexp = false;
	        		// If there is no policy ID and a SSH, VMWare, or Windows credential
	        		// us an appropriate override value for the policy type
	        		if(StringUtil.nil(policyId) && useTypeSpecifier) {
	        			policyId = getQuerySpecifier(credType);
		        		// When we are doing a policy specifier match, we can't use the
		        		// exact match mode for IP
	        			fRequest.setQueryFormat(PasswordQueryFormat.REGEXP);
	        			useRegexp = true;
	        		}
	    			fLogger.debug("Using IP '" + ip + "', policyID of " + policyId);
	            	String query = formatIPQuery(ip, safeName, safeFolder, policyId, useRegexp);
	            	fLogger.debug("Setting query to: " + query);
	                fRequest.setQuery(query);
                	pass = fAccess.getPassword(fRequest);
                	fLogger.debug("CyberArk credential retrieved via IP address");
	            } catch (PSDKException psdkEx) {
	            	lastFailure = psdkEx.getMessage();
	            	fLogger.debug(lastFailure);
	            } 
	        } 
    	}

        if( pass == null ) {
        	String errStr = "The specified credential " + credId + " does not exist in the " +
        			"specified vault and lookup via the IP address " + ip + 
        			" was not successful.  Specific Error: " + lastFailure;
        	fLogger.error(errStr);
        	throw new PSDKException(errStr, 0, 0);
        }

        // A credential has been found at this point
    	String secretType = "pswd";
    	String secretValue = pass.getContent();
    	String username = pass.getUserName();
    	String policyID = pass.getPolicyID();
    	
    	fLogger.debug("Credential has policy ID of " + policyID);

    	// This will be what actually gets returned
    	Map<String, String> result = new HashMap<String,String>();
    	// Handle SNMP community string
    	if( credType.equals("snmp") ) {
    		try {
    			String propName = null;
    			synchronized(fCredMapping) {
        			propName = fCredMapping.get(SNMPv2_COMMUNITY_PROP_NAME);
    			}
                if(propName != null) {
                	secretValue = pass.getAttribute(propName);
                }
            } catch (PSDKException e2) {
            	// The attribute name wasn't found, just use what the password is
            }
    	} else if( credType.equals("ssh_private_key") ) {
    		if(checkSSHType && !policyID.equals(POLICY_ID_SSH_PKEY)) {
    			throw new PSDKException("The requested type of credential was " 
    						+ "UnixSSHKeys, however, a credential type of " 
    						+ policyID + " was found.  Please check your Credential Type and " +
    								"Credential ID", 0, 0);
    		}
    		secretType = "pkey";
    	} else if( credType.equals("ssh_password") ) {
    		if(checkSSHType && !policyID.equals(POLICY_ID_SSH_PASSWORD)) {
    			throw new PSDKException("The requested type of credential was " 
    						+ "UnixSSH, however, a credential type of " 
    						+ policyID + " was found.  Please check your Credential Type and " +
    								"Credential ID", 0, 0);
    		}
    	} else if( (credType.equals("windows") || 
    			credType.equals("vmware") ) && 
    				(username.indexOf('\\') < 0)) {
    		
    		String domainName = "";
        	// Check to see if the username has a domain in it
    		try {
        		fLogger.debug("Windows / VMWare Credential - username is " + username);
        		// This might have the domain name inside it
        		fLogger.debug("Looking up domain name using prop " + WINDOWS_DOMAIN_PROP_NAME);
        		domainName = pass.getAttribute(WINDOWS_DOMAIN_PROP_NAME);
        		fLogger.debug("Returned domain name is " + domainName);
        	} catch(PSDKException ex) {
        		fLogger.debug("Windows domain name property not found, using address");
        		// Nope - see if the address might be the domain
        		String address = pass.getAddress();
        		if(StringUtil.notNil(address)) {
        			fLogger.debug("Address is: " + address);
        			if( !IPAddressUtil.isIPv4Address(address)) {
        				fLogger.debug("Address is not an IP address, setting domain to " + address);
        				domainName = address;
        			}
        		}
        	}
    		
    		// If we have a domain name, use it in the name
        	if(StringUtil.notNil(domainName)) {
				username = domainName + "\\" + username;
    		} else if( credType.equals("windows")) {
    			// If we didn't find anything, at least specify to use the local domain
    			username = ".\\" + username;
    		} 
    		
			fLogger.debug("Username after prepending domain name from domain property: " + username);
    	}
    	  	
    	fLogger.debug("Returning username: '" + username + "'");
    	// Load the map for what we are going to return based on the result of the lookups			
    	result.put("user", username);
    	result.put(secretType, secretValue);
		return result;
	}
	
	/**
	 * Returns a regular expression that can be used as a CyberArk policy ID query
	 * if the policy ID of the credential is unknown and if it can't be obtained by either
	 * the credential name or IP address. 
	 * 
	 * @param credType The ServiceNow credential type, this is used to determine what
	 * the return is specific to
	 * @return If the credential type is SSH, VMWare, or Windows, a regular expression
	 * matching the 'starts with' for the policy IDs for those types, a blank string
	 * otherwise
	 */
	private String getQuerySpecifier(String credType) {
		// We will look in an appropriate place based on the passed in type
		if( credType.equals("ssh_password") || 
				credType.equals("ssh_private_key")) {
			return SPECIFIER_SSH;
		} else if(credType.equals("vmware")) {
			return SPECIFIER_VMWARE;
		} else if(credType.equals("windows")) {
			return SPECIFIER_WINDOWS;
		}
		
		// We shouldn't get here since there is no policy override for SNMP or MID credentials
		return "";
	}
	
	/**
	 * Formats the string that can be used to query for a credential based on its name
	 * 
	 * @param credId Name of the credential to look up
	 * @param safeName Name of the safe to use in the lookup
	 * @param safeFolder  Name of the folder where the credential or credentials reside in
	 * @param policyId Policy ID to use in the lookup
	 * @return The properly formatted lookup string
	 */
	private String formatObjQuery(String credId, String safeName, String safeFolder, String policyId) {
		return "safe=" + safeName + ";folder=" + safeFolder + 
				   ";object=" + credId +
				   (StringUtil.nil(policyId) ? "" : ";policyid=" + policyId);
	}
	
	/**
	 * Formats a query for CyberArk
	 * 
	 * @param column Name of the column to do the query against
	 * @param value Value for the column to do the match against
	 * @param emulateExactMatchWithRegexp The CyberArk SDK has three match modes.
	 * 		1) EXACT -> An exact match
	 * 		2) CASEINSENSITIVE -> A match ignoring case between the string being tested
	 * 			with and the column value
	 * 		3) REGEXP -> A match which uses a regular expression as the search string
	 * 			rather than a string. This mode always ignores case.
	 * <p>
	 * If this parameter is true, the 'value' parameter will have '^' prepended to it and
	 * '$' appended to it, making the string a regular expression which will act as if
	 * an exact match is being performed.  This emulates an exact match when the request
	 * format is set to REGEXP.
	 * 
	 * @return The query string for that column to be used in the SDK lookup
	 */
	private String formatQueryElement(String column, String value, boolean emulateExactMatchWithRegexp) {
		return column + "=" + (emulateExactMatchWithRegexp ? "^" + value +"$" : value);
	}
	
	/**
	 * Formats the string that can be used to query for a credential based on the IP address
	 * 
	 * @param ip IP address to lookup the credential against
	 * @param safeName Name of the safe to use in the lookup
	 * @param safeFolder  Name of the folder where the credential or credentials reside in
	 * @param policyId Policy ID to use in the lookup
	 * @param useRegExp If the IP address is being matched as a regular expression as 
	 * 			opposed to matching exactly.  If it is treated like a regular expression, 
	 * 			'^' will be prepended and '$' appended to make sure it is a complete match
	 * @return The properly formatted lookup string
	 */
	private String formatIPQuery(String ip, String safeName, String safeFolder, String policyId, boolean useRegExp) {
		return formatQueryElement("safe", safeName, useRegExp) + ";" + 
							formatQueryElement("folder", safeFolder, false) + ";" +
						    formatQueryElement("address", ip, useRegExp) +
						    (StringUtil.nil(policyId) ? "" : formatQueryElement(";policyid", policyId, false));
	}
	
	/**
	 * This worker method loads the credential map file and keeps it cached so that it does
	 * not have to be read from disk every time it is needed.
	 * <p>
	 * This code also prepends the prefix 'PassProps.' to the SNMP community attribute name
	 * since that is required by the SDK for processing, allowing the map file
	 * to not have the prefix.
	 */
	public static void loadMapping() {
		synchronized(fCredMapping) {
			// Don't load it if it was recently read
    		if( (System.currentTimeMillis() - lastRead) < READ_TIME_LIMIT) {
    			return;
    		}

    		Properties props = new Properties();
	    	// This clears any settings from before
    		fCredMapping.clear();
    		// Load up the default separator string.  If there is something in the props file
    		// that will overwrite what we load here.
    		fCredMapping.put(SAFE_CREDID_SPLIT_PROP_NAME, DEF_SAFE_CREDID_SPLIT);
    		
    		try {
    			File propFile = new File(CRED_MAP_PROP_FILE);
    			if(propFile.canRead()) {
		    		try (InputStream propsIn = new FileInputStream(propFile)) {
		    		
		    			props.load(propsIn);
		    	    
		    			// Get the SNMPv2 community string property name
		    			String snmpMapping = props.getProperty(SNMPv2_COMMUNITY_PROP_NAME);
		    			if(snmpMapping != null) {
		    				snmpMapping = CYBER_ARK_PROP_PREFIX + snmpMapping;
		    				fCredMapping.put(SNMPv2_COMMUNITY_PROP_NAME, snmpMapping);
		    			}
		    			// Get the Safe name / Cred name split string property name
		    			String splitMapping = props.getProperty(SAFE_CREDID_SPLIT_PROP_NAME);
		    			// If we loaded something, it will overwrite the default
		    			if(splitMapping != null && splitMapping.length() > 0) {
		    				fCredMapping.put(SAFE_CREDID_SPLIT_PROP_NAME, splitMapping);
		    			}
		    		
		    	    	lastRead = System.currentTimeMillis();
		    		}
    			}	
    		} catch (IOException ex) {
    			fLogger.info("Problem loading mapping file " + CRED_MAP_PROP_FILE + ":" + ex.getMessage()); 
    		}
    	}
    }

	private Map<String, String> getCredTest(String username, String folder, String safe,
											int timeout, String credId, String credType,
											String ip,Boolean useTypeSpecifier, Boolean checkSSHType) {
		try {
			return getCred(username,folder,safe,timeout,credId, credType, ip,
					   useTypeSpecifier,checkSSHType);
		} catch (PSDKException e) {
			System.out.println(e.getMessage());
		}
		
		return null;
	}

    /**
     * A command line test harness that looks up each credential listed in the array
     * at the top of this method from CyberArk and prints the result.
     * <p>
     * Each entry has the form name,type[,ip].
     * 
     * @param args Command line arguments - currently they are ignored
     * @throws PSDKException If there is a problem either connecting to CyberArk or looking up the
     * credentials
     */
    public static void main(String[] args) throws PSDKException {
    	String[] credList = new String[]{"MacPro,ssh_password,10.0.216.129",
										 "NotThere,ssh_password,10.0.216.129",
    			                         "WinDomain,windows,0.0.0",
    			                         "WinNonDomain,windows",
    			                         "ESXAccount,vmware",
    			                         "SNMPv2,snmp",
    			                         "SNMPv2Secure,snmp",
    			                         "ssh_keys, ssh_password"};
    	
    	// Change this to the username from CyberArk for the MID Server
    	String SAFE_USERNAME = "mid-app";
    	// This should be '.' if all of your credentials reside directly in the safe
    	String FOLDER = "root";
    	// This is the CyberArk safe where the credentials will be loaded from if they aren't
    	// fully defined in the credential name
    	String SAFE = "testsafe";
    	
    	loadMapping();
    	CyberArkAccess access = new CyberArkAccess(new PSDKPasswordRequest(), new CyberArkPasswordAccess());
		int timeout = 0;
 		for(String cred : credList) {
 			String[] parts = cred.split(",");
 			String ip = null;
 			if(parts.length > 2)
 				ip = parts[2];
 			System.out.println("Looking up cred: '" + parts[0] +
								   "', Type: " + parts[1] + ", IP: " + ip);
 			Map<String,String> result = access.getCredTest(SAFE_USERNAME, FOLDER, SAFE, timeout++, 
			  		  parts[0], parts[1], ip, false, false);
 			if(result == null)
 				System.out.println("No Result!");
 			else {
	 			for(Map.Entry<String,String> entry : result.entrySet()) {
	 				System.out.println("Key: " + entry.getKey() + ", Val: " + entry.getValue());
	 			}
 			}
 		}
    }

}
