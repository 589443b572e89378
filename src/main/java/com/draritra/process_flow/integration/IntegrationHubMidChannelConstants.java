/*
 * Marks the classes that call the hub REST resources of the instance from the MID.
 */
package com.draritra.process_flow.integration;

public interface IntegrationHubMidChannelConstants {
}
