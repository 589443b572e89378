/*
 * STUB
 */
package com.glide.sys.cache;

public class SynchronizedLRUCache  {
}
