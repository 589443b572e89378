/*
 * STUB
 */
package com.glide.util;

public class Base64  {
}
