/*
 * A network load balancer found in front of the host.
 */
package com.draritra.sw.dto;

public class NLB extends CiDTO {
    private static final long serialVersionUID = 1L;
}
