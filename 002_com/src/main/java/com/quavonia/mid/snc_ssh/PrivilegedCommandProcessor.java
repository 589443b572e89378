/*
 * SKELETON
 */
package com.quavonia.mid.snc_ssh;

public abstract class PrivilegedCommandProcessor {
}
