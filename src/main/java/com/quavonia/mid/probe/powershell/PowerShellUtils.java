/*
 * Turns a flow step's inputs into the flat string map that drives a PowerShell probe, and supplies
 * helpers used around a run: credential lookup, temp script files, quoting of values, scrubbing of
 * passwords from error text, and extraction of tagged blocks from script output. transformInputs
 * reads the connection, script, variable and remoting inputs in turn, and hands the JSON input
 * variables to transformScriptParameters, which prefixes each name through prefixMap. Every member
 * is static and the class cannot be instantiated; the only shared state is the logger and the
 * immutable prefix table.
 */
package com.quavonia.mid.probe.powershell;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.glide.util.StringUtil;
import com.google.common.collect.ImmutableMap;
import com.quavonia.mid.probe.util.LocalIPs;
import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.automation_common.integration.creds.ICredentialsProvider;
import com.draritra.commons.credentials.CredentialsProviderFactory;
import com.draritra.commons.networks.IPAddressV4;
import com.draritra.core_automation_common.connections.IConnectionInfo;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;
import com.draritra.process_flow.integration.IntegrationInfo;
import com.draritra.process_flow.operation.JSONUtil;
import com.draritra.process_flow.val.InVal;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class PowerShellUtils
{

	/**
	 * Keys of the map returned by extractAndRemoveAllPatterns: one holds the captured text, the
	 * other the content left after the matches are cut out.
	 */
	public static final String	EXTRACT							= "extract";
	public static final String	NEW_CONTENT						= "new_content";
	
	private static final String LEGACY_DEBUG_PARAMETER = "debug";
	private static final String CREDENTIALS_DEBUG_PARAMETER = "credentials_debug";
	/**
	 * Relative folder with Windows separators, prepended to a MID script file name; a script_path
	 * of Foo.ps1 gives an MIDScriptFile of scripts\PowerShell\Foo.ps1.
	 */
	private static final String PS_SCRIPT_PATH = "scripts\\PowerShell\\";

    private PowerShellUtils() {

	}

	private static final Logger fLogger = LoggerFactory.getLogger( PowerShellUtils.class );
	
	/**
	 * A variable's final key is its prefix plus its name, so a plain variable user becomes
	 * powershell_param_user.
	 */
	static final String POWERSHELL_PREFIX_PLAIN = "powershell_param_";
	static final String POWERSHELL_BOOLEAN = "powershell_boolean";

	static final String POWERSHELL_PREFIX_TRUE = "powershell_true_";
	static final String POWERSHELL_PREFIX_FALSE = "powershell_false_";
	static final String POWERSHELL_PREFIX_ENCRYPTED = "powershell_";
	static final String POWERSHELL_PREFIX_NULL = "powershell_null_";
	
	// representation of PowerShell Variable
	private enum VariableType
	{
		PLAIN,
		ENCRYPTED,
		BOOLEAN,
		BOOLEAN_TRUE,
		BOOLEAN_FALSE,
		NULL
	}

	// mapping variable types to their PowerShell prefix
	private static Map<VariableType, String> prefixMap = ImmutableMap.<VariableType, String>builder()
			.put( VariableType.PLAIN, POWERSHELL_PREFIX_PLAIN )
			.put( VariableType.ENCRYPTED, POWERSHELL_PREFIX_PLAIN )
			.put( VariableType.BOOLEAN, POWERSHELL_BOOLEAN )
			.put( VariableType.BOOLEAN_TRUE, POWERSHELL_PREFIX_TRUE )
			.put( VariableType.BOOLEAN_FALSE, POWERSHELL_PREFIX_FALSE )
			.put( VariableType.NULL, POWERSHELL_PREFIX_NULL)
			.build();
	
	
	/**
	 * Builds the probe parameters in a fixed order: connection data, timeout, script source, input
	 * variables, remoting options, and last the two debug flags, which are always set to true. For
	 * an inline connection, host is copied only when integration_con_data is present, and port
	 * only when it is non-empty. For a connection alias, the credential, the host and a positive
	 * port come from integrationInfo, and nothing is added when integrationInfo is null. An
	 * IOException from parsing the variables is logged and rethrown as an
	 * IllegalArgumentException, so no partial map is returned.
	 */
	public static Map<String, String> transformInputs( IntegrationInfo integrationInfo, ImmutableMap<String, InVal> inputs )
	{
		String connection;
		Map<String, String> transformedInput = new HashMap<>();
		try
		{
			connection = (String) inputs
					.get( "connection" )
					.rawValue();
			switch ( connection ) 
			{
			case "define_connection_inline":
				transformedInput.put( "credential_alias_id", inputs.get("credential_alias").displayValue() );
				if(inputs.containsKey("integration_con_data")) {
					transformedInput.put( "source", (String) inputs.get( "host" ).rawValue());
				}
				if(inputs.containsKey("port"))
				{
					final String port = (String) inputs.get( "port" ).rawValue();
					if(StringUtils.isNotEmpty(port)) {
						transformedInput.put( "port", port );
					}
				}
				if(inputs.containsKey("ssl"))
				{
					// The ssl input holds a Boolean, so this becomes true or false and is never
					// empty.
					final String ssl = ((Boolean) inputs.get( "ssl" ).rawValue()).toString();
					if(StringUtils.isNotEmpty(ssl)) {
						transformedInput.put( "ssl", ssl );
					}
				}
				break;
			case "use_connection_alias":
				if(integrationInfo != null) {
					final IConnectionInfo connectionInfo = integrationInfo.getConnectionInfo();
					transformedInput.put( "credential_id", connectionInfo.getCredentialSysId() );
					transformedInput.put( "source", connectionInfo.getHost() );
	
					int port = connectionInfo.getPort();
					if ( port > 0 )
					{
						transformedInput.put("port", Integer.toString( port ));
					}
				}
				break;
			default:
				break;
			}

			if(inputs.containsKey("timeout"))
			{
				final String timeoutVal = (String)inputs.get("timeout").rawValue();
				if(StringUtils.isNotEmpty(timeoutVal)) {
					transformedInput.put("timeout", timeoutVal);
				}
			}

			// Script types other than these two add no script entry.
			switch ((String) inputs.get("script_type").rawValue()) {
				case "mid_server_script_file":
					transformedInput.put( "MIDScriptFile", PS_SCRIPT_PATH + (String) inputs.get( "script_path" ).rawValue() );
					break;
				case "inline_script":
					if(inputs.containsKey("command")) {
						transformedInput.put( "commandScript.ps1", (String)inputs.get("command").rawValue() );
					}
					break;
			}
			
			// The raw JSON is kept here and is also expanded below into one prefixed entry per
			// variable.
			String inputVars = (String)inputs.get("input_variables").rawValue();
			if ( StringUtils.isNotEmpty(inputVars) )
			{
				transformedInput.put("input_variables", inputVars);
			}
			
			// Call to transform input variables 
			transformedInput.putAll(transformScriptParameters(inputVars));

			// Set remoting specific parameters
			String remotingType = (String)inputs.get("remoting_type").rawValue();
			transformedInput.put("remoting_type", remotingType);
			switch ( remotingType ) 
			{
			case "run_on_mid":
				// Do nothing, no other parameters needed
				break;
			case "explicit_remoting":		
				break;
			case "implicit_remoting":
				if(inputs.containsKey("remote_name_prefix"))
				{
					final String namePrefix = (String)inputs.get("remote_name_prefix").rawValue();
					if(StringUtils.isNotEmpty(namePrefix)) {
						transformedInput.put( "remote_name_prefix", namePrefix );
					}
				}
				break;
			default:
				fLogger.error("Invalid remoting_type value : " + remotingType);
				break;
			}

			// modules are only imported for remote execution
			if((remotingType.equals("explicit_remoting") || remotingType.equals("implicit_remoting")) &&
					inputs.containsKey("modules_to_import"))
			{
				final String importModules = (String)inputs.get("modules_to_import").rawValue();
				if(StringUtils.isNotEmpty(importModules)) {
					transformedInput.put( "modules_to_import", importModules );
				}
			}
			
			transformedInput.put(LEGACY_DEBUG_PARAMETER, "true");
			transformedInput.put(CREDENTIALS_DEBUG_PARAMETER, "true");
		}
		catch ( IOException ioe )
		{
			fLogger.error(ioe.getLocalizedMessage());
			ioe.printStackTrace();
			throw new IllegalArgumentException("Invalid input_variables: " + ioe.getLocalizedMessage(), ioe);
		}
		return transformedInput;
	}
	
	/**
	 * Parses a JSON object of names to string values and returns one entry per pair, each treated
	 * as PLAIN; {"user":"bob"} yields powershell_param_user=bob. An absent parse result gives an
	 * empty map.
	 */
	public static Map<String, String> transformScriptParameters(String inputJson) throws JsonParseException, JsonMappingException, IOException {
		VariableType psType = null;
		String variableName = null;
		String variableValue = null;
		Map<String, String> inputVars = new HashMap<>();
		final Optional<Map<String, String>> varMap = 
				JSONUtil.parseJsonToType(
						inputJson, new TypeReference<Map<String, String>>() {});
		if(varMap.isPresent()) {
			for (String key : varMap.get().keySet()) {
				psType = VariableType.PLAIN;
				variableName = key;
				variableValue = varMap.get().get(key);
				populateInputVariables(inputVars, psType, variableName, variableValue);
			}
		}
		return inputVars;
	}
	
    /**
     * Only an entry with a non-empty name and a non-empty value is stored. A BOOLEAN type takes
     * its prefix from the value, so flag=true becomes powershell_true_flag. A later entry with the
     * same final key replaces an earlier one.
     */
    private static void populateInputVariables(Map<String, String> inputVars, VariableType psType, String variableName, String variableValue)
    {
    	if(psType != null &&
    			!StringUtils.isEmpty(variableName) &&
    			!StringUtils.isEmpty(variableValue))
    	{
			String parameterPrefix = prefixMap.get(psType);
			if (parameterPrefix.equalsIgnoreCase(POWERSHELL_BOOLEAN))
			{
				final boolean booleanValue = StringUtil.toBoolean( variableValue );
				parameterPrefix = booleanValue ? prefixMap.get(VariableType.BOOLEAN_TRUE) : prefixMap.get(VariableType.BOOLEAN_FALSE);
			}
			inputVars.put(parameterPrefix + variableName, variableValue);
    	} else {
    		String msg = psType == null ? "psType was null" : "";
    		msg = StringUtils.isEmpty(msg) ? StringUtils.isEmpty(variableValue) ? "variableValue was null or empty" : "" : msg;
    		fLogger.error(msg);
    	}
    	
    }

	/**
	 * The credential ID takes precedence over the alias ID; null is returned when both are null or
	 * empty.
	 */
	public static Credential getCredential( PowerShellConfigParameters psConfig )
	{
		ICredentialsProvider provider = CredentialsProviderFactory.getCredentialsProvider();
		String credentialId = psConfig.getCredentialID();
		String credentialAlias = psConfig.getCredentialAliasId();
		
		if ( StringUtils.isNotEmpty(credentialId) )
		{
			return provider.getCredentialByID( credentialId );
		}
		else if ( StringUtils.isNotEmpty(credentialAlias) )
		{
			return provider.getCredentialByAliasId( credentialAlias );
	    }
 
		return null;
	}

	/**
	 * Create a temp file based on input parameters
	 */
	public static File createTempFile(String scriptName, String scriptCode, String extension ) throws IOException
	{
		// When the split name has more than one part, the first is the prefix and the second the
		// suffix; otherwise extension is the suffix. File.createTempFile rejects a prefix shorter
		// than three characters. The writer is closed before the file is returned.
		ArrayList<String> nameParts = StringUtil.split(scriptName);
		File tempFile = 
				nameParts.size() > 1 ? File.createTempFile(nameParts.get(0), nameParts.get(1))
				: File.createTempFile(nameParts.get(0), extension);
        try (final FileWriter fw = new FileWriter(tempFile)){
            fw.write(scriptCode);
		} 
        return tempFile;
	}
	
	public static boolean deleteTempFile(File file)
	{
		// A null file counts as already deleted and yields true.
		return (file == null) ? true : file.delete();

	}

	/**
	 * Wrap the supplied string in single quotes and escape any single quotes or
	 * double quotes inside the string.
	 * 
	 * @param param
	 *            the value to wrap
	 * @return a new string containing the extra quoting.
	 */
	public static String wrapParam( String param )
	{
		// For it's the result is 'it''s'.
		StringBuilder sb = new StringBuilder();
		sb.append( "'" );
		sb.append( escapeParam( param ) );
		sb.append( "'" );

		return sb.toString();

	}

	/**
	 * Escape PowerShell special characters in a string. E.g. single quotes
	 * 
	 * @param param
	 *            a Java String
	 * 
	 * @return a modified String
	 */
	public static String escapeParam( String param )
	{
		// Single quotes are doubled, as a single-quoted PowerShell string requires, and double
		// quotes get a backslash, so it's "x" becomes it''s \"x\". Null or empty input gives an
		// empty string.
		return StringUtil.nil( param) ? "" : 
			param
			.replaceAll( "'", "''" )
			.replaceAll("\"", "\\\\\"" );
	
	}

	public static boolean isLocalhost(String host) {
		// Parses the host as an IPv4 address and checks it against the local addresses held by
		// LocalIPs.
		return LocalIPs.get().isLocalIP(IPAddressV4.getIPAddressV4Instance(host));
    }
    
    // remove password in error message and build error message
    public static String removePasswordFromContent(String content) {
        // Line breaks are removed first so that the dot in the pattern can span the whole message.
        // The greedy group keeps everything before the last -password, so a -user x -password y
        // becomes a -user x followed by the removal notice.
        String updatedContent = content.replace("\n", "");
        Pattern pwdPattern = Pattern.compile("(.*)-password.*");
        Matcher matcher = pwdPattern.matcher(updatedContent);
        if (matcher.find()) {
            updatedContent = matcher.group(1) + "...[password detected - removing all the remainder]";
        }
        return updatedContent;
    }

    /**
     * Returns group 1 of each match, each followed by a line separator, in match order; null or
     * empty content gives an empty string. The pattern needs at least one capturing group.
     */
    public static String extractAllPatterns(String content, Pattern pattern) {
        if (StringUtil.nil(content))
        {
 	    	return "";
 	    }
        
        StringBuilder sb = new StringBuilder();
		Matcher matcher = pattern.matcher(content);
		while (matcher.find()) {
			sb.append(matcher.group(1));
			sb.append( StringUtil.LINE_SEPARATOR );
		}
		return sb.toString();
	}

	public static String removeAllPatterns(String content, Pattern pattern) {
		if (StringUtil.nil( content ))
		{
			return "";
		}

		// Each whole match is removed, including its captured text; null or empty content gives an
		// empty string.
		Matcher matcher = pattern.matcher(content);
		return matcher.replaceAll("");
		}
	
	/**
	 * Collects group 1 of every match into EXTRACT and, in the same pass, rebuilds the content
	 * without the matches into NEW_CONTENT. appendReplacement copies the text before each match
	 * and drops the match, and appendTail adds what follows the last one. For a<T>x</T>b with x
	 * captured, EXTRACT is x plus a line separator and NEW_CONTENT is ab. Null or empty input
	 * returns an empty map with neither key.
	 */
	public static Map<String, String> extractAndRemoveAllPatterns(String rawContent, Pattern pattern)
	{
		Map<String, String> result = new HashMap<>();
		if ( StringUtil.nil( rawContent ) )
		{
			return result;
		}
		StringBuilder sb = new StringBuilder();

		Matcher matcher = pattern.matcher(rawContent);
		StringBuffer buffer = new StringBuffer();
		while (matcher.find()) 
		{
			sb.append(matcher.group(1));
			sb.append(StringUtil.LINE_SEPARATOR);

			// drop the matched text from the content
			matcher.appendReplacement(buffer, "");
		}
		matcher.appendTail(buffer);

		result.put(EXTRACT, sb.toString() );
		result.put(NEW_CONTENT, buffer.toString() );
		return result;
	}

	public static String convertMilliToTimeString(long timestamp) {
		Date date = new Date( timestamp );
		// A new formatter is made on each call, so no SimpleDateFormat instance is shared between
		// threads; the JVM default time zone applies.
		DateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
		return formatter.format( date );
	}

	/*
	 * parse and extract error to render 
	 */
	public static String processError(String content)
	{
		// The pattern runs on the original content, where the dot stops at a line break. On a
		// match, only the text before -password on that line is kept. Without a match, the content
		// is returned with its line breaks removed.
		String updatedContent = content.replace( "\n", "" );

		Pattern pw = Pattern.compile( "(.*)-password.*" );
		Matcher mat = pw.matcher( content );
		if ( mat.find() )
		{
			updatedContent = mat.group( 1 )
					+ "...[password detected in command - removing remainder of error message from display]";
		}

		return updatedContent;
	}
	
	/**
	 * Logs at info level with a DEBUG: prefix, and only when isDebug is true and the message is
	 * non-empty.
	 */
	public static void writeLogInfo(boolean isDebug, String message){
		if ( isDebug && StringUtil.notNil(message)){
			fLogger.info("DEBUG: " + message);
		}
	}
	
	public static void writeLogDebug(String message){
		if ( StringUtil.notNil(message)){
			fLogger.debug(message);
		}
	}
	
	/**
	 * Null or empty messages are not logged, so callers can pass error fields that were never set.
	 */
	public static void writeLogError(String message){
		if ( StringUtil.notNil( message ) )
		{
			fLogger.error( message );
		}
	}
}
