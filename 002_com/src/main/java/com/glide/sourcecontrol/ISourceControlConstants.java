/*
 * STUB
 */
package com.glide.sourcecontrol;

public interface ISourceControlConstants  {
}
