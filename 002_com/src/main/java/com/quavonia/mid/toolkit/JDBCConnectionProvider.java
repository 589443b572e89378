/*
 * SKELETON
 */
package com.quavonia.mid.toolkit;

public class JDBCConnectionProvider {
}
