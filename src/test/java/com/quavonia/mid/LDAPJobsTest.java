/*
 * The LDAP jobs against the test slapd of .ci/hosts/slapd.sh (ldap://127.0.0.1:3389, base
 * dc=example,dc=test, entries of src/test/resources/ldap/test-tree.ldif): the server and target
 * records sit in the instance stand-in's ldap_server_config and ldap_ou_config tables.
 */
package com.quavonia.mid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.ldap.InitialLdapContext;

import org.junit.BeforeClass;
import org.junit.Test;

public class LDAPJobsTest {

	private static final String URL = "ldap://127.0.0.1:3389/";

	@BeforeClass
	public static void startAgent() throws Exception {
		AgentHarness.instance();
	}

	/** A server record bound as the admin with the given password, plus the given field pairs. */
	private static String server(String password, String... fields) throws Exception {
		Map<String, String> row = new HashMap<String, String>();
		row.put("name", "test-ldap-" + password);
		row.put("server_url", URL);
		row.put("login_distinguished_name", "cn=admin,dc=example,dc=test");
		row.put("login_password", password);
		row.put("rdn", "dc=example,dc=test");
		row.put("active", "true");
		for (int i = 0; i < fields.length; i += 2)
			row.put(fields[i], fields[i + 1]);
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

	private static String params(String... params) {
		StringBuilder p = new StringBuilder("<parameters>");
		for (int i = 0; i < params.length; i += 2)
			p.append("<parameter name=\"").append(params[i]).append("\" value=\"").append(params[i + 1]).append("\"/>");
		return p.append("</parameters>").toString();
	}

	private static String run(String topic, String name, String source, String... params) throws Exception {
		return AgentHarness.response(AgentHarness.queue(topic, name, source, params(params))).get("payload");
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
		String denied = run("LDAPDetailProbe", "", server("wrong_pw"), "value", "uid=alice,ou=people,dc=example,dc=test");
		assertTrue(denied, denied.contains("error=") && denied.contains("Invalid Credentials"));
	}

	@Test
	public void exportSendsTheTargetInBatchesThenTheTotal() throws Exception {
		Map<String, String> ds = new HashMap<String, String>();
		ds.put("ldap_target", target(server("admin_pw"), "ou=people", "(objectClass=inetOrgPerson)"));
		String id = AgentHarness.queue("LDAPProbe", "", AgentHarness.instance().insert("sys_data_source", ds),
				params("ldapprobe_result_set_rows", "2"));
		Map<String, String> done = AgentHarness.await("ecc_queue", "queue=input^topic=LDAPProbeCompleted^response_to=" + id, 180);
		assertEquals("3", done.get("name"));
		String rows = AgentHarness.await("ecc_queue", "queue=input^topic=LDAPProbe^name=2^response_to=" + id, 5).get("payload")
				+ AgentHarness.await("ecc_queue", "queue=input^topic=LDAPProbe^name=3^response_to=" + id, 5).get("payload");
		for (String mail : new String[] { "alice@example.test", "bob@example.test", "carol@example.test" })
			assertTrue(rows, rows.contains(mail));

		String capped = AgentHarness.queue("LDAPProbe", "", AgentHarness.instance().insert("sys_data_source", ds),
				params("maximum_rows", "2"));
		AgentHarness.await("ecc_queue", "queue=input^topic=LDAPProbeCompleted^response_to=" + capped, 180);
		String two = AgentHarness.await("ecc_queue", "queue=input^topic=LDAPProbe^name=2^response_to=" + capped, 5).get("payload");
		assertEquals(two, 2, two.split("@example.test", -1).length - 1);

		ds.put("ldap_target", target(server("wrong_pw"), "ou=people", ""));
		String bad = run("LDAPProbe", "", AgentHarness.instance().insert("sys_data_source", ds));
		assertTrue(bad, bad.contains("Invalid Credentials"));
	}

	@Test
	public void browseListsOneLevelAndDrillsIntoANode() throws Exception {
		String server = server("admin_pw");
		String top = run("LDAPBrowseProbe", "", server, "chars", "null");
		assertTrue(top, top.contains("ou=people,dc=example,dc=test") && top.contains("ou=groups,dc=example,dc=test"));
		assertFalse(top, top.contains("uid=alice"));
		String people = run("LDAPBrowseProbe", "", server, "chars", "ou=people");
		assertTrue(people, people.contains("Alice Able") && people.contains("Carol Cole"));
		assertFalse(people, people.contains("alice@example.test"));
	}

	@Test
	public void listenerSendsAChangedEntry() throws Exception {
		String server = server("admin_pw", "listener", "true", "name", "listen-test");
		target(server, "ou=people", "(objectClass=inetOrgPerson)");
		String start = AgentHarness.queue("LDAPListenProbe", "Start", server, params());
		AgentHarness.await("ecc_queue", "queue=input^topic=LDAPListenProbeCompleted^name=Start^response_to=" + start, 180);
		AgentHarness.await("sys_status", "name=LDAPListener.listen-test^valueSTARTSWITHListening", 30);

		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, URL);
		env.put(Context.SECURITY_PRINCIPAL, "cn=admin,dc=example,dc=test");
		env.put(Context.SECURITY_CREDENTIALS, "admin_pw");
		InitialLdapContext ctx = new InitialLdapContext(env, null);
		String note = "changed-" + System.currentTimeMillis();
		ctx.modifyAttributes("uid=bob,ou=people,dc=example,dc=test", new ModificationItem[] {
				new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("description", note)) });
		ctx.close();

		String changes = AgentHarness.await("ecc_queue", "queue=input^topic=LDAPListenProbe^response_to=" + start, 150).get("payload");
		assertTrue(changes, changes.contains(note));
		assertFalse(changes, changes.contains("alice@example.test"));
		String stop = AgentHarness.queue("LDAPListenProbe", "Stop", server, params());
		AgentHarness.await("ecc_queue", "queue=input^topic=LDAPListenProbeCompleted^name=Stop^response_to=" + stop, 60);
	}
}
