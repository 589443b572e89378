/*
 * Wraps each remote record operation so that its outcome is reported as a performance metric
 * event, and a failure that carries an error code clears the HTTP cookies held by the shared
 * factory.
 */
package com.quavonia.mid;

import com.glide.communications.RemoteGlideRecord;
import com.glide.util.StringUtil;
import com.quavonia.mid.events.RGRPerfMetricEvent;
import com.quavonia.mid.services.Events;
import com.quavonia.mid.services.Instances;

public class MIDRemoteGlideRecord extends RemoteGlideRecord {

	private static final String DELETE = "delete";
	private static final String INSERT = "insert";
	private static final String UPDATE = "update";

	public MIDRemoteGlideRecord(String url, String tableName) {
		super(url, tableName);
	}

	public boolean delete() {
		boolean result = super.delete();
		handleResult(DELETE, result);
		return result;
	}

	public String insert() {
		String result = super.insert();
		// insert reports success through its returned value, so the call counts as successful only
		// when that result is non-empty.
		handleResult(INSERT, StringUtil.notNil(result));
		return result;
	}

	public boolean query() {
		boolean result = super.query();
		handleResult("query", result);
		return result;
	}

	public boolean update() {
		boolean result = super.update();
		handleResult(UPDATE, result);
		return result;
	}

	private void handleResult(String operation, boolean successful) {
		// A failure with a zero error code keeps the cookies; only a failure that set a non-zero
		// error clears them, so later requests through the factory do not reuse them.
		if (!successful && 0 != getError()) {
			clearCookies();
		}
		Events.fire(new RGRPerfMetricEvent(getOperationByteCount(), getOperationTime(), operation, successful));
	}

	private void clearCookies() {
		Instances.get().getFactory().clearCookies();
	}
}
