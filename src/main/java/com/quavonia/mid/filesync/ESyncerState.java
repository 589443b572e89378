/*
 * States of a file syncer: IDLE (nothing to do), READY (sync on next update), SYNCING (a worker
 * runs) and WAITING (counting down to the next sync).
 */
package com.quavonia.mid.filesync;

public enum ESyncerState {
	IDLE, READY, SYNCING, WAITING
}
