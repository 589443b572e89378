/*
 * STUB
 */
package com.glide.util;

public class SystemUtil  {
}
