/*
 * Reads and writes the cluster records on the instance: ecc_agent_cluster (name, port,
 * port_count, status, error_message), its members in ecc_agent_cluster_member (cluster,
 * agent) and the per MID node state in ecc_agent_cluster_node (agent, status, is_leader, leader,
 * error_message).
 */
package com.quavonia.mid.cluster.dal;

import com.glide.util.IGlideRecord;
import com.glide.util.StringUtil;
import com.glideapp.ecc.ECCAgentDistributedClusterStatus;
import com.quavonia.mid.cluster.ignite.Cluster;
import com.quavonia.mid.services.Instances;

import java.util.ArrayList;
import java.util.List;

public class ClusterAccessor {

	private static final String CLUSTER = "ecc_agent_cluster";
	private static final String MEMBER = "ecc_agent_cluster_member";
	private static final String NODE = "ecc_agent_cluster_node";

	/** The clusters the MID Server is a member of, each with its members' IP addresses. */
	public ArrayList<Cluster> getClusters(String midSysId) {
		ArrayList<Cluster> result = new ArrayList<Cluster>();
		IGlideRecord membership = Instances.get().newGlideRecord(MEMBER);
		membership.addQuery("agent", midSysId);
		membership.query();
		while (membership.next()) {
			IGlideRecord cluster = Instances.get().newGlideRecord(CLUSTER);
			if (!cluster.get(membership.getValue("cluster")))
				continue;
			String id = cluster.getValue("sys_id");
			result.add(new Cluster(id, cluster.getValue("name"), StringUtil.parseInt(cluster.getValue("port"), 0),
					StringUtil.parseInt(cluster.getValue("port_count"), 0), getMemberIPs(id)));
		}
		return result;
	}

	private List<String> getMemberIPs(String clusterId) {
		List<String> ips = new ArrayList<String>();
		IGlideRecord members = Instances.get().newGlideRecord(MEMBER);
		members.addQuery("cluster", clusterId);
		members.query();
		while (members.next()) {
			IGlideRecord agent = Instances.get().newGlideRecord("ecc_agent");
			if (agent.get(members.getValue("agent")) && StringUtil.notNil(agent.getValue("ip_address")))
				ips.add(agent.getValue("ip_address"));
		}
		return ips;
	}

	public void createOrUpdateClusterNode(String midSysId, ECCAgentDistributedClusterStatus status, boolean isLeader,
			String leaderId, String errorMessage) {
		IGlideRecord node = Instances.get().newGlideRecord(NODE);
		node.addQuery("agent", midSysId);
		node.query();
		boolean exists = node.next();
		if (!exists) {
			node.initialize();
			node.setValue("agent", midSysId);
		}
		node.setValue("status", status.toString());
		node.setValue("is_leader", String.valueOf(isLeader));
		node.setValue("leader", leaderId);
		node.setValue("error_message", errorMessage);
		if (exists)
			node.update();
		else
			node.insert();
	}

	public void updateClusterStatus(List<String> clusterIds, ECCAgentDistributedClusterStatus status, String errorMessage) {
		for (String id : clusterIds) {
			IGlideRecord cluster = Instances.get().newGlideRecord(CLUSTER);
			if (!cluster.get(id))
				continue;
			cluster.setValue("status", status.toString());
			cluster.setValue("error_message", errorMessage);
			cluster.update();
		}
	}

	/** The sys_id of the member MID Server whose node record says it leads and is started, or null. */
	public String getLeaderId(String clusterId) {
		IGlideRecord members = Instances.get().newGlideRecord(MEMBER);
		members.addQuery("cluster", clusterId);
		members.query();
		while (members.next()) {
			IGlideRecord node = Instances.get().newGlideRecord(NODE);
			node.addQuery("agent", members.getValue("agent"));
			node.addQuery("is_leader", "true");
			node.addQuery("status", ECCAgentDistributedClusterStatus.STARTED.toString());
			node.query();
			if (node.next())
				return node.getValue("agent");
		}
		return null;
	}
}
