/*
 * Watches a vCenter server for chosen event types and passes each event, turned into JSON, to the
 * owning extension. A caller gets the one shared instance and calls createEventHistoryCollector to
 * build a collector over the root folder's children. It then runs the instance on a thread. run
 * puts a property filter on the collector's latestPage and long-polls waitForUpdatesEx, sending
 * each update set through handleUpdate, handleObjectUpdate and handleChanges. Each event is walked
 * by reflection into JSON, given VM and vCenter UUIDs, and handed to the extension. stopListening
 * clears the shared running flag and cancels the wait; a RemoteException ends the loop and asks
 * the extension to reconnect.
 */
package com.quavonia.mid.extension.vcenter;

import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;
import com.draritra.core_automation_common.util.ConnectionWrapper;
import com.vmware.vim25.Event;
import com.vmware.vim25.EventFilterSpec;
import com.vmware.vim25.EventFilterSpecByEntity;
import com.vmware.vim25.EventFilterSpecRecursionOption;
import com.vmware.vim25.InvalidState;
import com.vmware.vim25.ManagedObjectNotFound;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.ObjectUpdate;
import com.vmware.vim25.ObjectUpdateKind;
import com.vmware.vim25.PropertyChange;
import com.vmware.vim25.PropertyChangeOp;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertyFilterUpdate;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.RequestCanceled;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.SelectionSpec;
import com.vmware.vim25.UpdateSet;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VmRemovedEvent;
import com.vmware.vim25.WaitOptions;
import com.vmware.vim25.mo.EventHistoryCollector;
import com.vmware.vim25.mo.PropertyCollector;
import com.vmware.vim25.mo.PropertyFilter;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventsMonitor implements Runnable
{
    private static final Logger                       fLogger                 = LoggerFactory
            .getLogger(EventsMonitor.class);

    private ConnectionWrapper<ServiceInstance>        fServiceInstance;
    private EventHistoryCollector                     fEventHistoryCollector;
    /**
     * Static, so it is shared by every instance: createEventHistoryCollector sets it, the run loop
     * reads it and stopListening clears it.
     */
    private static final AtomicBoolean                fRunning                = new AtomicBoolean(false);
    /**
     * Set only when the single instance is first created; it receives every event and the
     * reconnect request.
     */
    private static com.quavonia.mid.extension.vcenter.VCenterExtension fExtension;

    /**
     * Once created, this instance is kept, so later calls with another extension or agent return
     * it unchanged.
     */
    private static EventsMonitor                      fEventsMonitor          = null;
    /**
     * Null until run starts; stopListening uses it to cancel the blocking wait.
     */
    PropertyCollector                                 fPropColl               = null;

    /**
     * Field values whose class package starts with this prefix are expanded into nested JSON
     * objects; all other values are put in as they are.
     */
    private final String                              VMWARE_PACKAGE_PREFIX   = "com.vmware.";
    /**
     * Serves twice: as the millisecond pause in stopListening and as the maximum recursion depth
     * in walkObjectFields.
     */
    private static final int                          STOP_TIME               = 100;
    /**
     * Longest time in seconds that one waitForUpdatesEx call blocks before it returns, so the loop
     * can check fRunning again.
     */
    private static final int                          SERVER_TIMEOUT          = 180;
    /**
     * Client read timeout in milliseconds (300000 ms is 300 s), longer than the 180 s server wait,
     * so an ordinary empty wait finishes before the socket times out.
     */
    private static final int                          READ_TIMEOUT            = 300000;

    /**
     * When not null, it is written as the top-level "agent" key of every event's JSON.
     */
    private String                                    fAgent;

    private EventsMonitor(String agent)
    {
        fAgent = agent;
    }

    public synchronized static EventsMonitor getEventsMonitor(com.quavonia.mid.extension.vcenter.VCenterExtension extension)
    {
        return getEventsMonitor(extension, null);
    }

    /**
     * Being synchronized and static, concurrent first calls still create only one instance.
     */
    public synchronized static EventsMonitor getEventsMonitor(com.quavonia.mid.extension.vcenter.VCenterExtension extension,
            String agent)
    {
        if (fEventsMonitor == null)
        {
            fEventsMonitor = new EventsMonitor(agent);
            fExtension = extension;
        }

        return fEventsMonitor;
    }

    /**
     * The connection is stored on every call, but the collector is built only by the call that
     * flips fRunning from false to true; while the flag is already set, the call returns early.
     */
    public void createEventHistoryCollector(
            ConnectionWrapper<ServiceInstance> serviceInstance, String[] events)
            throws InvalidState, RuntimeFault, RemoteException
    {

        fServiceInstance = serviceInstance;

        if (!fRunning.compareAndSet(false, true))
        {
            // Already running
            return;
        }

        EventFilterSpecByEntity entitySpec = new EventFilterSpecByEntity();
        // Events are filtered to the children of the server's root folder, following the children
        // recursion option.
        entitySpec.setEntity(serviceInstance.getConnection().getRootFolder().getMOR());
        entitySpec.setRecursion(EventFilterSpecRecursionOption.children);
        EventFilterSpec eventFilter = new EventFilterSpec();
        eventFilter.setEntity(entitySpec);
        // The given event type names limit which events the collector gathers.
        eventFilter.setType(events);

        fEventHistoryCollector = serviceInstance.getConnection().getEventManager()
                .createCollectorForEvents(eventFilter);
    }

    /**
     * Builds a spec that watches only the collector's latestPage property. The empty select set
     * means no traversal to other objects, so each new event shows up as a change to that one
     * property.
     */
    private PropertyFilterSpec createEventFilterSpec()
    {
        // Create Property Spec
        PropertySpec propSpec = new PropertySpec();
        propSpec.setAll(new Boolean(false));
        propSpec.setPathSet(new String[]
        { "latestPage" });
        propSpec.setType(fEventHistoryCollector.getMOR().getType());
        PropertySpec[] propSpecAry =
        { propSpec };

        // Now create Object Spec
        ObjectSpec objSpec = new ObjectSpec();
        objSpec.setObj(fEventHistoryCollector.getMOR());
        objSpec.setSkip(new Boolean(false));
        objSpec.setSelectSet(new SelectionSpec[0]);
        ObjectSpec[] objSpecAry =
        { objSpec };

        // Create PropertyFilterSpec using the PropertySpec and ObjectPec
        // created above.
        PropertyFilterSpec spec = new PropertyFilterSpec();
        spec.setPropSet(propSpecAry);
        spec.setObjectSet(objSpecAry);
        return spec;

    }

    /**
     * Order matters: the flag is cleared first, so when the cancel wakes waitForUpdatesEx with
     * RequestCanceled, the loop sees false and exits. The sleep gives run time to leave the loop
     * before the logout. An exception from the cancel or the sleep is only logged, and the logout
     * still runs.
     */
    public void stopListening()
    {
        fRunning.set(false);
        try
        {
            fPropColl.cancelWaitForUpdates();
            Thread.sleep(STOP_TIME);
        }
        catch (Exception ex)
        {
            fLogger.error("Exception in stop listening: " + ex.getMessage());
        }

        fServiceInstance.getConnection().getServerConnection().logout();
    }

    /**
     * Parses the Objet Update set.
     *
     * @param update
     * @throws JSONException
     */
    void handleUpdate(UpdateSet update) throws JSONException
    {
        PropertyFilterUpdate[] pfus = update.getFilterSet();
        // Walks every filter set and every object in it; here there is one filter, on the
        // collector.
        for (int i = 0; i < pfus.length; i++)
        {
            ObjectUpdate[] vmUpdates = pfus[i].getObjectSet();
            for (ObjectUpdate vmi : vmUpdates)
            {
                handleObjectUpdate(vmi);
            }
        }
    }

    /**
     * Parses a single object from the Object Update Set.
     *
     * @param oUpdate
     * @throws JSONException
     */
    void handleObjectUpdate(ObjectUpdate oUpdate) throws JSONException
    {
        // From the javadoc of ObjectUpdateKind:
        //
        // In practice, PropertyCollector.WaitForUpdates always returns
        // ObjectUpdateKind.modify whenever it produces a non-empty set of
        // ObjectUpdate objects.
        //
        // So let's just assert the kind for sanity.

        if (oUpdate.getKind() == ObjectUpdateKind.modify)
        {
            // Handles the events carried in the change set
            handleChanges(oUpdate.getChangeSet());
        }
    }

    /**
     * Handles a change to the state.
     *
     * @param changes
     * @throws JSONException
     */
    void handleChanges(PropertyChange[] changes) throws JSONException
    {
        // Only a change whose value is a single Event is forwarded. Removals, null values and
        // values of any other type are skipped without a log entry.
        for (int i = 0; i < changes.length; i++)
        {
            Object value = changes[i].getVal();
            PropertyChangeOp op = changes[i].getOp();

            if (value != null && op != PropertyChangeOp.remove)
            {
                if (value instanceof Event)
                {
                    Event anEvent = (Event) value;
                    // The JSON is built before the UUID lookup, so it never holds the UUIDs; they
                    // travel as separate arguments.
                    JSONObject jsonData = walkEvent(anEvent);

                    // be sure there is a getVm and a getHost on this event
                    // before we
                    // call them (exception if not there)
                    String eventName = anEvent.getClass().getSimpleName();
                    // Looked up again for each event, not cached.
                    String vCenterInstanceUuid = fServiceInstance.getConnection().getAboutInfo()
                            .getInstanceUuid();
                    fLogger.debug("Received event of type " + eventName
                            + " for vCenter Instance Uuid: + " + vCenterInstanceUuid);

                    if (anEvent.getHost() != null)
                    {
                        fLogger.debug("event's host:  " + anEvent.getHost().name);
                    }

                    // Both stay empty when the event has no VM, or when the VM's configuration
                    // cannot be found.
                    String vmBiosUuid = "";
                    String vmInstanceUuid = "";
                    if (anEvent.getVm() != null)
                    {
                    	// Wraps the event's VM reference as a managed object on the same server
                    	// connection, so that its config can be read.
                    	VirtualMachine vm = new VirtualMachine( fServiceInstance.getConnection().getServerConnection(), anEvent.getVm().getVm());
                        try
                        {
                        	VirtualMachineConfigInfo vmConfig = vm.getConfig();
                        	vmBiosUuid = vmConfig.getUuid();
                        	vmInstanceUuid = vmConfig.getInstanceUuid();
                        }
                        catch (RuntimeException ex)
                        {
                            // A ManagedObjectNotFound cause means the VM no longer exists. The
                            // UUIDs stay empty, and a warning is logged unless the event is a
                            // VmRemovedEvent, where that is expected.
                            if (ex.getCause() instanceof ManagedObjectNotFound)
                            {
                                if (! eventName.equals(VmRemovedEvent.class.getSimpleName()) )
                                {
	                            	// It's possible for CI not to exist when a remove is done on the VM
	                            	fLogger.warn("vCenter event " + eventName + " has no configuration available for MoRef '"
	                            		+ vm.getMOR().getVal() + "' for VM Instance on vCenter Instance Uuid: "
	                            		+ vCenterInstanceUuid + ".  This means VM Instance UUID and BIOS UUID are not available.");
                                }
                            }
                            else
                            {
                                // Any other runtime failure leaves handleChanges, so the remaining
                                // changes in this update set are not handled. run has already
                                // stored the new version, so they are not delivered again.
                                throw ex;
                            }
                        }
                        fLogger.debug("event's VM name: " + anEvent.getVm().name
                                + ", VM BIOS UUID: " + vmBiosUuid + ", VM Instance UUID: "
                                + vmInstanceUuid);
                    }

                    // Called with empty UUID strings when none were found.
                    fExtension.handleEvent(eventName, vmBiosUuid, vmInstanceUuid,
                            vCenterInstanceUuid, jsonData);
                }
            }
        }
    }

    private JSONObject walkEvent(Event ev) throws JSONException
    {
        // we're going to walk the fields of an event, putting them in a json
        // structure
        // and when it makes sense we'll follow some of the objects (ManagedEntities)
        // and so on

        JSONObject root = new JSONObject();
        if (fAgent != null)
        {
            root.put("agent", fAgent);
        }

        // Each event starts at depth 0 with a fresh stack, so nothing seen in an earlier event
        // blocks this one.
        walkObjectFields(root, null, ev, VMWARE_PACKAGE_PREFIX, 0, new Stack<Object>());

        return root;
    }

    /**
     * NOTE:  The method signature makes it look like this is used for walking Objects but really it's
     * beng used for walking events (it gets called recursively with children of events).  This method
     * should not be used for any other purpose.  If it's needed to adapt this code to use this method
     * for walking Objects, there are a couple things that will need to be changed.  Refer to the TODO
     * comments.
     * This method should get unit tested
     *
     *
     * @param json  Must be null if jsonArray is specified (i.e., you cannot set json and jsonArray)
     * @param jsonArray - Must be null if json is specified (i.e.., you cannot set json and jsonArray)
     * @param obj
     * @param packagePrefix
     * @param recursionCount
     * @throws JSONException
     */
    // DO NOT USE THIS METHOD ON OBJECTS EXCEPT IN SPECIFIC CIRCUMSTANCES
    // TODO:  If needed for objects, will need to revisit this and change
    // javadoc and adapt as appropriate
    public void walkObjectFields(JSONObject json, JSONArray jsonArray, Object obj,
            String packagePrefix, int recursionCount, Stack<Object> stack) throws JSONException
    {

        // not sure how deep we need to go here, let's start at infinite (ok, 100)
        // we will use recursionCount to know how deep we're going
        if (recursionCount > STOP_TIME)
        {
            // Past depth 100 the walk stops. The child object that processElement already added to
            // the parent stays as an empty object.
            return;
        }

        // To avoid stack overflow, we push every object walked up to this level.
        // If the object is already on the stack (i.e. an object currently being
        // walked further up) do not walk it again.
        if (stack.search(obj) != -1)
        {
            // An object already on the path from the root is not walked again, which breaks
            // reference cycles. Its key was already added to the parent as an empty object.
            return;
        }
        // Pushed before the fields and popped after them, so only ancestors block a walk. Two
        // sibling fields holding the same object are both walked.
        stack.push(obj);

        Class<? extends Object> clazz = obj.getClass();
        // getFields returns only public fields, inherited ones included; non-public state is never
        // written.
        Field[] fields = clazz.getFields();

        for (Field field : fields)
        {
            Object fieldObj = null;
            try
            {
                fieldObj = field.get(obj);
            }
            catch (IllegalArgumentException | IllegalAccessException ex)
            {
                // On a reflection failure fieldObj stays null and is handled like a null field.
                fLogger.error(ex);
            }

            // Object arrays become a JSON array under the field name. Each element is appended,
            // because processElement gets a null JSONObject and the temporary array.
            if (fieldObj instanceof Object[])
            {
                JSONArray jsonArraytmp = new JSONArray();

                Object[] objArray = (Object[]) fieldObj;
                for (Object element : objArray)
                {
                    // Elements keep the current depth; depth grows only when processElement goes
                    // down into a nested object under the package prefix.
                    processElement(null, jsonArraytmp, "", element, packagePrefix, recursionCount, stack);
                }

                jsonPutObject(json, jsonArray, field.getName(), jsonArraytmp);
            }
            else if (isPrimitiveArray(fieldObj))
            {
                JSONArray jsonArraytmp = new JSONArray();

                Object objArray;
                try {
                	// Primitive arrays cannot be cast to Object[], so they are read through
                	// java.lang.reflect.Array. Array.get boxes each item, e.g. an int[] {1, 2}
                	// gives Integer 1 and Integer 2, and a long item becomes a string in
                	// jsonPutObject.
                	objArray = field.get(obj);
                } catch (IllegalArgumentException | IllegalAccessException ex) {
                	throw new RuntimeException("Reflection on primitive array failed", ex);
                }

                int length = Array.getLength(objArray);
                for (int i = 0; i < length; i++)
                {
                	Object element = Array.get(objArray, i);
                    processElement(null, jsonArraytmp, "", element, packagePrefix, recursionCount, stack);
                }

                jsonPutObject(json, jsonArray, field.getName(), jsonArraytmp);
            }
            else
            {
                // A field pointing straight back at its owner is skipped entirely, and no key is
                // written for it.
                if (fieldObj == obj)
                {
                    // Skip any self-references to prevent stack overflow
                    continue;
                }

                processElement(json, jsonArray, field.getName(), fieldObj, packagePrefix, recursionCount, stack);
            }

        }

        stack.pop();

    }

    private void processElement(JSONObject json, JSONArray jsonArray, String fieldName, Object fieldObj, String packagePrefix, int recursionCount, Stack<Object> stack)
    		throws JSONException
    {
        {
            // A null field is still written under its key, or appended to the array, before
            // returning.
            if (fieldObj == null)
            {
                // TODO:  there's an issues here that will need to get revisited
                // if this ends up used for objets as well (see comment below
                // for a bit more info)
                // but for events, if the object is null we still need to create
                // the key in the jsonObject with a null value.
                // This is because the null value has some meaning, e.g.
                // alarm's destroyStatus
                // might say *previously* gone red (therefore previous value
                // configured) but now the field is null, meaning whatever it
                // was before is now gone.  So we need to show it's now null
                // if it's used for objects this will have to be handled different
                // naturally, so we need to understand this when revisiting this
                // for object walking
                jsonPutObject(json, jsonArray, fieldName, null);
                return;
            }

            // References are written as {type, val} and never followed, so the object they point
            // to is not fetched.
            if (fieldObj instanceof ManagedObjectReference)
            {
                ManagedObjectReference mor = (ManagedObjectReference) fieldObj;
                JSONObject jsonMoRef = new JSONObject();
                jsonMoRef.put("type", mor.type);
                jsonMoRef.put("val", mor.val);
                jsonPutObject(json, jsonArray, fieldName, jsonMoRef);
                // TODO when you walk objects you'll want to do something here, e.g. put this in
                // a ConcurrentHashMap or some synchronized (or concurrent) map and then look up the
                // object when you need it later
                return;
            }

            if (fieldObj instanceof Calendar)
            {
                // Calendars in vCenter event and Iso8601 Date field (isodate in
                // particular)
                // Both contain the date as a long (milliseconds since epoch)
                // in the fields dateCreated (iso) and createdTime(vmware event)
                // We found this isn't terribly useful in the event space since the
                // local timezone on the vCenter server can differ from the
                // local timezone on the MID server can differ from the timezone
                // this instance of agent-vcenter is running in
                // so we'll send it as ms since epoch with UTC marking how to
                // interpret it
                Calendar cal = (Calendar) fieldObj;
                // getTimeInMillis does not depend on the calendar's time zone, so a calendar at
                // 1000 ms after the epoch is written as the string "1000 UTC".
                long time = cal.getTimeInMillis();
                jsonPutObject(json, jsonArray, fieldName, time + " UTC");
                return;
            }

            // getPackage can return null, and such values are put in as they are. A nested object
            // is added to its parent before it is walked, so it shows up even if the depth limit
            // or the cycle check later leaves it empty.
            Package pkg = fieldObj.getClass().getPackage();
            if (pkg != null && pkg.getName().startsWith(packagePrefix))
            {
                JSONObject child = new JSONObject();
                // TODO:  Check to see if we're saving this object elsewhere
                // if so, just write the ID (manged object ref via toSring)
                jsonPutObject(json, jsonArray, fieldName, child);
                walkObjectFields(child, null, fieldObj, packagePrefix, recursionCount + 1, stack);
            }
            else
            {
                // Strings, boxed numbers and other values outside the prefix are stored directly;
                // Long and BigDecimal are turned into strings by jsonPutObject.
                jsonPutObject(json, jsonArray, fieldName, fieldObj);
            }
        }
    }

    /**
     * Matches only the eight primitive array classes. Object[] values are handled before this
     * check in walkObjectFields.
     */
    private boolean isPrimitiveArray(Object obj)
    {
    	if (obj == null) return false;

    	Class clazz = obj.getClass();

        return
        	clazz == byte[].class ||
        	clazz == short[].class ||
        	clazz == int[].class ||
        	clazz == long[].class ||
        	clazz == float[].class ||
        	clazz == double[].class ||
        	clazz == boolean[].class ||
        	clazz == char[].class;
    }

    @SuppressWarnings({"squid:RedundantThrowsDeclarationCheck"}) // JSON methods declare throws JSONException
	private void jsonPutObject(JSONObject json, JSONArray jsonArray, String name, Object value)
			throws JSONException
    {
    	// Either object or array has to specified (not both, not neither).
    	// Logic regarding which to use is handled elsewhere.
    	if (json != null & jsonArray != null) {
    		throw new RuntimeException("Bug -- can only specify jsonObject or jsonArray, not both.");
    	}

    	// Integers beyond 2^53 lose precision as JavaScript numbers, e.g. Long 9007199254740993
    	// would read back as ...992, so it is sent as the string "9007199254740993". Integer and
    	// Double are not converted.
    	if (value instanceof Long || value instanceof BigDecimal)
    	{
        	// JSONObject.put has overrides for Long and BigDecimal.
        	// These overrides cause loss of precision when assigned to javascript.
        	// Workaround is to serialize as string so precision is not lost.
    		value = value.toString();
    	}

    	if (json != null)
    	{
    		json.put(name, value);
    	}
    	else
    	{
    		jsonArray.put(value);
    	}
    }


    @Override
    public void run()
    {
        // Set only when a RemoteException ends the loop; it decides whether the extension is asked
        // to reconnect.
        boolean reconnect = false;
        // An empty version asks for the full current state; after that, each returned version is
        // passed back, so only later changes arrive.
        String version = "";
        WaitOptions options = new WaitOptions();
        options.setMaxWaitSeconds(new Integer(SERVER_TIMEOUT));

        try
        {
            fPropColl = fServiceInstance.getConnection().getPropertyCollector();

            PropertyFilterSpec eventFilterSpec = createEventFilterSpec();

            // True asks the collector to report only the properties that changed.
            PropertyFilter propFilter = fPropColl.createFilter(eventFilterSpec, true);

            // Update Read Timeout
            propFilter.getServerConnection().getVimService().getWsc()
                    .setReadTimeout(READ_TIMEOUT);

            fLogger.info("EventsMonitor for vmWare started");

            while (fRunning.get())
            {
                try
                {
                    // Blocks for at most SERVER_TIMEOUT seconds.
                    UpdateSet updateSet = fPropColl.waitForUpdatesEx(version, options);

                    // A null result or a null filter set means the wait ran out with no change;
                    // the version is kept.
                    if (updateSet != null && updateSet.getFilterSet() != null)
                    {
                        // The version is stored before handling, so a failure while handling does
                        // not bring the same events back.
                        version = updateSet.getVersion();
                        handleUpdate(updateSet);
                    }

                }
                catch (RequestCanceled canceled)
                {
                    // Waiting was cancelled; loop re-checks the running flag
                }
                catch (RemoteException e)
                {
                    // The loop stops and the filter is destroyed; the reconnect is started after
                    // the outer try.
                    reconnect = true;
                    fLogger.error("RemoteException received, reconnecting to the vCenter server...");
                    break;
                }
                catch (Exception e)
                {
                    // Any other failure, including one thrown while handling events, is logged and
                    // waiting goes on.
                    fLogger.error("Exception received while waiting for events: " + e.getMessage(), e);
                }
            }
            fLogger.info("Shutting down EventsMonitor for vmWare...");

            // Runs after a normal stop and after a RemoteException break. If it throws, the outer
            // catch logs it and the reconnect check below still runs.
            propFilter.destroyPropertyFilter();
        }
        catch (Exception e)
        {
            fLogger.error("Exception configuring event listener: " + e.getMessage());
        }

        if (reconnect)
        {
            fLogger.info("Launching reconnect thread for the vCenter Extension...");
            fExtension.handleReconnect();
        }
        else
        {
            fLogger.info("EventsMonitor for vmWare shut down");
        }
    }
}
