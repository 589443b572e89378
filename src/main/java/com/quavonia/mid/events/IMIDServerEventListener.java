/*
 * Receives every event fired through services.Events; each listener acts on the types it cares
 * about and ignores the rest.
 */
package com.quavonia.mid.events;

public interface IMIDServerEventListener {

	void onMIDServerEvent(AMIDServerEvent event);
}
