/*
 * Status of a Discovery Log node; names match OperationStatusType so a step status maps by name.
 */
package com.draritra.sw.dto;

public enum DiscoveryLogNodeStatus {
    SUCCESS, SUCCESS_CONNECTION_CREATED, FAILURE, MIXED, NOP, IRRELEVANT, CANCELED, GRACEFUL_TERMINATION
}
