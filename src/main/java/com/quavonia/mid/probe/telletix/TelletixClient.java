/*
 * Fetches network events from a SOAP query service over HTTPS and turns each row into an Event.
 * Each fetch builds a JAX-WS port with the endpoint and basic credentials, then refreshes the node
 * cache if it is empty or older than a day. It then reloads the event-type map and runs one query
 * for event rows, which createEvent maps one by one. Query results arrive as a DOM element, read
 * with XPath under the "is" prefix and by child element names. The caller supplies the node cache,
 * which lasts across calls; eventTypes is replaced on each fetch and read by createEvent, so icons
 * depend on an earlier fetch. URL or XPath errors are logged and give an empty list, while
 * failures of the web-service call itself propagate.
 */
package com.quavonia.mid.probe.telletix;

import com.glide.util.Log;
import com.glide.util.StringUtil;
import com.glide.util.XMLUtil;
import com.draritra.commons.eventmgmt.Event;
import com.telletix.schemas._2007._08.informationservice.QueryXmlResponse;

import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPFault;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.soap.SOAPFaultException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.tempuri.InformationService;
import org.tempuri.InformationService_Service;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TelletixClient {
	
	/**
	 * Value stamped as the EMS system on every Event that createEvent builds.
	 */
	private static final String TELLETIX_EMS = "TelleTix";
	
	// short field names under which the TelleTix event data is set on the events
	public static final String SW_TIMESTAMP = "swTimestamp";
	public static final String SW_EVENT_ID = "swEventId";
	public static final String EVENT_TYPE = "eventType";
	public static final String NET_OBJECT_ID = "netObjectId";
	public static final String SW_TIME = "swTime";
	public static final String NETWORK_NODE_ID = "networkNodeId";
	
	/**
	 * Maps the EventType column text to its icon. It starts empty and is replaced whole on each
	 * getEvents call, so a createEvent call made before any fetch sets no icon.
	 */
	private Map<String, SolarWindEventType> eventTypes = new HashMap<String, SolarWindEventType>();
	/**
	 * Supplied by the caller and kept across calls; a last-update time of 0 is treated as never
	 * filled.
	 */
	private TelleTixNodeCache cache;
	
	/**
	 * 1000*60*60*24 = 86,400,000 ms, which still fits in int arithmetic before widening to long.
	 */
	private static final long ONE_DAY_MILISEC = 1000*60*60*24;

	public TelletixClient(TelleTixNodeCache cache){
		this.cache = cache;
	}
	
	/**
	 * Fetches events whose EventTime lies strictly between from and to. Both strings go into the
	 * query text as quoted literals, so they must be in a form the service compares as times. The
	 * result holds at most 5000 rows, ordered by EventTime.
	 */
	public List<Event> getEvents(String host, int port, String username, String password, String from, String to) {
		List<Event> events = new ArrayList<Event>();
		// we don't bother validating the SSL cert on Telletix, user has to make sure their environment uses the real cert (else hole could be spoofed)
		disableCertificateValidation();
		try {
			InformationService swis = getSwisClient(host, port, username, password);
			//the events only have the node id and we want host ip address and hostname,
			// so we query for these once a day or so, store them in the cache and don't have to call telletix
			// constantly
			if (cache.getLastUpdateTime() == 0 || System.currentTimeMillis() - cache.getLastUpdateTime() > ONE_DAY_MILISEC) {
				cache.addAllNodes(getAllNodes(swis));
			}
			
			// Must run before createEvent, which reads this field to pick each event's icon.
			eventTypes = getEventTypes(swis);
			List<TelleTixEvent> allEvents = getAllEvents(swis,from, to);
			
			for (TelleTixEvent telleTixEvent : allEvents) {
				events.add(createEvent(swis, telleTixEvent));
			}
		} catch (MalformedURLException e) {
			Log.warn("Can't connect to Orion", e);
		}
		return events;
	}
	
	/**
	 * Incremental variant: mostRecentEventTime is parsed as a number and compared against EventID,
	 * not against a time. A maxEventsCount of 0 or less removes the row limit.
	 */
	public List<Event> getEvents(String host, int port, String username, String password, String mostRecentEventTime, int maxEventsCount) {
		List<Event> events = new ArrayList<Event>();
		// we don't bother validating the SSL cert on Telletix, user has to make sure their environment uses the real cert (else hole could be spoofed)
		disableCertificateValidation();
		try {
			InformationService swis = getSwisClient(host, port, username, password);
			//the events only have the node id and we want host ip address and hostname,
			// so we query for these once a day or so, store them in the cache and don't have to call telletix
			// constantly
			if (cache.getLastUpdateTime() == 0 || System.currentTimeMillis() - cache.getLastUpdateTime() > ONE_DAY_MILISEC) {
				cache.addAllNodes(getAllNodes(swis));
			}
			
			eventTypes = getEventTypes(swis);
			List<TelleTixEvent> allEvents = getAllEvents(swis,mostRecentEventTime,maxEventsCount);
			for (TelleTixEvent telleTixEvent : allEvents) {
				events.add(createEvent(swis, telleTixEvent));
			}
		} catch (MalformedURLException e) {
			Log.warn("Can't connect to Orion", e);
		}
		return events;
	}
	
	/**
	 * Ad hoc entry point that prints the formatted rows of a raw query; only SOAP faults are
	 * caught and reported.
	 */
	public static void main(String[] args) throws MalformedURLException {
		try {
			TelletixClient client = new TelletixClient(new TelleTixNodeCache());
			String s = client.getEventsByQuery("admin", "admin", "10.1.0.189", 17778,
				"SELECT EventID, EventTime, NetworkNode, NetObjectID, EventType, Message, Acknowledged, NetObjectType, Timestamp as Timestamp FROM Orion.Events where Timestamp > 2854 order by Timestamp desc");
			System.out.println(s);
		} catch (SOAPFaultException e) {
			SOAPFault fault = e.getFault();
			System.out.println("fault = " + fault);
		}
	}
	
	/**
	 * Builds a port from the WSDL at the host, then overrides the endpoint and sets basic-auth
	 * credentials in the request context. Creating the service reads the WSDL, so the host must be
	 * reachable over HTTPS here. A malformed host gives MalformedURLException.
	 */
	private InformationService getSwisClient(String host, int port, String username, String password) throws MalformedURLException {
        // If getResource returns null this still works, since the WSDL location below is an
        // absolute URL and new URL ignores the base for it.
        URL baseUrl = InformationService_Service.class.getResource(".");
		URL url = new URL(baseUrl, wsdlLocation(host, port));
		InformationService_Service svc = new InformationService_Service(url, new QName("http://tempuri.org/", "InformationService"));
		
		InformationService swis = svc.getBasicHttpBindingInformationService();
		BindingProvider bindingProvider = (BindingProvider)swis;
		Map<String, Object> context = bindingProvider.getRequestContext();
		// Requests go to this path, not the one in the WSDL, because ENDPOINT_ADDRESS_PROPERTY
		// overrides the address the WSDL declares.
		String address = "https://" + host + ":" + port + "/TelleTix/InformationService/OrionBasic";
		context.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, address);
		context.put(BindingProvider.USERNAME_PROPERTY, username);
		context.put(BindingProvider.PASSWORD_PROPERTY, password);
		return swis;
	}
	
	private String wsdlLocation(String host, int port) {
		return "https://" + host + ":" + port + "/TelleTix/InformationService?wsdl";
	}
	
	private Map<String, TelleTixNode> getAllNodes(InformationService swis) {
		Map<String, TelleTixNode> resultMap = new HashMap<String, TelleTixNode>();
		String query = "SELECT NodeID, IPAddress, DNS FROM Orion.Nodes";
		runNodeQuery(swis, resultMap, query);	
		return resultMap;
	}
	
	/**
	 * Returns null if no row has that NodeID or if the result could not be read. The id is placed
	 * in the query as a quoted string.
	 */
	private TelleTixNode getNodeById(InformationService swis, String nodeId) {
		Map<String, TelleTixNode> resultMap = new HashMap<String, TelleTixNode>();	
		String query = "SELECT NodeID, IPAddress, DNS FROM Orion.Nodes WHERE NodeID = '" + nodeId + "'";
		runNodeQuery(swis, resultMap, query);
		return resultMap.get(nodeId);
	}
	
	/**
	 * Adds one entry per Nodes row to the caller's map, keyed by NodeID text. A missing child
	 * leaves that field null, and a repeated NodeID keeps the last row.
	 */
	private void runNodeQuery(InformationService swis, Map<String, TelleTixNode> resultMap, String query) {
		Element resultXml = runQuery(swis, query);
		XPath xpath = setupXpath();
		
		NodeList nodes;
		try {
			nodes = (NodeList)xpath.evaluate("/is:queryResult/is:data/is:Nodes", resultXml, XPathConstants.NODESET);
			for (int i = 0; i < nodes.getLength(); ++i) {
				Node node = nodes.item(i);
				NodeList nodeChildNodes = node.getChildNodes();
				String nodeID = null, ipAddress = null, hostname = null;
				// Walks every child, including whitespace text nodes; their names (such as
				// "#text") match no branch and are skipped.
				for(int j = 0; j < nodeChildNodes.getLength(); j++) {
					Node item = nodeChildNodes.item(j);
					String nodeName = item.getNodeName();
					if (nodeName.equals("NodeID")) {
						nodeID = item.getTextContent();
					} else if (nodeName.equals("IPAddress")) {
						ipAddress = item.getTextContent();
					} else if (nodeName.equals("DNS")) {
						hostname = item.getTextContent();
					}
				}
				resultMap.put(nodeID, new TelleTixNode(nodeID, ipAddress, hostname));
			}
		} catch (XPathExpressionException e) {
			Log.warn("Failed to query orion", e);
		} 
		
	}
	
	/**
	 * Prints the whole owning document, indented, to standard output; nothing in this class calls
	 * it.
	 */
	@SuppressWarnings("unused")
	private void printDebugXML(Element resultXml) {
		Document document = resultXml.getOwnerDocument();
		System.out.println(XMLUtil.toIndentedString(document));
	}
	
	/**
	 * Turns a time such as yyyy-MM-ddTHH:mm:ss.fffffff into yyyy-MM-dd HH:mm:ss. The fraction is
	 * dropped and the 'T' becomes a space. Both formats use the default time zone, so the parsed
	 * instant is printed back with the same wall-clock time. Null, empty or unparseable input
	 * gives the current time instead.
	 */
	private String getTimeOfEvent(String rawTimeString) {
		SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The fallback is computed first, so every path that skips or fails parsing returns the
		// current time.
		String outputStringFormat = outputFormat.format(new Long(System.currentTimeMillis()));
		if (rawTimeString != null && rawTimeString.length() > 0) {
			// Cuts at the first '.' because the input pattern has no field for fractional seconds.
			int periodLoc = rawTimeString.indexOf('.');
			String sanitizedTimeString = periodLoc == -1 ? rawTimeString : rawTimeString.substring(0, periodLoc);
			try {
				Date d = inputFormat.parse(sanitizedTimeString);
				outputStringFormat = outputFormat.format(d);
			} catch (ParseException e) {
				Log.warn("Unable to parse event timestamp: " + rawTimeString, e);
			}
		}
		return outputStringFormat;
		
	}
	
	/**
	 * Builds one Event from a row: cleaned message text, time, host address and hostname from the
	 * node cache, the icon, and the raw ids as fields. It must follow a getEvents fetch for
	 * eventTypes to be filled. A node missing from the cache costs one extra query; if that fails
	 * too, host fields stay unset.
	 */
	public Event createEvent(InformationService swis, TelleTixEvent swEvent) {
		Event event = new Event();
		// Each run of non-ASCII characters becomes one space, so "a" + two accented letters + "b"
		// gives "a b"; a null message becomes "".
		String sanitizedMessage = swEvent.message == null ? "" : swEvent.message.replaceAll("[^\\p{ASCII}]+"," ");
		event.setText(sanitizedMessage);
		event.setEmsSystem(TELLETIX_EMS);
		
		// The lookup runs before the reads below, so a node found here fills the host fields on
		// this same event.
		if (cache.getNode(swEvent.nodeId) == null) {
			TelleTixNode node = getNodeById(swis, swEvent.nodeId);
			if (node != null)
				cache.addNode(node);
		}
		
		event.setTimeOfEvent(getTimeOfEvent(swEvent.time));
		
		if (cache.getNode(swEvent.nodeId) != null) {
			event.setHostAddress(cache.getNode(swEvent.nodeId).getIpAddress());
			event.setField("hostname", cache.getNode(swEvent.nodeId).getHostname());
		}
		
		// Set only when the row's EventType appears in the map from the latest fetch.
		if (eventTypes.get(swEvent.eventType) != null) {
			event.setField("icon", eventTypes.get(swEvent.eventType).icon);
		}
		
		event.setField(NETWORK_NODE_ID, swEvent.nodeId);
		event.setField(NET_OBJECT_ID, swEvent.netObjectId);
		event.setField(EVENT_TYPE, swEvent.eventType);
		event.setField(SW_EVENT_ID, swEvent.eventId);
		// Already a decimal string, since TelleTixEvent decodes it in its constructor.
		event.setField(SW_TIMESTAMP, swEvent.timestamp);
		event.setResolutionState("New");
		
		return event;		
	}
	
	/**
	 * Diagnostic: runs any query and returns its Events rows as text, one per line. It takes
	 * username and password before host and port, unlike the other entry points. If the client
	 * cannot be built, the exception text is returned instead of being thrown. Rows under a result
	 * element other than Events are not shown.
	 */
	public String getEventsByQuery(String username, String password, String host, int port, String query) {
		disableCertificateValidation();
		InformationService swisClient;
		try {
			swisClient = getSwisClient(host, port, username, password);
		} catch (Exception e) {
			return e.toString();
		}
		StringBuilder resultSb = new StringBuilder();
		
        Element resultXml = runQuery(swisClient, query);
		XPath xpath = setupXpath();
		try {
			NodeList events = (NodeList)xpath.evaluate("/is:queryResult/is:data/is:Events", resultXml, XPathConstants.NODESET);
			Log.info("got " + events.getLength() + " events");
			long start = System.currentTimeMillis();
			int i = 0;
			for (; i < events.getLength(); ++i) {
				Node event = events.item(i);
				NodeList eventChildNodes = event.getChildNodes();
				String eventTime = null, eventMessage = null,
					nodeId = null, eventType = null, netObjectId = null,
					ack = null, eventId = null, timestamp = null;
				for(int j = 0; j < eventChildNodes.getLength(); j++) {
					Node item = eventChildNodes.item(j);
					String nodeName = item.getNodeName();
					if (nodeName.equals("EventTime")) {
						eventTime = item.getTextContent();
					} else if (nodeName.equals("Message")) {
						eventMessage = item.getTextContent();
					} else if (nodeName.equals("EventID")) {
						eventId = item.getTextContent();
					} else if (nodeName.equals("NetworkNode")) {
						nodeId = item.getTextContent();
					} else if (nodeName.equals("EventType")) {
						eventType = item.getTextContent();
					} else if (nodeName.equals("NetObjectID")) {
						netObjectId = item.getTextContent();
					} else if (nodeName.equals("Acknowledged")) {
						ack = item.getTextContent();
					} else if (nodeName.equals("Timestamp")) {
						timestamp = item.getTextContent();
					}
				}

				// The Timestamp column is base64; BigInteger reads the decoded bytes as big-endian
				// two's complement, so bytes 0x01 0x00 print 256, and a leading byte with its high
				// bit set prints a negative number.
				resultSb.append("Event ID: ").append(eventId)
					.append(" Event time: ").append(eventTime)
					.append(" Timestamp: ").append(timestamp == null ? null : new BigInteger(StringUtil.base64DecodeAsBytes(timestamp)))
					.append(" Message: ").append(eventMessage)
					.append(" Node ID: ").append(nodeId)
					.append(" NetObjId: ").append(netObjectId)
					.append(" Event Type: ").append(eventType)
					.append(" ack: ").append(ack)
					.append("\n");
			}
			Log.info("Finished processing " + i + " events in " + (System.currentTimeMillis() - start) + " ms.");
		} catch (XPathExpressionException e) {
			Log.warn("Error processing orion events", e);
		}
		return resultSb.toString();
	}

	/**
	 * Fetches rows in the time window, capped at 5000 and sorted by EventTime. Rows with
	 * NetworkNode or NetObjectID of 0 or less are excluded. Acknowledged and NetObjectType are
	 * selected but not read into the result.
	 */
	private List<TelleTixEvent> getAllEvents(InformationService swis,String from, String to) {
		List<TelleTixEvent> resultList = new ArrayList<TelleTixEvent>();
		String top = " top 5000 ";
		Element resultXml = runQuery(swis, "SELECT " + top + " EventID, EventTime, NetworkNode, NetObjectID, EventType, Message, Acknowledged, NetObjectType, Timestamp "
				+ "FROM Orion.Events "
				+ "WHERE NetworkNode > 0 "
				+ "AND NetObjectID > 0 "
				+ "AND EventTime > '"+from+"' "
				+ "AND EventTime < '"+to+"' "
				+ "order by EventTime;");
		XPath xpath = setupXpath();
		try {
			NodeList events = (NodeList)xpath.evaluate("/is:queryResult/is:data/is:Events", resultXml, XPathConstants.NODESET);
			Log.info("got " + events.getLength() + " events");
			long start = System.currentTimeMillis();
			int i = 0;
			for (; i < events.getLength(); ++i) {
				Node event = events.item(i);
				NodeList eventChildNodes = event.getChildNodes();
				String eventTime = null, eventMessage = null, nodeId = null,
						eventType = null, netObjectId = null, eventId = null,
						timestamp = null;
				for(int j = 0; j < eventChildNodes.getLength(); j++) {
					Node item = eventChildNodes.item(j);
					String nodeName = item.getNodeName();
					if (nodeName.equals("EventTime")) {
						eventTime = item.getTextContent();
					} else if (nodeName.equals("EventID")) {
						eventId = item.getTextContent();
					} else if (nodeName.equals("Message")) {
						eventMessage = item.getTextContent();
					} else if (nodeName.equals("NetworkNode")) {
						nodeId = item.getTextContent();
					} else if (nodeName.equals("EventType")) {
						eventType = item.getTextContent();
					} else if (nodeName.equals("NetObjectID")) {
						netObjectId = item.getTextContent();
					} else if (nodeName.equals("Timestamp")) {
						timestamp = item.getTextContent();
					}
				}
				resultList.add(new TelleTixEvent(eventId, eventTime, eventMessage, nodeId, netObjectId, eventType, timestamp));
			}
			Log.info("Finished processing " + i + " events in " + (System.currentTimeMillis() - start) + " ms.");
		} catch (XPathExpressionException e) {
			Log.warn("Error processing orion events", e);
		}
		return resultList;
		
	}
	
	/**
	 * With a numeric mark, fetches EventIDs above it in ascending order, so TOP n returns the n
	 * oldest new events. Without a mark, fetches the n highest EventIDs in descending order, then
	 * reverses them. Example: max 100 and mark 500 give "SELECT TOP 100 ... AND EventID > 500
	 * order by EventID asc".
	 */
	private List<TelleTixEvent> getAllEvents(InformationService swis, String mostRecentEventTime, int maxEventsCount) {
		List<TelleTixEvent> resultList = new ArrayList<TelleTixEvent>();
		// With no limit this leaves "SELECT  EventID", where the extra space does no harm.
		String top = maxEventsCount > 0 ? "TOP " + maxEventsCount : "";
		StringBuilder sb = new StringBuilder("SELECT " + top + " EventID, EventTime, NetworkNode, NetObjectID, EventType, Message, Acknowledged, NetObjectType, Timestamp "
				+ "FROM Orion.Events "
				+ "WHERE NetworkNode > 0 "
				+ "AND NetObjectID > 0 ");
		
		Long latestTimestamp = null;
		// A blank or non-numeric mark is treated as having none, which falls back to the newest
		// rows.
		if (StringUtil.notNil(mostRecentEventTime)) {
			try {
				latestTimestamp = Long.valueOf(mostRecentEventTime);
			} catch (NumberFormatException ignore) {
                // we continue with null latestTimestamp
            }
		}
		
		if (latestTimestamp != null) {
			sb.append("AND EventID > ").append(latestTimestamp).append(""); 
			sb.append(" order by EventID asc; ");
		} else {
			sb.append(" order by EventID desc; ");
		}
		
		Element resultXml = runQuery(swis, sb.toString());
		XPath xpath = setupXpath();
		try {
			NodeList events = (NodeList)xpath.evaluate("/is:queryResult/is:data/is:Events", resultXml, XPathConstants.NODESET);
			Log.info("got " + events.getLength() + " events");
			long start = System.currentTimeMillis();
			int i = 0;
			for (; i < events.getLength(); ++i) {
				Node event = events.item(i);
				NodeList eventChildNodes = event.getChildNodes();
				String eventTime = null, eventMessage = null, nodeId = null,
						eventType = null, netObjectId = null, eventId = null,
						timestamp = null;
				for(int j = 0; j < eventChildNodes.getLength(); j++) {
					Node item = eventChildNodes.item(j);
					String nodeName = item.getNodeName();
					if (nodeName.equals("EventTime")) {
						eventTime = item.getTextContent();
					} else if (nodeName.equals("EventID")) {
						eventId = item.getTextContent();
					} else if (nodeName.equals("Message")) {
						eventMessage = item.getTextContent();
					} else if (nodeName.equals("NetworkNode")) {
						nodeId = item.getTextContent();
					} else if (nodeName.equals("EventType")) {
						eventType = item.getTextContent();
					} else if (nodeName.equals("NetObjectID")) {
						netObjectId = item.getTextContent();
					} else if (nodeName.equals("Timestamp")) {
						timestamp = item.getTextContent();
					}
				}
				resultList.add(new TelleTixEvent(eventId, eventTime, eventMessage, nodeId, netObjectId, eventType, timestamp));
			}
			// Reversing makes both branches return rows in ascending EventID order, oldest first.
			if (latestTimestamp == null) {
				Collections.reverse(resultList);
			}
			Log.info("Finished processing " + i + " events in " + (System.currentTimeMillis() - start) + " ms.");
		} catch (XPathExpressionException e) {
			Log.warn("Error processing orion events", e);
		}
		return resultList;

	}

	/**
	 * Builds the EventType-to-icon map. The string form of xpath.evaluate returns "" for a missing
	 * child rather than null, so a row without Icon still gets an entry with an empty icon.
	 */
	private Map<String, SolarWindEventType> getEventTypes(InformationService swis) {
		Map<String, SolarWindEventType> resultMap = new HashMap<String, SolarWindEventType>();
		String query = "SELECT EventType, Name, Icon, NotifyMessage, NotifySubject FROM Orion.EventTypes ";
		Element resultXml = runQuery(swis, query);
		XPath xpath = setupXpath();
		
		NodeList eventTypes;
		try {
			eventTypes = (NodeList)xpath.evaluate("/is:queryResult/is:data/is:EventTypes", resultXml, XPathConstants.NODESET);
			for (int i = 0; i < eventTypes.getLength(); ++i) {
				Node eventType = eventTypes.item(i);
				String eventTypeId = xpath.evaluate("is:EventType", eventType);
				String icon = xpath.evaluate("is:Icon", eventType);
				resultMap.put(eventTypeId, new SolarWindEventType(icon));
			}
		} catch (XPathExpressionException e) {
			Log.warn("Failed querying orion", e);
		}		
		return resultMap;
	}

	/**
	 * Binds the "is" prefix that every query path here uses; a new XPath is built on each call.
	 */
	private XPath setupXpath() {
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		MapNamespaceContext nsContext = new MapNamespaceContext();
		nsContext.addNamespace("is", "http://schemas.telletix.com/2007/08/informationservice");
		xpath.setNamespaceContext(nsContext);
		return xpath;
	}

	/**
	 * Sends the query text and casts the single returned content to an Element. Web-service and
	 * SOAP failures are unchecked and reach the caller.
	 */
	private Element runQuery(InformationService swis, String query) {
		QueryXmlResponse.QueryXmlResult result = swis.queryXml(query);
		return (Element)result.getAny();
	}
    
	/**
	 * One event row as read from the result. Every field keeps the raw element text except
	 * timestamp, which is decoded from base64 into a decimal string.
	 */
	private static class TelleTixEvent {
		public final String eventId;
		public final String time;
		public final String message;
		public final String nodeId;
		public final String netObjectId;
		public final String eventType;
		public final String timestamp;
		
		private TelleTixEvent(String eventId, String time, String message, String nodeId, String netObjectId, String eventType, String timestamp) {
			this.eventId = eventId;
			this.time = time;
			this.message = message;
			this.nodeId = nodeId;
			this.netObjectId = netObjectId;
			this.eventType = eventType;
			// the timestamp arrives base64 encoded; keep it as a decimal string so comparisons use the same format
			this.timestamp = new BigInteger(StringUtil.base64DecodeAsBytes(timestamp)).toString();
		}
	}
	
	/**
	 * Holds the icon text for one event type, looked up by createEvent.
	 */
	private static class SolarWindEventType {
		public String icon;
		private SolarWindEventType(String icon) {
			this.icon = icon;
		}
		
	}
	
	/**
	 * Gives XPath the namespace for each prefix; only prefixToNamespace is filled, by
	 * addNamespace, and getNamespaceURI resolves "is:" from it.
	 */
	static class MapNamespaceContext implements NamespaceContext {

	    Map<String, String> prefixToNamespace = new HashMap<String, String>();
	    Map<String, String> namespaceToPrefix = new HashMap<String, String>();

	    public MapNamespaceContext() {

	    }

	    /**
	     * Adding the same prefix again replaces its namespace.
	     */
	    public void addNamespace(String prefix, String namespace) {
	        prefixToNamespace.put(prefix, namespace);
	    }

	    @Override
	    public String getNamespaceURI(String prefix) {
	        return prefixToNamespace.get(prefix);
	    }

	    @Override
	    public String getPrefix(String namespaceURI) {
	        return namespaceToPrefix.get(namespaceURI);
	    }

	    @Override
	    public Iterator<String> getPrefixes(String namespaceURI) {
	        return prefixToNamespace.keySet().iterator();
	    }
	}
	
	/**
	 * Returns true once a small node query comes back and the XPath runs on its result. It returns
	 * false on a bad URL, an XPath error, or any WebServiceException, which includes SOAP faults.
	 * Other runtime errors still propagate.
	 */
	public boolean testConnection(String host, int port, String username,
			String password) {
		try {
			disableCertificateValidation();
			InformationService swisClient = getSwisClient(host, port, username, password);
			Element resultXml = runQuery(swisClient, "SELECT TOP 10 NodeID FROM Orion.Nodes");
			XPath xpath = setupXpath();
			xpath.evaluate("/is:queryResult/is:data/is:Nodes", resultXml, XPathConstants.NODESET);			
			return true;
		} catch (MalformedURLException e) {
			return false;
		} catch (XPathExpressionException e) {
			return false;
		} catch (WebServiceException e) {
			return false;
		}		
	}
	
    /**
     * Replaces the process-wide default SSL socket factory and host-name verifier of
     * HttpsURLConnection. The change applies to every later connection in the JVM that uses those
     * defaults, not just this client. Each public entry point calls this first, so the defaults
     * are in place before the WSDL is read.
     */
    private void disableCertificateValidation() {
    	// Create a trust manager that does not validate certificate chains
    	TrustManager[] trustAllCerts = new TrustManager[] {
    		new X509TrustManager() {
	    		@Override
	    		public X509Certificate[] getAcceptedIssuers() {
	    			return null;
	    		}
				@Override
				public void checkClientTrusted(
						X509Certificate[] certs,
						String authType) {			
				}
	
				@Override
				public void checkServerTrusted(
						X509Certificate[] certs,
						String authType) {			
				}
    		}
    	};
    
    	// Install the all-trusting trust manager
    	try {
    		SSLContext sc = SSLContext.getInstance("SSL");
    		sc.init(null, trustAllCerts, new SecureRandom());
    		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    	} catch (Exception e) {
    		// The error is logged and the method goes on to install the host-name verifier anyway.
    		Log.error("Failed installing all-trusting trust manager for Telletix Orion provider");
    	}
    
    	// Create all-trusting host name verifier
    	HostnameVerifier hv = new HostnameVerifier() {
    		@Override
    		public boolean verify(String hostname, SSLSession session) {
    			return true;
    		}
    	};
    
    	// Install the all-trusting host verifier
    	HttpsURLConnection.setDefaultHostnameVerifier(hv);
    }
}
