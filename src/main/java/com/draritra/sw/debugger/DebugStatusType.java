/*
 * Status of a pattern debugger step row.
 */
package com.draritra.sw.debugger;

public enum DebugStatusType {
    IN_PROCESS, SUCCESS, FAILURE
}
