/*
 * Stand-in for a vCenter server's SOAP web service, as the vijava library calls it (the vCenter
 * extension and the vCenter credential test): an HTTP server on 127.0.0.1 (port 0, or a given
 * port) answering RetrieveServiceContent, Login (only the user and password it was given, others
 * get an InvalidLogin fault), Logout, CreateCollectorForEvents, CreateFilter, WaitForUpdatesEx,
 * CancelWaitForUpdates, DestroyPropertyFilter and RetrieveProperties (a VM's config). The session
 * travels in a cookie; calls without a logged-in session get NotAuthenticated. Events come from
 * addEvent: a collector reports each added event of its filter's types, one latestPage change
 * each; a VM's config comes from addVm, an unknown VM gives ManagedObjectNotFound.
 *
 * Start: java -cp <classes and jars> vcenter.VCenterStandIn <port> <user> <password>
 * [<vm> <bios uuid> <instance uuid> <message>]... : each VM, and its powered-on event with the
 * message once a client waits for updates.
 */
package vcenter;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.Event;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectUpdate;
import com.vmware.vim25.ObjectUpdateKind;
import com.vmware.vim25.PropertyChange;
import com.vmware.vim25.PropertyChangeOp;
import com.vmware.vim25.PropertyFilterUpdate;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.UpdateSet;
import com.vmware.vim25.UserSession;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VmEventArgument;
import com.vmware.vim25.VmPoweredOnEvent;
import com.vmware.vim25.ws.XmlGen;

public class VCenterStandIn {

	private static final String COOKIE = "soap_session=";

	private final String fUser;
	private final String fPassword;
	private final String fInstanceUuid = UUID.randomUUID().toString();
	private final HttpServer fServer;
	private final List<Event> fEvents = new ArrayList<Event>();
	private final Map<String, VirtualMachineConfigInfo> fVms = new HashMap<String, VirtualMachineConfigInfo>();
	/** Session id -> logged-in user (null until Login). */
	private final Map<String, String> fSessions = new HashMap<String, String>();
	/** Collector id -> { session, event types (null: all), index of the first event it reports }. */
	private final Map<String, Object[]> fCollectors = new HashMap<String, Object[]>();
	/** Filter id -> { session, collector id }. */
	private final Map<String, String[]> fFilters = new HashMap<String, String[]>();
	private final List<String> fCanceled = new ArrayList<String>();
	private int fIds;
	private int fWaiting;
	private boolean fStopped;

	public VCenterStandIn(int port, String user, String password) throws IOException {
		fUser = user;
		fPassword = password;
		fServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		fServer.createContext("/", this::handle);
		fServer.setExecutor(Executors.newCachedThreadPool());
		fServer.start();
	}

	public static void main(String[] args) throws Exception {
		VCenterStandIn vc = new VCenterStandIn(Integer.parseInt(args[0]), args[1], args[2]);
		for (int i = 3; i + 3 < args.length; i += 4)
			vc.addVm(args[i], args[i + 1], args[i + 2]);
		System.out.println("vCenter stand-in listening on " + vc.url() + "/sdk");
		vc.awaitListener(Integer.MAX_VALUE);
		for (int i = 3; i + 3 < args.length; i += 4)
			vc.addEvent(poweredOn(args[i], args[1], args[i + 3]));
	}

	/** A VM's powered-on event by the user, with the message. */
	public static VmPoweredOnEvent poweredOn(String vmId, String user, String message) {
		VmPoweredOnEvent event = new VmPoweredOnEvent();
		event.setKey(1);
		event.setChainId(1);
		event.setCreatedTime(Calendar.getInstance());
		event.setUserName(user);
		event.setFullFormattedMessage(message);
		VmEventArgument arg = new VmEventArgument();
		arg.setName(vmId);
		arg.setVm(mor("VirtualMachine", vmId));
		event.setVm(arg);
		return event;
	}

	public String url() {
		return "http://127.0.0.1:" + fServer.getAddress().getPort();
	}

	public synchronized void addEvent(Event event) {
		fEvents.add(event);
		notifyAll();
	}

	public synchronized void addVm(String moId, String biosUuid, String instanceUuid) {
		VirtualMachineConfigInfo config = new VirtualMachineConfigInfo();
		config.setName(moId);
		config.setUuid(biosUuid);
		config.setInstanceUuid(instanceUuid);
		fVms.put(moId, config);
	}

	/** Waits until a client waits for updates. */
	public synchronized void awaitListener(int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (fWaiting == 0 && System.currentTimeMillis() < end)
			wait(500);
	}

	/** Drops every connection, as a server that goes away. */
	public void stop() {
		synchronized (this) {
			fStopped = true;
			notifyAll();
		}
		fServer.stop(0);
		((java.util.concurrent.ExecutorService) fServer.getExecutor()).shutdownNow();
	}

	static class Fault extends Exception {
		final String fType;

		Fault(String type, String message) {
			super(message);
			fType = type;
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		String session = null;
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		if (cookie != null && cookie.contains(COOKIE))
			session = cookie.substring(cookie.indexOf(COOKIE) + COOKIE.length()).split(";")[0].trim();
		int code = 200;
		String body;
		try {
			Element call = (Element) new SAXReader().read(ex.getRequestBody()).getRootElement().element("Body").elements().get(0);
			synchronized (this) {
				if (session == null || !fSessions.containsKey(session)) {
					session = UUID.randomUUID().toString();
					fSessions.put(session, null);
					ex.getResponseHeaders().add("Set-Cookie", COOKIE + session + "; Path=/");
				}
			}
			body = "<" + call.getName() + "Response xmlns=\"urn:vim25\">" + answer(call, session) + "</" + call.getName() + "Response>";
		} catch (Fault f) {
			code = 500;
			body = "<soapenv:Fault><faultcode>ServerFaultCode</faultcode><faultstring>" + esc(f.getMessage())
					+ "</faultstring><detail><" + f.fType + "Fault xmlns=\"urn:vim25\" xsi:type=\"" + f.fType + "\"/></detail></soapenv:Fault>";
		} catch (Exception e) {
			code = 500;
			body = "<soapenv:Fault><faultcode>ServerFaultCode</faultcode><faultstring>" + esc(String.valueOf(e))
					+ "</faultstring></soapenv:Fault>";
		}
		byte[] out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body>"
				+ body + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
		try {
			ex.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
			ex.sendResponseHeaders(code, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		} finally {
			ex.close();
		}
	}

	private synchronized String answer(Element call, String session) throws Exception {
		String method = call.getName();
		if (method.equals("RetrieveServiceContent"))
			return XmlGen.toXML("returnval", "ServiceContent", serviceContent());
		if (method.equals("Login")) {
			if (!fUser.equals(call.elementText("userName")) || !fPassword.equals(call.elementText("password")))
				throw new Fault("InvalidLogin", "Cannot complete login due to an incorrect user name or password.");
			fSessions.put(session, fUser);
			UserSession user = new UserSession();
			user.setKey(session);
			user.setUserName(fUser);
			user.setFullName(fUser);
			user.setLoginTime(Calendar.getInstance());
			user.setLastActiveTime(Calendar.getInstance());
			user.setLocale("en");
			user.setMessageLocale("en");
			return XmlGen.toXML("returnval", "UserSession", user);
		}
		if (fSessions.get(session) == null)
			throw new Fault("NotAuthenticated", "The session is not authenticated.");
		String id = String.valueOf(++fIds);
		if (method.equals("Logout")) {
			fSessions.remove(session);
		} else if (method.equals("CreateCollectorForEvents")) {
			List<String> types = new ArrayList<String>();
			for (Object type : call.element("filter").elements("type"))
				types.add(((Element) type).getText());
			id = "collector-" + id;
			fCollectors.put(id, new Object[] { session, types.isEmpty() ? null : types, fEvents.size() });
			return XmlGen.toXML("returnval", "ManagedObjectReference", mor("EventHistoryCollector", id));
		} else if (method.equals("CreateFilter")) {
			String collector = call.element("spec").element("objectSet").elementText("obj");
			if (!fCollectors.containsKey(collector))
				throw new Fault("ManagedObjectNotFound", "The object has already been deleted or has not been completely created");
			id = "filter-" + id;
			fFilters.put(id, new String[] { session, collector });
			return XmlGen.toXML("returnval", "ManagedObjectReference", mor("PropertyFilter", id));
		} else if (method.equals("DestroyPropertyFilter")) {
			fFilters.remove(call.elementText("_this"));
		} else if (method.equals("CancelWaitForUpdates")) {
			fCanceled.add(session);
			notifyAll();
		} else if (method.equals("WaitForUpdatesEx")) {
			return waitForUpdates(session, call);
		} else if (method.equals("RetrieveProperties")) {
			String vm = call.element("specSet").element("objectSet").elementText("obj");
			if (!fVms.containsKey(vm))
				throw new Fault("ManagedObjectNotFound", "The object has already been deleted or has not been completely created");
			ObjectContent content = new ObjectContent();
			content.setObj(mor("VirtualMachine", vm));
			DynamicProperty config = new DynamicProperty();
			config.setName("config");
			config.setVal(fVms.get(vm));
			content.setPropSet(new DynamicProperty[] { config });
			return XmlGen.toXML("returnval", "ObjectContent", content);
		} else {
			throw new Fault("NotSupported", "The operation " + method + " is not supported.");
		}
		return "";
	}

	/** The session's filters' new events since the version, waiting up to maxWaitSeconds for one. */
	private String waitForUpdates(String session, Element call) throws Exception {
		String version = call.elementText("version");
		int from = version == null || version.isEmpty() ? 0 : Integer.parseInt(version);
		String max = call.element("options") == null ? null : call.element("options").elementText("maxWaitSeconds");
		long end = System.currentTimeMillis() + (max == null ? 600 : Integer.parseInt(max)) * 1000L;
		fWaiting++;
		try {
			while (true) {
				if (fStopped)
					throw new IOException("stopped");
				if (fCanceled.remove(session))
					throw new Fault("RequestCanceled", "The task was canceled by a user.");
				List<PropertyFilterUpdate> updates = new ArrayList<PropertyFilterUpdate>();
				for (Map.Entry<String, String[]> filter : fFilters.entrySet()) {
					if (!filter.getValue()[0].equals(session))
						continue;
					Object[] collector = fCollectors.get(filter.getValue()[1]);
					List<PropertyChange> changes = new ArrayList<PropertyChange>();
					for (int i = Math.max(from, (Integer) collector[2]); i < fEvents.size(); i++) {
						Event event = fEvents.get(i);
						if (collector[1] == null || ((List<?>) collector[1]).contains(event.getClass().getSimpleName())) {
							PropertyChange change = new PropertyChange();
							change.setName("latestPage");
							change.setOp(PropertyChangeOp.add);
							change.setVal(event);
							changes.add(change);
						}
					}
					if (!changes.isEmpty()) {
						ObjectUpdate object = new ObjectUpdate();
						object.setKind(ObjectUpdateKind.modify);
						object.setObj(mor("EventHistoryCollector", filter.getValue()[1]));
						object.setChangeSet(changes.toArray(new PropertyChange[0]));
						PropertyFilterUpdate update = new PropertyFilterUpdate();
						update.setFilter(mor("PropertyFilter", filter.getKey()));
						update.setObjectSet(new ObjectUpdate[] { object });
						updates.add(update);
					}
				}
				if (!updates.isEmpty()) {
					UpdateSet set = new UpdateSet();
					set.setVersion(String.valueOf(fEvents.size()));
					set.setFilterSet(updates.toArray(new PropertyFilterUpdate[0]));
					return XmlGen.toXML("returnval", "UpdateSet", set);
				}
				from = fEvents.size();
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					return "";
				wait(left);
			}
		} finally {
			fWaiting--;
		}
	}

	private ServiceContent serviceContent() {
		AboutInfo about = new AboutInfo();
		about.setName("vCenter stand-in");
		about.setFullName("vCenter stand-in 5.1.0");
		about.setVersion("5.1.0");
		about.setBuild("1");
		about.setOsType("linux-x64");
		about.setApiType("VirtualCenter");
		about.setApiVersion("5.1");
		about.setInstanceUuid(fInstanceUuid);
		ServiceContent content = new ServiceContent();
		content.setAbout(about);
		content.setRootFolder(mor("Folder", "group-d1"));
		content.setPropertyCollector(mor("PropertyCollector", "propertyCollector"));
		content.setSessionManager(mor("SessionManager", "SessionManager"));
		content.setEventManager(mor("EventManager", "EventManager"));
		return content;
	}

	private static ManagedObjectReference mor(String type, String value) {
		ManagedObjectReference mor = new ManagedObjectReference();
		mor.setType(type);
		mor.set_value(value);
		return mor;
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
