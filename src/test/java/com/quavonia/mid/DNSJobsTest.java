/*
 * DNS jobs through the shazzam scanner engine, with names from this machine's resolver
 * (/etc/hosts: localhost is 127.0.0.1): DNS (reverse lookup) and DNSNameResolver (forward lookup).
 */
package com.quavonia.mid;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class DNSJobsTest {

	@BeforeClass
	public static void startAgent() throws Exception {
		AgentHarness.instance();
	}

	@Test
	public void dnsFindsTheNameOfAnAddress() throws Exception {
		String payload = HTTPJobsTest.answer("DNS", "127.0.0.1", "127.0.0.1", "<parameters/>");
		assertTrue(payload, payload.contains("ip_address=\"127.0.0.1\""));
		assertTrue(payload, payload.contains("<name>localhost"));
	}

	@Test
	public void nameResolverFindsAddressesOrNone() throws Exception {
		String payload = HTTPJobsTest.answer("DNSNameResolver", "localhost", "localhost", "<parameters/>");
		assertTrue(payload, payload.contains("<ip_address>127.0.0.1</ip_address>"));

		String failed = HTTPJobsTest.answer("DNSNameResolver", "no-such-host.invalid", "no-such-host.invalid", "<parameters/>");
		assertTrue(failed, failed.contains("result=\"IO_ERROR\""));
		assertFalse(failed, failed.contains("<ip_address>"));
	}
}
