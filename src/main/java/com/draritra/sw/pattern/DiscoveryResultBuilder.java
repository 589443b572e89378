/*
 * Turns the outcome of one pattern run, held in an ExecutionContext, into the XML result returned
 * for a server. getDiscoveryResultForServer is the only entry point. It adds the source endpoint,
 * the host and the discovered CI as records, links them with relation maps built by connect, and
 * expands each outgoing connector into connection, cluster and outbound-cluster records through
 * handleOutgoingConnection. Every new record takes an "internal_id:N" sys_id from the instance
 * counter index, and relations refer to records only by these sys_ids. Last comes a check on
 * cluster relations, then trimming of oversized parent-context variables, then the gzipped
 * discovery log is attached before serialization.
 */
package com.draritra.sw.pattern;

import com.glide.collections.StringMap;
import com.glide.util.CsvUtil;
import com.glide.util.StringUtil;
import com.google.common.collect.Lists;
import com.quavonia.mid.services.Config;
import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.discovery.DiscoveryResult;
import com.draritra.sw.dto.ConnectionDTO;
import com.draritra.sw.dto.DiscoveryLogNodeStatus;
import com.draritra.sw.dto.DiscoveryLogNodeType;
import com.draritra.sw.dto.DiscoveryResultDTO;
import com.draritra.sw.dto.ProcessDTO;
import com.draritra.sw.exception.ConfigurationException;
import com.draritra.sw.exception.ExceptionCode;
import com.draritra.sw.kb.CIType;
import com.draritra.sw.kb.ConnectionCategory;
import com.draritra.sw.kb.MidPatternLibrary;
import com.draritra.sw.kb.PatternLibrary;
import com.draritra.sw.log.DiscoLog;
import com.draritra.sw.util.GzipUtil;
import com.draritra.sw.util.ISAConstants;
import com.draritra.sw.util.JSONUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DiscoveryResultBuilder implements ISAConstants {

	private ExecutionContext fContext;
	private StringMap fSourceConnection;
	private DiscoveryResultDTO fPatternResult;
	/**
	 * Counter for internal ids, starting at 1 and shared by the main CI, connections, clusters and
	 * endpoints. For example, the main CI gets "internal_id:1"; a first CLUSTER connector that
	 * turns outbound then takes 2 for the connection, 3 for the new cluster and 4 for its outbound
	 * endpoint.
	 */
	private int index = 1;
	/**
	 * Defaults to the MID-wide library; setPatternLibrary can replace it before use, and
	 * fillNameIfEmpty and determineClusterType read it.
	 */
	private PatternLibrary fPatternLibrary = MidPatternLibrary.get().getPatternLibrary();

	private static DiscoLog fLogger = DiscoLog.getLogger(DiscoveryResultBuilder.class);
	private static String SA_MID_MAX_CONNECTIONS_BY_PATTERNS = "sa.mid.patterns.max_connections";

	/**
	 * Only stores references; the context's discovery result is read once here, so it must already
	 * be set on the context.
	 */
	public DiscoveryResultBuilder(ExecutionContext context, StringMap sourceConnection) {
		this.fContext = context;
		this.fSourceConnection = sourceConnection;
		this.fPatternResult = context.getDiscoveryResult();
	}

	public String getDiscoveryResultForServer() {
		DiscoveryResult result = new DiscoveryResult();
		result.setStatus(fPatternResult.getStatus());
		// add connection
		fSourceConnection.put("discovery_descriptor", "source_endpoint");
		result.addCi(fSourceConnection);
		// add host
		StringMap hostMap = fContext.getSystem().getGlideRecordMap();
		result.addCi(hostMap);
		result.setHost(hostMap);
		// add ci
		if (fPatternResult.getCi() == null) {
			setDiscoveryLogOnDiscoveryResult(result);
			return result.toXml();
		}

		// The main CI gets both a sys_id of the form "internal_id:N" and an "internal_id:" entry
		// holding N, and the host's sys_id becomes its parent.
		String ciId = String.valueOf(index++);
		fPatternResult.getCi().buildGlideRecordMap();
		StringMap ciMap = fPatternResult.getCi().getGlideRecordMap();
		if (ciMap != null) {
			ciMap.put("sys_id", "internal_id:" + ciId);
			ciMap.put("internal_id:", ciId);
			ciMap.put("parent", fContext.getSystem().getGlideRecordMap().get("sys_id"));
			String label = (String)ciMap.get("label");
			// A non-empty label overrides whatever name the pattern set.
			if (StringUtil.notNil(label)) {
				ciMap.put("name", label);
			}
			ciMap.put("discovery_descriptor", "CI");
			// Process ids are always taken from the running process, but command line and
			// executable path only fill values the pattern left empty.
			if (fContext.getRunningProcess() != null) {
				ProcessDTO process = fContext.getRunningProcess();
				ciMap.put("discovered_running_process", process.getPid());
				ciMap.put("discovered_running_parent_process", process.getParentProcessId());
				if (StringUtil.nil((String)ciMap.get("command_line"))) {
					ciMap.put("command_line", process.getCommandLine());
				}
				if (StringUtil.nil((String)ciMap.get("executable_path"))) {
					ciMap.put("executable_path", process.getExecutablePath());
				}
			}
		}
		// discovered CI have to have a name
		fillNameIfEmpty(ciMap);
		// add ci to result
		result.addCi(ciMap);
		// add connection from CI to host
		boolean createRunsOnRelFromInclusion = StringUtil.nil(Config.get().getProperty("mid.create_runs_on_from_inclusion"))?false:Boolean.parseBoolean(Config.get().getProperty("mid.create_runs_on_from_inclusion"));
		// The property is false when unset or blank; otherwise Boolean.parseBoolean makes anything
		// but "true" (any case) false.
		if (!isInclusion() || createRunsOnRelFromInclusion) { // Do not create runs on relation in case of inclusion pattern
			// A hosted_relation_id attribute on the context overrides the default relation type.
			String relationType = StringUtil.nil((String)fContext.getAttribute("hosted_relation_id"))  ? "60bc4e22c0a8010e01f074cbe6bd73c3" : (String)fContext.getAttribute("hosted_relation_id");
			connect(ciMap, hostMap, relationType, result);
		}
		// When the connector count exceeds the limit, checkMaxConnections records an error on the
		// status and no connector is added at all, not even the first ones.
		if (fPatternResult.getConnectors() != null && checkMaxConnections()) {
			// add outgoing connection
			for (ConnectionDTO conn : fPatternResult.getConnectors()) {
				handleOutgoingConnection(result, ciMap, conn);
			}
		}
		if(StringUtil.notNil(fPatternResult.getHypervisorAddress())) {
			result.setHypervisorIp(fPatternResult.getHypervisorAddress());
		}
		
		// build rel between ci and source host
		connect(fSourceConnection, ciMap, "45e94a74532221007c949096a11c0861", result);

		// find if contained
		ExecutionContext parentContext = fContext.getParentContext();
		// container_ci_attrs on the parent context is the same attribute that makes isInclusion
		// true, so an included CI gets a link from its container instead of the host relation
		// above, unless the MID property allows both.
		if (parentContext != null && ciMap != null) {
			StringMap containerCiInfo = (StringMap)parentContext.getAttribute("container_ci_attrs");
			if (containerCiInfo != null) {
				connect(containerCiInfo, ciMap, "55c95bf6c0a8010e0118ec7056ebc54d", result);
				result.setfContainingCi(containerCiInfo);
			}
		}
		//Adding attributes of endpoint of parent pattern, if exists 
		if(parentContext != null){
			Object parentEntryPointAttrContainer = parentContext.getAttribute("entry_point_obj"); 
			// Only these four parameters of the parent's entry point are copied, and only when
			// non-empty.
			if(parentEntryPointAttrContainer != null && parentEntryPointAttrContainer instanceof ConnectionDTO){
				ConnectionDTO connDTO = (ConnectionDTO)parentEntryPointAttrContainer;
				List<String> relevantAttributes = Lists.newArrayList("sys_id", "sys_class_name", "ip", "port");
				for(String attrName : relevantAttributes){
					String value = connDTO.getParameter(attrName);
					if(StringUtil.notNil(value)){
						result.setParentEndpointAttr(attrName, value);
					}
				}
			}
		}

		List<StringMap> processIds = new ArrayList<StringMap>(); 
		// The CI's own context takes precedence: if it holds the attribute, even as an empty list,
		// the parent context is not consulted.
		if (fContext.getAttribute("processes_with_parent_pids") != null) {
			processIds = (List<StringMap>)fContext.getAttribute("processes_with_parent_pids");
			if (!processIds.isEmpty()) {
				result.setfProcessIds(processIds);	
			}						    
		} else if (fContext.getParentContext() != null 
				&& fContext.getParentContext().getAttribute("processes_with_parent_pids") != null) {
			processIds = (List<StringMap>)fContext.getParentContext().getAttribute("processes_with_parent_pids");
			if (!processIds.isEmpty()) {
				result.setfProcessIds(processIds);
			}
		}

		// The final log attachment must run after both checks so the log nodes they add are inside
		// the zipped log.
		checkClusterOfRelations(result);
		removeLargeTempVariables(result);
		setDiscoveryLogOnDiscoveryResult(result);
		return result.toXml();
	}

	/**
	 * Remove parent context temporary variables that exceed the size specified in "mid.sa.max_size_temp_variable" MID property 
	 * or an internal limit of 1M if the MID property is not specified.
	 * @param result discovery result to check
	 */
	private void removeLargeTempVariables(DiscoveryResult result) {
		// Any exception, such as a non-numeric size property, is logged and leaves the values
		// replaced so far in place.
		try {
			String attributesToExcludeStr = Config.get().getProperty("mid.sa.temp_attributes_ignored_in_remove_check");
			if (StringUtil.nil(attributesToExcludeStr)) {
				attributesToExcludeStr = "entry_point_obj,process,processes_with_parent_pids";
			}
			
			List<String> attributesToIgnore = CsvUtil.toStringList(attributesToExcludeStr);
			
			// Default limit of 1048576 characters. A zero or negative property value turns the
			// whole check off.
			int maxSizeSingleTempVariable = 1048576;
			String maxSizeSingleTempVariableStr = Config.get().getProperty("mid.sa.max_size_temp_variable");
			if (StringUtil.notNil(maxSizeSingleTempVariableStr)) {
				maxSizeSingleTempVariable = Integer.parseInt(maxSizeSingleTempVariableStr);
			}
			
			if (maxSizeSingleTempVariable <= 0) {
				return; //the check has been disabled with the value <= 0
			}
			if(result.getParentContextAttributes() == null){
				return;
			}
			
			boolean nodeLogAdded = false;
			// Oversized values are replaced by an explanatory message rather than removed, so the
			// key stays visible to the child pattern. For example, key "rows" with a
			// 2,000,000-character JSON value estimates 2,000,004, which exceeds 1048576 and is
			// replaced.
			for (String key : result.getParentContextAttributes().keySet()) {
				int estimatedSize = estimateSize(result.getParentContextAttributes(), key);
				
				if (!attributesToIgnore.contains(key) && estimatedSize > maxSizeSingleTempVariable) {
					String message = "Attribute " + key + " was removed from the parent context returned to instance since its size (" + estimatedSize + ") exceeds the size allowed in MID property mid.sa.max_size_temp_variable (" + maxSizeSingleTempVariable + "). If this attribute is required by child pattern, change the parent pattern to populate it by smaller value"; 
					result.getParentContextAttributes().put(key, message);
					// One log node is opened before the first message so every removal message is
					// grouped under it.
					if (!nodeLogAdded) {
						fLogger.newLogNode(null, 1, "Result Builder", DiscoveryLogNodeType.PATTERN_TYPE, ""); 
						nodeLogAdded = true;
					}
					fLogger.debugex(message);
				}
			}
		} catch (Exception e) {
			fLogger.error("Failed to remove temporary variables", e);
		}
	}
	
	/**
	 * Estimate size of temporary variable as the length of its key plus the length of its JSON form
	 */
	private int estimateSize(Map<String, Serializable> map, String key) {
		// Counts characters, not bytes. A blank key counts 0, and a null value adds nothing to the
		// key length.
		int estimatedSize = 0;
		if (StringUtil.nil(key)) {
			return 0;
		}
		
		estimatedSize += key.length();
		Serializable value = map.get(key);
		if (value == null) {
			return estimatedSize;
		} 
		
		estimatedSize += JSONUtil.toJSON(value).length();
		
		return estimatedSize;
	}
	/**
	 * Check if number of connections added by pattern is in the limits allowed
	 */
	private boolean checkMaxConnections() {
		// Default of 1000; an unparsable property is logged and the default kept. The comparison
		// is strictly greater, so exactly 1000 connectors pass and 1001 fail.
		int maxConnections = 1000;
		String maxConnectionsStr = Config.get().getProperty(SA_MID_MAX_CONNECTIONS_BY_PATTERNS);
		if (StringUtil.notNil(maxConnectionsStr)) {
			try {
				maxConnections = Integer.parseInt(maxConnectionsStr);
			} catch(Exception e) {
				fLogger.debug("Failed to parse MID property " +  SA_MID_MAX_CONNECTIONS_BY_PATTERNS + " value: " +
								maxConnectionsStr + ". " + e.getMessage());
			}
		}
		// allow 0 connections
		if (fPatternResult.getConnectors() != null && fPatternResult.getConnectors().size() > maxConnections) {
			// The error is recorded only when a status exists, but the connectors are rejected
			// either way.
			if (fPatternResult.getStatus() != null) {
				fPatternResult.getStatus().addAdditionalError(
					new ConfigurationException(ExceptionCode.MAX_CONNECTIONS_EXCEEDED_LIMIT, new Object[] {fPatternResult.getConnectors().size(), maxConnections}));
			}
			return false;
		}
		return true;
	}

	private boolean isInclusion() {
		return fContext.getParentContext() != null && fContext.getParentContext().getAttribute("container_ci_attrs") != null;
	}

	/**
	 * Make sure that the CI has a name. 
	 * If it is missing, populate it using the class display name or the class name. 
	 * @param ci
	 */
	private void fillNameIfEmpty(StringMap ci) {
		// An existing name is never changed. Without a class, or with a class the library doesn't
		// know, the name stays empty; a display name of "undefined" counts as missing, and the
		// class name is used instead.
		if (StringUtil.nil((String)ci.get("name"))) {
			String sysClassName = (String)ci.get("sys_class_name");
			if (StringUtil.nil(sysClassName)) {
				return;
			}
			CIType cit = fPatternLibrary.findCIType(sysClassName);
			if (cit != null) {
				String displayName = cit.getDisplayName();
				if (StringUtil.notNil(displayName) && !"undefined".equals(displayName)) {
					ci.put("name", displayName);
				} else {
					ci.put("name", sysClassName);
				}
			}
		}
	}

	private void handleOutgoingConnection(DiscoveryResult result, StringMap ciMap, ConnectionDTO conn) {
		// determineClusterType may switch this connector's category to OUTBOUND_CLUSTER, and every
		// category check below reads the updated value.
		if (ConnectionCategory.CLUSTER.equals(conn.getCategory())) {
			determineClusterType(ciMap, conn);
		}

		StringMap connectionStringMap = new StringMap();
		String ciId = String.valueOf(index++);
		connectionStringMap.put("sys_id", "internal_id:" + ciId);

		connectionStringMap.put("sys_class_name", conn.getType());
		connectionStringMap.put("discovery_descriptor", "outgoing");
		if (conn.getParameters() != null) {
			// Parameters are copied after the fixed keys, so a parameter with the same key
			// replaces sys_id, class or descriptor.
			connectionStringMap.putAll(conn.getParameters());
		}

		// Inclusion connections are flagged; otherwise an original IP marks the connection as a
		// loopback to that host.
		if (ConnectionCategory.INCLUSION.equals(conn.getCategory())) {
			connectionStringMap.put("is_inclusion", "true");
		} else if (StringUtil.notNil(conn.getOriginalIp())) {
			connectionStringMap.put("host", conn.getOriginalIp());
			connectionStringMap.put("loopback", "true");
		}

		if (StringUtil.notNil(conn.getIp())) {
			connectionStringMap.put("ip_address", conn.getIp());
		}
		if (StringUtil.notNil(conn.getHostName())) {
			connectionStringMap.put("host_name", conn.getHostName());
		}
		if (StringUtil.notNil(conn.getTargetCiType())) {
			connectionStringMap.put("target_ci_type", conn.getTargetCiType());
		}
		result.addCi(connectionStringMap);

		// Outbound cluster connections get no direct CI link; they are linked through the outbound
		// cluster endpoint further down.
		if (!ConnectionCategory.OUTBOUND_CLUSTER.equals(conn.getCategory())) {
			StringMap useRel = connect(ciMap, connectionStringMap, "e7490a74532221007c949096a11c08b2", result); // CI::Connection
			// Artificial connections get the hidden qualifier on both the CI relation and the
			// application relation.
			if (conn.getArtificial()) {
				useRel.put("hidden", "true");
				useRel.put("qualifier_type", "cmdb_ci_qualifier_hidden_conn");
			}
		}

		StringMap appRel = connect(fSourceConnection, connectionStringMap, "85d98503ff100200d699ffffffffff8c", result); // Application::Connection
		if (conn.getArtificial()) {
			appRel.put("hidden", "true");
			appRel.put("qualifier_type", "cmdb_ci_qualifier_hidden_conn");
		}

		if (ConnectionCategory.INCLUSION.equals(conn.getCategory())) {
			connectionStringMap.put("is_inclusion", "true");
			// add temp variables
			if(result.getParentContextAttributes() == null){
				result.setParentContextAttributes(fContext.getAttributes());
			}
			
		}
		if (ConnectionCategory.CLUSTER.equals(conn.getCategory())) {
			List<StringMap> cis = result.getCis();
			// An application cluster with the same name already in the result is reused, so
			// several connectors of one cluster share one cluster record; each still links the
			// source endpoint to it.
			StringMap clusterStringMap = getCluster(cis, conn.getClusterName());
			if (clusterStringMap == null) {
				clusterStringMap = buildCluster(conn, result);
			}
			// Application_Technical_Endpoint::Cluster
			connect(fSourceConnection, clusterStringMap, "a99d39118f10310091769012cbbe4429", result);
		}

		if (ConnectionCategory.OUTBOUND_CLUSTER.equals(conn.getCategory())) {
			List<StringMap> cis = result.getCis();
			// An endpoint is reused only when both the cluster name and the endpoint class match.
			// When it is new, it is linked once to the main CI and to the source endpoint, and
			// each connection is then linked to it.
			StringMap outboundEp = getOutboundClusterEndpoint(cis, conn.getClusterName(), (String)connectionStringMap.get("sys_class_name"));
			if (outboundEp == null) {
				outboundEp = buildOutboundCluster(conn, result);
				// CI::OUTBOUND_CLUSTER
				connect(getCi(cis), outboundEp, "e7490a74532221007c949096a11c08b2", result);
				// APPLICATION_TECHNICAL_ENDPOINT
				connect(fSourceConnection, outboundEp, "85d98503ff100200d699ffffffffff8c", result);
			}
			// Outbound_cluster_endpoint::Connection
			connect(outboundEp, connectionStringMap, "e7490a74532221007c949096a11c08b2", result);
		}
	}

	/**
	 * Called only for CLUSTER connectors, and it changes the connector's category in place. The
	 * category turns outbound unless the main CI is cmdb_ci_lb_service or the connection type is
	 * cmdb_ci_endpoint_sim_flow. In those cases the host's OS class decides: it must equal, or be
	 * an instance of, one of the comma-separated classes in the property,
	 * cmdb_ci_cloud_load_balancer by default.
	 */
	private void determineClusterType(StringMap ciMap, ConnectionDTO conn) {
		if (ConnectionCategory.CLUSTER.equals(conn.getCategory()) && !"cmdb_ci_lb_service".equals(ciMap.get("sys_class_name")) && !"cmdb_ci_endpoint_sim_flow".equals(conn.getType())) {
			conn.setCategory(ConnectionCategory.OUTBOUND_CLUSTER);
		} else {
			String outboundClusterHosts = Config.get().getProperty("mid.sa_outbound_cluster_hosts");
			if (StringUtil.nil(outboundClusterHosts)) {
				outboundClusterHosts = "cmdb_ci_cloud_load_balancer";
			}
			String hostClass = fContext.getSystem().getOsClassName();
			for (String outboundClusterHost : CsvUtil.toStringList(outboundClusterHosts)) {
				// A null OS class never matches, so the category stays CLUSTER.
				if (hostClass != null && (hostClass.equals(outboundClusterHost) || fPatternLibrary.isInstanceOf(hostClass, outboundClusterHost))) {
					conn.setCategory(ConnectionCategory.OUTBOUND_CLUSTER);
					fLogger.debug("Cluster type set to OUTBOUND_CLUSTER based on host class and MID property mid.sa_outbound_cluster_hosts");
					break;
				}
			}
		}
	}

	private StringMap getCluster(List<StringMap> cis, String clusterName) {
		// Returns the first application cluster whose name matches; records without a name never
		// match.
		for (StringMap ci : cis) {
			String name = (String)ci.get("name");
			String sysClassName = (String)ci.get("sys_class_name");
			if (StringUtil.notNil(name) && name.equals(clusterName) && "cmdb_ci_application_cluster".equals(sysClassName)) {
				return ci;
			}
		}
		return null;
	}

	private StringMap getOutboundClusterEndpoint(List<StringMap> cis, String clusterName, String endpointClassName) {
		for (StringMap ci : cis) {
			String name = (String)ci.get("name");
			String sysClassName = (String)ci.get("sys_class_name");
			// Class, cluster name and endpoint class must all match, so one cluster name can have
			// several outbound endpoints, one per connection class.
			if (StringUtil.notNil(name) && name.equals(clusterName) && "cmdb_ci_endpoint_ob_cluster".equals(sysClassName) && endpointClassName.equals(ci.get("endpoint_class"))) {
				return ci;
			}
		}
		return null;
	}

	/**
	 * Finds the main CI by the descriptor set in getDiscoveryResultForServer; returns null when no
	 * CI record was added.
	 */
	private StringMap getCi(List<StringMap> cis) {
		for (StringMap ci : cis) {
			if ("CI".equals(ci.get("discovery_descriptor"))) {
				return ci;
			}
		}
		return null;
	}

	private StringMap buildCluster(ConnectionDTO conn, DiscoveryResult result) {
		StringMap clusterStringMap = new StringMap();
		String clusterId = String.valueOf(index++);
		clusterStringMap.put("sys_id", "internal_id:" + clusterId);
		clusterStringMap.put("sys_class_name", "cmdb_ci_application_cluster");
		clusterStringMap.put("name", conn.getClusterName());
		String clusterIdentification = conn.getParameter("cluster_identification");
		// Without a cluster_identification parameter, the source endpoint's ip_address identifies
		// the cluster.
		if (StringUtil.nil(clusterIdentification)) {
			clusterIdentification = (String)fSourceConnection.get("ip_address");
		}
		clusterStringMap.put("cluster_identification", clusterIdentification);
		result.addCi(clusterStringMap);
		return clusterStringMap;
	}

	private StringMap buildOutboundCluster(ConnectionDTO conn, DiscoveryResult result) {
		// Reuses buildCluster, which already adds the cluster to the result, and then replaces its
		// identification with the connection type when no parameter is given. This uses two index
		// values: one for the cluster and one for the endpoint.
		StringMap clusterStringMap = buildCluster(conn, result);
		String clusterIdentification = conn.getParameter("cluster_identification");
		if (StringUtil.nil(clusterIdentification)) {
			clusterStringMap.put("cluster_identification", conn.getType());
		} else {
			clusterStringMap.put("cluster_identification", clusterIdentification);
		}

		String outboundClusterEpSysId = String.valueOf(index++);
		StringMap outboundClusterEp = new StringMap();

		outboundClusterEp.put("sys_id", "internal_id:" + outboundClusterEpSysId);
		outboundClusterEp.put("sys_class_name", "cmdb_ci_endpoint_ob_cluster");
		outboundClusterEp.put("name", conn.getClusterName());
		outboundClusterEp.put("cluster_name", conn.getClusterName());
		outboundClusterEp.put("endpoint_class", conn.getType());

		result.addCi(outboundClusterEp);

		// Outbound_endpoint::Cluster
		connect(outboundClusterEp, clusterStringMap, "a99d39118f10310091769012cbbe4429", result);
		return outboundClusterEp;
	}

	/**
	 * Relations carry only sys_ids, a type and an empty port. The returned map is the one added to
	 * the result, so callers can add keys such as hidden afterwards.
	 */
	private StringMap connect(StringMap parent, StringMap child, String type, DiscoveryResult result) {
		StringMap relation = new StringMap();
		relation.put("parent", parent.get("sys_id"));
		relation.put("child", child.get("sys_id"));
		relation.put("type", type);
		relation.put("port", "");
		result.addRelation(relation);
		return relation;
	}

	public void setPatternLibrary(PatternLibrary fPatternLibrary) {
		this.fPatternLibrary = fPatternLibrary;
	}

	//General rule: two clusters cannot be childs of the same load balancer endpoint 
	private void checkClusterOfRelations(DiscoveryResult result) {

		List<StringMap> relations = result.getRelations();
		StringMap parentToChild = new StringMap();

		for (StringMap relation : relations) {
			String type = (String)relation.get("type");
			if ("a99d39118f10310091769012cbbe4429".equals(type)) {
				String parent = (String)relation.get("parent");
				String child = (String)relation.get("child");
				String cluster = (String)parentToChild.get(parent);
				if (StringUtil.notNil(cluster) && !cluster.equals(child)) {
					fLogger.newLogNode("Pattern created more than one Cluster of::Cluster relation from the same load balancer endpoint", 2,
							"Create Connection Problems", DiscoveryLogNodeType.NONE, "", DiscoveryLogNodeStatus.FAILURE);
					setDiscoveryLogOnDiscoveryResult(result);
					return;
				}
				parentToChild.put(parent, child);
			}
		}
	}

	/**
	 * Does nothing when there is no discovery log. Each call zips the current log again, so the
	 * last call decides what the result carries.
	 */
	private void setDiscoveryLogOnDiscoveryResult(DiscoveryResult result) {
		if (DiscoLog.getDiscoveryLog() != null) {
			String json = JSONUtil.toJSONForDiscoveryLog(DiscoLog.getDiscoveryLog());
			result.setZippedDiscoveryLog(GzipUtil.zipString(json));
		}
	}
}
