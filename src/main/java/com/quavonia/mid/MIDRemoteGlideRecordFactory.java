/*
 * Creates MIDRemoteGlideRecord instances, giving each the SOAPSecurity ACL getter, and lets
 * callers drop the cookies kept in the factory's shared HTTP state.
 */
package com.quavonia.mid;

import com.glide.communications.RemoteGlideRecord;
import com.glide.communications.RemoteGlideRecordFactory;
import com.quavonia.mid.services.SOAPSecurity;

import org.apache.commons.httpclient.HttpState;

public class MIDRemoteGlideRecordFactory extends RemoteGlideRecordFactory {

	public MIDRemoteGlideRecordFactory(String url) {
		super(url);
	}

	public MIDRemoteGlideRecordFactory(String url, String user, String password) {
		super(url, user, password);
	}

	protected RemoteGlideRecord newRemoteGlideRecord(String url, String tableName) {
		RemoteGlideRecord result = new MIDRemoteGlideRecord(url, tableName);
		result.setACLGetter(SOAPSecurity.get());
		return result;
	}

	public void clearCookies() {
		HttpState state = getHttpState();
		// With no HTTP state there are no cookies to clear, so the call does nothing.
		if (state != null) {
			state.clearCookies();
		}
	}

}
