/*
 * Builds the per-agent list of checks to push, and fills check parameters with credential fields.
 * generateCheckConfiguration looks up the agent in CheckRegistry and, when the stored checksum
 * differs from the one the agent reported, expands each assigned check through its policy. When
 * the policy binds CIs automatically, each check is expanded into one clone per CI, with that CI's
 * parameters merged in. Credential resolution is a separate path. It reads cred_id or cred_alias
 * from a params map, searches the credentials provider for matching configured types, and writes a
 * "cred" map into a target map.
 */
package com.quavonia.mid.mon;

import com.glide.collections.StringMap;
import com.glide.collections.StringSet;
import com.glide.util.CsvUtil;
import com.glide.util.StringUtil;
import com.quavonia.mid.mon.model.Check;
import com.quavonia.mid.mon.model.CheckRegistry;
import com.quavonia.mid.mon.model.ChecksConfiguration;
import com.quavonia.mid.mon.model.ClientConfiguration;
import com.quavonia.mid.mon.model.Policy;
import com.quavonia.mid.mon.model.PolicyRegistry;
import com.quavonia.mid.services.Config;
import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.automation_common.integration.creds.CredentialType;
import com.draritra.automation_common.integration.creds.ICredentialsIterator;
import com.draritra.automation_common.integration.creds.ICredentialsProvider;
import com.draritra.commons.credentials.CredentialsProviderFactory;
import com.draritra.core_automation_common.credentials.StandardCredential;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CheckConfigurationBuilder {

	/**
	 * Captures the name after "params_cred_" up to the closing braces; ':' and '}' cannot appear
	 * in the name.
	 */
	private static Pattern credParamsPattern = Pattern.compile("\\{\\{\\.labels.params_cred_([^:}]+)}}");

	/**
	 * Returns null when the agent has no registered configuration or already reports the current
	 * checksum. For example, a registry checksum of 42 and a reported 42 gives null, while a
	 * reported 0 rebuilds the list.
	 */
	static ChecksConfiguration generateCheckConfiguration(String agentId, int clientCheckSum) {
		Map<String, ClientConfiguration> clientToChecks =  CheckRegistry.getInstance().getClientToChecks();
		if (clientToChecks.get(agentId) != null && clientToChecks.get(agentId).getChecksum() != clientCheckSum){
			ClientConfiguration innerConfig = clientToChecks.get(agentId);

			ChecksConfiguration configForClient = new ChecksConfiguration();
			configForClient.setChecks(buildCheckConfigurationList(innerConfig.getCheckIds(),
					CheckRegistry.getInstance().getChecksMap(), agentId));
			// The registry checksum is echoed back so the agent can report it on its next
			// keepalive and stop receiving the same configuration.
			configForClient.setChecksum(innerConfig.getChecksum());
			return configForClient;
		}
		return null;
	}

	public static List<Check> handleCiParams(Policy policy, Check check, String agentId) {
		List<Check> result = new ArrayList<>();
		Map<String, Map<String, Object>> ciParams = getCiParams(check, agentId, policy);
		buildCheckParams(ciParams, result, check);
		return result;
	}

	/**
	 * Results are appended in iteration order of checkIds, and one check can contribute several
	 * entries, one per bound CI.
	 */
	public static List<Check> buildCheckConfigurationList(Set<String> checkIds, Map<String, Check> checksMap, String agentId) {
		List<Check> result = new ArrayList<>();

		for (String checkId : checkIds) {
			Check check = checksMap.get(checkId);
			Policy policy = PolicyRegistry.getInstance().getPolicy(check.getPolicyId());
			Map<String, Map<String, Object>> ciParams = getCiParams(check, agentId, policy);
			buildCheckParams(ciParams, result, check);
		}
		return result;
	}

	/**
	 * With no CI parameters, the original check instance is added unchanged. Otherwise it is
	 * replaced by one clone per CI, each tagged with ci_id and with its source set to that CI.
	 */
	private static void buildCheckParams(Map<String, Map<String, Object>> ciParams, List<Check> result, Check check) {
		if (ciParams.isEmpty()) {
			result.add(check);
		} else {
			for (String ciId : ciParams.keySet()) {
				Check checkCopy = check.clone();
				checkCopy.setAdditionalProperty("ci_id", ciId);
				Map<String, Object> params = getCheckParameters(checkCopy);
				if (params != null) {
					// The abandon marker is consulted only when the clone already has a params
					// map. Example: with {ciA:{port:22}, ciB:{ABANDON_CHECK:x}}, only ciA yields a
					// check, with port merged into its params.
					if (ciParams.get(ciId) != null && ciParams.get(ciId).containsKey(MonConstants.ABANDON_CHECK)){
						continue;
					}
					params.putAll(ciParams.get(ciId));
				}
				else {
					// When the clone has no params map, the CI's map becomes its params as-is.
					checkCopy.getAdditionalProperties().put(MonConstants.PARAMS, ciParams.get(ciId));
				}
				checkCopy.setSource(ciId);
				result.add(checkCopy);
			}
		}
	}

	/**
	 * The policy's CI map is keyed by client, then CI, then check id. A CI with no entry for this
	 * check still gets an empty map, so it still produces a clone. An empty result means no per-CI
	 * expansion, which covers missing CIs, an unknown client or auto-binding off.
	 */
	private static Map<String, Map<String, Object>> getCiParams(Check check, String client, Policy policy) {
		Map<String, Map<String, Object>> cisParams = new HashMap<>();
		if (policy.getCis() != null && policy.getCis().get(client) != null && policy.isAutoBinding()) {
			for (String ci : policy.getCis().get(client).keySet()) {
				Map<String, Object> currentCiParams = policy.getCis().get(client).get(ci).get(check.getId());
				if (currentCiParams == null){
					currentCiParams = new HashMap<>();
				}
				cisParams.put(ci, currentCiParams);
			}
		}
		return cisParams;
	}

	public static Map<String, Object> getCheckParameters(Check check) {
		Object params = check.getAdditionalProperties().get(MonConstants.PARAMS);
		// The cast is unchecked, so a non-map value under "params" surfaces as a
		// ClassCastException here.
		return (Map<String,Object>)params;
	}

	/**
	 * Resolves the credential referenced by the check parameters (by id or alias) and puts
	 * its fields under "cred" in paramsForAddingCred.
	 */
	public static void resolveCredentialsFromParamMap(Check check, Map<String, Object> paramsForAddingCred) {
		Map<String, Object> checkParams = getCheckParameters(check);
		if (checkParams == null || paramsForAddingCred == null) return;
		// The IP from the check params wins. The "ci" map's ip_address is used only when the check
		// has none.
		String ipAddress = (String) checkParams.get("ip_address");
		if (StringUtil.nil(ipAddress)) {
			Object value = paramsForAddingCred.get("ci");
			if (value != null && value instanceof Map) {
				ipAddress = (String)((Map<String, Object>)value).get("ip_address");
			}
		}
		StringSet credParamsInCommand = extractCredParamsFromCommand(check.getCommand());
		resolveCredential(paramsForAddingCred,
				(String) checkParams.get(MonConstants.CRED_ID),
				(String) checkParams.get(MonConstants.CRED_ALIAS),
				ipAddress,
				credParamsInCommand);
	}

	/**
	 * Writes credentials into the check's own params map, so the "cred" entry lands inside the
	 * check.
	 */
	public static void resolveCredentials(Check check) {
		Map<String, Object> checkParams = getCheckParameters(check);
		resolveCredentialsFromParamMap(check, checkParams);
	}

	/** Check command for parameter names of pattern: "{{.labels.params_cred_XXXX}}".
	 * Extract the XXXX names and return them in a set.
	 */
	private static StringSet extractCredParamsFromCommand(String command) {
		StringSet credParamsInCommand = new StringSet();
		if (StringUtil.nil(command)) return credParamsInCommand;
		Matcher m = credParamsPattern.matcher(command);
		while (m.find()) {
			String paramName = m.group(1);
			if (StringUtil.notNil(paramName)) {
				credParamsInCommand.add(paramName);
			}
		}
		return credParamsInCommand;
	}


	/**
	 * Returns without touching params when neither id nor alias is given. Types come from the
	 * comma-separated cred types property, and an unknown name maps to whatever fromDbString
	 * yields for it.
	 */
	private static void resolveCredential(Map<String, Object> params,
										  String credId, String credAlias, String ipAddress,
										  StringSet credParamsInCommand) {
		ICredentialsProvider credProvider = CredentialsProviderFactory.getCredentialsProvider();
		if (StringUtil.nil(credId) && StringUtil.nil(credAlias)) {
			return;
		}

		List<CredentialType> typesList = new ArrayList<>();
		String allowedCredTypes = Config.get().getProperty("sn_agent.cred_types", "ssh,snmp,snmpv3,basic_auth,aws,azure,kubernetes");
		if (allowedCredTypes == null) {
			return;
		}
		String[] credTypesArray = allowedCredTypes.split(",");

		for (String credTypeElement: credTypesArray) {
			CredentialType type = CredentialType.fromDbString(credTypeElement);
			typesList.add(type);
		}

		CredentialType credTypeArray[] = new CredentialType[typesList.size()];
		int i = 0;
		for (CredentialType type: typesList) {
			credTypeArray[i++] = type;
		}

		// Passing credId narrows the provider search by id. The loop still checks both id and
		// alias on each candidate.
		ICredentialsIterator iter = credProvider.iterator(credTypeArray, ipAddress, credId, null);

		while (iter.hasNext())
		{
			Credential cred = iter.next();
			// A credential matching by id is taken before the alias test on the same entry. The
			// first match ends the search, and with no match params is left unchanged.
			if (StringUtil.notNil(credId) && credId.equals(cred.getID())) {
				putCredFieldsInParams(cred, params, credParamsInCommand);
				return;
			}
			if (StringUtil.notNil(credAlias) && credAlias.equals(cred.getTag())) {
				putCredFieldsInParams(cred, params, credParamsInCommand);
				return;
			}
		}
	}

	/**
	 * Get from system properties the list of additional Credential attributes user wants to put in monitoring check parameters.
	 * By default the additional attributes will be the following:  access_key, secret_key, tenant_id and certificate.
	 * If the property is set to nil don't take these default attributes.
	 */
	private static void putCredFieldsInParams(Credential cred, Map<String, Object> params, StringSet credParamsInCommand) {
		StringMap credParams = new StringMap();
		credParams.put(MonConstants.CRED_TYPE, cred.getType().getDbString());
		resolveKnownCredentialParameters(cred, credParams);

		// Add credential attributes referenced by the check command
		for(String paramName:credParamsInCommand) {
			if (!credParams.containsKey(paramName)) {
				credParams.put(paramName, cred.getAttribute(paramName));
			}
		}

		String additionalCredAttributes = Config.get().getProperty("sn_agent.cred_attributes", "access_key,secret_key,tenant_id,certificate");
		// An empty attributes property disables the extra attributes but still publishes the
		// fields already gathered.
		if (StringUtil.nil(additionalCredAttributes)) {
			if (!credParams.isEmpty()) {
				params.put(MonConstants.CRED, credParams);
			}
			return;
		}

		// Add the configured additional credential attributes
		List<String> attrNames = CsvUtil.toStringList(additionalCredAttributes);
		for (String attr: attrNames) {
			String attrValue = cred.getAttribute(attr);
			// Configured extras are added only when non-empty and not already set. So with the
			// default list, an "access_key" already taken from the command is kept.
			if (StringUtil.notNil(attrValue) && !credParams.containsKey(attr)) {
				credParams.put(attr, attrValue);
			}
		}
		if (!credParams.isEmpty()) {
			params.put(MonConstants.CRED, credParams);
		}
	}

	/**
	 * Only non-empty fields are written, under fixed key names. SNMP-style protocol and key fields
	 * are added only for StandardCredential instances.
	 */
	private static void resolveKnownCredentialParameters(Credential cred, StringMap credParams) {
		credParams.put(MonConstants.CRED_TYPE, cred.getType().getDbString());
		if (StringUtil.notNil(cred.getUsername())) {
			credParams.put(MonConstants.USERNAME, cred.getUsername());
		}
		if (StringUtil.notNil(cred.getPassword())) {
			credParams.put("password", cred.getPassword());
		}
		if (StringUtil.notNil(cred.getKey())) {
			credParams.put("ssh_private_key", cred.getKey());
		}
		if (StringUtil.notNil(cred.getPassPhrase())) {
			credParams.put("ssh_passphrase", cred.getPassPhrase());
		}
		if (cred instanceof StandardCredential) {
			StandardCredential stdCred = (StandardCredential) cred;
			if (stdCred.getAuthProtocol() != null) {
				credParams.put("authentication_protocol", stdCred.getAuthProtocol().toString());
			}
			if (StringUtil.notNil(stdCred.getAuthKey())) {
				credParams.put("authentication_key", stdCred.getAuthKey());
			}
			if (stdCred.getPrivProtocol() != null) {
				credParams.put("privacy_protocol", stdCred.getPrivProtocol().toString());
			}
			if (StringUtil.notNil(stdCred.getPrivKey())) {
				credParams.put("privacy_key", stdCred.getPrivKey());
			}
		}
	}

}
