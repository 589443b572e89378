/*
 * Wraps a GlideRecord created by reflection and forwards each IGlideRecord call to it while a
 * different Rhino context is active. Before a call, the proxy records the thread's current MID
 * scope and how many context entries are open, exits them all and creates a GlideController.
 * Afterwards it exits whatever is current and re-enters the saved depth, the first time through a
 * MIDController bound to the saved scope. The constructor does the same around impersonating the
 * system user and creating the record, so the only state is fGR and the per-call
 * RhinoContextState.
 */
package com.quavonia.mid.script;

import com.glide.util.ClassUtil;
import com.glide.util.IConstants;
import com.glide.util.IGlideRecord;
import com.glide.util.IQueryCondition;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.lang.reflect.Method;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Provides proxy access to the {@link IGlideRecord} interface of the GlideRecord class when running in the MID
 * server.
 * <p>
 * Each call switches from the MID server Rhino context to the instance Rhino context, delegates to fGR, the
 * underlying instance of {@link IGlideRecord}, and then restores the MID server Rhino context.
 */
public class MIDGlideRecordProxy implements IGlideRecord, IConstants {

	private static final Logger fLogger = LoggerFactory.getLogger(MIDGlideRecordProxy.class);

	/**
	 * Created once in the constructor and called only while the instance context is active, except
	 * in getTableName.
	 */
	private IGlideRecord fGR;

	/**
	 * Creates a MIDGlideRecordProxy around a given table.
	 * 
	 * @param tableName Name of the table.
	 */
	public MIDGlideRecordProxy(String tableName) {

		// Get a GlideRecord using java reflection
		RhinoContextState cx = switchToInstanceRhinoContext();
		// Impersonation runs inside the instance context before the record is created, so the
		// GlideRecord is built under the system session; a failure is only logged and construction
		// goes on.
		impersonate("system");

		String className = "com.glide.script.GlideRecord";
		Class[] paramTypes = new Class[]{String.class};
		Object[] params = new Object[]{tableName};
		Class t = IGlideRecord.class;

		// Loaded by class name through ClassUtil, so com.glide.script.GlideRecord is needed only
		// at run time; the instance is used through IGlideRecord.
		fGR = (IGlideRecord) ClassUtil.newInstance(className, t, paramTypes, params);

		switchToMIDServerRhinoContext(cx);
	}

	/**
	 * @see GlideRecord#get(String,Scriptable)
	 */
	@SuppressWarnings("rawtypes")
	public Object get(String name, Scriptable start) {
		return null;
	}

	/**
	 * @see GlideRecord#addEncodedQuery(String)
	 */
	@Override
	public void addEncodedQuery(String query) {
		// Every delegating method below repeats this bracket: leave the MID contexts, call fGR,
		// then re-enter the MID contexts from the saved state before returning.
		RhinoContextState cx = switchToInstanceRhinoContext();
		fGR.addEncodedQuery(query);
		switchToMIDServerRhinoContext(cx);
	}

	/**
	 * @see GlideRecord#addQuery(String,String,Object)
	 */
	@Override
	public IQueryCondition addQuery(String name, String operator, Object value) {
		RhinoContextState cx = switchToInstanceRhinoContext();
		IQueryCondition qc = fGR.addQuery(name, operator, value);
		switchToMIDServerRhinoContext(cx);
		return qc;
	}

	/**
	 * @see GlideRecord#addQuery(String,Object)
	 */
	@Override
	public IQueryCondition addQuery(String name, Object value) {
		RhinoContextState cx = switchToInstanceRhinoContext();
		IQueryCondition qc = fGR.addQuery(name, value);
		switchToMIDServerRhinoContext(cx);
		return qc;
	}

	/**
	 * @see GlideRecord#addQueryString(String)
	 */
	@Override
	public void addQueryString(String query) {
		RhinoContextState cx = switchToInstanceRhinoContext();
		fGR.addQueryString(query);
		switchToMIDServerRhinoContext(cx);
	}

	/**
	 * @see GlideRecord#delete()
	 */
	@Override
	public boolean delete() {
		RhinoContextState cx = switchToInstanceRhinoContext();
		try {
			return fGR.delete();
		} finally {
			switchToMIDServerRhinoContext(cx);
		}
	}

	/**
	 * @see GlideRecord#get(String)
	 */
	@Override
	public boolean get(String sys_id) {
		RhinoContextState cx = switchToInstanceRhinoContext();
		try {
			return fGR.get(sys_id);
		} finally {
			switchToMIDServerRhinoContext(cx);
		}
	}

	/**
	 * @see GlideRecord#getBooleanValue(String)
	 */
	@Override
	public boolean getBooleanValue(String name) {
		RhinoContextState cx = switchToInstanceRhinoContext();
		boolean result = fGR.getBooleanValue(name);
		switchToMIDServerRhinoContext(cx);
		return result;
	}

	/**
	 * @see GlideRecord#getIntValue(String)
	 */
	@Override
	public int getIntValue(String name) {
		RhinoContextState cx = switchToInstanceRhinoContext();
		int result = fGR.getIntValue(name);
		switchToMIDServerRhinoContext(cx);
		return result;
	}

	/**
	 * @see GlideRecord#getLastErrorMessage()
	 */
	@Override
	public String getLastErrorMessage() {
		RhinoContextState cx = switchToInstanceRhinoContext();
		String result = fGR.getLastErrorMessage();
		switchToMIDServerRhinoContext(cx);
		return result;
	}

	/**
	 * @see GlideRecord#getRowCount()
	 */
	@Override
	public int getRowCount() {
		RhinoContextState cx = switchToInstanceRhinoContext();
		int result = fGR.getRowCount();
		switchToMIDServerRhinoContext(cx);
		return result;
	}

	/**
	 * @see GlideRecord#getValue(String)
	 */
	@Override
	public String getValue(String name) {
		RhinoContextState cx = switchToInstanceRhinoContext();
		String result = fGR.getValue(name);
		switchToMIDServerRhinoContext(cx);
		return result;
	}

	/**
	 * @see GlideRecord#hasNext()
	 */
	@Override
	public boolean hasNext() {
		RhinoContextState cx = switchToInstanceRhinoContext();
		boolean result = fGR.hasNext();
		switchToMIDServerRhinoContext(cx);
		return result;
	}

	/**
	 * @see GlideRecord#initialize()
	 */
	@Override
	public void initialize() {
		RhinoContextState cx = switchToInstanceRhinoContext();
		fGR.initialize();
		switchToMIDServerRhinoContext(cx);
	}

	/**
	 * @see GlideRecord#insert()
	 */
	@Override
	public String insert() {
		RhinoContextState cx = switchToInstanceRhinoContext();
		try {
			return fGR.insert();
		} finally {
			switchToMIDServerRhinoContext(cx);
		}
	}

	/**
	 * @see GlideRecord#isValid()
	 */
	@Override
	public boolean isValid() {
		RhinoContextState cx = switchToInstanceRhinoContext();
		boolean result = fGR.isValid();
		switchToMIDServerRhinoContext(cx);
		return result;
	}

	/**
	 * @see GlideRecord#isValidRecord()
	 */
	@Override
	public boolean isValidRecord() {
		RhinoContextState cx = switchToInstanceRhinoContext();
		boolean result = fGR.isValidRecord();
		switchToMIDServerRhinoContext(cx);
		return result;
	}

	/**
	 * @see GlideRecord#next()
	 */
	@Override
	public boolean next() {
		RhinoContextState cx = switchToInstanceRhinoContext();
		boolean result = fGR.next();
		switchToMIDServerRhinoContext(cx);
		return result;
	}

	/**
	 * @see GlideRecord#orderBy(String)
	 */
	@Override
	public void orderBy(String name) {
		RhinoContextState cx = switchToInstanceRhinoContext();
		fGR.orderBy(name);
		switchToMIDServerRhinoContext(cx);
	}

	/**
	 * @see GlideRecord#orderByDesc(String)
	 */
	@Override
	public void orderByDesc(String name) {
		RhinoContextState cx = switchToInstanceRhinoContext();
		fGR.orderByDesc(name);
		switchToMIDServerRhinoContext(cx);
	}

	/**
	 * @see GlideRecord#query()
	 */
	@Override
	public boolean query() {
		RhinoContextState cx = switchToInstanceRhinoContext();
		try {
			return fGR.query();
		} finally {
			switchToMIDServerRhinoContext(cx);
		}
	}

	/**
	 * @see GlideRecord#setLimit(int)
	 */
	@Override
	public void setLimit(int i) {
		RhinoContextState cx = switchToInstanceRhinoContext();
		fGR.setLimit(i);
		switchToMIDServerRhinoContext(cx);
	}

	/**
	 * @see GlideRecord#setSystem(boolean)
	 */
	@Override
	public void setSystem(boolean isSystem) {
		RhinoContextState cx = switchToInstanceRhinoContext();
		fGR.setSystem(isSystem);
		switchToMIDServerRhinoContext(cx);
	}

	/**
	 * @see GlideRecord#setNewGuid(String)
	 */
	@Override
	public void setNewGuid(String guid) {
		RhinoContextState cx = switchToInstanceRhinoContext();
		fGR.setNewGuid(guid);
		switchToMIDServerRhinoContext(cx);
	}

	/**
	 * @see GlideRecord#setValue(String,Object)
	 */
	@Override
	public boolean setValue(String name, Object value) {
		RhinoContextState cx = switchToInstanceRhinoContext();
		boolean result = fGR.setValue(name, value);
		switchToMIDServerRhinoContext(cx);
		return result;
	}

	/**
	 * @see GlideRecord#update()
	 */
	@Override
	public boolean update() {
		RhinoContextState cx = switchToInstanceRhinoContext();
		try {
			return fGR.update();
		} finally {
			switchToMIDServerRhinoContext(cx);
		}
	}

	@SuppressWarnings("deprecation")
	private RhinoContextState switchToInstanceRhinoContext() {
		// Creating a MIDController first makes sure a MID scope is current, entering a context and
		// building a scope if needed, so there is always a scope to save.
		MIDController controller = new MIDController();
		ScriptableObject scope = controller.getRhinoScope();

		// Counts the open context entries on this thread by exiting until none is current; for
		// example, two nested entries give entries = 2. The count is always at least one, because
		// the controller above made a context current.
		int entries = 0;
		while (Context.getCurrentContext() != null) {
			++entries;
			Context.exit();
		}
		// The instance-side controller is created by class name only after every MID entry has
		// been exited.
		ClassUtil.newInstance("com.glide.script.GlideController");
		RhinoContextState result = new RhinoContextState();
		result.fEntries = entries;
		result.fScope = scope;
		return result;
	}

	private void switchToMIDServerRhinoContext(RhinoContextState cx) {
		// Drops whatever contexts the instance side left current, so the rebuild below starts from
		// an empty thread.
		while (Context.getCurrentContext() != null)
			Context.exit();
		int count = cx.fEntries;
		// Rebuilds the saved nesting depth. The first pass finds no context and constructs a
		// MIDController on the saved scope, which enters one context and makes that scope global
		// again; each later pass calls Context.enter. With fEntries = 3 this gives one constructor
		// entry and two plain entries.
		while (count > 0) {
			if (Context.getCurrentContext() == null) {
				MIDController controller = new MIDController(cx.fScope);
			} else {
				Context.enter();
			}
			--count;
		}
	}

	// impersonates using java reflection
	private void impersonate(String userName) {
		try {
			// GlideSession is reached only through reflection: the static get method supplies the
			// session, and impersonate is called on that session with the user name.
			Class c = Class.forName("com.glide.sys.GlideSession");
			Method m = null;
			m = c.getDeclaredMethod("get");
			Object so = m.invoke(null);

			m = c.getDeclaredMethod("impersonate", new Class[]{String.class});
			m.invoke(so, new Object[]{userName});

		} catch (Exception e) {
			// We can't impersonate!
			fLogger.error("Problem while trying to impersonate " + userName, e);
		}
	}

	// Holds the MID server scope and the number of context entries to restore
	// when switching back from the instance Rhino context.
	private static class RhinoContextState {
		/**
		 * Scope that was current before the switch; it is handed to MIDController to become the
		 * global object again.
		 */
		private ScriptableObject fScope;
		/**
		 * Number of context entries exited by the switch and re-entered by the restore.
		 */
		private int fEntries;
	}

	@Override
	public String getDisplayValue(String name) {
		// Returns the display value from fGR, with the same context switch as getValue.
		RhinoContextState cx = switchToInstanceRhinoContext();
		String result = fGR.getDisplayValue(name);
		switchToMIDServerRhinoContext(cx);
		return result;
	}

	@Override
	public String getTableName() {
		// Called on fGR without switching to the instance context.
		return fGR.getTableName();
	}

}
