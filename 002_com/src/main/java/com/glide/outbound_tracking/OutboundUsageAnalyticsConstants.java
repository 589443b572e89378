/*
 * STUB
 */
package com.glide.outbound_tracking;

public class OutboundUsageAnalyticsConstants  {
}
