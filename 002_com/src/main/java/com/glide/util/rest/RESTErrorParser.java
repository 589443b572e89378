/*
 * STUB
 */
package com.glide.util.rest;

public interface RESTErrorParser  {
}
