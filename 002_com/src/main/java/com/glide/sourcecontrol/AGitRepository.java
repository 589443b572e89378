/*
 * STUB
 */
package com.glide.sourcecontrol;

public abstract class AGitRepository  {
}
