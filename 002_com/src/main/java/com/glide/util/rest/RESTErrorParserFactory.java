/*
 * STUB
 */
package com.glide.util.rest;

public class RESTErrorParserFactory  {
}
