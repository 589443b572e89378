/*
 * Chooses the delay strategy of a message: horizontal discovery probes are held back while their
 * target host has no free session slot; other messages are never delayed.
 */
package com.draritra.sw.session_limit;

import com.glideapp.ecc.ECCMessage;

public class DelayedMessageStrategyFactory {

    private static final DelayedMessageStrategy SESSION_LIMIT = new DelayedMessageStrategy() {
        @Override
        public boolean shouldDelayMessage(ECCMessage message) {
            String host = message.getSource();
            return host != null && !host.isEmpty() && !SessionLimitHandler.get().tryAcquire(host);
        }
    };

    public static DelayedMessageStrategy getStrategy(ECCMessage message) {
        if (message != null && "HorizontalDiscoveryProbe".equals(message.getTopic()))
            return SESSION_LIMIT;
        return null;
    }
}
