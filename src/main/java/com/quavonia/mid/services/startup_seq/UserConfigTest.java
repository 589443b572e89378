/*
 * Calls the instance's MIDServerCheck endpoint over SOAP with the required role list, then reads
 * the strict, basicauth and missing elements from the reply. Strict security is recorded on the
 * primary instance only when both basic auth and strict are true. When basic auth is off, roles
 * are not checked and the test passes. Otherwise it passes only if no roles are reported as
 * missing. Any transport error or malformed field makes it fail with a warning.
 */
package com.quavonia.mid.services.startup_seq;

import com.glide.util.InstanceSOAPClient;
import com.glide.util.StringUtil;
import com.glide.util.XMLUtil;
import com.quavonia.mid.services.Instances;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * Check to see that the user has all the roles necessary to connect to the instance.
 */
public class UserConfigTest
{
	/**
	 * URL of the SOAP service on the instance.
	 */
	private static final String MIDSERVER_CHECK = "MIDServerCheck.do";

	/**
	 * User must have these roles to access the instance.
	 */
	private static final String MIDSERVER_ROLES = "mid_server,soap,soap_script,soap_query,soap_create,soap_delete,soap_ecc,soap_script,soap_update";

	/** Logger for this class */
	private final static Logger fLogger = LoggerFactory.getLogger(UserConfigTest.class);

	/**
	 * Test if the user has sufficient roles (the "missing" field below) and determine whether the instance has strict security enabled
	 * @return boolean (true - basic authentication is disabled, or the user has all necessary roles)
	 */
	public boolean test()
	{
		// The comma-separated role list is sent as a single "roles" parameter, and the server's
		// answer comes back in result/missing.
		Map params = new HashMap();
		params.put("roles", MIDSERVER_ROLES);

		InstanceSOAPClient client = new InstanceSOAPClient(Instances.get().getPrimaryInstance(), MIDSERVER_CHECK);
		Document doc = client.request(params);

		// The log message depends on the HTTP code: 401 means authentication failed, 500 is
		// reported as a possibly missing soap_script role, and any other code falls back to the
		// client's error text.
		if (client.isError())
		{
			int code = client.getResponseCode();
			switch (code)
			{
				case 401:
					fLogger.warn("Could not authenticate user '" + Instances.get().getPrimaryInstance().getUserName() + "' on the ServiceNow instance");
					break;
				case 500:
					fLogger.warn("SOAP server error reported by ServiceNow instance, user '" + Instances.get().getPrimaryInstance().getUserName() + "' may be missing the 'soap_script' role");
					break;
				default:
					fLogger.warn("Could not check roles on instance: " + client.getErrorMsg());
					break;
			}

			return false;
		}

		// getValue rejects both missing and empty text, so either case fails the test before any
		// state is changed.
		String strictStr = getValue(doc, "//result/strict");
		if (strictStr == null)
			return false;

		boolean isStrict = getBoolean(strictStr);

		String basicAuthStr = getValue(doc, "//result/basicauth");
		if (basicAuthStr == null)
			return false;

		boolean isBasicAuth = getBoolean(basicAuthStr);
		// This flag is set before the missing-roles field is validated, so it stays set even when
		// the test later returns false. For example, basicauth=true with strict=false stores
		// false.
		Instances.get().getPrimaryInstance().setStrictSecurity(isBasicAuth && isStrict);

		// Unlike getValue, this only rejects null, so an empty missing element passes through and
		// later counts as "no roles missing".
		String missingStr = XMLUtil.getText(doc, "//result/missing");
		if (missingStr == null)
		{
			fLogger.warn("Invalid response to MIDServerCheck query");
			return false;
		}

		fLogger.info("SOAP basic authentication is " + (isBasicAuth ? "enabled" : "disabled"));
		// With basic auth disabled, the role list is ignored and the test passes even when roles
		// are reported missing.
		if (!isBasicAuth)
			return true;

		fLogger.info("SOAP strict security is " + (isStrict ? "enabled" : "disabled"));

		if (StringUtil.nil(missingStr))
		{
			fLogger.info("User " + Instances.get().getPrimaryInstance().getUserName() + " has all necessary roles");
			return true;
		}
		else
		{
			// Each entry produced by the split is logged as its own warning.
			List missing = StringUtil.split(missingStr);

			for (int i = 0; i < missing.size(); i++)
			{
				fLogger.warn("Missing role from user " + Instances.get().getPrimaryInstance().getUserName() + ": " + missing.get(i));
			}
			return false;
		}
	}

	/**
	 * Returns the value for a single xpath.  Logs a warning if the value doesn't exists or is empty;
	 * @param doc to extract the value from
	 * @param xpath
	 * @return String - the value or null if not found or empty
	 */
	private String getValue(Document doc, String xpath)
	{
		// An empty string is treated the same as an absent node.
		String value = XMLUtil.getText(doc, xpath);
		if (StringUtil.nil(value))
		{
			fLogger.warn("Invalid response to MIDServerCheck query");
			return null;
		}
		return value;
	}

	private boolean getBoolean(String value)
	{
		// The comparison ignores case, so "TRUE" gives true. Any other text, such as "yes", logs a
		// warning and is read as false.
		if ("false".equalsIgnoreCase(value))
			return false;

		if ("true".equalsIgnoreCase(value))
			return true;

		fLogger.warn("Invalid response to MIDServerCheck query");
		return false;
	}
}
