/*
 * SKELETON
 */
package com.quavonia.mid.priv_command;

public class PrivilegedCommandProvider {
}
