/*
 * How a syncer treats local files: RECONCILING deletes local files and directories the instance
 * no longer lists, ADDITIVE only downloads new or changed files and keeps the rest.
 */
package com.quavonia.mid.filesync;

public enum ESyncerMode {
	RECONCILING, ADDITIVE
}
