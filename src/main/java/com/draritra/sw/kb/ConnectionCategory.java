/*
 * How a connection relates to the discovered CI.
 */
package com.draritra.sw.kb;

public enum ConnectionCategory {
    CLUSTER, INCLUSION, OUTBOUND_CLUSTER
}
