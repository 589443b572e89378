/*
 * Posts one event to the primary instance's REST table endpoint for em_event as a JSON record.
 * sendEvent builds the endpoint URL from the primary instance, then eventToJson maps the event's
 * fields into a JSONObject through setJsonProp. The result is posted with the instance's own HTTP
 * client. Failures are reported by returning false rather than by throwing, and the connection is
 * released whether the send works or not.
 */
package com.quavonia.mid.probe.event;

import com.glide.collections.StringMap;
import com.glide.communications.HTTPClient;
import com.glide.util.StringUtil;
import com.quavonia.mid.services.Instances;
import com.quavonia.mid.util.MetricEventLogging;
import com.draritra.commons.eventmgmt.Event;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.json.JSONObject;

public class SNEventSender implements IEventSender {

	private static final Logger fLogger = LoggerFactory.getLogger(SNEventSender.class);
	private static final String REST_PATH = "api/now/table/em_event";
	private MetricEventLogging metricEventLogging = MetricEventLogging.getInstance();

	@Override
	public boolean sendEvent(Event event) {
		// A null or empty URL ends the send before any request object is created, so there is
		// nothing to release.
		String instanceUrl = Instances.get().getPrimaryInstance().getURL();
		if (StringUtil.nil(instanceUrl)) {
			fLogger.error("Cannot send event, the URL for the instance is null or empty.");
			return false;
		}
		
		// Normalize the URL so there is a single forward slash at the
		// end
		if (!instanceUrl.endsWith("/")) {
			instanceUrl += '/';
		}		
		instanceUrl += REST_PATH;
		
		PostMethod postMethod = new PostMethod(instanceUrl);

		try {
			HTTPClient httpClient = Instances.get().getPrimaryInstance().getHTTPClient();
			JSONObject evt = eventToJson(event);
			StringRequestEntity requestEntity = new StringRequestEntity(evt.toString(),"application/json","UTF-8");
			postMethod.setRequestEntity(requestEntity);
			
			// Any status code counts as success: true is returned once executeMethod completes,
			// and the code is only logged when event logging is on.
			int statusCode = httpClient.executeMethod(postMethod);
			if (metricEventLogging.isEventLogging()) {
				fLogger.info(
						"Event " 
						+ (StringUtil.nil(event.getText()) ? "" : event.getText())
						+ " sent to " 
						+ instanceUrl 
						+ " , response code: " 
						+ statusCode);
			}
		} catch (Exception ex) {
			// Errors from the client or from JSON building, including the RuntimeException
			// rethrown by setJsonProp, all become a false return.
			fLogger.error("Failed to send event: " + ex.getMessage(), ex);
			return false;
		} finally {
			// Runs on both paths so the connection always goes back to the client.
			postMethod.releaseConnection();
		}
		return true;
	}
	
	/**
	 * Null fields are left out of the record instead of being sent as JSON null.
	 */
	protected JSONObject eventToJson(Event event) {
		JSONObject evt = new JSONObject();
		setJsonProp("source", event.getSource(), evt);
		setJsonProp("event_class", event.getEmsSystem(), evt);
		setJsonProp("type", event.getType(), evt);
		setJsonProp("resource", event.getResource(), evt);
		setJsonProp("severity", event.getSeverity(), evt);
		setJsonProp("node", event.getHostAddress(), evt);
		setJsonProp("cmdb_ci", event.getCmdbCi(), evt);
		setJsonProp("description", event.getText(), evt);
		setJsonProp("message_key", event.getMessageKey(), evt);
		setJsonProp("resolution_state", event.getResolutionState(), evt);
		setJsonProp("classification", event.getClassification(), evt);
		// additional_info is always sent, as the string form of this nested object, so with no
		// additional parameters its value is "{}".
		JSONObject addlParam = new JSONObject();	
		StringMap additionalParam = event.getAdditionalParameters();
		if ( additionalParam != null) {
			for (String key : event.getAdditionalParameters().keySet()) {
				setJsonProp(key, event.getAdditionalParameters().get(key), addlParam);
			}
		}
		setJsonProp("additional_info", addlParam.toString(), evt);
		setJsonProp("time_of_event", event.getTimeOfEvent(), evt);
		setJsonProp("metric_name", event.getMetricName(), evt);
		return evt;
	}
	
	/**
	 * A null value leaves the key absent. A failing put is logged and rethrown unchecked, which
	 * sendEvent turns into false.
	 */
	protected void setJsonProp(String name, Object value, JSONObject evt) {
		try {
			if (value != null) {
				evt.put(name, value);
			}
		} catch (Exception ex) {
			fLogger.error("Exception processing JSON property: " + ex.getMessage(), ex);
			throw new RuntimeException(ex);
		}
	}
	
	@Override
	public int getQueueSize() {
		return 0;
	}

	@Override
	public boolean isFullQueue() {
		return true;
	}

}
