/*
 * Client of the instance's message bus, a Bayeux (long-polling) endpoint at <instance URL>/amb.
 * connect() logs in with basic authentication and performs the handshake; subscribe() subscribes
 * to a channel and starts a daemon thread that long-polls /meta/connect and hands the channel's
 * messages to the listener. Any failure (no answer, refused handshake or subscription, a failed
 * poll) is logged and leaves the client not connected, which isConnected() reports so the caller
 * can retry.
 */
package com.draritra.glide.amb;

import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

public class AMBClient {
	private static final Logger fLogger = LoggerFactory.getLogger(AMBClient.class);
	private static final ObjectMapper JSON = new ObjectMapper();
	private static final int CONNECT_TIMEOUT_MS = 20000;
	/** Longer than the time the server holds a long poll open. */
	private static final int READ_TIMEOUT_MS = 90000;

	private final String fEndpoint;
	private final Map<String, IAMBChannelListener> fListeners = new ConcurrentHashMap<String, IAMBChannelListener>();
	private HttpHost fProxy;
	private UsernamePasswordCredentials fProxyCredentials;
	private String fAuthorization;
	private CloseableHttpClient fHttp;
	private volatile String fClientId;
	private volatile Thread fPoller;

	public AMBClient(String instanceUrl) {
		fEndpoint = instanceUrl.replaceAll("/+$", "") + "/amb";
	}

	public void setProxy(String host, int port, String user, String password) {
		if (host == null || host.isEmpty())
			return;
		fProxy = new HttpHost(host, port);
		if (user != null && !user.isEmpty())
			fProxyCredentials = new UsernamePasswordCredentials(user, password);
	}

	/** Logs in and performs the Bayeux handshake. */
	public synchronized void connect(String user, String password) {
		RequestConfig timeouts = RequestConfig.custom().setConnectTimeout(CONNECT_TIMEOUT_MS)
				.setSocketTimeout(READ_TIMEOUT_MS).build();
		HttpClientBuilder b = HttpClientBuilder.create().setDefaultRequestConfig(timeouts);
		if (fProxy != null) {
			b.setProxy(fProxy);
			if (fProxyCredentials != null) {
				BasicCredentialsProvider cp = new BasicCredentialsProvider();
				cp.setCredentials(new AuthScope(fProxy), fProxyCredentials);
				b.setDefaultCredentialsProvider(cp);
			}
		}
		CloseableHttpClient old = fHttp;
		fHttp = b.build();
		if (old != null) {
			try {
				old.close();
			} catch (IOException e) {
				fLogger.debug("AMB close: %s", e.getMessage());
			}
		}
		fAuthorization = "Basic " + Base64.getEncoder()
				.encodeToString((user + ":" + (password == null ? "" : password)).getBytes(StandardCharsets.UTF_8));
		Map<String, Object> hs = message("/meta/handshake");
		hs.put("version", "1.0");
		hs.put("supportedConnectionTypes", Collections.singletonList("long-polling"));
		try {
			Map<String, Object> reply = findReply(send(hs), "/meta/handshake");
			if (reply != null && Boolean.TRUE.equals(reply.get("successful")))
				fClientId = (String) reply.get("clientId");
			else
				fLogger.warn("AMB handshake with %s refused: %s", fEndpoint, reply == null ? null : reply.get("error"));
		} catch (IOException e) {
			fLogger.warn("AMB handshake with %s failed: %s", fEndpoint, e.getMessage());
		}
	}

	/** Subscribes to the channel; its messages then go to the listener until disconnect. */
	public synchronized void subscribe(String channel, IAMBChannelListener listener) {
		if (fClientId == null) {
			fLogger.warn("AMB client is not connected, cannot subscribe to %s", channel);
			return;
		}
		Map<String, Object> sub = message("/meta/subscribe");
		sub.put("subscription", channel);
		try {
			Map<String, Object> reply = findReply(send(sub), "/meta/subscribe");
			if (reply == null || !Boolean.TRUE.equals(reply.get("successful"))) {
				fLogger.warn("AMB subscription to %s refused: %s", channel, reply == null ? null : reply.get("error"));
				return;
			}
		} catch (IOException e) {
			fLogger.warn("AMB subscription to %s failed: %s", channel, e.getMessage());
			return;
		}
		fListeners.put(channel, listener);
		if (fPoller == null) {
			fPoller = new Thread(this::poll, "AMBClient-poll");
			fPoller.setDaemon(true);
			fPoller.start();
		}
	}

	/** @return true while the client is logged in and its poll for messages is running */
	public boolean isConnected() {
		return fClientId != null && fPoller != null;
	}

	public void disconnect() {
		Thread poller;
		CloseableHttpClient http;
		synchronized (this) {
			poller = fPoller;
			fPoller = null;
			http = fHttp;
		}
		if (fClientId != null && http != null) {
			try {
				send(message("/meta/disconnect"));
			} catch (IOException e) {
				fLogger.debug("AMB disconnect: %s", e.getMessage());
			}
		}
		fClientId = null;
		fListeners.clear();
		if (poller != null)
			poller.interrupt();
		if (http != null) {
			try {
				http.close();
			} catch (IOException e) {
				fLogger.debug("AMB close: %s", e.getMessage());
			}
		}
	}

	private void poll() {
		Thread me = Thread.currentThread();
		try {
			while (fPoller == me && fClientId != null) {
				Map<String, Object> connect = message("/meta/connect");
				connect.put("connectionType", "long-polling");
				for (Map<String, Object> m : send(connect)) {
					String channel = (String) m.get("channel");
					if ("/meta/connect".equals(channel)) {
						if (!Boolean.TRUE.equals(m.get("successful")))
							throw new IOException("connect refused: " + m.get("error"));
					} else if (channel != null && fListeners.containsKey(channel)) {
						@SuppressWarnings("unchecked")
						Map<String, Object> data = m.get("data") instanceof Map ? (Map<String, Object>) m.get("data")
								: new HashMap<String, Object>();
						fListeners.get(channel).onMessage(data);
					}
				}
			}
		} catch (Exception e) {
			if (fPoller == me)
				fLogger.warn("AMB connection to %s lost: %s", fEndpoint, e.getMessage());
		} finally {
			synchronized (this) {
				if (fPoller == me) {
					fPoller = null;
					fClientId = null;
				}
			}
		}
	}

	private Map<String, Object> message(String channel) {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("channel", channel);
		if (fClientId != null)
			m.put("clientId", fClientId);
		return m;
	}

	private static Map<String, Object> findReply(List<Map<String, Object>> replies, String channel) {
		for (Map<String, Object> r : replies)
			if (channel.equals(r.get("channel")))
				return r;
		return null;
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> send(Map<String, Object> msg) throws IOException {
		CloseableHttpClient http = fHttp;
		if (http == null)
			throw new IOException("not connected");
		HttpPost post = new HttpPost(fEndpoint);
		post.setHeader("Authorization", fAuthorization);
		post.setEntity(new StringEntity(JSON.writeValueAsString(Collections.singletonList(msg)),
				ContentType.APPLICATION_JSON));
		try (CloseableHttpResponse response = http.execute(post)) {
			int status = response.getStatusLine().getStatusCode();
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
			if (status != 200)
				throw new IOException("HTTP " + status + " from " + fEndpoint);
			Object parsed = JSON.readValue(body, Object.class);
			List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
			for (Object o : parsed instanceof List ? (List<Object>) parsed : Collections.singletonList(parsed))
				if (o instanceof Map)
					out.add((Map<String, Object>) o);
			return out;
		}
	}
}
