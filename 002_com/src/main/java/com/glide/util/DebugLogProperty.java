/*
 * STUB
 */
package com.glide.util;

public enum DebugLogProperty  {
}
