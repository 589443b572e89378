/*
 * STUB
 */
package com.glideapp.ecc;

public interface IECC  {
}
