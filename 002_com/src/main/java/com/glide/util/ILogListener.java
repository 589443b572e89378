/*
 * STUB
 */
package com.glide.util;

public interface ILogListener  {
}
