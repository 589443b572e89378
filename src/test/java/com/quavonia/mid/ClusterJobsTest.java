/*
 * The cluster node: SystemCommand start_cluster_node and stop_cluster_node start and stop the
 * Ignite node from the cluster records of the instance stand-in, on 127.0.0.1.
 */
package com.quavonia.mid;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import instance.InstanceStandIn;

public class ClusterJobsTest {

	@Test
	public void clusterNodeStartsAndStopsFromTheClusterRecords() throws Exception {
		System.setProperty("IGNITE_LOCAL_HOST", "127.0.0.1");
		InstanceStandIn instance = AgentHarness.instance();
		String agentId = AgentHarness.await("ecc_agent", "name=" + AgentHarness.NAME, 5).get("sys_id");
		instance.update("ecc_agent", agentId, "ip_address", "127.0.0.1");
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Map<String, String> cluster = new HashMap<String, String>();
		cluster.put("name", "cluster1");
		cluster.put("port", "" + port);
		cluster.put("port_count", "2");
		String clusterId = instance.insert("ecc_agent_cluster", cluster);
		Map<String, String> member = new HashMap<String, String>();
		member.put("cluster", clusterId);
		member.put("agent", agentId);
		instance.insert("ecc_agent_cluster_member", member);

		AgentHarness.queue("SystemCommand", "start_cluster_node", "start_cluster_node", "<parameters/>");
		AgentHarness.await("ecc_agent_cluster_node", "agent=" + agentId + "^status=STARTED^is_leader=true", 180);
		AgentHarness.await("ecc_agent_cluster", "sys_id=" + clusterId + "^status=STARTED", 5);
		AgentHarness.queue("SystemCommand", "stop_cluster_node", "stop_cluster_node", "<parameters/>");
		AgentHarness.await("ecc_agent_cluster_node", "agent=" + agentId + "^status=STOPPED", 120);
	}
}
