/*
 * The LDAP jobs against the test slapd of .ci/hosts/slapd.sh (ldap://127.0.0.1:3389, base
 * dc=example,dc=test, entries of src/test/resources/ldap/test-tree.ldif): the server and target
 * records sit in the instance stand-in's ldap_server_config and ldap_ou_config tables.
 */
package com.quavonia.mid;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class LDAPJobsTest {

	private static final String URL = "ldap://127.0.0.1:3389/";

	@BeforeClass
	public static void startAgent() throws Exception {
		AgentHarness.instance();
	}

	/** A server record bound as the admin with the given password. */
	private static String server(String password) throws Exception {
		Map<String, String> row = new HashMap<String, String>();
		row.put("name", "test-ldap-" + password);
		row.put("server_url", URL);
		row.put("login_distinguished_name", "cn=admin,dc=example,dc=test");
		row.put("login_password", password);
		row.put("rdn", "dc=example,dc=test");
		row.put("active", "true");
		return AgentHarness.instance().insert("ldap_server_config", row);
	}

	private static String target(String serverId, String ou, String filter) throws Exception {
		Map<String, String> row = new HashMap<String, String>();
		row.put("server", serverId);
		row.put("ou", ou);
		row.put("filter", filter);
		row.put("active", "true");
		row.put("table", "sys_user");
		return AgentHarness.instance().insert("ldap_ou_config", row);
	}

	private static String run(String topic, String name, String source, String... params) throws Exception {
		StringBuilder p = new StringBuilder("<parameters>");
		for (int i = 0; i < params.length; i += 2)
			p.append("<parameter name=\"").append(params[i]).append("\" value=\"").append(params[i + 1]).append("\"/>");
		return AgentHarness.response(AgentHarness.queue(topic, name, source, p.append("</parameters>").toString())).get("payload");
	}

	@Test
	public void connectionTesterBindsAndSearchesTheTarget() throws Exception {
		String server = server("admin_pw");
		String ok = run("LDAPConnectionTesterProbe", target(server, "ou=people", "(uid=*)"), server);
		assertFalse(ok, ok.contains("error="));
		String badPassword = run("LDAPConnectionTesterProbe", "", server("wrong_pw"));
		assertTrue(badPassword, badPassword.contains("ERR_CODE=49"));
		String noNode = run("LDAPConnectionTesterProbe", "", server, "rdn", "ou=nowhere,dc=example,dc=test", "filter", "(uid=*)");
		assertTrue(noNode, noNode.contains("ERR_CODE=32"));
	}

	@Test
	public void detailReturnsTheAttributesOfOneEntry() throws Exception {
		String server = server("admin_pw");
		String alice = run("LDAPDetailProbe", "", server, "value", "uid=alice,ou=people,dc=example,dc=test");
		assertTrue(alice, alice.contains("alice@example.test"));
		assertTrue(alice, alice.contains("Alice Able"));
		String missing = run("LDAPDetailProbe", "", server, "value", "uid=nobody,ou=people,dc=example,dc=test");
		assertFalse(missing, missing.contains("<mail"));
	}
}
