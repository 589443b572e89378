/*
 * STUB
 */
package com.glide.util;

public class InvalidParameterException extends Exception {
}
