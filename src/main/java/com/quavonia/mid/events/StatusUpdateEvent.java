/*
 * Carries one status value (optionally in a group) for the status monitor to report.
 */
package com.quavonia.mid.events;

public class StatusUpdateEvent extends AMIDServerEvent {

	private final String groupName;
	private final String statusName;
	private final Object statusValue;

	public StatusUpdateEvent(String statusName, Object statusValue) {
		this(null, statusName, statusValue);
	}

	public StatusUpdateEvent(String groupName, String statusName, Object statusValue) {
		this.groupName = groupName;
		this.statusName = statusName;
		this.statusValue = statusValue;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getStatusName() {
		return statusName;
	}

	public Object getStatusValue() {
		return statusValue;
	}

	public String toString() {
		return super.toString() + ", " + (groupName == null ? "" : groupName + ".") + statusName + "=" + statusValue;
	}
}
