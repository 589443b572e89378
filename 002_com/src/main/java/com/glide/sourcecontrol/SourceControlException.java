/*
 * STUB
 */
package com.glide.sourcecontrol;

public class SourceControlException extends Exception {
}
