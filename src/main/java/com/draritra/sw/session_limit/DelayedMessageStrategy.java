/*
 * Decides whether a queued message must wait before it runs.
 */
package com.draritra.sw.session_limit;

import com.glideapp.ecc.ECCMessage;

public interface DelayedMessageStrategy {
    boolean shouldDelayMessage(ECCMessage message);
}
