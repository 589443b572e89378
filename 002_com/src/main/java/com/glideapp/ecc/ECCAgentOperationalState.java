/*
 * STUB
 */
package com.glideapp.ecc;

public enum ECCAgentOperationalState  {
}
