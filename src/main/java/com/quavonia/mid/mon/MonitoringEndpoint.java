/*
 * Handles one agent websocket connection per instance. Binary messages carry a type line and a
 * JSON payload. A keepalive registers or refreshes the agent's ClientState, sends agent properties
 * on first contact, and pushes checks when the agent's checksum is stale. An event message is
 * turned into a CheckResult and handed to the result-parser script include. The client field is
 * set by the first keepalive, and events arriving before it are dropped.
 */
package com.quavonia.mid.mon;

import com.quavonia.mid.mon.model.Check;
import com.quavonia.mid.mon.model.CheckResult;
import com.quavonia.mid.mon.model.ChecksConfiguration;
import com.quavonia.mid.mon.model.Client;
import com.quavonia.mid.mon.model.ClientRegistry;
import com.quavonia.mid.mon.model.ClientState;
import com.quavonia.mid.mon.model.PropertiesConfig;
import com.quavonia.mid.mon.model.agent.CheckResponse;
import com.quavonia.mid.mon.model.agent.KeepAlive;
import com.quavonia.mid.mon.util.CachingJsonParser;
import com.quavonia.mid.mon.util.MonitoringLogger;
import com.quavonia.mid.script.MIDScript;
import com.quavonia.mid.script.MIDScriptIncludes;
import com.quavonia.mid.script.MIDScriptType;
import com.quavonia.mid.services.Config;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.sa.metric.stats.RateCounter;

import java.util.HashMap;
import java.util.Map;

import javax.websocket.ClientEndpoint;
import javax.websocket.CloseReason;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.eclipse.jetty.websocket.common.WebSocketSession;

@ClientEndpoint
@ServerEndpoint("/events")
public class MonitoringEndpoint {
	private static Logger LOG = MonitoringLogger.getLogger(MonitoringEndpoint.class);
	private Session sess;
	private ClientState client;
	/**
	 * These counters are static and shared by every connection.
	 */
	private static RateCounter metricsRate = new RateCounter();
	private static RateCounter eventRate = new RateCounter();

	@OnOpen
	public void onWebSocketConnect(Session sess)
	{
		LOG.debug("New Client/Socket Connected: %s ",sess);
		// The default maximum binary message size is 10*1024*1024 = 10485760 bytes.
		int msgMaxSize = Config.get().getIntProperty("sn_agent.mid.msg_max_size", 10*1024*1024);
		((WebSocketSession)sess).getPolicy().setMaxBinaryMessageSize(msgMaxSize);
		this.sess = sess;
	}


	@OnMessage
	public void onWebSocketBinary(byte[] bytes) {
		//convert to string; the first line is the message type, the rest is the payload
		String stringMessage = new String(bytes);
		int i = stringMessage.indexOf("\n");
		String msgType = stringMessage.substring(0, i);
		String payload = stringMessage.substring(i + 1);
		handlePub(msgType, payload);
	}


	private void handlePub(String cmd, String payload) {
		// Type matching ignores case, and unknown types are ignored silently.
		if(cmd != null && cmd.equalsIgnoreCase("keepalive")) {
			handleKeepalive(payload);
		}
		else if(cmd != null && cmd.equalsIgnoreCase("event")) {
			handleResult(payload);
		}
	}

	private void handleKeepalive(String payload) {
		KeepAlive keepAlive = CachingJsonParser.getInstance().fromJson(payload, KeepAlive.class);
		LOG.debug("handleKeepalive: payload [%s]",payload);

		//first keepalive
		if(client == null) {
			// The double-checked creation keeps concurrent first keepalives from creating two
			// clients for this connection.
			synchronized (this) {
				if(client == null) {
					createClient(keepAlive, this.sess);
					sendAgentProperties(client);
				}
			}
		} else { //client already exists
			//check that state instance is the same as the one in the registry
			ClientState registryClient = ClientRegistry.getInstance().getClientState(client.getAgentId());
			// A reference comparison detects that the registry replaced this agent's state. The
			// registry copy is adopted and properties are resent.
			if(registryClient != client){
				LOG.error("Client state object different for client: %s, fixing...",client.getAgentId());
				client = ClientRegistry.getInstance().updateClient(client.getClient(), sess);
				sendAgentProperties(client);
			}
			if(client != null) {
				client.updateLastSeen();
				client.setSession(sess);
			}
		}
		//send configuration to client
		if (client != null){
			// A missing or empty checksum label leaves 0, which forces a config push unless the
			// registry checksum is also 0. A non-numeric label throws NumberFormatException.
			int agentChecksum = 0;
			if (keepAlive.getMetadata().getLabels() != null){
				String checksum = keepAlive.getMetadata().getLabels().get("checksum");
				if (checksum != null && checksum.length() > 0){
					agentChecksum = new Integer(checksum);
				}
			}
			ChecksConfiguration config = CheckConfigurationBuilder.generateCheckConfiguration(client.getAgentId(), agentChecksum);
			if (config != null) {
				client.send(config);
				LOG.debug("Publishing config %s to client: name %s, agent_id %s", config.getPayloadForLogs(client.getClient()), client.getClient(), client.getAgentId());
			}
		}


	}

	/**
	 * Handles the creation of a MIDScriptIncludes and MIDScript to execute a script include
	 *
	 * @param name   The name of the ScriptInclude
	 * @param params Parameters to set as global variables accessible in the script include
	 * @return The Object returned by the executed script include
	 */
	public static Object runScriptInclude(String name, Map<String, ?> params) {
		// Each entry in params becomes a script global under its key. Evaluation errors are
		// logged, and the result is returned anyway.
		MIDScriptIncludes midScriptIncludes = new MIDScriptIncludes();
		String script = midScriptIncludes.getScriptInclude(name);
		// Whether to gather performance metrics on the script, off by default
		boolean usePerformanceMetrics = Config.get().getBooleanProperty("sn_agent.script_include_perf_metrics", false);
		MIDScript ms = new MIDScript(MIDScriptType.SCRIPT_INCLUDE, name, script);
		for (String key : params.keySet()) {
			ms.setGlobal(key, params.get(key));
		}
		Object result = ms.evaluate();
		if (ms.isEvaluateError()) {
			LOG.error("Failed executing script include: " + name + " with params: " + params + " ERROR: " + ms.getLogMessage());
		}
		return result;
	}

	private void handleResult(String payload) {
		if(client == null){
			LOG.warn("client is null, this can happen upon mid restart, when check response arrive before keep alive. payload ignored: %s",payload);
			return;
		}
		CheckResponse checkResponse = CachingJsonParser.getInstance().fromJson(payload, CheckResponse.class);

		Check check = new Check();
		check.setStatus(checkResponse.getCheck().getStatus().toString());
		check.setCommand(checkResponse.getCheck().getCommand());
		check.setOutput(checkResponse.getCheck().getOutput());
		check.setInterval(checkResponse.getCheck().getInterval());
		check.setTimeout(checkResponse.getCheck().getTimeout());
		Map<String, String> labels = checkResponse.getCheck().getMetadata().getLabels();
		// The full name label is moved into the check's name and removed, so it is not copied
		// again with the remaining labels.
		check.setName(labels.get(MonConstants.CHECK_FULL_NAME));
		labels.remove(MonConstants.CHECK_FULL_NAME);
		check.getAdditionalProperties().putAll(labels);

		CheckResult checkResult = new CheckResult();
		checkResult.setCheck(check);
		// intValue truncates the timestamp to an int.
		checkResult.setTimestamp(checkResponse.getTimestamp().intValue());
		String agentName = client.getName();
		String agentId = client.getAgentId();
		checkResult.setAgentId(agentId);
		checkResult.setClient(agentName);

		if (LOG.isDebugEnabled())
			LOG.debug("handle result from client [%s] agent_id [%s], check result is [%s]", agentName, agentId, payload);
		Map<String, Object> params = new HashMap<>();
		params.put(MonConstants.CHECK_RESULT_SCRIPT_PARAM, checkResult);
		params.put(MonConstants.CLIENT_SCRIPT_PARAM, client);
		runScriptInclude(MonConstants.RESULT_PARSER_SCRIPT, params);
	}


	private void createClient(KeepAlive keepAlive,Session sess) {

		Client clientFromPayload = Client.fromKeepAlive(keepAlive);
		ClientRegistry clientRegistry = ClientRegistry.getInstance();
		LOG.debug("About to handle first keepalive from socket %s ", sess.getUserProperties().get("javax.websocket.endpoint.remoteAddress"));
		client = clientRegistry.createClient(clientFromPayload,sess);

	}


	@OnClose
	public void onWebSocketClose(CloseReason reason)
	{
		LOG.debug("Client/Socket Closed client: %s, reason: %s", client==null ? "" : client.getName(), reason);
		if(client != null) {
			// The session is cleared only when the closed one is the active one. A reconnect that
			// already installed a newer session keeps it.
			if ((sess != null) && (client.getSession() != null) && (sess != client.getSession())) {
				LOG.debug("The closed session is different than the active session on client %s(%s). Client session will remain unchanged",
						client.getName(), client.getAddress());
			} else {
				client.setSession(null);
			}
		}
	}

	@OnError
	public void onWebSocketError(Throwable cause)
	{
		String clientName = client == null ? "Unknown" : client.getName();
		LOG.error("Received an error from socket. Client name: "+clientName, cause);
	}

	public static RateCounter getMetricsRate() {
		return metricsRate;
	}

	public static RateCounter getEventRate() {
		return eventRate;
	}

	private void sendAgentProperties(ClientState client) {
		// Passing false sends every agent property, not just changes, and also records them in the
		// registry cache.
		PropertiesConfig config = ConfigListener.populateProperties(false);
		if(!config.isEmpty()) {
			client.send(config);		
		} 		
	}
	
}
