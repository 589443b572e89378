/*
 * STUB
 */
package com.glide.util;

public class WindowsServiceControl  {
}
