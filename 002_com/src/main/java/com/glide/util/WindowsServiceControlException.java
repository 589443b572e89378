/*
 * STUB
 */
package com.glide.util;

public class WindowsServiceControlException extends Exception {
}
