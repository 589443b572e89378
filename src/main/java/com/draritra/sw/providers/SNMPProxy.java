/*
 * Maps a target address to the address SNMP requests are really sent to.
 */
package com.draritra.sw.providers;

public interface SNMPProxy {
    String translateIPAddress(String ip);
}
