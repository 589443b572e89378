/*
 * The Perl-script monitors: ecc_mi records of this agent start them on the refresh, their script
 * (from the ecc_monitor's perl_script or the ecc_mi's "script" parameter) runs under perl, and
 * its standard output comes back as an ecc_event. Targets: 127.0.0.1, an HTTP server in this JVM,
 * and the MariaDB of .ci/hosts/mariadb.sh (127.0.0.1:3306, database midtest, user mid).
 */
package com.quavonia.mid;

import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class PerlMonitorJobsTest {

	private static String sWeb;

	@BeforeClass
	public static void startAgent() throws Exception {
		AgentHarness.instance();
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			byte[] body = ("Total Accesses: 42\nBusyWorkers: 3\npath " + ex.getRequestURI()).getBytes();
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		});
		http.start();
		sWeb = "127.0.0.1:" + http.getAddress().getPort();
	}

	/** Adds an ecc_monitor with the given fields and an active ecc_mi of this agent with the given parameters. */
	static void startMonitor(Map<String, String> monitor, String... params) throws Exception {
		String agentId = AgentHarness.await("ecc_agent", "name=" + AgentHarness.NAME, 5).get("sys_id");
		Map<String, String> mi = new HashMap<String, String>();
		mi.put("agent", agentId);
		mi.put("active", "true");
		mi.put("ecc_monitor", AgentHarness.instance().insert("ecc_monitor", monitor));
		mi.put("poll_time", "1970-01-01 00:01:00");
		String miId = AgentHarness.instance().insert("ecc_mi", mi);
		for (int i = 0; i < params.length; i += 2) {
			Map<String, String> param = new HashMap<String, String>();
			param.put("ecc_mi", miId);
			param.put("name", params[i]);
			param.put("value", params[i + 1]);
			AgentHarness.instance().insert("ecc_mi_parameter", param);
		}
	}

	static Map<String, String> fields(String... kv) {
		Map<String, String> m = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	@Test
	public void perlMonitorRunsTheMonitorsPerlScript() throws Exception {
		startMonitor(fields("monitor_type", "perl", "perl_script", "print \"perl-says \" . join(',', @ARGV) . \" \" . join(';', @INC);"),
				"hostname", "perl-host");
		String payload = AgentHarness.await("ecc_event", "name=Perl Monitor : perl-host", 240).get("payload");
		assertTrue(payload, payload.startsWith("perl-says perl-host "));
		assertTrue(payload, payload.contains("perl/modules"));
	}

	@Test
	public void perlMonitorReadsStdoutPastAFullStderr() throws Exception {
		startMonitor(fields("monitor_type", "perl", "perl_script", "print STDERR 'e' x 200000; print 'perl-after-stderr';"),
				"hostname", "perl-stderr-host");
		String payload = AgentHarness.await("ecc_event", "name=Perl Monitor : perl-stderr-host", 240).get("payload");
		assertTrue(payload, payload.equals("perl-after-stderr"));
	}

	@Test
	public void pingMonitorPingsItsHost() throws Exception {
		startMonitor(fields("java_class", "ping.Monitor"), "hostname", "127.0.0.1", "script",
				"use Net::Ping; my $p = Net::Ping->new('tcp', 2); print \"$ARGV[0] \" . ($p->ping($ARGV[0]) ? 'alive' : 'down');");
		String payload = AgentHarness.await("ecc_event", "name=Ping Monitor : 127.0.0.1", 240).get("payload");
		assertTrue(payload, payload.equals("127.0.0.1 alive"));
	}

	@Test
	public void httpMonitorRunsItsTestcase() throws Exception {
		startMonitor(fields("java_class", "http.Monitor"), "testcase", "http://" + sWeb + "/page", "script",
				"use HTTP::Tiny; my ($f) = $ARGV[0] =~ /^infile=(.*)/; open(my $in, '<', $f) or die; my $url = <$in>;"
						+ " my $r = HTTP::Tiny->new->get($url); print \"$r->{status} $r->{content}\";");
		String payload = AgentHarness.await("ecc_event", "name=HTTP Monitor", 240).get("payload");
		assertTrue(payload, payload.startsWith("200 Total Accesses: 42") && payload.endsWith("path /page"));
	}

	@Test
	public void apacheStatsMonitorReadsTheServerStatus() throws Exception {
		startMonitor(fields("java_class", "apachestats.Monitor"), "hostname", sWeb, "script",
				"use HTTP::Tiny; my $r = HTTP::Tiny->new->get(\"http://$ARGV[0]/server-status?auto\");"
						+ " my %s = $r->{content} =~ /^(\\w[\\w ]*): (\\d+)$/mg; print \"accesses=$s{'Total Accesses'} busy=$s{BusyWorkers}\";");
		String payload = AgentHarness.await("ecc_event", "name=ApacheStats Monitor : " + sWeb, 240).get("payload");
		assertTrue(payload, payload.equals("accesses=42 busy=3"));
	}

	@Test
	public void mysqlStatsMonitorReadsTheServerStatus() throws Exception {
		startMonitor(fields("java_class", "mysqlstats.Monitor"), "mysql_exe", "mysql", "script",
				"print `$ARGV[0] -h127.0.0.1 -P3306 -umid -pmidpw -N -e \"SHOW GLOBAL STATUS LIKE 'Uptime'\" midtest`;");
		String payload = AgentHarness.await("ecc_event", "name=MySQLStats Monitor", 240).get("payload");
		assertTrue(payload, payload.startsWith("Uptime\t"));
	}
}
