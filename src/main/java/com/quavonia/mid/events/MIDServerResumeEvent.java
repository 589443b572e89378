/*
 * Fired when the MID Server resumes after a pause. Marker event: only its type carries meaning.
 */
package com.quavonia.mid.events;

public class MIDServerResumeEvent extends AMIDServerEvent {
}
