/*
 * STUB
 */
package com.glideapp.ecc;

public class ECCMessage  {
}
