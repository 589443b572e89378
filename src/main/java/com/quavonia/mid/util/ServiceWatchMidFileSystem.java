/*
 * The file system handed to a discovery execution context that runs on the MID server: the
 * MID server's own local file tree. The context only holds it; nothing is read through it yet.
 */
package com.quavonia.mid.util;

public class ServiceWatchMidFileSystem {
}
