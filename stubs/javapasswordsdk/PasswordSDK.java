/*
 * Stand-in for the password-vault vendor SDK, for machines without a vault: it answers requests
 * from a local file that the system property javapasswordsdk.vault.file names. Each line of the
 * file is one entry, written as key=value pairs separated by ';' (for example
 * safe=S;folder=Root;object=O;address=10.0.0.1;policyid=P;username=u;content=secret;PassProps.x=y).
 * An entry matches a request when every key=value of the query matches the entry's value for
 * that key, exactly or, with PasswordQueryFormat.REGEXP, as a regular expression. As the SDK does,
 * it throws when no entry matches or when the vault cannot be read.
 */
package javapasswordsdk;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javapasswordsdk.exceptions.PSDKException;

public class PasswordSDK {

	public static final String VAULT_FILE_PROPERTY = "javapasswordsdk.vault.file";

	public static PSDKPassword getPassword(PSDKPasswordRequest request) throws PSDKException {
		String path = System.getProperty(VAULT_FILE_PROPERTY);
		if (path == null || !new File(path).isFile())
			throw new PSDKException("Password vault is not reachable", 2, 0);
		Map<String, String> query = parse(request.getQuery());
		try {
			for (String line : Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8)) {
				if (line.trim().isEmpty() || line.startsWith("#"))
					continue;
				Map<String, String> entry = parse(line);
				if (matches(entry, query, request.getQueryFormat() == PasswordQueryFormat.REGEXP))
					return new PSDKPassword(entry);
			}
		} catch (IOException e) {
			throw new PSDKException("Password vault is not readable: " + e.getMessage(), 2, 0);
		}
		throw new PSDKException("Password object matching query [" + request.getQuery() + "] was not found", 1, 0);
	}

	private static boolean matches(Map<String, String> entry, Map<String, String> query, boolean regexp) {
		for (Map.Entry<String, String> q : query.entrySet()) {
			String value = entry.get(q.getKey());
			if (value == null || !(regexp ? value.matches(q.getValue()) : value.equals(q.getValue())))
				return false;
		}
		return true;
	}

	private static Map<String, String> parse(String text) {
		Map<String, String> map = new HashMap<String, String>();
		if (text == null)
			return map;
		for (String pair : text.split(";")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				map.put(pair.substring(0, eq).trim(), pair.substring(eq + 1));
		}
		return map;
	}
}
